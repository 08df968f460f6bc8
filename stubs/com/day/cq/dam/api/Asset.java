// Stands in for the platform's asset: a dam:Asset resource with its metadata and renditions.
package com.day.cq.dam.api;

import java.util.Iterator;
import java.util.List;

import org.apache.sling.api.adapter.Adaptable;

public interface Asset extends Adaptable {

    String getPath();

    /** The file name. */
    String getName();

    String getMimeType();

    /** Whether the asset lies in the {@code subassets} folder of another asset. */
    boolean isSubAsset();

    /** The rendition of that name, or null. */
    Rendition getRendition(String name);

    Rendition getOriginal();

    Iterator<Rendition> listRenditions();

    List<Rendition> getRenditions();

    /** A metadata property, or null. */
    Object getMetadata(String name);

    /** Epoch milliseconds, 0 when unknown. */
    long getLastModified();

    /** The user id of the last modifier, or null. */
    String getModifier();
}
