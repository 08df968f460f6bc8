/*
 * Renders one row of the asset table for a content fragment. Each call to _jspService reads the
 * Sling bindings and works out the user's capability flags from repository privileges. It then
 * gathers facts about the resource: type, size, resolution, publication state, checkout, Dynamic
 * Media set type and insight counts. Most of these are published as request attributes, and then
 * the <tr> cells are written. The private helpers are lookups over the resource, node or request.
 * Several results are cached as request attributes (admin flag, replication entry map, formatted
 * user names, remote mount point, DM publish column) so later rows in the same request reuse them.
 */
package libs.dam.cfm.admin.components.contentrenderer.rows.contentfragment;

import com.adobe.cq.dam.cfm.ContentElement;
import com.adobe.cq.dam.cfm.ContentFragment;
import com.adobe.cq.dam.cfm.FragmentTemplate;
import com.adobe.cq.remotedam.config.RemoteDamConfigProvider;
import com.adobe.granite.comments.CommentCollection;
import com.adobe.granite.comments.CommentManager;
import com.adobe.granite.security.authorization.AuthorizationService;
import com.adobe.granite.security.user.UserProperties;
import com.adobe.granite.security.user.UserPropertiesManager;
import com.adobe.granite.security.user.util.AuthorizableUtil;
import com.adobe.granite.toggle.api.ToggleRouter;
import com.adobe.granite.ui.components.AttrBuilder;
import com.adobe.granite.ui.components.ComponentHelper;
import com.adobe.granite.ui.components.Config;
import com.adobe.granite.ui.components.ExpressionHelper;
import com.adobe.granite.ui.components.Tag;
import com.adobe.granite.ui.components.rendercondition.RenderCondition;
import com.adobe.granite.ui.components.rendercondition.SimpleRenderCondition;
import com.adobe.granite.xss.XSSAPI;
import com.day.cq.commons.LanguageUtil;
import com.day.cq.dam.api.Asset;
import com.day.cq.dam.api.Rendition;
import com.day.cq.dam.api.checkout.AssetCheckoutService;
import com.day.cq.dam.api.processingstate.provider.AssetProcessingStateProvider;
import com.day.cq.dam.api.thumbnail.DefaultThumbnailService;
import com.day.cq.dam.commons.util.DamUtil;
import com.day.cq.dam.commons.util.DynamicMediaServicesConfigUtil;
import com.day.cq.dam.commons.util.S73DHelper;
import com.day.cq.dam.commons.util.S7SetHelper;
import com.day.cq.dam.commons.util.StockUtil;
import com.day.cq.dam.commons.util.UIHelper;
import com.day.cq.dam.performance.api.AssetPerformanceTracker;
import com.day.cq.dam.scene7.api.S7ConfigResolver;
import com.day.cq.dam.usage.api.AssetUsageTracker;
import com.day.cq.i18n.I18n;
import com.day.cq.replication.ReplicationActionType;
import com.day.cq.replication.ReplicationQueue;
import com.day.cq.replication.ReplicationStatus;
import com.day.cq.wcm.msm.api.LiveRelationshipManager;
import com.day.cq.wcm.tags.IncludeTag;
import com.day.cq.workflow.exec.Workflow;
import com.day.cq.workflow.status.WorkflowStatus;

import java.io.IOException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.el.ExpressionFactory;
import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.lock.LockManager;
import javax.jcr.security.AccessControlManager;
import javax.jcr.security.Privilege;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.SkipPageException;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.jackrabbit.api.security.user.Authorizable;
import org.apache.jackrabbit.api.security.user.User;
import org.apache.jackrabbit.util.Text;
import org.apache.sling.api.SlingException;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.api.resource.ResourceUtil;
import org.apache.sling.api.resource.ValueMap;
import org.apache.sling.api.scripting.SlingBindings;
import org.apache.sling.api.scripting.SlingScriptHelper;
import org.apache.sling.caconfig.resource.ConfigurationResourceResolver;
import org.apache.sling.featureflags.Features;
import org.apache.sling.scripting.jsp.jasper.runtime.AnnotationProcessor;
import org.apache.sling.scripting.jsp.jasper.runtime.HttpJspBase;
import org.apache.sling.scripting.jsp.jasper.runtime.JspSourceDependent;
import org.apache.sling.scripting.jsp.jasper.runtime.TagHandlerPool;
import org.apache.sling.scripting.jsp.taglib.DefineObjectsTag;
import org.apache.sling.scripting.jsp.taglib.IncludeTagHandler;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

