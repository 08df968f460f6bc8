// Stands in for the platform's assets console helper: renditions, labels, permissions and action rels.
package com.day.cq.dam.commons.util;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.security.AccessControlManager;
import javax.jcr.security.Privilege;

import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.resource.Resource;

import com.day.cq.dam.api.Asset;
import com.day.cq.dam.api.Rendition;

/**
 * Static helpers for an assets console item: picking a rendition by width from names of the form
 * prefix.width.height.extension, testing web-displayable MIME types, building a cache key from the
 * last change date, reading the user's privileges, and making labels for MIME types, sizes and
 * resolutions. The action rels come from three flag holders, each built through its create method,
 * which copies the arguments in order into final fields. getAssetActionRels reads those flags and
 * adds each rel whose condition holds, always starting with the workflow rel. Sizes are divided by
 * 1024, up to TB, and shown with one decimal in the request locale, so 2621440 bytes gives 2.5 MB.
 */
public final class UIHelper {

    /** A sized rendition: {@code <prefix>.<width>.<height>.<extension>}. */
    private static final Pattern SIZED = Pattern.compile(".+\\.(\\d+)\\.(\\d+)\\.[^.]+");

    private static final String[] WEB_TYPES = {"image/jpeg", "image/jpg", "image/png", "image/gif", "image/svg+xml", "image/webp"};

    private static final String[] SIZE_UNITS = {"B", "KB", "MB", "GB", "TB"};

    private UIHelper() {
    }

    /** The narrowest sized rendition at least {@code width} wide, else the widest; null when the asset has none. */
    public static Rendition getBestfitRendition(Asset asset, int width) {
        Rendition best = null;
        int bestWidth = 0;
        for (Rendition rendition : asset.getRenditions()) {
            Matcher sized = SIZED.matcher(rendition.getName());
            if (!sized.matches()) {
                continue;
            }
            int renditionWidth = Integer.parseInt(sized.group(1));
            boolean fits = renditionWidth >= width;
            boolean bestFits = bestWidth >= width;
            if (best == null || fits && (!bestFits || renditionWidth < bestWidth) || !fits && !bestFits && renditionWidth > bestWidth) {
                best = rendition;
                bestWidth = renditionWidth;
            }
        }
        return best;
    }

    public static boolean canRenderOnWeb(String mimeType) {
        for (String type : WEB_TYPES) {
            if (type.equalsIgnoreCase(mimeType)) {
                return true;
            }
        }
        return false;
    }

    /** The time of the last change ({@code jcr:content/jcr:lastModified}, else {@code jcr:created}) in epoch milliseconds. */
    public static String getCacheKiller(Node node) {
        try {
            for (String property : new String[] {"jcr:content/jcr:lastModified", "jcr:created"}) {
                if (node.hasProperty(property)) {
                    return String.valueOf(node.getProperty(property).getDate().getTimeInMillis());
                }
            }
        } catch (RepositoryException e) {
            // no date: nothing to tell the versions apart
        }
        return "0";
    }

    /** The privileges the current user holds on the resource. */
    public static Privilege[] getAllPermission(AccessControlManager acm, Resource resource) {
        try {
            return acm.getPrivileges(resource.getPath());
        } catch (RepositoryException e) {
            throw new IllegalStateException("cannot read the privileges on " + resource.getPath(), e);
        }
    }

    public static String getTitle(Resource resource) {
        return DamUtil.getTitle(resource);
    }

    /** The label the lookup resource holds for the MIME subtype or extension (lower case), or null. */
    public static String lookupMimeType(String key, Resource lookup, boolean upperCase) {
        if (lookup == null || key == null) {
            return null;
        }
        String label = lookup.getValueMap().get(key.toLowerCase(Locale.ROOT), String.class);
        return label != null && upperCase ? label.toUpperCase(Locale.ROOT) : label;
    }

    /** The size in the largest unit of 1024 that leaves at least 1, with one decimal: {@code 2.5 MB}. */
    public static String getSizeLabel(long bytes, SlingHttpServletRequest request) {
        double size = bytes;
        int unit = 0;
        while (size >= 1024 && unit < SIZE_UNITS.length - 1) {
            size /= 1024;
            unit++;
        }
        return String.format(request.getLocale(), "%.1f %s", size, SIZE_UNITS[unit]);
    }

    /** Width by height with the request locale's grouping: {@code 1,920 x 1,080}. */
    public static String getResolutionLabel(long width, long height, SlingHttpServletRequest request) {
        NumberFormat format = NumberFormat.getIntegerInstance(request.getLocale());
        return format.format(width) + " x " + format.format(height);
    }

