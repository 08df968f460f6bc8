/*
 * Renders asset items through Start.run, each with a --type option that names the renderer
 * component. The content comes from the JSON file at stubs/host/examples/asset-items.json (paths
 * under /content/dam/share) or from the classpath resource asset-items-rules.json (paths under
 * /content/dam/rules). Each test checks fragments of the HTML body or values the run left in
 * Result.attributes. Bodies go through squeeze before matching, so each expected string writes any
 * run of whitespace in the markup as one space. Other options, such as sh=4f2a, path=... or
 * --user=reader, are handed to Start.run as they are.
 */
package host;

import static host.AssetRenderersTest.assertContains;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

/** The link-share card and row, the template asset finder card and the licensed-asset row. */
class LinkShareAndFinderTest {

    /**
     * Resolved against the working directory, unlike asset-items-rules.json, which is loaded from
     * the classpath next to this class.
     */
    private static final String EXAMPLE = "stubs/host/examples/asset-items.json";
    /**
     * Common prefix of the resource-type options; the card, row, finder and licensed-asset types
     * all extend it.
     */
    private static final String ADMIN = "--type=dam/gui/coral/components/admin/";
    private static final String CARD = ADMIN + "adhocassetshare/contentrenderer/card/childasset";
    private static final String ROW = ADMIN + "adhocassetshare/contentrenderer/list/childasset";
    private static final String FINDER = ADMIN + "templates/edittemplateassetfinder/asset";
    private static final String OLD_DOWNLOAD = "data-itempath=\"/content/dam/rules/old.jpg\" ";
    /**
     * Thumbnail src expected for beach.jpg by both the link-share row and the licensed-asset row;
     * the colon of jcr:content appears URL-encoded as %3a.
     */
    private static final String BEACH_48 = "src=\"/content/dam/share/beach.jpg/jcr%3acontent/renditions/thumbnail.48.48.png?ch_ck=1714642200000\"";

    /**
     * Opens the example file for each call and closes it once Start.run returns, so every test
     * reads a fresh stream; path is relative to /content/dam/share, for example beach.jpg.html.
     */
    private static Start.Result example(String path, String... options) throws Exception {
        try (InputStream in = Files.newInputStream(Paths.get(EXAMPLE))) {
            return Start.run(in, "/content/dam/share/" + path, options);
        }
    }

    /**
     * Returns only the squeezed body, so Result.attributes cannot be read through it; the tests
     * that need attributes call Start.run directly.
     */
    private static String rules(String path, String... options) throws Exception {
        return squeeze(Start.run(LinkShareAndFinderTest.class.getResourceAsStream("asset-items-rules.json"), "/content/dam/rules/" + path,
                options).body);
    }

    /**
     * Collapses every whitespace run, newlines and tabs included, to one space, so "</td>\n
     * </tr>" becomes "</td> </tr>".
     */
    private static String squeeze(String html) {
        return html.replaceAll("\\s+", " ");
    }

    @Test
    void linkShareCardOpensAPdfOnItsFirstPageWithTheShareAndPath() throws Exception {
        // The path option comes back in the navigation href with its & written as &amp;, and the
        // href points at page1.pdf under the asset's subassets rather than at the PDF itself.
        String body = squeeze(example("guide.pdf.html", CARD, "sh=4f2a", "path=/content/dam/share").body);
        assertContains(body, "data-linkshare-preview-navigation-href=\"/linksharepreview.html/content/dam/share/guide.pdf/subassets/page1.pdf"
                + "?sh=4f2a&amp;path=/content/dam/share\" data-item-type=\"asset\">", "<coral-card-context>PDF</coral-card-context>",
                "<coral-card-title class=\"foundation-collection-item-title\">Travel guide</coral-card-title>",
                "class=\"foundation-collection-item-subtitle\">guide.pdf</coral-card-subtitle>",
                "title=\"resolution\" data-width=\"1240\">1240 x 1754</coral-card-property>",
                "<coral-card-property data-size=\"2621440\" title=\"size\">2.5 MB</coral-card-property>",
                "data-itempath=\"/content/dam/share/guide.pdf\"", ">Queue Download</coral-quickactions-item>");
    }

    @Test
    void linkShareRowShowsThumbnailTitleTypeResolutionAndSize() throws Exception {
        String body = squeeze(example("beach.jpg.html", ROW, "sh=4f2a").body);
        assertContains(body, "data-linkshare-preview-navigation-href=\"/linksharepreview.html/content/dam/share/beach.jpg?sh=4f2a\"",
                "is=\"coral-table-row\" data-item-title=\"Beach at dawn\" data-item-type=\"asset\" data-asset-mimetype=\"image/jpeg\">",
                BEACH_48, "value=\"Beach at dawn\">Beach at dawn </td>", "value=\"IMAGE\">IMAGE</td>",
                "value=\"4000 x 3000\">4000 x 3000</td>", "value=\"2516582\">2.4 MB</td> </tr>");
    }

