// Stands in for the platform's content fragment: structured text kept as an asset.
package com.adobe.cq.dam.cfm;

import java.util.Iterator;

import org.apache.sling.api.resource.Resource;

public interface ContentFragment {

    /** The elements, in order. */
    Iterator<ContentElement> getElements();

    /** The associated content collections. */
    Iterator<Resource> getAssociatedContent();

    String getTitle();

    /** The model the fragment was made from. */
    FragmentTemplate getTemplate();

    /** The variations, master excluded. */
    Iterator<FragmentVariation> listAllVariations();
}
