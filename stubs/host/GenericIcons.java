// Stands in for the platform's default thumbnail service: a generic icon for the top-level MIME type.
package host;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import com.day.cq.dam.api.thumbnail.DefaultThumbnailService;

/** {@code <ICONS>/<top-level type>.png} (e.g. {@code image.png}) for a known type, {@code <ICONS>/file.png} for any other or none. */
final class GenericIcons implements DefaultThumbnailService {

    static final String ICONS = "/libs/dam/gui/components/admin/icons/";

    private static final List<String> TYPES = Arrays.asList("application", "audio", "font", "image", "model", "text", "video");

    @Override
    public String getDefaultThumbnail(String mimeType) {
        String type = mimeType == null ? "" : mimeType.split("/", 2)[0].trim().toLowerCase(Locale.ROOT);
        return ICONS + (TYPES.contains(type) ? type : "file") + ".png";
    }
}
