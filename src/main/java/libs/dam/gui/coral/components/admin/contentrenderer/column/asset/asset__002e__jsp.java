/*
 * Renders one item of the Assets console column view as a coral-columnview-item element for the
 * resource the request targets. _jspService first derives the user's rights from repository
 * privileges and admin status. It then works out the item's type label, publication, expiry, lock,
 * checkout, Dynamic Media and stock state through the private helpers, and turns rights plus state
 * into space-separated action class lists. Nearly every result is also published as a request
 * attribute, mostly under the com.adobe.cq.assets.contentrenderer prefix, for the included
 * meta.jsp, applicableRelationships.jsp and link.jsp scripts. The admin flag, replication queue
 * map, formatted user names and remote mount point are cached on the request so later items reuse
 * them, and defineObjects, the render-condition include and the meta builder must each be in place
 * before their results are read.
 */
package libs.dam.gui.coral.components.admin.contentrenderer.column.asset;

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
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.lock.LockManager;
import javax.jcr.security.AccessControlManager;
import javax.jcr.security.Privilege;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.PageContext;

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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

/*
 * Class for content renderer for the Assets console
 */
public final class asset__002e__jsp extends org.apache.sling.scripting.jsp.jasper.runtime.HttpJspBase
    implements org.apache.sling.scripting.jsp.jasper.runtime.JspSourceDependent {

  /**
   * Holds the same text as the request-attribute name that the render step sets to the scene7
   * feature-flag state; the render step writes the literal text rather than this constant, so both
   * must stay equal if either changes.
   */
  public static final String ISREMOTE = "isremote";

  /**
   * Encodes the translated message for HTML, using the XSS API.
   *
   * @param xssAPI The XSS API
   * @param i18n   The I18N bundle
   * @param key    The message key
   * @return The encoded message
   */
  protected final String outVar(XSSAPI xssAPI, I18n i18n, String key) {
    // Translates the key with getVar, then HTML-encodes the translation so it can be written into
    // element bodies without breaking the markup.
    return xssAPI.encodeForHTML(i18n.getVar(key));
  }

  /**
   * Encodes the translated message for an HTML attribute, using the XSS API.
   *
   * @param xssAPI The XSS API
   * @param i18n   The I18N bundle
   * @param key    The message key
   * @return The encoded message
   */
  protected final String outAttrVar(XSSAPI xssAPI, I18n i18n, String key) {
    // Same translation as outVar, but uses the attribute-context encoder, for text that is placed
    // inside an HTML attribute value.
    return xssAPI.encodeForHTMLAttr(i18n.getVar(key));
  }




    /**
     * Keys of the view-settings JSON object that getViewSettings builds; the render step stores
     * that object on the request for other scripts to read.
     */
    final String VIEW_SETTINGS_PN_INSIGHT = "insight";
    final String VIEW_SETTINGS_PN_NAME    = "name";
    final String VIEW_SETTINGS_PN_CARD_WIDTH = "cardWidth";
    final String VIEW_SETTINGS_PN_PROPS = "properties";
    final String VIEW_SETTINGS_PN_DATE_FORMAT = "dateFormat";
    /**
     * Names of per-item properties that can appear as view-setting columns; getViewSettings uses
     * all ten of these as the default property list when no view configuration is found.
     */
    final String VIEW_PN_LAST_MODIFICATION = "asset.assetLastModification";
    final String VIEW_PN_COMMENTS_COUNT    = "asset.commentsCount";
    final String VIEW_PN_STATUS            = "asset.status";
    final String VIEW_PN_IS_ASSETEXPIRED   = "asset.isAssetExpired";
    final String VIEW_PN_SIZE              = "asset.size";
    final String VIEW_PN_RESOLUTION        = "asset.resolution";
    final String VIEW_PN_AVERAGE_RATING    = "asset.averageRating";
    final String VIEW_PN_IS_MERGED_PRINT_TEMPLATE = "asset.isMergedPrintAsset";
    final String VIEW_PN_CHECKED_OUT_BY = "asset.checkedOutBy";
    final String VIEW_PN_PUBLISHED_DATE = "asset.publishedDate";
    /**
     * Default view name, used when the user has no stored preference, when the showInsight request
     * attribute is present, and as the name in the hard-coded fallback settings.
     */
    final String DEFAULT_VIEW_SETTING_NAME = "large";
    /**
     * getViewSettings reads the first of these two names from the user's preferences resource to
     * pick the view.
     */
    final String VIEW_SETTINGS_PREFERENCE_NAME = "dam.viewsettings";
    final String COLUMN_WIDTH_PREFERENCE_NAME = "dam.viewsettings.columnWidth";
    /**
     * Context-aware configuration bucket and path prefix; the view name is appended, so the view
     * 'large' resolves to dam/assetview/large inside the settings bucket.
     */
    final String VIEW_SETTINGS_CONFIG_BUCKET = "settings";
    final String VIEW_SETTINGS_CONFIG_PATH = "dam/assetview";
    /**
     * Keys of the maps returned by getVideoRenditions and getAudioRenditions; the three proxy keys
     * are always filled together, and only when a Dynamic Media proxy URL was found on some
     * rendition.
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
     * Request attribute whose mere presence forces the default view settings, whatever the user's
     * stored preference says.
     */
    final String SHOW_INSIGHT = "showInsight";

    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes; in getThumbnailUrl an original is linked directly as a
     * thumbnail only when its dam:size is strictly below this value.
     */
    final long MAX_PREVIEW_SIZE = 5*1024*1024;

    /**
     * Portal replication status and date properties on jcr:content; getPublicationStatus prefers
     * them over the standard cq:lastReplicated data while they are at least as recent as it.
     */
    final String REPLICATION_ACTION_STATUS_PROP = "dam:portalReplicationAction";
    final String REPLICATION_LAST_PUBLISHED = "dam:portalReplicationDate";

    /**
     * Returns an empty list of action relations.
     */
    private List<String> getActionRels(Resource resource, Asset asset, AccessControlManager acManager){
        List<String> list = new ArrayList<String>();

        return list;
    }





    /**
     * Returns the thumbnail URL for the thumbnail according to the following precedence:
     *
     * <ol>
     *     <li>Best fit rendition</li>
     *     <li>Passed in original rendition URL</li>
     *     <li>Mimetype specific thumbnail</li>
     *     <li>Asset default thumbnail (for folders)</li>
     *  </ol>
     *
     * @param asset the current Asset
     * @param targetSize the target size in pixels
     * @param showOriginalIfNoRenditionAvailable should show original URL if no suitable rendition is available
     * @param showOriginalForGifImages should show original URL for gif images in any case
     * @param sling a reference to the SlingScriptHelper object
     * @return the thumbnail URL
     */
    private String getThumbnailUrl(Asset asset, int targetSize, boolean showOriginalIfNoRenditionAvailable, boolean showOriginalForGifImages, SlingScriptHelper sling) {
        // With no asset the default thumbnail is returned at once; the service is looked up per
        // call, and every later branch relies on the asset being non-null.
        DefaultThumbnailService defaultThumbnailService = sling.getService(DefaultThumbnailService.class);
        if (defaultThumbnailService != null && asset == null) {
            return defaultThumbnailService.getDefaultThumbnail(null);
        }

        // Example: asset /content/dam/a.jpg with a best-fit rendition named thumb.png yields
        // /content/dam/a.jpg/jcr:content/renditions/thumb.png, then path-escaped on return.
        String url = null;
        String mimeType = asset.getMimeType();
        // UIHelper picks the rendition that best matches targetSize pixels; null means nothing
        // fits, which sends control to the original-or-default fallback further down.
        Rendition rendition = UIHelper.getBestfitRendition(asset, targetSize);
        if (rendition != null) {
            // GIF originals take precedence over the best-fit rendition when the caller asks for
            // them; this branch reads the 'original' rendition and needs it to exist.
            if("image/gif".equals(mimeType) && showOriginalForGifImages){
                // for gif images show the original when requested
                url = asset.getRendition("original").getPath();
            }else if ("original".equals(rendition.getName()) && !showOriginalIfNoRenditionAvailable) {
                // show default icon whenever original rendition is selected as best-fit
                url = defaultThumbnailService.getDefaultThumbnail(mimeType);
            }else{
                url = asset.getPath() + "/jcr:content/renditions/" + rendition.getName();
            }
        } else {
            // Fallback to an original rendition with full URL, if that can be viewed on the web
            // and the size is smaller than 5MB
            Rendition original = asset.getRendition("original");
            // dam:size must parse as a long here; a non-numeric value throws NumberFormatException
            // out of this method. Example: a web-renderable original of 3,000,000 bytes is linked
            // directly, while one of 6,000,000 bytes falls through to the mime-type icon.
            String damSizeString = asset.getMetadata("dam:size") != null ? asset.getMetadata("dam:size").toString() : null;
            if (original != null && UIHelper.canRenderOnWeb(original.getMimeType()) && damSizeString != null && Long.parseLong(damSizeString) < MAX_PREVIEW_SIZE) {
                url = original.getPath();
            } else {
             // Fallback to a mime-type specific and/or default thumbnail
             url = defaultThumbnailService.getDefaultThumbnail(mimeType);
            }
        }

        // Escapes the chosen path for use in a URL; the render step prepends context path and
        // request prefix and appends the cache-killer query and suffix.
        return Text.escapePath(url);
    }

    /**
     * Shorter form that passes no node and false for the last flag, so the Dynamic Media checks
     * are skipped and the smart-crop action is never added.
     */
    private List<String> getActionRels(boolean hasWorkflowPermission, boolean hasReplicatePermission, boolean hasRemovePermission, boolean hasAclModificationPermission,
                                              boolean hasModifyProperties, boolean hasAddChildNodes, boolean isExpiredItem, boolean isExpiredNode, boolean isDamAdmin,
                                              boolean isContentFragment){
    	return getActionRels(null, hasWorkflowPermission, hasReplicatePermission, hasRemovePermission, hasAclModificationPermission,
    			hasModifyProperties, hasAddChildNodes, isExpiredItem, isExpiredNode, isDamAdmin, isContentFragment, false);
    }

    private List<String> getActionRels(Node metadataNode, boolean hasWorkflowPermission, boolean hasReplicatePermission, boolean hasRemovePermission, boolean hasAclModificationPermission,
            boolean hasModifyProperties, boolean hasAddChildNodes, boolean isExpiredItem, boolean isExpiredNode, boolean isDamAdmin,
            boolean isContentFragment, boolean hasSmartCrop){
        // The node passed in is read through relative paths that start with jcr:content, so it
        // must be the asset node itself; the render step passes resourceNode here.
        List<String> list = new ArrayList<String>();
       	boolean isS7DMAsset = false;
       	boolean isS7Set = false;
    	if(metadataNode != null){
        	try
        	{
            	// An item counts as Dynamic Media once it has a scene7 ID in its metadata, and as
            	// a set when its dam:s7damType ends with 'Set', for example 'ImageSet'. Any
            	// repository error leaves both flags false, which only removes the Dynamic Media
            	// actions.
            	if(metadataNode.hasProperty("jcr:content/metadata/dam:scene7ID")){
            		String dmType = "";
            		if(metadataNode.hasProperty("jcr:content/dam:s7damType")){
            			dmType = metadataNode.getProperty("jcr:content/dam:s7damType").getString();
            		}
                	isS7DMAsset = true;
                	if(dmType.endsWith("Set")){
                		isS7Set = true;
                	}
                }
        	}
        	catch(Exception exp)
        	{
        		//returning list without dynamic media actions
        	}
    	}

        // Remove from 'My Collection'
        list.add("cq-damadmin-admin-actions-removefromcollection");

        // Admins see this whole block even on expired items; for everyone else expiry of the asset
        // itself or of one of its sub-assets hides it.
        if(isDamAdmin || (!isExpiredItem && !isExpiredNode)) { // Only show permitted actions if item isn't expired
            list.add("cq-siteadmin-admin-actions-copy-activator");
				// Becomes true only in the ACL-modification branch below, so the share action
				// effectively requires the jcr:modifyAccessControl privilege.
				boolean hasManagePublicationPermission = false;
            // Add any action that depends on workflow permissions
            if(hasWorkflowPermission || hasReplicatePermission) {
                // Either workflow access or replicate access is enough for this publish action;
                // the asset-specific publish action below needs replicate access alone.
                list.add("cq-siteadmin-admin-actions-publish-activator");
            }

            // Add any action that depends on replicate access
            if(hasReplicatePermission){
                // Publish
                list.add("cq-damadmin-admin-actions-publish-activator");
                // Media Portal Share
                if(!isS7Set && !isContentFragment){
                    // Portal share is offered for every item except Dynamic Media sets and content
                    // fragments; the matching unshare rule below uses the same condition.
                    list.add("cq-damadmin-admin-actions-mpshare-activator");
                }
                // Publish Dynamic Media
                if(isS7DMAsset){
                    list.add("cq-damadmin-admin-actions-dmpublish-activator");
                }
            }

            // For removing
            if(hasRemovePermission){
                // Moving requires the remove right, because a move removes the node from its
                // current place.
                list.add("cq-damadmin-admin-actions-move-activator");
            }

            // Add any actions that dependent on 'Modify Access Control' permission
            if(hasAclModificationPermission){
            	hasManagePublicationPermission = true;
                // Add A-H Asset Share
                list.add("cq-damadmin-admin-actions-adhocassetshare-activator");
                // Add public link share
                list.add("cq-damadmin-admin-actions-publicLinkShare-activator");
            }

    				// Share option should be displayed when user should have Access to Manage Publication
    				if(hasManagePublicationPermission){
        			list.add("cq-damadmin-admin-actions-share-activator");
    				}

            // For creating
            if(hasModifyProperties && hasAddChildNodes){
                // Creating needs both property modification and child-node addition rights on the
                // item.
                list.add("cq-damadmin-admin-actions-create-activator");
            }


        }

        // Add all actions from this line on, that should always been displayed, also on expired items

        // Unpublish
        if (hasReplicatePermission) {
            // Unpublish and everything after it sit outside the expiry check, so these actions
            // remain on expired items as long as the user holds the matching right.
            list.add("cq-damadmin-admin-actions-unpublish-activator");
            list.add("cq-siteadmin-admin-actions-unpublish-activator");
        }

        // Publish media
        if (hasReplicatePermission) {
            // Media Portal Unshare
            if (!isS7Set && !isContentFragment) {
                list.add("cq-damadmin-admin-actions-mpunshare-activator");
            }
            // Publish Dynamic Media
            if (isS7DMAsset) {
                list.add("cq-damadmin-admin-actions-dmpublish-activator");
            }
        }

        // Delete
        if (hasRemovePermission) {
            // Delete depends only on the remove right and is therefore also offered on expired
            // items.
            list.add("cq-damadmin-admin-actions-delete-activator");
        }
        // SmartCrop
        if(hasSmartCrop){
            // Added only when the caller passes true as the last flag; the render step passes its
            // smart-crop render-condition result there.
            list.add("cq-damadmin-admin-actions-smartcrop-activator");
        }

        return list;
    }

    /**
     * Builds a label such as 'French (fr)' from the last segment of the language root that
     * LanguageUtil finds for the path. With fullLocaleName true, a path that is itself the
     * language root yields an empty string, as does a path with no language root. When no Locale
     * can be built only ' (fr)' remains, and the language name comes from
     * Locale.getDisplayLanguage(), so it is written in the JVM default locale.
     */
    private String getDisplayLanguage(final String assetPath, final Boolean fullLocaleName) {
        String language = null;
        Locale locale = null;
        String languageDisplay = "";
        String languageRoot = LanguageUtil.getLanguageRoot(assetPath);
        if (languageRoot != null && (! fullLocaleName || ! languageRoot.equals(assetPath))) {
            language = languageRoot.substring(languageRoot.lastIndexOf("/")+1);
        }
        if (language != null) {
            locale = LanguageUtil.getLocale(language);
            if (locale != null) {
                languageDisplay = locale.getDisplayLanguage();
            }
            languageDisplay += " (" + language + ")";
        }
        return languageDisplay;
    }

    /**
     * True only when jcr:content/metadata/dam:merged-type is exactly 'template'; a missing
     * property or any repository error gives false, the error going to the servlet log. The render
     * step stores this result under the isMergedPrintAsset attribute name.
     */
    private boolean isMergedPrintTemplate(Node metadataNode) {
        try {
            if (metadataNode.hasProperty("jcr:content/metadata/dam:merged-type")
                    && metadataNode.getProperty("jcr:content/metadata/dam:merged-type").getString()
                    .equals("template")) {
                return true;
            }
        } catch (Exception e) {
            log("Exception occurred while checking whether the asset is Merged print Template " + e.getMessage());
        }
        return false;
    }

    /**
     * Looks for a catalog-pages node under jcr:content/related; any repository error is logged and
     * read as false.
     */
    private boolean isMergedPrintAsset(Node metadataNode) {
        try {
            return metadataNode.hasNode("jcr:content/related/catalog-pages");
        } catch (Exception e) {
            log("Exception occurred while checking whether the asset is Merged print asset " + e.getMessage());
        }
        return false;
    }

    /**
     * Looks for an XML rendition named after the asset without its extension, for example
     * renditions/brochure.xml for an asset named brochure.indd; errors are logged and read as
     * false.
     */
    private boolean hasIndesignTags(Node resourceNode){
        try{
            return (resourceNode.hasNode("jcr:content/renditions/" + getResourceName(resourceNode)+".xml"));
        }catch(Exception e){
            log("Exception occurred while checking whether the asset has indesign tag's xml exported " + e.getMessage());
        }
        return false;
    }

    /**
     * Strips only the last extension: 'a.b.c' becomes 'a.b'. A name without a dot, or whose only
     * dot is the first character such as '.hidden', is returned unchanged because the index must
     * be above zero.
     */
    private static String getResourceName(Node resourceNode) throws RepositoryException {
        String fileName = resourceNode.getName();
        int index = fileName.lastIndexOf('.');
        if (index > 0) {
            fileName = fileName.substring(0, index);
        }
        return fileName;
    }

    /**
     * Returns the property value, an empty string when the property map lacks the key, and null
     * only when the rendition has no property map at all.
     */
    private String getProxyRenditionProperty(Rendition rendition, String propertyName) {
        String propertyValue = null;
        ValueMap renditionProperties = rendition.getProperties();
        if(renditionProperties != null){
            propertyValue = renditionProperties.get(propertyName, "");
        }
        return propertyValue;
    }

  /**
   * Scans every rendition once; for each kind the last matching rendition in iteration order wins.
   * allowOriginal defaults to true when the request attribute is absent and must be a Boolean when
   * present.
   */
  private Map<String, String> getVideoRenditions(Asset asset, SlingScriptHelper sling) {
    Map<String, String> renditions = new HashMap<>();
    String ogg = null, mp4 = null, m4v = null, proxy = null, proxyThumb = null, proxyMimetype = null;
    SlingHttpServletRequest request = sling.getRequest();
    boolean allowOriginal = request.getAttribute("allowOriginal") != null ?
            (Boolean)request.getAttribute("allowOriginal") : true;
    boolean dmEnabled = false;
    Features features = sling.getService(Features.class);
    // Dynamic Media proxy URLs are consulted only when the feature flag both exists and is
    // enabled; otherwise every rendition goes through the plain mime-type checks.
    if (features.getFeature("com.adobe.dam.asset.dynamicmedia.feature.flag") != null && features.isEnabled("com.adobe.dam.asset.dynamicmedia.feature.flag")){
        dmEnabled = true;
    }

    for (Iterator it = asset.listRenditions(); it.hasNext(); ) {
      Rendition rendition = (Rendition)it.next();
      String mimeType = rendition.getMimeType();
      if (!allowOriginal && "original".equals(rendition.getName())){
            continue;
      }
      String proxyUrl = null;
      if (dmEnabled) {
        proxyUrl = getProxyRenditionProperty(rendition, "dam:proxyUrl");
      }
      // A rendition with a proxy URL is treated as remote: the proxy becomes <service
      // URL>private/<registration id><proxyUrl> and its thumbnail /is/image plus the asset path.
      // Such a rendition is never checked for ogg, mp4 or m4v.
      if (StringUtils.isNotEmpty(proxyUrl)) {
        String dmServiceUrl = DynamicMediaServicesConfigUtil.getServiceUrl(request.getResourceResolver());
        proxy = dmServiceUrl + "private/" + DynamicMediaServicesConfigUtil.getRegistrationId(request.getResourceResolver()) + proxyUrl;
        proxyMimetype = rendition.getMimeType();
        proxyThumb =  "/is/image" + asset.getPath();
      } else {
        if (mimeType != null) {
          if (mimeType.equals("video/ogg")) {
            ogg = rendition.getPath();
          }
          if (mimeType.equals("video/mp4")) {
            mp4 = rendition.getPath();
          }
          // m4v is matched by suffix, so a type such as 'video/x-m4v' fills this slot as well as
          // an exact 'video/m4v'.
          if (rendition.getMimeType().endsWith("m4v")) {
            m4v = rendition.getPath();
          }
        }
      }
    }
    // Only the kinds that were found become map entries, so an empty map means no usable rendition
    // was seen.
    if (ogg != null) {
      renditions.put(RENDITION_TYPE_OGG, ogg);
    }
    if (mp4 != null) {
      renditions.put(RENDITION_TYPE_MP4, mp4);
    }
    if (m4v != null) {
      renditions.put(RENDITION_TYPE_M4V, m4v);
    }
    if (proxy != null) {
      renditions.put(RENDITION_TYPE_PROXY, proxy);
      renditions.put(RENDITION_TYPE_PROXY_THUMB, proxyThumb);
      renditions.put(RENDITION_TYPE_PROXY_MIMETYPE, proxyMimetype);
    }
    return renditions;
  }

  /**
   * True when the mime type mentions video, or is Flash, and either a playable rendition exists or
   * originals are allowed and the asset's own type is in the accepted list. Example: a video/webm
   * asset without renditions is supported only while allowOriginal is true; a null mime type is
   * never supported.
   */
  private boolean isSupportedVideo(Asset asset, SlingScriptHelper sling) {
    if (asset != null) {
      boolean allowOriginal = sling.getRequest().getAttribute("allowOriginal") != null ?
        (Boolean)sling.getRequest().getAttribute("allowOriginal") : true;
      String mimeType = asset.getMimeType();
      if (mimeType == null) {
          return false;
      }
      //will return true for s7 video & wmf
      if (mimeType.contains("video") || mimeType.equals("application/x-shockwave-flash")) {
        Map<String, String> videoRenditions = getVideoRenditions(asset, sling);
        if (!videoRenditions.isEmpty() || (allowOriginal && (mimeType.equals("video/mp4") || mimeType.equals("video/ogg") || mimeType.equals("video/quicktime") || mimeType.equals("video/webm") || mimeType.equals("video/x-ms-wmv") || mimeType.equals("application/x-shockwave-flash")))) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Mirrors getVideoRenditions for audio, without any proxy handling; audio/x-wav and audio/wav
   * both fill the wav slot. Each rendition must report a non-null mime type, since equals is
   * called on it directly.
   */
  private Map<String, String> getAudioRenditions(Asset asset, SlingScriptHelper sling) {
    Map<String, String> renditions = new HashMap<>();
    String ogg = null, mpeg = null, wav = null;
    SlingHttpServletRequest request = sling.getRequest();
    boolean allowOriginal = request.getAttribute("allowOriginal") != null ?
            (Boolean)request.getAttribute("allowOriginal") : true;
    for (Iterator it = asset.listRenditions(); it.hasNext(); ) {
        Rendition rendition = (Rendition)it.next();
        if (!allowOriginal && "original".equals(rendition.getName())){
            continue;
        }
        if (rendition.getMimeType().equals("audio/ogg")) {
            ogg = rendition.getPath();
        }
        if (rendition.getMimeType().equals("audio/mpeg")) {
            mpeg = rendition.getPath();
        }
        if (rendition.getMimeType().equals("audio/x-wav") || rendition.getMimeType().equals("audio/wav")) {
            wav = rendition.getPath();
        }
    }
    if (ogg != null) {
        renditions.put(RENDITION_TYPE_OGG, ogg);
    }
    if (mpeg != null) {
        renditions.put(RENDITION_TYPE_MPEG, mpeg);
    }
    if (wav != null) {
        renditions.put(RENDITION_TYPE_WAV, wav);
    }
    return renditions;
  }

  /**
   * Example: an audio/mpeg asset with no renditions is supported while originals are allowed,
   * because its own type is in the accepted list; a non-audio type always gives false.
   */
  private boolean isSupportedAudio(Asset asset, SlingScriptHelper sling) {
    if (asset != null) {
        boolean allowOriginal = sling.getRequest().getAttribute("allowOriginal") != null ?
                (Boolean)sling.getRequest().getAttribute("allowOriginal") : true;
        String mimeType = asset.getMimeType();
        if (mimeType == null) {
            return false;
        }
        if (mimeType.contains("audio")) {
            Map<String, String> audioRenditions = getAudioRenditions(asset, sling);
            if (!audioRenditions.isEmpty() || (allowOriginal && (mimeType.equals("audio/mpeg") || mimeType.equals("audio/ogg") || mimeType.equals("audio/x-wav")))) {
                return true;
            }
        }
    }
    return false;
  }

  //Check if original asset can be used for rendering.
  private boolean isOriginalAllowed(HttpServletRequest request) {
    // An absent attribute means originals are allowed; a present value must be a Boolean or the
    // cast fails.
    boolean allowOriginal = (request.getAttribute("allowOriginal") != null) ?
            (Boolean)request.getAttribute("allowOriginal") : true;
    return allowOriginal;
  }

    private String getResourceTitle(Resource resource, String locale) {
        // The title comes from DamUtil.getTitle alone; the locale argument is not read.
        return DamUtil.getTitle(resource);
    }

    private String getStatus(int pos, String action, I18n i18n) {
        // pos is one-based here; zero or less means nothing is pending and yields an empty string.
        // Only the exact action name 'Activate' selects the publication message; every other name,
        // including an empty one, selects the un-publication message.
        String status = "";

        if (pos > 0) {
            if ("Activate".equals(action)) {
                status = i18n.get("Publication Pending. #{0} in the queue.", "0 is the position in the queue", pos);
            } else {
                status = i18n.get("Un-publication Pending. #{0} in the queue.", "0 is the position in the queue", pos);
            }
        }

        return status;
    }

    private String getPublicationPendingStatus(ReplicationStatus replicationStatus, I18n i18n) {
        // return with empty string if replication status is not available
        if (replicationStatus == null) {
            return "";
        }

        // Keeps the entry with the highest queue position together with its action. Example:
        // entries at positions 2 and 5 give pos 5, then 6 after the increment, so the text reads
        // '#6 in the queue'. An empty pending list leaves pos at -1, which becomes 0 and an empty
        // status.
        String action = "";
        int pos = -1;
        List<ReplicationQueue.Entry> entries = replicationStatus.getPending();

        for (ReplicationQueue.Entry entry : entries) {
            if (entry.getQueuePosition() > pos) {
                pos = entry.getQueuePosition();
                action = entry.getAction().getType().getName();
            }
        }

        ++pos;

        return getStatus(pos, action, i18n);
    }

    private String getPublicationPendingStatus(HttpServletRequest request, Resource resource, I18n i18n) {
        String action = "";
        // Reads the per-request map from path to (action, position) that the render step builds
        // once, instead of querying the queue for each item; an absent map or path leaves pos at
        // -1 and returns an empty status.
        int pos = -1;
        String resourcePath = resource.getPath();
        Map<String, Pair<String, Integer>> buildEntryMap = (Map<String,Pair<String, Integer>>) request.getAttribute("buildEntryMap");

        if (buildEntryMap != null && buildEntryMap.containsKey(resourcePath)) {
            Pair<String, Integer> entry = buildEntryMap.get(resourcePath);
            action = entry.getKey();
            pos = entry.getValue();
        }

        ++pos;

        return getStatus(pos, action, i18n);
    }

    private String getOnOffTimeStatus(ValueMap vm, I18n i18n, Locale locale) {
        // Builds up to two lines, 'On Time: <date>' then 'Off Time: <date>'; the newline is
        // inserted only when an on-time line precedes. A null map or a map with neither time
        // yields an empty string.
        if (vm == null) {
            return "";
        }

        Calendar onTime = vm.get("onTime", Calendar.class);
        Calendar offTime = vm.get("offTime", Calendar.class);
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

    private String formatTime(Locale locale, Long timeInMillis) {
        // Formats in the JVM's default time zone, using the MEDIUM style of the given locale.
        DateTimeFormatter dtf = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM).withLocale(locale);
        ZonedDateTime zonedDateTime = ZonedDateTime.ofInstant(new Date(timeInMillis).toInstant(), ZoneId.systemDefault());
        String formattedDate = zonedDateTime.format(dtf);
        return formattedDate;
    }

    /**
     * Value holder filled by the publication-status methods. The pending and later flags come from
     * separate branches; action is 'PUBLISH' or 'UNPUBLISH' once set and null until then.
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
         * Maps the action to an icon name, 'globe' or 'globeStrike'; any other action gives null,
         * and action must be set before this is called.
         */
        public String getIcon() {
            String icon = null;
            if (action.equalsIgnoreCase("PUBLISH")) {
                icon = "globe";
            } else if (action.equalsIgnoreCase("UNPUBLISH")) {
                icon = "globeStrike";
            }
            return icon;
        }

        /**
         * Pending is checked last, so it wins when both flags are set; with neither flag the brief
         * status is empty.
         */
        public String getBriefStatus() {
            String briefStatus = "";
            if (isLater()) {
                briefStatus = "Later";
            }
            if (isPending()) {
                briefStatus = "Pending";
            }
            return briefStatus;
        }

        /**
         * Uses the same precedence as getBriefStatus, returning the pending text over the later
         * text when both flags are set.
         */
        public String getDetailedStatus() {
            String detailedStatus = "";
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
     * When the request carries the buildEntryMap, only that map is consulted, so a path missing
     * from it gives an empty action; without the map the highest-positioned pending queue entry is
     * read directly.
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

    private PublicationStatus getOtherPublicationStatus(HttpServletRequest request,
                                                        Resource resource, I18n i18n) {
        // Resolves status from the standard replication data in three steps: queued replication
        // first, then scheduled publish or unpublish workflows, and only if neither applies, the
        // last replication recorded on jcr:content.
        PublicationStatus status = new PublicationStatus();
        String queueStatus;
        Map buildEntryMap = (Map<String,Pair<String, Integer>>) request.getAttribute("buildEntryMap");
        if(buildEntryMap != null) {
            queueStatus = getPublicationPendingStatus(request, resource, i18n);
        }
        else {
            queueStatus = getPublicationPendingStatus(resource.adaptTo(ReplicationStatus.class), i18n);
        }
        // A non-empty queue text means the item is queued; the action is then taken from
        // getPendingAction, which reads the same source as the queue text did.
        if (queueStatus.length() > 0) {
            status.setPending(true);
            status.setPendingStatus(queueStatus);

            // The action comes from the pending queue entry: Activate means PUBLISH, any other UNPUBLISH.
            if ("Activate".equals(getPendingAction(request, resource))) {
                status.setAction("PUBLISH");
            } else {
                status.setAction("UNPUBLISH");
            }
        } else {
            // The workflows come back sorted by start time, so the last one decides the action; a
            // scheduled activation started before a scheduled deactivation therefore shows
            // UNPUBLISH.
            List<Workflow> scheduledWorkflows = getScheduledWorkflows(resource.adaptTo(WorkflowStatus.class));

            if (!scheduledWorkflows.isEmpty()) {
                status.setLater(true);
                status.setLaterStatus(getScheduledStatus(scheduledWorkflows, i18n, resource, request));

                Workflow lastScheduledWorkflow = scheduledWorkflows.get(scheduledWorkflows.size() - 1);

                if (isScheduledActivationWorkflow(lastScheduledWorkflow)) {
                    status.setAction("PUBLISH");
                } else {
                    status.setAction("UNPUBLISH");
                }
            }
        }
        // Only settled items get a last replication date; a last action other than 'Activate' or
        // 'Deactivate' leaves the action null.
        if (!status.isPending() && !status.isLater()) {
            Resource content = resource.getChild("jcr:content");

            if (content != null) {
                ValueMap cvm = content.getValueMap();
                Calendar lastReplicated = cvm.get("cq:lastReplicated", Calendar.class);

                if (lastReplicated != null) {
                    status.setLastReplicationDate(lastReplicated.getTime());
                }
                String lastReplicationAction = cvm.get("cq:lastReplicationAction", String.class);
                if("Deactivate".equals(lastReplicationAction)) {
                    status.setAction("UNPUBLISH");
                }
                else if("Activate".equals(lastReplicationAction)) {
                    status.setAction("PUBLISH");
                }
            }
        }
        return status;
    }

    private PublicationStatus getPublicationStatus(HttpServletRequest request,
                                                   Resource resource, I18n i18n) {
        // Prefers the portal replication properties on jcr:content and falls back to
        // getOtherPublicationStatus when they are absent, older than the standard data, errored,
        // or when there is no jcr:content.
        PublicationStatus status = new PublicationStatus();
        Resource content = resource.getChild("jcr:content");

        if (content != null) {
            ValueMap cvm = content.adaptTo(ValueMap.class);
            // Falls back when dam:portalReplicationAction is absent, or when a portal date exists
            // and cq:lastReplicated is either missing or newer. Example: portal date 10:00 and
            // cq:lastReplicated 11:00 make compareTo negative, so the standard data is used.
            if (!cvm.containsKey(REPLICATION_ACTION_STATUS_PROP)
                    || (cvm.containsKey(REPLICATION_LAST_PUBLISHED) && (cvm.get("cq:lastReplicated", Calendar.class)==null
                    || cvm.get(REPLICATION_LAST_PUBLISHED, Calendar.class).compareTo(
                            cvm.get("cq:lastReplicated", Calendar.class)) < 0))) {
                return getOtherPublicationStatus(request, resource, i18n);
            }


            String replicationActionStatus = cvm.get(REPLICATION_ACTION_STATUS_PROP, String.class);
            Calendar laterPublicationDate = cvm.get(REPLICATION_LAST_PUBLISHED, Calendar.class);

            // The four recognised values are checked independently; any other value except the
            // errored ones returns a status with no action, no date and neither flag.
            if("ActivateQueued".equals(replicationActionStatus)) {
                status.setPending(true);
                status.setPendingStatus(i18n.get("Publication Pending."));
                status.setAction("PUBLISH");
            }
            if("DeactivateQueued".equals(replicationActionStatus)) {
                status.setPending(true);
                status.setPendingStatus(i18n.get("Un-publication Pending."));
                status.setAction("UNPUBLISH");
            }
            if("Activate".equals(replicationActionStatus)) {
                status.setAction("PUBLISH");
                if(laterPublicationDate != null) {
                    status.setLastReplicationDate(laterPublicationDate.getTime());
                }
            }
            if("Deactivate".equals(replicationActionStatus)) {
                status.setAction("UNPUBLISH");
                if(laterPublicationDate != null) {
                    status.setLastReplicationDate(laterPublicationDate.getTime());
                }
            }

            // Errored portal values hand over to the standard replication data, discarding
            // anything set above.
            if ("ActivateErrored".equals(replicationActionStatus) || "DeactivateErrored".equals(replicationActionStatus)) {
                return getOtherPublicationStatus(request, resource, i18n);
            }
            return status;
        }
        return getOtherPublicationStatus(request, resource, i18n);
    }

    private PublicationStatus getPublicationStatus(HttpServletRequest request, I18n i18n) {
        // Uses the resource the Sling request resolved to; the request must be a
        // SlingHttpServletRequest for the cast to succeed.
        return getPublicationStatus(request, ((SlingHttpServletRequest) request).getResource(), i18n);
    }

    private String getScheduledStatus(List<Workflow> scheduledWorkflows,
                                      I18n i18n, Resource rsrc, HttpServletRequest request) {
        // Produces one block per workflow, blocks separated by a blank line, such as 'Publication
        // Pending', an optional 'Version: <v>' line, then 'Scheduled: <date> (<initiator name>)'.
        SlingHttpServletRequest slingRequest = (SlingHttpServletRequest) request;
        String resourcePath = rsrc.getPath();
        StringBuilder status = new StringBuilder();
        int index = 0;

        for (Workflow scheduledWorkflow : scheduledWorkflows) {
            if (index > 0) {
                status.append("\n\n");
            }

            if (isScheduledActivationWorkflow(scheduledWorkflow)) {
                status.append(i18n.get("Publication Pending")).append("\n");
                try {
                    // The versions metadata is a JSON object keyed by resource path;
                    // JSONObject.get throws JSONException when this path is absent, which the
                    // catch turns into no version line.
                    String pendingVersion = scheduledWorkflow.getWorkflowData().getMetaDataMap().get("versions", String.class);
                    if(pendingVersion != null) {
                        String version = new JSONObject(pendingVersion).get(resourcePath).toString();
                        if(StringUtils.isNotEmpty(version)) {
                            status.append(i18n.get("Version")).append(": ").append(version).append("\n");
                        }
                    }
                } catch (JSONException ex) {
                    //JSON Exception shouldn't send version
                }
            } else {
                status.append(i18n.get("Un-publication Pending")).append("\n");
            }

            status.append(i18n.get("Scheduled")).append(": ");

            // absoluteTime is passed to formatTime as epoch milliseconds; when it is missing, the
            // 'Scheduled:' label is followed directly by the initiator.
            Long absoluteTime = scheduledWorkflow.getWorkflowData().getMetaDataMap().get("absoluteTime", Long.class);

            if (absoluteTime != null) {
                status.append(formatTime(slingRequest.getLocale(), absoluteTime));
            }

            // The initiator's user ID is turned into a display name through AuthorizableUtil
            // before being put in parentheses.
            status.append(" (").append(AuthorizableUtil.getFormattedName(slingRequest.getResourceResolver(),
                    scheduledWorkflow.getInitiator())).append(")");

            ++index;
        }

        return status.toString();
    }

    private List<Workflow> getScheduledWorkflows(WorkflowStatus workflowStatus) {
        // Keeps only workflows whose model is a scheduled activation or deactivation; the returned
        // list is never null but may be empty.
        List<Workflow> scheduledWorkflows = new LinkedList<Workflow>();

        if (workflowStatus != null) {
            for (Workflow workflow : workflowStatus.getWorkflows(false)) {
                if (isScheduledActivationWorkflow(workflow) || isScheduledDeactivationWorkflow(workflow)) {
                    scheduledWorkflows.add(workflow);
                }
            }
        }

        // Ascending start time lets callers take the last element as the most recently started
        // schedule; every start time must be non-null for the comparison.
        Collections.sort(scheduledWorkflows, new Comparator<Workflow>() {
            @Override
            public int compare(Workflow o1, Workflow o2) {
                return o1.getTimeStarted().compareTo(o2.getTimeStarted());
            }
        });

        return scheduledWorkflows;
    }

    /**
     * Recognises the scheduled activation model by exact model ID, covering the /etc and /var
     * model locations and the tree-activation variant.
     */
    private boolean isScheduledActivationWorkflow(Workflow workflow) {
        if (workflow != null) {
            if (workflow.getWorkflowModel().getId().equals("/etc/workflow/models/scheduled_activation/jcr:content/model")
                    || workflow.getWorkflowModel().getId().equals("/var/workflow/models/scheduled_activation")
                    || workflow.getWorkflowModel().getId().equals("/var/workflow/models/scheduled_tree_activation")) {
                return true;
            }
        }

        return false;
    }

    /**
     * Recognises the scheduled deactivation model by exact model ID in both the /etc and /var
     * locations.
     */
    private boolean isScheduledDeactivationWorkflow(Workflow workflow) {
        if (workflow != null) {
            if (workflow.getWorkflowModel().getId().equals("/etc/workflow/models/scheduled_deactivation/jcr:content/model")
                    || workflow.getWorkflowModel().getId().equals("/var/workflow/models/scheduled_deactivation")) {
                return true;
            }
        }

        return false;
    }

    private JSONObject getViewSettings(SlingScriptHelper sling){
        // Resolves the view name from the user's preferences, then loads that view's
        // configuration. A missing configuration falls back to a 'large' layout with card width
        // 242, insight off, an empty date format and all ten default columns. The result is null
        // only if a JSONException escapes the building.
        JSONObject viewSettings = null;
        Resource preference = null;
        String name = null;
        Authorizable authorizable = sling.getRequest().getResourceResolver().adaptTo(Authorizable.class);
        UserPropertiesManager upp = sling.getRequest().getResourceResolver().adaptTo(UserPropertiesManager.class);

        try {
            // A repository failure here leaves preference null, which selects the default view
            // name below.
            UserProperties up = upp.getUserProperties(authorizable.getID(), "");
            if(up != null) {
                preference = up.getResource("preferences");
            }
        } catch (RepositoryException re) {
            //Couldn't get user preferences
        }

        if(preference!=null){
            name = (String) preference.getValueMap().get(VIEW_SETTINGS_PREFERENCE_NAME);
        }
        // The showInsight attribute overrides any stored preference, and a user without one also
        // gets the default.
        if(sling.getRequest().getAttribute(SHOW_INSIGHT)!=null || name == null) {
            name = DEFAULT_VIEW_SETTING_NAME;
        }
        try {
            ValueMap vm = getViewConfigValueMap(name, sling);
            if (vm == null) {
                viewSettings = new JSONObject();
                viewSettings.put(VIEW_SETTINGS_PN_NAME, DEFAULT_VIEW_SETTING_NAME);
                viewSettings.put(VIEW_SETTINGS_PN_CARD_WIDTH, 242L);
                viewSettings.put(VIEW_SETTINGS_PN_INSIGHT, false);
                viewSettings.put(VIEW_SETTINGS_PN_DATE_FORMAT, "");
                String[] props = new String[]{VIEW_PN_LAST_MODIFICATION,VIEW_PN_IS_MERGED_PRINT_TEMPLATE,VIEW_PN_CHECKED_OUT_BY,VIEW_PN_PUBLISHED_DATE,
                        VIEW_PN_STATUS, VIEW_PN_IS_ASSETEXPIRED, VIEW_PN_SIZE, VIEW_PN_COMMENTS_COUNT, VIEW_PN_RESOLUTION,VIEW_PN_AVERAGE_RATING};
                viewSettings.put(VIEW_SETTINGS_PN_PROPS, new JSONArray(props));
            }else {
                viewSettings = new JSONObject();
                viewSettings.put(VIEW_SETTINGS_PN_NAME, name);
                // Values are copied from the configuration as stored; only the date format has an
                // explicit empty default.
                viewSettings.put(VIEW_SETTINGS_PN_CARD_WIDTH, vm.get(VIEW_SETTINGS_PN_CARD_WIDTH));
                viewSettings.put(VIEW_SETTINGS_PN_INSIGHT, vm.get(VIEW_SETTINGS_PN_INSIGHT));
                viewSettings.put(VIEW_SETTINGS_PN_DATE_FORMAT, vm.get(VIEW_SETTINGS_PN_DATE_FORMAT,""));
                String[] props = vm.get(VIEW_SETTINGS_PN_PROPS, String[].class);
                viewSettings.put(VIEW_SETTINGS_PN_PROPS, new JSONArray(props));
            }
        } catch (JSONException e) {
            //Exception shouldn't happen. Still not sending viewsettings in case there is an exception
        }
        return viewSettings;
    }

    private Resource getViewConfigResource(String name, SlingScriptHelper sling) {
        // Looks up settings/dam/assetview/<name> through context-aware configuration anchored at
        // the tenant assets root; null when the configuration service is unavailable or the lookup
        // yields nothing.
        ConfigurationResourceResolver configurationResourceResolver = sling.getService(ConfigurationResourceResolver.class);
        if (configurationResourceResolver != null) {
            return configurationResourceResolver.getResource(sling.getRequest().getResourceResolver().getResource(DamUtil.getTenantAssetsRoot(sling.getRequest().getResourceResolver())), VIEW_SETTINGS_CONFIG_BUCKET, VIEW_SETTINGS_CONFIG_PATH + "/" + name);
        }
        return null;
    }

    private ValueMap getViewConfigValueMap(String name, SlingScriptHelper sling) {
        Resource configResource = getViewConfigResource(name, sling);
        if (configResource != null) {
            return configResource.getValueMap();
        }
        return null;
    }

    private List<String> getViewSettingProperties(JSONArray jsonArray){
        // Converts the JSON array to strings in order; a JSONException stops the copy and keeps
        // the entries read so far, and a null array gives an empty list.
        List<String> properties = new ArrayList<String>();
        if(jsonArray !=null ) {
            try {
                for (int i = 0; i < jsonArray.length(); i++) {
                    properties.add(jsonArray.getString(i));
                }
            }catch(JSONException e) {
                // Couldn't get properties
            }
        }
        return properties;
    }

    private boolean isContentFragment(Resource resource) {
        // Needs both the contentFragment flag on jcr:content and the fragment editor resource
        // being readable by this resolver; either one missing means false.
        boolean isFragment = false;
        Resource content = resource.getChild("jcr:content");
        if (content != null) {
            ValueMap cvm = content.adaptTo(ValueMap.class);
            isFragment = cvm.get("contentFragment", false);
        }
        if (!isFragment) {
            return false;
        }
        return resource.getResourceResolver()
                        .getResource("/libs/dam/cfm/admin/content/fragment-editor") != null;

    }

    private boolean isLiveCopy(Resource resource) {
        // Asks the resolver's live relationship manager whether the resource takes part in a live
        // relationship; the manager must adapt successfully.
        LiveRelationshipManager liveRelationshipManager = resource.getResourceResolver().adaptTo(LiveRelationshipManager.class);
        return liveRelationshipManager.hasLiveRelationship(resource);
    }

    private List<String> getAssetActionRels(boolean hasOpenWithVersionsPermission,
                                    boolean hasOpenPermission, boolean hasCreateNotePermission,
                                    boolean hasEditPermission, boolean hasAnnotatePermission,
                                    boolean hasShareModifyPermission, boolean cloudAssetExpired, boolean isSubAssetExpired) {
        // Shortest overload: treats the item as a plain downloadable asset that is not a fragment,
        // archive or snippet template, without fragment edit permission.
        return getAssetActionRels(hasOpenWithVersionsPermission, hasOpenPermission, hasCreateNotePermission,
                hasEditPermission, hasAnnotatePermission, hasShareModifyPermission, cloudAssetExpired, isSubAssetExpired, false, false, false,true, false);
    }

    private List<String> getAssetActionRels(boolean hasOpenWithVersionsPermission,
                                                   boolean hasOpenPermission, boolean hasCreateNotePermission,
                                                   boolean hasEditPermission, boolean hasAnnotatePermission,
                                                   boolean hasShareModifyPermission, boolean cloudAssetExpired, boolean isSubAssetExpired,
                                                   boolean isContentFragment) {
        // Adds the content-fragment flag; archive and snippet template stay false, downloadable
        // true and fragment edit permission false.
        return getAssetActionRels(hasOpenWithVersionsPermission, hasOpenPermission, hasCreateNotePermission,
                hasEditPermission, hasAnnotatePermission, hasShareModifyPermission, cloudAssetExpired, isSubAssetExpired, isContentFragment, false, false,true, false);
    }

    private List<String> getAssetActionRels(boolean hasOpenWithVersionsPermission,
                                                   boolean hasOpenPermission, boolean hasCreateNotePermission,
                                                   boolean hasEditPermission, boolean hasAnnotatePermission,
                                                   boolean hasShareModifyPermission, boolean cloudAssetExpired, boolean isSubAssetExpired,
                                                   boolean isContentFragment, boolean isArchive) {
        // Adds the archive flag; the item is still downloadable, not a snippet template, and
        // without fragment edit permission.
        return getAssetActionRels(hasOpenWithVersionsPermission, hasOpenPermission, hasCreateNotePermission,
                hasEditPermission, hasAnnotatePermission, hasShareModifyPermission, cloudAssetExpired, isSubAssetExpired,
                isContentFragment, isArchive, false,true, false);
    }

    private List<String> getAssetActionRels(boolean hasOpenWithVersionsPermission,
                                                   boolean hasOpenPermission, boolean hasCreateNotePermission,
                                                   boolean hasEditPermission, boolean hasAnnotatePermission,
                                                   boolean hasShareModifyPermission, boolean cloudAssetExpired, boolean isSubAssetExpired,
                                                   boolean isContentFragment, boolean isArchive, boolean isSnippetTemplate,
                                                   boolean isDownloadable) {
        // From this overload on the fragment edit permission defaults to true when callers do not
        // pass it.
        return  getAssetActionRels(hasOpenWithVersionsPermission, hasOpenPermission, hasCreateNotePermission, hasEditPermission, hasAnnotatePermission,
                hasShareModifyPermission, cloudAssetExpired, isSubAssetExpired, isContentFragment, isArchive, isSnippetTemplate, isDownloadable, true);
    }

    private List<String> getAssetActionRels(boolean hasOpenWithVersionsPermission,
                                                   boolean hasOpenPermission, boolean hasCreateNotePermission,
                                                   boolean hasEditPermission, boolean hasAnnotatePermission,
                                                   boolean hasShareModifyPermission, boolean cloudAssetExpired, boolean isSubAssetExpired,
                                                   boolean isContentFragment, boolean isArchive, boolean isSnippetTemplate,
                                                   boolean isDownloadable, boolean hasEditFragmentPermission) {
        // Stock asset, licence and stock access flags default to false, so no stock actions are
        // added.
        return  getAssetActionRels(hasOpenWithVersionsPermission, hasOpenPermission, hasCreateNotePermission, hasEditPermission, hasAnnotatePermission,
                hasShareModifyPermission, cloudAssetExpired, isSubAssetExpired, isContentFragment, isArchive, isSnippetTemplate, isDownloadable,
                hasEditFragmentPermission, false, false, false);
    }

    private List<String> getAssetActionRels(boolean hasOpenWithVersionsPermission,
                                                   boolean hasOpenPermission, boolean hasCreateNotePermission,
                                                   boolean hasEditPermission, boolean hasAnnotatePermission,
                                                   boolean hasShareModifyPermission, boolean cloudAssetExpired, boolean isSubAssetExpired,
                                                   boolean isContentFragment, boolean isArchive, boolean isSnippetTemplate,
                                                   boolean isDownloadable, boolean hasEditFragmentPermission,
                                                   boolean isStockAsset, boolean isStockAssetLicensed, boolean isStockAccessible) {
        // The launch feature flag defaults to off, so no launch action is added.
        return getAssetActionRels(hasOpenWithVersionsPermission, hasOpenPermission, hasCreateNotePermission, hasEditPermission, hasAnnotatePermission, hasShareModifyPermission,
                cloudAssetExpired, isSubAssetExpired, isContentFragment, isArchive, isSnippetTemplate, isDownloadable, hasEditFragmentPermission, isStockAsset, isStockAssetLicensed, isStockAccessible, false);
    }

    private List<String> getAssetActionRels(boolean hasOpenWithVersionsPermission,
                                                   boolean hasOpenPermission, boolean hasCreateNotePermission,
                                                   boolean hasEditPermission, boolean hasAnnotatePermission,
                                                   boolean hasShareModifyPermission, boolean cloudAssetExpired, boolean isSubAssetExpired,
                                                   boolean isContentFragment, boolean isArchive, boolean isSnippetTemplate,
                                                   boolean isDownloadable, boolean hasEditFragmentPermission,
                                                   boolean isStockAsset, boolean isStockAssetLicensed, boolean isStockAccessible,
                                                   boolean isOltrerFeatureEnabled) {
         // The live-copy flag defaults to false, so content fragments do not get the live copy
         // action.
         return getAssetActionRels(hasOpenWithVersionsPermission, hasOpenPermission, hasCreateNotePermission, hasEditPermission, hasAnnotatePermission, hasShareModifyPermission,
        cloudAssetExpired, isSubAssetExpired, isContentFragment, isArchive, isSnippetTemplate, isDownloadable, hasEditFragmentPermission, isStockAsset, isStockAssetLicensed, isStockAccessible, isOltrerFeatureEnabled, false);
    }

    private List<String> getAssetActionRels(boolean hasOpenWithVersionsPermission,
                                                   boolean hasOpenPermission, boolean hasCreateNotePermission,
                                                   boolean hasEditPermission, boolean hasAnnotatePermission,
                                                   boolean hasShareModifyPermission, boolean cloudAssetExpired, boolean isSubAssetExpired,
                                                   boolean isContentFragment, boolean isArchive, boolean isSnippetTemplate,
                                                   boolean isDownloadable, boolean hasEditFragmentPermission,
                                                   boolean isStockAsset, boolean isStockAssetLicensed, boolean isStockAccessible,
                                                   boolean isOltrerFeatureEnabled, boolean isLiveCopy) {
        // Maps permission and state flags to action class names in a fixed order; the result is
        // joined with spaces into an attribute value.
        List<String> list = new ArrayList<String>();

        // Workflow action
        list.add("cq-damadmin-admin-actions-createworkflow");

        // Actions for content fragments
        if(isContentFragment && hasEditFragmentPermission) {
            list.add("aem-assets-admin-actions-edit-fragment-activator");
            if (isOltrerFeatureEnabled) {
                list.add("cq-damadmin-admin-actions-createlaunch");
            }
        }

        // Read-level actions: properties (the fragment variant for content fragments),
        // collections, desktop links and tag moderation.
        if(hasOpenWithVersionsPermission) {
            // Properties
            if(!isContentFragment) {
                list.add("foundation-damadmin-properties-activator");
            }
            else {
                list.add("foundation-damadmin-fragmentprops-activator");
            }

            // Add to My Collection
            list.add("cq-damadmin-admin-actions-add-to-collection-activator");

            // Desktop stuff
            list.add("cq-damadmin-admin-actions-desktop-activator");
            list.add("cq-damadmin-admin-actions-opendesktop");
            list.add("cq-damadmin-admin-actions-editdesktop");
            list.add("cq-damadmin-admin-actions-revealdesktop");

            // Moderate Tags
            list.add("aem-assets-admin-actions-moderatetags-activator");
        }

        // Open-level actions include opening, shoppable editing, versioning and reprocessing for
        // every item type.
        if(hasOpenPermission) {
            list.add("cq-damadmin-admin-actions-open-activator");
            list.add("aem-assets-admin-actions-shoppableedit-activator");
            list.add("cq-damadmin-admin-actions-createversion");

            // Re-process assets
            list.add("dam-asset-reprocessassets-action-activator");

            //Actions only applies to Non-content fragments
            if(!isContentFragment) {
                // Live Copy
                list.add("cq-damadmin-admin-actions-createlivecopy");

                // Relate
                list.add("cq-siteadmin-admin-actions-relate-activator");

                // Un-relate
                list.add("cq-siteadmin-admin-actions-unrelate-activator");
            } else {
                // Live Copy
                if (isLiveCopy) {
                    list.add("cq-damadmin-admin-actions-createlivecopy");
                }

                if (isOltrerFeatureEnabled) {
                    list.add("cq-damadmin-admin-actions-createlaunch");
                }
            }
        }

        if(hasCreateNotePermission){
            list.add("cq-damadmin-admin-actions-open-activator");
            list.add("icon-note");
        }

        // Edit
        if((hasEditPermission || isContentFragment) && (hasShareModifyPermission || !cloudAssetExpired)) {
            if(!isContentFragment || !hasEditFragmentPermission) {
                list.add("aem-assets-admin-actions-edit-activator");
            }
            list.add("dam-assetedit-action-select");
        }

        // Annotate
        if(hasAnnotatePermission) {
            list.add("aem-assets-admin-actions-annotate-activator");
            list.add("cq-project-admin-actions-annotate-activator");
        }

        // Download
        if (hasShareModifyPermission || (!cloudAssetExpired && !isSubAssetExpired)) {
            if(isDownloadable) {
                if (!isContentFragment) {
                    list.add("cq-damadmin-admin-actions-download-activator");
                } else {
                    list.add("cq-damadmin-admin-actions-downloadcf-activator");
                }
            }
        }

        if(isArchive) {
            // Extract
            list.add("cq-damadmin-admin-actions-extract-activator");
        }

        if(hasOpenPermission && isSnippetTemplate){
            // Render Snippets
            list.add("cq-damadmin-admin-actions-createsnippet-activator");
        }

        // Stock actions need both stock access and a stock asset; the licence action switches to
        // licence-again once the asset is licensed.
        if(isStockAccessible && isStockAsset){
            // View Similar
            list.add("cq-damadmin-admin-actions-stock-viewsimilar-activator");
            list.add("cq-damadmin-admin-actions-stock-viewexternal-activator");
            // License, or license again if already licensed
            if(!isStockAssetLicensed){
                list.add("cq-damadmin-admin-actions-stock-license-activator");
            }
            else{
                list.add("cq-damadmin-admin-actions-stock-licenseagain-activator");
            }
        }

        return list;
    }

    private boolean isArchive(Resource resource){
        // Reads dc:format from the given resource's values; the render step passes the metadata
        // resource. Only the exact text 'application/zip' counts.
        String mimeType = "";
        mimeType = ResourceUtil.getValueMap(resource).get("dc:format", "");
        return mimeType.equals("application/zip");
    }

    private boolean isEditablePrintAsset(Node resourceNode){
        // Delegates to isIdsTemplateAsset, which already catches its own errors, so this catch is
        // reached only for failures outside it.
        try{
            return isIdsTemplateAsset(resourceNode);
        }catch(Exception e){
            log("Exception occurred while checking whether the asset is editable print asset " + e.getMessage());
        }
        return false;
    }
    private boolean isIdsTemplateAsset(Node resourceNode){
        try{
                // Any dam:templateType other than 'catalog' marks a template; a missing metadata
                // node throws, is logged and gives false.
                Node metadata = resourceNode.getNode("jcr:content/metadata");
                if (metadata.hasProperty("dam:templateType") && !"catalog".equals(metadata.getProperty("dam:templateType").getString())) {
                    return true;
                }
        }catch(Exception e){
            log("Exception occurred while getting indesign template asset type" + e.getMessage());
        }
        return false;
    }

    private boolean isRemoteAsset(Asset asset,String mountPoint){
        // Plain prefix test of the asset's path against the mount point; the asset must adapt to a
        // Resource.
        Resource assetResource = asset.adaptTo(Resource.class);
        return assetResource.getPath().startsWith(mountPoint);
    }

    private String getTemplateType(Asset asset){
        // Returns dam:templateType, or 'INDESIGN' when the metadata node or property cannot be
        // read; the render step uppercases the result for the type label.
        String templateType = "";
        try{
            Node metadata = asset.adaptTo(Node.class).getNode("jcr:content/metadata");
            templateType=metadata.getProperty("dam:templateType").getString();
        }catch(Exception e){
            log("Exception occurred while checking whether the asset indesign template asset " + e.getMessage());
            templateType = "INDESIGN";
        }
        return templateType;
    }

    // To check whether the jcr:content of this resource marks a catalog page
    boolean isCatalogPage(Resource resource) {
        // Reads the boolean idsprint-master flag from jcr:content; a missing jcr:content, a
        // missing property or any error gives false.
        Resource jcrContentResource = resource.getChild("jcr:content");
        if (jcrContentResource != null) {
            try {
                Node jcrContentNode = jcrContentResource.adaptTo(Node.class);
                if (jcrContentNode != null && jcrContentNode.hasProperty("idsprint-master")) {
                    return jcrContentNode.getProperty("idsprint-master").getBoolean();
                }
            } catch (Exception ignore) {
            }
        }
        return false;
    }

    private boolean contains(final String[] mimetypes, final String mimetype) {
        // Case-insensitive membership test; a null mimetype matches nothing because
        // equalsIgnoreCase returns false for null.
        for (String current : mimetypes) {
            if (current.equalsIgnoreCase(mimetype)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks if locking is enabled for the console or not
     *
     * @param resourceResolver the resourceResolver to be used for checking
     * @return true if locking is enabled, false otherwise
     */
    private boolean isLockingEnabled(final ResourceResolver resourceResolver) {

        // Locking counts as enabled only when the lock action resource exists in the overlay and
        // is not flagged disabled; an unreadable resource means disabled.
        boolean enabled = false;

        Resource lockResource = resourceResolver.getResource("/mnt/overlay/wcm/core/content/damadmin/actions/lock");

        if(lockResource != null) {
            Boolean isDisabled = lockResource.getValueMap().get("disabled", Boolean.FALSE);
            if(!isDisabled) {
                enabled = true;
            }
        }


        return enabled;
    }

    /**
     * Checks if the node or its jcr:content is locked by a user other than the current one
     *
     * @param resourceResolver the resourceResolver to be used for checking
     * @param node the node to be checked for lock
     * @return true if locked by another user, false otherwise
     */
    private boolean isLocked(final ResourceResolver resourceResolver, final Node node) {

        // True only for a lock held by another user: the node's own lock is checked first, then
        // that of its jcr:content. Example: jcr:content locked by 'editor1' gives true for
        // 'editor2' and false for 'editor1'.
        boolean isLocked = false;
        boolean diffLock = false;

        try {
            String LockOwner = "";
            Session jcrSession = resourceResolver.adaptTo(Session.class);
            LockManager lockMgr = jcrSession.getWorkspace().getLockManager();
            // If resource not found in JCR, don't show anything
            if (node == null) {
                // A null node counts as locked by someone else, which hides editing in the render
                // step.
                return true;
            }
            if(node.isLocked()) {
                isLocked = true;
                LockOwner = lockMgr.getLock(node.getPath()).getLockOwner();
            } else if(node.hasNode("jcr:content")) {
                Node jcrContent = node.getNode("jcr:content");
                if(jcrContent.isLocked()) {
                    isLocked = true;
                    LockOwner = lockMgr.getLock(jcrContent.getPath()).getLockOwner();
                }
            }
            if(isLocked) {
                User currentUser = resourceResolver.adaptTo(User.class);
                String userID = currentUser.getID();
                diffLock = !userID.equals(LockOwner);
            }
        } catch (Exception e ) {
            // if something happens while trying to retrieve the lock
            // just assume the current user is not the owner
            log("Exception occurred while checking whether the node is locked: " + e.getMessage());
            diffLock = true;
        }
        return diffLock;
    }

    private boolean isSubAsset(Resource assetRsrc) {

        // A resource counts as a sub-asset when its parent is named 'subassets', as in
        // /a.pdf/subassets/page1.png; a null resource is not one.
        if(assetRsrc == null) {
            return false;
        }

        Resource parentResource = ResourceUtil.getParent(assetRsrc);
        String parentName = ResourceUtil.getName(parentResource);
        if("subassets".equals(parentName)) {
            return true;

        }
        else {
            return false;
        }
    }

    private boolean isNew(Node resourceNode) {
        // Uses the earlier of jcr:created and jcr:content/jcr:lastModified and reports true when
        // that moment lies within the past day. Example: created two days ago and modified an hour
        // ago keeps the creation date and gives false. A missing jcr:created throws, is logged and
        // gives false.
        boolean isNew = false;
        Calendar lastModificationDate = null;

        try {
            Calendar creationDate = resourceNode.getProperty("jcr:created").getDate();
            if (resourceNode.hasProperty("jcr:content/jcr:lastModified")) {
                lastModificationDate = resourceNode.getProperty("jcr:content/jcr:lastModified").getDate();
            }

            Calendar yesterday = Calendar.getInstance();
            yesterday.add(Calendar.DAY_OF_MONTH, -1);

            if (creationDate == null || (lastModificationDate != null && lastModificationDate.before(creationDate))) {
                creationDate = lastModificationDate;
            }

            if (creationDate != null && yesterday.before(creationDate)) {
                isNew = true;
            }
        } catch (Exception e) {
            log("Exception occurred while checking whether the node is new " + e.getMessage());
        }

        return isNew;
    }

    private boolean isRecent(Node resourceNode) {
        // Same rule as isNew, but the window reaches back only two minutes from now, despite the
        // variable's name.
        boolean isRecent = false;
        Calendar lastModificationDate = null;

        try {
            Calendar creationDate = resourceNode.getProperty("jcr:created").getDate();
            if (resourceNode.hasProperty("jcr:content/jcr:lastModified")) {
                lastModificationDate = resourceNode.getProperty("jcr:content/jcr:lastModified").getDate();
            }

            Calendar oneDayBefore = Calendar.getInstance();
            oneDayBefore.add(Calendar.MINUTE, -2);

            if (creationDate == null || (lastModificationDate != null && lastModificationDate.before(creationDate))) {
                creationDate = lastModificationDate;
            }

            if (creationDate != null && oneDayBefore.before(creationDate)) {
                isRecent = true;
            }
        } catch (Exception e) {
            log("Exception occurred while checking whether the node is recent " + e.getMessage());
        }

        return isRecent;
    }

    private boolean isRecentCreated(Node resourceNode) {
        // Checks a reference time against a ten-second window: normally the later of creation and
        // last modification, but the copy time when dam:copiedAt is after creation. Example:
        // created 09:00 and modified 09:05 give 09:05; copied at 09:10 gives 09:10.
        boolean isRecent = false;
        Calendar lastModificationDate = null;
        Calendar dateCopiedAt = null;

        try {
            Calendar creationDate = resourceNode.getProperty("jcr:created").getDate();
            if (resourceNode.hasProperty("jcr:content/jcr:lastModified")) {
                lastModificationDate = resourceNode.getProperty("jcr:content/jcr:lastModified").getDate();
            }
            if (resourceNode.hasProperty("jcr:content/dam:copiedAt")) {
                dateCopiedAt = resourceNode.getProperty("jcr:content/dam:copiedAt").getDate();
            }

            Calendar oneDayBefore = Calendar.getInstance();
            oneDayBefore.add(Calendar.SECOND, -10);

            if (creationDate != null && (dateCopiedAt == null || !dateCopiedAt.after(creationDate))) {
                if (creationDate == null || (lastModificationDate != null && lastModificationDate.after(creationDate))) {
                    creationDate = lastModificationDate;
                }
            } else {
                creationDate = dateCopiedAt;
            }

            if (creationDate != null && oneDayBefore.before(creationDate)) {
                isRecent = true;
            }
        } catch (Exception e) {
            log("Exception occurred while checking whether the node is recent " + e.getMessage());
        }

        return isRecent;
    }

    private boolean isEncoded(Resource rsrc) {
        // True for assets whose jcr:content dam:s7damType contains 'video' in any case, such as
        // 'Video' or 'VideoAVS'; non-assets give false, and assets must have jcr:content.
        Asset a = rsrc.adaptTo(Asset.class);
        if (a != null) {

            ValueMap cvm = rsrc.getChild("jcr:content").adaptTo(ValueMap.class);
            String s7damType = cvm.get("dam:s7damType", "");

            return s7damType.toLowerCase().contains("Video".toLowerCase());
        }
        return false;
    }

    private boolean isAsset(Resource rsrc) {
        // True only for assets whose dam:s7damType is exactly 'Asset'; assets must have
        // jcr:content.
        Asset a = rsrc.adaptTo(Asset.class);
        if (a != null) {

            ValueMap cvm = rsrc.getChild("jcr:content").adaptTo(ValueMap.class);
            String s7damType = cvm.get("dam:s7damType", "");

            return s7damType.equals("Asset");
        }
        return false;
    }

    private boolean hasRendition(Resource rsrc) {
        // True as soon as any rendition other than 'original' and 'cqdam.pyramid.tiff' is found;
        // non-assets and assets with only those two give false.
        Asset a = rsrc.adaptTo(Asset.class);
        if (a != null) {

            List<Rendition> renditions = a.getRenditions();

            for (Rendition r : renditions) {
                if (r != null) {

                    String rname = r.getName();
                    if (rname != null && !rname.equals("original") &&
                            !rname.equals("cqdam.pyramid.tiff")) {

                        return true;
                    }
                }
            }

            return false;
        }
        return false;

    }


    private boolean isSnippetTemplate(Resource rsrc) {
        // Reads the dam:isSnippetTemplate flag from jcr:content, defaulting to false when
        // jcr:content is missing or the flag is absent.
        boolean isSnippetTemplate = false;
        Resource currentResource = rsrc.getChild("jcr:content");

        if(rsrc!=null && currentResource!=null) {
            ValueMap vm = ResourceUtil.getValueMap(currentResource);
            isSnippetTemplate = vm.get("dam:isSnippetTemplate", false);
        }
        return isSnippetTemplate;
    }

    private Long getLongProperty(String resourceName, Node metadataNode, String metaDataName, Long defaultProperty, Logger LOG){
        // Reads the metadata value as text through DamUtil, with the default's text as fallback,
        // then parses it. A non-numeric value logs a warning and keeps the default, so 'abc' with
        // default 0 returns 0.
        Long longProperty = defaultProperty;
        String stringProperty = "";

        try {
            stringProperty = DamUtil.getValue(metadataNode, metaDataName, "" + defaultProperty);
            longProperty = Long.valueOf(stringProperty);
        } catch (NumberFormatException nfe) {
            LOG.warn("Invalid value [{}] specified for a metadata property [{}] of asset [{}]: {}", stringProperty, metaDataName, resourceName, nfe.getMessage());
        } catch (Exception e) {
            LOG.error("Error while reading metadata property [{}] of asset [{}]", metaDataName, resourceName, e);
        }

        return longProperty.longValue();
    }

    private boolean hasChildren(Resource r){
        // Ignores rep:-prefixed children and jcr:content, so only other child resources count; the
        // first such child returns true.
        for(Iterator<Resource> iR = r.listChildren(); iR.hasNext();){
            Resource currentResource = iR.next();
            if(!currentResource.getName().startsWith("rep:") && !currentResource.getName().equals("jcr:content")){
                return true;
            }
        }
        return false;
    }

/**
 * Shared factory used to obtain page contexts and the expression factory.
 */
private static final JspFactory _jspxFactory = JspFactory.getDefaultFactory();

  private static java.util.List _jspx_dependants;

  static {
    // Paths reported by getDependants; the list is filled once when the class loads.
    _jspx_dependants = new java.util.ArrayList(7);
    _jspx_dependants.add("/libs/dam/gui/coral/components/admin/contentrenderer/base/init/assetBase.jsp");
    _jspx_dependants.add("/libs/dam/gui/coral/components/admin/contentrenderer/base/init/base.jsp");
    _jspx_dependants.add("/libs/granite/ui/global.jsp");
    _jspx_dependants.add("/libs/dam/gui/coral/components/admin/contentrenderer/base/base.jsp");
    _jspx_dependants.add("/libs/dam/gui/coral/components/commons/ui/viewsettings/viewsettings.jsp");
    _jspx_dependants.add("/libs/dam/gui/coral/components/admin/contentrenderer/base/assetBase.jsp");
    _jspx_dependants.add("/libs/dam/gui/coral/components/admin/contentrenderer/column/common/common.jsp");
  }

  /**
   * Pools reuse tag handler instances for the three tag kinds used below: define-objects,
   * resource-type include and script include.
   */
  private org.apache.sling.scripting.jsp.jasper.runtime.TagHandlerPool _jspx_tagPool_sling_defineObjects_nobody;
  private org.apache.sling.scripting.jsp.jasper.runtime.TagHandlerPool _jspx_tagPool_sling_include_resourceType_nobody;
  private org.apache.sling.scripting.jsp.jasper.runtime.TagHandlerPool _jspx_tagPool_cq_include_script_nobody;

  private javax.el.ExpressionFactory _el_expressionfactory;
  private org.apache.sling.scripting.jsp.jasper.runtime.AnnotationProcessor _jsp_annotationprocessor;

  public Object getDependants() {
    return _jspx_dependants;
  }

  public void _jspInit() {
    // Creates the pools and looks up the expression factory and annotation processor once per
    // servlet instance; _jspDestroy releases the same three pools.
    _jspx_tagPool_sling_defineObjects_nobody = org.apache.sling.scripting.jsp.jasper.runtime.TagHandlerPool.getTagHandlerPool(getServletConfig());
    _jspx_tagPool_sling_include_resourceType_nobody = org.apache.sling.scripting.jsp.jasper.runtime.TagHandlerPool.getTagHandlerPool(getServletConfig());
    _jspx_tagPool_cq_include_script_nobody = org.apache.sling.scripting.jsp.jasper.runtime.TagHandlerPool.getTagHandlerPool(getServletConfig());
    _el_expressionfactory = _jspxFactory.getJspApplicationContext(getServletConfig().getServletContext()).getExpressionFactory();
    _jsp_annotationprocessor = (org.apache.sling.scripting.jsp.jasper.runtime.AnnotationProcessor) getServletConfig().getServletContext().getAttribute(org.apache.sling.scripting.jsp.jasper.runtime.AnnotationProcessor.class.getName());
  }

  public void _jspDestroy() {
    _jspx_tagPool_sling_defineObjects_nobody.release();
    _jspx_tagPool_sling_include_resourceType_nobody.release();
    _jspx_tagPool_cq_include_script_nobody.release();
  }

  public void _jspService(final javax.servlet.http.HttpServletRequest request, final javax.servlet.http.HttpServletResponse response)
        throws java.io.IOException, javax.servlet.ServletException {

    final javax.servlet.jsp.PageContext pageContext;
    javax.servlet.jsp.JspWriter out = null;
    javax.servlet.jsp.JspWriter _jspx_out = null;
    javax.servlet.jsp.PageContext _jspx_page_context = null;


    try {
      response.setContentType("text/html");
      // Page context without a session, with an 8192-byte buffer and autoflush; it must be
      // released in the finally block at the end.
      pageContext = _jspxFactory.getPageContext(this, request, response, null, false, 8192, true);
      _jspx_page_context = pageContext;
      pageContext.getServletContext();
      pageContext.getServletConfig();
      out = pageContext.getOut();
      _jspx_out = out;
      out.write('\n');
      out.write('\n');
      // defineObjects publishes slingRequest, resource, resourceResolver, sling and log as page
      // attributes, which are read right after; a SKIP_PAGE result ends the response.
      if (_jspx_meth_sling_defineObjects_0(_jspx_page_context))
        return;
      SlingHttpServletRequest slingRequest = (SlingHttpServletRequest) _jspx_page_context.findAttribute("slingRequest");
      Resource resource = (Resource) _jspx_page_context.findAttribute("resource");
      ResourceResolver resourceResolver = (ResourceResolver) _jspx_page_context.findAttribute("resourceResolver");
      SlingScriptHelper sling = (SlingScriptHelper) _jspx_page_context.findAttribute("sling");
      Logger log = (Logger) _jspx_page_context.findAttribute("log");
      out.write("\n");
      out.write("\n");
      out.write("\n");
      out.write(' ');
      out.write('\n');
      out.write("\n");


AccessControlManager acManager = null;
// acManager stays null when the session cannot provide one, after the error is logged.
Session s = resourceResolver.adaptTo(Session.class);
try {
    acManager = s.getAccessControlManager();
}
catch (RepositoryException re) {
    log.error("Unable to get access manager" , re);
}
ComponentHelper cmp = new ComponentHelper(pageContext);
com.adobe.granite.ui.components.ExpressionHelper ex = cmp.getExpressionHelper();
I18n i18n = cmp.getI18n();
XSSAPI xssAPI = cmp.getXss();

// The node, asset and path are shared with included scripts as request attributes; the resource
// must adapt to a Node, since its path is read immediately.
Node resourceNode = resource.adaptTo(Node.class);
request.setAttribute("com.adobe.cq.assets.contentrenderer.resourceNode", resourceNode);
Asset asset = resource.adaptTo(Asset.class);
request.setAttribute("com.adobe.cq.assets.contentrenderer.asset", asset);
String resourcePath = resourceNode.getPath();
request.setAttribute("com.adobe.cq.assets.contentrenderer.resourcePath", resourcePath);

// Check delete access rights
boolean isDamAdmin=false;
// The admin check is cached on the request, so the first item rendered asks the authorization
// service and later items reuse the answer.
if(request.getAttribute("com.day.cq.dam.user.isDamAdmin")!=null){
    isDamAdmin = ((Boolean)request.getAttribute("com.day.cq.dam.user.isDamAdmin")).booleanValue();
}else {
    AuthorizationService authorizationService=sling.getService(AuthorizationService.class);
    if(authorizationService!= null && s!= null){
        isDamAdmin=authorizationService.hasAdministrativeAccess(s);
    }
    request.setAttribute("com.day.cq.dam.user.isDamAdmin",Boolean.valueOf(isDamAdmin));
}

boolean writeAccess = false;
boolean replicatePermission = false;
boolean readAccess = false;
boolean removeAccess = false;
boolean modifyProperties = false;
boolean addChildNodes = false;
boolean aclModificationPermission = false;
boolean workflowPermission = false;
boolean versionPermission = false;
// Admin status, or a first privilege equal to jcr:all, grants every flag at once; UIHelper must
// return at least one privilege for the index to be valid.
Privilege[] privileges = UIHelper.getAllPermission(acManager,resource);
if (isDamAdmin || privileges[0].equals(acManager.privilegeFromName(Privilege.JCR_ALL))) {
    workflowPermission = true;
    versionPermission = true;
    aclModificationPermission = true;
    addChildNodes = true;
    modifyProperties = true;
    removeAccess = true;
    readAccess = true;
    replicatePermission = true;
    writeAccess = true;
}else{
    // Workflow rights come from read access to /var/workflow rather than from a privilege on the
    // item itself.
    if (s.hasPermission("/var/workflow", "read")) {
        workflowPermission = true;
    }
    for (int i=0; i < privileges.length; i++) {

        // Either write privilege implies the remove, add-child and modify flags, since rep:write
        // and jcr:write aggregate those rights in JCR.
        if (privileges[i].getName().equals("rep:write") || privileges[i].getName().equals("jcr:write")) {
            writeAccess = true;
            removeAccess = true;
            addChildNodes = true;
            modifyProperties = true;
        }
        if (privileges[i].getName().equals("crx:replicate")) {
            replicatePermission = true;
        }
        if (privileges[i].getName().equals("jcr:modifyAccessControl")) {
            aclModificationPermission = true;
        }
        if(privileges[i].equals(acManager.privilegeFromName(Privilege.JCR_READ))) {
            readAccess =true;
        }
        if(privileges[i].equals(acManager.privilegeFromName(Privilege.JCR_REMOVE_NODE))) {
            removeAccess =true;
        }
        if (privileges[i].equals(acManager.privilegeFromName(Privilege.JCR_MODIFY_PROPERTIES))){
            modifyProperties = true;
        }
        if (privileges[i].equals(acManager.privilegeFromName(Privilege.JCR_ADD_CHILD_NODES))) {
            addChildNodes = true;
        }
        if (privileges[i].equals(acManager.privilegeFromName(Privilege.JCR_VERSION_MANAGEMENT))) {
            versionPermission = true;
        }
    }
}

// The replication queue map is computed once per request and shared by the publication-status
// helpers for every item.
if (request.getAttribute("buildEntryMap") == null) {
    request.setAttribute("buildEntryMap", DamUtil.buildEntryDepthMap(sling));
}

// Store the replication permission
request.setAttribute("com.adobe.cq.assets.contentrenderer.replicateAccess", replicatePermission);

boolean isFolder = false;
boolean isAsset = false;
boolean cloudAssetExpired = false;
boolean isSubAssetExpired = false;
boolean isMergedPrintAsset = isMergedPrintTemplate(resourceNode);
boolean hasIndesignTags = hasIndesignTags(resourceNode);
String type = "asset";
RemoteDamConfigProvider remoteDamConfigProvider = sling.getService(RemoteDamConfigProvider.class);

// Expiry applies to dam:Asset nodes only; sub-asset expiry is checked only when the asset itself
// has not expired, so at most one of the two flags is true.
if (resourceNode.isNodeType("dam:Asset")) {
        isAsset = true;
        cloudAssetExpired = DamUtil.isExpiredAsset(asset);
        if(!cloudAssetExpired) {
            isSubAssetExpired = DamUtil.isExpiredSubAsset(resource);
        }
}

      out.write('\n');
      out.write('\n');
      // Includes the smart-crop render-condition component; the next step reads its result from
      // the request under RenderCondition's class name, so this include must run first.
      if (_jspx_meth_sling_include_0(_jspx_page_context))
        return;
      out.write("\n");
      out.write("\n");


// The attribute must be a SimpleRenderCondition; its check result becomes the last flag passed to
// getActionRels.
boolean isStockResource = ((SimpleRenderCondition)request.getAttribute(RenderCondition.class.getName())).check();
boolean isContentFragment = isContentFragment(resource);

boolean isLiveCopy = isLiveCopy(resource);

           request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isLiveCopy", isLiveCopy);

// Action classes for the item, stored for other scripts and later extended with the UIHelper
// actions.
String actionRels = StringUtils.join(getActionRels(resourceNode, workflowPermission, replicatePermission, removeAccess, aclModificationPermission, modifyProperties, addChildNodes, cloudAssetExpired, isSubAssetExpired, isDamAdmin, isContentFragment, isStockResource), " ");
request.setAttribute("com.adobe.cq.assets.contentrenderer.actionRels", actionRels);

// Folders switch the type to 'directory'; later the type attribute is overwritten with 'asset' or
// 'subasset'.
if(resourceNode.isNodeType("nt:folder")){
    isFolder = true;
    type = "directory";
}

request.setAttribute("com.adobe.cq.assets.contentrenderer.isFolder", isFolder);
request.setAttribute("com.adobe.cq.assets.contentrenderer.type", type);
// consumeTag takes the Tag prepared for this item; its attributes collect everything written onto
// the coral-columnview-item element.
Tag tag = cmp.consumeTag();
request.setAttribute("tag",tag);
AttrBuilder tagAttrs = tag.getAttrs();
String requestSuffix = "";
Object requestSuffixObj = request.getAttribute( "com.adobe.cq.item.requestSuffix" );
// Prefix and suffix are expressions evaluated through the expression helper, and only String
// attributes are used; both default to empty and end up around the thumbnail path.
if (requestSuffixObj != null && requestSuffixObj.getClass().getName().equals("java.lang.String")) {
    requestSuffix = (String)ex.get(( String )requestSuffixObj, String.class);}
 request.setAttribute("com.adobe.cq.assets.contentrenderer.requestSuffix", requestSuffix);

String requestPrefix = "";
Object requestPrefixObj = request.getAttribute( "com.adobe.cq.item.requestPrefix" );
if (requestPrefixObj != null && requestPrefixObj.getClass().getName().equals("java.lang.String"))
   {
       requestPrefix = (String)ex.get(( String )requestPrefixObj, String.class);
   }
 request.setAttribute("com.adobe.cq.assets.contentrenderer.requestPrefix", requestPrefix);









// Cache-killer value appended as ch_ck to the thumbnail URL, so a changed node yields a different
// URL.
String ck = UIHelper.getCacheKiller(resourceNode);
request.setAttribute("com.adobe.cq.assets.contentrenderer.ck", ck);


String resourceTitle = UIHelper.getTitle(resource);
request.setAttribute("com.adobe.cq.assets.contentrenderer.resourceTitle", resourceTitle);
request.setAttribute("com.adobe.cq.assets.contentrenderer.resourceAbsTitle", getResourceTitle(resource,""));

UserPropertiesManager upp = resourceResolver.adaptTo(UserPropertiesManager.class);
Authorizable authorizable = resourceResolver.adaptTo(Authorizable.class);
UserProperties uproperties = upp.getUserProperties(authorizable, "");
// Desktop links are enabled only when the user preference is the exact string 'true'.
boolean isDesktopLinksEnabled = "true".equals(uproperties.getProperty("preferences/showAssetDesktopLinks"));
request.setAttribute("com.adobe.cq.assets.contentrenderer.showDesktopLinks", isDesktopLinksEnabled);
slingRequest.getResourceBundle(slingRequest.getLocale());
String publicationDate = null;
Boolean isDeactivated = false;
long publishingDate = -1;
String publishedBy = "";
boolean decideStateForDigitalAssets = false;
boolean showExpiryForCloudAssets = false;

Features features = sling.getService(Features.class);
// The Dynamic Media and scene7 flags each require the feature to exist and be enabled; both gate
// video handling further down.
if (features.getFeature("com.adobe.dam.asset.dynamicmedia.feature.flag") != null && features.isEnabled("com.adobe.dam.asset.dynamicmedia.feature.flag")){
    decideStateForDigitalAssets = true;
}

if (features.getFeature("com.adobe.dam.asset.scene7.feature.flag") != null && features.isEnabled("com.adobe.dam.asset.scene7.feature.flag")){
    showExpiryForCloudAssets = true;
}

request.setAttribute("com.adobe.cq.assets.contentrenderer.enabledDynamicMedia", decideStateForDigitalAssets);
request.setAttribute("com.adobe.cq.assets.contentrenderer.enabledDynamicMediaScene7", showExpiryForCloudAssets);

Resource jcrContentRsrc = resource.getChild("jcr:content");

// Items without jcr:content read replication data from the resource itself.
if (jcrContentRsrc == null) {
    jcrContentRsrc = resource;
}

if (jcrContentRsrc != null) {
    ValueMap vm = jcrContentRsrc.adaptTo(ValueMap.class);
    // The date comes from getPublicationStatus, so it may be the portal replication date or
    // cq:lastReplicated; it is null for pending or scheduled items.
    Date date = getPublicationStatus(request, i18n).getLastReplicationDate();
    if (date != null) {
        // Instant.toString gives UTC ISO-8601 text; the millisecond value is stored separately for
        // sorting or comparison.
        publicationDate = date.toInstant().toString();
        publishingDate = date.getTime();

        // Formatted publisher names are cached on the request under the user ID, so a publisher
        // shared by several items is resolved once.
        String publisher = vm.get("cq:lastReplicatedBy", String.class);

        if (StringUtils.isNotBlank(publisher)) {
            String admin = (String) request.getAttribute(publisher);
            if (StringUtils.isBlank(admin)) {
                admin = AuthorizableUtil.getFormattedName(resource.getResourceResolver(), publisher);
                request.setAttribute(publisher, admin);
            }
            publishedBy = admin;
        }
        request.setAttribute("com.adobe.cq.assets.contentrenderer.publishedBy", publishedBy);
        // isDeactivated reflects only the last standard replication action, not the portal
        // properties.
        isDeactivated = "Deactivate".equals(vm.get("cq:lastReplicationAction", String.class));
    }
}
request.setAttribute("com.adobe.cq.assets.contentrenderer.publishedDate", publicationDate);
request.setAttribute("com.adobe.cq.assets.contentrenderer.publishDateInMillis", publishingDate);
request.setAttribute("com.adobe.cq.assets.contentrenderer.isDeactivated", isDeactivated);
request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isMergedPrintAsset", isMergedPrintAsset);

// Attributes of the hidden meta element; the builder is stored on the request before meta.jsp is
// included.
AttrBuilder metaBuilder = new AttrBuilder(request, xssAPI);
boolean timeline = isAsset;
request.setAttribute("com.adobe.cq.assets.contentrenderer.timeLine", timeline);
metaBuilder.addBoolean("hidden", true);
metaBuilder.add("data-timeline", timeline);
metaBuilder.addClass("foundation-collection-assets-meta");

metaBuilder.add("data-foundation-collection-meta-title", resourceTitle);
metaBuilder.add("data-foundation-collection-meta-folder", isFolder);
metaBuilder.add("data-foundation-collection-meta-type", type);
metaBuilder.add("data-foundation-collection-meta-path", resourcePath);
if (hasIndesignTags) {
    metaBuilder.add("data-has-indesign-tags", hasIndesignTags);
}

// View settings are resolved per item from the user's preference and the context-aware
// configuration.
JSONObject viewSettings = getViewSettings(sling);
request.setAttribute("com.adobe.cq.assets.contentrenderer.view.settings", viewSettings);

getDisplayLanguage(resource.getPath(), false);
// allowNavigation may arrive as the text 'true' or as a Boolean; anything other than those gives
// false.
Object allowNavigationObject = request.getAttribute("com.adobe.cq.assets.contentrenderer.allowNavigation");
boolean allowNavigation = false;
if(allowNavigationObject != null) {
 allowNavigation = ((allowNavigationObject instanceof java.lang.String) ?((String)allowNavigationObject).equals("true") : ((Boolean)allowNavigationObject).booleanValue());
}




      out.write('\n');
      out.write('\n');
      out.write('\n');

// 3D assets also report whether their dependencies are unresolved; non-3D assets always report
// false.
boolean asset3D = S73DHelper.isS73D(resource);
request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.is3D", asset3D);

boolean isMissingDependencies = false;
if(asset3D){
    isMissingDependencies = S73DHelper.isUnResolved(resource);
}
request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isMissingDependencies", isMissingDependencies);
// Metadata resource and node may be null for items without jcr:content/metadata; later steps check
// for that.
Resource assetMetdataResource = resourceResolver.getResource(resource.getPath() + "/" +
        "jcr:content" + "/" + "metadata" + "/");
Node metadataNode = assetMetdataResource != null ? assetMetdataResource.adaptTo(Node.class) : null;
boolean canWrite = writeAccess;
String mimeType = "";
String type2 = "";
// Overlay table used by UIHelper to map a mime subtype or extension to a display label.
Resource mimeTypeLookupResource =
        resourceResolver.getResource("/mnt/overlay/dam/gui/content/assets/jcr:content/mimeTypeLookup");

// Remote DAM mount point
if(request.getAttribute("com.adobe.cq.asset.contentrenderer.remoteasset.mountpoint")==null && remoteDamConfigProvider!=null) {
    String mountpoint = "INVALID PATH";
    if (remoteDamConfigProvider.isConfigured(resourceResolver, null)) {
    	mountpoint = remoteDamConfigProvider.getRemoteDamMountPoint(resourceResolver, null);
    }
	request.setAttribute("com.adobe.cq.asset.contentrenderer.remoteasset.mountpoint", mountpoint);
}

// use metadata information for images, if available
boolean canCompare = false;
// Mime types eligible for comparison; the second, identical list is gated by the similarity-search
// feature flag.
String[] compareMimeTypes =  {
    "image/jpeg",
    "image/jpg",
    "image/png",
    "image/gif",
    "image/bmp",
    "image/tiff",
    "image/vnd.adobe.photoshop",
    "application/x-photoshop",
    "application/photoshop",
    "application/psd",
    "image/psd"
};
boolean canFindSimilar = false;
String[] compareMimeTypes2 =  new String[]{
    "image/jpeg",
    "image/jpg",
    "image/png",
    "image/gif",
    "image/bmp",
    "image/tiff",
    "image/vnd.adobe.photoshop",
    "application/x-photoshop",
    "application/photoshop",
    "application/psd",
    "image/psd"
};

tagAttrs.add("data-timeline", true);

   // Type label precedence: 3D type plus extension, then print template type, then the mime lookup
   // with generic fallbacks; a last fallback by file name follows below.
   if (asset3D) {
    Resource content = resource.getChild("jcr:content");
    String type3D = "";
    if(content != null) {
        type3D = content.getValueMap().get("dam:s7damType", "");
        type3D = type3D.toUpperCase();
    }

    // Example: a type 'model' and the name chair.obj give 'MODEL (obj)'; a name without extension
    // keeps just the uppercased type.
    String extension = FilenameUtils.getExtension(resource.getName());

    if(!extension.isEmpty()) {
        type3D = type3D+" (" +extension+ ")";
    }
    type2 = type3D;

   } else if (asset != null && isIdsTemplateAsset(asset.adaptTo(Node.class))) {
       String templateType = getTemplateType(asset);
       type2 = templateType.toUpperCase();
       if (asset.getMimeType() != null) {
           mimeType = asset.getMimeType();
       }
   } else if (asset != null && asset.getMimeType() != null) {
        mimeType = asset.getMimeType();

        // The part after the last slash serves as the lookup key, for example 'png' from
        // image/png.
        String extension = mimeType.substring(mimeType.lastIndexOf('/')+1, mimeType.length());

        type2 = UIHelper.lookupMimeType(extension, mimeTypeLookupResource, true);
        // nothing found, so we will only use the top-level MIME type
        if (type2 == null) {
            type2 = "";
        }
        // additional cases which would be wrong if handled on a global level
        if (type2.length() == 0 && mimeType.startsWith("image")) {
            type2 = "IMAGE";
        } else if (type2.length() == 0 && mimeType.startsWith("text")) {
            type2 = "DOCUMENT";
        } else if (type2.length() == 0 && (mimeType.startsWith("video") || mimeType.startsWith("audio"))) {
            type2 = "MULTIMEDIA";
        } else if (type2.length() == 0 && mimeType.startsWith("application")) {
            // The label is the tail after the last period or hyphen. Example:
            // application/vnd.ms-excel gives 'vnd.ms-excel', last period at 3 and last hyphen at
            // 6, so 'EXCEL'; with neither, the index -1 keeps the whole subtype, as in 'PDF'.
            int lastPeriod  = extension.lastIndexOf('.');
            int lastHyphen  = extension.lastIndexOf('-');
            int extStartPos = lastPeriod > lastHyphen ? lastPeriod : lastHyphen;
            type2 = (extension.substring(extStartPos + 1)).toUpperCase();
        }
    }

    // A SNIPPET label becomes SNIPPET TEMPLATE when jcr:content marks the asset as a snippet
    // template.
    if(type2.equals("SNIPPET") && isSnippetTemplate(resource)) {
       type2 = "SNIPPET TEMPLATE";
   }

    // canCompare goes onto both the item and the meta element attributes.
    if (contains(compareMimeTypes, mimeType)) {
        canCompare = true;
    }
    tagAttrs.addOther("can-compare", String.valueOf(canCompare));

    if(features != null && features.getFeature("com.adobe.dam.asset.similaritysearch.feature.flag") != null && features.isEnabled("com.adobe.dam.asset.similaritysearch.feature.flag")) {
        if (contains(compareMimeTypes2, mimeType)) {
            canFindSimilar = true;
        }
    }
    String canFindSimilarStr = String.valueOf(canFindSimilar);
    tagAttrs.addOther("can-findsimilar", canFindSimilarStr);
    metaBuilder.add("can-findsimilar", canFindSimilarStr);
    request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.canFindSimilar", canFindSimilarStr);
    // Presence of imageFeatures and predictedTags nodes under metadata is exposed as the text
    // 'true' or 'false' on the item, the meta element and the request.
    if(metadataNode != null) {
        boolean hasFeatures = metadataNode.hasNode("imageFeatures");
        String hasFeaturesStr = String.valueOf(hasFeatures);
        tagAttrs.addOther("has-features", hasFeaturesStr);
        metaBuilder.add("has-features", hasFeaturesStr);
        request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.hasFeatures", hasFeaturesStr);
        boolean hasPredicatedtags = metadataNode.hasNode("predictedTags");
        String hasPredicatedtagStr = String.valueOf(hasPredicatedtags);
        tagAttrs.addOther("has-predicted-tags", hasPredicatedtagStr);
        metaBuilder.add("has-predicted-tags", hasPredicatedtagStr);
        request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.hasPredictedTags", hasPredicatedtagStr);
    }
    if(type2.equals("SNIPPET") && isSnippetTemplate(resource)) {
       type2 = "SNIPPET TEMPLATE";
    }
request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.mimeType", mimeType);


// nothing yet, try file extension
if (type2.length() == 0 && asset != null && asset.getName() != null) {
    String extension = asset.getName();
        extension = extension.substring(extension.lastIndexOf(".") + 1, extension.length());
        type2 = UIHelper.lookupMimeType(extension, mimeTypeLookupResource, true);
        // nothing found, switch to catch-all
        if (type2 == null) {
            type2 = "";
        }
}


// use metadata information for images, if available
String[] anCompareMimeTypes =  {
    "image/jpeg",
    "image/jpg",
    "image/png",
    "image/gif",
    "video/mp4",
    "video/ogg"
};
boolean canAnnotate = false;
// Annotation needs add-child and modify rights, plus either a listed image or video type or a
// best-fit rendition for a 319-pixel target.
if (addChildNodes && modifyProperties && (contains(anCompareMimeTypes, mimeType) || asset != null && UIHelper.getBestfitRendition(asset, 319) != null)) {
    canAnnotate = true;
}
request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.canAnnotate",canAnnotate);



boolean canEdit = false;
// The lock check runs only when locking is enabled, so a locked item stays editable when the lock
// action is disabled.
boolean isLocked = isLockingEnabled(resourceResolver) && isLocked(resourceResolver, resourceNode);
boolean editablePrintAsset = false;

if(modifyProperties && versionPermission && !isLocked){
    editablePrintAsset = isEditablePrintAsset(resourceNode);
}

if(modifyProperties && versionPermission && !isLocked) {
    if(mimeType.startsWith("video")){
        // Video assets are editable when they have a Dynamic Media type other than 'asset'
        final Resource r = resourceResolver.getResource(resource.getPath() + "/" + "jcr:content");
        final ValueMap vm = r.getValueMap();
        canEdit = vm.containsKey("dam:s7damType") && (!vm.get("dam:s7damType").toString().toLowerCase().equals("asset"));
    } else if(editablePrintAsset){
        canEdit = true;
    }
    else {
        // Otherwise the item is editable when any editor under
        // /libs/dam/gui/content/assets/editors lists its mime type; the search stops at the first
        // match.
        Resource editors = resource.getResourceResolver().getResource("/libs/dam/gui/content/assets/editors");
        for (final Iterator<Resource> ei = editors.listChildren(); ei.hasNext();) {
            final Resource editor = ei.next();

            final Config config = new Config(editor);
            final String[] handledMimetypes = config.get("mimetypes", String[].class);
            if (handledMimetypes != null && contains(handledMimetypes,mimeType)) {
                canEdit = true;
                break;
            }
        }
    }
}
request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isEditablePrintAsset",editablePrintAsset);
request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.canEdit",canEdit);

boolean assetExpired = false;
boolean subAssetExpired = false;
Calendar expiryCal = null;

// Expiry is recomputed here for every node type, unlike the dam:Asset-only flags above; sub-asset
// expiry is checked only when the asset itself is not expired.
if(resourceNode != null) {
    expiryCal = DamUtil.getExpiryTime(asset);
    request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.assetExpiryTime", expiryCal);
    if(expiryCal !=null) {
        assetExpired = DamUtil.isExpiredAsset(asset);
    }
    if(!assetExpired) {
        subAssetExpired = DamUtil.isExpiredSubAsset(resource);
    }
    request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isAssetExpired", assetExpired);
    request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isSubAssetExpired", subAssetExpired);
    request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isAdmin", isDamAdmin);
}

// check if the asset is SubAsset
boolean isSubAsset = false;
isSubAsset = isSubAsset(resource);

String subAsset = "asset";
if(isAsset && isSubAsset) {
    subAsset = "subasset";
}
request.setAttribute("com.adobe.cq.assets.contentrenderer.type", subAsset);

Asset parentAsset = null;
// Sub-assets live at <asset>/subassets/<name>, so the owning asset is the grandparent.
if(isSubAsset) {
    Resource subAssetParentResource = resource.getParent().getParent();
    parentAsset = subAssetParentResource.adaptTo(Asset.class);
}

Asset thumbnailAsset = null;

long assetWidth = 0;
long assetHeight = 0;
long assetSize = 0;
String size = "0.0 B";
String resolution = "";
if (metadataNode != null) {
    String assetResourceName = resource.getName();
    // Width prefers tiff:ImageWidth and falls back to exif:PixelXDimension, then 0; the inner call
    // supplies the fallback as the outer default. Height works the same with the length and Y
    // dimension.
    assetWidth =  getLongProperty(assetResourceName, metadataNode, "tiff:ImageWidth" , getLongProperty(assetResourceName, metadataNode, "exif:PixelXDimension" , 0l, log), log);
    assetHeight = getLongProperty(assetResourceName, metadataNode, "tiff:ImageLength", getLongProperty(assetResourceName, metadataNode, "exif:PixelYDimension" , 0l, log), log);
    try{
        assetSize = getLongProperty(assetResourceName, metadataNode, "dam:size", 0L, log);
        //in some cases metadata node will not have the size information
        if(assetSize == 0 && asset.getOriginal()!=null){
            assetSize = asset.getOriginal().getSize();
        }
        size = UIHelper.getSizeLabel(assetSize, slingRequest);
    } catch (Exception e){
        log.error("Exception while calculating size of asset [{}]: ", assetResourceName, e);
    }
    try {
        // A manual thumbnail path makes the thumbnail come from that asset; a path that cannot be
        // resolved throws and is logged, leaving the default thumbnail.
        String manualThumb = DamUtil.getValue(metadataNode, "manualThumbnail", "");
        if (!manualThumb.isEmpty()) {
            thumbnailAsset = resourceResolver.getResource(manualThumb).adaptTo(Asset.class);
        }
    } catch (SlingException d) {
            log.warn("Unable to retrieve thumbnail for asset [{}] due to: {}", assetResourceName, d.getMessage());
    } catch (Exception e){
        log.error("Exception while retrieving thumbnail for asset [{}]: ", assetResourceName, e);
    }
    try {
        DamUtil.getValue(metadataNode, "cq:productReference", "");
    } catch (Exception e){
        log.error("Exception while checking product reference for asset [{}]: ", assetResourceName, e);
    }
}
request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.width", assetWidth);
request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.height", assetHeight);
request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.bytes", assetSize);
request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.size", size);
request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.manualThumbnailAsset", thumbnailAsset);
metaBuilder.add("data-asset-size", size);

// Resolution label only when both dimensions are known; commas are removed from the label, such as
// thousands separators.
if(assetWidth != 0 && assetHeight != 0 ) {
    resolution = UIHelper.getResolutionLabel(assetWidth, assetHeight, slingRequest);
}
resolution = resolution.replaceAll(",","");
request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.resolution", resolution);

ValueMap dateValueMap = resource.adaptTo(ValueMap.class);
Calendar dateCreatedCal = dateValueMap.get("jcr:created", Calendar.class);
long createdInMillis = 0;
if(dateCreatedCal != null ) {
    createdInMillis = dateCreatedCal.getTimeInMillis();
}

String lastModifyDate = "";
// A last-modified time of 0 falls back to jcr:created, itself 0 when absent.
long lastModifiedInMillis = asset.getLastModified();
if(lastModifiedInMillis == 0){
    lastModifiedInMillis = createdInMillis;
}
request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.assetLastModification", lastModifiedInMillis);
Date dateLastModified = new Date(lastModifiedInMillis);
lastModifyDate = dateLastModified.toInstant().toString();
request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.lastModified", lastModifyDate);

// The modifier's display name is cached on the request under the user ID, sharing the cache used
// for publishers above.
String lastModifiedBy = asset.getModifier();
String formattedModifiedBy = "";
if (StringUtils.isNotBlank(lastModifiedBy)) {
    String admin = (String) request.getAttribute(lastModifiedBy);
    if (StringUtils.isBlank(admin)) {
        admin = AuthorizableUtil.getFormattedName(resource.getResourceResolver(), lastModifiedBy);
        request.setAttribute(lastModifiedBy, admin);
    }
    formattedModifiedBy = admin;
} else {
    lastModifiedBy = "";
}

// A modifier without a profile under user properties is shown as 'External User'.
if (!"".equals(lastModifiedBy) && upp.getUserProperties(lastModifiedBy, "profile") == null) {
    formattedModifiedBy = i18n.get("External User");
}

// Comment count is 0 when the resource has no comment collection; the CommentManager service must
// be present.
CommentCollection coll = sling.getService(CommentManager.class).getCollection(resource, CommentCollection.class);
int counter = 0;
if (coll != null) {
    counter = coll.getCommentList().size();
}
request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.commentsCount", counter);
request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isContentFragment",isContentFragment);

String fileReference = "";
String bucket = "";
String rAssetType = "";
boolean isDMSet = S7SetHelper.isS7Set(resource);
String s7damType = "";
String dmAssetType = "";
boolean dynamicVideo = false;
if (resourceNode.hasNode("jcr:content") && resourceNode.getNode("jcr:content").hasProperty("dam:s7damType")) {
    s7damType = resourceNode.getNode("jcr:content").getProperty("dam:s7damType").getString();
}

// s7damType 'remote' in any case marks a remote Dynamic Media set whose file, first related type
// and bucket come from the metadata node.
if(s7damType.equalsIgnoreCase("remote")) {
    isDMSet = true;
    fileReference = DamUtil.getValue(metadataNode, "dam:scene7File", "");
    rAssetType = DamUtil.getValue(metadataNode, "dam:scene7FirstRelated", "");
    bucket = DamUtil.getValue(metadataNode, "dam:s7damType", "");
}
request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isDMSet", isDMSet);
request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.s7damType", s7damType);
// Sets are editable exactly when the user has write access; CarouselSet gets its own editor key,
// other sets 'set'.
if (isDMSet) {
    canEdit = canWrite;
    if (s7damType.equalsIgnoreCase("CarouselSet")) {
        tagAttrs.add("data-editorkey", "carouselset");
    } else {
        tagAttrs.add("data-editorkey", "set");
    }
    dmAssetType = "set";
} else {
    tagAttrs.add("data-editorkey", "");
    //has video mimeType and
    if ((mimeType.contains("video") || mimeType.equals("application/mxf")) && (decideStateForDigitalAssets || showExpiryForCloudAssets) && (s7damType.equals("VideoAVS") || s7damType.equals("Video"))) {
            dmAssetType = "video";
            dynamicVideo = true;
            canEdit = canWrite;
            tagAttrs.add("data-editorkey", "video");
    } else if (!s7damType.isEmpty()) {
        dmAssetType = s7damType;
    }
}

// The scene7 flag is also published under the isremote name.
request.setAttribute("isremote", showExpiryForCloudAssets);
request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.dmAssetType", dmAssetType);
request.setAttribute("com.adobe.cq.assets.contentrenderer.dynamicVideo", dynamicVideo);
metaBuilder.add("data-dm-asset-type", dmAssetType);
metaBuilder.add("data-asset-mimetype", mimeType);
// checkout info
boolean isCheckedOut = false;
boolean canCheckOut = false;
boolean canCheckIn = false;
boolean isParentAssetCheckedOut = false;
boolean isCheckedOutByCurrentUser = false;
boolean isParentAssetCheckedOutByCurrentUser = false;
AssetCheckoutService assetCheckoutService = sling.getService(AssetCheckoutService.class);

// Check-out and check-in rights are computed only for top-level assets; sub-assets report false
// for both.
if (assetCheckoutService != null) {
    isCheckedOut = assetCheckoutService.isCheckedOut( asset );

    if (!isSubAsset) {
        canCheckOut = assetCheckoutService.canCheckOut( asset, privileges );
        canCheckIn = assetCheckoutService.canCheckIn( asset, privileges );
    }

    if (parentAsset != null) {
        isParentAssetCheckedOut = assetCheckoutService.isCheckedOut(parentAsset);
    }
}

String checkedOutBy = "";
String checkedOutByFormatted = "";
if (isCheckedOut) {
    checkedOutBy = assetCheckoutService.getCheckedOutBy(asset);
    checkedOutByFormatted = AuthorizableUtil.getFormattedName(resource.getResourceResolver(), checkedOutBy);
    // Ownership compares the current user's ID with the checkout owner exactly.
    isCheckedOutByCurrentUser = authorizable.getID().equals(checkedOutBy);
}

if (isParentAssetCheckedOut) {
    String parentCheckedOutBy = assetCheckoutService.getCheckedOutBy(parentAsset);
    isParentAssetCheckedOutByCurrentUser = (authorizable.getID().equals(parentCheckedOutBy));
}

request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isCheckedOut", isCheckedOut);
request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.canCheckOut", canCheckOut);
request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.canCheckIn", canCheckIn);
request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.checkedOutBy", checkedOutBy);
request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.checkedOutByFormatted", checkedOutByFormatted);
request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.checkedOutByCurrentUser", isCheckedOutByCurrentUser);
request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isParentAssetCheckedOut", isParentAssetCheckedOut);
request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isParentAssetCheckedOutByCurrentUser", isParentAssetCheckedOutByCurrentUser);

metaBuilder.addOther("can-compare", String.valueOf(canCompare));
metaBuilder.add("data-asset-is-sub-asset", isSubAsset);
metaBuilder.add("data-asset-is-checked-out", isCheckedOut);
metaBuilder.add("data-asset-can-check-out", canCheckOut);
metaBuilder.add("data-asset-can-check-in", canCheckIn);
metaBuilder.add("data-asset-checked-out-by", checkedOutBy);
metaBuilder.add("data-asset-checked-out-by-formatted", checkedOutByFormatted);
metaBuilder.add("data-asset-checked-out-by-current-user", isCheckedOutByCurrentUser);
metaBuilder.add("data-parent-asset-is-checked-out", isParentAssetCheckedOut);
metaBuilder.add("data-parent-asset-checked-out-by-current-user", isParentAssetCheckedOutByCurrentUser);

metaBuilder.add("data-msm-is-livecopy", isLiveCopy);

boolean workflowActive = false;

AssetProcessingStateProvider processingState = sling.getService(AssetProcessingStateProvider.class);

// The processing-state service must be available; it decides whether the asset is still
// processing.
if(processingState.isProcessing(asset))
{
    workflowActive = true;
}

boolean workflowFailure = false;
if (resourceNode.hasNode("jcr:content") &&
            mimeType.contains("video") && (decideStateForDigitalAssets || showExpiryForCloudAssets) && resourceNode.getNode("jcr:content").hasProperty("status")) {
        String status = resourceNode.getNode("jcr:content").getProperty("status").getString();

        // For Dynamic Media videos, a status starting with 'Error' is a failure, and so is any
        // status other than 'Finished' once processing has stopped. Example: 'Processing' with no
        // active processing gives a failure.
        if(status.indexOf("Error") == 0 || (!workflowActive && !status.equals("Finished")))
            workflowFailure = true;
}

metaBuilder.add("data-workflow-active", workflowActive);
metaBuilder.add("data-workflow-failure", workflowFailure ? "true" : "false");
// Default viewer link opens the asset details page; fragments switch to the editor page and
// Dynamic Media sets to the set preview.
String viewerLink = request.getContextPath() + "/assetdetails.html" + Text.escapePath(resource.getPath());
String remoteThumbnail = null;

//Viewer link for CF assets
if(isContentFragment){
  viewerLink = request.getContextPath() + "/editor.html" + Text.escapePath(resource.getPath());
  canEdit = canWrite;
} else if (isDMSet) {
    if(s7damType.equalsIgnoreCase("remote")) {
        if(!rAssetType.isEmpty()) {
            viewerLink = request.getContextPath() + "/mnt/overlay/dam/gui/content/s7dam/sets/setpreview.html" + Text.escapePath(rAssetType) + ".remoteset/" + fileReference +  "?" + "remoteassettype" + "=" + bucket;
            tagAttrs.add("data-remotepath", Text.escapePath(rAssetType) + ".remoteset/" + fileReference);
        }
        else{
            viewerLink = request.getContextPath() + "/mnt/overlay/dam/gui/content/s7dam/sets/setpreview.html" +  Text.escapePath(resource.getPath()) + ".remoteset/" + fileReference;
            canEdit = false;
        }
        remoteThumbnail = request.getContextPath() + "/is/image/" + fileReference;
    } else {
        viewerLink = request.getContextPath() + "/mnt/overlay/dam/gui/content/s7dam/sets/setpreview.html" + Text.escapePath(resource.getPath());
    }
}
String damStatus1 = ResourceUtil.getValueMap(assetMetdataResource).get("dam:status", "");
request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.remoteThumbnail",remoteThumbnail);
request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.status", damStatus1);
metaBuilder.addOther("status", damStatus1);
double averageRating = 0.0;

if(resource.getChild("jcr:content")!=null) {
    averageRating = resource.getChild("jcr:content").getValueMap().get("averageRating", 0.0);
}

request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.averageRating", averageRating);

boolean archive = isArchive(assetMetdataResource);
request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isArchive", archive);

double creativeCloudRating = 0.0;
if(resource.getChild("jcr:content/metadata")!=null) {
    creativeCloudRating = resource.getChild("jcr:content/metadata").getValueMap().get("xmp:Rating", 0.0);
}

request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.creativeRating", creativeCloudRating);

// Everything except Dynamic Media sets is downloadable, remote sets included.
boolean downloadable = !isDMSet;
request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isDownloadable", downloadable);

boolean snippetTemplate = isSnippetTemplate(resource);
request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isSnippetTemplate", snippetTemplate);

boolean isStockAsset = StockUtil.isStockAsset(resource);
boolean isStockAssetLicensed = false;
boolean isStockAccessible = false;

request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isStockAsset", isStockAsset);
// The stock ID forms the stock path /libs/dam/stock/asset/<id>; licensing and access are resolved
// only for stock assets.
if(isStockAsset) {
    String stockId = ResourceUtil.getValueMap(assetMetdataResource).get("stock:id", "");

    String stockPath = "/libs/dam/stock/asset/" + stockId ;
    metaBuilder.addOther("stock-asset", String.valueOf(isStockAsset));
    metaBuilder.addOther("stock-id", stockId);
    metaBuilder.addOther("stock-path", stockPath);

    isStockAssetLicensed = StockUtil.isStockAssetLicensed(resource);
    request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isStockAssetLicensed", isStockAssetLicensed);
    metaBuilder.addOther("stock-asset-licensed", String.valueOf(isStockAssetLicensed));

    isStockAccessible = StockUtil.isStockAccessible(resource.getResourceResolver());
    request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isStockAccessible", isStockAccessible);
}




      out.write('\n');
      out.write('\n');
      out.write('\n');


     // The resource name is shown as subtle text under the title when the two differ.
     String selectionBoxesName = resource.getName();
     // Request flags default to false when absent; present values must be Booleans.
     boolean isSearchResult = (boolean)((request.getAttribute("com.adobe.cq.assets.contentrenderer.isOmniSearchRequest") != null) ? ((Boolean)request.getAttribute("com.adobe.cq.assets.contentrenderer.isOmniSearchRequest")).booleanValue() : false);
     boolean showOriginalIfNoRenditionAvailable = (request != null && request.getAttribute("showOriginalIfNoRenditionAvailable") != null) ? ((Boolean)request.getAttribute("showOriginalIfNoRenditionAvailable")).booleanValue() : false;
     boolean showOriginalForGifImages = (request != null && request.getAttribute("showOriginalForGifImages") != null) ? ((Boolean)request.getAttribute("showOriginalForGifImages")).booleanValue() : false;

     // Thumbnail URL: context path + prefix + 48-pixel best-fit path + '?ch_ck=' + cache killer +
     // suffix.
     String thumbnailUrl = request.getContextPath() + requestPrefix + getThumbnailUrl(asset, 48, showOriginalIfNoRenditionAvailable, showOriginalForGifImages, sling) + "?ch_ck=" + ck + requestSuffix;
    if(thumbnailAsset != null) {
        // When a manual thumbnail is set, a 1280 px best-fit rendition of it is requested instead.
        thumbnailUrl = request.getContextPath() + requestPrefix + getThumbnailUrl(thumbnailAsset, 1280, showOriginalIfNoRenditionAvailable, showOriginalForGifImages, sling) + "?ch_ck=" + ck + requestSuffix;
    }


            // UIHelper adds the item actions from the resource, user and request flags; the stored
            // actionRels attribute becomes the earlier list plus these, space-separated.
            String cqActions = StringUtils.join(UIHelper.getAssetActionRels(UIHelper.ActionRelsResourceProperties.create(assetExpired,subAssetExpired,isContentFragment,archive,snippetTemplate,downloadable,isStockAsset,isStockAssetLicensed,isStockAccessible,canFindSimilar),UIHelper.ActionRelsUserProperties.create(readAccess,writeAccess,addChildNodes,canEdit,canAnnotate,isDamAdmin),UIHelper.ActionRelsRequestProperties.create(isSearchResult,isLiveCopy)), " ");
            request.setAttribute("actionRels", actionRels + " " + cqActions);
        tagAttrs.add("itemscope", "itemscope");
        tagAttrs.add("data-item-title", resourceTitle);
        tagAttrs.add("data-item-type", subAsset);
        // Items with a subassets child render as drill-down entries in the column view.
        Resource children =  resource.getChild("subassets");
        if(children != null) {
            tagAttrs.add("variant", "drilldown");
        }
        // Stored before the meta.jsp include so that script can read the meta attributes.
        request.setAttribute("com.adobe.assets.meta.attributes", metaBuilder);

      // The item element opens with all collected tag attributes; everything else is nested inside
      // it.
      out.write("<coral-columnview-item ");
      out.print(tagAttrs.build());
      out.write('>');
      out.write('\n');
      // Each include returns true on SKIP_PAGE, which ends rendering immediately.
      if (_jspx_meth_cq_include_0(_jspx_page_context))
        return;
      out.write("\n");
      out.write("    <coral-columnview-item-thumbnail>");
      // Archives show a zip icon instead of a thumbnail image.
      if (archive) {
      out.write("<coral-icon icon=\"fileZip\" size=\"S\"></coral-icon>");
 } else {
      out.write("\n");
      out.write("            <img src=\"");
      // The thumbnail URL passes through getValidHref before being written into src.
      out.print( xssAPI.getValidHref(thumbnailUrl) );
      out.write("\" alt=\"\" itemprop=\"thumbnail\" style=\"vertical-align: middle; width: auto; height: auto; max-width: 3rem; max-height: 3rem;\">");
}
      out.write("\n");
      out.write("    </coral-columnview-item-thumbnail>\n");
      out.write("    <coral-columnview-item-content>\n");
      // The title is attribute-encoded for the tooltip and HTML-encoded for the visible text.
      out.write("        <div class=\"foundation-collection-item-title\" itemprop=\"title\" title=\"");
      out.print( xssAPI.encodeForHTMLAttr(resourceTitle));
      out.write("\">\n");
      out.write("            ");
      out.print( xssAPI.encodeForHTML(resourceTitle));
      out.write("\n");
      out.write("        </div>");
if (selectionBoxesName != null && !selectionBoxesName.equals(resourceTitle)) { 
      out.write("<div class=\"foundation-layout-util-subtletext\">\n");
      out.write("                ");
      out.print( xssAPI.encodeForHTML(selectionBoxesName));
      out.write("\n");
      out.write("            </div>");
}
      out.write("\n");
      out.write("    </coral-columnview-item-content>\n");
      out.write("    ");
      // Relationship and link scripts render inside the item after its content.
      if (_jspx_meth_cq_include_1(_jspx_page_context))
        return;
      out.write("\n");
      out.write("    ");
      if (_jspx_meth_cq_include_2(_jspx_page_context))
        return;
      out.write("\n");
      out.write("\t<meta itemprop=\"lastmodified\" content=\"");
      out.print(lastModifyDate);
      out.write("\">\n");
      out.write("    <meta itemprop=\"lastmodifiedby\" content=\"");
      out.print(xssAPI.encodeForHTMLAttr(formattedModifiedBy));
      out.write("\">\n");
      out.write("</coral-columnview-item>");
      out.write('\n');
    } catch (java.lang.Throwable t) {
      if (!(t instanceof javax.servlet.jsp.SkipPageException)){
        out = _jspx_out;
        if (out != null && out.getBufferSize() != 0)
          try { out.clearBuffer(); } catch (java.io.IOException e) {}
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
      }
    } finally {
      // The page context is released on every path, including early returns after a skipped tag.
      _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }

  /**
   * Borrows a handler from its pool, runs it, and returns it to the pool on both outcomes; true
   * means the tag asked to skip the rest of the page.
   */
  private boolean _jspx_meth_sling_defineObjects_0(PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  sling:defineObjects
    org.apache.sling.scripting.jsp.taglib.DefineObjectsTag _jspx_th_sling_defineObjects_0 = (org.apache.sling.scripting.jsp.taglib.DefineObjectsTag) _jspx_tagPool_sling_defineObjects_nobody.get(org.apache.sling.scripting.jsp.taglib.DefineObjectsTag.class);
    _jspx_th_sling_defineObjects_0.setPageContext(_jspx_page_context);
    _jspx_th_sling_defineObjects_0.setParent(null);
    _jspx_th_sling_defineObjects_0.doStartTag();
    if (_jspx_th_sling_defineObjects_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _jspx_tagPool_sling_defineObjects_nobody.reuse(_jspx_th_sling_defineObjects_0);
      return true;
    }
    _jspx_tagPool_sling_defineObjects_nobody.reuse(_jspx_th_sling_defineObjects_0);
    return false;
  }

  private boolean _jspx_meth_sling_include_0(PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  sling:include
    org.apache.sling.scripting.jsp.taglib.IncludeTagHandler _jspx_th_sling_include_0 = (org.apache.sling.scripting.jsp.taglib.IncludeTagHandler) _jspx_tagPool_sling_include_resourceType_nobody.get(org.apache.sling.scripting.jsp.taglib.IncludeTagHandler.class);
    _jspx_th_sling_include_0.setPageContext(_jspx_page_context);
    _jspx_th_sling_include_0.setParent(null);
    // Renders the smart-crop renditions render-condition component for the current resource; the
    // render step reads its result right after.
    _jspx_th_sling_include_0.setResourceType("dam/gui/components/s7dam/smartcroprenditions/rendercondition");
    _jspx_th_sling_include_0.doStartTag();
    if (_jspx_th_sling_include_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _jspx_tagPool_sling_include_resourceType_nobody.reuse(_jspx_th_sling_include_0);
      return true;
    }
    _jspx_tagPool_sling_include_resourceType_nobody.reuse(_jspx_th_sling_include_0);
    return false;
  }

  private boolean _jspx_meth_cq_include_0(PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  cq:include
    IncludeTag _jspx_th_cq_include_0 = (IncludeTag) _jspx_tagPool_cq_include_script_nobody.get(IncludeTag.class);
    _jspx_th_cq_include_0.setPageContext(_jspx_page_context);
    _jspx_th_cq_include_0.setParent(null);
    // Includes meta.jsp; the meta attribute builder must already be on the request when this runs.
    _jspx_th_cq_include_0.setScript("meta.jsp");
    _jspx_th_cq_include_0.doStartTag();
    if (_jspx_th_cq_include_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _jspx_tagPool_cq_include_script_nobody.reuse(_jspx_th_cq_include_0);
      return true;
    }
    _jspx_tagPool_cq_include_script_nobody.reuse(_jspx_th_cq_include_0);
    return false;
  }

  private boolean _jspx_meth_cq_include_1(PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  cq:include
    IncludeTag _jspx_th_cq_include_1 = (IncludeTag) _jspx_tagPool_cq_include_script_nobody.get(IncludeTag.class);
    _jspx_th_cq_include_1.setPageContext(_jspx_page_context);
    _jspx_th_cq_include_1.setParent(null);
    // Includes applicableRelationships.jsp inside the item after its content block.
    _jspx_th_cq_include_1.setScript("applicableRelationships.jsp");
    _jspx_th_cq_include_1.doStartTag();
    if (_jspx_th_cq_include_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _jspx_tagPool_cq_include_script_nobody.reuse(_jspx_th_cq_include_1);
      return true;
    }
    _jspx_tagPool_cq_include_script_nobody.reuse(_jspx_th_cq_include_1);
    return false;
  }

  private boolean _jspx_meth_cq_include_2(PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  cq:include
    IncludeTag _jspx_th_cq_include_2 = (IncludeTag) _jspx_tagPool_cq_include_script_nobody.get(IncludeTag.class);
    _jspx_th_cq_include_2.setPageContext(_jspx_page_context);
    _jspx_th_cq_include_2.setParent(null);
    // Includes link.jsp inside the item, just before the last-modified meta elements.
    _jspx_th_cq_include_2.setScript("link.jsp");
    _jspx_th_cq_include_2.doStartTag();
    if (_jspx_th_cq_include_2.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _jspx_tagPool_cq_include_script_nobody.reuse(_jspx_th_cq_include_2);
      return true;
    }
    _jspx_tagPool_cq_include_script_nobody.reuse(_jspx_th_cq_include_2);
    return false;
  }
}
