/*
 * Renders one child item of an ad hoc asset share listing as a coral-card followed by its quick
 * actions. The request handler adapts the current resource to a JCR node and an asset, then works
 * out the user's privileges, publication, expiry, lock, checkout, size and media-type state. It
 * stores nearly every result as a request attribute under a common contentrenderer prefix before
 * including the meta, asset viewer and relationship scripts in the same request. Some attributes
 * also act as per-request caches shared by every card rendered in that request: the admin flag,
 * the replication entry map, the remote mount point and formatted user names keyed by user id. Tag
 * handler pools are created in _jspInit and released in _jspDestroy, and the helper methods keep
 * no state between calls.
 */
package libs.dam.gui.coral.components.admin.adhocassetshare.contentrenderer.card.childasset;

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
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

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

/**
 * The servlet container calls _jspInit once, _jspService for each request and _jspDestroy when the
 * servlet is taken out of service; getDependants reports the scripts this page depends on to the
 * JSP runtime.
 */
public final class childasset__002e__jsp extends HttpJspBase implements JspSourceDependent {
	/**
	 * Request attribute name under which the handler stores the isScene7Enabled flag, next to the
	 * other media flags, so later readers of the request need not repeat the feature check.
	 */
	public static final String ISREMOTE = "isremote";

	/**
	 * Translates with i18n.getVar first and HTML-encodes the result afterwards, so the translated
	 * text itself is escaped and not only the key; outAttrVar below does the same for attribute
	 * context.
	 */
	protected final String outVar(XSSAPI xssAPI, I18n i18n, String text) {
		return xssAPI.encodeForHTML(i18n.getVar(text));
	}

	protected final String outAttrVar(XSSAPI xssAPI, I18n i18n, String text) {
		return xssAPI.encodeForHTMLAttr(i18n.getVar(text));
	}

	/**
	 * Property names shared by getViewSettings: the same keys are read from the view configuration
	 * resource and written into the JSON view settings object, so renaming one changes both the
	 * configuration contract and the JSON shape.
	 */
	final String VIEW_SETTINGS_PN_INSIGHT = "insight";
	final String VIEW_SETTINGS_PN_NAME = "name";
	final String VIEW_SETTINGS_PN_CARD_WIDTH = "cardWidth";
	final String VIEW_SETTINGS_PN_PROPS = "properties";
	final String VIEW_SETTINGS_PN_DATE_FORMAT = "dateFormat";
	/**
	 * Card property identifiers; getViewSettings repeats these exact strings as literals in its
	 * default properties array, so a change here has to be mirrored there.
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
	 * User preference property, read from the user's preferences resource, that holds the selected
	 * view type used by getViewSettings.
	 */
	final String VIEW_SETTINGS_PREFERENCE_NAME = "dam.viewsettings";
	final String COLUMN_WIDTH_PREFERENCE_NAME = "dam.viewsettings.columnWidth";
	/**
	 * getViewConfigResource combines these into bucket "settings" and path
	 * "dam/assetview/<viewType>" for the context-aware configuration lookup.
	 */
	final String VIEW_SETTINGS_CONFIG_BUCKET = "settings";
	final String VIEW_SETTINGS_CONFIG_PATH = "dam/assetview";
	/**
	 * Keys of the maps returned by getVideoRenditions and getAudioRenditions; the three proxy keys
	 * are filled together, and only when a proxy rendition was found.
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
	 * Upper bound in bytes used by getThumbnailUrl: an original is served directly only when its
	 * dam:size parses to a value strictly below this.
	 */
	final long MAX_PREVIEW_SIZE = 5242880L;
	/**
	 * getPublicationStatus reads these same property names as string literals rather than through
	 * these constants, so both places name the same properties.
	 */
	final String REPLICATION_ACTION_STATUS_PROP = "dam:portalReplicationAction";
	final String REPLICATION_LAST_PUBLISHED = "dam:portalReplicationDate";

	/**
	 * Ignores all three arguments and always returns a new, empty, mutable list.
	 */
	private List<String> getActionRels(Resource res, Asset asset, AccessControlManager accessControlManager){
		return new ArrayList<String>();
	}

	/**
	 * Chooses the image path for a thumbnail of the requested width. A best-fit rendition normally
	 * wins; an animated GIF kept as such points at the original instead, and a best fit that is
	 * the original itself yields the service's default thumbnail unless transclude is set. Without
	 * a best fit, the original is used only when UIHelper.canRenderOnWeb accepts its mime type and
	 * dam:size is below MAX_PREVIEW_SIZE; otherwise the default thumbnail for the mime type is
	 * used. Whatever is chosen passes through Text.escapePath.
	 */
	private String getThumbnailUrl(Asset asset, int width, boolean transclude,
			boolean keepAnimatedGif, SlingScriptHelper sling) {
		DefaultThumbnailService thumbnailService = (DefaultThumbnailService) sling
				.getService(DefaultThumbnailService.class);
		String result;

        if( thumbnailService == null || asset != null ) {
        	String mimeType = asset.getMimeType();
    		Rendition r = UIHelper.getBestfitRendition(asset, width);

    		if(r!=null) {
    			if("image/gif".equals(mimeType) && keepAnimatedGif) {
    				result = asset.getRendition("original").getPath();
    			} else {
    				if("original".equals(r.getName()) && !transclude) {
    					result = thumbnailService.getDefaultThumbnail(mimeType);
    				} else {
    					// The rendition path is built from the asset path, e.g. asset /a/b.png
    					// with rendition r1 gives /a/b.png/jcr:content/renditions/r1.
    					result = asset.getPath()+"/jcr:content/renditions/"+r.getName();
    				}
    			}
    		} else {
    			Rendition original = asset.getRendition("original");
    			String size = (asset.getMetadata("dam:size")!=null) ? asset.getMetadata("dam:size").toString() : null;

    			// dam:size goes through Long.parseLong, so a non-numeric value throws
    			// NumberFormatException out of this method; a size of "1000" passes the limit and
    			// returns the original's path, while a missing size or original falls to the
    			// default thumbnail.
    			if(original!=null && UIHelper.canRenderOnWeb(original.getMimeType()) && size!=null && Long.parseLong(size)<MAX_PREVIEW_SIZE) {
    				result = original.getPath();
    			} else {
    				result = thumbnailService.getDefaultThumbnail(mimeType);
    			}
    		}
        } else {
        	result = thumbnailService.getDefaultThumbnail(null);
        }
		return Text.escapePath(result);
	}

	/**
	 * Convenience form without a node: the dynamic media asset and set detection is skipped and
	 * canSmartCrop is false, so the dmpublish and smartcrop relations never appear.
	 */
	private List<String> getActionRels(boolean canPublish, boolean canReplicate,
			boolean canRemove, boolean canShare, boolean writeAccess,
			boolean modifyChildNode, boolean assetExpired,
			boolean subAssetExpired, boolean isDamAdmin, boolean isContentFragment) {
		return getActionRels(null, canPublish, canReplicate, canRemove, canShare,
            writeAccess, modifyChildNode, assetExpired, subAssetExpired, isDamAdmin, isContentFragment, false);
	}

    /**
     * Collects the action relation names for this item; the handler joins them with spaces into
     * the actionRels request attribute. Copy, publish, share, move and create sit behind an expiry
     * gate that DAM admins bypass, while unpublish, delete and smartcrop depend on their own flags
     * alone. Example: a non-admin, unexpired plain asset with only canReplicate gets
     * removefromcollection, copy, both publish activators, mpshare, both unpublish activators and
     * mpunshare, in that order.
     */
    private List<String> getActionRels(Node resNode, boolean canPublish,
            boolean canReplicate, boolean canRemove, boolean canShare,
            boolean writeAccess, boolean modifyChildNode, boolean assetExpired,
            boolean subAssetExpired, boolean isDamAdmin, boolean isContentFragment, boolean canSmartCrop) {
        List<String> actions = new ArrayList<String>();
        boolean isDMAsset = false;
        boolean isDMSet = false;
        if(resNode != null) {
            try {
                // The item counts as a dynamic media asset when its metadata carries dam:scene7ID,
                // and as a set when jcr:content/dam:s7damType also ends with "Set" (for example
                // "ImageSet"); any repository error leaves both flags false.
                if(resNode.hasProperty("jcr:content/metadata/dam:scene7ID")) {
                    String s7DAMType = (resNode.hasProperty("jcr:content/dam:s7damType")) ? resNode.getProperty("jcr:content/dam:s7damType").getString():"";
                    isDMAsset = true;
                    if(s7DAMType.endsWith("Set")){
                        isDMSet = true;
                    }
                }
            } catch (Exception e) {
            	//ignore
            }
        }
        // Added first and unconditionally, whatever the permissions or expiry state.
        actions.add("cq-damadmin-admin-actions-removefromcollection");

        // An expired asset, or one with an expired sub-asset, gets none of this block's relations
        // unless the user is a DAM admin.
        if (isDamAdmin || (!assetExpired && !subAssetExpired)) { 
            actions.add("cq-siteadmin-admin-actions-copy-activator");

            // The site admin publish relation needs either flag; everything inside the next block
            // needs canReplicate.
            if (canPublish || canReplicate) {
                actions.add("cq-siteadmin-admin-actions-publish-activator");
            }

            if (canReplicate){
                actions.add("cq-damadmin-admin-actions-publish-activator");

                // The mpshare relation is withheld for sets and content fragments.
                if (!isDMSet && !isContentFragment) {
                    actions.add("cq-damadmin-admin-actions-mpshare-activator");
                }

                // When canReplicate and isDMAsset both hold and the gate is open, this relation is
                // added here and again in the unpublish block, so it can appear twice in the
                // joined string.
                if(isDMAsset){
                    actions.add("cq-damadmin-admin-actions-dmpublish-activator");
                }
            }

            if (canRemove) {
                actions.add("cq-damadmin-admin-actions-move-activator");
            }

            // canShare, which the handler fills from the modify-access-control right, adds three
            // share relations across this and the next check.
            if (canShare) {
                actions.add("cq-damadmin-admin-actions-adhocassetshare-activator");
                actions.add("cq-damadmin-admin-actions-publicLinkShare-activator");
            }

            if (canShare) {
                actions.add("cq-damadmin-admin-actions-share-activator");
            }

            // Creation needs both write access and the right to add child nodes.
            if(writeAccess && modifyChildNode){
                actions.add("cq-damadmin-admin-actions-create-activator");
            }
        }

        // Unpublish relations sit outside the expiry gate, so a user with replicate rights can
        // still unpublish an expired asset.
        if (canReplicate) {
            actions.add("cq-damadmin-admin-actions-unpublish-activator");
            actions.add("cq-siteadmin-admin-actions-unpublish-activator");

            if (!isDMSet && !isContentFragment) {
                actions.add("cq-damadmin-admin-actions-mpunshare-activator");
            }

            if(isDMAsset){
                actions.add("cq-damadmin-admin-actions-dmpublish-activator");
            }
        }
        // Delete and smartcrop also ignore expiry and depend only on their own flags.
        if(canRemove){
            actions.add("cq-damadmin-admin-actions-delete-activator");
        }
        if(canSmartCrop){
            actions.add("cq-damadmin-admin-actions-smartcrop-activator");
        }

        return actions;
    }

	/**
	 * returns the display language for the JCR language code.
	 */
	private String getDisplayLanguage(String path, Boolean isRoot) {
		String languageCode = null;
	    String displayLanguage = null;
	    String languageIsoCode = "";

	    // Derives a label from the language root that contains the path: a root ending in "fr"
	    // gives code "fr" and, if LanguageUtil knows that locale, "French (fr)" under an English
	    // default locale; an unknown code gives " (fr)" with a leading space. Returns "" when
	    // there is no language root, or when isRoot is true and the path is the root itself.
	    // isRoot is unboxed, so a null value throws.
	    String languageRoot = LanguageUtil.getLanguageRoot(path);

	    if (languageRoot != null && (!isRoot || !languageRoot.equals(path))) {
			languageCode = languageRoot.substring(languageRoot.lastIndexOf("/") + 1);
		}

		if (languageCode != null) {
			Locale locale = LanguageUtil.getLocale(languageCode);

			if (locale != null) {
				displayLanguage = locale.getDisplayLanguage();
				languageIsoCode = displayLanguage;
			}

			languageIsoCode = languageIsoCode + " (" + languageCode + ")";
		}

		return languageIsoCode;
	}

	private boolean isMergedPrintTemplate(Node resNode){
		try{
			// True only for metadata dam:merged-type exactly "template"; a missing property or a
			// repository error gives false, with errors written to the servlet log. The handler
			// stores this result under the isMergedPrintAsset name.
			if (resNode.hasProperty("jcr:content/metadata/dam:merged-type")) {
				if(resNode.getProperty("jcr:content/metadata/dam:merged-type").getString().equals("template")){
					return true;
                }
            }

			return false;
		}catch(Exception e){
			log("Exception occurred while checking whether the asset is Merged print Template "+ e.getMessage());
		}

        return false;
	}

	private boolean isMergedPrintAsset(Node resNode){
		  try{
				// A merged print asset is recognised by an existing
				// jcr:content/related/catalog-pages child node; errors are logged and give false.
				return resNode.hasNode("jcr:content/related/catalog-pages");
		  } catch(Exception e){
			  log("Exception occurred while checking whether the asset is Merged print asset "+ e.getMessage());
		  }
		return false;
	}

	private boolean hasIndesignTags(Node resNode){
		try{
			// Looks for an XML rendition named after the node without its extension, e.g. node
			// "flyer.indd" needs renditions/flyer.xml.
			return resNode.hasNode("jcr:content/renditions/"+getResourceName(resNode)+".xml");
		  } catch(Exception e){
			  log("Exception occurred while checking whether the asset has indesign tag's xml exported " + e.getMessage());
		  }
		return false;
	}

	private static String getResourceName(Node node) throws RepositoryException {
        // Strips only the last extension and only when the dot is not the first character: "a.b.c"
        // gives "a.b", while ".hidden" and "noext" stay unchanged.
        String resourceName = node.getName();
        int idx = resourceName.lastIndexOf('.');
        if (idx > 0) {
            resourceName = resourceName.substring(0, idx);
        }
        return resourceName;
    }

	private String getProxyRenditionProperty(Rendition proxy, String propName) {
		// Returns "" when the rendition lacks the property and null only when it has no property
		// map at all; the caller tests with StringUtils.isNotEmpty, which treats both alike.
		ValueMap renditionProperties = proxy.getProperties();
		String proxyValue = null;
		if (renditionProperties != null) {
			proxyValue = (String) renditionProperties.get(propName, StringUtils.EMPTY);
		}
		return proxyValue;
	}

