package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** dropdownfield.jsp: the form-builder editor of one dropdown field. */
class DropdownFieldTest {

    private static String body(String content, String path) throws Exception {
        return Start.run(DropdownFieldTest.class.getResourceAsStream(content), path).body;
    }

    @Test
    void writesTheHiddenInputsAndTheManualChoicesEditor() throws Exception {
        String body = body("dropdownfield.json", "/conf/demo/schema/items/color.html");
        assertTrue(body.contains("<input type=\"hidden\" name=\"./items/color/jcr:primaryType\" value=\"nt:unstructured\">"), body);
        assertTrue(body.contains("<input type=\"hidden\" name=\"./items/color/granite:data/metaType\" value=\"dropdown\">"), body);
        assertTrue(body.contains("<input type=\"hidden\" name=\"./items/color/emptyText\" value=\"Select Option\">"), body);
        assertTrue(body.contains("class=\"radio-choice-manual\" key=\"color\" checked>"), body);
        assertTrue(body.contains("<div class=\"choice-values-json\" key=\"color\" hidden>"), body);
        assertTrue(body.contains("id=\"list-color\""), body);
        assertTrue(body.contains("data-target=\"./items/color@Delete\""), body);
    }

    @Test
    void aJsonPathThatResolvesSelectsTheJsonVariantAndHidesTheManualParts() throws Exception {
        String body = body("dropdownfield.json", "/conf/demo/schema/items/size.html");
        assertTrue(body.contains("class=\"radio-choice-json\" key=\"size\" checked>"), body);
        assertTrue(body.contains("<div class=\"choice-values-manual\" key=\"size\" hidden>"), body);
        assertTrue(body.contains("<label for=\"choices\" class=\"manual-options-only\" hidden>"), body);
    }

    /**
     * Each choice under {@code items} is included with the item type, in order, in place inside the list. The item script
     * is not in the project, so here the test content lets the item type inherit the field's script to make the includes show.
     */
    @Test
    void choicesAreIncludedInPlaceInChildOrder() throws Exception {
        String body = body("dropdownfield-items.json", "/conf/demo/schema/items/color.html");
        int list = body.indexOf("id=\"list-color\"");
        int red = body.indexOf("id=\"list-red\"");
        int blue = body.indexOf("id=\"list-blue\"");
        int append = body.indexOf("data-target=\"list-color\"");
        assertTrue(list >= 0 && list < red && red < blue && blue < append, body);
        assertEquals(3, body.split("Dropdown Field", -1).length - 1);
    }
}
