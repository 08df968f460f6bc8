// Stands in for the platform's granite asset: an asset resource with its named relations to other assets.
package com.adobe.granite.asset.api;

import java.util.Iterator;

import org.apache.sling.api.adapter.Adaptable;

public interface Asset extends Adaptable {

    /** The assets of the relation {@code name}, in order; none when the asset has no such relation. */
    Iterator<Asset> listRelated(String name);
}
