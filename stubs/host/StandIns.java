// Registers the platform stand-ins (services and adapters) in the mock OSGi registry.
package host;

import java.util.function.Function;

import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.tenant.Tenant;

import com.adobe.cq.launches.api.LaunchManager;
import com.adobe.granite.toggle.api.ToggleRouter;
import com.adobe.granite.xss.XSSAPI;
import com.day.cq.dam.performance.api.AssetPerformanceTracker;
import com.day.cq.dam.scene7.api.S7ConfigResolver;
import com.day.cq.dam.usage.api.AssetUsageTracker;
import com.day.cq.wcm.api.LanguageManager;
import com.day.cq.wcm.api.Page;
import com.day.cq.workflow.status.WorkflowStatus;

final class StandIns {

    private StandIns() {
    }

    static void register(Platform platform) {
        platform.registerService(ToggleRouter.class, platform.toggles::contains);
        platform.registerService(S7ConfigResolver.class, new MediaConfigs());
        platform.registerAdapter(ResourceResolver.class, Tenant.class, (Function<ResourceResolver, Tenant>) ContentTenant::of);
        platform.registerService(XSSAPI.class, new Xss());
        AssetInsights insights = new AssetInsights();
        platform.registerService(AssetUsageTracker.class, insights);
        platform.registerService(AssetPerformanceTracker.class, insights);
        platform.registerService(LanguageManager.class, new ContentPage.Languages());
        platform.registerAdapter(Resource.class, Page.class, (Function<Resource, Page>) ContentPage::of);
        platform.registerAdapter(Resource.class, WorkflowStatus.class, (Function<Resource, WorkflowStatus>) WorkflowInstances::new);
        platform.registerAdapter(Resource.class, com.adobe.granite.asset.api.Asset.class,
                (Function<Resource, com.adobe.granite.asset.api.Asset>) AssetRelations::of);
        platform.registerAdapter(ResourceResolver.class, LaunchManager.class, (Function<ResourceResolver, LaunchManager>) ContentLaunches::new);
    }
}
