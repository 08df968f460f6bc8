// Registers the platform stand-ins (services and adapters) in the mock OSGi registry.
package host;

import java.util.function.Function;

import org.apache.sling.api.adapter.AdapterFactory;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.resource.collection.ResourceCollection;
import org.apache.sling.resource.collection.impl.ResourceCollectionAdapterFactory;
import org.apache.sling.tenant.Tenant;

import com.adobe.cq.dam.cfm.ContentFragment;
import com.adobe.cq.launches.api.LaunchManager;
import com.adobe.granite.compatrouter.CompatSwitchingService;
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
        platform.registerAdapter(ResourceResolver.class, LaunchManager.class, (Function<ResourceResolver, LaunchManager>) ContentLaunches::new);
        platform.registerService(CompatSwitchingService.class, new CompatModes(platform.toggles));
        platform.registerAdapter(Resource.class, ContentFragment.class, (Function<Resource, ContentFragment>) ContentFragments::of);
        // Sling's own adapter from a sling/collection resource to its collection
        platform.registerService(AdapterFactory.class, new ResourceCollectionAdapterFactory(),
                AdapterFactory.ADAPTABLE_CLASSES, new String[] {Resource.class.getName()},
                AdapterFactory.ADAPTER_CLASSES, new String[] {ResourceCollection.class.getName()});
    }
}
