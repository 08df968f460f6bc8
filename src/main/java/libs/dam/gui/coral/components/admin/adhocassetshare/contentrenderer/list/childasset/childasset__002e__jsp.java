/*
 * Renders one table row for an asset or folder in a link-share listing; _jspService drives the
 * whole render and the private helpers answer single questions about the resource. The service
 * method works out the user's permissions, publication state, type label, size, resolution,
 * checkout and set details. It stores most of these as request attributes for other renderers of
 * the same request, and as data attributes on the row tag and on a hidden metadata attribute
 * builder. Several values are cached on the request so later rows in the same listing reuse them:
 * the admin flag, the pending-replication map, formatted user names and the remote mount point.
 * The row markup is written last, after every value it prints is settled.
 */
package libs.dam.gui.coral.components.admin.adhocassetshare.contentrenderer.list.childasset;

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

public final class childasset__002e__jsp extends HttpJspBase implements JspSourceDependent {
	/**
	 * Name of the request attribute under which the scene7 feature-flag state is published near
	 * the end of the render.
	 */
	public static final String ISREMOTE = "isremote";

	/**
	 * Looks the key up as an i18n variable and escapes the result for an HTML text node;
	 * outAttrVar below does the same for an attribute value, so choose by where the string lands.
	 */
	protected final String outVar(XSSAPI xssAPI, I18n i18n, String key) {
		return xssAPI.encodeForHTML(i18n.getVar(key));
	}

	protected final String outAttrVar(XSSAPI xssAPI, I18n i18n, String key) {
		return xssAPI.encodeForHTMLAttr(i18n.getVar(key));
	}

	/**
	 * Keys of the view-settings JSON that getViewSettings builds: view name, card width, insight
	 * flag, listed properties and date format.
	 */
	final String VIEW_SETTINGS_PN_INSIGHT = "insight";
	final String VIEW_SETTINGS_PN_NAME = "name";
	final String VIEW_SETTINGS_PN_CARD_WIDTH = "cardWidth";
	final String VIEW_SETTINGS_PN_PROPS = "properties";
	final String VIEW_SETTINGS_PN_DATE_FORMAT = "dateFormat";

	// Property names for asset
	final String VIEW_PN_LAST_MODIFICATION = "asset.assetLastModification";
	/**
	 * Property identifiers placed in the view-settings properties array; most match the suffix of
	 * a com.adobe.cq.assets.contentrenderer.asset.* request attribute set in _jspService, e.g.
	 * asset.commentsCount.
	 */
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
	 * View name used when the user has no stored preference or showInsight is set, and the name
	 * written into the fallback settings.
	 */
	final String DEFAULT_VIEW_SETTING_NAME = "large";
	final String VIEW_SETTINGS_PREFERENCE_NAME = "dam.viewsettings";
	final String COLUMN_WIDTH_PREFERENCE_NAME = "dam.viewsettings.columnWidth";
	/**
	 * getViewConfigResource asks the configuration resolver for bucket settings at
	 * dam/assetview/<view>, e.g. dam/assetview/large.
	 */
	final String VIEW_SETTINGS_CONFIG_BUCKET = "settings";
	final String VIEW_SETTINGS_CONFIG_PATH = "dam/assetview";

	/**
	 * Keys of the maps returned by getVideoRenditions and getAudioRenditions; the ogg key is
	 * shared by both, holding a video path in one map and an audio path in the other.
	 */
	final String RENDITION_TYPE_OGG = "rendition.ogg";
	final String RENDITION_TYPE_MP4 = "rendition.mp4";
	final String RENDITION_TYPE_MPEG = "rendition.mpeg";
	final String RENDITION_TYPE_WAV = "rendition.wav";
	final String RENDITION_TYPE_M4V = "rendition.m4v";

	/**
	 * These three keys are set together by getVideoRenditions, only when a rendition carries
	 * dam:proxyUrl and the dynamic media flag is on.
	 */
	final String RENDITION_TYPE_PROXY = "rendition.proxy";
	final String RENDITION_TYPE_PROXY_THUMB = "rendition.proxy.thumbnail";
	final String RENDITION_TYPE_PROXY_MIMETYPE = "rendition.proxy.mimetype";

	/**
	 * Request attribute whose presence alone, whatever its value, makes getViewSettings ignore the
	 * user's stored view.
	 */
	final String SHOW_INSIGHT = "showInsight";

	/**
	 * In getThumbnailUrl an original of 5,242,880 bytes or more falls back to the default
	 * thumbnail, even when its type could be shown on the web.
	 */
	final long MAX_PREVIEW_SIZE = 5 * 1024 * 1024L; // 5MB in binary units

	/**
	 * Portal replication properties on jcr:content; getPublicationStatus prefers them over
	 * cq:lastReplicated data only while they are at least as recent.
	 */
	final String REPLICATION_ACTION_STATUS_PROP = "dam:portalReplicationAction";
	final String REPLICATION_LAST_PUBLISHED = "dam:portalReplicationDate";

	private List<String> getActionRels(Resource r, Asset asset, AccessControlManager acm) {
		List<String> cssActionsList = new ArrayList<>();
		return cssActionsList;
	}

	/**
	 * Builds an escaped repository path for a thumbnail near the requested width. With a best-fit
	 * rendition, GIFs use the original when showOriginalForGifImages is set, a best fit that is
	 * the original itself gives the service default unless showOriginalIfNoRenditionAvailable is
	 * set, and otherwise the rendition path is used, e.g.
	 * /content/dam/a.png/jcr:content/renditions/<name>. Without a best fit, the original is used
	 * only if web-renderable with a dam:size below MAX_PREVIEW_SIZE.
	 */
	private String getThumbnailUrl(Asset asset, int width, boolean showOriginalIfNoRenditionAvailable, boolean showOriginalForGifImages, SlingScriptHelper sling) {
		String thumbnailPath = null;

		DefaultThumbnailService dts = sling.getService(DefaultThumbnailService.class);

		// A null asset yields the default thumbnail for an unknown type when the thumbnail service
		// is available.
		if(dts != null && asset == null)
			return dts.getDefaultThumbnail(null);

		String mimeType = asset.getMimeType();
		Rendition bestfitRendition = UIHelper.getBestfitRendition(asset, width);

		if(bestfitRendition != null)
		{

			if ("image/gif".equals(mimeType) && showOriginalForGifImages)
			{
				Rendition original = asset.getRendition("original");
				thumbnailPath = original.getPath();
			}
			else if ("original".equals(bestfitRendition.getName()) && !showOriginalIfNoRenditionAvailable)
				thumbnailPath = dts.getDefaultThumbnail(mimeType);
			else
				thumbnailPath = asset.getPath() + "/jcr:content/renditions/" + bestfitRendition.getName();
		}
		else
		{

			Rendition original = asset.getRendition("original");
			// dam:size is read as text and parsed below; when it is missing the original is not
			// used and the default thumbnail is returned.
			String size = asset.getMetadata("dam:size") != null ? asset.getMetadata("dam:size").toString() : null;

			if(original != null && UIHelper.canRenderOnWeb(original.getMimeType()) && size != null
					&& Long.parseLong(size) < MAX_PREVIEW_SIZE)
			{
				thumbnailPath = original.getPath();
			}
			else
				thumbnailPath = dts.getDefaultThumbnail(mimeType);
		}

		// Escaping is done once here for every branch, so a path with spaces reaches the URL
		// encoded before the caller appends its query string.
		thumbnailPath = Text.escapePath(thumbnailPath);
		return thumbnailPath;
	}

	/**
	 * Short form with no node and no smart-crop action; without a node the set checks are skipped,
	 * so the share and unshare actions depend only on isFragment.
	 */
	private List<String> getActionRels(boolean canReadWorkflow, boolean canReplicate, boolean canRemove, boolean canModifyAccessControl, boolean canModifyProperties, boolean canAddChildNodes, boolean isAssetExpired, boolean isSubAssetExpired, boolean isAdmin, boolean isFragment) {
		return getActionRels(null, canReadWorkflow, canReplicate, canRemove, canModifyAccessControl, canModifyProperties, canAddChildNodes, isAssetExpired, isSubAssetExpired, isAdmin, isFragment, false);
	}

	/**
	 * Collects the CSS class names of the actions offered on the row. A node with
	 * jcr:content/metadata/dam:scene7ID counts as a set-capable item, and one whose dam:s7damType
	 * ends with Set also counts as a set directory, which hides the share and unshare actions.
	 * Repository failures during this lookup leave both flags at zero.
	 */
	private List<String> getActionRels(Node rootNode, boolean canReadWorkflow, boolean canReplicate, boolean canRemove, boolean canModifyAccessControl, boolean canModifyProperties, boolean canAddChildNodes, boolean isAssetExpired, boolean isSubAssetExpired, boolean isAdmin, boolean isFragment, boolean hasSmartCrop) {

		List<String> popoverSpectrumActions = new ArrayList<>();
		int isDMSet = 0;
		int isDMSetDirectory = 0;
		if (rootNode != null) {
			try {
				if (rootNode.hasProperty("jcr:content/metadata/dam:scene7ID")) {
					String s7AssetType = rootNode.hasProperty("jcr:content/dam:s7damType")
							? rootNode.getProperty("jcr:content/dam:s7damType").getString() : "";
					isDMSet = 1;
					if (s7AssetType.endsWith("Set")) {
						isDMSetDirectory = 1;
					}
				}
			} catch	(Exception e) {
				// ignore
			}
		}

		// Remove-from-collection is offered in every case, expired or not.
		popoverSpectrumActions.add("cq-damadmin-admin-actions-removefromcollection");

		// Non-admins lose copy, publish, move, share and create while the asset or one of its
		// subassets is expired; unpublish, delete and smart crop below stay available. Example: an
		// expired, non-set, non-fragment asset with canReplicate and canRemove gives
		// removefromcollection, both unpublish classes, mpunshare and delete.
		if (isAdmin || (!isAssetExpired && !isSubAssetExpired)) {

			boolean isShare = false;
			popoverSpectrumActions.add("cq-siteadmin-admin-actions-copy-activator");

			if (canReadWorkflow || canReplicate) {
				popoverSpectrumActions.add("cq-siteadmin-admin-actions-publish-activator");
			}

			if (canReplicate) {
				popoverSpectrumActions.add("cq-damadmin-admin-actions-publish-activator");
				if (isDMSetDirectory == 0 && !isFragment) {
					popoverSpectrumActions.add("cq-damadmin-admin-actions-mpshare-activator");
				}

				if (isDMSet != 0) {
					popoverSpectrumActions.add("cq-damadmin-admin-actions-dmpublish-activator");
				}
			}

			if (canRemove) {
				popoverSpectrumActions.add("cq-damadmin-admin-actions-move-activator");
			}

			// Modifying access control enables both ad hoc and public link sharing, and isShare
			// then adds the generic share action after them.
			if (canModifyAccessControl) {
				isShare = true;
				popoverSpectrumActions.add("cq-damadmin-admin-actions-adhocassetshare-activator");
				popoverSpectrumActions.add("cq-damadmin-admin-actions-publicLinkShare-activator");
			}

			if (isShare) {
				popoverSpectrumActions.add("cq-damadmin-admin-actions-share-activator");
			}

			if (canModifyProperties && canAddChildNodes) {
				popoverSpectrumActions.add("cq-damadmin-admin-actions-create-activator");
			}
		}

		// Unpublish actions sit outside the expiry check, so replicators can withdraw expired
		// items.
		if (canReplicate) {
			popoverSpectrumActions.add("cq-damadmin-admin-actions-unpublish-activator");
			popoverSpectrumActions.add("cq-siteadmin-admin-actions-unpublish-activator");

			if (isDMSetDirectory == 0 && !isFragment) {
				popoverSpectrumActions.add("cq-damadmin-admin-actions-mpunshare-activator");
			}

			if (isDMSet != 0) {
				popoverSpectrumActions.add("cq-damadmin-admin-actions-dmpublish-activator");
			}
		}

		if (canRemove) {
			popoverSpectrumActions.add("cq-damadmin-admin-actions-delete-activator");
		}

		if(hasSmartCrop){
			popoverSpectrumActions.add("cq-damadmin-admin-actions-smartcrop-activator");
		}

		return popoverSpectrumActions;
	}

	/**
	 * Turns the language root above the path into a label. For a root ending in /fr the label is
	 * the display name of fr in the JVM's default locale followed by (fr), e.g. French (fr); a
	 * code with no locale still gives " (xx)" with a leading space. With multiLanguage true, a
	 * path that is itself the language root gets an empty label.
	 */
	private String getDisplayLanguage(String assetPath, Boolean multiLanguage) {
		String isoCode = null;
		Locale locale = null;
		String displayPath = "";

		String languageRoot = LanguageUtil.getLanguageRoot(assetPath);

		if(languageRoot != null && (!multiLanguage || !languageRoot.equals(assetPath)))
			isoCode =  languageRoot.substring(languageRoot.lastIndexOf("/") + 1);

		if(isoCode != null) {
			locale = LanguageUtil.getLocale(isoCode);
			if(locale != null)
				displayPath = locale.getDisplayLanguage();
			displayPath = displayPath + " (" + isoCode + ")";
		}

		return displayPath;
	}

	/**
	 * True only when jcr:content/metadata/dam:merged-type equals template; repository errors go to
	 * the servlet log and read as false.
	 */
	private boolean isMergedPrintTemplate(Node rootNode) {
		boolean isMergedPrintTemplate = false;

		try {
			if (rootNode.hasProperty("jcr:content/metadata/dam:merged-type")) {
				if (rootNode.getProperty("jcr:content/metadata/dam:merged-type").getString().equals("template")) {
					isMergedPrintTemplate = true;
				}
			}
		} catch (Exception e) {
			log("Exception occurred while checking whether the asset is Merged print Template " + e.getMessage());
		}
		return isMergedPrintTemplate;
	}

	/**
	 * True when the node has a jcr:content/related/catalog-pages child; errors are logged and read
	 * as false.
	 */
	private boolean isMergedPrintAsset(Node rootNode) {
		try {
			return rootNode.hasNode("jcr:content/related/catalog-pages");
		} catch (Exception e) {
			log("Exception occurred while checking whether the asset is Merged print asset " + e.getMessage());
		}
		return false;
	}

	/**
	 * Looks for an XML rendition named after the node without its extension, e.g. brochure.indd
	 * needs jcr:content/renditions/brochure.xml.
	 */
	private boolean hasIndesignTags(Node rootNode) {
		try {
			return rootNode.hasNode("jcr:content/renditions/" + getResourceName(rootNode) +".xml");
		} catch (Exception e) {
			log("Exception occurred while checking whether the asset has indesign tag's xml exported " + e.getMessage());
		}
		return false;
	}

