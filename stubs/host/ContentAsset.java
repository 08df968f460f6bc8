// Stands in for the platform's asset adapter: a dam:Asset resource with its metadata and renditions read from the content.
package host;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ValueMap;

import com.day.cq.dam.api.Asset;
import com.day.cq.dam.api.Rendition;

/**
 * A {@code dam:Asset} resource as an asset: metadata in {@code jcr:content/metadata} ({@code dc:format} the MIME
 * type), modification in {@code jcr:lastModified} and {@code jcr:lastModifiedBy} of {@code jcr:content}, and the
 * renditions the {@code nt:file} children of {@code jcr:content/renditions}, {@code original} among them.
 */
final class ContentAsset implements Asset {

    static final String ORIGINAL = "original";

    private final Resource resource;

    private ContentAsset(Resource resource) {
        this.resource = resource;
    }

    /** The asset of a {@code dam:Asset} resource, else null. */
    static Asset of(Resource resource) {
        return isAsset(resource) ? new ContentAsset(resource) : null;
    }

    /** Whether the resource is a {@code dam:Asset}. */
    static boolean isAsset(Resource resource) {
        return "dam:Asset".equals(resource.getValueMap().get("jcr:primaryType", String.class));
    }

    /** The properties of the asset's {@code jcr:content} (empty when it has none). */
    static ValueMap content(Asset asset) {
        return properties(asset.adaptTo(Resource.class).getChild("jcr:content"));
    }

    private static ValueMap properties(Resource resource) {
        return resource == null ? ValueMap.EMPTY : resource.getValueMap();
    }

    @Override
    public String getPath() {
        return resource.getPath();
    }

    @Override
    public String getName() {
        return resource.getName();
    }

    /** {@code dc:format} of the metadata, else the original's MIME type. */
    @Override
    public String getMimeType() {
        String format = metadata().get("dc:format", String.class);
        Rendition original = getOriginal();
        return format != null || original == null ? format : original.getMimeType();
    }

    @Override
    public boolean isSubAsset() {
        Resource parent = resource.getParent();
        return parent != null && "subassets".equals(parent.getName());
    }

    @Override
    public Rendition getRendition(String name) {
        Resource file = resource.getChild("jcr:content/renditions/" + name);
        return file == null ? null : new FileRendition(file);
    }

    @Override
    public Rendition getOriginal() {
        return getRendition(ORIGINAL);
    }

    @Override
    public Iterator<Rendition> listRenditions() {
        return getRenditions().iterator();
    }

    @Override
    public List<Rendition> getRenditions() {
        List<Rendition> renditions = new ArrayList<>();
        Resource folder = resource.getChild("jcr:content/renditions");
        if (folder != null) {
            for (Resource file : folder.getChildren()) {
                renditions.add(new FileRendition(file));
            }
        }
        return renditions;
    }

    @Override
    public Object getMetadata(String name) {
        return metadata().get(name);
    }

    private ValueMap metadata() {
        return properties(resource.getChild("jcr:content/metadata"));
    }

    @Override
    public long getLastModified() {
        Calendar modified = content(this).get("jcr:lastModified", Calendar.class);
        return modified == null ? 0 : modified.getTimeInMillis();
    }

    @Override
    public String getModifier() {
        return content(this).get("jcr:lastModifiedBy", String.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T adaptTo(Class<T> type) {
        return type == Resource.class ? (T) resource : resource.adaptTo(type);
    }

    /** A rendition: an {@code nt:file} whose {@code jcr:content} holds {@code jcr:mimeType} and {@code jcr:data}. */
    private static final class FileRendition implements Rendition {
        private final Resource file;

        FileRendition(Resource file) {
            this.file = file;
        }

        @Override
        public String getPath() {
            return file.getPath();
        }

        @Override
        public String getName() {
            return file.getName();
        }

        @Override
        public String getMimeType() {
            return getProperties().get("jcr:mimeType", String.class);
        }

        @Override
        public ValueMap getProperties() {
            return properties(file.getChild("jcr:content"));
        }

        /** The length of {@code jcr:data} (the JCR value map gives a binary's length as a number), 0 when there is none. */
        @Override
        public long getSize() {
            return getProperties().get("jcr:data", 0L);
        }
    }
}
