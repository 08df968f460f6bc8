/*
 * Renders the quick-actions menu for one asset card as an HTML fragment. _jspService runs the
 * defineObjects tag to publish the request objects, then reads two dozen flags and values that
 * earlier page code stored as request attributes. It derives whether checkout allows changes and a
 * URL-escaped asset path, then writes one menu item per permitted action, with labels localized
 * through I18n and output encoded through XSSAPI. The private helpers form their own call chains:
 * getPublicationStatus falls back to getOtherPublicationStatus and the pending, scheduled-workflow
 * and formatting helpers, while getViewSettings combines user preferences with context-aware
 * configuration.
 */
package libs.dam.gui.coral.components.admin.contentrenderer.card.asset;

import com.adobe.granite.security.user.UserProperties;
import com.adobe.granite.security.user.UserPropertiesManager;
import com.adobe.granite.security.user.util.AuthorizableUtil;
import com.adobe.granite.ui.components.ComponentHelper;
import com.adobe.granite.xss.XSSAPI;
import com.day.cq.commons.LanguageUtil;
import com.day.cq.dam.api.Asset;
import com.day.cq.dam.api.Rendition;
import com.day.cq.dam.api.thumbnail.DefaultThumbnailService;
import com.day.cq.dam.commons.util.DamUtil;
import com.day.cq.dam.commons.util.DynamicMediaServicesConfigUtil;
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
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.el.ExpressionFactory;
import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.lock.Lock;
import javax.jcr.lock.LockManager;
import javax.jcr.security.AccessControlManager;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.SkipPageException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.jackrabbit.api.security.user.Authorizable;
import org.apache.jackrabbit.api.security.user.User;
import org.apache.jackrabbit.util.Text;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

  /**
   * A JSP servlet whose service method writes the menu; every helper below reads its inputs from
   * arguments or the request, so the servlet instance holds no per-request state beyond the tag
   * pool and factories set in _jspInit.
   */
  public final class quickActions__002e__jsp extends HttpJspBase
                    implements JspSourceDependent {

    /**
     * Looks up the translated value of an i18n variable and HTML-encodes it for element content,
     * so the translated text cannot inject markup into the card.
     */
    protected final String outVar(XSSAPI xssAPI, I18n i18n, String key) {
        return xssAPI.encodeForHTML(i18n.getVar(key));
    }
  
    /**
     * Same lookup as outVar, but encoded for an HTML attribute value, where quotes must also be
     * escaped.
     */
    protected final String outAttrVar(XSSAPI xssAPI, I18n i18n, String key) {
        return xssAPI.encodeForHTMLAttr(i18n.getVar(key));
    }

  /** Attributes **/
	
	final String VIEW_SETTINGS_PN_INSIGHT = "insight";
	
	/**
	 * Keys of the JSON object built by getViewSettings; the name, cardWidth, insight, dateFormat
	 * and properties entries are filled from configuration or from fixed defaults.
	 */
	final String VIEW_SETTINGS_PN_NAME = "name";
	
	final String VIEW_SETTINGS_PN_CARD_WIDTH = "cardWidth";
	
	final String VIEW_SETTINGS_PN_PROPS = "properties";
	
	final String VIEW_SETTINGS_PN_DATE_FORMAT = "dateFormat";
	
	/**
	 * Card property identifiers; getViewSettings puts all ten of these VIEW_PN values into the
	 * default properties array when no view configuration exists.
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
	 * View name used when the user has no stored preference or when the showInsight request
	 * attribute is present; it also names the configuration looked up under
	 * VIEW_SETTINGS_CONFIG_PATH.
	 */
	final String DEFAULT_VIEW_SETTING_NAME = "large";
	
	/**
	 * Property read from the user's preferences resource to choose the view configuration; its
	 * value becomes the last segment of the configuration path.
	 */
	final String VIEW_SETTINGS_PREFERENCE_NAME = "dam.viewsettings";
	
  final String COLUMN_WIDTH_PREFERENCE_NAME = "dam.viewsettings.columnWidth" ;
  
  /**
   * Bucket and relative path handed to ConfigurationResourceResolver; with view name large the
   * resolved configuration path is dam/assetview/large inside the settings bucket.
   */
  final String VIEW_SETTINGS_CONFIG_BUCKET = "settings";
	
	final String VIEW_SETTINGS_CONFIG_PATH = "dam/assetview";
	
	/**
	 * Keys of the maps returned by getVideoRenditions and getAudioRenditions; each key is present
	 * only when a matching rendition was found.
	 */
	final String RENDITION_TYPE_OGG = "rendition.ogg";
	
	final String RENDITION_TYPE_MP4 = "rendition.mp4";
	
	final String RENDITION_TYPE_MPEG = "rendition.mpeg";
	
	final String RENDITION_TYPE_WAV = "rendition.wav";
	
	final String RENDITION_TYPE_M4V = "rendition.m4v";
	
	/**
	 * The three proxy keys are always written together, so a caller that finds the proxy URL can
	 * also rely on the thumbnail and MIME type entries.
	 */
	final String RENDITION_TYPE_PROXY = "rendition.proxy";
	
	final String RENDITION_TYPE_PROXY_THUMB = "rendition.proxy.thumbnail";
	
	final String RENDITION_TYPE_PROXY_MIMETYPE = "rendition.proxy.mimetype";
	
	/**
	 * Request attribute whose mere presence, whatever its value, forces the default view setting
	 * in getViewSettings.
	 */
	final String SHOW_INSIGHT = "showInsight";

  /**
   * 5 MB, that is 5 * 1024 * 1024 = 5,242,880 bytes. getThumbnailUrl serves the original only when
   * dam:size is strictly below this, so an asset of exactly 5,242,880 bytes gets the default
   * thumbnail.
   */
  final long MAX_PREVIEW_SIZE = 5 * 1024 * 1024;
  
  /**
   * Portal replication marker and its timestamp on jcr:content; getPublicationStatus trusts them
   * only when the timestamp is not older than cq:lastReplicated.
   */
  final String REPLICATION_ACTION_STATUS_PROP = "dam:portalReplicationAction";
	
  final String REPLICATION_LAST_PUBLISHED = "dam:portalReplicationDate";
  
  
  
  /** Helpers **/
  
  private List<String> getActionRels(Resource rsrc, Asset asset, AccessControlManager aclManager) {
  	
    // Returns a new, empty list on each call whatever the arguments.
    List<String> ret = new ArrayList<String> ();
    
    return ret;
  }
  
    
  /**
	 * Returns the URL for the Thumbnail
	 *
	 * @param asset asset
	 * @param maxDimension the desired max dimension in pixels
	 * @param allowOriginal whether should original be used if no rendition is found
	 * @param useOriginalForGif whether to use original for gifs...
	 * @param sling sling script helper
	 * @return the thumbnail url with any escaping necessary
	 */
	private String getThumbnailUrl(Asset asset, int maxDimension, boolean allowOriginal, boolean useOriginalForGif, SlingScriptHelper sling) {
		// The thumbnail service is looked up on each call; it supplies the fallback image path for
		// a MIME type whenever no usable rendition exists.
		final DefaultThumbnailService thumbnailService = sling.getService(DefaultThumbnailService.class);
		// A null asset short-circuits to the generic default thumbnail, because the code below
		// reads the asset's MIME type and renditions.
		if (thumbnailService != null && asset == null) {
			return thumbnailService.getDefaultThumbnail(null);
		}
		
		final Rendition rendition;
		String path;
		String mimetype = asset.getMimeType();
		// Picks the rendition that best fits maxDimension; the branches below then decide whether
		// that rendition, the original or a default image is served.
		rendition = UIHelper.getBestfitRendition(asset, maxDimension);
		
		if (rendition != null) {
			// For GIFs with useOriginalForGif set, the original is served even when a smaller
			// rendition fits better.
			if ("image/gif".equals(mimetype) && useOriginalForGif) {
				path = asset.getRendition("original").getPath();
			} else if ("original".equals(rendition.getName()) && !allowOriginal) {
				path = thumbnailService.getDefaultThumbnail(mimetype);
			} else {
				// Builds the rendition path from the asset path: asset /content/dam/a.jpg with
				// rendition thumb.png gives /content/dam/a.jpg/jcr:content/renditions/thumb.png.
				path = new StringBuilder(String.valueOf(asset.getPath()))
				.append("/jcr:content/")
				.append("renditions")
				.append("/")
				.append(rendition.getName()).toString();
			}
		} else {
			// No fitting rendition was found, so the original becomes a candidate, but only if the
			// browser can render it and it is small enough.
			Rendition origRend = asset.getRendition("original");
			// dam:size is read as text and parsed below, so it must hold a decimal byte count; a
			// missing value falls through to the default thumbnail.
			String assetSize = asset.getMetadata("dam:size") != null ? asset.getMetadata("dam:size").toString() : null;
			// All three conditions must hold: an original exists, its MIME type renders on the
			// web, and its known size is under MAX_PREVIEW_SIZE. For example a 2 MB PNG original
			// is served directly, while a 20 MB one gets the default thumbnail.
			if (origRend != null && UIHelper.canRenderOnWeb(origRend.getMimeType())
					&& assetSize != null && Long.parseLong(assetSize) < MAX_PREVIEW_SIZE) {
				path = origRend.getPath();
			} else {
				path = thumbnailService.getDefaultThumbnail(mimetype);
			}
		}
		
		// Escapes characters that are not valid in a URL path while keeping the slashes, so a name
		// such as my file.jpg comes out as my%20file.jpg.
		path = Text.escapePath(path);
		return path;
	}
  
  /**
   * Convenience form without a node: passing null skips the media-set lookup, so both media flags
   * stay false, and smart crop is never offered.
   */
  private List<String> getActionRels(boolean isPermittedToPublish, boolean isPublished, boolean isPermittedToModify, 
  		boolean isPermittedToShare, boolean isPermittedToCreate, boolean isFolder, 
  		boolean checkedOut, boolean locked, boolean isFragment, boolean isMergedPrint) {
  	return getActionRels(null, isPermittedToPublish, isPublished, isPermittedToModify, isPermittedToShare, isPermittedToCreate,
  			isFolder, checkedOut, locked, isFragment, isMergedPrint, false);  
  }
  
  /**
   * Builds the list of action relation names for a card from permission and state flags. Example:
   * published, locked, not a fragment, modify allowed gives removefromcollection, both unpublish
   * rels, mpunshare and delete, because the lock hides copy, publish, move and share.
   */
  private List<String> getActionRels(Node asset, boolean isPermittedToPublish, boolean isPublished, 
  		boolean isPermittedToModify, boolean isPermittedToShare, boolean isPermittedToCreate, boolean isFolder,
  		boolean checkedOut, boolean locked, boolean isFragment, boolean isMergedPrint, boolean showSmartCrop) {
  	
    List<String> ret = new ArrayList<String> ();
    
    // Check Scene 7 properties
    boolean isScene7Asset = false;
    // Derived from the node's properties: any media asset with a scene7ID, and separately whether
    // its type marks it as a set.
    boolean isScene7Set = false;
    // Any repository error here is ignored and leaves both flags false, so the action list still
    // builds from the boolean arguments alone.
    try {
    	// The scene7ID metadata property marks the asset as a remote media asset; the type
    	// property is optional and defaults to an empty string.
    	if (asset != null && asset.hasProperty("jcr:content/metadata/dam:scene7ID")) {
    		// Asset is Dynamic Media type
 
    		final String s7AssetType;
    		if (asset.hasProperty("jcr:content/dam:s7damType")) {
    			s7AssetType = asset.getProperty("jcr:content/dam:s7damType").getString();
    		} else {
    			s7AssetType = "";
    		}
    		isScene7Asset = true;
    		
    		// A type ending in Set, such as ImageSet, marks a set; sets never get the mpshare or
    		// mpunshare actions.
    		if (s7AssetType.endsWith("Set")) {
    			// Asset is a Dynamic Media Set
    			isScene7Set = true;
    		}
    	}
    } catch (Exception e) { }
		
    // Remove-from-collection is offered in every case and is always the first entry.
    ret.add("cq-damadmin-admin-actions-removefromcollection");
    
    // Copy, publish, move, share and create are offered only when the item is neither checked out
    // nor locked; content fragments bypass that restriction.
    if(isFragment || (!checkedOut && !locked)){

      ret.add("cq-siteadmin-admin-actions-copy-activator");
      
      // The site publish action appears for users allowed to publish and also for any item already
      // published.
      if (isPermittedToPublish || isPublished) {
  			ret.add("cq-siteadmin-admin-actions-publish-activator");
  		}
      if (isPublished) {
        ret.add("cq-damadmin-admin-actions-publish-activator");
        // Marketplace share is withheld for media sets and for merged print assets, even when
        // published.
        if (!isScene7Set && !isMergedPrint) {
        ret.add("cq-damadmin-admin-actions-mpshare-activator");
        }
   	  	if (isScene7Asset) {
        ret.add("cq-damadmin-admin-actions-dmpublish-activator");
   	  	}
      }
      // Move needs modify permission; the delete action further down uses the same flag but
      // ignores checkout and lock state.
      if (isPermittedToModify) {
        ret.add("cq-damadmin-admin-actions-move-activator");
      }
      if (isPermittedToShare) {
        ret.add("cq-damadmin-admin-actions-adhocassetshare-activator");
        ret.add("cq-damadmin-admin-actions-publicLinkShare-activator");
        ret.add("cq-damadmin-admin-actions-share-activator");
      }
      // Create is only meaningful on folders and also requires create permission.
      if (isPermittedToCreate && isFolder) {
        ret.add("cq-damadmin-admin-actions-create-activator");
      }
    }
    
    // Unpublish actions are added for every published item, independently of the lock and checkout
    // checks above.
    if (isPublished) {
      ret.add("cq-damadmin-admin-actions-unpublish-activator");
      ret.add("cq-siteadmin-admin-actions-unpublish-activator");
      if(!isScene7Set && !isMergedPrint) {
      ret.add("cq-damadmin-admin-actions-mpunshare-activator");
      }
      if (isScene7Asset) {
      	ret.add("cq-damadmin-admin-actions-dmpublish-activator");
      }
    }
    
    if (isPermittedToModify) {
      ret.add("cq-damadmin-admin-actions-delete-activator");
    }
    
    // Smart crop appears only when the caller asks for it; the shorter overload always passes
    // false.
    if (showSmartCrop) {
      ret.add("cq-damadmin-admin-actions-smartcrop-activator");
    }
    
    return ret;
  }
  
  /**
   * Returns the display name of the language root that contains a path, followed by its code in
   * parentheses, or an empty string when there is none.
   */
  private String getDisplayLanguage (String text, Boolean onlyLanguage) {
    String lang = null;
    String ret = null;
    
    /**
	 * Don't show the language if 
	 * 1- It is an invalid language.
	 * 2- The file is at root of lang folder and onlyLanguage is true. 
	 */
    String root = LanguageUtil.getLanguageRoot(text);
    // The language is shown when a root exists and either onlyLanguage is false or the path lies
    // below the root rather than being the root itself; onlyLanguage is unboxed here, so it must
    // not be null.
    if ((root != null) && (!onlyLanguage || !root.equals(text))) {
        // The language code is the last segment of the root path; root /content/dam/en yields en.
        lang = root.substring(root.lastIndexOf("/") + 1);
    }
    ret = "";
    if (lang != null) {
      // The name comes from Locale.getDisplayLanguage in the JVM default locale, so under an
      // English default en gives English (en); an unknown locale leaves only the parenthesized
      // code with a leading space.
      Locale loc = LanguageUtil.getLocale(lang);
      if (loc != null) {
        ret = loc.getDisplayLanguage();
      }
      ret += " (" + lang + ")";
    }
    return ret;
  }
  
  /**
   * True only when the metadata merged-type equals template; a missing property or a repository
   * error yields false, and errors are written to the servlet log.
   */
  private boolean isMergedPrintTemplate(Node asset) {
  	try {
			if (asset.hasProperty("jcr:content/metadata/dam:merged-type") && 
					asset.getProperty("jcr:content/metadata/dam:merged-type").getString().equals("template")){
				return true;
			}
		} catch (Exception exp) {
			log("Exception occurred while checking whether the asset is Merged print Template "
					+ exp.getMessage());
		}
  	return false;
  	
  }
  
  /**
   * A merged print asset is recognized by the catalog-pages node under jcr:content/related; errors
   * are logged and count as false.
   */
  private boolean isMergedPrintAsset(Node asset) {
    try {
      return asset.hasNode("jcr:content/related/catalog-pages");
    } catch (Exception exp) {
      log("Exception occurred while checking whether the asset is Merged print asset " + exp.getMessage());
    }
    return false;
    
  }
  
  /**
   * Checks for an exported XML rendition named after the asset without its extension: an asset
   * named brochure.indd needs jcr:content/renditions/brochure.xml.
   */
  private boolean hasIndesignTags(Node asset) {
		try {
			return asset
					.hasNode("jcr:content/renditions/" + getResourceName(asset) + ".xml");
		} catch (Exception exp) {
			log("Exception occurred while checking whether the asset has indesign tag's xml exported "
							+ exp.getMessage());
		}
		return false;
	}
  
  /**
   * Strips the last extension only; a.b.c becomes a.b, and since pos must be above zero a name
   * starting with a dot, such as .hidden, stays unchanged.
   */
  private static String getResourceName(Node node) throws RepositoryException {
      String name = node.getName();
      int pos = name.lastIndexOf('.');
      if (pos > 0) {
          name = name.substring(0, pos);
      }
      return name;
  }
  
  /**
   * Returns null only when the rendition has no property map; a missing property yields an empty
   * string, which callers treat as no proxy.
   */
  private String getProxyRenditionProperty(Rendition proxyRendition, String proxyRelatedProperty){
  	ValueMap properties = null;
   	String proxyRelatedProp= null;
  	properties = proxyRendition.getProperties();
  	if(properties != null) {
  	proxyRelatedProp = properties.get(proxyRelatedProperty,"");
  	}
  	return proxyRelatedProp;
  }
  
/**********************************************************************
  *
  *
  * Gets the various renditions supported in the video
  *
  ********************************************************************/  
  private Map<String, String> getVideoRenditions(Asset asset, SlingScriptHelper sling) {
  	// Scans every rendition once and remembers the last path seen for each video type, so when two
  	// renditions share a type the later one in iteration order wins.
  	Iterator<Rendition> renditions;
  	renditions = asset.listRenditions();
  	
  	String ogg = null;
  	String mp4 = null;
  	String m4v = null;
  	String proxy=null;
  	String proxyThumb=null;
  	String proxyMimeType=null;
  	String proxyPath = null;
  	String baseUrl = null;
  	boolean isImagePresetsEnabled = false;

  	Map<String, String> mapRenditions = new HashMap<String, String>();
	// The script helper's request is cast to the Sling type because the proxy branch needs its
	// resource resolver for the service configuration.
	final SlingHttpServletRequest request = (SlingHttpServletRequest) sling.getRequest();
	
	// allowOriginal defaults to true when the request attribute is absent; when set, it must be a
	// Boolean because it is cast directly.
	final boolean allowOriginal = (request.getAttribute("allowOriginal") != null)? ((Boolean)request.getAttribute("allowOriginal")).booleanValue(): true;
    final Features featuresService = sling.getService(Features.class);
    // Proxy lookups are enabled only when the feature flag is both registered and enabled;
    // checking for null first avoids querying an unknown feature.
    if (featuresService.getFeature("com.adobe.dam.asset.dynamicmedia.feature.flag") != null && featuresService.isEnabled("com.adobe.dam.asset.dynamicmedia.feature.flag")) {
    	isImagePresetsEnabled = true;
    }
  	while (renditions.hasNext()) {
   		Rendition r = (Rendition)renditions.next();
   		String mimeType = r.getMimeType();
   		// With originals disallowed, the original rendition is skipped entirely and cannot supply
   		// a proxy or a MIME match.
   		if (!allowOriginal && "original".equals(r.getName())) {
   			continue;
   		} else {
     		// Reset for each rendition so a proxy URL from an earlier rendition cannot leak into
     		// the decision for this one.
     		proxyPath =null;
     		if (isImagePresetsEnabled) {
     			proxyPath = getProxyRenditionProperty(r,"dam:proxyUrl");
     		}
     		// A proxy URL is composed as the service base URL, then private/, then the
     		// registration id, then the stored proxy path, for example
     		// <base>private/<id>/video.mp4 for proxy path /video.mp4.
     		if (StringUtils.isNotEmpty(proxyPath)) {
     			baseUrl = DynamicMediaServicesConfigUtil
     			.getServiceUrl(request.getResourceResolver());
     			proxy = new StringBuilder(String.valueOf(baseUrl)).append("private/")
     			.append(DynamicMediaServicesConfigUtil
     					.getRegistrationId(request.getResourceResolver()))
     					.append(proxyPath).toString();
     			proxyMimeType=r.getMimeType();
     			// The proxy thumbnail is an image-server path formed by prefixing /is/image to the
     			// asset path.
     			proxyThumb=new StringBuilder("/is/image").append(asset.getPath()).toString();
     		}
     		else if (mimeType != null) {
     			if (mimeType.equals("video/ogg")) {
     				ogg = r.getPath();
     			}
     			if (mimeType.equals("video/mp4")) {
     				mp4 = r.getPath();
     			}
     			// M4V is matched by suffix rather than by exact type, so any MIME type ending in
     			// m4v qualifies.
     			if (r.getMimeType().endsWith("m4v")) {
     				m4v = r.getPath();
     			}
     		}
     	}
 	}
  	// Only the types actually found become map entries, so an empty map means no usable video
  	// rendition.
  	if (ogg != null) mapRenditions.put(RENDITION_TYPE_OGG, ogg);
  	if (mp4 != null) mapRenditions.put(RENDITION_TYPE_MP4, mp4);
  	if (m4v != null) mapRenditions.put(RENDITION_TYPE_M4V, m4v);
  	if (proxy != null) {
  		mapRenditions.put(RENDITION_TYPE_PROXY, proxy);
  		mapRenditions.put(RENDITION_TYPE_PROXY_THUMB, proxyThumb);
  		mapRenditions.put(RENDITION_TYPE_PROXY_MIMETYPE, proxyMimeType);
  	}
  	
  	return mapRenditions;
  }
  
/**********************************************************************
  *
  *
  * Validator for video MIME Types
  *
  ********************************************************************/  
  private boolean isSupportedVideo(Asset asset, SlingScriptHelper sling) {
	  // A null asset, or one without a MIME type, is never a supported video.
	  if (asset != null) {
		  final boolean allowOriginal = (sling.getRequest().getAttribute("allowOriginal") != null)? ((Boolean)sling.getRequest().getAttribute("allowOriginal")).booleanValue(): true;
		  String mimeType = asset.getMimeType();
		  if(mimeType == null) return false;
      
      // Flash content is treated as video alongside any MIME type containing video.
      if (mimeType.contains("video") || mimeType.equals("application/x-shockwave-flash")) {
        Map<String, String> renditions = getVideoRenditions(asset, sling);
        
        // Supported when any rendition was found, or, with originals allowed, when the asset's own
        // type is a directly playable one. For example video/webm with no renditions and the
        // default allowOriginal is supported, while video/x-msvideo with no renditions is not.
        return (!renditions.isEmpty() || (allowOriginal && 
          (mimeType.equals("video/mp4") || mimeType.equals("video/ogg") ||
      	mimeType.equals("video/quicktime") || mimeType.equals("video/webm") || mimeType.equals("video/x-ms-wmv") ||
      	mimeType.equals("application/x-shockwave-flash"))));
      }
    }
    return false;
  }
  
/**********************************************************************
  *
  *
  * Gets the various renditions supported in the audio
  *
  ********************************************************************/  
  private Map<String, String> getAudioRenditions(Asset asset, SlingScriptHelper sling) {
  	// Same scan as the video version without the proxy handling; again the last rendition of each
  	// audio type wins.
  	Iterator<Rendition> renditions;
  	renditions = asset.listRenditions();
  	
  	String ogg = null;
  	String mpeg = null;
  	String wav = null;
  	
    Map<String, String> mapRenditions = new HashMap<String, String>();
	final SlingHttpServletRequest request = (SlingHttpServletRequest) sling.getRequest();
	// Same Boolean request attribute as in the video case, defaulting to true.
	final boolean allowOriginal = (request.getAttribute("allowOriginal") != null)? ((Boolean)request.getAttribute("allowOriginal")).booleanValue(): true;
  	while (renditions.hasNext()) {
   		Rendition r = (Rendition)renditions.next();
   		if (!allowOriginal && "original".equals(r.getName())) {
   			continue;
   		} else {
     		if (r.getMimeType().equals("audio/ogg")) {
     			ogg = r.getPath();
     		}
     		if (r.getMimeType().equals("audio/mpeg")) {
     			mpeg = r.getPath();
     		}
     		// WAV accepts both the audio/x-wav and audio/wav spellings and stores either under the
     		// same key.
     		if (r.getMimeType().equals("audio/x-wav") || r.getMimeType().equals("audio/wav")) {
     			wav = r.getPath();
     		}
   		}
 	}
  	// Only found types are stored, so an empty map means no recognized audio rendition.
  	if (ogg != null) mapRenditions.put(RENDITION_TYPE_OGG, ogg);
  	if (mpeg != null) mapRenditions.put(RENDITION_TYPE_MPEG, mpeg);
  	if (wav != null) mapRenditions.put(RENDITION_TYPE_WAV, wav);
  	
  	return mapRenditions;
  }
  
/**********************************************************************
  *
  *
  * Validator for Audio MIME Types
  *
  ********************************************************************/  
  private boolean isSupportedAudio(Asset asset, SlingScriptHelper sling) {
	  // A null asset, or one without a MIME type, is never a supported audio file.
	  if (asset != null) {
		  final boolean allowOriginal = (sling.getRequest().getAttribute("allowOriginal") != null)? ((Boolean)sling.getRequest().getAttribute("allowOriginal")).booleanValue(): true;
		  String mimeType = asset.getMimeType();
		  if(mimeType == null) return false;
      
      if (mimeType.contains("audio")) {
        Map<String, String> renditions = getAudioRenditions(asset, sling);
        
        // Supported when a rendition map entry exists, or, with originals allowed, when the asset
        // type is MPEG, Ogg or x-wav audio.
        return (!renditions.isEmpty() || (allowOriginal && 
          (mimeType.equals("audio/mpeg") || mimeType.equals("audio/ogg") || mimeType.equals("audio/x-wav"))));
      }
    }
    return false;
  }
  
/**********************************************************************
  *
  *
  * Verifies whether the original rendition can be loaded in case no other
  * rendition is found.
  *
  ********************************************************************/  
  private boolean isOriginalAllowed(HttpServletRequest request) {
  	// Absence of the attribute means originals are allowed; when present it must be a Boolean.
  	return (request.getAttribute("allowOriginal") != null)? ((Boolean)request.getAttribute("allowOriginal")).booleanValue(): true;
  }
  
  /**
   * Returns the title of the Asset
   *
   * @param rsrc
   *            	the asset resource
   * @param title
   *            	not used
   * @return the title of the asset resource
   */
  private String getResourceTitle(Resource rsrc, String title) {
  	// The title comes entirely from DamUtil for the resource.
  	return DamUtil.getTitle(rsrc);
  }

  
  /**
   * Builds the localized pending text. A position of zero or less means nothing is pending and
   * gives an empty string; position 3 with action Activate gives Publication Pending. #3 in the
   * queue., and any other action text produces the un-publication wording.
   */
  private String getStatus(int queuePosition, String action, I18n i18n){
    	String status = "";
    	if (queuePosition > 0) {
    		if ("Activate".equals(action)) {
    			// Pending
    			status = i18n.get("Publication Pending. #{0} in the queue.", "0 is the position in the queue", queuePosition);
    		} else {
    			// Un-publish pending
    			status = i18n.get("Un-publication Pending. #{0} in the queue.", "0 is the position in the queue", queuePosition);
    		}
    		
    	}
    	return status;
  }
  
  /**
   * Get the status of replication if it is pending.
   *
   * @param replicationStatus
   *            the status of replication
   * @param i18n
   *            the translator of the request
   * @return the description of the pending status
   */
  private String getPublicationPendingStatus(ReplicationStatus replicationStatus, I18n i18n) {
    	// A resource that cannot be adapted to a replication status has no pending text.
    	if (replicationStatus == null) {
    		return "";
    	}
    	String action = "";
    	// Starts at -1 so an empty pending list ends at 0 after the increment below, which
    	// getStatus turns into an empty string.
    	int queuePosition = -1;
    	List<ReplicationQueue.Entry> pending = replicationStatus.getPending();
    	// Keeps the entry with the highest queue position and its action; entries at positions 0
    	// and 2 select the one at 2.
    	for (ReplicationQueue.Entry currentEntry : pending) {
    		if (currentEntry.getQueuePosition() > queuePosition) {
    			queuePosition = currentEntry.getQueuePosition();
    			action = currentEntry.getAction().getType().getName();
    		}
    	}
    	// Shifts to a one-based number for display: position 2 is shown as #3 and position 0 as
    	// #1.
    	queuePosition++;
    	return getStatus(queuePosition, action, i18n);
  }
  
  /**
   * Variant that uses a precomputed request attribute instead of querying replication; the map is
   * keyed by resource path and holds the action name and queue position.
   */
  private String getPublicationPendingStatus(HttpServletRequest request, Resource resource, I18n i18n) {
    	String action = "";
    	int queuePosition = -1;

	String path = resource.getPath();
	Map<String, Pair<String, Integer>> entryMap = (Map<String, Pair<String, Integer>>)request.getAttribute("buildEntryMap");
	// A path missing from the map, or no map at all, keeps position -1, which becomes 0 and
	// therefore an empty status.
	if ((entryMap != null) && entryMap.containsKey(path)) {
		Pair<String, Integer> entry = entryMap.get(path);
		action = entry.getKey();
		queuePosition = entry.getValue().intValue();
	}

	queuePosition++;
    	return getStatus(queuePosition, action, i18n);
  }
  
  /**
   * Describes scheduled on and off times on separate lines; null properties, or neither time set,
   * give an empty string.
   */
  private String getOnOffTimeStatus(ValueMap props, I18n i18n, Locale locale) {
    	if (props == null) {
    		return "";
    	}

	Calendar onTime = props.get("onTime", Calendar.class);
	Calendar offTime = props.get("offTime", Calendar.class);
	String status = "";

	if(onTime != null) {
		status += i18n.get("On Time");
		status += ": ";
		status += formatTime(locale, onTime.getTimeInMillis());
	}

	if(offTime != null) {
		// The newline is added only when an on time was already written, so an off time alone
		// starts without a leading line break.
		status += (status.length() > 0) ? "\n" : "";
		status += i18n.get("Off Time");
		status += ": ";
		status += formatTime(locale, offTime.getTimeInMillis());
	}

	return status;
  }

  /**
   * Formats in the MEDIUM localized style for the given locale using the server's default time
   * zone; ts is unboxed, so callers must not pass null.
   */
  private String formatTime(Locale l, Long ts) {
     DateTimeFormatter formatter = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM).withLocale(l);
     ZonedDateTime zonedDateTime = ZonedDateTime.ofInstant(new Date(ts).toInstant(), ZoneId.systemDefault());
     return formatter.format(zonedDateTime);
  }
  
  /**
     * Represents the different publication status
     *
     */
	private static class PublicationStatus {
		/**
		 * Mutable result filled by the publication-status helpers; action holds PUBLISH, UNPUBLISH
		 * or stays null when nothing is known.
		 */
		private String action;
		private boolean isPending;
		private boolean isLater;
		private Date lastReplicationDate;

		/**
		 * Human-readable texts for the pending and scheduled cases; only the one matching the set
		 * flag is returned by getDetailedStatus.
		 */
		private String pendingStatus;
		private String laterStatus;

                String getAction() {
			return action;
		}

                void setAction(String action) {
			this.action = action;
		}

                boolean isPending() {
			return isPending;
		}

                void setPending(boolean isPending) {
			this.isPending = isPending;
		}

                boolean isLater() {
			return isLater;
		}

                void setLater(boolean isLater) {
			this.isLater = isLater;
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
		 * Maps the action to an icon name case-insensitively: PUBLISH to globe, UNPUBLISH to
		 * globeStrike, any other text to null.
		 */
		public String getIcon() {
			String ret = null;
			if (action.equalsIgnoreCase("PUBLISH")) {
				ret = "globe";
			} else if (action.equalsIgnoreCase("UNPUBLISH")) {
				ret = "globeStrike";
			}
			return ret;
		}

		/**
		 * The pending check runs after the later check, so when both flags are set the brief
		 * status is Pending.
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
		 * Same precedence as getBriefStatus: pending text overrides scheduled text when both flags
		 * are set.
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
   * Returns the action name of the pending replication entry, or an empty string when none is
   * found.
   */
  private String getPendingAction(HttpServletRequest request, Resource resource) {
  	String action = "";
  	Map<String, Pair<String, Integer>> buildList = (Map<String, Pair<String, Integer>>) request.getAttribute("buildEntryMap");
  	// When the precomputed map exists it is the only source; a path missing from it yields an
  	// empty action without falling back to replication status.
  	if (buildList != null) {
  		Pair<String, Integer> pair = buildList.get(resource.getPath());
  		if (pair != null) {
  			action = pair.getKey();
  		}
  	} else {
  		ReplicationStatus rs = resource.adaptTo(ReplicationStatus.class);
  		if (rs != null) {
  			int queuePos = -1;
  			// Without the map, the entry with the highest queue position supplies the action,
  			// matching the choice made in getPublicationPendingStatus.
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
                 * Derives status from the replication queue first, then scheduled workflows, then
                 * the last replication properties, stopping at the first source that reports
                 * something.
                 */
                private PublicationStatus getOtherPublicationStatus(HttpServletRequest request, Resource _resource, I18n i18n) {
    	PublicationStatus status = new PublicationStatus();
    	String publicationStatus;
        // The precomputed map, when present on the request, is used in place of adapting the
        // resource to a replication status.
        if (request.getAttribute("buildEntryMap")!= null) {
     		publicationStatus = getPublicationPendingStatus(request, _resource, i18n);
     	} else {
     	    ReplicationStatus replicationStatus = _resource.adaptTo(ReplicationStatus.class);
     	    publicationStatus = getPublicationPendingStatus(replicationStatus, i18n);
     	}
			
    	// Any non-empty pending text means a queued replication, so the scheduled and
    	// last-replicated checks are skipped.
    	if (publicationStatus.length() > 0) {
    		status.setPending(true);
			status.setPendingStatus(publicationStatus);
			// The action comes from the pending queue entry: Activate means PUBLISH, any other UNPUBLISH.
			if ("Activate".equals(getPendingAction(request, _resource))) {
				status.setAction("PUBLISH");
			} else {
				status.setAction("UNPUBLISH");
			}
    	} else {
    		// Scheduled publish or unpublish workflows are considered only when nothing is queued.
    		WorkflowStatus workflowStatus = _resource.adaptTo(WorkflowStatus.class);
    		List<Workflow> workflows = getScheduledWorkflows(workflowStatus);
    		if(!workflows.isEmpty()) {
    			status.setLater(true);
    			status.setLaterStatus(getScheduledStatus(workflows, i18n,_resource, request));
    			// Workflows are sorted by start time ascending, so the last element is the most
    			// recently started one, and its model decides the action.
    			Workflow workflow = workflows.get(workflows.size()-1);
    			if(isScheduledActivationWorkflow(workflow)) {
    				status.setAction("PUBLISH");
    			} else {
    				status.setAction("UNPUBLISH");
    			}
    		}
    	}
    	
    	// With nothing pending or scheduled, the last replication date and action are read from
    	// jcr:content; actions other than Activate and Deactivate leave the action unset.
    	if(!status.isPending() && !status.isLater()) {
    		Resource child = _resource.getChild("jcr:content");
			if(child != null) {
				ValueMap props = child.getValueMap();
				
				Calendar cal = props.get("cq:lastReplicated", Calendar.class);
				if(cal != null) {
				    status.setLastReplicationDate(cal.getTime());
				}
				
				String action = props.get("cq:lastReplicationAction", String.class);
	
				if("Deactivate".equals(action)) {
					status.setAction("UNPUBLISH");
				} else if ("Activate".equals(action)) {
					status.setAction("PUBLISH");
				}
			}
    	}
    	
    	return status;
  }
  
                /**
                 * Prefers the portal replication marker on jcr:content when it is at least as
                 * recent as cq:lastReplicated, otherwise falls back to getOtherPublicationStatus.
                 */
                private PublicationStatus getPublicationStatus(HttpServletRequest request, Resource _resource, I18n i18n) {
    	PublicationStatus status = new PublicationStatus();
    	
    	Resource child = _resource.getChild("jcr:content");
        if(child != null) {
	    	ValueMap props = child.adaptTo(ValueMap.class);

	    	// The marker is used when there is no portal date, or when cq:lastReplicated exists
	    	// and the portal date is not earlier. Portal date 10:00 with last replication 09:00
	    	// uses the marker; last replication 11:00 falls back. A portal date with no
	    	// cq:lastReplicated also falls back.
	    	if(props.containsKey(REPLICATION_ACTION_STATUS_PROP) && 
	    			(!props.containsKey(REPLICATION_LAST_PUBLISHED) || (props.get("cq:lastReplicated", Calendar.class) != null && props.get(REPLICATION_LAST_PUBLISHED, Calendar.class).compareTo(props.get("cq:lastReplicated", Calendar.class)) >= 0))) {
	        	String portalRepStatusMarker = props.get(REPLICATION_ACTION_STATUS_PROP, String.class);
	        	Calendar portalRepStatusTxn = props.get(REPLICATION_LAST_PUBLISHED, Calendar.class);
	        	// Queued markers set pending with a fixed text and no queue position.
	        	if ("ActivateQueued".equals(portalRepStatusMarker)) {
	        		status.setPending(true);
	        		status.setPendingStatus(i18n.get("Publication Pending."));
	        		status.setAction("PUBLISH");
	        	} 
	        	if ("DeactivateQueued".equals(portalRepStatusMarker)) {
	        		status.setPending(true);
	        		status.setPendingStatus(i18n.get("Un-publication Pending."));
	        		status.setAction("UNPUBLISH");
	        	}
	        	// Completed markers set the action and take the date from the portal timestamp
	        	// when present.
	        	if ("Activate".equals(portalRepStatusMarker)) {
	        		status.setAction("PUBLISH");
	        		if(portalRepStatusTxn != null) {
	        			status.setLastReplicationDate(portalRepStatusTxn.getTime());
	        		}
	        	}
	        	if ("Deactivate".equals(portalRepStatusMarker)) {
	        		status.setAction("UNPUBLISH");
	        		if(portalRepStatusTxn != null) {
	        			status.setLastReplicationDate(portalRepStatusTxn.getTime());
	        		}
	        	}
	        	// Error markers discard this branch's result and rebuild the status from the
	        	// queue, workflows and replication properties; an unrecognized marker leaves an
	        	// empty status.
	        	if ("ActivateErrored".equals(portalRepStatusMarker) || "DeactivateErrored".equals(portalRepStatusMarker)) {
	        		status = getOtherPublicationStatus(request, _resource, i18n);
	        	}
	    	} else {
	    		status  = getOtherPublicationStatus(request, _resource, i18n);
	    	}
        } else {
        	status  = getOtherPublicationStatus(request, _resource, i18n);
        }
    	
    	return status;
  }
  
                /**
                 * Convenience form that uses the resource the Sling request addresses; the request
                 * must be a SlingHttpServletRequest.
                 */
                private PublicationStatus getPublicationStatus(HttpServletRequest request, I18n i18n) {
	  SlingHttpServletRequest slingreq = (SlingHttpServletRequest) request;
	  return getPublicationStatus(request, slingreq.getResource(), i18n);
  }
  
                /**
                 * Produces one text block per scheduled workflow, in the given order, separated by
                 * a blank line. A publish block reads Publication Pending, an optional Version
                 * line, then Scheduled: with the date and the initiator's name in parentheses.
                 */
                private String getScheduledStatus(List<Workflow> workflows, I18n i18n,Resource res, HttpServletRequest request){
	SlingHttpServletRequest slingreq = (SlingHttpServletRequest)request;
	String path = res.getPath();
	StringBuilder workflowStatus = new StringBuilder();
	int i=0;
	for(Workflow workflow : workflows) {
		// Two newlines go before every block except the first, so blocks are separated without a
		// leading gap.
		if (i > 0) {
			workflowStatus.append("\n\n");
		}
		if (isScheduledActivationWorkflow(workflow)) {
			workflowStatus.append(i18n.get("Publication Pending")).append("\n");
			try{
				// The workflow metadata may hold a JSON object of versions keyed by resource path;
				// a missing key or bad JSON raises JSONException, caught below, and simply omits
				// the Version line.
				String versionsJson = workflow.getWorkflowData().getMetaDataMap().get("versions",String.class);
				if (versionsJson != null) {
					String versionName = new JSONObject(versionsJson).get(path).toString();
					if (StringUtils.isNotEmpty(versionName)) {
						workflowStatus.append(i18n.get("Version")).append(": ").append(versionName).append("\n");
					}
				}
			} catch(JSONException ex){
				// Do nothing as we just want versionName and if not available, do not set
			}
		} else {
			workflowStatus.append(i18n.get("Un-publication Pending")).append("\n");
		}

		workflowStatus.append(i18n.get("Scheduled")).append(": ");

		// absoluteTime holds epoch milliseconds; when it is absent the Scheduled: label is still
		// written but without a date, which also keeps null away from formatTime.
		Long actualdate = workflow.getWorkflowData().getMetaDataMap().get("absoluteTime",Long.class);

		if(actualdate != null) {
			workflowStatus.append(formatTime(slingreq.getLocale(), actualdate));
		}
		// The initiator id is turned into a display name through the request's resource resolver.
		workflowStatus.append(" (").append(AuthorizableUtil.getFormattedName(slingreq.getResourceResolver(), workflow.getInitiator())).append(")");
		i++;
	}
	return workflowStatus.toString();
  }

  
                /**
                 * Collects running workflows whose model is a scheduled activation or
                 * deactivation; a null status yields an empty list.
                 */
                private List<Workflow> getScheduledWorkflows(WorkflowStatus wfStatus) {
    	List<Workflow> wfs = new LinkedList<Workflow>();
    	if(wfStatus != null) {
    		List<Workflow> workflows = wfStatus.getWorkflows(false);
    		for(Workflow workflow : workflows) {
    			if(isScheduledActivationWorkflow(workflow) || isScheduledDeactivationWorkflow(workflow)) {
    				wfs.add(workflow);
    			}
    		}
    	}

        // Sorts ascending by start time, which getOtherPublicationStatus relies on when it takes
        // the last element as the newest.
        Collections.sort(wfs, new Comparator<Workflow>(){
            @Override
            public int compare(Workflow wf1, Workflow wf2) {
                return wf1.getTimeStarted().compareTo(wf2.getTimeStarted());
            }
        });
      
        return wfs;
    }

  
                /**
                 * Three model ids count as scheduled activation, covering both model locations and
                 * the tree variant; a null workflow is never one.
                 */
                private boolean isScheduledActivationWorkflow(Workflow workflow) {
    	 if (workflow != null && (workflow.getWorkflowModel().getId().equals("/etc/workflow/models/scheduled_activation/jcr:content/model") || 
 				workflow.getWorkflowModel().getId().equals("/var/workflow/models/scheduled_activation") ||
 				workflow.getWorkflowModel().getId().equals("/var/workflow/models/scheduled_tree_activation"))) {
 		return true;
 	}
 	return false;
  }
  
  
                /**
                 * Two model ids count as scheduled deactivation; a null workflow is never one.
                 */
                private boolean isScheduledDeactivationWorkflow(Workflow workflow) {
 	if(workflow != null && (workflow.getWorkflowModel().getId().equals("/etc/workflow/models/scheduled_deactivation/jcr:content/model") ||
 			workflow.getWorkflowModel().getId().equals("/var/workflow/models/scheduled_deactivation"))) {
 		return true;
 	}
 	return false;
  }
 
  /**
    * Gets the assets view settings from the user preferences and the view configuration
    * and returns them as a json object.
    */  
  private JSONObject getViewSettings(SlingScriptHelper sling) {

    JSONObject viewSettings = null;
    Resource prefResource = null;
    // The current user's authorizable and preference manager both come from the request's resource
    // resolver.
    final ResourceResolver rr = sling.getRequest().getResourceResolver();
    final Authorizable authorizable = rr.adaptTo(Authorizable.class);
    final UserPropertiesManager userPreferencesManager = rr.adaptTo(UserPropertiesManager.class);
    final UserProperties preferenceProperties;
    String viewSettingName = null;
        
    final ValueMap viewConfigValueMap;

    try {
      // Reads the user's properties with an empty relative path; a repository error is swallowed
      // and leaves no preference resource, so the default view name is used.
      preferenceProperties = userPreferencesManager.getUserProperties(authorizable.getID(), "");
      if (preferenceProperties != null) {
        prefResource = preferenceProperties.getResource("preferences");
      }
    } catch (RepositoryException exception) {
    }

    if (prefResource != null) {
      // The stored preference names the view configuration to load.
      viewSettingName = (String)prefResource.getValueMap().get(VIEW_SETTINGS_PREFERENCE_NAME);
    }

    if (sling.getRequest().getAttribute(SHOW_INSIGHT) != null || viewSettingName == null) {
      // Fall back to the default view setting when insight is requested
      // or no view setting is stored in the preferences.
      viewSettingName = DEFAULT_VIEW_SETTING_NAME;
    }
    
    // Returns null when no configuration resolver service exists or no configuration is found,
    // which selects the built-in defaults below.
    viewConfigValueMap = getViewConfigValueMap(viewSettingName, sling);
        
        // Default properties are used when no view configuration is found.
        try {
            
            // Built-in defaults: view large, card width 242, insight off, empty date format and
            // all ten card properties.
            if (viewConfigValueMap == null) {
                viewSettings = new JSONObject();
                viewSettings.put(VIEW_SETTINGS_PN_NAME, DEFAULT_VIEW_SETTING_NAME);
                viewSettings.put(VIEW_SETTINGS_PN_CARD_WIDTH, 242L);
                viewSettings.put(VIEW_SETTINGS_PN_INSIGHT, false);
                viewSettings.put(VIEW_SETTINGS_PN_DATE_FORMAT, "");
                final String[] defaultPropertiesSelected = new String[] {VIEW_PN_LAST_MODIFICATION, VIEW_PN_IS_MERGED_PRINT_TEMPLATE, VIEW_PN_CHECKED_OUT_BY,
                  VIEW_PN_PUBLISHED_DATE, VIEW_PN_STATUS, VIEW_PN_IS_ASSETEXPIRED, VIEW_PN_SIZE, VIEW_PN_COMMENTS_COUNT, VIEW_PN_RESOLUTION, VIEW_PN_AVERAGE_RATING};
                viewSettings.put(VIEW_SETTINGS_PN_PROPS, new JSONArray(defaultPropertiesSelected));
            } else {
                viewSettings = new JSONObject();
                viewSettings.put(VIEW_SETTINGS_PN_NAME, viewSettingName);
                // Values are copied as stored in the configuration; only the date format has an
                // explicit empty default.
                viewSettings.put(VIEW_SETTINGS_PN_CARD_WIDTH, viewConfigValueMap.get(VIEW_SETTINGS_PN_CARD_WIDTH));
                viewSettings.put(VIEW_SETTINGS_PN_INSIGHT, viewConfigValueMap.get(VIEW_SETTINGS_PN_INSIGHT));
                viewSettings.put(VIEW_SETTINGS_PN_DATE_FORMAT, viewConfigValueMap.get(VIEW_SETTINGS_PN_DATE_FORMAT, StringUtils.EMPTY));
                // A JSONException during either branch is swallowed, so the object may be returned
                // partly filled.
                String[] properties = viewConfigValueMap.get(VIEW_SETTINGS_PN_PROPS, String[].class);
                viewSettings.put(VIEW_SETTINGS_PN_PROPS, new JSONArray(properties));
            }
        } catch(JSONException exception) {
        }
    return viewSettings;
  }
  
  /**
   * Resolves the context-aware configuration relative to the tenant assets root resource, for view
   * large the path dam/assetview/large in the settings bucket; null when the resolver service is
   * not available.
   */
  private Resource getViewConfigResource(String viewSettingName, SlingScriptHelper sling) {
	  ConfigurationResourceResolver configurationResourceResolver = sling.getService(ConfigurationResourceResolver.class);
	  if (configurationResourceResolver != null) {
		  return configurationResourceResolver.getResource(sling.getRequest().getResourceResolver().getResource((DamUtil.getTenantAssetsRoot(sling.getRequest().getResourceResolver()))),VIEW_SETTINGS_CONFIG_BUCKET,VIEW_SETTINGS_CONFIG_PATH + "/" + viewSettingName);
	  }
	  return null;
  }
  
  private ValueMap getViewConfigValueMap(String viewSettingName, SlingScriptHelper sling) {
	  // Returns null when no configuration resource exists, which getViewSettings treats as use
	  // defaults.
	  Resource rsrc = getViewConfigResource(viewSettingName, sling);
	  if (rsrc != null) {
		  return rsrc.getValueMap();
	  }
	  return null;
  }
  
  /**
   * Copies the array's string entries in order; a null array gives an empty list, and a
   * JSONException stops copying and returns the entries gathered so far.
   */
  private List<String> getViewSettingProperties(JSONArray jsonProperties) {
    final List<String> properties = new ArrayList<String>();

    if (jsonProperties != null) {
        try {
            for (int i = 0; i < jsonProperties.length(); i++) {
               properties.add(jsonProperties.getString(i));
            }
        } catch(JSONException exception) {

        }
    }
    return properties;
  }
    
  /**
   * Requires both the contentFragment flag on jcr:content and the presence of the fragment editor
   * resource; either missing gives false.
   */
  private boolean isContentFragment(Resource resource) {
    Resource jcrContent = resource.getChild("jcr:content");
    boolean isContentFragment = false;
    if (jcrContent != null) {
        ValueMap props = jcrContent.adaptTo(ValueMap.class);
        isContentFragment = props.get("contentFragment", false);
    }
    if (!isContentFragment) return false;

    ResourceResolver resolver = resource.getResourceResolver();
    Resource editResouce = resolver.getResource("/libs/dam/cfm/admin/content/fragment-editor");
    return (editResouce != null);
  } 
     
  /**
   * True when the MSM relationship manager reports a live relationship for the resource.
   */
  private boolean isLiveCopy(Resource resource) {
      LiveRelationshipManager relManager = resource.getResourceResolver().adaptTo(LiveRelationshipManager.class);
      return relManager.hasLiveRelationship(resource);
  }
  
  
// All relations that can be relevant to any Asset/Folder
private List<String> getAssetActionRels(boolean isPermittedToEdit, boolean isOpenLinkEnabled, boolean isNoteLinkEnabled, 
		
		boolean isEditEnabled, boolean isAnnotateEnabled, boolean hasFullAccess, boolean cantEdit, 
	boolean cantDownload) {
	// Shortest form: not a fragment, no sub-assets, no fragment reference, license set and
	// reprocessing off, then forwards through the longer overloads.
	return getAssetActionRels(isPermittedToEdit, isOpenLinkEnabled, isNoteLinkEnabled, isEditEnabled, isAnnotateEnabled, hasFullAccess, cantEdit, cantDownload,
			false, false, false, true, false);
}

	private List<String> getAssetActionRels(boolean isPermittedToEdit, boolean isOpenLinkEnabled, boolean isNoteLinkEnabled, boolean isEditEnabled, boolean isAnnotateEnabled, 
			boolean hasFullAccess, boolean cantEdit, 	boolean cantDownload, boolean isFragment) {
		
		// Adds the fragment flag; sub-assets, fragment reference and reprocessing stay false,
		// license stays true.
		return getAssetActionRels(isPermittedToEdit, isOpenLinkEnabled, isNoteLinkEnabled, isEditEnabled, isAnnotateEnabled, hasFullAccess, cantEdit, cantDownload,
				isFragment, false, false, true, false);
	}

	private List<String> getAssetActionRels(boolean isPermittedToEdit, boolean isOpenLinkEnabled, boolean isNoteLinkEnabled, boolean isEditEnabled, boolean isAnnotateEnabled, 
			boolean hasFullAccess, boolean cantEdit, 	boolean cantDownload, boolean isFragment, boolean fragmentHasSubAssets) {
		
		// Adds fragmentHasSubAssets; fragment reference and reprocessing stay false.
		return getAssetActionRels(isPermittedToEdit, isOpenLinkEnabled, isNoteLinkEnabled, isEditEnabled, isAnnotateEnabled, hasFullAccess, cantEdit, cantDownload,
				isFragment, fragmentHasSubAssets, false, true, false);
	}

	private List<String> getAssetActionRels(boolean isPermittedToEdit, boolean isOpenLinkEnabled, boolean isNoteLinkEnabled, boolean isEditEnabled, boolean isAnnotateEnabled, 
			boolean hasFullAccess, boolean cantEdit, 	boolean cantDownload, boolean isFragment, boolean fragmentHasSubAssets, boolean hasFragmentReference, boolean isLicensePropSet) {
		
		// Unlike the shorter forms, this overload forwards reprocessAssets as true, which changes
		// the fragment edit actions in the full method.
		return getAssetActionRels(isPermittedToEdit, isOpenLinkEnabled, isNoteLinkEnabled, isEditEnabled, isAnnotateEnabled, hasFullAccess, cantEdit, cantDownload,
				isFragment, fragmentHasSubAssets, hasFragmentReference, isLicensePropSet, true);
	}

	
	private List<String> getAssetActionRels(boolean isPermittedToEdit, boolean isOpenLinkEnabled, boolean isNoteLinkEnabled, boolean isEditEnabled, boolean isAnnotateEnabled, 
			boolean hasFullAccess, boolean cantEdit, 	boolean cantDownload, boolean isFragment, boolean fragmentHasSubAssets, boolean hasFragmentReference, boolean isLicensePropSet, boolean reprocessAssets) {
		
		// Stock-related flags all default to false, so no stock actions are added.
		return getAssetActionRels(isPermittedToEdit, isOpenLinkEnabled, isNoteLinkEnabled, isEditEnabled, isAnnotateEnabled, hasFullAccess, cantEdit, cantDownload,
				isFragment, fragmentHasSubAssets, hasFragmentReference, isLicensePropSet, reprocessAssets, false, false, false);
	}
	
	private List<String> getAssetActionRels(boolean isPermittedToEdit, boolean isOpenLinkEnabled, boolean isNoteLinkEnabled, boolean isEditEnabled, boolean isAnnotateEnabled, 
			boolean hasFullAccess, boolean cantEdit, 	boolean cantDownload, boolean isFragment, boolean fragmentHasSubAssets, boolean hasFragmentReference, boolean isLicensePropSet, 
			boolean reprocessAssets, boolean showORDisableStockActions, boolean isStockAsset, boolean isStockActivationEnabled) {
		
		// The launch-creation flag defaults to false.
		return getAssetActionRels(isPermittedToEdit, isOpenLinkEnabled, isNoteLinkEnabled, isEditEnabled, isAnnotateEnabled, hasFullAccess, cantEdit, cantDownload,
				isFragment, fragmentHasSubAssets, hasFragmentReference, isLicensePropSet, reprocessAssets, showORDisableStockActions, isStockAsset, isStockActivationEnabled, false);
	}
	
	private List<String> getAssetActionRels(boolean isPermittedToEdit, boolean isOpenLinkEnabled, boolean isNoteLinkEnabled, boolean isEditEnabled, boolean isAnnotateEnabled, 
			boolean hasFullAccess, boolean cantEdit, 	boolean cantDownload, boolean isFragment, boolean fragmentHasSubAssets, boolean hasFragmentReference, boolean isLicensePropSet, 
			boolean reprocessAssets, boolean showORDisableStockActions, boolean isStockAsset, boolean isStockActivationEnabled, boolean showORDisableGeoCreateLaunchCollection) {
		
		// The convert option defaults to false, so fragments get no live-copy action.
		return getAssetActionRels(isPermittedToEdit, isOpenLinkEnabled, isNoteLinkEnabled, isEditEnabled, isAnnotateEnabled, hasFullAccess, cantEdit, cantDownload,
				isFragment, fragmentHasSubAssets, hasFragmentReference, isLicensePropSet, reprocessAssets, showORDisableStockActions, isStockAsset, isStockActivationEnabled, 
				showORDisableGeoCreateLaunchCollection, false);
	}
	private List<String> getAssetActionRels(boolean isPermittedToEdit, boolean isOpenLinkEnabled, boolean isNoteLinkEnabled, boolean isEditEnabled, boolean isAnnotateEnabled, 
			boolean hasFullAccess, boolean cantEdit, 	boolean cantDownload, boolean isFragment, boolean fragmentHasSubAssets, boolean hasFragmentReference, boolean isLicensePropSet, 
			boolean reprocessAssets, boolean showORDisableStockActions, boolean isStockAsset, boolean isStockActivationEnabled, boolean showORDisableGeoCreateLaunchCollection,
			boolean enableConvertOption) {

    // Builds action relation names for an asset from permission and feature flags. Example: edit
    // permitted, full access, license set and everything else off gives createworkflow, the
    // properties activator, add-to-collection, the four desktop rels, moderatetags and download.
    List<String> ret = new ArrayList<String> ();
    
    // The workflow action is added for every asset and is always first.
    ret.add("cq-damadmin-admin-actions-createworkflow");


    // Fragments with reprocessing enabled get the fragment editor action; the generic edit
    // activator below is then suppressed for them.
    if(isFragment && reprocessAssets){
     ret.add("aem-assets-admin-actions-edit-fragment-activator");
      if (showORDisableGeoCreateLaunchCollection) {
          ret.add("cq-damadmin-admin-actions-createlaunch");
      }
    }


   if (isPermittedToEdit) {
      // Fragments get their own properties activator in place of the asset one.
      if (!isFragment) {
        ret.add("foundation-damadmin-properties-activator");
      } else {
        ret.add("foundation-damadmin-fragmentprops-activator");
      }

      ret.add("cq-damadmin-admin-actions-add-to-collection-activator");
      ret.add("cq-damadmin-admin-actions-desktop-activator");
      ret.add("cq-damadmin-admin-actions-opendesktop");
      ret.add("cq-damadmin-admin-actions-editdesktop");
      ret.add("cq-damadmin-admin-actions-revealdesktop");
      ret.add("aem-assets-admin-actions-moderatetags-activator");
    }
    
    
    // Opening enables the open, version and reprocess actions; live copy and relate actions apply
    // to non-fragments, while fragments get live copy only with the convert option.
    if(isOpenLinkEnabled){
        ret.add("cq-damadmin-admin-actions-open-activator");
        ret.add("aem-assets-admin-actions-shoppableedit-activator");
        ret.add("cq-damadmin-admin-actions-createversion");
        ret.add("dam-asset-reprocessassets-action-activator");
    	if (!isFragment) {
          ret.add("cq-damadmin-admin-actions-createlivecopy");
          ret.add("cq-siteadmin-admin-actions-relate-activator");
          ret.add("cq-siteadmin-admin-actions-unrelate-activator");
      	} else {  
          if (enableConvertOption) {
        	  ret.add("cq-damadmin-admin-actions-createlivecopy");
          }
          if (showORDisableGeoCreateLaunchCollection) {
        	  ret.add("cq-damadmin-admin-actions-createlaunch");
          }
      	}
        
    }    
   
    // The note link reuses the open activator alongside the note icon.
    if (isNoteLinkEnabled) {
    	ret.add("cq-damadmin-admin-actions-open-activator");
      ret.add("icon-note");
    }

    // Editing needs edit enabled or a fragment, and full access or not being barred from editing.
    if ((isEditEnabled || isFragment) && (hasFullAccess || !cantEdit)) {
      if (!isFragment || !reprocessAssets) {
        ret.add("aem-assets-admin-actions-edit-activator");
      }
      ret.add("dam-assetedit-action-select");
    }
    
    // Annotation adds both the assets and the project annotate activators.
    if (isAnnotateEnabled) {
  	ret.add("aem-assets-admin-actions-annotate-activator");
      ret.add("cq-project-admin-actions-annotate-activator");
    }
    
    // Do not show download when not permitted.
    if ((hasFullAccess || (!cantEdit && !cantDownload)) && isLicensePropSet) {
      // Fragments use a separate download action from regular assets.
      if (!isFragment) {
        ret.add("cq-damadmin-admin-actions-download-activator");
      } else {
        ret.add("cq-damadmin-admin-actions-downloadcf-activator");
      }
    }

    // Only fragments reported as having sub-assets get the extract action.
    if (fragmentHasSubAssets) {
    	ret.add("cq-damadmin-admin-actions-extract-activator");
    }

    // Snippet creation needs both the open link and a fragment reference.
    if(isOpenLinkEnabled && hasFragmentReference){
      ret.add("cq-damadmin-admin-actions-createsnippet-activator");
    }

    // Stock actions appear only when the integration is enabled and the caller asks for them;
    // unlicensed assets get license, licensed ones license again, in the same place.
    if(isStockActivationEnabled && showORDisableStockActions) {
      ret.add("cq-damadmin-admin-actions-stock-viewsimilar-activator");
      ret.add("cq-damadmin-admin-actions-stock-viewexternal-activator");
      
      // show license or license again on the same space
      if(!isStockAsset) {
          ret.add("cq-damadmin-admin-actions-stock-license-activator");
      }else {
          ret.add("cq-damadmin-admin-actions-stock-licenseagain-activator");
      }
    }

    return ret;
  }
  
  
  /**
   * Archive detection is an exact match on dc:format in the resource's own properties; a missing
   * format compares as empty and gives false.
   */
  private boolean isArchive(Resource rsrc) {
  	ValueMap props = ResourceUtil.getValueMap(rsrc);
  	return (props.get("dc:format","").equals("application/zip"));
  }
   
  /**
   * Delegates to isIdsTemplateAsset; exceptions are logged and treated as false.
   */
  private boolean isEditablePrintAsset(Node asset) {
    try {
      return isIdsTemplateAsset(asset);
    } catch (Exception exp) {
      log("Exception occurred while checking whether the asset is editable print asset " + exp.getMessage());
    }
    return false;
    
  }
  
  /**
   * True when the metadata node has a template type other than catalog: catalog gives false,
   * brochure gives true. A missing property, or a missing metadata node, which raises an exception
   * that is logged, gives false.
   */
  private boolean isIdsTemplateAsset(Node asset) {
		try {
			Node metadataNode = asset.getNode("jcr:content/metadata");
			if (metadataNode.hasProperty("dam:templateType")) {

				String templateType = metadataNode.getProperty("dam:templateType").getString();
				if (!"catalog".equals(templateType)) {
					return true;
				} else {
					return false;
				}

			}
		} catch (Exception exp) {
			log("Exception occurred while getting indesign template asset type" + exp.getMessage());
		}
		return false;

	}
      
  /**
   * A plain prefix test on the asset path, so a root of /content/dam/remote also matches
   * /content/dam/remote-other/a.jpg.
   */
  private boolean isRemoteAsset(Asset asset, String remoteRoot) {
  	Resource res = asset.adaptTo(Resource.class);
  	String resPath = res.getPath();
  	if (resPath.startsWith(remoteRoot)) {
  		return true;
  	} else {
  		return false;
  	}
  }
  
  /**
   * Returns the metadata template type; when the node or property is missing the error is logged
   * and a fixed fallback string is returned.
   */
  private String getTemplateType(Asset asset) {
		try {
			Node resNode = asset.adaptTo(Node.class);
			Node metadataNode = resNode.getNode("jcr:content/metadata");
			return metadataNode.getProperty("dam:templateType").getString();

		} catch (Exception exp) {
			log("Exception occurred while checking whether the asset indesign template asset "
							+ exp.getMessage());
		}
		return "INDESIGN";
	}
  
  /**
   * True only when jcr:content carries idsprint-master set to true; repository errors are ignored
   * and count as false.
   */
  boolean isCatalogPage(Resource itemRes) {
    boolean catalogPage = false;
    Resource metaRes = itemRes.getChild("jcr:content");
    if(metaRes != null){
    	 Node metaNode = metaRes.adaptTo(Node.class);    
    	 try {
    		 if (metaNode != null) {
			        if (metaNode.hasProperty("idsprint-master")) {
			          if (metaNode.getProperty("idsprint-master").getBoolean()) {
			          catalogPage = true;
			        }
			       }
    		 }
			} catch (Exception e) {
				
			}
    }
    return catalogPage;
  }
  
  /**
   * Case-insensitive membership test: /Content/A matches /content/a.
   */
  private boolean contains(String[] paths, String path) {
    for (String item : paths) {
        if (item.equalsIgnoreCase(path)) {
            return true;
        }
    }
    return false;
}
  
  /**
   * Locking counts as enabled when the lock action's overlay resource exists and is not marked
   * disabled; a missing resource means disabled.
   */
  private boolean isLockingEnabled(ResourceResolver rr) {
	  Resource rsrc = rr.getResource("/mnt/overlay/wcm/core/content/damadmin/actions/lock");
	  if (rsrc != null) {
		  return !rsrc.getValueMap().get("disabled", false);
	  } else {
		  return false;
	  }
  }  
  
/**
   * Checks whether the node or its jcr:content node is locked by a user other than the current one.
   */ 
  private boolean isLocked(ResourceResolver rr, Node node) {
  	// Checks the node itself first and looks at jcr:content only when the node is not locked; a
  	// lock held by the current user does not count.
  	boolean isLocked = false;
  	try {
  		String lockOwner = "";
      Session session = rr.adaptTo(Session.class);
      LockManager lm = session.getWorkspace().getLockManager();
      
      // A null node, like any error further down, is reported as locked, so callers hide
      // lock-sensitive actions when in doubt.
      if (node == null) {
      	return true;
      } else if (node.isLocked()) {
      	isLocked = true;
      	Lock lock = lm.getLock(node.getPath());
      	lockOwner = lock.getLockOwner();
      } else if (node.hasNode("jcr:content")) {
      	Node contentNode = node.getNode("jcr:content");
      	if (contentNode.isLocked()) {
      		isLocked = true;
      		Lock lock = lm.getLock(contentNode.getPath());
        	lockOwner = lock.getLockOwner();
                }
            }
      
     if (isLocked) {
     	User currentUser = rr.adaptTo(User.class);
     	// Compares the lock owner with the current user's id; a lock the user holds personally is
     	// not treated as locked.
     	isLocked = !currentUser.getID().equals(lockOwner);
    	}
  	} catch (Exception exp) {
  		log("Exception occurred while checking whether the node is locked: " + exp.getMessage());
  		return true;
  	}
		return isLocked;
  }
  
/**
  * Checks whether the resource lies in a "subassets" folder.
  */
  private boolean isSubAsset(Resource rsrc) {
  	// A sub-asset is recognized only by its parent's name being exactly subassets; null gives
  	// false.
  	if (rsrc == null) {
  		return false;
  	}

  	String parent = ResourceUtil.getName(ResourceUtil.getParent(rsrc));
  	return ("subassets".equals(parent));
  }
    
  private boolean isNew(Node asset) {
  	try {
  		Calendar jcrCreated = asset.getProperty("jcr:created").getDate();
  		Calendar jcrLastModified = null;
  		if(asset.hasProperty("jcr:content/jcr:lastModified")) {
  			jcrLastModified = asset.getProperty("jcr:content/jcr:lastModified").getDate();
  		}
  		// The cutoff is one day before now; an asset is new when the earlier of its creation and
  		// content modification dates is after that cutoff.
  		Calendar compareDate = Calendar.getInstance();
  		compareDate.add(Calendar.DATE, -1);
  		// Use the earlier of the creation and modification dates
  		if((jcrCreated == null) || (jcrLastModified != null && jcrLastModified.before(jcrCreated))) {
  			jcrCreated = jcrLastModified;
  		}
  		if((jcrCreated != null) && compareDate.before(jcrCreated)) {
  			return true;
  		} else {
  			return false;
  		}
  	} catch (Exception exp) {
  		log("Exception occurred while checking whether the node is new " + exp.getMessage());
  	}
		return false;
  }
  
  private boolean isRecent(Node asset) {
  	try {
  		Calendar jcrCreated = asset.getProperty("jcr:created").getDate();
  		Calendar jcrLastModified = null;
  		if(asset.hasProperty("jcr:content/jcr:lastModified")) {
  			jcrLastModified = asset.getProperty("jcr:content/jcr:lastModified").getDate();
  		}
  		// Same rule as isNew with a two-minute cutoff: created one minute ago is recent, three
  		// minutes ago is not.
  		Calendar compareDate = Calendar.getInstance();
  		compareDate.add(Calendar.MINUTE, -2);
  		// Use the earlier of the creation and modification dates
  		if((jcrCreated == null) || (jcrLastModified != null && jcrLastModified.before(jcrCreated))) {
  			jcrCreated = jcrLastModified;
  		}
  		if((jcrCreated != null) && compareDate.before(jcrCreated)) {
  			return true;
  		} else {
  			return false;
  		}
  	} catch (Exception exp) {
  		log("Exception occurred while checking whether the node is recent " + exp.getMessage());
  	}
		return false;
  }
  
  /**
   * Ten-second cutoff: an asset copied after creation, or with no creation date, is judged by
   * dam:copiedAt; otherwise by the later of creation and modification.
   */
  private boolean isRecentCreated(Node asset) {
  	try {
  		Calendar jcrCreated = asset.getProperty("jcr:created").getDate();
  		Calendar jcrLastModified = null;
  		Calendar jcrCopiedAt = null;
  		if(asset.hasProperty("jcr:content/jcr:lastModified")) {
  			jcrLastModified = asset.getProperty("jcr:content/jcr:lastModified").getDate();
  		}
  		if(asset.hasProperty("jcr:content/dam:copiedAt")) {
  			jcrCopiedAt = asset.getProperty("jcr:content/dam:copiedAt").getDate();
  		}
  		Calendar compareDate = Calendar.getInstance();
  		compareDate.add(Calendar.SECOND, -10);
  		if((jcrCreated != null) && (jcrCopiedAt == null || !jcrCopiedAt.after(jcrCreated))){
  	  		// Unlike isNew this keeps the later date: created one minute ago and modified five
  	  		// seconds ago counts as recently created.
  	  		if (jcrCreated == null || (jcrLastModified != null && jcrLastModified.after(jcrCreated))) {
  	  			jcrCreated = jcrLastModified; 
  	  		}
  	  	} else {
  	  		jcrCreated = jcrCopiedAt;
  	  	}
  		if((jcrCreated != null) && compareDate.before(jcrCreated)) {
  			return true;
  		} else {
  			return false;
  		}
  	} catch (Exception exp) {
  		log("Exception occurred while checking whether the node is recent " + exp.getMessage());
  	}
		return false;
  }
  
  /**
   * Encoded means a DAM asset whose s7damType contains video case-insensitively; jcr:content must
   * exist for a DAM asset here.
   */
  private boolean isEncoded(Resource asset) {
		Asset damAsset = asset.adaptTo(Asset.class);
		if (damAsset != null) {
			Resource contentRes = asset.getChild("jcr:content");
			ValueMap props = contentRes.adaptTo(ValueMap.class);
			String s7damType = props.get("dam:s7damType", "");
			if (s7damType.toLowerCase().contains("Video".toLowerCase()))
				return true;
		}
		return false;
	}
  
  /**
   * Exact, case-sensitive match of s7damType against Asset; resources that are not DAM assets give
   * false.
   */
  private boolean isAsset(Resource asset) {
		Asset damAsset = asset.adaptTo(Asset.class);
		if (damAsset != null) {
			Resource contentRes = asset.getChild("jcr:content");
			ValueMap props = contentRes.adaptTo(ValueMap.class);
			String s7damType = props.get("dam:s7damType", "");
			if (s7damType.equals("Asset"))
				return true;
		}
		return false;
	}
  
  /**
   * Looks for any rendition besides the original and the pyramid TIFF; null renditions or names
   * are skipped.
   */
  private boolean hasRendition(Resource asset) {
    Asset damAsset = asset.adaptTo(Asset.class);
    if (damAsset != null) {
      List<Rendition> renditions = damAsset.getRenditions();
      for (Rendition rendition : renditions) {
        if (rendition != null) {
          String renditionName = rendition.getName();
          if (renditionName != null) {
            if (!renditionName.equals("original") && !renditionName.equals("cqdam.pyramid.tiff")) return true;
          }
        }
      }
    }
    return false;

  }
  		
	/**
	 * Reads dam:isSnippetTemplate from jcr:content, defaulting to false when the flag or the
	 * content node is missing.
	 */
	private boolean isSnippetTemplate(Resource rsrc) {
		boolean isSnippetTemplate = false;
		Resource content = rsrc.getChild("jcr:content");
		if (rsrc != null && content != null) {
			ValueMap vm =    ResourceUtil.getValueMap(content);
			isSnippetTemplate = vm.get("dam:isSnippetTemplate", Boolean.valueOf(false));
		}
		return isSnippetTemplate;

	}
  
  /**
   * Shared JSP factory used to obtain page contexts and the expression factory.
   */
  private static final JspFactory _jspxFactory = JspFactory.getDefaultFactory();

  /**
   * Pages included into this one, returned by getDependants.
   */
  private static List _jspx_dependants;

  private TagHandlerPool _jspx_tagPool_sling_defineObjects_nobody;

  private ExpressionFactory _el_expressionfactory;
  private AnnotationProcessor _jsp_annotationprocessor;

  static {
    // Registers the five included pages once when the class loads.
    _jspx_dependants = new ArrayList(5);
    _jspx_dependants.add("/libs/granite/ui/global.jsp");
    _jspx_dependants.add("/libs/dam/gui/coral/components/admin/contentrenderer/card/common/processAttributes.jsp");
    _jspx_dependants.add("/libs/dam/gui/coral/components/admin/contentrenderer/base/base.jsp");
    _jspx_dependants.add("/libs/dam/gui/coral/components/commons/ui/viewsettings/viewsettings.jsp");
    _jspx_dependants.add("/libs/dam/gui/coral/components/admin/contentrenderer/base/assetBase.jsp");
  }

  public Object getDependants() {
    return _jspx_dependants;
  }

  /**
   * Sets up the tag pool for defineObjects, the EL expression factory and the annotation processor
   * from the servlet context; _jspDestroy releases the pool.
   */
  public void _jspInit() {
    _jspx_tagPool_sling_defineObjects_nobody = TagHandlerPool.getTagHandlerPool(getServletConfig());
    _el_expressionfactory = _jspxFactory.getJspApplicationContext(getServletConfig().getServletContext()).getExpressionFactory();
    _jsp_annotationprocessor = (AnnotationProcessor) getServletConfig().getServletContext().getAttribute(AnnotationProcessor.class.getName());
  }

  public void _jspDestroy() {
    _jspx_tagPool_sling_defineObjects_nobody.release();
  }

  public void _jspService(HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException {

    PageContext pageContext = null;
    JspWriter _jspx_out = null;
    SlingHttpServletRequest slingRequest = null;
    SlingHttpServletResponse slingResponse = null;
    Resource resource = null;
    SlingScriptHelper sling = null;
    ResourceResolver resourceResolver = null;
    Node currentNode = null;
    SlingBindings bindings = null;
    Logger log = null;
    DefineObjectsTag jspTag3 = null;


    try {

      response.setContentType("text/html");
      // Page context with no session, an 8192-byte buffer and automatic flushing; everything
      // written goes through its writer.
      PageContext pageContext1 = _jspxFactory.getPageContext(this, request, response, null, false, 8192, true);
      pageContext = pageContext1;
      pageContext1.getServletContext();
      pageContext1.getServletConfig();
      JspWriter out = pageContext1.getOut();
      _jspx_out = out;

      // The defineObjects tag publishes slingRequest, resource, sling and the other objects as
      // page attributes read just below.
      jspTag3 = (DefineObjectsTag) _jspx_tagPool_sling_defineObjects_nobody.get(DefineObjectsTag.class);
      jspTag3.setPageContext(pageContext);
      jspTag3.setParent(null);

      jspTag3.doStartTag();

    int _jspx_eval_cq_defineObjects_0 = jspTag3.doEndTag();


    // If the tag asks to skip the page, it is returned to the pool and nothing more is rendered.
    if (_jspx_eval_cq_defineObjects_0 == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _jspx_tagPool_sling_defineObjects_nobody.reuse(jspTag3);

      return;
    }

    _jspx_tagPool_sling_defineObjects_nobody.reuse(jspTag3);
    slingRequest = (SlingHttpServletRequest) pageContext.findAttribute("slingRequest");
    slingResponse = (SlingHttpServletResponse) pageContext.findAttribute("slingResponse");
    resource = (Resource) pageContext.findAttribute("resource");
    currentNode = (Node) pageContext.findAttribute("currentNode");
    resourceResolver = (ResourceResolver) pageContext.findAttribute("resourceResolver");
    sling = (SlingScriptHelper) pageContext.findAttribute("sling");
    log = (Logger) pageContext.findAttribute("log");
    bindings = (SlingBindings) pageContext.findAttribute("bindings");
    // ComponentHelper supplies the request's I18n for labels and the XSSAPI used to encode every
    // dynamic value.
    ComponentHelper cmp = new ComponentHelper(pageContext);
    I18n i18n = cmp.getI18n();
    XSSAPI xssAPI = cmp.getXss();
    out.write(' ');
    out.write('\n');
    out.write('\n');
    
    	// Check whether component should display actions to be performed on asset.
  	boolean showQuickActions = true;
  
  	// The flag may arrive as a String, where only the exact text true enables it, or as a Boolean;
  	// when absent, quick actions are shown.
  	Object showQuickActionsObj = request.getAttribute("com.adobe.cq.assets.contentrenderer.showQuickActions");
  	if (showQuickActionsObj != null) {
  		if (showQuickActionsObj.getClass().getName().equals("java.lang.String")) {
  			String showQuickActionsStr = (String)showQuickActionsObj;
  			showQuickActions = showQuickActionsStr.equals("true");
  		} else {
  			showQuickActions = (Boolean)showQuickActionsObj;
  		}
  	}
  
  
    out.write('\n');
    out.write('\n');
    out.write('\n');
    
  	// These flags default to false when absent and must be Boolean when present, since they are
  	// cast directly.
  	boolean isEditablePrintAsset = (request.getAttribute("com.adobe.cq.assets.contentrenderer.asset.isEditablePrintAsset") != null)? ((Boolean)request.getAttribute("com.adobe.cq.assets.contentrenderer.asset.isEditablePrintAsset")).booleanValue(): false;
  	boolean isAdmin = (request.getAttribute("com.adobe.cq.assets.contentrenderer.asset.isAdmin") != null)? ((Boolean)request.getAttribute("com.adobe.cq.assets.contentrenderer.asset.isAdmin")).booleanValue(): false;

  	boolean isAssetExpired = (request.getAttribute("com.adobe.cq.assets.contentrenderer.asset.isAssetExpired") != null)? ((Boolean)request.getAttribute("com.adobe.cq.assets.contentrenderer.asset.isAssetExpired")).booleanValue(): false;
  	boolean isSubAssetExpired = (request.getAttribute("com.adobe.cq.assets.contentrenderer.asset.isSubAssetExpired") != null)? ((Boolean)request.getAttribute("com.adobe.cq.assets.contentrenderer.asset.isSubAssetExpired")).booleanValue(): false;
  	boolean showDesktopLinks =  (request.getAttribute("com.adobe.cq.assets.contentrenderer.showDesktopLinks") != null)? ((Boolean)request.getAttribute("com.adobe.cq.assets.contentrenderer.showDesktopLinks")).booleanValue(): false;
    boolean canAnnotate = (request.getAttribute("com.adobe.cq.assets.contentrenderer.asset.canAnnotate") != null)?((Boolean)request.getAttribute("com.adobe.cq.assets.contentrenderer.asset.canAnnotate")).booleanValue(): false;
    boolean canEdit = (request.getAttribute("com.adobe.cq.assets.contentrenderer.asset.canEdit") != null)?((Boolean)request.getAttribute("com.adobe.cq.assets.contentrenderer.asset.canEdit")).booleanValue(): false;
    boolean isDMSet = (request.getAttribute("com.adobe.cq.assets.contentrenderer.asset.isDMSet") != null)?((Boolean)request.getAttribute("com.adobe.cq.assets.contentrenderer.asset.isDMSet")).booleanValue(): false;
    String dmAssetType = (request.getAttribute("com.adobe.cq.assets.contentrenderer.asset.dmAssetType") != null)?(String)request.getAttribute("com.adobe.cq.assets.contentrenderer.asset.dmAssetType"): "";
	
    // The content renderer type distinguishes sub-assets, whose checkout rules come from the
    // parent asset.
    String type = (request.getAttribute("com.adobe.cq.assets.contentrenderer.type") != null)?(String)request.getAttribute("com.adobe.cq.assets.contentrenderer.type"): "";
  	boolean isSubasset = type.equals("subasset");
  
  	String resourcePath = (request.getAttribute("com.adobe.cq.assets.contentrenderer.resourcePath") != null)?(String)request.getAttribute("com.adobe.cq.assets.contentrenderer.resourcePath"): "";
  	// A byte count of 0, including an absent attribute, hides the download action.
  	long bytes = (request.getAttribute("com.adobe.cq.assets.contentrenderer.asset.bytes") != null)?((Long)request.getAttribute("com.adobe.cq.assets.contentrenderer.asset.bytes")).longValue(): 0;
  	String s7damType = (request.getAttribute("com.adobe.cq.assets.contentrenderer.asset.s7damType") != null)? (String)request.getAttribute("com.adobe.cq.assets.contentrenderer.asset.s7damType"): "";
  	
  	boolean isCheckedOut = (request.getAttribute("com.adobe.cq.assets.contentrenderer.asset.isCheckedOut") != null)? ((Boolean)request.getAttribute("com.adobe.cq.assets.contentrenderer.asset.isCheckedOut")).booleanValue(): false;
  	boolean checkedOutByCurrentUser = (request.getAttribute("com.adobe.cq.assets.contentrenderer.asset.checkedOutByCurrentUser") != null)? ((Boolean)request.getAttribute("com.adobe.cq.assets.contentrenderer.asset.checkedOutByCurrentUser")).booleanValue(): false;
  	boolean isParentAssetCheckedOut = (request.getAttribute("com.adobe.cq.assets.contentrenderer.asset.isParentAssetCheckedOut") != null)? ((Boolean)request.getAttribute("com.adobe.cq.assets.contentrenderer.asset.isParentAssetCheckedOut")).booleanValue(): false;
  	boolean isParentAssetCheckedOutByCurrentUser = (request.getAttribute("com.adobe.cq.assets.contentrenderer.asset.isParentAssetCheckedOutByCurrentUser") != null)? ((Boolean)request.getAttribute("com.adobe.cq.assets.contentrenderer.asset.isParentAssetCheckedOutByCurrentUser")).booleanValue(): false;
  	
  	boolean checkoutAllowed =  true;
  	
  	// Checkout blocks edits only when someone else holds it: for a sub-asset the parent's checkout
  	// counts. Checked out by another user gives false, by the current user true.
  	if (isSubasset) {
  		checkoutAllowed = (isParentAssetCheckedOut && !isParentAssetCheckedOutByCurrentUser) ? false : true;
  	} else {
  		checkoutAllowed = (isCheckedOut && !checkedOutByCurrentUser) ? false : true;
  	}
  	
  	// Escape the resource path for use in URLs, keeping the slashes.
  	String assetPath = Text.escape(resourcePath).replaceAll("%2f","/");
  	
	// Parsed from the attribute's text, so String and Boolean values both work; an absent
	// attribute means downloadable.
	boolean isDownloadable =  (request.getAttribute("com.adobe.cq.assets.contentrenderer.asset.isDownloadable") != null)? Boolean.parseBoolean(request.getAttribute("com.adobe.cq.assets.contentrenderer.asset.isDownloadable").toString()): true;
	
	boolean isLiveCopy = (request.getAttribute("com.adobe.cq.assets.contentrenderer.asset.isLiveCopy") != null)? ((Boolean)request.getAttribute("com.adobe.cq.assets.contentrenderer.asset.isLiveCopy")).booleanValue(): false;
	
	
	
	// Parsed from text like isDownloadable, but these default to false when absent.
	boolean hasFeatures = (request.getAttribute("com.adobe.cq.assets.contentrenderer.asset.hasFeatures") != null)? Boolean.parseBoolean(request.getAttribute("com.adobe.cq.assets.contentrenderer.asset.hasFeatures").toString()): false;
	boolean hasPredictedTags = (request.getAttribute("com.adobe.cq.assets.contentrenderer.asset.hasPredictedTags") != null)? Boolean.parseBoolean(request.getAttribute("com.adobe.cq.assets.contentrenderer.asset.hasPredictedTags").toString()): false;
	boolean canFindSimilar = (request.getAttribute("com.adobe.cq.assets.contentrenderer.asset.canFindSimilar") != null)? Boolean.parseBoolean(request.getAttribute("com.adobe.cq.assets.contentrenderer.asset.canFindSimilar").toString()): false;
	boolean isOmniSearchRequest = (request.getAttribute("com.adobe.cq.assets.contentrenderer.isOmniSearchRequest") != null)? Boolean.parseBoolean(request.getAttribute("com.adobe.cq.assets.contentrenderer.isOmniSearchRequest").toString()): false;
    out.write("\n");
    out.write("<coral-quickactions scrollonfocus=\"off\" target=\"_prev\" alignmy=\"left top\" alignat=\"left top\" tracking=\"ON\">\n");
    // Select is written for every card, even when showQuickActions is false.
    out.write("    <coral-quickactions-item icon=\"check\" class=\"foundation-collection-item-activator\">");
    out.print(xssAPI.encodeForHTML(i18n.get("Select")));
    out.write("</coral-quickactions-item>\n");
    out.write("    ");
    if(showQuickActions){
    out.write("\n");
    out.write("    ");
    // Download needs admin rights or an asset and sub-asset that are both unexpired, plus
    // downloadable content with a non-zero size; an expired asset viewed by a non-admin shows no
    // download.
    if((isAdmin||(!isAssetExpired && !isSubAssetExpired)) 
     && (isDownloadable&&bytes!=0)){
    out.write("\n");
    out.write("            \t\t<coral-quickactions-item icon=\"download\" class=\"cq-damadmin-admin-actions-download-activator foundation-collection-action\" data-href=\"");
    out.print(xssAPI.getValidHref("/mnt/overlay/dam/gui/content/assets/downloadasset.html"));
    out.write("\" data-itempath=\"");
    out.print(xssAPI.encodeForHTMLAttr(resourcePath));
    out.write("\" data-haslicense-href=\"");
    out.print(xssAPI.getValidHref("/mnt/overlay/dam/gui/content/assets/haslicense.html"));
    out.write("\" data-license-href=\"");
    out.print(xssAPI.getValidHref("/mnt/overlay/dam/gui/content/assets/licensecheck.external.html"));
    out.write("\">");
    out.print(xssAPI.encodeForHTML(i18n.get("Download")));
    out.write("</coral-quickactions-item>\n");
    out.write("    ");
    }
    out.write("\n");
    out.write("     ");
    // Open on desktop needs only the desktop-links flag.
    if(showDesktopLinks){
    out.write("\n");
    out.write("     <coral-quickactions-item icon=\"printPreview\" class=\"dam-asset-desktop-action\" data-path=\"");
    out.print(xssAPI.encodeForHTMLAttr(resourcePath));
    out.write("\" data-href-query=\"?action=open\">");
    out.print(xssAPI.encodeForHTML(i18n.get("Open on desktop")));
    out.write("</coral-quickactions-item>");
    }
    out.write("\n");
    out.write("    <coral-quickactions-item icon=\"infoCircle\" class=\"foundation-anchor\" data-foundation-anchor-href=\"");
    // The metadata editor link carries the escaped asset path as the item parameter; the charset
    // parameter is appended after href validation.
    out.print(xssAPI.getValidHref(request.getContextPath()+"/mnt/overlay/dam/gui/content/assets/metadataeditor.external.html"+"?item="+assetPath)+"&_charset_=utf8");
    out.write("\" data-pageheading = \"AEM Assets | Asset Metadata Editor\" data-contextpath = \"/assetdetails.html\">");
    out.print(xssAPI.encodeForHTML(i18n.get("Properties")));
    out.write("</coral-quickactions-item>\n");
    out.write("    ");
     // Edit needs the edit flag and either admin rights or an unexpired asset whose checkout is
     // free for this user.
     if(canEdit &&  (isAdmin || (!isAssetExpired && !isSubAssetExpired && checkoutAllowed))) {
    	    // Editor choice in priority order: a media set uses the carousel or set editor by
    	    // s7damType, a video type uses the video editor, an editable print asset uses the
    	    // template editor, and everything else the asset editor.
    	    String path = "/mnt/overlay/dam/gui/content/assets/assetedit.html";
    	    if (isDMSet) {
    	    	if (s7damType.equalsIgnoreCase("carouselset")) {
    	    		path = "/mnt/overlay/dam/gui/content/s7dam/sets/carousel/editor.html";
    	    	} else {
    	    		path = "/mnt/overlay/dam/gui/content/s7dam/sets/editor.html";
    	    	}
    	    } else if (dmAssetType.equals("video")) {
    	    		path = "/mnt/overlay/dam/gui/content/s7dam/shoppablevideo/editor.html";
    	    } else if (isEditablePrintAsset) {
    	    	path = "/mnt/overlay/dam/gui/content/idsprint/templates/edittemplate.html";
    	    }
     
    out.write("\n");
    out.write("    <coral-quickactions-item icon=\"edit\" class=\"foundation-anchor\" data-foundation-anchor-href=\"");
    // The escaped asset path is appended directly: /content/dam/a.jpg gives the editor page
    // followed by /content/dam/a.jpg.
    out.print(xssAPI.getValidHref(request.getContextPath() + path + assetPath));
    out.write("\" data-pageheading=\"");
    out.print(i18n.get("AEM Assets | Asset Editor"));
    out.write("\">");
    out.print(xssAPI.encodeForHTML(i18n.get("Edit")));
    out.write("</coral-quickactions-item>\n");
    out.write("    ");
    }
    out.write("\n");
    out.write("      ");
    // Find similar passes hasFeatures as the text true or false in a data attribute.
    if(canFindSimilar) {
    out.write("\n");
    out.write("      <coral-quickactions-item icon=\"imageSearch\" class=\"foundation-button image-search-quickaction-button\" data-vis-search-features=\"");
    out.print(hasFeatures);
    out.write("\"\n");
    out.write("          data-pageheading=\"");
    out.print(i18n.get("AEM Assets | Asset Editor"));
    out.write("\">");
    out.print(xssAPI.encodeForHTML(i18n.get("Find similar")));
    out.write("</coral-quickactions-item>\n");
    out.write("      ");
    }
    out.write("\n");
    out.write("\n");
    out.write("    ");
    // The location action's href template expands {+item} with the selected item's path.
    if(isOmniSearchRequest){
    out.write("\n");
    out.write("    <coral-quickactions-item icon=\"folderSearch\" class=\"foundation-collection-action\" data-foundation-collection-action='{\"action\": \"showfilelocation.link\", \"data\": {\"href\": \"/assets.html{+item}\" } }' tracking=\"ON\" data-trackingElement=\"assets-omnisearch-results-filelocation-quickaction\">");
    out.print(xssAPI.encodeForHTML(i18n.get("Show File Location")));
    out.write("</coral-quickactions-item>\n");
    out.write("    ");
    }
    out.write("\n");
    out.write("\n");
    out.write("    ");
    // Annotate needs the annotate flag, free checkout and an item that is not a live copy.
    if(canAnnotate && checkoutAllowed&& !isLiveCopy) {
    out.write("\n");
    out.write("    <coral-quickactions-item icon=\"note\" class=\"foundation-anchor\" data-foundation-anchor-href=\"");
    out.print(xssAPI.getValidHref(request.getContextPath() + "/mnt/overlay/dam/gui/content/assets/annotate.html" + assetPath));
    out.write("\">");
    out.print(xssAPI.encodeForHTML(i18n.get("Annotate")));
    out.write("</coral-quickactions-item>\n");
    out.write("\t");
    }
    out.write("\n");
    out.write("    ");

    // Copy needs admin rights or a non-sub-asset that is not expired, and never applies to live
    // copies.
    if((isAdmin || (!isSubasset && !isAssetExpired)) && !isLiveCopy) {
    
    out.write("\n");
    out.write("    <coral-quickactions-item icon=\"copy\" class=\"foundation-collection-action\" data-foundation-collection-action='{\"action\": \"cq.wcm.copy\"}'>");
    out.print(xssAPI.encodeForHTML(i18n.get("Copy")));
    out.write("</coral-quickactions-item>\n");
    out.write("    ");
    }
    out.write("\n");
    out.write("    ");
    }
    out.write("\n");
    out.write("        ");
    // The desktop edit and reveal actions sit outside the showQuickActions gate, so they appear
    // whenever desktop links are on.
    if(showDesktopLinks){
    out.write("\n");
    out.write("        ");
     // Edit desktop is offered only when the asset is not checked out by anyone and the user can
     // edit.
     if(!isCheckedOut&&canEdit){
    out.write("\n");
    out.write("        <coral-quickactions-item icon=\"scribble\" class=\"dam-asset-desktop-action cq-damadmin-admin-actions-checkout-activator\" data-path=\"");
    out.print(xssAPI.encodeForHTMLAttr(resourcePath));
    out.write("\" data-href-query=\"?action=open\">");
    out.print(xssAPI.encodeForHTML(i18n.get("Edit desktop")));
    out.write("</coral-quickactions-item>\n");
    out.write("           ");
    }
    out.write("\n");
    out.write("        <coral-quickactions-item icon=\"open\" class=\"dam-asset-desktop-action cq-damadmin-admin-actions-reveal-activator\" data-path=\"");
    out.print(xssAPI.encodeForHTMLAttr(resourcePath));
    out.write("\">");
    out.print(xssAPI.encodeForHTML(i18n.get("Reveal")));
    out.write("</coral-quickactions-item>\n");
    out.write("        ");
    }
    out.write("\n");
    out.write("</coral-quickactions>\n");
  } catch (Throwable t) {
    // A skip-page request ends silently; other failures discard buffered output and hand the error
    // to the page context.
    if (!(t instanceof SkipPageException)){
      JspWriter out = _jspx_out;
      if (out != null && out.getBufferSize() != 0)
        try { out.clearBuffer(); } catch (IOException e) {}
      if (pageContext != null) pageContext.handlePageException(t);
    }
  } finally {
    // The page context is always released, including after a failure.
    _jspxFactory.releasePageContext(pageContext);
  }
}
}
