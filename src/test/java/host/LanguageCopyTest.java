/*
 * Tests for the references-rail item of a language copy, each running languagecopy.json through
 * Start.run with the languagecopy type. The --reference option gives a comma-separated source page
 * and target page, plus an optional third value; without the option the item writes nothing. The
 * checks cover the language badge, translation and launch data, actions and the relative-time
 * subtitle.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** languagecopy.jsp: the references-rail item of one language copy. */
class LanguageCopyTest {

    /**
     * Option that selects the language-copy item renderer for every request.
     */
    private static final String TYPE = "--type=wcm/core/components/coral/references/languagecopy";

    private static String body(String path, String... options) throws Exception {
        return Start.run(LanguageCopyTest.class.getResourceAsStream("languagecopy.json"), path, options).body;
    }

    @Test
    void writesTheLanguageCopyItemWithBadgeTitleStatusActionsAndLastLaunch() throws Exception {
        // The reference names the English page as source and the de-ch page as target, with a
        // third value languagecopy.
        String body = body("/content/site/de-ch/products.html", TYPE,
                "--reference=/content/site/en/products,/content/site/de-ch/products,languagecopy");
        for (String part : new String[] {"data-type=\"languagecopy\"", "data-language-code=\"de-ch\"", "data-source-language-code=\"en\"",
            "data-translation-project=\"/content/projects/summer\"", "data-translation-status=\"APPROVED\"",
            "data-launch-count=\"2\"", "data-launch-path=\"/content/launches/2024/new\"", "data-launch-promoted=\"false\"",
            "data-workflows=\"[&#34;/var/workflow/models/translation&#34;]\"", "<div class=\"badge\">de-ch</div>",
            "Produkte", "diffresources.html/content/site/de-ch/products?item=/content/site/en/products&sideBySide&diffDisabled",
            "<button is=\"coral-button\" block class=\"gotoprojects\">", "<div class=\"subtitle\">Update <b>de</b></div>",
            "diffresources.html/content/launches/2024/new/content/site/de-ch/products?item=/content/site/de-ch/products&sideBySide"}) {
            // Each missing part fails on its own with the full body, so one run reports the first
            // absent fragment.
            if (!body.contains(part)) {
                fail(part + " missing in\n" + body);
            }
        }
        // The pattern accepts any count and unit, so the check holds however much time has passed
        // since the translation.
        Matcher subtitle = Pattern.compile("granite-references-subtitle\">Translated \\d+ \\w+ ago<").matcher(body);
        assertTrue(subtitle.find(), body);
    }

    @Test
    void aRootNamedByItsLanguageAndTheSameSourceAndTargetGiveNoSubtitleAndNoActions() throws Exception {
        // The same path as source and target yields no subtitle and no actions; the badge still
        // shows fr, and the title falls back to the node name.
        String body = body("/content/site/fr/produits.html", TYPE, "--reference=/content/site/fr/produits,/content/site/fr/produits");
        assertTrue(body.contains("<div class=\"badge\">fr</div>") && body.contains("produits\n"), body);
        assertTrue(body.contains("data-launch-count=\"0\"") && body.contains("data-workflows=\"[]\""), body);
        assertFalse(body.contains("granite-references-subtitle") || body.contains("class=\"actions\""), body);
    }

    @Test
    void aPageOutsideAnyLanguageRootGetsAnEmptyBadge() throws Exception {
        // The badge is empty for a page with no language segment, and the title comes from the
        // page.
        String body = body("/content/site/about.html", TYPE, "--reference=/content/site/en/products,/content/site/about");
        assertTrue(body.contains("<div class=\"badge\"></div>") && body.contains("About\n"), body);
    }

    @Test
    void writesNothingWithoutAReference() throws Exception {
        // Without --reference only whitespace may be written.
        assertEquals("", body("/content/site/de-ch/products.html", TYPE).trim());
    }
}
