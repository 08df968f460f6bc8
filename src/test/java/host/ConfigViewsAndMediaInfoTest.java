/*
 * Renders the cloud-configuration views (card, row, column preview) and the media setup-info
 * template from JSON fixtures through Start.run and checks the body text. Most checks first
 * squeeze whitespace runs to single spaces, so the expected markup is written on one line with one
 * space between tags, independent of template indentation. CONFIGS holds a folder, a document
 * library and a list; RULES holds edge cases such as missing dates, a title with markup and an
 * asset without media configuration; MEDIA holds an image asset with media setup. The reader user
 * option is used to check what a user without modify rights sees.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** The cloud-configuration views (card, row, column preview) and the media setup-info template. */
class ConfigViewsAndMediaInfoTest {

    /**
     * These paths are resolved against the working directory, not the classpath, so the tests only
     * find their fixtures when run from the project root.
     */
    private static final String CONFIGS = "stubs/host/examples/cloud-configurations.json";
    private static final String MEDIA = "stubs/host/examples/media-setup-info.json";
    private static final String RULES = "src/test/resources/views-and-info-rules.json";
    /**
     * The folder itself; its children docs and tasks are a document library and a list
     * configuration.
     */
    private static final String ROOT = "/conf/acme/settings/cloudconfigs/sharepoint";
    /**
     * Completed with card, row or columnpreview to choose which view renders the resource.
     */
    private static final String VIEWS = "--type=cq/sharepoint/components/configurations/views/";
    /**
     * The exact Edit quick action; the tests expect it on configurations the user may modify and
     * never on the folder.
     */
    private static final String EDIT = "<coral-quickactions-item icon=\"edit\" class=\"foundation-collection-action\" type=\"anchor\""
            + " href=\"/libs/cq/sharepoint/content/configurations/properties.html\">Edit</coral-quickactions-item>";
    /**
     * Rels of a modifiable configuration; the folder carries the delete rel alone and the reader
     * gets the literal none.
     */
    private static final String RELS = "cq-confadmin-admin-actions-properties-activator cq-confadmin-admin-actions-delete-activator";

    /**
     * Opens the fixture file and returns the rendered body; try-with-resources closes the stream
     * even when rendering throws.
     */
    private static String run(String content, String path, String... options) throws Exception {
        try (InputStream in = Files.newInputStream(Paths.get(content))) {
            return Start.run(in, path, options).body;
        }
    }

    /**
     * Every run of spaces, tabs and newlines becomes one space, e.g. "</a>\n    <b>" becomes "</a>
     * <b>"; leading and trailing runs also stay as one space.
     */
    private static String squeeze(String html) {
        return html.replaceAll("\\s+", " ");
    }

