/*
 * Renders one content fragment asset as a Coral card in the assets admin. Along the way it gathers
 * many facts about the asset, such as access rights, publication state, checkout, expiry, size,
 * type label and view settings, and stores them as request attributes and as hidden meta
 * attributes. _jspService drives everything in a fixed order: it binds the Sling objects, derives
 * access flags, runs the smart crop include, calls the helper methods and finally writes the card
 * markup. Several request attributes, such as isDamAdmin, buildEntryMap and the remote mount
 * point, are written only when absent, so later items rendered in the same request reuse them.
 */
package libs.dam.cfm.components.v2.asset;

import com.adobe.cq.dam.cfm.ContentElement;
import com.adobe.cq.dam.cfm.ContentFragment;
import com.adobe.cq.remotedam.config.RemoteDamConfigProvider;
import com.adobe.granite.comments.CommentCollection;
import com.adobe.granite.comments.CommentManager;
import com.adobe.granite.security.authorization.AuthorizationService;
import com.adobe.granite.security.user.UserProperties;
import com.adobe.granite.security.user.UserPropertiesManager;
import com.adobe.granite.security.user.util.AuthorizableUtil;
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
import com.day.cq.workflow.exec.Workflow;
import com.day.cq.workflow.status.WorkflowStatus;

import java.io.IOException;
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
import org.apache.jackrabbit.JcrConstants;
import org.apache.jackrabbit.api.security.user.Authorizable;
import org.apache.jackrabbit.api.security.user.User;
import org.apache.jackrabbit.util.Text;
import org.apache.sling.api.SlingException;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceUtil;
import org.apache.sling.api.resource.ValueMap;
import org.apache.sling.api.scripting.SlingBindings;
import org.apache.sling.api.scripting.SlingScriptHelper;
import org.apache.sling.caconfig.resource.ConfigurationResourceResolver;
import org.apache.sling.featureflags.Features;
import org.apache.sling.resource.collection.ResourceCollection;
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

/**
 * Renders a content fragment asset as a card.
 */
