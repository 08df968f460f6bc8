/*
 * Tests for the franklin templates, each rendering one path of /franklin/content.json through
 * Start.run and checking the whitespace-normalized body. Page, root, section, block, columns,
 * text, title, image and spreadsheet renderings are covered, including their plain and framed
 * variants and their empty cases. Because render flattens whitespace first, the many assertEquals
 * checks compare exact markup, so attribute order and the space between attributes are part of
 * what they check. Whole-page checks use startsWith, contains and endsWith instead, to pin the
 * head and the body ends without spelling out everything in between.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;

import org.junit.jupiter.api.Test;

/** The franklin templates run through the start on small content. */
class FranklinTest {

    /**
     * The page's content node; tests add selectors such as .html or .plain.html, or child paths
     * under /root.
     */
    private static final String PAGE = "/content/site/page/jcr:content";

    /** The body of one request, with the whitespace between tags dropped. */
    private static String render(String path, String... options) throws Exception {
        // The leading slash resolves the resource from the classpath root rather than this
        // package, and try-with-resources closes the stream after the run.
        try (InputStream content = FranklinTest.class.getResourceAsStream("/franklin/content.json")) {
            // Whitespace between tags is removed first, then any remaining run becomes one space.
            // For example "<p>\n  Hi</p>\n<div>" becomes "<p> Hi</p><div>", while text padding
            // such as "<div> 1 &lt; 2 </div>" keeps a single space.
            return Start.run(content, path, options).body.replaceAll(">\\s+<", "><").replaceAll("\\s+", " ").trim();
        }
    }

    @Test
    void pageDocument() throws Exception {
        String body = render(PAGE + ".html");
        assertTrue(body.startsWith("<!DOCTYPE html><html><head><title>Home</title>"
                + "<meta name=\"description\" content=\"About us\"/>"), body);
        // Keywords appear joined with a comma and no spaces.
        assertTrue(body.contains("<meta property=\"og:title\" content=\"Home\"/>") && body.contains("<meta name=\"keywords\" content=\"red,blue\"/>"), body);
        // The connection meta and both editor script tags must be adjacent and in this order,
        // since the check matches them as one string.
        assertTrue(body.contains("<meta name=\"urn:adobe:aue:system:aemconnection\" content=\"aem:http://localhost\"/>"
                + "<script type=\"application/vnd.adobe.aue.component+json\" src=\"/content/site.resource/component-definition.json\"></script>"
                + "<script type=\"application/vnd.adobe.aue.model+json\" src=\"/content/site.resource/component-models.json\"></script>"), body);
        assertTrue(body.contains("<script src=\"/s/main.js\" type=\"module\"></script><script src=\"/s/aux.js\" type=\"module\"></script>"
                + "<link rel=\"stylesheet\" href=\"/s/styles.css\"/>"), body);
        // The base path is the site root above the page.
        assertTrue(body.contains("const basePath = \"/content/site\";"), body);
        // The main element is the root container, identified by the page node path plus /root.
        assertTrue(body.contains("<body><header></header><main itemscope itemtype=\"container\" itemid=\"urn:aemconnection:" + PAGE
                + "/root\" data-editor-itemlabel=\"Main\"><div itemscope itemtype=\"container\""), body);
        // The document must end with the section's text and metadata block, closing main, then the
        // footer.
        assertTrue(body.endsWith("<p>Hi <b>there</b></p><div class=\"section-metadata\"><div><div>style</div><div>dark</div></div></div>"
                + "</div></main><footer></footer></body></html>"), body);
    }

    @Test
    void plainPageIsTheRootChildrenOnly() throws Exception {
        String body = render(PAGE + ".plain.html");
        // The plain selector starts directly with the section container, so no head and no main
        // element may appear.
        assertTrue(body.startsWith("<div itemscope itemtype=\"container\" itemid=\"urn:aemconnection:" + PAGE + "/root/section\""), body);
        assertFalse(body.contains("<head>") || body.contains("<main"), body);
    }

    @Test
    void rootWithAndWithoutFrame() throws Exception {
        String section = render(PAGE + "/root/section.html");
        // The framed root is exactly the section markup wrapped in header, main and footer, while
        // the plain root is the section markup alone.
        assertEquals("<header></header><main itemscope itemtype=\"container\" itemid=\"urn:aemconnection:" + PAGE
                + "/root\" data-editor-itemlabel=\"Main\">" + section + "</main><footer></footer>", render(PAGE + "/root.html"));
        assertEquals(section, render(PAGE + "/root.plain.html"));
    }