public final class contentfragment__002e__jsp extends HttpJspBase
    implements JspSourceDependent {

  /**
   * Request attribute key under which _jspService publishes the Scene7 feature flag state for the
   * scripts included in the row.
   */
  public static final String ISREMOTE = "isremote";

  /**
   * Looks up varStr through I18n.getVar and HTML-encodes the result, so it can be written as
   * element text.
   */
  protected final String outVar(XSSAPI xssapi, I18n i18n, String varStr) {
      String ret = i18n.getVar(varStr);
      return xssapi.encodeForHTML(ret);
  }
  
  /**
   * Same lookup as outVar, but encoded for an HTML attribute value rather than element text.
   */
  protected final String outAttrVar(XSSAPI xssapi, I18n i18n, String varStr) {
      String ret = i18n.getVar(varStr);
      return xssapi.encodeForHTMLAttr(ret);
  }

  /**
   * Keys of the JSON object built by getViewSettings; the card width, insight, date format and
   * properties keys are also the property names read from the view config resource.
   */
  final String VIEW_SETTINGS_PN_INSIGHT = "insight";
  final String VIEW_SETTINGS_PN_NAME = "name";
  final String VIEW_SETTINGS_PN_CARD_WIDTH = "cardWidth";
  final String VIEW_SETTINGS_PN_PROPS = "properties";
  final String VIEW_SETTINGS_PN_DATE_FORMAT = "dateFormat";

  // list of properties to be used within view settings
  final String VIEW_PN_LAST_MODIFICATION = "asset.assetLastModification";
  final String VIEW_PN_COMMENTS_COUNT = "asset.commentsCount";
  final String VIEW_PN_STATUS = "asset.status";
  final String VIEW_PN_IS_ASSETEXPIRED = "asset.isAssetExpired";
  final String VIEW_PN_SIZE = "asset.size";
  final String VIEW_PN_RESOLUTION = "asset.resolution";
  final String VIEW_PN_AVERAGE_RATING = "asset.averageRating";
  final String VIEW_PN_IS_MERGED_PRINT_TEMPLATE = "asset.isMergedPrintAsset";
  final String VIEW_PN_CHECKED_OUT_BY = "asset.checkedOutBy";
  final String VIEW_PN_PUBLISHED_DATE = "asset.publishedDate";

  /**
   * View name used when the user has no stored preference or the SHOW_INSIGHT request attribute is
   * set, and written into the fallback JSON when no config resource resolves.
   */
  final String DEFAULT_VIEW_SETTING_NAME = "large";
  /**
   * Property under the user's "preferences" resource that holds the chosen view name;
   * getViewSettings reads it as a String.
   */
  final String VIEW_SETTINGS_PREFERENCE_NAME = "dam.viewsettings";
  final String COLUMN_WIDTH_PREFERENCE_NAME = "dam.viewsettings.columnWidth";
  /**
   * Bucket and relative path that getViewConfigResource joins as "dam/assetview/<viewName>" and
   * resolves against the tenant assets root.
   */
  final String VIEW_SETTINGS_CONFIG_BUCKET = "settings";
  final String VIEW_SETTINGS_CONFIG_PATH = "dam/assetview";

  // Rendition types
  final String RENDITION_TYPE_OGG = "rendition.ogg";
  /**
   * Map keys returned by getVideoRenditions and getAudioRenditions; RENDITION_TYPE_OGG is shared
   * by both maps.
   */
  final String RENDITION_TYPE_MP4 = "rendition.mp4";
  final String RENDITION_TYPE_MPEG = "rendition.mpeg";
  final String RENDITION_TYPE_WAV = "rendition.wav";
  final String RENDITION_TYPE_M4V = "rendition.m4v";
  // Proxy rendition types
  final String RENDITION_TYPE_PROXY = "rendition.proxy";
  /**
   * These three keys are put together, and only when getVideoRenditions finds a proxy rendition.
   */
  final String RENDITION_TYPE_PROXY_THUMB = "rendition.proxy.thumbnail";
  final String RENDITION_TYPE_PROXY_MIMETYPE = "rendition.proxy.mimetype";
  /**
   * Request attribute whose presence alone, whatever its value, makes getViewSettings use the
   * default view.
   */
  final String SHOW_INSIGHT = "showInsight";

  /**
   * 1024 * 1024 * 5 = 5,242,880 bytes; getThumbnailUrl uses the original rendition only when
   * dam:size is strictly below this.
   */
  final long MAX_PREVIEW_SIZE = 1024 * 1024 * 5; // 5mb

  /**
   * Properties on jcr:content that getPublicationStatus prefers over the regular replication data
   * when they are present and not older than cq:lastReplicated.
   */
  final String REPLICATION_ACTION_STATUS_PROP = "dam:portalReplicationAction";
  final String REPLICATION_LAST_PUBLISHED = "dam:portalReplicationDate";

  /**
   * Child path relative to the asset resource; hasThumbnail, getFragmentThumbnailUrl and
   * getThumbnailUploadPath all resolve the fragment thumbnail through it.
   */
  public static final String THUMBNAIL_PATH = "jcr:content/thumbnail.png";

  /**
   * Relative path of the metadata child, read by getLivefyreThumbnailURL and by the fragment type
   * check in _jspService.
   */
  public static final String METADATA_PATH = "jcr:content/metadata";

  /**
   * Metadata property names read from METADATA_PATH when DamUtil.isLivefyreFragment flags the
   * resource.
   */
  public static final String LIVEFYRE_THUMBNAIL = "livefyreThumbnail";
  public static final String LIVEFYRE_ASSET_TYPE = "livefyreAssetCardType";
  public static final String LIVEFYRE_CONTENT_URL = "livefyreContentURL";
  public static final String LIVEFYRE_CONTENT_HTML = "livefyreContentHTML";

    /*
   * Get the list of action-rels that need to be made available to the asset.
   */
  private List<String> getActionRels(Resource resource, Asset asset, AccessControlManager accessControlManager) {
      List<String> actionRels = new ArrayList<String>();

      return actionRels;
  }

  /**
   * Picks a thumbnail path in this order: GIF original (when allowed), default icon if the best
   * fit is the original and originals are not allowed for icons, the best-fit rendition, the
   * original if web-renderable and under MAX_PREVIEW_SIZE, otherwise the default icon for the MIME
   * type.
   */
  private String getThumbnailUrl(Asset thisAsset, int size, boolean ignoreOriginalForIcon, boolean allowOriginalGif, SlingScriptHelper sling){
    String thumbnailUrl = "";
    DefaultThumbnailService defaultThumbnailService = sling.getService(DefaultThumbnailService.class);
    // A null asset returns the service's default thumbnail for a null MIME type directly, so this
    // result skips the path escaping at the end.
    if (defaultThumbnailService!=null && thisAsset==null){
        return defaultThumbnailService.getDefaultThumbnail(null);
    }
    String mimetype = thisAsset.getMimeType();
    // UIHelper chooses the rendition closest to the requested pixel size; null means no rendition
    // fits, which sends control to the original-rendition fallback below.
    Rendition rendition = UIHelper.getBestfitRendition(thisAsset, size);
    if (rendition!=null) {
        //For GIF usually no rendition is available, so we fall back on the original rendition
        if ("image/gif".equals(mimetype) && allowOriginalGif) {
            // The GIF check comes before the original-name check, so a GIF with allowOriginalGif
            // set always gets its original rendition path.
            thumbnailUrl = thisAsset.getRendition("original").getPath();
        }
        else if ("original".equals(rendition.getName()) && !ignoreOriginalForIcon) {
            //We should never use the original rendition as thumbnail for the best fit
            thumbnailUrl = defaultThumbnailService.getDefaultThumbnail(mimetype);
        }
        else {
            // Builds the path from the asset path rather than the rendition path, e.g. asset
            // "/content/dam/a.png" with rendition "thumb.png" gives
            // "/content/dam/a.png/jcr:content/renditions/thumb.png".
            thumbnailUrl = thisAsset.getPath() + "/jcr:content/renditions/" + rendition.getName();
        }
    }
    else {
        // since Assets could not find a good rendition to use, we fall back on the original rendition
        // if it can be displayed, if not we use the fileIcon
        Rendition originalRend = thisAsset.getRendition("original");
        // dam:size is read through toString and parsed below; a missing value keeps dam_size null,
        // which sends control to the default icon branch.
        String dam_size = thisAsset.getMetadata("dam:size")!=null? thisAsset.getMetadata("dam:size").toString(): null;
        // if rendition can be displayed by web and the dam:size metadata is under 5MB
        if (originalRend!=null && UIHelper.canRenderOnWeb(originalRend.getMimeType())
                && dam_size !=null && Long.parseLong(dam_size) < MAX_PREVIEW_SIZE) {
            // Example: a web-renderable original with dam:size 1048576, which is under 5242880, is
            // used directly as the thumbnail.
            thumbnailUrl =  originalRend.getPath();
        }
        else {
            thumbnailUrl = defaultThumbnailService.getDefaultThumbnail(mimetype);
        }
    }
    // Every branch except the null-asset case is escaped here, so spaces and other special
    // characters in repository names become URL-safe.
    return Text.escapePath(thumbnailUrl);
  }

    /*
     * Variant without a node and without the inline smart crop action
     */
    private List<String> getActionRels(boolean canWriteDam, boolean canWriteContributorProfile, boolean canReadUserGroups,
                                       boolean canSetPassword, boolean canSetPreferences, boolean canModifyDmamResources,
                                       boolean expired, boolean expiredSubAsset, boolean damadmin, boolean isContentFragment){
        // Delegates with a null node and isInlineSmartCrop false, so the Dynamic Media set checks
        // in the main overload stay false and no smart crop rel is added.
        return getActionRels(null, canWriteDam, canWriteContributorProfile, canReadUserGroups, canSetPassword, canSetPreferences,
                canModifyDmamResources, expired, expiredSubAsset, damadmin, isContentFragment, false);
    }

    /*
            * Get the list of action-rels that need to be made available to the asset.
            */
    private List<String> getActionRels(Node node, boolean canWriteDam, boolean canWriteContributorProfile, boolean canReadUserGroups,
                                       boolean canSetPassword, boolean canSetPreferences, boolean canModifyDmamResources,
                                       boolean expired, boolean expiredSubAsset, boolean damadmin, boolean isContentFragment, boolean isInlineSmartCrop){

        // Collects the space-joined action-rel ids that the page enables for this item. The expiry
        // gate limits the copy, publish, share, move and create rels, while the unpublish and
        // delete rels depend only on permissions.
        List<String> actionRels = new ArrayList<String>();

        boolean isPublishedSet = false;
        boolean isS7Set = false;
        try {
            // Only a node whose metadata has dam:scene7ID counts as a Dynamic Media set; a null
            // node or any repository error leaves both flags false.
            if (node != null && node.hasProperty("jcr:content/metadata/dam:scene7ID")) {
//DynamicMedia
                String s7Type = node.hasProperty("jcr:content/dam:s7damType") ? node.getProperty("jcr:content/dam:s7damType").getString() : "";
                isS7Set = true;
                // The type suffix decides publish-set status, e.g. "CarouselSet" ends with "Set"
                // and so suppresses the share and unshare rels below.
                if (s7Type.endsWith("Set")) { // Publish set
                    isPublishedSet = true;
                }
            }
        }catch(Exception e){}

        // The remove-from-collection rel is added unconditionally, before any permission or expiry
        // check.
        actionRels.add( "cq-damadmin-admin-actions-removefromcollection");
        // Admins see these rels even for expired items; for others, an expired asset or expired
        // sub-asset skips the whole block. Example: expired=true, damadmin=false skips copy and
        // publish but can still get unpublish and delete below.
        if ( damadmin || !(expired || expiredSubAsset) ) {
            // expired assets get these actions only for admins
            actionRels.add( "cq-siteadmin-admin-actions-copy-activator");

            if (canWriteDam || canWriteContributorProfile){
                actionRels.add( "cq-siteadmin-admin-actions-publish-activator");
            }
            if(canWriteContributorProfile) {
                actionRels.add( "cq-damadmin-admin-actions-publish-activator");
                // do not show the share button for content fragments
                if (!isPublishedSet && !isContentFragment) {
                    actionRels.add( "cq-damadmin-admin-actions-mpshare-activator");
                }
                if (isS7Set) {
                    actionRels.add("cq-damadmin-admin-actions-dmpublish-activator");
                }
            }
            if(canReadUserGroups){
                actionRels.add( "cq-damadmin-admin-actions-move-activator");
            }
            // The generic share rel is only added together with the ad hoc and public link share
            // rels, i.e. only when canSetPassword holds.
            boolean addShareActivator = false;
            if(canSetPassword){
                addShareActivator = true;
                actionRels.add( "cq-damadmin-admin-actions-adhocassetshare-activator");
                actionRels.add( "cq-damadmin-admin-actions-publicLinkShare-activator");
            }
            if(addShareActivator){
                actionRels.add( "cq-damadmin-admin-actions-share-activator");
            }

            // Create needs both flags; either one alone is not enough.
            if(canSetPreferences && canModifyDmamResources){
                actionRels.add( "cq-damadmin-admin-actions-create-activator");
            }
        }
        // This block sits outside the expiry gate, so users with this flag can still unpublish an
        // expired asset.
        if(canWriteContributorProfile) {
            actionRels.add( "cq-damadmin-admin-actions-unpublish-activator");
            actionRels.add( "cq-siteadmin-admin-actions-unpublish-activator");
            // published sets and content fragments are not shared
            if (!isPublishedSet && !isContentFragment) {
                actionRels.add( "cq-damadmin-admin-actions-mpunshare-activator");
            }
            if (isS7Set) {
                actionRels.add( "cq-damadmin-admin-actions-dmpublish-activator");
            }
        }
        if(canReadUserGroups){
            actionRels.add( "cq-damadmin-admin-actions-delete-activator");
        }

        // Added last and only when the render condition checked in _jspService passed.
        if (isInlineSmartCrop) {
            actionRels.add( "cq-damadmin-admin-actions-smartcrop-activator");
        }

        return actionRels;
    }

  /**
   * Derives a label like "French (fr)" from the language root of path. Example: root ".../fr"
   * gives "fr", LanguageUtil gives a locale, and getDisplayLanguage renders it in the JVM default
   * locale. An unknown code gives " (fr)". No root, or a root equal to path when ignoreSameAsPath
   * is true, returns "".
   */
  private String getDisplayLanguage(String path,Boolean ignoreSameAsPath) {
      Locale locale;
      String language=null;
      String droplist = "";
      String languageRootPath=LanguageUtil.getLanguageRoot(path);
      if (languageRootPath!=null && (!ignoreSameAsPath || !languageRootPath.equals(path)))
         language=languageRootPath.substring(languageRootPath.lastIndexOf("/")+1);
      if (language!=null) {
         locale = LanguageUtil.getLocale(language);
         if (locale!=null)
             droplist=locale.getDisplayLanguage();
         else
             droplist="";
         droplist+= " ("+ language +")";
      }
      return droplist;
  }

  //Method to check whether given node is a merged print template
  private boolean isMergedPrintTemplate(final Node node) {
      // Reads the property through a relative path from the asset node; any repository error is
      // logged and treated as "not a template".
      try{
          if(node.hasProperty("jcr:content/metadata/dam:merged-type") &&
              node.getProperty("jcr:content/metadata/dam:merged-type").getString().equals("template")
                  ){
              return true;
          }else{
              return false;
          }
      }catch(Exception e){
          log("Exception occurred while checking whether the asset is Merged print Template "+e.getMessage());
          return false;
      }
  }

  //Method to check whether given node is a merged print asset
  private boolean isMergedPrintAsset(final Node node) {
      // Presence of the related catalog-pages child alone marks a merged print asset; its content
      // is not inspected.
      try{
          if(node.hasNode("jcr:content/related/catalog-pages")){
              return true;
          }else{
              return false;
          }
      }catch(Exception e){
          log("Exception occurred while checking whether the asset is Merged print asset "+e.getMessage());
          return false;
      }
  }

  //Method to check whether given node has exported indesign tags xml
  private boolean hasIndesignTags(final Node node) {
      // Looks for an XML rendition named after the asset without its extension, e.g. node
      // "brochure.indd" checks "jcr:content/renditions/brochure.xml". Errors are logged and yield
      // false.
      try{
          StringBuilder indesignTagsPath = new StringBuilder();
          indesignTagsPath.append("jcr:content").append("/").append("renditions").append("/").append(getResourceName(node)).append(".xml");
          if(node.hasNode(indesignTagsPath.toString())){
              return true;
          }else{
              return false;
          }
      }catch(Exception e){
          log("Exception occurred while checking whether the asset has indesign tag's xml exported "+e.getMessage());
          return false;
      }
  }

  /**
   * Strips only the last extension: "a.b.c" gives "a.b". Because pos must be > 0, a name like
   * ".hidden" is kept whole.
   */
  private static String getResourceName(final Node resource) throws RepositoryException {
      String name = resource.getName();
      int pos = name.lastIndexOf('.');
      if (pos > 0) {
          name = name.substring(0, pos);
      }
      return name;
  }

  /**
   * Returns null when the rendition has no property map and "" when the property is absent, so
   * callers test with StringUtils.isNotEmpty to cover both.
   */
  private String getProxyRenditionProperty(final Rendition proxyRendition, String propertyName) {
      String property = null;
      ValueMap propetryMap = proxyRendition.getProperties();

      if (propetryMap != null) {
          property = propetryMap.get(propertyName, "");
      }

      return property;
  }

    /**
     * Scans all renditions once; for each format the last matching rendition in iteration order
     * wins. Only formats actually found become keys, so an empty map means no playable rendition.
     */
    private Map<String, String> getVideoRenditions(Asset asset, SlingScriptHelper sling) {
        String ogg = null;
        String mp4 = null;
        String m4v = null;
        Map<String, String> renditions = new HashMap<String, String>();

        SlingHttpServletRequest req = sling.getRequest();

        // The allowOriginal request attribute defaults to true when absent; when false, the
        // rendition named "original" is skipped below.
        boolean showOriginal = req.getAttribute("allowOriginal") != null ? (Boolean)req.getAttribute("allowOriginal") : true;

        // Proxy renditions are only available with Dynamic Media enabled
        boolean dynamicMediaEnabled = false;
        String proxyURL = null;
        String proxyMimeType = null;
        String proxyThumbnail = null;

        // The Dynamic Media flag is read only if the feature is registered; an unregistered
        // feature leaves proxy detection off.
        final Features features = sling.getService(Features.class);
        if ((features.getFeature("com.adobe.dam.asset.dynamicmedia.feature.flag"))!=null) {
            dynamicMediaEnabled = features.isEnabled("com.adobe.dam.asset.dynamicmedia.feature.flag");
        }

        for (Iterator<? extends Rendition> iterator = asset.listRenditions(); iterator.hasNext(); ) {
            Rendition rendition = iterator.next();
            String mimeType = rendition.getMimeType();
            // If the original rendition is not allowed, skip processing
            if (!showOriginal && "original".equals(rendition.getName())) {
                continue;
            }

            String isProxy = null;
            if (dynamicMediaEnabled) {
                // Proxy detection only runs with Dynamic Media enabled; otherwise isProxy stays
                // null and every rendition goes to the MIME type checks.
                isProxy = getProxyRenditionProperty(rendition, "dam:proxyUrl");
            }

            // If the rendition is a proxy
            if (StringUtils.isNotEmpty(isProxy)) {
                // The proxy URL is the service URL, then "private/", then the registration id,
                // then the rendition's dam:proxyUrl value. A later proxy rendition overwrites an
                // earlier one.
                String proxyServerURL = DynamicMediaServicesConfigUtil.getServiceUrl(req.getResourceResolver());
                proxyURL = proxyServerURL + "private/" + DynamicMediaServicesConfigUtil.getRegistrationId(req.getResourceResolver()) + isProxy;
                proxyMimeType = rendition.getMimeType();
                proxyThumbnail = "/is/image" + asset.getPath();
            }
            else if (null != mimeType) {
                if (mimeType.equals("video/ogg")) {
                    ogg = rendition.getPath();
                }
                if (mimeType.equals("video/mp4")) {
                    mp4 = rendition.getPath();
                }
                // Checked independently of the two equality tests, so for example "video/x-m4v"
                // fills only the m4v slot.
                if (rendition.getMimeType().endsWith("m4v")) {
                    m4v = rendition.getPath();
                }
            }
        }

        // Only non-null paths become entries, which is what lets isSupportedVideo treat an empty
        // map as "no renditions".
        if (null != ogg) {
            renditions.put(RENDITION_TYPE_OGG, ogg);
        }
        if (null != mp4) {
            renditions.put(RENDITION_TYPE_MP4, mp4);
        }
        if (null != m4v) {
            renditions.put(RENDITION_TYPE_M4V, m4v);
        }

        // The proxy URL, thumbnail and MIME type are added as a group, keyed on the URL alone.
        if (null != proxyURL) {
            renditions.put(RENDITION_TYPE_PROXY, proxyURL);
            renditions.put(RENDITION_TYPE_PROXY_THUMB, proxyThumbnail);
            renditions.put(RENDITION_TYPE_PROXY_MIMETYPE, proxyMimeType);
        }

        return renditions;
    }

    /**
     * True for video MIME types (or Shockwave Flash) when a playable rendition exists, or when
     * originals are allowed and the asset's own type is in the list below. Example:
     * "video/quicktime" with no renditions and no allowOriginal attribute returns true.
     */
    private boolean isSupportedVideo(Asset asset, SlingScriptHelper sling) {
        if (null == asset) {
            return false;
        }

        boolean showOriginal = sling.getRequest().getAttribute("allowOriginal") != null ? (Boolean)sling.getRequest().getAttribute("allowOriginal") : true;

        // A null asset or a null MIME type returns false before any rendition scan.
        final String mimeType = asset.getMimeType();
        if (mimeType == null) return false;
        if ((mimeType.contains("video") || mimeType.equals("application/x-shockwave-flash")) &&
                (!getVideoRenditions(asset, sling).isEmpty() ||
                   // Rendition check failed. Let's look at the original format
                   // If the original rendition is not allowed, then skip this check
                   (showOriginal &&
                    (mimeType.equals("video/mp4") ||
                     mimeType.equals("video/ogg") ||
                     mimeType.equals("video/quicktime") ||
                     mimeType.equals("video/webm") ||
                     mimeType.equals("video/x-ms-wmv") ||
                     mimeType.equals("application/x-shockwave-flash"))
                   )
                )) {
            return true;
        }

        return false;
    }

    /**
     * Audio counterpart of getVideoRenditions, without proxy handling. Both "audio/x-wav" and
     * "audio/wav" fill the wav slot, and the last match per format wins.
     */
    private Map<String, String> getAudioRenditions(Asset asset, SlingScriptHelper sling) {
        String ogg = null;
        String mpeg = null;
        String wav = null;
        Map<String, String> renditions = new HashMap<String, String>();

        SlingHttpServletRequest req = sling.getRequest();

        boolean showOriginal = req.getAttribute("allowOriginal") != null ? (Boolean)req.getAttribute("allowOriginal") : true;

        for (Iterator<? extends Rendition> iterator = asset.listRenditions(); iterator.hasNext(); ) {
            Rendition rendition = iterator.next();
            // If the original rendition is not allowed, skip processing
            if (!showOriginal && "original".equals(rendition.getName())) {
                continue;
            }
            if (rendition.getMimeType().equals("audio/ogg")) {
                ogg = rendition.getPath();
            }
            if (rendition.getMimeType().equals("audio/mpeg")) {
                mpeg = rendition.getPath();
            }
            if (rendition.getMimeType().equals("audio/x-wav") ||
                rendition.getMimeType().equals("audio/wav")) {
                wav = rendition.getPath();
            }
        }

        if (null != ogg) {
            renditions.put(RENDITION_TYPE_OGG, ogg);
        }
        if (null != mpeg) {
            renditions.put(RENDITION_TYPE_MPEG, mpeg);
        }
        if (null != wav) {
            renditions.put(RENDITION_TYPE_WAV, wav);
        }
        return renditions;
    }

    /**
     * Mirrors isSupportedVideo for audio. The fallback list names "audio/x-wav" but not
     * "audio/wav", so a bare "audio/wav" asset passes only through a found rendition.
     */
    private boolean isSupportedAudio(Asset asset, SlingScriptHelper sling) {
        if (null == asset) {
            return false;
        }

        boolean showOriginal = sling.getRequest().getAttribute("allowOriginal") != null ? (Boolean)sling.getRequest().getAttribute("allowOriginal") : true;

        final String mimeType = asset.getMimeType();
        if (mimeType == null) return false;
        if (mimeType.contains("audio") &&
            (!getAudioRenditions(asset, sling).isEmpty() ||
                // Rendition check failed. Let's look at the original format
                // If the original rendition is not allowed, then skip this check
                (showOriginal &&
                    (mimeType.equals("audio/mpeg") ||
                     mimeType.equals("audio/ogg") ||
                     mimeType.equals("audio/x-wav"))))) {
            return true;
        }

        return false;
    }

  /**
   * Same defaulting rule as the rendition helpers: a missing allowOriginal attribute means
   * originals are allowed.
   */
  private boolean isOriginalAllowed(HttpServletRequest req) {
        boolean showOriginal = req.getAttribute("allowOriginal") != null ? (Boolean)req.getAttribute("allowOriginal") : true;
        return showOriginal;
  }

    /**
     * The title comes only from DamUtil.getTitle; the second argument does not take part.
     */
    private String getResourceTitle(Resource res, String defTitle){
        String title = DamUtil.getTitle(res);
        return title;
    }

    /**
     * Produces a localized queue message only for a position above zero. "Activate" gives the
     * publication text and any other action the un-publication text, e.g. position 3 with
     * "Activate" gives "Publication Pending. #3 in the queue."
     */
    private String getStatus(int queuePosition, String action, I18n i18n){
        String status = "";
        if(queuePosition>0) {
            if ("Activate".equals(action)) {
                status = i18n.get("Publication Pending. #{0} in the queue.", "0 is the position in the queue", queuePosition);
            } else {
                status = i18n.get("Un-publication Pending. #{0} in the queue.", "0 is the position in the queue", queuePosition);
            }
        }
        return status;
    }

    /**
     * Takes the pending entry with the highest queue position and its action, then adds one.
     * Example: entries at positions 0 and 2 give 3, using the action of the entry at 2. No entries
     * leaves -1, which becomes 0 and yields "".
     */
    private String getPublicationPendingStatus(ReplicationStatus replicationStatus, I18n i18n){
        if(replicationStatus==null) {
            return "";
        }

        String action = "";

        int queuePosition = -1;

        for (ReplicationQueue.Entry entry : replicationStatus.getPending()) {
            if (entry.getQueuePosition() > queuePosition) {
                queuePosition = entry.getQueuePosition();
                action = entry.getAction().getType().getName();
            }
        }
        queuePosition++;

        return getStatus(queuePosition, action, i18n);
    }

    /**
     * Same result as the ReplicationStatus overload, but read from the buildEntryMap request
     * attribute keyed by resource path. A path missing from the map gives position 0 and an empty
     * status.
     */
    private String getPublicationPendingStatus(HttpServletRequest req, Resource res, I18n i18n){
        String action = "";
        int queuePosition = -1;

        String path = res.getPath();

        Map<String, Pair<String, Integer>> entryMap = (Map<String, Pair<String, Integer>>) req.getAttribute("buildEntryMap");

        if(entryMap!=null && entryMap.containsKey(path)) {
            Pair<String, Integer> pair = entryMap.get(path);
            action = pair.getKey();
            queuePosition = pair.getValue();
        }
        queuePosition++;

        return getStatus(queuePosition, action, i18n);
    }

    /**
     * Joins the on and off times with a newline only when both exist, e.g. "On Time: …\nOff Time:
     * …". A null map or no times gives "".
     */
    private String getOnOffTimeStatus(ValueMap valueMap, I18n i18n, Locale locale){
        if (valueMap==null)
            return "";
        String status = "";

        Calendar onTime = valueMap.get("onTime", Calendar.class);
        Calendar offTime = valueMap.get("offTime", Calendar.class);

        if(onTime!=null) {
            status += i18n.get("On Time") + ": ";
            status += formatTime(locale, onTime.getTimeInMillis());
        }

        if(offTime!=null) {
            status += ((status.length() > 0) ? "\n" : "");
            status += i18n.get("Off Time") + ": ";
            status += formatTime(locale, offTime.getTimeInMillis());
        }

        return status;
    }

    /**
     * Formats in MEDIUM style for the given locale and the server's default time zone, not the
     * viewer's. A null time fails when unboxed.
     */
    private String formatTime(Locale locale, Long time) {
        DateTimeFormatter formatter =
            DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM).withLocale(locale);

        Instant instant = new Date(time).toInstant();

        // Formats in the server's default time zone and the given locale, medium style.
        ZoneId zoneId = ZoneId.systemDefault();

        ZonedDateTime dt = ZonedDateTime.ofInstant(instant, zoneId);

        String formattedDt = dt.format(formatter);

        return formattedDt;
    }

    /*
             * Tracks publication status
             */
    private static class PublicationStatus {
        /**
         * Holds the state read by the row's status cell. Fields start null or false, so a fresh
         * instance means no known action; callers test getAction() before getIcon, which
         * dereferences action.
         */
        private String action; // Represents the last know intended state
        private boolean pending; // indicates that a publication/unpublication is underway
        private boolean later; // indicates that a publication/unpublication is later with a workflow
        private Date lastReplicationDate;
        private String pendingStatus;
        private String laterStatus;

        String getAction() {
            return action;
        }

        void setAction(String action) {
            this.action = action;
        }

        boolean isPending() {
            return pending;
        }

        void setPending(boolean pending) {
            this.pending = pending;
        }

        boolean isLater() {
            return later;
        }

        void setLater(boolean later) {
            this.later = later;
        }

        public Date getLastReplicationDate(){
            return lastReplicationDate;
        }

        public void setLastReplicationDate(Date replicationDate){
            this.lastReplicationDate = replicationDate;
        }

        String getPendingStatus() {
            return pendingStatus;
        }

        void setPendingStatus(String status) {
            pendingStatus = status;
        }

        String getLaterStatus() {
            return laterStatus;
        }

        void setLaterStatus(String status) {
            laterStatus = status;
        }

        // returns the icon to be used
        public String getIcon(){
            // Only PUBLISH and UNPUBLISH (case-insensitive) map to icons; any other action returns
            // null, which suppresses the icon in the row.
            String ret = null;
            if(action.equalsIgnoreCase("PUBLISH")) {
                ret = "globe";
            } else if(action.equalsIgnoreCase("UNPUBLISH")) {
                ret = "globeStrike";
            }
            return ret;
        }

        // returns a brief status message
        public String getBriefStatus(){
            // Evaluated in sequence so a pending state overwrites a later one: both flags set
            // yields "Pending".
            String ret = "";
            if(isLater()) {
                ret = "Later";
            }
            //pending gets preference over later
            if(isPending()){
                ret = "Pending";
            }
            return ret;
        }

        // returns a detailed status message
        public String getDetailedStatus(){
            // Returns whichever detail text matches getBriefStatus; with neither flag set it is
            // "".
            String ret = "";
            if(isLater()) {
                ret = this.laterStatus;
            }
            //pending gets preference over later
            if(isPending()){
                ret = this.pendingStatus;
            }
            return ret;
        }

    }

    /**
     * Resolves the same queue entry as getPublicationPendingStatus, so the action agrees with the
     * message. The cached buildEntryMap takes priority, and a path absent from it yields ""
     * without falling back to ReplicationStatus.
     */
    private String getPendingAction(HttpServletRequest request, Resource resource) {
        String action = "";
        Map<String, Pair<String, Integer>> buildList = (Map<String, Pair<String, Integer>>) request.getAttribute("buildEntryMap");
        if (buildList != null) {
            Pair<String, Integer> pair = buildList.get(resource.getPath());
            if (pair != null) {
                action = pair.getKey();
            }
        } else {
            ReplicationStatus rs = resource.adaptTo(ReplicationStatus.class);
            if (rs != null) {
                int queuePos = -1;
                for (ReplicationQueue.Entry entry : rs.getPending()) {
                    if (entry.getQueuePosition() > queuePos) {
                        queuePos = entry.getQueuePosition();
                        action = entry.getAction().getType().getName();
                    }
                }
            }
        }
        return action;
    }

    /*
                        * Sets publication pending status information into a publication status object
    */
    private PublicationStatus getOtherPublicationStatus(HttpServletRequest request, Resource resource, I18n i18n){
        // Three stages in order: a pending replication queue entry, then scheduled publish or
        // unpublish workflows, then cq:lastReplicated and cq:lastReplicationAction. A stage runs
        // only if the earlier ones found nothing.
        PublicationStatus status = new PublicationStatus();
        String publicationPendingStatus;
        if(request.getAttribute("buildEntryMap") != null) {
            publicationPendingStatus = getPublicationPendingStatus(request, resource, i18n);
        }else{
            publicationPendingStatus = getPublicationPendingStatus(resource.adaptTo(ReplicationStatus.class),i18n);
        }
        // The action comes from the pending queue entry: Activate means PUBLISH, any other UNPUBLISH.
        if(publicationPendingStatus.length()>0){
            status.setPending(true);
            status.setPendingStatus(publicationPendingStatus);
            // The action is reread from the same source as the message, so "Activate" maps to
            // PUBLISH and any other pending action to UNPUBLISH.
            if("Activate".equals(getPendingAction(request, resource))) {
                status.setAction("PUBLISH");
            } else {
                status.setAction("UNPUBLISH");
            }
        } else {
            // The list is sorted by start time, so the last element is the most recently started
            // workflow, and it alone decides PUBLISH versus UNPUBLISH.
            List<Workflow> scheduledWorkflows = getScheduledWorkflows(resource.adaptTo(WorkflowStatus.class));
            if (!scheduledWorkflows.isEmpty()){
                status.setLater(true);
                status.setLaterStatus(getScheduledStatus(scheduledWorkflows, i18n, resource, request));
                if(isScheduledActivationWorkflow(scheduledWorkflows.get(scheduledWorkflows.size()-1))) {
                    status.setAction("PUBLISH");
                } else {
                    status.setAction("UNPUBLISH");
                }
            }
        }

        // neither pending nor scheduled: use the last replication data
        if(!status.isPending() && !status.isLater()) {
            // A missing jcr:content leaves the status empty, with null action, which makes the row
            // fall back to publishedDate for its icon.
            Resource contentNode = resource.getChild("jcr:content");
            if (contentNode!=null) {
                ValueMap vMap = contentNode.getValueMap();
                //"cq:lastReplicated" stores the date of last publication
                Calendar publishedDate = vMap.get("cq:lastReplicated", Calendar.class);
                if (publishedDate!=null)
                   status.setLastReplicationDate(publishedDate.getTime());

                String lastReplicationAction = vMap.get("cq:lastReplicationAction", String.class);
                if ("Deactivate".equals(lastReplicationAction)){
                    status.setAction("UNPUBLISH");
                } else if ("Activate".equals(lastReplicationAction)){
                    status.setAction("PUBLISH");
                }
            }
        }
        return status;
    }

    /*
             * Sets publication status information into a publication status object
     */
    private PublicationStatus getPublicationStatus(HttpServletRequest request, Resource resource, I18n i18n){
        // Uses the portal replication properties only when they exist and are not stale. Queued
        // states become pending, completed ones set the action and date, and errored or stale
        // states defer to getOtherPublicationStatus.
        PublicationStatus status = new PublicationStatus();

        Resource contentNode = resource.getChild("jcr:content");
        if (contentNode!=null){
            ValueMap vMap = contentNode.adaptTo(ValueMap.class);
            if (!vMap.containsKey(REPLICATION_ACTION_STATUS_PROP)){
                status = getOtherPublicationStatus(request, resource, i18n);
            }else if (vMap.containsKey(REPLICATION_LAST_PUBLISHED) && (!vMap.containsKey("cq:lastReplicated") || vMap.get("cq:lastReplicated", Calendar.class) == null  || vMap.get(REPLICATION_LAST_PUBLISHED, Calendar.class).compareTo(vMap.get("cq:lastReplicated", Calendar.class)) < 0)){
                // Stale case: the portal date exists but cq:lastReplicated is absent or null, or
                // the portal date is earlier than cq:lastReplicated. With the action property but
                // no portal date, the else branch runs with a null date.
                status = getOtherPublicationStatus(request, resource, i18n);
            }else{
                // An action value matching none of the six cases below leaves the status empty,
                // with null action and no date.
                String replicationStatus = vMap.get(REPLICATION_ACTION_STATUS_PROP, String.class);
                Calendar lastReplicatedDate = vMap.get(REPLICATION_LAST_PUBLISHED, Calendar.class);
                // Queued for publication
                if ("ActivateQueued".equals(replicationStatus)) {
                    status.setPending(true);
                    status.setPendingStatus(i18n.get("Publication Pending."));
                    status.setAction("PUBLISH");
                }
                // Queued for deactivation
                if ("DeactivateQueued".equals(replicationStatus)) {
                    status.setPending(true);
                    status.setPendingStatus(i18n.get("Un-publication Pending."));
                    status.setAction("UNPUBLISH");
                }
                // Last published
                if ("Activate".equals(replicationStatus)) {
                    status.setAction("PUBLISH");
                    if(lastReplicatedDate!=null) {
                        status.setLastReplicationDate(lastReplicatedDate.getTime());
                    }
                }
                // Last deactivated
                if ("Deactivate".equals(replicationStatus)) {
                    status.setAction("UNPUBLISH");
                    if(lastReplicatedDate!=null)
                       status.setLastReplicationDate(lastReplicatedDate.getTime());
                }
                // Last published errored, check other publish status
                if ("ActivateErrored".equals(replicationStatus)) {
                    status = getOtherPublicationStatus(request, resource, i18n);
                }
                // Last deactivate errored, check other publish status
                if ("DeactivateErrored".equals(replicationStatus)) {
                    status = getOtherPublicationStatus(request, resource, i18n);
                }
            }
        } else {
            status = getOtherPublicationStatus(request, resource, i18n);
        }
        return status;
    }

    /*
             * Sets publication status information into a publication status object
     */
    private PublicationStatus getPublicationStatus(HttpServletRequest request, I18n i18n){
        // Convenience overload for the request's own resource, which in _jspService is the row's
        // resource.
        return getPublicationStatus(request, ((SlingHttpServletRequest)request).getResource(), i18n);
    }

    /**
     * Builds a tooltip with one block per workflow, separated by a blank line. Each block gives
     * the pending kind, an optional version, the scheduled time in the request locale and the
     * initiator's formatted name.
     */
    private String getScheduledStatus(List<Workflow> scheduledWorkflows, I18n i18n, Resource res, HttpServletRequest req){
        SlingHttpServletRequest slingRequest = (SlingHttpServletRequest) req;
        final String path = res.getPath();
        StringBuilder infoTip = new StringBuilder();
        int i = 0;
        for(Workflow w: scheduledWorkflows){
            if(i>0) {
                infoTip.append("\n\n");
            }
            if(isScheduledActivationWorkflow(w)) {
                infoTip.append(i18n.get("Publication Pending")).append("\n");
                try{
                    // The "versions" metadata holds JSON keyed by resource path; if this path is
                    // missing, JSONObject.get throws and the version line is simply left out.
                    String versions = w.getWorkflowData().getMetaDataMap().get("versions", String.class);
                    if (versions != null) {
                        JSONObject vs = new JSONObject(versions);
                        String version = vs.get(path).toString();
                        if (StringUtils.isNotEmpty(version)) {
                            infoTip.append(i18n.get("Version")).append(": ").append(version).append("\n");
                        }
                    }
                } catch (JSONException e) {
                    // do nothing
                }
            } else {
                infoTip.append(i18n.get("Un-publication Pending")).append("\n");
            }
            infoTip.append(i18n.get("Scheduled")).append(": ");
            // absoluteTime is epoch milliseconds; if it is absent, the line still reads
            // "Scheduled: " followed directly by the initiator.
            Long launchDate = w.getWorkflowData().getMetaDataMap().get("absoluteTime", Long.class);
            if(launchDate!=null){
                infoTip.append(formatTime(slingRequest.getLocale(), launchDate));
            }
            infoTip.append(" (")
                    .append(AuthorizableUtil.getFormattedName(slingRequest.getResourceResolver(), w.getInitiator()))
                    .append(")");
            i++;
        }

        return infoTip.toString();
    }

    /*
                * Gets the list of scheduled publish and unpublish workflows
     */
    private List<Workflow> getScheduledWorkflows(WorkflowStatus status){
        // Keeps only scheduled activation and deactivation workflows and sorts them by start time,
        // oldest first. A null WorkflowStatus yields an empty list, which
        // getOtherPublicationStatus reads as "nothing scheduled".
        List<Workflow> scheduledWorkflows = new LinkedList<Workflow>();
        if(status!=null) {
            for(Workflow workflow:status.getWorkflows(false)){
                if (isScheduledActivationWorkflow(workflow) || isScheduledDeactivationWorkflow(workflow)){
                    scheduledWorkflows.add(workflow);
                }
            }
        }
        // sort the workflows by start date
        Collections.sort(scheduledWorkflows, new Comparator<Workflow>(){
            // A workflow with a null start time would fail this comparison.
            @Override
            public int compare(Workflow w1, Workflow w2){
                return w1.getTimeStarted().compareTo(w2.getTimeStarted());
            }
        });

        return scheduledWorkflows;
    }

    /*
                * Indicates an activation workflow
     */
    private boolean isScheduledActivationWorkflow(Workflow w) {
        // Matches only by exact workflow model id against three known paths; a null workflow
        // returns false.
        if(w!=null && (w.getWorkflowModel().getId().equals("/etc/workflow/models/scheduled_activation/jcr:content/model")
            || w.getWorkflowModel().getId().equals("/var/workflow/models/scheduled_activation")
            || w.getWorkflowModel().getId().equals("/var/workflow/models/scheduled_tree_activation") ) ){
            return true;
        }else{
            return false;
        }
    }

    // Indicates a deactivation workflow

    private boolean isScheduledDeactivationWorkflow(Workflow w) {
        // Same exact-id matching as the activation check, with two deactivation model paths.
        if(w!=null && (w.getWorkflowModel().getId().equals("/etc/workflow/models/scheduled_deactivation/jcr:content/model")
            || w.getWorkflowModel().getId().equals("/var/workflow/models/scheduled_deactivation") ) ){
            return true;
        }else{
            return false;
        }
    }

    /**
         * Gets the view settings of the current user
         */
    private JSONObject getViewSettings(SlingScriptHelper sling){
        // Resolves the view configuration for the current user. The preference name, or the
        // default when absent or when insight is forced, selects a config resource; its values go
        // into a JSON object. Without a config resource, a fixed default with ten property keys is
        // used.
        Authorizable user = sling.getRequest().getResourceResolver().adaptTo(Authorizable.class);
        final UserPropertiesManager upMgr =  sling.getRequest().getResourceResolver().adaptTo(UserPropertiesManager.class);
        Resource userPrefRes = null;
        String viewSettingName = null;

        JSONObject viewSettings = null;
        try {
            // A RepositoryException while reading user properties is swallowed, so the user is
            // treated as having no preference.
            final UserProperties up = upMgr.getUserProperties(user.getID(), "");
            if(up!=null){ userPrefRes = up.getResource("preferences"); }
        }catch (RepositoryException ex){}
        if(userPrefRes!=null) {
            ValueMap viewSettingsValueMap = userPrefRes.getValueMap();
            viewSettingName = (String)viewSettingsValueMap.get(VIEW_SETTINGS_PREFERENCE_NAME);
        }

        // SHOW_INSIGHT overrides any stored preference, and a missing preference also falls back
        // to the default name.
        if (sling.getRequest().getAttribute(SHOW_INSIGHT) != null || viewSettingName == null) {
            viewSettingName = DEFAULT_VIEW_SETTING_NAME;
        }

        try {
            ValueMap vs = getViewConfigValueMap(viewSettingName, sling);
            // No ConfigurationResourceResolver service or no matching resource both lead here.
            if (vs == null){
                viewSettings = new JSONObject();
                viewSettings.put(VIEW_SETTINGS_PN_NAME, DEFAULT_VIEW_SETTING_NAME);
                viewSettings.put(VIEW_SETTINGS_PN_CARD_WIDTH, new Long(242));
                viewSettings.put(VIEW_SETTINGS_PN_INSIGHT, false);
                viewSettings.put(VIEW_SETTINGS_PN_DATE_FORMAT, "");
                String[] properties = new String[]{VIEW_PN_LAST_MODIFICATION,
                    VIEW_PN_IS_MERGED_PRINT_TEMPLATE,
                    VIEW_PN_CHECKED_OUT_BY,
                    VIEW_PN_PUBLISHED_DATE,
                    VIEW_PN_STATUS,
                    VIEW_PN_IS_ASSETEXPIRED,
                    VIEW_PN_SIZE,
                    VIEW_PN_COMMENTS_COUNT,
                    VIEW_PN_RESOLUTION,
                    VIEW_PN_AVERAGE_RATING
                };
                viewSettings.put(VIEW_SETTINGS_PN_PROPS, new JSONArray(properties));
            } else {
                // The chosen name is stored even if it came from the preference, and the card
                // width and insight values are copied as stored, without defaults.
                viewSettings = new JSONObject();
                viewSettings.put(VIEW_SETTINGS_PN_NAME, viewSettingName);
                viewSettings.put(VIEW_SETTINGS_PN_CARD_WIDTH, vs.get(VIEW_SETTINGS_PN_CARD_WIDTH));
                viewSettings.put(VIEW_SETTINGS_PN_INSIGHT, vs.get(VIEW_SETTINGS_PN_INSIGHT));
                viewSettings.put(VIEW_SETTINGS_PN_DATE_FORMAT, vs.get(VIEW_SETTINGS_PN_DATE_FORMAT, ""));
                String[] viewSettingProperties = (String[]) vs.get(VIEW_SETTINGS_PN_PROPS, String[].class);
                viewSettings.put(VIEW_SETTINGS_PN_PROPS, new JSONArray(viewSettingProperties));
            }
        }catch (JSONException e){}
        return viewSettings;
    }

    /**
     * Returns null when the configuration service is unavailable; otherwise resolves
     * "dam/assetview/<viewSetting>" in the "settings" bucket, relative to the tenant assets root
     * resource.
     */
    private Resource getViewConfigResource(String viewSetting, SlingScriptHelper sling){
        final ConfigurationResourceResolver configurationResourceResolver = sling.getService(ConfigurationResourceResolver.class);
        if (configurationResourceResolver != null) {
            String path = VIEW_SETTINGS_CONFIG_PATH + "/" + viewSetting;
            return configurationResourceResolver.getResource(
                sling.getRequest().getResourceResolver().getResource(
                    DamUtil.getTenantAssetsRoot(sling.getRequest().getResourceResolver())
                ),
                VIEW_SETTINGS_CONFIG_BUCKET,
                path
            );
        } else {
            return null;
        }
    }

    /**
     * Thin wrapper so callers can null-check a ValueMap instead of a Resource.
     */
    private ValueMap getViewConfigValueMap(String viewSetting, SlingScriptHelper sling){
        Resource viewSettingRes = getViewConfigResource(viewSetting, sling);
        if (viewSettingRes != null) {
            return viewSettingRes.getValueMap();
        } else {
            return null;
        }
    }

    /**
     * Copies array entries in order; a JSONException stops the copy and keeps the entries already
     * added. A null array gives an empty list.
     */
    private List<String> getViewSettingProperties(JSONArray jArray) {
        List<String> properties = new ArrayList<String>();
        if (jArray != null) {
            try {
                for (int i = 0; i < jArray.length(); i++) {
                    properties.add(jArray.getString(i));
                }
            } catch (JSONException e){}
        }
        return properties;
    }

    /**
     * Two conditions must hold: jcr:content has contentFragment=true, and the fragment editor
     * resource is visible to this resolver. A resource without jcr:content is not a fragment.
     */
    private boolean isContentFragment(Resource resource) {
        Resource contentNode = resource.getChild("jcr:content");
        boolean isCf = false;
        if (contentNode != null) {
            isCf = contentNode.adaptTo(ValueMap.class).get(
                            "contentFragment", new Boolean(false));
        }

        if (!isCf) return false;

        // only check for the fragment editor if it is a content fragment
        Resource editors = resource.getResourceResolver().getResource(
                "/libs/dam/cfm/admin/content/fragment-editor");
        // The editor check runs only after the flag passed, so ordinary assets never cost the
        // extra resource lookup.
        if (editors != null) {
            return true;
        }

        return false;
    }

    /**
     * Indicates whether there is a live relationship
     * @param resource Resource that is being checked
     * @return true if there is a live relationship, false otherwise
     */
    private boolean isLiveCopy(Resource resource) {
        // Delegates to the LiveRelationshipManager adapted from the resource's own resolver.
        ResourceResolver resolver = resource.getResourceResolver();
        LiveRelationshipManager manager = resolver.adaptTo(LiveRelationshipManager.class);
        return manager.hasLiveRelationship(resource);
    }

    /**
     * The getAssetActionRels overloads all funnel into the eighteen-argument version, filling
     * trailing flags with defaults. Here: not a content fragment, not an archive, no snippet,
     * download allowed, fragment edit off. Arguments are positional, so parameter names differ
     * between overloads while positions match.
     */
    private List<String> getAssetActionRels(boolean canWriteDam, boolean canModifyOwnPrefs, boolean canReadUserGroups,
                                            boolean canAddProfileProps, boolean canModifyDmamResources, boolean canSetPreferences,
                                            boolean expired, boolean expiredSubAsset){
        return getAssetActionRels(canWriteDam, canModifyOwnPrefs, canReadUserGroups, canAddProfileProps, canModifyDmamResources, canSetPreferences,
                expired, expiredSubAsset, false, false, false, true, false);
    }

    /**
     * Same defaults as the previous overload, but the content fragment flag is passed through.
     */
    private List<String> getAssetActionRels(boolean canWriteDam, boolean canModifyOwnPrefs, boolean canReadUserGroups,
                                            boolean canAddProfileProps, boolean canModifyDmamResources, boolean canSetPreferences,
                                            boolean expired, boolean expiredSubAsset, boolean isContentFragment){
        return getAssetActionRels(canWriteDam, canModifyOwnPrefs, canReadUserGroups, canAddProfileProps, canModifyDmamResources, canSetPreferences,
                expired, expiredSubAsset, isContentFragment, false, false, true, false);
    }

    private List<String> getAssetActionRels(boolean canWriteDam, boolean canModifyOwnPrefs, boolean canReadUserGroups,
                                                boolean canAddProfileProps, boolean canModifyDmamResources, boolean canSetPreferences,
                                                boolean expired, boolean expiredSubAsset, boolean isContentFragment, boolean isArchive){
        return getAssetActionRels(canWriteDam, canModifyOwnPrefs, canReadUserGroups, canAddProfileProps, canModifyDmamResources, canSetPreferences,
            expired, expiredSubAsset, isContentFragment, isArchive, false, true, false);
    }

    /**
     * Fills canEditCF with true, unlike the shorter overloads, which pass false.
     */
    private List<String> getAssetActionRels(boolean canWriteDam, boolean canModifyOwnPrefs, boolean canReadUserGroups,
                                                boolean canAddProfileProps, boolean canModifyDmamResources, boolean canSetPreferences,
                                                boolean expired, boolean expiredSubAsset, boolean isContentFragment, boolean isArchive,
                                                boolean canCreateSnippet, boolean canDownload) {
        return getAssetActionRels(canWriteDam, canModifyOwnPrefs, canReadUserGroups, canAddProfileProps, canModifyDmamResources,
            canSetPreferences, expired, expiredSubAsset, isContentFragment, isArchive, canCreateSnippet, canDownload, true);
    }

    /**
     * Stock flags all default to false, so stock rels are never added through this path.
     */
    private List<String> getAssetActionRels(boolean canWriteDam, boolean canModifyOwnPrefs, boolean canReadUserGroups,
                                                boolean canAddProfileProps, boolean canModifyDmamResources, boolean canSetPreferences,
                                                boolean expired, boolean expiredSubAsset, boolean isContentFragment, boolean isArchive,
                                                boolean canCreateSnippet, boolean canDownload, boolean canEditCF) {
        return getAssetActionRels(canWriteDam, canModifyOwnPrefs, canReadUserGroups, canAddProfileProps, canModifyDmamResources,
            canSetPreferences, expired, expiredSubAsset, isContentFragment, isArchive,canCreateSnippet, canDownload, canEditCF, false,
            false, false);
    }

    private List<String> getAssetActionRels(boolean canWriteDam, boolean canModifyPrefs, boolean canReadStockAssets, boolean canOpenAopViewer,
                                                boolean canModifyDmamResources, boolean canSetPreferences, boolean expired, boolean expiredSubAsset,
                                                boolean isContentFragment, boolean isArchive, boolean canCreateSnippet,
                                                boolean canDownload, boolean canEditFragment, boolean isStockCheck, boolean isStockAssetLicensed,
                                                boolean isAemStockEnabled) {
        // showLaunch defaults to false here.
        return getAssetActionRels(canWriteDam, canModifyPrefs, canReadStockAssets, canOpenAopViewer, canModifyDmamResources,
                                  canSetPreferences, expired, expiredSubAsset, isContentFragment, isArchive, canCreateSnippet,
                                  canDownload, canEditFragment, isStockCheck, isStockAssetLicensed, isAemStockEnabled, false);
    }

  /*
     * Get the list of action-rels that need to be made available to the asset.
     */
    private List<String> getAssetActionRels(boolean canWriteDam, boolean canModifyPrefs, boolean canReadStockAssets, boolean canOpenAopViewer,
                                            boolean canModifyDmamResources, boolean canSetPreferences, boolean expired, boolean expiredSubAsset,
                                            boolean isContentFragment, boolean isArchive, boolean canCreateSnippet,
                                            boolean canDownload, boolean canEditFragment, boolean isStockCheck, boolean isStockAssetLicensed,
                                            boolean isAemStockEnabled, boolean showLaunch) {
        // allowCreateLiveCopy defaults to false, so a content fragment gets no create-live-copy
        // rel through this path.
        return getAssetActionRels(canWriteDam, canModifyPrefs, canReadStockAssets, canOpenAopViewer, canModifyDmamResources,
                canSetPreferences, expired, expiredSubAsset, isContentFragment, isArchive, canCreateSnippet,
                canDownload, canEditFragment, isStockCheck, isStockAssetLicensed, isAemStockEnabled, showLaunch, false);
    }

    private List<String> getAssetActionRels(boolean canWriteDam, boolean canModifyPrefs, boolean canReadStockAssets, boolean canOpenAopViewer,
                                            boolean canModifyDmamResources, boolean canSetPreferences, boolean expired, boolean expiredSubAsset,
                                            boolean isContentFragment, boolean isArchive, boolean canCreateSnippet,
                                            boolean canDownload, boolean canEditFragment, boolean isStockCheck, boolean isStockAssetLicensed,
                                            boolean isAemStockEnabled, boolean showLaunch, boolean allowCreateLiveCopy) {

        // Builds the item-level rels from the capability flags; order of addition is the order in
        // the joined string. Some ids can be added by more than one rule; for example createlaunch
        // comes from both the fragment edit rule and the canModifyPrefs rule.
        List<String> actionRels = new ArrayList<String>();

        // add the default create workflow rel

        actionRels.add( "cq-damadmin-admin-actions-createworkflow");
        // The dedicated fragment editor rel needs both the content fragment flag and fragment edit
        // permission.
        if (isContentFragment && canEditFragment) {
            actionRels.add("aem-assets-admin-actions-edit-fragment-activator");
            if (showLaunch) {
                actionRels.add("cq-damadmin-admin-actions-createlaunch");
            }
        }

        // Content fragments get the fragment properties rel instead of the asset properties rel;
        // the desktop, collection and tag moderation rels do not depend on the fragment flag.
        if ( canWriteDam ) {
            if (!isContentFragment) {
                actionRels.add( "foundation-damadmin-properties-activator");
            } else {
                actionRels.add( "foundation-damadmin-fragmentprops-activator");
            }
            actionRels.add( "cq-damadmin-admin-actions-add-to-collection-activator");
            actionRels.add( "cq-damadmin-admin-actions-desktop-activator");
            actionRels.add( "cq-damadmin-admin-actions-opendesktop");
            actionRels.add( "cq-damadmin-admin-actions-editdesktop");
            actionRels.add( "cq-damadmin-admin-actions-revealdesktop");
            actionRels.add( "aem-assets-admin-actions-moderatetags-activator");
        }

        if ( canModifyPrefs ) {
            actionRels.add( "cq-damadmin-admin-actions-open-activator");
            actionRels.add( "aem-assets-admin-actions-shoppableedit-activator");
            actionRels.add( "cq-damadmin-admin-actions-createversion");
            actionRels.add( "dam-asset-reprocessassets-action-activator");
            // Ordinary assets always get live copy and relate or unrelate; content fragments get
            // live copy only when allowCreateLiveCopy is set and never get relate or unrelate.
            if (!isContentFragment) {
                actionRels.add( "cq-damadmin-admin-actions-createlivecopy");
                actionRels.add( "cq-siteadmin-admin-actions-relate-activator");
                actionRels.add( "cq-siteadmin-admin-actions-unrelate-activator");
            } else {
                if (allowCreateLiveCopy) {
                    actionRels.add("cq-damadmin-admin-actions-createlivecopy");
                }
                if (showLaunch) {
                  actionRels.add("cq-damadmin-admin-actions-createlaunch");
                }
            }
        }
        // Adds open-activator a second time when canModifyPrefs is also set; no de-duplication
        // happens.
        if ( canReadStockAssets ) {
            actionRels.add( "cq-damadmin-admin-actions-open-activator");
            actionRels.add( "icon-note");
        }

        // edit actions; expired assets only for users with canSetPreferences
        if ((canOpenAopViewer || isContentFragment) && (canSetPreferences || !expired)) {
            // Edit rels need an editor-capable item and either canSetPreferences or a non-expired
            // item. The generic edit rel is left out when the fragment editor rel already applies.
            // Example: a fragment with canEditFragment gets only dam-assetedit-action-select here.
            if (!isContentFragment || !canEditFragment) {
                actionRels.add( "aem-assets-admin-actions-edit-activator");
            }
            actionRels.add( "dam-assetedit-action-select");
        }
        if ( canModifyDmamResources ) {
            actionRels.add( "aem-assets-admin-actions-annotate-activator");
            actionRels.add( "cq-project-admin-actions-annotate-activator");
        }
        // Download follows the same expiry rule as the base getActionRels but also checks expired
        // sub-assets; fragments get their own download rel.
        if ((canSetPreferences || !(expired || expiredSubAsset)) && canDownload) {
            if (!isContentFragment) {
                actionRels.add( "cq-damadmin-admin-actions-download-activator");
            } else {
                actionRels.add("cq-damadmin-admin-actions-downloadcf-activator");
            }
        }

        if ( isArchive ) {
            actionRels.add( "cq-damadmin-admin-actions-extract-activator");
        }

        // Snippet creation needs both the prefs flag and the snippet flag.
        if (canModifyPrefs && canCreateSnippet) {
            actionRels.add("cq-damadmin-admin-actions-createsnippet-activator");
        }

        // Stock rels appear only when stock is enabled and the item is a stock check; license and
        // license-again are mutually exclusive on isStockAssetLicensed.
        if (isAemStockEnabled && isStockCheck) {
            actionRels.add( "cq-damadmin-admin-actions-stock-viewsimilar-activator");
            actionRels.add( "cq-damadmin-admin-actions-stock-viewexternal-activator");
            if (!isStockAssetLicensed) {
                actionRels.add("cq-damadmin-admin-actions-stock-license-activator");
            } else {
                actionRels.add("cq-damadmin-admin-actions-stock-licenseagain-activator");
            }
        }

        return actionRels;
    }

    // Method to check whether the given metadata resource describes a zip archive
    private boolean isArchive(Resource metaResource) {
        // Compares dc:format exactly, so "application/zip" matches but
        // "application/x-zip-compressed" does not.
        final String DAM_ARCHIVE = "application/zip";
        ValueMap metaProperties = ResourceUtil.getValueMap(metaResource);
        boolean isArchive = metaProperties.get("dc:format", "").equals(DAM_ARCHIVE);
        return isArchive;
    }

    // Method to check whether given node is of editable print type
    private boolean isEditablePrintAsset(final Node resourceNode) {
        // Delegates to isIdsTemplateAsset, which already catches its own errors and returns false.
        try{
            return isIdsTemplateAsset(resourceNode) ;
        }catch(Exception e){
            log("Exception occurred while checking whether the asset is editable print asset "+e.getMessage());
            return false;
        }
    }

    // Method to check whether given node is an indesign template asset
    private boolean isIdsTemplateAsset(final Node resourceNode){
        // True when metadata has dam:templateType and its value is anything other than "catalog".
        // A missing metadata node throws and is logged as false.
        try{
            Node metadataNode = resourceNode.getNode("jcr:content/metadata");
            if(metadataNode.hasProperty("dam:templateType") &&
                    ! "catalog".equals(metadataNode.getProperty("dam:templateType").getString())) {
               return true;
            } else {
               return false;
            }
        } catch (Exception e) {
            log("Exception occurred while getting indesign template asset type" + e.getMessage());
            return false;
        }
    }

    /*
     *  Check and return if @asset is a remote asset
     */
    private boolean isRemoteAsset(Asset asset, String remoteDMPath) {
        // Plain prefix test on the asset path. In _jspService the mount point can be the marker
        // "INVALID PATH", which no repository path starts with.
        String assetPath = asset.adaptTo(Resource.class).getPath();
        if(assetPath.startsWith(remoteDMPath))
            return true;

        return false;
    }

    /*
      *  Check and return  indesign template asset's type
    */
    private String getTemplateType(Asset asset) {
        // Returns the raw dam:templateType, or "INDESIGN" when the metadata or property is missing
        // or unreadable. _jspService calls it only after isIdsTemplateAsset confirmed the
        // property.
        try{
            Node metadataNode = asset.adaptTo(Node.class).getNode("jcr:content/metadata");
            return metadataNode.getProperty("dam:templateType").getString();
        } catch (Exception e) {
            log("Exception occurred while checking whether the asset indesign template asset "+e.getMessage());
            return "INDESIGN";
        }
    }

    // Method to check whether given resource is a catalog page
    boolean isCatalogPage(Resource resource){
            // True only when jcr:content has idsprint-master set to boolean true; a missing
            // content node or any error gives false.
            Resource contentNode = resource.getChild("jcr:content");
            if(contentNode!=null){
                 Node node =  contentNode.adaptTo(Node.class);
                 try {
                    if(node!=null && node.hasProperty("idsprint-master") &&
                       node.getProperty("idsprint-master").getBoolean()) {
                       return true;
                    } else {
                       return false;
                    }
                } catch (Exception e) {
                    return false;
                }
            }else{
                return false;
            }
    }

    // check whether given key is present in given string array
    private boolean contains(String[] arr, String key){
        // Case-insensitive linear scan, e.g. "IMAGE/PNG" matches "image/png". An empty array
        // returns false.
        for(String s: arr)
            if(s.equalsIgnoreCase(key))
                return true;

        return false;
    }

    /**
     * @return true if locking of resources is enabled
     */
    private boolean isLockingEnabled(ResourceResolver resourceResolver) {
        // Locking counts as enabled only if the overlay lock action resource exists and is not
        // marked disabled.
        boolean isLockingEnabled = false;
        Resource actionRes = resourceResolver.getResource(
                "/mnt/overlay/wcm/core/content/damadmin/actions/lock");
        if (actionRes != null) {
            // A missing "disabled" property counts as not disabled. A missing overlay resource
            // means locking is off.
            isLockingEnabled = !actionRes.getValueMap().get("disabled", false);
        }

        return isLockingEnabled;
    }

    // check whether the given node is locked
    private boolean isLocked(ResourceResolver resourceResolver, Node node) {
        // Returns true only when the node or its jcr:content is locked by someone other than the
        // current user. Locks owned by the current user count as unlocked. A null node and any
        // exception both count as locked, which blocks editing in _jspService.
        boolean isLocked = false;
        try {
            String lockOwner = "";
            Session session = resourceResolver.adaptTo(Session.class);
            LockManager lockMgr = session.getWorkspace().getLockManager();

            // if node does not exist, then it was locked and deleted
            if(node==null){
                return true;
            }
            // The node's own lock is checked first, and the content child is consulted only if the
            // node itself is unlocked, so lockOwner comes from whichever lock was found.
            if (node.isLocked()) {
                isLocked = true;
                lockOwner = lockMgr.getLock(node.getPath()).getLockOwner();
            } else {
                if (node.hasNode("jcr:content")) {
                    Node contentNode = node.getNode("jcr:content");
                    if (contentNode.isLocked()) {
                        isLocked = true;
                        lockOwner = lockMgr.getLock(contentNode.getPath()).getLockOwner();
                    }
                }
            }
            if (isLocked) {
                // Check if currentUser is the lockOwner else set isLocked to false;
                User currentUser = resourceResolver.adaptTo(User.class);
                // Compares user ids exactly; an empty lockOwner never equals a real id, so an
                // ownerless lock stays locked.
                isLocked = !currentUser.getID().equals(lockOwner);
            }

        } catch (Exception e) {
            log("Exception occurred while checking whether the node is locked: " + e.getMessage());
            isLocked = true;
        }
        return isLocked;
    }

    private boolean isSubAsset(Resource res) {

        if (res == null) {
            return false;
        }

        // Decided purely by the parent's name: any resource directly under a node named
        // "subassets" counts. A null resource returns false.
        Resource parent = ResourceUtil.getParent(res);
        String subAssetsDirectory = ResourceUtil.getName(parent);
        if ("subassets".equals(subAssetsDirectory)) {
            return true;
        }
        else {
            return false;
        }

    }

    // check if the node is created/modified within the last day
    private boolean isNew(Node node) {
        // Uses the earlier of jcr:created and the content's jcr:lastModified, then tests whether
        // it lies within the last calendar day. Example: created two days ago, modified an hour
        // ago, gives the created date and false.
        Calendar createdDate = null;
        Calendar modifiedDate = null;
        try {
            createdDate = node.getProperty("jcr:created").getDate();

            if(node.hasProperty("jcr:content/jcr:lastModified")){
                modifiedDate  = node.getProperty("jcr:content/jcr:lastModified").getDate();
            }
            Calendar onDay = Calendar.getInstance();
            onDay.add(Calendar.DAY_OF_MONTH, -1);
            // A modification date earlier than creation, as on copied content, replaces the
            // creation date.
            if(createdDate==null || (modifiedDate!=null && modifiedDate.before(createdDate)) ){
                createdDate = modifiedDate;
            }
            if(createdDate!=null && onDay.before(createdDate)) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            log("Exception occurred while checking whether the node is new "+e.getMessage());
            return false;
        }
    }

    // check if the node is created/modified within the last two minutes
    private boolean isRecent(Node node) {
        // Same date choice as isNew, with a two-minute window instead of one day.
        Calendar createdDate = null;
        Calendar modifiedDate = null;
        try {
            createdDate = node.getProperty("jcr:created").getDate();

            if(node.hasProperty("jcr:content/jcr:lastModified")){
               modifiedDate  = node.getProperty("jcr:content/jcr:lastModified").getDate();
            }
            Calendar ago = Calendar.getInstance();
            ago.add(Calendar.MINUTE, -2);
            if(createdDate==null || (modifiedDate!=null && modifiedDate.before(createdDate)) ){
                createdDate = modifiedDate;
            }
            if(createdDate!=null && ago.before(createdDate)) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            log("Exception occurred while checking whether the node is recent "+e.getMessage());
            return false;
        }
    }

   // check if the node is created, copied or modified within the last ten seconds
   private boolean isRecentCreated(Node node) {
        // Uses copiedAt if it is later than creation, else lastModified if it is later, else
        // creation itself, and tests a ten-second window. Unlike isNew, this picks the later date,
        // so a fresh copy or edit counts as recent.
        Calendar lastModifiedDate = null;
        Calendar createdDate = null;
        Calendar copiedAt = null;
        try {
            createdDate = node.getProperty("jcr:created").getDate();

            if (node.hasProperty("jcr:content/jcr:lastModified")) {
               lastModifiedDate = node.getProperty("jcr:content/jcr:lastModified").getDate();
            }

            if (node.hasProperty("jcr:content/dam:copiedAt")) {
               copiedAt = node.getProperty("jcr:content/dam:copiedAt").getDate();
            }

            Calendar sometimeAgo = Calendar.getInstance();

            sometimeAgo.add(Calendar.SECOND, -10);
            // When jcr:created is null this branch always runs, so a null copiedAt leaves no date
            // and the result is false.
            if (createdDate == null || (copiedAt != null && copiedAt.after(createdDate))) {
                // If createdDate is null or copiedAt is after createdDate, use copiedAt
                createdDate = copiedAt;
            } else if (lastModifiedDate != null && lastModifiedDate.after(createdDate)) {
                // If lastModifiedDate is after createdDate, use lastModifiedDate
                createdDate = lastModifiedDate;
            }
            if (createdDate != null && sometimeAgo.before(createdDate)) {
                return true;
            } else {
                return false;
            }
        } catch(Exception e) {
            log("Exception occurred while checking whether the node is recent " + e.getMessage());
            return false;
        }
    }

    // check whether the asset has a Dynamic Media video type
    private boolean isEncoded(Resource resource) {
        // Case-insensitive substring test on dam:s7damType, e.g. "VideoAVS" and "Video" both
        // count. Non-assets return false.
        Asset asset  = resource.adaptTo(Asset.class);
        if (asset != null) {
            Resource contentNode = resource.getChild("jcr:content");
            ValueMap vMap = contentNode.adaptTo(ValueMap.class);
            String s7DamType = vMap.get("dam:s7damType", "");
            return (s7DamType.toLowerCase().contains("Video".toLowerCase()));
        }
        return false;
    }

    // check whether the asset has the Dynamic Media type Asset
    private boolean isAsset(Resource resource) {
        // Exact, case-sensitive match of dam:s7damType against "Asset".
        Asset asset  = resource.adaptTo(Asset.class);
        if (asset != null) {
            Resource contentNode = resource.getChild("jcr:content");
            ValueMap vMap = contentNode.adaptTo(ValueMap.class);
            String s7DamType = vMap.get("dam:s7damType", "");
            return (s7DamType.equals("Asset"));
        }
        return false;
    }

    /**
     * True as soon as any rendition besides "original" and "cqdam.pyramid.tiff" exists; non-assets
     * return false.
     */
    private boolean hasRendition(Resource res) {
        Asset asset  = res.adaptTo(Asset.class);
        if (asset != null) {
            List<Rendition> renditions = asset.getRenditions();
            for (Rendition rendition : renditions) {
                if (rendition != null) {
                    String renditionName = rendition.getName();
                    if (renditionName != null
                        && !renditionName.equals("original")
                        && !renditionName.equals("cqdam.pyramid.tiff")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    // Method to check whether the given asset path is a snippet template
    private boolean isSnippetTemplate(Resource resource) {
        // Reads dam:isSnippetTemplate from jcr:content, defaulting to false when the content node
        // or property is missing.
        boolean isTemplate = false;
        Resource contentResource = resource.getChild("jcr:content");
        if (resource != null && contentResource != null){
            isTemplate = ResourceUtil.getValueMap(contentResource).get("dam:isSnippetTemplate", Boolean.FALSE);
        }
        return isTemplate;
    }

    /**
     * Returns the property parsed as a Long, or def. A non-numeric value logs a warning and keeps
     * def, e.g. "abc" with def 0 gives 0. Other errors are logged and also keep def. An absent
     * property reads back "" + def, which parses to def.
     */
    private Long getLongProperty(String resName, Node node, String propertyName, Long def, Logger logger) {
        Long value = def;
        String stringValue = "";

        try {
            stringValue = DamUtil.getValue(node, propertyName, "" + def);
            value = Long.valueOf(stringValue);
        }
        catch (NumberFormatException nfe) {
            logger.warn("Invalid value [{}] specified for a metadata property [{}] of asset [{}]: {}", stringValue, propertyName, resName, nfe.getMessage());
        }
        catch (Exception ex) {
            logger.error("Error while reading metadata property [{}] of asset [{}]", propertyName, resName, ex);
        }

        return value;
    }

    /**
     * Only checks that the thumbnail child exists; its content is not read.
     */
    private boolean hasThumbnail(Asset asset){
        Resource assetResource = asset.adaptTo(Resource.class);
        Resource contentThumbnail = assetResource.getChild(THUMBNAIL_PATH);
        if(contentThumbnail != null) {
            return true;
        }else{
            return false;
        }

    }

    /**
     * Produces an HTML excerpt of a fragment element's plain text, cut at MAX_CHAR_SIZE characters
     * on a word boundary with "..." appended. A null element gives "".
     */
    private String getContentExcerpt(ContentElement element, int MAX_CHAR_SIZE){
        String truncate="";
        if (element != null) {
            truncate=element.getContent();
            // Order matters. Tags are stripped first, then &nbsp; and tabs become spaces, runs of
            // spaces collapse, and a string made only of spaces empties. Then spaces before
            // newlines and repeated newlines collapse. Newlines become <br/> only after
            // truncation, so the markup never counts toward the limit.
            truncate=truncate.replaceAll("\\<[^>]*>","");
            truncate=truncate.replaceAll("(&nbsp;|\t)"," ");
            truncate=truncate.replaceAll(" +"," ");
            truncate=truncate.replaceAll("^ +$","");
            truncate=truncate.replaceAll("( *\\n)+","\n");
            truncate=truncate.trim();
            // Example: "<p>Hello&nbsp;&nbsp;world</p>" becomes "Hello world" (11 chars). With
            // limit 8 the character at index 8 is 'r', so "Hello wo" is cut back to the last
            // space, giving "Hello...".
            if (MAX_CHAR_SIZE < truncate.length()){
                // character right after the cut
                char lastCharacter = truncate.charAt(MAX_CHAR_SIZE);
                truncate = truncate.substring(0, MAX_CHAR_SIZE);
                // When the cut lands exactly before a space, the whole text up to the limit is
                // kept. When it is inside a word with no earlier space, the word is cut mid-way.
                if(lastCharacter != ' '){
                //if the cut is inside a word, go back to the nearest space before that word
                    int nearestSpace = truncate.lastIndexOf(' ');
                    truncate = (nearestSpace==-1)? truncate : truncate.substring(0, nearestSpace);
                }
                truncate = truncate + "...";
            }
            truncate=truncate.replaceAll("\\n","<br/>");
        }
        return truncate;
    }

    /**
     * Builds a cache-busting URL "<escaped thumbnail path>?_ck=<millis>". The millis come from the
     * thumbnail's content jcr:lastModified, else its jcr:created, else -1. No thumbnail yields "",
     * which makes the row draw a placeholder icon.
     */
    private String getFragmentThumbnailUrl(Asset asset) {
        String thumbnailUrl = "";
        Resource tnResource =  asset.adaptTo(Resource.class).
                                                    getChild(THUMBNAIL_PATH);
        if(tnResource != null) {
            Calendar createdTime = tnResource.getValueMap().get("jcr:created", Calendar.class);
            Resource tnContentResource = tnResource.getChild("jcr:content");
            Calendar lastModified = createdTime;
            if (tnContentResource != null) {
                lastModified = (Calendar) tnContentResource.getValueMap().get("jcr:lastModified", createdTime);
            }

            long timestamp = lastModified != null ? lastModified.getTimeInMillis() : -1;
            thumbnailUrl =  Text.escapePath(tnResource.getPath()) + "?_ck=" + timestamp;
        }

        return thumbnailUrl;
    }

    /**
     * jcr:title on the fragment's jcr:content wins; otherwise the given asset title is used.
     */
    private String getFragmentTitle(Resource fragment, String assetTitle) {
        Resource cresource = fragment.getChild("jcr:content");
        String title = (String)cresource.getValueMap().get("jcr:title", assetTitle);
        return title;
    }

    /**
     * Returns 0 when jcr:content or targetOfferID is missing; _jspService adds the target delete
     * rel only for values above 0.
     */
    private long getTargetOfferID(Resource fragment) {
        Resource cresource = fragment.getChild("jcr:content");
        if (cresource == null) {
            return 0;
        }
        return cresource.getValueMap().get("targetOfferID", 0L);
    }

    /**
     * Plain path join of the asset path and THUMBNAIL_PATH, escaped for URL use.
     */
    private String getThumbnailUploadPath(Asset asset){
        Resource assetResource = asset.adaptTo(Resource.class);
        String thumbnailUrl = (assetResource.getPath())
                + "/" + (THUMBNAIL_PATH);
        return  Text.escapePath(thumbnailUrl);
    }

    /**
     * Returns "" when the metadata child or the thumbnail property is absent.
     */
    private String getLivefyreThumbnailURL(Resource fragment) {
        String url="";
        Resource meta  = fragment.getChild(METADATA_PATH);
        if (meta != null) {
            ValueMap valueMap = meta.getValueMap();
            if (valueMap.get(LIVEFYRE_THUMBNAIL, String.class) != null) {
                url = valueMap.get(LIVEFYRE_THUMBNAIL, String.class);
            }
        }
        return url;
    }

    /**
     * Indicates if an asset fragment was published or not
     * @param resource Resource of the fragment
     * @return true if published / false otherwise
     */
    private boolean isPublished(Resource resource) {
        // A fragment counts as published only if its last replication was not a deactivation and
        // it was replicated at or after its last modification. Equal timestamps count as
        // published; a missing date gives false.
        Resource contentNode = resource.getChild("jcr:content");
        if (contentNode != null) {
            ValueMap vMap = contentNode.getValueMap();
            if (ReplicationActionType.DEACTIVATE.getName().equals(vMap.get("cq:lastReplicationAction"))) {
                return false;
            }
            Calendar lastReplicatedDate = vMap.get("cq:lastReplicated", Calendar.class);
            Calendar lastModifiedDate = vMap.get("jcr:lastModified", Calendar.class);
            if (lastReplicatedDate != null && lastModifiedDate != null && lastReplicatedDate.compareTo(lastModifiedDate) >= 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Shared factory that hands out and takes back the per-request PageContext in _jspService.
     */
    private final static JspFactory _jspxFactory = JspFactory.getDefaultFactory();

  /**
   * Fixed list of the included page paths, returned by getDependants.
   */
  private static List _jspx_dependants;

  /**
   * Tag handler pools, one per tag kind used here. They are created in _jspInit and released in
   * _jspDestroy; each use borrows a handler with get and returns it with reuse.
   */
  private TagHandlerPool _jspx_tagPool_sling_defineObjects_nobody;
  private TagHandlerPool _jspx_tagPool_sling_include_resourceType_nobody;
  private TagHandlerPool _jspx_tagPool_cq_include_script_nobody;

  private ExpressionFactory _el_expressionfactory;
  private AnnotationProcessor _jsp_annotationprocessor;

  static {
    _jspx_dependants = new ArrayList(9);
    _jspx_dependants.add("/libs/dam/gui/coral/components/admin/contentrenderer/base/init/assetBase.jsp");
    _jspx_dependants.add("/libs/dam/gui/coral/components/admin/contentrenderer/base/init/base.jsp");
    _jspx_dependants.add("/libs/granite/ui/global.jsp");
    _jspx_dependants.add("/libs/dam/gui/coral/components/admin/contentrenderer/base/base.jsp");
    _jspx_dependants.add("/libs/dam/gui/coral/components/commons/ui/viewsettings/viewsettings.jsp");
    _jspx_dependants.add("/libs/dam/gui/coral/components/admin/contentrenderer/base/assetBase.jsp");
    _jspx_dependants.add("/libs/dam/gui/coral/components/admin/contentrenderer/base/insightBase.jsp");
    _jspx_dependants.add("/libs/dam/gui/coral/components/admin/contentrenderer/row/common/common.jsp");
    _jspx_dependants.add("/libs/dam/cfm/admin/components/contentrenderer/rows/contentfragment/../../base/base.jsp");
  }

  public Object getDependants() {
    return _jspx_dependants;
  }

  /**
   * Runs once per servlet instance before any request; creates the pools and fetches the EL
   * expression factory and annotation processor from the servlet context.
   */
  public void _jspInit() {
    _jspx_tagPool_sling_defineObjects_nobody = TagHandlerPool.getTagHandlerPool(getServletConfig());
    _jspx_tagPool_sling_include_resourceType_nobody = TagHandlerPool.getTagHandlerPool(getServletConfig());
    _jspx_tagPool_cq_include_script_nobody = TagHandlerPool.getTagHandlerPool(getServletConfig());
    _el_expressionfactory = _jspxFactory.getJspApplicationContext(getServletConfig().getServletContext()).getExpressionFactory();
    _jsp_annotationprocessor = (AnnotationProcessor) getServletConfig().getServletContext().getAttribute(AnnotationProcessor.class.getName());
  }

  /**
   * Releases the pooled tag handlers when the servlet is taken out of service.
   */
  public void _jspDestroy() {
    _jspx_tagPool_sling_defineObjects_nobody.release();
    _jspx_tagPool_sling_include_resourceType_nobody.release();
    _jspx_tagPool_cq_include_script_nobody.release();
  }

  /**
   * Handles one request and writes a single table row. The writer buffers 8192 bytes, so output
   * can still be cleared when an exception occurs before a flush.
   */
  public void _jspService(HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException {

    PageContext pageContext = null;
    JspWriter out = null;
    JspWriter _jspx_out = null;


    try {
      response.setContentType("text/html");
      // The page context must be released in the finally block below whether or not the row is
      // written.
      pageContext = _jspxFactory.getPageContext(this, request, response, null, false, 8192, true);
      pageContext.getServletContext();
      pageContext.getServletConfig();
      out = pageContext.getOut();
      _jspx_out = out;

      out.write('\n');
      out.write('\n');
      out.write('\n');
      out.write('\n');
      out.write('\n');
        // sling:defineObjects puts the Sling objects into page scope so they can be read back
        // below; a SKIP_PAGE result ends the request with nothing further written.
        DefineObjectsTag _jspx_th_sling_defineObjects_0 = (DefineObjectsTag) _jspx_tagPool_sling_defineObjects_nobody.get(DefineObjectsTag.class);
        _jspx_th_sling_defineObjects_0.setPageContext(pageContext);
        _jspx_th_sling_defineObjects_0.setParent(null);
        int _jspx_eval_sling_defineObjects_0 = _jspx_th_sling_defineObjects_0.doStartTag();
        if (_jspx_th_sling_defineObjects_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
          _jspx_tagPool_sling_defineObjects_nobody.reuse(_jspx_th_sling_defineObjects_0);
          return;
        }
        _jspx_tagPool_sling_defineObjects_nobody.reuse(_jspx_th_sling_defineObjects_0);
        SlingHttpServletRequest slingRequest = null;
        SlingHttpServletResponse slingResponse = null;
        Resource resource = null;
        Node currentNode = null;
        ResourceResolver resourceResolver = null;
        SlingScriptHelper sling = null;
        Logger log = null;
        SlingBindings bindings = null;
        slingRequest = (SlingHttpServletRequest) pageContext.findAttribute("slingRequest");
        slingResponse = (SlingHttpServletResponse) pageContext.findAttribute("slingResponse");
        resource = (Resource) pageContext.findAttribute("resource");
        currentNode = (Node) pageContext.findAttribute("currentNode");
        resourceResolver = (ResourceResolver) pageContext.findAttribute("resourceResolver");
        sling = (SlingScriptHelper) pageContext.findAttribute("sling");
        log = (Logger) pageContext.findAttribute("log");
        bindings = (SlingBindings) pageContext.findAttribute("bindings");

    // ComponentHelper supplies the I18n, XSS encoder, expression helper and the tag that the row's
    // attributes are built on.
    final ComponentHelper cmp = new ComponentHelper(pageContext);
    final I18n i18n = cmp.getI18n();
    final XSSAPI xssAPI = cmp.getXss();

      out.write("\n\n\n ");
      out.write('\n');
      out.write('\n');
    final ExpressionHelper ex = cmp.getExpressionHelper();

    // acm stays null if the session cannot supply an access control manager; the error is logged
    // and processing continues.
    AccessControlManager acm = null;
    Session userSession = resourceResolver.adaptTo(Session.class);
    try {
        acm = userSession.getAccessControlManager();
    } catch (RepositoryException ex1) {
        log.error("Unable to get access manager", ex1);
    }

    Node node = resource.adaptTo(Node.class);
    // The node, asset and path are exposed as request attributes so the scripts included later in
    // the row can read them without resolving them again.
    request.setAttribute("com.adobe.cq.assets.contentrenderer.resourceNode", node);
    final Asset asset = resource.adaptTo(Asset.class);
    request.setAttribute("com.adobe.cq.assets.contentrenderer.asset", asset);

    final String resourcePath = node.getPath();
    request.setAttribute("com.adobe.cq.assets.contentrenderer.resourcePath", resourcePath);

    // The admin check is cached on the request, so only the first row rendered in a request calls
    // AuthorizationService; later rows reuse the stored Boolean.
    boolean damadmin = false;
    if(request.getAttribute("com.day.cq.dam.user.isDamAdmin") != null){
        damadmin = (Boolean)request.getAttribute("com.day.cq.dam.user.isDamAdmin");
    }else{
        AuthorizationService authorizationService = sling.getService(AuthorizationService.class);
        if(authorizationService != null && userSession != null)
            damadmin = authorizationService.hasAdministrativeAccess(userSession);
        request.setAttribute("com.day.cq.dam.user.isDamAdmin", damadmin);
    }

    boolean canWriteContributorProfile = false;
    boolean canReadUserGroups = false;
    boolean canReadContributorProfile = false;
    boolean canSetPassword = false;
    boolean canSetPreferences = false;
    boolean canModifyDmamResources = false;

    boolean canAddProfileProps = false;
    boolean canModifyOwnPrefs = false;

    boolean canAccessWorkflow = false;

    // Flags come from the user's privileges on this resource. Full access (admin, or jcr:all as
    // the first privilege) sets all of them. Otherwise each privilege sets specific flags, e.g.
    // jcr:write or rep:write sets four, and crx:replicate sets canReadUserGroups.
    Privilege[] privs = UIHelper.getAllPermission(acm,resource);

    // do something with the privilege
    if (damadmin || privs[0].equals(acm.privilegeFromName(Privilege.JCR_ALL))) {
        canAccessWorkflow = true;
        canAddProfileProps = true;
        canModifyDmamResources = true;
        canSetPassword = true;
        canSetPreferences = true;
        canModifyOwnPrefs = true;
        canReadUserGroups = true;
        canWriteContributorProfile = true;
        canReadContributorProfile = true;
    } else {
        // Workflow access is read from /var/workflow, independent of the resource's privileges.
        if (userSession.hasPermission("/var/workflow", Session.ACTION_READ)) {
            canAccessWorkflow = true;
        }

        for (int i = 0; i < privs.length; i++) {
            if (privs[i].getName().equals("jcr:write") || privs[i].getName().equals("rep:write")) {
                canWriteContributorProfile = true;
                canSetPassword = true;
                canAddProfileProps = true;
                canSetPreferences = true;
            }
            if (privs[i].getName().equals("crx:replicate")) {
                canReadUserGroups = true;
            }
            if (privs[i].getName().equals("jcr:modifyAccessControl")) {
                canModifyOwnPrefs = true;
            }
            if (privs[i].equals(acm.privilegeFromName(Privilege.JCR_READ))) {
                canReadContributorProfile = true;
            }
            if (privs[i].equals(acm.privilegeFromName(Privilege.JCR_REMOVE_NODE))) {
                canSetPassword = true;
            }
            if (privs[i].equals(acm.privilegeFromName(Privilege.JCR_MODIFY_PROPERTIES))) {
                canSetPreferences = true;
            }
            if (privs[i].equals(acm.privilegeFromName(Privilege.JCR_ADD_CHILD_NODES))) {
                canAddProfileProps = true;
            }
            if (privs[i].equals(acm.privilegeFromName(Privilege.JCR_VERSION_MANAGEMENT))) {
                canModifyDmamResources = true;
            }
        }
    }
    //cache asset metadata such as actions, status maps per resource
    if(request.getAttribute("buildEntryMap")==null){
        // The replication entry map is built once per request and later read by
        // getPublicationPendingStatus and getPendingAction instead of querying each resource's
        // queue.
        request.setAttribute("buildEntryMap", DamUtil.buildEntryDepthMap(sling));
    }

    // The replicate access attribute reflects canReadUserGroups, which only crx:replicate or full
    // access sets.
    request.setAttribute("com.adobe.cq.assets.contentrenderer.replicateAccess", Boolean.valueOf(canReadUserGroups));

    boolean isFolder = false;
    boolean isAsset = false;
    boolean expired = false;
    boolean expiredSubAsset = false;
    boolean isAssetExpired = false;
    String assetType = "";

    // Print-related flags are computed up front because isMergedPrintTemplate feeds a request
    // attribute and hasIndesignTags feeds a metadata attribute further down.
    boolean isMergedPrintTemplate = isMergedPrintTemplate(node);
    boolean hasIndesignTags = hasIndesignTags(node);

    final RemoteDamConfigProvider remoteDamConfigProvider = sling.getService(RemoteDamConfigProvider.class);

    // Expiry only applies to dam:Asset nodes, and the sub-asset expiry check runs only when the
    // asset itself is not expired.
    if (node.isNodeType("dam:Asset")) {
        isAsset = true;
        expired = DamUtil.isExpiredAsset(asset);
        if (!expired) {
            expiredSubAsset = DamUtil.isExpiredSubAsset(resource);
        }
    }

    assetType = "asset";
    // Cache-killer value for the node, stored as the ck request attribute later.
    String id = UIHelper.getCacheKiller(node);
    List<String> actionRels = null;

      out.write('\n');
      out.write('\n');
      // Runs the smart crop render-condition include before the RenderCondition request attribute
      // is read just below; a SKIP_PAGE from the include ends the request.
      if (_jspx_meth_sling_include_0(pageContext))
        return;
      out.write('\n');
      out.write('\n');

    final SimpleRenderCondition renderCondition = (SimpleRenderCondition) request.getAttribute(
            RenderCondition.class.getName());
    // The check result decides whether the smart crop rel is added to the page-level rels.
    final boolean isInlineSmartCrop = renderCondition.check();

    // Uses both the contentFragment flag and the presence of the fragment editor; see
    // isContentFragment.
    boolean isContentFragment = isContentFragment(resource); //JcrContent nodetype

    boolean isLiveCopy = isLiveCopy(resource);

    request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isLiveCopy", isLiveCopy);

    // Arguments are passed by position to the twelve-argument getActionRels, in its parameter
    // order.
    actionRels = getActionRels(node, canAccessWorkflow, canReadUserGroups, canSetPassword,
        canModifyOwnPrefs, canSetPreferences, canAddProfileProps, expired, expiredSubAsset, damadmin,
        isContentFragment, isInlineSmartCrop);

    // The page-level rels are joined with spaces; this same string is combined with the item rels
    // later to form the row's actionRels attribute.
    String common = StringUtils.join(actionRels, " ");
    request.setAttribute("com.adobe.cq.assets.contentrenderer.actionRels", common);

    // A folder node overrides the type label to "directory"; it is reset to "asset" or "subasset"
    // further down.
    if (node.isNodeType("nt:folder")) {
          isFolder = true;
          assetType = "directory";
      }
    request.setAttribute("com.adobe.cq.assets.contentrenderer.isFolder", isFolder);
    request.setAttribute("com.adobe.cq.assets.contentrenderer.type", assetType);

    // consumeTag takes the tag the container prepared; attrs collected on it are printed into the
    // <tr> opening tag.
    final Tag tag = cmp.consumeTag();
    request.setAttribute("tag",tag);


    final AttrBuilder attrs = tag.getAttrs();

    // The item suffix and prefix attributes are EL expressions evaluated through ExpressionHelper.
    // Only String values are evaluated; any other value leaves "".
    String requestSuffix = "";
          Object requestSuffixObject = request.getAttribute("com.adobe.cq.item.requestSuffix");
          if (requestSuffixObject != null &&  requestSuffixObject.getClass().getName().equals("java.lang.String")) {
              final String requestSuffixEL = (String) requestSuffixObject;
              requestSuffix = ex.get(requestSuffixEL, String.class);
          }
    request.setAttribute("com.adobe.cq.assets.contentrenderer.requestSuffix", requestSuffix);

    String requestPrefix = "";
          Object requestPrefixObject = request.getAttribute("com.adobe.cq.item.requestPrefix");
          if (requestPrefixObject != null &&  requestPrefixObject.getClass().getName().equals("java.lang.String")) {
              final String requestPrefixEL = (String) requestPrefixObject;
              requestPrefix = ex.get(requestPrefixEL, String.class);
          }
    request.setAttribute("com.adobe.cq.assets.contentrenderer.requestPrefix", requestPrefix);

    request.setAttribute("com.adobe.cq.assets.contentrenderer.ck", id);

    final String resourceTitle = UIHelper.getTitle(resource);
    request.setAttribute("com.adobe.cq.assets.contentrenderer.resourceTitle", resourceTitle);
    // Two titles are published: UIHelper's display title and DamUtil's title, which the fragment
    // name later falls back to.
    final String resourceAbsTitle = getResourceTitle(resource, "");
    request.setAttribute("com.adobe.cq.assets.contentrenderer.resourceAbsTitle", resourceAbsTitle);

    UserPropertiesManager upMgr = resourceResolver.adaptTo(UserPropertiesManager.class);
    // Desktop links show only when the user's preference holds the exact string "true".
    boolean showDesktopLinks = "true".equals(upMgr.getUserProperties(resourceResolver.adaptTo(Authorizable.class), "").getProperty("preferences/showAssetDesktopLinks"));
    request.setAttribute("com.adobe.cq.assets.contentrenderer.showDesktopLinks", Boolean.valueOf(showDesktopLinks));
    // Loads the resource bundle for the request locale; the return value is not used.
    slingRequest.getResourceBundle(slingRequest.getLocale());

    String publishedDate = null;
    long publishedDateLong = -1;
    String publishedBy = "";
    Boolean deactivated = false;
    boolean isDMEnabled = false;
  	boolean isScene7Enabled = false;

  	// Each feature flag is read only when the feature is registered, so an unregistered feature
  	// counts as disabled.
  	final Features features = sling.getService(Features.class);
  	if (features.getFeature("com.adobe.dam.asset.dynamicmedia.feature.flag") != null) {
  		isDMEnabled = features.isEnabled("com.adobe.dam.asset.dynamicmedia.feature.flag");
  	}
  	if (features.getFeature("com.adobe.dam.asset.scene7.feature.flag") != null) {
  		isScene7Enabled = features.isEnabled("com.adobe.dam.asset.scene7.feature.flag");
  	}

  	request.setAttribute("com.adobe.cq.assets.contentrenderer.enabledDynamicMedia", Boolean.valueOf(isDMEnabled));
  	request.setAttribute("com.adobe.cq.assets.contentrenderer.enabledDynamicMediaScene7", Boolean.valueOf(isScene7Enabled));


    // Get the resource for jcr:content node
    Resource contentRes = resource.getChild("jcr:content");
    // Without a jcr:content child the resource itself stands in, so replication properties are
    // read from it directly.
    if (contentRes == null) {
        contentRes = resource;
    }
    if (contentRes!=null) {
        ValueMap vMap = contentRes.adaptTo(ValueMap.class);
        // Publication state comes from the request's resource through getPublicationStatus; only
        // its last replication date is used in this block.
        PublicationStatus publicationStatus = getPublicationStatus(request, i18n);

        // The published date is stored both as an ISO-8601 instant string for display and as epoch
        // millis for comparisons; -1 means never published.
        Date date = publicationStatus.getLastReplicationDate();
        if(date!=null) {
         publishedDate = date.toInstant().toString();
       	 publishedDateLong = date.getTime();
         String by = vMap.get("cq:lastReplicatedBy", String.class);

         if(StringUtils.isNotBlank(by)) {
       		// check if formatted name is stored in request attribute
       		String formattedReplicatedBy = (String) request.getAttribute(by);

       		// Formatted user names are cached on the request under the raw user id, so each
       		// replicator's name is looked up once per request.
       		if (StringUtils.isBlank(formattedReplicatedBy)) {
       			publishedBy = AuthorizableUtil.getFormattedName(resource.getResourceResolver(), by);
    					// cache formatted name as a request attribute
    					request.setAttribute(by, publishedBy);
        	} else {
        	    publishedBy = formattedReplicatedBy;
        	}
         }
        request.setAttribute("com.adobe.cq.assets.contentrenderer.publishedBy", publishedBy);
        // Deactivated is taken from cq:lastReplicationAction, independently of the portal
        // properties used for the date.
        deactivated = "Deactivate".equals( vMap.get("cq:lastReplicationAction", String.class) );
    						}
    }

    request.setAttribute("com.adobe.cq.assets.contentrenderer.publishedDate", publishedDate);
    request.setAttribute("com.adobe.cq.assets.contentrenderer.publishDateInMillis", publishedDateLong);
    request.setAttribute("com.adobe.cq.assets.contentrenderer.isDeactivated", deactivated);
    request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isMergedPrintAsset", isMergedPrintTemplate);

    // A second attribute builder collects item metadata as data attributes; it is exposed as a
    // request attribute before the row is written.
    final AttrBuilder attrClone = new AttrBuilder(request, xssAPI);

	     boolean timeline = isAsset;
	     request.setAttribute("com.adobe.cq.assets.contentrenderer.timeLine", timeline);

	      // The metadata holder is hidden and marked with the collection meta class, together with
	      // title, folder flag, type and path.
	      attrClone .addBoolean("hidden", true);
	      attrClone .add("data-timeline", timeline);
        attrClone .addClass("foundation-collection-assets-meta");
        attrClone .add("data-foundation-collection-meta-title", resourceTitle);
        attrClone .add("data-foundation-collection-meta-folder", isFolder);
        attrClone .add("data-foundation-collection-meta-type", assetType);

        attrClone .add("data-foundation-collection-meta-path", resourcePath);

        if(hasIndesignTags){
            attrClone.add("data-has-indesign-tags", hasIndesignTags);
        }

        // View settings are computed per row and published as a JSON object.
        JSONObject viewSettings = getViewSettings(sling);
        request.setAttribute("com.adobe.cq.assets.contentrenderer.view.settings", viewSettings);
        boolean allowNavigation = true;
        // The language label for the row's language column; "" when the path has no language root.
        String displayLanguage = getDisplayLanguage(resource.getPath(), false);

        Object allowNavigationObject = request.getAttribute("com.adobe.cq.assets.contentrenderer.allowNavigation");

        // allowNavigation accepts either a String, true only for "true", or a Boolean; anything
        // absent leaves navigation on.
        if (allowNavigationObject!= null){
        	if (allowNavigationObject.getClass().getName().equals("java.lang.String")){
        		allowNavigation = ((String) allowNavigationObject).equals("true");
        	}
        	else{
        		allowNavigation = (Boolean) allowNavigationObject;
        	}
        }

      out.write("\n\n\n");

	    // Missing dependencies are checked only for 3D assets; other assets always report false.
	    boolean is3D =  S73DHelper.isS73D(resource);
	    request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.is3D", is3D);

        boolean unresolvedAsset = false;
        if (is3D) {
           unresolvedAsset = S73DHelper.isUnResolved(resource);
        }

	    request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isMissingDependencies", unresolvedAsset);

      // metaNode is null when the metadata child is missing; the metadata-dependent sections below
      // check for that.
      Resource resourceMeta = resourceResolver.getResource(resource.getPath() + "/jcr:content/metadata/");
      Node metaNode =  resourceMeta != null ? resourceMeta.adaptTo(Node.class) : null;

      Authorizable authorizable = resourceResolver.adaptTo(Authorizable.class);

    	String remoteDMPath = (String)request.getAttribute("com.adobe.cq.asset.contentrenderer.remoteasset.mountpoint");
      // The remote DAM mount point is resolved once per request. When remote DAM is not
      // configured, the string "INVALID PATH" is stored, which no asset path matches.
      if (remoteDMPath == null && remoteDamConfigProvider != null) {
          remoteDMPath = remoteDamConfigProvider.isConfigured(resourceResolver, null) ?
                  remoteDamConfigProvider.getRemoteDamMountPoint(resourceResolver, null) :
                  "INVALID PATH";
		  request.setAttribute("com.adobe.cq.asset.contentrenderer.remoteasset.mountpoint", remoteDMPath);
    	}


      String mimeType = "";
      String fileIconType = "";

      // Overlay resource that UIHelper.lookupMimeType consults to turn a MIME subtype or file
      // extension into a label.
      String mimeTypeLookupPath = "/mnt/overlay/dam/gui/content/assets/jcr:content/mimeTypeLookup";
      Resource mimeTypeRes = resourceResolver.getResource(mimeTypeLookupPath);

      boolean assetPreviewable = false;

       // compare and similarity search are offered only for these image types
      String[] image_mimeTypes ={"image/jpeg","image/jpg","image/png","image/gif", "image/bmp","image/tiff", "image/vnd.adobe.photoshop", "application/x-photoshop", "application/photoshop", "application/psd", "image/psd"};
      // Similarity search uses the same MIME list as comparison, so the two flags differ only by
      // the feature flag.
      boolean visualSearchable = false;
      String[] visSearchable_mimeTypes = image_mimeTypes;

      // The row's tag always carries data-timeline=true, independent of the timeline flag on the
      // metadata builder.
      attrs.add("data-timeline", true);

      // File type label precedence: 3D type plus extension, then InDesign template type, then MIME
      // lookup with generic fallbacks, then extension lookup. Example: a 3D resource "model.glb"
      // gives its upper-cased dam:s7damType followed by " (glb)".
      if (is3D) {
           Resource contentResource = resource.getChild("jcr:content");
           fileIconType = contentResource !=null ? contentResource.getValueMap().get("dam:s7damType", "").toUpperCase() : "";
           String extension = FilenameUtils.getExtension(resource.getName());
           if (!extension.isEmpty())
               fileIconType +=" (" + extension + ")";
      }else if(asset != null && isIdsTemplateAsset(asset.adaptTo(Node.class))){
          // Template assets use their dam:templateType upper-cased as the label, while mimeType
          // still comes from the asset.
          fileIconType = getTemplateType(asset).toUpperCase();
          if(asset.getMimeType() != null){
              mimeType = asset.getMimeType();
          }
      } else if(asset != null && asset.getMimeType() != null){
                // typeLabel is the part after the last '/', e.g. "application/pdf" gives "pdf" for
                // the lookup.
                mimeType = asset.getMimeType();
                String typeLabel = mimeType.substring(mimeType.lastIndexOf('/')+1,mimeType.length());

             // Lookup label for mimeType and remove last word after last dot - eg. remove .document from vnd.openxmlformats-officedocument.wordprocessingml.document and convert to uppercase
                fileIconType = UIHelper.lookupMimeType(typeLabel, mimeTypeRes, true);
                // A failed lookup is normalised to "" so the length checks below can choose a
                // generic label.
                if (fileIconType == null) {
                    fileIconType = "";
                }

                if (fileIconType.length() == 0 && mimeType.startsWith("image")) {
                    fileIconType = "IMAGE";
                } else if (fileIconType.length() == 0 && mimeType.startsWith("text")) {
                    fileIconType = "DOCUMENT";
                } else if (fileIconType.length() == 0 && (mimeType.startsWith("video") || mimeType.startsWith("audio"))) {
                    fileIconType = "MULTIMEDIA";
                } else if (fileIconType.length() == 0 && mimeType.startsWith("application")) {
                    // Only when the lookup gave nothing: the part after the last '.' or '-' is
                    // upper-cased, e.g. "x-zip-compressed" gives "COMPRESSED".
                    int idx1 = typeLabel.lastIndexOf('.');
                    int idx2 = typeLabel.lastIndexOf('-');
                    int idx = (idx1 > idx2)?idx1:idx2;
                    fileIconType = typeLabel.substring(idx+1).toUpperCase();
                }
      }

      if (fileIconType.equals("SNIPPET") && isSnippetTemplate(resource)) {
      	 fileIconType = "SNIPPET TEMPLATE";
      }

      // Comparison is offered only for the image MIME types listed above; the result is written as
      // a string attribute.
      if (contains(image_mimeTypes, mimeType))
          assetPreviewable = true;
      attrs.addOther("can-compare", String.valueOf(assetPreviewable));

      // Check if finding similar images is enabled.
     if (features != null && features.getFeature("com.adobe.dam.asset.similaritysearch.feature.flag") != null && features.isEnabled("com.adobe.dam.asset.similaritysearch.feature.flag") && contains(visSearchable_mimeTypes, mimeType)) {
          // Similarity search also needs the feature flag registered and enabled.
          visualSearchable = true;
      }

      String can_findsimilar = String.valueOf(visualSearchable);
      attrs.addOther("can-findsimilar", can_findsimilar);
	    attrClone.add("can-findsimilar", can_findsimilar);
    	request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.canFindSimilar", can_findsimilar);

      // Both flags only report whether the metadata node has the named child; they are skipped
      // entirely without metadata.
      if(metaNode != null){
       String hasImageFeatures = String.valueOf(metaNode.hasNode("imageFeatures"));
       attrs.addOther("has-features", hasImageFeatures);
	    attrClone.add("has-features", hasImageFeatures);
    	request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.hasFeatures", hasImageFeatures);

       String hasPredictedTags = String.valueOf(metaNode.hasNode("predictedTags"));
       attrs.addOther("has-predicted-tags", hasPredictedTags);
	    attrClone.add("has-predicted-tags", hasPredictedTags);
    	request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.hasPredictedTags", hasPredictedTags);
      }

      if (fileIconType.equals("SNIPPET") && isSnippetTemplate(resource)) {
          fileIconType = "SNIPPET TEMPLATE";
      }

      request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.mimeType", mimeType);

      // Extension fallback when no label was found, e.g. "report.xyz" looks up "xyz"; a name
      // without a dot looks up the whole name.
      if(fileIconType.length() == 0 && asset != null && asset.getName() != null){
          String name = asset.getName();
          String extension = name.substring(name.lastIndexOf(".")+1, name.length());
          fileIconType = UIHelper.lookupMimeType(extension , mimeTypeRes, true);
          if (fileIconType == null) {
              fileIconType = "";
          }
      }

      boolean asset_canAnnotate = false;
      String[] annotatable_mimetypes = {"image/jpeg","image/jpg","image/png","image/gif", "video/mp4", "video/ogg"};
      // Annotation needs both flags and either a listed MIME type or any best-fit rendition for
      // the asset.
      if(canAddProfileProps && canSetPreferences) {
        if(contains(annotatable_mimetypes, mimeType) || (asset != null && UIHelper.getBestfitRendition(asset, 319) != null)){
            asset_canAnnotate = true;
        }
      }
      request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.canAnnotate", Boolean.valueOf(asset_canAnnotate));

      boolean canEdit = false;
      boolean isLockingEnabled = isLockingEnabled(resourceResolver);
      // The lock check runs only when locking is enabled; disabled locking never blocks editing.
      boolean assetLocked = (isLockingEnabled ? isLocked(resourceResolver, node) : false);
      boolean isEditablePrintAsset = false;
     // Print editability is checked only for users who could edit at all and when the asset is not
     // locked by someone else.
     if(canSetPreferences && canModifyDmamResources && !assetLocked){
        isEditablePrintAsset = isEditablePrintAsset(node);
      }


      // Same gate as above. Video is editable when jcr:content has dam:s7damType with a value
      // other than "asset" (case-insensitive). Print assets are always editable. Everything else
      // needs an editor config under the editors folder listing this MIME type.
      if (canSetPreferences && canModifyDmamResources && !assetLocked) {
        if (mimeType.startsWith("video")) {

         ResourceResolver resResourceResolver = resourceResolver;
               String assetPath = resource.getPath();
               Resource videoContentRes = resResourceResolver.getResource(assetPath+"/jcr:content");
                  ValueMap valueMap = videoContentRes.getValueMap();
                  canEdit = valueMap.containsKey("dam:s7damType");
                  if ( canEdit ) {
                       String s7DamType = valueMap.get("dam:s7damType").toString();
                       if ( (s7DamType != null) && (!s7DamType.isEmpty()) ) {
                        canEdit = !(s7DamType.toLowerCase().equals("asset"));
                      }
                  }
        }else if(isEditablePrintAsset) {
              // editable print assets can always be edited
              canEdit = true;
          }else {
           // The first editor whose mimetypes list contains the asset's type ends the scan.
           for (Iterator<Resource> iterator = resource.getResourceResolver().getResource("/libs/dam/gui/content/assets/editors").listChildren(); iterator.hasNext();) {
              Resource editor = (Resource) iterator.next();
              Config editorConfig = new Config(editor);
              String[] editorMimetypes = (String[])editorConfig.get("mimetypes", String[].class);
              if ( (editorMimetypes != null) && (contains(editorMimetypes, mimeType)) ) {
                canEdit = true;
                break;
              }
         }
      }
      }
      // canEdit is published here, but it can still be overwritten below for sets, dynamic video
      // and content fragments; those later values are used for the action rels, not for this
      // attribute.
      request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isEditablePrintAsset", Boolean.valueOf(isEditablePrintAsset));
      request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.canEdit", canEdit);

      // Asset expiry details
    boolean isSubAssetExpired = false;
    boolean isAdmin = false;
    // Expiry is recomputed here with a check for an expiry time first; these values, not the
    // earlier expired flags, feed the item action rels.
    if (node != null) {
      Calendar assetExpiryTimeHolder = DamUtil.getExpiryTime(asset);
      request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.assetExpiryTime", assetExpiryTimeHolder);

      if (assetExpiryTimeHolder != null) {
    						isAssetExpired = DamUtil.isExpiredAsset(asset);
    					}
    					if (!isAssetExpired) {
    						isSubAssetExpired = DamUtil.isExpiredSubAsset(resource);
    			}

    			if (damadmin) {
    				isAdmin = true;
    			}

    			request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isAssetExpired", Boolean.valueOf(isAssetExpired));
    			request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isSubAssetExpired", Boolean.valueOf(isSubAssetExpired));
    			request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isAdmin", Boolean.valueOf(damadmin));
    		}

    boolean hasSubAsset = false;
    // The type label becomes "subasset" only for a dam:Asset under a "subassets" folder;
    // everything else, folders included, ends as "asset".
    boolean isSubAsset = isSubAsset(resource);

    if ((isAsset) && isSubAsset) {
    	assetType = "subasset";
    }
    else {
    	assetType = "asset";
    }
    request.setAttribute("com.adobe.cq.assets.contentrenderer.type", assetType);


    Asset parentAsset = null;
    if (isSubAsset) {
      // A sub-asset sits at <asset>/subassets/<name>, so its owning asset is two levels up.
      parentAsset = resource.getParent().getParent().adaptTo(Asset.class); // asset node is parent's parent
    }

    Asset manualThumbnailAsset = null;
    long width = 0;
    long height = 0;
    String size_label = "0.0 B";
    long dam_size = 0;
    String resolution_label = "";

	  if(metaNode != null){
	  	// Width falls back from tiff:ImageWidth to exif:PixelXDimension and then 0, e.g. no tiff
	  	// width and exif 1920 gives 1920; height follows the same chain.
	  	String resName = resource.getName();

		      //evaluating data from metaNode
					    width = getLongProperty(resName, metaNode, "tiff:ImageWidth", getLongProperty(resName, metaNode, "exif:PixelXDimension", 0L, log), log);
					    height = getLongProperty(resName, metaNode, "tiff:ImageLength", (getLongProperty(resName, metaNode, "exif:PixelYDimension", 0L, log)), log);

					    dam_size = getLongProperty(resName, metaNode, "dam:size", 0L, log);

					    // A size of 0 falls back to the original rendition's size before
					    // formatting; errors here keep the "0.0 B" label.
					    try {
					      //if dam:size value is empty or 0, try getting faster value from original rendition
					      if (dam_size == 0 && asset.getOriginal() != null) {
					        dam_size = asset.getOriginal().getSize();
					      }

			          size_label = UIHelper.getSizeLabel(dam_size, slingRequest);
					    }
					    catch (Exception e) {
					      log.error("Exception while calculating size of asset [{}]: ", resName, e);
					    }

				      try {
				        // An empty manualThumbnail path means none; a set path is resolved and
				        // adapted to an asset for the included scripts.
				        String manualThumbnailPath = DamUtil.getValue(metaNode, "manualThumbnail", "");

				        if (!manualThumbnailPath.isEmpty()) {
				          Resource res = resourceResolver.getResource(manualThumbnailPath);

				          manualThumbnailAsset = res.adaptTo(Asset.class);
				        }
					    }
					    catch (SlingException se) {
					      log.warn("Unable to retrieve thumbnail for asset [{}] due to: {}", resName, se.getMessage());
					    }
					    catch (Exception e) {
					      log.error("Exception while retrieving thumbnail for asset [{}]: ", resName, e);
					    }
					    try {
            String productPath = DamUtil.getValue(metaNode, "cq:productReference", "");
            }
            catch (Exception e) {
              log.error("Exception while checking product reference for asset [{}]: ", resName, e);
            }
	  	}

        request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.width", Long.valueOf(width));
	   		request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.height", Long.valueOf(height));

	   		request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.bytes", Long.valueOf(dam_size));
	   		request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.size", size_label);
        request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.manualThumbnailAsset", manualThumbnailAsset);
   			attrClone.add("data-asset-size",size_label);

      // Resolution is labelled only when both dimensions are known; commas are stripped from the
      // label.
      if(width!=0 && height != 0){
	   		 resolution_label = UIHelper.getResolutionLabel(width, height, slingRequest);
	   			}
   			resolution_label = resolution_label.replaceAll(",", "");
	   		request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.resolution", resolution_label);

   			if (resource.getChild("subassets") != null) {
   					      hasSubAsset = true;
     			}

     		//getting asset created date
     		long crTimeMilli = 0;
     		// Missing jcr:created gives 0 millis, which still produces an ISO string for the
     		// epoch.
     		Calendar crTime = resource.adaptTo(ValueMap.class).get("jcr:created", Calendar.class);
				  if (crTime != null) {
				        crTimeMilli = crTime.getTimeInMillis();
				  }
          Date crDate = new Date(crTimeMilli);
          String createdDate = crDate.toInstant().toString();
          String ASSET_LAST_MODIFIED_MODIFIER = "";

          // An asset last-modified value of 0 falls back to the creation time, so the modified
          // column always has a value.
          long assetModifiedMillis = asset.getLastModified();
          if (assetModifiedMillis == 0) {
            assetModifiedMillis = crTimeMilli;
          }

          request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.assetLastModification", Long.valueOf(assetModifiedMillis));
          Date modDate = new Date(assetModifiedMillis);
          String lastModified = modDate.toInstant().toString();
          request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.lastModified", lastModified);
          String modifierId = asset.getModifier();
          // Modifier names share the per-request name cache used for the replicator.
          if(StringUtils.isNotBlank(modifierId)) {
		  // check if formatted name is stored in request attribute
		  String formattedLastModifiedBy = (String) request.getAttribute(modifierId);

		  if (StringUtils.isBlank(formattedLastModifiedBy)) {
			  ASSET_LAST_MODIFIED_MODIFIER = AuthorizableUtil.getFormattedName(resource.getResourceResolver(), modifierId);
			  // cache formatted name as a request attribute
			  request.setAttribute(modifierId, ASSET_LAST_MODIFIED_MODIFIER);
		  }else{
		      ASSET_LAST_MODIFIED_MODIFIER = formattedLastModifiedBy;
		  }
          }
          else {
              modifierId = "";
          }
          // A modifier without a profile in the user properties store is shown as "External User",
          // overriding the cached formatted name.
          if (!"".equals(modifierId) && upMgr.getUserProperties(modifierId, "profile") == null) {
              ASSET_LAST_MODIFIED_MODIFIER = i18n.get("External User");
          }
          int commentsCount = 0;
			  		// Comment count is the size of the comment list in the resource's collection;
			  		// no collection means 0.
			  		CommentCollection commentCollection = sling.getService(CommentManager.class).getCollection(resource, CommentCollection.class);
			  		if(commentCollection != null){
			  			commentsCount = commentCollection.getCommentList().size();
			  		}
			  		request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.commentsCount", commentsCount);
			  		request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isContentFragment", isContentFragment);
			  		boolean isSet = S7SetHelper.isS7Set(resource);

			  		String assetStatus = "";
			  		String remoteFileName = "";
			  		String remoteFirstRelated = "";
			  		String remoteType = "";
			  		String dmAssetType = "";
			  		boolean isDynamicVideo = false;

			  		// assetStatus holds dam:s7damType from jcr:content, or "" when absent.
			  		if (node.hasNode("jcr:content") && node.getNode("jcr:content").hasProperty("dam:s7damType")) {
			  		  assetStatus = node.getNode("jcr:content").getProperty("dam:s7damType").getString();
			  		}

			  		// A "remote" type counts as a set, and its remote file name, first related
			  		// path and type are read from metadata.
			  		if (assetStatus.equalsIgnoreCase("remote")) {
			  		      isSet = true;
			  		      remoteFileName = DamUtil.getValue(metaNode, "dam:scene7File", "");
			  		      remoteFirstRelated = DamUtil.getValue(metaNode, "dam:scene7FirstRelated", "");
			  		      remoteType = DamUtil.getValue(metaNode, "dam:s7damType", "");
			  		}

			  		request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isDMSet", isSet);
			  		request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.s7damType", assetStatus);

			  		// Sets get edit rights from canWriteContributorProfile and an editor key of
			  		// carouselset or set. The DM type ends as "set", overriding the earlier "Set"
			  		// assignment.
			  		if (isSet) {
			  		      dmAssetType = assetStatus;
			  		      if (dmAssetType.equalsIgnoreCase("remote")) {
			  		        dmAssetType = "Set";
			  		      }
			  		      canEdit = canWriteContributorProfile;
			  		      if (assetStatus.equalsIgnoreCase("CarouselSet")) {
			  		            attrs.add("data-editorkey", "carouselset");
			  		      } else {
			  		            attrs.add("data-editorkey", "set");
			  		      }
			  		      dmAssetType = "set";
			  		} else {
			  		      attrs.add("data-editorkey", "");
			  		      // Dynamic video needs a video or MXF MIME type, Dynamic Media or Scene7
			  		      // enabled, and an s7 type of "VideoAVS" or "Video".
			  		      if ((mimeType.contains("video") || mimeType.equals("application/mxf")) && (isDMEnabled || isScene7Enabled) && (assetStatus.equals("VideoAVS") || assetStatus.equals("Video"))) {
			  		            canEdit = canWriteContributorProfile;
			  		            isDynamicVideo = true;
			  		            dmAssetType = "video";
			  		            attrs.add("data-editorkey", "video");
			  		      } else if (!assetStatus.isEmpty()) {
			  		            dmAssetType = assetStatus;
			  		      }
			  		}
			  		request.setAttribute(ISREMOTE, isScene7Enabled);
			  		request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.dmAssetType", dmAssetType);
			  		request.setAttribute("com.adobe.cq.assets.contentrenderer.dynamicVideo", Boolean.valueOf(isDynamicVideo));
			  		attrClone.add("data-dm-asset-type", dmAssetType);
			  		attrClone.add("data-asset-mimetype", mimeType);

        boolean subAssetCheckedOut = false;
        boolean subAssetCanCheckOut = false;
        boolean subAssetCanCheckIn = false;
        String checkedOutByProp = "";
        String checkedOutByProp_label = "";
        boolean subAssetCheckedOutByMe = false;

        boolean parentSubAssetCheckedOut = false;
        boolean parentSubAssetCheckedOutByMe = false;
		      	// Without the checkout service every checkout flag stays false. Sub-assets never
		      	// get check-out or check-in rights, but their parent's checkout state is read.
		      	AssetCheckoutService service = sling.getService(AssetCheckoutService.class);
	          	if (service != null) {
	          		subAssetCheckedOut = service.isCheckedOut(asset);

	          		if(!isSubAsset){
	          		    subAssetCanCheckOut = service.canCheckOut(asset, privs);
	          		    subAssetCanCheckIn = service.canCheckIn(asset, privs);
	          		}

	          		//Check if Sub Asset's parent is checked out
        					if(parentAsset != null) {
        						parentSubAssetCheckedOut = service.isCheckedOut(parentAsset);
        					}
	          	}
          	// The checked-out user id is compared with the current user's id to mark items the
          	// viewer checked out themselves.
          	if(subAssetCheckedOut){
          	  checkedOutByProp = service.getCheckedOutBy(asset);
          	  checkedOutByProp_label = AuthorizableUtil.getFormattedName(resource.getResourceResolver(), checkedOutByProp);
          	  subAssetCheckedOutByMe =  authorizable.getID().equals(checkedOutByProp);
          	}

          	if(parentSubAssetCheckedOut){
        	  String parentCheckedOutByProp = service.getCheckedOutBy(parentAsset);
        	  parentSubAssetCheckedOutByMe = authorizable.getID().equals(parentCheckedOutByProp);
          	}

          	request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isCheckedOut",  Boolean.valueOf(subAssetCheckedOut));
          	request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.canCheckOut",  Boolean.valueOf(subAssetCanCheckOut));
          	request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.canCheckIn",  Boolean.valueOf(subAssetCanCheckIn));
          	request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.checkedOutBy", checkedOutByProp);
          	request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.checkedOutByFormatted", checkedOutByProp_label);
          	request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.checkedOutByCurrentUser", Boolean.valueOf(subAssetCheckedOutByMe));
          	request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isParentAssetCheckedOut",  Boolean.valueOf(parentSubAssetCheckedOut));
          	request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isParentAssetCheckedOutByCurrentUser",  Boolean.valueOf(parentSubAssetCheckedOutByMe));
          	attrClone.addOther("can-compare", String.valueOf(assetPreviewable));
          	attrClone.add("data-asset-is-sub-asset", Boolean.valueOf(isSubAsset));
          	attrClone.add("data-asset-is-checked-out", Boolean.valueOf(subAssetCheckedOut));
          	attrClone.add("data-asset-can-check-out", Boolean.valueOf(subAssetCanCheckOut));
          	attrClone.add("data-asset-can-check-in", Boolean.valueOf(subAssetCanCheckIn));
          	attrClone.add("data-asset-checked-out-by", checkedOutByProp);
          	attrClone.add("data-asset-checked-out-by-formatted", checkedOutByProp_label);
          	attrClone.add("data-asset-checked-out-by-current-user", Boolean.valueOf(subAssetCheckedOutByMe));
          	attrClone.add("data-parent-asset-is-checked-out", Boolean.valueOf(parentSubAssetCheckedOut));
          	attrClone.add("data-parent-asset-checked-out-by-current-user", Boolean.valueOf(parentSubAssetCheckedOutByMe));

          	/* MSM */
          	attrClone.add("data-msm-is-livecopy", Boolean.valueOf(isLiveCopy));

            /* REMOTE ASSETS */
			      String remotePath = "";
			      String thisRemoteName = remoteFileName;

			      if (assetStatus.equalsIgnoreCase("remote")) {
			      	isSet = true;
			      }

			      // Processing state comes from AssetProcessingStateProvider. An encoding failure
			      // is either a status starting with "Error", or any status other than "Finished"
			      // while nothing is processing. Example: "Processing" with no active workflow
			      // counts as failed.
			      boolean isWFActive = false;
				  boolean isWFFailed = false;

				  final AssetProcessingStateProvider aspService = sling.getService(AssetProcessingStateProvider.class);
				  if (aspService.isProcessing(asset)) {
					  isWFActive = true;
				  }

		      if (node.hasNode("jcr:content") && mimeType.contains("video") && (isDMEnabled||isScene7Enabled) && node.getNode("jcr:content").hasProperty("status")) {
			  		final String encodingStatus = node.getNode("jcr:content").getProperty("status").getString();
					if ((encodingStatus.indexOf("Error")==0) ||
						(!isWFActive && !encodingStatus.equals("Finished")))
						isWFFailed = true;
				  }

				  attrClone.add("data-workflow-active", Boolean.valueOf(isWFActive));
				  attrClone.add("data-workflow-failure", (isWFFailed?"true":"false"));

	          	// The details link defaults to the asset details page and is replaced for content
	          	// fragments (fragment editor) and Dynamic Media sets (set preview).
	          	String detailsLink =  (request.getContextPath() + "/assetdetails.html") + Text.escapePath(resource.getPath());
	          	String remoteThumbnail = null;
    	    	// For content fragments edit rights are reset to canWriteContributorProfile,
    	    	// overriding the MIME and lock checks above.
    	    	if(isContentFragment){
    	          	detailsLink = (request.getContextPath() + "/editor.html") + Text.escapePath(resource.getPath());
    	    		canEdit = canWriteContributorProfile;
    	    	}else if (isSet) {
	         		if (assetStatus.equalsIgnoreCase("remote")) {
	       				String remotePathCk = "";

	       				if (!remoteFirstRelated.isEmpty()) {
	       					remotePathCk = Text.escapePath(remoteFirstRelated) + ".remoteset/" +	thisRemoteName;
	       					remotePath = remotePathCk + "?remoteassettype=" + remoteType;
	       					detailsLink = (request.getContextPath() + "/mnt/overlay/dam/gui/content/s7dam/sets/setpreview.html") + remotePath;
	       					attrs.add("data-remotepath", remotePathCk);
	       				}else {
	       					remotePathCk = Text.escapePath(resource.getPath()) + ".remoteset/" +	thisRemoteName;
	       					remotePath = remotePathCk;
	       					detailsLink = (request.getContextPath() + "/mnt/overlay/dam/gui/content/s7dam/sets/setpreview.html") + remotePath;
	       			        canEdit = false;
	       				}
	       				remoteThumbnail = request.getContextPath() + "/is/image/" + thisRemoteName;
	       			}else {
	       				detailsLink = ((request.getContextPath() + "/mnt/overlay/dam/gui/content/s7dam/sets/setpreview.html") + Text.escapePath(resource.getPath()));
	       			}
	       		}

	     		request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.remoteThumbnail", remoteThumbnail);

    	    	//Get the status of the asset
    			Resource metaRes = resourceMeta;
    			// dam:status from metadata, "" when absent, is published and added as a status
    			// attribute.
    			ValueMap vmap = ResourceUtil.getValueMap(metaRes);
    			String damStatus = vmap.get("dam:status", "");
    			request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.status", damStatus);
    			attrClone.addOther("status", damStatus);

    			//----------------Star Rating------------------------------------------------
    			double avgRating = 0.0;
    					// Two ratings are published: the averaged averageRating from jcr:content
    					// and the xmp:Rating creative rating from metadata, each 0.0 when missing.
    					if (resource.getChild("jcr:content") != null) {
    						ValueMap vMap = resource.getChild("jcr:content").getValueMap();
    						avgRating = vMap.get("averageRating", 0.0);
    					}
    			request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.averageRating", avgRating);

    			boolean isArchive = isArchive(metaRes);
    			request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isArchive", isArchive);

    			double metaAvgRating = 0.0;
    			if (resource.getChild("jcr:content/metadata") != null) {
    				ValueMap vMap = resource.getChild("jcr:content/metadata").getValueMap();
    				metaAvgRating = vMap.get("xmp:Rating", 0.0);
    			}
    			request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.creativeRating", metaAvgRating);

    			// Sets are never downloadable; all other items are.
    			if (isSet) {
    			  request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isDownloadable", false);
    			} else {
    			  request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isDownloadable", true);
    	      }

    			request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isSnippetTemplate", isSnippetTemplate(resource));

    			// Stock attributes are added only for stock assets; licensing and stock access are
    			// queried just for them.
    			final boolean isStockAsset = StockUtil.isStockAsset(resource);
    			boolean isAemStockEnabled = false;
          boolean isStockAssetLicensed = false;
    			request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isStockAsset", isStockAsset);
    			if (isStockAsset) {
    					String stockAssetId = vmap.get("stock:id", "");
    					String stockAssetLink = "/libs/dam/stock/asset/" + stockAssetId;

    					attrClone.addOther("stock-asset", String.valueOf(isStockAsset));

    					attrClone.addOther("stock-id", stockAssetId);

    					attrClone.addOther("stock-path", stockAssetLink);

    					isStockAssetLicensed = StockUtil.isStockAssetLicensed(resource);
    					request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isStockAssetLicensed", Boolean.valueOf(isStockAssetLicensed));

    					attrClone.addOther("stock-asset-licensed", String.valueOf(isStockAssetLicensed));
              isAemStockEnabled = StockUtil.isStockAccessible(resource.getResourceResolver());
              request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isStockAccessible", isAemStockEnabled);
    			}

      out.write('\n');
      out.write('\n');

    final Asset thisAsset = resource.adaptTo(Asset.class);

    // insight data
    AssetUsageTracker a2iScoreProvider = sling.getService(AssetUsageTracker.class);
    // Insight numbers come from the usage and performance tracker services and are written as the
    // three score, impression and click cells.
    long assetScore = a2iScoreProvider.getAssetScore(thisAsset);

    AssetPerformanceTracker a2iPerformanceTracker = sling.getService(AssetPerformanceTracker.class);
    long clickCount = a2iPerformanceTracker.getAssetClickCount(thisAsset);
    long impressionCount = a2iPerformanceTracker.getAssetImpressionCount(thisAsset);

      out.write('\n');
      // A second defineObjects call refreshes the local Sling variables from page scope; a
      // SKIP_PAGE ends the request here as well.
      DefineObjectsTag _jspx_th_sling_defineObjects_1 = (DefineObjectsTag) _jspx_tagPool_sling_defineObjects_nobody.get(DefineObjectsTag.class);
      _jspx_th_sling_defineObjects_1.setPageContext(pageContext);
      _jspx_th_sling_defineObjects_1.setParent(null);
      int _jspx_eval_sling_defineObjects_1 = _jspx_th_sling_defineObjects_1.doStartTag();
      if (_jspx_th_sling_defineObjects_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
        _jspx_tagPool_sling_defineObjects_nobody.reuse(_jspx_th_sling_defineObjects_1);
        return;
      }
      _jspx_tagPool_sling_defineObjects_nobody.reuse(_jspx_th_sling_defineObjects_1);
      slingRequest = (SlingHttpServletRequest) pageContext.findAttribute("slingRequest");
      slingResponse = (SlingHttpServletResponse) pageContext.findAttribute("slingResponse");
      resource = (Resource) pageContext.findAttribute("resource");
      currentNode = (Node) pageContext.findAttribute("currentNode");
      resourceResolver = (ResourceResolver) pageContext.findAttribute("resourceResolver");
      sling = (SlingScriptHelper) pageContext.findAttribute("sling");
      log = (Logger) pageContext.findAttribute("log");
      bindings = (SlingBindings) pageContext.findAttribute("bindings");
      out.write('\n');

					boolean showDmPublishColumn;

					// Whether to show the DM publish column is decided once per request. It is
					// true when an S7 config resolves for the parent resource using a service
					// resolver, and the resolver is always closed in the finally block.
					if(request.getAttribute("assets-showDMPublishCol")==null) {
						Object resourceObject = null;
						S7ConfigResolver s7ConfigProvider = sling.getService(S7ConfigResolver.class);

						final ResourceResolverFactory resolverFactory = sling.getService(ResourceResolverFactory.class);
	        	ResourceResolver resolverService = null;
	        	try {
						  resolverService =
								resolverFactory.getServiceResourceResolver(Collections.<String, Object>singletonMap(
										ResourceResolverFactory.SUBSERVICE,
										"scene7configservice"
								));

							resourceObject = s7ConfigProvider.getS7ConfigForResource(resolverService, resource.getParent());

							showDmPublishColumn = (resourceObject!=null);
						} finally {
						if (resolverService != null) {
							resolverService.close();
						}
					}

						request.setAttribute("assets-showDMPublishCol", showDmPublishColumn);
											}else{
								showDmPublishColumn = (Boolean) request.getAttribute("assets-showDMPublishCol");
										}

    	// The fragment's jcr:title takes priority over the resource title for the row name.
    	String name = getFragmentTitle(resource, resourceTitle);
    	String thumbnailUrl = getFragmentThumbnailUrl(asset);
        // The final thumbnail URL is the context path, evaluated prefix, thumbnail path and
        // evaluated suffix concatenated in that order.
        String thumbnail = request.getContextPath() + requestPrefix + thumbnailUrl + requestSuffix;

        // If the resource does not adapt to a ContentFragment, the row is not written; output
        // already written stays in the buffer.
        ContentFragment cf = resource.adaptTo(ContentFragment.class);
        if (cf == null)  {
            // not a valid content fragment
            return;
        }

        FragmentTemplate template = cf.getTemplate();

        ToggleRouter toggleRouter = sling.getService(ToggleRouter.class);
        String favActionRelsString = null;
        // A feature toggle decides whether allowCreateLiveCopy=true is passed; the else branch
        // uses the seventeen-argument overload, which passes false. In both branches showLaunch
        // comes from a second toggle.
        if (toggleRouter.isEnabled("FT_SITES-9019")) {
            actionRels = getAssetActionRels(canReadContributorProfile,
                    canWriteContributorProfile,
                    canAddProfileProps,
                    canEdit,
                    asset_canAnnotate,
                    isAdmin,
                    isAssetExpired,
                    isSubAssetExpired,
                    isContentFragment,
                    isArchive,
                    false,
                    true,
                    false,
                    false,
                    false,
                    false,
                    toggleRouter.isEnabled("FT_SITES-116"),
                    true);

            favActionRelsString = StringUtils.join(actionRels, " ");
        } else {
            actionRels = getAssetActionRels(canReadContributorProfile,
                    canWriteContributorProfile,
                    canAddProfileProps,
                    canEdit,
                    asset_canAnnotate,
                    isAdmin,
                    isAssetExpired,
                    isSubAssetExpired,
                    isContentFragment,
                    isArchive,
                    false,
                    true,
                    false,
                    false,
                    false,
                    false,
                    toggleRouter.isEnabled("FT_SITES-116"));

            favActionRelsString = StringUtils.join(actionRels, " ");
        }

                // combine with the common action rels, without the share actions
                favActionRelsString = common.concat(" " + favActionRelsString).replaceAll("cq-damadmin-admin-actions-adhocassetshare-activator","")
      			             .replaceAll("cq-damadmin-admin-actions-share-activator","");

                // By this point favActionRelsString holds the page-level rels followed by the item
                // rels, with the two share rels removed (leaving extra spaces). Content fragments
                // also get target export, and target delete only with a positive offer id.
                if (isContentFragment) {
                    favActionRelsString += " cq-cf-admin-actions-targetexport";
                    long offerID = getTargetOfferID(resource);
                    if (offerID > 0) {
                        favActionRelsString += " cq-cf-admin-actions-targetdelete";
                    }
                }

            // The combined rels are HTML-attribute-encoded before being stored for the included
            // scripts.
            request.setAttribute("actionRels", xssAPI.encodeForHTMLAttr(favActionRelsString));

        // The row becomes a navigator only when navigation is allowed; the href is passed through
        // getValidHref.
        if(allowNavigation){
            attrs.addClass("foundation-collection-navigator");
            attrs.add("data-foundation-collection-navigator-href", xssAPI.getValidHref(detailsLink));
        }
        attrs.add("is", "coral-table-row");
        attrs.add("data-item-title", name);
        attrs.add("data-item-type", xssAPI.encodeForHTMLAttr(assetType));
        // The editor key is forced to "contentfragment", replacing any value set earlier in the
        // set and video branches.
        attrs.add("data-editorkey", "contentfragment");
        // Published means replicated at or after the last modification and not deactivated; see
        // isPublished.
        attrs.add("data-published", Boolean.valueOf(isPublished(resource)));

        ValueMap vm = resource.getValueMap();

        WorkflowStatus workflowStatus = resource.adaptTo(WorkflowStatus.class);

    			// get metadata attributes (size, mime type, dimensions etc) into a builder
    			request.setAttribute("com.adobe.assets.meta.attributes", attrClone);

    			// Read here again for the status cell; it covers pending, scheduled and last
    			// replicated states.
    			PublicationStatus pubStatus = getPublicationStatus(request, i18n);

        String fragmentType = i18n.get("Content Fragment");
        // UGC fragments use the metadata thumbnail, but only for video, or for photos whose
        // content HTML is not empty.
        if (DamUtil.isLivefyreFragment(resource)) {
          fragmentType = i18n.get("UGC");
          Resource metadataResource = resource.getChild(METADATA_PATH);
          String livefyreType = metadataResource.getValueMap().get(LIVEFYRE_ASSET_TYPE, String.class);
          if ("video".equals(livefyreType) || ("photo".equals(livefyreType) && !metadataResource.getValueMap().get(LIVEFYRE_CONTENT_HTML, "").isEmpty())) {
              thumbnail = getLivefyreThumbnailURL(resource);
          }
        }

        String altString = "";

      // The row's tag attributes are printed first; every cell that follows has a value attribute
      // with the same encoded content as its text.
      out.write("\n<tr ");
      out.print(attrs);
      out.write(">\n    <td is=\"coral-table-cell\" coral-table-rowselect>\n        ");
      if (DamUtil.isLivefyreFragment(resource)) {
        out.write("\n            <img src=\"");
        out.print(xssAPI.getValidHref(thumbnail));
        out.write("\" alt=\"");
        out.print(altString);
        out.write("\">\n        ");
      } else {
        out.write("\n            ");
        // The placeholder icon is chosen by the raw thumbnail path being empty; the full URL with
        // prefix and suffix is never empty.
        if (thumbnailUrl == null || thumbnailUrl.isEmpty()) {
        out.write("\n                <coral-icon icon=\"documentFragment\" size=\"S\" class=\"center\" color=\"#A0A0A0\"></coral-icon>\n            ");
        } else {
        out.write("\n                <img src=\"");
        out.print(xssAPI.getValidHref(thumbnail));
        out.write("\" alt=\"");
        out.print(altString);
        out.write("\" itemprop=\"thumbnail\">\n            ");
        }
        out.write("\n        ");
      }
      out.write("\n    </td>\n    <td is=\"coral-table-cell\" role=\"rowheader\" value=\"");
      out.print(xssAPI.encodeForHTMLAttr(resource.getName()));
      out.write("\">\n        ");
      out.print(xssAPI.encodeForHTML(resource.getName()));
      out.write("\n    </td>\n    <td class=\"foundation-collection-item-title\" is=\"coral-table-cell\" value=\"");
      out.print(xssAPI.encodeForHTMLAttr(name));
      out.write('"');
      out.write('>');
      out.print(xssAPI.encodeForHTML(name));
      out.write("</td>\n    <td is=\"coral-table-cell\" value=\"");
      out.print(xssAPI.encodeForHTMLAttr(displayLanguage));
      out.write('"');
      out.write('>');
      out.print(xssAPI.encodeForHTML(displayLanguage));
      out.write("</td>\n    ");
      // The status-lister include sits between the language and the type cells, so anything it
      // writes lands at that position in the row.
      if (_jspx_meth_cq_include_0(pageContext))
        return;
      out.write("\n\n    <td is=\"coral-table-cell\" value=\"0\"></td> <!--Adding a placeholder column for encodingStatus -->\n    <td is=\"coral-table-cell\" value=\"");
      out.print(xssAPI.encodeForHTMLAttr(fragmentType));
      out.write('"');
      out.write('>');
      out.print(xssAPI.encodeForHTML(fragmentType));
      out.write("</td>\n    <td is=\"coral-table-cell\" value=\"");
      out.print(xssAPI.encodeForHTMLAttr(resolution_label));
      out.write('"');
      out.write('>');
      out.print(xssAPI.encodeForHTML(resolution_label));
      out.write("</td>\n    <td is=\"coral-table-cell\" value=\"");
      out.print(xssAPI.encodeForHTMLAttr(size_label));
      out.write('"');
      out.write('>');
      out.print(xssAPI.encodeForHTML(size_label));
      // The model column shows the fragment template's title.
      out.write("</td>\n    <td is=\"coral-table-cell\" data-column-name=\"contentFragmentModel\" value=\"");
      out.print(xssAPI.encodeForHTMLAttr(template.getTitle()));
      out.write("\">\n        ");
      out.print(xssAPI.encodeForHTML(template.getTitle()));
      out.write("\n    </td>\n    ");
      // The rating include writes its output between the model cell and the insight number cells.
      if (_jspx_meth_cq_include_1(pageContext))
        return;
      out.write("\n\n    <td is=\"coral-table-cell\" value=\"");
      out.print(assetScore);
      out.write('"');
      out.write('>');
      out.print(assetScore);
      out.write("</td>\n\n    <td is=\"coral-table-cell\" value=\"");
      out.print(impressionCount);
      out.write('"');
      out.write('>');
      out.print(impressionCount);
      out.write("</td>\n\n    <td is=\"coral-table-cell\" value=\"");
      out.print(clickCount);
      out.write('"');
      out.write('>');
      out.print(clickCount);
      // The created cell carries epoch millis as its value and an ISO instant for the time
      // element.
      out.write("</td>\n    <td is=\"coral-table-cell\" class=\"dam-test-collection-item-created\" value=\"");
      out.print(xssAPI.encodeForHTMLAttr(Long.toString(crTimeMilli)));
      out.write('"');
      out.write('>');
      if(createdDate != null){
      out.write("<foundation-time type=\"datetime\" value=\"");
      out.print(xssAPI.encodeForHTMLAttr(createdDate));
      out.write("\"></foundation-time>");
      }
      out.write("</td>\n    <td is=\"coral-table-cell\" data-column-name=\"lastModified\" value=\"");
      out.print(xssAPI.encodeForHTMLAttr(Long.toString(assetModifiedMillis)));
      out.write('"');
      out.write('>');
      if(lastModified != null){
      out.write("<foundation-time type=\"datetime\" value=\"");
      out.print(xssAPI.encodeForHTMLAttr(lastModified));
      out.write("\"></foundation-time>");
      // Warns when the item was published before its last modification; publishedDateLong is -1
      // for never-published items, so the first test excludes them.
      if(publishedDateLong > 0 && publishedDateLong < assetModifiedMillis){
          String syncTitle = i18n.get("Modified since last publication");
      out.write("<coral-icon icon=\"alert\" size=\"XS\" title=\"");
      out.print(xssAPI.encodeForHTMLAttr(syncTitle));
      out.write("\"></coral-icon>");
      }
      out.write("<div class=\"foundation-layout-util-subtletext\">");
      out.print(xssAPI.encodeForHTML(ASSET_LAST_MODIFIED_MODIFIER));
      out.write("</div>");
      }
      // The published column's value is the publish millis only for a known, not deactivated
      // publication; otherwise "0".
      out.write("</td>\n    <td is=\"coral-table-cell\" value=\"");
      out.print(!deactivated && (publishedDate != null) ? xssAPI.encodeForHTMLAttr(Long.toString(publishedDateLong)) : "0");
      out.write('"');
      out.write('>');

        // The clock icon appears when the resource has onTime or offTime; the tooltip lists both.
        String onOffTimeStatus = getOnOffTimeStatus(vm, i18n, request.getLocale());
        if(onOffTimeStatus.length()>0) {

      out.write("\n            <coral-icon icon=\"clock\" size=\"XS\" title=\"");
      out.print(xssAPI.encodeForHTMLAttr(onOffTimeStatus));
      out.write("\"></coral-icon>\n        ");
 } 

          // With a known action the icon and texts come from PublicationStatus. Otherwise the icon
          // falls back to globe or globeStrike based on the deactivated flag, and only if a
          // publish date exists.
          String icon = null;
          String status = "";
          String statusDetail = "";
          if(pubStatus.getAction() != null) {
              icon = pubStatus.getIcon();
              status = pubStatus.getBriefStatus();
              statusDetail = pubStatus.getDetailedStatus();
          }else{
              if (publishedDate != null) {
                  icon = (deactivated) ? "globeStrike" : "globe";
              }
          }

        if (icon != null) {
        out.write("<coral-icon icon=\"");
        out.print(xssAPI.encodeForHTMLAttr(icon));
        out.write("\" style = \"margin-left: 5px;\" title = \"");
        out.print(xssAPI.encodeForHTMLAttr(statusDetail));
        out.write("\" size=\"XS\"%></coral-icon>");
// A brief status (Pending or Later) replaces the publish time next to the icon.
if (status != null && status.length() > 0) { 
        out.write("\n        <label> ");
        out.print(xssAPI.encodeForHTML(status));
        out.write(" </label>\n        ");
} else { 
      out.write("\n        <foundation-time type=\"datetime\" value=\"");
      out.print(xssAPI.encodeForHTMLAttr(publishedDate));
      out.write("\"></foundation-time>\n        ");
}
        }else{
      // No icon means no action and no publish date, so the cell shows "Not published".
      out.write("\n        <span>");
      out.print(xssAPI.encodeForHTML(i18n.get("Not published")));
      out.write("</span>");
}
      // publishedBy is "" unless a replicating user was found, so the subtle text div is written
      // even when empty.
      if(publishedBy != null){
      out.write("\n        <div class=\"foundation-layout-util-subtletext\">");
      out.print(xssAPI.encodeForHTML(publishedBy));
      out.write("</div>");
}
      // The relationships include writes inside the publication cell, after the publisher name.
      if (_jspx_meth_cq_include_2(pageContext))
        return;
      out.write("\n    </td>\n    ");
      // The DM publish cell is written only when an S7 configuration was found for the parent.
      if (showDmPublishColumn){
      out.write("\n        <td is=\"coral-table-cell\" value=\"0\">\n        ");
      out.print(xssAPI.encodeForHTML(i18n.get("")));
      out.write("\n        </td>\n    ");
}
      out.write("\n    <td is=\"coral-table-cell\"></td> <!--Adding a placeholder column for workflow status-->\n    <td is=\"coral-table-cell\" value=\"");
      // Checked-out items get value 1, others 0, and a lock icon titled with the formatted user
      // name.
      out.print(subAssetCheckedOut ? "1" : "0");
      out.write("\">\n        ");

        if ( subAssetCheckedOut) {

      out.write("<coral-icon icon=\"lockOn\" size=\"XS\" title=\"");
      out.print(xssAPI.encodeForHTMLAttr(i18n.get("Checked Out By {0}", "", checkedOutByProp_label)));
      out.write('"');
      out.write('>');
 } 
      out.write("\n    </td>\n    <td is=\"coral-table-cell\" value=\"");
      out.print(commentsCount);
      out.write('"');
      out.write('>');
      out.print(commentsCount);
      out.write("</td>\n    <td is=\"coral-table-cell\" value=\"0\"></td>   <!--Adding a placeholder column for metadata profile-->\n    <td is=\"coral-table-cell\" value=\"0\"></td>   <!--Adding a placeholder column for processing profile-->\n    <td is=\"coral-table-cell\" value=\"0\"></td>   <!--Adding a placeholder column for image profile-->\n    <td is=\"coral-table-cell\" value=\"0\"></td>   <!--Adding a placeholder column for video profile-->\n    ");
      // The reorder and meta includes close the row, after the placeholder profile cells.
      if (_jspx_meth_cq_include_3(pageContext))
        return;
      out.write("\n    ");
      if (_jspx_meth_cq_include_4(pageContext))
        return;
      out.write("\n</tr>\n");
      out.write('\n');
      out.write('\n');
    } catch (Throwable t) {
      // SkipPageException ends the page silently. Any other throwable clears the unflushed buffer
      // so no partial row is sent, then is handed to the page context's error handling.
      if (!(t instanceof SkipPageException)){
        out = _jspx_out;
        if (out != null && out.getBufferSize() != 0)
          try {
            out.clearBuffer();
          } catch (IOException e) {}
        if (pageContext != null) pageContext.handlePageException(t);
      }
    } finally {
      // Always returns the page context to the factory, including after early returns for
      // SKIP_PAGE.
      _jspxFactory.releasePageContext(pageContext);
    }
  }

  /**
   * Includes the smart crop render-condition resource type. Returning true signals SKIP_PAGE so
   * _jspService stops; the handler goes back to its pool either way.
   */
  private boolean _jspx_meth_sling_include_0(PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  sling:include
    IncludeTagHandler _jspx_th_sling_include_0 = (IncludeTagHandler) _jspx_tagPool_sling_include_resourceType_nobody.get(IncludeTagHandler.class);
    _jspx_th_sling_include_0.setPageContext(_jspx_page_context);
    _jspx_th_sling_include_0.setParent(null);
    _jspx_th_sling_include_0.setResourceType("dam/gui/components/s7dam/smartcroprenditions/rendercondition");
    int _jspx_eval_sling_include_0 = _jspx_th_sling_include_0.doStartTag();
    if (_jspx_th_sling_include_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _jspx_tagPool_sling_include_resourceType_nobody.reuse(_jspx_th_sling_include_0);
      return true;
    }
    _jspx_tagPool_sling_include_resourceType_nobody.reuse(_jspx_th_sling_include_0);
    return false;
  }

  /**
   * Includes status-lister.jsp with the same SKIP_PAGE and pool-return pattern as the other
   * include methods.
   */
  private boolean _jspx_meth_cq_include_0(PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  cq:include
    IncludeTag _jspx_th_cq_include_0 = (IncludeTag) _jspx_tagPool_cq_include_script_nobody.get(IncludeTag.class);
    _jspx_th_cq_include_0.setPageContext(_jspx_page_context);
    _jspx_th_cq_include_0.setParent(null);
    _jspx_th_cq_include_0.setScript("status-lister.jsp");
    int _jspx_eval_cq_include_0 = _jspx_th_cq_include_0.doStartTag();
    if (_jspx_th_cq_include_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _jspx_tagPool_cq_include_script_nobody.reuse(_jspx_th_cq_include_0);
      return true;
    }
    _jspx_tagPool_cq_include_script_nobody.reuse(_jspx_th_cq_include_0);
    return false;
  }

  /**
   * Includes rating.jsp; true means the caller must stop writing the page.
   */
  private boolean _jspx_meth_cq_include_1(PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  cq:include
    IncludeTag _jspx_th_cq_include_1 = (IncludeTag) _jspx_tagPool_cq_include_script_nobody.get(IncludeTag.class);
    _jspx_th_cq_include_1.setPageContext(_jspx_page_context);
    _jspx_th_cq_include_1.setParent(null);
    _jspx_th_cq_include_1.setScript("rating.jsp");
    int _jspx_eval_cq_include_1 = _jspx_th_cq_include_1.doStartTag();
    if (_jspx_th_cq_include_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _jspx_tagPool_cq_include_script_nobody.reuse(_jspx_th_cq_include_1);
      return true;
    }
    _jspx_tagPool_cq_include_script_nobody.reuse(_jspx_th_cq_include_1);
    return false;
  }

  /**
   * Includes applicableRelationships.jsp inside the publication cell; true means the caller must
   * stop writing the page.
   */
  private boolean _jspx_meth_cq_include_2(PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  cq:include
    IncludeTag _jspx_th_cq_include_2 = (IncludeTag) _jspx_tagPool_cq_include_script_nobody.get(IncludeTag.class);
    _jspx_th_cq_include_2.setPageContext(_jspx_page_context);
    _jspx_th_cq_include_2.setParent(null);
    _jspx_th_cq_include_2.setScript("applicableRelationships.jsp");
    int _jspx_eval_cq_include_2 = _jspx_th_cq_include_2.doStartTag();
    if (_jspx_th_cq_include_2.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _jspx_tagPool_cq_include_script_nobody.reuse(_jspx_th_cq_include_2);
      return true;
    }
    _jspx_tagPool_cq_include_script_nobody.reuse(_jspx_th_cq_include_2);
    return false;
  }

  /**
   * Includes reorder.jsp near the end of the row; true means the caller must stop writing the
   * page.
   */
  private boolean _jspx_meth_cq_include_3(PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  cq:include
    IncludeTag _jspx_th_cq_include_3 = (IncludeTag) _jspx_tagPool_cq_include_script_nobody.get(IncludeTag.class);
    _jspx_th_cq_include_3.setPageContext(_jspx_page_context);
    _jspx_th_cq_include_3.setParent(null);
    _jspx_th_cq_include_3.setScript("reorder.jsp");
    int _jspx_eval_cq_include_3 = _jspx_th_cq_include_3.doStartTag();
    if (_jspx_th_cq_include_3.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _jspx_tagPool_cq_include_script_nobody.reuse(_jspx_th_cq_include_3);
      return true;
    }
    _jspx_tagPool_cq_include_script_nobody.reuse(_jspx_th_cq_include_3);
    return false;
  }

  /**
   * Includes meta.jsp as the row's last content; true means the caller must stop writing the page.
   */
  private boolean _jspx_meth_cq_include_4(PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  cq:include
    IncludeTag _jspx_th_cq_include_4 = (IncludeTag) _jspx_tagPool_cq_include_script_nobody.get(IncludeTag.class);
    _jspx_th_cq_include_4.setPageContext(_jspx_page_context);
    _jspx_th_cq_include_4.setParent(null);
    _jspx_th_cq_include_4.setScript("meta.jsp");
    int _jspx_eval_cq_include_4 = _jspx_th_cq_include_4.doStartTag();
    if (_jspx_th_cq_include_4.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _jspx_tagPool_cq_include_script_nobody.reuse(_jspx_th_cq_include_4);
      return true;
    }
    _jspx_tagPool_cq_include_script_nobody.reuse(_jspx_th_cq_include_4);
    return false;
  }
}
