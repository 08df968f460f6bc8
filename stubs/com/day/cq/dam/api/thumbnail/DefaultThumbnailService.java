// Stands in for the platform's default thumbnail service: a generic icon for a MIME type.
package com.day.cq.dam.api.thumbnail;

public interface DefaultThumbnailService {

    /** The URL of the generic icon for the type (null for no type). */
    String getDefaultThumbnail(String mimeType);
}