    @Test
    void cardsForFolderDocumentLibraryAndList() throws Exception {
        String folder = squeeze(run(CONFIGS, ROOT + ".html", VIEWS + "card"));
        assertTrue(folder.contains("<coral-card class=\"foundation-collection-navigator\" variant=\"inverted\" data-foundation-collection-item-id=\""
                + ROOT + "\"> <coral-card-content> <coral-card-context>Folder</coral-card-context>"
                + " <coral-card-title class=\"foundation-collection-item-title\">SharePoint</coral-card-title>"), folder);
        assertTrue(folder.contains("data-foundation-collection-quickactions-rel=\"cq-confadmin-admin-actions-delete-activator\""), folder);
        assertFalse(folder.contains(EDIT), folder);

        // The library card has the library icon, its context and title, and modified and published
        // properties whose time elements carry epoch milliseconds in datetime.
        String library = squeeze(run(CONFIGS, ROOT + "/docs.html", VIEWS + "card"));
        assertTrue(library.contains("<coral-card data-foundation-collection-item-id=\"" + ROOT + "/docs\" data-source-type=\"SHARE_POINT\">"
                + " <coral-card-asset> <coral-icon icon=\"MicrosoftSharePointLogo\" size=\"XXL\">"), library);
        assertTrue(library.contains("<coral-card-context>Microsoft SharePoint Document Library Configuration</coral-card-context>"
                + " <coral-card-title class=\"foundation-collection-item-title\">Team documents</coral-card-title>"
                + " <coral-card-propertylist> <coral-card-property icon=\"edit\" title=\"Modified\"> <time datetime=\"1709633700000\"> Mar 5, 2024 </time>"
                + " </coral-card-property> <coral-card-property icon=\"globe\" title=\"Published\"> <time datetime=\"1709712000000\"> Mar 6, 2024 </time>"
                + " </coral-card-property> </coral-card-propertylist>"), library);
        assertTrue(library.contains("data-foundation-collection-quickactions-rel=\"" + RELS + "\"") && library.contains(EDIT), library);
        assertFalse(library.contains("Folder") || library.contains("List Configuration"), library);

        // The list card uses the table icon and, lacking a publish date, ends its property list
        // with the globeRemove Not published property.
        String list = squeeze(run(CONFIGS, ROOT + "/tasks.html", VIEWS + "card"));
        assertTrue(list.contains("data-source-type=\"SHARE_POINT_LIST\"> <coral-card-asset> <coral-icon icon=\"table\" size=\"XXL\">"), list);
        assertTrue(list.contains("<coral-card-context>Microsoft SharePoint List Configuration</coral-card-context>"
                + " <coral-card-title class=\"foundation-collection-item-title\">Task list</coral-card-title>"), list);
        assertTrue(list.contains("Apr 1, 2024 </time> </coral-card-property> <coral-card-property icon=\"globeRemove\"> Not published </coral-card-property>"), list);
        assertTrue(list.contains(EDIT), list);
    }

    @Test
    void rowsForConfigurationAndFolder() throws Exception {
        // The row is compared whole after squeezing, so any extra attribute or cell breaks it;
        // note the class keeps a trailing space when the item is not a navigator.
        String row = squeeze(run(CONFIGS, ROOT + "/docs.html", VIEWS + "row"));
        assertEquals(" <tr is=\"coral-table-row\" class=\"foundation-collection-item \" data-foundation-collection-item-id=\"" + ROOT
                + "/docs\" data-source-type=\"SHARE_POINT\"> <td is=\"coral-table-cell\" coral-table-rowselect> <coral-icon"
                + " class=\"foundation-collection-page-thumbnail\" icon=\"MicrosoftSharePointLogo\"></coral-icon> </td> <td is=\"coral-table-cell\""
                + " class=\"foundation-collection-item-title\" value=\"Team documents\"> Team documents <meta class=\"foundation-collection-quickactions\""
                + " data-foundation-collection-quickactions-rel=\"" + RELS + "\"/> </td> <td is=\"coral-table-cell\"> Mar 5, 2024 </td> </tr> ", row);

        // a folder has no dates: its row leaves the modified cell empty, as a configuration without them does
        String folder = squeeze(run(CONFIGS, ROOT + ".html", VIEWS + "row"));
        // The folder row adds the navigator class, uses the item-thumbnail class with the folder
        // icon, and ends with an empty modified cell.
        assertTrue(folder.contains("class=\"foundation-collection-item foundation-collection-navigator\" data-foundation-collection-item-id=\""
                + ROOT + "\"> <td is=\"coral-table-cell\" coral-table-rowselect> <coral-icon class=\"foundation-collection-item-thumbnail\" icon=\"folder\">"
                + "</coral-icon> </td>"), folder);
        assertTrue(folder.contains("value=\"SharePoint\"> SharePoint") && folder.endsWith("<td is=\"coral-table-cell\"> </td> </tr> "), folder);
    }

