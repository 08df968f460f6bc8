/*
 * Renders one content-fragment card for the assets admin card view. If the compat-switching
 * service has the general compat mode and filtering turned on, it instead hands the whole request
 * to the same resource under a resource type with its version segment removed. On the normal path
 * _jspService first works out the user's rights from the node's JCR privileges. It then computes
 * publication, checkout, processing, media type, size and similar state, and publishes most of it
 * as request attributes and data attributes for the included scripts to read. A few request
 * attributes are computed once and reused by later renders in the same request: the admin flag,
 * buildEntryMap and formatted user names. Finally it merges two action-rel lists, builds a text
 * excerpt and a member count from the fragment, and writes a coral-card whose inner parts come
 * from included scripts.
 */
package libs.dam.cfm.admin.components.v2.contentrenderer.cards.contentfragment;

import com.adobe.cq.dam.cfm.ContentElement;
import com.adobe.cq.dam.cfm.ContentFragment;
import com.adobe.cq.remotedam.config.RemoteDamConfigProvider;
import com.adobe.granite.comments.CommentCollection;
import com.adobe.granite.comments.CommentManager;
import com.adobe.granite.compatrouter.CompatSwitchingService;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.el.ExpressionFactory;
import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.lock.Lock;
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
 * Tag handler pools are created once in _jspInit, borrowed and returned around every include in
 * _jspService and the _jspx_meth_* helpers, and released in _jspDestroy. All other per-request
 * state lives in local variables and request attributes.
 */
