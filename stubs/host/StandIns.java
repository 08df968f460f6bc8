// Registers the platform stand-ins (services and adapters) in the mock OSGi registry.
package host;

import java.util.function.Function;

import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.tenant.Tenant;

import com.adobe.granite.toggle.api.ToggleRouter;
import com.day.cq.dam.scene7.api.S7ConfigResolver;

final class StandIns {

    private StandIns() {
    }

    static void register(Platform platform) {
        platform.registerService(ToggleRouter.class, platform.toggles::contains);
        platform.registerService(S7ConfigResolver.class, new MediaConfigs());
        platform.registerAdapter(ResourceResolver.class, Tenant.class, (Function<ResourceResolver, Tenant>) ContentTenant::of);
    }
}