    @Test
    void columnPreviewOfTheSuffixConfiguration() throws Exception {
        // The previewed configuration is given as the suffix after .html; each value is followed
        // by &nbsp;, and the modified value carries epoch milliseconds in datetime.
        String preview = squeeze(run(CONFIGS, ROOT + ".html" + ROOT + "/docs", VIEWS + "columnpreview"));
        assertTrue(preview.contains("<coral-columnview-preview-asset> <coral-icon class=\"foundation-collection-page-thumbnail\" icon=\"MicrosoftSharePointLogo\""
                + " size=\"XL\" role=\"img\"></coral-icon> </coral-columnview-preview-asset>"), preview);
        assertTrue(preview.contains("<coral-columnview-preview-value>Team documents&nbsp;</coral-columnview-preview-value>"
                + " <coral-columnView-preview-label>Name</coral-columnView-preview-label> <coral-columnview-preview-value>docs&nbsp; </coral-columnview-preview-value>"
                + " <coral-columnView-preview-label>Modified</coral-columnView-preview-label> <coral-columnview-preview-value datetime=\"1709633700000\">"
                + " Mar 5, 2024&nbsp; </coral-columnview-preview-value> <coral-columnView-preview-label>Modified By</coral-columnView-preview-label>"
                + " <coral-columnview-preview-value> editor&nbsp;</coral-columnview-preview-value>"), preview);
        assertTrue(preview.contains("data-foundation-collection-meta-title=\"Team documents\" data-foundation-collection-meta-rel=\"" + RELS + "\""), preview);
    }

    @Test
    void editLinkOnlyWhereTheUserMayModifyTheConfiguration() throws Exception {
        // For the reader the rel becomes the literal none and Edit disappears; the preview is
        // checked unsqueezed because only one attribute is matched.
        String card = squeeze(run(CONFIGS, ROOT + "/docs.html", VIEWS + "card", "--user=reader"));
        assertTrue(card.contains("data-foundation-collection-quickactions-rel=\"none\""), card);
        assertFalse(card.contains(EDIT), card);
        String preview = run(CONFIGS, ROOT + ".html" + ROOT + "/tasks", VIEWS + "columnpreview", "--user=reader");
        assertTrue(preview.contains("data-foundation-collection-meta-rel=\"none\""), preview);
    }

    @Test
    void missingDatesAndModifierAreLeftOut() throws Exception {
        // From RULES: the title's markup is HTML-escaped, the card keeps only Not published when
        // no dates exist, and the preview writes no Modified label at all.
        String card = squeeze(run(RULES, "/conf/other/settings/cloudconfigs/sharepoint/plain.html", VIEWS + "card"));
        assertTrue(card.contains("<coral-card-title class=\"foundation-collection-item-title\">Plain &lt;b&gt;</coral-card-title> <coral-card-propertylist>"
                + " <coral-card-property icon=\"globeRemove\"> Not published </coral-card-property> </coral-card-propertylist>"), card);
        String preview = squeeze(run(RULES, "/conf.html/conf/other/settings/cloudconfigs/sharepoint/plain", VIEWS + "columnpreview"));
        assertTrue(preview.contains("<coral-columnview-preview-value>Plain &lt;b&gt;&nbsp;</coral-columnview-preview-value>"), preview);
        assertFalse(preview.contains("Modified"), preview);
    }

