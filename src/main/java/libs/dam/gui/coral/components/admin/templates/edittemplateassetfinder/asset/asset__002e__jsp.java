/*
 * Renders one repository item as a card in the asset admin listing and returns it as an HTML
 * coral-card element. _jspService first publishes the Sling scripting objects, then derives
 * permission flags from the item's JCR privileges. It goes on to derive publication state, type
 * labels, size, resolution, checkout, lock and stock state, and the remote-set link. Nearly every
 * result is stored as a request attribute under a com.adobe.cq.assets.contentrenderer key, so the
 * included asset viewer script can read it. Some values are cached in the request and reused by
 * later cards of the same request: the admin flag, the replication entry map, the remote mount
 * point and formatted user names. The private helpers hold no state, and the JSP tag handler pools
 * are created in _jspInit and released in _jspDestroy.
 */
package libs.dam.gui.coral.components.admin.templates.edittemplateassetfinder.asset;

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
 * The servlet entry point is _jspService. Every helper reads only its arguments and the
 * repository, apart from logging through the servlet log. The only instance state is the tag
 * handler pools and the EL and annotation objects, which _jspInit sets once per servlet instance.
 */
public final class asset__002e__jsp extends HttpJspBase implements JspSourceDependent {

	/**
	 * Same text as the literal request attribute key under which _jspService stores the s7 feature
	 * flag value near the end of rendering.
	 */
	public static final String ISREMOTE = "isremote";

	/**
	 * Translates a variable key through I18n.getVar and encodes the result for HTML element
	 * content, so translated text cannot break the markup.
	 */
	protected final String outVar(XSSAPI xss, I18n i18n, String key) {
		return xss.encodeForHTML(i18n.getVar(key));
	}

	/**
	 * Same as outVar, but encodes for use inside an HTML attribute value, where quotes must also
	 * be escaped.
	 */
	protected final String outAttrVar(XSSAPI xss, I18n i18n, String key) {
		return xss.encodeForHTMLAttr(i18n.getVar(key));
	}

	/**
	 * Key names of the JSON object built by getViewSettings; the card width, insight and date
	 * format names double as property names read from the view configuration resource.
	 */
	final String VIEW_SETTINGS_PN_INSIGHT = "insight";
	final String VIEW_SETTINGS_PN_NAME = "name";
	final String VIEW_SETTINGS_PN_CARD_WIDTH = "cardWidth";
	final String VIEW_SETTINGS_PN_PROPS = "properties";
	final String VIEW_SETTINGS_PN_DATE_FORMAT = "dateFormat";

	/**
	 * The VIEW_PN_ identifiers make up the default property list that getViewSettings writes when
	 * no view configuration resource exists.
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

	// View settings default name
	final String DEFAULT_VIEW_SETTING_NAME = "large";
	// preference name within the preference property
	final String VIEW_SETTINGS_PREFERENCE_NAME = "dam.viewsettings";
	// zoom cookie prefs
	final String COLUMN_WIDTH_PREFERENCE_NAME = "dam.viewsettings.columnWidth";

	// view settings configuration
	final String VIEW_SETTINGS_CONFIG_BUCKET = "settings";
	/**
	 * Joined with the setting name as dam/assetview/<name>, for example dam/assetview/large, and
	 * resolved in the settings bucket by the context-aware configuration resolver in
	 * getViewConfigResource.
	 */
	final String VIEW_SETTINGS_CONFIG_PATH = "dam/assetview";

	// Rendition types
	final String RENDITION_TYPE_OGG = "rendition.ogg";

	/**
	 * Map keys returned by getVideoRenditions and getAudioRenditions; the ogg key is shared, so
	 * each map holds either a video ogg path or an audio ogg path depending on which method built
	 * it.
	 */
	final String RENDITION_TYPE_MP4 = "rendition.mp4";

	final String RENDITION_TYPE_MPEG = "rendition.mpeg";

	final String RENDITION_TYPE_WAV = "rendition.wav";

	final String RENDITION_TYPE_M4V = "rendition.m4v";

	/**
	 * The three proxy keys are written together, and only when a rendition carries a dam:proxyUrl
	 * property while the dynamicmedia feature flag is on.
	 */
	final String RENDITION_TYPE_PROXY = "rendition.proxy";

	final String RENDITION_TYPE_PROXY_THUMB = "rendition.proxy.thumbnail";

	final String RENDITION_TYPE_PROXY_MIMETYPE = "rendition.proxy.mimetype";

	/**
	 * Request attribute whose mere presence makes getViewSettings ignore the user's saved view and
	 * use the default setting name.
	 */
	final String SHOW_INSIGHT = "showInsight";

	// preview size
	final long MAX_PREVIEW_SIZE = 5 * 1024 * 1024; // 5mb

	// replication properties
	final String REPLICATION_ACTION_STATUS_PROP = "dam:portalReplicationAction";
	/**
	 * Portal replication action and date read by getPublicationStatus; the portal action wins only
	 * when its date is not older than cq:lastReplicated, or when no portal date is stored.
	 */
	final String REPLICATION_LAST_PUBLISHED = "dam:portalReplicationDate";

	/**
	 * Returns an empty list of action rels.
	 *
	 * @return a <code>List</code> value
	 */
	private java.util.List<String> getActionRels(Resource resource, com.day.cq.dam.api.Asset asset, AccessControlManager accessManager) {

		List<String> rels = new java.util.ArrayList<String>();

		return rels;

	}

	/**
	 * Picks the preview URL for an asset at a wanted width. A null asset gets the service default
	 * thumbnail. With a best-fit rendition: an original GIF is used when allowOriginalGif is set;
	 * a best fit that is the original itself falls back to the mime-type default unless
	 * downloadOriginalIfSVG is set; otherwise the path is built from the rendition name. The
	 * result is path-escaped.
	 */
	private String getThumbnailUrl(Asset asset, int width, boolean downloadOriginalIfSVG, boolean allowOriginalGif, SlingScriptHelper sling) {
		DefaultThumbnailService thumbSvc = sling.getService(DefaultThumbnailService.class);
		if (thumbSvc != null && asset == null) {
			return thumbSvc.getDefaultThumbnail(null);
		}

		String assetMimeType = asset.getMimeType();
		String assetPath = null;
		// UIHelper chooses the rendition closest to the requested width; a null result means no
		// rendition fits and the original is considered next.
		Rendition rend = UIHelper.getBestfitRendition(asset, width);
		if (rend != null) {
			if ("image/gif".equals(assetMimeType) && allowOriginalGif) {
				assetPath = asset.getRendition("original").getPath();
			} else if ("original".equals(rend.getName()) && !downloadOriginalIfSVG) {
				assetPath = thumbSvc.getDefaultThumbnail(assetMimeType);
			} else {
				assetPath = asset.getPath() + "/jcr:content/renditions/" + rend.getName();
			}
		} else {
			rend = asset.getRendition("original");
			String size = (asset.getMetadata("dam:size") == null) ? null : asset.getMetadata("dam:size").toString();
			// Without a best fit, the original is shown only when the browser can render its mime
			// type and dam:size is under MAX_PREVIEW_SIZE. For example 3,000,000 bytes is below
			// 5,242,880 and uses the original, while a missing dam:size gives the default
			// thumbnail. dam:size must parse as a long.
			if (rend != null && UIHelper.canRenderOnWeb(rend.getMimeType()) && size != null && Long.parseLong(size) < MAX_PREVIEW_SIZE) {
				assetPath = rend.getPath();
			} else {
				assetPath = thumbSvc.getDefaultThumbnail(assetMimeType);
			}
		}
		return Text.escapePath(assetPath);
	}

	/**
	 * Returns the action rels for the given permissions, without node specific
	 * and smart crop actions.
	 *
	 * @return a <code>List</code> value
	 */
	private java.util.List<String> getActionRels(boolean canPublish, boolean canReplicate, boolean deny, boolean canModifyProp, boolean canAddChildren,
			boolean canModifyAcl, boolean assetExpired, boolean subAssetExpired, boolean damAdmin, boolean isCF) {

		// Delegates with a null node and canSmartCrop false, so no s7 publish or set detection
		// happens and the smart crop rel is never added.
		return getActionRels(null, canPublish, canReplicate, deny, canModifyProp, canAddChildren, canModifyAcl, assetExpired, subAssetExpired, damAdmin,
				isCF, false);
	}

	/**
	 * Returns the action rels for the given node and permissions.
	 *
	 * @return a <code>List</code> value
	 */
	private java.util.List<String> getActionRels(Node node, boolean canPublish, boolean canReplicate, boolean deny, boolean canModifyProp,
			boolean canAddChildren, boolean canModifyAcl, boolean assetExpired, boolean subAssetExpired, boolean damAdmin, boolean isCF,
			boolean canSmartCrop) {

		// The rels are returned in insertion order and _jspService joins them with spaces into one
		// attribute value, so callers test membership by name, not position.
		List<String> rels = new java.util.ArrayList<String>();
		boolean isMPT = false;
		boolean isSet = false;

		// A node whose metadata holds dam:scene7ID counts as an s7 asset and gets the dmpublish
		// rel. It also counts as a set when jcr:content/dam:s7damType ends with Set; for example
		// ImageSet makes isSet true and suppresses the mpshare and mpunshare rels. Any repository
		// error leaves both flags false.
		if (node != null) {
			try {
				if (node.hasProperty("jcr:content/metadata/dam:scene7ID")) {
					String type = "";
					if (node.hasProperty("jcr:content/dam:s7damType"))
						type = node.getProperty("jcr:content/dam:s7damType").getString();
					isMPT = true;
					isSet = !type.endsWith("Set") ? false : true;
				}
			} catch (Exception e) {
			}
		}

		// Added before any permission check, so every card, expired or not, offers removal from a
		// collection.
		rels.add("cq-damadmin-admin-actions-removefromcollection");

		// An expired asset, or an asset with an expired sub-asset, loses copy, publish, move,
		// share and create unless the user is a DAM admin. Unpublish, delete and smart crop sit
		// outside this block and stay available.
		if (damAdmin || (!assetExpired && !subAssetExpired)) {

			boolean isShareEnabled = false;

			// copy
			rels.add("cq-siteadmin-admin-actions-copy-activator");

			// publish
			if (canPublish || canReplicate) {
				// _jspService passes the read permission on /var/workflow in the canPublish slot,
				// so either that access or replicate rights show the site publish rel.
				rels.add("cq-siteadmin-admin-actions-publish-activator");
			}

			if (canReplicate) {
				rels.add("cq-damadmin-admin-actions-publish-activator");
				if (!isSet && !isCF) {
					rels.add("cq-damadmin-admin-actions-mpshare-activator");
				}
				// Scene7 Publish
				if (isMPT) {
					rels.add("cq-damadmin-admin-actions-dmpublish-activator");
				}

			}

			// move
			if (deny) {
				// _jspService passes canDelete in the deny slot, so move and delete both follow
				// the remove permission.
				rels.add("cq-damadmin-admin-actions-move-activator");
			}

			// adhoc share
			if (canModifyProp) {
				// Adhoc and public link share are tied to canModifyProp, which _jspService fills
				// from the jcr:modifyAccessControl privilege.
				isShareEnabled = true;
				rels.add("cq-damadmin-admin-actions-adhocassetshare-activator");
				rels.add("cq-damadmin-admin-actions-publicLinkShare-activator");
			}

			// base share activator
			if (isShareEnabled) {
				// isShareEnabled is only set in the branch above, so the base share rel appears
				// exactly when the two specific share rels do.
				rels.add("cq-damadmin-admin-actions-share-activator");
			}

			// create
			if (canAddChildren && canModifyAcl) {
				// Create needs both flags; _jspService fills them from the modify-properties and
				// add-child-nodes derived flags.
				rels.add("cq-damadmin-admin-actions-create-activator");
			}
		}

		// un publish
		if (canReplicate) {
			// Unpublish rels sit outside the expiry block, so replicate rights can always take an
			// item offline, even after it expired.
			rels.add("cq-damadmin-admin-actions-unpublish-activator");
			rels.add("cq-siteadmin-admin-actions-unpublish-activator");
			if (!isSet && !isCF) {
				rels.add("cq-damadmin-admin-actions-mpunshare-activator");
			}
			if (isMPT) {
				rels.add("cq-damadmin-admin-actions-dmpublish-activator");
			}
		}

		// delete
		if (deny) {
			rels.add("cq-damadmin-admin-actions-delete-activator");
		}

		// _jspService passes the smart crop render condition result here, so the rel follows
		// whatever that included condition decided.
		if (canSmartCrop) {
			rels.add("cq-damadmin-admin-actions-smartcrop-activator");
		}

		return rels;
	}

	/**
	 * Takes the last path segment of the language root as the language code and renders it as the
	 * JVM default locale's language name plus the code in parentheses. For example a root ending
	 * in /en gives English (en). With ill8nDetail true, a path that is itself the language root
	 * yields an empty string.
	 */
	private String getDisplayLanguage(String resourcePath, Boolean ill8nDetail) {
		String language = null;
		Locale locale = null;
		String displayLanguage = "";

		String languageRoot = LanguageUtil.getLanguageRoot(resourcePath);
		if (languageRoot != null && (!ill8nDetail || !languageRoot.equals(resourcePath))) {
			language = languageRoot.substring(languageRoot.lastIndexOf("/") + 1);
		}

		if (language != null) {
			locale = LanguageUtil.getLocale(language);
			if (locale != null) {
				displayLanguage = locale.getDisplayLanguage();
			}
			// The code in parentheses is appended even when LanguageUtil finds no locale, giving a
			// result such as " (xx)" with an empty name part.
			displayLanguage = displayLanguage + " (" + language + ")";
		}

		return displayLanguage;
	}

	/**
	 * True only when the metadata property dam:merged-type equals template exactly; a missing
	 * property gives false, and any repository error is logged and gives false. _jspService stores
	 * this result under the isMergedPrintAsset attribute.
	 */
	private boolean isMergedPrintTemplate(Node node) {
		try {
			if (node.hasProperty("jcr:content/metadata/dam:merged-type")
					&& node.getProperty("jcr:content/metadata/dam:merged-type").getString().equals("template"))
				return true;
			else
				return false;
		} catch (Exception e) {
			log("Exception occurred while checking whether the asset is " + "Merged print Template " + e.getMessage());
			return false;
		}
	}