	/**
	 * Maps each supported video format to the path of a rendition of that type. Originals are
	 * skipped when the allowOriginal request attribute is Boolean false; an absent attribute means
	 * allowed. With the dynamic media flag on, a rendition carrying dam:proxyUrl becomes the proxy
	 * entry instead of a format entry. When several renditions share a type, the last one iterated
	 * wins, and formats without a rendition get no key, so an empty map means nothing playable was
	 * found.
	 */
	private Map<String, String> getVideoRenditions(Asset asset, SlingScriptHelper sling){
		String oggPath = null;
		String mp4Path = null;
		String m4vPath = null;
		Map<String, String> videoPropsMap = new HashMap<String, String>();

		SlingHttpServletRequest slingRequest = sling.getRequest();

		boolean isOriginalAllowed= (slingRequest.getAttribute("allowOriginal")!=null) ? (Boolean)slingRequest.getAttribute("allowOriginal") : true;

		 boolean isDynamicMediaEnabled = false;
         String proxyRenditionUrl = null;
         String proxyMimeType = null;
         String proxyThumbnail = null;
         Features feature = sling.getService(Features.class);
         if (feature.getFeature("com.adobe.dam.asset.dynamicmedia.feature.flag") != null
                 && feature.isEnabled("com.adobe.dam.asset.dynamicmedia.feature.flag")) {
             isDynamicMediaEnabled = true;
         }
		Iterator<Rendition> renditions = asset.listRenditions();
		while(renditions.hasNext()) {
			Rendition rendition = renditions.next();
			String mimeType = rendition.getMimeType();
			if(!isOriginalAllowed && "original".equals(rendition.getName())){
				continue;
			}
			
			String proxyUrl = null;
            if (isDynamicMediaEnabled) {
                proxyUrl = getProxyRenditionProperty(rendition, "dam:proxyUrl");
            }
            // The proxy URL is the service URL, then "private/", the registration id and
            // dam:proxyUrl, with the thumbnail set to /is/image plus the asset path; continue
            // keeps this rendition out of the mime type checks below.
            if (StringUtils.isNotEmpty(proxyUrl)) {
                String serviceUrl = DynamicMediaServicesConfigUtil.getServiceUrl(slingRequest
                        .getResourceResolver());
                proxyRenditionUrl = serviceUrl + "private/"
                        + DynamicMediaServicesConfigUtil.getRegistrationId(slingRequest
                                .getResourceResolver()) + proxyUrl;
                proxyMimeType = rendition.getMimeType();
                proxyThumbnail = "/is/image" + asset.getPath();
                continue;
            } else if (mimeType != null) {
				//video renditions
				if(mimeType.equals("video/ogg")){
					oggPath = rendition.getPath();
				}
				// The three checks are independent; the m4v check is a suffix match, so any mime
				// type ending in m4v counts, and mimeType is known non-null here because of the
				// enclosing branch.
				if(mimeType.equals("video/mp4")){
					mp4Path = rendition.getPath();
				}
				if(rendition.getMimeType().endsWith("m4v")){
					m4vPath = rendition.getPath();
				}
			}
		}

		if(oggPath!=null) {
			videoPropsMap.put(RENDITION_TYPE_OGG, oggPath);
		}

		if(mp4Path!=null) {
			videoPropsMap.put(RENDITION_TYPE_MP4, mp4Path);
		}

		if(m4vPath!=null) {
			videoPropsMap.put(RENDITION_TYPE_M4V, m4vPath);
		}
		
		 if (proxyRenditionUrl != null) {
             videoPropsMap.put(RENDITION_TYPE_PROXY, proxyRenditionUrl);
             videoPropsMap.put(RENDITION_TYPE_PROXY_THUMB, proxyThumbnail);
             videoPropsMap.put(RENDITION_TYPE_PROXY_MIMETYPE, proxyMimeType);
         }

		return videoPropsMap;
	}

	/**
	 * Video counts as playable when the mime type contains "video" or is the flash type, and
	 * either a format or proxy rendition exists or originals are allowed and the type is one of
	 * those listed. Example: "video/quicktime" with no renditions is supported while originals are
	 * allowed, and not when allowOriginal is false. A null asset or null mime type gives false.
	 */
	private boolean isSupportedVideo(Asset asset, SlingScriptHelper sling){
		if(asset!=null) {
			SlingHttpServletRequest slingRequest = sling.getRequest();
			boolean isOriginalAllowed= (slingRequest.getAttribute("allowOriginal")!=null) ? (Boolean)slingRequest.getAttribute("allowOriginal") : true;
			String mimeType = asset.getMimeType();
			if(mimeType==null) {
				return false;
			}

			return ((mimeType.contains("video") || mimeType.equals("application/x-shockwave-flash")) &&
					 (!getVideoRenditions(asset, sling).isEmpty() ||
					   (isOriginalAllowed &&
							     (mimeType.equals("video/mp4") ||
							      mimeType.equals("video/ogg") ||
							      mimeType.equals("video/quicktime")||
							      mimeType.equals("video/webm")||
							      mimeType.equals("video/x-ms-wmv")||
							      mimeType.equals("application/x-shockwave-flash")
					   )
					  )
					 )
				   );
		}

		return false;
	}

	/**
	 * Audio counterpart of getVideoRenditions, without proxy handling; the last matching rendition
	 * per type wins. It calls getMimeType on every rendition without a null check, so a rendition
	 * without a mime type throws NullPointerException here.
	 */
	private Map<String, String> getAudioRenditions(Asset asset, SlingScriptHelper sling){
		String oggPath = null;
		String mpegPath = null;
		String wavPath = null;

		Map<String, String> audioPropsMap = new HashMap<String, String>();
		SlingHttpServletRequest slingRequest = sling.getRequest();

		boolean isOriginalAllowed= (slingRequest.getAttribute("allowOriginal")!=null) ? (Boolean)slingRequest.getAttribute("allowOriginal") : true;

		Iterator<Rendition> renditions = asset.listRenditions();
		while(renditions.hasNext()) {
			Rendition rendition = renditions.next();
			if(!isOriginalAllowed && "original".equals(rendition.getName())){
				continue;
			}

			//audio renditions
			if(rendition.getMimeType().equals("audio/ogg")){
				oggPath = rendition.getPath();
			}
			if(rendition.getMimeType().equals("audio/mpeg")){
				mpegPath = rendition.getPath();
			}
			if(rendition.getMimeType().equals("audio/x-wav") || rendition.getMimeType().equals("audio/wav")){
				wavPath= rendition.getPath();
			}
		}

		if(oggPath!=null) {
			audioPropsMap.put(RENDITION_TYPE_OGG, oggPath);
		}

		if(mpegPath!=null) {
			audioPropsMap.put(RENDITION_TYPE_MPEG, mpegPath);
		}

		if(wavPath!=null) {
			audioPropsMap.put(RENDITION_TYPE_WAV, wavPath);
		}

		return audioPropsMap;
	}

	/**
	 * Audio counts as playable when the mime type contains "audio" and either an ogg, mpeg or wav
	 * rendition exists or originals are allowed and the type is mpeg, ogg or x-wav; "audio/wav"
	 * counts only through a rendition.
	 */
	private boolean isSupportedAudio(Asset asset, SlingScriptHelper sling){
		if(asset!=null) {
			SlingHttpServletRequest slingRequest = sling.getRequest();
			boolean isOriginalAllowed= (slingRequest.getAttribute("allowOriginal")!=null) ? (Boolean)slingRequest.getAttribute("allowOriginal") : true;
			String mimeType = asset.getMimeType();
			if(mimeType==null) {
				return false;
			}
			return ((mimeType.contains("audio")) &&
					   (!getAudioRenditions(asset,sling).isEmpty() ||
					   (isOriginalAllowed &&
							     (mimeType.equals("audio/mpeg") ||
							      mimeType.equals("audio/ogg") ||
							      mimeType.equals("audio/x-wav")
					   )
					  )
					 )
				   );
		}

		return false;
	}

	private boolean isOriginalAllowed(HttpServletRequest request){
		// An absent attribute means true; a present attribute that is not a Boolean throws
		// ClassCastException.
		boolean isOriginalAllowed= (request.getAttribute("allowOriginal")!=null) ? (Boolean)request.getAttribute("allowOriginal") : true;
		return isOriginalAllowed;
	}

	private String getResourceTitle(Resource resource, String encoding){
		// The title comes solely from DamUtil.getTitle and is returned as is, without encoding.
		String resourceTitle = DamUtil.getTitle(resource);
        return resourceTitle;
	}

	/**
	 * Positions of 0 or below yield "", which is why callers add one to a 0-based queue position
	 * first. "Activate" selects the publication message and any other action, including "", the
	 * un-publication one. Example: position 3 with "Deactivate" gives "Un-publication Pending. #3
	 * in the queue." in the untranslated text.
	 */
	private String getStatus(int position, String action, I18n i18n) {
		String queued = "";
		if (position > 0) {
			if ("Activate".equals(action)) {
				queued = i18n.get("Publication Pending. #{0} in the queue.",
						"0 is the position in the queue",
						new Object[] { Integer.valueOf(position) });
			}
			else {
				queued = i18n.get("Un-publication Pending. #{0} in the queue.",
						"0 is the position in the queue",
						new Object[] { Integer.valueOf(position) });
			}
		}
		return queued;
	}

	private String getPublicationPendingStatus(ReplicationStatus status, I18n i18n) {
		if (status == null) {
			return "";
		}

		String action = "";
		int queuePosition = -1;
		// Keeps the entry with the highest queue position, ties keeping the first seen. Example:
		// pending entries at 0 and 2 give position 2, then 3 after the increment, shown as "#3".
		// No pending entries leave -1, which becomes 0 and yields "".
		for (Iterator<?> it = status.getPending().iterator(); it.hasNext();) {
			Object entry = it.next();
			if (((ReplicationQueue.Entry) entry).getQueuePosition() > queuePosition) {
				queuePosition = ((ReplicationQueue.Entry) entry).getQueuePosition();
				action = ((ReplicationQueue.Entry) entry).getAction().getType().getName();
			}
		}

		queuePosition++;
		return getStatus(queuePosition, action, i18n);
	}

	private String getPublicationPendingStatus(
			HttpServletRequest request, Resource resource, I18n i18n) {
		String action = "";
		int queuePosition = -1;
		String path = resource.getPath();
		// Reads the per-request map that the handler builds once with DamUtil.buildEntryDepthMap,
		// keyed by resource path with pairs of action and 0-based position; a path missing from it
		// gives "".
		Map<String, Pair<String, Integer>> entryMap = (Map<String, Pair<String, Integer>>) request
				.getAttribute("buildEntryMap");
		if (entryMap != null && entryMap.containsKey(path)) {
			Pair<String, Integer> statusPair = entryMap.get(path);
			action = (String) statusPair.getKey();
			queuePosition = ((Integer) statusPair.getValue()).intValue();
		}
		queuePosition++;
		return getStatus(queuePosition, action, i18n);
	}

	private String getOnOffTimeStatus(ValueMap props, I18n i18n, Locale locale) {
		if (props == null) {
			return "";
		}

		// Lists on and off times on separate lines; with only offTime set the result starts with
		// "Off Time: " and has no leading newline. A null map gives "".
		Calendar onTime = props.get("onTime", Calendar.class);
		Calendar offTime = props.get("offTime", Calendar.class);
		String status = "";

		if (onTime != null) {
			status = status + i18n.get("On Time") + ": ";
			status = status + formatTime(locale, Long.valueOf(onTime.getTimeInMillis()));
		}
		if (offTime != null) {
			status = status + (status.length() > 0 ? "\n" : "");
			status = status + i18n.get("Off Time") + ": ";
			status = status + formatTime(locale, Long.valueOf(offTime.getTimeInMillis()));
		}
		return status;
	}

