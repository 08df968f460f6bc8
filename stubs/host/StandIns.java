// Registers the platform stand-ins (services and adapters) in the mock OSGi registry.
package host;

import java.util.function.Function;

import org.apache.jackrabbit.api.security.user.Authorizable;
import org.apache.jackrabbit.api.security.user.User;
import org.apache.sling.api.adapter.AdapterFactory;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.caconfig.management.impl.ContextPathStrategyMultiplexerImpl;
import org.apache.sling.caconfig.resource.impl.ConfigurationResourceResolverImpl;
import org.apache.sling.caconfig.resource.impl.ConfigurationResourceResolvingStrategyMultiplexerImpl;
import org.apache.sling.caconfig.resource.impl.def.DefaultConfigurationResourceResolvingStrategy;
import org.apache.sling.caconfig.resource.impl.def.DefaultContextPathStrategy;
import org.apache.sling.featureflags.impl.ConfiguredFeature;
import org.apache.sling.featureflags.impl.FeatureManager;
import org.apache.sling.resource.collection.ResourceCollection;
import org.apache.sling.resource.collection.impl.ResourceCollectionAdapterFactory;
import org.apache.sling.tenant.Tenant;

import com.adobe.cq.dam.cfm.ContentFragment;
import com.adobe.cq.launches.api.LaunchManager;
import com.adobe.cq.remotedam.config.RemoteDamConfigProvider;
import com.adobe.granite.comments.CommentManager;
import com.adobe.granite.compatrouter.CompatSwitchingService;
import com.adobe.granite.security.authorization.AuthorizationService;
import com.adobe.granite.security.user.UserPropertiesManager;
import com.adobe.granite.toggle.api.ToggleRouter;
import com.adobe.granite.xss.XSSAPI;
import com.day.cq.dam.api.Asset;
import com.day.cq.dam.api.checkout.AssetCheckoutService;
import com.day.cq.dam.api.processingstate.provider.AssetProcessingStateProvider;
import com.day.cq.dam.api.thumbnail.DefaultThumbnailService;
import com.day.cq.dam.performance.api.AssetPerformanceTracker;
import com.day.cq.dam.scene7.api.S7ConfigResolver;
import com.day.cq.dam.usage.api.AssetUsageTracker;
import com.day.cq.replication.ReplicationStatus;
import com.day.cq.wcm.api.LanguageManager;
import com.day.cq.wcm.api.Page;
import com.day.cq.wcm.msm.api.LiveRelationshipManager;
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
        platform.registerAdapter(ResourceResolver.class, LaunchManager.class,
                (Function<ResourceResolver, LaunchManager>) ContentLaunches::new);
        platform.registerAdapter(Resource.class, Asset.class, (Function<Resource, Asset>) ContentAsset::of);
        platform.registerAdapter(Resource.class, ReplicationStatus.class, (Function<Resource, ReplicationStatus>) PendingReplications::new);
        platform.registerAdapter(ResourceResolver.class, Authorizable.class, (Function<ResourceResolver, Authorizable>) Users::current);
        platform.registerAdapter(ResourceResolver.class, User.class, (Function<ResourceResolver, User>) Users::currentUser);
        platform.registerAdapter(ResourceResolver.class, UserPropertiesManager.class,
                (Function<ResourceResolver, UserPropertiesManager>) Users::new);
        platform.registerService(AuthorizationService.class, Users::hasAdministrativeAccess);
        platform.registerService(CommentManager.class, new ContentComments());
        AssetStates states = new AssetStates();
        platform.registerService(AssetCheckoutService.class, states);
        platform.registerService(AssetProcessingStateProvider.class, states);
        platform.registerService(DefaultThumbnailService.class, new GenericIcons());
        LiveRelationshipManager liveCopies = new LiveCopies();
        platform.registerAdapter(ResourceResolver.class, LiveRelationshipManager.class,
                (Function<ResourceResolver, LiveRelationshipManager>) resolver -> liveCopies);
        platform.registerService(RemoteDamConfigProvider.class, new RemoteDam());
        // feature flags: Sling's feature manager over one configured feature per toggle (see Platform.toggle)
        platform.registerInjectActivateService(FeatureManager.class);
        // context-aware configuration: Sling's resolver, with the context paths named by cq:conf (or sling:configRef)
        // on a resource or its jcr:content, as in MediaConfigs
        platform.registerInjectActivateService(DefaultContextPathStrategy.class, "configRefResourceNames", new String[] {".", "jcr:content"},
                "configRefPropertyNames", new String[] {"cq:conf"});
        platform.registerInjectActivateService(ContextPathStrategyMultiplexerImpl.class);
        platform.registerInjectActivateService(DefaultConfigurationResourceResolvingStrategy.class);
        platform.registerInjectActivateService(ConfigurationResourceResolvingStrategyMultiplexerImpl.class);
        platform.registerInjectActivateService(ConfigurationResourceResolverImpl.class);
        platform.registerService(CompatSwitchingService.class, new CompatModes(platform.toggles));
        platform.registerAdapter(Resource.class, ContentFragment.class, (Function<Resource, ContentFragment>) ContentFragments::of);
        // Sling's own adapter from a sling/collection resource to its collection
        platform.registerService(AdapterFactory.class, new ResourceCollectionAdapterFactory(),
                AdapterFactory.ADAPTABLE_CLASSES, new String[] {Resource.class.getName()},
                AdapterFactory.ADAPTER_CLASSES, new String[] {ResourceCollection.class.getName()});
    }

    /** A feature flag that is on: Sling's configured feature of that name. */
    static void enableFeature(Platform platform, String name) {
        platform.registerInjectActivateService(ConfiguredFeature.class, "name", name, "enabled", true);
    }
}