	/**
	 * Decides by the presence of a related/catalog-pages child under jcr:content; errors are
	 * logged and count as false.
	 */
	private boolean isMergedPrintAsset(Node node) {
		try {
			if (node.hasNode("jcr:content/related/catalog-pages"))
				return true;
			else
				return false;
		} catch (Exception e) {
			log("Exception occurred while checking whether the asset is " + "Merged print asset " + e.getMessage());
			return false;
		}
	}

	/**
	 * Looks for an XML rendition named after the asset without its extension; for node
	 * brochure.indd it checks jcr:content/renditions/brochure.xml.
	 */
	private boolean hasIndesignTags(Node node) {
		try {
			if (node.hasNode("jcr:content/renditions/" + getResourceName(node) + ".xml"))
				return true;
			else
				return false;
		} catch (Exception e) {
			log("Exception occurred while checking whether the asset has indesign tag's xml exported " + e.getMessage());
			return false;
		}
	}

	/**
	 * Strips only the last extension: a.b.c becomes a.b. Because the dot must be past index 0, a
	 * name such as .hidden is kept whole.
	 */
	private static String getResourceName(Node node) throws javax.jcr.RepositoryException {
		String name = node.getName();
		int i = name.lastIndexOf('.');
		if (i > 0) {
			name = name.substring(0, i);
		}
		return name;
	}

	/**
	 * Returns an empty string when the property is missing and null only when the rendition has no
	 * property map; callers test with StringUtils.isNotEmpty, which treats both as absent.
	 */
	private String getProxyRenditionProperty(Rendition rnd, String propertyName) {
		ValueMap vm = rnd.getProperties();
		String propertyValue = null;
		if (vm != null) {
			propertyValue = vm.get(propertyName, "");
		}
		return propertyValue;
	}

	/**
	 * Walks every rendition once and keeps the last path seen per mime type, so with two mp4
	 * renditions the later one in listing order wins. When the dynamicmedia flag is on and a
	 * rendition has dam:proxyUrl, that rendition feeds the proxy entries instead of the typed
	 * paths.
	 */
	private Map<String, String> getVideoRenditions(Asset asset, SlingScriptHelper sling) {
		String oggPath = null;
		String mp4Path = null;
		String m4vPath = null;
		Map<String, String> rns = new HashMap<String, String>();
		SlingHttpServletRequest req = sling.getRequest();
		// A missing allowOriginal attribute means the original may be used; when present it must
		// be a Boolean. False makes the loop skip the rendition named original.
		boolean isOriginalAllowed = req.getAttribute("allowOriginal") != null ? (Boolean) req.getAttribute("allowOriginal") : true;
		boolean isDynamicMediaEnabled = false;
		String proxyUrl = null;
		String mimetype = null;
		String posterFrame = null;
		Features features = sling.getService(Features.class);
		if (features.getFeature("com.adobe.dam.asset.dynamicmedia.feature.flag") != null
				&& features.isEnabled("com.adobe.dam.asset.dynamicmedia.feature.flag")) {
			isDynamicMediaEnabled = true;
		}
		Iterator<? extends Rendition> renditions = asset.listRenditions();
		while (renditions.hasNext()) {
			Rendition rn = renditions.next();
			String mime = rn.getMimeType();
			if (isOriginalAllowed || !"original".equals(rn.getName())) {
				String proxyProperty = null;
				if (isDynamicMediaEnabled)
					proxyProperty = getProxyRenditionProperty(rn, "dam:proxyUrl");
				if (StringUtils.isNotEmpty(proxyProperty)) {
					String dmHost = DynamicMediaServicesConfigUtil.getServiceUrl(req.getResourceResolver());
					// The proxy URL is the service URL, the literal private/, the registration id
					// and the stored proxy value concatenated as they are, with no separators
					// added.
					proxyUrl = dmHost + "private/" + DynamicMediaServicesConfigUtil.getRegistrationId(req.getResourceResolver()) + proxyProperty;

					mimetype = rn.getMimeType();
					// The poster frame is the image server path for the asset; an asset at
					// /content/dam/a.mp4 gives /is/image/content/dam/a.mp4.
					posterFrame = "/is/image" + asset.getPath();

				} else {
					if (mime != null) {
						if (mime.equals("video/ogg"))
							oggPath = rn.getPath();
						if (mime.equals("video/mp4"))
							mp4Path = rn.getPath();
						// Unlike the exact ogg and mp4 tests, m4v matches any mime type ending in
						// m4v, such as video/x-m4v.
						if (rn.getMimeType().endsWith("m4v")) {
							m4vPath = rn.getPath();
						}
					}
				}
			}
		}

		if (oggPath != null) {
			rns.put(RENDITION_TYPE_OGG, oggPath);
		}
		if (mp4Path != null) {
			rns.put(RENDITION_TYPE_MP4, mp4Path);
		}
		if (m4vPath != null) {
			rns.put(RENDITION_TYPE_M4V, m4vPath);
		}

		if (proxyUrl != null) {
			rns.put(RENDITION_TYPE_PROXY, proxyUrl);
			rns.put(RENDITION_TYPE_PROXY_THUMB, posterFrame);
			rns.put(RENDITION_TYPE_PROXY_MIMETYPE, mimetype);
		}

		return rns;
	}

	/**
	 * A video or flash asset is playable when getVideoRenditions finds any usable rendition or
	 * proxy, or when the original may be used and its mime type is in the listed set. For example
	 * video/webm with no renditions is playable only while allowOriginal is absent or true.
	 */
	private boolean isSupportedVideo(Asset asset, SlingScriptHelper sling) {
		if (asset != null) {
			boolean isOriginalAllowed = sling.getRequest().getAttribute("allowOriginal") != null ? (Boolean) sling.getRequest().getAttribute("allowOriginal")
					: true;
			String assetMimeType = asset.getMimeType();
			if (assetMimeType == null)
				return false;

			// check video renditions
			if ((assetMimeType.contains("video") || assetMimeType.equals("application/x-shockwave-flash"))) {
				if (!getVideoRenditions(asset, sling).isEmpty()
						|| (isOriginalAllowed && (assetMimeType.equals("video/mp4") || assetMimeType.equals("video/ogg")
								|| assetMimeType.equals("video/quicktime") || assetMimeType.equals("video/webm") || assetMimeType.equals("video/x-ms-wmv")
								|| assetMimeType.equals("application/x-shockwave-flash")))) {
					return true;

				}
			}
		}
		return false;
	}

	/**
	 * Same scan as for video but without proxy handling. WAV accepts both audio/x-wav and
	 * audio/wav, and the last match per type wins.
	 */
	private Map<String, String> getAudioRenditions(Asset asset, SlingScriptHelper sling) {
		String oggPath = null;
		String mpegPath = null;
		String wavPath = null;

		Map<String, String> rns = new HashMap<String, String>();
		SlingHttpServletRequest req = sling.getRequest();
		boolean isOriginalAllowed = req.getAttribute("allowOriginal") != null ? (Boolean) req.getAttribute("allowOriginal") : true;

		Iterator<? extends Rendition> renditions = asset.listRenditions();
		while (renditions.hasNext()) {
			Rendition rn = renditions.next();
			if (isOriginalAllowed || !"original".equals(rn.getName())) {
				if (rn.getMimeType().equals("audio/ogg"))
					oggPath = rn.getPath();
				if (rn.getMimeType().equals("audio/mpeg"))
					mpegPath = rn.getPath();
				if (rn.getMimeType().equals("audio/x-wav") || rn.getMimeType().equals("audio/wav"))
					wavPath = rn.getPath();
			}
		}

		if (oggPath != null) {
			rns.put(RENDITION_TYPE_OGG, oggPath);
		}

		if (mpegPath != null) {
			rns.put(RENDITION_TYPE_MPEG, mpegPath);
		}

		if (wavPath != null) {
			rns.put(RENDITION_TYPE_WAV, wavPath);
		}

		return rns;
	}