    /** The action rels of an asset item from what the resource, the user and the request allow. */
    public static List<String> getAssetActionRels(ActionRelsResourceProperties resource, ActionRelsUserProperties user,
            ActionRelsRequestProperties request) {
        List<String> rels = new ArrayList<>();
        rels.add("cq-damadmin-admin-actions-createworkflow");
        if (user.canRead) {
            rels.add(resource.isContentFragment ? "foundation-damadmin-fragmentprops-activator" : "foundation-damadmin-properties-activator");
            rels.add("cq-damadmin-admin-actions-add-to-collection-activator");
            rels.add("cq-damadmin-admin-actions-desktop-activator");
        }
        if (user.canWrite) {
            rels.add("cq-damadmin-admin-actions-open-activator");
            rels.add("cq-damadmin-admin-actions-createversion");
            if (!request.isLiveCopy) {
                rels.add("cq-damadmin-admin-actions-createlivecopy");
            }
            if (!resource.isContentFragment) {
                rels.add("cq-siteadmin-admin-actions-relate-activator");
                rels.add("cq-siteadmin-admin-actions-unrelate-activator");
            }
        }
        boolean expired = resource.assetExpired || resource.subAssetExpired;
        if ((user.canEdit || resource.isContentFragment) && (user.isDamAdmin || !resource.assetExpired)) {
            rels.add("aem-assets-admin-actions-edit-activator");
        }
        if (user.canAnnotate) {
            rels.add("aem-assets-admin-actions-annotate-activator");
        }
        if ((user.isDamAdmin || !expired) && resource.isDownloadable) {
            rels.add(resource.isContentFragment ? "cq-damadmin-admin-actions-downloadcf-activator" : "cq-damadmin-admin-actions-download-activator");
        }
        if (resource.isArchive && user.canAddChild) {
            rels.add("cq-damadmin-admin-actions-extract-activator");
        }
        if (user.canWrite && resource.isSnippetTemplate) {
            rels.add("cq-damadmin-admin-actions-createsnippet-activator");
        }
        if (resource.isStockAccessible && resource.isStockAsset) {
            rels.add("cq-damadmin-admin-actions-stock-viewsimilar-activator");
            rels.add(resource.isStockAssetLicensed ? "cq-damadmin-admin-actions-stock-licenseagain-activator"
                    : "cq-damadmin-admin-actions-stock-license-activator");
        }
        if (resource.canFindSimilar && !request.isOmniSearch) {
            rels.add("cq-damadmin-admin-actions-findsimilar-activator");
        }
        return rels;
    }

    /** What the asset allows. */
    public static final class ActionRelsResourceProperties {
        final boolean assetExpired;
        final boolean subAssetExpired;
        final boolean isContentFragment;
        final boolean isArchive;
        final boolean isSnippetTemplate;
        final boolean isDownloadable;
        final boolean isStockAsset;
        final boolean isStockAssetLicensed;
        final boolean isStockAccessible;
        final boolean canFindSimilar;

        private ActionRelsResourceProperties(boolean... flags) {
            assetExpired = flags[0];
            subAssetExpired = flags[1];
            isContentFragment = flags[2];
            isArchive = flags[3];
            isSnippetTemplate = flags[4];
            isDownloadable = flags[5];
            isStockAsset = flags[6];
            isStockAssetLicensed = flags[7];
            isStockAccessible = flags[8];
            canFindSimilar = flags[9];
        }

        public static ActionRelsResourceProperties create(boolean assetExpired, boolean subAssetExpired, boolean isContentFragment,
                boolean isArchive, boolean isSnippetTemplate, boolean isDownloadable, boolean isStockAsset, boolean isStockAssetLicensed,
                boolean isStockAccessible, boolean canFindSimilar) {
            return new ActionRelsResourceProperties(assetExpired, subAssetExpired, isContentFragment, isArchive, isSnippetTemplate,
                    isDownloadable, isStockAsset, isStockAssetLicensed, isStockAccessible, canFindSimilar);
        }
    }

    /** What the current user may do on the asset. */
    public static final class ActionRelsUserProperties {
        final boolean canRead;
        final boolean canWrite;
        final boolean canAddChild;
        final boolean canEdit;
        final boolean canAnnotate;
        final boolean isDamAdmin;

        private ActionRelsUserProperties(boolean... flags) {
            canRead = flags[0];
            canWrite = flags[1];
            canAddChild = flags[2];
            canEdit = flags[3];
            canAnnotate = flags[4];
            isDamAdmin = flags[5];
        }

        public static ActionRelsUserProperties create(boolean canRead, boolean canWrite, boolean canAddChild, boolean canEdit,
                boolean canAnnotate, boolean isDamAdmin) {
            return new ActionRelsUserProperties(canRead, canWrite, canAddChild, canEdit, canAnnotate, isDamAdmin);
        }
    }

    /** Where the asset is listed. */
    public static final class ActionRelsRequestProperties {
        final boolean isOmniSearch;
        final boolean isLiveCopy;

        private ActionRelsRequestProperties(boolean isOmniSearch, boolean isLiveCopy) {
            this.isOmniSearch = isOmniSearch;
            this.isLiveCopy = isLiveCopy;
        }

        public static ActionRelsRequestProperties create(boolean isOmniSearch, boolean isLiveCopy) {
            return new ActionRelsRequestProperties(isOmniSearch, isLiveCopy);
        }
    }
}