public final class asset__002e__v2__002e__jsp extends HttpJspBase
        implements JspSourceDependent {
    /**
     * Request attribute name under which _jspService stores whether the scene7 feature flag is
     * enabled.
     */
    public static final String ISREMOTE = "isremote";

    /** Outputs a translated variable with HTML encoding.
     * @param xssAPI XSS API used to sanitize.
     * @param i18n Translation helper to get translated string from key.
     * @param key translation key.
     * @return translated and sanitized variable in key.
     */
    protected final String outVar(XSSAPI xssAPI, I18n i18n, String key) {
        // Translation runs before encoding, so any markup inside a translated string is escaped as
        // well and shows up as text.
        return xssAPI.encodeForHTML(i18n.getVar(key));
    }
    /** Outputs a translated variable with HTML attribute encoding.
     * @param xssAPI XSS API used to sanitize.
     * @param i18n Translation helper to get translated string from key.
     * @param key translation key.
     * @return translated and sanitized variable in key.
     */
    protected final String outAttrVar(XSSAPI xssAPI, I18n i18n, String key) {
        // Use this variant when the value goes inside a quoted attribute, and outVar when it goes
        // into element text.
        return xssAPI.encodeForHTMLAttr(i18n.getVar(key));
    }

    /**
     * Keys of the JSON object that getViewSettings builds. Card width, insight, date format and
     * properties are also read under these same names from the view configuration resource.
     */
    final String VIEW_SETTINGS_PN_INSIGHT = "insight";
    final String VIEW_SETTINGS_PN_NAME = "name";
    final String VIEW_SETTINGS_PN_CARD_WIDTH = "cardWidth";
    final String VIEW_SETTINGS_PN_PROPS = "properties";
    final String VIEW_SETTINGS_PN_DATE_FORMAT = "dateFormat";
    
    /**
     * Identifiers of the card properties, passed to the client through the view settings. When no
     * view configuration exists, getViewSettings puts all ten of them into the default properties
     * array.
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
     * View used when the user has saved no preference, or whenever the SHOW_INSIGHT request
     * attribute is present.
     */
    final String DEFAULT_VIEW_SETTING_NAME = "large";
    /**
     * Key inside the user's preferences resource that holds the name of the chosen view.
     */
    final String VIEW_SETTINGS_PREFERENCE_NAME = "dam.viewsettings";
    final String COLUMN_WIDTH_PREFERENCE_NAME  = "dam.viewsettings.columnWidth";
    /**
     * getViewConfigResource passes this bucket and path to the configuration resolver and appends
     * the view name, so the default view is looked up as dam/assetview/large under the settings
     * bucket.
     */
    final String VIEW_SETTINGS_CONFIG_BUCKET = "settings";
    final String VIEW_SETTINGS_CONFIG_PATH = "dam/assetview";
        
    /**
     * Keys of the maps returned by getVideoRenditions and getAudioRenditions. The OGG key is
     * shared by both, and the three proxy keys are only ever set together.
     */
    final String RENDITION_TYPE_OGG = "rendition.ogg";
    final String RENDITION_TYPE_MP4 = "rendition.mp4";
    final String RENDITION_TYPE_MPEG = "rendition.mpeg";
    final String RENDITION_TYPE_WAV = "rendition.wav";
    final String RENDITION_TYPE_M4V = "rendition.m4v";
    final String RENDITION_TYPE_PROXY = "rendition.proxy";
    final String RENDITION_TYPE_PROXY_THUMB = "rendition.proxy.thumbnail";
    final String RENDITION_TYPE_PROXY_MIMETYPE = "rendition.proxy.mimetype";
    /**
     * Request attribute whose mere presence makes getViewSettings ignore the saved preference and
     * use the default view.
     */
    final String SHOW_INSIGHT = "showInsight";
    /**
     * In getThumbnailUrl, the original may serve as the thumbnail only when its dam:size is
     * strictly below this byte count.
     */
    final long MAX_PREVIEW_SIZE = 5242880L; //use a 5 MB limit for preview
    /**
     * Portal replication properties on jcr:content. getPublicationStatus relies on them only when
     * the action property exists and the portal date is not older than cq:lastReplicated.
     */
    final String REPLICATION_ACTION_STATUS_PROP = "dam:portalReplicationAction";
    final String REPLICATION_LAST_PUBLISHED = "dam:portalReplicationDate";

    /**
     * Relative path of a manually uploaded thumbnail. hasThumbnail, getFragmentThumbnailUrl and
     * getThumbnailUploadPath all resolve it against the asset resource.
     */
    public static final String THUMBNAIL_PATH = "jcr:content/thumbnail.png";
    /**
     * Metadata child read by getLivefyreThumbnailURL; the two property names below are looked up
     * in that metadata.
     */
    public static final String METADATA_PATH = "jcr:content/metadata";
    public static final String LIVEFYRE_ID = "livefyreId";
    public static final String LIVEFYRE_THUMBNAIL = "livefyreThumbnail";

    private List<String> getActionRels(Resource resource, Asset asset, AccessControlManager accessControlManager){
     
    	List<String> actionRels = new ArrayList<String>();
		return actionRels;	
    }


    /**
     * Get the thumbnail URL based on the provided asset resource.
     *
     * @param asset the asset whose thumbnail URL is being retrieved.
     * @param thumbnailSize width and height of the thumbnail.
     * @param isAdmin whether the original rendition may be used as thumbnail
     * @param isOriginalAllowedAnimatedGif whether animated gifs are shown from their original
     * @param scriptHelper script helper used to look up services
     * @return the thumbnail URL.
     */
    private String getThumbnailUrl(Asset asset, int thumbnailSize, boolean isAdmin, boolean isOriginalAllowedAnimatedGif, SlingScriptHelper scriptHelper) {
        String renditionPath = "";

        DefaultThumbnailService defaultThumbnailService = scriptHelper.getService(DefaultThumbnailService.class);

        // No asset: fall back to the default thumbnail.
        if (null != defaultThumbnailService && asset == null) {
            return defaultThumbnailService.getDefaultThumbnail(null);
        }
        else {
            final String mimeType = asset.getMimeType();
            // Best-fit selection picks a rendition for the requested size. Null means none fits,
            // which leads to the branch below that may use the original or fall back to the
            // default thumbnail.
            Rendition rendition = UIHelper.getBestfitRendition(asset, thumbnailSize);

            if (null != rendition) {
                // For an animated GIF, when allowed, the original file is used even if a smaller
                // best-fit rendition exists, so the card shows the original GIF.
                if ("image/gif".equals(mimeType) && isOriginalAllowedAnimatedGif) {
                    rendition = asset.getRendition("original");
                    renditionPath = rendition.getPath();
                } else if ("original".equals(rendition.getName()) && !isAdmin) {
                    renditionPath = defaultThumbnailService.getDefaultThumbnail(mimeType);
                } else {
                    // The rendition path is built from the asset path, for example
                    // /content/dam/a.jpg/jcr:content/renditions/thumb.png for a rendition named
                    // thumb.png.
                    renditionPath = asset.getPath() +
                            "/jcr:content/renditions/" + rendition.getName();
                }
            } else {
                // With no best fit, the original is used only if the browser can render its mime
                // type and dam:size is present and below MAX_PREVIEW_SIZE. For example, a 2 MB PNG
                // qualifies, while a 6 MB PNG, or one without dam:size, gets the default
                // thumbnail.
                rendition = asset.getRendition("original");
                final String assetSize = (null != asset.getMetadata("dam:size"))
                        ? asset.getMetadata("dam:size").toString()
                        : null;
                // dam:size is parsed as a long, so a non-numeric value makes parseLong throw a
                // NumberFormatException out of this method.
                if (null != rendition && UIHelper.canRenderOnWeb(rendition.getMimeType()) && assetSize != null && Long.parseLong(assetSize) < MAX_PREVIEW_SIZE) {
                    renditionPath = rendition.getPath();
                } else {
                    renditionPath = defaultThumbnailService.getDefaultThumbnail(mimeType);
                }
            }
        }
        // Escape the renditionPath before returning
        return Text.escapePath(renditionPath);
    }
        /**
         * Convenience overload. Without a node the S7 checks are skipped, and canSmartCrop is
         * passed as false, so the smart crop action is never offered through it.
         */
        private List<String> getActionRels(boolean readWorkflowAccess, boolean replicateAccess, boolean deleteAccess, boolean modifyAccessControlAccess,
            boolean modifyPropertiesAccess, boolean addChildNodesAccess, boolean isExpiredAsset, boolean isExpired,
            boolean isAdmin, boolean isContentFrag){
            return getActionRels(null, readWorkflowAccess, replicateAccess, deleteAccess, modifyAccessControlAccess, modifyPropertiesAccess, addChildNodesAccess, isExpiredAsset, isExpired, isAdmin, isContentFrag, false);
    }

        /**
         * Builds the list of toolbar action ids for one item; _jspService joins the list with
         * spaces into the actionRels request attribute. Each id is added only when its required
         * privilege or asset trait holds, so the order of the list follows the order of the checks
         * below.
         */
        private List<String> getActionRels(Node node, boolean readWorkflowAccess, boolean replicateAccess, boolean deleteAccess, boolean modifyAccessControlAccess,
            boolean modifyPropertiesAccess, boolean addChildNodesAccess, boolean isExpiredAsset, boolean isExpired,
            boolean isAdmin, boolean isContentFrag, boolean canSmartCrop){
        List<String> actionRels = new ArrayList<String>();
        boolean isS7Asset = false;
        boolean isS7Set = false;

        // S7 detection: a metadata property dam:scene7ID marks an S7 asset, and a dam:s7damType
        // ending in Set additionally marks it as a set. Any repository error is swallowed and
        // leaves both flags false.
        if (node != null) {
            try {
                if (node.hasProperty("jcr:content/metadata/dam:scene7ID")) {
                    String type = node.hasProperty("jcr:content/dam:s7damType") ?
                        node.getProperty("jcr:content/dam:s7damType").getString() : "";
                    isS7Asset = true;
                    if (type.endsWith("Set")) {
                        isS7Set = true;
                    }
                }
                }
            catch(Exception e) {

                }
        }

            // Added before any privilege or expiry check, so every item offers removal from a
            // collection.
            actionRels.add("cq-damadmin-admin-actions-removefromcollection");

            // Admins get the copy, publish, move, share and create actions even for expired
            // assets. Other users get them only when neither the asset nor its subassets are
            // expired.
            if(isAdmin || (!isExpiredAsset && !isExpired)){
                boolean addedShare = false;
            actionRels.add("cq-siteadmin-admin-actions-copy-activator");

            // Site publish is offered with either workflow read access or replicate access. The
            // DAM publish action below requires replicate access.
            if ((readWorkflowAccess || replicateAccess)){

                actionRels.add("cq-siteadmin-admin-actions-publish-activator");
            }

            if ((replicateAccess)){
                actionRels.add("cq-damadmin-admin-actions-publish-activator");
                // mpshare is withheld from S7 sets and from content fragments. S7 assets also get
                // the dmpublish action.
                if (!isS7Set && !isContentFrag) {
                    actionRels.add("cq-damadmin-admin-actions-mpshare-activator");
                }
                    if (isS7Asset) {
                        actionRels.add("cq-damadmin-admin-actions-dmpublish-activator");
                    }
            }


            if (deleteAccess) {
            actionRels.add("cq-damadmin-admin-actions-move-activator");
            }

            // Ad hoc sharing and public link sharing both require modifyAccessControl. addedShare
            // then enables the generic share action, so share never appears without those two.
            if (modifyAccessControlAccess){
                addedShare = true;
            actionRels.add("cq-damadmin-admin-actions-adhocassetshare-activator");
            actionRels.add("cq-damadmin-admin-actions-publicLinkShare-activator");
            }

            if (addedShare){
                actionRels.add("cq-damadmin-admin-actions-share-activator");
            }

            // Create requires both property modification and child node creation. Either right
            // alone is not enough.
            if (modifyPropertiesAccess && addChildNodesAccess){
            actionRels.add("cq-damadmin-admin-actions-create-activator");
            }

            }

            // Unpublish actions sit outside the expiry check, so a user with replicate access can
            // unpublish an expired asset. The same S7 set and fragment exclusions apply as for
            // publishing.
            if ((replicateAccess)){
            actionRels.add("cq-damadmin-admin-actions-unpublish-activator");
            actionRels.add("cq-siteadmin-admin-actions-unpublish-activator");

                if (!isS7Set && !isContentFrag) {
                    actionRels.add("cq-damadmin-admin-actions-mpunshare-activator");
                }
                if (isS7Asset) {
                    actionRels.add("cq-damadmin-admin-actions-dmpublish-activator");
                }
            }

            // Delete also sits outside the expiry check and depends only on delete access.
            if ((deleteAccess)){
                actionRels.add("cq-damadmin-admin-actions-delete-activator");
        }

        // canSmartCrop comes from the render condition that _jspService checks right after the
        // smart crop include.
        if (canSmartCrop){
                actionRels.add("cq-damadmin-admin-actions-smartcrop-activator");
        }
            return actionRels;
    }
    
    /**
     * Returns the display language string for an asset's language root
     * Example: German (de)
     * 
     * @param resourcePath The asset resource_path
     * @param linkToLvg if true, the language root itself yields no language
     * @return the string representation of the language
     */
    private String getDisplayLanguage(String resourcePath, Boolean linkToLvg) {
        String languageRoot = null;
        String languageFolder = null;
        String langauge = "";
        // LanguageUtil returns the nearest ancestor path that names a language, or null. For
        // example, /content/dam/site/de/products/a.jpg gives /content/dam/site/de.
        languageRoot = LanguageUtil.getLanguageRoot(resourcePath);
        
        // When linkToLvg is true and the path is itself the language root, no folder is taken, so
        // the result is the empty string.
        if (languageRoot != null && (!linkToLvg || !languageRoot.equals(resourcePath))){
                languageFolder = languageRoot.substring(languageRoot.lastIndexOf("/") + 1);
        }
        
        if (languageFolder != null) {
            // The last path segment, for example de, is turned into a Locale. It gives German (de)
            // under an English default locale, or just " (de)" when no Locale is found.
            Locale locale = LanguageUtil.getLocale(languageFolder);
                if (locale != null){
                    langauge = locale.getDisplayLanguage();
                }
            langauge = langauge + " (" + languageFolder + ")";
        }
        return langauge;
        }
    
    /**
     * @param resourceNode 
     * @return if it's a merged print template
     */
   private boolean isMergedPrintTemplate(Node resourceNode) {
        // True only when metadata dam:merged-type equals exactly "template". A missing node or any
        // repository error is logged and yields false.
        try {
            if (resourceNode.hasProperty("jcr:content/metadata/dam:merged-type") && resourceNode.getProperty("jcr:content/metadata/dam:merged-type").getString().equals("template")) {
                return true;
            }
        } catch (Exception e) {
            log("Exception occurred while checking whether the asset is Merged print Template " + e.getMessage());
          }
          return false;
    } 
   
   /**
     * @param resourceNode
     * @return if it's an merged print asset 
     */
  private boolean isMergedPrintAsset(Node resourceNode) {
      try {
          // A merged print asset is recognised only by the presence of the
          // jcr:content/related/catalog-pages child node.
          if ( resourceNode.hasNode("jcr:content/related/catalog-pages")) {
              return true;
          }
       } catch (Exception e) {
           log("Exception occurred while checking whether the asset is Merged print asset " + e.getMessage());
         }
       return false;
   }  
 
  /**
	 * @param resourceNode 
	 * @return if it's an indesign template asset has tag's metadata exported.
  */   
  private boolean hasIndesignTags(Node resourceNode) {
       try {
           // Looks for an XML rendition named after the asset without its last extension. For
           // example, brochure.indd needs jcr:content/renditions/brochure.xml.
           if (resourceNode.hasNode("jcr:content/renditions/" + getResourceName(resourceNode) + ".xml")) {
               return true;
           }
       } catch (Exception e) {
           log("Exception occurred while checking whether the asset has indesign tag's xml exported " + e.getMessage());
       }
       return false;
   }
  
  /**
   * Strips only the last extension: a.b.indd gives a.b. A name with no dot, or whose only dot is
   * at index 0 such as .hidden, is kept whole.
   */
  private static String getResourceName(Node resourceNode) throws RepositoryException {
      String resourceName = resourceNode.getName();
      int dotIndex = resourceName.lastIndexOf('.');
      return (dotIndex > 0) ? resourceName.substring(0,dotIndex) : resourceName;
  }
  
  /**
   * Returns null only when the rendition has no property map at all. A missing property yields the
   * empty string default, which callers test with isNotEmpty.
   */
  private String getProxyRenditionProperty(Rendition rendition, String propertyName){
      ValueMap valueMap = rendition.getProperties();
      String property = null;
      
      if (valueMap != null){
         property = valueMap.get(propertyName, "");
      }
      
      return property;
  }

  /**
   * Returns the video renditions list or empty list if none were found.
   */
  private Map<String, String> getVideoRenditions(Asset asset, SlingScriptHelper scriptHelper) {
     // Collects at most one path per video format plus the three proxy entries. When several
     // renditions share a format, the one listed last wins.
     Map<String, String> videoRenditions = new HashMap<String, String>();

     String oggPath = null, mp4Path = null, m4vPath = null;
     String proxyUrl = null, proxyThumbUrl = null, proxyMimeType = null;

     // check if direct access to the original is allowed
     final SlingHttpServletRequest request = scriptHelper.getRequest();
     // The allowOriginal request attribute must be a Boolean when present. When it is absent,
     // direct access to the original is allowed.
     final boolean isOriginalAllowed = request.getAttribute("allowOriginal") != null ? ((Boolean)
             request.getAttribute("allowOriginal")) : true;

     //Get the features service
     boolean enableDynamicMedia = false;
     final Features featureSvc = scriptHelper.getService(Features.class);
     // Proxy URLs are considered only when the dynamic media feature flag both exists and is
     // enabled. Otherwise proxyHost stays null for every rendition.
     if (featureSvc.getFeature("com.adobe.dam.asset.dynamicmedia.feature.flag") != null && featureSvc.isEnabled("com.adobe.dam.asset.dynamicmedia.feature.flag")) {
         enableDynamicMedia = true;
     }

     Iterator<Rendition> renditions = asset.listRenditions();

     while (renditions.hasNext()) {
          Rendition rendition = renditions.next();
          String mimeType = rendition.getMimeType();

          // Skipping the original here keeps it out of the map whenever direct access to it is
          // denied.
          if (!isOriginalAllowed && "original".equals(rendition.getName())) {
              continue;
          }

          String proxyHost = null;
          if (enableDynamicMedia) {
              proxyHost = getProxyRenditionProperty(rendition, "dam:proxyUrl");
          }

          // A rendition carrying dam:proxyUrl is served through the dynamic media service. With
          // service URL S, registration id R and proxy path P, the URL is S + "private/" + R + P,
          // and the thumbnail is /is/image plus the asset path.
          if (StringUtils.isNotEmpty(proxyHost)) {
             String dmsUrl = DynamicMediaServicesConfigUtil.getServiceUrl(request.getResourceResolver());
             String regId = DynamicMediaServicesConfigUtil.getRegistrationId(request.getResourceResolver());
             proxyUrl = dmsUrl + "private/" + regId + proxyHost;
             proxyMimeType = rendition.getMimeType();
             proxyThumbUrl = "/is/image" + asset.getPath();
          } else if(mimeType != null) {
              if (mimeType.equals("video/ogg")) {
                  oggPath = rendition.getPath();
              }
              if (mimeType.equals("video/mp4")) {
                  mp4Path = rendition.getPath();
              }
              if (rendition.getMimeType().endsWith("m4v")) {
                 m4vPath = rendition.getPath();
              }
         }
     }

     // Populate the videoRenditions map with the paths to the renditions
     if (oggPath != null) {
        videoRenditions.put(RENDITION_TYPE_OGG, oggPath);
     }
     if (mp4Path != null) {
         videoRenditions.put(RENDITION_TYPE_MP4, mp4Path);
     }
     if (m4vPath != null) {
          videoRenditions.put(RENDITION_TYPE_M4V, m4vPath);
     }

     // The three proxy entries are added together, from the last proxied rendition seen.
     if(proxyUrl != null) {
       videoRenditions.put(RENDITION_TYPE_PROXY, proxyUrl);
       videoRenditions.put(RENDITION_TYPE_PROXY_THUMB, proxyThumbUrl);
       videoRenditions.put(RENDITION_TYPE_PROXY_MIMETYPE, proxyMimeType);
     }

     return videoRenditions;
  }

  /**
  * Checks whether the video can be played by the desktop
  *
  * @return boolean indicating whether the video can be played
  * or not
  */
 private boolean isSupportedVideo(Asset asset, SlingScriptHelper scriptHelper) {
    // Playability check used for the card. It returns false for a null asset or a null mime type.
    final SlingHttpServletRequest request = scriptHelper.getRequest();
    boolean isSupportVideo = false;

     if (asset != null) {
         // check if direct access to the original is allowed
         final boolean isOriginalAllowed = request.getAttribute("allowOriginal") != null ? ((Boolean)
                request.getAttribute("allowOriginal")) : true;

         String mimeType = asset.getMimeType();
          if(mimeType == null) {
             return isSupportVideo;
         }
         // Flash counts as video here. An asset is playable when any usable rendition exists, or
         // when the original is allowed and its own mime type is one of the listed formats.
         if (mimeType.contains("video") || mimeType.equals("application/x-shockwave-flash")) {
            Map<String, String> renditions = getVideoRenditions(asset, scriptHelper);

            if ( !renditions.isEmpty() ||
                (isOriginalAllowed && (mimeType.equals("video/mp4") || mimeType.equals("video/ogg") ||
                  mimeType.equals("video/quicktime") || mimeType.equals("video/webm") ||
                  mimeType.equals("video/x-ms-wmv") || mimeType.equals("application/x-shockwave-flash")))) {
                isSupportVideo = true;
            }
        }
     }
     return isSupportVideo;
}

  /**
   * Returns the audio renditions list or empty list if none were found.
   */
  private Map<String, String> getAudioRenditions(Asset asset, SlingScriptHelper scriptHelper) {
     // Same scan as for video but without proxy handling. The last rendition of each format wins.
     Map<String, String> audioRenditions = new HashMap<String, String>();

     String oggPath= null, mpegPath = null, wavPath = null;

     // check if direct access to the original is allowed
     final SlingHttpServletRequest request = scriptHelper.getRequest();
     final boolean isOriginalAllowed = request.getAttribute("allowOriginal") != null ? ((Boolean)
             request.getAttribute("allowOriginal")) : true;

     Iterator<Rendition> renditions = asset.listRenditions();

     while (renditions.hasNext()) {
          Rendition rendition = renditions.next();

          if (!isOriginalAllowed && "original".equals(rendition.getName())) {
             continue;
          }

          if (rendition.getMimeType().equals("audio/ogg")) {
             oggPath = rendition.getPath();
          }

          if (rendition.getMimeType().equals("audio/mpeg")) {
             mpegPath = rendition.getPath();
          }

          // Both audio/x-wav and audio/wav map to the single WAV key.
          if (rendition.getMimeType().equals("audio/x-wav") ||
              rendition.getMimeType().equals("audio/wav"))   {
             wavPath = rendition.getPath();
          }
     }

     // Populate the audioRenditions map with the paths to the renditions
     if (oggPath != null) {
        audioRenditions.put(RENDITION_TYPE_OGG, oggPath);
     }
     if (mpegPath != null) {
         audioRenditions.put(RENDITION_TYPE_MPEG, mpegPath);
     }
     if (wavPath != null) {
          audioRenditions.put(RENDITION_TYPE_WAV, wavPath);
     }

     return audioRenditions;
  }

  /**
  * Checks whether the audio can be played by the desktop
  *
  * @return boolean indicating whether the audio can be played
  * or not
  */
 private boolean isSupportedAudio(Asset asset, SlingScriptHelper scriptHelper) {
    final SlingHttpServletRequest request = scriptHelper.getRequest();
    boolean isSupportAudio = false;

     if (asset != null) {
         // check if direct access to the original is allowed
         final boolean isOriginalAllowed = request.getAttribute("allowOriginal") != null ? ((Boolean)
                request.getAttribute("allowOriginal")) : true;

         String mimeType = asset.getMimeType();
          if(mimeType == null) {
             return isSupportAudio;
         }
         // Only mime types containing audio qualify. With no renditions, the original must be
         // allowed and its type must be mpeg, ogg or x-wav; plain audio/wav is not in that list.
         if (mimeType.contains("audio") ) {
            Map<String, String> renditions = getAudioRenditions(asset, scriptHelper);

            if ( !renditions.isEmpty() ||
                (isOriginalAllowed && (mimeType.equals("audio/mpeg") || mimeType.equals("audio/ogg") ||
                  mimeType.equals("audio/x-wav")))) {
                isSupportAudio = true;
            }
        }
     }
     return isSupportAudio;
}

    /**
     * Same default as the inline checks in the media methods: a missing allowOriginal attribute
     * means true, and a present value is cast to Boolean.
     */
    private boolean isOriginalAllowed(HttpServletRequest request) {
        boolean isOriginalAllowed = true;
        Object obj = request.getAttribute("allowOriginal");
        if (obj != null) {
            isOriginalAllowed = (Boolean) obj;
        }
        return isOriginalAllowed;
    }

    /**
     * Get the resource title
     * @param resource resource
     * @param noResultsMessage unused parameter
     * @return the title of the resource
     */
    private String getResourceTitle(Resource resource, String noResultsMessage) {
        return DamUtil.getTitle(resource);
    }

    /**
     * Get the absolute status for a given queue position and replication type
     *
     * @param queuePosition The position in the queue
     * @param replicationAction The replication type
     * @param i18n i18n helper to get translated string from key
     * @return The actual replication status
     */
    private String getStatus(int queuePosition, String replicationAction, I18n i18n) {
        // Positions here are 1-based: callers add one to the 0-based queue position, so a result
        // of 0 (no entry) gives the empty string. Any action other than Activate, including the
        // empty string, reads as un-publication.
        String status = "";

        if (queuePosition > 0) {
            if ("Activate".equals(replicationAction)) {
                status = i18n.get("Publication Pending. #{0} in the queue.", "0 is the position in the queue",queuePosition);
            } else {
                status = i18n.get("Un-publication Pending. #{0} in the queue.", "0 is the position in the queue",queuePosition);
            }
        }

        return status;
    }

    /**
     * Get the replication status from a ReplicationStatus object
     *
     * @param rs ReplicationStatus object
     * @param i18n i18n helper to get translated string from key
     * @return The actual replication status
     */
    private String getPublicationPendingStatus(ReplicationStatus rs, I18n i18n) {

        if (rs == null) {
            return "";
        }

        String action = "";
        int queuePos = -1;
        // Picks the entry with the highest queue position and takes its action. For example,
        // entries at positions 0 and 3 give 3, which becomes 4 after the increment, so the text
        // says #4 in the queue.
        List<ReplicationQueue.Entry> entries = rs.getPending();

        for (ReplicationQueue.Entry entry: entries) {
            if (entry.getQueuePosition() > queuePos) {
                queuePos = entry.getQueuePosition();
                action = entry.getAction().getType().getName();
            }
        }

        // With no pending entries -1 becomes 0, which getStatus renders as an empty string;
        // callers test that emptiness to decide whether anything is pending.
        queuePos = queuePos + 1;

        String status = getStatus(queuePos, action, i18n);

        return status;
    }

    /**
     * Get the replication status from the build queue
     *
     * @param request The request object
     * @param resource The page to be published
     * @param i18n i18n helper to get translated string from key
     * @return the replication status
     */
    private String getPublicationPendingStatus(HttpServletRequest request, Resource resource, I18n i18n) {
        Pair<String, Integer> pair;
        String action = "";
        int queuePos = -1;
        String path = resource.getPath();

        // buildEntryMap maps resource paths to pairs of action name and 0-based queue position.
        // _jspService fills it once per request from DamUtil.buildEntryDepthMap.
        Map<String, Pair<String, Integer>> buildList = (Map<String, Pair<String, Integer>>) request.getAttribute("buildEntryMap");

        // A path missing from the map leaves queuePos at -1, so the status comes out empty.
        if (buildList != null && buildList.containsKey(path)) {
            pair = buildList.get(path);
            action = (String) pair.getKey();
            queuePos = (Integer) pair.getValue();
        }

        queuePos = queuePos + 1;

        String status = getStatus(queuePos, action, i18n);

        return status;
    }

    /**
     * Get the on/off time status for a given page
     *
     * @param props The value map of jcr:content node
     * @param i18n i18n helper to get translated string from key
     * @return The on/off time status
     */
    private String getOnOffTimeStatus(ValueMap props, I18n i18n, Locale locale) {
        // Null props yield an empty string. When both times are set, the two parts are joined by a
        // newline, giving On Time: … on the first line and Off Time: … on the second.
        if (props == null) {
            return "";
        }

        String status = "";

        Calendar onTime = props.get("onTime", Calendar.class);
        Calendar offTime = props.get("offTime", Calendar.class);

        if (onTime != null) {
            status += i18n.get("On Time") + ": ";
            status += formatTime(locale, onTime.getTimeInMillis());
        }

        if (offTime != null) {
            status += status.length() > 0 ? "\n" : "";
            status += i18n.get("Off Time") + ": ";
            status += formatTime(locale, offTime.getTimeInMillis());
        }

        return status;
    }

    /**
     * Format a given time in ms  to the MEDIUM time format: Jan 8, 2014 9:21:37 PM.
     *
     * @param l The time in ms
     * @return the formatted time
     */
    private String formatTime(Locale locale, Long l){
        // Uses the MEDIUM localized style in the JVM default time zone. The locale changes only
        // the wording and field order, not the zone.
        DateTimeFormatter formatter = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM).withLocale(locale);
        return ZonedDateTime.ofInstant(new Date(l).toInstant(),ZoneId.systemDefault()).format(formatter);
    }

    /**
     * Value holder filled by getPublicationStatus and getOtherPublicationStatus. action is
     * PUBLISH, UNPUBLISH or null. The pending and later flags each come with their own detail
     * text.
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
            this.lastReplicationDate = lastReplicationDate;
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
         * Get the icon name for a given action type
         *
         * @return The icon name
         */
        public String getIcon() {
            String iconName = null;

            // Case-insensitive match. Any other action yields a null icon name.
            if (action.equalsIgnoreCase("PUBLISH")) {
                iconName = "globe";
            } else if (action.equalsIgnoreCase("UNPUBLISH")) {
                iconName = "globeStrike";
            }

            return iconName;
        }

        /**
         * Get the brief replication status
         *
         * @return The brief replication status
         */
        public String getBriefStatus() {
            String status = "";

            // Pending is checked after later, so when both flags are set the brief status is
            // Pending.
            if (isLater()) {
                status = "Later";
            }

            if (isPending()) {
                status = "Pending";
            }

            return status;
        }

        /**
         * Get the detailed replication status
         *
         * @return The detailed replication status
         */
        public String getDetailedStatus() {
            String detailedStatus = "";

            // As with the brief status, the pending text overrides the later text when both flags
            // are set. With neither flag set the result is empty.
            if (isLater()) {
                detailedStatus = laterStatus;
            }

            if (isPending()) {
                detailedStatus = pendingStatus;
            }

            return detailedStatus;
        }
    }

    /**
     * Mirrors the two sources of pending status: the build map when it exists, otherwise the
     * replication queue entry with the highest position. When the build map exists the queue is
     * never consulted, even if the path is absent from the map.
     */
    private String getPendingAction(Map<String, Pair<String, Integer>> buildList, Resource resource) {
        String action = "";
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

    private PublicationStatus getOtherPublicationStatus(HttpServletRequest request, Resource resource, I18n i18n) {
        PublicationStatus status = new PublicationStatus();

        String pendingStatus;

        // The double cast only bypasses generic type checks. When the attribute is absent, the
        // replication queue is used instead.
        Map<String, Pair<String, Integer>> buildList = (Map<String, Pair<String, Integer>>) (Map) request.getAttribute("buildEntryMap");

        if (buildList != null) {
            pendingStatus = getPublicationPendingStatus(request, resource, i18n);
        } else {
            pendingStatus = getPublicationPendingStatus(
                    resource.adaptTo(ReplicationStatus.class), i18n);
        }

        // Pending wins over scheduled: scheduled workflows are read only when nothing is queued.
        // The action comes from getPendingAction, and anything other than Activate counts as
        // UNPUBLISH.
        if (pendingStatus.length() > 0) {
            status.setPending(true);
            status.setPendingStatus(pendingStatus);
            if ("Activate".equals(getPendingAction(buildList, resource))) {
                status.setAction("PUBLISH");
            } else {
                status.setAction("UNPUBLISH");
            }
        } else {
            // Check if the asset has a scheduled activation/deactivation
            List<Workflow> workflows = getScheduledWorkflows(resource.adaptTo(WorkflowStatus.class));
            if (!workflows.isEmpty()) {
                status.setLater(true);
                status.setLaterStatus(getScheduledStatus(workflows, i18n, resource, request));
                // getScheduledWorkflows sorts by start time, so the last element is the most
                // recently started workflow and decides the action.
                if (isScheduledActivationWorkflow(workflows.get(workflows.size() - 1))) {
                    status.setAction("PUBLISH");
                } else {
                    status.setAction("UNPUBLISH");
                }
            }
        }

        // Only when the status is neither pending nor scheduled are the last replication date and
        // action read from jcr:content. An unrecognised action leaves action null.
        if (!status.isPending() && !status.isLater()) {
            Resource jcrContent = resource.getChild(JcrConstants.JCR_CONTENT);

            if (jcrContent != null) {
                ValueMap props = jcrContent.getValueMap();
                Calendar lastReplicationDate = props.get(ReplicationStatus.NODE_PROPERTY_LAST_REPLICATED, Calendar.class);
                if (lastReplicationDate != null) {
                    status.setLastReplicationDate(lastReplicationDate.getTime());
                }

                String act = props.get(ReplicationStatus.NODE_PROPERTY_LAST_REPLICATION_ACTION, String.class);

                if (ReplicationActionType.DEACTIVATE.getName().equals(act)) {
                    status.setAction("UNPUBLISH");
                } else if (ReplicationActionType.ACTIVATE.getName().equals(act)) {
                    status.setAction("PUBLISH");
                }
            }
        }

        return status;
    }


    private PublicationStatus getPublicationStatus(HttpServletRequest request, Resource resource, I18n i18n) {
        PublicationStatus status = new PublicationStatus();
        Resource jcrContent = resource.getChild(JcrConstants.JCR_CONTENT);

        if (jcrContent != null) {
            ValueMap props = jcrContent.adaptTo(ValueMap.class);

            // No portal replication action recorded.
            if (!props.containsKey(REPLICATION_ACTION_STATUS_PROP)) {
               // Without the portal action property, the standard replication status is used.
               return getOtherPublicationStatus(request, resource, i18n);
            }

            // The portal replication date is older than the last replication.
            if (props.containsKey(REPLICATION_LAST_PUBLISHED) && (
                props.get(ReplicationStatus.NODE_PROPERTY_LAST_REPLICATED, Calendar.class) == null ||
                props.get(REPLICATION_LAST_PUBLISHED, Calendar.class)
                  .compareTo(props.get(ReplicationStatus.NODE_PROPERTY_LAST_REPLICATED, Calendar.class)) < 0)) {
                // For example, a portal date earlier than cq:lastReplicated means a newer standard
                // replication happened, so that status is used instead. A missing
                // cq:lastReplicated also falls back.
                return getOtherPublicationStatus(request, resource, i18n);
            }

            // Queued types set pending with fixed text. Activate and Deactivate set the action and
            // the date. Errored types fall back. Any other value returns a status with no flags
            // and a null action.
            String type = props.get(REPLICATION_ACTION_STATUS_PROP, String.class);

            Calendar lastReplicationDate = props.get(REPLICATION_LAST_PUBLISHED, Calendar.class);

            if("ActivateQueued".equals(type)) {
                status.setPending(true);
                status.setPendingStatus((i18n.get("Publication Pending.")));
                status.setAction("PUBLISH");
            }

            if("DeactivateQueued".equals(type)) {
                status.setPending(true);
                status.setPendingStatus((i18n.get("Un-publication Pending.")));
                status.setAction("UNPUBLISH");
            }

            if(ReplicationActionType.ACTIVATE.getName().equals(type)) {
                status.setAction("PUBLISH");

                if (lastReplicationDate != null) {
                    status.setLastReplicationDate(lastReplicationDate.getTime());
                }
            }

            if(ReplicationActionType.DEACTIVATE.getName().equals(type)) {
                status.setAction("UNPUBLISH");

                if (lastReplicationDate != null) {
                    status.setLastReplicationDate(lastReplicationDate.getTime());
                }
            }

            // Both errored states discard what the checks above may have set and defer to the
            // standard replication data.
            if("ActivateErrored".equals(type) || "DeactivateErrored".equals(type)) {
                // Fall back to the regular replication status
                return getOtherPublicationStatus(request, resource, i18n);
            }

        } else {
            // No jcr:content child node
            return getOtherPublicationStatus(request, resource, i18n);
        }

        return status;
    }

    /**
     * Convenience overload for the request's own resource; the cast assumes a Sling request.
     */
    private PublicationStatus getPublicationStatus(HttpServletRequest request, I18n i18n) {
        Resource resource = ((SlingHttpServletRequest)request).getResource();

        return getPublicationStatus(request, resource, i18n);
    }

    /**
     * Get the scheduled replication status from a list of scheduled workflows
     *
     * @param workflows The list of workflows
     * @param i18n i18n helper to get translated string from key
     * @param resource The resource
     * @param request The request
     * @return The scheduled replication status
     */
    private String getScheduledStatus(List<Workflow> workflows, I18n i18n, Resource resource, HttpServletRequest request) {
        // Builds one block per workflow, with blocks separated by a blank line. For example:
        // Publication Pending, then Version: 1.1, then Scheduled: <time> (user name), each on its
        // own line.
        SlingHttpServletRequest sRequest = (SlingHttpServletRequest)request;
        String path = resource.getPath();
        StringBuilder status = new StringBuilder();

        int count = 0;
        for (Workflow workflow : workflows) {
            if (count > 0) {
                status.append("\n\n");
            }

            if (isScheduledActivationWorkflow(workflow)) {
                status.append(i18n.get("Publication Pending")).append("\n");
                try{
                    // The versions metadata is a JSON object keyed by resource path. A missing key
                    // throws JSONException, and then only the version line is left out.
                    String versionsString = workflow.getWorkflowData().getMetaDataMap().get("versions", String.class);
                    if(versionsString != null) {
                        JSONObject versions = new JSONObject(versionsString);
                        String version = versions.get(path).toString();
                        if(StringUtils.isNotEmpty(version)) {
                            status.append(i18n.get("Version")).append(": ").append(version).append("\n");
                        }
                    }
                }catch(JSONException e){
                    //unable to get version for the path, we show the normal status instead
                }
             } else {
                status.append(i18n.get("Un-publication Pending")).append("\n");
            }

            status.append(i18n.get("Scheduled")).append(": ");
            
            // absoluteTime holds epoch milliseconds. When it is missing, "Scheduled: " is followed
            // directly by the initiator in parentheses.
            Long absTime = workflow.getWorkflowData().getMetaDataMap().get("absoluteTime", Long.class);
            
            if (null != absTime) {
                status.append(formatTime(sRequest.getLocale(), absTime));
            }

            // Format user name
            status.append(" (").append(AuthorizableUtil.getFormattedName(sRequest.getResourceResolver(), workflow.getInitiator())).append(")");
            count++;
        }

        return status.toString();
    }

    /**
     * Get the workflows which have been scheduled for a given asset.
     *
     * @param workflowStatus Workflow status
     * @return the list of scheduled workflows
     */
    private List<Workflow> getScheduledWorkflows(WorkflowStatus workflowStatus) {
        final List<Workflow> workflows = new LinkedList<Workflow>();

        if (workflowStatus != null) {
            // Keep only scheduled activation and deactivation workflows
            for (final Workflow workflow : workflowStatus.getWorkflows(false)) {
                // Keeps only workflows whose model id matches a scheduled activation or
                // deactivation model; all other running workflows are ignored.
                if (isScheduledActivationWorkflow(workflow)) {
                    workflows.add(workflow);
                } else if (isScheduledDeactivationWorkflow(workflow)) {
                    workflows.add(workflow);
                }
            }
        }

        // Order by start time
        Collections.sort(workflows, new Comparator<Workflow>() {

            // Ascending start time. getOtherPublicationStatus relies on this order by taking the
            // last element as the latest workflow.
            @Override
            public int compare(Workflow a, Workflow b) {
                return a.getTimeStarted().compareTo(b.getTimeStarted());
            }
        });

        return workflows;
    }

    /**
     * Check if a given workflow is an activation workflow
     *
     * @param workflow A workflow
     * @return True if it's an activation workflow
     */
    private boolean isScheduledActivationWorkflow(Workflow workflow) {
        // Model ids are compared exactly. The /etc and /var locations are both accepted, and so is
        // the tree activation model.
        return workflow != null
            && (workflow.getWorkflowModel().getId().equals("/etc/workflow/models/scheduled_activation/jcr:content/model")
            || workflow.getWorkflowModel().getId().equals("/var/workflow/models/scheduled_activation")
                || workflow.getWorkflowModel().getId().equals("/var/workflow/models/scheduled_tree_activation"));
    }

    /**
     * Check if a given workflow is a deactivation workflow
     *
     * @param workflow A workflow
     * @return True if it's a deactivation workflow
     */
    private boolean isScheduledDeactivationWorkflow(Workflow workflow) {
        return workflow != null
            && (workflow.getWorkflowModel().getId().equals("/etc/workflow/models/scheduled_deactivation/jcr:content/model")
            || workflow.getWorkflowModel().getId().equals("/var/workflow/models/scheduled_deactivation"));
    }

    private JSONObject getViewSettings(SlingScriptHelper sling) {
		// read the current view from the user preferences
		 Authorizable authorizable = sling.getRequest().getResourceResolver().adaptTo(Authorizable.class);
		 // Preferences are read through the current user's UserProperties; the resolver must adapt
		 // to both Authorizable and UserPropertiesManager.
		 UserPropertiesManager upm = sling.getRequest().getResourceResolver().adaptTo(UserPropertiesManager.class);

         Resource pref = null;
		 try {
			 // A RepositoryException is swallowed and leaves pref null, which later selects the
			 // default view.
			 UserProperties up = upm.getUserProperties(authorizable.getID(), "");
			 if (up != null) {
				 pref = up.getResource("preferences");
			 }
		 } catch (RepositoryException ignore) {}
         
         String viewName = null;
         if (null != pref) {
         	viewName = (String)pref.getValueMap().get(VIEW_SETTINGS_PREFERENCE_NAME);
         }
         
         //overwrite view if showing insight/metadata; use default
         Object object = sling.getRequest().getAttribute(SHOW_INSIGHT);
         if ( object != null || viewName == null) {
        	// Force to use the default view if it's shown in Edit Insight and still no view setting is saved in preference.
            viewName = DEFAULT_VIEW_SETTING_NAME;
         } 
         
		 JSONObject viewSettings = null;
		 //get the view setting configuration
		 ValueMap vSettings = getViewConfigValueMap(viewName, sling);
		 
		 // Without a configuration resource the defaults apply: name large, card width 242,
		 // insight off, an empty date format and the ten default properties.
		 if (null == vSettings) {
		 	viewSettings = new JSONObject();
		 	try {
		 		//return the default value
				viewSettings.put(VIEW_SETTINGS_PN_NAME, DEFAULT_VIEW_SETTING_NAME);
				viewSettings.put(VIEW_SETTINGS_PN_CARD_WIDTH, new Long(242));
				viewSettings.put(VIEW_SETTINGS_PN_INSIGHT, false);
				viewSettings.put(VIEW_SETTINGS_PN_DATE_FORMAT,"");
				String[] defPros = {VIEW_PN_LAST_MODIFICATION, VIEW_PN_IS_MERGED_PRINT_TEMPLATE, VIEW_PN_CHECKED_OUT_BY, VIEW_PN_PUBLISHED_DATE, VIEW_PN_STATUS, VIEW_PN_IS_ASSETEXPIRED, VIEW_PN_SIZE, VIEW_PN_COMMENTS_COUNT, VIEW_PN_RESOLUTION, VIEW_PN_AVERAGE_RATING};
				JSONArray propArry = new JSONArray(defPros);
				viewSettings.put(VIEW_SETTINGS_PN_PROPS, propArry);
			 } catch (JSONException e) {}
		 } else {
		 	// With a configuration, its values are copied unchanged except the date format, which
		 	// defaults to the empty string. A JSONException at any put leaves the object partly
		 	// filled.
		 	viewSettings = new JSONObject();
 		 	try {
				viewSettings.put(VIEW_SETTINGS_PN_NAME, viewName);
				viewSettings.put(VIEW_SETTINGS_PN_CARD_WIDTH, vSettings.get(VIEW_SETTINGS_PN_CARD_WIDTH));
				viewSettings.put(VIEW_SETTINGS_PN_INSIGHT, vSettings.get(VIEW_SETTINGS_PN_INSIGHT));
				viewSettings.put(VIEW_SETTINGS_PN_DATE_FORMAT, vSettings.get(VIEW_SETTINGS_PN_DATE_FORMAT, ""));
	
				String[] settingsPros = (String[])vSettings.get(VIEW_SETTINGS_PN_PROPS, String[].class);
				JSONArray propArry = new JSONArray(settingsPros);
				viewSettings.put(VIEW_SETTINGS_PN_PROPS, propArry);
			} catch(JSONException e) {}
		 }
		 return viewSettings;
	 }
	
	/**
	 * Resolves a context-aware configuration relative to the tenant's assets root, for example
	 * settings/dam/assetview/large. Returns null when the configuration service is not available.
	 */
	private Resource getViewConfigResource(String viewConfig, SlingScriptHelper sling) {
		 ConfigurationResourceResolver rr = sling.getService(ConfigurationResourceResolver.class);
		 if (rr != null) {		 	
		 	return rr.getResource(sling.getRequest().getResourceResolver().getResource(DamUtil.getTenantAssetsRoot(sling.getRequest().getResourceResolver())), VIEW_SETTINGS_CONFIG_BUCKET, VIEW_SETTINGS_CONFIG_PATH + "/" + viewConfig);
	 	} 
	 	return null;
	}
	 
	 /**
	  * Returns null when no configuration resource exists, which getViewSettings treats as a
	  * signal to use the built-in defaults.
	  */
	 private ValueMap getViewConfigValueMap(String viewSettings, SlingScriptHelper sling) {
	 	Resource vcResource = getViewConfigResource(viewSettings, sling);
	 	
	 	if (vcResource != null) {
	 		return vcResource.getValueMap();
	 	} else {
	 		return null;
	 	}
	}
	 
	 /**
	  * A null array gives an empty list. A JSONException stops reading and returns the entries
	  * read so far.
	  */
	 private List<String> getViewSettingProperties(JSONArray array) {
		List<String> viewSettingPropertyList = new ArrayList<String>();
		try {
			if (array != null) {
				int iLength = array.length();
				for (int i = 0; i < iLength; i++) {
					viewSettingPropertyList.add(array.getString(i));
				}
			}
		} catch (JSONException e) {}
		return viewSettingPropertyList;
	}

    /**
     * Returns true if a given asset is a content fragment. Only do this check
     * if the content fragment editor is available in the given instance.
     * 
     * @param resource The asset resource.
     * @return True if the given asset is a content fragment and fragments are enabled.
     */
    private boolean isContentFragment(Resource resource) {
        // Check if fragment
        Resource jcrContent = resource.getChild(JcrConstants.JCR_CONTENT);
        // The contentFragment flag on jcr:content defaults to false. The fragment editor resource
        // must also be readable by this resolver for the result to be true.
        boolean fragment = false;
        if (null != jcrContent) {
            ValueMap metadata = jcrContent.adaptTo(ValueMap.class);
            fragment = metadata.get("contentFragment", false);
        }
        if (!fragment) {
            return false;
        }
        // Check if content fragment editor is enabled in the given instance
        if (null != resource.getResourceResolver().getResource("/libs/dam/cfm/admin/content/fragment-editor")) {
            // Resolving the editor path through the request's resolver means a user who cannot
            // read it sees the asset treated as a plain asset.
            return true;
        }
        return false;
    }

    private boolean isLiveCopy(Resource resource) {
        // True when a live relationship is recorded for this resource; the resolver must adapt to
        // LiveRelationshipManager.
        LiveRelationshipManager livecopyManager = resource.getResourceResolver().adaptTo(LiveRelationshipManager.class);
        return livecopyManager.hasLiveRelationship(resource);
    }

    /**
     * Narrowest overload of a chain in which each overload fixes its missing flags and forwards to
     * a wider one. Here: not a fragment, no extract, no snippet, downloadable, dynamic editor off.
     */
    private List<String> getAssetActionRels(boolean canModifyProperties, boolean isCreated, boolean isReCreated,
                                            boolean canEdit, boolean metaDataProps, boolean canModifyAccessControl,
                                            boolean isRestricted, boolean isRestrictedSubAsset){
        return getAssetActionRels(canModifyProperties, isCreated, isReCreated, canEdit, metaDataProps,
                canModifyAccessControl, isRestricted, isRestrictedSubAsset, false, false, false, true, false);
    }

    private List<String> getAssetActionRels(boolean canModifyProperties, boolean isCreated, boolean isReCreated,
                                            boolean canEdit, boolean metaDataProps, boolean canModifyAccessControl,
                                            boolean isRestricted, boolean isRestrictedSubAsset,
                                            boolean isContentFragmentAsset){
        // Adds the fragment flag; extract and snippet stay off, download stays allowed, and the
        // dynamic editor stays off.
        return getAssetActionRels(canModifyProperties, isCreated, isReCreated, canEdit, metaDataProps,
                canModifyAccessControl, isRestricted, isRestrictedSubAsset, isContentFragmentAsset, false, false, true, false);
    }

    private List<String> getAssetActionRels(boolean canModifyProperties, boolean isCreated, boolean isReCreated, boolean canEdit, boolean metaDataProps,
    		boolean canModifyAccessControl, boolean isRestricted, boolean isRestrictedSubAsset, boolean isContentFragmentAsset, boolean canExtract){
        return getAssetActionRels(canModifyProperties, isCreated, isReCreated, canEdit, metaDataProps,
                canModifyAccessControl, isRestricted, isRestrictedSubAsset, isContentFragmentAsset, canExtract, false, true, false);
    }

    private List<String> getAssetActionRels(boolean canModifyProperties, boolean isCreated, boolean isReCreated, boolean canEdit, boolean metaDataProps,
    		boolean canModifyAccessControl, boolean isRestricted, boolean isRestrictedSubAsset, boolean isContentFragmentAsset, boolean canExtract, boolean isSnippetEnabled,
            boolean isDownloadable ){
        // Unlike the shorter overloads, this one passes isDynamicAssetsEditorEnabled as true.
        return getAssetActionRels(canModifyProperties, isCreated, isReCreated, canEdit, metaDataProps,
                canModifyAccessControl, isRestricted, isRestrictedSubAsset, isContentFragmentAsset, canExtract, isSnippetEnabled,
                isDownloadable, true);
    }
    
    private List<String> getAssetActionRels(boolean canModifyProperties, boolean isCreated, boolean isReCreated, boolean canEdit, boolean metaDataProps,
    		boolean canModifyAccessControl, boolean isRestricted, boolean isRestrictedSubAsset, boolean isContentFragmentAsset, boolean canExtract, boolean isSnippetEnabled,
            boolean isDownloadable, boolean isDynamicAssetsEditorEnabled){
        // Stock flags default to false, so no stock action is offered through this path.
        return getAssetActionRels(canModifyProperties, isCreated, isReCreated, canEdit, metaDataProps,
                canModifyAccessControl, isRestricted, isRestrictedSubAsset, isContentFragmentAsset, canExtract, isSnippetEnabled,
                isDownloadable, isDynamicAssetsEditorEnabled, false, false, false);
    }
    
    private List<String> getAssetActionRels(boolean canModifyProperties, boolean isCreated, boolean isReCreated, boolean canEdit, boolean metaDataProps,
    		boolean canModifyAccessControl, boolean isRestricted, boolean isRestrictedSubAsset, boolean isContentFragmentAsset, boolean canExtract, boolean isSnippetEnabled,
            boolean isDownloadable, boolean isDynamicAssetsEditorEnabled, boolean isStockAsset, boolean isStockLicensed, boolean isStockAccessible){
        return getAssetActionRels(canModifyProperties, isCreated, isReCreated, canEdit, metaDataProps,
                canModifyAccessControl, isRestricted, isRestrictedSubAsset, isContentFragmentAsset, canExtract, isSnippetEnabled,
                isDownloadable, isDynamicAssetsEditorEnabled, isStockAsset, isStockLicensed, isStockAccessible, false);
    }
    
    private List<String> getAssetActionRels(boolean canModifyProperties, boolean isCreated, boolean isReCreated, boolean canEdit, boolean metaDataProps,
    		boolean canModifyAccessControl, boolean isRestricted, boolean isRestrictedSubAsset, boolean isContentFragmentAsset, boolean canExtract, boolean isSnippetEnabled,
            boolean isDownloadable, boolean isDynamicAssetsEditorEnabled, boolean isStockAsset, boolean isStockLicensed, boolean isStockAccessible, boolean isLaunchesEnabled){
    	
    	// Content fragment live copy defaults to false.
    	return getAssetActionRels(canModifyProperties, isCreated, isReCreated, canEdit, metaDataProps,
                canModifyAccessControl, isRestricted, isRestrictedSubAsset, isContentFragmentAsset, canExtract, isSnippetEnabled,
                isDownloadable, isDynamicAssetsEditorEnabled, isStockAsset, isStockLicensed, isStockAccessible, isLaunchesEnabled, false);
    }
        
    /**
     * Collects the ids of the per-asset actions. createworkflow is always present, and each
     * further group is gated by one or more of the flags.
     */
    private List<String> getAssetActionRels(boolean canModifyProperties, boolean isCreated, boolean isReCreated, boolean canEdit, boolean metaDataProps,
    		boolean canModifyAccessControl, boolean isRestricted, boolean isRestrictedSubAsset, boolean isContentFragmentAsset, boolean canExtract, boolean isSnippetEnabled,
            boolean isDownloadable, boolean isDynamicAssetsEditorEnabled, boolean isStockAsset, boolean isStockLicensed, boolean isStockAccessible, boolean isLaunchesEnabled, boolean isContentFragmentLiveCopy){
        
    	List<String> relList = new ArrayList<String>();

        relList.add("cq-damadmin-admin-actions-createworkflow");
        
        // With the dynamic assets editor, fragments get the fragment edit action and lose the
        // generic edit action further below.
        if (isContentFragmentAsset && isDynamicAssetsEditorEnabled) {
            relList.add("aem-assets-admin-actions-edit-fragment-activator");

            if (isLaunchesEnabled) {
                relList.add("cq-damadmin-admin-actions-createlaunch");
            }
        }
        
        // Fragments get their own properties action. The collection, desktop and moderate tags ids
        // are added for every asset with property rights.
        if (canModifyProperties){
 
            if (!isContentFragmentAsset) {
                relList.add("foundation-damadmin-properties-activator");
            } else {
                relList.add("foundation-damadmin-fragmentprops-activator");
            }
            relList.add("cq-damadmin-admin-actions-add-to-collection-activator");
            relList.add("cq-damadmin-admin-actions-desktop-activator");
            relList.add("cq-damadmin-admin-actions-opendesktop");
            relList.add("cq-damadmin-admin-actions-editdesktop");
            relList.add("cq-damadmin-admin-actions-revealdesktop");
            relList.add("aem-assets-admin-actions-moderatetags-activator");
         
        }

        // Live copy and relate or unrelate are offered for non-fragments. Fragments get live copy
        // only when flagged as live-copyable, and launches only when launches are enabled.
        if (isCreated){

            relList.add("cq-damadmin-admin-actions-open-activator");
            relList.add("aem-assets-admin-actions-shoppableedit-activator");
            relList.add("cq-damadmin-admin-actions-createversion");
            relList.add("dam-asset-reprocessassets-action-activator");

            if (!isContentFragmentAsset) {
                relList.add("cq-damadmin-admin-actions-createlivecopy");
                relList.add("cq-siteadmin-admin-actions-relate-activator");
                relList.add("cq-siteadmin-admin-actions-unrelate-activator");
            } else {
                if (isContentFragmentLiveCopy) {
                    relList.add("cq-damadmin-admin-actions-createlivecopy");
                }
                if (isLaunchesEnabled) {
                    relList.add("cq-damadmin-admin-actions-createlaunch");
                }
            }
        }

        if (isReCreated){
            relList.add("cq-damadmin-admin-actions-open-activator");
            relList.add("icon-note");
        }

        // Edit needs edit ability, where fragments always count as editable, plus either access
        // control rights or no restriction. For example, a restricted asset gets no edit ids
        // unless the user can modify access control.
        if ((canEdit || isContentFragmentAsset) && (canModifyAccessControl || !isRestricted)){

            if (!isContentFragmentAsset || !isDynamicAssetsEditorEnabled) {
                relList.add("aem-assets-admin-actions-edit-activator");
            }
            relList.add("dam-assetedit-action-select");
        }
        
        if (metaDataProps){
        	relList.add("aem-assets-admin-actions-annotate-activator");
        	relList.add("cq-project-admin-actions-annotate-activator");
        }

        // Download needs isDownloadable, plus either access control rights or neither the asset
        // nor its subasset being restricted. Fragments use their own download action.
        if ( (canModifyAccessControl || (!isRestricted && !isRestrictedSubAsset)) && isDownloadable){
        	if (!isContentFragmentAsset) {
        		relList.add("cq-damadmin-admin-actions-download-activator");
        	} else {
        		relList.add("cq-damadmin-admin-actions-downloadcf-activator");
        	}
        }

          if (canExtract) {
              relList.add("cq-damadmin-admin-actions-extract-activator");
          }

        if(isCreated && isSnippetEnabled){
        	relList.add("cq-damadmin-admin-actions-createsnippet-activator");
    	}

        // Stock actions need both stock access and a stock asset. The licence action is chosen
        // when the asset is unlicensed, and the licence-again action when it is licensed.
        if(isStockAccessible && isStockAsset){
        	relList.add("cq-damadmin-admin-actions-stock-viewsimilar-activator");
        	relList.add("cq-damadmin-admin-actions-stock-viewexternal-activator");
        	if(!isStockLicensed){
	        	relList.add("cq-damadmin-admin-actions-stock-license-activator");
        	}else{
	        	relList.add("cq-damadmin-admin-actions-stock-licenseagain-activator");
        	}
        }
        
		return relList;
	}

    /**
     * Check whether the given resource is an archive (aka Zip file)
     *
     * @param metadataResource Asset metadata resource
     * @return True if it's a zip file
     */
    private boolean isArchive(Resource metadataResource) {
        // Only a dc:format of exactly application/zip counts. ResourceUtil returns an empty map
        // for a null resource, so a missing metadata resource gives false.
        ValueMap properties = ResourceUtil.getValueMap(metadataResource);
        String dcFormat = properties.get("dc:format", "");

        if (dcFormat.equals("application/zip")) {
            return true;
        }

        return false;
    }

    
    /**
     * @param resourceNode 
     * @return if it's an editable print asset 
     */
   private boolean isEditablePrintAsset(Node resourceNode) {
       // Delegates to isIdsTemplateAsset, which catches its own errors, so this catch is reached
       // only for errors outside that call.
       try {
           return isIdsTemplateAsset(resourceNode);
       } catch (Exception e) {
           log("Exception occurred while checking whether the asset is editable print asset " + e.getMessage());
         }
       return false;
   }
   
   /**
	     * @param resourceNode
	     * @return if it's an indesign template asset
	     */
   private boolean isIdsTemplateAsset(Node resourceNode) {
	        try {
	            // Any template type other than catalog counts, including an empty string. A
	            // missing metadata node throws and yields false.
	            Node metadataNode = resourceNode.getNode("jcr:content/metadata");
	            if(metadataNode.hasProperty("dam:templateType")
	                    && !"catalog".equals(metadataNode.getProperty("dam:templateType").getString())) {
	                return true;
	            }
	        } catch (Exception e) {
	            log("Exception occurred while getting indesign template asset type"
	                    + e.getMessage());
	        }
	        return false;
	    }
	
	/**
	 * @param asset
	 *            The asset
	 * @param remoteAssetsMountPoint 
	 * @return if the asset lies under the remote assets mount point
	 */
	private boolean isRemoteAsset(Asset asset, String remoteAssetsMountPoint) {
		// Plain string prefix test on the path, so a mount point /mnt/a also matches /mnt/abc.
		if (asset.adaptTo(Resource.class).getPath().startsWith(remoteAssetsMountPoint)) {
			return true;
		} 
        return false;
	}
	   /**
	     * @param asset 
	     * @return dam:templateType
	     */
	   private String getTemplateType(Asset asset) {
		   Node metadataNode;
	        try {
	            // Any failure, such as missing metadata or a missing property, is logged and
	            // returns INDESIGN.
	            metadataNode = asset.adaptTo(Node.class).getNode("jcr:content/metadata");
	            return metadataNode.getProperty("dam:templateType").getString();
	        } catch (Exception e) {
	            log("Exception occurred while checking whether the asset indesign template asset "
	                    + e.getMessage());
	        }
	        return "INDESIGN";
	    }
    
	/**
	 * True only when jcr:content has an idsprint-master property that reads as boolean true.
	 * Conversion or repository errors yield false.
	 */
	boolean isCatalogPage(Resource pageResource) {
		final Resource jcrContentResource = pageResource.getChild(JcrConstants.JCR_CONTENT);
		if (jcrContentResource != null) {
			final Node jcrContentNode = jcrContentResource.adaptTo(Node.class);
			try {
				return jcrContentNode != null && jcrContentNode.hasProperty("idsprint-master") && jcrContentNode.getProperty("idsprint-master").getBoolean();
			} catch (Exception e) {
				return false;
			}
		}
		
		return false;
	}

    /**
     * Util method: to check if the list of strings contain a given string.
     *
     * @param list of strings to search for
     * @param s string to search for
     * @return true if the list contains the string.
     */
    private boolean contains(String[] list, String s) {
        // Case-insensitive comparison. A null s never matches, because equalsIgnoreCase returns
        // false for null.
        for (String l : list) {
            if (l.equalsIgnoreCase(s)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Check whether the lock feature has been enabled or not. By default, it is always
     * enabled, but one can disable the feature by adding the 'disabled' property on
     *  /mnt/overlay/wcm/core/content/damadmin/actions/lock
     *
     * @param resourceResolver resource resolver object
     * @return true if the lock feature has been enabled
     */
    private boolean isLockingEnabled(ResourceResolver resourceResolver) {
        // Locking counts as enabled only when the overlay action resource exists and its disabled
        // property is false or absent. A missing resource yields false.
        boolean status = false;
        Resource editActionResource = resourceResolver.getResource("/mnt/overlay/wcm/core/content/damadmin/actions/lock");

        if (null != editActionResource) {
            ValueMap properties = editActionResource.getValueMap();
            boolean disableLock = properties.get("disabled", false);

            if (!disableLock) {
                status = true;
            }
        }

        return status;
    }

    /**
     * Check whether an asset is locked or not.
     *
     * @param resourceResolver resource resolver object
     * @param resourceNode asset node
     * @return true if it's locked
     */
    private boolean isLocked(ResourceResolver resourceResolver, Node resourceNode) {
        boolean isLocked = false;

        try {
            String user = "";
            Session session = resourceResolver.adaptTo(Session.class);
            LockManager lockManager = session.getWorkspace().getLockManager();

            if (resourceNode == null) {
                // A missing node is treated as locked
                return true;
            }

            // The asset node is checked first and then its jcr:content. The lock owner is read
            // from whichever of the two holds the lock.
            if (resourceNode.isLocked()) {
                isLocked = true;

                // Use the lock manager to get the owner
                user =lockManager.getLock(resourceNode.getPath()).getLockOwner();
            } else if (resourceNode.hasNode(JcrConstants.JCR_CONTENT)) {
                // Check jcr:content
                Node childNode = resourceNode.getNode(JcrConstants.JCR_CONTENT);

                if (childNode.isLocked()) {
                    isLocked = true;
                    // Use the lock manager to get the owner
                    user =lockManager.getLock(childNode.getPath()).getLockOwner();
                }
            }

            // A lock held by the current user does not count. An asset locked by the viewing user
            // returns false, while one locked by anyone else returns true.
            if (isLocked) {
                // Check if the asset is locked by the current user or not. If locked by the current user, it's not locked !
                User currentUser = resourceResolver.adaptTo(User.class);
                String currentUserId = currentUser.getID();

                isLocked = currentUserId.equals(user) ? false : true;
            }
        } catch(Exception e) {
            log("Exception occurred while checking whether the node is locked: " + e.getMessage());
            // On error, fall back to locked.
            isLocked = true;
        }

        return isLocked;
    }

    /**
     * Check if it's a sub-asset component
     *
     * @param resource The resource to be checked
     * @return True if it's a sub-asset component
     */
    private boolean isSubAsset(Resource resource) {
        if (resource == null) {
            return false;
        }

        // Sub-assets live under a parent named subassets, for example
        // /content/dam/a.pdf/subassets/page1.png.
        Resource parent = ResourceUtil.getParent(resource);
        String name = ResourceUtil.getName(parent);

        return "subassets".equals(name);
    }

    /**
     * Check whether an asset is new or not.
     *
     * @param nodeObject The JCR node
     * @return true if it's a recent asset
     */
    private boolean isNew(Node nodeObject) {
        boolean isNew = false;

        try {
            Calendar created = nodeObject.getProperty("jcr:created").getDate();
            Calendar lastModified = null;

            if (nodeObject.hasProperty("jcr:content/jcr:lastModified")) {
                lastModified = nodeObject.getProperty("jcr:content/jcr:lastModified").getDate();
            }

            // Check if the asset was recently created.
            // An asset is considered new if has been created in the last day.
            int minutes = -1;
            // The cut-off is moved one calendar day back from now. An asset counts as new when its
            // reference time is after the cut-off.
            Calendar today = Calendar.getInstance();
            today.add(Calendar.DATE, minutes);

            // The reference time is the earlier of jcr:created and jcr:content/jcr:lastModified.
            // For example, created at 10:00 and modified at 09:00 uses 09:00, and a missing
            // created uses lastModified.
            if (created == null || (lastModified != null && lastModified.before(created))) {
                created = lastModified;
            }

            if (created != null && today.before(created)) {
                isNew = true;
            }
        } catch(Exception e) {
            log("Exception occurred while checking whether the node is new " + e.getMessage());
        }

        return isNew;
    }

    /**
     * Check if an asset was created recently or not.
     *
     * @param nodeObject JCR node
     * @return true if it's a recent asset
     */
    private boolean isRecent(Node nodeObject) {
        boolean isRecent = false;

        try {
            Calendar created = nodeObject.getProperty("jcr:created").getDate();
            Calendar lastModified = null;

            if (nodeObject.hasProperty("jcr:content/jcr:lastModified")) {
                lastModified = nodeObject.getProperty("jcr:content/jcr:lastModified").getDate();
            }

            // Check if the asset was recently created.
            // An asset is considered new if has been created in the last 2 minutes.
            int minutes = -2;
            // Same earlier-of-the-two rule as isNew, but with a cut-off of two minutes ago.
            Calendar today = Calendar.getInstance();
            today.add(Calendar.MINUTE, minutes);

            if (created == null || (lastModified != null && lastModified.before(created))) {
                created = lastModified;
            }

            if (created != null && today.before(created)) {
                isRecent = true;
            }
        } catch(Exception e) {
            log("Exception occurred while checking whether the node is recent " + e.getMessage());
        }

        return isRecent;
    }

    /**
     * Check whether an asset is had been recently created via copy/paste operation using Assets UI or not.
     *
     * @param nodeObject The JCR node
     * @return true if it's a recent created asset
     */
    private boolean isRecentCreated(Node nodeObject) {
        boolean isRecent = false;

        try {
            Calendar created = nodeObject.getProperty("jcr:created").getDate();
            Calendar lastModified = null;
            Calendar createdAt = null;

            if (nodeObject.hasProperty("jcr:content/jcr:lastModified")) {
                lastModified = nodeObject.getProperty("jcr:content/jcr:lastModified").getDate();
            }

            if (nodeObject.hasProperty("jcr:content/dam:copiedAt")) {
                createdAt = nodeObject.getProperty("jcr:content/dam:copiedAt").getDate();
            }

            // An asset is considered recently created if
            // its copy happened within the last 10 seconds.
            int seconds = -10;
            // The cut-off is ten seconds before now.
            Calendar today = Calendar.getInstance();
            today.add(Calendar.SECOND, seconds);

            // When dam:copiedAt is missing or not after jcr:created, the later of created and
            // lastModified is used; otherwise copiedAt is used. For example, created 10:00:00 and
            // copied 10:00:05 gives 10:00:05, which counts as recent until 10:00:15.
            if (created != null && (createdAt == null || !createdAt.after(created))) {
                if (created == null || (lastModified != null && lastModified.after(created))) {
                    created = lastModified;
                }
            } else {
                created = createdAt;
            }

            if (created != null && today.before(created)) {
                isRecent = true;
            }
        } catch(Exception e) {
            log("Exception occurred while checking whether the node is recent " + e.getMessage());
        }

        return isRecent;
    }

    /**
     * Check if it's an encoded video
     *
     * @param resource The resource to be checked
     * @return true if it's an encoded video
     */
    private boolean isEncoded(Resource resource) {
        // Case-insensitive test for video within dam:s7damType, so both Video and VideoAVS count.
        // A resource that is not an asset gives false.
        boolean encodedAssetAsset = false;

        Asset asset = resource.adaptTo(Asset.class);

        if ( asset != null) {
            Resource contentNode = resource.getChild(JcrConstants.JCR_CONTENT);
            ValueMap metadataProperties = contentNode.adaptTo(ValueMap.class);
            String s7type = metadataProperties.get("dam:s7damType", "").toLowerCase();

            if (s7type.contains("Video".toLowerCase()) ) {
                encodedAssetAsset = true;
            }
        }

        return encodedAssetAsset;
    }

    /**
     * Check if it's an asset resource or not. Returns false for encoded video and sets
     *
     * @param resource The resource to be checked
     * @return true if it's an asset resource
     */
    private boolean isAsset(Resource resource) {
        // Exact, case-sensitive match on Asset, unlike the case-insensitive contains test in
        // isEncoded.
        boolean isAssetType = false;

        Asset asset = resource.adaptTo(Asset.class);

        if ( asset != null) {
            Resource contentNode = resource.getChild(JcrConstants.JCR_CONTENT);
            ValueMap metadataProperties = contentNode.adaptTo(ValueMap.class);
            String s7type = metadataProperties.get("dam:s7damType", "");

            if (s7type.equals("Asset") ) {
                isAssetType = true;
            }
        }

        return isAssetType;
    }

    /**
     * Check if the asset has renditions or not
     *
     * @param resource asset resource
     * @return true if it has renditions
     */
    private boolean hasRendition(Resource resource) {
        Asset asset = resource.adaptTo(Asset.class);

        if (asset != null) {
            List<Rendition> renditions = asset.getRenditions();

            // Look for any rendition besides the original and the pyramid tiff.
            for (Rendition rendition : renditions) {
                if (rendition != null) {
                    String name = rendition.getName();

                    // The original and cqdam.pyramid.tiff do not count, so an asset with only
                    // those two renditions reports none.
                    if (name != null && !name.equals("original") && !name.equals("cqdam.pyramid.tiff")) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Check if it's a snippet template
     *
     * @param resource asset resource
     * @return true if it's a snippet template
     */
    private boolean isSnippetTemplate(Resource resource) {
        boolean isSnippet = false;

        Resource contentNode = resource.getChild(JcrConstants.JCR_CONTENT);

        // dam:isSnippetTemplate defaults to false when it is absent.
        if (resource != null && contentNode != null) {
        	ValueMap resourceProperties = ResourceUtil.getValueMap(contentNode);
        	isSnippet = resourceProperties.get("dam:isSnippetTemplate", false);
        }

        return isSnippet;
    }

    /**
     * Get the long type property during his metadata retrieval
     *
     * @param node JCR node object
     * @param propertyName metadata name
     * @param dValue default value for the property
     * @return property value in long type
     */
    private Long getLongProperty(String resourceName, Node node, String propertyName, Long dValue, Logger logger) {
        // DamUtil reads the property as text, with the default turned into text. A value that does
        // not parse, such as 12px, logs a warning and returns dValue; other errors log and also
        // return dValue.
        Long longValue = dValue;
        String value = "";

        try {
            value = DamUtil.getValue(node, propertyName, String.valueOf(dValue));
            longValue = Long.valueOf(value);
        } catch(NumberFormatException e) {
            logger.warn("Invalid value [{}] specified for a metadata property [{}] of asset [{}]: {}", value, propertyName, resourceName, e.getMessage());
        } catch(Exception e) {
            logger.error("Error while reading metadata property [{}] of asset [{}]", propertyName, resourceName, e);
        }

        return longValue;
    }

    /**
     * Check whether a thumbnail has been manually uploaded or not.
     *
     * @param asset asset object
     * @return true if the user uploaded a custom thumbnail
     */
    private boolean hasThumbnail(Asset asset) {
        // Only a child at jcr:content/thumbnail.png counts. Renditions are not considered here.
        Resource resource = asset.adaptTo(Resource.class);

        if (resource.getChild("jcr:content/thumbnail.png") != null) {
            return true;
        }

        return false;
    }

    private String getContentExcerpt(Iterator<ContentElement> contentElemIt, int maxContentExcerptLength) {
        String sContentExcerpt = "";
        String cleanedContent;
        // Elements are appended until the excerpt reaches the limit. A null element is skipped
        // without affecting the length.
        while (contentElemIt.hasNext() && sContentExcerpt.length() < maxContentExcerptLength) {
            ContentElement contentElem = contentElemIt.next();
            if (contentElem != null) {
                // Strips tags, turns &nbsp; and tabs into spaces, collapses runs of spaces, clears
                // content made only of spaces, and folds trailing spaces plus newlines into single
                // newlines. For example, <p>Hello&nbsp;&nbsp;world</p> becomes Hello world.
                cleanedContent = contentElem.getContent().replaceAll("\\<[^>]*>", "").replaceAll("(&nbsp;|\t)", " ").replaceAll(" +", " ").replaceAll("^ +$", "").replaceAll("( *\\n)+", "\n").trim();
                sContentExcerpt += cleanedContent;
                // Over the limit, the text is cut at the limit and then back to the last space,
                // unless the cut falls just before a space, and ... is appended. With limit 10,
                // alpha beta gamma gives alpha beta...; with limit 8 it gives alpha...
                if (maxContentExcerptLength < sContentExcerpt.length()) {
                    char nextChar = sContentExcerpt.charAt(maxContentExcerptLength);
                    String trimmedSContentExcerpt = sContentExcerpt.substring(0, maxContentExcerptLength);
                    if (nextChar != ' ') {
                        // Find the last space
                        int lastSpace = trimmedSContentExcerpt.lastIndexOf(' ');
                        if (lastSpace != -1) {
                            trimmedSContentExcerpt = trimmedSContentExcerpt.substring(0, lastSpace);
                        }
                    }
                    sContentExcerpt = trimmedSContentExcerpt + "...";
                } else if (!StringUtils.isEmpty(cleanedContent) && contentElemIt.hasNext()) {
                    // Separate elements with \n
                    sContentExcerpt += "\n";
                }
            }
        }
        // Replace \n with <br> <hr>
        return sContentExcerpt.replaceAll("\\n", "<br/> <hr/>");
    }

    /**
     * Returns an empty string when no thumbnail has been uploaded; otherwise the escaped thumbnail
     * path plus a cache-killer query.
     */
    private String getFragmentThumbnailUrl(Asset asset) {
        String thumbnailUrl = "";
        Resource assetRoot = asset.adaptTo(Resource.class);
        Resource thumbnail = assetRoot.getChild(THUMBNAIL_PATH);
        if (null != thumbnail) {
            // Last modification dates
            Calendar lastModified = thumbnail.getValueMap().get("jcr:created", Calendar.class);
            // The timestamp is jcr:content/jcr:lastModified, falling back to the thumbnail's
            // jcr:created and then to -1, which gives ?_ck=-1.
            Resource jcrContent = thumbnail.getChild(JcrConstants.JCR_CONTENT);
            if (null != jcrContent) {
                lastModified = jcrContent.getValueMap().get("jcr:lastModified", lastModified);
            }
            long lastModifiedTime = lastModified != null ? lastModified.getTimeInMillis() : -1;

            // Return path with cache killer suffix (timestamp)
            thumbnailUrl = Text.escapePath(thumbnail.getPath()) + "?_ck=" + lastModifiedTime;
        }
        return thumbnailUrl;
    }

    /**
     * Returns the title for the given fragment.
     *
     * @param resource Fragment asset resource.
     * @param defaultTitle Default value if no specific title value in the fragment.
     * @return The title of the given fragment.
     */
    private String getFragmentTitle(Resource resource, String defaultTitle) {
        Resource jcrContentRes = resource.getChild(JcrConstants.JCR_CONTENT);
        // Assumes jcr:content exists. jcr:title falls back to defaultTitle when it is absent.
        return (String) jcrContentRes.getValueMap().get("jcr:title", defaultTitle);
    }
    
    /**
     * Returns the Target Offer ID of the fragment.
     *
     * @param resource Fragment asset resource.
     * @return The targetOfferID of the given fragment.
     */
    private long getTargetOfferID(Resource resource) {
        Resource jcrContentRes = resource.getChild(JcrConstants.JCR_CONTENT);
        
        // Returns 0 when jcr:content is missing or has no targetOfferID.
        if (null == jcrContentRes) {
            return 0;
        } else {
        	return jcrContentRes.getValueMap().get("targetOfferID", 0L);
        }
    }

    /**
     * Returns the thumbnail upload path for the given asset.
     * 
     * @param asset Asset.
     * @return The thumbnail path.
     */
    private String getThumbnailUploadPath(Asset asset) {
        Resource resource = asset.adaptTo(Resource.class);
        // The result is the escaped path where a manual thumbnail is stored, for example
        // /content/dam/f/jcr:content/thumbnail.png.
        return Text.escapePath(resource.getPath() + "/" + THUMBNAIL_PATH);
    }
    
    private String getLivefyreThumbnailURL(Resource res) {
        String livefyreThumbnail = StringUtils.EMPTY;
        Resource metadataRes = res.getChild(METADATA_PATH);
        if (null != metadataRes) {
            ValueMap metadataValuemap= metadataRes.getValueMap();
            // The result stays empty when the metadata child or the property is missing.
            if (metadataValuemap.get(LIVEFYRE_THUMBNAIL, String.class) != null) {
                livefyreThumbnail = metadataValuemap.get(LIVEFYRE_THUMBNAIL, String.class);
            }
        }
        return livefyreThumbnail;
    }

    /**
     * Return true if the resource must be truly published.
     * Assets that have been deactivated but still exist on the publish
     * cannot be returned.
     *
     * @return true if the resource must be truly published
     */
    private boolean isPublished(Resource resource){

        // Published means the last action was not Deactivate and cq:lastReplicated is at or after
        // jcr:lastModified. For example, replicated at 10:05 and modified at 10:00 is published,
        // but modified at 10:10 is not. A missing timestamp gives false.
        final Resource contentNode = resource.getChild(JcrConstants.JCR_CONTENT);

        if (contentNode != null){
            ValueMap props = contentNode.getValueMap();

            // the asset has been deactivated
            if (ReplicationActionType.DEACTIVATE.getName().equals(props.get("cq:lastReplicationAction"))){
                return false;
            }

            Calendar lastReplicated = props.get("cq:lastReplicated", Calendar.class);
            Calendar lastModified = props.get("jcr:lastModified", Calendar.class);

            if (lastReplicated != null && lastModified != null && lastReplicated.compareTo(lastModified) >= 0){
                return true;
            }
        }

        return false;
    }
    
    /**
     * Shared factory for obtaining and releasing page contexts, held once for the class.
     */
    private static final JspFactory jspxFactory = JspFactory.getDefaultFactory();

    /**
     * Paths of the JSPs this page depends on, exposed through getDependants so the JSP runtime can
     * track source dependencies.
     */
    private static List jspDependants = new ArrayList(7);

    private TagHandlerPool _jspx_tagPool_sling_defineObjects_nobody;
    private TagHandlerPool _jspx_tagPool_sling_include_resourceType_nobody;

    private ExpressionFactory _el_expressionfactory;
    private AnnotationProcessor _jsp_annotationprocessor;

    static {
        jspDependants.add("/libs/dam/gui/coral/components/admin/contentrenderer/base/init/assetBase.jsp");
        jspDependants.add("/libs/dam/gui/coral/components/admin/contentrenderer/base/init/base.jsp");
        jspDependants.add("/libs/granite/ui/global.jsp");
        jspDependants.add("/libs/dam/gui/coral/components/admin/contentrenderer/base/base.jsp");
        jspDependants.add("/libs/dam/gui/coral/components/commons/ui/viewsettings/viewsettings.jsp");
        jspDependants.add("/libs/dam/gui/coral/components/admin/contentrenderer/base/assetBase.jsp");
        jspDependants.add("/libs/dam/cfm/components/v2/asset/../../../admin/components/v2/contentrenderer/base/base.jsp");
    }

    public Object getDependants() {
        return jspDependants;
    }

    /**
     * Must run before any request: the two tag handler pools created here are used on every
     * _jspService call. The expression factory and annotation processor come from the servlet
     * context.
     */
    public void _jspInit() {
        _jspx_tagPool_sling_defineObjects_nobody = TagHandlerPool.getTagHandlerPool(getServletConfig());
        _jspx_tagPool_sling_include_resourceType_nobody = TagHandlerPool.getTagHandlerPool(getServletConfig());
        _el_expressionfactory = jspxFactory.getJspApplicationContext(getServletConfig().getServletContext()).getExpressionFactory();
        _jsp_annotationprocessor = (AnnotationProcessor) getServletConfig().getServletContext().getAttribute(AnnotationProcessor.class.getName());
    }

    /**
     * Releases the pooled tag handlers; pairs with _jspInit.
     */
    public void _jspDestroy() {
        _jspx_tagPool_sling_defineObjects_nobody.release();
        _jspx_tagPool_sling_include_resourceType_nobody.release();
    }

    /**
     * Each request follows a fixed order: bind the Sling objects, compute the access flags, run
     * the smart crop include (which may end the page), gather asset facts into request and meta
     * attributes, then write the card. Errors other than SkipPageException clear the buffered
     * output and go to handlePageException.
     */
    public void _jspService(HttpServletRequest request, HttpServletResponse response)
          throws IOException, ServletException {

        PageContext pageContext = null;
        JspWriter jspWriter = null;

        try {
            response.setContentType("text/html");
            // A page context without a session, with an 8 KB buffer and autoflush. Buffering lets
            // the error path discard partly written markup.
            pageContext = jspxFactory.getPageContext(this, request, response, null, false, 8192, true);
            pageContext.getServletContext();
            pageContext.getServletConfig();
            JspWriter out = pageContext.getOut();
            jspWriter = out;

            out.write("\n");
            out.write("\n");
            out.write("\n");

            // sling:defineObjects places slingRequest, resource, currentNode, resourceResolver,
            // sling, log and bindings into the page context. On SKIP_PAGE the handler goes back to
            // the pool and rendering stops.
            DefineObjectsTag defineObjects0 = (DefineObjectsTag) _jspx_tagPool_sling_defineObjects_nobody.get(DefineObjectsTag.class);
            defineObjects0.setPageContext(pageContext);
            defineObjects0.setParent(null);
            defineObjects0.doStartTag();
            if (defineObjects0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
                _jspx_tagPool_sling_defineObjects_nobody.reuse(defineObjects0);
                return;
            }
            _jspx_tagPool_sling_defineObjects_nobody.reuse(defineObjects0);
            SlingHttpServletRequest slingHttpServletRequest = (SlingHttpServletRequest) pageContext.findAttribute("slingRequest");
            SlingHttpServletResponse slingHttpServletResponse = (SlingHttpServletResponse) pageContext.findAttribute("slingResponse");
            Resource resource = (Resource) pageContext.findAttribute("resource");
            Node currentNode = (Node) pageContext.findAttribute("currentNode");
            ResourceResolver resourceResolver = (ResourceResolver) pageContext.findAttribute("resourceResolver");
            SlingScriptHelper sling = (SlingScriptHelper) pageContext.findAttribute("sling");
            Logger log = (Logger) pageContext.findAttribute("log");

            SlingBindings bindings = (SlingBindings) pageContext.findAttribute("bindings");

            // ComponentHelper supplies the i18n helper, XSS encoding, the expression helper and
            // the consumed tag that are used below.
            ComponentHelper cmp = new ComponentHelper(pageContext);
            I18n i18n = cmp.getI18n();
            XSSAPI xssAPI = cmp.getXss();

            out.write("\n");
            out.write("\n");
            out.write("\n");
            out.write(" ");
            out.write("\n");
            out.write("\n");

            ExpressionHelper ex = cmp.getExpressionHelper();

            AccessControlManager accessControlManager = null;

            // Access control manager failures are logged, and accessControlManager then stays
            // null.
            Session session = resourceResolver.adaptTo(Session.class);
            try {
                accessControlManager = session.getAccessControlManager();
            } catch (RepositoryException re) {
                log.error("Unable to get access manager", re);
            }

            // Node, asset and path are stored as request attributes for anything rendered later in
            // the same request. resourceNode is used right away for its path.
            Node resourceNode = resource.adaptTo(Node.class);
            request.setAttribute("com.adobe.cq.assets.contentrenderer.resourceNode", resourceNode);

            Asset asset = resource.adaptTo(Asset.class);
            request.setAttribute("com.adobe.cq.assets.contentrenderer.asset", asset);

            String resourcePath = resourceNode.getPath();
            request.setAttribute("com.adobe.cq.assets.contentrenderer.resourcePath", resourcePath);

            boolean isAdmin = false;
            // isDamAdmin is cached in the request: the first item computes it through
            // AuthorizationService, and later items reuse it. Without the service or a session,
            // admin is false.
            if (request.getAttribute("com.day.cq.dam.user.isDamAdmin") != null) {
                isAdmin = (Boolean) request.getAttribute("com.day.cq.dam.user.isDamAdmin");
            } else {
                final AuthorizationService authSrv = sling.getService(AuthorizationService.class);
                if (authSrv != null && session != null) {
                    isAdmin = authSrv.hasAdministrativeAccess(session);
                }
                request.setAttribute("com.day.cq.dam.user.isDamAdmin", isAdmin);
            }

            boolean hasWriteAccess = false;
            boolean replicateAccess = false;
            boolean deleteAccess = false;
            boolean modifyPropertiesAccess = false;
            boolean addChildNodesAccess = false;
            boolean modifyAccessControlAccess = false;
            boolean readWorkflowAccess = false;
            boolean versionAccess = false;
            // Full access applies when the user is admin or when the first returned privilege is
            // jcr:all. Otherwise each privilege turns on its own flags.
            Privilege[] privileges = UIHelper.getAllPermission(accessControlManager, resource);
            if (!isAdmin && !privileges[0].equals(accessControlManager.privilegeFromName(Privilege.JCR_ALL))) {
                // Workflow read access is granted by read permission on /var/workflow.
                if (session.hasPermission("/var/workflow", Session.ACTION_READ)) {
                    readWorkflowAccess = true;
                }
                for (int i = 0; i < privileges.length; i++) {
                    // rep:write or jcr:write turns on write, delete, add-child and
                    // modify-properties at once.
                    if (privileges[i].getName().equals("rep:write") ||
                        privileges[i].getName().equals("jcr:write")) {
                        hasWriteAccess = true;
                        deleteAccess = true;
                        addChildNodesAccess = true;
                        modifyPropertiesAccess = true;
                    }
                    if (privileges[i].getName().equals("crx:replicate")) {
                        replicateAccess = true;
                    }
                    if (privileges[i].getName().equals("jcr:modifyAccessControl")) {
                        modifyAccessControlAccess = true;
                    }
                    if (privileges[i].equals(accessControlManager.privilegeFromName(Privilege.JCR_READ))) {
                    }
                    if (privileges[i].equals(accessControlManager.privilegeFromName(Privilege.JCR_REMOVE_NODE))) {
                        deleteAccess = true;
                    }
                    if (privileges[i].equals(accessControlManager.privilegeFromName(Privilege.JCR_MODIFY_PROPERTIES))) {
                        modifyPropertiesAccess = true;
                    }
                    if (privileges[i].equals(accessControlManager.privilegeFromName(Privilege.JCR_ADD_CHILD_NODES))) {
                        addChildNodesAccess = true;
                    }
                    if (privileges[i].equals(accessControlManager.privilegeFromName(Privilege.JCR_VERSION_MANAGEMENT))) {
                        versionAccess = true;
                    }
                }
            } else {
                readWorkflowAccess = true;
                versionAccess = true;
                modifyAccessControlAccess = true;
                addChildNodesAccess = true;
                modifyPropertiesAccess = true;
                deleteAccess = true;
                replicateAccess = true;
                hasWriteAccess = true;
            }
            // Computed once per request and then shared by the publication status lookup of every
            // item rendered afterwards.
            if (request.getAttribute("buildEntryMap") == null) {
                request.setAttribute("buildEntryMap", DamUtil.buildEntryDepthMap(sling));
            }
            request.setAttribute("com.adobe.cq.assets.contentrenderer.replicateAccess", replicateAccess);
            boolean isDir = false;
            boolean isAsset = false;
            boolean isExpiredAsset = false;
            boolean isExpiredSubAsset = false;
            // These print checks run before the node type test, so they apply to folders as well.
            boolean mergedPrintTemplate = isMergedPrintTemplate(resourceNode);
            boolean hasIndesignTags = hasIndesignTags(resourceNode);
            String type = "asset";
            RemoteDamConfigProvider remoteDamConfigProvider = (RemoteDamConfigProvider) sling
                    .getService(RemoteDamConfigProvider.class);
            // Expiry is checked only for dam:Asset nodes. Subasset expiry is checked only when the
            // asset itself is not expired.
            if (resourceNode.isNodeType("dam:Asset")) {
                isAsset = true;
                isExpiredAsset = DamUtil.isExpiredAsset(asset);
                if (!isExpiredAsset) {
                    isExpiredSubAsset = DamUtil.isExpiredSubAsset(resource);
                }
            }
            out.write("\n");
            out.write("\n");

            // Runs the smart crop render condition include. A SKIP_PAGE result stops this page
            // before any card markup is written.
            if (includeSmartCropRenditions(pageContext)) {
                return;
            }

            out.write("\n");
            out.write("\n");

            // Read right after the include. The check result decides whether the smart crop action
            // is offered.
            SimpleRenderCondition rc = (SimpleRenderCondition) request.getAttribute(RenderCondition.class.getName());
            boolean canSmartCrop = rc.check();

            boolean isContentFragment = isContentFragment(resource);

            boolean isLiveCopy = isLiveCopy(resource);
            request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isLiveCopy", isLiveCopy);
            // Action ids are stored as one space-separated string, for example
            // cq-damadmin-admin-actions-removefromcollection followed by the copy activator and so
            // on.
            request.setAttribute("com.adobe.cq.assets.contentrenderer.actionRels", StringUtils.join(getActionRels(resourceNode, readWorkflowAccess, replicateAccess, deleteAccess,
                        modifyAccessControlAccess, modifyPropertiesAccess, addChildNodesAccess, isExpiredAsset, isExpiredSubAsset,
                        isAdmin, isContentFragment, canSmartCrop), " "));
            // Folders switch the type to directory, after actionRels has already been computed.
            if (resourceNode.isNodeType("nt:folder")) {
                isDir = true;
                type = "directory";
            }

            request.setAttribute("com.adobe.cq.assets.contentrenderer.isFolder", isDir);
            request.setAttribute("com.adobe.cq.assets.contentrenderer.type", type);
            // consumeTag takes the tag prepared for this item. Its attribute builder collects the
            // attributes written on the card at the end.
            Tag checkedTag = cmp.consumeTag();
            request.setAttribute("tag", checkedTag);
            AttrBuilder attrBuilder = checkedTag.getAttrs();

            String requestSuffix = "";
            Object _requestSuffix = request.getAttribute("com.adobe.cq.item.requestSuffix");
            // The prefix and suffix are evaluated as expressions only when they are Strings;
            // otherwise they stay empty.
            if (_requestSuffix != null && _requestSuffix.getClass().getName().equals("java.lang.String")) {
                requestSuffix = ex.get((String) _requestSuffix, String.class);
            }
            request.setAttribute("com.adobe.cq.assets.contentrenderer.requestSuffix", requestSuffix);

            String requestPrefix = "";
            Object _requestPrefix = request.getAttribute("com.adobe.cq.item.requestPrefix");
            if (_requestPrefix != null && _requestPrefix.getClass().getName().equals("java.lang.String")) {
                requestPrefix = ex.get((String) _requestPrefix, String.class);
            }
            request.setAttribute("com.adobe.cq.assets.contentrenderer.requestPrefix", requestPrefix);

            request.setAttribute("com.adobe.cq.assets.contentrenderer.ck", UIHelper.getCacheKiller(resourceNode));

            String title = UIHelper.getTitle(resource);
            request.setAttribute("com.adobe.cq.assets.contentrenderer.resourceTitle", title);
            request.setAttribute("com.adobe.cq.assets.contentrenderer.resourceAbsTitle", getResourceTitle(resource, ""));

            UserPropertiesManager upm = resourceResolver.adaptTo(UserPropertiesManager.class);
            UserProperties up = upm.getUserProperties(resourceResolver.adaptTo(Authorizable.class), "");
            // Only the exact string true enables desktop links.
            boolean showDesktopLinks = "true".equals(up.getProperty("preferences/showAssetDesktopLinks"));
            request.setAttribute("com.adobe.cq.assets.contentrenderer.showDesktopLinks", showDesktopLinks);

            slingHttpServletRequest.getResourceBundle(slingHttpServletRequest.getLocale());
            String publishTimeStr = null;
            long lastpublishedTime = -1;
            String publishedBy = "";
            Boolean isDeactivated = false;
            boolean enableDynamicMedia = false;
            boolean enableScene7 = false;

            final Features featureSvc = sling.getService(Features.class);
            // A feature counts only when it is both registered and enabled; an unregistered flag
            // leaves it false.
            if (featureSvc.getFeature("com.adobe.dam.asset.dynamicmedia.feature.flag") != null && featureSvc.isEnabled("com.adobe.dam.asset.dynamicmedia.feature.flag")) {
                enableDynamicMedia = true;
            }
            if (featureSvc.getFeature("com.adobe.dam.asset.scene7.feature.flag") != null && featureSvc.isEnabled("com.adobe.dam.asset.scene7.feature.flag")) {
                enableScene7 = true;
            }

            request.setAttribute("com.adobe.cq.assets.contentrenderer.enabledDynamicMedia", enableDynamicMedia);
            request.setAttribute("com.adobe.cq.assets.contentrenderer.enabledDynamicMediaScene7", enableScene7);

            // Updated Replication Date
            Resource contentNode = resource.getChild(JcrConstants.JCR_CONTENT);
            // Without jcr:content, the resource itself supplies the replication properties.
            if (contentNode == null) {
                contentNode = resource;
            }
            if (contentNode != null) {
                ValueMap contentProperties = contentNode.adaptTo(ValueMap.class);
                // The publication status is computed for the request's own resource, which
                // getPublicationStatus fetches from the Sling request.
                PublicationStatus publicationStatus = getPublicationStatus(request, i18n);
                Date lastReplicationTime = publicationStatus.getLastReplicationDate();

                if (lastReplicationTime != null) {

                    // ISO-8601 instant text in UTC, ending in Z. The millisecond value is kept
                    // alongside it.
                    publishTimeStr = lastReplicationTime.toInstant().toString();

                    lastpublishedTime = lastReplicationTime.getTime();

                    String publishedByUser = contentProperties.get(ReplicationStatus.NODE_PROPERTY_LAST_REPLICATED_BY, String.class);

                    // cache the formatted user name in the request
                    if (StringUtils.isNotBlank(publishedByUser)) {
                        // Formatted user names are cached in the request under the raw user id, so
                        // each user is resolved once per request.
                        String formattedUser = (String) request.getAttribute(publishedByUser);
                        if (StringUtils.isBlank(formattedUser)) {
                            publishedBy = AuthorizableUtil.getFormattedName(resource.getResourceResolver(), publishedByUser);
                            request.setAttribute(publishedByUser, publishedBy);
                        } else {
                            publishedBy = formattedUser;
                        }
                    }

                    request.setAttribute("com.adobe.cq.assets.contentrenderer.publishedBy", publishedBy);
                    String replicatedAction = contentProperties.get(ReplicationStatus.NODE_PROPERTY_LAST_REPLICATION_ACTION, String.class);
                    // isDeactivated uses jcr:content's last replication action, independently of
                    // the portal status chosen above.
                    isDeactivated = ReplicationActionType.DEACTIVATE.getName().equals(replicatedAction);
                }
            }
            request.setAttribute("com.adobe.cq.assets.contentrenderer.publishedDate", publishTimeStr);
            request.setAttribute("com.adobe.cq.assets.contentrenderer.publishDateInMillis", lastpublishedTime);
            request.setAttribute("com.adobe.cq.assets.contentrenderer.isDeactivated", isDeactivated);
            request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isMergedPrintAsset", mergedPrintTemplate);

            // Attributes of the hidden meta element
            AttrBuilder metaAttrs = new AttrBuilder(request, xssAPI);
            // The timeline flag is set only for dam:Asset nodes. metaAttrs, created just above,
            // describe a hidden meta element and are handed over later through a request
            // attribute.
            final boolean enableTimeline = isAsset;
            request.setAttribute("com.adobe.cq.assets.contentrenderer.timeLine", enableTimeline);

            metaAttrs.addBoolean("hidden", true);
            metaAttrs.add("data-timeline", enableTimeline);
            metaAttrs.addClass("foundation-collection-assets-meta");
            metaAttrs.add("data-foundation-collection-meta-title", title);
            metaAttrs.add("data-foundation-collection-meta-folder", isDir);
            metaAttrs.add("data-foundation-collection-meta-type", type);
            metaAttrs.add("data-foundation-collection-meta-path", resourcePath);
            if (hasIndesignTags) {
                metaAttrs.add("data-has-indesign-tags", hasIndesignTags);
            }

            // The view settings JSON is resolved for every item from the user preferences and the
            // configuration.
            request.setAttribute("com.adobe.cq.assets.contentrenderer.view.settings", getViewSettings(sling));
            getDisplayLanguage(resource.getPath(), false);
            Object obj = request.getAttribute("com.adobe.cq.assets.contentrenderer.allowNavigation");

            if (obj != null) {
                // allowNavigation may be passed as a string instead of a boolean
                if (obj.getClass().getName().equals("java.lang.String")) {
                    ((String) obj).equals("true");
                } else {
                    ((Boolean) obj).booleanValue();
                }
            }

            out.write("\n");
            out.write("\n");
            out.write("\n");

            // 3D items also record whether S73DHelper reports unresolved dependencies.
            boolean is3d = S73DHelper.isS73D(resource);
            request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.is3D", is3d);
            boolean isMissingDependencies = false;

            if (is3d) {
                isMissingDependencies = S73DHelper.isUnResolved(resource);
            }

            request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isMissingDependencies", isMissingDependencies);

            // metadataResource may be null; the later metadata reads either check assetNode or go
            // through ResourceUtil, which handles null.
            Resource metadataResource = resourceResolver.getResource(resource.getPath() + "/jcr:content/metadata/");
            Node assetNode = null;

            if (metadataResource != null) {
                assetNode = metadataResource.adaptTo(Node.class);
            }

            Authorizable currUser = resourceResolver.adaptTo(Authorizable.class);

            String remoteMountpoint = (String) request.getAttribute("com.adobe.cq.asset.contentrenderer.remoteasset.mountpoint");

            // The remote mount point is resolved once per request. INVALID PATH is stored when no
            // remote DAM is configured, so later items skip the lookup.
            if (remoteMountpoint == null && remoteDamConfigProvider != null) {
                String mountPoint;
                if (remoteDamConfigProvider.isConfigured(resourceResolver, null)) {
                    mountPoint = remoteDamConfigProvider.getRemoteDamMountPoint(resourceResolver, null);
                } else {
                    mountPoint = "INVALID PATH";
                }
                request.setAttribute("com.adobe.cq.asset.contentrenderer.remoteasset.mountpoint", mountPoint);
            }

            String mimeType = "";
            String assetTypeUI = "";

            Resource mimeTypeLookup = resourceResolver.getResource("/mnt/overlay/dam/gui/content/assets/jcr:content/mimeTypeLookup");

            boolean compare = false;
            // Raster and Photoshop mime types that enable comparison; find-similar reuses the same
            // list.
            String[] comparableMimeTypes = {"image/jpeg", "image/jpg", "image/png", "image/gif", "image/bmp", "image/tiff", "image/vnd.adobe.photoshop", "application/x-photoshop", "application/photoshop", "application/psd", "image/psd"};
            boolean findSimilar = false;
            String[] findSimilarMimeTypes = comparableMimeTypes;

            attrBuilder.add("data-timeline", true);

            // 3D assets use the uppercased dam:s7damType plus the file extension. For example,
            // type X and file a.obj give X (obj).
            if (is3d) {
                Resource contentResource = resource.getChild(JcrConstants.JCR_CONTENT);

                assetTypeUI = contentResource != null ? contentResource.getValueMap().get("dam:s7damType", "").toUpperCase() : "";

                String ext = FilenameUtils.getExtension(resource.getName());
                if (!ext.isEmpty()) {
                    assetTypeUI += " (" + ext + ")";
                }
            } else if (asset != null && isIdsTemplateAsset(asset.adaptTo(Node.class))) {
                assetTypeUI = getTemplateType(asset).toUpperCase();
                if (asset.getMimeType() != null) {
                    mimeType = asset.getMimeType();
                }
            } else if (asset != null && asset.getMimeType() != null) {
                mimeType = asset.getMimeType();

                // subType is the part after the last slash; for example, image/png gives png,
                // which is then looked up in mimeTypeLookup.
                String subType = mimeType.substring(mimeType.lastIndexOf('/') + 1, mimeType.length());
                assetTypeUI = UIHelper.lookupMimeType(subType, mimeTypeLookup, true);

                if (assetTypeUI == null) assetTypeUI = "";

                // When the lookup finds nothing, the label falls back by major type. For
                // application types it uses the text after the last dot or dash: vnd.ms-excel
                // gives EXCEL, and pdf, with neither, gives PDF.
                if (assetTypeUI.length() == 0 && mimeType.startsWith("image")) {
                    assetTypeUI = "IMAGE";
                } else if (assetTypeUI.length() == 0 && mimeType.startsWith("text")) {
                    assetTypeUI = "DOCUMENT";
                } else if (assetTypeUI.length() == 0 && (mimeType.startsWith("video") || mimeType.startsWith("audio"))) {
                    assetTypeUI = "MULTIMEDIA";
                } else if (assetTypeUI.length() == 0 && mimeType.startsWith("application")) {
                    int idx1 = subType.lastIndexOf('.'); //application/adobe.xxxx
                    int idx2 = subType.lastIndexOf('-'); //application/vnd-xxxx
                    if (idx1 > idx2) {
                        assetTypeUI = subType.substring(idx1 + 1).toUpperCase();
                    } else {
                        assetTypeUI = subType.substring(idx2 + 1).toUpperCase();
                    }
                }
            }

            if (assetTypeUI.equals("SNIPPET") && isSnippetTemplate(resource)) {
                assetTypeUI = "SNIPPET TEMPLATE";
            }

            // Case-insensitive match, so image/JPEG also enables comparison.
            if (contains(comparableMimeTypes, mimeType)) {
                compare = true;
            }
            attrBuilder.addOther("can-compare", String.valueOf(compare));

            // Find-similar additionally requires the similarity search feature flag to be
            // registered and enabled.
            if (featureSvc != null && featureSvc.getFeature("com.adobe.dam.asset.similaritysearch.feature.flag") != null && featureSvc.isEnabled("com.adobe.dam.asset.similaritysearch.feature.flag")) {
                if (contains(findSimilarMimeTypes, mimeType)) {
                    findSimilar = true;
                }
            }
            String valCanFindSimilar = String.valueOf(findSimilar);
            attrBuilder.addOther("can-findsimilar", valCanFindSimilar);
            metaAttrs.add("can-findsimilar", valCanFindSimilar);
            request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.canFindSimilar", valCanFindSimilar);

            // The feature and predicted-tag checks are reported as the text true or false, and
            // only when a metadata node exists.
            if (assetNode != null) {
                String valHasFeatures = String.valueOf(assetNode.hasNode("imageFeatures"));
                attrBuilder.addOther("has-features", valHasFeatures);
                metaAttrs.add("has-features", valHasFeatures);
                request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.hasFeatures", valHasFeatures);
                String valPredictedTags = String.valueOf(assetNode.hasNode("predictedTags"));
                attrBuilder.addOther("has-predicted-tags", valPredictedTags);
                metaAttrs.add("has-predicted-tags", valPredictedTags);
                request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.hasPredictedTags", valPredictedTags);
            }

            if (assetTypeUI.equals("SNIPPET") && isSnippetTemplate(resource)) {
                assetTypeUI = "SNIPPET TEMPLATE";
            }

            request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.mimeType", mimeType);

            // Last resort: look up the file extension. a.xyz looks up xyz, and a name without a
            // dot looks up the whole name.
            if (assetTypeUI.length() == 0 && asset != null && asset.getName() != null) {
                String fileName = asset.getName();
                int idx = fileName.lastIndexOf(".");
                String ext = fileName.substring(idx + 1, fileName.length());
                assetTypeUI = UIHelper.lookupMimeType(ext, mimeTypeLookup, true);
                if (assetTypeUI == null) {
                    assetTypeUI = "";
                }
            }

            boolean canAnnotate = false;
            String[] mimeTypes = {"image/jpeg", "image/jpg", "image/png", "image/gif", "video/mp4", "video/ogg"};

            // Annotation needs add-child and modify-properties rights, plus either a listed mime
            // type or any best-fit rendition for the given size.
            if (addChildNodesAccess && modifyPropertiesAccess && (contains(mimeTypes, mimeType) || (asset != null && UIHelper.getBestfitRendition(asset, 319) != null))) {
                canAnnotate = true;
            }
            request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.canAnnotate", canAnnotate);

            boolean flag = false;
            // A lock counts only when locking is enabled. A lock held by the current user never
            // counts.
            boolean isLocked = isLockingEnabled(resourceResolver) && isLocked(resourceResolver, resourceNode);

            boolean editablePrintAsset = false;
            // Edit checks need property and version rights and no lock held by another user.
            if (modifyPropertiesAccess && versionAccess && !isLocked) {
                editablePrintAsset = isEditablePrintAsset(resourceNode);
            }

            // Allow editing only when the resource is not locked.
            if (modifyPropertiesAccess && versionAccess && !isLocked) {
                // Videos are editable only with a non-empty dam:s7damType other than asset,
                // compared case-insensitively. When the value is empty, the key's presence alone
                // makes them editable.
                if (mimeType.startsWith("video")) {
                    Resource resourceDirect = resourceResolver.getResource(resource.getPath() + "/" + JcrConstants.JCR_CONTENT);
                    ValueMap properties = resourceDirect.getValueMap();

                    flag = properties.containsKey("dam:s7damType");

                    //if file is an S7 type of video then disable edit asset
                    if (flag) {
                        Object s7Prop = properties.get("dam:s7damType");
                        if (null != s7Prop && !(s7Prop.toString()).isEmpty()) {
                            flag = !(s7Prop.toString().toLowerCase()).equals("asset");
                        }
                    }
                } else {
                    // Other types are editable when some editor under
                    // /libs/dam/gui/content/assets/editors lists the mime type. Editable print
                    // assets are editable outright.
                    if (!editablePrintAsset) {
                        String editors = "/libs/dam/gui/content/assets/editors";
                        Iterator<Resource> iter = resource.getResourceResolver().getResource(editors).listChildren();
                        while (iter.hasNext()) {
                            Resource editor = iter.next();
                            Config conf = new Config(editor);
                            String[] mimeTypesz = conf.get("mimetypes", String[].class);

                            if (mimeTypesz != null && contains(mimeTypesz, mimeType)) {
                                flag = true;
                                break;
                            }
                        }
                    } else {
                        flag = true;
                    }
                }
            }
            request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isEditablePrintAsset", editablePrintAsset);

            request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.canEdit", flag);

            boolean isAssetExpired = false;
            boolean isSubAssetExpired = false;
            Calendar expiryTime = null;

            if (resourceNode != null) {
                // Updated on
                expiryTime = DamUtil.getExpiryTime(asset);

                // The expiry attributes are set only when the node exists. isAdmin is exposed in
                // the same block.
                request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.assetExpiryTime", expiryTime);

                if (expiryTime != null) {
                    isAssetExpired = DamUtil.isExpiredAsset(asset);
                }
                if (!isAssetExpired) {
                    isSubAssetExpired = DamUtil.isExpiredSubAsset(resource);
                }

                request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isAssetExpired", isAssetExpired);
                request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isSubAssetExpired", isSubAssetExpired);
                request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isAdmin", isAdmin);
            }

            final boolean isSubAsset = isSubAsset(resource);
            // Overrides the type set earlier: subasset for dam:Asset nodes under subassets,
            // otherwise asset, including for folders.
            request.setAttribute("com.adobe.cq.assets.contentrenderer.type", isAsset && isSubAsset ? "subasset" : "asset");

            Asset masterAsset = null;

            if (isSubAsset) {
                // The master asset sits two levels up, past the subassets folder.
                masterAsset = resource.getParent().getParent().adaptTo(Asset.class);
            }

            //Check for manual thumbnailAsset
            Asset manualThumbnailAsset = null;

            // Dimensions
            long assetTiffWidth = 0;
            // Width and height stay 0 without metadata, which also suppresses the resolution
            // label.
            long assetTiffHeight = 0;
            String assetSizeLabel = "0.0 B";
            long assetSize = 0;
            String resolutionLabel;

            if (assetNode != null) {
                String assetName = resource.getName();

                // Width prefers tiff:ImageWidth, then exif:PixelXDimension, then 0. Height follows
                // the same order with ImageLength and PixelYDimension.
                assetTiffWidth = getLongProperty(assetName, assetNode, "tiff:ImageWidth", getLongProperty(assetName, assetNode, "exif:PixelXDimension", 0L, log), log);
                assetTiffHeight = getLongProperty(assetName, assetNode, "tiff:ImageLength", getLongProperty(assetName, assetNode, "exif:PixelYDimension", 0L, log), log);

                try {
                    // Calculate asset size
                    assetSize = getLongProperty(assetName, assetNode, "dam:size", 0L, log);
                    // A dam:size of zero falls back to the original rendition's size. Any failure
                    // leaves the label at 0.0 B.
                    if (assetSize == 0 && asset.getOriginal() != null) {
                        assetSize = asset.getOriginal().getSize();
                    }
                    assetSizeLabel = UIHelper.getSizeLabel(assetSize, slingHttpServletRequest);
                } catch (Exception e) {
                    log.error("Exception while calculating size of asset [{}]: ", assetName, e);
                }

                try {
                    final String manualThmbAssetPath = DamUtil.getValue(assetNode, "manualThumbnail", "");
                    // manualThumbnail holds the path of another asset. An empty value means no
                    // manual thumbnail.
                    if (!manualThmbAssetPath.isEmpty()) {
                        Resource mthmbRes = resourceResolver.getResource(manualThmbAssetPath);
                        manualThumbnailAsset = mthmbRes.adaptTo(Asset.class);
                    }
                } catch (SlingException e) {
                    log.warn("Unable to retrieve thumbnail for asset [{}] due to: {}", assetName, e.getMessage());
                } catch (Exception e) {
                    log.error("Exception while retrieving thumbnail for asset [{}]: ", assetName, e);
                }

                try {
                    DamUtil.getValue(assetNode, "cq:productReference", "");
                } catch (Exception e) {
                    log.error("Exception while checking product reference for asset [{}]: ", assetName, e);
                }
            }

            request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.width", assetTiffWidth);
            request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.height", assetTiffHeight);
            request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.bytes", assetSize);
            request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.size", assetSizeLabel);
            request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.manualThumbnailAsset", manualThumbnailAsset);
            metaAttrs.add("data-asset-size", assetSizeLabel);
            resolutionLabel = "";
            // A resolution label is produced only when both dimensions are known. Commas are
            // stripped from it before it is stored.
            if (assetTiffWidth != 0 && assetTiffHeight != 0) {
                resolutionLabel = UIHelper.getResolutionLabel(assetTiffWidth, assetTiffHeight, slingHttpServletRequest);
            }
            request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.resolution", resolutionLabel.replaceAll(",", ""));

            resource.getChild("subassets");

            // The creation date starts from jcr:created on the asset node and serves as the
            // fallback modification time.
            Date createdDate = null;
            Calendar calendarDate = resource.adaptTo(ValueMap.class)
                    .get(JcrConstants.JCR_CREATED, Calendar.class);

            if (calendarDate != null) {
                createdDate = calendarDate.getTime();
            }

            Date lastModificationDate = null;

            if (createdDate != null) {
                lastModificationDate = createdDate;
            }

            long lastModificationDateInMillis = 0;

            if (lastModificationDate != null) {
                lastModificationDateInMillis = lastModificationDate.getTime();
            }
            Date dateMD = new Date(lastModificationDateInMillis);
            String dateMDCurisFormatStr = null;

            dateMDCurisFormatStr = dateMD.toInstant().toString();
            // Asset.getLastModified wins. A value of 0 falls back to the creation time, which is
            // itself 0 when jcr:created is missing.
            long actualLastModified = asset.getLastModified();
            if (actualLastModified == 0) {//make sure we always have a value
                actualLastModified = lastModificationDateInMillis;
            }
            String lastAssetModifiedIsoDate = new Date(actualLastModified).toInstant().toString();
            request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.assetLastModification", actualLastModified);
            request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.lastModified", lastAssetModifiedIsoDate);
            String modifiedBy = asset.getModifier();
            String modifiedByZ = "";
            if (StringUtils.isNotBlank(modifiedBy)) {
                // Same per-request cache of formatted names as for publishedBy.
                String formattedUser = (String) request.getAttribute(modifiedBy);
                if (StringUtils.isBlank(formattedUser)) {
                    modifiedByZ = AuthorizableUtil.getFormattedName(resource.getResourceResolver(), modifiedBy);
                    request.setAttribute(modifiedBy, modifiedByZ);
                } else {
                    modifiedByZ = formattedUser;
                }
            } else {
                modifiedBy = "";
            }

            // A modifier without a profile gets the translated External User suffix appended, for
            // example user name (External User).
            if (!"".equals(modifiedBy) && upm.getUserProperties(modifiedBy, "profile") == null) {
                modifiedByZ += " (" + i18n.get("External User") + ")";
            }

            /* Fetching comments count */
            CommentManager commentManager = sling.getService(CommentManager.class);
            // The comment count stays 0 when the asset has no comment collection.
            int numComments = 0;
            CommentCollection comCol = commentManager.getCollection(resource, CommentCollection.class);
            if (comCol != null) {
                numComments = comCol.getCommentList().size();
            }
            request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.commentsCount", numComments);
            request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isContentFragment", isContentFragment);

            boolean isDMSet = S7SetHelper.isS7Set(resource);
            String s7damType = "";
            String dmAssetTypeZ = "";
            String scene7FileManualThumb = "";
            String scene7FirstRelatedManualThumb = "";
            String scene7RemoteType = "";
            boolean isVideo = false;

            // dam:s7damType is read directly from the node's jcr:content and stays empty when
            // absent.
            if (resourceNode.hasNode("jcr:content") && resourceNode.getNode("jcr:content").hasProperty("dam:s7damType")) {
                s7damType = resourceNode.getNode("jcr:content").getProperty("dam:s7damType").getString();
            }
            // Remote sets take their file, first related item and remote type from metadata, and
            // are treated as DM sets.
            if (s7damType.equalsIgnoreCase("remote")) {
                isDMSet = true;
                scene7FileManualThumb = DamUtil.getValue(assetNode, "dam:scene7File", "");
                scene7FirstRelatedManualThumb = DamUtil.getValue(assetNode, "dam:scene7FirstRelated", "");
                scene7RemoteType = DamUtil.getValue(assetNode, "dam:s7damType", "");
            }

            request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isDMSet", isDMSet);
            /* Set s7damType in request for Gestures */
            request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.s7damType", s7damType);
            // Carousel sets use editor key carouselset and every other set uses set.
            if (isDMSet) {
                if (s7damType.equalsIgnoreCase("CarouselSet")) {
                    attrBuilder.add("data-editorkey", "carouselset");
                } else {
                    attrBuilder.add("data-editorkey", "set");
                }

                dmAssetTypeZ = "set";
            } else {
                // A DM video needs a video or MXF mime type, an enabled DM flag, and s7damType
                // VideoAVS or Video.
                attrBuilder.add("data-editorkey", "");
                // check if it's dm video asset
                if ((mimeType.contains("video") || mimeType.equals("application/mxf")) && (enableDynamicMedia || enableScene7) && (s7damType.equals("VideoAVS") || s7damType.equals("Video"))) {
                    dmAssetTypeZ = "video";
                    isVideo = true;
                    attrBuilder.add("data-editorkey", "video");
                } else if (!s7damType.isEmpty()) {
                    dmAssetTypeZ = s7damType;
                }
            }

            request.setAttribute(ISREMOTE, enableScene7);

            request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.dmAssetType", dmAssetTypeZ);
            request.setAttribute("com.adobe.cq.assets.contentrenderer.dynamicVideo", isVideo);
            metaAttrs.add("data-dm-asset-type", dmAssetTypeZ);

            metaAttrs.add("data-asset-mimetype", mimeType);

            final AssetCheckoutService checkoutService = sling.getService(AssetCheckoutService.class);
            boolean isCheckedOut = false;
            boolean canCheckout = false;
            boolean canCheckin = false;
            boolean isParentCheckedOut = false;
            // Checkout and checkin rights are computed only for non-subassets. The parent's
            // checkout state is read only when a master asset was found.
            if (null != checkoutService) {
                isCheckedOut = checkoutService.isCheckedOut(asset);
                if (!isSubAsset) {
                    canCheckout = checkoutService.canCheckOut(asset, privileges);
                    canCheckin = checkoutService.canCheckIn(asset, privileges);
                }
                if (masterAsset != null) {
                    isParentCheckedOut = checkoutService.isCheckedOut(masterAsset);
                }
            }

            String checkedOutBy = "";
            String checkedOutByFormatted = "";
            boolean checkedOutByCurrentUser = false;
            boolean isParentCheckedOutByCurrentUser = false;
            // Ownership is compared by exact user id.
            if (isCheckedOut) {
                checkedOutBy = checkoutService.getCheckedOutBy(asset);
                checkedOutByFormatted = AuthorizableUtil.getFormattedName(resource.getResourceResolver(), checkedOutBy);
                checkedOutByCurrentUser = currUser.getID().equals(checkedOutBy);
            }

            if (isParentCheckedOut) {
                final String parentCheckedOutBy = checkoutService.getCheckedOutBy(masterAsset);
                isParentCheckedOutByCurrentUser = currUser.getID().equals(parentCheckedOutBy);
            }
            request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isCheckedOut", isCheckedOut);
            request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.canCheckOut", canCheckout);
            request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.canCheckIn", canCheckin);
            request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.checkedOutBy", checkedOutBy);
            request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.checkedOutByFormatted", checkedOutByFormatted);
            request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.checkedOutByCurrentUser", checkedOutByCurrentUser);
            request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isParentAssetCheckedOut", isParentCheckedOut);
            request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isParentAssetCheckedOutByCurrentUser", isParentCheckedOutByCurrentUser);

            metaAttrs.addOther("can-compare", String.valueOf(compare));

            /* DAM Specific */
            metaAttrs.add("data-asset-is-sub-asset", isSubAsset);
            metaAttrs.add("data-asset-is-checked-out", isCheckedOut);
            metaAttrs.add("data-asset-can-check-out", canCheckout);
            metaAttrs.add("data-asset-can-check-in", canCheckin);
            metaAttrs.add("data-asset-checked-out-by", checkedOutBy);
            metaAttrs.add("data-asset-checked-out-by-formatted", checkedOutByFormatted);
            metaAttrs.add("data-asset-checked-out-by-current-user", checkedOutByCurrentUser);
            metaAttrs.add("data-parent-asset-is-checked-out", isParentCheckedOut);
            metaAttrs.add("data-parent-asset-checked-out-by-current-user", isParentCheckedOutByCurrentUser);
            metaAttrs.add("data-msm-is-livecopy", isLiveCopy);

            // Workflow
            boolean activeWorkflow = false;
            // For DM videos, a status starting with Error, or any status other than Finished while
            // no workflow is running, marks a failure.
            boolean workflowFailure = false;
            final AssetProcessingStateProvider stateProvider = sling.getService(AssetProcessingStateProvider.class);
            if (stateProvider.isProcessing(asset)) {
                activeWorkflow = true;
            }
            if ((resourceNode.hasNode("jcr:content")) && (mimeType.contains("video") && (enableDynamicMedia || enableScene7))) {
                if (resourceNode.getNode("jcr:content").hasProperty("status")) {
                    final String processingStatus = resourceNode.getNode("jcr:content").getProperty("status").getString();
                    if ((processingStatus.indexOf("Error") == 0) || (!activeWorkflow && !processingStatus.equals("Finished"))) {
                        workflowFailure = true;
                    }
                }
            }
            metaAttrs.add("data-workflow-active", activeWorkflow);
            metaAttrs.add("data-workflow-failure", (workflowFailure ? "true" : "false"));

            /* Define URLs */
            String assetDetailsUrl = request.getContextPath() + "/assetdetails.html" + Text.escapePath(resource.getPath());
            // Fragments get an editor URL, while DM sets get a set preview URL instead.
            String fragmentEditorPath = null;
            String setPreviewPath = null;
            String remoteThumbnail = null;
            if (isContentFragment) {
                fragmentEditorPath = request.getContextPath() + "/editor.html" + Text.escapePath(resource.getPath());
            } else if (isDMSet) {
                // remote set as well as S7 asset set
                if (s7damType.equalsIgnoreCase("remote")) {
                    // Remote sets preview through the first related item when it is known,
                    // otherwise through the set's own path. Their remote thumbnail is served from
                    // /is/image/ plus the scene7 file.
                    if (!scene7FirstRelatedManualThumb.isEmpty()) {
                        setPreviewPath = request.getContextPath() + "/mnt/overlay/dam/gui/content/s7dam/sets/setpreview.html" + Text.escapePath(scene7FirstRelatedManualThumb) + ".remoteset/" + scene7FileManualThumb + "?remoteassettype=" + scene7RemoteType;
                        attrBuilder.add("data-remotepath", Text.escapePath(scene7FirstRelatedManualThumb) + ".remoteset/" + scene7FileManualThumb);
                    } else {
                        setPreviewPath = request.getContextPath() + "/mnt/overlay/dam/gui/content/s7dam/sets/setpreview.html" + Text.escapePath(resource.getPath()) + ".remoteset/" + scene7FileManualThumb;
                    }
                    remoteThumbnail = request.getContextPath() + "/is/image/" + scene7FileManualThumb;
                } else {
                    setPreviewPath = request.getContextPath() + "/mnt/overlay/dam/gui/content/s7dam/sets/setpreview.html" + Text.escapePath(resource.getPath());
                }
            }

            /* Set Api Properties that Remote (and/or S7) assets can leverage to determine thumbnail urls.*/
            request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.remoteThumbnail", remoteThumbnail);

            //get status from metadata
            String status = ResourceUtil.getValueMap(metadataResource).get("dam:status", "");
            // A missing metadata resource yields an empty status, because ResourceUtil returns an
            // empty map for null.
            request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.status", status);
            metaAttrs.addOther("status", status);
            // Get average rating
            double avgRating = 0;

            // averageRating defaults to 0 when jcr:content or the property is missing.
            Resource jcrContent = resource.getChild("jcr:content");
            if (jcrContent != null) {
                avgRating = jcrContent.getValueMap().get("averageRating", 0d);
            }
            request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.averageRating", avgRating);

            request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isArchive", isArchive(metadataResource));
            // Get creative rating
            double xmpRating = 0;

            // xmp:Rating is read only when the metadata child exists, and defaults to 0.
            Resource jcrCont = resource.getChild("jcr:content");

            if (jcrCont != null && jcrCont.getChild("metadata") != null) {
                xmpRating = resource.getChild("jcr:content/metadata").getValueMap().get("xmp:Rating", 0d);
            }
            request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.creativeRating", xmpRating);

            /* Viewing the original is not allowed for DM sets */
            request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isDownloadable", !isDMSet);
            // Sets are never downloadable, and the snippet template flag is published as it is.
            request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isSnippetTemplate", isSnippetTemplate(resource));

            boolean isStockAss = StockUtil.isStockAsset(resource);
            int stockAssetWidth = 0;
            int stockAssetHeight = 0;
            request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isStockAsset", isStockAss);
            // Stock details are published only for stock assets. The stock path is built from
            // stock:id under /libs/dam/stock/asset/.
            if (isStockAss) {
                String resId = ResourceUtil.getValueMap(metadataResource).get("stock:id", "");
                String stkPath = "/libs/dam/stock/asset/" + resId;
                metaAttrs.addOther("stock-asset", String.valueOf(isStockAss));
                metaAttrs.addOther("stock-id", resId);
                metaAttrs.addOther("stock-path", stkPath);
                boolean stkLic = StockUtil.isStockAssetLicensed(resource);
                request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isStockAssetLicensed", stkLic);
                metaAttrs.addOther("stock-asset-licensed", String.valueOf(stkLic));
                boolean isStockAccessible = StockUtil.isStockAccessible(resource.getResourceResolver());
                request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isStockAccessible", isStockAccessible);
            }

            out.write("\n");
            out.write("\n");

            Node fragmentNode = resource.adaptTo(Node.class);
            // The resource must adapt to ContentFragment. The card is built from the fragment's
            // elements, title and associated content.
            ContentFragment fragment = resource.adaptTo(ContentFragment.class);

            Iterator<ContentElement> contentElemIt = fragment.getElements();
            String titlePrp = fragment.getTitle();
            // Excerpt of about 200 characters plus ..., with element breaks written as <br/>
            // <hr/>.
            String excerptContent = getContentExcerpt(contentElemIt, 200);

            boolean hasExcerpt = (excerptContent.length() > 0);
            boolean hasThumbnail = hasThumbnail(asset);
            ResourceCollection fragmentCollection = null;
            int count = 0;
            boolean hasCollection = false;
            // The loop below counts associated resources across collections and stops once count
            // exceeds maxCount, so the stored size is at most 11. It also remembers the first
            // collection that has any member.
            final int maxCount = 10;

            // Count up to maxCount associated resources and remember the first non-empty collection
            for (Iterator<Resource> it = fragment.getAssociatedContent(); it.hasNext() && count <= maxCount;) {
                Resource resourceTemp = it.next();
                ResourceCollection collection = resourceTemp.adaptTo(ResourceCollection.class);
                for (Iterator<Resource> resIt = collection.getResources(); resIt.hasNext() && count <= maxCount; ) {
                    if (fragmentCollection == null && resIt.hasNext()) {
                        fragmentCollection = collection;
                        hasCollection = true;
                    }
                    resIt.next();
                    count++;
                }
            }

            if (hasExcerpt) {
                // The excerpt is encoded and then the <br/> and <hr/> separators are restored. The
                // excerpt-elements style is used when several elements contributed.
                String divStyle = excerptContent.contains("<hr/>") ? "excerpt-elements" : "excerpt";
                excerptContent = "<div class=\"" + divStyle + "\">" + xssAPI.encodeForHTMLAttr(excerptContent).replaceAll("&lt;br/>", "<br/>").replaceAll("&lt;hr/>", "<hr/>") + "</div>";
            } else if (!hasCollection) {
                // With neither an excerpt nor a collection, a document icon is shown instead.
                excerptContent = "<coral-icon icon=\"documentFragment\" size=\"L\" class=\"center\" style=\"width:100%;height:auto;text-align:center;\"></coral-icon>";
            }

            Config cfg = new Config(resource);
            attrBuilder.addClass(excerptContent.length() > 0 ? "contains-excerpt" : "");
            // The have-thumbnail class covers both an uploaded thumbnail and a collection image.
            attrBuilder.addClass((hasThumbnail || hasCollection) ? "have-thumbnail" : "");

            attrBuilder.addClass("editor-Card-asset");
            attrBuilder.addClass("card-asset");

            attrBuilder.addClass("cq-draggable");
            attrBuilder.addClass("u-coral-openHand");
            attrBuilder.addOther("editorkey", "contentfragment");
            attrBuilder.add("draggable", "true");
            // The fragment, the collection size and the meta attributes are exposed to scripts
            // rendered later in the request.
            request.setAttribute("com.adobe.assets.meta.content-fragment", fragment);
            request.setAttribute("com.adobe.assets.meta.content-fragment.collection-size", count);
            request.setAttribute("com.adobe.assets.meta.attributes", metaAttrs);

            attrBuilder.addClass(cfg.get("class", String.class));
            attrBuilder.addOther("path", fragmentNode.getPath());
            attrBuilder.addOther("asset-group", "media");
            attrBuilder.addOther("type", "Content Fragment");
            attrBuilder.addOther("asset-mimetype", "application/vnd.adobe.contentfragment");
            attrBuilder.addOther("title", fragment.getTitle());

            // The remaining component configuration properties become card attributes, except id
            // and class.
            attrBuilder.addOthers(cfg.getProperties(), "id", "class");

            // The thumbnail URL is wrapped with the context path and the evaluated prefix and
            // suffix. It is empty in the middle when no thumbnail exists.
            String absSrc = request.getContextPath() + requestPrefix + getFragmentThumbnailUrl(asset) + requestSuffix;

            out.write("\n");
            out.write("<coral-card ");
            out.print(attrBuilder);
            out.write(">\n");
            out.write("    <coral-card-asset class=\"coral-Card-asset ");
            out.print( hasExcerpt ? "align-top" : "" );
            out.write("\">\n");
            out.write("        ");
            // An uploaded thumbnail takes priority. Otherwise the excerpt or icon is shown, with
            // an optional collection image.
            if (hasThumbnail) {
                out.write("\n");
                out.write("            <img class=\"cq-dd-image\" src=\"");
                out.print( xssAPI.getValidHref(absSrc) );
                out.write("\">\n");
                out.write("        ");
            } else {
                out.write("\n");
                out.write("            <div class=\"cq-dd-image\">");
                out.print(excerptContent);
                out.write("\n");
                out.write("            ");
                if (hasCollection) {
                    out.write("\n");
                    out.write("                <img src=\"");
                    // The collection thumbnail is requested with fixed width and height parameters
                    // and passed through getValidHref.
                    out.print( xssAPI.getValidHref(fragmentCollection.getPath() + ".folderthumbnail.jpg?width=240&height=240") );
                    out.write("\" class=\"max-width\">\n");
                    out.write("            ");
                }
                out.write("\n");
                out.write("            </div>\n");
                out.write("        ");
            }
            out.write("\n");
            out.write("    </coral-card-asset>\n");
            out.write("    <coral-card-content>\n");
            out.write("        <coral-card-title class=\"foundation-collection-item-title\" title=\"");
            // The title is encoded for the attribute and again for the element text, because each
            // context needs different escaping.
            out.print(xssAPI.encodeForHTMLAttr(titlePrp));
            out.write('"');
            out.write('>');
            out.print(xssAPI.encodeForHTML(titlePrp));
            out.write("</coral-card-title>\n");
            out.write("        <button is=\"coral-button\" icon=\"edit\" iconsize=\"XS\" variant=\"action\" class=\"editor-Card-viewInAdmin\"\n");
            out.write("                title=\"");
            out.print(xssAPI.encodeForHTML(i18n.get("Edit")));
            out.write("\" aria-label=\"Edit\"></button>\n");
            out.write("    </coral-card-content>\n");
            out.write("</coral-card>\n");
            out.write('\n');
            out.write('\n');
        } catch (Throwable t) {
            // Buffered output is cleared before handing the error on, so no half-written card
            // reaches the response.
            if (!(t instanceof SkipPageException)) {
                JspWriter out = jspWriter;
                if (out != null && out.getBufferSize() != 0) {
                    try {
                        out.clearBuffer();
                    } catch (IOException e) {
                    }
                }
                if (pageContext != null) {
                    pageContext.handlePageException(t);
                }
            }
        } finally {
            // Runs on every path, including the early returns.
            jspxFactory.releasePageContext(pageContext);
        }

    }

    /**
     * Returns true when the included render condition asks to skip the rest of the page. The
     * handler goes back to the pool in both cases.
     */
    private boolean includeSmartCropRenditions(PageContext pageContext)
             throws Throwable {
        pageContext.getOut();
        //  sling:include
        IncludeTagHandler _jspx_th_sling_include_0 = (IncludeTagHandler) _jspx_tagPool_sling_include_resourceType_nobody.get(IncludeTagHandler.class);
        _jspx_th_sling_include_0.setPageContext(pageContext);
        _jspx_th_sling_include_0.setParent(null);
        _jspx_th_sling_include_0.setResourceType("dam/gui/components/s7dam/smartcroprenditions/rendercondition");
        _jspx_th_sling_include_0.doStartTag();
        if (_jspx_th_sling_include_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            _jspx_tagPool_sling_include_resourceType_nobody.reuse(_jspx_th_sling_include_0);
            return true;
        }
        _jspx_tagPool_sling_include_resourceType_nobody.reuse(_jspx_th_sling_include_0);
        return false;
    }
}