public final class contentfragment__002e__jsp extends HttpJspBase
    implements JspSourceDependent {

    /**
     * Compat mode name passed by _jspService to both isCompatMode and getCompatResourceType.
     */
    private static final String GENERAL_MODE = "CFM-General";
    /**
     * Captures everything up to "/components" and everything after a "/v<digits>" segment, so that
     * getCompatResourceType can drop the version. For example,
     * "dam/cfm/admin/components/v2/contentrenderer/cards/contentfragment" gives groups
     * "dam/cfm/admin/components" and "/contentrenderer/cards/contentfragment".
     */
    private static final Pattern REGEX = Pattern.compile("(.*\\/components)\\/v[0-9]+(\\/.*)");

	/**
	 * Request attribute key under which _jspService stores isDynamicMediaScene7Enabled, so
	 * included scripts can read it without checking the feature flag again.
	 */
	public static final String ISREMOTE = "isremote";

    /**
     * Returns false when the CompatSwitchingService is not registered. Otherwise the mode must be
     * compat-enabled and filtering must be on at the same time; either one alone leaves the normal
     * rendering path in place.
     */
    private boolean isCompatMode(SlingScriptHelper sling, String compatMode) {
        CompatSwitchingService compatSwitchingService = sling.getService(CompatSwitchingService.class);
        if (compatSwitchingService == null) {
            return false;
        }
        return compatSwitchingService.isCompatEnabled(compatMode) && compatSwitchingService.isFilteringEnabled();
    }

    /**
     * Joins the two REGEX groups, which drops the "/vN" segment. Resource types that do not match,
     * such as ones with no "/components/v" part, are returned unchanged, so the compat include
     * then targets the same type.
     */
    private String getCompatResourceType(Resource resource, SlingScriptHelper sling, String compatMode) {
        String resourceType = resource.getResourceType();
        Matcher m = REGEX.matcher(resourceType);
        if (m.matches()) {
            return m.group(1) + m.group(2);
        }
        return resourceType;
    }

  /**
   * Translates the key with i18n.getVar and encodes it for HTML text content. _jspService uses
   * this for the card heading.
   */
  protected final String outVar( XSSAPI xssAPI, I18n i18n, String key) {
        return xssAPI.encodeForHTML(i18n.getVar(key));
  }

  /**
   * Same as outVar but encoded for an HTML attribute value, so the result can sit inside quotes.
   */
  protected final String outAttrVar( XSSAPI xssAPI, I18n i18n, String key) {
        return xssAPI.encodeForHTMLAttr(i18n.getVar(key));
  }

    /* Constants */
    final String VIEW_SETTINGS_PN_INSIGHT = "insight";
    /**
     * Keys of the view-settings JSON object that getViewSettings builds and stores in a request
     * attribute.
     */
    final String VIEW_SETTINGS_PN_NAME = "name";
    final String VIEW_SETTINGS_PN_CARD_WIDTH = "cardWidth";
    final String VIEW_SETTINGS_PN_PROPS = "properties";
    final String VIEW_SETTINGS_PN_DATE_FORMAT = "dateFormat";

    /**
     * Card property identifiers. getViewSettings puts all ten of them into the default property
     * list when no view configuration resource is found.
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
     * View used when the user has no stored preference, or when the showInsight request attribute
     * is present.
     */
    final String DEFAULT_VIEW_SETTING_NAME = "large";
    /**
     * User preference property that names the chosen view. It is read from the "preferences"
     * resource of the user's properties.
     */
    final String VIEW_SETTINGS_PREFERENCE_NAME = "dam.viewsettings";
    final String COLUMN_WIDTH_PREFERENCE_NAME = "dam.viewsettings.columnWidth";
    /**
     * Context-aware configuration bucket and sub-path; getViewConfigResource joins the path with
     * the view name, for example "dam/assetview/large".
     */
    final String VIEW_SETTINGS_CONFIG_BUCKET = "settings";
    final String VIEW_SETTINGS_CONFIG_PATH = "dam/assetview";
    /**
     * Keys of the maps returned by getVideoRenditions and getAudioRenditions. Each key maps to a
     * rendition path or, for the proxy keys, a URL or MIME type.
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
     * 5 * 1024 * 1024 = 5,242,880 bytes. An original at or above this size is never used as its
     * own preview in getThumbnailUrl.
     */
    final long MAX_PREVIEW_SIZE = 5 * 1024 * 1024;
    /**
     * Portal replication properties on jcr:content that getPublicationStatus checks before it
     * falls back to queue and workflow state.
     */
    final String REPLICATION_ACTION_STATUS_PROP = "dam:portalReplicationAction";
    final String REPLICATION_LAST_PUBLISHED = "dam:portalReplicationDate";
    /**
     * Paths relative to the asset resource. The thumbnail is looked up as a child resource, and
     * the metadata path is where livefyreThumbnail is read.
     */
    public static final String THUMBNAIL_PATH = "jcr:content/thumbnail.png";
    public static final String METADATA_PATH = "jcr:content/metadata";
    public static final String LIVEFYRE_ID = "livefyreId";
    public static final String LIVEFYRE_THUMBNAIL = "livefyreThumbnail";

 /**
     * Returns an empty list of action rels.
     *
     * @param resource
     * @param asset
     * @param accessManager
     * @return
     */
    private List<String> getActionRels(Resource resource, Asset asset, AccessControlManager accessManager) {
        // Always returns a new, empty, modifiable list. The resource, asset and access manager
        // arguments are not read.
        List<String> actionRels = new ArrayList<String>();

        return actionRels;
    }

	/**
	 * Chooses a preview URL in this order: the original for GIFs when preserveGif is set, then the
	 * best-fit rendition for width i, then the original if it is web-renderable and small enough,
	 * and otherwise the service's default thumbnail for the MIME type.
	 */
	private String getThumbnailUrl(Asset asset, int i, boolean allowOriginal,
			boolean preserveGif, SlingScriptHelper sling) {
		String thumbnailUrl;
        DefaultThumbnailService defaultThumbnailService = sling.getService(DefaultThumbnailService.class);
        // With no asset there is nothing to inspect, so the generic default thumbnail is returned
        // without path escaping.
        if (defaultThumbnailService != null && asset == null) {
            return defaultThumbnailService.getDefaultThumbnail(null);
        }
		// Get a suitable thumbnail representation for the asset

          //Let's try using the thumbnail first
          String mimeType = asset.getMimeType();
        //get the best fit image
        Rendition thumbnail = UIHelper.getBestfitRendition(asset, i);
          // The GIF case links the original so the animation is kept, even when a smaller
          // rendition was found.
          if (thumbnail != null) {
            if ("image/gif".equals(mimeType) && preserveGif) {
              thumbnailUrl = asset.getRendition("original").getPath();
            }
            else if ("original".equals(thumbnail.getName()) && !allowOriginal) {
            	// The best fit turned out to be the original but originals are not allowed here,
            	// so the MIME type's default thumbnail is used.
            	thumbnailUrl = defaultThumbnailService.getDefaultThumbnail(mimeType);
            }
            else {
              // Builds the rendition URL from the asset path, for example
              // "/content/dam/a.jpg/jcr:content/renditions/cq5dam.thumbnail.319.319.png".
              thumbnailUrl = asset.getPath() + "/jcr:content/renditions/" + thumbnail.getName();
            }
          }
          //Let's try using the original otherwise
          else {
          // No best-fit rendition exists. dam:size decides whether the original is small enough to
          // preview.
          Rendition original = asset.getRendition("original");
          String fileSize = asset.getMetadata("dam:size") != null ?
              asset.getMetadata("dam:size").toString() : null;
          // For example, a web-renderable original with dam:size "3000000" is used because
          // 3,000,000 < 5,242,880. At "6000000", or with dam:size missing, the default thumbnail
          // is used instead.
          if (original != null && UIHelper.canRenderOnWeb(original.getMimeType()) && fileSize != null &&
              Long.parseLong(fileSize) < MAX_PREVIEW_SIZE) {
            thumbnailUrl = original.getPath();
          }
          else {
        	    thumbnailUrl = defaultThumbnailService.getDefaultThumbnail(mimeType);
          }
          }
        // Escapes every path segment. The URL can then be written into markup even when asset
        // names contain spaces or other reserved characters.
        thumbnailUrl = Text.escapePath(thumbnailUrl);
      return thumbnailUrl;
	}

	/*
	* Return the action rels for the asset (from given args)
	*
	* @param hasWorkflowAccess
	* @param canReplicate
	* @param canRemoveNode
	* @param canModifyAccessControl
	* @param canModifyProperties
	* @param canAddChildNodes
	* @param isExpired
	* @param isSubAssetExpired
	* @param isDamAdmin
	* @param isContentFragment
	* @return
	*/
	private List<String> getActionRels(boolean hasWorkflowAccess, boolean canReplicate, boolean canRemoveNode, boolean canModifyAccessControl,
	boolean canModifyProperties, boolean canAddChildNodes,
	boolean isExpired, boolean isSubAssetExpired, boolean isDamAdmin, boolean isContentFragment) {
	// Convenience overload: with no node, the scene7 checks in the full overload are skipped, and
	// smart crop is reported as off.
	return getActionRels(null, hasWorkflowAccess, canReplicate, canRemoveNode, canModifyAccessControl,
	 canModifyProperties,  canAddChildNodes, isExpired, isSubAssetExpired, isDamAdmin, isContentFragment, false);
	}

	/**
     * Return the action rels for the asset (from given args)
     *
     * @param node
	 * @param hasWorkflowAccess
     * @param canReplicate
     * @param canRemoveNode
     * @param canModifyAccessControl
     * @param canModifyProperties
     * @param canAddChildNodes
     * @param isExpired
	 * @param isSubAssetExpired
     * @param isDamAdmin
     * @param isContentFragment
     * @param isSmartCrop
     * @return
     */
	private List<String> getActionRels(Node node, boolean hasWorkflowAccess, boolean canReplicate, boolean canRemoveNode, boolean canModifyAccessControl,
			boolean canModifyProperties, boolean canAddChildNodes,
			boolean isExpired, boolean isSubAssetExpired, boolean isDamAdmin,  boolean isContentFragment, boolean isSmartCrop) {
		List<String> actionRels = new ArrayList<String>();

		boolean isS7Set = false;
		boolean isS7Node = false;

		// Reads the scene7 ID and s7damType properties from the node. Any repository error is
		// swallowed, so both flags stay false and the card just loses the set and scene7 specific
		// rels.
		try{
			if (node != null) {
				if (node.hasProperty("jcr:content/metadata/dam:scene7ID")) {
					isS7Node = true;
                        String s7type = "";
                        if (node.hasProperty("jcr:content/dam:s7damType")) {
                          s7type = node.getProperty("jcr:content/dam:s7damType").getString();
                        }

                        // Any s7damType ending in "Set", for example "ImageSet" or "SpinSet",
                        // marks a set. A set loses the mpshare and mpunshare rels below.
                        if (s7type.endsWith("Set")) {
                            isS7Set = true;
                        }
                    }
            }
		}catch(Exception e) {}

		// Added first and unconditionally, so every card can be removed from a collection whatever
		// its rights or expiry.
		actionRels.add("cq-damadmin-admin-actions-removefromcollection");

		// Expired assets, or assets with an expired sub-asset, get none of the copy, publish,
		// move, share or create rels unless the user is a DAM admin.
		if (isDamAdmin || (!isExpired && !isSubAssetExpired)) {
			actionRels.add("cq-siteadmin-admin-actions-copy-activator");

			// Workflow access alone is enough for the site-admin publish rel. The DAM publish rel
			// below needs the replicate privilege.
			if (hasWorkflowAccess || canReplicate) {
				actionRels.add("cq-siteadmin-admin-actions-publish-activator");
			}

			if (canReplicate) {
				actionRels.add("cq-damadmin-admin-actions-publish-activator");
				// Content fragments and scene7 sets never get the mpshare rel, even when the user
				// can replicate.
				if(!isS7Set && !isContentFragment) {
					actionRels.add("cq-damadmin-admin-actions-mpshare-activator");
				}
				if(isS7Node) {
					actionRels.add("cq-damadmin-admin-actions-dmpublish-activator");
				}
			}

			if (canRemoveNode) {
				actionRels.add("cq-damadmin-admin-actions-move-activator");
			}

			// canShare simply follows canModifyAccessControl. So the generic share rel appears
			// together with the ad-hoc and public-link share rels.
			boolean canShare = false;
			if (canModifyAccessControl) {
				canShare = true;
				actionRels.add("cq-damadmin-admin-actions-adhocassetshare-activator");
				actionRels.add("cq-damadmin-admin-actions-publicLinkShare-activator");
			}

			if (canShare) {
				actionRels.add("cq-damadmin-admin-actions-share-activator");
			}

			// Creating needs both property and child-node rights.
			if (canModifyProperties && canAddChildNodes) {
				actionRels.add("cq-damadmin-admin-actions-create-activator");
			}
		}

		// Unpublish rels sit outside the expiry block, so a replicator can still unpublish an
		// expired asset.
		if (canReplicate) {
			actionRels.add("cq-damadmin-admin-actions-unpublish-activator");
			actionRels.add("cq-siteadmin-admin-actions-unpublish-activator");
			if(!isS7Set && !isContentFragment) {
				actionRels.add("cq-damadmin-admin-actions-mpunshare-activator");
			}
			if(isS7Node) {
				actionRels.add("cq-damadmin-admin-actions-dmpublish-activator");
			}
		}

		// Delete also ignores expiry. It depends only on the remove-node privilege.
		if (canRemoveNode) {
			actionRels.add("cq-damadmin-admin-actions-delete-activator");
		}

		// Example: for a non-admin with replicate and remove-node rights on an unexpired fragment,
		// the list is removefromcollection, copy, siteadmin publish, damadmin publish, move, both
		// unpublish rels and delete.
		if(isSmartCrop){
			actionRels.add("cq-damadmin-admin-actions-smartcrop-activator");
		}

		return actionRels;
	}


    /**
     * Returns language name based on the path.
     *
     * @param resourcePath
     * @return
     */
	private String getDisplayLanguage(String resourcePath, Boolean bRemoveLocaleDetails) {
		String fullLocale = null;
		String locale = null;
		String langDisplayLanguage = "";

		// get the resource path to the root language path
		fullLocale = LanguageUtil.getLanguageRoot(resourcePath);

		// Example: if LanguageUtil resolves "/content/dam/site/de/news" to the root
		// "/content/dam/site/de", locale becomes "de" and the result is "German (de)". The
		// language name is in the JVM's default locale. With bRemoveLocaleDetails set and the path
		// being the root itself, the result is "".
		if (fullLocale != null && !(bRemoveLocaleDetails && fullLocale.equals(resourcePath)))
			locale = fullLocale.substring(fullLocale.lastIndexOf("/") + 1, fullLocale.length());

		// When LanguageUtil gives no Locale for the code, only the suffix is produced, for example
		// " (xx)". With no language root, the result is the empty string.
		if (locale != null) {
			Locale localeObject = LanguageUtil.getLocale(locale);
			if (localeObject != null)
				langDisplayLanguage = localeObject.getDisplayLanguage();

			// appending locale details
			langDisplayLanguage += " (" + locale + ")";
		}
		
		return langDisplayLanguage;
	}


    /**
     * Returns boolean value if the asset node is an Merged Print Template
     *
     * @param node
     * @return
     */
    private boolean isMergedPrintTemplate(Node node) {
        try{
            // Only a dam:merged-type of exactly "template" counts. Repository errors are logged
            // and treated as false.
            if (node.hasProperty("jcr:content/metadata/dam:merged-type")){
                String assetType =  node.getProperty("jcr:content/metadata/dam:merged-type").getString();
                if(assetType.equals("template"))
                    return true;
            }
        } catch (Exception e){
            log( "Exception occurred while checking whether the asset is Merged print Template " + e.getMessage());
        }
        return false;
    }

    /**
	 * Returns boolean value if the asset node is an Merged Print Asset
	 * @param node
	 * @return
	 */
	private boolean isMergedPrintAsset(Node node)  {

		try{
			// A merged print asset is recognised by the catalog-pages child under
			// jcr:content/related. Errors are logged and return false.
			return node.hasNode("jcr:content/related/catalog-pages");
		} catch (Exception e){
			log( "Exception occurred while checking whether the asset is Merged print asset " + e.getMessage());
		}
		return false;
	}

  /**
   * Returns boolean value if the asset node has indesign tag or not
   * @param node
   * @return
   */
  private boolean hasIndesignTags(Node node)  {
    // The XML rendition is looked up by the node name without its extension, so "brochure.indd"
    // needs "jcr:content/renditions/brochure.xml".
    try{
        //The tags xml rendition is named after the resource name
        return node.hasNode("jcr:content/renditions/" + getResourceName(node) + ".xml");
    } catch (Exception e){
      log("Exception occurred while checking whether the asset has indesign tag's xml exported " + e.getMessage());
    }
      return false;
  }

    /**
     * Strips only the last extension: "a.b.indd" becomes "a.b". A name that starts with its only
     * dot, such as ".hidden", has pos 0 and is kept whole.
     */
    private static String getResourceName(Node node) throws RepositoryException {
        String resourceName = node.getName();
        int pos = resourceName.lastIndexOf('.');
        if ( pos > 0 ) {
            resourceName = resourceName.substring(0, pos);
        }

        return resourceName;
    }

	private String getProxyRenditionProperty(Rendition rendition, String propertyName) {
		ValueMap properties = rendition.getProperties();
		if (properties != null) {
			// Returns "" when the property is absent but the rendition has a property map, and
			// null when it has none. Callers test with StringUtils.isNotEmpty, which treats both
			// as empty.
			return properties.get(propertyName, "");
		} else {
			return null;
		}
	}

    /**
     * Get the rendition of a video with a supported video mime type.
     *
     * @param asset  asset whose renditions should be returned
     * @return  map of video renditions, empty if none found
     */
    private Map<String, String> getVideoRenditions(Asset asset, SlingScriptHelper sling) {
      String oggPath = null;
      String mp4Path = null;
      String m4vPath = null;
      String proxyRendition = null;
      String proxyMimeType = null;
      String proxyThumbnail = null;

      Map<String, String> renditions = new HashMap<String, String>();

      SlingHttpServletRequest request = sling.getRequest();
  		// The allowOriginal request attribute, set by an outer script, can hide the original
  		// rendition. With no attribute, originals are allowed.
  		boolean allowOriginal = true;
  		if (request.getAttribute("allowOriginal") != null) {
  			allowOriginal = (Boolean) request.getAttribute("allowOriginal");
          }

      boolean isDmOrScene7Enabled = false;

      Features features = sling.getService(Features.class);
			// Proxy renditions are only considered when the dynamic media feature flag exists and
			// is enabled.
			if(features.getFeature("com.adobe.dam.asset.dynamicmedia.feature.flag") != null && features.isEnabled("com.adobe.dam.asset.dynamicmedia.feature.flag")){
				isDmOrScene7Enabled = true;
			}

      Iterator<Rendition> iterator = asset.listRenditions();
      while (iterator.hasNext()) {
        Rendition rendition = iterator.next();
        String mimeType = rendition.getMimeType();
        // Skipping the original here means an original video never becomes the ogg, mp4 or m4v
        // entry when originals are disallowed.
        if (allowOriginal == false && "original".equals(rendition.getName())){
          continue;
        }

        String proxyUrl = null;
        if (isDmOrScene7Enabled) {  //Proxy rendition property is read only if Dynamic Media is enabled.
            proxyUrl = getProxyRenditionProperty(rendition, "dam:proxyUrl");
        }

        // A rendition with a proxy URL becomes the remote player source. The URL is the service
        // URL, then "private/", then the registration ID, then the proxy URL, and the thumbnail
        // becomes "/is/image" plus the asset path. The continue keeps that rendition out of the
        // MIME-type slots.
        if(StringUtils.isNotEmpty(proxyUrl)) {
        	String dynamicMediaService = DynamicMediaServicesConfigUtil.getServiceUrl(request.getResourceResolver());
            String s7UrlPrefix = "private/";
    		proxyRendition = dynamicMediaService + s7UrlPrefix + DynamicMediaServicesConfigUtil.getRegistrationId(request.getResourceResolver()) + proxyUrl;
            proxyMimeType = rendition.getMimeType();
            proxyThumbnail = "/is/image" + asset.getPath();
            continue;
        }
        //The order of the renditions is unknown so use mime types to determine properties
        if (mimeType != null) {
          // Renditions are not ordered, so a later rendition of the same MIME type replaces an
          // earlier one in its slot.
          if (mimeType.equals("video/ogg")) {
            oggPath = rendition.getPath();
          }
          if (mimeType.equals("video/mp4")) {
            mp4Path = rendition.getPath();
          }
          // Matches by suffix, so both "video/x-m4v" and "video/m4v" fill the m4v slot.
          if (rendition.getMimeType().endsWith("m4v")) {
            m4vPath = rendition.getPath();
          }
        }
      }

      // Only the formats that were found become map entries, so an empty map means no playable
      // rendition.
      if (oggPath != null) {
        renditions.put(RENDITION_TYPE_OGG, oggPath);
      }
      if (mp4Path != null) {
        renditions.put(RENDITION_TYPE_MP4, mp4Path);
      }
      if (m4vPath != null) {
 		renditions.put(RENDITION_TYPE_M4V, m4vPath);
  	  }

      if (proxyRendition != null) {
         	renditions.put(RENDITION_TYPE_PROXY, proxyRendition);
        	renditions.put(RENDITION_TYPE_PROXY_THUMB, proxyThumbnail);
        	renditions.put(RENDITION_TYPE_PROXY_MIMETYPE, proxyMimeType);
      }

      return renditions;
    }

    /**
     * Determine if a video is supported.
     *
     * @param asset  asset to check
     * @return  true if a rendition using a supported video mime type exists, false otherwise
     */
    private boolean isSupportedVideo(Asset asset, SlingScriptHelper sling) {
      // Null asset or null MIME type means unsupported.
      if (asset != null) {
    	  boolean allowOriginal = true;
    	  if (sling.getRequest().getAttribute("allowOriginal") != null) {
    		  allowOriginal = (Boolean) sling.getRequest().getAttribute("allowOriginal");
          }
        String mimeType = asset.getMimeType();
        if (mimeType == null) {
          return false;
        }
        // The MIME type must mention video, or be flash. Then either a known rendition exists, or
        // the original itself is an allowed, directly playable type. For example, "video/webm"
        // with no renditions is supported only while originals are allowed.
        if ((mimeType.contains("video")
          || mimeType.equals("application/x-shockwave-flash"))
          && (!getVideoRenditions(asset, sling).isEmpty()
            || (allowOriginal == true && (mimeType.equals("video/mp4")
          || mimeType.equals("video/ogg")
          || mimeType.equals("video/quicktime")
          || mimeType.equals("video/webm")
          || mimeType.equals("video/x-ms-wmv")
          || mimeType.equals("application/x-shockwave-flash"))))) {
          return true;
        }
      }
      return false;
    }

    /**
     * Get the rendition of an audio clip with a supported audio mime type.
     *
     * @param asset  asset whose renditions should be checked
     * @return  map of audio renditions, empty if none found
     */
    private Map<String, String> getAudioRenditions(Asset asset, SlingScriptHelper sling) {
      String oggPath = null;
      String mpegPath = null;
      String wavPath = null;

      Map<String, String> renditions = new HashMap<String, String>();

      SlingHttpServletRequest request = sling.getRequest();
  	  boolean allowOriginal = true;
  	  if (request.getAttribute("allowOriginal") != null) {
  		  allowOriginal = (Boolean) request.getAttribute("allowOriginal");
      }

      Iterator<Rendition> iterator = asset.listRenditions();
      while (iterator.hasNext()) {
        Rendition rendition = iterator.next();
        if (allowOriginal == false && "original".equals(rendition.getName())) {
        	continue;
        }

        // Same rules as getVideoRenditions, without any proxy handling. The last rendition of each
        // type wins.
        if (rendition.getMimeType().equals("audio/ogg")) {
          oggPath = rendition.getPath();
        }
        if (rendition.getMimeType().equals("audio/mpeg")) {
          mpegPath = rendition.getPath();
        }
        // Both the x-wav and plain wav MIME types fill the same wav slot.
        if (rendition.getMimeType().equals("audio/x-wav") || rendition.getMimeType().equals("audio/wav")) {
          wavPath = rendition.getPath();
        }
      }

      if (oggPath != null) {
        renditions.put(RENDITION_TYPE_OGG, oggPath);
      }
      if (mpegPath != null) {
        renditions.put(RENDITION_TYPE_MPEG, mpegPath);
      }
      if (wavPath != null) {
        renditions.put(RENDITION_TYPE_WAV, wavPath);
      }

      return renditions;
    }

    /**
     * Determine if an audio clip is supported.
     *
     * @param asset  asset to check
     * @return  true if a rendition using a supported mime type exists, false otherwise
     */
    private boolean isSupportedAudio(Asset asset, SlingScriptHelper sling) {
      if (asset != null) {
    	  boolean allowOriginal = true;
    	  if (sling.getRequest().getAttribute("allowOriginal") != null) {
    		  allowOriginal = (Boolean) sling.getRequest().getAttribute("allowOriginal");
          }
        String mimeType = asset.getMimeType();
        if (mimeType == null) {
          return false;
        }
        // Audio with no ogg, mpeg or wav rendition is still supported when originals are allowed
        // and the asset's own type is one of those three.
        if (mimeType.contains("audio") &&
          (!getAudioRenditions(asset, sling).isEmpty() ||
            (allowOriginal == true && (mimeType.equals("audio/mpeg") ||
            mimeType.equals("audio/ogg") ||
            mimeType.equals("audio/x-wav"))))) {
          return true;
        }
      }
      return false;
    }

    /**
  	 * Determine if original is to be allowed or not based on the configuration
  	 * @param request Http servlet request.
  	 */
  	private boolean isOriginalAllowed(HttpServletRequest request) {
  		// Defaults to true when no allowOriginal attribute is set. A non-Boolean attribute value
  		// would fail the cast.
  		return (request.getAttribute("allowOriginal") != null) ?
  				(Boolean) request.getAttribute("allowOriginal") : true;
  	}

    /**
     * Return the absolute resource title.
     *
     * @param resource the resource whose title we desire
     * @param defaultTitle unused
     * @return the title of the resource.
     */
    private String getResourceTitle(Resource resource, String defaultTitle) {
            return DamUtil.getTitle(resource);
    }

  private  String getStatus(int pendingCount, String action, I18n i18n) {
    String publishedStatus = "";
    // pendingCount 0 or below gives "". Only "Activate" gives the publication message; any other
    // action text, including "", gives the un-publication message.
    if (pendingCount > 0) {
      if ("Activate".equals(action)) {
        publishedStatus = i18n.get("Publication Pending. #{0} in the queue."
                  , "0 is the position in the queue", pendingCount);
      }
      else {
        publishedStatus = i18n.get("Un-publication Pending. #{0} in the queue."
                  , "0 is the position in the queue", pendingCount);
      }
    }
    return publishedStatus;
  }

  private  String getPublicationPendingStatus(ReplicationStatus rs, I18n i18n) {
    if (rs == null) {
      return "";
    }
    String action = ""; // An invalid action
    int maxQueuePosition = -1;
    // Keeps the highest queue position and that entry's action. Example: entries at positions 0
    // and 3 give max 3, so getStatus receives 4 and reports "#4 in the queue".
    for (ReplicationQueue.Entry entry : rs.getPending()) {
      if (entry.getQueuePosition() > maxQueuePosition) {
        maxQueuePosition = entry.getQueuePosition();
        action = entry.getAction().getType().getName();
      }
    }
    // Pending count is maxQueuePosition plus 1 since queue position is 0 based
    return getStatus(maxQueuePosition + 1, action, i18n);
  }

  /**
   * Reads the per-request path-to-(action, queue position) map instead of querying replication
   * status, so a page of many cards does not look up each queue separately.
   */
  private String getPublicationPendingStatus(HttpServletRequest request, Resource res, I18n i18n) {
    String action = ""; // An invalid action
    int maxQueuePosition = -1;
    String path = res.getPath();
    @SuppressWarnings("unchecked")
    Map<String, Pair<String, Integer> > entryMap = (Map<String, Pair<String, Integer> >)
        request.getAttribute("buildEntryMap");
    // A path with no entry keeps maxQueuePosition at -1, so getStatus receives 0 and returns "".
    if (entryMap != null && entryMap.containsKey(path)) {
      Pair<String, Integer> pair = entryMap.get(path);
      action = pair.getKey() ;
      maxQueuePosition = pair.getValue();
    }
    // Pending count is maxQueuePosition plus 1 since queue position is 0 based
    return getStatus(maxQueuePosition + 1, action, i18n);
  }

  private String getOnOffTimeStatus(ValueMap map, I18n i18n, Locale locale) {
    if (map == null) {
      return "";
    }
    Calendar onTime = map.get("onTime", Calendar.class);
    Calendar offTime = map.get("offTime", Calendar.class);
    String onOffTimeStatus = "";
    // On and off times are separated by a newline, but only when both are set. Either line is left
    // out when its property is missing.
    if (onTime != null) {
      onOffTimeStatus += i18n.get("On Time") + ": ";
      onOffTimeStatus += formatTime(locale, onTime.getTimeInMillis());
    }
    if (offTime != null) {
      onOffTimeStatus += (onOffTimeStatus.length() > 0 ? "\n" : "");
      onOffTimeStatus += i18n.get("Off Time") + ": ";
      onOffTimeStatus += formatTime(locale, offTime.getTimeInMillis());
    }
    return onOffTimeStatus;
  }

  private String formatTime(Locale locale, Long time) {
      // MEDIUM localized date-time in the requester's locale, shown in the server's default time
      // zone.
      DateTimeFormatter formatter = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM).withLocale(locale);
	  Date date = new Date(time);
	  return ZonedDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault()).format(formatter);
  }
  /**
   * Mutable holder filled by getPublicationStatus and getOtherPublicationStatus. action is
   * "PUBLISH", "UNPUBLISH" or unset, and pending (queued now) and later (scheduled) carry their
   * own message strings.
   */
  private static class PublicationStatus {
    private String action;
    private boolean   pending;
    private boolean   later;
    private String pendingStatus;
    private String laterStatus;

    String getAction() {
      return action;
    }
    void setAction(String action) {
      this.action = action;
    }

    //
    // Is this asset waiting to be published/unpublished? (On immediate publish queue).
    //
    boolean isPending() {
      return pending;
    }
    void setPending(boolean pending) {
      this.pending = pending;
    }

    //
    // Is this asset designated to be published/unpublished at a later time?
    // (On scheduled activation/ de-activation workflows).
    //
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

      private Date lastReplicationDate;
    /**
     * This is a human readable status message that describes this asset's status
     * when it is waiting to be published/ un-published.
     */

    String getPendingStatus() {
      return pendingStatus;
    }
    void setPendingStatus(String pendingStatus) {
      this.pendingStatus = pendingStatus;
    }

    /**
     * This is a human readable status message that describes this asset's status
     * when it is designated to be published/unpublished at some time in the future.
     */
    String getLaterStatus() {
      return laterStatus;
    }
    void setLaterStatus(String laterStatus) {
      this.laterStatus = laterStatus;
    }

    /**
     * Maps the action to an icon name, case-insensitively. Any other action text gives null.
     */
    public String getIcon() {
      String pubIcon = null;
      if (action.equalsIgnoreCase("PUBLISH")) {
        pubIcon = "globe";
      }
      else if (action.equalsIgnoreCase("UNPUBLISH")) {
        pubIcon = "globeStrike";
      }
      return pubIcon;
    }

    /**
     * pending is checked after later, so an entry that is both reports "Pending". An entry that is
     * neither reports "".
     */
    public String getBriefStatus() {
      String bstatus = "";
      if (isLater()) {
        bstatus = "Later";
      }
      if (isPending()) {
        bstatus = "Pending";
      }
      return bstatus;
    }

    /**
     * Same precedence as getBriefStatus: the pending message wins over the later message.
     */
    public String getDetailedStatus() {
      String pubStatus = "";
      if (isLater()) {
        pubStatus = laterStatus;
      }
      if (isPending()) {
        pubStatus = pendingStatus;
      }
      return pubStatus;
    }
  }

  /**
   * With buildEntryMap present, only that map is consulted, even when it has no entry for this
   * path. Otherwise the action is taken from the replication queue entry at the highest position.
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

  private PublicationStatus getOtherPublicationStatus(
      HttpServletRequest request, Resource asset, I18n i18n) {
    // The queue is checked first. Only when nothing is pending are scheduled workflows checked,
    // and only when neither applies is the last replication recorded.
    PublicationStatus pubStatus = new PublicationStatus();
    String pStatus;

    // Uses the per-request map when _jspService has built it, and otherwise this resource's own
    // replication status.
    if (request.getAttribute("buildEntryMap") != null) {
      pStatus = getPublicationPendingStatus(request, asset, i18n);
    }
    else {
      pStatus = getPublicationPendingStatus(asset.adaptTo(ReplicationStatus.class), i18n);
    }

    // A non-empty message means a positive pending count.
    if (pStatus.length() > 0) {
      pubStatus.setPending(true);
      pubStatus.setPendingStatus(pStatus);
      // The action comes from the pending queue entry: Activate means PUBLISH, any other UNPUBLISH.
      if ("Activate".equals(getPendingAction(request, asset))) {
        pubStatus.setAction("PUBLISH");
      }
      else {
        pubStatus.setAction("UNPUBLISH");
      }
    }
    else {  //There are no pending items in the replication queue.
      // Check if any other items have been scheduled for publication/un-publication.
      List<Workflow> workflows = getScheduledWorkflows(
          asset.adaptTo(WorkflowStatus.class));

      // Scheduled workflows come back sorted by start time, so the last element is the one started
      // most recently.
      if (!workflows.isEmpty()) {   //Yes. There are scheduled workflows.
        pubStatus.setLater(true);
        String laterStatus = getScheduledStatus(workflows, i18n, asset, request);
        pubStatus.setLaterStatus(laterStatus);

        //Figure out if this asset is scheduled to be published or un-published at a later time
        Workflow lastWorkflow = workflows.get(workflows.size() - 1);
        // Its model decides the action: an activation model means PUBLISH, and anything else in
        // the list is a deactivation, so UNPUBLISH.
        if (isScheduledActivationWorkflow(lastWorkflow)) {
          pubStatus.setAction("PUBLISH");
        }
        else {
          pubStatus.setAction("UNPUBLISH");
        }
      }
    }

    // With nothing queued or scheduled, the last replication is read from jcr:content. A last
    // action other than Activate or Deactivate leaves action unset.
    if (!pubStatus.isPending() && !pubStatus.isLater()) {   //The asset is no longer pending follow-up replication or scheduled workflow
      // but it may have been successfully replicated before
      Resource jcrContent = asset.getChild("jcr:content");
      if (jcrContent != null) {
        ValueMap props = jcrContent.getValueMap();
        Calendar lastReplicated = props.get("cq:lastReplicated", Calendar.class);
        if (lastReplicated != null) {
          pubStatus.setLastReplicationDate(lastReplicated.getTime());
        }
        String lastAction = props.get("cq:lastReplicationAction", String.class);
        if ("Deactivate".equals(lastAction)) {
          pubStatus.setAction("UNPUBLISH");
        } else if ("Activate".equals(lastAction)) {
          pubStatus.setAction("PUBLISH");
        }
      }
    }
    return pubStatus;
  }

  private PublicationStatus getPublicationStatus(
      HttpServletRequest request, Resource asset, I18n i18n) {

    // Portal replication properties take priority when present and at least as new as
    // cq:lastReplicated. In every other case the decision is left to getOtherPublicationStatus.
    PublicationStatus pubStatus = new PublicationStatus();
    //Check the replication action status property. If this asset is currently
    //in the replication queue it will have an "*Queued" status.
    Resource jcrContent = asset.getChild("jcr:content");

    if (jcrContent != null) {
      ValueMap props =
          jcrContent.adaptTo(ValueMap.class);
      if (!props.containsKey(REPLICATION_ACTION_STATUS_PROP)) {
        pubStatus = getOtherPublicationStatus(request, asset, i18n);
      }
      else { //There is a status for this asset
        // Example: portal date later than cq:lastReplicated, so the portal status is used. Portal
        // date earlier, so it falls through to queue and workflow state. The portal date present
        // but cq:lastReplicated missing also falls through, while no portal date at all uses the
        // portal status.
        if (!props.containsKey(REPLICATION_LAST_PUBLISHED) ||
          (props.get("cq:lastReplicated", Calendar.class) != null &&
          props.get(REPLICATION_LAST_PUBLISHED, Calendar.class).
              compareTo(props.get("cq:lastReplicated", Calendar.class)) >= 0)) {

          String status = props.get(REPLICATION_ACTION_STATUS_PROP, String.class);
          Calendar portalReplicationDate = props.get(REPLICATION_LAST_PUBLISHED, Calendar.class);
          if ("ActivateQueued".equals(status)) {
            pubStatus.setPending(true);
            pubStatus.setPendingStatus(i18n.get("Publication Pending."));
            pubStatus.setAction("PUBLISH");
          }
          if ("DeactivateQueued".equals(status)) {
            pubStatus.setPending(true);
            pubStatus.setPendingStatus(i18n.get("Un-publication Pending."));
            pubStatus.setAction("UNPUBLISH");
          }
          if ("Activate".equals(status)) {
            pubStatus.setAction("PUBLISH");
            if (portalReplicationDate != null) {
              pubStatus.setLastReplicationDate(portalReplicationDate.getTime());
            }
          }
          if ("Deactivate".equals(status)) {
            pubStatus.setAction("UNPUBLISH");
            if (portalReplicationDate != null) {
              pubStatus.setLastReplicationDate(portalReplicationDate.getTime());
            }
          }
          // Errored portal states carry no reliable action, so the queue and workflows decide.
          if ("ActivateErrored".equals(status) || "DeactivateErrored".equals(status)) {
            // determine the next action in the queue
            pubStatus = getOtherPublicationStatus(request, asset, i18n);
          }
        }
        else {
          pubStatus = getOtherPublicationStatus(request, asset, i18n);
        }
      }
    }
    else {
      // Without jcr:content there are no portal properties to read.
      pubStatus = getOtherPublicationStatus(request, asset, i18n);
    }
    return pubStatus;
  }

  private PublicationStatus getPublicationStatus(HttpServletRequest request, I18n i18n) {
    // Uses the request's own resource, which is the card's resource in _jspService.
    Resource asset = ((SlingHttpServletRequest) request).getResource();
    return getPublicationStatus(request, asset, i18n);
  }

  /**
   * Formats a status message providing user with the current scheduled items.
   *
   * @param workflows
   * @param i18n
   * @param res
   * @param request
   * @return The resulting status message.
   */
  private String getScheduledStatus(List<Workflow> workflows, I18n i18n, Resource res, HttpServletRequest request) {
    // Builds one block per workflow in start order, separated by a blank line: a pending line, an
    // optional version line, then "Scheduled: <time> (<initiator>)".
    SlingHttpServletRequest slingRequest = (SlingHttpServletRequest) request;
    String path = res.getPath();

    StringBuilder scheduledStatus = new StringBuilder();

      Iterator<Workflow> workflowIterator = workflows.iterator();
    int count = 0;
    while(workflowIterator.hasNext()) {
      // The separator goes before every block except the first, so the text never ends with blank
      // lines.
      if (count > 0) {
        scheduledStatus.append('\n').append('\n');
      }

      Workflow workflow = workflowIterator.next();
      boolean    isPublishAsset = isScheduledActivationWorkflow(workflow);

      if (isPublishAsset) {
        scheduledStatus.append(i18n.get("Publication Pending")).append('\n');
        try {
          // The versions metadata is a JSON object keyed by resource path. A missing key makes get
          // throw JSONException, and that only drops the version line.
          String versionStr = workflow.getWorkflowData().getMetaDataMap().get("versions", String.class);
          if (versionStr != null) {
            JSONObject versions = new JSONObject(versionStr);

            String version = versions.get(path).toString();
            if (StringUtils.isNotEmpty(version)) {
              scheduledStatus.append(i18n.get("Version")).append(": ").append(version).append('\n');
            }
          }
        }
        catch (JSONException jse) {}
      }
      else {
        scheduledStatus.append(i18n.get("Un-publication Pending")).append('\n');
      }
      scheduledStatus.append(i18n.get("Scheduled")).append(": ");
      // absoluteTime is epoch millis. When it is absent, the line still reads "Scheduled: "
      // followed directly by the initiator.
      Long scheduledTime = workflow.getWorkflowData().getMetaDataMap().get("absoluteTime", Long.class);

      if (scheduledTime != null) {
        scheduledStatus.append(formatTime(slingRequest.getLocale(), scheduledTime));
      }

      // The initiator ID is turned into a display name for the current resolver.
      scheduledStatus.append(" (").append(AuthorizableUtil.getFormattedName(slingRequest.getResourceResolver(), workflow.getInitiator()) + ")");


      count++;
    }
    return scheduledStatus.toString();
  }

  //
  // Returns the list of scheduled workflows for submitted asset.
  //
  private List<Workflow> getScheduledWorkflows(WorkflowStatus wfStatus) {

    List<Workflow> workflows = new LinkedList<Workflow>();

    // Only running workflows are read (getWorkflows(false)), and only the scheduled activation or
    // deactivation models are kept.
    if (wfStatus != null) {
      for (Workflow workflow : wfStatus.getWorkflows(false)) {
        if (isScheduledActivationWorkflow(workflow) || isScheduledDeactivationWorkflow(workflow)) {
          workflows.add(workflow);
        }
      }
    }
    // Ascending start time. getOtherPublicationStatus depends on this order to treat the last
    // element as the newest.
    Collections.sort(workflows, new Comparator<Workflow>() {
      @Override
      public int compare(Workflow w1, Workflow w2) {
          return w1.getTimeStarted().compareTo(w2.getTimeStarted());
      }
    });
    return workflows;
  }

  private boolean isScheduledActivationWorkflow(Workflow workflow) {
    // Matches three fixed model IDs, covering both the /etc and /var model locations.
    return workflow != null && (workflow.getWorkflowModel().getId().equals("/etc/workflow/models/scheduled_activation/jcr:content/model")
          || workflow.getWorkflowModel().getId().equals("/var/workflow/models/scheduled_activation")
          || workflow.getWorkflowModel().getId().equals("/var/workflow/models/scheduled_tree_activation"));
  }

  private boolean isScheduledDeactivationWorkflow(Workflow workflow) {
    // Two fixed model IDs. A tree deactivation model is not among them.
    return workflow != null && (workflow.getWorkflowModel().getId().equals("/etc/workflow/models/scheduled_deactivation/jcr:content/model")
          || workflow.getWorkflowModel().getId().equals("/var/workflow/models/scheduled_deactivation"));
  }

  /**
   * Get authors' the preferences viewSettings property, if exists.
   *
   * @param sling
   * @return
   */
    private JSONObject getViewSettings(SlingScriptHelper sling) {
        // Builds the view settings as a JSON object. The view name comes from the user's
        // preferences, the field values from the context-aware configuration for that name, and a
        // hard-coded "large" setup is used when no configuration resource exists.
        Authorizable user = sling.getRequest().getResourceResolver().adaptTo(Authorizable.class);
        UserPropertiesManager upm = sling.getRequest().getResourceResolver().adaptTo(UserPropertiesManager.class);

        Resource preferenceResouce = null;
        String viewSettingName = null;
        ValueMap viewSettingProps = null;
        JSONObject viewSettings = null;

        try {
            // A missing profile or a repository error leaves preferenceResouce null, which leads
            // to the default view name.
            UserProperties profileProps = upm.getUserProperties(user.getID(), "");
            if (profileProps != null) {
                preferenceResouce = profileProps.getResource("preferences");
            }
        } catch (RepositoryException repoEx) {}

        if (preferenceResouce != null) {
            viewSettingName = (String) preferenceResouce.getValueMap().get(VIEW_SETTINGS_PREFERENCE_NAME);
        }

        // The showInsight attribute overrides any stored preference. Both it and a missing
        // preference select "large".
        if (sling.getRequest().getAttribute(SHOW_INSIGHT) != null || viewSettingName == null) {
            viewSettingName = DEFAULT_VIEW_SETTING_NAME;
        }

        try {
            viewSettingProps = getViewConfigValueMap(viewSettingName, sling);
            // No configuration resource found, so a fixed default is used: card width 242, insight
            // off, empty date format and the ten VIEW_PN_* properties.
            if (viewSettingProps == null) {
                viewSettings = new JSONObject();
                viewSettings.put(VIEW_SETTINGS_PN_NAME, "large");
                viewSettings.put(VIEW_SETTINGS_PN_CARD_WIDTH, 242L);
                viewSettings.put(VIEW_SETTINGS_PN_INSIGHT, false);
                viewSettings.put(VIEW_SETTINGS_PN_DATE_FORMAT, "");
                String[] defaultProps = new String[]{VIEW_PN_LAST_MODIFICATION, VIEW_PN_IS_MERGED_PRINT_TEMPLATE,
                  VIEW_PN_CHECKED_OUT_BY, VIEW_PN_PUBLISHED_DATE, VIEW_PN_STATUS, VIEW_PN_IS_ASSETEXPIRED,
                  VIEW_PN_SIZE, VIEW_PN_COMMENTS_COUNT, VIEW_PN_RESOLUTION, VIEW_PN_AVERAGE_RATING};
                viewSettings.put(VIEW_SETTINGS_PN_PROPS, new JSONArray(defaultProps));
            } else {
                // Values are copied from the configuration as stored. A missing cardWidth or
                // insight becomes a null value for that key, and a missing properties array
                // becomes a JSONArray built from null.
                viewSettings = new JSONObject();
                viewSettings.put(VIEW_SETTINGS_PN_NAME, viewSettingName);
                viewSettings.put(VIEW_SETTINGS_PN_CARD_WIDTH, viewSettingProps.get(VIEW_SETTINGS_PN_CARD_WIDTH));
                viewSettings.put(VIEW_SETTINGS_PN_INSIGHT, viewSettingProps.get(VIEW_SETTINGS_PN_INSIGHT));
                viewSettings.put(VIEW_SETTINGS_PN_DATE_FORMAT, viewSettingProps.get(VIEW_SETTINGS_PN_DATE_FORMAT, ""));
                String[] props = viewSettingProps.get(VIEW_SETTINGS_PN_PROPS, String[].class);
                viewSettings.put(VIEW_SETTINGS_PN_PROPS, new JSONArray(props));
            }
        } catch (JSONException jsonException) {}

        return viewSettings;
    }

    /**
     * Resolves the configuration against the tenant's assets root, for example bucket "settings"
     * with path "dam/assetview/large". Returns null when the configuration resolver service is
     * absent.
     */
    private Resource getViewConfigResource(final String viewSettingName, final SlingScriptHelper sling) {
        ConfigurationResourceResolver resourceResolver = sling.getService(ConfigurationResourceResolver.class);
        if (resourceResolver != null) {
            return resourceResolver.getResource(sling.getRequest().getResourceResolver().getResource(DamUtil.getTenantAssetsRoot(sling.getRequest().getResourceResolver())),
                    VIEW_SETTINGS_CONFIG_BUCKET,
                    VIEW_SETTINGS_CONFIG_PATH + "/" + viewSettingName
            );
        }
        return null;
    }

    private ValueMap getViewConfigValueMap(final String viewSettingName, final SlingScriptHelper sling) {
        final Resource viewSettingResource = getViewConfigResource(viewSettingName, sling);

        if (viewSettingResource == null) {
            return null;
        }
        return viewSettingResource.getValueMap();
    }


    /**
     * Returns the list of properties that should be displayed.
     *
     * @param propertyArray
     * @return The list of properties.
     */
    private List<String> getViewSettingProperties(JSONArray propertyArray) {
        // Converts the JSON array to strings in order. If an element cannot be read as a string,
        // the elements read before it are returned. A null array gives an empty list.
        List<String> propertyList = new ArrayList<String>();
        if (propertyArray != null) {
            try {
                for (int i = 0; i < propertyArray.length(); i++) {
                    propertyList.add(propertyArray.getString(i));
                }
                return propertyList;
            } catch (JSONException je) {}
        }
        return propertyList;
    }

    /**
     * Returns boolean value if the resource is an Content Fragment
     *
     * @param resource
     * @return isContentFragment
     */
    private boolean isContentFragment(Resource resource) {
    	// Two conditions must both hold: jcr:content has contentFragment=true, and the fragment
    	// editor resource is visible to this resolver.
    	Resource jcrResource = resource.getChild("jcr:content");
    	boolean isContentFragment = false;
		if (jcrResource != null) {
			isContentFragment = jcrResource.adaptTo(ValueMap.class).get("contentFragment", false);
		}

		if (!isContentFragment) {
			return false;
		}

		// A user who cannot read the editor resource sees the item as a plain asset, which changes
		// its action rels and its link target.
		if (resource.getResourceResolver().getResource("/libs/dam/cfm/admin/content/fragment-editor") != null) {
			return true;
		}

		return false;
    }

    private boolean isLiveCopy(Resource resource) {
        // True when the resource takes part in a live relationship.
        return resource.getResourceResolver().adaptTo(LiveRelationshipManager.class).hasLiveRelationship(resource);
    }

	/**
	 * Returns list of action rels for asset from given args
	 * @param canRead
	 * @param canWrite
	 * @param canOpen
     * @param canEdit
	 * @param canAnnotate
	 * @param canDownload
	 * @param isExpired
	 * @param isSubAssetExpired
	 * @return The list of action rels
	 */
	private List<String> getAssetActionRels(boolean canRead, boolean canWrite, boolean canOpen,
			boolean canEdit, boolean canAnnotate, boolean canDownload,
			boolean isExpired, boolean isSubAssetExpired) {
		// Delegates with no content fragment, extract or snippet rel, the download action shown,
		// and fragment editing off.
		return getAssetActionRels(canRead, canWrite, canOpen, canEdit, canAnnotate,
				canDownload, isExpired, isSubAssetExpired, false, false, false, true, false);
	}

    private List<String> getAssetActionRels(boolean canRead, boolean canWrite, boolean canOpen,
            boolean canEdit, boolean canAnnotate, boolean canDownload,
            boolean isExpired, boolean isSubAssetExpired, boolean isContentFragment) {
        // Same defaults as the 8-argument overload, with the content-fragment flag passed through.
        return getAssetActionRels(canRead, canWrite, canOpen, canEdit, canAnnotate,
                        canDownload, isExpired, isSubAssetExpired, isContentFragment, false, false, true, false);
    }

	private List<String> getAssetActionRels(boolean canRead, boolean canWrite, boolean canOpen,
            boolean canEdit, boolean canAnnotate, boolean canDownload,
            boolean isExpired, boolean isSubAssetExpired, boolean isContentFragment,
            boolean canExtract) {
		// Adds canExtract. Snippets stay off and the download action stays shown.
		return getAssetActionRels(canRead, canWrite, canOpen, canEdit, canAnnotate,
                canDownload, isExpired, isSubAssetExpired, isContentFragment, canExtract, false, true, false);
	}

	private List<String> getAssetActionRels(boolean canRead, boolean canWrite, boolean canOpen,
            boolean canEdit, boolean canAnnotate, boolean canDownload,
            boolean isExpired, boolean isSubAssetExpired, boolean isContentFragment,
            boolean canExtract, boolean canSnippet, boolean showDownloadAction) {
		// This overload turns fragment editing on, so content fragments get the edit-fragment rel
		// instead of the generic edit rel.
		return getAssetActionRels(canRead, canWrite, canOpen, canEdit,
                canAnnotate, canDownload, isExpired, isSubAssetExpired, isContentFragment, canExtract, canSnippet, showDownloadAction, true);
	}

	private List<String> getAssetActionRels(boolean canRead, boolean canWrite, boolean canOpen,
                                            boolean canEdit, boolean canAnnotate, boolean canDownload,
                                            boolean isExpired, boolean isSubAssetExpired, boolean isContentFragment,
                                            boolean canExtract, boolean canSnippet, boolean showDownloadAction, boolean canEditFragment) {
        // Stock support is turned off here.
        return getAssetActionRels(canRead, canWrite, canOpen, canEdit,
                canAnnotate, canDownload, isExpired, isSubAssetExpired, isContentFragment, canExtract, canSnippet, showDownloadAction, canEditFragment, false, false, false);
    }

    private List<String> getAssetActionRels(boolean canRead, boolean canWrite, boolean canOpen,
                                            boolean canEdit, boolean canAnnotate, boolean canDownload,
                                            boolean isExpired, boolean isSubAssetExpired, boolean isContentFragment,
                                            boolean canExtract, boolean canSnippet, boolean showDownloadAction, boolean canEditFragment,
                                            boolean isStockAsset, boolean isStockAssetLicensed, boolean isStockEnabled) {
        // Launch creation is turned off.
        return getAssetActionRels(canRead, canWrite, canOpen, canEdit, canAnnotate,
            canDownload, isExpired, isSubAssetExpired, isContentFragment, canExtract, canSnippet, showDownloadAction, canEditFragment, isStockAsset, isStockAssetLicensed, isStockEnabled, false);
    }

    private List<String> getAssetActionRels(boolean canRead, boolean canWrite, boolean canOpen,
                                            boolean canEdit, boolean canAnnotate, boolean canDownload,
                                            boolean isExpired, boolean isSubAssetExpired, boolean isContentFragment,
                                            boolean canExtract, boolean canSnippet, boolean showDownloadAction, boolean canEditFragment,
                                            boolean isStockAsset, boolean isStockAssetLicensed, boolean isStockEnabled, boolean launchEnabled) {
        // Live-copy creation for fragments is turned off.
        return getAssetActionRels(canRead, canWrite, canOpen, canEdit, canAnnotate,
        canDownload, isExpired, isSubAssetExpired, isContentFragment, canExtract, canSnippet, showDownloadAction, canEditFragment, isStockAsset, isStockAssetLicensed, isStockEnabled, launchEnabled, false);
    }

	private List<String> getAssetActionRels(boolean canRead, boolean canWrite, boolean canOpen,
            boolean canEdit, boolean canAnnotate, boolean canDownload,
            boolean isExpired, boolean isSubAssetExpired, boolean isContentFragment,
            boolean canExtract, boolean canSnippet, boolean showDownloadAction, boolean canEditFragment,
            boolean isStockAsset, boolean isStockAssetLicensed, boolean isStockEnabled, boolean launchEnabled, boolean isLiveCopy) {
		// Every flag is independent, and the rules are applied in a fixed order. The order matters
		// only for the result's order, because callers join the list into a space-separated
		// string.
		List<String> actionRels = new ArrayList<String>();

		// Added before any rights check, so every card offers workflow creation.
		actionRels.add("cq-damadmin-admin-actions-createworkflow");

		// Fragment editing and launch creation for fragments need only these two flags. Read and
		// write rights are not consulted.
		if (isContentFragment && canEditFragment) {
			actionRels.add("aem-assets-admin-actions-edit-fragment-activator");
			if (launchEnabled) {
                actionRels.add("cq-damadmin-admin-actions-createlaunch");
			}
		}

		// Readers get the fragment properties dialog for fragments, and the standard properties
		// dialog for everything else.
		if (canRead) {
			if (!isContentFragment) {
				actionRels.add("foundation-damadmin-properties-activator");
			}else {
				actionRels.add("foundation-damadmin-fragmentprops-activator");
			}
			//Common with non-asset actionRels
			actionRels.add("cq-damadmin-admin-actions-add-to-collection-activator");
            actionRels.add("cq-damadmin-admin-actions-desktop-activator");
            actionRels.add("cq-damadmin-admin-actions-opendesktop");
            actionRels.add("cq-damadmin-admin-actions-editdesktop");
            actionRels.add("cq-damadmin-admin-actions-revealdesktop");
            actionRels.add("aem-assets-admin-actions-moderatetags-activator");
		}

		// For fragments, live-copy creation appears only when isLiveCopy is set. Relate and
		// unrelate never appear for fragments.
		if (canWrite) {
			actionRels.add("cq-damadmin-admin-actions-open-activator");
			actionRels.add("aem-assets-admin-actions-shoppableedit-activator");
			actionRels.add("cq-damadmin-admin-actions-createversion");
			//Common with non-asset actionRels
			actionRels.add("dam-asset-reprocessassets-action-activator");
			if (!isContentFragment) {
				actionRels.add("cq-damadmin-admin-actions-createlivecopy");
				actionRels.add("cq-siteadmin-admin-actions-relate-activator");
				actionRels.add("cq-siteadmin-admin-actions-unrelate-activator");
			} else {
				if (isLiveCopy) {
					actionRels.add("cq-damadmin-admin-actions-createlivecopy");
				}
				if (launchEnabled) {
                    actionRels.add("cq-damadmin-admin-actions-createlaunch");
				}
			}
		}

		if (canOpen) {
			actionRels.add("cq-damadmin-admin-actions-open-activator");
			actionRels.add("icon-note");
		}

		// Content fragments pass the first test even without canEdit. Either canDownload or
		// non-expiry passes the second. The generic edit rel is left out only when the fragment
		// editor rel replaces it.
		if ((canEdit || isContentFragment) && (canDownload || (!isExpired))) {
			if (!isContentFragment || !canEditFragment) {
				actionRels.add("aem-assets-admin-actions-edit-activator");
			}
			//Common with non-asset actionRels
			actionRels.add("dam-assetedit-action-select");
		}

		if (canAnnotate) {
			actionRels.add("aem-assets-admin-actions-annotate-activator");
			//Common with non-asset actionRels
			actionRels.add("cq-project-admin-actions-annotate-activator");
		}

		// Unlike the edit check, this one also considers sub-asset expiry. The download rel is
		// suppressed entirely when showDownloadAction is false.
		if ((canDownload || (!isExpired && !isSubAssetExpired)) && showDownloadAction) {
			if (!isContentFragment) {
				actionRels.add("cq-damadmin-admin-actions-download-activator");
			} else {
				actionRels.add("cq-damadmin-admin-actions-downloadcf-activator");
			}
		}

        if (canExtract) {
            actionRels.add("cq-damadmin-admin-actions-extract-activator");
        }

        // Snippet creation needs write access as well as canSnippet.
        if (canWrite && canSnippet) {
            actionRels.add("cq-damadmin-admin-actions-createsnippet-activator");
        }

        // Stock rels need the stock feature and a stock asset. The licence rel switches to
        // "license again" once the asset is licensed.
        if(isStockEnabled) {
        	if (isStockAsset) {
        		actionRels.add("cq-damadmin-admin-actions-stock-viewsimilar-activator");
        		actionRels.add("cq-damadmin-admin-actions-stock-viewexternal-activator");

        		if (!isStockAssetLicensed) {
                  actionRels.add("cq-damadmin-admin-actions-stock-license-activator");
                } else {
                  actionRels.add("cq-damadmin-admin-actions-stock-licenseagain-activator");
                }
        	}
        }

		return actionRels;
	}

  /**
   * Checks whether the resource is a zip archive.
   *
   * @param resource
   * @return True if the dc:format of the resource is application/zip. Otherwise return false.
   */
  private boolean isArchive(Resource resource) {
      // Compares dc:format exactly. A missing property or a null resource gives "" and therefore
      // false.
      return  ResourceUtil.getValueMap(resource).get("dc:format", "").equals("application/zip");
    }

    /**
   * Returns boolean value if the asset node is an Editable Print Asset
   *
   * @param node
   * @return
   */
    private boolean isEditablePrintAsset(Node node) {
        // Wraps isIdsTemplateAsset, which already catches its own errors, so in practice this
        // returns its result directly.
        try {
            return isIdsTemplateAsset(node);
        } catch (Exception e) {
            log("Exception occurred while checking whether the asset is editable print asset " + e.getMessage());
        }
        return false;
    }

    /**
   * Returns boolean value if the asset node is an InDesign template asset of a type other than catalog
   *
   * @param node
   * @return
   */
    private boolean isIdsTemplateAsset(Node node) {
        // Any dam:templateType other than "catalog" counts as a template. A missing metadata node
        // throws inside the try and gives false.
        try {
            if (node.getNode("jcr:content/metadata").hasProperty("dam:templateType")) {
                String assetType =  node.getNode("jcr:content/metadata").getProperty("dam:templateType").getString();
                if(!"catalog".equals(assetType))
                    return true;
            }
        } catch (Exception e){
            log( "Exception occurred while getting indesign template asset type" + e.getMessage());
        }
        return false;
    }

  /**
   * Returns boolean value if the asset lies below the remote mount point
   *
   * @param asset
   * @param remoteMountPoint
   * @return
   */
  private boolean isRemoteAsset(Asset asset, String remoteMountPoint)  {

    // A plain prefix test on the resource path, so a mount point of "/content/dam/remote" also
    // matches "/content/dam/remote-2/x".
    if (asset.adaptTo(Resource.class).getPath().startsWith(remoteMountPoint)) {
       return true;
    }
    return false;
  }

  private String getTemplateType(Asset asset)  {
    try{
        // Returns the metadata's dam:templateType. When the node, the metadata or the property is
        // missing, the error is logged and "INDESIGN" is returned.
        return asset.adaptTo(Node.class).getNode("jcr:content/metadata").getProperty("dam:templateType").getString();
    } catch (Exception e){
      log( "Exception occurred while checking whether the asset indesign template asset " + e.getMessage());
        return "INDESIGN";
    }
  }

    /**
     * Checks if the resource is a catalog page.
     *
     * @param resource Resource to check.
     * @return <code>true</code> if the resource is a catalog page.
     * <code>false</code> otherwise.
     */
    boolean isCatalogPage(Resource resource) {
        // Check if the asset is a catalog page
        Resource jcrContentRes = resource.getChild("jcr:content");
        if (jcrContentRes != null) {
            Node jcrContent = jcrContentRes.adaptTo(Node.class);
            try {
                // Needs jcr:content to carry idsprint-master=true. A missing or non-boolean value
                // gives false.
                return (jcrContent != null) && (jcrContent.hasProperty("idsprint-master")) && (jcrContent.getProperty("idsprint-master").getBoolean());
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

  /**
   * Case-insensitive membership test. A null value never matches, because equalsIgnoreCase(null)
   * is false.
   */
  private boolean contains(String[] values, String value) {
    for (String val : values) {
      if (val.equalsIgnoreCase(value)) {
        return true;
      }
    }
    return false;
  }

    /**
     * Checks whether lock permission is enabled for assets
     *
     * @param resourceResolver
     * @return whether lock permission is enabled
     */
  private boolean isLockingEnabled(ResourceResolver resourceResolver) {
        // Locking counts as enabled when the lock action overlay resource exists and is not marked
        // disabled=true.
        boolean lockEnabled = false;
        // check whether lock permission is enabled
        Resource lockRes = resourceResolver.getResource("/mnt/overlay/wcm/core/content/damadmin/actions/lock");

        //lock resource exits
        if (lockRes != null) {
            ValueMap lockProps = lockRes.getValueMap();
            Boolean disabled = (Boolean) lockProps.get("disabled");
            if (Boolean.TRUE.equals(disabled)) {
                return lockEnabled;
            }
            lockEnabled = true;
        }
        return lockEnabled;
    }

    /**
     * Checks whether the current node is locked. The node is considered to be locked if it or its
     * jcr:content is locked and the lock owner is not the current user.
     *
     * @return whether the node is locked
     */
  private boolean isLocked(ResourceResolver resourceResolver, Node node) {

        //check the lock
        boolean locked = false;
        try {
            String lockOwner = "";

            Session session = resourceResolver.adaptTo(Session.class);
            LockManager lockManager = session.getWorkspace().getLockManager();

            // Without a node the item is treated as locked. Every exception below is also treated
            // as locked, which keeps the edit paths off.
            if (node == null) {
                return true;
            }
            // The node's own lock is checked first. jcr:content is checked only when the node
            // itself is not locked.
            if (node.isLocked()) {
                locked = true;
                Lock lock = lockManager.getLock(node.getPath());
                lockOwner = lock.getLockOwner();
            } else if (node.hasNode("jcr:content")) {
                Node jcrContent = node.getNode("jcr:content");
                if (jcrContent.isLocked()) {
                    locked = true;
                    Lock lock = lockManager.getLock(jcrContent.getPath());
                    lockOwner = lock.getLockOwner();
                }
            }
            // A lock owned by the current user is not a block, so locked ends up true only for
            // another owner's lock.
            if (locked) {
                User admin = resourceResolver.adaptTo(User.class);
                locked = !admin.getID().equals(lockOwner);
            }
        } catch (Exception e) {
            log("Exception occurred while checking whether the node is locked: " + e.getMessage());
            locked = true;
        }
        return locked;
    }

  /**
   * It checks if the asset is sub asset or not
   *
   * @param resource
   * @return true if asset is Sub asset
   */
  private boolean isSubAsset(Resource resource) {
      // Only the direct parent's name is checked. An asset at ".../parent.pdf/subassets/page1" is
      // a sub-asset.
      if(resource == null) return false;
      return "subassets".equals(ResourceUtil.getName(ResourceUtil.getParent(resource)));
    }

    /**
     * Returns boolean value if the earlier of the asset node jcr:created date and the
     * jcr:content jcr:lastModified date lies within the last 24 hours.
     *
     *
     * @param node
     * @return
     */
    private boolean isNew(Node node) {
        // Takes the earlier of jcr:created and jcr:content/jcr:lastModified. For example, created
        // two days ago and modified an hour ago uses the creation date, so the result is false.
        try {
            Calendar propertyBasedDate = node.getProperty("jcr:created").getDate();
            Calendar contentBasedDate = null;

            if (node.hasProperty("jcr:content/jcr:lastModified")) {
                contentBasedDate = node.getProperty("jcr:content/jcr:lastModified").getDate();
            }

            Calendar houseBackDate = Calendar.getInstance();
            houseBackDate.add(Calendar.DAY_OF_MONTH, -1); // -24 hrs

            if (propertyBasedDate == null || (contentBasedDate != null && contentBasedDate.before(propertyBasedDate))) {
                propertyBasedDate = contentBasedDate;
            }

            if (propertyBasedDate != null && houseBackDate.before(propertyBasedDate)) {
                return true;
            }

        } catch (Exception e) {
            log("Exception occurred while checking whether the node is new " + e.getMessage());
        }
        return false;
    }

    /**
     * Returns boolean value if the earlier of the asset node jcr:created date and the
     * jcr:content jcr:lastModified date lies within the last 2 minutes.
     *
     *
     * @param node
     * @return
     */
    private boolean isRecent(Node node) {
        // Same earliest-date rule as isNew, with a two-minute window instead of 24 hours.
        try {
            Calendar propertyBasedDate = node.getProperty("jcr:created").getDate();
            Calendar contentBasedDate = null;

            if (node.hasProperty("jcr:content/jcr:lastModified")) {
                contentBasedDate = node.getProperty("jcr:content/jcr:lastModified").getDate();
            }

            Calendar houseBackDate = Calendar.getInstance();
            houseBackDate.add(Calendar.MINUTE, -2); 

            if (propertyBasedDate == null || (contentBasedDate != null && contentBasedDate.before(propertyBasedDate))) {
                propertyBasedDate = contentBasedDate;
            }

            if (propertyBasedDate != null && houseBackDate.before(propertyBasedDate)) {
                return true;
            }

        } catch (Exception e) {
            log( "Exception occurred while checking whether the node is recent " + e.getMessage());
        }
        return false;
    }

    /**
     * Returns boolean value if the asset node jcr:created date, replaced by a later (or missing created)
     * jcr:content dam:copiedAt date, otherwise by a later jcr:content jcr:lastModified date,
     * lies within the last 10 seconds.
     *
     * @param node
     * @return
     */
    private boolean isRecentCreated(Node node) {
        try {
            Calendar propertyBasedDate = node.getProperty("jcr:created").getDate();
            Calendar contentBasedDate = null;
            Calendar asimetBasedDate = null;

            if (node.hasProperty("jcr:content/jcr:lastModified")) {
                contentBasedDate = node.getProperty("jcr:content/jcr:lastModified").getDate();
            }

            if (node.hasProperty("jcr:content/dam:copiedAt")) {
              asimetBasedDate = node.getProperty("jcr:content/dam:copiedAt").getDate();
            }

            Calendar houseBackDate = Calendar.getInstance();
            houseBackDate.add(Calendar.SECOND, -10);

            // dam:copiedAt replaces the creation date when it is later, or when creation is
            // missing. Only otherwise does a later lastModified replace it. The chosen date must
            // fall within the last 10 seconds.
            if(propertyBasedDate == null || (asimetBasedDate != null && asimetBasedDate.after(propertyBasedDate))) {
              propertyBasedDate = asimetBasedDate;
            }else if(contentBasedDate != null && contentBasedDate.after(propertyBasedDate)) {
              propertyBasedDate = contentBasedDate;
            }

            if (propertyBasedDate != null && houseBackDate.before(propertyBasedDate)) {
                return true;
            }

        } catch (Exception e) {
            log( "Exception occurred while checking whether the node is recent " + e.getMessage());
        }
        return false;
    }

    

    /**
     * Returns boolean value if the asset has been transcoded or not.
     *
     *
     * @param resource
     * @return
     */
    private boolean isEncoded(Resource resource) {
      // True when jcr:content's dam:s7damType contains "video" in any case, for example
      // "VideoAVS". A non-asset resource gives false.
      Asset asset = resource.adaptTo(Asset.class);
        if (asset != null) {
            Resource content = resource.getChild("jcr:content");
            ValueMap properties = content.adaptTo(ValueMap.class);
            String s7type = properties.get("dam:s7damType", "");
            s7type = s7type.toLowerCase();
            return s7type.contains("Video".toLowerCase())? true: false;
        }
        return false;
    }

 /**
     * Returns boolean value if the asset is of type Asset or not.
     *
     *
     * @param resource
     * @return
     */
    private boolean isAsset(Resource resource) {
      // Exact, case-sensitive match on "Asset".
      Asset asset = resource.adaptTo(Asset.class);
    if (asset != null) {
            Resource content = resource.getChild("jcr:content");
            ValueMap properties = content.adaptTo(ValueMap.class);
            String s7type = properties.get("dam:s7damType", "");
            return s7type.equals("Asset")? true: false;
        }
        return false;
    }

    /**
     * Returns true if Asset has at least one thumbnail/alternative rendition
     * @param resource
     * @return
     */
     private boolean hasRendition(Resource resource) {
      // Counts any rendition except the original and the pyramid TIFF, stopping at the first
      // match.
      boolean hasRendition = false;
      Asset asset = resource.adaptTo(Asset.class);
    if (asset != null) {
      List<Rendition> renditions = asset.getRenditions();
      for (Rendition rend: renditions) {
        if (rend != null) {
          String name = rend.getName();
          if (name != null) {
            if (!name.equals("original") && !name.equals("cqdam.pyramid.tiff")){
              hasRendition = true;
              break;
            }
          }
        }
      }
    }
        return hasRendition;
    }

     private boolean isSnippetTemplate(Resource assetResource) {
       boolean isSnippetTemplate = false;
       Resource content = assetResource.getChild("jcr:content");
       // Reads dam:isSnippetTemplate from jcr:content, defaulting to false.
       if(assetResource != null && content != null) {
          isSnippetTemplate = ResourceUtil.getValueMap(content).get("dam:isSnippetTemplate", false);
       }

       return isSnippetTemplate;
       
     }

     /**
      * The metadata value comes back as a string and is parsed with Long.valueOf. For example,
      * "1920" gives 1920, while "12px" logs a warning and returns defaultValue. Other errors are
      * logged and also return defaultValue.
      */
     private Long getLongProperty(String resourceName, Node metadata, String propertyName, Long defaultValue, Logger log) {
        Long longValue = defaultValue;
        String valueStr = "";
        try {
            valueStr = DamUtil.getValue(metadata, propertyName, defaultValue + "");
            longValue = Long.valueOf(valueStr);
        } catch (NumberFormatException nfe) {
            log.warn("Invalid value [{}] specified for a metadata property [{}] of asset [{}]: {}", valueStr, propertyName, resourceName, nfe.getMessage());
        } catch (Exception e) {
            log.error("Error while reading metadata property [{}] of asset [{}]", propertyName, resourceName, e);
        }
        return longValue;
    }


   private boolean hasThumbnail(Asset asset) {
		boolean hasThumbnail = false;
		// Only the existence of jcr:content/thumbnail.png is checked. Its content is not
		// inspected.
		Resource assetContent = asset.adaptTo(Resource.class).getChild(THUMBNAIL_PATH);
		if (assetContent != null) {
			hasThumbnail = true;
		}
		return hasThumbnail;
	}
   
	/**
	 * Concatenates cleaned text from the elements until about maxContentSize characters. Elements
	 * are separated by newlines, and the newlines are finally turned into "<br/> <hr/>" markers.
	 * Null elements are skipped.
	 */
	private String getContentExcerpt(Iterator<ContentElement> iter, int maxContentSize){
		String excerpt = "";
		// The length is checked before each element is read, so an element is always appended
		// whole before any cut.
		while (iter.hasNext() && excerpt.length() < maxContentSize) {
			ContentElement el = iter.next();
			if (el == null)
				continue;

			// Example: '<p>Hello&nbsp;&nbsp;<b>world</b></p>' becomes 'Hello world'. Without
			// MULTILINE, '^ +$' matches only when the whole content is spaces.
			String cont = el.getContent()
					.replaceAll("\\<[^>]*>", "")                           //strip html
					.replaceAll("(&nbsp;|\t)", " ")                        //replace '&nbsp;' with space
					.replaceAll(" +", " ")                                 //replace multiple spaces with one space
					.replaceAll("^ +$", "")                                //remove lines with only spaces
					.replaceAll("( *\\n)+", "\n")                          //remove empty lines
					.trim();                                               //trim the text

			excerpt += cont;
			// Example with maxContentSize 200: 250 characters become characters 0 to 199. If
			// character 200 is not a space, the text is cut back to the last space, then "..." is
			// appended. The loop test then decides, on the new length, whether another element is
			// read.
			if (maxContentSize < excerpt.length()) {
				char cutOff = excerpt.charAt(maxContentSize);

				excerpt = excerpt.substring(0, maxContentSize);
				if (cutOff != ' ') {
					int idx = excerpt.lastIndexOf(' ');
					if (idx != -1) {
						excerpt = excerpt.substring(0, idx);
					}
				}
				excerpt += "...";
				continue;
			}
			// A newline is added only after non-empty text and only when more elements remain, so
			// the excerpt does not end with a separator.
			if (!StringUtils.isEmpty(cont) && iter.hasNext()) {
				excerpt += "\n";
			}
		}
		// Each newline, including line breaks kept inside one element's text, becomes a line break
		// plus a rule. The card code later relies on these two markers surviving HTML encoding.
		return excerpt.replaceAll("\\n", "<br/> <hr/>");
	}
	private String getFragmentThumbnailUrl(Asset asset) {
		String thumbnailUrl = "";
		// Returns "" when the fragment has no generated thumbnail, which the card treats as having
		// no thumbnail URL.
		Resource thumbnail = asset.adaptTo(Resource.class).getChild(THUMBNAIL_PATH);

		if (thumbnail != null) {
			Calendar lastModifiedTS = thumbnail.getValueMap().get("jcr:created",Calendar.class);
			Resource jcrContent = thumbnail.getChild("jcr:content");

			Calendar lmCal = lastModifiedTS;
			if (jcrContent != null) {
				lmCal = (Calendar)jcrContent.getValueMap().get("jcr:lastModified",lastModifiedTS);
			}
			
			// The cache key comes from the thumbnail's jcr:content lastModified, falling back to
			// its jcr:created, and is -1 when neither exists. For example, a thumbnail with no
			// dates gives ".../jcr:content/thumbnail.png?_ck=-1".
			long ck = lmCal != null ? lmCal.getTimeInMillis() : -1;
			thumbnailUrl = Text.escapePath(thumbnail.getPath()) + "?_ck=" + ck;
		}
		
		return thumbnailUrl;
	}
	private String getFragmentTitle(Resource res, String defaultTitle) {
		// Reads jcr:title from jcr:content and falls back to defaultTitle. A missing jcr:content
		// would fail here.
		return (String)res.getChild("jcr:content").getValueMap().get("jcr:title", defaultTitle);
	}
	
	/**
	* Returns the targetOfferID stored on the fragment, otherwise returns 0.
	* 
	* @param assetRes
	* @return targetOfferID
	*/
	private long getTargetOfferID(Resource assetRes) {
		Resource jcrContent = assetRes.getChild("jcr:content");
		if (jcrContent == null) {
			return 0l;
		}
		// Missing jcr:content or property gives 0. Only a positive value adds the target-delete
		// rel in _jspService.
		return jcrContent.getValueMap().get("targetOfferID", 0l);
	}

    private String getThumbnailUploadPath(Asset asset) {
        Resource assetRes = asset.adaptTo(Resource.class);
        // Escaped path of the fragment's thumbnail.png child, whether or not it exists yet.
        return Text.escapePath(assetRes.getPath() + "/" + THUMBNAIL_PATH);
    }

    private String getLivefyreThumbnailURL(Resource contentFragment) {
		String url = "";
		Resource metadata = contentFragment.getChild("jcr:content/metadata");

		// Returns "" unless jcr:content/metadata holds a livefyreThumbnail string.
		if (metadata != null) {
			ValueMap meta = metadata.getValueMap();
			if (meta.get(LIVEFYRE_THUMBNAIL, String.class) != null) {
			    url = meta.get(LIVEFYRE_THUMBNAIL, String.class);
			}
		}
		return url;
	}

	private boolean isPublished(Resource resource) {
        Resource jcrContent = resource.getChild("jcr:content");
        if (jcrContent != null) {
            ValueMap jcrContentProperties = jcrContent.getValueMap();
            // A last action of Deactivate means not published, whatever the dates say.
            if (ReplicationActionType.DEACTIVATE.getName().equals(jcrContentProperties.get("cq:lastReplicationAction")))
                return false;

            Calendar lastReplicatedDate = jcrContentProperties.get("cq:lastReplicated", Calendar.class);
            Calendar lastModifiedDate = jcrContentProperties.get("jcr:lastModified", Calendar.class);
            // Published requires cq:lastReplicated to be present and not earlier than
            // jcr:lastModified. For example, replicated 10:05 and modified 10:00 gives true;
            // modified 10:06 gives false.
            return lastReplicatedDate != null && lastModifiedDate != null && lastReplicatedDate.compareTo(lastModifiedDate) >= 0;
        }
        return false;
    }

	private static final JspFactory _jspxFactory = JspFactory.getDefaultFactory();

  private static List _jspx_dependants;

  static {
    // Script paths this servlet is built from, returned by getDependants so the JSP runtime can
    // tell when any of them changes.
    _jspx_dependants = new ArrayList(9);
    _jspx_dependants.add("/libs/dam/cfm/admin/components/v2/contentrenderer/cards/contentfragment/../../../../shared/compatrouter.jsp");
    _jspx_dependants.add("/libs/dam/cfm/admin/components/v2/contentrenderer/cards/contentfragment/contentfragment.v2.jsp");
    _jspx_dependants.add("/libs/dam/gui/coral/components/admin/contentrenderer/base/init/assetBase.jsp");
    _jspx_dependants.add("/libs/dam/gui/coral/components/admin/contentrenderer/base/init/base.jsp");
    _jspx_dependants.add("/libs/granite/ui/global.jsp");
    _jspx_dependants.add("/libs/dam/gui/coral/components/admin/contentrenderer/base/base.jsp");
    _jspx_dependants.add("/libs/dam/gui/coral/components/commons/ui/viewsettings/viewsettings.jsp");
    _jspx_dependants.add("/libs/dam/gui/coral/components/admin/contentrenderer/base/assetBase.jsp");
    _jspx_dependants.add("/libs/dam/cfm/admin/components/v2/contentrenderer/cards/contentfragment/../../base/base.jsp");
  }

  /**
   * One pool per tag shape. Each use borrows a handler with get and hands it back with reuse,
   * including on early returns.
   */
  private TagHandlerPool _jspx_tagPool_sling_defineObjects_nobody;
  private TagHandlerPool _jspx_tagPool_sling_include_resourceType_resource_nobody;
  private TagHandlerPool _jspx_tagPool_sling_include_resourceType_nobody;
  private TagHandlerPool _jspx_tagPool_cq_include_script_nobody;

  private ExpressionFactory _el_expressionfactory;
  private AnnotationProcessor _jsp_annotationprocessor;

  public Object getDependants() {
    return _jspx_dependants;
  }

  /**
   * Runs once before any request. The pools and the expression factory are shared by all requests
   * served by this instance.
   */
  public void _jspInit() {
    _jspx_tagPool_sling_defineObjects_nobody = TagHandlerPool.getTagHandlerPool(getServletConfig());
    _jspx_tagPool_sling_include_resourceType_resource_nobody = TagHandlerPool.getTagHandlerPool(getServletConfig());
    _jspx_tagPool_sling_include_resourceType_nobody = TagHandlerPool.getTagHandlerPool(getServletConfig());
    _jspx_tagPool_cq_include_script_nobody = TagHandlerPool.getTagHandlerPool(getServletConfig());
    _el_expressionfactory = _jspxFactory.getJspApplicationContext(getServletConfig().getServletContext()).getExpressionFactory();
    _jsp_annotationprocessor = (AnnotationProcessor) getServletConfig().getServletContext().getAttribute(AnnotationProcessor.class.getName());
  }

  /**
   * Releases pooled handlers when the servlet is taken out of service.
   */
  public void _jspDestroy() {
    _jspx_tagPool_sling_defineObjects_nobody.release();
    _jspx_tagPool_sling_include_resourceType_resource_nobody.release();
    _jspx_tagPool_sling_include_resourceType_nobody.release();
    _jspx_tagPool_cq_include_script_nobody.release();
  }

  public void _jspService(HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException {

    final javax.servlet.jsp.PageContext pageContext;
    javax.servlet.jsp.JspWriter out = null;
    javax.servlet.jsp.JspWriter _jspx_out = null;
    javax.servlet.jsp.PageContext _jspx_page_context = null;


    try {
      // Content type is set before the page context is created. The 8192-byte buffer with
      // autoflush lets the error handler below clear output that has not yet been sent.
      response.setContentType("text/html;charset=utf-8");
      pageContext = _jspxFactory.getPageContext(this, request, response, null, false, 8192, true);
      _jspx_page_context = pageContext;
      pageContext.getServletContext();
      pageContext.getServletConfig();
      out = pageContext.getOut();
      _jspx_out = out;

      // First defineObjects run, only to get the bindings the compat check needs.
      DefineObjectsTag _jspx_tag_0 = (DefineObjectsTag) _jspx_tagPool_sling_defineObjects_nobody.get(DefineObjectsTag.class);
      _jspx_tag_0.setPageContext(_jspx_page_context);
      _jspx_tag_0.setParent(null);
      int _jspx_eval_3 = _jspx_tag_0.doStartTag();
      if (_jspx_tag_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
        _jspx_tagPool_sling_defineObjects_nobody.reuse(_jspx_tag_0);
        return;
      }
      _jspx_tagPool_sling_defineObjects_nobody.reuse(_jspx_tag_0);
      SlingHttpServletRequest slingRequestCompat = (SlingHttpServletRequest) _jspx_page_context.findAttribute("slingRequest");
      SlingHttpServletResponse slingResponseCompat = (SlingHttpServletResponse) _jspx_page_context.findAttribute("slingResponse");
      Resource resourceCompat = (Resource) _jspx_page_context.findAttribute("resource");
      Node currentNodeCompat = (Node) _jspx_page_context.findAttribute("currentNode");
      ResourceResolver resourceResolverCompat = (ResourceResolver) _jspx_page_context.findAttribute("resourceResolver");
      SlingScriptHelper slingCompat = (SlingScriptHelper) _jspx_page_context.findAttribute("sling");
      Logger logCompat = (Logger) _jspx_page_context.findAttribute("log");
      SlingBindings bindingsCompat = (SlingBindings) _jspx_page_context.findAttribute("bindings");
      // In compat mode the resource is included under the version-less type, and nothing else of
      // this page runs.
      if (isCompatMode(slingCompat, GENERAL_MODE)) {
 IncludeTagHandler _jspx_th__jspx_tag_sling_include_resourceType_resource_nobody_0 = (IncludeTagHandler) _jspx_tagPool_sling_include_resourceType_resource_nobody.get(IncludeTagHandler.class);
_jspx_th__jspx_tag_sling_include_resourceType_resource_nobody_0.setPageContext(_jspx_page_context);
_jspx_th__jspx_tag_sling_include_resourceType_resource_nobody_0.setParent(null);
_jspx_th__jspx_tag_sling_include_resourceType_resource_nobody_0.setResource(resourceCompat);
_jspx_th__jspx_tag_sling_include_resourceType_resource_nobody_0.setResourceType(getCompatResourceType(resourceCompat,slingCompat,GENERAL_MODE));
int _jspx_eval_sling_include_0 = _jspx_th__jspx_tag_sling_include_resourceType_resource_nobody_0.doStartTag();
if (_jspx_th__jspx_tag_sling_include_resourceType_resource_nobody_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
  _jspx_tagPool_sling_include_resourceType_resource_nobody.reuse(_jspx_th__jspx_tag_sling_include_resourceType_resource_nobody_0);
  return;
}
_jspx_tagPool_sling_include_resourceType_resource_nobody.reuse(_jspx_th__jspx_tag_sling_include_resourceType_resource_nobody_0);
// Returns after the include, so none of the card markup is written in compat mode.
return;
}
      out.write('\n');
      out.write('\n');
      out.write('\n');
      out.write('\n');



      // Second defineObjects run, which provides the scripting variables the rest of the page
      // uses.
      DefineObjectsTag _jspx_tag_1 = (DefineObjectsTag) _jspx_tagPool_sling_defineObjects_nobody.get(DefineObjectsTag.class);
      _jspx_tag_1.setPageContext(_jspx_page_context);
      _jspx_tag_1.setParent(null);
      int _jspx_eval_5 = _jspx_tag_1.doStartTag();
      if (_jspx_tag_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
        _jspx_tagPool_sling_defineObjects_nobody.reuse(_jspx_tag_1);
        return;
      }
      _jspx_tagPool_sling_defineObjects_nobody.reuse(_jspx_tag_1);
      final SlingHttpServletRequest slingRequest = (SlingHttpServletRequest) _jspx_page_context.findAttribute("slingRequest");
      final SlingHttpServletResponse slingResponse = (SlingHttpServletResponse) _jspx_page_context.findAttribute("slingResponse");
      final Resource resource = (Resource) _jspx_page_context.findAttribute("resource");
      final Node currentNode = (Node) _jspx_page_context.findAttribute("currentNode");
      final ResourceResolver resourceResolver = (ResourceResolver) _jspx_page_context.findAttribute("resourceResolver");
      final SlingScriptHelper sling = (SlingScriptHelper) _jspx_page_context.findAttribute("sling");
      final Logger log = (Logger) _jspx_page_context.findAttribute("log");
      final SlingBindings bindings = (SlingBindings) _jspx_page_context.findAttribute("bindings");
      // ComponentHelper supplies i18n, XSS encoding, expressions and the tag with the item's
      // attributes.
      ComponentHelper component = new ComponentHelper(pageContext);
	I18n i18n = component.getI18n();
	XSSAPI xssAPI = component.getXss();

      out.write('\n');
      out.write('\n');
      out.write('\n');
      out.write(' ');
      out.write('\n');
      out.write('\n');

ExpressionHelper ex = component.getExpressionHelper();
AccessControlManager authorityManager = null;
// A missing access control manager is only logged. UIHelper.getAllPermission then receives null.
Session session = resourceResolver.adaptTo(Session.class);
try {
	authorityManager = session.getAccessControlManager();
} catch (RepositoryException e) {
	log.error("Unable to get access manager",e);
}
// Node, asset and path are put into request attributes so the included scripts can read them
// without adapting the resource again.
Node node = resource.adaptTo(Node.class);
request.setAttribute("com.adobe.cq.assets.contentrenderer.resourceNode", node);

Asset asset = resource.adaptTo(Asset.class);
request.setAttribute("com.adobe.cq.assets.contentrenderer.asset", asset);

String resourcePath = node.getPath();
request.setAttribute("com.adobe.cq.assets.contentrenderer.resourcePath", resourcePath);

// The admin check is cached in a request attribute. Later renders in the same request read it
// instead of asking the AuthorizationService again.
boolean isDamAdmin = false;
if (request.getAttribute("com.day.cq.dam.user.isDamAdmin") != null) {
	isDamAdmin = (Boolean) request.getAttribute("com.day.cq.dam.user.isDamAdmin");
} else {
	AuthorizationService authService = sling.getService(AuthorizationService.class);
	if (authService != null && session != null) {
         isDamAdmin = authService.hasAdministrativeAccess(session);
    }
	request.setAttribute("com.day.cq.dam.user.isDamAdmin", isDamAdmin);
}

boolean isWorkflowAccess = false;
boolean canReplicate = false;
boolean canRead = false;
boolean canRemoveNode = false;
boolean canModifyProperties = false;
boolean canAddChildNodes = false;
boolean canModifyAccessControl = false;
boolean hasWriteAccess = false;
boolean canVersionStoreNode = false;
// The privileges held on this resource drive all the rights flags below.
Privilege[] permissions = UIHelper.getAllPermission(authorityManager, resource);
// An admin, or holding jcr:all as the first privilege, grants every flag at once and skips the
// per-privilege loop.
if(isDamAdmin || permissions[0].equals(authorityManager.privilegeFromName(Privilege.JCR_ALL))){
	isWorkflowAccess = true;
	canVersionStoreNode = true;
	canModifyAccessControl = true;
	canAddChildNodes = true;
	canModifyProperties = true;
	canRemoveNode = true;
	canRead = true;
	canReplicate = true;
	hasWriteAccess = true;
}else{

	// Workflow access is checked separately, as read permission on /var/workflow.
	if(session.hasPermission("/var/workflow", "read")) {
		isWorkflowAccess = true;
	}
	// Aggregate write (rep:write or jcr:write) grants remove, add-child and modify rights
	// together. The individual privileges below can grant each of them alone.
	for (int i=0; i < permissions.length; i++) {
		if(permissions[i].getName().equals("rep:write") || permissions[i].getName().equals("jcr:write")){
			hasWriteAccess = true;
			canRemoveNode = true;
			canAddChildNodes = true;
			canModifyProperties = true;
		}
		if(permissions[i].getName().equals("crx:replicate")) {
			canReplicate = true;
		}

		if(permissions[i].getName().equals("jcr:modifyAccessControl")) {
			canModifyAccessControl = true;
		}
		if(permissions[i].equals(authorityManager.privilegeFromName(Privilege.JCR_READ)))
			canRead = true;
		if(permissions[i].equals(authorityManager.privilegeFromName(Privilege.JCR_REMOVE_NODE)))
			canRemoveNode = true;
		if(permissions[i].equals(authorityManager.privilegeFromName(Privilege.JCR_MODIFY_PROPERTIES)))
			canModifyProperties = true;
		if(permissions[i].equals(authorityManager.privilegeFromName(Privilege.JCR_ADD_CHILD_NODES)))
			canAddChildNodes = true;
		if(permissions[i].equals(authorityManager.privilegeFromName(Privilege.JCR_VERSION_MANAGEMENT)))
			canVersionStoreNode = true;
	}
}

// Built once per request and reused by every later card. The publication helpers read it to map
// each path to its pending action and queue position.
if ( request.getAttribute("buildEntryMap") == null ) {
	request.setAttribute("buildEntryMap",
            DamUtil.buildEntryDepthMap(sling));
}

request.setAttribute("com.adobe.cq.assets.contentrenderer.replicateAccess", canReplicate);


boolean isFolder = false;

boolean isAsset = false;
//stores if the asset has expired
boolean isAssetExpired = false;
boolean isSubAssetExpired = false;
//stores if the current user is admin
boolean isAdmin = false;

// Both InDesign checks run before the type is known, and they log and return false on repository
// errors.
boolean mergedPrintTemplate = isMergedPrintTemplate(node);
boolean toolsMimetype = hasIndesignTags(node);

String assetType = "asset";

RemoteDamConfigProvider remoteDamConfigProvider = sling.getService(RemoteDamConfigProvider.class);
// Expiry only matters for dam:Asset nodes. The sub-asset check is skipped when the asset itself
// has expired.
if (node.isNodeType("dam:Asset")) {
	isAsset = true;

	//check for expiry
	isAssetExpired = DamUtil.isExpiredAsset(asset);

	if(!isAssetExpired) {
		isSubAssetExpired = DamUtil.isExpiredSubAsset(resource);
	}
}

      out.write('\n');
      out.write('\n');
 // Includes the smart-crop render-condition resource type. If that include asks to skip the page,
 // rendering stops here.
 if (_jspx_meth_sling_include_1((PageContext)_jspx_page_context)) return; 
      out.write("\n\n");

    // Reads the SimpleRenderCondition stored in the request under the RenderCondition class name,
    // right after the include above. It decides whether the smart-crop rel is offered.
    final boolean isSmartCroppingEnabled = ((SimpleRenderCondition) request
	.getAttribute(RenderCondition.class.getName())).check();

	//Set action rels for asset
	boolean imageFragment = isContentFragment(resource);
	// The live-copy flag goes into a request attribute and later into the data-msm-is-livecopy
	// attribute.
	boolean liveCopy = isLiveCopy(resource);
	request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isLiveCopy", liveCopy);

	// First action-rel list, covering collection, publish, move, share, create and delete rights.
	// It is joined with spaces and later merged with the asset-level rels.
	String actionRels = StringUtils.join(getActionRels(node, isWorkflowAccess, canReplicate, canRemoveNode, canModifyAccessControl, canModifyProperties,
            canAddChildNodes, isAssetExpired, isSubAssetExpired, isDamAdmin, imageFragment, isSmartCroppingEnabled), " ");
	request.setAttribute("com.adobe.cq.assets.contentrenderer.actionRels", actionRels);

	// Folders override the type set at the start of the page. The "type" attribute is set again
	// later from the sub-asset test.
	if(node.isNodeType("nt:folder")) {
		isFolder = true;
		assetType = "directory";
	}
	request.setAttribute("com.adobe.cq.assets.contentrenderer.isFolder", isFolder);
	request.setAttribute("com.adobe.cq.assets.contentrenderer.type", assetType);

	Tag tag = component.consumeTag();
	request.setAttribute("tag", tag);
	AttrBuilder attrs = tag.getAttrs();

	// A requestSuffix attribute that is a String is evaluated as an expression, and its result is
	// appended to thumbnail links. Any other type is ignored.
	String hrefPostfix = "";
	Object historyPostfix = request.getAttribute("com.adobe.cq.item.requestSuffix");
	if(historyPostfix != null && historyPostfix.getClass().getName().equals(
			"java.lang.String")) {
		hrefPostfix = (String) ex.get( (String) historyPostfix,
				String.class);
	}
	request.setAttribute("com.adobe.cq.assets.contentrenderer.requestSuffix", hrefPostfix);
	// Same handling for the prefix, which is placed before the thumbnail path.
	String hrefPrefix = "";
	Object historyPrefix = request.getAttribute("com.adobe.cq.item.requestPrefix");
	if(historyPrefix != null && historyPrefix.getClass().getName().equals(
			"java.lang.String")) {
		hrefPrefix = (String) ex.get((String) historyPrefix,
				String.class);
	}
	request.setAttribute("com.adobe.cq.assets.contentrenderer.requestPrefix", hrefPrefix);
	// Cache-killer token derived from the node, for included scripts that build image URLs.
	String ck = UIHelper.getCacheKiller(node);
	request.setAttribute("com.adobe.cq.assets.contentrenderer.ck", ck);

	String title = UIHelper.getTitle(resource);
	request.setAttribute("com.adobe.cq.assets.contentrenderer.resourceTitle", title);
	String absTitle = getResourceTitle(resource, "");
	request.setAttribute("com.adobe.cq.assets.contentrenderer.resourceAbsTitle", absTitle);

	//Check if desktop links action to be enabled by default
	UserPropertiesManager upm = resourceResolver.adaptTo(UserPropertiesManager.class);
	// Desktop action links show only when the user preference is the exact string "true".
	Authorizable authorizable = resourceResolver.adaptTo(Authorizable.class);
	UserProperties userProperties = upm.getUserProperties(authorizable, "");
	boolean showDesktopAssetActionLinks = "true".equals((String) userProperties.getProperty("preferences/showAssetDesktopLinks"));
	request.setAttribute("com.adobe.cq.assets.contentrenderer.showDesktopLinks",showDesktopAssetActionLinks);

	slingRequest.getResourceBundle(slingRequest.getLocale());


    // Defaults used when no replication date is found: no date, stamp -1, empty publisher, not
    // deactivated.
    String publishDate = null;
    long publishDateStamp = -1;
    String publishedBy = "";
    Boolean isDeactivated = false;

	boolean isDynamicMediaEnabled = false, isDynamicMediaScene7Enabled = false;

	// The flags are only true when the feature exists and is enabled.
	Features features = sling.getService(Features.class);
	if(features.getFeature("com.adobe.dam.asset.dynamicmedia.feature.flag") != null && features.isEnabled("com.adobe.dam.asset.dynamicmedia.feature.flag")){
		// dynamic media feature
		isDynamicMediaEnabled = true;
	}

	if(features.getFeature("com.adobe.dam.asset.scene7.feature.flag") != null && features.isEnabled("com.adobe.dam.asset.scene7.feature.flag")){
		// scene 7 feature
		isDynamicMediaScene7Enabled = true;
	}
	request.setAttribute("com.adobe.cq.assets.contentrenderer.enabledDynamicMedia", isDynamicMediaEnabled);
	request.setAttribute("com.adobe.cq.assets.contentrenderer.enabledDynamicMediaScene7", isDynamicMediaScene7Enabled);

    {
        // Falls back to the resource itself when jcr:content is missing, so jcrContentRes is never
        // null at the check below.
        Resource jcrContentRes = resource.getChild("jcr:content");
        if (jcrContentRes == null) {
            jcrContentRes = resource;
        }
        if (jcrContentRes != null) {
            ValueMap jcrContent = jcrContentRes.adaptTo(ValueMap.class);
            PublicationStatus pubStatus = getPublicationStatus(request, i18n);
            Date replicationDate = pubStatus.getLastReplicationDate();

            // Only a known replication date fills in the publisher and deactivation data. Queued
            // or scheduled states without a last replication leave the defaults.
            if (replicationDate != null) {
                publishDate = replicationDate.toInstant().toString();
                publishDateStamp = replicationDate.getTime();
                String replBy = jcrContent.get("cq:lastReplicatedBy", String.class);
                // Formatted user names are cached in request attributes keyed by user ID, so each
                // user is looked up once per request.
                if (StringUtils.isNotBlank(replBy)) {
                    Object publishedByObj = request.getAttribute(replBy);
                    if (StringUtils.isBlank((String) publishedByObj)) {
                        publishedBy = AuthorizableUtil.getFormattedName(resource.getResourceResolver(), replBy);
                        request.setAttribute(replBy, publishedBy);
                    } else {
                        publishedBy = (String) publishedByObj;
                    }
                }
                request.setAttribute("com.adobe.cq.assets.contentrenderer.publishedBy", publishedBy);

                // isDeactivated reads cq:lastReplicationAction directly, even when the date came
                // from the portal properties.
                String action = jcrContent.get("cq:lastReplicationAction", String.class);
                isDeactivated = "Deactivate".equals(action);
            }
        }
    }
	request.setAttribute("com.adobe.cq.assets.contentrenderer.publishedDate", publishDate);
    request.setAttribute("com.adobe.cq.assets.contentrenderer.publishDateInMillis", publishDateStamp);
    request.setAttribute("com.adobe.cq.assets.contentrenderer.isDeactivated", isDeactivated);
	//write template type here , if merged print template asset
	request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isMergedPrintAsset", mergedPrintTemplate);


	// Hidden meta element attributes, stored later under com.adobe.assets.meta.attributes for the
	// meta script.
	AttrBuilder attrBuilder = new AttrBuilder(request, xssAPI);
    boolean showViewInTimeline = isAsset;
    request.setAttribute("com.adobe.cq.assets.contentrenderer.timeLine", showViewInTimeline);
	attrBuilder.addBoolean("hidden", true);
    attrBuilder.add("data-timeline",showViewInTimeline);

	attrBuilder.addClass("foundation-collection-assets-meta");

	//store asset title and foldered url in meta attrs
	attrBuilder.add("data-foundation-collection-meta-title", title);
	attrBuilder.add("data-foundation-collection-meta-folder", isFolder);
	attrBuilder.add("data-foundation-collection-meta-type", assetType);
	attrBuilder.add("data-foundation-collection-meta-path", resourcePath);
	if (toolsMimetype) {
		attrBuilder.add("data-has-indesign-tags", true);
	}
	// Fetch the user preferences and set the viewsettings object
	JSONObject viewSettings = getViewSettings(sling);
	request.setAttribute("com.adobe.cq.assets.contentrenderer.view.settings", viewSettings);
	getDisplayLanguage(resource.getPath(), false);
	
	//determine whether the view should navigate on item click. defaults to true
	boolean allowNavigation = true;
	// Navigation defaults to on. A String attribute must be exactly "true" to keep it on; any
	// other object is cast to Boolean.
	Object allowNavigationAttribute = request.getAttribute("com.adobe.cq.assets.contentrenderer.allowNavigation");
	if(allowNavigationAttribute != null) {
		if(allowNavigationAttribute.getClass().getName().equals("java.lang.String")) {
			allowNavigation = ((String) allowNavigationAttribute).equals("true");
		} else {
			allowNavigation = (Boolean) allowNavigationAttribute;
		}
	}

      out.write("\n\n\n");



// 3D assets with missing dependencies are flagged for the card.
boolean is3D = S73DHelper.isS73D(resource);
request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.is3D", is3D);
boolean isUnResolved = false;
if (is3D) {
	isUnResolved = S73DHelper.isUnResolved(resource);
}
request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isMissingDependencies", isUnResolved);
// metadata stays null when the metadata resource is missing, which skips the size and feature
// sections below.
Resource metadataRes = resourceResolver.getResource(resource.getPath() + "/jcr:content/metadata/");
Node metadata = metadataRes != null ? metadataRes.adaptTo(Node.class) : null;

Authorizable user = resourceResolver.adaptTo(Authorizable.class);

// The remote mount point is resolved once per request. When the remote DAM is not configured, the
// placeholder "INVALID PATH" is stored, and no real path starts with it.
if((String) request.getAttribute("com.adobe.cq.asset.contentrenderer.remoteasset.mountpoint")  == null && remoteDamConfigProvider != null) {
	String remoteMountPoint = remoteDamConfigProvider.isConfigured(resourceResolver, null)? remoteDamConfigProvider.getRemoteDamMountPoint(resourceResolver, null) : "INVALID PATH";
	request.setAttribute("com.adobe.cq.asset.contentrenderer.remoteasset.mountpoint", remoteMountPoint);
}

String assetTypeShort = "";
String assetType1 = "";

// Overlay resource that maps MIME subtypes and extensions to display type names.
String mimetypesPath = "/mnt/overlay/dam/gui/content/assets/jcr:content/mimeTypeLookup";
Resource mimetypes = resourceResolver.getResource(mimetypesPath);
boolean canCompare = false;
// Image types that enable compare, and also find-similar when that feature is on.
String[] imageMimeTypes = {"image/jpeg", "image/jpg", "image/png", "image/gif", "image/bmp", "image/tiff", "image/vnd.adobe.photoshop",
                           "application/x-photoshop", "application/photoshop", "application/psd", "image/psd"};
boolean canFindSimilar = false;
String[] findSimilarMimeTypes = imageMimeTypes;
attrs.add("data-timeline", true);
// Type label: 3D assets show s7damType plus the extension, for example "OBJECT3D (glb)". Print
// templates show their template type. Other assets use a mimeTypeLookup name or a fallback derived
// from the MIME type.
if (is3D) {
	Resource contentRes = resource.getChild("jcr:content");
	if (contentRes != null) {
		assetType1 = contentRes.getValueMap().get("dam:s7damType","").toUpperCase();
	} else {
		assetType1 = "";
	}

	String ext = FilenameUtils.getExtension(resource.getName());
	if (!ext.isEmpty()) {
		assetType1 += " (" + ext + ")";
	}
} else if (asset != null && isIdsTemplateAsset(asset.adaptTo(Node.class))) {
	// The MIME type still becomes assetTypeShort, so compare and annotate tests keep working for
	// templates.
	assetType1 = getTemplateType(asset).toUpperCase();
	if (asset.getMimeType() != null) {
		assetTypeShort = asset.getMimeType();
	}
} else if ((asset != null) && asset.getMimeType() != null) {
	// The lookup uses only the subtype after the last "/".
	String firstPart = "";
	String mimeType = asset.getMimeType();
	assetTypeShort = mimeType;
	String secondPart = mimeType.substring(mimeType.lastIndexOf('/')+1,  mimeType.length());

	firstPart = UIHelper.lookupMimeType(secondPart, mimetypes, true);
	assetType1 = (firstPart == null) ? "" : firstPart;
	if (assetType1.length() == 0 && mimeType.startsWith("image")) {
		assetType1 = "IMAGE";
	}else if (assetType1.length() == 0 && mimeType.startsWith("text")) {
		assetType1 = "DOCUMENT";
	}else if (assetType1.length() == 0 && (mimeType.startsWith("video") || mimeType.startsWith("audio"))) {
		assetType1 = "MULTIMEDIA";
	}else if (assetType1.length() == 0 && mimeType.startsWith("application")) {
		// The label is taken after whichever of the last "." or last "-" is further right. For
		// example, "application/vnd.ms-excel" gives subtype "vnd.ms-excel", dot at 6 and dash at
		// 9, so the label is "EXCEL".
		int rightmostDotPos = secondPart.lastIndexOf('.');
		int rightmostSlashPos = secondPart.lastIndexOf('-');
		assetType1 = secondPart.substring((rightmostDotPos > rightmostSlashPos)
				? rightmostDotPos + 1 : rightmostSlashPos + 1).toUpperCase();
	}

}
//Fix for snippets that should be templates
if (assetType1.equals("SNIPPET")) {
	if (isSnippetTemplate(resource)) {
		assetType1 = "SNIPPET TEMPLATE";
	}
}

// assetTypeShort stays "" for 3D assets and assets without a MIME type, so they can never be
// compared.
if (contains(imageMimeTypes, assetTypeShort)) {
	canCompare = true;
}

attrs.addOther("can-compare", String.valueOf(canCompare));

// Find-similar needs the feature flag and one of the image MIME types.
if ((features != null) && (features.getFeature("com.adobe.dam.asset.similaritysearch.feature.flag") != null) && (features.isEnabled("com.adobe.dam.asset.similaritysearch.feature.flag"))
		&& contains(findSimilarMimeTypes, assetTypeShort)) {
	canFindSimilar = true;
}

attrs.addOther("can-findsimilar", String.valueOf(canFindSimilar));
attrBuilder.add("can-findsimilar", String.valueOf(canFindSimilar));
request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.canFindSimilar", String.valueOf(canFindSimilar));
// Feature and predicted-tag flags are written to the item tag, to the meta attributes and to
// request attributes, each as the string "true" or "false".
if (metadata != null) {
    attrs.addOther("has-features", String.valueOf(metadata.hasNode("imageFeatures")));
    attrBuilder.add("has-features", String.valueOf(metadata.hasNode("imageFeatures"))); // Populates the elements used by finder
    request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.hasFeatures", String.valueOf(metadata.hasNode("imageFeatures")));
    attrs.addOther("has-predicted-tags", String.valueOf(metadata.hasNode("predictedTags")));
    attrBuilder.add("has-predicted-tags", String.valueOf(metadata.hasNode("predictedTags"))); // Populates the elements used by finder
    request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.hasPredictedTags", String.valueOf(metadata.hasNode("predictedTags")));
}

if (assetType1.equals("SNIPPET")) {
	if (isSnippetTemplate(resource)) {
		assetType1 = "SNIPPET TEMPLATE";
	}
}

request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.mimeType", assetTypeShort);
// Last resort for the label: the file extension is looked up in the same overlay.
if (assetType1.length() == 0 && asset != null && asset.getName() != null) {
	String fileName = asset.getName();
	String extension = fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length());
	assetType1 = UIHelper.lookupMimeType(extension, mimetypes, true);
	assetType1 = (assetType1 == null) ? "" : assetType1;
}

boolean canAnnotate = false;
String[] annotateMimeTypes = {"image/jpeg", "image/jpg", "image/png", "image/gif", "video/mp4", "video/ogg"};
// Annotation needs rights to add children and modify properties. It is then allowed for listed
// image or video types, or for anything with a best-fit rendition at width 319.
if (canAddChildNodes && canModifyProperties) {
	if (contains(annotateMimeTypes, assetTypeShort)) {
		canAnnotate = true;
	} else if (asset != null && UIHelper.getBestfitRendition(asset, 319) != null) {
		canAnnotate = true;
	}
}

request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.canAnnotate", canAnnotate);
boolean canEdit = false;

// Despite its name, this is true only when locking is enabled and isLocked reports a lock held by
// someone other than the current user. In that case editing is blocked.
boolean isLockedByCurrentUser = isLockingEnabled(resourceResolver) && isLocked(resourceResolver, node) ? true : false;
boolean isPrintEditable = false;

// Print editability is only checked when the user could edit at all.
if (canModifyProperties && canVersionStoreNode && !isLockedByCurrentUser) {
	isPrintEditable = isEditablePrintAsset(node);
}

if (!(canModifyProperties && canVersionStoreNode  && !isLockedByCurrentUser)) {
	// no edit capabilities
} else {
	// Video is editable only with an s7damType that is not "asset" in any case. A blank s7damType
	// keeps the true from containsKey.
	if (assetTypeShort.startsWith("video")) {
		Resource contentResource = resourceResolver.getResource(resource.getPath() + "/" + "jcr:content");
		ValueMap contentMap = contentResource.getValueMap();

		canEdit = contentMap.containsKey("dam:s7damType");

		if (canEdit) {
			String s7type = contentMap.get("dam:s7damType").toString();
			if (s7type != null && !s7type.isEmpty()) {
				canEdit = !s7type.toLowerCase().equals("asset");
			}
		}
	} else if (isPrintEditable) {
		canEdit = true;
	}
	else {
		// Other types are editable when some editor under /libs/dam/gui/content/assets/editors
		// lists this MIME type. The first match ends the scan.
		Iterator< Resource > editorRes = resource.getResourceResolver()
				.getResource("/libs/dam/gui/content/assets/editors").listChildren();
		while (editorRes.hasNext()) {
			Resource e = editorRes.next();
			Config editorConfig = new Config(e);
			String[] mimetypes1 = editorConfig.get("mimetypes", String[].class);

			if (mimetypes1 != null && contains(mimetypes1, assetTypeShort)) {
				canEdit = true;
				break;
			}
		}
	}
}

request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isEditablePrintAsset", isPrintEditable);
request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.canEdit", canEdit);
boolean assetExpired = false;
boolean subAssetExpired = false;
// Expiry is computed again here for the card attributes. The earlier values fed only the first
// action-rel list.
if (node != null) {
	Calendar expiryCal = DamUtil.getExpiryTime(asset);
	request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.assetExpiryTime", expiryCal);

	if(expiryCal != null) {
		assetExpired =  DamUtil.isExpiredAsset(asset);
	}
	if(!assetExpired) {
		subAssetExpired = DamUtil.isExpiredSubAsset(resource);
	}

	if(isDamAdmin) {
		isAdmin = true;
	}

	request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isAssetExpired", assetExpired);
	request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isSubAssetExpired", subAssetExpired);
	request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isAdmin", isDamAdmin);
}


//indicate the subasset
boolean isSubAsset = false;
// Sub-assets are only reported as such when the node is also a dam:Asset.
if(isSubAsset(resource)) {
	isSubAsset = true;
}
String type = "";
if(isAsset && isSubAsset) {
	type = "subasset";
}else {
	type = "asset";
}
request.setAttribute("com.adobe.cq.assets.contentrenderer.type", type);

Asset parentAsset = null;
// A sub-asset's parent asset is two levels up, above the "subassets" folder. It is used for the
// checkout checks.
if(isSubAsset) {
	parentAsset = resource.getParent().getParent().adaptTo(Asset.class);
}

Asset videoAsset = null;
// Get the pixel width and height of the asset.
long width = 0;
long height = 0;
long fileSize = 0;
String size = "0.0 B";
String resolution = "";

if (metadata != null) {
	String resourceName = resource.getName();
	// set asset properties in the request
	width = getLongProperty(resourceName, metadata, "tiff:ImageWidth", getLongProperty(resourceName, metadata, "exif:PixelXDimension", 0l, log), log);
	// Width prefers tiff:ImageWidth, falling back to exif:PixelXDimension and then 0; height works
	// the same way. For example, only exif values 4000 and 3000 give 4000 x 3000.
	height = getLongProperty(resourceName, metadata, "tiff:ImageLength", getLongProperty(resourceName, metadata, "exif:PixelYDimension", 0l, log), log);

	fileSize = getLongProperty(resourceName, metadata, "dam:size", 0l, log);
	try {
		// When dam:size is missing or 0, the original rendition's byte size is used for the label.
		if (fileSize == 0 && asset.getOriginal() != null) {
			  fileSize = asset.getOriginal().getSize();
		}
        size = UIHelper.getSizeLabel(fileSize, slingRequest);
	} catch(Exception e) {
			log.error("Exception while calculating size of asset [{}]: ", resourceName, e);
	}
	try {
		// A manualThumbnail metadata path points to another asset that supplies this item's
		// thumbnail. A bad path is only logged.
		String manualThumbnailPath = DamUtil.getValue(metadata, "manualThumbnail", "");
		if (!manualThumbnailPath.isEmpty()) {
			videoAsset = ((Resource)resourceResolver.getResource(manualThumbnailPath)).adaptTo(Asset.class);
		}
	} catch (SlingException se) {
		log.warn("Unable to retrieve thumbnail for asset [{}] due to: {}", resourceName, se.getMessage());
	} catch(Exception e) {
		log.error("Exception while retrieving thumbnail for asset [{}]: ", resourceName, e);
	}
	try {
		DamUtil.getValue(metadata, "cq:productReference", "");
	} catch(Exception e) {
		log.error("Exception while checking product reference for asset [{}]: ", resourceName, e);
	}
}
request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.width", width);
request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.height", height);
request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.bytes", fileSize);
request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.size", size);
request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.manualThumbnailAsset", videoAsset);
attrBuilder.add("data-asset-size", size);
// A resolution label is produced only when both dimensions are non-zero. Every comma is then
// removed from the label.
if (!(width == 0 || height == 0)) {
	resolution = UIHelper.getResolutionLabel(width, height, slingRequest);
}
resolution = resolution.replaceAll(",", "");
request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.resolution", resolution);

resource.getChild("subassets");

// Creation time falls back to 0 when jcr:created is missing, which becomes the start of the epoch.
Calendar created = (resource.adaptTo(ValueMap.class).get("jcr:created", Calendar.class));
long timeCreated = created != null ? created.getTimeInMillis() : 0l;
Date createdDate  = new Date(timeCreated);
String createdStamp = createdDate.toInstant().toString();

//get lastModified date from the asset itself, or from the jcr:created date in case asset.getLastModified() returns 0
long lastModified = asset.getLastModified();
// An asset reporting lastModified 0 uses its creation time instead.
lastModified = (lastModified == 0l) ? timeCreated : lastModified;
request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.assetLastModification", lastModified);
request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.lastModified", new Date(lastModified).toInstant().toString());

String modifier = asset.getModifier();
//check for displayName

if (StringUtils.isNotBlank(modifier)) {
	// The modifier's display name is cached in a request attribute keyed by user ID, like the
	// publisher above.
	Object user1 = request.getAttribute(modifier);
	if (StringUtils.isBlank((String)user1)) {
		request.setAttribute(modifier, AuthorizableUtil.getFormattedName(resource.getResourceResolver(), modifier));
	}
} else {
	modifier = "";
}
if(!"".equals(modifier) && upm.getUserProperties(modifier, "profile") == null) {
	i18n.get("External User");
}

// Comment count is 0 when the resource has no comment collection.
CommentManager commentManager = sling.getService(CommentManager.class);
CommentCollection commentColl = commentManager.getCollection(resource, CommentCollection.class);
int commentsCount = 0;
if (commentColl != null) {
	commentsCount = commentColl.getCommentList().size();
}
request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.commentsCount", commentsCount);
request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isContentFragment", imageFragment);

//get the boolean value and assign it as is scene 7
boolean isS7Set  = S7SetHelper.isS7Set(resource);
// s7type comes from jcr:content/dam:s7damType and is "" when missing.
String s7type, s7setKey, setOrAsset = "";
String remoteAssetPath = "";
String remoteImagePath = null;
String remoteAssetFirstRelated = "";
String remoteAssetType = "";
boolean isDynamicVideo  = false;

if(node.hasNode("jcr:content") && node.getNode("jcr:content").hasProperty("dam:s7damType")) {
       s7type = node.getNode("jcr:content").getProperty("dam:s7damType").getString();
} else {
       s7type = "";
}
// Remote items count as sets, and their scene7 file, first related item and type are read from
// metadata for the preview link.
if(s7type.equalsIgnoreCase("remote")) {
	isS7Set = true;
	remoteAssetPath = DamUtil.getValue(metadata, "dam:scene7File", "");
	remoteAssetFirstRelated = DamUtil.getValue(metadata, "dam:scene7FirstRelated", "");
	remoteAssetType = DamUtil.getValue(metadata, "dam:s7damType", "");
}

request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isDMSet", isS7Set);
request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.s7damType", s7type);

// Sets are editable by anyone with write access, whatever the earlier editor checks found. The
// editor key is "carouselset" for carousels and "set" otherwise.
if(isS7Set) {
	canEdit = hasWriteAccess;

	if (s7type.equalsIgnoreCase("CarouselSet"))
		s7setKey = "carouselset";
	else
		s7setKey = "set";

	setOrAsset = "set";
	attrs.add("data-editorkey", s7setKey);
} else {
	attrs.add("data-editorkey", "");
	// Video or MXF with dynamic media enabled and a Video or VideoAVS type becomes an editable
	// dynamic video. Any other non-empty s7type is passed through as the type.
	if ((assetTypeShort.contains("video") || assetTypeShort.equals("application/mxf")) && (isDynamicMediaEnabled || isDynamicMediaScene7Enabled)
			&& (s7type.equals("VideoAVS") || s7type.equals("Video"))){
		  setOrAsset = "video";
		  isDynamicVideo = true;
		  canEdit = hasWriteAccess;
		  attrs.add("data-editorkey", "video");
		}
		else if (!s7type.isEmpty()){
			setOrAsset = s7type;
		}else{
			setOrAsset = "";
		}
}

// ISREMOTE carries only the scene7 feature flag. It does not say whether this particular asset is
// remote.
request.setAttribute(ISREMOTE, isDynamicMediaScene7Enabled);
request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.dmAssetType", setOrAsset);
request.setAttribute("com.adobe.cq.assets.contentrenderer.dynamicVideo", isDynamicVideo);

attrBuilder.add("data-dm-asset-type", setOrAsset);
attrBuilder.add("data-asset-mimetype", assetTypeShort);

boolean isCheckedOut = false;
boolean canCheckOut = false;
boolean canCheckIn = false;
boolean isParentAssetCheckedOut = false;
AssetCheckoutService assetCheckoutService = sling.getService(AssetCheckoutService.class);
// Checkout state is only computed when the service is available. Otherwise every checkout flag
// stays false.
if (assetCheckoutService != null) {
	isCheckedOut = assetCheckoutService.isCheckedOut(asset);

	//don't allow checkout and checkin for subassets
	if(!isSubAsset) {
		// Sub-assets can never be checked out or in from the card, though their parent's state is
		// still reported.
		canCheckOut = assetCheckoutService.canCheckOut(asset, permissions);
		canCheckIn = assetCheckoutService.canCheckIn(asset, permissions);
	}

	if (parentAsset != null) {
		isParentAssetCheckedOut = assetCheckoutService.isCheckedOut(parentAsset);
	}
}

String checkedOutBy = "";
String checkedOutByFormatted = "";
boolean checkedOutByCurrentUser = false;
boolean isParentAssetCheckedOutByCurrentUser = false;
// Checked-out-by-current-user compares the lock holder's ID with the current user's ID.
if(isCheckedOut) {
	checkedOutBy = assetCheckoutService.getCheckedOutBy(asset);
	checkedOutByFormatted = AuthorizableUtil.getFormattedName(resource.getResourceResolver(), checkedOutBy);
	checkedOutByCurrentUser = user.getID().equals(checkedOutBy);
}

if(isParentAssetCheckedOut) {
	String parentCheckedOutBy = assetCheckoutService.getCheckedOutBy(parentAsset);
	isParentAssetCheckedOutByCurrentUser = user.getID().equals(parentCheckedOutBy);
}

request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isCheckedOut", isCheckedOut);
request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.canCheckOut", canCheckOut);
request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.canCheckIn", canCheckIn);
request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.checkedOutBy", checkedOutBy);
request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.checkedOutByFormatted", checkedOutByFormatted);
request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.checkedOutByCurrentUser", checkedOutByCurrentUser);
request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isParentAssetCheckedOut", isParentAssetCheckedOut);
request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isParentAssetCheckedOutByCurrentUser", isParentAssetCheckedOutByCurrentUser);

attrBuilder.addOther("can-compare", String.valueOf(canCompare));
attrBuilder.add("data-asset-is-sub-asset", isSubAsset);
attrBuilder.add("data-asset-is-checked-out", isCheckedOut);
attrBuilder.add("data-asset-can-check-out", canCheckOut);
attrBuilder.add("data-asset-can-check-in", canCheckIn);
attrBuilder.add("data-asset-checked-out-by", checkedOutBy);
attrBuilder.add("data-asset-checked-out-by-formatted", checkedOutByFormatted);
attrBuilder.add("data-asset-checked-out-by-current-user", checkedOutByCurrentUser);
attrBuilder.add("data-parent-asset-is-checked-out", isParentAssetCheckedOut);
attrBuilder.add("data-parent-asset-checked-out-by-current-user", isParentAssetCheckedOutByCurrentUser);
attrBuilder.add("data-msm-is-livecopy", liveCopy);

boolean activelyProcessing = false;
boolean failedPostProcessing = false;
AssetProcessingStateProvider processingProvider = sling.getService(AssetProcessingStateProvider.class);
// Active processing is asked of the processing-state provider.
if (processingProvider.isProcessing(asset)) {
    activelyProcessing = true;
}

if (node.hasNode("jcr:content") && assetTypeShort.contains("video") && (isDynamicMediaEnabled || isDynamicMediaScene7Enabled) &&
    node.getNode("jcr:content").hasProperty("status")) {
    String state = node.getNode("jcr:content").getProperty("status").getString();
    // A dynamic-media video fails post-processing when its status starts with "Error". It also
    // fails when it is not processing and its status is anything other than "Finished", for
    // example "Uploaded".
    if (state.indexOf("Error") == 0 || (!activelyProcessing && !state.equals("Finished"))) {
        failedPostProcessing = true;
    }
}

attrBuilder.add("data-workflow-active", activelyProcessing);
attrBuilder.add("data-workflow-failure", failedPostProcessing ? "true" : "false");

// Default link is the asset details page for the escaped resource path.
String href = request.getContextPath() + "/assetdetails.html" + Text.escapePath(resource.getPath());

// Content fragments link to the editor, and their edit right is simply write access.
if(imageFragment) {
	href = request.getContextPath() + "/editor.html" + Text.escapePath(resource.getPath());
	canEdit = hasWriteAccess;
} else if(isS7Set) {
	if(s7type.equalsIgnoreCase("remote")) {
	   // Remote sets preview through their first related item, with the scene7 file path and the
	   // remote type as parameters. Without a first related item, the preview uses this resource's
	   // path and editing is turned off.
	   if(!remoteAssetFirstRelated.isEmpty()) {
	     href = request.getContextPath() + "/mnt/overlay/dam/gui/content/s7dam/sets/setpreview.html" + Text.escapePath(remoteAssetFirstRelated) + ".remoteset/" + remoteAssetPath + "?remoteassettype=" + remoteAssetType;
	     // Escaping each part of the partial path in setpreview.html
	     attrs.add("data-remotepath", Text.escapePath(remoteAssetFirstRelated) + ".remoteset/" + remoteAssetPath);
	   } else {
	     href = request.getContextPath() + "/mnt/overlay/dam/gui/content/s7dam/sets/setpreview.html" + Text.escapePath(resource.getPath()) + ".remoteset/" +  remoteAssetPath;
	     canEdit = false;
	   }
	   //params/remotepath will be imageserver/remoteassetpath.
	   remoteImagePath = request.getContextPath() + "/is/image/" + remoteAssetPath;
	 } else {
	  href = request.getContextPath() + "/mnt/overlay/dam/gui/content/s7dam/sets/setpreview.html" + Text.escapePath(resource.getPath());
	 }
}

// Only remote sets get an image-server thumbnail path. It is null for everything else.
request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.remoteThumbnail", remoteImagePath);

//Asset Status
final String status = (String)(ResourceUtil.getValueMap(metadataRes).get("dam:status", ""));
// A missing metadata resource yields an empty value map, so status becomes "".
request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.status", status);
attrBuilder.addOther("status",status);

//Asset Ratings - Average Rating
double averageRating = 0.0;
if(resource.getChild("jcr:content") != null) {
	averageRating = resource.getChild("jcr:content").getValueMap().get("averageRating", 0.0);
}
request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.averageRating", averageRating);

// isArchive reads dc:format from the metadata resource, not from the asset itself.
boolean isArchive = isArchive(metadataRes);
request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isArchive", isArchive);

//Asset Ratings - Creative Rating
double creativeRating = 0.0;
if(resource.getChild("jcr:content/metadata") != null) {
	creativeRating = resource.getChild("jcr:content/metadata").getValueMap().get("xmp:Rating", 0.0);
}
request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.creativeRating", creativeRating);

//Can Download
request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isDownloadable", !isS7Set);

//Can create Snippet
request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isSnippetTemplate", isSnippetTemplate(resource));

/* STOCK asset support */
boolean isStockAsset = StockUtil.isStockAsset(resource);
// Stock data is added only for stock assets. The external path is built from the stock:id metadata
// value.
String externalPath = "";
String assetId = "";
boolean isStockLicensed = false;

request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isStockAsset", isStockAsset);
if (isStockAsset) {
	assetId = (String)(ResourceUtil.getValueMap(metadataRes).get("stock:id", ""));
	externalPath = "/libs/dam/stock/asset/" + assetId;

	attrBuilder.addOther("stock-asset", String.valueOf(isStockAsset));
	attrBuilder.addOther("stock-id", assetId);
	attrBuilder.addOther("stock-path", externalPath);

    isStockLicensed = StockUtil.isStockAssetLicensed(resource);
    request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isStockAssetLicensed", isStockLicensed);
	attrBuilder.addOther("stock-asset-licensed", String.valueOf(isStockLicensed));

    request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isStockAccessible", StockUtil.isStockAccessible(resource.getResourceResolver()));
}
/* End STOCK asset support */


      out.write('\n');
      out.write('\n');

	// The fragment title prefers jcr:content's jcr:title and falls back to the general title.
	final String fragmentTitle = getFragmentTitle(resource, title);
	final ToggleRouter toggleRouter = sling.getService(ToggleRouter.class);
	String actionRels1;

	// Both branches pass write access as canWrite, child-node rights as canOpen, the admin flag as
	// canDownload and the archive flag as canExtract. Fragment editing stays off, and the second
	// toggle decides launch creation. The first toggle only decides whether live-copy creation is
	// offered.
	if (toggleRouter.isEnabled("FT_SITES-9019")) {
		actionRels1 = StringUtils.join(getAssetActionRels(canRead, hasWriteAccess, canAddChildNodes, canEdit, canAnnotate, isAdmin, assetExpired,
				subAssetExpired, imageFragment, isArchive, false, true, false, false, false,
				false, toggleRouter.isEnabled("FT_SITES-116"), true), " ");
	} else {
		actionRels1 = StringUtils.join(getAssetActionRels(canRead, hasWriteAccess, canAddChildNodes, canEdit, canAnnotate, isAdmin, assetExpired,
				subAssetExpired, imageFragment, isArchive, false, true, false, false, false,
				false, toggleRouter.isEnabled("FT_SITES-116")), " ");
	}

	// Merges both rel lists with a space and then deletes the ad-hoc share and generic share rels
	// from the text. The public-link share rel stays, and empty gaps between the remaining rels
	// are harmless in a space-separated list.
	String assetActionRels = actionRels.concat(" " + actionRels1).replaceAll("cq-damadmin-admin-actions-adhocassetshare-activator", "").replaceAll("cq-damadmin-admin-actions-share-activator", "");

	// Fragments always get target export. Target delete is added only when a target offer ID
	// greater than 0 is stored.
	if (imageFragment) {
		actionRels1 = assetActionRels.concat(" cq-cf-admin-actions-targetexport");
		if(getTargetOfferID(resource) > 0) {
			actionRels1 = actionRels1.concat(" cq-cf-admin-actions-targetdelete");
		}

		request.setAttribute("actionRels", actionRels1);
	} else {
		request.setAttribute("actionRels", assetActionRels);
	}

	// The prefix and suffix from the request wrap the thumbnail URL. The context path is added
	// afterwards for the img source.
	final String fragmentThumbnail = hrefPrefix + getFragmentThumbnailUrl(asset) + hrefPostfix;
	final String thumbnailTarget = request.getContextPath() + fragmentThumbnail;

	final ContentFragment contentFragment = resource.adaptTo(ContentFragment.class);
	// Without a ContentFragment adapter the page stops here. The request attributes set above stay
	// in place, but no card markup is written.
	if (contentFragment == null) {
		return;
	}

	final Iterator<ContentElement> contentFragIter = contentFragment.getElements();
	// Excerpt is capped at about 200 characters plus "...".
	String excerptStr = getContentExcerpt(contentFragIter, 200);
	boolean hasExcerpt = (excerptStr.length() > 0);
	boolean hasThumb = hasThumbnail(asset);


	final Iterator<Resource> iterator = contentFragment.getAssociatedContent();
	int size1 = 0;
	ResourceCollection coll = null;
	boolean hasCollection = false;
	// count associated resources, stopping once more than 10 are found
	while (size1 <= 10 && iterator.hasNext()) {
		// Every associated resource is adapted to a ResourceCollection. Only member counts are
		// used, not the members themselves.
		Resource res1 = iterator.next();
		ResourceCollection rc = res1.adaptTo(ResourceCollection.class);

		Iterator<Resource> rcIter = rc.getResources();
		// The first collection that has at least one member provides the folder thumbnail.
		if (coll == null && rcIter.hasNext()) {
			coll = rc;
			hasCollection = true;
		}

		// Counting stops at 11 across all collections. For example, collections with 7 and 8
		// members give size1 = 11, meaning more than ten.
		while (size1 <= 10 && rcIter.hasNext()) {
			rcIter.next();
			size1++;
		}
	}

	// "excerpt-elements" is used when the excerpt contains a line-break marker, whether from
	// several elements or from line breaks inside one. Otherwise it is "excerpt", or "" when there
	// is no excerpt.
	String excerptWrapper = hasExcerpt ? excerptStr.contains("<hr/>") ? "excerpt-elements" : "excerpt" : "";

	if (hasExcerpt) {
		// The whole excerpt is attribute-encoded, then only the encoded forms of the two marker
		// tags are turned back into markup. No other tags from the fragment content can reach the
		// page.
		excerptStr = "<div class=\"" + excerptWrapper + "\">" + xssAPI.encodeForHTMLAttr(excerptStr)
			.replaceAll("&lt;br/>", "<br/>")
			.replaceAll("&lt;hr/>", "<hr/>")
		 + "</div>";
	} else if (!hasCollection) {
		// With no text and no collection, a document icon is shown instead of an excerpt.
		excerptStr = "<coral-icon icon=\"documentFragment\" size=\"L\" class=\"center\" color=\"#A0A0A0\"></coral-icon>";
	}

	// An empty class is passed when the condition fails, so the item gets at most these two
	// classes.
	attrs.addClass(excerptStr.length() > 0 ? "contains-excerpt" : "");
	attrs.addClass( (!hasThumb && !hasCollection) ? "" : "have-thumbnail");

	// With navigation on, clicking goes to the href chosen above, validated for use as a link. A
	// "multi" window-mode preference opens it in a new tab.
	if (allowNavigation) {
		attrs.addClass("foundation-collection-navigator");
		attrs.add("data-foundation-collection-navigator-href", xssAPI.getValidHref(href));
		Authorizable currentUser = resourceResolver.adaptTo(Authorizable.class);
		try {
			if(upm != null && currentUser != null) {
				userProperties = upm.getUserProperties(currentUser.getID(), "preferences");
				if(userProperties != null) {
					String winMode = userProperties.getProperty("winMode");
					if (winMode != null && winMode.equals("multi")) {
						attrs.add("data-foundation-collection-navigator-target", "_blank");
					}
				}
			}
		}catch (RepositoryException re) {
			/* If Exception, Setting position as staticWindow */
		}
	}
	// These attributes and request values are what the included meta, property and banner scripts
	// read for this fragment.
	attrs.add("data-item-type", type);
	attrs.add("data-editorkey", "contentfragment");
	attrs.add("data-published", isPublished(resource));

	request.setAttribute("com.adobe.assets.meta.content-fragment", contentFragment);
	// Collection size as counted above, at most 11.
	request.setAttribute("com.adobe.assets.meta.content-fragment.collection-size", size1);
	request.setAttribute("com.adobe.assets.meta.attributes", attrBuilder);

	String heading = "Content Fragment";

	// Fragments for which DamUtil.isLivefyreFragment returns true are rendered entirely by
	// livefyre.jsp instead of the card below.
	if (DamUtil.isLivefyreFragment(resource)) {
      if (_jspx_meth_cq_include_0((PageContext)_jspx_page_context)) return;
 } else { 
      out.write('\n');
      if (_jspx_meth_cq_include_1((PageContext)_jspx_page_context)) return;
      // The card element carries every attribute collected on the consumed tag, written out by its
      // toString.
      out.write("\n<coral-card ");
      out.print( attrs );
      out.write(">\n    <coral-card-asset class=\"coral-Card-asset ");
      out.print( hasExcerpt ? "align-top" : "" );
      out.write("\">\n        ");
 // A generated thumbnail replaces the excerpt completely. Otherwise the excerpt or icon is shown,
 // plus a 240x240 folder thumbnail of the first non-empty collection.
 if (hasThumb) { 
      out.write("\n            <img src=\"");
      out.print( xssAPI.getValidHref(thumbnailTarget) );
      out.write("\">\n        ");
 } else { 
      out.write("\n            ");
      out.print( excerptStr );
      out.write("\n            ");
 if (hasCollection) { 
      out.write("\n                <img src=\"");
      out.print( xssAPI.getValidHref(coll.getPath() + ".folderthumbnail.jpg?width=240&height=240") );
      out.write("\">\n            ");
 } 
      out.write("\n        ");
 } 
      out.write("\n        ");
      // Each include that asks to skip the page ends rendering at once, leaving the card markup
      // unfinished.
      if (_jspx_meth_cq_include_2((PageContext)_jspx_page_context)) return;
      out.write("\n    </coral-card-asset>\n    <coral-card-content>\n        <coral-card-context\n                class=\"coral-Card-context\">");
      out.print( outVar(xssAPI, i18n, heading) );
      out.write("</coral-card-context>\n        <coral-card-title class=\"foundation-collection-item-title\" value=\"");
      out.print( xssAPI.encodeForHTMLAttr(fragmentTitle) );
      out.write('"');
      out.write('>');
      out.print( xssAPI.encodeForHTML(fragmentTitle) );
      out.write("</coral-card-title>\n        ");
      if (_jspx_meth_cq_include_3((PageContext)_jspx_page_context)) return;
      out.write("\n    </coral-card-content>\n    ");
      if (_jspx_meth_cq_include_4((PageContext)_jspx_page_context)) return;
      out.write("\n    ");
      if (_jspx_meth_cq_include_5((PageContext)_jspx_page_context)) return;
      out.write("\n</coral-card>\n");
      if (_jspx_meth_cq_include_6((PageContext)_jspx_page_context)) return;
      out.write("\n\n\n");
 } 
      out.write('\n');
    } catch( Throwable t ) {
      // A SkipPageException ends quietly. Any other error clears the unsent buffer and is passed
      // to the page context's error handling.
      if( !(t instanceof SkipPageException)) {
        out = _jspx_out;
        if( out != null && out.getBufferSize() != 0 )
          try { out.clearBuffer(); } catch( java.io.IOException e ) {}
        if( _jspx_page_context != null ) _jspx_page_context.handlePageException( t );
      }
    } finally {
      // The page context goes back to the factory on every path, including the early returns
      // inside the try.
      _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }

/**
 * Includes the smart-crop render condition. Returns true when the tag asks to skip the rest of the
 * page; the caller then returns at once.
 */
private boolean _jspx_meth_sling_include_1(PageContext _jspx_page_context)
        throws Throwable {
  JspWriter out = _jspx_page_context.getOut();
  IncludeTagHandler _jspx_th_sling_include_1 = (IncludeTagHandler) _jspx_tagPool_sling_include_resourceType_nobody.get(IncludeTagHandler.class);
  _jspx_th_sling_include_1.setPageContext(_jspx_page_context);
  _jspx_th_sling_include_1.setParent(null);
  _jspx_th_sling_include_1.setResourceType("dam/gui/components/s7dam/smartcroprenditions/rendercondition");
  int _jspx_eval_sling_include_1 = _jspx_th_sling_include_1.doStartTag();
  if (_jspx_th_sling_include_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
    _jspx_tagPool_sling_include_resourceType_nobody.reuse(_jspx_th_sling_include_1);
    return true;
  }
  _jspx_tagPool_sling_include_resourceType_nobody.reuse(_jspx_th_sling_include_1);
  return false;
}

/**
 * Includes livefyre.jsp for this resource. The boolean result has the same skip-page meaning as
 * the other include helpers.
 */
private boolean _jspx_meth_cq_include_0(PageContext _jspx_page_context)
        throws Throwable {
  JspWriter out = _jspx_page_context.getOut();
  IncludeTag _jspx_th_cq_include_0 = (IncludeTag) _jspx_tagPool_cq_include_script_nobody.get(IncludeTag.class);
  _jspx_th_cq_include_0.setPageContext(_jspx_page_context);
  _jspx_th_cq_include_0.setParent(null);
  _jspx_th_cq_include_0.setScript("livefyre.jsp");
  int _jspx_eval_cq_include_0 = _jspx_th_cq_include_0.doStartTag();
  if (_jspx_th_cq_include_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
    _jspx_tagPool_cq_include_script_nobody.reuse(_jspx_th_cq_include_0);
    return true;
  }
  _jspx_tagPool_cq_include_script_nobody.reuse(_jspx_th_cq_include_0);
  return false;
}

/**
 * Includes meta.jsp, which writes the hidden meta element before the card opens.
 */
private boolean _jspx_meth_cq_include_1(PageContext _jspx_page_context)
        throws Throwable {
  JspWriter out = _jspx_page_context.getOut();
  IncludeTag _jspx_th_cq_include_1 = (IncludeTag) _jspx_tagPool_cq_include_script_nobody.get(IncludeTag.class);
  _jspx_th_cq_include_1.setPageContext(_jspx_page_context);
  _jspx_th_cq_include_1.setParent(null);
  _jspx_th_cq_include_1.setScript("meta.jsp");
  int _jspx_eval_cq_include_1 = _jspx_th_cq_include_1.doStartTag();
  if (_jspx_th_cq_include_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
    _jspx_tagPool_cq_include_script_nobody.reuse(_jspx_th_cq_include_1);
    return true;
  }
  _jspx_tagPool_cq_include_script_nobody.reuse(_jspx_th_cq_include_1);
  return false;
}

/**
 * Includes insight.jsp inside the card's asset area, after the thumbnail or excerpt.
 */
private boolean _jspx_meth_cq_include_2(PageContext _jspx_page_context)
        throws Throwable {
  JspWriter out = _jspx_page_context.getOut();
  IncludeTag _jspx_th_cq_include_2 = (IncludeTag) _jspx_tagPool_cq_include_script_nobody.get(IncludeTag.class);
  _jspx_th_cq_include_2.setPageContext(_jspx_page_context);
  _jspx_th_cq_include_2.setParent(null);
  _jspx_th_cq_include_2.setScript("insight.jsp");
  int _jspx_eval_cq_include_2 = _jspx_th_cq_include_2.doStartTag();
  if (_jspx_th_cq_include_2.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
    _jspx_tagPool_cq_include_script_nobody.reuse(_jspx_th_cq_include_2);
    return true;
  }
  _jspx_tagPool_cq_include_script_nobody.reuse(_jspx_th_cq_include_2);
  return false;
}

/**
 * Includes propertyList.jsp inside the card content, after the title.
 */
private boolean _jspx_meth_cq_include_3(PageContext _jspx_page_context)
        throws Throwable {
  JspWriter out = _jspx_page_context.getOut();
  IncludeTag _jspx_th_cq_include_3 = (IncludeTag) _jspx_tagPool_cq_include_script_nobody.get(IncludeTag.class);
  _jspx_th_cq_include_3.setPageContext(_jspx_page_context);
  _jspx_th_cq_include_3.setParent(null);
  _jspx_th_cq_include_3.setScript("propertyList.jsp");
  int _jspx_eval_cq_include_3 = _jspx_th_cq_include_3.doStartTag();
  if (_jspx_th_cq_include_3.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
    _jspx_tagPool_cq_include_script_nobody.reuse(_jspx_th_cq_include_3);
    return true;
  }
  _jspx_tagPool_cq_include_script_nobody.reuse(_jspx_th_cq_include_3);
  return false;
}

/**
 * Includes the shared card banner script, given as an absolute path, after the card content.
 */
private boolean _jspx_meth_cq_include_4(PageContext _jspx_page_context)
        throws Throwable {
  JspWriter out = _jspx_page_context.getOut();
  IncludeTag _jspx_th_cq_include_4 = (IncludeTag) _jspx_tagPool_cq_include_script_nobody.get(IncludeTag.class);
  _jspx_th_cq_include_4.setPageContext(_jspx_page_context);
  _jspx_th_cq_include_4.setParent(null);
  _jspx_th_cq_include_4.setScript("/libs/dam/gui/coral/components/admin/contentrenderer/card/common/card-banner.jsp");
  int _jspx_eval_cq_include_4 = _jspx_th_cq_include_4.doStartTag();
  if (_jspx_th_cq_include_4.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
    _jspx_tagPool_cq_include_script_nobody.reuse(_jspx_th_cq_include_4);
    return true;
  }
  _jspx_tagPool_cq_include_script_nobody.reuse(_jspx_th_cq_include_4);
  return false;
}

/**
 * Includes applicableRelationships.jsp as the last child of the card.
 */
private boolean _jspx_meth_cq_include_5(PageContext _jspx_page_context)
        throws Throwable {
  JspWriter out = _jspx_page_context.getOut();
  IncludeTag _jspx_th_cq_include_5 = (IncludeTag) _jspx_tagPool_cq_include_script_nobody.get(IncludeTag.class);
  _jspx_th_cq_include_5.setPageContext(_jspx_page_context);
  _jspx_th_cq_include_5.setParent(null);
  _jspx_th_cq_include_5.setScript("applicableRelationships.jsp");
  int _jspx_eval_cq_include_5 = _jspx_th_cq_include_5.doStartTag();
  if (_jspx_th_cq_include_5.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
    _jspx_tagPool_cq_include_script_nobody.reuse(_jspx_th_cq_include_5);
    return true;
  }
  _jspx_tagPool_cq_include_script_nobody.reuse(_jspx_th_cq_include_5);
  return false;
}

/**
 * Includes quickActions.jsp after the closing card tag.
 */
private boolean _jspx_meth_cq_include_6(PageContext _jspx_page_context)
        throws Throwable {
  JspWriter out = _jspx_page_context.getOut();
  IncludeTag _jspx_th_cq_include_6 = (IncludeTag) _jspx_tagPool_cq_include_script_nobody.get(IncludeTag.class);
  _jspx_th_cq_include_6.setPageContext(_jspx_page_context);
  _jspx_th_cq_include_6.setParent(null);
  _jspx_th_cq_include_6.setScript("quickActions.jsp");
  int _jspx_eval_cq_include_6 = _jspx_th_cq_include_6.doStartTag();
  if (_jspx_th_cq_include_6.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
    _jspx_tagPool_cq_include_script_nobody.reuse(_jspx_th_cq_include_6);
    return true;
  }
  _jspx_tagPool_cq_include_script_nobody.reuse(_jspx_th_cq_include_6);
  return false;
}
}
