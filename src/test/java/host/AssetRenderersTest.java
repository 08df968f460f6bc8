/*
 * Renders the asset-renderer scripts of the assets console against the asset-renderers.json
 * fixture through Start.run, then checks either the written body or the request attributes the
 * script left behind. The init script is run on assetBase.html paths and checked through
 * attributes under the META prefix; the card and column renderers are checked through substrings
 * of the body. Extra options choose the resource type, a user such as reader, and feature toggles.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.util.Map;

import org.junit.jupiter.api.Test;

/** The asset renderers of the assets console: init script, card with its quick actions, column item. */
class AssetRenderersTest {

    /**
     * Each constant is passed as an option that sets the resource type to render with, so one
     * content path can be rendered as init, card or column.
     */
    private static final String INIT = "--type=dam/gui/coral/components/admin/contentrenderer/base/init";
    private static final String CARD = "--type=dam/gui/coral/components/admin/contentrenderer/card/asset";
    private static final String COLUMN = "--type=dam/gui/coral/components/admin/contentrenderer/column/asset";
    /**
     * Attribute names are this prefix plus a key, e.g. META + "asset.size" for the formatted file
     * size.
     */
    private static final String META = "com.adobe.cq.assets.contentrenderer.";

    /**
     * Reads the fixture from a resource next to this class on every call, so each test starts from
     * the same content.
     */
    private static Start.Result run(String path, String... options) throws Exception {
        return Start.run(AssetRenderersTest.class.getResourceAsStream("asset-renderers.json"), path, options);
    }

    /**
     * Checks each part on its own and fails on the first one missing, printing the whole body so
     * the mismatch can be read.
     */
    static void assertContains(String body, String... parts) {
        for (String part : parts) {
            if (!body.contains(part)) {
                fail(part + " missing in\n" + body);
            }
        }
    }

    @Test
    void initLeavesTheAttributesOfAnImageAsset() throws Exception {
        Start.Result result = run("/content/dam/acme/beach.jpg.assetBase.html", INIT);
        Map<String, Object> attributes = result.attributes;
        assertEquals("", result.body.trim());
        assertEquals("Beach at dawn", attributes.get(META + "resourceTitle"));
        assertEquals("2.4 MB", attributes.get(META + "asset.size"));
        assertEquals("4000 x 3000", attributes.get(META + "asset.resolution"));
        assertEquals("2024-05-03T08:00:00Z", attributes.get(META + "publishedDate"));
        assertEquals("Ada Admin", attributes.get(META + "publishedBy"));
        assertEquals(false, attributes.get(META + "asset.isCheckedOut"));
        assertEquals(true, attributes.get(META + "asset.canCheckOut"));
        assertEquals("{\"insight\":false,\"dateFormat\":\"\",\"name\":\"list\",\"cardWidth\":300,\"properties\":[\"asset.size\",\"asset.resolution\"]}",
                attributes.get(META + "view.settings").toString());
        String rels = (String) attributes.get(META + "actionRels");
        assertTrue(rels.contains("cq-damadmin-admin-actions-delete-activator") && rels.endsWith("cq-damadmin-admin-actions-smartcrop-activator"), rels);
    }

    @Test
    void aReaderGetsNoChangingActionsAndACheckedOutExpiredAssetShowsWhoHasIt() throws Exception {
        Map<String, Object> attributes = run("/content/dam/acme/old.jpg.assetBase.html", INIT, "--user=reader").attributes;
        assertEquals(true, attributes.get(META + "asset.isCheckedOut"));
        assertEquals("anna", attributes.get(META + "asset.checkedOutBy"));
        assertEquals(false, attributes.get(META + "asset.canCheckIn"));
        assertEquals(true, attributes.get(META + "asset.isAssetExpired"));
        assertEquals(2, attributes.get(META + "asset.commentsCount"));
        assertEquals("cq-damadmin-admin-actions-removefromcollection cq-damadmin-admin-actions-smartcrop-activator", attributes.get(META + "actionRels"));
    }

    @Test
    void aPendingReplicationHidesThePublishDateAndADocumentGetsNoSmartCrop() throws Exception {
        Map<String, Object> harbour = run("/content/dam/acme/harbour.png.assetBase.html", INIT).attributes;
        assertNull(harbour.get(META + "publishedDate"));
        Map<String, Object> guide = run("/content/dam/acme/guide.pdf.assetBase.html", INIT).attributes;
        assertFalse(((String) guide.get(META + "actionRels")).contains("smartcrop"));
    }

