/*
 * Renders one asset-admin card for a content fragment whose metadata carries a social post: author
 * avatar, username, profile link, source site, description and card type. _jspService first
 * resolves the resource's JCR node, its Asset and the user's privileges. From these it derives
 * action-relationship lists, publication, size, lock, checkout and Stock state, and stores most of
 * them as request attributes. The included meta.jsp, insight.jsp, card-banner,
 * applicableRelationships.jsp and quickActions.jsp scripts read those attributes. It then builds a
 * text excerpt from the fragment's elements, reads the livefyre-prefixed metadata properties and
 * writes the coral-card markup through XSSAPI encoders. The helpers share no instance state, but
 * several results (buildEntryMap, isDamAdmin, formatted user names, the remote mount point) are
 * memoized as request attributes so later cards in the same request reuse them.
 */
package libs.dam.cfm.admin.components.v2.contentrenderer.cards.contentfragment;

import com.adobe.cq.dam.cfm.ContentElement;
import com.adobe.cq.dam.cfm.ContentFragment;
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
import com.day.cq.i18n.I18n;
import com.day.cq.replication.ReplicationActionType;
import com.day.cq.replication.ReplicationQueue;
import com.day.cq.replication.ReplicationStatus;
import com.day.cq.wcm.msm.api.LiveRelationshipManager;
import com.day.cq.wcm.tags.IncludeTag;
import com.day.cq.workflow.exec.Workflow;
import com.day.cq.workflow.status.WorkflowStatus;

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

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;
import javax.jcr.lock.LockManager;
import javax.jcr.security.AccessControlManager;
import javax.jcr.security.Privilege;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.jackrabbit.api.security.user.Authorizable;
import org.apache.jackrabbit.api.security.user.User;
import org.apache.jackrabbit.util.Text;
import org.apache.sling.api.SlingException;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceUtil;
import org.apache.sling.api.resource.ValueMap;
import org.apache.sling.api.scripting.SlingScriptHelper;
import org.apache.sling.caconfig.resource.ConfigurationResourceResolver;
import org.apache.sling.featureflags.Features;
import org.apache.sling.resource.collection.ResourceCollection;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * The container calls _jspInit once, _jspService for every request and _jspDestroy on unload; the
 * private helpers below are plain functions that _jspService calls in a fixed order while
 * rendering.
 */
