/*
 * Tests for the content-fragment renderers, each loading contentfragments.json through Start.run
 * and checking either the rendered body or request attributes left behind. The helpers run and
 * body share the one content file, so every test picks a page with its path and selector and a
 * renderer with a --type option. Most checks go through assertContains, so each expected fragment
 * only has to appear somewhere in the output, in any order. Other checks use assertFalse so that a
 * card cannot pass while also showing parts that do not apply to it.
 */
package host;

import static host.AssetRenderersTest.assertContains;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The content-fragment renderers: column item, list row, draggable card, and the cards with their UGC card and property list. */
class ContentFragmentTest {

    /**
     * Path prefix shared by every fragment in the test content; each test appends a name plus a
     * selector and extension such as .html or .v2.
     */
    private static final String EN = "/content/dam/acme/en/";
    /**
     * Option that picks the versioned card renderer, used by the card tests and the lock-action
     * check.
     */
    private static final String CARD = "--type=dam/cfm/admin/components/v2/contentrenderer/cards/contentfragment";

    /**
     * The content is loaded relative to this class's package, so contentfragments.json must sit
     * beside it under host on the test classpath.
     */
    private static Start.Result run(String path, String... options) throws Exception {
        return Start.run(ContentFragmentTest.class.getResourceAsStream("contentfragments.json"), path, options);
    }

    private static String body(String path, String... options) throws Exception {
        return run(path, options).body;
    }

    @Test
    void aFragmentWithoutMetadataRendersUnderALockActionWithoutADisabledFlag() throws Exception {
        String admin = "--type=dam/cfm/admin/components/";
        // Each pair is a path suffix and a --type option: five renderer and selector combinations,
        // two of them under the .v2 selector.
        String[][] requests = {{"draft.html", CARD}, {"draft.v2", CARD}, {"draft.v2", "--type=dam/cfm/components/v2/asset"},
            {"draft.html", admin + "contentrenderer/columns/contentfragment"}, {"draft.html", admin + "contentrenderer/rows/contentfragment"}};
        for (String[] request : requests) {
            // assertEquals compares objects, so the attribute must be a Double equal to 0.0; a
            // Float, an Integer or a missing value fails. request[1] is the failure message, which
            // names the renderer that broke.
            assertEquals(0.0, run(EN + request[0], request[1]).attributes.get("com.adobe.cq.assets.contentrenderer.asset.creativeRating"), request[1]);
        }
    }

    @Test
    void columnItemShowsTheFragmentIconTitleAndLastModification() throws Exception {
        // Attribute values escape only the less-than sign while element text escapes both angle
        // brackets, so the title appears as "Hike &lt;1>" in attributes and "Hike &lt;1&gt;" in
        // text.
        assertContains(body(EN + "hike.html", "--type=dam/cfm/admin/components/contentrenderer/columns/contentfragment"),
                "<coral-columnview-item ", "data-item-title=\"Hike &lt;1>\"", "data-editorkey=\"contentfragment\"", "data-published=\"true\"",
                "<coral-icon icon=\"documentFragment\" size=\"S\"", "title=\"Hike &lt;1>\" value=\"Hike &lt;1>\">Hike &lt;1&gt;</coral",
                "<meta itemprop=\"lastmodified\" content=\"2024-06-02T09:30:00Z\">");
    }

    @Test
    void rowListsNameTitleLanguageTypeModelDatesPublicationAndComments() throws Exception {
        // The navigator link puts /editor.html before the fragment path with no extension. The row
        // header cell holds the node name "hike", and the last cell holds the comment count 2.
        assertContains(body(EN + "hike.html", "--type=dam/cfm/admin/components/contentrenderer/rows/contentfragment"),
                "<tr ", "data-foundation-collection-navigator-href=\"/editor.html/content/dam/acme/en/hike\"",
                "data-item-title=\"Hike &lt;1>\"", "role=\"rowheader\" value=\"hike\">", "value=\"Hike &lt;1>\">Hike &lt;1&gt;</td>", "value=\"English (en)\">English (en)</td>",
                "value=\"Content Fragment\">Content Fragment</td>", "data-column-name=\"contentFragmentModel\" value=\"Article\">",
                "data-column-name=\"lastModified\" value=\"1717320600000\">",
                "<coral-icon icon=\"globe\"", "<foundation-time type=\"datetime\" value=\"2024-06-03T08:00:00Z\">",
                "<td is=\"coral-table-cell\" value=\"2\">2</td>", "</tr>");
    }

    @Test
    void rowWritesNothingForAnAssetThatIsNotAFragment() throws Exception {
        // trim makes output that is only whitespace count as writing nothing.
        assertEquals("", body(EN + "photo.jpg.html", "--type=dam/cfm/admin/components/contentrenderer/rows/contentfragment").trim());
    }

    @Test
    void draggableCardShowsTheExcerptOfTheElementsInModelOrderAndTheCollectionImage() throws Exception {
        // In the excerpt every element but the last is followed by "<br/> <hr/>", so four elements
        // give three separators. The image is the first collection's folder thumbnail at 240 by
        // 240.
        assertContains(body(EN + "hike.v2", "--type=dam/cfm/components/v2/asset"),
                "class=\"contains-excerpt have-thumbnail editor-Card-asset card-asset cq-draggable u-coral-openHand\" draggable=\"true\"",
                "data-path=\"/content/dam/acme/en/hike\"", "data-title=\"Hike &lt;1>\"",
                "<div class=\"cq-dd-image\"><div class=\"excerpt-elements\">Up to the lake<br/> <hr/>Three hours<br/> <hr/>up.<br/> <hr/>"
                + "Take water.</div>",
                "<img src=\"/content/dam/lakes.folderthumbnail.jpg?width=240&height=240\" class=\"max-width\">",
                "title=\"Hike &lt;1>\">Hike &lt;1&gt;</coral-card-title>");
    }