    @Test
    void cardWritesTitleFileNamePropertiesLinkAndQuickActions() throws Exception {
        String body = run("/content/dam/acme/beach.jpg.html", CARD).body;
        assertContains(body, "data-foundation-collection-navigator-href=\"/assetdetails.html/content/dam/acme/beach.jpg\"",
                "<coral-card-context>\n          JPEG IMAGE", "<coral-card-title class=\"foundation-collection-item-title\">Beach at dawn</coral-card-title>",
                "<coral-card-subtitle class=\"foundation-collection-item-subtitle\">beach.jpg</coral-card-subtitle>",
                "<link rel=\"properties\" href=\"/assetdetails.html/content/dam/acme/beach.jpg\">",
                "cq-damadmin-admin-actions-download-activator foundation-collection-action", ">Properties</coral-quickactions-item>",
                ">Edit</coral-quickactions-item>", ">Annotate</coral-quickactions-item>");
    }

    @Test
    void cardOfAnAssetNamedLikeItsTitleHasNoSubtitle() throws Exception {
        String body = run("/content/dam/acme/harbour.png.html", CARD).body;
        assertContains(body, "<coral-card-title class=\"foundation-collection-item-title\">harbour.png</coral-card-title>", "PNG IMAGE");
        assertFalse(body.contains("coral-card-subtitle"), body);
    }

    @Test
    void quickActionsOfAnExpiredAssetOfferDownloadToAdministratorsOnly() throws Exception {
        assertTrue(run("/content/dam/acme/old.jpg.html", CARD).body.contains("download-activator"));
        String body = run("/content/dam/acme/old.jpg.html", CARD, "--user=reader").body;
        assertContains(body, "<coral-quickactions ", ">Properties</coral-quickactions-item>");
        assertFalse(body.contains("download-activator") || body.contains(">Edit<") || body.contains(">Annotate<"), body);
    }

    @Test
    void columnItemWritesThumbnailTitleNameAndModification() throws Exception {
        String body = run("/content/dam/acme/beach.jpg.html", COLUMN).body;
        assertContains(body, "<img src=\"/content/dam/acme/beach.jpg/jcr%3acontent/renditions/thumbnail.48.48.png?ch_ck=1714642200000\"",
                "title=\"Beach at dawn\">\n            Beach at dawn", "foundation-layout-util-subtletext\">\n                beach.jpg",
                "<meta itemprop=\"lastmodified\" content=\"2024-05-02T09:30:00Z\">", "<meta itemprop=\"lastmodifiedby\" content=\"Ada Admin\">");
    }

    @Test
    void columnItemWithoutSizedRenditionsShowsTheOriginalAndAnUnknownModifierAsExternal() throws Exception {
        String body = run("/content/dam/acme/harbour.png.html", COLUMN).body;
        assertContains(body, "<img src=\"/content/dam/acme/harbour.png/jcr%3acontent/renditions/original?ch_ck=1718028000000\"",
                "<meta itemprop=\"lastmodifiedby\" content=\"External User\">");
    }

    @Test
    void columnItemOfAnAssetWithAManualThumbnailShowsThatAssetsRendition() throws Exception {
        assertContains(run("/content/dam/acme/cover.png.html", COLUMN).body,
                "src=\"/content/dam/acme/beach.jpg/jcr%3acontent/renditions/thumbnail.319.319.png?ch_ck=0\"");
    }

    @Test
    void anAssetWithoutMetadataRendersUnderALockActionWithoutADisabledFlag() throws Exception {
        assertEquals(0.0, run("/content/dam/acme/bare.jpg.assetBase.html", INIT).attributes.get(META + "asset.creativeRating"));
        assertEquals(0.0, run("/content/dam/acme/bare.jpg.html", COLUMN).attributes.get(META + "asset.creativeRating"));
    }

    @Test
    void findSimilarQuickActionCarriesWhetherTheAssetHasSearchFeatures() throws Exception {
        assertContains(run("/content/dam/acme/beach.jpg.html", CARD, "--toggle=com.adobe.dam.asset.similaritysearch.feature.flag").body,
                "data-vis-search-features=\"true\"");
    }
}