    @Test
    void setupInfoForAnImageAssetWithAndWithoutImageMode() throws Exception {
        // With media configuration every data attribute is checked in order as one string; flags
        // such as data-asset-ispublished appear bare, without a value.
        String info = run(MEDIA, "/content/viewer/info.html/content/dam/acme/beach.jpg");
        assertTrue(info.contains("<div class=\"dm-setup-info\" id=\"setup-info\" data-sdk-path=\"https://preview.example.com/s7viewers/\""
                + " data-viewer-path=\"https://preview.example.com/s7viewers/\" data-full-viewer-path=\"https://preview.example.com/s7viewers/html5/js/ZoomViewer.js\""
                + " data-asset-path=\"acme/beach\" data-asset-jcrpath=\"/content/dam/acme/beach.jpg\" data-asset-type=\"Image\" data-asset-name=\"beach.jpg\""
                + " data-asset-title=\"Beach at dawn\" data-asset-mimetype=\"image/jpeg\" data-asset-tiffwidth=\"4000\" data-asset-tiffheight=\"3000\""
                + " data-asset-ispublished data-asset-isasset data-is-dmenabled data-remoteasset data-companyAlias=\"acme\" data-scene7CompanyID=\"c|77\""
                + " data-scene7File=\"acme/beach\" data-scene7FileStatus=\"PublishComplete\" data-scene7ID=\"a|1234\" data-scene7Name=\"beach\""
                + " data-scene7Type=\"Image\" data-imageserver=\"https://preview.example.com/is/image/\""
                + " data-imagepresets-path=\"/conf/acme/settings/dam/dm/presets/macros\" data-production-imageserver=\"https://images.example.com/is/image/\""
                + " data-publish-root-path=\"https://images.example.com/\" data-preview-video-server=\"https://preview.example.com/is/content/\""
                + " data-publish-video-server=\"https://video.example.com/\"></div>"), info);
        // Four script tags load from the configured viewer path: the SDK utilities, one extra SDK
        // library, the viewer and one extra viewer library.
        assertEquals(4, count(info, "<script type=\"text/javascript\" src=\"https://preview.example.com/s7viewers/"), info);
        assertTrue(squeeze(info).contains("s7sdk/utils/Utils.js?namespace=s7viewers\"></script> <!-- load extra S7 SDK libs based on s7sdk[] in info node property -->"
                + " <script type=\"text/javascript\" src=\"https://preview.example.com/s7viewers/s7sdk/image/Zoom.js?namespace=s7viewers\"></script>"
                + " <script type=\"text/javascript\" src=\"https://preview.example.com/s7viewers/html5/js/ZoomViewer.js?namespace=s7viewers\"></script>"
                + " <!-- load extra S7 Viewer libs based on s7viewers[] in info node property -->"
                + " <script type=\"text/javascript\" src=\"https://preview.example.com/s7viewers/html5/js/Common.js?namespace=s7viewers\"></script> </div>"), info);

        // The image selector writes the info div with id image-info and no script tags.
        String image = run(MEDIA, "/content/viewer/info/image.html/content/dam/acme/beach.jpg");
        assertTrue(image.contains("<div class=\"dm-setup-info\" id=\"image-info\" data-sdk-path="), image);
        assertFalse(image.contains("<script"), image);
    }

    @Test
    void setupInfoWithoutMediaConfigurationForATenantUser() throws Exception {
        // Without media configuration data-asset-path equals the repository path, the title is the
        // file name, the tenant-user flag is set, and a single Utils script loads from a relative
        // path.
        String info = squeeze(run(RULES, "/content/viewer/info.html/content/dam/loose/note.pdf"));
        assertTrue(info.contains("<div class=\"dm-setup-info\" data-asset-path=\"/content/dam/loose/note.pdf\""
                + " data-asset-jcrpath=\"/content/dam/loose/note.pdf\" data-asset-type=\"Application\" data-asset-name=\"note.pdf\" data-asset-title=\"note.pdf\""
                + " data-asset-mimetype=\"application/pdf\" data-asset-isasset data-is-tenant-user></div>"), info);
        assertTrue(info.contains("<script type=\"text/javascript\" src=\"s7sdk/utils/Utils.js?namespace=s7viewers\"></script>"), info);
        assertEquals(1, count(info, "<script"), info);
    }

    /**
     * Pattern.quote makes the part literal, so ? and . in URLs match themselves; find resumes
     * after each match, so overlapping occurrences are counted once.
     */
    private static int count(String text, String part) {
        Matcher matcher = Pattern.compile(Pattern.quote(part)).matcher(text);
        int count = 0;
        while (matcher.find()) {
            count++;
        }
        return count;
    }
}