	/**
	 * Strips only the last extension: photo.final.jpg gives photo.final, while .hidden stays
	 * unchanged because a dot at index 0 is kept.
	 */
	private static String getResourceName(Node resource) throws RepositoryException {
		String name = resource.getName();
		int indexOfExt = name.lastIndexOf('.');
		if (indexOfExt > 0) {
			name = name.substring(0, indexOfExt);
		}
		return name;
	}

	/**
	 * Returns the property as a string with an empty default, so callers see null only when the
	 * rendition has no properties map at all.
	 */
	private String getProxyRenditionProperty(Rendition rendition, String property) {

		String proxyRenditionProperty = null;

		ValueMap proxyRenditionProperties = rendition.getProperties();

		if(proxyRenditionProperties != null)
			proxyRenditionProperty = proxyRenditionProperties.get(property, "");

		return proxyRenditionProperty;
	}

	/**
	 * Scans every rendition once, skipping the original when the allowOriginal request attribute
	 * is false. With the dynamic media flag on, a rendition with dam:proxyUrl becomes the proxy
	 * entry, built as service URL + private/ + registration id + proxy URL; otherwise ogg, mp4 and
	 * m4v paths are picked by mime type. When several renditions match one type, the last one
	 * listed wins.
	 */
	private Map<String, String> getVideoRenditions(Asset asset, SlingScriptHelper sling) {
		String ogg = null;
		String mp4 = null;
		String m4v = null;
		String proxyThumb = null;
		String proxyRendition = null;
		String proxyMimeType = null;
		Map<String, String> renditions = new HashMap<>();
		SlingHttpServletRequest request = sling.getRequest();

		// A missing allowOriginal attribute means originals are allowed.
		boolean allowOriginal = request.getAttribute("allowOriginal") != null ? (Boolean)request.getAttribute("allowOriginal") : true;

		boolean isFeatureEnabled = false;
		Features features = sling.getService(Features.class);

		// The flag must be both registered and enabled; an unknown flag counts as off.
		if (features.getFeature("com.adobe.dam.asset.dynamicmedia.feature.flag") != null && features.isEnabled("com.adobe.dam.asset.dynamicmedia.feature.flag"))
			isFeatureEnabled = true;

		Iterator<? extends Rendition> ritr = asset.listRenditions();
		while (ritr.hasNext()) {
			Rendition rendition = ritr.next();
			String mimeType = rendition.getMimeType();

			if(!allowOriginal && "original".equals(rendition.getName()))
				continue;

			String proxyUrl = null;
			if (isFeatureEnabled)
				proxyUrl = getProxyRenditionProperty(rendition, "dam:proxyUrl");
			// A rendition with a proxy URL is not also examined as ogg, mp4 or m4v.
			if (StringUtils.isNotEmpty(proxyUrl)) {

				String dmServerURL = DynamicMediaServicesConfigUtil.getServiceUrl(request.getResourceResolver());
				proxyRendition = dmServerURL + "private/" + DynamicMediaServicesConfigUtil.getRegistrationId(request.getResourceResolver()) + proxyUrl;
				proxyMimeType = rendition.getMimeType();
				proxyThumb = "/is/image" + asset.getPath();

			} else if (mimeType != null) {

				if (mimeType.equals("video/ogg"))
					ogg = rendition.getPath();
				if (mimeType.equals("video/mp4"))
					mp4 = rendition.getPath();
				// Matches any mime type ending in m4v, such as video/x-m4v, unlike the exact
				// checks above.
				if (rendition.getMimeType().endsWith("m4v"))
					m4v = rendition.getPath();
			}
		}
		if (ogg != null)
			renditions.put(RENDITION_TYPE_OGG, ogg);
		if (mp4 != null)
			renditions.put(RENDITION_TYPE_MP4, mp4);
		if (m4v != null)
			renditions.put(RENDITION_TYPE_M4V, m4v);

		if (proxyRendition != null) {

			renditions.put(RENDITION_TYPE_PROXY, proxyRendition);
			renditions.put(RENDITION_TYPE_PROXY_THUMB, proxyThumb);
			renditions.put(RENDITION_TYPE_PROXY_MIMETYPE, proxyMimeType);

		}
		return renditions;
	}