    @Test
    void cardShowsTheThumbnailTitleActionsAndTenVariationsAsTenPlus() throws Exception {
        Start.Result card = run(EN + "walk.html", CARD);
        // The colon in jcr:content is expected percent-encoded as %3a inside the thumbnail URL.
        assertContains(card.body, "class=\"contains-excerpt have-thumbnail foundation-collection-navigator\"",
                "<img src=\"/content/dam/acme/en/walk/jcr%3acontent/thumbnail.png?_ck=1705313100000\">",
                "<coral-card-context\n                class=\"coral-Card-context\">Content Fragment</coral-card-context>",
                "value=\"walk\">walk</coral-card-title>", "title=\"Variations\">10+</coral-card-property>");
        // Walk has neither collections nor an excerpt, so both parts must be absent from its card.
        assertFalse(card.body.contains("Collection Size") || card.body.contains("excerpt\">"), card.body);
        // The cast fails with a ClassCastException if actionRels is stored as anything other than
        // a String.
        assertTrue(((String) card.attributes.get("actionRels")).endsWith(" cq-cf-admin-actions-targetexport"), card.toString());
        assertTrue(card.attributes.get("com.adobe.assets.meta.attributes").toString().contains("class=\"foundation-collection-assets-meta\""));
    }

    /**
     * The unversioned card type has no script in the project, so here the test content lets it inherit the column item's
     * script to make the include show.
     */
    @Test
    void inCompatModeTheCardIncludesTheUnversionedTypeAndStops() throws Exception {
        String body = body(EN + "walk.html", CARD, "--toggle=CFM-General");
        // With the toggle set, the trimmed body must be exactly one column item from start to end,
        // with nothing of the versioned card around it.
        assertTrue(body.trim().startsWith("<coral-columnview-item ") && body.trim().endsWith("</coral-columnview-item>"), body);
        assertFalse(body.contains("<coral-card"), body);
    }

    @Test
    void v2CardShowsTheExcerptAndTheImageOfTheFirstCollection() throws Exception {
        assertContains(body(EN + "hike.v2", CARD), "<coral-card-asset class=\"coral-Card-asset align-top\">",
                "<div class=\"excerpt-elements\">Up to the lake<br/> <hr/>Three hours<br/> <hr/>up.<br/> <hr/>Take water.</div>",
                "<img src=\"/content/dam/lakes.folderthumbnail.jpg?width=240&height=240\">", ">Hike &lt;1&gt;</coral-card-title>");
    }

    @Test
    void ugcPhotoCardShowsTheThumbnailDescriptionAndAuthor() throws Exception {
        // For user-generated content the card shows the remote thumbnail, the description markup
        // unescaped, the author avatar and handle, and a network label.
        assertContains(body(EN + "photo.html", CARD), "<img src=\"https://t.example/lake.jpg\" alt=\"\" itemprop=\"thumbnail\">",
                "<div class=\"livefyre-fragment-overlay\">Clear <i>water</i></div>", "<coral-card-context class=\"coral-Card-context\">UGC<",
                "<img class = \"user-avatar\" src=\"https://t.example/a.png\"", "href = \"https://t.example/hiker\"", ">@hiker</a>",
                "aria-label=\"twitter\"");
    }

    @Test
    void ugcVideoShowsItsPosterWithAPlayIconAndTextShowsItsDescription() throws Exception {
        String video = body(EN + "video.html", CARD);
        assertContains(video, "<img src=\"https://i.example/v.jpg\" alt=\"\" itemprop=\"thumbnail\">", "<coral-icon icon=\"playCircle\"",
                "aria-label=\"instagram\"");
        // A video post carries no avatar, unlike the photo post above.
        assertFalse(video.contains("user-avatar"), video);
        String text = body(EN + "text.html", CARD);
        assertContains(text, "<p style=\"width:85%;\"> Still <b>water</b> </p>", ">@poet</a>");
        // A text post shows its description in a paragraph but has no thumbnail and no social icon
        // alignment.
        assertFalse(text.contains("itemprop=\"thumbnail\"") || text.contains("socialIconAlign"), text);
    }

    @Test
    void propertyListCountsTheVariationsAndTheMembersOfTheCollections() throws Exception {
        // Hike has one variation and one collection with two members, so the list shows 1 and 2.
        assertContains(body(EN + "hike.html", CARD), "<coral-card-propertylist>", "title=\"Variations\">1</coral-card-property>",
                "title=\"Collection Size\">2</coral-card-property>");
    }

    @Test
    void propertyListIsLeftOutWhenThereIsNothingToCount() throws Exception {
        String body = body(EN + "bare.html", CARD);
        // With no thumbnail the card falls back to the large fragment icon, and the card must
        // still close even though no property list is written.
        assertContains(body, "<coral-icon icon=\"documentFragment\" size=\"L\"", "</coral-card>");
        assertFalse(body.contains("coral-card-property"), body);
    }
}
