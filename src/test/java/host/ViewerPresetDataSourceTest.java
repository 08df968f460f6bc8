/*
 * Runs the viewer-preset data source over the JSON content viewerpresets.json or
 * viewerpresets-tenant.json. It then reads back the DataSource the run left in the request
 * attributes under the DataSource class name. Each test compares the ordered list of the items'
 * value properties: every list starts with the NONE entry "||", followed by the presets written as
 * path|type|flag.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.adobe.granite.ui.components.ds.DataSource;

/** viewerpresetdatasource.jsp: the DataSource of viewer presets it leaves on the request. */
class ViewerPresetDataSourceTest {

    /**
     * Passed as an option to Start.run; the design-dialog test leaves it out and still gets the
     * global presets.
     */
    private static final String DIALOG = "dialog=/content/demo/page/jcr:content/viewer";
    private static final String TOGGLE = "--toggle=FT_ASSETS-14407";

    private static List<String> values(String content, String path, String... options) throws Exception {
        Start.Result result = Start.run(ViewerPresetDataSourceTest.class.getResourceAsStream(content), path, options);
        // Checks the NONE item through the result's string form, and the result itself is the
        // failure message.
        assertTrue(result.toString().contains("{text=NONE, value=||}"), result.toString());
        // The items keep the order in which the DataSource iterates them, and the tests compare
        // that order exactly.
        List<String> values = new ArrayList<>();
        ((DataSource) result.attributes.get(DataSource.class.getName())).iterator()
                .forEachRemaining(item -> values.add(item.getValueMap().get("value", String.class)));
        return values;
    }

    @Test
    void listsNoneThenActivePresetsOfTheConfiguredRootAndTheSecondRootFittingTheDialogsAssetTypeSkippingChildrenWithoutContent() throws Exception {
        // With TOGGLE, the first root is /conf/demo instead of the /conf/global root of the next
        // test, and the flag of its Zoom entry is false.
        assertEquals(List.of("||", "/conf/demo/viewer/Zoom|ZOOM|false", "/etc/dam/presets/viewer/Flyout|FLYOUT_ZOOM|true"),
                values("viewerpresets.json", "/apps/demo/viewer/datasource.html", DIALOG, TOGGLE));
    }

    @Test
    void usesTheGlobalRootWhenTheConfigurationToggleIsOff() throws Exception {
        assertEquals(List.of("||", "/conf/global/settings/dam/dm/presets/viewer/Global|ZOOM|true", "/etc/dam/presets/viewer/Flyout|FLYOUT_ZOOM|true"),
                values("viewerpresets.json", "/apps/demo/viewer/datasource.html", DIALOG));
    }

    @Test
    void aDesignDialogOutsideLibsIsTheDialogOfItsOwnDataSource() throws Exception {
        assertEquals(List.of("||", "/conf/global/settings/dam/dm/presets/viewer/Global|ZOOM|true", "/etc/dam/presets/viewer/Flyout|FLYOUT_ZOOM|true"),
                values("viewerpresets.json", "/apps/demo/viewer/cq:design_dialog/content/preset/datasource.html"));
    }

    @Test
    void interactiveMediaTakesTheInteractiveCategoriesOfTheDataSourcesOwnAssetType() throws Exception {
        // Interactive media yields a single INTERACTIVE_VIDEO preset and nothing from
        // /etc/dam/presets.
        assertEquals(List.of("||", "/conf/demo/viewer/Shop|INTERACTIVE_VIDEO|true"),
                values("viewerpresets.json", "/apps/demo/interactivemedia/datasource.html", DIALOG, TOGGLE));
    }

    @Test
    void aTenantReadsBothTenantRoots() throws Exception {
        assertEquals(List.of("||", "/conf/acme/dam/dm/presets/viewer/AcmeZoom|ZOOM|true",
                "/etc/dam/tenants/acme/presets/viewer/AcmeFlyout|FLYOUT_ZOOM|true"),
                values("viewerpresets-tenant.json", "/apps/demo/viewer/datasource.html"));
    }
}