	/**
	 * Formats a date/time in a readable format.
	 */
	private String formatTime(Locale locale, Long time) {
		// Uses the MEDIUM localized style of the given locale, with the server's default time
		// zone.
		DateTimeFormatter formatter = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM).withLocale(locale);
		ZonedDateTime dt = ZonedDateTime.ofInstant(new Date(time.longValue()).toInstant(),ZoneId.systemDefault());
		return dt.format(formatter);
	}

	/**
	 * Value holder filled by getPublicationStatus and getOtherPublicationStatus; action is
	 * "PUBLISH", "UNPUBLISH" or stays null when nothing could be determined.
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

		public String getIcon() {
			String icon = null;

			// action must be set before this is called; a status whose action is still null throws
			// NullPointerException, and an action other than the two known values yields a null
			// icon.
			if (action.equalsIgnoreCase("PUBLISH")) {
				icon = "globe";
			} else if (action.equalsIgnoreCase("UNPUBLISH")) {
				icon = "globeStrike";
			}

			return icon;
		}

		public String getBriefStatus() {
			String status = "";

			// Pending takes precedence over later because it is checked last and overwrites; with
			// neither flag the result is "".
			if (isLater()) {
				status = "Later";
			}

			if (isPending()) {
				status = "Pending";
			}

			return status;
		}

		public String getDetailedStatus() {
			String status = "";

			// Same precedence as getBriefStatus, returning the stored detail text, which is null
			// when a flag was set without text.
			if (isLater()) {
				status = laterStatus;
			}

			if (isPending()) {
				status = pendingStatus;
			}

			return status;
		}

	}

	/**
	 * With the per-request entry map it reads the cached action and does not fall back to the
	 * replication status even when the path is missing; without the map it scans the pending
	 * entries and keeps the action of the highest queue position. Returns "" when nothing is
	 * pending.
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

	/**
	 * Decides the status from live data in three tiers: a pending replication queue entry, then
	 * scheduled activation or deactivation workflows, then the last replication properties on
	 * jcr:content. Only the third tier records a last replication date, and it leaves action null
	 * when cq:lastReplicationAction is neither "Activate" nor "Deactivate".
	 */
	private PublicationStatus getOtherPublicationStatus(
			HttpServletRequest request, Resource resource, I18n i18n) {
		PublicationStatus result = new PublicationStatus();

		final String pending;
		// Uses the per-request entry map when the handler has built it, and otherwise asks the
		// resource's ReplicationStatus directly.
		if (request.getAttribute("buildEntryMap") != null) {
			pending = getPublicationPendingStatus(request, resource, i18n);
		} else {
			pending = getPublicationPendingStatus(resource.adaptTo(ReplicationStatus.class), i18n);
		}
		if (pending.length() > 0) {
			result.setPending(true);
			result.setPendingStatus(pending);
			// The action comes from the pending queue entry: Activate means PUBLISH, any other UNPUBLISH.
			if ("Activate".equals(getPendingAction(request, resource))) {
				result.setAction("PUBLISH");
			} else {
				result.setAction("UNPUBLISH");
			}
		} else {
			List<Workflow> scheduledWorkflows = getScheduledWorkflows((WorkflowStatus) resource
					.adaptTo(WorkflowStatus.class));
			if (!scheduledWorkflows.isEmpty()) {
				result.setLater(true);
				result.setLaterStatus(getScheduledStatus(scheduledWorkflows, i18n,
						resource, request));
				// getScheduledWorkflows sorts by start time ascending, so the last element is the
				// most recently started workflow and decides the action.
				if (isScheduledActivationWorkflow((Workflow) scheduledWorkflows
						.get(scheduledWorkflows.size() - 1))) {
					result.setAction("PUBLISH");
				} else {
					result.setAction("UNPUBLISH");
				}
			}
		}

		if (!result.isPending() && !result.isLater()) {
			Resource contentRes = resource.getChild("jcr:content");
			if (contentRes != null) {
				ValueMap props = (ValueMap) contentRes.getValueMap();

				Calendar lastReplicated = props.get(
						"cq:lastReplicated",
						Calendar.class);
				if (lastReplicated != null) {
					result.setLastReplicationDate(lastReplicated.getTime());
				}
				String lastAction = props.get(
						"cq:lastReplicationAction",
						String.class);
				if ("Deactivate".equals(lastAction)) {
					result.setAction("UNPUBLISH");
				} else if ("Activate".equals(lastAction)) {
					result.setAction("PUBLISH");
				}
			}
		}
		return result;
	}

	/**
	 * Prefers the portal replication properties on jcr:content and falls back to
	 * getOtherPublicationStatus when the action property is absent, when jcr:content is missing,
	 * when the action is an errored one, or when the portal values are outdated. Example:
	 * "ActivateQueued" with no portal date gives pending "Publication Pending." and PUBLISH;
	 * "Activate" gives PUBLISH with the portal date as last replication date.
	 */
	private PublicationStatus getPublicationStatus(
			HttpServletRequest request, Resource resource, I18n i18n) {
		PublicationStatus result = new PublicationStatus();

		Resource contentRes = resource.getChild("jcr:content");
		if (contentRes != null) {
			ValueMap props = (ValueMap) contentRes
					.adaptTo(ValueMap.class);
			if (!props.containsKey("dam:portalReplicationAction")) {
				return getOtherPublicationStatus(request, resource, i18n);
			}
			// Portal values count only when no portal date is recorded, or when cq:lastReplicated
			// exists and the portal date is the same or later; a portal date with no
			// cq:lastReplicated falls back.
			if ((!props.containsKey("dam:portalReplicationDate"))
					|| ((props.get("cq:lastReplicated", Calendar.class) != null) && ((
							props.get("dam:portalReplicationDate",
									Calendar.class)).compareTo(props
									.get("cq:lastReplicated",
											Calendar.class)) >= 0))) {
				String action = props.get(
						"dam:portalReplicationAction", String.class);
				Calendar dateTime = props.get("dam:portalReplicationDate",
						Calendar.class);
				if ("ActivateQueued".equals(action)) {
					result.setPending(true);
					result.setPendingStatus(i18n.get("Publication Pending."));
					result.setAction("PUBLISH");
				}
				if ("DeactivateQueued".equals(action)) {
					result.setPending(true);
					result.setPendingStatus(i18n.get("Un-publication Pending."));
					result.setAction("UNPUBLISH");
				}
				if ("Activate".equals(action)) {
					result.setAction("PUBLISH");
					if (dateTime != null) {
						result.setLastReplicationDate(dateTime.getTime());
					}
				}
				if ("Deactivate".equals(action)) {
					result.setAction("UNPUBLISH");
					if (dateTime != null) {
						result.setLastReplicationDate(dateTime.getTime());
					}
				}
				// Errored actions defer to live data; an action matching none of the checks above
				// returns the still-empty result instead of falling back.
				if (("ActivateErrored".equals(action))
						|| ("DeactivateErrored".equals(action))) {
					return getOtherPublicationStatus(request, resource, i18n);
				}
			} else {
				return getOtherPublicationStatus(request, resource, i18n);
			}
		} else {
			return getOtherPublicationStatus(request, resource, i18n);
		}
		return result;
	}

	private PublicationStatus getPublicationStatus(HttpServletRequest request, I18n i18n){
		// Resolves the status for the request's own resource; the request must be a Sling request
		// for the cast to succeed.
		return getPublicationStatus(request, ((SlingHttpServletRequest)request).getResource(), i18n);
	}

	/**
	 * Builds one text block per scheduled workflow, separated by a blank line: a pending line, for
	 * activations an optional version line, then "Scheduled: <time> (<initiator>)". The version
	 * comes from the workflow's "versions" JSON keyed by the resource path; a missing key makes
	 * JSONObject.get throw, which is caught and only drops that line. A missing absoluteTime
	 * leaves the time empty.
	 */
	private String getScheduledStatus(List<Workflow> workflows, I18n i18n,
			Resource resource, HttpServletRequest request) {
		SlingHttpServletRequest slingRequest = (SlingHttpServletRequest) request;
		String path = resource.getPath();
		StringBuilder result = new StringBuilder();

		int count = 0;
		for (Workflow workflow : workflows) {
			if (count > 0) {
				result.append("\n\n");
			}
			if (isScheduledActivationWorkflow(workflow)) {
				result.append(i18n.get("Publication Pending")).append("\n");
				try {
					String jsonString = (String) workflow.getWorkflowData()
							.getMetaDataMap().get("versions", String.class);
					String version;
					if (jsonString != null) {
						version = new JSONObject(jsonString).get(path).toString();
						if (StringUtils.isNotEmpty(version)) {
							result.append(i18n.get("Version"))
							.append(": ").append(version).append("\n");
						}
					}
				} catch (JSONException e) {
					//ignore
				}
			} else {
				result.append(i18n.get("Un-publication Pending"))
				.append("\n");
			}
			result.append(i18n.get("Scheduled")).append(": ");
			Long time = workflow.getWorkflowData().getMetaDataMap()
					.get("absoluteTime", Long.class);
			if (time != null) {
				result.append(formatTime(
						slingRequest.getLocale(),
						time));
			}
			result.append(" (")
			.append(AuthorizableUtil.getFormattedName(
					slingRequest.getResourceResolver(), workflow.getInitiator()))
					.append(")");
			count++;
		}

		return result.toString();
	}

	/**
	 * Reads workflows with getWorkflows(false), keeps only scheduled activation or deactivation
	 * ones and sorts them by start time ascending; a null status gives an empty list.
	 */
	private List<Workflow> getScheduledWorkflows(WorkflowStatus status) {
		List<Workflow> result = new LinkedList<Workflow>();

		if (status != null) {
			for (Workflow workflow : status.getWorkflows(false)) {
				if ((isScheduledActivationWorkflow(workflow))
						|| (isScheduledDeactivationWorkflow(workflow))) {
					result.add(workflow);
				}
			}
		}

		Collections.sort(result, new Comparator<Workflow>() {

			public int compare(Workflow o1, Workflow o2) {
				return o1.getTimeStarted().compareTo(o2.getTimeStarted());
			}

		});
		return result;
	}

	/**
	 * Matches three model ids, one under /etc and two under /var including tree activation; a null
	 * workflow is false.
	 */
	private boolean isScheduledActivationWorkflow(Workflow workflow) {
		if ((workflow != null)
				&& ((workflow
						.getWorkflowModel()
						.getId()
						.equals("/etc/workflow/models/scheduled_activation/jcr:content/model"))
						|| (workflow
								.getWorkflowModel()
								.getId()
								.equals("/var/workflow/models/scheduled_activation")) || (workflow
										.getWorkflowModel()
										.getId()
										.equals("/var/workflow/models/scheduled_tree_activation"))))
		{
			return true;
		}
		return false;
	}

	/**
	 * Deactivation counterpart, matching two model ids; there is no tree variant here.
	 */
	private boolean isScheduledDeactivationWorkflow(Workflow workflow) {
		if ((workflow != null)
				&& ((workflow
						.getWorkflowModel()
						.getId()
						.equals("/etc/workflow/models/scheduled_deactivation/jcr:content/model")) || (workflow
								.getWorkflowModel()
								.getId()
								.equals("/var/workflow/models/scheduled_deactivation"))))
		{
			return true;
		}
		return false;
	}
	/**
	 * Builds the card view settings JSON. The view type comes from the user's dam.viewsettings
	 * preference and is forced to "large" when the request carries showInsight or no preference
	 * exists; its configuration supplies card width, insight flag, date format and property list.
	 * With no configuration, fixed defaults are used: name "large", width 242, insight off, empty
	 * date format and all ten card properties. A JSONException is swallowed, returning whatever
	 * keys were already put.
	 */
	@SuppressWarnings("unchecked")
	private JSONObject getViewSettings(SlingScriptHelper sling){
		Authorizable authorizable = sling.getRequest().getResourceResolver().adaptTo(Authorizable.class);
		UserPropertiesManager upmgr = sling.getRequest().getResourceResolver().adaptTo(UserPropertiesManager.class);
		Resource preference = null;
		String viewType = null;
		JSONObject viewSettings =  null;
		UserProperties up;
		try {
			up = upmgr.getUserProperties(authorizable.getID(), StringUtils.EMPTY);
			if(up != null){
				preference = up.getResource("preferences");
			}
		} catch (RepositoryException e) {
			//Ignore
		}
		if (preference != null) {
			viewType = (String) preference.getValueMap().get(VIEW_SETTINGS_PREFERENCE_NAME);
		}

		if ((sling.getRequest().getAttribute("showInsight") != null)
				|| (viewType == null)) {
			viewType = "large";
		}

		ValueMap properties = getViewConfigValueMap(viewType, sling);

        try {
            if (properties == null) {
                viewSettings = new JSONObject();
                viewSettings.put(VIEW_SETTINGS_PN_NAME, "large");
                viewSettings.put(VIEW_SETTINGS_PN_CARD_WIDTH, 242L);
                viewSettings.put(VIEW_SETTINGS_PN_INSIGHT, false);
                viewSettings.put(VIEW_SETTINGS_PN_DATE_FORMAT, StringUtils.EMPTY);
                String[] tmpArr = new String[] { "asset.assetLastModification", "asset.isMergedPrintAsset", "asset.checkedOutBy",
                        "asset.publishedDate", "asset.status", "asset.isAssetExpired", "asset.size", "asset.commentsCount",
                        "asset.resolution", "asset.averageRating" };
                viewSettings.put(VIEW_SETTINGS_PN_PROPS, new JSONArray(tmpArr));
            } else {
                viewSettings = new JSONObject();
                viewSettings.put(VIEW_SETTINGS_PN_NAME, viewType);
                viewSettings.put(VIEW_SETTINGS_PN_CARD_WIDTH, properties.get(VIEW_SETTINGS_PN_CARD_WIDTH));
                viewSettings.put(VIEW_SETTINGS_PN_INSIGHT, properties.get(VIEW_SETTINGS_PN_INSIGHT));
                viewSettings.put(VIEW_SETTINGS_PN_DATE_FORMAT, properties.get(VIEW_SETTINGS_PN_DATE_FORMAT, StringUtils.EMPTY));
                String tmpArr[] = properties.get(VIEW_SETTINGS_PN_PROPS, String[].class);
                viewSettings.put(VIEW_SETTINGS_PN_PROPS, new JSONArray(tmpArr));
            }
        } catch (JSONException e) {
        }
        return viewSettings;
    }
	private Resource getViewConfigResource(String viewType, SlingScriptHelper sling) {
        Resource resource = null;
        // Resolves the configuration relative to the tenant's assets root; returns null when the
        // configuration service is unavailable.
        ConfigurationResourceResolver configResourceResolver = (ConfigurationResourceResolver) sling
                .getService(ConfigurationResourceResolver.class);
        if (configResourceResolver != null) {
        	ResourceResolver resourceResolver = sling.getRequest().getResourceResolver();
        	Resource tenantRoot = resourceResolver.getResource(DamUtil.getTenantAssetsRoot(resourceResolver));
        	String viewSettingsPath = VIEW_SETTINGS_CONFIG_PATH + "/" + viewType;
            resource = configResourceResolver.getResource(tenantRoot, VIEW_SETTINGS_CONFIG_BUCKET, viewSettingsPath);
        }
        return resource;
    }

    private ValueMap getViewConfigValueMap(String viewType, SlingScriptHelper sling) {
        ValueMap properties = null;
        Resource config = getViewConfigResource(viewType, sling);
        if (config != null) {
            properties = config.getValueMap();
        }
        return properties;
    }


	private List<String> getViewSettingProperties(JSONArray viewProperties) {
		// A JSONException stops the loop but keeps the entries read so far; null input gives an
		// empty list.
		List<String> properties = new ArrayList<String>();
		if (viewProperties != null) {
			try {
				for (int i = 0; i < viewProperties.length(); i++) {
					properties.add(viewProperties.getString(i));
				}
			} catch (JSONException e) {
			}
		}
		return properties;
	}

	private boolean isContentFragment(Resource resource) {
        // Both conditions are needed: the contentFragment flag on jcr:content and the fragment
        // editor resource being resolvable by the current resolver; when the editor path does not
        // resolve, fragments are handled as ordinary assets.
        Resource res = resource.getChild("jcr:content");
        boolean isContentFragment = false;
        if(res != null){
        	ValueMap properties = res.adaptTo(ValueMap.class);
        	isContentFragment = properties.get("contentFragment", false);
        }
        
        if(!isContentFragment){
        	return false;
        }
        else if(resource.getResourceResolver().getResource("/libs/dam/cfm/admin/content/fragment-editor") != null){
        	return true;
        } else {
        	return false;
        }
	}

	private boolean isLiveCopy(Resource resource){
		LiveRelationshipManager liveRelationShipManager =  resource.getResourceResolver().adaptTo(LiveRelationshipManager.class);
	    return liveRelationShipManager.hasLiveRelationship(resource);
	}
	/**
	 * Same value as the literal default view name used in getViewSettings.
	 */
	final String DEFAULT_VIEW_SETTING_NAME = "large";
	/**
	 * The overload chain fills missing flags with defaults. The 8-, 9- and 10-argument forms pass
	 * canEdit false, the 12-argument form passes canEdit true, and every shorter form passes false
	 * for the stock, licensed, canViewInCreativeCloud, launch and live copy flags.
	 */
	private List<String> getAssetActionRels(boolean isModifyAccessControl,
			boolean isWriteMode, boolean canRead, boolean isWriteAllowed,
			boolean isReadAllowed, boolean isReadMode, boolean assetExpired,
			boolean subAssetExpired) {
		// Defaults: not a content fragment, not an archive, not processing, downloadable and not
		// editable.
		return getAssetActionRels(isModifyAccessControl, isWriteMode,
				canRead, isWriteAllowed, isReadAllowed, isReadMode, assetExpired,
				subAssetExpired, false, false, false, true, false);
	}
	
	private List<String> getAssetActionRels(boolean isModifyAccessControl,
			boolean isWriteMode, boolean canRead, boolean isWriteAllowed,
			boolean isReadAllowed, boolean isReadMode, boolean assetExpired,
			boolean subAssetExpired, boolean isContentFragment) {
		return getAssetActionRels(isModifyAccessControl, isWriteMode,
				canRead, isWriteAllowed, isReadAllowed, isReadMode, assetExpired,
				subAssetExpired, isContentFragment, false, false, true, false);
	}

	private List<String> getAssetActionRels(boolean isModifyAccessControl,
			boolean isWriteMode, boolean canRead, boolean isWriteAllowed,
			boolean isReadAllowed, boolean isReadMode, boolean assetExpired,
			boolean subAssetExpired, boolean isContentFragment, boolean isArchive) {
		return getAssetActionRels(isModifyAccessControl, isWriteMode,
				canRead, isWriteAllowed, isReadAllowed, isReadMode, assetExpired,
				subAssetExpired, isContentFragment, isArchive, false, true, false);
	}

	private List<String> getAssetActionRels(boolean isModifyAccessControl,
			boolean isWriteMode, boolean canRead, boolean isWriteAllowed,
			boolean isReadAllowed, boolean isReadMode, boolean assetExpired,
			boolean subAssetExpired, boolean isContentFragment, boolean isArchive, boolean isProcessing, boolean canDownload) {
		// Unlike the shorter forms, this one passes canEdit true.
		return getAssetActionRels(isModifyAccessControl, isWriteMode,
				canRead, isWriteAllowed, isReadAllowed, isReadMode, assetExpired,
				subAssetExpired, isContentFragment, isArchive, isProcessing, canDownload, true);
	}

	private List<String> getAssetActionRels(boolean isModifyAccessControl,
			boolean isWriteMode, boolean canRead, boolean isWriteAllowed,
			boolean isReadAllowed, boolean isReadMode, boolean assetExpired,
			boolean subAssetExpired, boolean isContentFragment, boolean isArchive,
			boolean isProcessing, boolean canDownload, boolean canEdit) {
		return getAssetActionRels(isModifyAccessControl, isWriteMode,
				canRead, isWriteAllowed, isReadAllowed, isReadMode, assetExpired,
				subAssetExpired, isContentFragment, isArchive, isProcessing, canDownload, canEdit, false, false, false);
	}

	private List<String> getAssetActionRels(boolean isModifyAccessControl,
			boolean isWriteMode, boolean canRead, boolean isWriteAllowed,
			boolean isReadAllowed, boolean isReadMode, boolean assetExpired,
			boolean subAssetExpired, boolean isContentFragment, boolean isArchive,
			boolean isProcessing, boolean canDownload, boolean canEdit, boolean isStockAsset, boolean isStockAssetLicensed, boolean canViewInCreativeCloud) {
		return getAssetActionRels(isModifyAccessControl, isWriteMode,
				canRead, isWriteAllowed, isReadAllowed, isReadMode, assetExpired,
				subAssetExpired, isContentFragment, isArchive, isProcessing, canDownload, canEdit, isStockAsset, isStockAssetLicensed, canViewInCreativeCloud, false);
	}

	private List<String> getAssetActionRels(boolean isModifyAccessControl,
			boolean isWriteMode, boolean canRead, boolean isWriteAllowed,
			boolean isReadAllowed, boolean isReadMode, boolean assetExpired,
			boolean subAssetExpired, boolean isContentFragment, boolean isArchive,
			boolean isProcessing, boolean canDownload, boolean canEdit, boolean isStockAsset, boolean isStockAssetLicensed, boolean canViewInCreativeCloud, boolean canCreateLaunch) {
		return getAssetActionRels(isModifyAccessControl, isWriteMode,
				canRead, isWriteAllowed, isReadAllowed, isReadMode, assetExpired,
				subAssetExpired, isContentFragment, isArchive, isProcessing, canDownload, canEdit,
				isStockAsset, isStockAssetLicensed, canViewInCreativeCloud,
				canCreateLaunch, false);
	}

	/**
	 * Builds the asset action relation list from independent flag groups in a fixed order. Access
	 * control rights add properties, collection and desktop actions; write mode adds open,
	 * versioning and relation actions; editing needs write access or a content fragment, together
	 * with read mode or an unexpired asset. Example: a content fragment with canEdit true and
	 * every other flag false gives createworkflow, edit-fragment and dam-assetedit-action-select,
	 * with no download because canDownload is false.
	 */
	private List<String> getAssetActionRels(boolean isModifyAccessControl,
			boolean isWriteMode, boolean canRead, boolean isWriteAllowed,
			boolean isReadAllowed, boolean isReadMode, boolean assetExpired, boolean subAssetExpired, boolean isContentFragment, 
			boolean isArchive, boolean isProcessing, boolean canDownload, boolean canEdit, boolean isStockAsset, boolean isStockAssetLicensed,
			boolean canViewInCreativeCloud, boolean canCreateLaunch, boolean canCreateLiveCopy) {

		List<String> relList = new ArrayList<String>();
		relList.add("cq-damadmin-admin-actions-createworkflow");
		if(isContentFragment && canEdit){
			relList.add("aem-assets-admin-actions-edit-fragment-activator");
			if(canCreateLaunch){
				relList.add("cq-damadmin-admin-actions-createlaunch");
			}
		}
		if (isModifyAccessControl) {
			if (!isContentFragment) {
				relList.add("foundation-damadmin-properties-activator");
			}
			else {
				relList.add("foundation-damadmin-fragmentprops-activator");
			}
			relList.add("cq-damadmin-admin-actions-add-to-collection-activator");
			relList.add("cq-damadmin-admin-actions-desktop-activator");
			relList.add("cq-damadmin-admin-actions-opendesktop");
			relList.add("cq-damadmin-admin-actions-editdesktop");
			relList.add("cq-damadmin-admin-actions-revealdesktop");
			relList.add("aem-assets-admin-actions-moderatetags-activator");
		}

		// A write-mode item with canRead also gets open-activator twice, once here and once in the
		// read block below.
		if (isWriteMode) {
			relList.add("cq-damadmin-admin-actions-open-activator");
			relList.add("aem-assets-admin-actions-shoppableedit-activator");
			relList.add("cq-damadmin-admin-actions-createversion");
			relList.add("dam-asset-reprocessassets-action-activator");
			if (!isContentFragment) {
				relList.add("cq-damadmin-admin-actions-createlivecopy");
				relList.add("cq-siteadmin-admin-actions-relate-activator");
				relList.add("cq-siteadmin-admin-actions-unrelate-activator");
			}
			else {
				// For content fragments, live copy and launch creation depend on their own flags,
				// whereas other assets always get live copy and relate actions in write mode.
				if(canCreateLiveCopy){
					relList.add("cq-damadmin-admin-actions-createlivecopy");
				}
				if(canCreateLaunch){
					relList.add("cq-damadmin-admin-actions-createlaunch");
				}
			}
		}

		if (canRead) {
			relList.add("cq-damadmin-admin-actions-open-activator");
			relList.add("icon-note");
		}

		// Editable content fragments already carry edit-fragment, so the generic edit relation is
		// withheld for them.
		if (((isWriteAllowed) || (isContentFragment)) && ((isReadMode) || (!assetExpired))) {
			if (!isContentFragment || !canEdit) {
				relList.add("aem-assets-admin-actions-edit-activator");
			}
			relList.add("dam-assetedit-action-select");
		}

		if (isReadAllowed) {
			relList.add("aem-assets-admin-actions-annotate-activator");
			relList.add("cq-project-admin-actions-annotate-activator");
		}

		// Download needs canDownload and either read mode or no expiry on the asset and its
		// sub-assets; fragments get their own download relation.
		if (((isReadMode) || (!assetExpired && !subAssetExpired)) && canDownload) {
			if(!isContentFragment){
				relList.add("cq-damadmin-admin-actions-download-activator");
			} else {
				relList.add("cq-damadmin-admin-actions-downloadcf-activator");
			}
		}

		if (isArchive) {
			relList.add("cq-damadmin-admin-actions-extract-activator");
		}

		if(isWriteMode && isProcessing) {
			relList.add("cq-damadmin-admin-actions-createsnippet-activator");
		}

		// Stock actions need both flags; the license relation offers a first license or a renewed
		// one depending on isStockAssetLicensed.
		if (canViewInCreativeCloud && isStockAsset) {
			relList.add("cq-damadmin-admin-actions-stock-viewsimilar-activator");
			relList.add("cq-damadmin-admin-actions-stock-viewexternal-activator");
			if (!isStockAssetLicensed) {
				relList.add("cq-damadmin-admin-actions-stock-license-activator");
			}
			else {
				relList.add("cq-damadmin-admin-actions-stock-licenseagain-activator");
			}
		}
		return relList;
	}

	private boolean isArchive(Resource resource){
		// Only an exact dc:format of "application/zip" counts as an archive.
		ValueMap properties = ResourceUtil.getValueMap(resource);
		String format = properties.get("dc:format", "");
		return format.equals("application/zip");
	}

	private boolean isEditablePrintAsset(Node resNode){
        try{
        	// isIdsTemplateAsset catches its own exceptions, so this wrapper returns its result
        	// directly.
        	return isIdsTemplateAsset(resNode);
        } catch(Exception e){
            log("Exception occurred while checking whether the asset is editable print asset "+ e.getMessage());
        }
        return false;
    }

	private boolean isIdsTemplateAsset(Node resNode){
        try{
        	// True when metadata has dam:templateType with any value except "catalog"; a missing
        	// metadata node throws inside and yields false after logging.
        	Node metaDataNode = resNode.getNode("jcr:content/metadata");

        	if( metaDataNode.hasProperty("dam:templateType") && !"catalog".equals(metaDataNode.getProperty("dam:templateType").getString()) ){
        		return true;
                }

        	return false;
        }
        catch(Exception e){
            log("Exception occurred while getting indesign template asset type" + e.getMessage());
        }

        return false;
    }

	private boolean isRemoteAsset(Asset asset, String sPathToRemoteAssetsDir) {
		Resource res = asset.adaptTo(Resource.class);
			// A plain prefix test, so a directory "/a/b" also matches "/a/bc/x"; the asset must
			// adapt to a Resource.
			if (res.getPath().startsWith(sPathToRemoteAssetsDir)) {
				return true;
			}
		return false;
	}

	private String getTemplateType(Asset asset){
		// Any failure, such as a missing metadata node or dam:templateType property, returns
		// "INDESIGN"; the handler uppercases whatever comes back.
		try{
			Node contentNode = asset.adaptTo(Node.class).getNode("jcr:content/metadata");
			String type = contentNode.getProperty("dam:templateType").getString();
			return type;
        }
        catch(Exception e){
            log("Exception occurred while checking whether the asset indesign template asset " + e.getMessage());
        }
        return "INDESIGN";
	}

	boolean isCatalogPage(Resource resource) {

		// True only when jcr:content has idsprint-master set to boolean true; errors and a missing
		// content child give false.
		Resource contentRes = resource.getChild("jcr:content");
		if (contentRes != null) {
			Node node = contentRes.adaptTo(Node.class);
			try {
				if (node != null
						&& node.hasProperty("idsprint-master")
						&& node.getProperty("idsprint-master")
								.getBoolean()) {
					return true;
				} else {
					return false;
				}
			} catch (Exception e) {
				return false;
			}
		}
		return false;
	}
	
	  private boolean contains(String[] canCompareMimeTypes, String mimeType) {
	        // Case-insensitive match; a null mimeType matches nothing, while a null array throws.
	        for (String memtype : canCompareMimeTypes) {
	            if (memtype.equalsIgnoreCase(mimeType)) {
	                return true;
	            }
	        }
	        return false;
	    }
	
	private boolean isLockingEnabled(ResourceResolver resourceResolver) {
		// Locking counts as enabled when the lock action overlay resource exists and its disabled
		// property is not true.
		boolean isLockingEnabled = false;
		Resource resource = resourceResolver.getResource("/mnt/overlay/wcm/core/content/damadmin/actions/lock");

		if (resource != null) {
			ValueMap vm = resource.getValueMap();
			if (!vm.get("disabled", false)) {
				isLockingEnabled = true;
			}
		}
		return isLockingEnabled;
	}
	
	/**
	 * Answers whether the item is locked for the current user: a null node or any exception counts
	 * as locked, and a lock on the node, or failing that on its jcr:content, counts unless its
	 * owner equals the current user's id. Example: a lock held by another user id gives true, one
	 * held by the current user gives false.
	 */
	private boolean isLocked(ResourceResolver resourceResolver, Node resNode) {
		boolean isLocked = false;
		try {
			String lockOwner = "";
			Session session = resourceResolver.adaptTo(Session.class);
			LockManager lockMgr = session.getWorkspace().getLockManager();

			if (resNode == null) {
				return true;
			}
			if (resNode.isLocked()) {
				isLocked = true;
				lockOwner = lockMgr.getLock(resNode.getPath()).getLockOwner();
			} else if (resNode.hasNode("jcr:content")) {
				Node jcrNode = resNode.getNode("jcr:content");
				if (jcrNode.isLocked()) {
					isLocked = true;
					lockOwner = lockMgr.getLock(jcrNode.getPath())
							.getLockOwner();
				}
			}

			if (isLocked) {
				User user = resourceResolver.adaptTo(User.class);
				isLocked = !user.getID().equals(lockOwner);
			}
		} catch (Exception e) {
			log("Exception occurred while checking whether the node is locked: "
					+ e.getMessage());
			isLocked = true;
		}
		return isLocked;
	}

	private boolean isSubAsset(Resource resource) {
		// Sub-assets are recognised by a parent named "subassets", which makes the grandparent the
		// owning asset.
		if (resource == null) {
			return false;
		}
		Resource parents = ResourceUtil.getParent(resource);
		return "subassets".equals(ResourceUtil.getName(parents));
	}

	private boolean isNew(Node resNode) {
		// New means the reference date falls within the last 24 hours. The reference is
		// jcr:created, replaced by jcr:content/jcr:lastModified only when created is null or the
		// modification is earlier than creation. A missing jcr:created property throws and yields
		// false. Example: created three hours ago and modified one hour ago uses the creation date
		// and returns true.
		Calendar lastModified = null;
		try {
			Calendar created = resNode.getProperty("jcr:created").getDate();
			if (resNode.hasProperty("jcr:content/jcr:lastModified")) {
				lastModified = resNode.getProperty(
						"jcr:content/jcr:lastModified").getDate();
			}

			Calendar twentyFourHoursAgo = Calendar.getInstance();
			twentyFourHoursAgo.add(Calendar.DATE, -1);
			Calendar d = created;
			if ((created == null)
					|| ((lastModified != null) && (lastModified
							.before(created)))) {
				d = lastModified;
			}
			return (d != null) && (twentyFourHoursAgo.before(d));
		} catch (Exception e) {
			log("Exception occurred while checking whether the node is new "
					+ e.getMessage());
		}
		return false;
	}

	/**
	 * Same choice of reference date as isNew, with a two-minute window instead.
	 */
	private boolean isRecent(Node resNode) {
		Calendar lastModified = null;
		try {
			Calendar created = resNode.getProperty("jcr:created").getDate();
			if (resNode.hasProperty("jcr:content/jcr:lastModified")) {
				lastModified = resNode.getProperty(
						"jcr:content/jcr:lastModified").getDate();
			}
			Calendar twoMinutesAgo = Calendar.getInstance();
			twoMinutesAgo.add(Calendar.MINUTE, -2);
			Calendar d = created;
			if ((created == null)
					|| ((lastModified != null) && (lastModified
							.before(created)))) {
				d = lastModified;
			}
			return (d != null) && (twoMinutesAgo.before(d));
		} catch (Exception e) {
			log("Exception occurred while checking whether the node is recent "
					+ e.getMessage());
		}
		return false;
	}

	/**
	 * The reference date favours a copy: dam:copiedAt when later than creation, else lastModified
	 * when later, else creation; the result is true when it falls within the last ten seconds.
	 * Example: created an hour ago and copied five seconds ago gives true.
	 */
	private boolean isRecentCreated(Node resNode) {
		Calendar lastModified = null;
		Calendar copiedAt = null;
		try {
			Calendar created = resNode.getProperty("jcr:created").getDate();

			if (resNode.hasProperty("jcr:content/jcr:lastModified")) {
				lastModified = resNode.getProperty(
						"jcr:content/jcr:lastModified").getDate();
			}

			if (resNode.hasProperty("jcr:content/dam:copiedAt")) {
				copiedAt = resNode
						.getProperty("jcr:content/dam:copiedAt")
						.getDate();
			}

			Calendar tenSecondsAgo = Calendar.getInstance();
			tenSecondsAgo.add(Calendar.SECOND, -10);

			Calendar d = created;
			if ((created == null)
					|| ((copiedAt != null) && (copiedAt.after(created)))) {
				d = copiedAt;
			} else if ((lastModified != null) && (lastModified.after(created))) {
				d = lastModified;
			}

			return (d != null) && (tenSecondsAgo.before(d));
		} catch (Exception e) {
			log("Exception occurred while checking whether the node is recent "
					+ e.getMessage());
		}
		return false;
	}

	private boolean isEncoded(Resource resource) {
		// Checks jcr:content's dam:s7damType case-insensitively for "video", so "VideoAVS" counts;
		// the asset must have a jcr:content child.
		Asset asset = resource.adaptTo(Asset.class);
		if (asset != null) {
			Resource subRes = resource.getChild("jcr:content");

			ValueMap valueMap = subRes.adaptTo(ValueMap.class);
			String damType = valueMap.get("dam:s7damType", "");
			return damType.toLowerCase().contains("Video".toLowerCase());
		}

		return false;
	}
	
	private boolean isAsset(Resource resource) {
		// Exact, case-sensitive match on "Asset".
		Asset asset = resource.adaptTo(Asset.class);
		if (asset != null) {
			Resource subRes = resource.getChild("jcr:content");

			ValueMap valueMap = subRes.adaptTo(ValueMap.class);
			String damType = valueMap.get("dam:s7damType", "");
			return damType.equals("Asset");
		}

		return false;
	}

	private boolean hasRendition(Resource resource) {
		// Any rendition other than "original" and "cqdam.pyramid.tiff" counts; null renditions and
		// null names are skipped.
		Asset asset = resource.adaptTo(Asset.class);
		if (asset != null) {
			Iterator<? extends Rendition> renditions = asset.getRenditions()
					.iterator();
			Rendition rendition;

			while (renditions.hasNext()) {
				rendition = renditions.next();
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

	private boolean isSnippetTemplate(Resource res){
        // Reads dam:isSnippetTemplate from jcr:content, defaulting to false when the property or
        // the child is missing.
        boolean snippetTemplate = false;
        Resource child = res.getChild("jcr:content");

        if(res != null && child != null){
            ValueMap properties = ResourceUtil.getValueMap(child);
            snippetTemplate = properties.get("dam:isSnippetTemplate", false);
        }
        return snippetTemplate;
    }
	
	private Long getLongProperty(String assetName, Node metadataNode, String propName, Long defaultValue, Logger log) {
        // The default travels as a string through DamUtil.getValue and is parsed back. Example: a
        // stored "abc" logs a warning and returns defaultValue. The handler nests calls so width
        // falls back from tiff:ImageWidth to exif:PixelXDimension to 0. Other errors pass the
        // exception as the last log argument, so SLF4J records its stack trace.
        Long value = defaultValue;
        String valueStr = "";
        try {
            valueStr = DamUtil.getValue(metadataNode, propName, defaultValue + "");
            value = Long.valueOf(valueStr);
        } catch (NumberFormatException e) {
            log.warn("Invalid value [{}] specified for a metadata property [{}] of asset [{}]: {}", new Object[] {valueStr, propName, assetName, e.getMessage() });
        } catch (Exception e) {
            log.error("Error while reading metadata property [{}] of asset [{}]", new Object[] {propName, assetName, e });
        }

        return value;
    }

	/**
	 * JSP runtime factory used to obtain and release page contexts in _jspService.
	 */
	private static final JspFactory _jspxFactory = JspFactory.getDefaultFactory();

	/**
	 * Scripts this page depends on, handed to the JSP runtime through getDependants.
	 */
	private static java.util.List _jspx_dependants;
	/**
	 * One tag handler pool per tag kind, so handlers are reused across requests.
	 */
	private TagHandlerPool _jspx_tagPool_sling_defineObjects;
	private TagHandlerPool _jspx_tagPool_sling_include;
	private TagHandlerPool _jspx_tagPool_cq_include;
	private ExpressionFactory el_expressionfactory;
	private AnnotationProcessor _jsp_annotationprocessor;

	static {
		(_jspx_dependants = new java.util.ArrayList<Object>(7)).add("/libs/dam/gui/coral/components/admin/contentrenderer/base/init/assetBase.jsp");
        _jspx_dependants.add("/libs/dam/gui/coral/components/admin/contentrenderer/base/init/base.jsp");
        _jspx_dependants.add("/libs/granite/ui/global.jsp");
        _jspx_dependants.add("/libs/dam/gui/coral/components/admin/contentrenderer/base/base.jsp");
        _jspx_dependants.add("/libs/dam/gui/coral/components/commons/ui/viewsettings/viewsettings.jsp");
        _jspx_dependants.add("/libs/dam/gui/coral/components/admin/contentrenderer/base/assetBase.jsp");
        _jspx_dependants.add("/libs/dam/gui/coral/components/admin/adhocassetshare/contentrenderer/card/childasset/../../link.jsp");
    }

    public Object getDependants() {
        return _jspx_dependants;
    }

    /**
     * Runs once before any request; the pools have to exist before _jspService takes handlers from
     * them.
     */
    public void _jspInit() {
        _jspx_tagPool_sling_defineObjects = TagHandlerPool.getTagHandlerPool(getServletConfig());
        _jspx_tagPool_sling_include = TagHandlerPool.getTagHandlerPool(getServletConfig());
        _jspx_tagPool_cq_include = TagHandlerPool.getTagHandlerPool(getServletConfig());
        el_expressionfactory = _jspxFactory.getJspApplicationContext(getServletConfig().getServletContext()).getExpressionFactory();
        _jsp_annotationprocessor = (AnnotationProcessor) getServletConfig().getServletContext().getAttribute(AnnotationProcessor.class.getName());
    }

    /**
     * Releases the pooled handlers when the servlet goes out of service.
     */
    public void _jspDestroy() {
        _jspx_tagPool_sling_defineObjects.release();
        _jspx_tagPool_sling_include.release();
        _jspx_tagPool_cq_include.release();
    }

    /**
     * Handles one request: sets up a page context with an 8192-character auto-flushing buffer,
     * computes the item state, writes the card and quick actions, and releases the page context at
     * the end. Request attributes have to be set before each include, because the included scripts
     * run within the same request.
     */
    public void _jspService(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

        PageContext _jspx_page_context = null;

		PageContext pageContext = null;
		JspWriter out = null;
		JspWriter _jspx_out = null;
		
		try {
			response.setContentType("text/html");
			pageContext = _jspxFactory.getPageContext(this, request, response, null, false, 8192, true);
			_jspx_page_context = pageContext;
			pageContext.getServletContext();
			pageContext.getServletConfig();
			out = pageContext.getOut();
			_jspx_out = out;
			

    out.write("\n");
    out.write("\n");
    out.write("\n");
    out.write("\n");
    out.write("\n");
    out.write("\n");
			
    // defineObjects binds slingRequest, resource, currentNode and the other script objects into
    // the page context; SKIP_PAGE ends the response early.
    DefineObjectsTag _jspx_th_sling_defineObjects_0 = (DefineObjectsTag) _jspx_tagPool_sling_defineObjects.get(DefineObjectsTag.class);
    _jspx_th_sling_defineObjects_0.setPageContext(pageContext);
    _jspx_th_sling_defineObjects_0.setParent(null);
    _jspx_th_sling_defineObjects_0.doStartTag();
    if (_jspx_th_sling_defineObjects_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _jspx_tagPool_sling_defineObjects.reuse(_jspx_th_sling_defineObjects_0);
      return;
    }
    _jspx_tagPool_sling_defineObjects.reuse(_jspx_th_sling_defineObjects_0);
    SlingHttpServletRequest slingRequest = (SlingHttpServletRequest) pageContext.findAttribute("slingRequest");
    SlingHttpServletResponse slingResponse = (SlingHttpServletResponse) pageContext.findAttribute("slingResponse");
    Resource resource = (Resource) pageContext.findAttribute("resource");
    Node currentNode = (Node) pageContext.findAttribute("currentNode");
    ResourceResolver resourceResolver = (ResourceResolver) pageContext.findAttribute("resourceResolver");
    SlingScriptHelper sling = (SlingScriptHelper) pageContext.findAttribute("sling");
    Logger log = (Logger) pageContext.findAttribute("log");
    SlingBindings bindings = (SlingBindings) pageContext.findAttribute("bindings");

    out.write("\n");
    out.write("\n");
    out.write("\n");
    out.write(" ");
    out.write("\n");
 final ComponentHelper cmp = new ComponentHelper(pageContext);
    I18n i18n = cmp.getI18n();
    final XSSAPI xss = cmp.getXss();

    out.write("\n");

    final ExpressionHelper ex = cmp.getExpressionHelper();

 // On failure the manager stays null and the error is logged.
 AccessControlManager accessControlManager = null;
    Session session = resourceResolver.adaptTo(Session.class);
    try {
        accessControlManager = session.getAccessControlManager();
    } catch (RepositoryException e) {
        log.error("Unable to get access manager", e);
    }

    // The node and asset are stored as request attributes for later includes; the resource has to
    // adapt to a Node, since its path is read next.
    final Node resNode = resource.adaptTo(Node.class);
    slingRequest.setAttribute("com.adobe.cq.assets.contentrenderer.resourceNode",resNode);

    final Asset asset = resource.adaptTo(Asset.class);
    slingRequest.setAttribute("com.adobe.cq.assets.contentrenderer.asset",asset);

    String resourcePath = resNode.getPath();
    slingRequest.setAttribute("com.adobe.cq.assets.contentrenderer.resourcePath",resourcePath);

    // The admin flag is cached in the request, so only the first card of a request asks the
    // AuthorizationService; without the service or a session it stays false.
    boolean isDamAdmin = false;
    if (slingRequest.getAttribute("com.day.cq.dam.user.isDamAdmin")!=null) {
    	isDamAdmin = ((Boolean)slingRequest.getAttribute("com.day.cq.dam.user.isDamAdmin")).booleanValue();
    }
    else {
    	AuthorizationService as = sling.getService(AuthorizationService.class);
    
        if (as != null && session != null) {
        	isDamAdmin = as.hasAdministrativeAccess(session);
        }
    
        slingRequest.setAttribute("com.day.cq.dam.user.isDamAdmin",isDamAdmin);
    }

    boolean writeAccess = false;
    boolean modifyAceAccess = false;
    boolean deleteAccess = false;
    boolean modifyChildNode = false;
    boolean modifyProperty = false;
    boolean replicateAccess = false;
    boolean workflowAccess = false;
    boolean versionAccess = false;
    // Privileges held on the resource. Admins, or holders of jcr:all as the first privilege, get
    // every flag; otherwise each privilege sets its own flags, with rep:write or jcr:write
    // implying write, delete, add child nodes and modify properties. Example: jcr:read and
    // crx:replicate give only replicateAccess, plus workflowAccess if /var/workflow is readable.
    Privilege[] privileges = UIHelper.getAllPermission(accessControlManager, resource);
    if (isDamAdmin || privileges[0].equals(accessControlManager.privilegeFromName(Privilege.JCR_ALL))){
        workflowAccess = true;
        versionAccess = true;
        modifyAceAccess = true;
        modifyChildNode = true;
        modifyProperty = true;
        deleteAccess = true;
        replicateAccess = true;
        writeAccess = true;
    }else{
        if(session.hasPermission("/var/workflow", Session.ACTION_READ)){
            workflowAccess = true;
        }
        for(int i =0; i<privileges.length; i++){
            if (privileges[i].getName().equals("rep:write")||privileges[i].getName().equals("jcr:write")){
                writeAccess = true;
                deleteAccess = true;
                modifyChildNode = true;
                modifyProperty = true;
            }

            if (privileges[i].getName().equals("crx:replicate")){
                replicateAccess = true;
            }

            if (privileges[i].getName().equals("jcr:modifyAccessControl")){
                modifyAceAccess = true;
            }
            if (privileges[i].equals(accessControlManager.privilegeFromName(Privilege.JCR_READ))){
            }

            if (privileges[i].equals(accessControlManager.privilegeFromName(Privilege.JCR_REMOVE_NODE))){
                deleteAccess = true;
            }

            if (privileges[i].equals(accessControlManager.privilegeFromName(Privilege.JCR_MODIFY_PROPERTIES))){
                modifyProperty = true;
            }

            if (privileges[i].equals(accessControlManager.privilegeFromName(Privilege.JCR_ADD_CHILD_NODES))){
                modifyChildNode = true;
            }
            if (privileges[i].equals(
            		accessControlManager.privilegeFromName(Privilege.JCR_VERSION_MANAGEMENT))){
                    versionAccess = true;
            }

        }
    }
    // Built once per request and reused by every later card and by the pending status helpers.
    if ((slingRequest.getAttribute("buildEntryMap") == null)) {
        slingRequest.setAttribute("buildEntryMap", DamUtil.buildEntryDepthMap(sling));
    }

    slingRequest.setAttribute("com.adobe.cq.assets.contentrenderer.replicateAccess", replicateAccess);

    boolean isFolder = false;
    boolean isAsset = false;
    boolean assetExpired = false;
    boolean subAssetExpired = false;
    // The merged print flag comes from the template check, not from isMergedPrintAsset.
    boolean isMergedPrintAsset = isMergedPrintTemplate(resNode);
    boolean hasIndesignTags = hasIndesignTags(resNode);

    String inplaceContentScope = "asset";
    RemoteDamConfigProvider remoteAssetConfigService = sling.getService(RemoteDamConfigProvider.class);

    // Expiry applies only to dam:Asset nodes; sub-asset expiry is checked only when the asset
    // itself has not expired.
    if( resNode.isNodeType("dam:Asset") ){
    	isAsset = true;
        assetExpired = DamUtil.isExpiredAsset(asset);
        if(!assetExpired){
            subAssetExpired = DamUtil.isExpiredSubAsset(resource);
        }
    }

    out.write("\n");
    out.write("\n");
    // The smart crop render condition include runs first because the RenderCondition request
    // attribute read right after is expected from it; the cast assumes a SimpleRenderCondition.
    if (_jspx_meth_sling_include_0(_jspx_page_context))
      return;

    out.write('\n');
    out.write('\n');


	RenderCondition condition = (RenderCondition)slingRequest.getAttribute(RenderCondition.class.getName());
	boolean canSmartCrop = ((SimpleRenderCondition)condition).check();
	boolean isContentFragment = isContentFragment(resource);
	boolean isLiveCopy = isLiveCopy(resource);
	slingRequest.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isLiveCopy", isLiveCopy);
	
	// Argument mapping: workflowAccess is passed as canPublish, replicateAccess as canReplicate,
	// deleteAccess as canRemove, modifyAceAccess as canShare and modifyProperty as writeAccess.
	String actionRels = StringUtils.join(getActionRels(resNode,
    workflowAccess, replicateAccess, deleteAccess, modifyAceAccess, modifyProperty, modifyChildNode,
     assetExpired, subAssetExpired, isDamAdmin, isContentFragment, canSmartCrop), " ");

    slingRequest.setAttribute("com.adobe.cq.assets.contentrenderer.actionRels",actionRels);

    // Folders set the content type to "directory" here; the type is later overwritten with "asset"
    // or "subasset", so the final data-item-type never says directory.
    if(resNode.isNodeType("nt:folder")){
        isFolder = true;
        inplaceContentScope = "directory";
    }

    slingRequest.setAttribute("com.adobe.cq.assets.contentrenderer.isFolder",isFolder);

    slingRequest.setAttribute("com.adobe.cq.assets.contentrenderer.type",inplaceContentScope);

    // consumeTag takes the tag prepared by the including component; its attributes end up on the
    // coral-card element written below.
    Tag tag = cmp.consumeTag();
    slingRequest.setAttribute("tag", tag);
    AttrBuilder attrs = tag.getAttrs();

    String requestSuffix = StringUtils.EMPTY;
    // Only a String attribute is evaluated, as an expression through ExpressionHelper; anything
    // else leaves the suffix empty. The prefix below follows the same rule.
    Object requestSuffixObj = request.getAttribute("com.adobe.cq.item.requestSuffix");
    if(requestSuffixObj !=null && (requestSuffixObj.getClass().getName()).equals("java.lang.String")){
    	requestSuffix = (String)ex.get((String) requestSuffixObj, String.class);
    }
    slingRequest.setAttribute("com.adobe.cq.assets.contentrenderer.requestSuffix",requestSuffix);

    String requestPrefix = StringUtils.EMPTY;
    Object requestPrefixObj = request.getAttribute("com.adobe.cq.item.requestPrefix");
    if(requestPrefixObj !=null && (requestPrefixObj.getClass().getName()).equals("java.lang.String")){
    	requestPrefix = (String)ex.get((String) requestPrefixObj, String.class);
    }
    slingRequest.setAttribute("com.adobe.cq.assets.contentrenderer.requestPrefix",requestPrefix);

    final String ck =  UIHelper.getCacheKiller(resNode);
    slingRequest.setAttribute("com.adobe.cq.assets.contentrenderer.ck",ck);

    final String resourceTitle = UIHelper.getTitle(resource);
    slingRequest.setAttribute("com.adobe.cq.assets.contentrenderer.resourceTitle",resourceTitle);
    slingRequest.setAttribute("com.adobe.cq.assets.contentrenderer.resourceAbsTitle",getResourceTitle(resource,""));

    UserPropertiesManager upm = resourceResolver.adaptTo(UserPropertiesManager.class);
    // The flag is true only when the showAssetDesktopLinks preference is exactly the string
    // "true".
    slingRequest.setAttribute("com.adobe.cq.assets.contentrenderer.showDesktopLinks",Boolean.valueOf("true".equals(upm.getUserProperties(resourceResolver.adaptTo(Authorizable.class), "")
                    .getProperty("preferences/showAssetDesktopLinks"))));
    slingRequest.getResourceBundle(slingRequest.getLocale());

    String publishedDate = null;
    long publishedTime = -1L;
    String publishedBy = StringUtils.EMPTY;
    Boolean isDeactivated = false;
    boolean isDynamicMediaEnabled = false;
    boolean isScene7Enabled = false;
    // Each feature flag counts only when registered and enabled; both results are stored for later
    // includes.
    Features feature = sling.getService(Features.class);
    if (feature.getFeature("com.adobe.dam.asset.dynamicmedia.feature.flag") != null
            && feature.isEnabled("com.adobe.dam.asset.dynamicmedia.feature.flag")) {
        isDynamicMediaEnabled = true;
    }
    if (feature.getFeature("com.adobe.dam.asset.scene7.feature.flag") != null
            && feature.isEnabled("com.adobe.dam.asset.scene7.feature.flag")) {
    	isScene7Enabled = true;
    }
    slingRequest.setAttribute("com.adobe.cq.assets.contentrenderer.enabledDynamicMedia", isDynamicMediaEnabled);
    slingRequest.setAttribute("com.adobe.cq.assets.contentrenderer.enabledDynamicMediaScene7", isScene7Enabled);
    
    // Falls back to the resource itself, so the following null check always passes.
    Resource contentRes = resource.getChild("jcr:content");
    
    if (contentRes == null) {
    	contentRes = resource;
    }

    if (contentRes != null) {
        ValueMap props = contentRes.adaptTo(ValueMap.class);

        // Only a known last replication date fills publishedDate as an ISO-8601 instant string,
        // the millisecond time and publishedBy; otherwise they stay null, -1 and "".
        PublicationStatus ps = getPublicationStatus(slingRequest, i18n);

        Date date = ps.getLastReplicationDate();

        if (date != null) {
            publishedDate = date.toInstant().toString();
            publishedTime = date.getTime();
            String replicationBy = props.get("cq:lastReplicatedBy", String.class);


            if (StringUtils.isNotBlank(replicationBy)) {
                // Formatted user names are cached as request attributes keyed by the raw user id,
                // so each replicator is looked up once per request.
                String userName = (String)slingRequest.getAttribute(replicationBy);
                if (StringUtils.isBlank(userName)) {
                    publishedBy = AuthorizableUtil.getFormattedName(resource.getResourceResolver(), replicationBy);
                    slingRequest.setAttribute(replicationBy, publishedBy);
                } else {
                    publishedBy = userName;
                }
            }

            slingRequest.setAttribute("com.adobe.cq.assets.contentrenderer.publishedBy",publishedBy);

            // The deactivated flag reflects cq:lastReplicationAction, independently of the portal
            // properties that may have supplied the date.
            isDeactivated = "Deactivate".equals(props.get("cq:lastReplicationAction", String.class));
        }
    }

    slingRequest.setAttribute("com.adobe.cq.assets.contentrenderer.publishedDate",publishedDate);
    slingRequest.setAttribute("com.adobe.cq.assets.contentrenderer.publishDateInMillis",publishedTime);
    slingRequest.setAttribute("com.adobe.cq.assets.contentrenderer.isDeactivated",isDeactivated);
    slingRequest.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isMergedPrintAsset",isMergedPrintAsset);

    // Collects hidden meta attributes that are handed to the meta script through a request
    // attribute just before its include.
    AttrBuilder attrBuilder = new AttrBuilder(request, xss);
    final boolean includeTimeline = isAsset;
    slingRequest.setAttribute("com.adobe.cq.assets.contentrenderer.timeLine",includeTimeline);
    attrBuilder.addBoolean("hidden", true);
    attrBuilder.add("data-timeline",includeTimeline);
    attrBuilder.addClass("foundation-collection-assets-meta");
    attrBuilder.add("data-foundation-collection-meta-title",resourceTitle);
    attrBuilder.add("data-foundation-collection-meta-folder",isFolder);
    attrBuilder.add("data-foundation-collection-meta-type",inplaceContentScope);
    attrBuilder.add("data-foundation-collection-meta-path",resourcePath);
    if (hasIndesignTags) {
        attrBuilder.add("data-has-indesign-tags",hasIndesignTags);
    }

    slingRequest.setAttribute("com.adobe.cq.assets.contentrenderer.view.settings", getViewSettings(sling));

    getDisplayLanguage(resource.getPath(), false);

    Object allowNavigationObj = slingRequest.getAttribute("com.adobe.cq.assets.contentrenderer.allowNavigation");
    if(allowNavigationObj !=null){
    	if((allowNavigationObj.getClass().getName()).equals("java.lang.String")){
    		((String) allowNavigationObj).equals("true");
    	}else {
    		((Boolean)allowNavigationObj).booleanValue();
    	}
    }

    out.write('\n');
    out.write('\n');
    out.write('\n');
 boolean is3D = S73DHelper.isS73D(resource); 
    slingRequest.setAttribute("com.adobe.cq.assets.contentrenderer.asset.is3D",is3D);

    boolean isMissingDependencies = false;
    if(is3D) {
        isMissingDependencies = S73DHelper.isUnResolved(resource); 
    }
    slingRequest.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isMissingDependencies",isMissingDependencies);
    Resource resMetadata = resourceResolver.getResource(resource.getPath() + "/jcr:content/metadata/");
    Node nodeMetadata = resMetadata != null ? resMetadata.adaptTo(Node.class) : null;

    Authorizable authorizable = resourceResolver.adaptTo(Authorizable.class);
    // The mount point is resolved once per request; when remote DAM is not configured the marker
    // "INVALID PATH" is stored so the lookup is not repeated.
    if ((String) slingRequest.getAttribute("com.adobe.cq.asset.contentrenderer.remoteasset.mountpoint") == null
            && remoteAssetConfigService != null) {
        String mountpoint = StringUtils.EMPTY;
        if (remoteAssetConfigService.isConfigured(resourceResolver, null)) {
            mountpoint = remoteAssetConfigService.getRemoteDamMountPoint(resourceResolver, null);
        } else {
            mountpoint = "INVALID PATH";
        }
        slingRequest.setAttribute("com.adobe.cq.asset.contentrenderer.remoteasset.mountpoint", mountpoint);
    }
    final String defaultLabel = "";
    String mimeType = defaultLabel;
    String contextLabel = defaultLabel;
    final Resource mimeTypeResults = resourceResolver
            .getResource("/mnt/overlay/dam/gui/content/assets/jcr:content/mimeTypeLookup");

    boolean canCompare = false;
    // Mime types that enable compare; the same list gates find-similar.
    final String[] canCompareMimeTypes = new String[] { "image/jpeg", "image/jpg", "image/png", "image/gif", "image/bmp",
            "image/tiff", "image/vnd.adobe.photoshop", "application/x-photoshop", "application/photoshop",
            "application/psd", "image/psd" };

    boolean canFindSimilar = false;
    final String[] canFindSimilarMimeTypes = canCompareMimeTypes;
    
    attrs.add("data-timeline", true);
    
 // Three ways to a context label: 3D items use the uppercased s7damType plus the file extension in
 // parentheses, print templates use the uppercased template type, and other assets look the mime
 // subtype up in the overlay table with fallbacks by family. Example: "application/vnd.ms-excel"
 // missing from the table yields "vnd.ms-excel", cut after its last '.' or '-', giving "EXCEL".
 if (is3D) {
        Resource assetR = resource.getChild("jcr:content");
        contextLabel = (assetR != null)
                ? assetR.getValueMap().get("dam:s7damType", "").toUpperCase() : defaultLabel;
        String ext = FilenameUtils.getExtension(resource.getName());
        contextLabel = contextLabel + (ext.isEmpty() ? "" : " (" + ext + ")");

    } else if (asset != null && isIdsTemplateAsset(asset.adaptTo(Node.class))) {
        contextLabel = getTemplateType(asset).toUpperCase();
        if(asset.getMimeType()!=null){
            mimeType = asset.getMimeType();
        }

    } else if (asset != null && asset.getMimeType() != null) {
        mimeType = asset.getMimeType();

        String extension = mimeType.substring(mimeType.lastIndexOf('/') + 1, mimeType.length());

        contextLabel = UIHelper.lookupMimeType(extension, mimeTypeResults, true);

        if (contextLabel == null) {
            contextLabel = defaultLabel;
        }

        if (contextLabel.length() == 0 && mimeType.startsWith("image")) {
            contextLabel = "IMAGE";

        } else if (contextLabel.length() == 0 && mimeType.startsWith("text")) {
            contextLabel = "DOCUMENT";

        } else if (contextLabel.length() == 0 && (mimeType.startsWith("video") || mimeType.startsWith("audio"))) {
            contextLabel = "MULTIMEDIA";

        } else if (contextLabel.length() == 0 && mimeType.startsWith("application")) {
            int idx1 = extension.lastIndexOf('.');
            int idx2 = extension.lastIndexOf('-');
            int idx = idx1 > idx2 ? idx1 : idx2;
            contextLabel = extension.substring(idx + 1).toUpperCase();
        }

    }

	// Snippet templates replace the generic snippet label; the same check is repeated after the
	// feature attributes.
	if(contextLabel.equals("SNIPPET") && isSnippetTemplate(resource)){
		contextLabel = "SNIPPET TEMPLATE";
	}

    if (contains(canCompareMimeTypes, mimeType)) {
        canCompare = true;
    }

    attrs.addOther("can-compare", String.valueOf(canCompare));

    // Find-similar needs the similarity search flag and a compare-capable mime type; the result is
    // stored as a string.
    if (feature != null
        && feature.getFeature("com.adobe.dam.asset.similaritysearch.feature.flag") != null
            && feature.isEnabled("com.adobe.dam.asset.similaritysearch.feature.flag")
            && contains(canFindSimilarMimeTypes, mimeType)){
        canFindSimilar = true;
    }

    final String canFindSimilarStr = String.valueOf(canFindSimilar);

    attrs.addOther("can-findsimilar", canFindSimilarStr);
    attrBuilder.add("can-findsimilar", canFindSimilarStr);
    slingRequest.setAttribute("com.adobe.cq.assets.contentrenderer.asset.canFindSimilar",canFindSimilarStr);

    // Feature and predicted-tag markers are set only when a metadata node exists.
    if (nodeMetadata != null) {
        String hasFeatures = String.valueOf(nodeMetadata.hasNode("imageFeatures"));
        attrs.addOther("has-features", hasFeatures);
        attrBuilder.add("has-features", hasFeatures);
        slingRequest.setAttribute("com.adobe.cq.assets.contentrenderer.asset.hasFeatures",hasFeatures);
        String hasPredictedTags = String.valueOf(nodeMetadata.hasNode("predictedTags"));
        attrs.addOther("has-predicted-tags", hasPredictedTags);
        attrBuilder.add("has-predicted-tags", hasPredictedTags);
        slingRequest.setAttribute("com.adobe.cq.assets.contentrenderer.asset.hasPredictedTags",hasPredictedTags);
    }

    	if(contextLabel.equals("SNIPPET") && isSnippetTemplate(resource)){
		contextLabel = "SNIPPET TEMPLATE";
	}
    slingRequest.setAttribute("com.adobe.cq.assets.contentrenderer.asset.mimeType",mimeType);

    // Last fallback uses the file name extension; a name without a dot is looked up whole, because
    // lastIndexOf returns -1.
    if (contextLabel.length() == 0 && asset != null && asset.getName() != null) {
        String fileName = asset.getName();
        String extension = fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length());
        contextLabel = UIHelper.lookupMimeType(extension, mimeTypeResults, true);

        if (contextLabel == null) {
            contextLabel = defaultLabel;
        }
    }

    boolean canAnnotate = false;
    final String[] canAnnotateMimeTypes = new String[] { "image/jpeg", "image/jpg", "image/png", "image/gif", "video/mp4", "video/ogg" };
    // Annotation needs both add-child and modify-property rights, plus a listed mime type or any
    // best-fit rendition for width 319.
    if (modifyChildNode && modifyProperty
            && (contains(canAnnotateMimeTypes, mimeType)
            || (asset != null && (UIHelper.getBestfitRendition(asset, 319) != null)))) {
        canAnnotate = true;
    }

    slingRequest.setAttribute("com.adobe.cq.assets.contentrenderer.asset.canAnnotate",canAnnotate);

    boolean canEdit = false;
    boolean isEditablePrintAssetNode = false;
    boolean isLockEnabled = isLockingEnabled(resourceResolver);
    // The lock lookup runs only when locking is enabled.
    boolean locked = isLockEnabled && isLocked(resourceResolver, resNode);

    if (modifyProperty && versionAccess && !locked) {
        isEditablePrintAssetNode = isEditablePrintAsset(resNode);
    }

    // Editing needs property and version rights and no lock held by someone else. Videos are
    // editable when jcr:content has dam:s7damType whose value is empty or anything other than
    // "asset" in any case; editable print assets always are; other types need an editor under
    // /libs/dam/gui/content/assets/editors whose mimetypes include the asset's type.
    if(modifyProperty && versionAccess && !locked){
        if (mimeType.startsWith("video")) {
            Resource assetResource = resourceResolver.getResource(resource.getPath() + "/" + "jcr:content");
            final ValueMap assetProps = assetResource.getValueMap();
            canEdit = assetProps.containsKey("dam:s7damType");
            if (canEdit) {
                String type = assetProps.get("dam:s7damType").toString();
                if (type != null && !type.isEmpty()) {
                    canEdit = !type.toLowerCase().equals("asset");
                }
            }
        } else if (isEditablePrintAssetNode) {
            canEdit = true;
        } else {
            Resource editorsResource = resource.getResourceResolver().getResource("/libs/dam/gui/content/assets/editors");
            Iterator<Resource> itr = editorsResource.listChildren();
            while (itr.hasNext()) {
                Resource ed = (Resource) itr.next();
                Config config = new Config(ed);
                String[] mimetypes = (String[]) config.get("mimetypes", String[].class);
                if (mimetypes != null && contains(mimetypes, mimeType)) {
                    canEdit = true;
                    break;
                }
            }
        }
    }

    slingRequest.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isEditablePrintAsset",isEditablePrintAssetNode);
    slingRequest.setAttribute("com.adobe.cq.assets.contentrenderer.asset.canEdit",canEdit);

    // Expiry is computed again for the display flags; isAssetExpired is true only when an expiry
    // time exists, and these values gate the download quick action.
    Calendar expiryTime = null;
    boolean isAssetExpired = false;
    boolean isSubAssetExpired = false;
    if(resNode != null){
        expiryTime = DamUtil.getExpiryTime(asset);
        slingRequest.setAttribute("com.adobe.cq.assets.contentrenderer.asset.assetExpiryTime",expiryTime);
        if(expiryTime !=null){
            isAssetExpired = DamUtil.isExpiredAsset(asset);
        }

        if(!isAssetExpired){
            isSubAssetExpired = DamUtil.isExpiredSubAsset(resource);
        }

        slingRequest.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isAssetExpired", isAssetExpired);
        slingRequest.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isSubAssetExpired",isSubAssetExpired);
        slingRequest.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isAdmin",isDamAdmin);
    }

    boolean isSubAsset = isSubAsset(resource);
    // The type attribute is overwritten here, so folders also end up as "asset".
    inplaceContentScope = isAsset && isSubAsset ? "subasset" : "asset";
    slingRequest.setAttribute("com.adobe.cq.assets.contentrenderer.type",inplaceContentScope);
    // sub-asset
    Asset parentAsset = null;
    if (isSubAsset) {
        // Sub-assets live under <asset>/subassets, so the grandparent is the owning asset used for
        // the parent checkout checks.
        parentAsset = resource.getParent().getParent().adaptTo(Asset.class);
    }

    Asset customThumbnailAsset = null;
    long width = 0L;
    long height = 0L;
    String assetSizeLabel = "0.0 B";
    long assetSize = 0;
    String resolutionLabel = StringUtils.EMPTY;
    if (nodeMetadata != null) {
        String name = resource.getName();

        width = getLongProperty(name, nodeMetadata, "tiff:ImageWidth", getLongProperty(name, nodeMetadata,
                "exif:PixelXDimension", 0L, log), log);
        height = getLongProperty(name, nodeMetadata, "tiff:ImageLength", getLongProperty(name, nodeMetadata,
                "exif:PixelYDimension", 0L, log), log);

        assetSize = getLongProperty(name, nodeMetadata, "dam:size", 0L, log);
        try {
            // A dam:size of 0 falls back to the original rendition's byte size before the label is
            // built.
            if (assetSize == 0 && asset.getOriginal() != null) {
                assetSize = asset.getOriginal().getSize();
            }

            assetSizeLabel = UIHelper.getSizeLabel(assetSize, slingRequest);
        } catch (Exception e) {
            log.error("Exception while calculating size of asset [{}]: ", name, e);
        }
        try {
            String thumbnailPath = DamUtil.getValue(nodeMetadata, "manualThumbnail", StringUtils.EMPTY);
            if (!thumbnailPath.isEmpty()) {
                // A thumbnail path that does not resolve makes the adaptTo call fail on null; the
                // generic catch logs it and no custom thumbnail is set.
                customThumbnailAsset = resourceResolver.getResource(thumbnailPath).adaptTo(Asset.class);
            }
        } catch (SlingException e) {
            log.warn("Unable to retrieve thumbnail for asset [{}] due to: {}", name, e.getMessage());
        } catch (Exception e) {
            log.error("Exception while retrieving thumbnail for asset [{}]: ", name, e);
        }
        try {
            String productRef = DamUtil.getValue(nodeMetadata, "cq:productReference", StringUtils.EMPTY);
            if (!productRef.isEmpty()) {

            }
        } catch (Exception e) {
            log.error("Exception while checking product reference for asset [{}]: ", name, e);
        }

    }

    slingRequest.setAttribute("com.adobe.cq.assets.contentrenderer.asset.width",width);
    slingRequest.setAttribute("com.adobe.cq.assets.contentrenderer.asset.height",height);
    slingRequest.setAttribute("com.adobe.cq.assets.contentrenderer.asset.bytes",assetSize);
    slingRequest.setAttribute("com.adobe.cq.assets.contentrenderer.asset.size",assetSizeLabel);

    slingRequest.setAttribute("com.adobe.cq.assets.contentrenderer.asset.manualThumbnailAsset",customThumbnailAsset);

    attrBuilder.add("data-asset-size", assetSizeLabel);
    // The resolution label is built only when both dimensions are non-zero, and every comma is
    // stripped afterwards.
    if (width != 0 && height != 0) {
        resolutionLabel = UIHelper.getResolutionLabel(width, height, slingRequest);
    }

    resolutionLabel = resolutionLabel.replaceAll(",", StringUtils.EMPTY);
    slingRequest.setAttribute("com.adobe.cq.assets.contentrenderer.asset.resolution",resolutionLabel);

    if (resource.getChild("subassets") != null) {
    	
    }

    Calendar created = resource.adaptTo(ValueMap.class).get("jcr:created",
            Calendar.class);
    long assetCreationDate = created != null ? created.getTimeInMillis() : 0;
    new Date(assetCreationDate).toInstant().toString();
    long assetLastModification = 0L;

    // The asset's last modification falls back to the creation time when it is 0; its ISO instant
    // string is stored as lastModified.
    assetLastModification = asset.getLastModified();

    if (assetLastModification == 0) {
        assetLastModification = assetCreationDate;
    }
    slingRequest.setAttribute("com.adobe.cq.assets.contentrenderer.asset.assetLastModification",assetLastModification);
    slingRequest.setAttribute("com.adobe.cq.assets.contentrenderer.asset.lastModified",new Date(assetLastModification).toInstant().toString());

    String modifier = asset.getModifier();
    // Same per-request name cache keyed by user id as used for the replicator.
    if (StringUtils.isNotBlank(modifier)) {
        String userName = (String)slingRequest.getAttribute(modifier);
        if (StringUtils.isBlank(userName)) {
            userName = AuthorizableUtil.getFormattedName(resource.getResourceResolver(), modifier);
            slingRequest.setAttribute(modifier, userName);
        }
    } else {
        modifier = StringUtils.EMPTY;
    }
    if(!"".equals(modifier) && upm.getUserProperties(modifier, "profile") == null){
        i18n.get("External User");
    }

    CommentManager commentManager = sling.getService(CommentManager.class);
    // The count is the size of the resource's comment collection, 0 when no collection exists.
    CommentCollection comments = commentManager.getCollection(resource, CommentCollection.class);
    int commentCount = 0;
    if (comments != null) {
        commentCount = comments.getCommentList().size();
    }
    slingRequest.setAttribute("com.adobe.cq.assets.contentrenderer.asset.commentsCount",commentCount);

    slingRequest.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isContentFragment",isContentFragment);

    boolean isS7SetVal = S7SetHelper.isS7Set(resource);
    String s7DamTypeVal = StringUtils.EMPTY;
    String s7SetTypeVal = StringUtils.EMPTY;
    String scene7FileVal = StringUtils.EMPTY;
    String scene7FirstRelatedVal = StringUtils.EMPTY;
    String scene7AssetTypeVal = StringUtils.EMPTY;
    boolean isDynamicVideo = false;
    // A dam:s7damType of "remote", in any case, marks a remote set and pulls the file and first
    // related item from metadata.
    if (resNode.hasNode("jcr:content") && resNode.getNode("jcr:content").hasProperty("dam:s7damType")) {
        s7DamTypeVal = resNode.getNode("jcr:content").getProperty("dam:s7damType").getString();
    }
    if (s7DamTypeVal.equalsIgnoreCase("remote")) {
        isS7SetVal = true;
        scene7FileVal = DamUtil.getValue(nodeMetadata, "dam:scene7File", StringUtils.EMPTY);
        scene7FirstRelatedVal = DamUtil.getValue(nodeMetadata, "dam:scene7FirstRelated", StringUtils.EMPTY);
        scene7AssetTypeVal = DamUtil.getValue(nodeMetadata, "dam:s7damType", StringUtils.EMPTY);
    }
    slingRequest.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isDMSet", isS7SetVal);
    slingRequest.setAttribute("com.adobe.cq.assets.contentrenderer.asset.s7damType", s7DamTypeVal);
    // Sets show their type as context label, "remote" being shown as "Set", and choose the editor
    // key: "carouselset" for CarouselSet, "set" otherwise.
    if (isS7SetVal) {
        contextLabel = s7DamTypeVal;
        if (contextLabel.equalsIgnoreCase("remote")) {
            contextLabel = "Set";
        }
        if (s7DamTypeVal.equalsIgnoreCase("CarouselSet")) {
            attrs.add("data-editorkey", "carouselset");
        } else {
        	attrs.add("data-editorkey", "set");
        }
        s7SetTypeVal = "set";
    } else {
    	attrs.add("data-editorkey", StringUtils.EMPTY);
        // Dynamic video needs a video or application/mxf mime type, one of the two media flags and
        // an s7damType of "Video" or "VideoAVS"; any other non-empty type is passed on as the
        // asset type.
        if ((mimeType.contains("video") || mimeType.equals("application/mxf")) && (isDynamicMediaEnabled || isScene7Enabled) && (s7DamTypeVal.equals("Video") || s7DamTypeVal.equals("VideoAVS"))) {
        	s7SetTypeVal = "video";
            isDynamicVideo = true;
            attrs.add("data-editorkey", "video");
        } else if (!s7DamTypeVal.isEmpty()) {
            s7SetTypeVal = s7DamTypeVal;
        }
    }
    slingRequest.setAttribute(ISREMOTE, isScene7Enabled);
    slingRequest.setAttribute("com.adobe.cq.assets.contentrenderer.asset.dmAssetType", s7SetTypeVal);
    slingRequest.setAttribute("com.adobe.cq.assets.contentrenderer.dynamicVideo", isDynamicVideo);

    attrBuilder.add("data-dm-asset-type", s7SetTypeVal);
    attrBuilder.add("data-asset-mimetype", mimeType);

    boolean checkedOut = false;
    boolean canCheckOut = false;
    boolean canCheckIn = false;
    boolean parentCheckedOut = false;
    AssetCheckoutService checkoutSvc = sling.getService(AssetCheckoutService.class);
    // Check-out and check-in rights are asked only for items that are not sub-assets; the parent's
    // checkout state is read when a parent exists.
    if (checkoutSvc != null) {
        checkedOut = checkoutSvc.isCheckedOut(asset);
        if (!isSubAsset) {
            canCheckOut = checkoutSvc.canCheckOut(asset, privileges);
            canCheckIn = checkoutSvc.canCheckIn(asset, privileges);
        }
        if (parentAsset != null) {
            parentCheckedOut = checkoutSvc.isCheckedOut(parentAsset);
        }
    }
    String checkedOutBy = "";
    String checkedOutByFormattedName = "";
    boolean checkedOutByCurrentUser = false;
    boolean checkedOutParentAssetByCurrentUser = false;
    // The current-user check compares the checkout owner with the current authorizable's id.
    if (checkedOut) {
        checkedOutBy = checkoutSvc.getCheckedOutBy(asset);
        checkedOutByFormattedName = AuthorizableUtil.getFormattedName(resource.getResourceResolver(), checkedOutBy);

        checkedOutByCurrentUser = authorizable.getID().equals(checkedOutBy);
    }
    if (parentCheckedOut) {
		String parentCheckedOutBy = checkoutSvc.getCheckedOutBy(parentAsset);
        checkedOutParentAssetByCurrentUser = authorizable.getID().equals(parentCheckedOutBy);
    }

    slingRequest.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isCheckedOut",checkedOut);
    slingRequest.setAttribute("com.adobe.cq.assets.contentrenderer.asset.canCheckOut",canCheckOut);
    slingRequest.setAttribute("com.adobe.cq.assets.contentrenderer.asset.canCheckIn",canCheckIn);
    slingRequest.setAttribute("com.adobe.cq.assets.contentrenderer.asset.checkedOutBy",checkedOutBy);
    slingRequest.setAttribute("com.adobe.cq.assets.contentrenderer.asset.checkedOutByFormatted",checkedOutByFormattedName);
    slingRequest.setAttribute("com.adobe.cq.assets.contentrenderer.asset.checkedOutByCurrentUser",checkedOutByCurrentUser);
    slingRequest.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isParentAssetCheckedOut",parentCheckedOut);

    slingRequest.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isParentAssetCheckedOutByCurrentUser",checkedOutParentAssetByCurrentUser);

    attrBuilder.addOther("can-compare", String.valueOf(canCompare));
    attrBuilder.add("data-asset-is-sub-asset", isSubAsset);
    attrBuilder.add("data-asset-is-checked-out", checkedOut);
    attrBuilder.add("data-asset-can-check-out", canCheckOut);
    attrBuilder.add("data-asset-can-check-in", canCheckIn);
    attrBuilder.add("data-asset-checked-out-by", checkedOutBy);
    attrBuilder.add("data-asset-checked-out-by-formatted", checkedOutByFormattedName);
    attrBuilder.add("data-asset-checked-out-by-current-user", checkedOutByCurrentUser);
    attrBuilder.add("data-parent-asset-is-checked-out", parentCheckedOut);
    attrBuilder.add("data-parent-asset-checked-out-by-current-user", checkedOutParentAssetByCurrentUser);
    attrBuilder.add("data-msm-is-livecopy",isLiveCopy);

    boolean workflowActive = false;
    boolean workflowFailure = false;
    AssetProcessingStateProvider assetProcService = sling.getService(AssetProcessingStateProvider.class);
    // A processing asset marks the workflow active. For video with a media flag on, a jcr:content
    // status starting with "Error", or any status other than "Finished" once processing has
    // stopped, marks failure.
    boolean assetProcessingInProgress = assetProcService.isProcessing(asset);
    if (assetProcessingInProgress) {
    	workflowActive = true;
    }
    if ( resNode.hasNode("jcr:content") && mimeType.contains("video") &&
    		(isDynamicMediaEnabled || isScene7Enabled)
    		&& resNode.getNode("jcr:content").hasProperty("status")) {
        String status = resNode.getNode("jcr:content").getProperty("status")
                .getString();
        if (status.indexOf("Error") == 0) {
            workflowFailure = true;
        } else if(!assetProcessingInProgress && !status.equals("Finished")) {
            workflowFailure = true;
        }
    }

    attrBuilder.add("data-workflow-active", workflowActive);
    attrBuilder.add("data-workflow-failure", workflowFailure ? "true" : "false");

    // remote sets point their thumbnail at the image server
    String remoteThumbnail = null;
    // Remote sets get a data-remotepath made of the escaped first related item, ".remoteset/" and
    // the file, and a thumbnail under the context path at /is/image/ plus the file.
    if (!isContentFragment && isS7SetVal && s7DamTypeVal.equalsIgnoreCase("remote")) {
        if(!scene7FirstRelatedVal.isEmpty()){
            attrs.add("data-remotepath", Text.escapePath(scene7FirstRelatedVal) + ".remoteset/" + scene7FileVal);
        }
        remoteThumbnail = request.getContextPath() + "/is/image/" + scene7FileVal;
    }
    slingRequest.setAttribute("com.adobe.cq.assets.contentrenderer.asset.remoteThumbnail",remoteThumbnail);
    String selectRel = "Select";

    // The status comes from metadata dam:status, "" when absent.
    String assetStatus = ResourceUtil.getValueMap(resMetadata).get("dam:status", "");

    slingRequest.setAttribute("com.adobe.cq.assets.contentrenderer.asset.status",assetStatus);
    attrBuilder.addOther("status", assetStatus);

    double assetRating = 0;
    // Average rating from jcr:content and creative rating from metadata xmp:Rating both default to
    // 0.0; sets are marked as not downloadable.
    if (resource.getChild("jcr:content") != null ) {
    	assetRating = resource.getChild("jcr:content").getValueMap().get("averageRating", 0.0);
    }

    slingRequest.setAttribute("com.adobe.cq.assets.contentrenderer.asset.averageRating",assetRating);
    slingRequest.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isArchive",isArchive(resMetadata));

    double creativeRating = 0;
    if (resource.getChild("jcr:content/metadata") != null ) {
    	creativeRating = resource.getChild("jcr:content/metadata").getValueMap().get("xmp:Rating", 0.0);
    }
    slingRequest.setAttribute("com.adobe.cq.assets.contentrenderer.asset.creativeRating",creativeRating);
    slingRequest.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isDownloadable",!isS7SetVal);

    slingRequest.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isSnippetTemplate", isSnippetTemplate(resource));

    boolean isStockAsset = StockUtil.isStockAsset(resource);
    slingRequest.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isStockAsset", isStockAsset);
    // Stock assets expose their stock id, a /libs/dam/stock/asset/<id> path and their license
    // state as meta attributes.
    if (isStockAsset) {
       String  stockAssetId = ResourceUtil.getValueMap(resMetadata).get("stock:id","");
       String  stockAssetPath = "/libs/dam/stock/asset/" + stockAssetId;
       
       attrBuilder.addOther("stock-asset", String.valueOf(isStockAsset));
       attrBuilder.addOther("stock-id", stockAssetId);
       attrBuilder.addOther("stock-path", stockAssetPath);

       boolean isStockAssetLicensed = StockUtil.isStockAssetLicensed(resource);
       slingRequest.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isStockAssetLicensed", isStockAssetLicensed);
       attrBuilder.addOther("stock-asset-licensed", String.valueOf(isStockAssetLicensed));

       slingRequest.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isStockAccessible",StockUtil.isStockAccessible(resource.getResourceResolver()));

    }

    out.write("\n");
    out.write("\n");
    out.write("\n");
    out.write("\n\n\n\n");
 // Builds the preview link for the share. Assets link to "/linksharepreview.html" followed by the
 // escaped asset path, or by the master path for page-view types with a "pages" relation; a share
 // token "sh" is appended, with the request's "path" parameter when non-blank. Folders link to
 // "/linkshare.html?" with sh and the escaped folder path. Example: asset /x/y.jpg with sh=T and
 // an empty context path gives "/linksharepreview.html/x/y.jpg?sh=T".
 String shareToken = null;
    if(request.getParameter("sh") != null){
    shareToken = request.getParameter("sh");
    }
    String href = "#";
    String translatedPath = request.getContextPath();
    String assetView= Text.escapePath(resource.getPath());
    if (currentNode.isNodeType("dam:Asset")) {
    Asset previewedAsset = resource.adaptTo(Asset.class);
    String masterPath = "";
    String subAssetsURLStr = "/linksharepreview.html";
    Set<String> pageViewMimeTypes = new HashSet<String>();
    pageViewMimeTypes.add("application/pdf");
    pageViewMimeTypes.add("application/x-indesign");
    pageViewMimeTypes.add("application/postscript");
    pageViewMimeTypes.add("application/vnd.openxmlformats-officedocument.presentationml.presentation");
    pageViewMimeTypes.add("application/vnd.ms-powerpoint");
    if (previewedAsset.isSubAsset()) {
    Text.escapePath(currentNode.getParent().getParent().getPath());
    }
    Iterator<com.adobe.granite.asset.api.Asset> forwardedAssetRelations = ((com.adobe.granite.asset.api.Asset) resource.adaptTo(com.adobe.granite.asset.api.Asset.class)).listRelated("pages");
    if (pageViewMimeTypes.contains(asset.getMimeType()) && forwardedAssetRelations.hasNext()) {
    masterPath = forwardedAssetRelations.next().adaptTo(Asset.class).getPath();
    }
    subAssetsURLStr += !masterPath.equals("") ? Text.escapePath(masterPath) : assetView;
    translatedPath += subAssetsURLStr;
    if (shareToken != null) {
    String path ="";
    if(request.getParameter("path") != null){
        path = request.getParameter("path");
    }
    // The path parameter is appended as received, without escaping.
    if(StringUtils.isNotBlank(path)){
        translatedPath += "?sh=" + shareToken +"&path="+path;
    } else{
       translatedPath += "?sh=" + shareToken;
    }
    }
    }else if(currentNode.isNodeType("nt:folder")){
    translatedPath += "/linkshare.html?";

    if (shareToken != null) {
    translatedPath += "sh=" + shareToken + "&path="+assetView;
    }
    }
    // Other node types keep just the context path; getValidHref checks the result before it goes
    // into an attribute.
    href = xss.getValidHref(translatedPath);

    out.write('\n');
	
	String downloadButton = "Queue Download";
	attrs.add("data-linkshare-preview-navigation-href", href);
	attrs.add("data-item-type", inplaceContentScope);
	
	// Has to be set before the meta include below, which runs in this same request.
	slingRequest.setAttribute("com.adobe.assets.meta.attributes",attrBuilder);
	out.write("\n");
    out.write("\n");
    if (_jspx_meth_cq_include_0(_jspx_page_context))
      return;

    out.write("\n");
    out.write("<coral-card ");
    // AttrBuilder renders its collected attributes here, including the editor key, can-compare,
    // can-findsimilar and the preview href.
    out.print( attrs);
    out.write("> <coral-card-asset>\n");
    if (_jspx_meth_cq_include_1(_jspx_page_context))
      return;

    out.write("\n");
    out.write("</coral-card-asset> <coral-card-content> <coral-card-context>");
    out.print( xss.encodeForHTML(contextLabel) );
    out.write("</coral-card-context>\n");
    out.write("<coral-card-title class=\"foundation-collection-item-title\">");
    out.print(xss.encodeForHTML( resourceTitle) );
    out.write("</coral-card-title>\n");

    // The subtitle shows the node name only when it differs from the title, ignoring case.
    if(!resource.getName().equalsIgnoreCase(resourceTitle)) {

    out.write(" <coral-card-subtitle\n");
    out.write("\tclass=\"foundation-collection-item-subtitle\">");
    out.print(xss.encodeForHTML( resource.getName()) );
    out.write("</coral-card-subtitle>\n");

    }

    out.write(" <coral-card-propertylist> ");
 // Resolution is listed only when a label was built; size is always listed.
 if (resolutionLabel.length() > 0) {

    out.write("\n");
    out.write("<coral-card-property\n");
    out.write("\ttitle=\"");
    out.print( xss.encodeForHTMLAttr(i18n.get("resolution")) );
    out.write("\"\n");
    out.write("\tdata-width=\"");
    out.print( width );
    out.write("\">");
    out.print( xss.encodeForHTML( resolutionLabel) );
    out.write("</coral-card-property>\n");

 } 

    out.write(" <coral-card-property data-size=\"");
    out.print( assetSize );
    out.write("\"\n");
    out.write("\ttitle=\"");
    out.print( xss.encodeForHTMLAttr(i18n.get("size")) );
    out.write("\">");
    out.print( xss.encodeForHTML(assetSizeLabel) );
    out.write("</coral-card-property>\n");
    out.write("</coral-card-propertylist> </coral-card-content> ");
    if (_jspx_meth_cq_include_2(_jspx_page_context))
      return;

    out.write("\n");
    out.write("</coral-card>\n");
    out.write("<coral-quickactions scrollonfocus=\"off\" target=\"_prev\"\n");
    out.write("\talignmy=\"left top\" alignat=\"left top\"> <coral-quickactions-item\n");
    out.write("\ticon=\"check\" class=\"foundation-collection-item-activator\">");
    out.print( xss.encodeForHTML(i18n.get(selectRel)) );
    out.write("</coral-quickactions-item>\n");


 // Download is offered to admins or for unexpired items, and never when the size is 0; it uses the
 // expiry values computed for display, not the earlier action flags.
 if ((isDamAdmin || (!isAssetExpired && !isSubAssetExpired)) && assetSize != 0) { 

    out.write(" <coral-quickactions-item\n");
    out.write("\ticon=\"download\"\n");
    out.write("\tclass=\"cq-damadmin-admin-actions-adhocassetshare-download-activator foundation-collection-action\"\n");
    out.write("\tdata-href=\"");
    out.print(xss.getValidHref("/mnt/overlay/dam/gui/content/assets/downloadasset.html"));
    out.write("\"\n");
    out.write("\tdata-itempath=\"");
    out.print( xss.encodeForHTMLAttr(resourcePath));
    out.write("\"\n");
    out.write("\tdata-haslicense-href=\"");
    out.print(xss.getValidHref("/mnt/overlay/dam/gui/content/assets/haslicense.html"));
    out.write("\"\n");
    out.write("\tdata-license-href=\"");
    out.print(xss.getValidHref("/mnt/overlay/dam/gui/content/assets/licensecheck.external.html"));
    out.write("\">");
    out.print( xss.encodeForHTML(i18n.get(downloadButton)) );
    out.write("</coral-quickactions-item>\n");

} 

    out.write(" </coral-quickactions>");
  } catch (java.lang.Throwable t) {
    // Any failure other than SkipPageException clears buffered output and goes to the page's error
    // handling; the page context is released in every case.
    if (!(t instanceof SkipPageException)){
      out = _jspx_out;
      if (out != null && out.getBufferSize() != 0)
        try {
          out.clearBuffer();
        } catch (IOException e) {}
      if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
    }
  } finally {
    _jspxFactory.releasePageContext(_jspx_page_context);
  }
}

  /**
   * Runs the smart crop render condition include; true means SKIP_PAGE and the caller stops
   * rendering, and the handler returns to the pool either way.
   */
  private boolean _jspx_meth_sling_include_0(PageContext _jspx_page_context)
          throws Throwable {
        _jspx_page_context.getOut();
        //  sling:include
        IncludeTagHandler _jspx_th_sling_include_0 = (IncludeTagHandler) _jspx_tagPool_sling_include.get(IncludeTagHandler.class);
        _jspx_th_sling_include_0.setPageContext(_jspx_page_context);
        _jspx_th_sling_include_0.setParent(null);
        _jspx_th_sling_include_0.setResourceType("dam/gui/components/s7dam/smartcroprenditions/rendercondition");
        _jspx_th_sling_include_0.doStartTag();
        if (_jspx_th_sling_include_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            _jspx_tagPool_sling_include.reuse(_jspx_th_sling_include_0);
            return true;
        }
        _jspx_tagPool_sling_include.reuse(_jspx_th_sling_include_0);
        return false;
    }

  /**
   * Includes the shared meta script after the meta attributes are stored, with the same SKIP_PAGE
   * contract.
   */
  private boolean _jspx_meth_cq_include_0(PageContext _jspx_page_context)
          throws Throwable {
        _jspx_page_context.getOut();
        //  cq:include
        IncludeTag _jspx_th_cq_include_0 = (IncludeTag) _jspx_tagPool_cq_include.get(IncludeTag.class);
        _jspx_th_cq_include_0.setPageContext(_jspx_page_context);
        _jspx_th_cq_include_0.setParent(null);
        _jspx_th_cq_include_0.setScript("/libs/dam/gui/coral/components/admin/contentrenderer/card/common/meta.jsp");
        _jspx_th_cq_include_0.doStartTag();
        if (_jspx_th_cq_include_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            _jspx_tagPool_cq_include.reuse(_jspx_th_cq_include_0);
            return true;
        }
        _jspx_tagPool_cq_include.reuse(_jspx_th_cq_include_0);
        return false;
    }

  /**
   * Includes the asset viewer inside the coral-card-asset element.
   */
  private boolean _jspx_meth_cq_include_1(PageContext _jspx_page_context)
          throws Throwable {
        _jspx_page_context.getOut();
        //  cq:include
        IncludeTag _jspx_th_cq_include_1 = (IncludeTag) _jspx_tagPool_cq_include.get(IncludeTag.class);
        _jspx_th_cq_include_1.setPageContext(_jspx_page_context);
        _jspx_th_cq_include_1.setParent(null);
        _jspx_th_cq_include_1.setScript("/libs/dam/gui/coral/components/admin/contentrenderer/card/asset/assetViewer.jsp");
        _jspx_th_cq_include_1.doStartTag();
        if (_jspx_th_cq_include_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            _jspx_tagPool_cq_include.reuse(_jspx_th_cq_include_1);
            return true;
        }
        _jspx_tagPool_cq_include.reuse(_jspx_th_cq_include_1);
        return false;
    }

  /**
   * Includes the relationships script after the card content and before the card closes.
   */
  private boolean _jspx_meth_cq_include_2(PageContext _jspx_page_context)
          throws Throwable {
        _jspx_page_context.getOut();
        //  cq:include
        IncludeTag _jspx_th_cq_include_2 = (IncludeTag) _jspx_tagPool_cq_include.get(IncludeTag.class);
        _jspx_th_cq_include_2.setPageContext(_jspx_page_context);
        _jspx_th_cq_include_2.setParent(null);
        _jspx_th_cq_include_2.setScript("/libs/dam/gui/coral/components/admin/contentrenderer/card/common/applicableRelationships.jsp");
        _jspx_th_cq_include_2.doStartTag();
        if (_jspx_th_cq_include_2.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            _jspx_tagPool_cq_include.reuse(_jspx_th_cq_include_2);
            return true;
        }
        _jspx_tagPool_cq_include.reuse(_jspx_th_cq_include_2);
        return false;
    }
}