	/**
	 * Requires the mime type to contain audio. A usable rendition, or an allowed original of type
	 * mpeg, ogg or x-wav, makes it playable.
	 */
	private boolean isSupportedAudio(Asset asset, SlingScriptHelper sling) {
		if (asset != null) {
			boolean isOriginalAllowed = sling.getRequest().getAttribute("allowOriginal") != null ? (Boolean) sling.getRequest().getAttribute("allowOriginal")
					: true;
			String assetMimeType = asset.getMimeType();
			if (assetMimeType == null)
				return false;

			// check audio renditions
			if ((assetMimeType.contains("audio"))) {
				if (!getAudioRenditions(asset, sling).isEmpty()
						|| (isOriginalAllowed && (assetMimeType.equals("audio/mpeg") || assetMimeType.equals("audio/ogg") || assetMimeType
								.equals("audio/x-wav")))) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Shared default: no attribute means the original may be used.
	 */
	private boolean isOriginalAllowed(HttpServletRequest request) {
		return request.getAttribute("allowOriginal") != null ? (Boolean) request.getAttribute("allowOriginal") : true;
	}

	private String getResourceTitle(final Resource resource, String defaultValue) {
		return com.day.cq.dam.commons.util.DamUtil.getTitle(resource);
	}

	/**
	 * Builds the localized queue text; position must be above zero, so 0 or less gives an empty
	 * string. Activate picks the publication text and any other action the un-publication text;
	 * position 3 gives #3 in the queue.
	 */
	private String getStatus(int position, String action, I18n i18n) {
		String status = "";
		if (position > 0) {
			if ("Activate".equals(action))
				status = i18n.get("Publication Pending. #{0} in the queue.", "0 is the position in the queue", position);
			else // Deactivate
				status = i18n.get("Un-publication Pending. #{0} in the queue.", "0 is the position in the queue", position);
		}
		return status;
	}

	/**
	 * Keeps the entry with the highest queue position and its action. Adding one turns the 0-based
	 * position into a 1-based count, so entries at positions 0 and 2 give 3. With no pending
	 * entries the position stays -1, becomes 0, and getStatus returns an empty string.
	 */
	private String getPublicationPendingStatus(ReplicationStatus replicationStatus, I18n i18n) {
		if (replicationStatus == null)
			return "";

		String action = "";
		int position = -1;
		Iterator<ReplicationQueue.Entry> pendingReplications = replicationStatus.getPending().iterator();
		while (pendingReplications.hasNext()) {
			ReplicationQueue.Entry entry = pendingReplications.next();
			if (entry.getQueuePosition() > position) {
				position = entry.getQueuePosition();
				action = entry.getAction().getType().getName();
			}
		}
		position = position + 1; // 0-1-2... queue position starts from 0

		return getStatus(position, action, i18n);
	}

	/**
	 * Reads the per-request map from buildEntryMap, keyed by resource path with an action and a
	 * position. A path missing from the map keeps -1, becomes 0 and yields an empty status.
	 */
	private String getPublicationPendingStatus(HttpServletRequest request, final Resource resource, I18n i18n) {
		String action = "";
		int position = -1;
		String path = resource.getPath();
		@SuppressWarnings("unchecked")
		Map<String, Pair<String, Integer>> entryMap = (Map<String, Pair<String, Integer>>) request.getAttribute("buildEntryMap");
		if (entryMap != null && entryMap.containsKey(path)) {
			Pair<String, Integer> val = (Pair<String, Integer>) entryMap.get(path);
			action = val.getKey();
			position = val.getValue();
		}
		position = position + 1; // 0-1-2... queue position starts from 0
		return getStatus(position, action, i18n);
	}

	/**
	 * Joins localized on and off times, each formatted by formatTime; the newline goes in only
	 * when both exist. A null map or no times gives an empty string.
	 */
	private String getOnOffTimeStatus(final ValueMap props, I18n i18n, Locale locale) {
		if (props == null)
			return "";
		Calendar onTime = props.get("onTime", Calendar.class);
		Calendar offTime = props.get("offTime", Calendar.class);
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
	 * Uses the MEDIUM localized date-time style of the given locale in the JVM default time zone,
	 * so two servers in different zones show different clock times for the same instant.
	 */
	private String formatTime(Locale locale, Long timeInMilis) {
		DateTimeFormatter formatter = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM).withLocale(locale);
		return ZonedDateTime.ofInstant(new Date(timeInMilis).toInstant(), ZoneId.systemDefault()).format(formatter);
	}

	/**
	 * Holds the result of the publication status lookup. action is PUBLISH, UNPUBLISH or null, and
	 * the pending and later flags carry their own description strings.
	 */
	private static class PublicationStatus {
		private String action;
		private boolean pending;
		private boolean later;

		private Date lastReplicationDate;
		private String pendingStatus; // short description about pending
		private String laterStatus; // short description about scheduled publication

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
		 * Case-insensitive: PUBLISH maps to globe, UNPUBLISH to globeStrike, anything else to
		 * null. action must be set before this is called.
		 */
		public String getIcon() {
			String icon = null;
			if (action.equalsIgnoreCase("PUBLISH"))
				icon = "globe";
			else if (action.equalsIgnoreCase("UNPUBLISH"))
				icon = "globeStrike";
			return icon;
		}

		/**
		 * Pending is checked after later, so when both flags are set the result is Pending.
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
		 * Same precedence as getBriefStatus: the pending description replaces the later
		 * description when both are set.
		 */
		public String getDetailedStatus() {
			String detailedStatus = "";
			if (isLater()) {
				detailedStatus = getLaterStatus();
			}
			if (isPending()) {
				detailedStatus = getPendingStatus();
			}
			return detailedStatus;
		}
	}

	/**
	 * Chooses its source the same way as getOtherPublicationStatus: the request's buildEntryMap
	 * when present, otherwise the highest-position pending entry of the resource's
	 * ReplicationStatus. An unknown path or no pending entries gives an empty string.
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
	 * Tries three sources in order: the pending replication queue, then scheduled activation or
	 * deactivation workflows, then the last replication properties. In this page _jspService sets
	 * buildEntryMap before any status lookup, so the cached map branch is the one taken here.
	 */
	private PublicationStatus getOtherPublicationStatus(HttpServletRequest request, final Resource resource, I18n i18n) {
		PublicationStatus status = new PublicationStatus();
		String pendingStatus;
		if (request.getAttribute("buildEntryMap") != null) {
			pendingStatus = getPublicationPendingStatus(request, resource, i18n);
		} else {
			pendingStatus = getPublicationPendingStatus(resource.adaptTo(ReplicationStatus.class), i18n);
		}
		if (pendingStatus.length() > 0) {
			status.setPending(true);
			status.setPendingStatus(pendingStatus);
			// The action comes from the pending queue entry: Activate means PUBLISH, any other UNPUBLISH.
			if ("Activate".equals(getPendingAction(request, resource)))
				status.setAction("PUBLISH");
			else // Deactivate
				status.setAction("UNPUBLISH");
		} else { // check later state
			// The list comes back sorted by start time, so the last element is the most recently
			// started workflow, and its model decides PUBLISH versus UNPUBLISH.
			List<Workflow> laters = getScheduledWorkflows(resource.adaptTo(WorkflowStatus.class));
			if (!laters.isEmpty()) {
				status.setLater(true);
				status.setLaterStatus(getScheduledStatus(laters, i18n, resource, request));

				Workflow scflw = laters.get(laters.size() - 1); // last scheduled activation/deactivation state
				if (isScheduledActivationWorkflow(scflw))
					status.setAction("PUBLISH");
				else
					status.setAction("UNPUBLISH");
			}
		}

		// Fallback when nothing is queued or scheduled. Only Activate and Deactivate set an
		// action, so any other stored action leaves it null while the date may still be set.
		if (!status.isPending() && !status.isLater()) { // check last published action

			Resource content = resource.getChild("jcr:content");
			if (content != null) {
				ValueMap props = content.getValueMap();
				Calendar date = props.get("cq:lastReplicated", Calendar.class);
				if (date != null)
					status.setLastReplicationDate(date.getTime());
				String action = props.get("cq:lastReplicationAction", String.class);
				if ("Deactivate".equals(action)) {
					status.setAction("UNPUBLISH");
				} else if ("Activate".equals(action)) {
					status.setAction("PUBLISH");
				}
			}
		}
		return status;
	}

	/**
	 * The portal replication property is used when it exists and either no portal date is stored
	 * or the portal date is at or after cq:lastReplicated. For example portal 10:05 against 10:00
	 * uses the portal action, while 09:00 against 10:00 falls back to getOtherPublicationStatus.
	 */
	private PublicationStatus getPublicationStatus(HttpServletRequest request, final Resource resource, I18n i18n) {
		PublicationStatus status = new PublicationStatus();

		Resource content = resource.getChild("jcr:content");
		if (content != null) {
			ValueMap props = content.adaptTo(ValueMap.class);
			// When the portal date is stored but cq:lastReplicated is missing, this condition is
			// false and the lookup falls back as well.
			if (props.containsKey(REPLICATION_ACTION_STATUS_PROP)
					&& (!props.containsKey(REPLICATION_LAST_PUBLISHED) || (props.get("cq:lastReplicated", Calendar.class) != null
							&& props.get(REPLICATION_LAST_PUBLISHED, Calendar.class)
									.compareTo(props.get("cq:lastReplicated", Calendar.class)) >= 0))) {
				String replicationAction = props.get(REPLICATION_ACTION_STATUS_PROP, String.class);
				Calendar replicationDate = props.get(REPLICATION_LAST_PUBLISHED, Calendar.class);
				// Queued values set pending with a fixed text; Activate and Deactivate set the
				// action and the portal date. Unrecognized values fall through and return a status
				// with no action.
				if ("ActivateQueued".equals(replicationAction)) {
					status.setPending(true);
					status.setPendingStatus(i18n.get("Publication Pending."));
					status.setAction("PUBLISH");
				}
				if ("DeactivateQueued".equals(replicationAction)) {
					status.setPending(true);
					status.setPendingStatus(i18n.get("Un-publication Pending."));
					status.setAction("UNPUBLISH");
				}
				if ("Activate".equals(replicationAction)) {
					status.setAction("PUBLISH");
					if (replicationDate != null)
						status.setLastReplicationDate(replicationDate.getTime());
				}
				if ("Deactivate".equals(replicationAction)) {
					status.setAction("UNPUBLISH");
					if (replicationDate != null)
						status.setLastReplicationDate(replicationDate.getTime());
				}
				// Errored portal actions carry no usable state, so the lookup falls back to the
				// queue, schedule and last-replication sources.
				if ("ActivateErrored".equals(replicationAction) || "DeactivateErrored".equals(replicationAction)) {
					return getOtherPublicationStatus(request, resource, i18n);
				}

			} else { // no replication status action, check pending and later state
				return getOtherPublicationStatus(request, resource, i18n);
			}
		} else { // jcr:content is not present
			return getOtherPublicationStatus(request, resource, i18n);
		}
		return status;
	}

	/**
	 * Convenience form that uses the request's own resource, which is what _jspService passes when
	 * it reads the last replication date.
	 */
	private PublicationStatus getPublicationStatus(HttpServletRequest request, I18n i18n) {
		return getPublicationStatus(request, ((SlingHttpServletRequest) request).getResource(), i18n);
	}

	/**
	 * Builds one text block per scheduled workflow, separated by a blank line, in the order given.
	 * A block holds the pending kind, an optional version, the scheduled time and the initiator's
	 * formatted name in parentheses.
	 */
	private String getScheduledStatus(List<Workflow> scflws, I18n i18n, final Resource resource, HttpServletRequest request) {
		SlingHttpServletRequest slingReq = (SlingHttpServletRequest) request;
		String path = resource.getPath();
		StringBuilder status = new StringBuilder();
		int first = 0;
		for (Workflow scflw : scflws) {

			if (first > 0)
				status.append("\n\n");

			if (isScheduledActivationWorkflow(scflw)) {
				status.append(i18n.get("Publication Pending")).append("\n");
				try {
					String versions = scflw.getWorkflowData().getMetaDataMap().get("versions", String.class);
					if (versions != null) {
						// The versions metadata is a JSON object mapping resource paths to
						// versions. org.json's get throws JSONException for a missing path, and
						// the catch then just omits the version line.
						JSONObject json = new JSONObject(versions);
						Object ver = json.get(path);
						if (ver != null) {
							String strVer = ver.toString();
							if (StringUtils.isNotEmpty(strVer)) {
								status.append(i18n.get("Version")).append(": ").append(strVer).append("\n");
							}
						}
					}
				} catch (JSONException e) {
					// no json version present
				}
			} else
				status.append(i18n.get("Un-publication Pending")).append("\n");

			status.append(i18n.get("Scheduled")).append(": ");

			// absoluteTime is optional; without it the Scheduled label is followed directly by the
			// initiator part.
			Long timeInMilis = scflw.getWorkflowData().getMetaDataMap().get("absoluteTime", Long.class);
			if (timeInMilis != null)
				status.append(formatTime(slingReq.getLocale(), timeInMilis));
			status.append(" (").append(AuthorizableUtil.getFormattedName(slingReq.getResourceResolver(), scflw.getInitiator())).append(")");

			first++;

		}
		return status.toString();
	}

	/**
	 * Keeps only workflows of the scheduled activation or deactivation models and sorts them by
	 * start time, earliest first. A null WorkflowStatus gives an empty list, which callers treat
	 * as nothing scheduled.
	 */
	private List<Workflow> getScheduledWorkflows(WorkflowStatus workflowStatus) {
		List<Workflow> scflws = new LinkedList<Workflow>();
		if (workflowStatus != null) {
			List<Workflow> wfls = workflowStatus.getWorkflows(false);
			for (Workflow flw : wfls) {
				if (isScheduledActivationWorkflow(flw) || isScheduledDeactivationWorkflow(flw))
					scflws.add(flw);
			}
		}
		// sort by "time.started" in ascending order
		Collections.sort(scflws, new Comparator<Workflow>() {
			public int compare(Workflow o1, Workflow o2) {
				return o1.getTimeStarted().compareTo(o2.getTimeStarted());
			}
		});
		return scflws;
	}

	/**
	 * Recognizes three model ids as scheduled activation: the /etc model and the /var single and
	 * tree models. A null workflow is false.
	 */
	private boolean isScheduledActivationWorkflow(Workflow workflow) {
		if (workflow != null
				&& (workflow.getWorkflowModel().getId().equals("/etc/workflow/models/scheduled_activation/jcr:content/model")
						|| workflow.getWorkflowModel().getId().equals("/var/workflow/models/scheduled_activation") || workflow.getWorkflowModel().getId()
								.equals("/var/workflow/models/scheduled_tree_activation")))
			return true;
		else
			return false;
	}

	/**
	 * Recognizes two model ids as scheduled deactivation; a null workflow is false.
	 */
	private boolean isScheduledDeactivationWorkflow(Workflow workflow) {
		if (workflow != null
				&& (workflow.getWorkflowModel().getId().equals("/etc/workflow/models/scheduled_deactivation/jcr:content/model") || workflow.getWorkflowModel()
						.getId().equals("/var/workflow/models/scheduled_deactivation")))
			return true;
		else
			return false;
	}

	/**
	 * Resolves the user's saved view name from the dam.viewsettings preference, forced to large in
	 * the insight rail or when unset. It then loads that view's configuration. A missing
	 * configuration gives a fixed default with card width 242, insight off, empty date format and
	 * the ten VIEW_PN_ properties. A JSONException leaves the result null.
	 */
	private JSONObject getViewSettings(SlingScriptHelper sling) {

		Authorizable authUser = sling.getRequest().getResourceResolver().adaptTo(Authorizable.class);
		UserPropertiesManager upMgr = sling.getRequest().getResourceResolver().adaptTo(UserPropertiesManager.class);
		UserProperties props = null;
		Resource preferencesResource = null;
		String viewSettingName = null;
		JSONObject viewSettingsJson = null;
		ValueMap viewSettingsConfigProps = null;

		try {
			// A profile lookup failure is ignored, which leaves preferencesResource null and leads
			// to the default setting name.
			props = upMgr.getUserProperties(authUser.getID(), "");
			if (props != null) {
				preferencesResource = props.getResource("preferences");
			}
		} catch (RepositoryException e) {
			// failed to access profile properties
		}

		if (preferencesResource != null) {
			viewSettingName = (String) preferencesResource.getValueMap().get(VIEW_SETTINGS_PREFERENCE_NAME);
		}

		// override if we are in the insights rail and show default view setting if none
		// is set for the user
		if (sling.getRequest().getAttribute(SHOW_INSIGHT) != null || viewSettingName == null) {
			viewSettingName = DEFAULT_VIEW_SETTING_NAME;
		}

		try {
			viewSettingsConfigProps = getViewConfigValueMap(viewSettingName, sling);

			// if no configuration is found use default
			if (viewSettingsConfigProps == null) {
				// get default value
				viewSettingsJson = new JSONObject();
				viewSettingsJson.put(VIEW_SETTINGS_PN_NAME, DEFAULT_VIEW_SETTING_NAME);
				viewSettingsJson.put(VIEW_SETTINGS_PN_CARD_WIDTH, 242L);
				viewSettingsJson.put(VIEW_SETTINGS_PN_INSIGHT, false);
				viewSettingsJson.put(VIEW_SETTINGS_PN_DATE_FORMAT, "");

				String[] defaultProperties = { VIEW_PN_LAST_MODIFICATION, VIEW_PN_IS_MERGED_PRINT_TEMPLATE, VIEW_PN_CHECKED_OUT_BY, VIEW_PN_PUBLISHED_DATE,
						VIEW_PN_STATUS, VIEW_PN_IS_ASSETEXPIRED, VIEW_PN_SIZE, VIEW_PN_COMMENTS_COUNT, VIEW_PN_RESOLUTION, VIEW_PN_AVERAGE_RATING };
				viewSettingsJson.put(VIEW_SETTINGS_PN_PROPS, new JSONArray(defaultProperties));

			} else {
				viewSettingsJson = new JSONObject();
				viewSettingsJson.put(VIEW_SETTINGS_PN_NAME, viewSettingName);
				viewSettingsJson.put(VIEW_SETTINGS_PN_CARD_WIDTH, viewSettingsConfigProps.get(VIEW_SETTINGS_PN_CARD_WIDTH));
				viewSettingsJson.put(VIEW_SETTINGS_PN_INSIGHT, viewSettingsConfigProps.get(VIEW_SETTINGS_PN_INSIGHT));
				viewSettingsJson.put(VIEW_SETTINGS_PN_DATE_FORMAT, viewSettingsConfigProps.get(VIEW_SETTINGS_PN_DATE_FORMAT, ""));
				// Configured properties are copied as a string array; the JSON array holds them in
				// the stored order.
				String[] props1 = (String[]) viewSettingsConfigProps.get(VIEW_SETTINGS_PN_PROPS, String[].class);
				viewSettingsJson.put(VIEW_SETTINGS_PN_PROPS, new JSONArray(props1));
			}
		} catch (JSONException e) {
			// JSON building failed, settings may stay null
		}

		return viewSettingsJson;

	}

	/**
	 * Starts the context-aware configuration lookup from the tenant's assets root. Without the
	 * ConfigurationResourceResolver service it returns null, which getViewSettings turns into the
	 * built-in defaults.
	 */
	private Resource getViewConfigResource(String viewSettingName, SlingScriptHelper sling) {
		ConfigurationResourceResolver configResolver = sling.getService(ConfigurationResourceResolver.class);

		if (configResolver != null) {
			return configResolver.getResource(sling.getRequest().getResourceResolver().getResource(com.day.cq.dam.commons.util.DamUtil.getTenantAssetsRoot(
					sling.getRequest().getResourceResolver())), VIEW_SETTINGS_CONFIG_BUCKET, VIEW_SETTINGS_CONFIG_PATH + "/" + viewSettingName);
		}
		return null;
	}

	private ValueMap getViewConfigValueMap(String viewSettingName, SlingScriptHelper sling) {
		Resource viewSettingResource = getViewConfigResource(viewSettingName, sling);
		if (viewSettingResource != null) {
			return viewSettingResource.getValueMap();
		}
		return null;
	}

	/**
	 * Converts the JSON property list into strings in order. A read failure stops the loop and
	 * keeps the items read so far, and a null array gives an empty list.
	 */
	private java.util.List<String> getViewSettingProperties(JSONArray props) {
		List<String> properties = new ArrayList<String>();
		if (props != null) {
			try {
				for (int i = 0; i < props.length(); i++) {
					properties.add(props.getString(i));
				}
			} catch (JSONException e) {
				// reading the JSON array failed, return what was read so far
			}
		}
		return properties;
	}

	/**
	 * Needs both the contentFragment flag on jcr:content and the fragment editor resource under
	 * /libs to be readable; a flagged item without that editor is treated as a plain asset.
	 */
	private boolean isContentFragment(final Resource resource) {
		Boolean isCF = false;
		Resource jcrContentRsrc = resource.getChild("jcr:content");
		if (jcrContentRsrc != null) {
			ValueMap vmap = jcrContentRsrc.adaptTo(ValueMap.class);
			isCF = vmap.get("contentFragment", Boolean.valueOf(false));
		}
		if (isCF) {
			ResourceResolver resourceResolver = resource.getResourceResolver();
			Resource frEditorRsrc = resourceResolver.getResource("/libs/dam/cfm/admin/content/fragment-editor");
			if (frEditorRsrc != null) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Delegates to the LiveRelationshipManager adapted from the item's resolver.
	 */
	private boolean isLiveCopy(final Resource resource) {
		LiveRelationshipManager relMgr = resource.getResourceResolver().adaptTo(LiveRelationshipManager.class);
		return relMgr.hasLiveRelationship(resource);
	}

	private java.util.List<String> getAssetActionRels(boolean canModifyProp, boolean canOpen, boolean canViewNotes, boolean canEditContent, boolean canAnnotate,
			boolean canVersionOrActivate, boolean assetLocked, boolean processing) {

		// The shorter overloads fill in defaults. This one passes isCF false, extract false,
		// snippet false, canDownload true and editingEnabledForCF false; the nine- and
		// ten-argument forms below keep the same download and editing defaults.
		return getAssetActionRels(canModifyProp, canOpen, canViewNotes, canEditContent, canAnnotate, canVersionOrActivate, assetLocked, processing, false, false,
				false, true, false);
	}

	private java.util.List<String> getAssetActionRels(boolean canModifyProp, boolean canOpen, boolean canViewNotes, boolean canEditContent, boolean canAnnotate,
			boolean canVersionOrActivate, boolean assetLocked, boolean processing, boolean isCF) {
		return getAssetActionRels(canModifyProp, canOpen, canViewNotes, canEditContent, canAnnotate, canVersionOrActivate, assetLocked, processing, isCF, false,
				false, true, false);
	}

	private java.util.List<String> getAssetActionRels(boolean canModifyProp, boolean canOpen, boolean canViewNotes, boolean canEditContent, boolean canAnnotate,
			boolean canVersionOrActivate, boolean assetLocked, boolean processing, boolean isCF, boolean isEnableExtractAssets) {
		return getAssetActionRels(canModifyProp, canOpen, canViewNotes, canEditContent, canAnnotate, canVersionOrActivate, assetLocked, processing, isCF,
				isEnableExtractAssets, false, true, false);
	}

	private java.util.List<String> getAssetActionRels(boolean canModifyProp, boolean canOpen, boolean canViewNotes, boolean canEditContent, boolean canAnnotate,
			boolean canVersionOrActivate, boolean assetLocked, boolean processing, boolean isCF, boolean isEnableExtractAssets, boolean canCreateSnippet,
			boolean canDownload) {
		// Unlike the shorter forms, this overload passes editingEnabledForCF as true.
		return getAssetActionRels(canModifyProp, canOpen, canViewNotes, canEditContent, canAnnotate, canVersionOrActivate, assetLocked, processing, isCF,
				isEnableExtractAssets, canCreateSnippet, canDownload, true);
	}

	private java.util.List<String> getAssetActionRels(boolean canModifyProp, boolean canOpen, boolean canViewNotes, boolean canEditContent, boolean canAnnotate,
			boolean canVersionOrActivate, boolean assetLocked, boolean processing, boolean isCF, boolean isEnableExtractAssets, boolean canCreateSnippet,
			boolean canDownload, boolean editingEnabledForCF) {
		// Stock flags default to false, so no stock rels are added through this path.
		return getAssetActionRels(canModifyProp, canOpen, canViewNotes, canEditContent, canAnnotate, canVersionOrActivate, assetLocked, processing, isCF,
				isEnableExtractAssets, canCreateSnippet, canDownload, editingEnabledForCF, false, false, false);
	}

	private java.util.List<String> getAssetActionRels(boolean canModifyProp, boolean canOpen, boolean canViewNotes, boolean canEditContent, boolean canAnnotate,
			boolean canVersionOrActivate, boolean assetLocked, boolean processing, boolean isCF, boolean isEnableExtractAssets, boolean canCreateSnippet,
			boolean canDownload, boolean editingEnabledForCF, boolean isStockAsset, boolean isLicensedStockAsset, boolean isStockEnabled) {
		return getAssetActionRels(canModifyProp, canOpen, canViewNotes, canEditContent, canAnnotate, canVersionOrActivate, assetLocked, processing, isCF,
				isEnableExtractAssets, canCreateSnippet, canDownload, editingEnabledForCF, isStockAsset, isLicensedStockAsset, isStockEnabled, false);
	}

	private java.util.List<String> getAssetActionRels(boolean canModifyProp, boolean canOpen, boolean canViewNotes, boolean canEditContent, boolean canAnnotate,
			boolean canVersionOrActivate, boolean assetLocked, boolean processing, boolean isCF, boolean isEnableExtractAssets, boolean canCreateSnippet,
			boolean canDownload, boolean editingEnabledForCF, boolean isStockAsset, boolean isLicensedStockAsset, boolean isStockEnabled, boolean canCreateLaunch) {
		return getAssetActionRels(canModifyProp, canOpen, canViewNotes, canEditContent, canAnnotate, canVersionOrActivate, assetLocked, processing, isCF,
				isEnableExtractAssets, canCreateSnippet, canDownload, editingEnabledForCF, isStockAsset, isLicensedStockAsset, isStockEnabled, canCreateLaunch,
				false);
	}

	/**
	 * Builds the asset-level rels. Only createworkflow is unconditional. For a content fragment
	 * with editing enabled, the fragment editor rel replaces the generic edit rel, while
	 * dam-assetedit-action-select is still added when the edit condition holds.
	 */
	private java.util.List<String> getAssetActionRels(boolean canModifyProp, boolean canOpen, boolean canViewNotes, boolean canEditContent, boolean canAnnotate,
			boolean canVersionOrActivate, boolean currentUserLockedAsset, boolean processing, boolean isCF, boolean isEnableExtractAssets, boolean canCreateSnippet,
			boolean canDownload, boolean editingEnabledForCF, boolean isStockAsset, boolean isLicensedStockAsset, boolean isStockEnabled, boolean canCreateLaunch,
			boolean allowOpenCFOriginal) {

		List<String> rels = new java.util.ArrayList<String>();

		rels.add("cq-damadmin-admin-actions-createworkflow");

		if (isCF && editingEnabledForCF) {
			rels.add("aem-assets-admin-actions-edit-fragment-activator");
			if (canCreateLaunch) {
				rels.add("cq-damadmin-admin-actions-createlaunch"); // Launches
			}
		}

		if (canModifyProp) {
			if (!isCF) {
				rels.add("foundation-damadmin-properties-activator");
			} else {
				rels.add("foundation-damadmin-fragmentprops-activator");
			}
			rels.add("cq-damadmin-admin-actions-add-to-collection-activator");
			rels.add("cq-damadmin-admin-actions-desktop-activator");
			rels.add("cq-damadmin-admin-actions-opendesktop");
			rels.add("cq-damadmin-admin-actions-editdesktop");
			rels.add("cq-damadmin-admin-actions-revealdesktop");
			rels.add("aem-assets-admin-actions-moderatetags-activator");
		}

		if (canOpen) {
			rels.add("cq-damadmin-admin-actions-open-activator");
			rels.add("aem-assets-admin-actions-shoppableedit-activator");
			rels.add("cq-damadmin-admin-actions-createversion");
			rels.add("dam-asset-reprocessassets-action-activator");
			// Live copy and relate rels are for non-fragments; a fragment gets live copy only with
			// allowOpenCFOriginal and launch only with canCreateLaunch.
			if (!isCF) {
				rels.add("cq-damadmin-admin-actions-createlivecopy"); // live copies
				rels.add("cq-siteadmin-admin-actions-relate-activator");
				rels.add("cq-siteadmin-admin-actions-unrelate-activator");
			} else {
				if (allowOpenCFOriginal) {
					rels.add("cq-damadmin-admin-actions-createlivecopy"); // live copies
				}
				if (canCreateLaunch) {
					rels.add("cq-damadmin-admin-actions-createlaunch"); // Launches
				}
			}

		}

		if (canViewNotes) {
			rels.add("cq-damadmin-admin-actions-open-activator");
			rels.add("icon-note");
		}
		// Edit needs content edit rights or a fragment, plus either version or activate rights or
		// an asset not locked by another user. A locked asset therefore stays editable for users
		// who can version or activate.
		if ((canEditContent || isCF) && (canVersionOrActivate || !currentUserLockedAsset)) {
			if (!isCF || (isCF && !editingEnabledForCF)) {
				rels.add("aem-assets-admin-actions-edit-activator");
			}

			rels.add("dam-assetedit-action-select");
		}

		if (canAnnotate) {
			rels.add("aem-assets-admin-actions-annotate-activator");
			rels.add("cq-project-admin-actions-annotate-activator");
		}

		// Download follows the same lock bypass and also waits while the asset is processing;
		// fragments get their own download rel.
		if (canVersionOrActivate || (!currentUserLockedAsset && !processing)) {
			if (canDownload) {
				if (!isCF) {
					rels.add("cq-damadmin-admin-actions-download-activator");
				} else {
					rels.add("cq-damadmin-admin-actions-downloadcf-activator");
				}
			}
		}

		if (isEnableExtractAssets) {
			rels.add("cq-damadmin-admin-actions-extract-activator");
		}

		if (canOpen && canCreateSnippet) {
			rels.add("cq-damadmin-admin-actions-createsnippet-activator");
		}

		// Stock rels need the feature and a stock asset; a licensed asset gets license-again
		// instead of license.
		if (isStockEnabled && isStockAsset) {
			rels.add("cq-damadmin-admin-actions-stock-viewsimilar-activator");
			rels.add("cq-damadmin-admin-actions-stock-viewexternal-activator");
			if (!isLicensedStockAsset) {
				rels.add("cq-damadmin-admin-actions-stock-license-activator");
			} else {
				rels.add("cq-damadmin-admin-actions-stock-licenseagain-activator");
			}
		}

		return rels;
	}

	/**
	 * Matches only the exact dc:format application/zip. ResourceUtil.getValueMap yields an empty
	 * map for a null resource, so a missing metadata node counts as not an archive.
	 */
	private boolean isArchive(Resource metadataResource) {
		ValueMap props = ResourceUtil.getValueMap(metadataResource);
		String format = props.get("dc:format", "");
		return format.equals("application/zip");
	}

	/**
	 * Wraps isIdsTemplateAsset with a second catch so a failure is logged and reported as false.
	 */
	private boolean isEditablePrintAsset(Node node) {
		try {
			return isIdsTemplateAsset(node);
		} catch (Exception e) {
			log("Exception occurred while checking whether the asset is " + "editable print asset " + e.getMessage());
			return false;
		}
	}

	/**
	 * True when metadata has dam:templateType and its value is anything other than catalog; a
	 * missing metadata node throws inside the try and yields false.
	 */
	private boolean isIdsTemplateAsset(Node node) {
		try {
			Node metadataNode = node.getNode("jcr:content/metadata");
			if (metadataNode.hasProperty("dam:templateType")
					&& "catalog".equals(metadataNode.getProperty("dam:templateType").getString()) == false)
				return true;
			else
				return false;
		} catch (Exception e) {
			log("Exception occurred while getting indesign template asset type" + e.getMessage());
			return false;
		}
	}

	/**
	 * A plain string prefix test of the asset path against the given root.
	 */
	private boolean isRemoteAsset(Asset asset, String smpAssetRoot) {
		String assetPath = asset.adaptTo(Resource.class).getPath();

		if (assetPath.startsWith(smpAssetRoot)) {
			return true;
		}

		return false;

	}

	/**
	 * Returns the stored dam:templateType as is; any failure, including a missing metadata node or
	 * property, is logged and gives the literal INDESIGN.
	 */
	private String getTemplateType(Asset asset) {
		try {
			Node assetNode = asset.adaptTo(Node.class);
			return assetNode.getNode("jcr:content/metadata").getProperty("dam:templateType").getString();
		} catch (Exception e) {
			log("Exception occurred while checking whether the asset " + "indesign template asset " + e.getMessage());
			return "INDESIGN";
		}
	}

	/**
	 * Checks whether the given resource is a catalog page.
	 * 
	 * @param res the resource to check
	 * @return true if its jcr:content has idsprint-master set to true, false
	 *         otherwise
	 */
	boolean isCatalogPage(Resource res) {
		// True only when jcr:content has an idsprint-master property whose boolean value is true;
		// missing content or a read error gives false.
		Resource jcrContent = res.getChild("jcr:content");
		if (jcrContent != null) {
			Node jcrContentNode = jcrContent.adaptTo(Node.class);
			try {
				if (jcrContentNode != null && jcrContentNode.hasProperty("idsprint-master")
						&& jcrContentNode.getProperty("idsprint-master").getBoolean()) {
					return true;
				}
			} catch (Exception e) {
				return false;
			}
		}

		return false;
	}

	/**
	 * Case-insensitive membership test; the array must be non-null, and a null value never
	 * matches.
	 */
	private boolean contains(final String[] a, final String value) {
		for (final String s : a) {
			if (s.equalsIgnoreCase(value)) {
				return true;
			}
		}

		return false;
	}

	private boolean isLockingEnabled(ResourceResolver resourceResolver) {

		boolean enabled = false;
		Resource resource = resourceResolver.getResource("/mnt/overlay/wcm/core/content/damadmin/actions/lock");
		if (resource != null) {
			ValueMap vm = resource.getValueMap();
			// Locking counts as enabled only when the lock action resource exists and its disabled
			// property is not set to true.
			enabled = !vm.get("disabled", false);
		}
		return enabled;
	}

	/**
	 * Returns true when the node or its jcr:content holds a lock owned by someone else. A lock
	 * owned by the current user counts as unlocked, while a null node or any error counts as
	 * locked, so a failed check withholds edit and download actions.
	 */
	private boolean isLocked(ResourceResolver resourceResolver, Node aNode) {
		boolean isLocked = false;
		String lockOwner = "";

		try {
			LockManager lockManager = ((javax.jcr.Session) resourceResolver.adaptTo(javax.jcr.Session.class)).getWorkspace().getLockManager();

			if (aNode == null) {
				return true;
			}
			if (aNode.isLocked()) {// lock on the node itself
				isLocked = true;
				lockOwner = lockManager.getLock(aNode.getPath()).getLockOwner();
			} else if (aNode.hasNode("jcr:content")) {
				Node content = aNode.getNode("jcr:content");
				if (content.isLocked()) { // lock on jcr:content
					isLocked = true;
					lockOwner = lockManager.getLock(content.getPath()).getLockOwner();
				}
			}

			// Compares the lock owner with the resolver's user id; an owner that differs,
			// including an empty owner, keeps the node locked.
			if (isLocked) { // if not locked, returns false anyways
				// lock user matches current user, so not really locked
				isLocked = !resourceResolver.adaptTo(User.class).getID().equals(lockOwner);
			}

			return isLocked;
		} catch (Exception e) {
			log("Exception occurred while checking whether the node is locked: " + e.getMessage());
			return true;
		}

	}

	/**
	 * A sub-asset is any resource whose parent is named subassets, as in asset/subassets/page1; a
	 * null resource is not one.
	 */
	private boolean isSubAsset(Resource assetResource) {
		if (assetResource == null)
			return false;
		String parentName = ResourceUtil.getName(ResourceUtil.getParent(assetResource));
		return "subassets".equals(parentName);
	}

	/**
	 * Takes jcr:content/jcr:lastModified when it is at or after jcr:created, otherwise the
	 * creation time, and reports new when that time lies within the last 24 hours. For example,
	 * created three days ago and modified two hours ago is new.
	 */
	private boolean isNew(Node node) {
		Calendar lm = null;
		Calendar md = null;
		try {
			// A missing jcr:created throws here, and the catch turns that into false.
			lm = node.getProperty("jcr:created").getDate();
			if (node.hasProperty("jcr:content/jcr:lastModified")) {
				md = node.getProperty("jcr:content/jcr:lastModified").getDate();
			}
			Calendar td = Calendar.getInstance();
			td.add(Calendar.DATE, -1);
			Calendar c = lm;
			if (c == null || !(md == null || !md.before(lm))) {
				c = md;
			}
			if (c == null || !td.before(c))
				return false;
			else
				return true;
		} catch (Exception e) {
			log("Exception occurred while checking whether the node is " + "new " + e.getMessage());
			return false;
		}

	}

	/**
	 * Same selection of the reference time as isNew, but with a two-minute window.
	 */
	private boolean isRecent(Node node) {
		Calendar lm = null;
		Calendar md = null;
		try {
			lm = node.getProperty("jcr:created").getDate();
			if (node.hasProperty("jcr:content/jcr:lastModified")) {
				md = node.getProperty("jcr:content/jcr:lastModified").getDate();
			}
			Calendar td = Calendar.getInstance();
			td.add(Calendar.MINUTE, -2);
			Calendar c = lm;
			if (c == null || !(md == null || !md.before(lm))) {
				c = md;
			}
			if (c == null || !td.before(c))
				return false;
			else
				return true;
		} catch (Exception e) {
			log("Exception occurred while checking whether the node is " + "recent " + e.getMessage());
			return false;
		}
	}

	/**
	 * Uses a ten-second window. A copy time later than jcr:created takes precedence; otherwise a
	 * later jcr:lastModified replaces the creation time. For example, created five seconds ago
	 * with no copy or modification is recent.
	 */
	private boolean isRecentCreated(Node node) {

		Calendar lm = null;
		Calendar md = null;
		Calendar copied = null;
		try {
			lm = node.getProperty("jcr:created").getDate();
			if (node.hasProperty("jcr:content/jcr:lastModified")) {
				md = node.getProperty("jcr:content/jcr:lastModified").getDate();
			}
			if (node.hasProperty("jcr:content/dam:copiedAt")) {
				copied = node.getProperty("jcr:content/dam:copiedAt").getDate();
			}
			Calendar td = Calendar.getInstance();
			td.add(Calendar.SECOND, -10);
			Calendar c = lm;
			if (c != null && (copied == null || !copied.after(lm))) {
				if (md != null && md.after(lm)) {
					c = md;
				}
			} else {
				c = copied;
			}
			if (c == null || !td.before(c))
				return false;
			else
				return true;
		} catch (Exception e) {
			log("Exception occurred while checking whether the node is " + "recent " + e.getMessage());
			return false;
		}
	}

	/**
	 * True for an asset whose jcr:content dam:s7damType contains video in any case, such as
	 * VideoAVS; resources that do not adapt to Asset are false.
	 */
	private boolean isEncoded(Resource resource) {
		boolean isEncoded = false;
		Asset a1 = resource.adaptTo(Asset.class);
		if (a1 != null) {
			Resource childResource = resource.getChild("jcr:content");
			ValueMap valueMap = childResource.adaptTo(ValueMap.class);
			String attr = valueMap.get("dam:s7damType", "").toLowerCase();
			if (attr.contains("Video".toLowerCase()))
				isEncoded = true;
		}
		return isEncoded;
	}

	/**
	 * True only when dam:s7damType is exactly Asset; unlike isEncoded, this test is
	 * case-sensitive.
	 */
	private boolean isAsset(Resource resource) {
		boolean isAsset = false;
		Asset a1 = resource.adaptTo(Asset.class);
		if (a1 != null) {
			Resource childResource = resource.getChild("jcr:content");
			ValueMap valueMap = childResource.adaptTo(ValueMap.class);
			String attr = valueMap.get("dam:s7damType", "");
			if (attr.equals("Asset"))
				isAsset = true;
		}
		return isAsset;
	}

	/**
	 * True when any rendition other than original and cqdam.pyramid.tiff exists, so an asset
	 * holding only those two counts as having no rendition.
	 */
	private boolean hasRendition(Resource resrc) {
		Asset a1 = resrc.adaptTo(Asset.class);
		if (a1 != null) {
			java.util.List<? extends Rendition> renditionList = a1.getRenditions();
			for (Rendition r1 : renditionList) {
				if (r1 != null) {
					String r1Name = r1.getName();
					if (r1Name != null && !(r1Name.equals("original") || r1Name.equals("cqdam.pyramid.tiff")))
						return true;
				}
			}
			return false;
		}
		return false;
	}

	/**
	 * Reads dam:isSnippetTemplate from jcr:content with false as the default.
	 */
	private boolean isSnippetTemplate(Resource res) {
		boolean isSnippetTemplate = false;
		Resource jcrContent = res.getChild("jcr:content");
		if (res != null && jcrContent != null) {
			ValueMap props = ResourceUtil.getValueMap(jcrContent);
			isSnippetTemplate = props.get("dam:isSnippetTemplate", false);
		}
		return isSnippetTemplate;
	}

	/**
	 * Reads a metadata value through DamUtil with the default given as text, then parses it. A
	 * non-numeric value such as abc logs a warning and returns def; any other error logs and also
	 * returns def.
	 */
	private Long getLongProperty(String asset, Node node, String property, Long def, Logger log) {
		Long value = def;
		String property_value = "";
		try {
			property_value = DamUtil.getValue(node, property, "" + def);
			value = Long.valueOf(property_value);
		} catch (NumberFormatException nfe) {
			log.warn("Invalid value [{}] specified for a metadata property [{}] of asset [{}]: {}", property_value, property, asset, nfe.getMessage());
		} catch (Exception e) {
			log.error("Error while reading metadata property [{}] of asset [{}]", property, asset, e);
		}
		return value;
	}

	/**
	 * Shared factory from which _jspService obtains and releases each request's page context.
	 */
	private static final JspFactory _jspxFactory = JspFactory.getDefaultFactory();

	/**
	 * Lists the six included scripts that make up this page; getDependants hands the list to the
	 * JSP runtime so it can track changes in them.
	 */
	private static java.util.List _jspx_dependants;

	/**
	 * One handler pool per tag kind; handlers are taken with get and handed back with reuse after
	 * each use, including the early-return paths.
	 */
	private TagHandlerPool _jspx_tagPool_sling_defineObjects_nobody;
	private TagHandlerPool _jspx_tagPool_sling_include_resourceType_nobody;
	private TagHandlerPool _jspx_tagPool_cq_include_script_nobody;

	private ExpressionFactory _el_expressionfactory;
	private AnnotationProcessor _jsp_annotationprocessor;

	static {
		_jspx_dependants = new java.util.ArrayList(6);
		_jspx_dependants.add("/libs/dam/gui/coral/components/admin/contentrenderer/base/init/assetBase.jsp");
		_jspx_dependants.add("/libs/dam/gui/coral/components/admin/contentrenderer/base/init/base.jsp");
		_jspx_dependants.add("/libs/granite/ui/global.jsp");
		_jspx_dependants.add("/libs/dam/gui/coral/components/admin/contentrenderer/base/base.jsp");
		_jspx_dependants.add("/libs/dam/gui/coral/components/commons/ui/viewsettings/viewsettings.jsp");
		_jspx_dependants.add("/libs/dam/gui/coral/components/admin/contentrenderer/base/assetBase.jsp");
	}

	public java.lang.Object getDependants() {
		return _jspx_dependants;
	}

	/**
	 * Creates the pools and looks up the EL factory and annotation processor; this must run before
	 * _jspService, which uses the pools.
	 */
	public void _jspInit() {
		_jspx_tagPool_sling_defineObjects_nobody = TagHandlerPool.getTagHandlerPool(getServletConfig());
		_jspx_tagPool_sling_include_resourceType_nobody = TagHandlerPool.getTagHandlerPool(getServletConfig());
		_jspx_tagPool_cq_include_script_nobody = TagHandlerPool.getTagHandlerPool(getServletConfig());
		this._el_expressionfactory = _jspxFactory.getJspApplicationContext(getServletConfig().getServletContext()).getExpressionFactory();
		this._jsp_annotationprocessor = (AnnotationProcessor) getServletConfig().getServletContext()
				.getAttribute(AnnotationProcessor.class.getName());
	}

	/**
	 * Frees pooled tag handlers when the servlet is taken out of service.
	 */
	public void _jspDestroy() {
		_jspx_tagPool_sling_defineObjects_nobody.release();
		_jspx_tagPool_sling_include_resourceType_nobody.release();
		_jspx_tagPool_cq_include_script_nobody.release();
	}

	/**
	 * Runs per request. It publishes scripting objects, computes permissions and item state,
	 * stores them as request attributes and builds hidden meta attributes. It then writes the
	 * coral-card markup and includes the asset viewer inside it; later steps rely on attributes
	 * set by earlier ones.
	 */
	public void _jspService(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

		PageContext pageContext = null;

		JspWriter out = null;
		JspWriter _jspx_out = null;

		try {
			response.setContentType("text/html");
			// No error page, no HTTP session, an 8192-byte buffer and auto-flush; the buffer lets
			// the catch block discard partial output before error handling.
			pageContext = _jspxFactory.getPageContext(this, request, response, null, false, 8192, true);
			final javax.servlet.ServletContext application = pageContext.getServletContext();
			final javax.servlet.ServletConfig config = pageContext.getServletConfig();
			out = pageContext.getOut();
			_jspx_out = out;

			out.write('\n');
			out.write('\n');
			out.write('\n');

			// defineObjects has to run first: it puts slingRequest, resource, currentNode,
			// resolver and the other scripting objects into the page context that the lookups
			// below read. SKIP_PAGE ends the response at once.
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
			// ComponentHelper supplies i18n, XSS encoding and the expression helper, and later the
			// tag whose attributes become the card element's attributes.
			final ComponentHelper cmp = new ComponentHelper(pageContext);
			final com.day.cq.i18n.I18n i18n = cmp.getI18n();
			final XSSAPI xssAPI = cmp.getXss();
			out.write('\n');
			out.write('\n');
			out.write('\n');
			out.write(' ');
			out.write('\n');
			out.write('\n');

			ExpressionHelper ex = cmp.getExpressionHelper();

			AccessControlManager accessManager = null;
			Session session = resourceResolver.adaptTo(Session.class);
			// A failure to get the access manager is logged and leaves it null for the privilege
			// checks below.
			try {
				accessManager = session.getAccessControlManager();
			} catch (RepositoryException e) {
				log.error("Unable to get access manager", e);
			}

			// The node, asset and path are shared with included scripts through request
			// attributes. The resource must adapt to a Node, since its path is read from the node.
			final Node resourceNode = resource.adaptTo(Node.class);
			request.setAttribute("com.adobe.cq.assets.contentrenderer.resourceNode", resourceNode);
			final Asset asset = resource.adaptTo(Asset.class);
			request.setAttribute("com.adobe.cq.assets.contentrenderer.asset", asset);
			final String resourcePath = resourceNode.getPath();

			request.setAttribute("com.adobe.cq.assets.contentrenderer.resourcePath", resourcePath);

			// The admin flag is computed once per request and cached, so later cards in the same
			// listing skip the authorization service call.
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
			boolean hasWriteAccess = false;
			boolean canReplicate = false;
			boolean canDelete = false;
			boolean canNodeModify = false;
			boolean canChildNodeModify = false;
			boolean canPermissionModify = false;
			boolean hasWorkflowSessionReadAccess = false;
			boolean canVersion = false;
			// Full access comes from DAM admin rights or a first privilege equal to jcr:all, and
			// sets every flag. Otherwise each privilege switches on its flags: for example
			// rep:write or jcr:write grants delete, modify, child modify and write, and
			// crx:replicate grants replication.
			Privilege[] privilegeArr = UIHelper.getAllPermission(accessManager, resource);
			if (isDamAdmin || privilegeArr[0].equals(accessManager.privilegeFromName(Privilege.JCR_ALL))) {
				hasWorkflowSessionReadAccess = true;
				canVersion = true;
				canPermissionModify = true;
				canChildNodeModify = true;
				canNodeModify = true;
				canDelete = true;
				canReplicate = true;
				hasWriteAccess = true;
			} else {
				// Read permission on /var/workflow is what getActionRels later receives as its
				// publish permission.
				if (session.hasPermission("/var/workflow", "read")) {
					hasWorkflowSessionReadAccess = true;
				}
				for (int i = 0; i < privilegeArr.length; i++) {
					if (privilegeArr[i].getName().equals("rep:write")
							|| privilegeArr[i].getName().equals("jcr:write")) {
						canDelete = true;
						canNodeModify = true;
						canChildNodeModify = true;
						hasWriteAccess = true;
					}

					if (privilegeArr[i].getName().equals("crx:replicate")) {
						canReplicate = true;
					}

					if (privilegeArr[i].getName().equals("jcr:modifyAccessControl")) {
						canPermissionModify = true;
					}

					if (privilegeArr[i].equals(accessManager.privilegeFromName(Privilege.JCR_READ))) {
					}
					if (privilegeArr[i].equals(accessManager.privilegeFromName(Privilege.JCR_REMOVE_NODE))) {
						canDelete = true;
					}
					if (privilegeArr[i].equals(accessManager.privilegeFromName(Privilege.JCR_MODIFY_PROPERTIES))) {
						canNodeModify = true;
					}
					if (privilegeArr[i].equals(accessManager.privilegeFromName(Privilege.JCR_ADD_CHILD_NODES))) {
						canChildNodeModify = true;
					}
					if (privilegeArr[i].equals(accessManager.privilegeFromName(Privilege.JCR_VERSION_MANAGEMENT))) {
						canVersion = true;
					}
				}
			}

			// Builds the replication entry map only for the first card of a request; the
			// publication status helpers then read queue positions and actions from this cache
			// instead of per-item replication status.
			Map<String, Pair<String, Integer>> t = (Map<String, Pair<String, Integer>>) request.getAttribute("buildEntryMap");
			if (t == null) {
				request.setAttribute("buildEntryMap", DamUtil.buildEntryDepthMap(sling));
			}
			request.setAttribute("com.adobe.cq.assets.contentrenderer.replicateAccess", canReplicate);

			boolean isFolder = false;
			boolean isValidAsset = false;
			boolean isExpired = false;
			boolean isSubAssetExpired = false;
			// Holds the merged print template check, under the name used for its request
			// attribute.
			boolean isMergedPrintAsset = isMergedPrintTemplate(resourceNode);
			boolean isInDesignFile = hasIndesignTags(resourceNode);
			String resourceType = "asset";
			final RemoteDamConfigProvider remoteConfigService = sling.getService(RemoteDamConfigProvider.class);
			// Only dam:Asset nodes count as valid assets; the sub-asset expiry check runs only
			// when the asset itself is not expired.
			if (resourceNode.isNodeType("dam:Asset")) {
				isValidAsset = true;
				isExpired = DamUtil.isExpiredAsset(asset);
				if (!isExpired)
					isSubAssetExpired = DamUtil.isExpiredSubAsset(resource);
			}

			out.write('\n');
			out.write('\n');
			// The smart crop render condition is included before its result is read from the
			// RenderCondition request attribute just below, and a SKIP_PAGE from it ends the
			// response.
			if (includeRenderCondition(pageContext))
				return;
			out.write('\n');
			out.write('\n');

			SimpleRenderCondition renderCondition = (SimpleRenderCondition) request.getAttribute(RenderCondition.class.getName());
			boolean renderConditionMet = renderCondition.check();

			boolean isCF = isContentFragment(resource);
			boolean isLiveCopy = isLiveCopy(resource);
			request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isLiveCopy", isLiveCopy);

			// The node-level rels are joined with single spaces into one attribute value;
			// canDelete is passed in the deny slot and the render condition result as
			// canSmartCrop.
			request.setAttribute("com.adobe.cq.assets.contentrenderer.actionRels",
					StringUtils.join(getActionRels(resourceNode, hasWorkflowSessionReadAccess, canReplicate, canDelete, canPermissionModify, canNodeModify,
							canChildNodeModify, isExpired, isSubAssetExpired, isDamAdmin, isCF, renderConditionMet), " "));

			// Folders override the type to directory; the type attribute is written again later
			// with asset or subasset.
			if (resourceNode.isNodeType("nt:folder")) {
				isFolder = true;
				resourceType = "directory";
			}
			request.setAttribute("com.adobe.cq.assets.contentrenderer.isFolder", isFolder);
			request.setAttribute("com.adobe.cq.assets.contentrenderer.type", resourceType);

			// Takes the tag prepared for this item; its attributes collect the data- attributes
			// written onto the coral-card element.
			Tag cmpTag = cmp.consumeTag();
			request.setAttribute("tag", cmpTag);
			AttrBuilder tagAttrs = cmpTag.getAttrs();

			// Suffix when the node is part of a set of cards
			String cardSuffix = "";
			// Only a String prefix or suffix is evaluated as an EL expression; any other attribute
			// type leaves the empty default.
			Object requestSuffix = request.getAttribute("com.adobe.cq.item.requestSuffix");
			if (requestSuffix != null && requestSuffix.getClass().getName().equals("java.lang.String")) {
				cardSuffix = (String) ex.get((String) requestSuffix, String.class);
			}
			request.setAttribute("com.adobe.cq.assets.contentrenderer.requestSuffix", cardSuffix);

			String cardPrefix = "";
			Object requestPrefix = request.getAttribute("com.adobe.cq.item.requestPrefix");
			if (requestPrefix != null && requestPrefix.getClass().getName().equals("java.lang.String")) {
				cardPrefix = (String) ex.get((String) requestPrefix, String.class);
			}
			request.setAttribute("com.adobe.cq.assets.contentrenderer.requestPrefix", cardPrefix);

			request.setAttribute("com.adobe.cq.assets.contentrenderer.ck", UIHelper.getCacheKiller(resourceNode));

			String name;
			name = UIHelper.getTitle(resource);

			request.setAttribute("com.adobe.cq.assets.contentrenderer.resourceTitle", name);
			request.setAttribute("com.adobe.cq.assets.contentrenderer.resourceAbsTitle", getResourceTitle(resource, ""));

			// rendering desktop app links
			final UserPropertiesManager upMgr = resourceResolver.adaptTo(UserPropertiesManager.class);
			// Desktop links show only when the user's preference is exactly the string true.
			request.setAttribute("com.adobe.cq.assets.contentrenderer.showDesktopLinks",
					"true".equals(upMgr.getUserProperties(resourceResolver.adaptTo(Authorizable.class), "").getProperty(
							"preferences/showAssetDesktopLinks")));

			slingRequest.getResourceBundle(slingRequest.getLocale());

			String lastReplicationDate = null;
			long lastReplicationTimeInMillis = -1l;
			String lastReplicatedBy = "";
			Boolean isDeactivated = false;
			boolean isDynamicMediaEnabled = false;
			boolean isScene7Enabled = false;

			// Each flag counts as enabled only when the feature is registered and reports enabled.
			Features feature = sling.getService(Features.class);
			if (feature.getFeature("com.adobe.dam.asset.dynamicmedia.feature.flag") != null
					&& feature.isEnabled("com.adobe.dam.asset.dynamicmedia.feature.flag")) {
				isDynamicMediaEnabled = true;
			}

			if (feature.getFeature("com.adobe.dam.asset.scene7.feature.flag") != null
					&& feature.isEnabled("com.adobe.dam.asset.scene7.feature.flag")) {
				isScene7Enabled = true;
			}
			request.setAttribute("com.adobe.cq.assets.contentrenderer.enabledDynamicMedia", isDynamicMediaEnabled);
			request.setAttribute("com.adobe.cq.assets.contentrenderer.enabledDynamicMediaScene7", isScene7Enabled);

			Resource child = resource.getChild("jcr:content");

			if (child == null) {
				child = resource;
			}

			if (child != null) {
				ValueMap props = child.adaptTo(ValueMap.class);

				// The last replication date comes from getPublicationStatus, so a newer portal
				// replication date can take the place of cq:lastReplicated.
				Date date = getPublicationStatus(request, i18n).getLastReplicationDate();

				if (date != null) {

					// Dates go out as ISO-8601 UTC instant text, alongside the raw millisecond
					// value, which is -1 when the item was never replicated.
					lastReplicationDate = date.toInstant().toString();
					lastReplicationTimeInMillis = date.getTime();
					String lastReplicatedByStr = props.get("cq:lastReplicatedBy", String.class);

					// Formatted user names are cached in the request under the raw user id, so
					// each user is resolved once per request however many cards they appear on.
					if (StringUtils.isNotBlank(lastReplicatedByStr)) {
						Object obj = request.getAttribute(lastReplicatedByStr);
						if (StringUtils.isBlank(((String) obj))) {
							lastReplicatedBy = AuthorizableUtil.getFormattedName(resource.getResourceResolver(), lastReplicatedByStr);
							request.setAttribute(lastReplicatedByStr, lastReplicatedBy);
						} else {
							lastReplicatedBy = (String) obj;
						}
					}
					request.setAttribute("com.adobe.cq.assets.contentrenderer.publishedBy", lastReplicatedBy);

					String replicationActionStatus = props.get("cq:lastReplicationAction", String.class);

					// isDeactivated is set only when a replication date exists and the last action
					// is Deactivate.
					isDeactivated = "Deactivate".equals(replicationActionStatus);

				}
			}

			request.setAttribute("com.adobe.cq.assets.contentrenderer.publishedDate", lastReplicationDate);
			request.setAttribute("com.adobe.cq.assets.contentrenderer.publishDateInMillis", lastReplicationTimeInMillis);
			request.setAttribute("com.adobe.cq.assets.contentrenderer.isDeactivated", isDeactivated);
			request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isMergedPrintAsset", isMergedPrintAsset);

			// prepare data attributes common to both asset and folder cards
			AttrBuilder metaBuilder = new AttrBuilder(request, xssAPI);

			// Timeline support follows asset validity, so folders and other non-asset nodes get
			// false.
			boolean timeline = isValidAsset;
			request.setAttribute("com.adobe.cq.assets.contentrenderer.timeLine", timeline);

			// hidden data attributes
			metaBuilder.addBoolean("hidden", true);
			// These hidden data attributes hold the fields common to asset and folder cards; the
			// builder is handed to the viewer through a request attribute before the include.
			metaBuilder.add("data-timeline", timeline);
			metaBuilder.addClass("foundation-collection-assets-meta");
			metaBuilder.add("data-foundation-collection-meta-title", name);
			metaBuilder.add("data-foundation-collection-meta-folder", isFolder);
			metaBuilder.add("data-foundation-collection-meta-type", resourceType);
			metaBuilder.add("data-foundation-collection-meta-path", resourcePath);

			if (isInDesignFile) {
				metaBuilder.add("data-has-indesign-tags", isInDesignFile);
			}

			JSONObject viewSettings = getViewSettings(sling);
			request.setAttribute("com.adobe.cq.assets.contentrenderer.view.settings", viewSettings);

			getDisplayLanguage(resource.getPath(), false);

			boolean isNavigationEnabled = false;
			Object navigationEnabled = request.getAttribute("com.adobe.cq.assets.contentrenderer.allowNavigation");
			if (navigationEnabled != null) {
				isNavigationEnabled = (navigationEnabled.getClass().getName().equals("java.lang.String") ? ((String) navigationEnabled).equals(
						"true") : ((Boolean) navigationEnabled).booleanValue());
			}

			out.write('\n');
			out.write('\n');
			out.write('\n');

			// Missing dependencies are only looked for on 3D items; everything else reports false.
			boolean is3D = S73DHelper.isS73D(resource);

			request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.is3D", is3D);

			boolean isMissingDependencies = false;

			if (is3D) {
				isMissingDependencies = S73DHelper.isUnResolved(resource);
			}

			request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isMissingDependencies", isMissingDependencies);

			// metadataNode stays null when the item has no metadata child, and every later
			// metadata read checks that first.
			Resource metadataResource = resourceResolver.getResource(resource.getPath() + "/jcr:content/metadata/");
			Node metadataNode = null;
			if (metadataResource != null) {
				metadataNode = metadataResource.adaptTo(Node.class);
			}

			Authorizable authorizable = resourceResolver.adaptTo(Authorizable.class);

			// The remote mount point is looked up once per request; when remote DAM is not
			// configured the text INVALID PATH is stored.
			if (request.getAttribute("com.adobe.cq.asset.contentrenderer.remoteasset.mountpoint") == null && remoteConfigService != null) {
				String mp;

				if (remoteConfigService.isConfigured(resourceResolver, null)) {
					mp = remoteConfigService.getRemoteDamMountPoint(resourceResolver, null);
				} else {
					mp = "INVALID PATH";
				}

				request.setAttribute("com.adobe.cq.asset.contentrenderer.remoteasset.mountpoint", mp);
			}

			String mimeType = "";
			String dmType = "";

			// fetch mime type mapping
			Resource mimeTypeResource = resourceResolver.getResource("/mnt/overlay/dam/gui/content/assets/jcr:content/mimeTypeLookup");

			String[] compareSupportedTypes = { "image/jpeg", "image/jpg", "image/png", "image/gif", "image/bmp", "image/tiff", "image/vnd.adobe.photoshop",
					"application/x-photoshop", "application/photoshop", "application/psd", "image/psd" };

			boolean compareEnabled = false;

			String[] similarityEnabledMimeTypes = compareSupportedTypes;
			boolean similaritySearchEnabled = false;

			tagAttrs.add("data-timeline", true);

			// The type label comes from one of three sources. 3D items use the uppercased
			// dam:s7damType plus the file extension, so type x on chair.obj gives X (obj).
			// Template assets use the uppercased template type. Other assets use the
			// mimeTypeLookup table by mime suffix.
			if (is3D) {
				Resource r = resource.getChild("jcr:content");
				dmType = (r != null) ? r.getValueMap().get("dam:s7damType", "").toUpperCase() : "";
				String extension = FilenameUtils.getExtension(resource.getName());
				if (!extension.isEmpty()) {
					dmType += " (" + extension + ")";
				}
			} else if (asset != null && isIdsTemplateAsset(asset.adaptTo(Node.class))) {
				dmType = getTemplateType(asset).toUpperCase();
				mimeType = (asset.getMimeType() != null) ? asset.getMimeType() : mimeType;
			} else if (asset != null && asset.getMimeType() != null) {
				mimeType = asset.getMimeType();

				String suffix = mimeType.substring(mimeType.lastIndexOf('/') + 1, mimeType.length());
				dmType = UIHelper.lookupMimeType(suffix, mimeTypeResource, true);
				if (dmType == null) {
					dmType = "";
				}

				// Fallbacks when the lookup has no entry: image gives IMAGE, text gives DOCUMENT,
				// video or audio gives MULTIMEDIA. application takes the text after the last dot
				// or dash: vnd.ms-excel gives EXCEL, and pdf, which has neither, gives PDF.
				if (dmType.length() == 0 && mimeType.startsWith("image")) {
					dmType = "IMAGE";
				} else if (dmType.length() == 0 && mimeType.startsWith("text")) {
					dmType = "DOCUMENT";
				} else if (dmType.length() == 0 && (mimeType.startsWith("video") || mimeType.startsWith("audio"))) {
					dmType = "MULTIMEDIA";
				} else if (dmType.length() == 0 && mimeType.startsWith("application")) {
					int lastdot = suffix.lastIndexOf('.');
					int lastdash = suffix.lastIndexOf('-');
					dmType = suffix.substring((lastdot > lastdash ? lastdot : lastdash) + 1).toUpperCase();
				}
			}

			// Check if it is a snippet or a snippet template
			if (dmType.equals("SNIPPET") && isSnippetTemplate(resource)) {
				dmType = "SNIPPET TEMPLATE";
			}

			// Compare is offered only for an exact, case-insensitive mime match against the listed
			// image and Photoshop types.
			for (String supportedType : compareSupportedTypes) {
				if (supportedType.equalsIgnoreCase(mimeType)) {
					compareEnabled = true;
				}
			}
			tagAttrs.addOther("can-compare", String.valueOf(compareEnabled));
			// Similarity search needs its feature flag and the same mime list as compare; the
			// result is written as the text true or false to the tag, the meta builder and the
			// request.
			if (feature != null && feature.getFeature("com.adobe.dam.asset.similaritysearch.feature.flag") != null
					&& feature.isEnabled("com.adobe.dam.asset.similaritysearch.feature.flag")) {
				for (String supportedType : similarityEnabledMimeTypes) {
					if (supportedType.equalsIgnoreCase(mimeType)) {
						similaritySearchEnabled = true;
						break;
					}
				}
			}
			String canFindSimilar = String.valueOf(similaritySearchEnabled);
			tagAttrs.addOther("can-findsimilar", canFindSimilar);
			metaBuilder.add("can-findsimilar", canFindSimilar);
			request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.canFindSimilar", canFindSimilar);

			// The presence of imageFeatures and predictedTags children under metadata is published
			// as true or false text.
			if (metadataNode != null) {
				String hasFeatures = String.valueOf(metadataNode.hasNode("imageFeatures"));
				tagAttrs.addOther("has-features", hasFeatures);
				metaBuilder.add("has-features", hasFeatures);
				request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.hasFeatures", hasFeatures);

				String hasPredictedTags = String.valueOf(metadataNode.hasNode("predictedTags"));
				tagAttrs.addOther("has-predicted-tags", hasPredictedTags);
				metaBuilder.add("has-predicted-tags", hasPredictedTags);
				request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.hasPredictedTags", hasPredictedTags);
			}

			if (dmType.equals("SNIPPET") && isSnippetTemplate(resource)) {
				dmType = "SNIPPET TEMPLATE";
			}

			request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.mimeType", mimeType);

			// if we have no mime type we look if maybe the dmtype can be extracted from the
			// file extension
			if (dmType.length() == 0 && asset != null && asset.getName() != null) {
				final String fileextension = asset.getName().substring(asset.getName().lastIndexOf(".") + 1, asset.getName().length());
				String extensionDMType = UIHelper.lookupMimeType(fileextension, mimeTypeResource, true);
				if (extensionDMType == null) {
					dmType = "";
				}
			}

			boolean isAnnotationSupported = false;
			String[] dmSupportedTypes = { "image/jpeg", "image/jpg", "image/png", "image/gif", "video/mp4", "video/ogg" };
			// Annotation needs both modify flags and either a listed mime type or any rendition
			// fit for width 319.
			if (canChildNodeModify && canNodeModify) {
				if (contains(dmSupportedTypes, mimeType) || (asset != null && UIHelper.getBestfitRendition(asset, 319) != null)) {
					isAnnotationSupported = true;
				}
			}
			request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.canAnnotate", isAnnotationSupported);

			// is asset supported for editing
			boolean isAssetEditingSupported = false;

			// Check if locking is enabled or not
			final ResourceResolver adminResourceResolver = resourceResolver;
			// The lock check runs only when locking is enabled, so with locking off an item is
			// never treated as locked. When it runs, the flag means locked by someone other than
			// the current user.
			boolean lockingEnabled = isLockingEnabled(adminResourceResolver);
			boolean currentUserLockedAsset = lockingEnabled && isLocked(adminResourceResolver, resourceNode);

			boolean isEditablePrintAsset = false;

			// Editing needs modify and version rights and no foreign lock; the editable print
			// check runs under the same gate.
			if (canNodeModify && canVersion && !currentUserLockedAsset) {
				isEditablePrintAsset = isEditablePrintAsset(resourceNode);
			}

			// If this is a video, editing depends on its dam:s7damType
			if (canNodeModify && canVersion && !currentUserLockedAsset) {
				// For video, editing is allowed when jcr:content has dam:s7damType and its value
				// is not asset in any case. For example Video allows editing and Asset does not,
				// while an empty value leaves editing allowed.
				if (mimeType.startsWith("video")) {
					// Check if this is encoded asset or publishedAsset, by checking the dam:s7type.
					ResourceResolver resolver = adminResourceResolver;
					ValueMap s7valueMap = resolver.getResource(resource.getPath() + "/" + "jcr:content").getValueMap();
					isAssetEditingSupported = s7valueMap.containsKey("dam:s7damType");
					if (isAssetEditingSupported) {
						// Now read the value and check if the value is encoded or originalVideo of
						// publishAsset.
						String dm_type = s7valueMap.get("dam:s7damType").toString();
						if ((dm_type != null) && (!dm_type.isEmpty())) {
							isAssetEditingSupported = !(dm_type.toLowerCase().equals("asset"));
						}
					}
				} else {
					// Other types are editable when they are editable print assets or when any
					// editor under /libs/dam/gui/content/assets/editors lists the mime type; the
					// first matching editor ends the scan.
					if (!isEditablePrintAsset) {
						// Next check if there is any edit dialog registered for this asset's mime type.
						Iterator<Resource> editors = resource.getResourceResolver().getResource("/libs/dam/gui/content/assets/editors").listChildren();
						while (editors.hasNext()) {
							Resource editor = (Resource) editors.next();
							Config cfg = new Config(editor);
							String[] types = (String[]) cfg.get("mimetypes", String[].class);
							if ((types != null) && contains(types, mimeType)) {
								isAssetEditingSupported = true;
								break;
							}
						}
					} else {
						isAssetEditingSupported = true;
					}
				}
			}

			request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isEditablePrintAsset", isEditablePrintAsset);
			request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.canEdit", isAssetEditingSupported);

			Boolean isAssetExpired = false;
			Boolean subAssetExpired = false;

			if (resourceNode != null) {

				Calendar expiryTime = DamUtil.getExpiryTime(asset);
				request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.assetExpiryTime", expiryTime);

				// The expired flag is checked only when an expiry time is set, and sub-asset
				// expiry only when the asset itself has not expired.
				if (expiryTime != null) {
					isAssetExpired = DamUtil.isExpiredAsset(asset);
				}
				if (!isAssetExpired) {
					subAssetExpired = DamUtil.isExpiredSubAsset(resource);
				}

				request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isAssetExpired", isAssetExpired);
				request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isSubAssetExpired", subAssetExpired);
				request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isAdmin", isDamAdmin);
			}

			Asset parentAsset = null;
			boolean isSubAsset = isSubAsset(resource);
			String type = "asset";
			// Only valid assets under a subassets folder become subasset; the parent asset is two
			// levels up, as in asset/subassets/page.
			if (isValidAsset && isSubAsset) {
				type = "subasset";
			}
			request.setAttribute("com.adobe.cq.assets.contentrenderer.type", type);
			if (isSubAsset) {
				Resource parent = resource.getParent().getParent();
				parentAsset = parent.adaptTo(Asset.class);
			}

			Long widthLong = 0l;
			Long heightLong = 0l;
			String size = "0.0 B";
			Long bytesLong = 0l;
			Asset thumbnailAsset = null;

			if (metadataNode != null) {

				final String resourceName = resource.getName();

				// The inner call supplies the default for the outer one, so width falls back from
				// tiff:ImageWidth to exif:PixelXDimension to 0. For example, no tiff value and an
				// exif value of 1920 gives 1920; height works the same way.
				widthLong = getLongProperty(resourceName, metadataNode, "tiff:ImageWidth", getLongProperty(resourceName, metadataNode,
						"exif:PixelXDimension", 0l, log), log);
				heightLong = getLongProperty(resourceName, metadataNode, "tiff:ImageLength", getLongProperty(resourceName, metadataNode,
						"exif:PixelYDimension", 0l, log), log);
				bytesLong = getLongProperty(resourceName, metadataNode, "dam:size", 0l, log);
				// if bytes could not be found in metadata - try getting if from binary:
				try {
					// A zero or missing dam:size falls back to the size of the original binary
					// before the readable label is built; a failure is logged and keeps the label
					// 0.0 B.
					if (bytesLong == 0l && asset.getOriginal() != null) {
						bytesLong = asset.getOriginal().getSize();
					}
					size = UIHelper.getSizeLabel(bytesLong, slingRequest);
				} catch (Exception e) {
					log.error("Exception while calculating size of asset [{}]: ", resourceName, e);
				}

				try {

					// A manualThumbnail metadata path selects a different asset to show as the
					// thumbnail; lookup failures are logged and leave it null.
					String thumbnailPath = DamUtil.getValue(metadataNode, "manualThumbnail", "");

					if (!thumbnailPath.isEmpty()) {
						Resource thumbnailresource = resourceResolver.getResource(thumbnailPath);
						thumbnailAsset = thumbnailresource.adaptTo(Asset.class);
					}
				} catch (SlingException e) {
					log.warn("Unable to retrieve thumbnail for asset [{}] due to: {}", resourceName, e.getMessage());
					// return default value
				} catch (Exception e) {
					log.error("Exception while retrieving thumbnail for asset [{}]: ", resourceName, e);
					// return default value
				}

				try {
					// reads the product reference of the asset
					DamUtil.getValue(metadataNode, "cq:productReference", "");
				} catch (Exception e) {
					log.error("Exception while checking product reference for asset [{}]: ", resourceName, e);
					// return default value
				}
			}

			request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.width", widthLong);
			request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.height", heightLong);
			request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.bytes", bytesLong);
			request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.size", size);
			request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.manualThumbnailAsset", thumbnailAsset);

			metaBuilder.add("data-asset-size", size);

			String resolution = "";
			// The resolution label is built only when both dimensions are non-zero. Commas are
			// removed, so a grouped number such as 1,920 becomes 1920.
			if (widthLong != 0 && heightLong != 0) {
				resolution = UIHelper.getResolutionLabel(widthLong, heightLong, slingRequest);
			}

			request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.resolution", resolution.replaceAll(",", ""));

			Calendar cal = resource.adaptTo(ValueMap.class).get("jcr:created", java.util.Calendar.class);

			// A missing jcr:created gives 0; the asset's last modified time falls back to the
			// creation time when it reports 0.
			long createdLong = cal != null ? cal.getTimeInMillis() : 0;
			Date created = new Date(createdLong);
			String createdString = created.toInstant().toString();

			String lastModifiedString = "";

			long lastModifiedLong = asset.getLastModified();
			if (lastModifiedLong == 0) {
				lastModifiedLong = createdLong;
			}

			request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.assetLastModification", lastModifiedLong);

			Date lastModified = new Date(lastModifiedLong);
			lastModifiedString = lastModified.toInstant().toString();
			request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.lastModified", lastModifiedString);

			String lastModifiedByFormatted = "";
			String lastModifiedBy = asset.getModifier();
			// The modifier's formatted name is cached under the raw id like the publisher's. A
			// modifier without a profile is shown as External User.
			if (StringUtils.isNotBlank(lastModifiedBy)) {
				Object obj = request.getAttribute(lastModifiedBy);
				if (StringUtils.isBlank(((String) obj))) {
					lastModifiedByFormatted = AuthorizableUtil.getFormattedName(resource.getResourceResolver(), lastModifiedBy);
					request.setAttribute(lastModifiedBy, lastModifiedByFormatted);
				} else {
					lastModifiedByFormatted = (String) obj;
				}
			} else {
				lastModifiedBy = "";
			}

			if (!"".equals(lastModifiedBy)) {

				UserProperties internalUserProperty = upMgr.getUserProperties(lastModifiedBy, "profile");
				if (internalUserProperty == null) {
					lastModifiedByFormatted = i18n.get("External User");
				}
			}

			// Comments
			CommentManager cmString = sling.getService(CommentManager.class);
			// The comment count is 0 when the item has no comment collection.
			CommentCollection cc = cmString.getCollection(resource, CommentCollection.class);
			int tempInt = 0;
			if (cc != null) {
				tempInt = cc.getCommentList().size();
			}
			request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.commentsCount", tempInt);

			request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isContentFragment", isCF);

			boolean isDMSet = S7SetHelper.isS7Set(resource);
			String s7type = "";
			String dmType_V1 = "";
			String scene7File = "";
			String scene7FirstRelated = "";
			String scene7Type = "";
			boolean isDynamicVideo = false;
			if (resourceNode.hasNode("jcr:content")) {
				if (resourceNode.getNode("jcr:content").hasProperty("dam:s7damType")) {
					s7type = resourceNode.getNode("jcr:content").getProperty("dam:s7damType").getString();
				}
			}
			// An s7 type of remote forces set handling and reads the remote file, first related
			// path and remote type from metadata for the card link.
			if (s7type.equalsIgnoreCase("remote")) {
				isDMSet = true;
				scene7File = DamUtil.getValue(metadataNode, "dam:scene7File", "");
				scene7FirstRelated = DamUtil.getValue(metadataNode, "dam:scene7FirstRelated", "");
				scene7Type = DamUtil.getValue(metadataNode, "dam:s7damType", "");

			}
			request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isDMSet", isDMSet);
			request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.s7damType", s7type);
			// Editor key: CarouselSet gives carouselset and other sets give set. A non-set video
			// or MXF item with either media flag on and type Video or VideoAVS gives video. Any
			// other item with a non-empty s7 type keeps that type as its asset type.
			if (isDMSet) {
				if (s7type.equalsIgnoreCase("CarouselSet")) {
					tagAttrs.add("data-editorkey", "carouselset");
				} else {
					tagAttrs.add("data-editorkey", "set");
				}
				dmType_V1 = "set";
			} else {
				tagAttrs.add("data-editorkey", "");
				if ((mimeType.contains("video") || mimeType.equals("application/mxf"))
						&& (isDynamicMediaEnabled || isScene7Enabled)
						&& (s7type.equals("VideoAVS") || s7type.equals("Video"))) {
					dmType_V1 = "video";
					isDynamicVideo = true;
					tagAttrs.add("data-editorkey", "video");
				} else if (!s7type.isEmpty()) {
					dmType_V1 = s7type;
				}
			}
			request.setAttribute("isremote", isScene7Enabled);

			request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.dmAssetType", dmType_V1);
			request.setAttribute("com.adobe.cq.assets.contentrenderer.dynamicVideo", isDynamicVideo);

			// begin adding data attributes
			metaBuilder.add("data-dm-asset-type", dmType_V1);
			metaBuilder.add("data-asset-mimetype", mimeType);

			// check in/out - check out and check in do not apply to sub assets
			boolean isCheckedOut = false;
			boolean canCheckOut = false;
			boolean canCheckIn = false;
			boolean isParentCheckedOut = false;

			// Checkout needs the optional checkout service. Sub-assets never report check-out or
			// check-in rights, but a sub-asset's parent checkout state is still read.
			AssetCheckoutService checkoutService = sling.getService(AssetCheckoutService.class);
			if (checkoutService != null) {
				isCheckedOut = checkoutService.isCheckedOut(asset);
				if (!isSubAsset) {
					canCheckOut = checkoutService.canCheckOut(asset, privilegeArr);
					canCheckIn = checkoutService.canCheckIn(asset, privilegeArr);
				}

				if (parentAsset != null) {
					isParentCheckedOut = checkoutService.isCheckedOut(parentAsset);
				}
			}

			String checkedOutBy = "";
			String checkedOutByFormatted = "";
			boolean isCheckedOutByCurrentUser = false;
			boolean isParentCheckedOutByCurrentUser = false;
			// Checked-out-by-current-user compares the stored user id with the current
			// authorizable's id exactly.
			if (isCheckedOut) {
				checkedOutBy = checkoutService.getCheckedOutBy(asset);
				checkedOutByFormatted = AuthorizableUtil.getFormattedName(resource.getResourceResolver(), checkedOutBy);
				isCheckedOutByCurrentUser = authorizable.getID().equals(checkedOutBy);
			}
			if (isParentCheckedOut) {
				String parentCheckedOutBy = checkoutService.getCheckedOutBy(parentAsset);
				isParentCheckedOutByCurrentUser = authorizable.getID().equals(parentCheckedOutBy);
			}
			request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isCheckedOut", isCheckedOut);
			request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.canCheckOut", canCheckOut);
			request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.canCheckIn", canCheckIn);
			request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.checkedOutBy", checkedOutBy);
			request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.checkedOutByFormatted", checkedOutByFormatted);
			request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.checkedOutByCurrentUser", isCheckedOutByCurrentUser);
			request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isParentAssetCheckedOut", isParentCheckedOut);
			request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isParentAssetCheckedOutByCurrentUser", isParentCheckedOutByCurrentUser);

			metaBuilder.addOther("can-compare", String.valueOf(compareEnabled));
			metaBuilder.add("data-asset-is-sub-asset", isSubAsset);
			metaBuilder.add("data-asset-is-checked-out", isCheckedOut);
			metaBuilder.add("data-asset-can-check-out", canCheckOut);
			metaBuilder.add("data-asset-can-check-in", canCheckIn);
			metaBuilder.add("data-asset-checked-out-by", checkedOutBy);
			metaBuilder.add("data-asset-checked-out-by-formatted", checkedOutByFormatted);
			metaBuilder.add("data-asset-checked-out-by-current-user", isCheckedOutByCurrentUser);
			metaBuilder.add("data-parent-asset-is-checked-out", isParentCheckedOut);
			metaBuilder.add("data-parent-asset-checked-out-by-current-user", isParentCheckedOutByCurrentUser);
			metaBuilder.add("data-msm-is-livecopy", isLiveCopy);

			// If there is any active workflow on the asset.
			boolean isWorkFlowActive = false;
			boolean vidProcessingFailed = false;
			boolean isWorkflowProcessing = false;

			AssetProcessingStateProvider assetProcessingStateProvider = (AssetProcessingStateProvider) sling
					.getService(AssetProcessingStateProvider.class);
			// An asset still processing marks the workflow active on the card.
			isWorkflowProcessing = assetProcessingStateProvider.isProcessing(asset);
			if (isWorkflowProcessing)
				isWorkFlowActive = true;

			// For video with either media flag on, processing counts as failed when status starts
			// with Error, or when no processing is running and status is not Finished. For
			// example, status Processing with no running workflow is reported as a failure.
			if (resourceNode.hasNode("jcr:content") && mimeType.contains("video") && (isDynamicMediaEnabled || isScene7Enabled)) {
				if (resourceNode.getNode("jcr:content").hasProperty("status")) {
					String processingStatus = resourceNode.getNode("jcr:content").getProperty("status").getString();
					vidProcessingFailed = ((processingStatus.indexOf("Error") == 0) || (!isWorkflowProcessing && !processingStatus.equals("Finished")));
				}

			}

			metaBuilder.add("data-workflow-active", isWorkFlowActive);
			metaBuilder.add("data-workflow-failure", vidProcessingFailed ? "true" : "false");
			// The card link points to asset details by default. Content fragments open the editor
			// and local sets open the set preview. Remote sets preview through the first related
			// path, or the item's own path when that is empty, plus the remote file, and their
			// thumbnail comes from /is/image/ plus the remote file.
			String cardHref = request.getContextPath() + "/assetdetails.html" + Text.escapePath(resource.getPath());
			String thumbnailUrl = null;

			if (isCF == true) {
				cardHref = request.getContextPath() + "/editor.html" + Text.escapePath(resource.getPath());
			} else if (isDMSet) {
				if (s7type.equalsIgnoreCase("remote")) {
					if (!scene7FirstRelated.isEmpty()) {
						cardHref = request.getContextPath() + "/mnt/overlay/dam/gui/content/s7dam/sets/setpreview.html" + Text.escapePath(scene7FirstRelated)
								+ ".remoteset/" + scene7File + "?remoteassettype=" + scene7Type;
						tagAttrs.add("data-remotepath", Text.escapePath(scene7FirstRelated) + ".remoteset/" + scene7File);
					} else {
						cardHref = request.getContextPath() + "/mnt/overlay/dam/gui/content/s7dam/sets/setpreview.html" + Text.escapePath(resource.getPath())
								+ ".remoteset/" + scene7File;
					}
					thumbnailUrl = request.getContextPath() + "/is/image/" + scene7File;
				} else {
					cardHref = request.getContextPath() + "/mnt/overlay/dam/gui/content/s7dam/sets/setpreview.html" + Text.escapePath(resource.getPath());
				}
			}

			request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.remoteThumbnail", thumbnailUrl);

			// export properties
			String status = ResourceUtil.getValueMap(metadataResource).get("dam:status", "");
			request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.status", status);

			metaBuilder.addOther("status", status);
			// Both ratings default to 0.0 when jcr:content or metadata is missing.
			double avg = 0.0;
			if (resource.getChild("jcr:content") != null) {
				avg = resource.getChild("jcr:content").getValueMap().get("averageRating", 0.0);
			}

			request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.averageRating", avg);

			request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isArchive", isArchive(metadataResource));

			double creativeRating = 0.0;
			if (resource.getChild("jcr:content/metadata") != null) {
				creativeRating = resource.getChild("jcr:content/metadata").getValueMap().get("xmp:Rating", 0.0);
			}
			request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.creativeRating", creativeRating);

			// Every item except a set reports itself as downloadable.
			request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isDownloadable", !isDMSet);

			request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isSnippetTemplate", isSnippetTemplate(resource));

			boolean isStockAsset = StockUtil.isStockAsset(resource);
			String stockId = "";
			String stockPath = "";
			boolean isStockAssetLicensed = false;
			request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isStockAsset", isStockAsset);
			// For stock items, the id from metadata forms the path /libs/dam/stock/asset/<id>; the
			// licensed and accessible attributes are set only for stock items.
			if (isStockAsset) {
				stockId = ResourceUtil.getValueMap(metadataResource).get("stock:id", "");
				stockPath = "/libs/dam/stock/asset/" + stockId;
				metaBuilder.addOther("stock-asset", String.valueOf(isStockAsset));
				metaBuilder.addOther("stock-id", stockId);
				metaBuilder.addOther("stock-path", stockPath);

				isStockAssetLicensed = StockUtil.isStockAssetLicensed(resource);
				request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isStockAssetLicensed", isStockAssetLicensed);
				metaBuilder.addOther("stock-asset-licensed", String.valueOf(isStockAssetLicensed));

				boolean isStockAccessible = StockUtil.isStockAccessible(resource.getResourceResolver());
				request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isStockAccessible", isStockAccessible);
			}

			out.write("\n");
			out.write("\n");
			out.write("\n");
			out.write("\n");
			// The meta builder goes into the request before the viewer include, and the card
			// attributes are written before the coral-card-asset body.
			tagAttrs.add("data-item-type", type);
			request.setAttribute("com.adobe.assets.meta.attributes", metaBuilder);
			out.write("\n<coral-card ");
			out.print(tagAttrs.build());
			out.write(">\n    <coral-card-asset>\n        ");
			// A SKIP_PAGE from the viewer include returns before the closing coral-card-asset and
			// coral-card tags are written.
			if (includeAssetViewer(pageContext))
				return;
			out.write("\n    </coral-card-asset>\n</coral-card>\n\n");
		} catch (java.lang.Throwable t) {
			// SkipPageException ends the page quietly. Any other error clears buffered output and
			// goes to handlePageException, and the finally block always releases the page context.
			if (!(t instanceof SkipPageException)) {
				out = _jspx_out;
				if (out != null && out.getBufferSize() != 0) {
					try {
						out.clearBuffer();
					} catch (IOException e) {
					}
				}
				if (pageContext != null)
					pageContext.handlePageException(t);
			}
		} finally {
			_jspxFactory.releasePageContext(pageContext);
		}
	}

	/**
	 * Includes the smart crop render condition by resource type. It returns true when the include
	 * asks to skip the page, so _jspService stops.
	 */
	private boolean includeRenderCondition(PageContext _jspx_page_context) throws java.lang.Throwable {
		JspWriter out = _jspx_page_context.getOut();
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
	 * Includes the asset viewer script inside the card body and reports SKIP_PAGE the same way,
	 * handing the handler back to its pool on both paths.
	 */
	private boolean includeAssetViewer(PageContext _jspx_page_context) throws java.lang.Throwable {
		JspWriter out = _jspx_page_context.getOut();
		IncludeTag _jspx_th_cq_include_0 = (IncludeTag) _jspx_tagPool_cq_include_script_nobody.get(IncludeTag.class);
		_jspx_th_cq_include_0.setPageContext(_jspx_page_context);
		_jspx_th_cq_include_0.setParent(null);
		_jspx_th_cq_include_0.setScript("/libs/dam/gui/coral/components/admin/contentrenderer/card/asset/assetViewer.jsp");
		int _jspx_eval_cq_include_0 = _jspx_th_cq_include_0.doStartTag();
		if (_jspx_th_cq_include_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
			_jspx_tagPool_cq_include_script_nobody.reuse(_jspx_th_cq_include_0);
			return true;
		}
		_jspx_tagPool_cq_include_script_nobody.reuse(_jspx_th_cq_include_0);
		return false;
	}
}