    @Test
    void sectionWithChildrenAndMetadata() throws Exception {
        assertEquals("<div itemscope itemtype=\"container\" itemid=\"urn:aemconnection:" + PAGE + "/root/section\""
                + " data-editor-behavior=\"component\" data-editor-itemmodel=\"section\" data-editor-itemlabel=\"Section\">"
                + "<p>Hi <b>there</b></p>"
                + "<div class=\"section-metadata\"><div><div>style</div><div>dark</div></div></div></div>",
                render(PAGE + "/root/section.html"));
        // A section without children, model or label still writes its container, with only the
        // component behavior attribute.
        assertEquals("<div itemscope itemtype=\"container\" itemid=\"urn:aemconnection:/content/parts/bare\""
                + " data-editor-behavior=\"component\"></div>", render("/content/parts/bare.html"));
    }

    @Test
    void blockRowsAndEveryCellType() throws Exception {
        // The row's cells cover rich text, escaped plain text, a link rendered as a button, a
        // picture, padded text and an empty cell, in that order.
        assertEquals("<div itemscope itemid=\"urn:aemconnection:/content/parts/block\" itemtype=\"component\""
                + " data-editor-behavior=\"component\" data-editor-itemmodel=\"cards\" data-editor-itemlabel=\"Cards\" class=\"cards\">"
                + "<div itemscope itemid=\"urn:aemconnection:/content/parts/block/row\" itemtype=\"component\""
                + " data-editor-itemmodel=\"card\" data-editor-itemlabel=\"Card\">"
                + "<div><p>Rich</p></div>"
                + "<div> 1 &lt; 2 </div>"
                + "<div><a href=\"/more.html\" class=\"button default\">More</a></div>"
                + "<div><picture><img src=\"/content/dam/hero.jpg\" alt=\"Pic\" itemprop=\"image\" itemtype=\"media\"/></picture></div>"
                + "<div> wide </div>"
                + "<div></div></div></div>", render("/content/parts/block.html"));
    }

    @Test
    void blockWithoutNameWritesNothing() throws Exception {
        // A block with no name produces empty output after normalization.
        assertEquals("", render("/content/parts/unnamed.html"));
    }

    @Test
    void columnsIncludeTheirColumns() throws Exception {
        assertEquals("<div itemtype=\"container\" itemid=\"urn:aemconnection:/content/parts/columns\" data-editor-itemmodel=\"columns\""
                + " data-editor-itemlabel=\"Columns\" data-editor-behavior=\"component\"><div>"
                + "<div itemtype=\"container\" itemid=\"urn:aemconnection:/content/parts/columns/row/left\" data-editor-itemlabel=\"Column\">"
                + "<p>L</p></div></div></div>", render("/content/parts/columns.html"));
    }

    @Test
    void textOrPlaceholder() throws Exception {
        // Text with content is written as is; without it a placeholder paragraph is written
        // instead.
        assertEquals("<p>Hi <b>there</b></p>", render(PAGE + "/root/section/text.html"));
        assertEquals("<p class=\"cq-placeholder\"></p>", render("/content/parts/notext.html"));
    }

    @Test
    void titleHeading() throws Exception {
        // The ampersand in the title is escaped as &amp; in the heading text.
        assertEquals("<h2 data-editor-behavior=\"component\" data-editor-itemmodel=\"title\" data-editor-itemlabel=\"Title\" id=\"ab\""
                + " itemid=\"urn:aemconnection:/content/parts/title\" itemprop=\"jcr:title\" itemtype=\"text\">A &amp; B</h2>",
                render("/content/parts/title.html"));
    }

    @Test
    void titleWithLinkFallsBackToH1() throws Exception {
        // When the title has a link, the expected heading is h1 and the title text moves into the
        // anchor.
        assertEquals("<h1 itemscope itemid=\"urn:aemconnection:/content/parts/linked\" data-editor-behavior=\"component\""
                + " itemtype=\"component\" data-editor-itemmodel=\"title\" data-editor-itemlabel=\"Title\">"
                + "<a itemprop=\"jcr:title\" itemtype=\"text\" href=\"/go.html\">Go</a></h1>", render("/content/parts/linked.html"));
    }

    @Test
    void imagePicture() throws Exception {
        assertEquals("<p itemscope itemid=\"urn:aemconnection:/content/parts/image\" itemtype=\"component\" data-editor-itemmodel=\"image\""
                + " data-editor-itemlabel=\"Image\" data-editor-behavior=\"component\"><picture><img src=\"/content/dam/hero.jpg\""
                + " alt=\"Hero\" width=\"1600\" height=\"900\" itemprop=\"fileReference\" itemtype=\"media\"/></picture></p>",
                render("/content/parts/image.html"));
    }

    @Test
    void spreadsheetWritesItsColumnsAndTitle() throws Exception {
        String body = render("/content/parts/sheet.html");
        // The spreadsheet head lists its columns comma-joined in one meta tag, followed by the
        // title and an empty root div.
        assertTrue(body.contains("<meta name=\"spreadsheet:columns\" content=\"name,price\"/><title>Prices</title></head><body><div id=\"root\"></div>"), body);
    }
}
