/*
 * Reads an image resource's file reference and alt text, then takes width and height from the
 * resource's own properties, falling back for each dimension separately to the tiff sizes stored
 * in the referenced asset's metadata node.
 */
package com.adobe.aem.wcm.franklin.use;

import javax.script.Bindings;

import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ValueMap;
import org.apache.sling.scripting.sightly.pojo.Use;

/**
 * An image: {@code src} from {@code fileReference}, {@code alt}, and {@code width}/{@code height} from
 * the resource, else from the metadata of the referenced asset.
 */
public class Image implements Use {

    private String src;
    private String alt;
    private Long width;
    private Long height;

    @Override
    public void init(Bindings bindings) {
        Resource resource = (Resource) bindings.get("resource");
        ValueMap properties = resource.getValueMap();
        src = properties.get("fileReference", String.class);
        alt = properties.get("alt", String.class);
        // The metadata lookup runs only when fileReference is set; a missing reference or a
        // missing metadata node leaves ValueMap.EMPTY, so both sizes then come from the resource
        // alone.
        Resource metadata = src == null ? null : resource.getResourceResolver().getResource(src + "/jcr:content/metadata");
        ValueMap asset = metadata == null ? ValueMap.EMPTY : metadata.getValueMap();
        width = size(properties, "width", asset, "tiff:ImageWidth");
        height = size(properties, "height", asset, "tiff:ImageLength");
    }

    /**
     * An own value wins over the asset's: own width 800 with tiff:ImageWidth 4000 gives 800, no
     * own height with tiff:ImageLength 3000 gives 3000, and neither gives null.
     */
    private static Long size(ValueMap properties, String name, ValueMap asset, String assetName) {
        Long own = properties.get(name, Long.class);
        return own != null ? own : asset.get(assetName, Long.class);
    }

    public String getSrc() {
        return src;
    }

    public String getAlt() {
        return alt;
    }

    public Long getWidth() {
        return width;
    }

    public Long getHeight() {
        return height;
    }
}