public final class livefyre__002e__jsp extends org.apache.sling.scripting.jsp.jasper.runtime.HttpJspBase
    implements org.apache.sling.scripting.jsp.jasper.runtime.JspSourceDependent {

  /**
   * Resolves var as an i18n variable and HTML-encodes it for element text; outAttrVar below does
   * the same with the attribute encoder, so the caller picks the helper by where the text is
   * placed.
   */
  protected final String outVar(com.adobe.granite.xss.XSSAPI _xssAPI, com.day.cq.i18n.I18n _i18n, String var) {
    return _xssAPI.encodeForHTML(_i18n.getVar(var));
  }
  protected final String outAttrVar(com.adobe.granite.xss.XSSAPI _xssAPI, com.day.cq.i18n.I18n _i18n, String var) {
    return _xssAPI.encodeForHTMLAttr(_i18n.getVar(var));
  }
/**
 * Request attribute name under which _jspService stores whether the scene7 feature flag is
 * enabled.
 */
public static final String ISREMOTE = "isremote";

  /**
   * Keys of the JSON view-settings object built by getViewSettings, and also the names of the view
   * configuration properties it copies from when a configuration resource exists.
   */
  final String VIEW_SETTINGS_PN_INSIGHT = "insight";
  final String VIEW_SETTINGS_PN_NAME = "name";
  final String VIEW_SETTINGS_PN_CARD_WIDTH = "cardWidth";
  final String VIEW_SETTINGS_PN_PROPS = "properties";
  final String VIEW_SETTINGS_PN_DATE_FORMAT = "dateFormat";
  /**
   * Property identifiers used as the default "properties" array when no view configuration is
   * found; most of them match the suffixes of request attributes that _jspService sets under
   * com.adobe.cq.assets.contentrenderer.
   */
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
   * Used when the user has no stored view preference or when the request carries a showInsight
   * attribute, and as the view name in the fallback settings.
   */
  final String DEFAULT_VIEW_SETTING_NAME = "large";
  /**
   * User preference keys; getViewSettings reads VIEW_SETTINGS_PREFERENCE_NAME from the user's
   * "preferences" resource to choose the view.
   */
  final String VIEW_SETTINGS_PREFERENCE_NAME = "dam.viewsettings";
  final String COLUMN_WIDTH_PREFERENCE_NAME = "dam.viewsettings.columnWidth";
  /**
   * Bucket and base path passed to ConfigurationResourceResolver; the view name is appended, so
   * view "large" is looked up as "dam/assetview/large" in the "settings" bucket from the tenant
   * assets root.
   */
  final String VIEW_SETTINGS_CONFIG_BUCKET = "settings";
  final String VIEW_SETTINGS_CONFIG_PATH = "dam/assetview";
  /**
   * Keys of the maps returned by getVideoRenditions and getAudioRenditions; RENDITION_TYPE_OGG is
   * shared by both maps.
   */
  final String RENDITION_TYPE_OGG = "rendition.ogg";
  final String RENDITION_TYPE_MP4 = "rendition.mp4";
  final String RENDITION_TYPE_MPEG = "rendition.mpeg";
  final String RENDITION_TYPE_WAV = "rendition.wav";
  final String RENDITION_TYPE_M4V = "rendition.m4v";
  final String RENDITION_TYPE_PROXY = "rendition.proxy";
  final String RENDITION_TYPE_PROXY_THUMB = "rendition.proxy.thumbnail";
  final String RENDITION_TYPE_PROXY_MIMETYPE = "rendition.proxy.mimetype";
  final String SHOW_INSIGHT = "showInsight";
  /**
   * Strict upper bound in bytes (5 × 1024 × 1024) on dam:size for getThumbnailUrl's fallback to
   * the original rendition; 4000000 passes, 5242880 does not.
   */
  final long MAX_PREVIEW_SIZE = 5242880L;
  /**
   * Portal replication properties on jcr:content; getPublicationStatus prefers them over the
   * regular replication data only when the portal date is absent or at least as recent as
   * cq:lastReplicated.
   */
  final String REPLICATION_ACTION_STATUS_PROP = "dam:portalReplicationAction";
  final String REPLICATION_LAST_PUBLISHED = "dam:portalReplicationDate";
  /**
   * Relative to the asset path; hasThumbnail, getFragmentThumbnailUrl and getThumbnailUploadPath
   * all resolve the fragment thumbnail through it.
   */
  public static final String THUMBNAIL_PATH = "jcr:content/thumbnail.png";
  public static final String METADATA_PATH = "jcr:content/metadata";
  public static final String LIVEFYRE_ID = "livefyreId";
  /**
   * Metadata property holding the thumbnail URL; the photo and video branches of _jspService use
   * it in place of the fragment thumbnail.
   */
  public static final String LIVEFYRE_THUMBNAIL = "livefyreThumbnail";

  private List<String> getActionRels(Resource resource, Asset asset, AccessControlManager acm) {
    List<String> actionRels = new ArrayList<String>();
    return actionRels;
  }

  /**
   * Chooses a thumbnail path for targetWidth: normally the best-fit rendition, but a GIF uses its
   * original when useOriginalGif is set, and an "original" best fit becomes the default thumbnail
   * when originals are not allowed. With no best fit, the original is used only if the browser can
   * render its MIME type and dam:size is below MAX_PREVIEW_SIZE; otherwise the service's default
   * for the MIME type is used. The result is path-escaped for use in a URL.
   */
  private String getThumbnailUrl(Asset asset, int targetWidth, boolean isOriginalAllowed, boolean useOriginalGif, SlingScriptHelper sling) {

      DefaultThumbnailService ts = sling.getService(DefaultThumbnailService.class);
      // With no asset there is no MIME type to go by, so the service's generic default thumbnail
      // is returned.
      if (ts != null && asset == null) {
          return ts.getDefaultThumbnail(null);
      }
      String mimeType = asset.getMimeType();
      Rendition r = UIHelper.getBestfitRendition(asset, targetWidth);
      String s = null;
      if (r != null) {
          if ("image/gif".equals(mimeType) && useOriginalGif) {
              s = asset.getRendition("original").getPath();
          }
          else if ("original".equals(r.getName()) && !isOriginalAllowed) {
              s = ts.getDefaultThumbnail(mimeType);
          }
          else {
              s = asset.getPath() + "/jcr:content/renditions/" + r.getName();
          }
      } else {
          // try original as fallback if the asset size is less than 5MB
          Rendition original = asset.getRendition("original");
          // dam:size is read as text and parsed later, so the size test needs both the property
          // and a renderable original; for example dam:size "6000000" sends the asset to the
          // default thumbnail.
          String assetsize = (asset.getMetadata("dam:size") != null) ? asset.getMetadata("dam:size").toString() : null;
          if(original != null && UIHelper.canRenderOnWeb(original.getMimeType()) &&
                       assetsize!= null && Long.parseLong(assetsize) < MAX_PREVIEW_SIZE){
              s = original.getPath();
          }
          else {
              s = ts.getDefaultThumbnail(mimeType);
          }
      }

      // Escapes characters in the repository path so the value can be placed in a URL.
      s = Text.escapePath(s);
      return s;
  }

  /*
  Get all relationships that this asset can support.

  @param canReadWorkflow User can read workflows
  @param canReplicate User can replicate this asset
  @param canRemove User can remove this asset
  @param canModifyAccessControl User can modify access controls for this asset
  @param canModifyProperties User can modify peropeties for this asset
  @param canAddChildNodes User can add child nodes for this asset
  @param isAssetExpired is this asset expired?
  @param isSubAssetExpired is a sub asset expired?
  @param isAdmin is the user an admin
  @param isContentFragment if asset is content fragment
  */
  private List<String> getActionRels(boolean canReadWorkflow, boolean canReplicate, boolean canRemove, boolean canModifyAccessControl, boolean canModifyProperties, boolean canAddChildNodes, boolean isAssetExpired, boolean isSubAssetExpired, boolean isAdmin, boolean isContentFragment) {
      // Passes no node and smart crop off, so the scene7 detection in the full version stays false
      // and the smart-crop action is not added.
      return getActionRels(null,canReadWorkflow, canReplicate, canRemove, canModifyAccessControl, canModifyProperties, canAddChildNodes, isAssetExpired,isSubAssetExpired, isAdmin,isContentFragment,false);
  }

  /*
  Get all action rels
   @param node Node for asset
   @param canReadWorkflow : user can read workflows
   @param canReplicate user can publish
   @param canRemove user can move and delete
   @param canModifyAccessControl : can this user modify the acl
   @param canModifyProperties : can this user modify metadata
   @param canAddChildNodes :
   @param isAssetExpired is asset expired
   @param isSubAssetExpired is a sub asset expired
   @param isAdmin is user an admin
   @param isContentFragment if asset is content fragment
   @param isSmartCropEnabled: enable smartcrop action
   */
    private List<String> getActionRels(Node node, boolean canReadWorkflow, boolean canReplicate, boolean canRemove, boolean canModifyAccessControl, boolean canModifyProperties, boolean canAddChildNodes, boolean isAssetExpired, boolean isSubAssetExpired, boolean isAdmin, boolean isContentFragment,boolean isSmartCropEnabled) {
        // Builds the space-joinable list of action-relationship ids that decide which toolbar
        // actions the card enables. Editing and sharing ids sit behind the expiry gate, while
        // unpublish and delete stay available for expired assets so permitted users can still take
        // them offline or remove them. The node is only used to detect scene7 assets and sets.
        List<String> actionRels = new ArrayList<String>();
        boolean isS7Asset = false;
        boolean isS7Set = false;
        // Without a node both scene7 flags stay false, which hides the dmpublish action and keeps
        // mpshare/mpunshare for non-fragments.
        if(node != null) {
            try {
                // An asset counts as scene7 when its metadata has dam:scene7ID; it is a set when
                // jcr:content/dam:s7damType ends with "Set", so "CarouselSet" is a set and "Image"
                // is not.
                if(node.hasProperty("jcr:content/metadata/dam:scene7ID")) {
                    String assetType = node.hasProperty("jcr:content/dam:s7damType") ? node.getProperty("jcr:content/dam:s7damType").getString() : "";
                    isS7Asset = true;
                    if(assetType.endsWith("Set")) {
                        isS7Set = true;
                    }
                }
            } catch(Exception e) {

            }
        }
        // Added for every asset regardless of permissions or expiry.
        actionRels.add("cq-damadmin-admin-actions-removefromcollection");

        // restrict from doing destructive/editing operations, only allow to view properties
        if (isAdmin || !(isAssetExpired || isSubAssetExpired) ) {

            actionRels.add("cq-siteadmin-admin-actions-copy-activator");

            // The site publish activator needs either workflow read access or replicate rights,
            // while the asset publish activator below needs replicate rights.
            if (canReadWorkflow || canReplicate) {
                actionRels.add("cq-siteadmin-admin-actions-publish-activator");
            }
            if (canReplicate) {
                actionRels.add("cq-damadmin-admin-actions-publish-activator");
                // Sets and content fragments never get mpshare; the same rule applies to mpunshare
                // further down.
                if(!isS7Set && !isContentFragment) {
                    actionRels.add("cq-damadmin-admin-actions-mpshare-activator");
                }
                // When the gate is open and canReplicate holds, dmpublish is added here and again
                // below, so the joined string can carry the id twice.
                if(isS7Asset) {
                    actionRels.add("cq-damadmin-admin-actions-dmpublish-activator");
                }
            }

            if (canRemove) {
                actionRels.add("cq-damadmin-admin-actions-move-activator");
            }

            // Sharing ids follow canModifyAccessControl; _jspService later removes adhocassetshare
            // and share from the joined string, leaving publicLinkShare.
            boolean isShareAvailable = false;
            if (canModifyAccessControl) {
                isShareAvailable = true;
                actionRels.add("cq-damadmin-admin-actions-adhocassetshare-activator");
                actionRels.add("cq-damadmin-admin-actions-publicLinkShare-activator");
            }
            if(isShareAvailable){
                actionRels.add("cq-damadmin-admin-actions-share-activator");
            }

            // Creating needs both property modification and child-node rights; with only one of
            // them the create activator stays hidden.
            if (canModifyProperties  && canAddChildNodes) {
                actionRels.add("cq-damadmin-admin-actions-create-activator");
            }

        }

        // restrict from doing destructive/editing operations but allow to view for expired asset,
        // user with permissions above can still deactivate an asset
        if (canReplicate) {
            actionRels.add("cq-damadmin-admin-actions-unpublish-activator");
            actionRels.add("cq-siteadmin-admin-actions-unpublish-activator");
            if(!isS7Set && !isContentFragment) {
                actionRels.add("cq-damadmin-admin-actions-mpunshare-activator");
            }
            if(isS7Asset) {
                actionRels.add("cq-damadmin-admin-actions-dmpublish-activator");
            }
        }
        // Outside the expiry gate, so an expired asset with canRemove gets delete but not move.
        if (canRemove) {
            actionRels.add("cq-damadmin-admin-actions-delete-activator");
        }

        // Fed from the smart-crop render condition result in _jspService.
        if(isSmartCropEnabled) {
            actionRels.add("cq-damadmin-admin-actions-smartcrop-activator");
        }
        return actionRels;
    }

    /**
    * Helper function that returns display language for a path.
    *
    * @param resourcePath resource path of the current resource
    * @param omitLanguageRoot don't return the language roots retrieved for the resourcePath
    * @return String of the display language for the resourcePath or empty string if
    * language can't be found
    */
    private String getDisplayLanguage(String resourcePath, Boolean omitLanguageRoot) {
        // Turns a path into a label such as "French (fr)". LanguageUtil finds the language root;
        // its last segment is the language code, and Locale.getDisplayLanguage renders the name in
        // the JVM default locale. With no locale the label is just " (fr)". An empty string is
        // returned when there is no root, or when omitLanguageRoot is true and the path is itself
        // the root.
        String displayLanguage = null;
        String rootName = null;
        String localeString = "";

        // get language root
        String langRootPath = LanguageUtil.getLanguageRoot(resourcePath);

        // find/extract root language node
        if (langRootPath != null && !(omitLanguageRoot && langRootPath.equals(resourcePath))) {
            // Takes the last path segment, so a root of "/content/site/fr" yields "fr".
            rootName = langRootPath.substring(langRootPath.lastIndexOf("/") + 1);
            displayLanguage = rootName;
        }

        if (displayLanguage != null) {
            // fetch language from given locale string
            Locale locale = LanguageUtil.getLocale(rootName);

            // fetch language from locale if possible
            if (locale != null) {
                localeString = locale.getDisplayLanguage();
            }
            localeString += " (" + displayLanguage + ")";
            displayLanguage = localeString;
        }
        else {
            displayLanguage = "";
        }

        return displayLanguage;
    }

  private boolean isMergedPrintTemplate(Node node){
      try {
          // Only a dam:merged-type of exactly "template" counts; _jspService stores this result
          // under the asset.isMergedPrintAsset request attribute.
          if(node.hasProperty("jcr:content/metadata/dam:merged-type") && node.getProperty("jcr:content/metadata/dam:merged-type").getString().equals("template")){
              return true;
          }
        } catch (Exception e) {
          log("Exception occurred while checking whether the asset is Merged print Template " + e.getMessage());
          return false;
        }
      return false;
  }

  // Merged print asset is a merged dam asset created from catalog
  private boolean isMergedPrintAsset(Node node){
      // Reports whether the asset has a jcr:content/related/catalog-pages child; repository errors
      // are logged and treated as false.
      boolean hasCatalogPages = false;
      try {
          hasCatalogPages = node.hasNode("jcr:content/related/catalog-pages");
      } catch(Exception e) {
          log("Exception occurred while checking whether the asset is Merged print asset " + e.getMessage());
      }
      return hasCatalogPages;
  }

  private boolean hasIndesignTags(Node node){
      boolean hasNode = false;
      try {
          // Looks for an XML rendition named after the asset without its extension, so
          // "brochure.indd" is checked for renditions/brochure.xml.
          hasNode = node.hasNode("jcr:content/renditions/" + getResourceName(node) + ".xml");
      } catch(Exception e) {
          log("Exception occurred while checking whether the asset has indesign tag's xml exported " + e.getMessage());
      }
      return hasNode;
  }

  // Utility method to get the name of the node without extension
  private static String getResourceName(Node asset) throws RepositoryException {
      // Drops the text after the last dot, so "a.b.c" becomes "a.b"; because the test is position
      // > 0, a name such as ".hidden" stays whole.
      String resourceName = asset.getName();
      int position = resourceName.lastIndexOf('.');
      if (position > 0) {
         resourceName = resourceName.substring(0, position);
       }
      return resourceName;
   }

   // Utility method to get the property
   private String getProxyRenditionProperty(final Rendition proxyRendition, String property) {
       // Returns "" when the property is missing and null only when the rendition exposes no
       // properties at all.
       final ValueMap proxyRenditionProperties = proxyRendition.getProperties();
       String proxyProperty = null;
       if (proxyRenditionProperties != null) {
           proxyProperty = proxyRenditionProperties.get(property, "");
       }

       return proxyProperty;
   }

  /**
   * Collects playable video rendition paths keyed by RENDITION_TYPE_*. The original is skipped
   * when the request sets allowOriginal to false. With the dynamic-media flag on, a rendition
   * carrying dam:proxyUrl becomes a cloud proxy entry instead of a MIME-typed one. For a repeated
   * type, a later rendition overwrites an earlier one, so the map holds at most one path per key.
   */
  private Map<String, String> getVideoRenditions(Asset asset, SlingScriptHelper sling) {
      String ogvRendition = null;
      String mp4Rendition = null;
      String m4vRendition = null;
      Map<String, String> videoRenditionsMap;
      videoRenditionsMap = new HashMap<String, String>();

      SlingHttpServletRequest request = sling.getRequest();
      // The allowOriginal attribute defaults to true when absent; when present it must be a
      // Boolean or the cast fails.
      boolean isOriginalAllowed = (request.getAttribute("allowOriginal") !=null) ? (Boolean) request.getAttribute("allowOriginal") : true;

      String proxyUrl = null;
      String proxyFullUrl = null;
      String proxyMimeType = null;
      String proxyThumbnail = null;

      // dm config
      boolean s7config = false;
      Features features = sling.getService(Features.class);
      if(features.getFeature("com.adobe.dam.asset.dynamicmedia.feature.flag") != null && features.isEnabled("com.adobe.dam.asset.dynamicmedia.feature.flag")) {
          s7config = true;
      }


      Iterator<Rendition> renditions = asset.listRenditions();
      while (renditions.hasNext()) {
          // for each rendition
          Rendition rendition = renditions.next();
          String mimeType = rendition.getMimeType();
          if (isOriginalAllowed || !"original".equals(rendition.getName())) {

            // Reset for each rendition so one rendition's proxy URL does not carry over to the
            // next.
            proxyUrl = null;

            //cloud service proxy support
            if(s7config) {
                proxyUrl = getProxyRenditionProperty(rendition, "dam:proxyUrl");
            }

            if (StringUtils.isNotEmpty(proxyUrl)) {
              String instanceServiceUrl = DynamicMediaServicesConfigUtil.getServiceUrl(request.getResourceResolver());
              // The service URL S, registration id R and proxy path P combine into S + "private/"
              // + R + P.
              proxyFullUrl = String.format("%sprivate/%s%s", instanceServiceUrl,DynamicMediaServicesConfigUtil.getRegistrationId(request.getResourceResolver()), proxyUrl);
              proxyMimeType = rendition.getMimeType();

              //crop and is path
              proxyThumbnail = String.format("/is/image%s", asset.getPath());
            } else if (mimeType != null){

              if(mimeType.equals("video/ogg")){
                  ogvRendition = rendition.getPath();
              }

              if(mimeType.equals("video/mp4")){
                  mp4Rendition = rendition.getPath();
              }

              // Matches any MIME type ending in "m4v", such as "video/x-m4v"; a plain "video/mp4"
              // rendition only fills the mp4 slot.
              if(rendition.getMimeType().endsWith("m4v")){
                  m4vRendition = rendition.getPath();
              }

            }//end mime-type else
          } //end if original allowed
      }//end for each rendition

      // Only types that were found are added, so an empty map means no usable rendition.
      if(ogvRendition != null){
          videoRenditionsMap.put(RENDITION_TYPE_OGG, ogvRendition);
      }

      if(mp4Rendition != null){
          videoRenditionsMap.put(RENDITION_TYPE_MP4, mp4Rendition);
      }

      if(m4vRendition != null){
          videoRenditionsMap.put(RENDITION_TYPE_M4V, m4vRendition);
      }

      // The three proxy keys are set together and describe the last proxied rendition seen.
      if(proxyFullUrl != null){
          videoRenditionsMap.put(RENDITION_TYPE_PROXY, proxyFullUrl);
          videoRenditionsMap.put(RENDITION_TYPE_PROXY_THUMB, proxyThumbnail);
          videoRenditionsMap.put(RENDITION_TYPE_PROXY_MIMETYPE, proxyMimeType);
      }

      return videoRenditionsMap;
  }

  /**
   * True when the MIME type contains "video" or is Flash, and either getVideoRenditions finds a
   * rendition or originals are allowed and the type is one of the listed playable formats. For
   * example, "video/webm" without renditions passes only when allowOriginal is not false.
   */
  private boolean isSupportedVideo(Asset asset, SlingScriptHelper sling){
    boolean isOriginalAllowed = true;
    if(asset != null){
        isOriginalAllowed = (sling.getRequest().getAttribute("allowOriginal") !=null) ? (Boolean) sling.getRequest().getAttribute("allowOriginal") : true;

        String assetMimeType = asset.getMimeType();
        // A missing MIME type means the asset is not treated as a video.
        if(assetMimeType == null){
            return false;
        }

        if(assetMimeType != null && (assetMimeType.contains("video") ||
            assetMimeType.equals("application/x-shockwave-flash"))){
            Map<String, String> videoRenditionsMap = getVideoRenditions(asset, sling);

            if(!videoRenditionsMap.isEmpty()
                    || (isOriginalAllowed && (assetMimeType.equals("video/mp4")
                        || assetMimeType.equals("video/ogg")
                        || assetMimeType.equals("video/quicktime")
                        || assetMimeType.equals("video/webm")
                        || assetMimeType.equals("video/x-ms-wmv")
                        || assetMimeType.equals("application/x-shockwave-flash")))){
                return true;
            }
        }
    }
    return false;
  }

  /**
   * Same scheme as getVideoRenditions for audio, without proxy handling: ogg, mpeg and wav paths
   * keyed by RENDITION_TYPE_*, the original skipped when disallowed, and the last match of each
   * type kept.
   */
  private Map<String, String> getAudioRenditions(Asset asset, SlingScriptHelper sling){
      String oggRendition = null;
      String mpegRendition = null;
      String wavRendition = null;

      Map<String, String> audioRenditionsMap;
      audioRenditionsMap = new HashMap<String, String>();

      SlingHttpServletRequest request = sling.getRequest();
      boolean isOriginalAllowed = (request.getAttribute("allowOriginal") !=null) ? (Boolean) request.getAttribute("allowOriginal") : true;

      Iterator<Rendition> renditions = asset.listRenditions();
      while (renditions.hasNext()) {
          // for each rendition
          Rendition rendition = renditions.next();

          if(isOriginalAllowed || !"original".equals(rendition.getName())){
            if(rendition.getMimeType().equals("audio/ogg")){
                oggRendition = rendition.getPath();
            }

            if(rendition.getMimeType().equals("audio/mpeg")){
                mpegRendition = rendition.getPath();
            }

            // Both the "audio/x-wav" and "audio/wav" MIME spellings fill the wav slot.
            if(rendition.getMimeType().equals("audio/x-wav") || rendition.getMimeType().equals("audio/wav")){
                wavRendition = rendition.getPath();
            }
          }
      }

      if(oggRendition != null){
          audioRenditionsMap.put(RENDITION_TYPE_OGG, oggRendition);
      }

      if(mpegRendition != null){
          audioRenditionsMap.put(RENDITION_TYPE_MPEG, mpegRendition);
      }

      if(wavRendition != null){
          audioRenditionsMap.put(RENDITION_TYPE_WAV, wavRendition);
      }

     return audioRenditionsMap;
  }

  /**
   * True for "audio" MIME types that have a matching rendition, or whose own type is mpeg, ogg or
   * x-wav while originals are allowed; "audio/aac" therefore needs a rendition.
   */
  private boolean isSupportedAudio(Asset asset, SlingScriptHelper sling){
      boolean isOriginalAllowed = true;

      if(asset != null){
          isOriginalAllowed = (sling.getRequest().getAttribute("allowOriginal") !=null) ? (Boolean) sling.getRequest().getAttribute("allowOriginal") : true;
          String assetMimeType = asset.getMimeType();
          if(assetMimeType == null){
              return false;
          }

          if(assetMimeType != null && (assetMimeType.contains("audio"))){
              Map<String, String> audioRenditionsMap = getAudioRenditions(asset, sling);

              if(!audioRenditionsMap.isEmpty() || (isOriginalAllowed
                      && (assetMimeType.equals("audio/mpeg")
                          || assetMimeType.equals("audio/ogg")
                          || assetMimeType.equals("audio/x-wav")))){
                  return true;
              }
          }
      }
      return false;
  }

  /**
   * Same rule as the inline checks above: absent means allowed, and a present value must be a
   * Boolean.
   */
  private boolean isOriginalAllowed(HttpServletRequest request){
      boolean isOriginalAllowed = (request.getAttribute("allowOriginal") !=null) ? (Boolean) request.getAttribute("allowOriginal") : true;
      return isOriginalAllowed;
  }

  private String getResourceTitle(Resource resource, String defaultTitle) {
      // The title comes from DamUtil.getTitle alone; defaultTitle does not take part in the
      // result.
      return DamUtil.getTitle(resource);
  }

  /**
   * Holds what the card shows about publication: an action ("PUBLISH", "UNPUBLISH" or unset),
   * pending and scheduled flags with their texts, and the last replication date. It is filled by
   * getPublicationStatus or getOtherPublicationStatus.
   */
  private static class PublicationStatus {
        private String action;
        private boolean pending;
        private boolean later;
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

        public Date getLastReplicationDate() {
            return lastReplicationDate;
        }

        public void setLastReplicationDate(Date lastReplicationDate) {
            this.lastReplicationDate =  lastReplicationDate;
        }

        String getPendingStatus() {
            return pendingStatus;
        }

        void setPendingStatus(String pendingStatus) {
            this.pendingStatus = pendingStatus;
        }

        String getLaterStatus() {
            return laterStatus;
        }

        void setLaterStatus(String laterStatus) {
            this.laterStatus = laterStatus;
        }

        /**
         * Case-insensitive mapping: PUBLISH gives "globe", UNPUBLISH gives "globeStrike", and any
         * other set value gives null.
         */
        public String getIcon(){
            String icon = null;
            if(action.equalsIgnoreCase("PUBLISH")){
                icon = "globe";
            }else if(action.equalsIgnoreCase("UNPUBLISH")){
                icon = "globeStrike";
            }
            return icon;
        }

        /**
         * Pending is checked after later, so when both flags are set the result is "Pending"; with
         * neither it is "".
         */
        public String getBriefStatus(){
            String status = "";
            if(isLater()){
                status = "Later";
            }
            if(isPending()){
                status = "Pending";
            }
            return status;

        }

        /**
         * Same precedence as getBriefStatus, returning the stored texts instead of fixed words.
         */
        public String getDetailedStatus(){
            String status = "";
            if(isLater()){
                status = laterStatus;
            }
            if(isPending()){
                status = pendingStatus;
            }
            return status;
        }
    }

    /**
     * Reads the pending replication action either from the per-request buildEntryMap (path to
     * action/position pair) or, when that map is absent, from the live replication queue. In the
     * queue case the entry with the highest position wins, so with entries at positions 2 and 5
     * the action of position 5 is returned. The result is "" when nothing is pending.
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

    //check for pending and scheduled actions
    private PublicationStatus getOtherPublicationStatus(HttpServletRequest request, Resource resource, I18n i18n) {

        PublicationStatus status = new PublicationStatus();
        String pendingStatus;
        Map<String, Object> entryMap = (Map<String, Object>) request.getAttribute("buildEntryMap");
        if(entryMap != null) {
            pendingStatus = getPublicationPendingStatus(request,resource, i18n);
        } else {
            pendingStatus = getPublicationPendingStatus(resource.adaptTo(ReplicationStatus.class), i18n);
        }


        // getStatus returns "" when no queue position exists, so a non-empty text is what marks
        // the status as pending.
        if (pendingStatus.length() > 0) {
            status.setPending(true);
            status.setPendingStatus(pendingStatus);

            // The action comes from the pending queue entry: Activate means PUBLISH, any other UNPUBLISH.
            if ("Activate".equals(getPendingAction(request, resource))) {
                status.setAction("PUBLISH");
            }
            else {
                status.setAction("UNPUBLISH");
            }
        } else {
            // check if the page has any scheduled workflows
             List<Workflow> scheduled = getScheduledWorkflows(resource.adaptTo(WorkflowStatus.class));
             if (!scheduled.isEmpty()) {
                 status.setLater(true);
                 status.setLaterStatus(getScheduledStatus(scheduled, i18n, resource, request));

                 // use the action of the last scheduled operation to determine the icon
                 Workflow last = scheduled.get(scheduled.size() - 1);
                if (isScheduledActivationWorkflow(last)) {
                    status.setAction("PUBLISH");
                }
                else {
                    status.setAction("UNPUBLISH");
                }
             }
        }

        // check status from jcr:content
        if (!status.isPending() && !status.isLater()) {
            Resource contentResource = resource.getChild("jcr:content");

            if (contentResource != null) {
            ValueMap contentProperties = contentResource.getValueMap();


                Calendar lastReplicated = contentProperties.get(ReplicationStatus.NODE_PROPERTY_LAST_REPLICATED,
                        java.util.Calendar.class);
                if (lastReplicated != null) {
                    status.setLastReplicationDate(lastReplicated.getTime());
                }

                String lastAction = contentProperties.get("cq:lastReplicationAction", String.class);
                // Any value other than Deactivate or Activate leaves the action unset, which makes
                // getIcon return null.
                if ("Deactivate".equals(lastAction)) {
                status.setAction("UNPUBLISH");
            }
            else if ("Activate".equals(lastAction)) {
                status.setAction("PUBLISH");
            }
            }

        }
        return status;
    }

    /**
     * This method takes a resource and returns the publication status for that resource.
     * @param request the request which holds the replication entry map
     * @param resource the dam object
     */
    private PublicationStatus getPublicationStatus(HttpServletRequest request, Resource resource, I18n i18n) {
        // Prefers the portal replication properties on jcr:content. It falls back to
        // getOtherPublicationStatus when jcr:content is missing, when dam:portalReplicationAction
        // is absent, when the portal date is older than cq:lastReplicated, or when the portal
        // action ended in an error. An action value matching none of the cases returns an empty
        // status with no action.
        PublicationStatus status = new PublicationStatus();

        Resource contentResource = resource.getChild("jcr:content");
        if (contentResource != null) {
            ValueMap properties = contentResource.adaptTo(ValueMap.class);
            if (!properties.containsKey(REPLICATION_ACTION_STATUS_PROP)) {
                return getOtherPublicationStatus(request,resource, i18n);
            }
            // The portal data wins when it has no date, or when both dates exist and the portal
            // date is the same or newer; for example a portal date of 10:05 against
            // cq:lastReplicated 10:00 uses the portal values. A portal date without any
            // cq:lastReplicated falls back.
            if (!properties.containsKey(REPLICATION_LAST_PUBLISHED) ||
                    (properties.get(ReplicationStatus.NODE_PROPERTY_LAST_REPLICATED,Calendar.class) != null &&
                    properties.get(REPLICATION_LAST_PUBLISHED,
                            java.util.Calendar.class).compareTo(properties.get(ReplicationStatus.NODE_PROPERTY_LAST_REPLICATED,Calendar.class)) >= 0)) {
                // jcr content node contains portal specific pending property
                String integrationAction = properties.get(REPLICATION_ACTION_STATUS_PROP, String.class);
                Calendar integrationActionDate = properties.get(REPLICATION_LAST_PUBLISHED, java.util.Calendar.class);

                // The queued values only set the pending flag and text; no replication date is
                // recorded for them.
                if ("ActivateQueued".equals(integrationAction)) {
                    // publication pending
                    status.setPending(true);
                    status.setPendingStatus(i18n.get("Publication Pending."));
                    status.setAction("PUBLISH");
                }

                if ("DeactivateQueued".equals(integrationAction)) {
                    // un-publication pending
                    status.setPending(true);
                    status.setPendingStatus(i18n.get("Un-publication Pending."));
                    status.setAction("UNPUBLISH");
                }

                if (ReplicationActionType.ACTIVATE.getName().equals(integrationAction)) {
                    status.setAction("PUBLISH");
                    if (integrationActionDate != null) {
                        status.setLastReplicationDate(integrationActionDate.getTime());
                    }
                }

                if (ReplicationActionType.DEACTIVATE.getName().equals(integrationAction)) {
                    status.setAction("UNPUBLISH");
                    if (integrationActionDate != null) {
                        status.setLastReplicationDate(integrationActionDate.getTime());
                    }
                }

                // The error states defer to the queue, schedule and repository data.
                if ("ActivateErrored".equals(integrationAction) ||
                        "DeactivateErrored".equals(integrationAction)) {
                    return getOtherPublicationStatus(request, resource,i18n);
                }
            } else {
                return getOtherPublicationStatus(request, resource,i18n);
            }
        } else {
            return getOtherPublicationStatus(request,resource, i18n);
        }

        return status;
    }



    private PublicationStatus getPublicationStatus(HttpServletRequest request, I18n i18n) {
        // Uses the request's own resource, which for this card is the fragment being rendered.
        final Resource resourceAttr = ((SlingHttpServletRequest) request).getResource();
        return getPublicationStatus(request,resourceAttr, i18n);
    }

    /**
     * Turns the highest queue position into a one-based position for getStatus: a highest position
     * of 3 gives "#4 in the queue", and an empty queue leaves maxPosition at -1, so the position
     * is 0 and the text is "".
     */
    private String getPublicationPendingStatus(ReplicationStatus replicationStatus, I18n i18n) {
        if (replicationStatus == null) {
            return "";
        }

        String action = "";
        int maxPosition = -1;
        for (ReplicationQueue.Entry queueEntry : replicationStatus.getPending()) {
            if (queueEntry.getQueuePosition() > maxPosition) {
                maxPosition = queueEntry.getQueuePosition();
                action = queueEntry.getAction().getType().getName();
            }
        }

        int position = maxPosition + 1;
        return getStatus(position, action, i18n);

    }

    /**
     * Fetches the replication status from the entry map stored on the request.
     */
    private String getPublicationPendingStatus(HttpServletRequest request, Resource resource,I18n i18n)
    {
        String action = "";
        int maxPosition = -1;
        String path = resource.getPath();
        Map<String, Object> entryMap = (Map<String, Object>)request.getAttribute("buildEntryMap");
        if(entryMap != null && entryMap.containsKey(path)) {
            Pair<String,Integer> pair = (Pair<String,Integer>)entryMap.get(path);
            action = pair.getKey();
            maxPosition = pair.getValue();

        }

        int position = maxPosition + 1;
        return getStatus(position, action, i18n);
    }

    /**
     * Position 0 or less means nothing is pending. Only the activate action name gives the
     * publication text; any other action, including "", gives the un-publication text.
     */
    private String getStatus(int position, String action, I18n i18n) {

        String status = "";
        if (position > 0) {
            if (ReplicationActionType.ACTIVATE.getName().equals(action)) {
                status = i18n.get("Publication Pending. #{0} in the queue.", "0 is the position in the queue", position);
            }
            else {
                status = i18n.get("Un-publication Pending. #{0} in the queue.", "0 is the position in the queue", position);
            }
        }

        return status;
    }

    /**
     * Builds "On Time: X" and "Off Time: Y" from the onTime and offTime properties, joined by a
     * newline only when both exist; a missing value drops its line, and null properties give "".
     */
    private String getOnOffTimeStatus(ValueMap properties, I18n i18n, Locale locale) {
        if (properties == null) {
            return "";
        }

        java.util.Calendar onTime = properties.get("onTime", java.util.Calendar.class);
        java.util.Calendar offTime = properties.get("offTime", java.util.Calendar.class);

        String status = "";
        if (onTime != null) {
            status += i18n.get("On Time") + ": ";
            status += formatTime(locale, onTime.getTimeInMillis());
        }
        if (offTime != null) {
            status += (status.length() > 0 ? "\n" : "");
            status += i18n.get("Off Time") + ": ";
            status += formatTime(locale, offTime.getTimeInMillis());
        }

        return status;
    }

    /**
     * Uses MEDIUM style of the passed locale in the JVM default zone.
     */
    private String formatTime(Locale locale, Long time) {
        // The formatter carries the caller's locale, while the time zone is the server's, so users
        // in other zones see server-local times.
        DateTimeFormatter formatter = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM).withLocale(locale);
        return ZonedDateTime.ofInstant(new Date(time).toInstant(), ZoneId.systemDefault()).format(formatter);
    }


    /**
     * Writes one block per scheduled workflow, separated by a blank line. Each block gives the
     * kind of pending action, for activations the version label found for this path in the
     * workflow's "versions" JSON, then "Scheduled:" with the absoluteTime in milliseconds (if
     * present) and the initiator's formatted name in parentheses.
     */
    private String getScheduledStatus(List<Workflow> workflows, I18n i18n, Resource resource, HttpServletRequest request) {
        SlingHttpServletRequest slingRequest = (SlingHttpServletRequest) request;
        String resourcePath = resource.getPath();
        StringBuilder builder = new StringBuilder();
        int index = 0;
        for (Workflow workflow : workflows) {
            if (index > 0) {
                builder.append("\n\n");
            }

            if (isScheduledActivationWorkflow(workflow)) {
                builder.append(i18n.get("Publication Pending")).append("\n");
                try {
                    String versionsStr = workflow.getWorkflowData().getMetaDataMap().get("versions", String.class);
                    if(versionsStr != null) {
                        // JSONObject.get throws JSONException when this path is not a key, so the
                        // version line is then left out; invalid JSON is skipped the same way.
                        String versionComment = new JSONObject(versionsStr).get(resourcePath).toString();
                        if(StringUtils.isNotEmpty(versionComment)) {
                            builder.append(i18n.get("Version")).append(": ").append(versionComment).append("\n");
                        }
                    }
                }
                catch (JSONException e) {}
            }
            else {
                builder.append(i18n.get("Un-publication Pending")).append("\n");
            }
            builder.append(i18n.get("Scheduled")).append(": ");

            Long startTime = workflow.getWorkflowData().getMetaDataMap()
                    .get("absoluteTime", Long.class);
            if (startTime != null) {
                builder.append(formatTime(slingRequest.getLocale(), startTime));
            }
            builder.append(" (")
                    .append(AuthorizableUtil.getFormattedName(slingRequest.getResourceResolver(), workflow.getInitiator()))
                    .append(")");

            index++;
        }

        return builder.toString();
    }

    /**
     * Keeps only scheduled activation or deactivation workflows from
     * workflowStatus.getWorkflows(false) and sorts them by start time, oldest first; a null status
     * gives an empty list.
     */
    private List<Workflow> getScheduledWorkflows(WorkflowStatus workflowStatus) {
        List<Workflow> workflows = new LinkedList<Workflow>();
        if (workflowStatus != null) {
            for (Workflow workflow : workflowStatus.getWorkflows(false)) {
                // only keep scheduled activation and deactivation workflows
                if (isScheduledActivationWorkflow(workflow) || isScheduledDeactivationWorkflow(workflow)) {
                    workflows.add(workflow);
                }
            }
        }

        // Sorting by TimeStarted
        Collections.sort(workflows, new Comparator<Workflow>() {
      public int compare(Workflow w1, Workflow w2) {
          return w1.getTimeStarted().compareTo(w2.getTimeStarted());
      }});
      return workflows;
    }

    private boolean isScheduledActivationWorkflow(Workflow workflow) {
        if (workflow != null) {
            // Recognises the scheduled activation models by their exact model ids, both the /etc
            // and the /var locations and the tree variant; any other model, or a null workflow, is
            // not an activation.
            if (workflow.getWorkflowModel().getId().equals("/etc/workflow/models/scheduled_activation/jcr:content/model") ||
                    workflow.getWorkflowModel().getId().equals("/var/workflow/models/scheduled_activation") ||
                    workflow.getWorkflowModel().getId().equals("/var/workflow/models/scheduled_tree_activation")) {

                return true;
            }
        }

        return false;
    }

  private boolean isScheduledDeactivationWorkflow(Workflow workflow) {
        if (workflow != null) {
            // Same exact-id test for the scheduled deactivation models.
            if (workflow.getWorkflowModel().getId().equals("/etc/workflow/models/scheduled_deactivation/jcr:content/model") ||
                    workflow.getWorkflowModel().getId().equals("/var/workflow/models/scheduled_deactivation")) {

                return true;
            }
        }

        return false;
    }


  /**
   * Builds the card's view-settings JSON. The view name comes from the user's dam.viewsettings
   * preference, with "large" used when there is none or when showInsight is on the request.
   * Properties are then copied from the matching view configuration; when no configuration exists,
   * a fixed default (card width 242, no insight, empty date format, ten properties) is used
   * instead. A JSONException stops filling and returns the object as far as it got.
   */
  private  JSONObject getViewSettings(SlingScriptHelper sling) {
    JSONObject preference = null;
    ResourceResolver resourceResolver = sling.getRequest().getResourceResolver();

    Authorizable auth = resourceResolver.adaptTo(Authorizable.class);
    UserPropertiesManager upMgr = sling.getRequest().getResourceResolver().adaptTo(UserPropertiesManager.class);
    Resource preferencesResource = null;
      ValueMap valueMap = null;
      try {
      // A RepositoryException while reading the user's properties leaves no preferences, which
      // leads to the default view name.
      UserProperties userProperties = upMgr.getUserProperties(auth.getID(), "");
      if (userProperties != null) {
        preferencesResource = userProperties.getResource("preferences");
      }
    } catch (RepositoryException e) {
      }

      if (preferencesResource != null) {
      valueMap = preferencesResource.getValueMap();
    }

    String viewName = null;
      if(valueMap != null) {
      viewName = (String)valueMap.get(VIEW_SETTINGS_PREFERENCE_NAME);
    }
      if(sling.getRequest().getAttribute("showInsight") !=null || viewName == null){
      viewName = DEFAULT_VIEW_SETTING_NAME;
    }

    try {
        ValueMap viewConfigVM = getViewConfigValueMap(viewName,sling);

        if(viewConfigVM == null){
            preference = new JSONObject();
            preference.put(VIEW_SETTINGS_PN_NAME,DEFAULT_VIEW_SETTING_NAME);
            preference.put(VIEW_SETTINGS_PN_CARD_WIDTH,242L);
            preference.put(VIEW_SETTINGS_PN_INSIGHT,false);
            preference.put(VIEW_SETTINGS_PN_DATE_FORMAT,"");

            String[] props = new String[]{VIEW_PN_LAST_MODIFICATION,VIEW_PN_IS_MERGED_PRINT_TEMPLATE,VIEW_PN_CHECKED_OUT_BY,VIEW_PN_PUBLISHED_DATE,VIEW_PN_STATUS,VIEW_PN_IS_ASSETEXPIRED,VIEW_PN_SIZE,VIEW_PN_COMMENTS_COUNT,VIEW_PN_RESOLUTION,VIEW_PN_AVERAGE_RATING};
            preference.put(VIEW_SETTINGS_PN_PROPS,new JSONArray(props));

        } else {
            preference = new JSONObject();
            preference.put(VIEW_SETTINGS_PN_NAME,viewName);
            preference.put(VIEW_SETTINGS_PN_CARD_WIDTH,viewConfigVM.get(VIEW_SETTINGS_PN_CARD_WIDTH));
            preference.put(VIEW_SETTINGS_PN_INSIGHT,viewConfigVM.get(VIEW_SETTINGS_PN_INSIGHT));
            preference.put(VIEW_SETTINGS_PN_DATE_FORMAT,viewConfigVM.get(VIEW_SETTINGS_PN_DATE_FORMAT,""));

            String[] props = (String[])viewConfigVM.get(VIEW_SETTINGS_PN_PROPS,String[].class);
            preference.put(VIEW_SETTINGS_PN_PROPS,new JSONArray(props));
      }

    } catch (JSONException e) {
      // do nothing
      }

      return preference;
    }


    /**
     * This method returns the view config resource for the given view name.
     *
     * @param viewName name of the view for which the resource has to be fetched
     * @return view config resource
     */
    private Resource getViewConfigResource(String viewName,SlingScriptHelper sling) {
        // Resolves the view configuration through ConfigurationResourceResolver starting at the
        // tenant's assets root; it returns null when that service is unavailable or nothing is
        // configured for the view name.
        Resource viewConfigRes = null;

        // retrieve configuration resource resolver
        ConfigurationResourceResolver configResourceResolver =
                sling.getService(ConfigurationResourceResolver.class);
        // if configResourceResolver is not avilable return null

        if (configResourceResolver != null) {
            //get tenantRoot resource
            Resource tenantRoot = sling.getRequest().getResourceResolver().getResource(DamUtil.getTenantAssetsRoot(sling.getRequest().getResourceResolver()));
            viewConfigRes = configResourceResolver.getResource(tenantRoot, VIEW_SETTINGS_CONFIG_BUCKET, VIEW_SETTINGS_CONFIG_PATH + "/" + viewName);

        }

        return viewConfigRes;
    }


    /**
     * Returns the configuration properties of the view, or null when getViewConfigResource found
     * no resource, which tells getViewSettings to use its defaults.
     */
    private ValueMap getViewConfigValueMap(String viewName, SlingScriptHelper sling) {

      ValueMap vm = null;
      Resource viewConfigRes = getViewConfigResource(viewName, sling);
      if(viewConfigRes != null){
          vm = viewConfigRes.getValueMap();
      }
    return vm;
  }


    /**
     * Copies the JSON array into a list of strings; a null array gives an empty list, and on a
     * JSONException the entries read so far are returned.
     */
    private List<String> getViewSettingProperties(JSONArray properties){
        List<String> prop = new ArrayList<String>();
        int len ;
        if(properties != null) {
            try {
                len = properties.length();
                for(int i=0; i<len;i++) {
                    String property = properties.getString(i);
                    prop.add(property);
                }
            } catch(JSONException je) {
                return prop;
            }

        }
        return prop;
    }

    /**
     * A resource counts as a content fragment only when jcr:content has contentFragment=true and
     * the fragment editor resource under /libs resolves for this user. A true flag without that
     * editor is reported as false.
     */
    private boolean isContentFragment(Resource resource) {

        boolean isContentFragment = false;
        Resource contentResource = resource.getChild("jcr:content");
        if (contentResource != null) {
            isContentFragment = contentResource.adaptTo(ValueMap.class).get("contentFragment", false);
        }

        if (!isContentFragment) {  // do not need to check editor availability
            return false;
        }

        //check if extension's editor is enabled
        if (resource.getResourceResolver().getResource("/libs/dam/cfm/admin/content/fragment-editor") == null) {
            return false;
        }


        return true;
    }

    private boolean isLiveCopy(Resource resource) {
        LiveRelationshipManager relationshipManager = resource.getResourceResolver().adaptTo(LiveRelationshipManager.class);
        // Asks the live-relationship manager whether the resource takes part in a live-copy
        // relationship; _jspService stores the result for the card's msm attribute.
        return relationshipManager.hasLiveRelationship(resource);
    }


    /**
     * The shorter overloads fill the missing flags and delegate. Up to the ten-argument form
     * canDownload is true and canEditFragment is false; the twelve-argument form passes
     * canEditFragment true. Stock, launch and live-copy-for-fragment flags default to false
     * throughout.
     */
    private List<String> getAssetActionRels(boolean canRead, boolean canWrite, boolean canAddChildNodes, boolean canEdit, boolean canAnnotate, boolean isExpiredAdmin,boolean isAssetExpired, boolean isSubAssetExpired) {
       return getAssetActionRels(canRead, canWrite, canAddChildNodes, canEdit, canAnnotate,  isExpiredAdmin,  isAssetExpired,  isSubAssetExpired, false, false, false, true, false);
    }


    private List<String> getAssetActionRels(boolean canRead, boolean canWrite, boolean canAddChildNodes, boolean canEdit, boolean canAnnotate, boolean isExpiredAdmin,boolean isAssetExpired, boolean isSubAssetExpired, boolean isContentFragment) {
       return getAssetActionRels(canRead, canWrite, canAddChildNodes, canEdit, canAnnotate,  isExpiredAdmin,  isAssetExpired,  isSubAssetExpired,  isContentFragment,false, false, true, false);
    }


    private List<String> getAssetActionRels(boolean canRead, boolean canWrite, boolean canAddChildNodes, boolean canEdit, boolean canAnnotate, boolean isExpiredAdmin,boolean isAssetExpired, boolean isSubAssetExpired, boolean isContentFragment, boolean isArchive) {
      return getAssetActionRels(canRead, canWrite, canAddChildNodes, canEdit, canAnnotate,  isExpiredAdmin,  isAssetExpired,  isSubAssetExpired,  isContentFragment,  isArchive,false, true, false);
    }



    private List<String> getAssetActionRels(boolean canRead, boolean canWrite, boolean canAddChildNodes, boolean canEdit, boolean canAnnotate, boolean isExpiredAdmin,boolean isAssetExpired, boolean isSubAssetExpired, boolean isContentFragment, boolean isArchive, boolean canCreateSnippet, boolean canDownload) {
        return getAssetActionRels(canRead, canWrite, canAddChildNodes, canEdit, canAnnotate,  isExpiredAdmin,  isAssetExpired,  isSubAssetExpired,  isContentFragment,  isArchive,  canCreateSnippet,  canDownload, true);
    }

    private List<String> getAssetActionRels(boolean canRead, boolean canWrite, boolean canAddChildNodes, boolean canEdit, boolean canAnnotate, boolean isExpiredAdmin,boolean isAssetExpired, boolean isSubAssetExpired, boolean isContentFragment, boolean isArchive, boolean canCreateSnippet, boolean canDownload, boolean canEditFragment) {
        return getAssetActionRels(canRead, canWrite, canAddChildNodes, canEdit, canAnnotate,  isExpiredAdmin,  isAssetExpired,  isSubAssetExpired,  isContentFragment,  isArchive,  canCreateSnippet,  canDownload, canEditFragment, false, false,false);
    }

    private List<String> getAssetActionRels(boolean canRead, boolean canWrite, boolean canAddChildNodes, boolean canEdit, boolean canAnnotate, boolean isExpiredAdmin,boolean isAssetExpired, boolean isSubAssetExpired, boolean isContentFragment, boolean isArchive, boolean canCreateSnippet, boolean canDownload, boolean canEditFragment, boolean isStockAsset, boolean isStockAssetLicensed, boolean isStockAccessible) {
        return getAssetActionRels(canRead, canWrite, canAddChildNodes, canEdit, canAnnotate,  isExpiredAdmin,  isAssetExpired,  isSubAssetExpired,  isContentFragment,  isArchive,  canCreateSnippet,  canDownload, canEditFragment, isStockAsset,  isStockAssetLicensed, isStockAccessible,false);
    }

    private List<String> getAssetActionRels(boolean canRead, boolean canWrite, boolean canAddChildNodes, boolean canEdit, boolean canAnnotate, boolean isExpiredAdmin,boolean isAssetExpired, boolean isSubAssetExpired, boolean isContentFragment, boolean isArchive, boolean canCreateSnippet, boolean canDownload, boolean canEditFragment, boolean isStockAsset, boolean isStockAssetLicensed, boolean isStockAccessible, boolean isLaunchEnabled) {
        return getAssetActionRels(canRead, canWrite, canAddChildNodes, canEdit, canAnnotate,  isExpiredAdmin,  isAssetExpired,  isSubAssetExpired,  isContentFragment,  isArchive,  canCreateSnippet,  canDownload, canEditFragment, isStockAsset,  isStockAssetLicensed, isStockAccessible,isLaunchEnabled,false);
    }
    /**
     * Builds the asset-level action ids that _jspService appends to the node-level list. Read
     * rights unlock properties, collection and desktop actions. Write rights unlock open, version,
     * reprocess and the live-copy/relate actions, which content fragments replace with live copy
     * and launch only when allowed. Editing, download and extract depend on the editor, expiry and
     * archive flags, and the Stock actions on access and licensing.
     */
    private List<String> getAssetActionRels(boolean canRead, boolean canWrite, boolean canAddChildNodes, boolean canEdit, boolean canAnnotate, boolean isExpiredAdmin,boolean isAssetExpired, boolean isSubAssetExpired, boolean isContentFragment, boolean isArchive, boolean canCreateSnippet, boolean canDownload, boolean canEditFragment, boolean isStockAsset, boolean isStockAssetLicensed, boolean isStockAccessible, boolean isLaunchEnabled, boolean canCreateLiveCopyCf) {
        List<String> actionRels = new ArrayList<String>();

        //create workflow action is always enabled
        actionRels.add("cq-damadmin-admin-actions-createworkflow");

        // Only editable fragments get the fragment editor; with launches enabled, the launch
        // action can be added here and again in the write branch.
        if (isContentFragment && canEditFragment) {
            actionRels.add("aem-assets-admin-actions-edit-fragment-activator");
            if(isLaunchEnabled) {
                actionRels.add("cq-damadmin-admin-actions-createlaunch");
            }
        }


        // Content fragments get their own properties activator instead of the generic one.
        if (canRead) {
            if (!isContentFragment) {
                actionRels.add("foundation-damadmin-properties-activator");
            } else {
                actionRels.add("foundation-damadmin-fragmentprops-activator");
            }


            actionRels.add("cq-damadmin-admin-actions-add-to-collection-activator");
            actionRels.add("cq-damadmin-admin-actions-desktop-activator");
            actionRels.add("cq-damadmin-admin-actions-opendesktop");
            actionRels.add("cq-damadmin-admin-actions-editdesktop");
            actionRels.add("cq-damadmin-admin-actions-revealdesktop");

            actionRels.add("aem-assets-admin-actions-moderatetags-activator");
        }

        if (canWrite) {
            actionRels.add("cq-damadmin-admin-actions-open-activator");

          //Shoppable
          actionRels.add("aem-assets-admin-actions-shoppableedit-activator");

          //create version action is enabled if user has write access.
            actionRels.add("cq-damadmin-admin-actions-createversion");

            actionRels.add("dam-asset-reprocessassets-action-activator");
            if (!isContentFragment) {
                actionRels.add("cq-damadmin-admin-actions-createlivecopy");
                actionRels.add("cq-siteadmin-admin-actions-relate-activator");
                actionRels.add("cq-siteadmin-admin-actions-unrelate-activator");
            } else {
                if (canCreateLiveCopyCf) {
                    //add livecopy support for content fragments
                    actionRels.add("cq-damadmin-admin-actions-createlivecopy");
                }
                if(isLaunchEnabled) {
                    actionRels.add("cq-damadmin-admin-actions-createlaunch");
                }
            }
        }

        // Together with canWrite this can add the open activator twice; the duplicates only repeat
        // an id in the joined string.
        if (canAddChildNodes) {
            actionRels.add("cq-damadmin-admin-actions-open-activator");
            actionRels.add("icon-note");
        }

        // Content fragments enter even without canEdit. An expired asset enters only for admins,
        // and this gate ignores sub-asset expiry. The generic edit activator is skipped when the
        // fragment editor was already added above; _jspService passes canEditFragment false, so
        // fragment cards get the generic one.
        if (( canEdit || isContentFragment) && (isExpiredAdmin || !isAssetExpired)) {
          if(!isContentFragment || !canEditFragment) {
              //The fragment edit action is already added for editable content fragments, without duplicating editing option.
              actionRels.add("aem-assets-admin-actions-edit-activator");
          }
            actionRels.add("dam-assetedit-action-select");
        }


        if(canAnnotate) {
            actionRels.add("aem-assets-admin-actions-annotate-activator");
            actionRels.add("cq-project-admin-actions-annotate-activator");
        }

        // Read as isExpiredAdmin || (!isAssetExpired && !isSubAssetExpired), because && binds
        // tighter than ||.
        if (isExpiredAdmin || !isAssetExpired && !isSubAssetExpired) {
            // only users with download rights can download

            if(canDownload) {
                if (!isContentFragment) {
                    actionRels.add("cq-damadmin-admin-actions-download-activator");
                } else {
                    actionRels.add("cq-damadmin-admin-actions-downloadcf-activator");
                }
            }

        }

        if (isArchive) {
            actionRels.add("cq-damadmin-admin-actions-extract-activator");
        }

        if (canWrite && canCreateSnippet) {
            actionRels.add("cq-damadmin-admin-actions-createsnippet-activator");
        }


      // Stock actions appear only when the Stock service is reachable and the asset came from
      // Stock; licensed assets get "license again" instead of "license".
      if(isStockAccessible && isStockAsset ) {
        actionRels.add("cq-damadmin-admin-actions-stock-viewsimilar-activator");
        actionRels.add("cq-damadmin-admin-actions-stock-viewexternal-activator");
        if(!isStockAssetLicensed) {
          actionRels.add("cq-damadmin-admin-actions-stock-license-activator");
        }else {
          actionRels.add("cq-damadmin-admin-actions-stock-licenseagain-activator");
        }
      }

        return actionRels;
    }


    private boolean isArchive(Resource assetResource) {

        // Reads dc:format from the given resource's properties; _jspService passes the metadata
        // resource. Only an exact "application/zip" counts as an archive.
        String format =  ResourceUtil.getValueMap(assetResource).get("dc:format","");

        if(format.equals("application/zip")) {
            return true;
        }

        return false;
    }

    // Editable print asset is an InDesign template asset
    private boolean isEditablePrintAsset(Node asset) {
      // Any failure in the template check is logged and reported as not editable.
      try {
          return  isIdsTemplateAsset(asset);
      } catch(Exception ex) {
          log("Exception occurred while checking whether the asset is editable print asset " + ex.getMessage());
          return false;
      }
    }

    // InDesign template asset has a dam:templateType other than catalog
    private boolean isIdsTemplateAsset(Node asset) {
        // True when jcr:content/metadata has a dam:templateType other than "catalog"; a missing
        // metadata node throws, which is logged and treated as false.
        try {
            Node metadataNode = asset.getNode("jcr:content/metadata");
            if(metadataNode.hasProperty("dam:templateType") &&
                    !"catalog".equals(metadataNode.getProperty("dam:templateType").getString())){
                return true;
            }
          } catch (Exception e) {
            log("Exception occurred while getting indesign template asset type" + e.getMessage());
            return false;
          }

        return false;
    }


    private boolean isRemoteAsset(Asset asset, String remoteAssetRoot) {
        Resource resource = asset.adaptTo(Resource.class);
        // A plain string prefix test of the asset path against remoteAssetRoot.
        if(resource.getPath().startsWith(remoteAssetRoot)) {
            return true;
        }
        return false;
    }

    private String getTemplateType(Asset templateAsset) {
        try {
            // Returns the raw dam:templateType; when the metadata node or property is missing, the
            // failure is logged and "INDESIGN" is returned, which _jspService uppercases for
            // display.
            Node node = templateAsset.adaptTo(Node.class);
            Node metadata = node.getNode("jcr:content/metadata");
            return metadata.getProperty("dam:templateType").getString();
        }
        catch (Exception e) {
            log("Exception occurred while checking whether the asset indesign template asset " + e.getMessage());
            return "INDESIGN";
        }
    }


    boolean isCatalogPage(Resource contentFragment){
        // True only when jcr:content has a boolean idsprint-master that is true; a missing content
        // node or any repository error gives false.
        Resource contentResource = contentFragment.getChild("jcr:content");
        if (contentResource != null) {
            Node node = contentResource.adaptTo(Node.class);

            try {
                if(node != null && node.hasProperty("idsprint-master") && node.getProperty("idsprint-master").getBoolean()){
                    return true;
                }

            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Case-insensitive membership test, so "IMAGE/JPEG" matches "image/jpeg"; a null key matches
     * nothing because equalsIgnoreCase(null) is false.
     */
    private boolean contains(String[] array, String key) {
        for (String wanted : array) {
            if (wanted.equalsIgnoreCase(key)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Locking counts as enabled only when the lock action overlay resource resolves for this user
     * and its disabled property is not true.
     */
    private boolean isLockingEnabled(ResourceResolver resourceResolver) {
        Resource lockRes = resourceResolver.getResource("/mnt/overlay/wcm/core/content/damadmin/actions/lock");
        if (lockRes != null) {
            if (lockRes.getValueMap().get("disabled", false)) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Returns true when someone other than the current user holds a lock on the node or, failing
     * that, on its jcr:content child. A null node and any repository failure also return true, so
     * the card then treats the asset as locked. Example: a lock held by user A yields false for A
     * and true for everyone else.
     */
    private boolean isLocked(ResourceResolver resourceResolver, Node node)
    {
        boolean locked = false;
        String lockOwner = "";
        try{
            Session session = resourceResolver.adaptTo(Session.class);
            LockManager lockMgr =  session.getWorkspace().getLockManager();
            if(node == null){
                return true;
            }
            // lock can exist on the node or content node
            if(node.isLocked()){
                locked = true;
                lockOwner = lockMgr.getLock(node.getPath()).getLockOwner();
            }else if(node.hasNode("jcr:content")){
                // check the content node for a lock
                Node jcrContent = node.getNode("jcr:content");
                if(jcrContent.isLocked()){
                    locked = true;
                    lockOwner = lockMgr.getLock(jcrContent.getPath()).getLockOwner();
                }
            }
            // A lock held by the current user does not block editing, so the result is flipped
            // when the owner id matches.
            if(locked){
                // check if the current user has the lock
                Authorizable auth = resourceResolver.adaptTo(User.class);
                locked = !auth.getID().equals(lockOwner);
            }
        }catch(Exception e){
            log("Exception occurred while checking whether the node is locked: " + e.getMessage());
            return true;
        }
        return locked;
    }


    /**
     * A sub-asset is any resource whose parent is named "subassets"; a null resource is not one.
     */
    private boolean isSubAsset(Resource assetResource) {
      if(assetResource == null){
        return false;
      }
      Resource subassetsResource = ResourceUtil.getParent(assetResource);
      String subassetsResourceName= ResourceUtil.getName(subassetsResource);
      return "subassets".equals(subassetsResourceName);
    }


    /**
     * The effective time is the earlier of jcr:created and jcr:content/jcr:lastModified, because
     * lastModified is replaced by the creation time unless it lies before it. The node is new when
     * that time falls within the last day; any failure, such as a missing jcr:created, gives
     * false.
     */
    private boolean isNew(Node node) {
        Calendar jcrCreated = null;
        Calendar lastModified = null;
        try {
            jcrCreated = node.getProperty("jcr:created").getDate();
            if(node.hasProperty("jcr:content/jcr:lastModified")) {
                lastModified = node.getProperty("jcr:content/jcr:lastModified").getDate();
            }
            Calendar someDaysAgo = Calendar.getInstance();
            someDaysAgo.add(Calendar.DATE, -1);
            if(jcrCreated != null && (lastModified == null || !lastModified.before(jcrCreated))) {
                lastModified = jcrCreated;
            }
            if(lastModified != null && someDaysAgo.before(lastModified)) {
                return true;
            }
        } catch (Exception e) {
            log("Exception occurred while checking whether the node is new " + e.getMessage());
            return false;
        }
        return false;
    }

    /**
     * Same effective-time rule as isNew with a two-minute window: a node created 90 seconds ago
     * and never modified counts as recent.
     */
    private boolean isRecent(Node node) {
        Calendar jcrCreated = null;
        Calendar lastModified = null;
        try {
            jcrCreated = node.getProperty("jcr:created").getDate();
            if(node.hasProperty("jcr:content/jcr:lastModified")) {
                lastModified = node.getProperty("jcr:content/jcr:lastModified").getDate();
            }
            Calendar someMinsAgo = Calendar.getInstance();
            someMinsAgo.add(Calendar.MINUTE, -2);
            if(jcrCreated != null && (lastModified == null || !lastModified.before(jcrCreated))) {
                    lastModified = jcrCreated;
            }
            if(lastModified != null && someMinsAgo.before(lastModified)) {
                return true;
            }
        } catch(Exception e){
            log("Exception occurred while checking whether the node is recent " + e.getMessage());
            return false;
        }
        return false;
    }

    /**
     * If the node was not copied after creation, the effective time is the later of jcr:created
     * and jcr:lastModified; if dam:copiedAt is after creation, the copy time is used. The node
     * counts as recently created when that time falls within the last ten seconds, and any failure
     * gives false.
     */
    private boolean isRecentCreated(Node node) {
        Calendar jcrCreated = null;
        Calendar lastModified = null;
    Calendar copiedAt = null;
        try {
            jcrCreated = node.getProperty("jcr:created").getDate();
            if(node.hasProperty("jcr:content/jcr:lastModified")) {
                lastModified = node.getProperty("jcr:content/jcr:lastModified").getDate();
      }
      if(node.hasProperty("jcr:content/dam:copiedAt")) {
                copiedAt = node.getProperty("jcr:content/dam:copiedAt").getDate();
      }
            Calendar someSecs = Calendar.getInstance();
            someSecs.add(Calendar.SECOND, -10);
      if(jcrCreated != null && (copiedAt == null || !copiedAt.after(jcrCreated))) {
                if(lastModified == null || !lastModified.after(jcrCreated)) {
                    lastModified = jcrCreated;
                }
      }else{
        lastModified = copiedAt;
      }
            if(lastModified != null && someSecs.before(lastModified)) {
                return true;
            }
        } catch(Exception e){
            log("Exception occurred while checking whether the node is recent " + e.getMessage());
            return false;
        }
        return false;
    }


    /**
     * True for assets whose jcr:content/dam:s7damType contains "video" in any case, for example
     * "VideoAVS"; non-assets give false.
     */
    private boolean isEncoded(Resource assetResource) {
        Asset asset = assetResource.adaptTo(Asset.class);
        if(asset != null) {
            Resource contentResource = assetResource.getChild("jcr:content");
            ValueMap properties = contentResource.adaptTo(ValueMap.class);
            String s7ID = properties.get("dam:s7damType","");
            // an encoded video has a Video s7 dam type
            if(s7ID.toLowerCase().contains("Video".toLowerCase()))
                return true;
        }
        return false;
    }

    /**
     * Unlike isEncoded, this needs dam:s7damType to equal "Asset" exactly, case included.
     */
    private boolean isAsset(Resource assetResource) {
            Asset asset = assetResource.adaptTo(Asset.class);
            if(asset != null) {
                Resource contentResource = assetResource.getChild("jcr:content");
                ValueMap properties = contentResource.adaptTo(ValueMap.class);
                String s7ID = properties.get("dam:s7damType","");
                if(s7ID.equals("Asset"))
                    return true;
            }
        return false;
    }


    /**
     * True as soon as one rendition other than "original" and "cqdam.pyramid.tiff" exists;
     * renditions with null names are skipped.
     */
    private boolean hasRendition(Resource assetResource) {

        Asset asset = assetResource.adaptTo(Asset.class);
        if(asset != null) {
            List<Rendition> rendList = asset.getRenditions();
            for (Rendition rend : rendList) {
              if(rend != null) {
                String renditionName = rend.getName();
                if(renditionName == null || renditionName.equals("original") || renditionName.equals("cqdam.pyramid.tiff"))
                  continue;
                else
                  return true;
              }
                   }
        }
        return false;
    }


    /**
     * Reads dam:isSnippetTemplate from jcr:content and defaults to false when the content child is
     * missing.
     */
    private boolean isSnippetTemplate(Resource resource) {
        boolean isSnippetTemplate = false;

        Resource contentResource = resource.getChild("jcr:content");
        if (resource != null && contentResource != null) {
            isSnippetTemplate = ResourceUtil.getValueMap(contentResource).get("dam:isSnippetTemplate",false);
        }

        return isSnippetTemplate;
    }

    /**
     * Reads a metadata value as text, passing the default in text form as the fallback, and parses
     * it as a Long. Text that is not a number, such as "12px", is logged as a warning and the
     * default is returned; any other error is logged and also gives the default. _jspService nests
     * two calls so tiff:ImageWidth falls back to exif:PixelXDimension, then to 0.
     */
    private Long getLongProperty(String path, Node metadata, String propName, Long defaultValue, Logger log) {
    Long longValue = defaultValue;
    String str = "";
    try {
        str = DamUtil.getValue(metadata, propName, defaultValue+"");
        longValue = Long.valueOf(str);
    } catch (NumberFormatException e) {
        log.warn("Invalid value [{}] specified for a metadata property [{}] of asset [{}]: {}", str, propName, path, e.getMessage());
    } catch (Exception e) {
        log.error("Error while reading metadata property [{}] of asset [{}]", propName, path, e);
    }
    return longValue;
    }

    private boolean hasThumbnail(Asset asset) {
        Resource resource = asset.adaptTo(Resource.class);
        // Tests for the fragment thumbnail child at THUMBNAIL_PATH, the same location
        // getFragmentThumbnailUrl resolves.
        if(resource.getChild(THUMBNAIL_PATH) != null) {
            return true;
        }
        return false;
    }
    /**
     * Builds a plain-text excerpt of up to roughly canExcerptLength characters from the fragment
     * elements. Each element has its tags stripped, tabs and &nbsp; turned into spaces, space runs
     * collapsed and blank lines removed. Elements are separated by newlines, which finally become
     * "<br/> <hr/>". Past the limit the text is cut back to a word boundary and given "...".
     */
    private String getContentExcerpt(Iterator<ContentElement> it, int canExcerptLength){
        String excerptText = "";
        while (it.hasNext() && excerptText.length() < canExcerptLength) {
            ContentElement ele = it.next();
            if (ele != null) {
                String text = ele.getContent();
                // The tag pattern removes anything from "<" to the next ">", so "<b>Hi</b> there"
                // becomes "Hi there".
                text = text.replaceAll("\\<[^>]*>", "");
                text = text.replaceAll("(&nbsp;|\t)", " ");
                text = text.replaceAll(" +", " ");
                text = text.replaceAll("^ +$", "");
                // Collapses trailing spaces and runs of empty lines into one newline, so "a  \n\n
                // b" becomes "a\n b".
                text = text.replaceAll("( *\\n)+", "\n");
                text = text.trim();
                excerptText += text;
                // Example with limit 10 and text "hello world again": the character at index 10 is
                // "d", not a space, so "hello worl" is cut back to its last space, giving
                // "hello...".
                if (canExcerptLength < excerptText.length()) {
                    char currentChar = excerptText.charAt(canExcerptLength);
                    String subString = excerptText.substring(0, canExcerptLength);
          /* Unless next char is a space, truncate to the previous space, or just
              truncate here if there are no spaces */
                    if (currentChar != ' ') {
                        int aux = subString.lastIndexOf(' ');
                        subString = (aux == -1) ? subString :
                                subString.substring(0, aux);
                    }
                    excerptText = subString + "...";
                } else {
                    // A separator is added only after a non-empty element that has a successor, so
                    // empty elements do not produce empty excerpt lines.
                    if (!StringUtils.isEmpty(text) && it.hasNext()) {
                        excerptText += "\n";
                    }
                }
            }
        }
        return excerptText.replaceAll("\\n","<br/> <hr/>");
    }

    /**
     * Returns the escaped thumbnail path with a "?_ck=" cache-busting value taken from
     * jcr:content/jcr:lastModified, falling back to jcr:created, and -1 when neither exists; with
     * no thumbnail the result is "".
     */
    private String getFragmentThumbnailUrl(Asset asset) {
        String thumbUrl = "";
        Resource resource = asset.adaptTo(Resource.class);

        Resource thumbnail = resource.getChild(THUMBNAIL_PATH);

        if (thumbnail != null) {
            Calendar createdAt = thumbnail.getValueMap().get("jcr:created", Calendar.class);

            Calendar lastModified = createdAt;
            Resource thumbnailPath = thumbnail.getChild("jcr:content");
            if (thumbnailPath != null) {
                // A changed thumbnail gets a new _ck value, so browsers fetch it again instead of
                // reusing a cached copy.
                lastModified = thumbnailPath.getValueMap().get("jcr:lastModified", createdAt);
            }

            long cacheBuster = -1;
            if (lastModified != null) {
                cacheBuster = lastModified.getTimeInMillis();
            }

            thumbUrl = Text.escapePath(thumbnail.getPath()) + "?_ck=" + cacheBuster;
        }

        return thumbUrl;
    }

    private String getFragmentTitle(Resource contentFragment, String defaultTitle) {
        Resource contentResource = contentFragment.getChild("jcr:content");
        // Falls back to defaultTitle when jcr:content has no jcr:title; _jspService passes the UI
        // title.
        String title = (String) contentResource.getValueMap().get("jcr:title", defaultTitle);
        return title;
    }

    /**
     * Reads targetOfferID from jcr:content, returning 0 when it or the content child is missing;
     * _jspService adds the target-delete action only for values above 0.
     */
    private long getTargetOfferID(Resource contentFragment) {
        Resource contentResource = contentFragment.getChild("jcr:content");
        if (contentResource == null) {
            return 0;
        }

        return contentResource.getValueMap().get("targetOfferID", 0L);
    }

    private String getThumbnailUploadPath(Asset asset) {
        Resource assetResource = asset.adaptTo(Resource.class);
        // The escaped upload target is the asset path plus THUMBNAIL_PATH.
        return Text.escapePath(assetResource.getPath() + "/" + THUMBNAIL_PATH);
    }

    private String getLivefyreThumbnailURL(Resource assetResource){

        // Returns the livefyreThumbnail metadata value, or "" when the metadata child or the
        // property is missing.
        String livefyreThumbnailURL = "";
        Resource content = assetResource.getChild("jcr:content/metadata");
        if (content != null){
            ValueMap properties = content.getValueMap();
            if(properties.get(LIVEFYRE_THUMBNAIL,String.class) != null) {
                livefyreThumbnailURL = properties.get(LIVEFYRE_THUMBNAIL, String.class);
            }
        }
        return livefyreThumbnailURL;
    }

  /**
   * This method checks whether a particular resource is published.
   *
   * @return True if the asset is published, False if it is not published
   */
  private boolean isPublished(Resource resource) {

      // A deactivated resource is unpublished whatever the dates say. Otherwise it counts as
      // published when cq:lastReplicated is at or after jcr:lastModified on jcr:content, so a
      // replication at 10:00 after an edit at 09:59 is published and an edit at 10:01 makes it
      // unpublished. Missing dates or content give false.
      boolean isPublished = false;
      Resource contentResource = resource.getChild("jcr:content");
      if(contentResource!=null){
          ValueMap properties = contentResource.getValueMap();

          // First check if the last replication action is a deactivation
          if (ReplicationActionType.DEACTIVATE.getName().equals(properties.get(ReplicationStatus.NODE_PROPERTY_LAST_REPLICATION_ACTION))) {
              return isPublished;  // Resource is Not Published
          }

          Calendar lastReplicated = properties.get(ReplicationStatus.NODE_PROPERTY_LAST_REPLICATED, Calendar.class);
          Calendar lastModified = properties.get("jcr:lastModified", Calendar.class);
          if (lastReplicated!=null && lastModified != null && lastReplicated.compareTo(lastModified) >= 0) {
              isPublished = true;
          }
      }

      return isPublished;
  }

  private static final javax.servlet.jsp.JspFactory _jspxFactory =
          javax.servlet.jsp.JspFactory.getDefaultFactory();

  /**
   * Lists the scripts whose content this page includes; getDependants reports them to the JSP
   * runtime.
   */
  private static java.util.List jspxDependants = new java.util.ArrayList(7);

  static {
    jspxDependants.add("/libs/dam/gui/coral/components/admin/contentrenderer/base/init/assetBase.jsp");
    jspxDependants.add("/libs/dam/gui/coral/components/admin/contentrenderer/base/init/base.jsp");
    jspxDependants.add("/libs/granite/ui/global.jsp");
    jspxDependants.add("/libs/dam/gui/coral/components/admin/contentrenderer/base/base.jsp");
    jspxDependants.add("/libs/dam/gui/coral/components/commons/ui/viewsettings/viewsettings.jsp");
    jspxDependants.add("/libs/dam/gui/coral/components/admin/contentrenderer/base/assetBase.jsp");
    jspxDependants.add("/libs/dam/cfm/admin/components/v2/contentrenderer/cards/contentfragment/../../base/base.jsp");
  }

  /**
   * Pools of tag handler instances, one per tag type used on the page, created in _jspInit and
   * released in _jspDestroy.
   */
  private org.apache.sling.scripting.jsp.jasper.runtime.TagHandlerPool _jspx_tagPool_sling_defineObjects;
  private org.apache.sling.scripting.jsp.jasper.runtime.TagHandlerPool _jspx_tagPool_sling_include;
  private org.apache.sling.scripting.jsp.jasper.runtime.TagHandlerPool _jspx_tagPool_cq_include;

  private javax.el.ExpressionFactory _el_expressionfactory;
  private org.apache.sling.scripting.jsp.jasper.runtime.AnnotationProcessor _jsp_annotationprocessor;

  public Object getDependants() {
    return jspxDependants;
  }

  /**
   * Creates the tag pools and looks up the EL expression factory and annotation processor once per
   * servlet instance, before any request is served.
   */
  public void _jspInit() {
    _jspx_tagPool_sling_defineObjects = org.apache.sling.scripting.jsp.jasper.runtime.TagHandlerPool.getTagHandlerPool(getServletConfig());
    _jspx_tagPool_sling_include = org.apache.sling.scripting.jsp.jasper.runtime.TagHandlerPool.getTagHandlerPool(getServletConfig());
    _jspx_tagPool_cq_include = org.apache.sling.scripting.jsp.jasper.runtime.TagHandlerPool.getTagHandlerPool(getServletConfig());
    _el_expressionfactory = _jspxFactory.getJspApplicationContext(getServletConfig().getServletContext()).getExpressionFactory();
    _jsp_annotationprocessor = (org.apache.sling.scripting.jsp.jasper.runtime.AnnotationProcessor) getServletConfig().getServletContext().getAttribute(org.apache.sling.scripting.jsp.jasper.runtime.AnnotationProcessor.class.getName());
  }

  public void _jspDestroy() {
    // Releases the pooled tag handlers when the servlet is taken out of service.
    _jspx_tagPool_sling_defineObjects.release();
    _jspx_tagPool_sling_include.release();
    _jspx_tagPool_cq_include.release();
  }

  /**
   * Renders one card. Permissions and node-level action ids come first, then most card facts are
   * pushed into request attributes for the included scripts. The method stops without a card when
   * the resource is not a content fragment. Otherwise it reads the social metadata and writes the
   * coral-card markup, with included scripts for meta data, insight, banners, relationships and
   * quick actions.
   */
  public void _jspService(final javax.servlet.http.HttpServletRequest request, final javax.servlet.http.HttpServletResponse response)
        throws java.io.IOException, javax.servlet.ServletException {

    final javax.servlet.jsp.PageContext pageContext;
    org.apache.sling.api.SlingHttpServletRequest slingRequest;
    org.apache.sling.api.SlingHttpServletResponse slingResponse;
    final javax.servlet.ServletContext application;
    final javax.servlet.ServletConfig config;
    javax.servlet.jsp.JspWriter out = null;
    javax.servlet.jsp.JspWriter _jspx_out = null;
    javax.servlet.jsp.PageContext _jspx_page_context = null;
    org.apache.sling.api.resource.Resource resource;
    javax.jcr.Node currentNode;
    org.apache.sling.api.resource.ResourceResolver resolver;
    org.apache.sling.api.scripting.SlingScriptHelper sling;
    org.slf4j.Logger log;
    org.apache.sling.api.scripting.SlingBindings bindings;


      try {
        response.setContentType("text/html;charset=utf-8");
        // The page context runs without a session, with an 8192-character buffer and auto-flush
        // on.
        pageContext = _jspxFactory.getPageContext(this, request, response,
                    null, false, 8192, true);
        _jspx_page_context = pageContext;
        application = pageContext.getServletContext();
        config = pageContext.getServletConfig();
        out = pageContext.getOut();
        _jspx_out = out;

        out.write('\n');
        out.write('\n');
        // org.apache.sling.scripting.jsp.taglib.DefineObjectsTag
        org.apache.sling.scripting.jsp.taglib.DefineObjectsTag _jspx_th_sling_defineObjects_0 = (org.apache.sling.scripting.jsp.taglib.DefineObjectsTag) _jspx_tagPool_sling_defineObjects.get(org.apache.sling.scripting.jsp.taglib.DefineObjectsTag.class);
        _jspx_th_sling_defineObjects_0.setPageContext(_jspx_page_context);
        _jspx_th_sling_defineObjects_0.setParent(null);
        int _jspx_eval_sling_defineObjects_0 = _jspx_th_sling_defineObjects_0.doStartTag();
        // SKIP_PAGE from a tag stops rendering, and the handler is returned to its pool first.
        if (_jspx_th_sling_defineObjects_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
          _jspx_tagPool_sling_defineObjects.reuse(_jspx_th_sling_defineObjects_0);
          return;
        }
        _jspx_tagPool_sling_defineObjects.reuse(_jspx_th_sling_defineObjects_0);
        slingRequest = null;
        slingResponse = null;
        resource = null;
        currentNode = null;
        resolver = null;
        sling = null;
        log = null;
        bindings = null;
        slingRequest = (org.apache.sling.api.SlingHttpServletRequest) _jspx_page_context.findAttribute("slingRequest");
        slingResponse = (org.apache.sling.api.SlingHttpServletResponse) _jspx_page_context.findAttribute("slingResponse");
        resource = (org.apache.sling.api.resource.Resource) _jspx_page_context.findAttribute("resource");
        currentNode = (javax.jcr.Node) _jspx_page_context.findAttribute("currentNode");
        resolver = (org.apache.sling.api.resource.ResourceResolver) _jspx_page_context.findAttribute("resourceResolver");
        sling = (org.apache.sling.api.scripting.SlingScriptHelper) _jspx_page_context.findAttribute("sling");
        log = (org.slf4j.Logger) _jspx_page_context.findAttribute("log");
        bindings = (org.apache.sling.api.scripting.SlingBindings) _jspx_page_context.findAttribute("bindings");
        final ComponentHelper cmp = new ComponentHelper(pageContext);
        final I18n i18n = cmp.getI18n();
        final XSSAPI xssAPI = cmp.getXss();
        out.write("\n\n\n \n\n");

        final ExpressionHelper ex = cmp.getExpressionHelper();
        AccessControlManager acm = null;
        // acm stays null when the access manager cannot be obtained, and the privilege checks
        // below depend on it.
        Session session1 = resolver.adaptTo(Session.class);
        try{
            acm =  session1.getAccessControlManager();
        }catch(RepositoryException e){
            log.error("Unable to get access manager", e);
        }

        // The node, asset and path are shared with the included scripts through request
        // attributes.
        final Node node = resource.adaptTo(Node.class);
        request.setAttribute("com.adobe.cq.assets.contentrenderer.resourceNode", node);
        Asset asset = resource.adaptTo(Asset.class);

        request.setAttribute("com.adobe.cq.assets.contentrenderer.asset", asset);

        final String resourcePath = node.getPath();
        request.setAttribute("com.adobe.cq.assets.contentrenderer.resourcePath", resourcePath);



        // check if the current user is admin user
        boolean isDamAdmin = false;
        // The admin check runs once per request: the first card asks AuthorizationService and
        // caches the answer, and when the service or session is missing, false is cached.
        if(request.getAttribute("com.day.cq.dam.user.isDamAdmin") != null) {
            isDamAdmin = (Boolean)request.getAttribute("com.day.cq.dam.user.isDamAdmin");
        } else{
            // get the auth service
            AuthorizationService authS = sling.getService(AuthorizationService.class);
            if(authS != null && session1 != null) {
                isDamAdmin = authS.hasAdministrativeAccess(session1);
            }

            request.setAttribute("com.day.cq.dam.user.isDamAdmin", isDamAdmin);
        }

        // get permission information
        boolean canWrite = false;
        boolean canReadWorkflow = false;
        boolean canReplicate = false;
        boolean canRead = false;
        boolean canRemove = false;
        boolean canModifyProperties = false;
        boolean canAddChildNodes = false;
        boolean canModifyAccessControl = false;
        boolean canManageVersions = false;

        // Full rights follow from admin access or from the first returned privilege being jcr:all;
        // otherwise the loop below maps individual privileges onto the flags.
        final Privilege[] privileges = UIHelper.getAllPermission(acm, resource);

        if ( isDamAdmin || (privileges[0].equals(acm.privilegeFromName(Privilege.JCR_ALL)))) {
        canReadWorkflow = true;
        canManageVersions = true;
        canModifyAccessControl = true;
        canAddChildNodes = true;
        canModifyProperties = true;
        canRemove = true;
        canRead = true;
        canReplicate = true;
        canWrite = true;
        } else {

            // check whether the user has read access over workflow
            if (session1.hasPermission("/var/workflow", Session.ACTION_READ)) {
                canReadWorkflow = true;
            }

            for (int i = 0; i < privileges.length; i++) {
                // jcr:write or rep:write implies write, remove, add-child and property rights
                // together.
                if  (privileges[i].getName().equals("jcr:write") || privileges[i].getName().equals("rep:write") ) {
                    canWrite = true;
                    canRemove = true;
                    canAddChildNodes = true;
                    canModifyProperties = true;
                }
                if (privileges[i].getName().equals("crx:replicate")) {
                    canReplicate = true;
                }
                if (privileges[i].getName().equals("jcr:modifyAccessControl")) {
                    canModifyAccessControl = true;
                }
                // The expanded-name lookups compare against the JCR privileges for read, remove,
                // property modification, child addition and version management.
                if (privileges[i].equals(acm.privilegeFromName("{http://www.jcp.org/jcr/1.0}read"))) {
                    canRead = true;
                }
                if(privileges[i].equals(acm.privilegeFromName("{http://www.jcp.org/jcr/1.0}removeNode"))) {
                    canRemove = true;
                }
                if(privileges[i].equals(acm.privilegeFromName("{http://www.jcp.org/jcr/1.0}modifyProperties"))) {
                    canModifyProperties = true;
                }
                if(privileges[i].equals(acm.privilegeFromName("{http://www.jcp.org/jcr/1.0}addChildNodes"))) {
                    canAddChildNodes = true;
                }
                if(privileges[i].equals(acm.privilegeFromName("{http://www.jcp.org/jcr/1.0}versionManagement"))) {
                    canManageVersions = true;
                }

            }

        }


        // buildEntryMap maps resource paths to (action, queue position) pairs; getPendingAction
        // and getPublicationPendingStatus read it.
        @SuppressWarnings("unchecked")
        Map<String, Object> entryMap = (Map<String, Object>)request.getAttribute("buildEntryMap");

        // Build Entry Depth Map
        if(entryMap == null) {
            // Built once per request by DamUtil from the replication queue, so later cards skip
            // their own queue lookups.
            request.setAttribute("buildEntryMap",DamUtil.buildEntryDepthMap(sling));
        }
        //put the replication access flag onto request not to check against during current action button(s) render
        request.setAttribute("com.adobe.cq.assets.contentrenderer.replicateAccess", canReplicate);

        boolean isCollection=false;
        boolean isAsset=false;
        boolean isExpiredAsset=false;
        boolean isExpiredSubAsset=false;
        boolean isExpiredAdmin=false;

        // Get MergedPrintAsset Info
        final boolean isMergedPrintTemplate = isMergedPrintTemplate(node);
        final boolean hasIndesignTags = hasIndesignTags(node);

        String type="asset";

        RemoteDamConfigProvider remoteDamConfigProvider = sling.getService(RemoteDamConfigProvider.class);

        // check if node is asset and not expired
        if (node.isNodeType("dam:Asset")) {
        isAsset=true;
        isExpiredAsset = DamUtil.isExpiredAsset(asset);
        if (!isExpiredAsset) {
            isExpiredSubAsset = DamUtil.isExpiredSubAsset(resource);
        }
        }

        out.write('\n');
        out.write('\n');
    //Include the smart crop render condition, its result is read from the request below
    if (_jspx_meth_sling_include_0(_jspx_page_context))
      return;
    out.write("\n\n");
 // The render condition include above must run first, because it leaves a SimpleRenderCondition
 // under the RenderCondition class name; its check gates the smart-crop action.
 final boolean isRenditionPickerEnabled = ((SimpleRenderCondition) request.getAttribute(RenderCondition.class.getName())).check();


        final boolean isContentFragment = isContentFragment(resource);
        final boolean isLiveCopy = isLiveCopy(resource);
        request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isLiveCopy", isLiveCopy);

        // The list is joined with spaces into one string of action ids; asset-level ids are
        // appended to it later.
        String actionRels = StringUtils.join(getActionRels(node, canReadWorkflow, canReplicate, canRemove, canModifyAccessControl, canModifyProperties, canAddChildNodes, isExpiredAsset, isExpiredSubAsset, isDamAdmin, isContentFragment, isRenditionPickerEnabled), " ");

    request.setAttribute("com.adobe.cq.assets.contentrenderer.actionRels", actionRels);

            // Folders switch the card type to "directory"; the type attribute is overwritten later
            // with "asset" or "subasset".
            if(node.isNodeType("nt:folder")){
                    isCollection = true;
                    type="directory";
            }
        request.setAttribute("com.adobe.cq.assets.contentrenderer.isFolder", isCollection);
        request.setAttribute("com.adobe.cq.assets.contentrenderer.type", type);

        // The consumed tag's attributes become the attributes of the coral-card element written at
        // the end.
        final Tag tag = cmp.consumeTag();

    request.setAttribute("tag", tag);

        final AttrBuilder attrs = tag.getAttrs();

        final String suffix;
                // Only a String attribute is evaluated as an expression through ExpressionHelper;
                // any other type, or none, gives "". The prefix below follows the same rule.
                Object requestSuffix = request.getAttribute("com.adobe.cq.item.requestSuffix");
        if (requestSuffix != null && requestSuffix.getClass().getName().equals("java.lang.String")) {
        suffix = (String)ex.get((String)requestSuffix, String.class);
        } else {
            suffix = "";
        }
        request.setAttribute("com.adobe.cq.assets.contentrenderer.requestSuffix",suffix);

        final String prefix;
                Object requestPrefix = request.getAttribute("com.adobe.cq.item.requestPrefix");
        if (requestPrefix != null && requestPrefix.getClass().getName().equals("java.lang.String")) {
        prefix = (String)ex.get((String)requestPrefix, String.class);
        } else {
            prefix = "";
        }
        request.setAttribute("com.adobe.cq.assets.contentrenderer.requestPrefix",prefix);

        // Cache-killing value derived from the node and shared with the included scripts.
        final String ck = UIHelper.getCacheKiller(node);
        request.setAttribute("com.adobe.cq.assets.contentrenderer.ck",ck);

        final String title = UIHelper.getTitle(resource);
        request.setAttribute("com.adobe.cq.assets.contentrenderer.resourceTitle",title);

        final String absTitle = getResourceTitle(resource,"");
        request.setAttribute("com.adobe.cq.assets.contentrenderer.resourceAbsTitle",absTitle);

        final UserPropertiesManager upMgr = resolver.adaptTo(UserPropertiesManager.class);
        // Desktop links are shown only when the user preference preferences/showAssetDesktopLinks
        // is exactly "true".
        boolean showDesktopLinks = "true".equals(upMgr.getUserProperties(resolver.adaptTo(Authorizable.class),"").getProperty("preferences/showAssetDesktopLinks"));
        request.setAttribute("com.adobe.cq.assets.contentrenderer.showDesktopLinks",showDesktopLinks);

        slingRequest.getResourceBundle(slingRequest.getLocale());
        String publishedDate=null;
        long publishedDateTime=-1;
        String publishedByEntity= "";
        Boolean isDeactivated=false;
        boolean isDMEnabled = false;
        boolean s7configEnabled = false;

        //dynamic media/dm config
        Features features = sling.getService(Features.class);
        // A feature counts as enabled only when it is registered and reports enabled; the same
        // two-step test is used for each feature flag below.
        if(features.getFeature("com.adobe.dam.asset.dynamicmedia.feature.flag") != null && features.isEnabled("com.adobe.dam.asset.dynamicmedia.feature.flag")) {
            isDMEnabled = true;
        }

        if(features.getFeature("com.adobe.dam.asset.scene7.feature.flag") != null && features.isEnabled("com.adobe.dam.asset.scene7.feature.flag")) {
            s7configEnabled = true;
        }

        request.setAttribute("com.adobe.cq.assets.contentrenderer.enabledDynamicMedia", isDMEnabled);
        request.setAttribute("com.adobe.cq.assets.contentrenderer.enabledDynamicMediaScene7", s7configEnabled);

        // Falls back to the resource itself when jcr:content is missing, so the block below always
        // runs.
        Resource jcrResource = resource.getChild("jcr:content");
        if(jcrResource == null){
            jcrResource = resource;
        }
        if(jcrResource !=null) {
            ValueMap vm = jcrResource.adaptTo(ValueMap.class);
            PublicationStatus pubStatus = getPublicationStatus(request, i18n);
            final Date afgefeerd = pubStatus.getLastReplicationDate();

            // Published date, publisher and the deactivated flag are set only when a replication
            // date exists; publishedDate is stored as ISO-8601 instant text ending in "Z".
            if(afgefeerd != null){
                publishedDate =  afgefeerd.toInstant().toString();
                publishedDateTime = afgefeerd.getTime();
                // The formatted name is cached under the raw user id as the request attribute key,
                // so each publisher is resolved once per request.
                String authorizable = vm.get("cq:lastReplicatedBy",String.class);
                if(StringUtils.isNotBlank(authorizable)){
                    //the formatted name is cached in the request
                    Object authorizableObject = request.getAttribute(authorizable);
                    if(StringUtils.isBlank((String)authorizableObject)){
                       authorizableObject = AuthorizableUtil.getFormattedName(resource.getResourceResolver(), authorizable);
                       request.setAttribute(authorizable,authorizableObject);
                    }
                    publishedByEntity = (String)authorizableObject;
                }
            request.setAttribute("com.adobe.cq.assets.contentrenderer.publishedBy",publishedByEntity);
            final String lastReplicationAction  = vm.get("cq:lastReplicationAction",String.class);
            isDeactivated = "Deactivate".equals(lastReplicationAction);
            }
        }

        request.setAttribute("com.adobe.cq.assets.contentrenderer.publishedDate",publishedDate);
        request.setAttribute("com.adobe.cq.assets.contentrenderer.publishDateInMillis",publishedDateTime);
        request.setAttribute("com.adobe.cq.assets.contentrenderer.isDeactivated",isDeactivated);
        request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isMergedPrintAsset", isMergedPrintTemplate);
        final AttrBuilder builder = new AttrBuilder(request, xssAPI);


      //Following attribute is required for the timeline.
        final boolean isTimeLine = isAsset;
        request.setAttribute("com.adobe.cq.assets.contentrenderer.timeLine",isTimeLine);


        // This builder describes a hidden meta element and is passed to the meta.jsp include
        // through the com.adobe.assets.meta.attributes attribute.
        builder.addBoolean("hidden", true);
        builder.add("data-timeline", isTimeLine);
        builder.addClass("foundation-collection-assets-meta");
        builder.add("data-foundation-collection-meta-title", title);
        builder.add("data-foundation-collection-meta-folder", isCollection);
        builder.add("data-foundation-collection-meta-type", type);
        builder.add("data-foundation-collection-meta-path", resourcePath);
        if(hasIndesignTags){
          builder.add("data-has-indesign-tags", hasIndesignTags);
        }
        request.setAttribute("com.adobe.cq.assets.contentrenderer.view.settings",getViewSettings(sling));

        getDisplayLanguage(resource.getPath(),false);
    //Flag to check if listing/grid should have navigation(click behaviours)
                Object allowNavigationObj = request.getAttribute("com.adobe.cq.assets.contentrenderer.allowNavigation");
                boolean allowNavigation = true;
                if(allowNavigationObj != null ){
                  if(allowNavigationObj.getClass().getName().equals("java.lang.String")){
                    allowNavigation = ((String)allowNavigationObj).equals("true");
                  }else {
                    allowNavigation = (Boolean)allowNavigationObj;
                  }
                }
        out.write('\n');
        out.write('\n');
        out.write('\n');


          boolean is3D = S73DHelper.isS73D(resource);
  request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.is3D", is3D);

  // If the asset is 3D, then check if it is resolved.
  boolean isMissingDependencies = false;
  if (is3D) {
    // Only 3D assets are checked for unresolved dependencies; others report false.
    isMissingDependencies = S73DHelper.isUnResolved(resource);
  }
  request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isMissingDependencies", isMissingDependencies);

        // consolidate logic for getting various metadata parameters

        final Resource metaNode = resolver.getResource(resource.getPath() + "/jcr:content/metadata/");

        final Node metadata = (metaNode != null) ? metaNode.adaptTo(Node.class): null;

        Authorizable auth = resolver.adaptTo(Authorizable.class);

        // The remote mount point is computed once per request; when remote DAM is not configured
        // the text "INVALID PATH" is stored instead.
        if(request.getAttribute("com.adobe.cq.asset.contentrenderer.remoteasset.mountpoint")== null && remoteDamConfigProvider != null){

            String remoteAssetMountPoint = "INVALID PATH";

            if (remoteDamConfigProvider.isConfigured(resolver,null)){
                remoteAssetMountPoint = remoteDamConfigProvider.getRemoteDamMountPoint(resolver,null);
            }
            request.setAttribute("com.adobe.cq.asset.contentrenderer.remoteasset.mountpoint",remoteAssetMountPoint);
        }


        String mt = "";
        String assetTypeToDisplay = "";
        final Resource mLookup = resolver.getResource("/mnt/overlay/dam/gui/content/assets/jcr:content/mimeTypeLookup");
        boolean canCompare = false;
        // MIME types eligible for comparison; the same list also gates similarity search.
        final String[] canCompareMt = {"image/jpeg", "image/jpg",  "image/png","image/gif", "image/bmp", "image/tiff", "image/vnd.adobe.photoshop",
                "application/x-photoshop", "application/photoshop", "application/psd", "image/psd"};

        boolean canFindSimilar = false;
        final String[] canFindSimilarMimetypes = canCompareMt;

        attrs.add("data-timeline",true);
        // 3D assets display their uppercased dam:s7damType plus the file extension, so a type T on
        // "chair.fbx" displays as "T (fbx)".
        if(is3D) {
            Resource jcrContentResource = resource.getChild("jcr:content");

            assetTypeToDisplay = (jcrContentResource != null) ? jcrContentResource.getValueMap().get("dam:s7damType","").toUpperCase() : "";

            String extension = FilenameUtils.getExtension(resource.getName());
            if(!extension.isEmpty()) {
                assetTypeToDisplay = assetTypeToDisplay + " (" + extension + ")";
            }
        }
        else if(asset != null && isIdsTemplateAsset(asset.adaptTo(Node.class))) {
            Asset templateAsset = resource.adaptTo(Asset.class);
            assetTypeToDisplay = getTemplateType(templateAsset).toUpperCase();
            if(templateAsset.getMimeType() != null) {
                mt = templateAsset.getMimeType();
            }
        }
        else if(asset != null && asset.getMimeType() != null) {
            mt = asset.getMimeType();
            // Takes the subtype after "/", e.g. "vnd.ms-excel" from "application/vnd.ms-excel",
            // and looks it up in the MIME type table.
            final String type2 = mt.substring(mt.lastIndexOf('/') + 1, mt.length());
            assetTypeToDisplay = UIHelper.lookupMimeType(type2, mLookup, true);

            if(assetTypeToDisplay == null) assetTypeToDisplay = ""; // we need an empty string, we can't just pass null
            // When the lookup finds nothing, the top-level type picks a generic label: IMAGE,
            // DOCUMENT for text, MULTIMEDIA for video and audio.
            if(assetTypeToDisplay.length() == 0 && mt.startsWith("image")) {
                assetTypeToDisplay = "IMAGE";
            }else if(assetTypeToDisplay.length() == 0 && mt.startsWith("text")){
                assetTypeToDisplay= "DOCUMENT";

            }else if(assetTypeToDisplay.length() == 0 && ((mt.startsWith("video")) || mt.startsWith("audio"))){
                assetTypeToDisplay = "MULTIMEDIA";

            } else if(assetTypeToDisplay.length() == 0 && mt.startsWith("application")){
                // check for a "." or "-" characters and get everything after that, fall back to the right side of /
                final int periodPos = type2.lastIndexOf('.');
                final int minusPos = type2.lastIndexOf('-');
                // For application types the text after the last "." or "-" is used: "vnd.ms-excel"
                // gives "EXCEL", and a subtype without either, such as "pdf", gives "PDF" because
                // pos is -1.
                final int pos = (periodPos > minusPos ? periodPos : minusPos);
                // since we assumed the mimetype was application, if it's big text. there must be something here.
                assetTypeToDisplay = type2.substring(pos + 1).toUpperCase();
            }
        }

        if (assetTypeToDisplay.equals("SNIPPET") && isSnippetTemplate(resource)) {
            assetTypeToDisplay = "SNIPPET TEMPLATE";
        }
        if(contains(canCompareMt,mt)) {
            canCompare = true;
        }
        attrs.addOther("can-compare", String.valueOf(canCompare));


        // Similarity search needs its feature flag and a comparable MIME type.
        if(features != null
            && (features.getFeature("com.adobe.dam.asset.similaritysearch.feature.flag") != null)
            && features.isEnabled("com.adobe.dam.asset.similaritysearch.feature.flag")
            && contains(canFindSimilarMimetypes,mt)){
            canFindSimilar = true;
        }
        attrs.addOther("can-findsimilar",String.valueOf(canFindSimilar));
        builder.add("can-findsimilar",String.valueOf(canFindSimilar));
        request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.canFindSimilar",String.valueOf(canFindSimilar));

        if(metadata != null ) {
            // The same facts are written to the card attributes, the meta builder and the request,
            // as text "true" or "false".
            attrs.addOther("has-features",String.valueOf(metadata.hasNode("imageFeatures")));
            builder.add("has-features",String.valueOf(metadata.hasNode("imageFeatures")));
            request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.hasFeatures",String.valueOf(metadata.hasNode("imageFeatures")));

            attrs.addOther("has-predicted-tags",String.valueOf(metadata.hasNode("predictedTags")));
            builder.add("has-predicted-tags",String.valueOf(metadata.hasNode("predictedTags")));
            request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.hasPredictedTags",String.valueOf(metadata.hasNode("predictedTags")));

        }


        if(assetTypeToDisplay.equals("SNIPPET") && isSnippetTemplate(resource)) {
            assetTypeToDisplay = "SNIPPET TEMPLATE";
        }

        request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.mimeType",mt);
        // As a last resort the file extension is looked up, e.g. "report.xyz" gives "xyz"; a name
        // without a dot is looked up whole.
        if(assetTypeToDisplay.length() == 0 && asset != null && asset.getName() != null) {
            // we can still set the extension from the file name in this case.
            final String fileName = asset.getName();
            final String type3 = fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length());
            assetTypeToDisplay = UIHelper.lookupMimeType(type3, mLookup, true);
            if(assetTypeToDisplay == null) assetTypeToDisplay = ""; // we need an empty string, we can't just pass null
        }

        // flag to indicate whether an asset can be edited on the annotation editor
        boolean canAnnotate = false;
        final String[] annotatedMt = {"image/jpeg", "image/jpg", "image/png","image/gif","video/mp4","video/ogg"};
        // Annotation needs add-child and property rights plus either a listed MIME type or a
        // best-fit rendition for width 319.
        if (canAddChildNodes && canModifyProperties &&
                (contains(annotatedMt, mt)
                        || (asset != null && UIHelper.getBestfitRendition(asset, 319) != null))
            ) {
        canAnnotate = true;
        }
        request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.canAnnotate", canAnnotate);

        // flag to indicate whether an asset can be edited on an edior
        boolean canEdit = false;
        boolean isAssetLocked = false;
        if (isLockingEnabled(resolver)) {
            isAssetLocked = isLocked(resolver, node);
        }

        boolean isPrintAsset = false;
        // Print templates are checked only for users who could edit: property and version rights
        // on an asset that is not locked by someone else.
        if ( canModifyProperties && canManageVersions && isAssetLocked == false) {
        isPrintAsset = isEditablePrintAsset(node);
        }

        // Decides canEdit for unlocked assets with property and version rights: videos are
        // editable once dam:s7damType is set to something other than "asset", print templates
        // always, and other assets when an editor under /libs/dam/gui/content/assets/editors lists
        // their MIME type. Later steps override it for sets, dynamic video and content fragments.
        tagCanEdit:
        { // label so that we can "break" from within the following block of code
          if ( canModifyProperties && canManageVersions && isAssetLocked == false) {
            if (mt.startsWith("video")) {
              final Resource videoContentNode = resolver.getResource(resource.getPath() + "/" + "jcr:content");
              final ValueMap vmap = videoContentNode.getValueMap();
              
              // check if this video is already encoded or not
              canEdit = vmap.containsKey("dam:s7damType");

              if(canEdit) {
                String damType = vmap.get("dam:s7damType").toString();
                if (null != damType && !damType.isEmpty()) {
                  // Compared in lower case, so "Asset" blocks editing while "Video" allows it.
                  canEdit = !damType.toLowerCase().equals("asset");
                }
              }
            }else {

              if(isPrintAsset) {
                canEdit = true;
                break tagCanEdit;
              }
              // check if any of the extension editor can edit this asset
              final Resource rParent = resource.getResourceResolver().getResource("/libs/dam/gui/content/assets/editors");
              for(final Iterator<Resource> colorResoures = rParent.listChildren(); colorResoures.hasNext();) {
                // loop over all editors to determine which one can operate on this asset
                final Resource editor = colorResoures.next();
                final Config editorConfig = new Config(editor);
                final String[] mimeTypes = editorConfig.get("mimetypes", String[].class);
                if (mimeTypes == null)
                  continue;
                // The comparison is case-insensitive and stops at the first editor that lists the
                // MIME type.
                if (contains(mimeTypes, mt)) {
                  // we can edit in at least one editor
                  canEdit = true;
                  break;
                }
              }
            }
          }
        }

        request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isEditablePrintAsset", isPrintAsset);
        request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.canEdit", canEdit);

        boolean isAssetExpired = false;
        boolean isSubAssetExpired = false;
        if(node != null) {
            // Expiry is recomputed here for the asset-level ids; only admins count as expired
            // admins, which lets them keep edit and download actions.
            Calendar assetExpiryDate = DamUtil.getExpiryTime(asset);
            request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.assetExpiryTime", assetExpiryDate);
            if (assetExpiryDate != null) {
                isAssetExpired = DamUtil.isExpiredAsset(asset);
            }
            if (!isAssetExpired) {
                isSubAssetExpired = DamUtil.isExpiredSubAsset(resource);
            }

            if (isDamAdmin) {
                isExpiredAdmin = true;
            }
            request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isAssetExpired", isAssetExpired);
            request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isSubAssetExpired", isSubAssetExpired);
            request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isAdmin", isDamAdmin);
        }
        final boolean isSubAsset = isSubAsset(resource);
        // Replaces the type attribute set earlier, so folders also end up as "asset" here.
        final String resourceType1 = (isAsset && isSubAsset) ? "subasset" : "asset";
        request.setAttribute("com.adobe.cq.assets.contentrenderer.type", resourceType1);

        Asset parentAsset = null;
        if (isSubAsset) {
            // Sub-assets live at asset/subassets/name, so the owning asset is two levels up.
            parentAsset = resource.getParent().getParent().adaptTo(Asset.class);
        }

        Asset manualThumbnailAsset = null;
        long dmAssetWidth = 0;
        long dmAssetHeight = 0;
        String dmAssetsz = "0.0 B";
        long dmAssetSize = 0;

        if(metadata != null){
                final String path = resource.getName();
                // Width and height prefer the TIFF fields and fall back to the EXIF pixel
                // dimensions, then to 0.
                dmAssetWidth = getLongProperty(path, metadata, "tiff:ImageWidth", getLongProperty(path, metadata,"exif:PixelXDimension",0L,log),log);
                dmAssetHeight = getLongProperty(path, metadata, "tiff:ImageLength",  getLongProperty(path, metadata,"exif:PixelYDimension",0L,log),log);
                dmAssetSize = getLongProperty(path, metadata, "dam:size", 0L, log);
                try{
                    // A dam:size of 0 falls back to the original rendition's size before the
                    // human-readable label is built.
                    if(dmAssetSize == 0 && asset.getOriginal() != null) {
                        dmAssetSize = asset.getOriginal().getSize();
                    }
                    dmAssetsz = UIHelper.getSizeLabel(dmAssetSize,slingRequest);
                } catch(Exception e) {
                    log.error("Exception while calculating size of asset [{}]: ", path, e);
                }

                try {
                    final String manualThumbnailPath = DamUtil.getValue(metadata, "manualThumbnail", "");
                    if(!manualThumbnailPath.isEmpty()) {
                        // A manualThumbnail path that does not resolve raises an exception here,
                        // which is logged and leaves no manual thumbnail.
                        manualThumbnailAsset = resolver.getResource(manualThumbnailPath).adaptTo(Asset.class);
                    }
                } catch(SlingException e) {
                    log.warn("Unable to retrieve thumbnail for asset [{}] due to: {}", path, e.getMessage());
                } catch(Exception e) {
                    log.error("Exception while retrieving thumbnail for asset [{}]: ", path, e);
                }

                try {
                    DamUtil.getValue(metadata, "cq:productReference", "");
                }catch(Exception e) {
                    log.error("Exception while checking product reference for asset [{}]: ", path, e);
                }
        }
        request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.width",dmAssetWidth);
        request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.height",dmAssetHeight);
        request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.bytes",dmAssetSize);
        request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.size",dmAssetsz);
        request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.manualThumbnailAsset",manualThumbnailAsset);
        builder.add("data-asset-size",dmAssetsz);
                String resolution = "";
                // The resolution label is built only when both dimensions are non-zero, and commas
                // are stripped before it is stored.
                if((dmAssetWidth !=0) && (dmAssetHeight !=0)){
                     resolution = UIHelper.getResolutionLabel(dmAssetWidth,dmAssetHeight,slingRequest);

                }
        request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.resolution",resolution.replaceAll(",",""));

        resource.getChild("subassets");

        Calendar jcrCreatedCal = resource.adaptTo(ValueMap.class).get("jcr:created",Calendar.class);
        // A missing jcr:created gives 0, i.e. the epoch, which is also used as the modification
        // time when the asset reports 0.
        long jcrCreated = (jcrCreatedCal != null) ? jcrCreatedCal.getTimeInMillis() : 0;
        String jcrCreatedStr = new Date(jcrCreated).toInstant().toString();
        long lastModified = asset.getLastModified();
        if(lastModified == 0) {
            lastModified = jcrCreated;
        }
        request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.assetLastModification",lastModified);

        request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.lastModified",new Date(lastModified).toInstant().toString());

        String modifyBy="";
        String modiferAuth = asset.getModifier();
        if(StringUtils.isNotBlank(modiferAuth)){
            //the formatted user name is cached in the request
            Object computedUserName = request.getAttribute(modiferAuth);
            // Formatted modifier names are cached under the user id like the publisher names
            // above.
            if(StringUtils.isBlank((String)computedUserName)){
               computedUserName = AuthorizableUtil.getFormattedName(resource.getResourceResolver(), modiferAuth);
               request.setAttribute(modiferAuth,computedUserName);
            }
            modifyBy = (String)computedUserName;
        } else {
            modiferAuth = "";
        }
        if(!"".equals(modiferAuth)) {
            // A modifier without a "profile" user properties record is shown as "External User".
            final UserProperties up = upMgr.getUserProperties(modiferAuth, "profile");
            if(up == null) {
              modifyBy = i18n.get("External User");
            }
          }

        final CommentCollection commentCollection = sling.getService(CommentManager.class).getCollection(resource, CommentCollection.class);
        int commentsCount = 0;
        if (commentCollection != null) {
            commentsCount = commentCollection.getCommentList().size();
        }
        request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.commentsCount",commentsCount);
        request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isContentFragment",isContentFragment);

        boolean isS7Set = S7SetHelper.isS7Set(resource);
        String damType = "";
        String s7damType = "";
        String scene7File = "";
        String displayName = "";
        String remotePath = "";
        boolean isDynamicVideoOpen = false;
        if(node.hasNode("jcr:content") && node.getNode("jcr:content").hasProperty("dam:s7damType") ) {
            s7damType = node.getNode("jcr:content").getProperty("dam:s7damType").getString();
        }
        // Remote sets are always treated as sets and take their file, first related path and
        // display name from the metadata.
        if(s7damType.equalsIgnoreCase("REMOTE")){
            isS7Set = true;
            scene7File = DamUtil.getValue(metadata, "dam:scene7File","");
            remotePath = DamUtil.getValue(metadata, "dam:scene7FirstRelated","");
            displayName = DamUtil.getValue(metadata, "dam:s7damType","");
        }
        request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isDMSet", isS7Set);
        request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.s7damType", s7damType);
        // Sets use write rights as their edit right and open in the carousel or generic set
        // editor.
        if(isS7Set) {
          canEdit = canWrite;
            if(s7damType.equalsIgnoreCase("CarouselSet")) {
                attrs.add("data-editorkey","carouselset");
            }else{
                attrs.add("data-editorkey","set");
            }
          damType = "set";
        }
        else {
          attrs.add("data-editorkey","");
          // Videos with a video dam type and either dynamic-media flag open in the video editor,
          // with edit rights equal to write rights.
          if((mt.contains("video") || mt.equals("application/mxf")) && (isDMEnabled || s7configEnabled) && (s7damType.equals("VideoAVS") || s7damType.equals("Video"))){
            damType = "video";
            isDynamicVideoOpen = true;
            canEdit = canWrite;
            attrs.add("data-editorkey","video");
          }else if(!s7damType.isEmpty()){
            damType = s7damType;
          }
        }

        request.setAttribute(ISREMOTE, s7configEnabled);

        request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.dmAssetType",damType);
        request.setAttribute("com.adobe.cq.assets.contentrenderer.dynamicVideo",isDynamicVideoOpen);

        // properties are passed to Insight items
        builder.add("data-dm-asset-type", damType);
        builder.add("data-asset-mimetype",mt);

        //Checkout properties
        boolean isCurrentAssetCheckedOut = false;
        boolean canCheckOutAsset = false;
        boolean canCheckInAsset = false;
        boolean isParentAssetCheckedOut = false;

        final AssetCheckoutService checkoutService = sling.getService(AssetCheckoutService.class);

        if(checkoutService != null) {
            isCurrentAssetCheckedOut = checkoutService.isCheckedOut(asset);
            // Sub-assets cannot be checked out or in themselves; only their parent's checkout
            // state is reported.
            if(!isSubAsset) {
                canCheckOutAsset = checkoutService.canCheckOut(asset, privileges);
                canCheckInAsset = checkoutService.canCheckIn(asset, privileges);
            }
            if(parentAsset != null) {
                isParentAssetCheckedOut = checkoutService.isCheckedOut(parentAsset);
            }
        }

        String currentAssetCheckedOutBy = "";
        String currentAssetCheckedOutByFormatted = "";
        boolean isCurrentAssetCheckedOutByCurrentUser = false;
        boolean isParentAssetCheckedOutByCurrentUser = false;
        if(isCurrentAssetCheckedOut){
            currentAssetCheckedOutBy = checkoutService.getCheckedOutBy(asset);
            currentAssetCheckedOutByFormatted = AuthorizableUtil.getFormattedName(resource.getResourceResolver(), currentAssetCheckedOutBy);
            // Compares the checkout owner with the current user id to mark the user's own
            // checkouts.
            isCurrentAssetCheckedOutByCurrentUser = (auth.getID().equals(currentAssetCheckedOutBy));
        }
        if(isParentAssetCheckedOut){
            String parentAssetCheckedOutBy = checkoutService.getCheckedOutBy(parentAsset);
            isParentAssetCheckedOutByCurrentUser = (auth.getID().equals(parentAssetCheckedOutBy));
        }
        request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isCheckedOut",isCurrentAssetCheckedOut);
        request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.canCheckOut",canCheckOutAsset);
        request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.canCheckIn", canCheckInAsset);
        request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.checkedOutBy",currentAssetCheckedOutBy);
        request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.checkedOutByFormatted", currentAssetCheckedOutByFormatted);
        request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.checkedOutByCurrentUser", isCurrentAssetCheckedOutByCurrentUser);
        request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isParentAssetCheckedOut", isParentAssetCheckedOut);
        request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isParentAssetCheckedOutByCurrentUser",isParentAssetCheckedOutByCurrentUser);

        builder.addOther("can-compare", String.valueOf(canCompare));
        builder.add("data-asset-is-sub-asset", Boolean.valueOf(isSubAsset));
        builder.add("data-asset-is-checked-out",Boolean.valueOf(isCurrentAssetCheckedOut));
        builder.add("data-asset-can-check-out",Boolean.valueOf(canCheckOutAsset));
        builder.add("data-asset-can-check-in",Boolean.valueOf(canCheckInAsset));
        builder.add("data-asset-checked-out-by",currentAssetCheckedOutBy);
        builder.add("data-asset-checked-out-by-formatted", currentAssetCheckedOutByFormatted);
        builder.add("data-asset-checked-out-by-current-user",Boolean.valueOf(isCurrentAssetCheckedOutByCurrentUser));
        builder.add("data-parent-asset-is-checked-out",Boolean.valueOf(isParentAssetCheckedOut));
        builder.add("data-parent-asset-checked-out-by-current-user", Boolean.valueOf(isParentAssetCheckedOutByCurrentUser));
        builder.add("data-msm-is-livecopy", Boolean.valueOf(isLiveCopy));

        boolean workflowActive = false;
        boolean workflowFailure = false;

        final AssetProcessingStateProvider assetProcessor = sling.getService(AssetProcessingStateProvider.class);
        if (assetProcessor.isProcessing(asset)) {
            workflowActive = true;
        }

                // flag a failed or unfinished video encoding
                if(node.hasNode("jcr:content") && mt.contains("video") && (isDMEnabled || s7configEnabled)
                        && node.getNode("jcr:content").hasProperty("status")) {
                    String status = node.getNode("jcr:content").getProperty("status").getString();
                    if(status.indexOf("Error") == 0 || (!workflowActive && !status.equals("Finished")))
                        workflowFailure = true;
                }

        //put flags on the builder
        builder.add("data-workflow-active",workflowActive);
        builder.add("data-workflow-failure", workflowFailure ? "true" : "false");
        // Defaults to the asset details page; content fragments open in the editor and take write
        // rights as edit rights, and sets open in the set preview.
        String assetLink = new StringBuilder(request.getContextPath()).append("/assetdetails.html").append(Text.escapePath(resource.getPath())).toString();
        String thumbnailUrl = null;
        if (isContentFragment) {
            assetLink = new StringBuilder(request.getContextPath())
                    .append("/editor.html")
                    .append(Text.escapePath(resource.getPath())).toString();
            canEdit = canWrite;
        } else if (isS7Set) {
            if(s7damType.equalsIgnoreCase("remote")) {
                // A remote set with a first related path previews that path and passes the asset
                // type; without one it previews itself and cannot be edited. Both use the image
                // server path for the thumbnail.
                if(!remotePath.isEmpty()) {
                    assetLink = new StringBuilder(request.getContextPath())
                        .append("/mnt/overlay/dam/gui/content/s7dam/sets/setpreview.html")
                        .append(Text.escapePath(remotePath))
                        .append(".remoteset/")
                        .append(scene7File)
                        .append("?remoteassettype=")
                        .append(displayName)
                        .toString();
                    attrs.add("data-remotepath", new StringBuilder(Text.escapePath(remotePath)) .append(".remoteset/") .append(scene7File).toString());
                }
                else {
                    assetLink = new StringBuilder(request.getContextPath())
                            .append("/mnt/overlay/dam/gui/content/s7dam/sets/setpreview.html")
                            .append(Text.escapePath(resource.getPath()))
                            .append(".remoteset/")
                            .append(scene7File).toString();
                    canEdit = false;
                }
                thumbnailUrl = new StringBuilder(request.getContextPath())
                    .append("/is/image/")
                    .append(scene7File)
                    .toString();
            }
            else {
                assetLink = new StringBuilder(request.getContextPath())
                        .append("/mnt/overlay/dam/gui/content/s7dam/sets/setpreview.html")
                        .append(Text.escapePath(resource.getPath())).toString();
            }
        }
        request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.remoteThumbnail", thumbnailUrl);

        final String status = ResourceUtil.getValueMap(metaNode).get("dam:status","");
        request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.status",status);
        builder.addOther("status",status);

        Double averageRating = 0.0;
        if(resource.getChild("jcr:content") != null){
            averageRating = resource.getChild("jcr:content").getValueMap().get("averageRating",0.0);
        }
        request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.averageRating",averageRating);

        // isArchive receives the metadata resource, so dc:format is read from metadata.
        boolean isArchiveFlag = isArchive(metaNode);
        request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isArchive",isArchiveFlag);

        Double creativeRating = 0.0;
        if(resource.getChild("jcr:content/metadata") != null){
            creativeRating = resource.getChild("jcr:content/metadata").getValueMap().get("xmp:Rating",0.0);
        }
        request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.creativeRating",creativeRating);

        // Sets are never offered for download.
        request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isDownloadable", !isS7Set);
        request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isSnippetTemplate", isSnippetTemplate(resource));

        final boolean isStockAsset = StockUtil.isStockAsset(resource);
        boolean isStockAssetLicensed = false;
        boolean isStockAccessible = false;
        request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isStockAsset",isStockAsset);

        // Stock assets expose their stock id and a path under /libs/dam/stock/asset/ on the meta
        // builder.
        if (isStockAsset) {
            final ValueMap nodeVM = ResourceUtil.getValueMap(metaNode);
            final String stockId = nodeVM.get("stock:id","");

            final StringBuilder stockUrlBuilder = new StringBuilder();
            stockUrlBuilder.append("/libs/dam/stock/asset/").append(stockId);
            String stockURL = stockUrlBuilder.toString();

            builder.addOther("stock-asset", String.valueOf(isStockAsset));
            builder.addOther("stock-id", stockId );
            builder.addOther("stock-path", stockURL);

            isStockAssetLicensed = StockUtil.isStockAssetLicensed(resource);
            request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isStockAssetLicensed", isStockAssetLicensed);
            builder.addOther("stock-asset-licensed", String.valueOf(isStockAssetLicensed));

            isStockAccessible = StockUtil.isStockAccessible(resource.getResourceResolver());
            request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isStockAccessible", isStockAccessible);
        }

        out.write("\n\n");
   String fragmentTitle = getFragmentTitle(resource, title);

                // Asset ids are computed with the fragment-editor action off, download on and the
                // launch toggle from FT_SITES-116, then appended to the node-level string.
                String assetActionRels = StringUtils.join(getAssetActionRels(canRead, canWrite, canAddChildNodes, canEdit, canAnnotate, isExpiredAdmin, isAssetExpired, isSubAssetExpired, isContentFragment ,isArchiveFlag, false, true,false,false, false, false, sling.getService(ToggleRouter.class).isEnabled("FT_SITES-116")), " ");
  actionRels = actionRels.concat(" " + assetActionRels);

  // replaceAll removes the ids from the joined string and leaves their separating spaces, so the
  // string may hold double spaces.
  actionRels = actionRels.replaceAll("cq-damadmin-admin-actions-adhocassetshare-activator", "");

  //removed default implementation of cq-damadmin-admin-actions-share-activator.
  actionRels = actionRels.replaceAll("cq-damadmin-admin-actions-share-activator","");


  if (isContentFragment) { //Add Actions for CF Cards only

      actionRels = actionRels.concat(" cq-cf-admin-actions-targetexport");

                // The target-delete action is offered only for fragments already exported with a
                // positive offer id.
                if(getTargetOfferID(resource) > 0){
                    actionRels = actionRels.concat(" cq-cf-admin-actions-targetdelete");
                }

  }
  request.setAttribute("actionRels", actionRels);

  // Replaces the remote thumbnail value; with no fragment thumbnail it is just context path,
  // prefix and suffix.
  thumbnailUrl = new StringBuilder(request.getContextPath()).append(prefix).append(getFragmentThumbnailUrl(asset)).append(suffix).toString();
  final ContentFragment fragment = resource.adaptTo(ContentFragment.class);
  // A resource that does not adapt to ContentFragment ends the page here, so no card markup is
  // written.
  if (fragment == null) {
    return;
  }
  String excerpt = getContentExcerpt(fragment.getElements(), 200);

  boolean hasContentExcerpt = (excerpt.length() > 0) ? true: false;
  boolean hasThumbnail = hasThumbnail(asset);


  boolean useAssociatedContent = false;
  Iterator<Resource> i = fragment.getAssociatedContent();
  ResourceCollection aContent=null;
  int total = 0;
  int MAX_FRAGMENT_ASSOCIATION = 10;
  // Counts associated resources, with total allowed to reach 11 because the test is <= 10; the
  // first collection with at least one resource becomes aContent.
  while(total <= MAX_FRAGMENT_ASSOCIATION && i.hasNext()) {
    ResourceCollection collection = i.next().adaptTo(ResourceCollection.class);
    Iterator<Resource> iterator = collection.getResources();
    if (aContent == null && iterator.hasNext()) {
      // we will use resource collection associated content
      useAssociatedContent = true;
      aContent = collection;
    }
    while (total <= MAX_FRAGMENT_ASSOCIATION && iterator.hasNext()) {
        iterator.next();
        total++;
    }
  }
  if(hasContentExcerpt){
    // "<hr/>" appears only when the excerpt came from more than one element, which selects the
    // multi-element style.
    final String contentExcerptClass= excerpt.contains("<hr/>") ? "excerpt-elements" : "excerpt";
    // The excerpt is attribute-encoded as a whole, and then only the line-break and rule markers
    // are turned back into tags. The replacement expects the encoder to turn '<' into "&lt;" and
    // leave "/>" untouched. Any other markup in the fragment text stays escaped.
    excerpt = "<div class=\"" + contentExcerptClass + "\">" +xssAPI.encodeForHTMLAttr(excerpt).replaceAll("&lt;br/>", "<br/>").replaceAll("&lt;hr/>", "<hr/>") + "</div>";
  }else if(!useAssociatedContent) {
    // Without an excerpt or associated content, a document-fragment icon takes its place.
    excerpt = "<coral-icon icon=\"documentFragment\" size=\"L\" class=\"center\"></coral-icon>";
  }

  attrs.addClass((excerpt.length() > 0) ? "contains-excerpt" : "");
  // addClass receives "" when the class does not apply.
  attrs.addClass((!hasThumbnail && !useAssociatedContent) ? "" : "have-thumbnail");

  // Conditionally show a link to go to the details
  if (allowNavigation) {
      attrs.addClass("foundation-collection-navigator");
      attrs.add("data-foundation-collection-navigator-href", xssAPI.getValidHref(assetLink));
  }

  // Add attribute to identify the card type
  attrs.add("data-item-type", resourceType1);

  // Add attribute to identify the editor to use when opening this item in the SPA
  attrs.add("data-editorkey", "contentfragment");

  // These three attributes feed the meta.jsp include below.
  request.setAttribute("com.adobe.assets.meta.content-fragment", fragment);
  request.setAttribute("com.adobe.assets.meta.content-fragment.collection-size", total);
  request.setAttribute("com.adobe.assets.meta.attributes", builder);

  // Access user metedata information
  Node rootNode = asset.adaptTo(Node.class);
  Node jcrcontent = rootNode.getNode("jcr:content");
  Node metadataNode = jcrcontent.getNode("metadata");

  Property avatarUrlProp = metadataNode.getProperty("livefyreUserAvatar");
  Value avatarUrlVal = avatarUrlProp.getValue();
  String avatarUrl = avatarUrlVal.getString();

  Property usernameProp = metadataNode.getProperty("livefyreUsername");
  Value usernameVal = usernameProp.getValue();
  String username = usernameVal.getString();

  Property profileUrlProp = metadataNode.getProperty("livefyreUserProfile");
  Value profileUrlVal = profileUrlProp.getValue();
  String profileUrl = profileUrlVal.getString();

  Property sourceProp = metadataNode.getProperty("livefyreSource");
  Value sourceVal = sourceProp.getValue();
  String source = sourceVal.getString();

  Property assetDescriptionProp = metadataNode.getProperty("livefyreAssetDescription");
  Value assetDescriptionVal = assetDescriptionProp.getValue();
  String assetDescription = assetDescriptionVal.getString();

  // The card type is optional: a missing value is logged and the description layout is used.
  String cardType = "";
  try {
      Property assetCardTypeProp = metadataNode.getProperty("livefyreAssetCardType");
      Value assetCardTypeVal = assetCardTypeProp.getValue();
      cardType = assetCardTypeVal.getString();
  } catch (Exception e) {
    log.error("Asset card type not found: " + e);
  }

  ValueMap vm = resource.getChild("jcr:content/metadata").getValueMap();

  // Photo cards use livefyreThumbnail only when livefyreContentHTML is non-empty; otherwise the
  // fragment thumbnail stays.
  if ("photo".equals(cardType) && !vm.get("livefyreContentHTML", "").isEmpty()) {
      thumbnailUrl = vm.get(LIVEFYRE_THUMBNAIL, "");
  }

  // Video cards need livefyreContentURL, livefyreContentHTML and livefyreThumbnail to exist; the
  // thumbnail replaces the card image.
  if ("video".equals(cardType)) {

      Property contentURL = metadataNode.getProperty("livefyreContentURL");
      Value contentURLVal = contentURL.getValue();
      String contentURLVid = contentURLVal.getString();

      Property contentHTML = metadataNode.getProperty("livefyreContentHTML");
      Value contentHTMLVal = contentHTML.getValue();
      String contentHTMLVid = contentHTMLVal.getString();

      Property thumbnail = metadataNode.getProperty("livefyreThumbnail");
      Value thumbnailVal = thumbnail.getValue();
      thumbnailUrl = thumbnailVal.getString();

  }

  String socialIcon = "";
  // Only "instagram.com" and "twitter.com" sources get a fixed icon; any other source gets none.
  if ("instagram.com".equals(source)) {
        socialIcon = "<coral-icon icon=\"instagram\" class=\"right socialIconAlign coral-Icon coral-Icon--instagram coral-Icon--sizeS\" size=\"S\" role=\"img\" aria-label=\"instagram\"></coral-icon>";
  }
  else if ("twitter.com".equals(source)){
      socialIcon = "<coral-icon icon=\"twitter\" class=\"right socialIconAlign coral-Icon coral-Icon--twitter coral-Icon--sizeS\" size=\"S\" role=\"img\" aria-label=\"twitter\"></coral-icon>";
  }

  // Fixed context label printed in the card content, HTML-encoded.
  String defaultMsg = "UGC";
  out.write('\n');

  if (_jspx_meth_sling_include_1(_jspx_page_context))
    return;
  out.write("\n<coral-card ");
  // Prints the tag attributes collected above, including classes, navigation href and editor key.
  out.print(attrs);
  out.write(">\n    <coral-card-asset class=\"coral-Card-asset ");
  out.print((hasContentExcerpt) ? "align-top" : "");
  out.write("\">\n        ");
  // Photo and video cards show the thumbnail, and video adds a play icon overlay; other types show
  // the description filtered by filterHTML instead of encoded.
  if ("photo".equals(cardType)) {
  out.write("\n            <img src=\"");
  out.print(xssAPI.getValidHref(thumbnailUrl));
  out.write("\" alt=\"\" itemprop=\"thumbnail\">\n        ");
  }
  else if ("video".equals(cardType)) {
  out.write("\n            <img src=\"");
  out.print(xssAPI.getValidHref(thumbnailUrl));
  out.write("\" alt=\"\" itemprop=\"thumbnail\">\n            <div style=\"position: absolute; left: 40%; color: black; top: 40%;\">\n                <coral-icon icon=\"playCircle\" size=\"L\"></coral-icon>\n            </div>\n        ");
  }
  else {
  out.write("\n            <p style=\"width:85%;\"> ");
  // filterHTML keeps allowed markup from the description, while the username below is fully
  // encoded.
  out.print(xssAPI.filterHTML(assetDescription));
  out.write(" </p>\n        ");
  }
  out.write("\n        <div class=\"livefyre-fragment-overlay\">");
  out.print(xssAPI.filterHTML(assetDescription));
  out.write("</div>\n        ");
  if (_jspx_meth_sling_include_2(_jspx_page_context))
    return;
  out.write("\n    </coral-card-asset>\n    <coral-card-content>\n        <coral-card-context class=\"coral-Card-context\">");
  out.print(xssAPI.encodeForHTML(defaultMsg));
  out.write("</coral-card-context>\n        <div class=\"foundation-collection-item-title\" value=\"");
  out.print(xssAPI.encodeForHTMLAttr(fragmentTitle));
  out.write("\">\n            ");
  // Only twitter.com posts show the avatar; its onerror handler swaps in the default user icon
  // when the image fails to load.
  if("twitter.com".equals(source)) {
  out.write("\n            <img class = \"user-avatar\" src=\"");
  out.print(xssAPI.getValidHref(avatarUrl));
  out.write("\" onerror=\"this.src= '/libs/social/integrations/livefyre/aem-livefyre/admin/clientlibs/ugc/default_user_icon.png'\" style=\"height: 30px; width:30px; border-radius:50%;\"/>\n            ");
  }
  out.write("\n            <a target = \"_blank\" href = \"");
  // getValidHref checks the profile URL before it is placed in the link.
  out.print(xssAPI.getValidHref(profileUrl));
  out.write("\" style=\"color:black;padding-top:5px;padding-left:5px;position: fixed;text-overflow: ellipsis;white-space: nowrap;overflow: hidden;width: 60%;text-transform: none;\">@");
  out.print(xssAPI.encodeForHTML(username));
  out.write("</a><span style=\"float: right; padding: 5px;\">");
  // Printed without encoding because it is one of the fixed markup strings chosen above or "".
  out.print(socialIcon);
  out.write("</span>\n        </div>\n    </coral-card-content>\n    ");
  if (_jspx_meth_sling_include_3(_jspx_page_context))
    return;
  out.write("\n    ");
  if (_jspx_meth_sling_include_4(_jspx_page_context))
    return;
  out.write("\n</coral-card>\n");
  if (_jspx_meth_sling_include_5(_jspx_page_context))
    return;
  out.write("\n\n\n");
        } catch (java.lang.Throwable t) {
        // Any error other than SkipPageException discards buffered output and goes to the page's
        // exception handling; the finally block releases the page context in every case.
        if (!(t instanceof javax.servlet.jsp.SkipPageException)){
          out = _jspx_out;
          if (out != null && out.getBufferSize() != 0)
            try { out.clearBuffer(); } catch (java.io.IOException e) {}
          if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
        }
      } finally {
        _jspxFactory.releasePageContext(_jspx_page_context);
      }
  }

  /**
   * Includes the smart-crop render condition resource type, which sets the request attribute read
   * right after it; like the other include helpers it returns true when the tag requests
   * SKIP_PAGE, which ends _jspService.
   */
  private boolean _jspx_meth_sling_include_0(final javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    // sling:include
    org.apache.sling.scripting.jsp.taglib.IncludeTagHandler _jspx_th_sling_include_0 = (org.apache.sling.scripting.jsp.taglib.IncludeTagHandler) _jspx_tagPool_sling_include.get(org.apache.sling.scripting.jsp.taglib.IncludeTagHandler.class);
    _jspx_th_sling_include_0.setPageContext(_jspx_page_context);
    _jspx_th_sling_include_0.setParent(null);
    _jspx_th_sling_include_0.setResourceType("dam/gui/components/s7dam/smartcroprenditions/rendercondition");
    int _jspx_eval_sling_include_0 = _jspx_th_sling_include_0.doStartTag();
    if (_jspx_th_sling_include_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _jspx_tagPool_sling_include.reuse(_jspx_th_sling_include_0);
      return true;
    }
    _jspx_tagPool_sling_include.reuse(_jspx_th_sling_include_0);
    return false;
  }

  /**
   * Includes meta.jsp, which reads the fragment, collection size and meta attributes set just
   * before.
   */
  private boolean _jspx_meth_sling_include_1(final javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    // cq:include
    IncludeTag _jspx_th_sling_include_1 = (IncludeTag) _jspx_tagPool_cq_include.get(IncludeTag.class);
    _jspx_th_sling_include_1.setPageContext(_jspx_page_context);
    _jspx_th_sling_include_1.setParent(null);
    _jspx_th_sling_include_1.setScript("meta.jsp");
    int _jspx_eval_sling_include_1 = _jspx_th_sling_include_1.doStartTag();
    if (_jspx_th_sling_include_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _jspx_tagPool_cq_include.reuse(_jspx_th_sling_include_1);
      return true;
    }
    _jspx_tagPool_cq_include.reuse(_jspx_th_sling_include_1);
    return false;
  }

  /**
   * Includes insight.jsp inside the card asset area after the overlay.
   */
  private boolean _jspx_meth_sling_include_2(final javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    // cq:include
    IncludeTag _jspx_th_sling_include_2 = (IncludeTag) _jspx_tagPool_cq_include.get(IncludeTag.class);
    _jspx_th_sling_include_2.setPageContext(_jspx_page_context);
    _jspx_th_sling_include_2.setParent(null);
    _jspx_th_sling_include_2.setScript("insight.jsp");
    int _jspx_eval_sling_include_2 = _jspx_th_sling_include_2.doStartTag();
    if (_jspx_th_sling_include_2.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _jspx_tagPool_cq_include.reuse(_jspx_th_sling_include_2);
      return true;
    }
    _jspx_tagPool_cq_include.reuse(_jspx_th_sling_include_2);
    return false;
  }

  /**
   * Includes the shared card banner script inside the card, after its content.
   */
  private boolean _jspx_meth_sling_include_3(final javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    // cq:include
    IncludeTag _jspx_th_sling_include_3 = (IncludeTag) _jspx_tagPool_cq_include.get(IncludeTag.class);
    _jspx_th_sling_include_3.setPageContext(_jspx_page_context);
    _jspx_th_sling_include_3.setParent(null);
    _jspx_th_sling_include_3.setScript("/libs/dam/gui/coral/components/admin/contentrenderer/card/common/card-banner.jsp");
    int _jspx_eval_sling_include_3 = _jspx_th_sling_include_3.doStartTag();
    if (_jspx_th_sling_include_3.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _jspx_tagPool_cq_include.reuse(_jspx_th_sling_include_3);
      return true;
    }
    _jspx_tagPool_cq_include.reuse(_jspx_th_sling_include_3);
    return false;
  }

  /**
   * Includes applicableRelationships.jsp, which can read the actionRels request attribute set
   * earlier.
   */
  private boolean _jspx_meth_sling_include_4(final javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    // cq:include
    IncludeTag _jspx_th_sling_include_4 = (IncludeTag) _jspx_tagPool_cq_include.get(IncludeTag.class);
    _jspx_th_sling_include_4.setPageContext(_jspx_page_context);
    _jspx_th_sling_include_4.setParent(null);
    _jspx_th_sling_include_4.setScript("applicableRelationships.jsp");
    int _jspx_eval_sling_include_4 = _jspx_th_sling_include_4.doStartTag();
    if (_jspx_th_sling_include_4.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _jspx_tagPool_cq_include.reuse(_jspx_th_sling_include_4);
      return true;
    }
    _jspx_tagPool_cq_include.reuse(_jspx_th_sling_include_4);
    return false;
  }

  /**
   * Includes quickActions.jsp after the card element is closed.
   */
  private boolean _jspx_meth_sling_include_5(final javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    // cq:include
    IncludeTag _jspx_th_sling_include_5 = (IncludeTag) _jspx_tagPool_cq_include.get(IncludeTag.class);
    _jspx_th_sling_include_5.setPageContext(_jspx_page_context);
    _jspx_th_sling_include_5.setParent(null);
    _jspx_th_sling_include_5.setScript("quickActions.jsp");
    int _jspx_eval_sling_include_5 = _jspx_th_sling_include_5.doStartTag();
    if (_jspx_th_sling_include_5.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _jspx_tagPool_cq_include.reuse(_jspx_th_sling_include_5);
      return true;
    }
    _jspx_tagPool_cq_include.reuse(_jspx_th_sling_include_5);
    return false;
  }
}