	/**
	 * Checks if the specified video asset can be played from a rendition or from the original
	 * @param asset asset to check
	 * @return true if supported; false otherwise
	 */
	private boolean isSupportedVideo(Asset asset, SlingScriptHelper sling) {
		// A video or flash asset counts as playable when at least one rendition or proxy entry
		// exists; otherwise only when originals are allowed and its own type is in the fallback
		// list. Example: video/webm with no renditions and no allowOriginal attribute returns
		// true.
		if (asset != null) {
			boolean allowOriginal = sling.getRequest().getAttribute("allowOriginal") != null ? (Boolean)sling.getRequest().getAttribute("allowOriginal") : true;

			final String mimeType = asset.getMimeType();
			if (mimeType == null)
				return false;

			if (mimeType.contains("video") || mimeType.equals("application/x-shockwave-flash")) {
				Map<String, String> renditions = getVideoRenditions(asset, sling);
				if (!renditions.isEmpty()) {

					return true;

				}
				else if (allowOriginal) {

					//If no video renditions are available, check whether the original asset type is supported
					if (mimeType.equals("video/mp4") || mimeType.equals("video/ogg") ||
					    mimeType.equals("video/quicktime") || mimeType.equals("video/webm") ||
					    mimeType.equals("video/x-ms-wmv") || mimeType.equals("application/x-shockwave-flash"))
					{
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Same scan as getVideoRenditions for ogg, mpeg and wav audio, without proxy handling;
	 * audio/x-wav and audio/wav both fill the wav key.
	 */
	private Map<String,String> getAudioRenditions(Asset asset, SlingScriptHelper sling) {
		String ogg = null;
		String mpeg = null;
		String wav = null;
		Map<String,String> renditions = new HashMap<String,String>();
		SlingHttpServletRequest request = sling.getRequest();

		boolean allowOriginal = request.getAttribute("allowOriginal") != null ? (Boolean)request.getAttribute("allowOriginal") : true;

		Iterator<? extends Rendition> ritr = asset.listRenditions();
		while (ritr.hasNext()) {
			Rendition rendition = ritr.next();
			if(!allowOriginal && "original".equals(rendition.getName()))
				continue;

			if (rendition.getMimeType().equals("audio/ogg"))
				ogg = rendition.getPath();
			if (rendition.getMimeType().equals("audio/mpeg"))
				mpeg = rendition.getPath();
			if (rendition.getMimeType().equals("audio/x-wav") || rendition.getMimeType().equals("audio/wav"))
				wav = rendition.getPath();
		}
		if (ogg != null)
			renditions.put(RENDITION_TYPE_OGG, ogg);
		if (mpeg != null)
			renditions.put(RENDITION_TYPE_MPEG, mpeg);
		if (wav != null)
			renditions.put(RENDITION_TYPE_WAV, wav);


		return renditions;
	}

	/**
	 * Checks if the specified audio asset can be played from a rendition or from the original
	 * @param asset asset to check
	 * @return true if supported; false otherwise
	 */
	private boolean isSupportedAudio(Asset asset, SlingScriptHelper sling) {
		if (asset != null) {
			boolean allowOriginal = sling.getRequest().getAttribute("allowOriginal") != null ? (Boolean)sling.getRequest().getAttribute("allowOriginal") : true;

			final String mimeType = asset.getMimeType();
			if (mimeType == null)
				return false;

			// Any mime type containing audio qualifies for the rendition check, e.g. audio/aac
			// with an audio/mpeg rendition returns true.
			if (mimeType.contains("audio")) {
				Map<String, String> renditions = getAudioRenditions(asset, sling);
				if (!renditions.isEmpty()) {

					return true;

				}
				else if (allowOriginal) {

					//If no audio renditions are available, check whether the original asset type is supported
					if (mimeType.equals("audio/mpeg") || mimeType.equals("audio/ogg") ||
					    mimeType.equals("audio/x-wav"))
					{
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Same default as the media scans: an absent attribute means originals are allowed.
	 */
	private boolean isOriginalAllowed(HttpServletRequest request) {
		return request.getAttribute("allowOriginal") != null ? (Boolean)request.getAttribute("allowOriginal") : true;
	}

	private String getResourceTitle(Resource resource, String noTitle) {
		String title = DamUtil.getTitle(resource);
		return title;
	}

	/**
	 * Only a positive count yields text; Activate picks the publication message and any other
	 * action the un-publication one. Example: count 3 with Activate gives "Publication Pending. #3
	 * in the queue."
	 */
	private String getStatus(int pendingCount, String actionName, I18n i18n) {
		String statusLabel = "";
		if (pendingCount > 0) {
			if ("Activate".equals(actionName)) {
				statusLabel = i18n.get("Publication Pending. #{0} in the queue.", "0 is the position in the queue", pendingCount);
			} else {
				statusLabel = i18n.get("Un-publication Pending. #{0} in the queue.", "0 is the position in the queue", pendingCount);
			}
		}

		return statusLabel;
	}
	/**
	 * Uses the highest queue position among the pending entries and reports it plus one. Example:
	 * entries at positions 0 and 2 give count 3; no entries leave -1, which becomes 0 and yields
	 * an empty string.
	 */
	private String getPublicationPendingStatus(ReplicationStatus rs, I18n i18n) {
		if (rs == null) {
			return "";
		}
		String actionName = "";
		int pendingCount = -1;
		for (ReplicationQueue.Entry entry: rs.getPending()) {
			if (entry.getQueuePosition() > pendingCount) {
				pendingCount = entry.getQueuePosition();
				actionName = entry.getAction().getType().getName();
			}
		}
		pendingCount++;
		return getStatus(pendingCount, actionName, i18n);
	}

	/**
	 * Reads action and position from the per-request buildEntryMap, so no replication status is
	 * fetched per row; a path missing from the map gives position -1, count 0 and an empty string.
	 */
	private String getPublicationPendingStatus(HttpServletRequest req, Resource targetRes, I18n i18n) {
		String actionName = "";
		int pendingCount = -1;

		String path = targetRes.getPath();

		Map<String, Pair<String, Integer>> bem = (Map<String, Pair<String, Integer>>) req.getAttribute("buildEntryMap");
		if (bem != null && bem.containsKey(path)) {
			Pair<String, Integer> actionIndex = bem.get(path);
			actionName = actionIndex.getKey();
			pendingCount = actionIndex.getValue();
		}
		pendingCount++;
		return getStatus(pendingCount, actionName, i18n);
	}

	/**
	 * Builds "On Time: <date>" and "Off Time: <date>" from Calendar properties, joined by a
	 * newline only when both exist; neither present gives an empty string.
	 */
	private String getOnOffTimeStatus(ValueMap props, I18n i18n, Locale locale) {
		if (props == null) {
			return "";
		}
		final Calendar onTime = props.get("onTime", Calendar.class);
		final Calendar offTime = props.get("offTime", Calendar.class);

		String status = "";
		if (onTime != null) {
			status += i18n.get("On Time") + ": ";
			status += formatTime(locale, onTime.getTimeInMillis());
		}
		if (offTime != null) {
			status += (status.length() > 0 ? "\n": "") + i18n.get("Off Time") + ": ";
			status += formatTime(locale, offTime.getTimeInMillis());
		}

		return status;
	}
	/**
	 * Formats epoch milliseconds in medium localized style for the given locale, using the JVM
	 * default time zone.
	 */
	private String formatTime(Locale locale, Long time) {
		DateTimeFormatter fmt = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM).withLocale(locale);
		return ZonedDateTime.ofInstant((new Date(time)).toInstant(), ZoneId.systemDefault()).format(fmt);
	}

	/**
	 * Mutable holder filled by getPublicationStatus and getOtherPublicationStatus. The action is
	 * PUBLISH, UNPUBLISH or unset, and the pending and later flags choose which status text is
	 * shown.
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
			return this.lastReplicationDate;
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
		 * Maps PUBLISH to globe and UNPUBLISH to globeStrike, ignoring case; any other non-null
		 * action gives null.
		 */
		public String getIcon() {
			String iconPath = null;
			if (this.action.equalsIgnoreCase("PUBLISH")) {
				iconPath = "globe";
			} else if (this.action.equalsIgnoreCase("UNPUBLISH")) {
				iconPath = "globeStrike";
			}
			return iconPath;
		}

		/**
		 * Pending is checked after later, so an item that is both reports Pending.
		 */
		public String getBriefStatus() {
			String status = "";
			if (isLater()) {
				status = "Later";
			}
			if (isPending()) {
				status = "Pending";
			}
			return status;
		}

		/**
		 * Same precedence as getBriefStatus: the pending text replaces the scheduled text when
		 * both flags are set.
		 */
		public String getDetailedStatus() {
			String status = "";
			if (isLater()) {
				status = this.laterStatus;
			}
			if (isPending()) {
				status = this.pendingStatus;
			}
			return status;
		}
	}

	/**
	 * Returns the pending action name. When buildEntryMap exists it is the only source, and a path
	 * missing from it gives an empty string; otherwise the replication queue entry with the
	 * highest position is used.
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
	 * Fallback status from standard replication data, checked in order: a pending queue entry,
	 * then scheduled activation or deactivation workflows, then cq:lastReplicated and
	 * cq:lastReplicationAction on jcr:content. Only the last step sets lastReplicationDate, so
	 * pending or scheduled items carry no date.
	 */
	private PublicationStatus getOtherPublicationStatus(HttpServletRequest req, Resource targetRes, I18n i18n) {
		PublicationStatus ps = new PublicationStatus();
		String pendingStatus;
		// The same map check as getPendingAction picks the source, so the status text and the
		// action come from the same data.
		Map bem = (Map) req.getAttribute("buildEntryMap");
		if (bem != null) {
			pendingStatus = getPublicationPendingStatus(req, targetRes, i18n);
		} else {
			pendingStatus = getPublicationPendingStatus(targetRes.adaptTo(ReplicationStatus.class), i18n);
		}

		if (pendingStatus.length() > 0) {
			ps.setPending(true);
			ps.setPendingStatus(pendingStatus);
			// The action comes from the pending queue entry: Activate means PUBLISH, any other UNPUBLISH.
			if ("Activate".equals(getPendingAction(req, targetRes))) {
				ps.setAction("PUBLISH");
			} else {
				ps.setAction("UNPUBLISH");
			}
		} else {
			final List<Workflow> scheduledWorkflows = getScheduledWorkflows(targetRes.adaptTo(WorkflowStatus.class));
			if (!scheduledWorkflows.isEmpty()) {
				ps.setLater(true);
				ps.setLaterStatus(getScheduledStatus(scheduledWorkflows, i18n, targetRes, req));

				// The list is sorted by start time ascending, so the workflow started last decides
				// PUBLISH or UNPUBLISH.
				final Workflow lastScheduledWorkflow = scheduledWorkflows.get(scheduledWorkflows.size() - 1);
				if (isScheduledActivationWorkflow(lastScheduledWorkflow)) {
					ps.setAction("PUBLISH");
				} else {
					ps.setAction("UNPUBLISH");
				}
			}
		}

		// Last replication data is used only when nothing is pending or scheduled; values other
		// than Activate or Deactivate leave the action unset.
		if (!ps.isPending() && !ps.isLater()) {
			final Resource contentResource = targetRes.getChild("jcr:content");
			if (contentResource != null) {
				ValueMap contentProps = contentResource.getValueMap();
				Calendar lrd = contentProps.get("cq:lastReplicated", Calendar.class);
				if (lrd != null) {
					ps.setLastReplicationDate(lrd.getTime());
				}
				String lastActionStatus = contentProps.get("cq:lastReplicationAction", String.class);
				if ("Deactivate".equals(lastActionStatus)) {
					ps.setAction("UNPUBLISH");
				} else if ("Activate".equals(lastActionStatus)) {
					ps.setAction("PUBLISH");
				}
			}
		}
		return ps;
	}

	/**
	 * Prefers the dam:portalReplicationAction data when it exists and either has no portal date or
	 * has one at least as late as cq:lastReplicated. Example: a portal date after
	 * cq:lastReplicated uses portal data, while an earlier portal date, or a portal date with no
	 * cq:lastReplicated, goes to getOtherPublicationStatus. Queued values mark the item pending,
	 * and Activate or Deactivate carry the portal date.
	 */
	private PublicationStatus getPublicationStatus(HttpServletRequest req, Resource targetRes, I18n i18n) {
		PublicationStatus ps = new PublicationStatus();
		final Resource contentResource = targetRes.getChild("jcr:content");
		if (contentResource != null) {
			ValueMap contentProps = contentResource.adaptTo(ValueMap.class);
			if (contentProps.containsKey(REPLICATION_ACTION_STATUS_PROP) &&
					(!contentProps.containsKey(REPLICATION_LAST_PUBLISHED) ||
					(contentProps.get("cq:lastReplicated", Calendar.class) != null &&
							(contentProps.get(REPLICATION_LAST_PUBLISHED, Calendar.class)
									.compareTo(contentProps.get("cq:lastReplicated", Calendar.class)) >= 0)))) {
				String actionStatus = contentProps.get(REPLICATION_ACTION_STATUS_PROP, String.class);
				Calendar replicationDate = contentProps.get(REPLICATION_LAST_PUBLISHED, Calendar.class);
				if ("ActivateQueued".equals(actionStatus)) {
					ps.setPending(true);
					ps.setPendingStatus(i18n.get("Publication Pending."));
					ps.setAction("PUBLISH");
				}
				if ("DeactivateQueued".equals(actionStatus)) {
					ps.setPending(true);
					ps.setPendingStatus(i18n.get("Un-publication Pending."));
					ps.setAction("UNPUBLISH");
				}
				if ("Activate".equals(actionStatus)) {
					ps.setAction("PUBLISH");
					if (replicationDate != null) {
						ps.setLastReplicationDate(replicationDate.getTime());
					}
				}
				if ("Deactivate".equals(actionStatus)) {
					ps.setAction("UNPUBLISH");
					if (replicationDate != null) {
						ps.setLastReplicationDate(replicationDate.getTime());
					}
				}
				// Errored portal actions are discarded in favour of the standard replication
				// status.
				if ("ActivateErrored".equals(actionStatus) || "DeactivateErrored".equals(actionStatus)) {
					return getOtherPublicationStatus(req, targetRes, i18n);
				}
			} else {
				return getOtherPublicationStatus(req, targetRes, i18n);
			}
		} else {
			return getOtherPublicationStatus(req, targetRes, i18n);
		}
		return ps;
	}
	/**
	 * Uses the request's own resource as the target.
	 */
	private PublicationStatus getPublicationStatus(HttpServletRequest req, I18n i18n) {
		Resource targetRes = ((SlingHttpServletRequest)req).getResource();
		return getPublicationStatus(req, targetRes, i18n);
	}

	/**
	 * Writes one block per workflow, separated by a blank line: Publication Pending with an
	 * optional Version line taken from the workflow's versions JSON keyed by this path, or
	 * Un-publication Pending. Each block ends with "Scheduled: <time> (<initiator>)".
	 */
	private String getScheduledStatus(List<Workflow> scheduledWorkflows, I18n i18n, Resource res, HttpServletRequest req) {
		final SlingHttpServletRequest slingRequest = (SlingHttpServletRequest)req;
		final String path = res.getPath();
		final StringBuilder scheduledStatus = new StringBuilder();
		int i = 0;
		for (Workflow scheduledWorkflow: scheduledWorkflows) {
			if (i > 0) {
				scheduledStatus.append("\n\n");
			}
			if (isScheduledActivationWorkflow(scheduledWorkflow)) {
				scheduledStatus.append(i18n.get("Publication Pending")).append("\n");
				try {
					final String versionJson = (String)scheduledWorkflow.getWorkflowData().
							getMetaDataMap().get("versions", String.class);
					if (versionJson != null) {
						JSONObject versions = new JSONObject(versionJson);
						// A versions object without this path throws JSONException, which only
						// drops the Version line; the rest of the block is still written.
						String version = versions.get(path).toString();
						if (StringUtils.isNotEmpty(version)) {
							scheduledStatus.append(i18n.get("Version")).append(": ").append(version).append("\n");
						}
					}
				} catch (JSONException ex) {
					// ignore
				}
			} else {
				scheduledStatus.append(i18n.get("Un-publication Pending")).append("\n");
			}
			scheduledStatus.append(i18n.get("Scheduled")).append(": ");
			// absoluteTime is epoch milliseconds; when it is missing the Scheduled label is still
			// written with no time after it.
			final Long absoluteTime = scheduledWorkflow.getWorkflowData().getMetaDataMap().get("absoluteTime", Long.class);
			if (absoluteTime != null) {
				scheduledStatus.append(formatTime(slingRequest.getLocale(), absoluteTime));
			}
			scheduledStatus.append(" (").append(AuthorizableUtil.getFormattedName(
					slingRequest.getResourceResolver(), scheduledWorkflow.getInitiator())).append(")");
			i++;
		}
		return scheduledStatus.toString();
	}

	/**
	 * Keeps the workflows whose model is one of the scheduled activation or deactivation models
	 * and sorts them by start time, oldest first; a null status gives an empty list.
	 */
	private List<Workflow> getScheduledWorkflows(WorkflowStatus ws) {
		final List<Workflow> scheduledWorkflows = new LinkedList<>();
		if (ws != null) {
			for (Workflow wf: ws.getWorkflows(false)) {
				if (isScheduledActivationWorkflow(wf) || isScheduledDeactivationWorkflow(wf)) {
					scheduledWorkflows.add(wf);
				}
			}
		}
		Collections.sort(scheduledWorkflows, new Comparator<Workflow>() {
			@Override public int compare(Workflow a, Workflow b) {
				return a.getTimeStarted().compareTo(b.getTimeStarted());
			}
		});
		return scheduledWorkflows;
	}

	/**
	 * Recognised by model id only: the /etc model path and two /var models, for single and tree
	 * activation.
	 */
	private boolean isScheduledActivationWorkflow(Workflow wf) {
		return wf != null && (wf.getWorkflowModel().getId().equals("/etc/workflow/models/scheduled_activation/jcr:content/model") ||
				wf.getWorkflowModel().getId().equals("/var/workflow/models/scheduled_activation") ||
				wf.getWorkflowModel().getId().equals("/var/workflow/models/scheduled_tree_activation"));
	}
	private boolean isScheduledDeactivationWorkflow(Workflow wf) {
		return wf != null && (wf.getWorkflowModel().getId().equals("/etc/workflow/models/scheduled_deactivation/jcr:content/model") ||
				wf.getWorkflowModel().getId().equals("/var/workflow/models/scheduled_deactivation"));
	}

	/**
	 * Resolves the user's preferred view name from preferences/dam.viewsettings and reads that
	 * view's configuration. Without a configuration it returns a fixed large view with card width
	 * 242, no insight, an empty date format and ten default properties; with one it copies card
	 * width, insight, date format and properties from it. A JSONException returns the object as
	 * filled so far.
	 */
	private JSONObject getViewSettings(SlingScriptHelper sling) {

		Authorizable user = sling.getRequest().getResourceResolver().adaptTo(Authorizable.class);
		UserPropertiesManager userPropertiesManager = sling.getRequest().getResourceResolver().adaptTo(UserPropertiesManager.class);
		Resource preferenceRec = null;
		String preferredView = null;
		JSONObject viewSettingsJson = null;

		try {
			// An empty relative path is passed for the properties location; repository errors
			// leave the preference unset, which leads to the default view.
			UserProperties userProperties = userPropertiesManager.getUserProperties(user.getID(), "");

			if (userProperties != null) {
				preferenceRec = userProperties.getResource("preferences");
			}
		} catch (RepositoryException e) {
			// ignore
		}

		if (preferenceRec != null) {
			preferredView = (String)preferenceRec.getValueMap().get(VIEW_SETTINGS_PREFERENCE_NAME);
		}

		// The "showInsight" request attribute forces the default view
		if (sling.getRequest().getAttribute(SHOW_INSIGHT) != null || preferredView == null) {
			preferredView = DEFAULT_VIEW_SETTING_NAME;
		}

		try {
			ValueMap configProps = getViewConfigValueMap(preferredView, sling);
			if (configProps == null) {
				viewSettingsJson = new JSONObject();
				viewSettingsJson.put(VIEW_SETTINGS_PN_NAME, DEFAULT_VIEW_SETTING_NAME);
				viewSettingsJson.put(VIEW_SETTINGS_PN_CARD_WIDTH, 242L);
				viewSettingsJson.put(VIEW_SETTINGS_PN_INSIGHT, false);
				viewSettingsJson.put(VIEW_SETTINGS_PN_DATE_FORMAT, "");

				String[] viewSettingsProps = new String[10];
				viewSettingsProps[0] = VIEW_PN_LAST_MODIFICATION;
				viewSettingsProps[1] = VIEW_PN_IS_MERGED_PRINT_TEMPLATE;
				viewSettingsProps[2] = VIEW_PN_CHECKED_OUT_BY;
				viewSettingsProps[3] = VIEW_PN_PUBLISHED_DATE;
				viewSettingsProps[4] = VIEW_PN_STATUS;
				viewSettingsProps[5] = VIEW_PN_IS_ASSETEXPIRED;
				viewSettingsProps[6] = VIEW_PN_SIZE;
				viewSettingsProps[7] = VIEW_PN_COMMENTS_COUNT;
				viewSettingsProps[8] = VIEW_PN_RESOLUTION;
				viewSettingsProps[9] = VIEW_PN_AVERAGE_RATING;
				viewSettingsJson.put(VIEW_SETTINGS_PN_PROPS, new JSONArray(viewSettingsProps));
			} else {
				viewSettingsJson = new JSONObject();
				viewSettingsJson.put(VIEW_SETTINGS_PN_NAME, preferredView);
				viewSettingsJson.put(VIEW_SETTINGS_PN_CARD_WIDTH, configProps.get(VIEW_SETTINGS_PN_CARD_WIDTH));
				viewSettingsJson.put(VIEW_SETTINGS_PN_INSIGHT, configProps.get(VIEW_SETTINGS_PN_INSIGHT));
				viewSettingsJson.put(VIEW_SETTINGS_PN_DATE_FORMAT, configProps.get(VIEW_SETTINGS_PN_DATE_FORMAT,""));
				String[] viewSettingsProps = (String[])configProps.get(VIEW_SETTINGS_PN_PROPS, String[].class);
				viewSettingsJson.put(VIEW_SETTINGS_PN_PROPS, new JSONArray(viewSettingsProps));
			}
		} catch (JSONException e) {
			// ignore
		}
		return viewSettingsJson;
	}

	/**
	 * Resolves context-aware configuration relative to the tenant's assets root; returns null when
	 * the configuration resolver service is missing.
	 */
	private Resource getViewConfigResource(String preferredView, SlingScriptHelper sling){

		Resource configRecord = null;
		ConfigurationResourceResolver resolver = sling.getService(ConfigurationResourceResolver.class);

		if (resolver != null) {
			ResourceResolver rr = sling.getRequest().getResourceResolver();
			Resource tenantAssetRes = sling.getRequest().getResourceResolver().getResource(DamUtil.getTenantAssetsRoot(rr));
			configRecord = resolver.getResource(tenantAssetRes, VIEW_SETTINGS_CONFIG_BUCKET, VIEW_SETTINGS_CONFIG_PATH + "/" + preferredView);
		}

		return configRecord;
	}

	private ValueMap getViewConfigValueMap(String preferredView, SlingScriptHelper sling){

		ValueMap valueMap = null;
		Resource configRecord = getViewConfigResource(preferredView, sling);
		if (configRecord != null) {
			valueMap = configRecord.getValueMap();
		}
		return valueMap;
	}

	/**
	 * Copies the JSON array entries as strings; an entry that cannot be read as a string stops the
	 * copy and keeps the entries before it.
	 */
	private List<String> getViewSettingProperties(JSONArray props){

		List<String> listViewSettingProperties = new ArrayList<>();

		if (props != null) {

			try {

				for(int i = 0; i < props.length(); i++)
					listViewSettingProperties.add(props.getString(i));
			} catch (JSONException e) {
				// ignore
			}
		}

		return listViewSettingProperties;

	}

	/**
	 * True only when jcr:content has contentFragment=true and the fragment editor resource is
	 * visible to this resolver; without that resource the flag is ignored.
	 */
	private boolean isContentFragment(Resource resource) {
		Resource jcrContentNode = resource.getChild("jcr:content");
		boolean isContentFragment = false;

		if(jcrContentNode != null) {
			isContentFragment = jcrContentNode.adaptTo(ValueMap.class).get("contentFragment", Boolean.valueOf(false));
		}

		if(!isContentFragment) {
			return false;
		}

		if(resource.getResourceResolver().getResource("/libs/dam/cfm/admin/content/fragment-editor") != null) {
			return true;
		}
		return false;
	}

	/**
	 * Delegates to the live relationship manager adapted from the resource's resolver.
	 */
	private boolean isLiveCopy(Resource resource) {
		LiveRelationshipManager lrm = resource.getResourceResolver().adaptTo(LiveRelationshipManager.class);
		return lrm.hasLiveRelationship(resource);
	}

	/**
	 * Each shorter overload fills the missing trailing flags and delegates. canDownload is true
	 * throughout, canEditFragment is false in the first three forms and true from the twelve-flag
	 * form on, and the stock, shoppable-shot and live-relationship flags are false.
	 */
	private List<String> getAssetActionRels(boolean dimensionActionsEnabled, boolean canOpen, boolean canUseNote, boolean canEditPermission, boolean canAnnotate, boolean hasWritePermission, boolean isLocked, boolean isRestricted) {
		return getAssetActionRels(dimensionActionsEnabled, canOpen, canUseNote, canEditPermission, canAnnotate, hasWritePermission, isLocked, isRestricted, false, false, false, true, false);
	}

	private List<String> getAssetActionRels(boolean dimensionActionsEnabled, boolean canOpen, boolean canUseNote, boolean canEditPermission, boolean canAnnotate, boolean hasWritePermission, boolean isLocked, boolean isRestricted, boolean isFragment) {
		return getAssetActionRels(dimensionActionsEnabled, canOpen, canUseNote, canEditPermission, canAnnotate, hasWritePermission, isLocked, isRestricted, isFragment, false, false, true, false);
	}

	private List<String> getAssetActionRels(boolean dimensionActionsEnabled, boolean canOpen, boolean canUseNote, boolean canEditPermission, boolean canAnnotate, boolean hasWritePermission, boolean isLocked, boolean isRestricted, boolean isFragment, boolean toolsEnabled) {
		return getAssetActionRels(dimensionActionsEnabled, canOpen, canUseNote, canEditPermission, canAnnotate, hasWritePermission, isLocked, isRestricted, isFragment, toolsEnabled, false, true, false);
	}

	private List<String> getAssetActionRels(boolean dimensionActionsEnabled, boolean canOpen, boolean canUseNote, boolean canEditPermission, boolean canAnnotate, boolean hasWritePermission, boolean isLocked, boolean isRestricted, boolean isFragment, boolean toolsEnabled, boolean canSubAsset, boolean canDownload) {
		return getAssetActionRels(dimensionActionsEnabled, canOpen, canUseNote, canEditPermission, canAnnotate, hasWritePermission, isLocked, isRestricted, isFragment, toolsEnabled, canSubAsset, canDownload, true);
	}

	private List<String> getAssetActionRels(boolean dimensionActionsEnabled, boolean canOpen, boolean canUseNote, boolean canEditPermission, boolean canAnnotate, boolean hasWritePermission, boolean isLocked, boolean isRestricted, boolean isFragment, boolean toolsEnabled, boolean canSubAsset, boolean canDownload, boolean canEditFragment) {

		return getAssetActionRels(dimensionActionsEnabled, canOpen, canUseNote, canEditPermission, canAnnotate, hasWritePermission, isLocked, isRestricted, isFragment, toolsEnabled, canSubAsset, canDownload, canEditFragment, false, false, false);
	}

	private List<String> getAssetActionRels(boolean dimensionActionsEnabled, boolean canOpen, boolean canUseNote, boolean canEditPermission, boolean canAnnotate, boolean hasWritePermission, boolean isLocked, boolean isRestricted, boolean isFragment, boolean toolsEnabled, boolean canSubAsset, boolean canDownload, boolean canEditFragment, boolean isStockAsset, boolean isStockLicensed, boolean isStockAccessible) {

		return getAssetActionRels(dimensionActionsEnabled, canOpen, canUseNote, canEditPermission, canAnnotate, hasWritePermission, isLocked, isRestricted, isFragment, toolsEnabled, canSubAsset, canDownload, canEditFragment, isStockAsset, isStockLicensed, isStockAccessible, false);
	}

	private List<String> getAssetActionRels(boolean dimensionActionsEnabled, boolean canOpen, boolean canUseNote, boolean canEditPermission, boolean canAnnotate, boolean hasWritePermission, boolean isLocked, boolean isRestricted, boolean isFragment, boolean toolsEnabled, boolean canSubAsset, boolean canDownload, boolean canEditFragment, boolean isStockAsset, boolean isStockLicensed, boolean isStockAccessible, boolean shoppableShotEnabled) {
		return getAssetActionRels(dimensionActionsEnabled, canOpen, canUseNote, canEditPermission, canAnnotate, hasWritePermission, isLocked, isRestricted, isFragment, toolsEnabled, canSubAsset, canDownload, canEditFragment, isStockAsset, isStockLicensed, isStockAccessible, shoppableShotEnabled, false);
	}

	/**
	 * Builds the action classes for an asset item; the create-workflow action is always first.
	 * Dimension actions add properties (or fragment properties), collection and desktop actions.
	 * canOpen adds open, versioning and reprocessing, plus live copy and relate for non-fragments;
	 * fragments get live copy only with hasLiveRel.
	 */
	private List<String> getAssetActionRels(boolean dimensionActionsEnabled, boolean canOpen, boolean canUseNote, boolean canEditPermission, boolean canAnnotate, boolean hasWritePermission, boolean isLocked, boolean isRestricted, boolean isFragment, boolean toolsEnabled, boolean canSubAsset, boolean canDownload, boolean canEditFragment, boolean isStockAsset, boolean isStockLicensed, boolean isStockAccessible, boolean shoppableShotEnabled, boolean hasLiveRel) {

		List<String> popoverSpectrumActions = new ArrayList<String>();

		popoverSpectrumActions.add("cq-damadmin-admin-actions-createworkflow");

		if(isFragment && canEditFragment){
			popoverSpectrumActions.add("aem-assets-admin-actions-edit-fragment-activator");
			if(shoppableShotEnabled){
				popoverSpectrumActions.add("cq-damadmin-admin-actions-createlaunch");
			}
		}

		if (dimensionActionsEnabled) {
			if(!isFragment){
				popoverSpectrumActions.add("foundation-damadmin-properties-activator");
			}else{
				popoverSpectrumActions.add("foundation-damadmin-fragmentprops-activator");
			}
			popoverSpectrumActions.add("cq-damadmin-admin-actions-add-to-collection-activator");
			popoverSpectrumActions.add("cq-damadmin-admin-actions-desktop-activator");
			popoverSpectrumActions.add("cq-damadmin-admin-actions-opendesktop");
			popoverSpectrumActions.add("cq-damadmin-admin-actions-editdesktop");
			popoverSpectrumActions.add("cq-damadmin-admin-actions-revealdesktop");
			popoverSpectrumActions.add("aem-assets-admin-actions-moderatetags-activator");
		}
		if(canOpen){
			popoverSpectrumActions.add("cq-damadmin-admin-actions-open-activator");
			popoverSpectrumActions.add("aem-assets-admin-actions-shoppableedit-activator");
			popoverSpectrumActions.add("cq-damadmin-admin-actions-createversion");
			popoverSpectrumActions.add("dam-asset-reprocessassets-action-activator");
			if(!isFragment){
				popoverSpectrumActions.add("cq-damadmin-admin-actions-createlivecopy");
				popoverSpectrumActions.add("cq-siteadmin-admin-actions-relate-activator");
				popoverSpectrumActions.add("cq-siteadmin-admin-actions-unrelate-activator");
			}else{
				if(hasLiveRel) {
					popoverSpectrumActions.add("cq-damadmin-admin-actions-createlivecopy");
				}
				if (shoppableShotEnabled) {
					popoverSpectrumActions.add("cq-damadmin-admin-actions-createlaunch");
				}
			}
		}
		if(canUseNote){
			popoverSpectrumActions.add("cq-damadmin-admin-actions-open-activator");
			popoverSpectrumActions.add("icon-note");
		}
		// Editing needs edit permission or a fragment, plus write permission or no lock. Fragments
		// the fragment editor can open skip the generic edit activator but keep the select action.
		if((canEditPermission || isFragment) && (hasWritePermission || !isLocked)){
			if(!isFragment || !canEditFragment){
				popoverSpectrumActions.add("aem-assets-admin-actions-edit-activator");
			}
			popoverSpectrumActions.add("dam-assetedit-action-select");
		}
		if(canAnnotate){
			popoverSpectrumActions.add("aem-assets-admin-actions-annotate-activator");
			popoverSpectrumActions.add("cq-project-admin-actions-annotate-activator");
		}
		// && binds tighter than ||, so download is offered with write permission or when neither
		// locked nor restricted, and in both cases only if canDownload is set.
		if((hasWritePermission || !isLocked && !isRestricted) && canDownload){
			if(!isFragment) {
				popoverSpectrumActions.add("cq-damadmin-admin-actions-download-activator");
			}
			else {
				popoverSpectrumActions.add("cq-damadmin-admin-actions-downloadcf-activator");
			}

		}
		if (toolsEnabled) {
			popoverSpectrumActions.add("cq-damadmin-admin-actions-extract-activator");
		}
		if(canOpen && canSubAsset){
			popoverSpectrumActions.add("cq-damadmin-admin-actions-createsnippet-activator");
		}
		// Stock actions need both stock access and a stock asset; the licensing state picks
		// license versus license-again.
		if(isStockAccessible && isStockAsset){
			popoverSpectrumActions.add("cq-damadmin-admin-actions-stock-viewsimilar-activator");
			popoverSpectrumActions.add("cq-damadmin-admin-actions-stock-viewexternal-activator");
			if(!isStockLicensed){
				popoverSpectrumActions.add("cq-damadmin-admin-actions-stock-license-activator");
			} else {
				popoverSpectrumActions.add("cq-damadmin-admin-actions-stock-licenseagain-activator");
			}
		}
		return popoverSpectrumActions;
	}

	/**
	 * Exact match on dc:format of the metadata resource, so only application/zip counts as an
	 * archive and shows the zip icon.
	 */
	private boolean isArchive(Resource mdResource) {
		String mimetype = ResourceUtil.getValueMap(mdResource).get("dc:format", "");
		boolean isArchive = mimetype.equals("application/zip");
		return isArchive;
	}

	private boolean isEditablePrintAsset(Node rootNode) {
		try {
			return isIdsTemplateAsset(rootNode);
		} catch (Exception e) {
			log("Exception occurred while checking whether the asset is editable print asset " + e.getMessage());
		}
		return false;
	}

	/**
	 * True when jcr:content/metadata has a dam:templateType other than catalog; a missing metadata
	 * node throws, is logged, and reads as false.
	 */
	private boolean isIdsTemplateAsset(Node rootNode) {
		try {
			Node metaData = rootNode.getNode("jcr:content/metadata");

			if (metaData.hasProperty("dam:templateType"))
				if (!("catalog".equals(metaData.getProperty("dam:templateType").getString())))
					return true;

		} catch (Exception e) {
			log("Exception occurred while getting indesign template asset type" + e.getMessage());
		}
		return false;
	}

	/**
	 * Plain string prefix test of the asset's path against the mount point.
	 */
	private boolean isRemoteAsset(Asset asset, String remoteDamMountPoint) {
		boolean isRemoteAsset = false;
		if(asset.adaptTo(Resource.class).getPath().startsWith(remoteDamMountPoint))
			isRemoteAsset = true;
		return isRemoteAsset;
	}

	/**
	 * Falls back to INDESIGN when the metadata node or dam:templateType is missing; the error is
	 * logged.
	 */
	private String getTemplateType(Asset asset) {
		String templateType = "INDESIGN";
		try {
			Node rootNode = asset.adaptTo(Node.class);
			templateType = rootNode.getNode("jcr:content/metadata").getProperty("dam:templateType").getString();
		} catch (Exception e) {
			log("Exception occurred while checking whether the asset indesign template asset " + e.getMessage());
		}
		return templateType;
	}

	/**
	 * Returns {@code true} if the content node of the resource has the idsprint-master property set to true.
	 * @param resource Resource to be checked
	 * @return {@code true} if the idsprint-master flag is set; {@code false} otherwise
	 */
	boolean isCatalogPage(Resource resource) {
		// Reads the boolean idsprint-master on jcr:content; a missing content node, a missing
		// property or a read error all give false.
		boolean isMasterPage = false;
		Resource contentNode = resource.getChild("jcr:content");
		if (contentNode != null) {
			Node content = contentNode.adaptTo(Node.class);
			try {
				if(content != null && content.hasProperty("idsprint-master")) {
					return content.getProperty("idsprint-master").getBoolean();
				}
			}catch (Exception e){
				//return false when catch an exception
			}
		}
		return isMasterPage;
	}

	/**
	 * Case-insensitive membership test, e.g. IMAGE/PNG matches image/png; an empty mime type
	 * matches none of the fixed lists in _jspService.
	 */
	private boolean contains(String[] matchMimeTypes, String mimetype){
		for (int i = 0; i < matchMimeTypes.length; ++i){
			String str = matchMimeTypes[i];
			if (str.equalsIgnoreCase(mimetype))
				return true;
		}
		return false;
	}

	/**
	 * Locking counts as enabled only when the lock action exists under the overlay path and its
	 * disabled property is not true; a missing action resource means locking is off.
	 */
	private boolean isLockingEnabled(ResourceResolver rr) {

		boolean isEnabled = false;
		Resource resource = rr.getResource("/mnt/overlay/wcm/core/content/damadmin/actions/lock");

		if (resource != null) {
			ValueMap props = resource.getValueMap();

			if (props.get("disabled", Boolean.valueOf(false))) {
				return isEnabled;
			}

			isEnabled = true;
			return isEnabled;
		}
		return isEnabled;
	}

	/**
	 * Checks the node and, only if the node is unlocked, its jcr:content child. A lock held by the
	 * current user reads as unlocked. A null node or any repository error reads as locked, which
	 * blocks editing in _jspService.
	 */
	private boolean isLocked(ResourceResolver rr, Node rootNode) {

		boolean isLocked = false;

		try {
			String lockOwner = "";

			Session curSession = rr.adaptTo(Session.class);
			LockManager lockManager = curSession.getWorkspace().getLockManager();

			if (rootNode != null) {

				if(rootNode.isLocked()) {
					isLocked = true;
					lockOwner = lockManager.getLock(rootNode.getPath()).getLockOwner();
				}
				else if(rootNode.hasNode("jcr:content")){

					rootNode = rootNode.getNode("jcr:content");

					if (rootNode.isLocked()) {
						isLocked = true;
						lockOwner = lockManager.getLock(rootNode.getPath()).getLockOwner();
					}
				}

				if (isLocked) {
					User user = rr.adaptTo(User.class);
					if (user.getID().equals(lockOwner)) {
						isLocked = false;
					}
				}
			}
			else
				return true;
		}
		catch(Exception e) {
			log("Exception occurred while checking whether the node is locked: " + e.getMessage());
			return true;
		}

		return isLocked;
	}

	/**
	 * An item counts as a subasset when its parent is named subassets; _jspService then takes the
	 * grandparent as the parent asset.
	 */
	private boolean isSubAsset(Resource resource) {

		if (resource == null)
			return false;
		Resource parent = ResourceUtil.getParent(resource);
		String folderName = ResourceUtil.getName(parent);
		if("subassets".equals(folderName))
			return true;
		return false;
	}

	/**
	 * Takes jcr:created, or jcr:content/jcr:lastModified when created is missing or modified is
	 * earlier, and tests whether that time falls within the last 24 hours. Example: created two
	 * days ago and modified an hour ago keeps the creation time and gives false.
	 */
	private boolean isNew(Node rootNode) {

		boolean isNew = false;

		try {
			Calendar jcrCreated = rootNode.getProperty("jcr:created").getDate();
			Calendar jcrLastModified = null;

			if(rootNode.hasProperty("jcr:content/jcr:lastModified"))
				jcrLastModified = rootNode.getProperty("jcr:content/jcr:lastModified").getDate();

			Calendar yesterday = Calendar.getInstance();
			yesterday.add(Calendar.DAY_OF_MONTH, -1);

			if(jcrCreated == null || (jcrLastModified != null && jcrLastModified.before(jcrCreated)))
				jcrCreated = jcrLastModified;

			if(jcrCreated != null && yesterday.before(jcrCreated))
				isNew = true;
		}
		catch(Exception e) {
			log("Exception occurred while checking whether the node is new " + e.getMessage());
		}

		return isNew;
	}

	/**
	 * Same choice of time as isNew, tested against a two-minute window.
	 */
	private boolean isRecent(Node rootNode) {

		boolean isRecent = false;

		try {
			Calendar jcrCreated = rootNode.getProperty("jcr:created").getDate();
			Calendar jcrLastModified = null;

			if(rootNode.hasProperty("jcr:content/jcr:lastModified"))
				jcrLastModified = rootNode.getProperty("jcr:content/jcr:lastModified").getDate();

			Calendar justNow = Calendar.getInstance();
			justNow.add(Calendar.MINUTE, -2);

			if(jcrCreated == null || (jcrLastModified != null && jcrLastModified.before(jcrCreated)))
				jcrCreated = jcrLastModified;

			if(jcrCreated != null && justNow.before(jcrCreated))
				isRecent = true;
		}
		catch(Exception e) {
			log("Exception occurred while checking whether the node is recent " + e.getMessage());
		}

		return isRecent;
	}

	/**
	 * Uses the later of jcr:created and lastModified, unless dam:copiedAt is after creation or
	 * creation is missing, in which case the copy time is used; true within the last ten seconds.
	 * Example: an item copied five seconds after creation and checked three seconds after the copy
	 * gives true.
	 */
	private boolean isRecentCreated(Node rootNode) {

		boolean isRecent = false;

		try {
			Calendar jcrCreated = rootNode.getProperty("jcr:created").getDate();
			Calendar jcrLastModified = null;
			Calendar copiedDate = null;

			if(rootNode.hasProperty("jcr:content/jcr:lastModified"))
				jcrLastModified = rootNode.getProperty("jcr:content/jcr:lastModified").getDate();

			if(rootNode.hasProperty("jcr:content/dam:copiedAt"))
				copiedDate = rootNode.getProperty("jcr:content/dam:copiedAt").getDate();

			Calendar justNow = Calendar.getInstance();
			justNow.add(Calendar.SECOND, -10);

			if(jcrCreated != null && (copiedDate == null || !copiedDate.after(jcrCreated))) {
				if(jcrCreated == null || (jcrLastModified != null && jcrLastModified.after(jcrCreated)))
					jcrCreated = jcrLastModified;
			}
			else
				jcrCreated = copiedDate;

			if(jcrCreated != null && justNow.before(jcrCreated))
				isRecent = true;
		}
		catch(Exception e) {
			log("Exception occurred while checking whether the node is recent " + e.getMessage());
		}

		return isRecent;
	}

	/**
	 * Reads dam:s7damType on jcr:content; true when it contains video in any case. Resources that
	 * are not assets give false.
	 */
	private boolean isEncoded(Resource resource) {
		Asset videoAsset = resource.adaptTo(Asset.class);
		if (videoAsset != null) {
			Resource videoAssetContent = resource.getChild("jcr:content");
			String s7ContentType = videoAssetContent.adaptTo(ValueMap.class).get(
					"dam:s7damType", "");
			return s7ContentType.toLowerCase().contains("video");
		}
		return false;
	}
	/**
	 * Same lookup as isEncoded, but requires the exact, case-sensitive value Asset.
	 */
	private boolean isAsset(Resource resource) {
		Asset videoAsset = resource.adaptTo(Asset.class);
		if (videoAsset != null) {
			Resource videoAssetContent = resource.getChild("jcr:content");
			String s7ContentType = videoAssetContent.adaptTo(ValueMap.class).get(
					"dam:s7damType", "");
			return s7ContentType.equals("Asset");
		}
		return false;
	}
	/**
	 * True when the asset has any rendition other than original and cqdam.pyramid.tiff.
	 */
	private boolean hasRendition(Resource resource){
		Asset asset = resource.adaptTo(Asset.class);
		if (asset != null) {
			List<Rendition> renditions = asset.getRenditions();
			for(Rendition rendition:renditions){
				if(rendition != null){
					String renditionName = rendition.getName();
					if(renditionName != null && !renditionName.equals("original") &&
					   !renditionName.equals("cqdam.pyramid.tiff")){
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Returns true, if the asset is a snippet template asset
	 * @param resource resource to be checked
	 * @return true, if the asset is a snippet template asset, false otherwise
	 */
	private boolean isSnippetTemplate(Resource resource) {
		// Reads the dam:isSnippetTemplate flag from jcr:content, defaulting to false when the flag
		// or the content node is missing.
		boolean isSnippetTemplateFlow = false;
		Resource jcrContent = resource.getChild("jcr:content");
		if (resource != null && jcrContent != null) {
			ValueMap props = ResourceUtil.getValueMap(jcrContent);
			isSnippetTemplateFlow = props.get("dam:isSnippetTemplate", Boolean.valueOf(false));
		}
		return isSnippetTemplateFlow;
	}

	/**
	 * Reads the metadata value as text, with the default written as a string, then parses it. A
	 * non-numeric value is logged as a warning and returns the default; other failures log an
	 * error. In nested calls the default is itself a lookup: width uses tiff:ImageWidth, else
	 * exif:PixelXDimension, else 0.
	 */
	private Long getLongProperty(String assetName, Node metadataNode, String property, Long defaultValue,
	                             Logger log) {
		Long value = defaultValue;
		String temp = "";
		try {
			temp = DamUtil.getValue(metadataNode, property, defaultValue + "");
			value = Long.valueOf(temp);
		} catch (NumberFormatException ex) {
			log.warn("Invalid value [{}] specified for a metadata property [{}] of asset [{}]: {}",
					new Object[] { temp, property, assetName, ex.getMessage() });
		} catch (Exception ex) {
			log.error("Error while reading metadata property [{}] of asset [{}]", new Object[] { property, assetName, ex });
		}
		return value;
	}

	/**
	 * Shared factory used for page contexts and for the expression factory in _jspInit.
	 */
	private static final JspFactory _jspxFactory = JspFactory.getDefaultFactory();

	/**
	 * Paths of the included page sources this servlet depends on, returned by getDependants; sized
	 * for the seven entries added below.
	 */
	private static List<String> _jspx_dependants = new ArrayList<>(7);

	static {
		_jspx_dependants.add("/libs/dam/gui/coral/components/admin/contentrenderer/base/init/assetBase.jsp");
		_jspx_dependants.add("/libs/dam/gui/coral/components/admin/contentrenderer/base/init/base.jsp");
		_jspx_dependants.add("/libs/granite/ui/global.jsp");
		_jspx_dependants.add("/libs/dam/gui/coral/components/admin/contentrenderer/base/base.jsp");
		_jspx_dependants.add("/libs/dam/gui/coral/components/commons/ui/viewsettings/viewsettings.jsp");
		_jspx_dependants.add("/libs/dam/gui/coral/components/admin/contentrenderer/base/assetBase.jsp");
		_jspx_dependants.add("/libs/dam/gui/coral/components/admin/adhocassetshare/contentrenderer/list/childasset/../../link.jsp");
	}

	/**
	 * Pools of reusable handlers for the define-objects and include tags, created in _jspInit and
	 * released in _jspDestroy.
	 */
	private TagHandlerPool _jspx_tagPool_sling_defineObjects_nobody;
	private TagHandlerPool _jspx_tagPool_sling_include_resourceType_nobody;

	private ExpressionFactory _el_expressionfactory;
	private AnnotationProcessor _jsp_annotationprocessor;

	public Object getDependants() {
		return _jspx_dependants;
	}

	/**
	 * Creates the tag handler pools and looks up the expression factory and annotation processor
	 * once per servlet instance, before any request is served.
	 */
	public void _jspInit() {
		_jspx_tagPool_sling_defineObjects_nobody = TagHandlerPool.getTagHandlerPool(getServletConfig());
		_jspx_tagPool_sling_include_resourceType_nobody = TagHandlerPool.getTagHandlerPool(getServletConfig());
		_el_expressionfactory = _jspxFactory.getJspApplicationContext(getServletConfig().getServletContext()).getExpressionFactory();
		_jsp_annotationprocessor = (AnnotationProcessor) getServletConfig().getServletContext().getAttribute(AnnotationProcessor.class.getName());
	}

	public void _jspDestroy() {
		_jspx_tagPool_sling_defineObjects_nobody.release();
		_jspx_tagPool_sling_include_resourceType_nobody.release();
	}

	/**
	 * Renders the row in a fixed order: define the Sling objects, compute permissions, include the
	 * smart-crop render condition, derive type, size, publication, checkout and set data, and then
	 * write the tr element. Any throwable other than SkipPageException clears the buffered output
	 * before the page context handles it, and the context is released in every case.
	 */
	public void _jspService(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		PageContext pageContext = null;
		JspWriter out = null;

		try {
			response.setContentType("text/html");
			// No error page and no session, with an 8192-byte output buffer and autoflush.
			pageContext = _jspxFactory.getPageContext(this, request, response, null, false, 8192, true);
			pageContext.getServletContext();
			pageContext.getServletConfig();
			out = pageContext.getOut();
			out.write(' ');
			out.write('\n');
			out.write('\n');
			out.write('\n');

			// The define-objects tag places slingRequest, resource, currentNode, resourceResolver,
			// sling and log into the page context; the findAttribute calls below rely on it having
			// run, and SKIP_PAGE ends the render.
			DefineObjectsTag defineObjectsTag = (DefineObjectsTag)_jspx_tagPool_sling_defineObjects_nobody.get(DefineObjectsTag.class);
			defineObjectsTag.setPageContext(pageContext);
			defineObjectsTag.setParent(null);
			defineObjectsTag.doStartTag();
			if (defineObjectsTag.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
				_jspx_tagPool_sling_defineObjects_nobody.reuse(defineObjectsTag);
				return;
			}
			_jspx_tagPool_sling_defineObjects_nobody.reuse(defineObjectsTag);
			SlingHttpServletRequest slingRequest = (SlingHttpServletRequest) pageContext.findAttribute("slingRequest");
			SlingHttpServletResponse slingResponse = (SlingHttpServletResponse) pageContext.findAttribute("slingResponse");
			Resource resource = (Resource) pageContext.findAttribute("resource");
			Node node = (Node) pageContext.findAttribute("currentNode");
			ResourceResolver resolver = (ResourceResolver) pageContext.findAttribute("resourceResolver");
			SlingScriptHelper sling = (SlingScriptHelper) pageContext.findAttribute("sling");
			Logger logger = (Logger) pageContext.findAttribute("log");
			SlingBindings bindings = (SlingBindings) pageContext.findAttribute("bindings");
			final ComponentHelper cmp = new ComponentHelper(pageContext);
			final I18n i18n = cmp.getI18n();
			final XSSAPI xssAPI = cmp.getXss();
			out.write('\n');
			out.write('\n');
			out.write('\n');
			out.write(' ');
			out.write('\n');
			out.write('\n');

	ExpressionHelper expressionHelper = cmp.getExpressionHelper();

	AccessControlManager acm = null;
	// A failure to get the access control manager is only logged, and acm stays null.
	Session session = resolver.adaptTo(Session.class);
	try {
		acm = session.getAccessControlManager();
	} catch (RepositoryException re) {
		logger.error("Unable to get access manager", re);
	}

	Node resourceNode = resource.adaptTo(Node.class);
	// These request attributes are read by other renderers of the same item within this request.
	request.setAttribute("com.adobe.cq.assets.contentrenderer.resourceNode", resourceNode);

	Asset resourceAsset = resource.adaptTo(Asset.class);
	request.setAttribute("com.adobe.cq.assets.contentrenderer.asset", resourceAsset);

	String resourcePath = resourceNode.getPath();
	request.setAttribute("com.adobe.cq.assets.contentrenderer.resourcePath", resourcePath);

	boolean isDamAdmin = false;

	// The admin check is computed once per request and cached as a Boolean attribute, so later
	// rows skip the authorization service.
	if(request.getAttribute("com.day.cq.dam.user.isDamAdmin")!=null){
		isDamAdmin = (Boolean)(request.getAttribute("com.day.cq.dam.user.isDamAdmin"));
	} else {
		AuthorizationService authorizationService = sling.getService(AuthorizationService.class);
		if(authorizationService != null && session != null)
			isDamAdmin = authorizationService.hasAdministrativeAccess(session);
		request.setAttribute("com.day.cq.dam.user.isDamAdmin", isDamAdmin);
	}

	boolean hasWritePermission = false;
	boolean isReplication = false;
	boolean isRemoveNode = false;
	boolean isModifyProperties = false;
	boolean isAddChildNodes = false;
	boolean canModifyAccessControl = false;
	boolean canReadWorkflow = false;
	boolean canCreateVersion = false;

	// Privileges granted on the resource. Admins, and users whose first privilege is jcr:all
	// (given here in expanded name form), get every flag; others are checked privilege by
	// privilege.
	Privilege[] privileges = UIHelper.getAllPermission(acm, resource);

	if(!isDamAdmin && !privileges[0].equals(acm.privilegeFromName("{http://www.jcp.org/jcr/1.0}all")))
	{
		if(session.hasPermission("/var/workflow", "read"))
			canReadWorkflow = true;

		for (int i = 0; i < privileges.length; i++) {

			// A write privilege implies remove, add child nodes and modify properties, and the
			// single privileges below can grant these one at a time. Workflow access instead
			// depends on read permission on /var/workflow.
			if(privileges[i].getName().equals("rep:write") ||
			   privileges[i].getName().equals("jcr:write"))  {
				hasWritePermission = true;
				isRemoveNode = true;
				isAddChildNodes = true;
				isModifyProperties = true;
			}

			if(privileges[i].getName().equals("crx:replicate"))
				isReplication = true;

			if(privileges[i].getName().equals("jcr:modifyAccessControl"))
				canModifyAccessControl = true;

			if(privileges[i].equals(acm.privilegeFromName("{http://www.jcp.org/jcr/1.0}read"))) {
			}

			if(privileges[i].equals(acm.privilegeFromName("{http://www.jcp.org/jcr/1.0}removeNode"))) {
				isRemoveNode = true;
			}

			if(privileges[i].equals(acm.privilegeFromName("{http://www.jcp.org/jcr/1.0}modifyProperties"))) {
				isModifyProperties = true;
			}

			if(privileges[i].equals(acm.privilegeFromName("{http://www.jcp.org/jcr/1.0}addChildNodes"))) {
				isAddChildNodes = true;
			}

			if(privileges[i].equals(acm.privilegeFromName("{http://www.jcp.org/jcr/1.0}versionManagement")))
				canCreateVersion = true;
		}

	}
	else {
		canReadWorkflow = true;
		canCreateVersion = true;
		canModifyAccessControl = true;
		isAddChildNodes = true;
		isModifyProperties = true;
		isRemoveNode = true;
		isReplication = true;
		hasWritePermission = true;
	}

	// The pending-replication map is built once per request; the publication-status helpers read
	// it for every row.
	if(request.getAttribute("buildEntryMap")==null){
		request.setAttribute("buildEntryMap",DamUtil.buildEntryDepthMap(sling));
	}

	request.setAttribute("com.adobe.cq.assets.contentrenderer.replicateAccess",isReplication);

	boolean isFolder = false;
	boolean isAsset = false;
	boolean isAssetExpired = false;
	boolean isSubAssetExpired = false;
	boolean isMergedPrintTemplate = isMergedPrintTemplate(resourceNode);
	boolean hasIndesignTags = hasIndesignTags(resourceNode);
	String assetType = "asset";

	final RemoteDamConfigProvider remoteDamConfigProvider = sling.getService(RemoteDamConfigProvider.class);

	// Expiry is only checked for dam:Asset nodes, and the subasset check runs only when the asset
	// itself is not expired.
	if (resourceNode.isNodeType("dam:Asset")) {

		isAsset = true;
		isAssetExpired = DamUtil.isExpiredAsset(resourceAsset);
		if(!isAssetExpired)
			isSubAssetExpired = DamUtil.isExpiredSubAsset(resource);
	}
			out.write('\n');
			out.write('\n');
			// Runs the smart-crop render condition component; a true return means SKIP_PAGE and
			// nothing more is written.
			if (_jspx_meth_sling_include_0(pageContext))
				return;
			out.write('\n');
			out.write('\n');

	// The render condition is read from the request attribute keyed by the RenderCondition class
	// name, which the include above must have left there; it decides whether the smart-crop action
	// is offered.
	boolean renderAutoSmartCropCondition = ((SimpleRenderCondition) request.getAttribute(RenderCondition.class.getName())).check();

	boolean isContentFragment = isContentFragment(resource);
	boolean isLiveCopy = isLiveCopy(resource);
	request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isLiveCopy",isLiveCopy);

	// The resulting class list is joined with spaces and shared as actionRels for the item's other
	// renderers.
	List<String> actionRelArr = getActionRels(resourceNode, canReadWorkflow, isReplication, isRemoveNode,canModifyAccessControl,isModifyProperties,isAddChildNodes,isAssetExpired,isSubAssetExpired,isDamAdmin, isContentFragment, renderAutoSmartCropCondition);

	String actionRels = StringUtils.join(actionRelArr, " ");
	request.setAttribute("com.adobe.cq.assets.contentrenderer.actionRels", actionRels);


	if (resourceNode.isNodeType("nt:folder")) {
		isFolder = true;
		assetType = "directory";
	}
	request.setAttribute("com.adobe.cq.assets.contentrenderer.isFolder", isFolder);
	request.setAttribute("com.adobe.cq.assets.contentrenderer.type", assetType);
	// The tag consumed from the component helper becomes the tr element; its attrs gather the
	// row's data attributes and are printed at the end.
	Tag tag = cmp.consumeTag();
	request.setAttribute("tag", tag);
	AttrBuilder attrs = tag.getAttrs();

	String requestSuffix = "";
	Object requestSuffixObj = request.getAttribute("com.adobe.cq.item.requestSuffix");

	// Only String attributes are evaluated as expressions; any other type leaves the suffix empty.
	// The prefix below follows the same rule.
	if(requestSuffixObj != null && requestSuffixObj.getClass().getName().equals("java.lang.String"))
		requestSuffix = expressionHelper.get((String)requestSuffixObj , String.class);

	request.setAttribute("com.adobe.cq.assets.contentrenderer.requestSuffix", requestSuffix);

	String requestPrefix = "";
	Object requestPrefixObj = request.getAttribute("com.adobe.cq.item.requestPrefix");

	if(requestPrefixObj != null && requestPrefixObj.getClass().getName().equals("java.lang.String"))
		requestPrefix = expressionHelper.get((String)requestPrefixObj, String.class);

	request.setAttribute("com.adobe.cq.assets.contentrenderer.requestPrefix", requestPrefix);

	// The cache killer is appended as the ch_ck query parameter of the thumbnail URL.
	String ck = UIHelper.getCacheKiller(resourceNode);
	request.setAttribute("com.adobe.cq.assets.contentrenderer.ck", ck);

	String title = UIHelper.getTitle(resource);
	request.setAttribute("com.adobe.cq.assets.contentrenderer.resourceTitle", title);
	request.setAttribute("com.adobe.cq.assets.contentrenderer.resourceAbsTitle", getResourceTitle(resource, ""));
	UserPropertiesManager upm = resolver.adaptTo(UserPropertiesManager.class);
	Authorizable user = resolver.adaptTo(Authorizable.class);
	// Desktop links are enabled only when the user's preferences/showAssetDesktopLinks equals the
	// string true.
	UserProperties up = upm.getUserProperties(user, "");
	String showDesktopLinks = up.getProperty("preferences/showAssetDesktopLinks");
	request.setAttribute("com.adobe.cq.assets.contentrenderer.showDesktopLinks", "true".equals(showDesktopLinks));

	slingRequest.getResourceBundle(slingRequest.getLocale());

	String lastReplicated = null;
	long lastReplicatedMillis = -1;
	String lastReplicatedBy = "";
	Boolean isDeactivated = false;

	boolean isDynamicMediaFeatureEnabled = false;
	boolean isScene7FeatureEnabled = false;

	Features features = sling.getService(Features.class);
	if (features.getFeature("com.adobe.dam.asset.dynamicmedia.feature.flag") != null && features.isEnabled("com.adobe.dam.asset.dynamicmedia.feature.flag"))
		isDynamicMediaFeatureEnabled = true;

	if (features.getFeature("com.adobe.dam.asset.scene7.feature.flag") != null && features.isEnabled("com.adobe.dam.asset.scene7.feature.flag"))
		isScene7FeatureEnabled = true;

	request.setAttribute("com.adobe.cq.assets.contentrenderer.enabledDynamicMedia", isDynamicMediaFeatureEnabled);
	request.setAttribute("com.adobe.cq.assets.contentrenderer.enabledDynamicMediaScene7", isScene7FeatureEnabled);

	Resource resJCRContent = resource.getChild("jcr:content");
	if(resJCRContent == null)
		resJCRContent = resource;

	if (resJCRContent != null) {
		ValueMap properties = resJCRContent.adaptTo(ValueMap.class);

		// The date comes from getPublicationStatus, which prefers portal replication data; the
		// publisher's formatted name is cached on the request under the raw user id, so each user
		// is looked up once per request.
		PublicationStatus pubstatus = getPublicationStatus(request, i18n);
		Date lastReplDate = pubstatus.getLastReplicationDate();
		if (lastReplDate != null) {
			// Instant text is ISO-8601 in UTC; the millis value stays -1 and the date null when
			// there is no replication date.
			lastReplicated = lastReplDate.toInstant().toString();
			lastReplicatedMillis = lastReplDate.getTime();
			String replicatedBy = properties.get("cq:lastReplicatedBy", String.class);
			if (StringUtils.isNotBlank(replicatedBy)) {
				String tmpvalue = (String) request.getAttribute(replicatedBy);
				if (StringUtils.isBlank(tmpvalue)) {
					lastReplicatedBy = AuthorizableUtil.getFormattedName(resource.getResourceResolver(), replicatedBy);
					request.setAttribute(replicatedBy, lastReplicatedBy);
				} else {
					lastReplicatedBy = tmpvalue;
				}
			}
			request.setAttribute("com.adobe.cq.assets.contentrenderer.publishedBy", lastReplicatedBy);
			// isDeactivated always reads cq:lastReplicationAction, even when the date came from
			// portal data.
			isDeactivated = "Deactivate".equals(properties.get("cq:lastReplicationAction", String.class));
		}
	}
	request.setAttribute("com.adobe.cq.assets.contentrenderer.publishedDate", lastReplicated);
	request.setAttribute("com.adobe.cq.assets.contentrenderer.publishDateInMillis", lastReplicatedMillis);
	request.setAttribute("com.adobe.cq.assets.contentrenderer.isDeactivated", isDeactivated);
	request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isMergedPrintAsset", isMergedPrintTemplate);

	AttrBuilder mainAttrs = new AttrBuilder(request, xssAPI);

	// Insight and timeline are switched on for dam:Asset nodes only.
	boolean showInsight = isAsset;
	request.setAttribute("com.adobe.cq.assets.contentrenderer.timeLine", showInsight);
	mainAttrs.addBoolean("hidden", true);
	mainAttrs.add("data-timeline", Boolean.valueOf(showInsight));
	mainAttrs.addClass("foundation-collection-assets-meta");
	mainAttrs.add("data-foundation-collection-meta-title", title);
	mainAttrs.add("data-foundation-collection-meta-folder", Boolean.valueOf(isFolder));
	mainAttrs.add("data-foundation-collection-meta-type", assetType);
	mainAttrs.add("data-foundation-collection-meta-path", resourcePath);
	if (hasIndesignTags) {
		mainAttrs.add("data-has-indesign-tags", Boolean.valueOf(hasIndesignTags));
	}
	JSONObject viewSettings = getViewSettings(sling);
	request.setAttribute("com.adobe.cq.assets.contentrenderer.view.settings", viewSettings);
	String displayPath = getDisplayLanguage(resource.getPath(), Boolean.valueOf(false));
	Object allowNavigationObj = request.getAttribute("com.adobe.cq.assets.contentrenderer.allowNavigation");
	boolean allowNavigation =  false;
	// Accepts either the string true or a Boolean; any other string counts as false.
	if(allowNavigationObj!=null) {
		if (allowNavigationObj.getClass().getName().equals("java.lang.String")) {
			allowNavigation = allowNavigationObj.equals("true");
		} else {
			allowNavigation = (Boolean) allowNavigationObj;
		}
	}
	out.write("\n\n\n");

	// The unresolved-dependency check runs only for items the helper recognises as 3D.
	boolean isS73D = S73DHelper.isS73D(resource);
	request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.is3D", isS73D);

	boolean isS73DUnresolved = false;
	if(isS73D){
		isS73DUnresolved = S73DHelper.isUnResolved(resource);
	}
	request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isMissingDependencies", isS73DUnresolved);

	Resource metadata = resolver.getResource(resource.getPath() + "/jcr:content/metadata/");
	Node metadataNode = (metadata != null) ? metadata.adaptTo(Node.class) : null;
	user = resolver.adaptTo(Authorizable.class);

	// The remote mount point is resolved once per request; the string INVALID PATH is stored when
	// no remote DAM is configured, so the lookup is not repeated.
	String remoteDamMountPoint = (String) request.getAttribute("com.adobe.cq.asset.contentrenderer.remoteasset.mountpoint");
	if(remoteDamMountPoint == null && remoteDamConfigProvider != null){
		String remoteAssetPath = "INVALID PATH";
		if(remoteDamConfigProvider.isConfigured(resolver,null)){
			remoteAssetPath = remoteDamConfigProvider.getRemoteDamMountPoint(resolver,null);
		}
		request.setAttribute("com.adobe.cq.asset.contentrenderer.remoteasset.mountpoint", remoteAssetPath);
	}

	String mimetype = "";
	String type = "";
	// Overlay resource used by UIHelper.lookupMimeType to turn mime subtypes or file extensions
	// into type labels.
	String lookupPath = "/mnt/overlay/dam/gui/content/assets/jcr:content/mimeTypeLookup";
	Resource lookup = resolver.getResource(lookupPath);
	boolean comparable = false;
	String[] matchMimeTypes = {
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
			"image/psd" };

	boolean findSimilar = false;

	attrs.add("data-timeline", Boolean.valueOf(true));
	// Type label: 3D items use the upper-cased s7damType plus the file extension, e.g. "<TYPE>
	// (glb)"; print template assets use their template type; other assets look up the mime subtype
	// and fall back by mime family.
	if (isS73D) {
		final Resource jcrContent = resource.getChild("jcr:content");
		type = jcrContent != null ? jcrContent.getValueMap().get("dam:s7damType", "").toUpperCase() : "";
		final String ext = FilenameUtils.getExtension(resource.getName());
		if (!ext.isEmpty()) type += " (" + ext + ")";
	} else if (resourceAsset != null && isIdsTemplateAsset(resourceAsset.adaptTo(Node.class))) {
		type = getTemplateType(resourceAsset).toUpperCase();
		if (resourceAsset.getMimeType() != null)
			mimetype = resourceAsset.getMimeType();
	} else if (resourceAsset != null && resourceAsset.getMimeType() != null) {
		mimetype = resourceAsset.getMimeType();
		// The subtype is the text after the last slash, e.g. image/png gives png; a type with no
		// slash is used whole.
		String mimeTypeMention = mimetype.substring(mimetype.lastIndexOf('/') + 1,
		                                            mimetype.length());
		type = UIHelper.lookupMimeType(mimeTypeMention, lookup, true);
		if (type == null) {
			type = "";
		}
		if (type.length() == 0 && mimetype.startsWith("image"))
			type = "IMAGE";
		else
		if (type.length() == 0 && mimetype.startsWith("text"))
			type = "DOCUMENT";
		else
		if (type.length() == 0 && (mimetype.startsWith("video") || mimetype.startsWith("audio")))
			type = "MULTIMEDIA";
		else
		if (type.length() == 0 && mimetype.startsWith("application")) {
			// For application types the lookup does not know, the text after the last dash or dot,
			// whichever comes later, is upper-cased, e.g. vnd.ms-excel gives EXCEL and x-foo.bar
			// gives BAR.
			int dot = mimeTypeMention.lastIndexOf('.');
			int dash = mimeTypeMention.lastIndexOf('-');
			type = mimeTypeMention.substring((dash > dot) ? dash+1 : dot+1 ).toUpperCase();
		}
	}
	if (type.equals("SNIPPET") && isSnippetTemplate(resource)) {
		type = "SNIPPET TEMPLATE";
	}

	// Only the raster and layered image types in matchMimeTypes can be compared.
	if (contains(matchMimeTypes, mimetype)) {
		comparable = true;
	}
	attrs.addOther("can-compare", String.valueOf(comparable));

	// Similarity search needs the feature flag and the same comparable mime type.
	if (features != null && features.getFeature("com.adobe.dam.asset.similaritysearch.feature.flag") != null &&
	    features.isEnabled("com.adobe.dam.asset.similaritysearch.feature.flag") &&
	    contains(matchMimeTypes, mimetype)) {
		findSimilar = true;
	}
	String canFindSimilar = String.valueOf(findSimilar);
	attrs.addOther("can-findsimilar", canFindSimilar);
	mainAttrs.add("can-findsimilar", canFindSimilar);

	request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.canFindSimilar", canFindSimilar);

	if (metadataNode != null) {
		// Both flags are written as the strings true or false from child nodes of the metadata
		// node; without metadata the attributes are not set at all.
		String hasFeatures = String.valueOf(metadataNode.hasNode("imageFeatures"));
		attrs.addOther("has-features", hasFeatures);
		mainAttrs.add("has-features", hasFeatures);
		request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.hasFeatures", hasFeatures);

		String hasPredictedTags = String.valueOf(metadataNode.hasNode("predictedTags"));
		attrs.addOther("has-predicted-tags", hasPredictedTags);
		mainAttrs.add("has-predicted-tags", hasPredictedTags);
		request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.hasPredictedTags", hasPredictedTags);
	}
	if (type.equals("SNIPPET") && isSnippetTemplate(resource)) {
		type = "SNIPPET TEMPLATE";
	}

	request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.mimeType", mimetype);
	// When no label was derived, the extension of the asset name is looked up instead, e.g.
	// report.xyz looks up xyz.
	if (type.length() == 0 && resourceAsset != null && resourceAsset.getName() != null) {
		String fileName = resourceAsset.getName();
		String fname = fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length());
		type = UIHelper.lookupMimeType(fname, lookup, true);
		if (type == null) {
			type = "";
		}
	}

	boolean canAnnotate = false;
	String[] canAnnotateMimeTypes = {
			"image/jpeg",
			"image/jpg",
			"image/png",
			"image/gif",
			"video/mp4",
			"video/ogg"
	};
	// Annotation needs add-child-nodes and modify-properties rights, plus either a listed mime
	// type or a best-fit rendition for width 319.
	if (isAddChildNodes && isModifyProperties &&
	    (contains(canAnnotateMimeTypes, mimetype) ||
	     (resourceAsset != null && UIHelper.getBestfitRendition(resourceAsset, 319) != null))) {
		canAnnotate = true;
	}
	request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.canAnnotate", canAnnotate);

	boolean canEdit = false;
	// checkLocking is true only when locking is enabled and the node is locked by someone other
	// than the current user; it blocks both the print check and editing.
	boolean checkLocking = isLockingEnabled(resolver) && isLocked(resolver, resourceNode);
	boolean isEditablePrint = false;
	if (isModifyProperties && canCreateVersion && !checkLocking) {
		isEditablePrint = isEditablePrintAsset(resourceNode);
	}
	// Editing needs modify-properties and version-management rights and no foreign lock. Videos
	// depend on dam:s7damType, other non-print assets on the editor configurations, and print
	// template assets are always editable.
	if (isModifyProperties && canCreateVersion && !checkLocking) {
		if (mimetype.startsWith("video")) {
			Resource fileRes = resolver.getResource(resource.getPath() + "/" + "jcr:content");
			ValueMap fileVmap = fileRes.getValueMap();
			canEdit = fileVmap.containsKey("dam:s7damType");
			if (canEdit) {
				String val = fileVmap.get("dam:s7damType").toString();
				if (val != null && !val.isEmpty()) {
					// A video whose s7damType is asset, in any case, is not editable; any other
					// value, including an empty one, keeps the edit action.
					if (val.toLowerCase().equals("asset")) {
						canEdit = false;
					}
				}
			}
		} else if (!isEditablePrint) {
			// Editing is allowed when any editor configuration lists this mime type, compared
			// without case.
			for (Iterator<Resource> ix = resource.getResourceResolver()
					.getResource("/libs/dam/gui/content/assets/editors").listChildren(); ix.hasNext();) {
				Resource editorRes = ix.next();
				Config editorConfig = new Config(editorRes);
				String[] editorMimeTypes = (String[]) editorConfig.get("mimetypes", String[].class);

				if (editorMimeTypes != null && contains(editorMimeTypes, mimetype)) {
					canEdit = true;
					break;
				}
			}
		} else {
			canEdit = true;
		}
	}

	request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isEditablePrintAsset", isEditablePrint);
	request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.canEdit", canEdit);

	boolean isExpired = false;
	boolean isSubAssetExpired1 = false;
	if (resourceNode != null) {
		// Expiry is recomputed here for every node, folders included; isExpired is only evaluated
		// when an expiry time exists, and subasset expiry only when the item itself is not
		// expired.
		Calendar expiryTime = DamUtil.getExpiryTime(resourceAsset);
		request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.assetExpiryTime", expiryTime);
		if (expiryTime != null)
			isExpired = DamUtil.isExpiredAsset(resourceAsset);
		if (!isExpired)
			isSubAssetExpired1 = DamUtil.isExpiredSubAsset(resource);
		request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isAssetExpired", isExpired);
		request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isSubAssetExpired", isSubAssetExpired1);
		request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isAdmin", isDamAdmin);
	}


	boolean isSubAsset = isSubAsset(resource);
	assetType = isAsset && isSubAsset ? "subasset" : "asset";

	request.setAttribute("com.adobe.cq.assets.contentrenderer.type", assetType);

	Asset parentAsset = null;
	if(isSubAsset) {
		parentAsset = resource.getParent().getParent().adaptTo(Asset.class);
	}


	Asset thumbnailAsset = null;
	long width = 0L;
	long height = 0L;
	String strSize = "0.0 B";
	long size = 0L;
	if (metadataNode != null) {
		String assetName = resource.getName();
		// Width falls back from tiff:ImageWidth to exif:PixelXDimension to 0, and height likewise
		// through tiff:ImageLength and exif:PixelYDimension.
		width = getLongProperty(assetName, metadataNode, "tiff:ImageWidth", getLongProperty(assetName,	metadataNode, "exif:PixelXDimension", 0L, logger), logger);
		height = getLongProperty(assetName, metadataNode, "tiff:ImageLength", getLongProperty(assetName, metadataNode, "exif:PixelYDimension", 0L, logger), logger);
		size = getLongProperty(assetName, metadataNode, "dam:size", 0L, logger);
		try {
			// A dam:size of 0 or missing falls back to the size of the original rendition; errors
			// keep the label 0.0 B.
			if (size == 0 && resourceAsset.getOriginal() != null)
				size = resourceAsset.getOriginal().getSize();
			strSize = UIHelper.getSizeLabel(size, slingRequest);
		} catch(Exception ex) {
			logger.error("Exception while calculating size of asset [{}]: ", assetName, ex);
		}
		try {
			// A non-empty manualThumbnail path replaces the row thumbnail below; a failed lookup
			// is logged and leaves no manual thumbnail.
			String manualThumbnail = DamUtil.getValue(metadataNode, "manualThumbnail", "");
			if (!manualThumbnail.isEmpty()) {
				Resource thumbnailResource = resolver.getResource(manualThumbnail);
				thumbnailAsset = thumbnailResource.adaptTo(Asset.class);
			}
		} catch (SlingException ex) {
			logger.warn("Unable to retrieve thumbnail for asset [{}] due to: {}", assetName, ex.getMessage());
		} catch (Exception ex) {
			logger.error("Exception while retrieving thumbnail for asset [{}]: ", assetName, ex);
		}
		try {
			if (DamUtil.getValue(metadataNode, "cq:productReference", "").isEmpty()) {
			}
		} catch (Exception ex) {
			logger.error("Exception while checking product reference for asset [{}]: ", assetName, ex);
		}
	}

	request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.width", width);
	request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.height", height);
	request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.bytes", size);
	request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.size", strSize);
	request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.manualThumbnailAsset", thumbnailAsset);

	mainAttrs.add("data-asset-size", strSize);

	String strResolution = "";
	// The resolution label is built only when both dimensions are non-zero, otherwise it stays
	// empty.
	if (width != 0 && height != 0) {
		strResolution = UIHelper.getResolutionLabel(width,height, slingRequest);
	}
	// Commas are stripped from the label, so a grouped number such as 1,920 becomes 1920.
	String resolution = strResolution.replaceAll(",", "");

	request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.resolution", resolution);

	Resource subAssets = resource.getChild("subassets");

	if (subAssets != null) {
		//nothing to do

	}
	ValueMap resourceProps = resource.adaptTo(ValueMap.class);

	Calendar createdCal = resourceProps.get("jcr:created", Calendar.class);
	long createdDateInMillsec = createdCal != null ? createdCal.getTimeInMillis() : 0L;
	// A missing jcr:created gives 0, so the text becomes 1970-01-01T00:00:00Z.
	String createdDate = (new Date(createdDateInMillsec)).toInstant().toString();
	String lastModifiedDate = "";

	// A last-modified time of 0 falls back to the creation time.
	long jcrLastModified = resourceAsset.getLastModified();
	if(jcrLastModified == 0)
		jcrLastModified = createdDateInMillsec;
	request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.assetLastModification", jcrLastModified);
	lastModifiedDate = (new Date(jcrLastModified)).toInstant().toString();
	request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.lastModified", lastModifiedDate);
	String lastModifiedBy = resourceAsset.getModifier();
	if (StringUtils.isNotBlank(lastModifiedBy)) {
		// The modifier's formatted name is cached on the request under the raw id, just like the
		// publisher's.
		String lastModifiedByTmp = (String) request.getAttribute(lastModifiedBy);
		if (StringUtils.isBlank(lastModifiedByTmp)) {
			request.setAttribute(lastModifiedBy, AuthorizableUtil.getFormattedName(resource.getResourceResolver(), lastModifiedBy));
		}
	} else {
		lastModifiedBy = "";
	}

	if(!"".equals(lastModifiedBy) && upm.getUserProperties(lastModifiedBy, "profile") == null) {
		i18n.get("External User");
	}

	// The comment count is the size of the resource's comment collection, or 0 when it has none.
	CommentCollection commentCol = sling.getService(CommentManager.class).getCollection(resource, CommentCollection.class);
	int comments = 0;
	if (commentCol != null) {
		comments = commentCol.getCommentList().size();
	}
	request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.commentsCount", comments);
	request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isContentFragment", isContentFragment);

	// A set is either recognised by the set helper or marked with dam:s7damType remote in any
	// case; remote sets also read file, first-related and type values from metadata.
	boolean isDMSet = S7SetHelper.isS7Set(resource);
	String dmAssetTypeVerify = "";
	String dmAssetType = "";
	String remoteFilename = "";
	String remoteFirstRelated = "";
	String remoteS7DamType = "";
	boolean addVideoSpinnerBadge = false;
	if(resourceNode.hasNode("jcr:content")
			&& resourceNode.getNode("jcr:content").hasProperty("dam:s7damType"))
		dmAssetTypeVerify = resourceNode.getNode("jcr:content").getProperty("dam:s7damType").getString();
	if (dmAssetTypeVerify.equalsIgnoreCase("remote")) {
		isDMSet = true;
		remoteFilename = DamUtil.getValue(metadataNode, "dam:scene7File", "");
		remoteFirstRelated = DamUtil.getValue(metadataNode, "dam:scene7FirstRelated", "");
		remoteS7DamType = DamUtil.getValue(metadataNode, "dam:s7damType", "");
	}
	request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isDMSet", isDMSet);
	request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.s7damType", dmAssetTypeVerify);
	// Sets show the type Set for remote ones or the raw s7damType otherwise; CarouselSet gets the
	// carouselset editor key and every other set gets set.
	if(isDMSet) {
		type = dmAssetTypeVerify;
		if (dmAssetTypeVerify.equalsIgnoreCase("remote")) {
			type = "Set";
		}
		if (dmAssetTypeVerify.equalsIgnoreCase("CarouselSet")) {
			attrs.add("data-editorkey", "carouselset");
		} else {
			attrs.add("data-editorkey", "set");
		}
		dmAssetType = "set";
	}
	else {
		attrs.add("data-editorkey", "");
		// A video or MXF asset becomes a dynamic video with a spinner badge only when either
		// feature flag is on and s7damType is VideoAVS or Video; any other non-empty s7damType is
		// passed through as the asset type.
		if (((mimetype.contains("video")) || (mimetype.equals("application/mxf")) )
		    && (isDynamicMediaFeatureEnabled || isScene7FeatureEnabled) &&
		    (dmAssetTypeVerify.equals("VideoAVS") || dmAssetTypeVerify.equals("Video"))) {
			dmAssetType = "video";
			addVideoSpinnerBadge = true;
			attrs.add("data-editorkey", "video");
		} else if (!dmAssetTypeVerify.isEmpty()) {
			dmAssetType = dmAssetTypeVerify;
		}
	}

	request.setAttribute(ISREMOTE, isScene7FeatureEnabled);
	request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.dmAssetType", dmAssetType);
	request.setAttribute("com.adobe.cq.assets.contentrenderer.dynamicVideo", addVideoSpinnerBadge);
	mainAttrs.add("data-dm-asset-type", dmAssetType);
	mainAttrs.add("data-asset-mimetype", mimetype);
	boolean isCheckedOut = false;
	boolean canCheckOut  = false;
	boolean canCheckIn   = false;
	boolean isParentAssetCheckedOut = false;
	AssetCheckoutService checkoutService = sling.getService(AssetCheckoutService.class);

	// Subassets never get check-out or check-in rights; for them the parent asset's checkout state
	// is looked up instead.
	if (checkoutService != null) {
		isCheckedOut = checkoutService.isCheckedOut(resourceAsset);

		if(!isSubAsset) {
			canCheckOut  = checkoutService.canCheckOut(resourceAsset, privileges);
			canCheckIn   = checkoutService.canCheckIn(resourceAsset, privileges);
		}
		if(parentAsset != null)
			isParentAssetCheckedOut = checkoutService.isCheckedOut(parentAsset);
	}

	String checkedOutBy = "";
	String formattedCheckedOutBy = "";
	boolean isCheckedOutByCurrentUser = false;
	boolean isParentAssetCheckedOutByCurrentUser = false;
	if (isCheckedOut) {
		checkedOutBy = checkoutService.getCheckedOutBy(resourceAsset);
		formattedCheckedOutBy = AuthorizableUtil.getFormattedName(resource.getResourceResolver(), checkedOutBy);
		// Checkout ownership is decided by comparing user ids exactly.
		isCheckedOutByCurrentUser = user.getID().equals(checkedOutBy);
	}
	if(isParentAssetCheckedOut) {
		String parentCheckedOutBy = checkoutService.getCheckedOutBy(parentAsset);
		isParentAssetCheckedOutByCurrentUser =  user.getID().equals(parentCheckedOutBy);
	}

	request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isCheckedOut", isCheckedOut);
	request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.canCheckOut", canCheckOut);
	request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.canCheckIn", canCheckIn);
	request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.checkedOutBy", checkedOutBy);
	request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.checkedOutByFormatted", formattedCheckedOutBy);
	request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.checkedOutByCurrentUser", isCheckedOutByCurrentUser);
	request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isParentAssetCheckedOut", isParentAssetCheckedOut);
	request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isParentAssetCheckedOutByCurrentUser", isParentAssetCheckedOutByCurrentUser);

	mainAttrs.addOther("can-compare", String.valueOf(comparable));
	mainAttrs.add("data-asset-is-sub-asset", Boolean.valueOf(isSubAsset));
	mainAttrs.add("data-asset-is-checked-out", Boolean.valueOf(isCheckedOut));
	mainAttrs.add("data-asset-can-check-out", Boolean.valueOf(canCheckOut));
	mainAttrs.add("data-asset-can-check-in", Boolean.valueOf(canCheckIn));
	mainAttrs.add("data-asset-checked-out-by", checkedOutBy);
	mainAttrs.add("data-asset-checked-out-by-formatted", formattedCheckedOutBy);
	mainAttrs.add("data-asset-checked-out-by-current-user", Boolean.valueOf(isCheckedOutByCurrentUser));
	mainAttrs.add("data-parent-asset-is-checked-out", Boolean.valueOf(isParentAssetCheckedOut));
	mainAttrs.add("data-parent-asset-checked-out-by-current-user", Boolean.valueOf(isParentAssetCheckedOutByCurrentUser));
	mainAttrs.add("data-msm-is-livecopy", Boolean.valueOf(isLiveCopy));

	boolean workflowActive = false;
	boolean workflowFailure = false;
	AssetProcessingStateProvider provider = sling.getService(AssetProcessingStateProvider.class);
	// workflowActive reflects the processing-state provider for the asset.
	if (provider.isProcessing(resourceAsset)) {
		workflowActive = true;
	}
	if (resourceNode.hasNode("jcr:content") && mimetype.contains("video") && (isDynamicMediaFeatureEnabled || isScene7FeatureEnabled)
			&& resourceNode.getNode("jcr:content").hasProperty("status")) {
		String temp = resourceNode.getNode("jcr:content").getProperty("status").getString();
		// Failure means a status beginning with Error, or any status other than Finished while no
		// processing is reported. Example: Processing with the provider idle counts as failure;
		// Finished with the provider idle does not.
		workflowFailure = temp.indexOf("Error") == 0 ||
						(!workflowActive && !temp.equals("Finished"));
	}
	mainAttrs.add("data-workflow-active", Boolean.valueOf(workflowActive));
	mainAttrs.add("data-workflow-failure", workflowFailure ? "true" : "false");

	// Only remote Dynamic Media sets get a remote thumbnail and remote path
	String remoteThumbnail = null;
	// Remote sets get data-remotepath as the escaped first-related path + .remoteset/ + file name
	// when a first-related value exists, and a thumbnail served from the context path + /is/image/
	// + file name.
	if(!isContentFragment && isDMSet && dmAssetTypeVerify.equalsIgnoreCase("remote")) {
		if(!remoteFirstRelated.isEmpty()){
			attrs.add("data-remotepath", Text.escapePath(remoteFirstRelated) + ".remoteset/" + remoteFilename);
		}
		remoteThumbnail = request.getContextPath() + "/is/image/" + remoteFilename;
	}

	request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.remoteThumbnail", remoteThumbnail);

	// Missing metadata yields an empty status rather than an error, since ResourceUtil wraps null
	// resources.
	String assetStatus = ResourceUtil.getValueMap(metadata).get("dam:status", "");
	request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.status", assetStatus);
	mainAttrs.addOther("status", assetStatus);

	double averageRating = 0.0D;
	if (resource.getChild("jcr:content") != null) {
		averageRating = resource.getChild("jcr:content").getValueMap().get("averageRating", Double.valueOf(0.0D));
	}

	request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.averageRating", averageRating);

	boolean isArchive = isArchive(metadata);
	request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isArchive", isArchive);

	// The creative rating comes from xmp:Rating on metadata and defaults to 0.0, separate from the
	// averageRating on jcr:content above.
	double xmpRating = 0.0D;
	if (resource.getChild("jcr:content/metadata") != null) {
		xmpRating = resource.getChild("jcr:content/metadata").getValueMap().get("xmp:Rating", Double.valueOf(0.0D));
	}

	request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.creativeRating", xmpRating);
	// Sets are never marked downloadable; every other item is.
	request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isDownloadable", !isDMSet);
	request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isSnippetTemplate", isSnippetTemplate(resource));
	boolean isStock = StockUtil.isStockAsset(resource);

	request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isStockAsset", isStock);
	// Stock assets expose their stock id, the /libs/dam/stock/asset/<id> path and the license
	// state as metadata attributes.
	if (isStock) {
		String stockId = ResourceUtil.getValueMap(metadata).get("stock:id", "");
		String stockAssetPath = "/libs/dam/stock/asset/" + stockId;
		mainAttrs.addOther("stock-asset", String.valueOf(isStock));
		mainAttrs.addOther("stock-id", stockId);
		mainAttrs.addOther("stock-path", stockAssetPath);
		boolean hasStockLicense = StockUtil.isStockAssetLicensed(resource);
		request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isStockAssetLicensed", hasStockLicense);
		mainAttrs.addOther("stock-asset-licensed", String.valueOf(hasStockLicense));
		request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isStockAccessible", StockUtil.isStockAccessible(resource.getResourceResolver()));
	}

	out.write('\n');
	out.write('\n');
	out.write("\n\n\n\n");

	String sh = null;
	// The sh request parameter is carried into the row's preview or share link when present.
	if (request.getParameter("sh") != null) {
		sh = request.getParameter("sh");
	}

	String hrefUrl = request.getContextPath();
	String quickviewJCRPath = Text.escapePath(resource.getPath());

	// Assets link to the link-share preview page and folders to the link-share page; any other
	// node type links to the bare context path.
	if (node.isNodeType("dam:Asset")) {
		String assetToBeNavigated = "";
		final String navigationUrl = "/linksharepreview.html";

		Set<String> supportedTypes = new HashSet<>();
		supportedTypes.add("application/pdf");
		supportedTypes.add("application/x-indesign");
		supportedTypes.add("application/postscript");
		supportedTypes.add("application/vnd.openxmlformats-officedocument.presentationml.presentation");
		supportedTypes.add("application/vnd.ms-powerpoint");

		// Only the listed document types navigate to their first page
		com.adobe.granite.asset.api.Asset graniteAsset = resource.adaptTo(com.adobe.granite.asset.api.Asset.class);
		Iterator<? extends com.adobe.granite.asset.api.Asset> pages = graniteAsset.listRelated("pages");

		// Only the listed document types with at least one related page navigate to the first
		// page's path instead of the asset itself.
		if(supportedTypes.contains(resourceAsset.getMimeType()) && pages.hasNext()) {
			assetToBeNavigated = pages.next().adaptTo(Asset.class).getPath();
		}

		// Example: an asset at /content/dam/a.jpg with sh=x and an empty context path gives
		// /linksharepreview.html/content/dam/a.jpg?sh=x; a non-blank path parameter adds
		// &path=<value>.
		hrefUrl = hrefUrl + (!assetToBeNavigated.equals("") ? navigationUrl + Text.escapePath(assetToBeNavigated) : navigationUrl + quickviewJCRPath);

		if (sh != null) {
			String path2 = "";
			if (request.getParameter("path") != null) {
				path2 = request.getParameter("path");
			}
			if (StringUtils.isNotBlank(path2)) {
				hrefUrl = hrefUrl + "?sh=" + sh + "&path=" + path2;
			} else {
				hrefUrl = hrefUrl + "?sh=" + sh;
			}
		}
	} else if (node.isNodeType("nt:folder")) {
		// Folders give /linkshare.html?sh=<sh>&path=<escaped folder path>; without sh the URL ends
		// in a bare question mark.
		hrefUrl = hrefUrl + "/linkshare.html?";
		if (sh != null) {
			hrefUrl = hrefUrl + "sh=" + sh + "&path=" + quickviewJCRPath;
		}

	}

	// The built URL is validated by the XSS API before it is placed in the row's navigation
	// attribute.
	String href = xssAPI.getValidHref(hrefUrl);

	// Both display switches default to false when their request attributes are absent.
	boolean showOriginalIfNoRenditionAvailable = (request != null &&
	                                              request.getAttribute("showOriginalIfNoRenditionAvailable") !=
	                                              null) ? (Boolean)request.getAttribute("showOriginalIfNoRenditionAvailable") : false;


	boolean showOriginalForGifImages = (request != null &&
	                                    request.getAttribute("showOriginalForGifImages") != null) ?
	                                   (Boolean)request.getAttribute("showOriginalForGifImages") : false;

	// Thumbnail URL is context path + request prefix + thumbnail path + ?ch_ck=<cache killer> +
	// request suffix; a manual thumbnail replaces it with a rendition for width 1280 instead of
	// 48.
	String imageElementUrl = request.getContextPath() + requestPrefix + getThumbnailUrl(resourceAsset, 48, showOriginalIfNoRenditionAvailable, showOriginalForGifImages, sling) + "?ch_ck=" + ck + requestSuffix;
	if (thumbnailAsset != null) {
		// With a manual thumbnail set, use a larger rendition of it.
		imageElementUrl = request.getContextPath() + requestPrefix + getThumbnailUrl( thumbnailAsset, 1280, showOriginalIfNoRenditionAvailable, showOriginalForGifImages, sling) + "?ch_ck=" + ck + requestSuffix;
	}


	// The row tag carries the navigation link, the coral table row role, the title, the item type
	// and the mime type.
	attrs.add("data-linkshare-preview-navigation-href", href);
	attrs.add("is", "coral-table-row");
	attrs.add("data-item-title", title);
	attrs.add("data-item-type", assetType);
	attrs.add("data-asset-mimetype", mimetype);

	request.setAttribute("com.adobe.assets.meta.attributes", mainAttrs);
			out.write("\n<tr ");
			out.print(attrs);
			out.write(">\n    <td is=\"coral-table-cell\" coral-table-rowselect>");
 // Archives show a zip icon instead of a thumbnail image.
 if (isArchive) {
			out.write("<coral-icon class=\"foundation-collection-item-thumbnail\" icon=\"fileZip\" size=\"S\"></coral-icon>");
 } else {
			out.write("<img class=\"foundation-collection-item-thumbnail\" src=\"");
			out.print(xssAPI.getValidHref(imageElementUrl));
			out.write("\" alt=\"\" style=\"height: auto;\">");
}
			out.write("\n    </td>\n    <td class=\"foundation-collection-item-title\" is=\"coral-table-cell\" value=\"");
			out.print(xssAPI.encodeForHTMLAttr(title));
			out.write("\">");
			out.print(xssAPI.encodeForHTML(title));
			out.write("\n    </td>\n\n    <td is=\"coral-table-cell\" value=\"");
			out.print(xssAPI.encodeForHTMLAttr(type));
			out.write("\">");
			out.print(xssAPI.encodeForHTML(type));
			out.write("</td>\n    <td is=\"coral-table-cell\" value=\"");
			out.print(xssAPI.encodeForHTMLAttr(resolution));
			out.write("\">");
			out.print(xssAPI.encodeForHTML(resolution));
			// The value attribute holds the raw byte count while the cell text shows the formatted
			// size label.
			out.write("</td>\n    <td is=\"coral-table-cell\" value=\"");
			out.print(size);
			out.write("\">");
			out.print(strSize);
			out.write("</td>\n</tr>");
			out.write('\n');
		} catch (Throwable _jspx_exception) {
			// SkipPageException ends the render quietly; other errors discard the buffered output
			// before the page context handles them.
			if (!(_jspx_exception instanceof SkipPageException)) {
				if (out != null && out.getBufferSize() != 0)
					try { out.clearBuffer();
					} catch (IOException e) {
						// ignore
					}
				if (pageContext != null) pageContext.handlePageException(_jspx_exception);
			}
			return;
		} finally {
			_jspxFactory.releasePageContext(pageContext);
		}
	}

	/**
	 * Takes an include tag from its pool, points it at the smart-crop render condition resource
	 * type, and returns true when the tag asks to skip the rest of the page; the handler goes back
	 * to the pool in both cases.
	 */
	private boolean _jspx_meth_sling_include_0(PageContext pageContext)
			throws Throwable {
		pageContext.getOut();
		IncludeTagHandler includeTag = (IncludeTagHandler) _jspx_tagPool_sling_include_resourceType_nobody.get(IncludeTagHandler.class);
		includeTag.setPageContext(pageContext);
		includeTag.setParent(null);
		includeTag.setResourceType("dam/gui/components/s7dam/smartcroprenditions/rendercondition");
		includeTag.doStartTag();
		if (includeTag.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
			_jspx_tagPool_sling_include_resourceType_nobody.reuse(includeTag);
			return true;
		}
		_jspx_tagPool_sling_include_resourceType_nobody.reuse(includeTag);
		return false;
	}
}