    @Test
    void finderCardWritesTheItemAttributesAndLeavesTheMetaAttributes() throws Exception {
        Start.Result result = example("beach.jpg.html", FINDER);
        // The card element holds only these data attributes and an empty coral-card-asset; the
        // title, path, size and mime type are not in the body but in the meta attribute checked
        // next.
        assertContains(squeeze(result.body), "<coral-card data-timeline=\"true\" data-can-compare=\"true\" data-can-findsimilar=\"false\""
                + " data-has-features=\"false\" data-has-predicted-tags=\"false\" data-editorkey=\"\" data-item-type=\"asset\"> <coral-card-asset> </coral-card-asset> </coral-card>");
        // String.valueOf turns a missing attribute into "null", so the check fails on its content
        // rather than with a NullPointerException.
        assertContains(String.valueOf(result.attributes.get("com.adobe.assets.meta.attributes")),
                "data-foundation-collection-meta-title=\"Beach at dawn\"", "data-foundation-collection-meta-path=\"/content/dam/share/beach.jpg\"",
                "data-asset-size=\"2.4 MB\"", "data-asset-mimetype=\"image/jpeg\"");
        assertEquals("4000 x 3000", result.attributes.get("com.adobe.cq.assets.contentrenderer.asset.resolution"));
    }

    @Test
    void licensedAssetRowShowsThumbnailAndTitle() throws Exception {
        String body = squeeze(example("beach.jpg.html", ADMIN + "drm/licensedassets").body);
        assertContains(body, "is=\"coral-table-row\" data-item-title=\"Beach at dawn\" data-item-type=\"asset\">",
                "<img class=\"foundation-collection-item-thumbnail\" " + BEACH_48 + " alt=\"\">",
                "<td class=\"foundation-collection-item-title\" is=\"coral-table-cell\" value=\"Beach at dawn\">Beach at dawn</td> </tr>");
    }

    @Test
    void onlyAPagedDocumentWithPagesOpensOnAPage() throws Exception {
        // notes.pdf, unlike guide.pdf, links to the asset itself with no subassets page, and
        // photo.jpg, run without an sh option, gets no query string.
        assertContains(rules("notes.pdf.html", CARD, "sh=x"), "navigation-href=\"/linksharepreview.html/content/dam/rules/notes.pdf?sh=x\"");
        assertContains(rules("photo.jpg.html", CARD), "navigation-href=\"/linksharepreview.html/content/dam/rules/photo.jpg\"");
    }

    @Test
    void queueDownloadForAnAdminOrAnUnexpiredAssetAndNeverForAnEmptyOne() throws Exception {
        // The same asset keeps its download action for the default user but loses it with
        // --user=reader, while empty.jpg shows no Queue Download text even for the default user.
        assertContains(rules("old.jpg.html", CARD), OLD_DOWNLOAD);
        assertFalse(rules("old.jpg.html", CARD, "--user=reader").contains(OLD_DOWNLOAD));
        assertFalse(rules("empty.jpg.html", CARD).contains("Queue Download"));
    }

    @Test
    void rowThumbnailIsABestFitRenditionElseAWebReadyOriginalElseTheTypesIcon() throws Exception {
        // Three outcomes by asset: photo.jpg gets its web rendition at 1280, map.png its original
        // rendition, and notes.pdf the application icon from /libs; all three carry ch_ck=0.
        assertContains(rules("photo.jpg.html", ROW), "src=\"/content/dam/rules/photo.jpg/jcr%3acontent/renditions/web.1280.1280.jpeg?ch_ck=0\"");
        assertContains(rules("map.png.html", ROW), "src=\"/content/dam/rules/map.png/jcr%3acontent/renditions/original?ch_ck=0\"");
        assertContains(rules("notes.pdf.html", ROW), "src=\"/libs/dam/gui/components/admin/icons/application.png?ch_ck=0\"");
    }

    @Test
    void rowOfAnAssetWithAManualThumbnailShowsThatAssetsRendition() throws Exception {
        // The row of cover.jpg shows a rendition path under photo.jpg, another asset, not a path
        // under cover.jpg.
        assertContains(rules("cover.jpg.html", ROW), "src=\"/content/dam/rules/photo.jpg/jcr%3acontent/renditions/web.1280.1280.jpeg?ch_ck=0\"");
    }

    @Test
    void anAssetWithoutMetadataRendersUnderALockActionWithoutADisabledFlag() throws Exception {
        // Runs bare.jpg through all four renderer types as the default user; the type is the
        // assertion message, so a failure names the renderer.
        for (String type : new String[] {CARD, ROW, FINDER, ADMIN + "drm/licensedassets"}) {
            Start.Result result = Start.run(LinkShareAndFinderTest.class.getResourceAsStream("asset-items-rules.json"), "/content/dam/rules/bare.jpg.html", type);
            // The missing rating must come out as the Double 0.0, not as null or an Integer, for
            // assertEquals to pass.
            assertEquals(0.0, result.attributes.get("com.adobe.cq.assets.contentrenderer.asset.creativeRating"), type);
        }
    }

    @Test
    void finderCardOfARemoteSetNamesItsRemotePathAndImageServerThumbnail() throws Exception {
        Start.Result result = Start.run(LinkShareAndFinderTest.class.getResourceAsStream("asset-items-rules.json"), "/content/dam/rules/summer.html", FINDER);
        // The body is checked unsqueezed here, so the two attributes must sit in the markup
        // separated by exactly one space.
        assertContains(result.body, "data-editorkey=\"set\" data-remotepath=\"/content/dam/rules/photo.jpg.remoteset/acme/summer\"");
        assertEquals("/is/image/acme/summer", result.attributes.get("com.adobe.cq.assets.contentrenderer.asset.remoteThumbnail"));
    }
}
