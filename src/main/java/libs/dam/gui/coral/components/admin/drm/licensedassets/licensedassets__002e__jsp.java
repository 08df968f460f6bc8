/*
 * Renders one coral table row for a repository resource in the licensed-assets listing. Before it
 * writes the row, it works out many per-asset facts and stores them as request attributes, mostly
 * under the contentrenderer key prefix, for other scripts that render the same item. _jspService
 * drives the work: it runs the defineObjects tag, maps the user's JCR privileges to permission
 * flags and includes the smart-crop render condition. It then uses the private helpers to find
 * publication status, type label, size, expiry, lock, checkout, stock and dynamic-media state, and
 * writes a thumbnail cell and an encoded title cell. Some request attributes also act as caches
 * shared by every row in one request: the admin flag, the replication entry map, the remote mount
 * point and formatted user names keyed by user id. Fields hold only constants, plus the tag pools
 * and factories that _jspInit sets up and _jspDestroy releases.
 */
package libs.dam.gui.coral.components.admin.drm.licensedassets;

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
import com.day.cq.dam.performance.api.AssetPerformanceTracker;
import com.day.cq.dam.usage.api.AssetUsageTracker;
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
import javax.jcr.Property;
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
 * The helper methods keep no per-request data in instance fields. Everything that varies per row
 * is passed in as an argument or read from request attributes, so one instance can serve
 * concurrent requests without the rows mixing.
 */
@SuppressWarnings("serial")
public final class licensedassets__002e__jsp extends HttpJspBase
    implements JspSourceDependent {

    /**
     * Same key under which the service method stores the scene7 feature-flag result, so other
     * scripts can read whether remote handling applies.
     */
    public static final String ISREMOTE = "isremote";

    /**
     * The key is first resolved through i18n.getVar and only then HTML-encoded, so translated text
     * cannot inject markup into the page.
     */
    protected final String outVar(XSSAPI xssAPI, I18n i18n, String key) {
        return xssAPI.encodeForHTML(i18n.getVar(key));
  }

  /**
   * Attribute-context twin of outVar: it applies attribute encoding, so quotes in a translation
   * cannot break out of an HTML attribute value.
   */
  protected final String outAttrVar(XSSAPI xssAPI, I18n i18n, String key) {
      return xssAPI.encodeForHTMLAttr(i18n.getVar(key));
  }

  /**
   * Keys written into the view-settings JSON by getViewSettings. The card width, insight, date
   * format and properties keys are also the property names read from the view configuration
   * resource.
   */
  final String VIEW_SETTINGS_PN_INSIGHT = "insight";

  final String VIEW_SETTINGS_PN_NAME = "name";

  final String VIEW_SETTINGS_PN_CARD_WIDTH = "cardWidth";

  final String VIEW_SETTINGS_PN_PROPS = "properties";

  final String VIEW_SETTINGS_PN_DATE_FORMAT = "dateFormat";

  /**
   * These asset.* names are the default list of card properties, used when no view configuration
   * resource exists for the chosen view.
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
   * View name used when the user has no stored preference or when any showInsight request
   * attribute is present.
   */
  final String DEFAULT_VIEW_SETTING_NAME = "large";

  /**
   * Property of the user's preferences resource that holds the chosen view name, for example
   * "large".
   */
  final String VIEW_SETTINGS_PREFERENCE_NAME = "dam.viewsettings";

  final String COLUMN_WIDTH_PREFERENCE_NAME = "dam.viewsettings.columnWidth";

  /**
   * Bucket and path passed to the configuration resolver. With the view "large" the configuration
   * name becomes "dam/assetview/large" inside the "settings" bucket.
   */
  final String VIEW_SETTINGS_CONFIG_BUCKET = "settings";

  final String VIEW_SETTINGS_CONFIG_PATH = "dam/assetview";

  /**
   * Keys of the maps that getVideoRenditions and getAudioRenditions return. The ogg key is shared
   * by both maps because each map holds only one media kind.
   */
  final String RENDITION_TYPE_OGG = "rendition.ogg";

  final String RENDITION_TYPE_MP4 = "rendition.mp4";

  final String RENDITION_TYPE_MPEG = "rendition.mpeg";

  final String RENDITION_TYPE_WAV = "rendition.wav";

  final String RENDITION_TYPE_M4V = "rendition.m4v";

  /**
   * The three proxy keys are written together, and only when a rendition with a dam:proxyUrl
   * property was found while the dynamicmedia flag was on.
   */
  final String RENDITION_TYPE_PROXY = "rendition.proxy";

  final String RENDITION_TYPE_PROXY_THUMB = "rendition.proxy.thumbnail";

  final String RENDITION_TYPE_PROXY_MIMETYPE = "rendition.proxy.mimetype";

  /**
   * Ignores all three arguments and returns a new, empty, mutable list on every call.
   */
  private List<String> getActionRels(Resource resource, Asset asset, AccessControlManager acm) {
      return new ArrayList<String>();
  }
  
  /**
   * Picks a thumbnail path for the asset. If a best-fit rendition for the width exists and is not
   * the original, its path under jcr:content/renditions is used. If the best fit is the original,
   * the service's default thumbnail for the mime type is used unless noOriginal is set. With no
   * best fit, the original is used only when the browser can render it and dam:size is under
   * MAX_PREVIEW_SIZE. The service method calls this with width 48 and both flags false.
   */
  private String getThumbnailUrl(Asset asset, int width, boolean noOriginal, boolean isgif,
                                 SlingScriptHelper sling) {
      DefaultThumbnailService defaultThumbnailService = sling.getService(DefaultThumbnailService.class);
      // A null asset gets the generic default thumbnail, looked up with a null mime type.
      if (defaultThumbnailService != null && asset == null) {
          return defaultThumbnailService.getDefaultThumbnail(null);
      }
      String mimetype = asset.getMimeType();

      Rendition rendition = UIHelper.getBestfitRendition(asset, width);
      String resourcePath;

      if (rendition != null) {
          // Animated GIFs keep their animation only through the original, so the original is used
          // when the caller asks for it with isgif.
          if ("image/gif".equals(mimetype) && isgif) {  // Pick up the original rendition for gifs.
              resourcePath = asset.getRendition("original").getPath();
          } else if (!"original".equals(rendition.getName()) || (noOriginal)) {
              resourcePath = asset.getPath() + "/jcr:content/" + "renditions" + "/" + rendition.getName();
          } else {
              resourcePath = defaultThumbnailService.getDefaultThumbnail(mimetype);
          }
      } else {
          Rendition original = asset.getRendition("original");
          // dam:size is read as text and parsed with Long.parseLong, so a non-numeric value throws
          // NumberFormatException out of this method.
          String assetSize = asset.getMetadata("dam:size") != null ? asset.getMetadata("dam:size").toString() : null;
          if (original != null && UIHelper.canRenderOnWeb(original.getMimeType()) && assetSize != null && Long.parseLong(assetSize) < MAX_PREVIEW_SIZE) {
              resourcePath = original.getPath();
          } else {
              resourcePath = defaultThumbnailService.getDefaultThumbnail(mimetype);
          }
      }

      // Percent-encodes characters that are not allowed in a URI path, such as spaces, while
      // keeping the slashes, so the result can go straight into a src attribute.
      return Text.escapePath(resourcePath);
  }

  /**
   * Builds the list of action relations from the given permissions and states.
   */
  private List<String> getActionRels(boolean canPublish, boolean isPublished, boolean manageParent, boolean readAcl, boolean createPermission, boolean writePermission,
                                     boolean isRestrictedDownload, boolean useInHigherRes, boolean isAdmin, boolean isContentFragment) {
      // Passes a null node, so the scene7 checks are skipped, and false for canSmartCrop, so the
      // smart-crop action is never added by this overload.
      return getActionRels(null, canPublish, isPublished, manageParent, readAcl, createPermission, writePermission, isRestrictedDownload, useInHigherRes, isAdmin, isContentFragment, false);
  }

  /**
   * Builds the space-joined action classes for the selection toolbar. The node is inspected for
   * scene7 markers. Copy, publish, move, share and create rels are added only when downloads are
   * not restricted. Unpublish, delete and smart-crop rels are added whatever the restriction.
   * removefromcollection is always the first entry.
   */
  private List<String> getActionRels(Node resourceNode, boolean canPublish, boolean isPublished, boolean manageParent, boolean readAcl, boolean createPermission, boolean writePermission,
                                     boolean isRestrictedDownload, boolean useInHigherRes, boolean isAdmin, boolean isContentFragment, boolean canSmartCrop) {
      List<String> actionRels = new ArrayList<String>();
      boolean isScene7 = false;
      boolean isScene7Set=false;

      try {
          if (null != resourceNode) {
              // A dam:scene7ID in the metadata marks the asset as scene7-backed. The dam:s7damType
              // on jcr:content then decides whether it is a set: any type ending in "Set", such as
              // "ImageSet", counts.
              if (resourceNode.hasProperty("jcr:content/metadata/dam:scene7ID")) {

                  String scene7Type = StringUtils.EMPTY;
                  if (resourceNode.hasProperty("jcr:content/dam:s7damType")) {
                      scene7Type = resourceNode.getProperty("jcr:content/dam:s7damType").getString();
                  }

                  isScene7 = true;

                  if (scene7Type.endsWith("Set")) {
                      isScene7Set = true;
                  }
              }
          }
      } catch (Exception e) { } //do nothing

      actionRels.add("cq-damadmin-admin-actions-removefromcollection");

      // Admins are never restricted. Example: a non-admin with isRestrictedDownload true gets
      // restrict true, so only removefromcollection plus the unpublish, delete and smart-crop rels
      // can appear.
      boolean restrict = !isAdmin && (isRestrictedDownload || useInHigherRes);

      if (!restrict) { //only display below set of capabilities when download is not restricted OR when the current user is admin
          boolean hasShareActivator = false;

          actionRels.add("cq-siteadmin-admin-actions-copy-activator");
          // The siteadmin publish activator needs either flag. The damadmin publish and mpshare
          // activators below need isPublished itself.
          if (canPublish || isPublished) {
              actionRels.add("cq-siteadmin-admin-actions-publish-activator");
          }

          if (isPublished) {
              actionRels.add("cq-damadmin-admin-actions-publish-activator");
              // Marketplace share is not offered for scene7 sets or content fragments.
              if (!isScene7Set && !isContentFragment) {
                  actionRels.add("cq-damadmin-admin-actions-mpshare-activator");
              }
              if (isScene7) {
                  actionRels.add("cq-damadmin-admin-actions-dmpublish-activator");
              }
          }

          if (manageParent) {
              actionRels.add("cq-damadmin-admin-actions-move-activator");
          }

          // hasShareActivator is set only here, so the generic share activator appears exactly
          // when readAcl is true and downloads are not restricted.
          if (readAcl) {
              hasShareActivator = true;
              actionRels.add("cq-damadmin-admin-actions-adhocassetshare-activator");
              actionRels.add("cq-damadmin-admin-actions-publicLinkShare-activator");
          }

          if(hasShareActivator) {
              actionRels.add("cq-damadmin-admin-actions-share-activator");
          }

          //Create requires both create and write permission.
          if (createPermission && writePermission) {
              actionRels.add("cq-damadmin-admin-actions-create-activator");
          }
      }

      // This block sits outside the restriction check, so restricted users still get the unpublish
      // actions whenever isPublished is true.
      if (isPublished) {
          actionRels.add("cq-damadmin-admin-actions-unpublish-activator");
          actionRels.add("cq-siteadmin-admin-actions-unpublish-activator");
          if (!isScene7Set && !isContentFragment) {
              actionRels.add("cq-damadmin-admin-actions-mpunshare-activator");
          }
          if (isScene7) {
              actionRels.add("cq-damadmin-admin-actions-dmpublish-activator");
          }
      }

      // Delete follows manageParent alone and, like unpublish, is not affected by the download
      // restriction.
      if (manageParent) {
          actionRels.add("cq-damadmin-admin-actions-delete-activator");
      }

      if (canSmartCrop) {
          actionRels.add("cq-damadmin-admin-actions-smartcrop-activator");
      }
      return actionRels;
  }

  final String SHOW_INSIGHT = "showInsight";

  /**
   * Finds the language root above the path and takes its last segment as a language code. Example:
   * root "/content/dam/site/fr" gives dir "fr" and the result "French (fr)", with the language
   * name in the JVM default locale. A path with no language root returns "". With showRoot true,
   * the root path itself also returns "". If the code does not map to a Locale, only " (fr)" is
   * returned, with a leading space.
   */
  private String getDisplayLanguage(String path, Boolean showRoot) {
	        String dir = null;
	        String language = "";
	        final String rootPath = LanguageUtil.getLanguageRoot(path);
	        if (rootPath != null && (!showRoot || !rootPath.equals(path))) {
	            dir = rootPath.substring(rootPath.lastIndexOf("/") + 1);
	        }
	        if (dir != null) {
	            Locale local = LanguageUtil.getLocale(dir);
	            if(local!=null){
	                language = local.getDisplayLanguage();    
	            }
	            language = language + " (" + dir + ")";
	        }
	        return language;
	    }

/**
   * check if the resource is a mergedprintTemplate
   *
   * @param resourceNode Resource node to check.
   * @return whether the current asset is a mergedPrint Template or not
   */
  private boolean isMergedPrintTemplate(Node resourceNode) {
	      try {
	          if (resourceNode.hasProperty("jcr:content/metadata/dam:merged-type")) {
	          {
	              Property property = resourceNode.getProperty("jcr:content/metadata/dam:merged-type");
	              if (property.getString().equals("template")) {
	                  return true;
	              }
	          }
	      }
	      } catch (Exception e) {
	          this.log("Exception occurred while checking whether the asset is Merged print Template " + e.getMessage());
	      }
	      return false;
	  }


  /**
   * Checks whether the child catalog-pages is present under jcr:content/related or not
   *
   * @param resourceNode Resource node to check.
   * @return whether the current asset is a mergedPrint Asset or not
   */
  private boolean isMergedPrintAsset(Node resourceNode) {
	    // A catalog-pages child under jcr:content/related is the only marker checked. Repository
	    // errors are logged and treated as false.
	    try {
	        if(resourceNode.hasNode("jcr:content/related/catalog-pages")){
	        	return true;
	        }
	    } catch (Exception e) {
	        this.log("Exception occurred while checking whether the asset is Merged print asset " + e.getMessage());
	    }
	      return false;
	 }

  /**
   *
   * Checks whether asset uses indesign tags or not
   *
   * @param resourceNode Resource node to check.
   * @return whether the current asset has generated indesign tags or not
   */
  private boolean hasIndesignTags(Node resourceNode) {
	    try {
	        if(resourceNode.hasNode("jcr:content/renditions/" + getResourceName(resourceNode) + ".xml")){
	        	return true;
	        }
	    } catch (Exception e) {
	        this.log("Exception occurred while checking whether the asset has indesign tag's xml exported " + e.getMessage());
	    }
	      return false;
	 }

  /**
   * A jsp method for getting the resourceName for the passed resourceNode
   * @param resourceNode - resource node to be checked
   * @return Resource name
   * @throws RepositoryException
   */
  private static String getResourceName(Node resourceNode)
          throws RepositoryException {
      String resName = resourceNode.getName();
      int dotIndex = resName.lastIndexOf('.');

        if (dotIndex > 0) {
            resName = resName.substring(0, dotIndex);
        }
        return resName;
    }
  /**
   * A jsp method for getting the property value of a proxy rendition.
   * @param rendition A rendition.
   * @param propertyName name of the property to be fetched.
   * @return value the property.
   */
  private  String getProxyRenditionProperty(Rendition rendition,String propertyName){
  	 ValueMap valueMap = rendition.getProperties();
  	 String value = null;
  	 if(valueMap != null){
  			 value = valueMap.get(propertyName, "");
  	 }
  	 return value;
  }

  /**
   * Video renditions and proxy renditions will be retrieved from the asset renditions
   * @param asset Asset node to check.
   * @return Map<String,String> Contains a video renditions path(s)
   */
  private Map<String, String> getVideoRenditions(Asset asset, SlingScriptHelper sling) {
      String oggPath = null;
      String mp4Path = null;
      String m4vPath = null;
      Map<String, String> videoRenditions = new HashMap<String, String>();
      SlingHttpServletRequest request = sling.getRequest();
      // The allowOriginal attribute must hold a Boolean when present; the cast fails for any other
      // type. An absent attribute allows the original.
      boolean isOriginalAllowed = (request.getAttribute("allowOriginal") != null) ? (Boolean) request.getAttribute("allowOriginal") : true;
      //Dynamic Media
      boolean isDynamicMediaFFEnabled = false;
      //proxy attributes
      String proxyUrl = null;
      String proxyFullPath = null;
      String proxyMimeType = null;
      String proxyThumbnail = null;
      Features ff = sling.getService(Features.class);
      // Both getFeature and isEnabled are checked, so an unknown feature name counts as disabled.
      if (ff.getFeature("com.adobe.dam.asset.dynamicmedia.feature.flag") != null &&
              ff.isEnabled("com.adobe.dam.asset.dynamicmedia.feature.flag")) {
          isDynamicMediaFFEnabled = true;
      }

      Iterator<Rendition> renditionList = asset.listRenditions();
      while (renditionList.hasNext()) {
        	Rendition rendition = renditionList.next();
          String mimeType = rendition.getMimeType();
          if (!isOriginalAllowed && "original".equals(rendition.getName())) {
              continue;
          }
          String proxyPropPath = null;
          if(isDynamicMediaFFEnabled){
          	proxyPropPath = getProxyRenditionProperty(rendition,"dam:proxyUrl");
          }
          // A proxy rendition is taken only as a proxy; its mime type is not also matched against
          // the ogg, mp4 and m4v checks.
          if(StringUtils.isNotEmpty(proxyPropPath)){
              proxyUrl = proxyPropPath;
              String proxyDomain = DynamicMediaServicesConfigUtil.getServiceUrl(request.getResourceResolver());
              // The full proxy address is built as <service url> + "private/" + <registration id>
              // + <proxyUrl>. The service URL is expected to end with a slash and proxyUrl to
              // start with one.
              proxyFullPath = proxyDomain + "private/" +DynamicMediaServicesConfigUtil.getRegistrationId(request.getResourceResolver())+ proxyUrl;
              proxyMimeType =  rendition.getMimeType();
              proxyThumbnail =  "/is/image"+asset.getPath();
          } else {
          	if (mimeType != null) {
          		if (mimeType.equals("video/ogg")) {
          			oggPath = rendition.getPath();
          		}
          		if (mimeType.equals("video/mp4")){
          			mp4Path = rendition.getPath();
          		}
          		// Matches any mime type ending in "m4v", such as "video/x-m4v". A rendition that
          		// is both mp4 and ends in m4v would set both paths.
          		if (rendition.getMimeType().endsWith("m4v")) {
          			m4vPath = rendition.getPath();
          		}
          	}
          }
      }

      if (oggPath != null) {
          videoRenditions.put(RENDITION_TYPE_OGG, oggPath);
      }

      if (mp4Path != null) {
          videoRenditions.put(RENDITION_TYPE_MP4, mp4Path);
      }

      if (m4vPath != null) {
          videoRenditions.put(RENDITION_TYPE_M4V, m4vPath);
      }

      // The proxy thumbnail is the image-server path "/is/image" followed by the asset path, and
      // is set together with the proxy URL and mime type.
      if (proxyFullPath != null) {
      		videoRenditions.put(RENDITION_TYPE_PROXY, proxyFullPath);
      		videoRenditions.put(RENDITION_TYPE_PROXY_THUMB, proxyThumbnail);
      		videoRenditions.put(RENDITION_TYPE_PROXY_MIMETYPE, proxyMimeType);

      }
      return videoRenditions;
  }
  /**
   * An asset is playable as video if its mime type contains "video" or is flash, and either a
   * usable rendition exists or the original is allowed and is one of the listed formats. Example:
   * "video/quicktime" with no renditions and the original allowed gives true; with allowOriginal
   * false it gives false.
   */
  private boolean isSupportedVideo(Asset asset, SlingScriptHelper sling) {
      if (asset != null) {
    	  	boolean isOriginalAllowed = (sling.getRequest().getAttribute("allowOriginal") != null) ? (Boolean) sling.getRequest().getAttribute("allowOriginal") : true;
          String mimeType = asset.getMimeType();
          if (mimeType == null) {
          	return false;
          }
          return (((mimeType.contains("video") || mimeType.equals("application/x-shockwave-flash")) &&
                  ((!getVideoRenditions(asset, sling).isEmpty()) || (isOriginalAllowed &&
                  (mimeType.equals("video/mp4") || mimeType.equals("video/ogg") || mimeType.equals("video/quicktime") || mimeType.equals("video/webm") || mimeType.equals("video/x-ms-wmv") || mimeType.equals("application/x-shockwave-flash"))))));
      }
      return false;
  }

  /**
   * Audio renditions will be retrieved from the asset renditions
   *
   * @param asset Asset node to check.
   * @return Map<String,String> Contains a audio renditions path(s)
   */
  private Map<String, String> getAudioRenditions(Asset asset, SlingScriptHelper sling) {
      String oggPath = null;
      String mpegPath = null;
      String wavPath = null;
      Map<String, String> audioRenditions = new HashMap<String, String>();
      SlingHttpServletRequest request = sling.getRequest();
      boolean isOriginalAllowed = (request.getAttribute("allowOriginal") != null) ? (Boolean) request.getAttribute("allowOriginal") : true;
      Iterator<Rendition> renditionList = asset.listRenditions();
      while (renditionList.hasNext()) {
          Rendition rendition = renditionList.next();
          if (!isOriginalAllowed && "original".equals(rendition.getName())) {
              continue;
          }
          if (rendition.getMimeType().equals("audio/ogg")) {
              oggPath = rendition.getPath();
          }
          if (rendition.getMimeType().equals("audio/mpeg")) {
              mpegPath = rendition.getPath();
          }
          // Both "audio/x-wav" and "audio/wav" renditions fill the wav entry.
          if ((rendition.getMimeType().equals("audio/x-wav")) || (rendition.getMimeType().equals("audio/wav"))) {
              wavPath = rendition.getPath();
          }
      }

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
   * Needs "audio" in the mime type plus either a rendition found by getAudioRenditions or an
   * allowed original of type mpeg, ogg or x-wav. An original of "audio/wav" qualifies only through
   * the renditions map.
   */
  private boolean isSupportedAudio(Asset asset, SlingScriptHelper sling) {
      if (asset != null) {
          boolean isOriginalAllowed = (sling.getRequest().getAttribute("allowOriginal") != null) ? (Boolean) sling.getRequest().getAttribute("allowOriginal") : true;
          String mimeType = asset.getMimeType();
          if (mimeType == null) {
              return false;
          }
          return mimeType.contains("audio")
                  && ((!getAudioRenditions(asset, sling).isEmpty()) || (isOriginalAllowed && (mimeType.equals("audio/mpeg")
                  || mimeType.equals("audio/ogg")
                  || mimeType.equals("audio/x-wav"))));
      }
      return false;
  }

  /**
   * Absent attribute means the original is allowed. A present value must be a Boolean.
   */
  private boolean isOriginalAllowed(final HttpServletRequest request) {
      return (request.getAttribute("allowOriginal") != null) ? (Boolean) request.getAttribute("allowOriginal") : true;
  }

  /**
   * Byte limit: an original that the browser can render is used as its own thumbnail only when its
   * dam:size is below this value.
   */
  final long MAX_PREVIEW_SIZE = 5242880L;
  /**
   * Portal replication properties on jcr:content, read by getPublicationStatus before it falls
   * back to the standard replication data.
   */
  final String REPLICATION_ACTION_STATUS_PROP = "dam:portalReplicationAction";
  final String REPLICATION_LAST_PUBLISHED = "dam:portalReplicationDate";
  /**
   * defaultValue is not consulted; the title comes from DamUtil.getTitle alone.
   */
  private String getResourceTitle(Resource resource, String defaultValue) {
      return DamUtil.getTitle(resource);
  }


  /**
   * Only a position above zero produces text. "Activate" yields the publication message and any
   * other action the un-publication message. Example: position 3 with "Activate" gives
   * "Publication Pending. #3 in the queue."
   */
  private String getStatus(int position, String pendingAction, I18n i18n) {
      String pendingStatus = "";

      if (position > 0) {
          if ("Activate".equals(pendingAction)) {
              pendingStatus = i18n.get("Publication Pending. #{0} in the queue.",
                      "0 is the position in the queue", position);
          } else {
              pendingStatus = i18n.get("Un-publication Pending. #{0} in the queue.",
                      "0 is the position in the queue", position);
          }
      }
      return pendingStatus;
  }

  /**
   * Get the pending status, if the asset is pending for replication.
   * @return The status.
   */
  private String getPublicationPendingStatus(ReplicationStatus status, I18n i18n) {
      if (status == null) {
          return "";
      }

      String pendingAction = "";
      int position = -1;
      // Keeps the entry with the highest queue position and its action. With entries at positions
      // 0 and 3, position becomes 3 and the message shows #4 after the increment below.
      for (ReplicationQueue.Entry entry : status.getPending()) {
          if (entry.getQueuePosition() > position) {
            position = entry.getQueuePosition();
              pendingAction = entry.getAction().getType().getName();
          }
      }
      // Moves the 0-based queue position to the 1-based number shown to users. With no pending
      // entries -1 becomes 0, so getStatus returns "".
      position ++;
      return getStatus(position, pendingAction, i18n);
  }

  /**
   * Reads the per-request map that the service method builds, which holds action name and queue
   * position per path. A path missing from the map gives position -1, then 0 after the increment,
   * so the result is "". Example: ("Activate", 2) gives "#3".
   */
  private String getPublicationPendingStatus(final HttpServletRequest request, final Resource assetResource, I18n i18n) {
      String pendingAction = "";
      int position = -1;
      String assetPath = assetResource.getPath();
      Map<String, Pair<String, Integer>> entryMap =
              (Map<String, Pair< String, Integer>>) request.getAttribute("buildEntryMap");
      if (entryMap != null && entryMap.containsKey(assetPath)) {
          Pair<String, Integer> status = entryMap.get(assetPath);
          pendingAction = status.getKey();
          position = status.getValue();
      }
      position ++;
    return getStatus(position, pendingAction, i18n);
    }

  /**
   * Joins the on-time and off-time lines with a newline, and only when both are present. Each time
   * is formatted by formatTime in the given locale. Null values or neither property give "".
   */
  private String getOnOffTimeStatus(ValueMap values, I18n i18n, Locale locale) {
      if (values == null) {
          return "";
      }

      Calendar onTime = values.get("onTime", Calendar.class);
      Calendar offTime = values.get("offTime", Calendar.class);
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
   * Formats in the given locale, in the system default time zone. A null time fails when
   * unboxed.
   */
  private String formatTime(Locale locale, Long time) {
      // MEDIUM style depends on the locale, so the same instant reads differently for different
      // users. The zone is the server's default, not the user's.
      DateTimeFormatter formatter = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM).withLocale(locale);
      Date dateStr = new Date(time);
      ZonedDateTime zonedDateTime = dateStr.toInstant().atZone(ZoneId.systemDefault());
      return zonedDateTime.format(formatter);
  }

  /**
   * Mutable result holder. action is "PUBLISH", "UNPUBLISH" or null. pending and later can both be
   * set, and in that case the pending texts win in getBriefStatus and getDetailedStatus.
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
       * Maps the action to an icon name: "globe" for PUBLISH, "globeStrike" for UNPUBLISH, null
       * for others. action must be set before this is called.
       */
      public String getIcon() {
        String iconName = null;
        if (action.equalsIgnoreCase("PUBLISH")) {
            iconName = "globe";
        } else if (action.equalsIgnoreCase("UNPUBLISH")) {
            iconName = "globeStrike";
        }
        return iconName;
      }

      public String getBriefStatus() {
        String status = "";
        if (isLater()) {
            status = "Later";
        }
        // Checked after later so that a pending replication overrides a scheduled one.
        if (isPending()) {
            status = "Pending";
        }
        return status;
      }

      public String getDetailedStatus() {
        String status = "";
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
   * Prefers the request's buildEntryMap when it exists, even if that map has no entry for this
   * path, in which case "" is returned. Only without the map does it query ReplicationStatus,
   * again taking the action of the highest queue position.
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
   * Tries three sources in order. First, pending replication queue entries, which set pending and
   * the action. Next, scheduled publish or unpublish workflows, which set later. Last, when
   * neither applies, cq:lastReplicated and cq:lastReplicationAction on jcr:content. An asset never
   * replicated comes back with a null action and no date.
   */
  private PublicationStatus getOtherPublicationStatus(final HttpServletRequest request, final Resource assetResource, I18n i18n) {
      PublicationStatus status = new PublicationStatus();
      String pendingStatus;
      // The buildEntryMap attribute is set by the service method before any status lookup, so the
      // map branch is the one normally taken there.
      if (request.getAttribute("buildEntryMap") != null) {
          pendingStatus = getPublicationPendingStatus(request, assetResource, i18n);
      } else {
          pendingStatus = getPublicationPendingStatus(assetResource.adaptTo(ReplicationStatus.class), i18n);
      }

      if (pendingStatus.length() > 0) {
          status.setPending(true);
          status.setPendingStatus(pendingStatus);
          // The action comes from the pending queue entry: Activate means PUBLISH, any other UNPUBLISH.
          if ("Activate".equals(getPendingAction(request, assetResource))) {
              status.setAction("PUBLISH");
          } else {
              status.setAction("UNPUBLISH");
          }
      } else {
          List<Workflow> scheduled = getScheduledWorkflows(assetResource.adaptTo(WorkflowStatus.class));
          if (!scheduled.isEmpty()) {
              status.setLater(true);
              status.setLaterStatus(getScheduledStatus(scheduled, i18n, assetResource, request));
              // getScheduledWorkflows sorts by start time ascending, so the last element is the
              // most recently started workflow, and its kind decides the action.
              Workflow workflow = scheduled.get(scheduled.size() - 1);
              if (isScheduledActivationWorkflow(workflow)) {
                  status.setAction("PUBLISH");
              } else {
                  status.setAction("UNPUBLISH");
              }
          }
      }

      if (!status.isPending() && !status.isLater()) {
          Resource jcrContent = assetResource.getChild("jcr:content");
          if (jcrContent != null) {
              ValueMap values = jcrContent.getValueMap();
              Calendar timeRep = values.get("cq:lastReplicated", Calendar.class);
              if (timeRep != null) {
                  status.setLastReplicationDate(timeRep.getTime());
              }
              String replicationAction = values.get("cq:lastReplicationAction", String.class);
              if ("Deactivate".equals(replicationAction)) {
                  status.setAction("UNPUBLISH");
              } else if ("Activate".equals(replicationAction)) {
                  status.setAction("PUBLISH");
              }
          }
      }
      return status;
  }

  /**
   * Get the current publication status of the asset.
   * @return The publication status.
   */
  private PublicationStatus getPublicationStatus(final HttpServletRequest request, final Resource assetResource, I18n i18n) {
      PublicationStatus status = new PublicationStatus();
      Resource jcrContentResource = assetResource.getChild( "jcr:content");
      if (jcrContentResource != null) {
          ValueMap jcrProps = jcrContentResource.adaptTo(ValueMap.class);

          if (jcrProps.containsKey(REPLICATION_ACTION_STATUS_PROP)) {
              if (!jcrProps.containsKey(REPLICATION_LAST_PUBLISHED) ||
                      (jcrProps.get("cq:lastReplicated", Calendar.class) != null &&
                      jcrProps.get(REPLICATION_LAST_PUBLISHED, Calendar.class).compareTo(jcrProps.get("cq:lastReplicated", Calendar.class)) >= 0)) {
                  String action = jcrProps.get(REPLICATION_ACTION_STATUS_PROP, String.class);
                  Calendar date = jcrProps.get(REPLICATION_LAST_PUBLISHED, Calendar.class);
                  if ("ActivateQueued".equals(action)) {
                      status.setPending(true);
                      status.setPendingStatus(i18n.get("Publication Pending."));
                      status.setAction("PUBLISH");
                  }
                  if ("DeactivateQueued".equals(action)) {
                      status.setPending(true);
                      status.setPendingStatus(i18n.get("Un-publication Pending."));
                      status.setAction("UNPUBLISH");
                  }
                  if ("Activate".equals(action)) {
                      status.setAction("PUBLISH");
                      if (date != null) {
                          status.setLastReplicationDate(date.getTime());
                      }
                  }
                  if ("Deactivate".equals(action)) {
                      status.setAction("UNPUBLISH");
                      if (date != null) {
                          status.setLastReplicationDate(date.getTime());
                      }
                  }
                  //Fall back to the replication status if replication failed.
                  if ("ActivateErrored".equals(action) || "DeactivateErrored".equals(action)) {
                      status = getOtherPublicationStatus(request, assetResource, i18n);
                  }
              } else {
                  status = getOtherPublicationStatus(request, assetResource, i18n);
              }

          } else {
              status = getOtherPublicationStatus(request, assetResource, i18n);
          }
      } else {
          status = getOtherPublicationStatus(request, assetResource, i18n);
      }
      return status;
  }

  /**
   * Uses the resource of the request itself, which in the service method is the row's own
   * resource.
   */
  private PublicationStatus getPublicationStatus(final HttpServletRequest request, I18n i18n) {
      final Resource assetResource = ((SlingHttpServletRequest) request).getResource();
      return getPublicationStatus(request, assetResource, i18n);
  }

  /**
   * Get the status of the scheduled the publication/unpublication.
   * @param scheduled The scheduled.
   * @param i18n      The i18n.
   * @param assetResource       The assetResource.
   * @return The status.
   */
  private String getScheduledStatus(List<Workflow> scheduled, I18n i18n, final Resource assetResource, final HttpServletRequest request) {
      SlingHttpServletRequest slingRequest = (SlingHttpServletRequest) request;
      final String path = assetResource.getPath();
      StringBuilder status = new StringBuilder();
      int i = 0;
      for (Workflow workflow : scheduled) {
          if (i > 0) {
              status.append("\n\n");
          }
          if (isScheduledActivationWorkflow(workflow)) {
              status.append(i18n.get("Publication Pending")).append("\n");
              try {
                  // The versions metadata is a JSON object keyed by asset path. If the object has
                  // no key for this path, JSONObject.get throws and the version line is skipped,
                  // as it is for malformed JSON.
                  String versions = workflow.getWorkflowData().getMetaDataMap().get("versions", String.class);
                  if (versions != null) {
                      //if versions are specified this action is for a version.
                      String ver = new JSONObject(versions).get(path).toString();
                      if (StringUtils.isNotEmpty(ver)) {
                          status.append(i18n.get("Version")).append(": ").append(ver).append("\n");
                      }
                  }
              } catch (JSONException e) {
              //invalid or missing version data is ignored
              }
          } else {
              status.append(i18n.get("Un-publication Pending")).append("\n");
          }
          status.append(i18n.get("Scheduled")).append(": ");
          // Without absoluteTime, the line reads "Scheduled: " followed directly by the initiator
          // in parentheses.
          Long absoluteTime = workflow.getWorkflowData().getMetaDataMap().get("absoluteTime", Long.class);
          if (absoluteTime != null) {
              Locale locale = slingRequest.getLocale();
              status.append(formatTime(locale, absoluteTime));
          }
          status.append(" (").append(AuthorizableUtil.getFormattedName(slingRequest.getResourceResolver(), workflow.getInitiator())).append(")");
          i++;
      }

      return status.toString();
  }

  /**
   * Get the scheduled workflows.
   *
   * @param wfStatus The workflow status adaptable.
   * @return The scheduled workflow, empty if no scheduled workflow exists.
   */
  private List<Workflow> getScheduledWorkflows(WorkflowStatus wfStatus) {
      List<Workflow> scheduled = new LinkedList<Workflow>();
      if (wfStatus != null) {
          List<Workflow> workflows = wfStatus.getWorkflows(false);

          for (final Workflow w : workflows) {
              if (isScheduledActivationWorkflow(w) || isScheduledDeactivationWorkflow(w)) {
                  scheduled.add(w);
              }
          }
      }
      Collections.sort(scheduled, new Comparator<Workflow>() {
          @Override
          public int compare(Workflow w1, Workflow w2) {
              return w1.getTimeStarted().compareTo(w2.getTimeStarted());
          }
      });
      return scheduled;
  }

  /**
   * Check if the given workflow is a scheduled publication.
   * @param workflow The given workflow
   */
  private boolean isScheduledActivationWorkflow(final Workflow workflow) {
      if (workflow == null) {
          return false;
      }
      if (workflow.getWorkflowModel().getId().equals("/etc/workflow/models/scheduled_activation/jcr:content/model") ||
                  workflow.getWorkflowModel().getId().equals("/var/workflow/models/scheduled_activation") ||
                  workflow.getWorkflowModel().getId().equals("/var/workflow/models/scheduled_tree_activation")) {
      return true;
      }
      return false;
  }

  /**
   * Check if the given workflow is a scheduled un-publication.
   * @param workflow The given workflow
   */
  private boolean isScheduledDeactivationWorkflow(final Workflow workflow) {
      if (workflow == null) {
          return false;
      }
      if ((workflow.getWorkflowModel().getId().equals("/etc/workflow/models/scheduled_deactivation/jcr:content/model")) ||
              (workflow.getWorkflowModel().getId().equals("/var/workflow/models/scheduled_deactivation")))  {
          return true;
      }
      return false;
  }

  /**
   * get viewsettings information from the user preference else default settings.
   *
   * @param sling Sling helper object
   * @return JSON object with view settings information from the user preference
   *         else default settings.
   */
  private JSONObject getViewSettings(SlingScriptHelper sling) {
      Authorizable userAuth = sling.getRequest().getResourceResolver().adaptTo(Authorizable.class);
      UserPropertiesManager upm = sling.getRequest().getResourceResolver().adaptTo(UserPropertiesManager.class);
      Resource preferenceRsrc = null;
      String viewSetting = null;
      JSONObject settings = null;
      // try fetching user preference
      try {
          // Use configured user properties manager to get the preferences
          UserProperties up = upm.getUserProperties(userAuth.getID(), "");
          if (up != null) {
              preferenceRsrc = up.getResource("preferences");
          }
      // on any exception set null to preference string so to use default
      } catch (RepositoryException e) {
          preferenceRsrc = null;
      }

      if (preferenceRsrc != null) {
          viewSetting = (String) preferenceRsrc.getValueMap().get(VIEW_SETTINGS_PREFERENCE_NAME);
      }

      // Only presence is tested, so showInsight set to false still forces the default view.
      if (sling.getRequest().getAttribute(SHOW_INSIGHT) != null || viewSetting == null) {
          viewSetting = DEFAULT_VIEW_SETTING_NAME;
      }
      try {
          ValueMap vsConfig = getViewConfigValueMap(viewSetting, sling);
          if (vsConfig == null) { //In case the setting node is not found, then set to default
              settings = new JSONObject();
              settings.put(VIEW_SETTINGS_PN_NAME, DEFAULT_VIEW_SETTING_NAME);
              settings.put(VIEW_SETTINGS_PN_CARD_WIDTH, 242L);
              settings.put(VIEW_SETTINGS_PN_INSIGHT, false);
              settings.put(VIEW_SETTINGS_PN_DATE_FORMAT, "");
              String[] propList = {VIEW_PN_LAST_MODIFICATION,VIEW_PN_IS_MERGED_PRINT_TEMPLATE,VIEW_PN_CHECKED_OUT_BY,
                    VIEW_PN_PUBLISHED_DATE, VIEW_PN_STATUS,VIEW_PN_IS_ASSETEXPIRED,VIEW_PN_SIZE, VIEW_PN_COMMENTS_COUNT,
                    VIEW_PN_RESOLUTION, VIEW_PN_AVERAGE_RATING};
              settings.put(VIEW_SETTINGS_PN_PROPS, new JSONArray(propList));
          } else {
              // create json string for the settings
              settings = new JSONObject();
              settings.put(VIEW_SETTINGS_PN_NAME, viewSetting);
              // Card width and insight are copied as whatever objects the configuration holds.
              // Date format defaults to "" when unset.
              settings.put(VIEW_SETTINGS_PN_CARD_WIDTH, vsConfig.get(VIEW_SETTINGS_PN_CARD_WIDTH));
              settings.put(VIEW_SETTINGS_PN_INSIGHT, vsConfig.get(VIEW_SETTINGS_PN_INSIGHT));
              settings.put(VIEW_SETTINGS_PN_DATE_FORMAT, vsConfig.get(VIEW_SETTINGS_PN_DATE_FORMAT, ""));
              String[] propList = vsConfig.get(VIEW_SETTINGS_PN_PROPS, String[].class);
              settings.put(VIEW_SETTINGS_PN_PROPS, new JSONArray(propList));
          }
      } catch (JSONException e) {
          // need not do anything
      }
      return settings;
  }


  /**
   * @param viewSettingName Name of the view settings configuration
   * @param sling Sling helper object
   * @return return the view configuration resource if defined else null
   */
  private Resource getViewConfigResource(String viewSettingName, SlingScriptHelper sling) {
      Resource resource = null;
      Resource tenantAssetRoot = null;
      final ConfigurationResourceResolver resolver = sling.getService(ConfigurationResourceResolver.class);
      if (resolver != null) {
          // Get tenant asset root
          tenantAssetRoot = sling.getRequest().getResourceResolver().getResource(DamUtil.getTenantAssetsRoot(sling.getRequest().getResourceResolver()));
          resource = resolver.getResource(tenantAssetRoot, VIEW_SETTINGS_CONFIG_BUCKET, VIEW_SETTINGS_CONFIG_PATH + "/" + viewSettingName);
      }
      return resource;
  }

  /**
   * @param viewSettingName Name of the view settings configuration
   * @param sling Sling helper object
   * @return config value map if defined else null
   */
  private ValueMap getViewConfigValueMap(String viewSettingName, SlingScriptHelper sling) {
      // Null here tells getViewSettings to use its built-in defaults.
      Resource resource = getViewConfigResource(viewSettingName, sling);
      if (resource != null) {
          return resource.getValueMap();
      }
      return null;
  }

  /**
   * Returns the list of view setting  Properties(strings present in the json array).
   *
   * @param props JSON array of view setting properties
   * @return list of view setting  properties
   */
  private List<String> getViewSettingProperties(JSONArray props) {
      List<String> propList = new ArrayList<String>();
      if(props != null) {
          try {
              for (int i = 0; i < props.length(); i++) {
                  propList.add(props.getString(i));
              }
          } catch (JSONException e) {
              // ignore any exception
          }
      }
      return propList;
  }

  /**
   * check if the current resource is a content fragment.
   *
   * @param resource resource.
   * @return True if the node is a content fragment, false otherwise.
   */
  private boolean isContentFragment(Resource resource) {
      Resource jrcContent = resource.getChild("jcr:content");
      boolean isFragment = false;
      if (jrcContent != null) {
          isFragment = jrcContent.adaptTo(ValueMap.class).get("contentFragment", false);
      }
      if(!isFragment) {
          return false;
      }
      ResourceResolver resolver = resource.getResourceResolver();

      return resolver.getResource("/libs/dam/cfm/admin/content/fragment-editor") != null;
  }

  /**
   * check if the current resource is a live copy.
   *
   * @param resource The resource to check
   * @return True if live copy.
   */
  private boolean isLiveCopy(final Resource resource) {
      // The resolver must adapt to a LiveRelationshipManager; the result is only tested for a live
      // relationship, not for its kind.
      final LiveRelationshipManager liveRelationshipManager = resource.getResourceResolver().adaptTo(LiveRelationshipManager.class);
      return liveRelationshipManager.hasLiveRelationship(resource);
  }

  /**
   * Convenience overload chain. Each shorter form fills the later flags and delegates to the next
   * longer one. This form sets content fragment, async extract, snippet creation and fragment
   * editing to false and download permission to true.
   */
  private List<String> getAssetActionRels(boolean manageParent, boolean assetPermission, boolean readPermission, boolean createPermission, boolean writePermission,
                                          boolean useInHigherRes, boolean canDownload, boolean enabled) {
      return getAssetActionRels(manageParent, assetPermission, readPermission, createPermission, writePermission, useInHigherRes, canDownload, enabled, false, false, false, true, false);
  }

  private List<String> getAssetActionRels(boolean manageParent, boolean assetPermission, boolean readPermission, boolean createPermission, boolean writePermission,
                                          boolean useInHigherRes, boolean canDownload, boolean enabled, boolean isContentFragment) {
      // Like the shortest form but keeps the caller's isContentFragment.
      return getAssetActionRels(manageParent, assetPermission, readPermission, createPermission, writePermission, useInHigherRes, canDownload, enabled, isContentFragment, false, false, true, false);
  }


  private List<String> getAssetActionRels(boolean manageParent, boolean assetPermission, boolean readPermission, boolean createPermission, boolean writePermission,
                                          boolean useInHigherRes, boolean canDownload, boolean enabled, boolean isContentFragment, boolean asyncExtractAssetsEnabled) {
       // Adds the caller's asyncExtractAssetsEnabled. Snippet creation stays false, download
       // permission true, fragment editing false.
       return getAssetActionRels(manageParent, assetPermission, readPermission, createPermission, writePermission, useInHigherRes, canDownload, enabled, isContentFragment, asyncExtractAssetsEnabled, false, true, false);
  }

  private List<String> getAssetActionRels(boolean manageParent, boolean assetPermission, boolean readPermission, boolean createPermission, boolean writePermission,
                                          boolean useInHigherRes, boolean canDownload, boolean enabled, boolean isContentFragment, boolean asyncExtractAssetsEnabled,
                                          boolean enableSnippetCreation, boolean downloadPermission) {
       // This form, unlike the shorter ones, passes true for canEditFragment.
       return getAssetActionRels(manageParent, assetPermission, readPermission, createPermission, writePermission, useInHigherRes, canDownload, enabled, isContentFragment, asyncExtractAssetsEnabled, enableSnippetCreation, downloadPermission, true);
  }

  private List<String> getAssetActionRels(boolean manageParent, boolean assetPermission, boolean readPermission, boolean createPermission, boolean writePermission,
                                          boolean useInHigherRes, boolean canDownload, boolean enabled, boolean isContentFragment, boolean asyncExtractAssetsEnabled,
                                          boolean enableSnippetCreation, boolean downloadPermission, boolean canEditFragment) {
       // Stock handling is off here: not a stock asset, not licensed, stock disabled.
       return getAssetActionRels(manageParent, assetPermission, readPermission, createPermission, writePermission, useInHigherRes, canDownload, enabled, isContentFragment, asyncExtractAssetsEnabled,
                                 enableSnippetCreation, downloadPermission, canEditFragment, false, false, false);
  }

  private List<String> getAssetActionRels(boolean manageParent, boolean assetPermission, boolean readPermission, boolean createPermission, boolean writePermission,
                                          boolean useInHigherRes, boolean canDownload, boolean enabled, boolean isContentFragment, boolean asyncExtractAssetsEnabled,
                                          boolean enableSnippetCreation, boolean downloadPermission, boolean canEditFragment, boolean isStockAsset,
                                          boolean isStockAssetLicensed, boolean stockEnabled) {
       // Leaves the approve action disabled.
       return getAssetActionRels(manageParent, assetPermission, readPermission, createPermission, writePermission, useInHigherRes, canDownload, enabled, isContentFragment, asyncExtractAssetsEnabled,
                                 enableSnippetCreation, downloadPermission, canEditFragment, isStockAsset, isStockAssetLicensed, stockEnabled, false);
  }

  private List<String> getAssetActionRels(boolean manageParent, boolean assetPermission, boolean readPermission, boolean createPermission, boolean writePermission,
                                          boolean useInHigherRes, boolean canDownload, boolean enabled, boolean isContentFragment, boolean asyncExtractAssetsEnabled,
                                          boolean enableSnippetCreation, boolean downloadPermission, boolean canEditFragment, boolean isStockAsset,
                                          boolean isStockAssetLicensed, boolean stockEnabled, boolean enableApproveAction) {
       // Leaves Teams asset creation disabled.
       return getAssetActionRels(manageParent, assetPermission, readPermission, createPermission, writePermission, useInHigherRes, canDownload, enabled, isContentFragment, asyncExtractAssetsEnabled,
                                 enableSnippetCreation, downloadPermission, canEditFragment, isStockAsset, isStockAssetLicensed, stockEnabled, enableApproveAction, false);
  }
  /*
   * Builds the list of asset action relations from the given permissions and asset states.
   */
  private List<String> getAssetActionRels(boolean manageParent,
                                          boolean assetPermission,
                                          boolean readPermission,
                                          boolean createPermission,
                                          boolean writePermission,
                                          boolean useInHigherRes,
                                          boolean canDownload,
                                          boolean enabled,
                                          boolean isContentFragment,
                                          boolean asyncExtractAssetsEnabled,
                                          boolean enableSnippetCreation,
                                          boolean downloadPermission, 
                                          boolean canEditFragment,
                                          boolean isStockAsset,
                                          boolean isStockAssetLicensed,
                                          boolean stockEnabled,
                                          boolean enableApproveAction,
                                          boolean enableCreateTeamsAsset) {


      List<String> actionRels = new ArrayList<String>();

      // Show asset workflow action in toolbar
      actionRels.add("cq-damadmin-admin-actions-createworkflow");

      // The fragment editor entry needs both the fragment state and edit rights. Approval adds a
      // launch action beside it.
      if (isContentFragment && canEditFragment) {
          actionRels.add("aem-assets-admin-actions-edit-fragment-activator");
          if(enableApproveAction) {
              actionRels.add("cq-damadmin-admin-actions-createlaunch");
          }
      }


      // show manage parent actions on the asset
      if (manageParent) {
          // Fragments get their own properties activator in place of the generic one.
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

      // Open action and activator.
      if (assetPermission) {
          actionRels.add("cq-damadmin-admin-actions-open-activator");
          actionRels.add("aem-assets-admin-actions-shoppableedit-activator");
          actionRels.add("cq-damadmin-admin-actions-createversion");
          actionRels.add("dam-asset-reprocessassets-action-activator");
          // Live copy and relate actions are for ordinary assets only. Fragments get live copy
          // only with enableCreateTeamsAsset.
          if (!isContentFragment) {
              actionRels.add("cq-damadmin-admin-actions-createlivecopy");
              actionRels.add("cq-siteadmin-admin-actions-relate-activator");
              actionRels.add("cq-siteadmin-admin-actions-unrelate-activator");
          } else {
          	if(enableCreateTeamsAsset){
          		actionRels.add("cq-damadmin-admin-actions-createlivecopy");
          	}
              if(enableApproveAction) {
                  actionRels.add("cq-damadmin-admin-actions-createlaunch");
              }
          }
      }

      // add an the action Note
      if (readPermission) {
          actionRels.add("cq-damadmin-admin-actions-open-activator");
          actionRels.add("icon-note");
      }

      // add an the action Edit
      if ((createPermission || isContentFragment) && (useInHigherRes || !canDownload)) {
          if(!isContentFragment || !canEditFragment) {
              actionRels.add("aem-assets-admin-actions-edit-activator");
          }
          actionRels.add("dam-assetedit-action-select");
      }

      // add an the action Annotate
      if (writePermission) {
          actionRels.add("aem-assets-admin-actions-annotate-activator");
          actionRels.add("cq-project-admin-actions-annotate-activator");
      }

      // show the download action only if download is permitted
      if ((useInHigherRes || !canDownload && !enabled) && (downloadPermission)) {
          if (!isContentFragment) {
              actionRels.add("cq-damadmin-admin-actions-download-activator");
          } else {
              actionRels.add("cq-damadmin-admin-actions-downloadcf-activator");
          }
      }

      if (asyncExtractAssetsEnabled) {
          actionRels.add("cq-damadmin-admin-actions-extract-activator");
     }

      if (assetPermission && enableSnippetCreation) {
          actionRels.add("cq-damadmin-admin-actions-createsnippet-activator");
      }
	  
	  // Stock actions appear only when stock is enabled and the asset comes from stock. Unlicensed
	  // assets get the license action and licensed ones the license-again action.
	  if(stockEnabled && isStockAsset){
          actionRels.add("cq-damadmin-admin-actions-stock-viewsimilar-activator");
          actionRels.add("cq-damadmin-admin-actions-stock-viewexternal-activator");
          if(!isStockAssetLicensed){
              actionRels.add("cq-damadmin-admin-actions-stock-license-activator");
          } else {
              actionRels.add("cq-damadmin-admin-actions-stock-licenseagain-activator");
          }
      }
	  
      return actionRels;
  }

  /**
   * determines if the current asset is archive
   * @param metadataResource metadata resource
   */
  private boolean isArchive(Resource metadataResource) {
      boolean archive = false;
      ValueMap valueMap = ResourceUtil.getValueMap(metadataResource);
      if (valueMap.get("dc:format", "").equals("application/zip")) {
          archive = true;
      }
      return archive;
  }

    /**
     * This method retuns if the current asset is an editable print asset
     *
     * @return true if it is Indesign Template Asset
     */
    private boolean isEditablePrintAsset(Node resourceNode) {
    	    try {
                return isIdsTemplateAsset(resourceNode);
    	    } catch (Exception e) {
    	        log("Exception occurred while checking whether the asset is editable print asset " + e.getMessage());
    	    }
    	    return false;
    	}

    /**
     * This method checks if an asset has a template type other than "catalog"
     *
     * @param resourceNode Resource node to check.
     * @return whether the current asset is an indesign template asset or not
     */
    private boolean isIdsTemplateAsset(Node resourceNode) {
    	try {
    		Node metadataNode = resourceNode.getNode("jcr:content/metadata");
    	    if (metadataNode.hasProperty("dam:templateType")) {
                Property property = metadataNode.getProperty("dam:templateType");
                String templateTypeName = property.getString();
                if (!"catalog".equals(templateTypeName)) {
                    return true;
                }
            }
    	} catch (Exception e) {
    	    log("Exception occurred while getting indesign template asset type" + e.getMessage());
    	}
        return false;
    }

    /**
     * Determines whether the current resource is to the remote dam asset.
     *
     * @param asset The current asset to check.
     * @param mountPoint The mountpoint path for remote dam.
     * @return true if the resource is the remote dam asset.
     */
    private boolean isRemoteAsset(Asset asset, String mountPoint) {
        Resource res = asset.adaptTo(Resource.class);
        String path = res.getPath();

        if (path.startsWith(mountPoint)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * This method returns the template type of an asset
     *
     * @param asset the asset
     * @return templateType of the asset
     */
    private String getTemplateType(Asset asset){
    	try {
    		Node resourceNode = asset.adaptTo(Node.class);
    		Node metadataNode = resourceNode.getNode("jcr:content/metadata");
    		return metadataNode.getProperty("dam:templateType").getString();
    	} catch(Exception e){
    		log("Exception occurred while checking whether the asset indesign template asset " + e.getMessage());
    	}
    	return "INDESIGN";
    }

    /**
     * Check if the resource is a catalog page
     *
     * @param resource Resource node to check.
     * @return Whether the current asset is a catalog page or not
     */
    boolean isCatalogPage(Resource resource) {
        boolean isCatalogPage = false;
        Resource content = resource.getChild("jcr:content");
        if (content != null) {
            Node node = content.adaptTo(Node.class);
            try {
                if (node != null && node.hasProperty("idsprint-master") && node.getProperty("idsprint-master").getBoolean()) {
                    isCatalogPage = true;
                }
            } catch (Exception e) {
                //do nothing
            }
        }
        return isCatalogPage;
    }

    /**
     * Utility function that verifies that given array contains given value
     *
     * @param array: array to look into
     * @param object: string to look for
     */
    private boolean contains(String[] array, String object) {
        for (String element: array) {
            if (element.equalsIgnoreCase(object)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The lock action node is read through the overlay path, so it reflects any overlay visible to
     * this resolver. The disabled property, if present, must be a Boolean.
     */
    private boolean isLockingEnabled(ResourceResolver resolver){
    	boolean isEnabled = false;
    	// Locking counts as enabled only if the overlay action node exists. A missing "disabled"
    	// property counts as not disabled.
    	Resource resource = resolver.getResource("/mnt/overlay/wcm/core/content/damadmin/actions/lock");
    	if(resource != null){
    		Boolean isDisabled = (Boolean)resource.getValueMap().get("disabled");
    		if(Boolean.TRUE.equals(isDisabled)){
    			isEnabled = false;
    		}else{
    			isEnabled = true;
    		}
    	}
    	return isEnabled;
    }

    /**
     * check is the node is locked
     */
    private boolean isLocked(ResourceResolver resolver, Node resourceNode) {
    	boolean isLocked = false;
    	try{
    		String lockOwner ="";
    		Session session = resolver.adaptTo(Session.class);
	    	LockManager lockMgr = session.getWorkspace().getLockManager();
	    	if(resourceNode == null){
	    		isLocked = true;
	    	}else{
	    		if (resourceNode.isLocked()) {
	                Lock lock = lockMgr.getLock(resourceNode.getPath());
	                lockOwner = lock.getLockOwner();
	                isLocked = true;
	            } else if(resourceNode.hasNode("jcr:content")){
	                Node jcrNode = resourceNode.getNode("jcr:content");
	                if (jcrNode.isLocked()) {
	                    Lock lock = lockMgr.getLock(jcrNode.getPath());
	                    lockOwner = lock.getLockOwner();
	                    isLocked = true;
	                }
	            }
	
	            if(isLocked){
	            	User user = resolver.adaptTo(User.class);
	            	// Compares the lock owner with the resolver's user id. Example: a lock owned
	            	// by "alice" viewed by "bob" gives true, and viewed by "alice" gives false.
	            	isLocked = !user.getID().equals(lockOwner);
	            }
	    	}
    	}catch(Exception e){
    		this.log("Exception occurred while checking whether the node is locked: " + e.getMessage());
    		isLocked = true;
    	}
    	return isLocked;
    }


    /**
     * Utility to check whether the asset is a sub asset or root asset.
     * @param resource Queried resource to check if it's a sub asset
     * @return true of resource is a sub asset and false if it's a normal asset.
     */
    private boolean isSubAsset(final Resource resource) {
        // A null resource is never a sub-asset.
        if (resource == null) {
            return false;
        }
        // sub-assets are always stored within the parent's "subassets" folder
        return ("subassets".equals(ResourceUtil.getName(ResourceUtil.getParent(resource))));
    }

    /**
     * check if the current resource is newly Added
     */
    private boolean isNew(Node resourceNode) {
        try {
            Calendar jcrCreatedDate = resourceNode.getProperty("jcr:created").getDate();
            Calendar jcrModifiedDate = null;
            if (resourceNode.hasProperty("jcr:content/jcr:lastModified")) {
                jcrModifiedDate = resourceNode.getProperty("jcr:content/jcr:lastModified").getDate();
            }
            Calendar compareDate = Calendar.getInstance();
            compareDate.add(Calendar.DATE, -1);

            if (jcrCreatedDate == null || (jcrModifiedDate != null && jcrModifiedDate.before(jcrCreatedDate)))
                jcrCreatedDate = jcrModifiedDate;
            if (jcrCreatedDate != null && compareDate.before(jcrCreatedDate)) {
                return true; //added in the last one day
            }
        } catch (Exception e) {
            this.log("Exception occurred while checking whether the node is new " + e.getMessage());
        }
        return false;
    }

    /**
     * Same reference-date rule as isNew with a two-minute window. Example: created 90 seconds ago
     * gives true, created 3 minutes ago gives false.
     */
    private boolean isRecent(Node resourceNode) {
        try {
            Calendar jcrCreatedDate = resourceNode.getProperty("jcr:created").getDate();
            Calendar jcrModifiedDate = null;
            if (resourceNode.hasProperty("jcr:content/jcr:lastModified")) {
                jcrModifiedDate = resourceNode.getProperty("jcr:content/jcr:lastModified").getDate();
            }
            Calendar compareDate = Calendar.getInstance();
            compareDate.add(Calendar.MINUTE, -2);

            if (jcrCreatedDate == null || (jcrModifiedDate != null && jcrModifiedDate.before(jcrCreatedDate)))
                jcrCreatedDate = jcrModifiedDate;
            if (jcrCreatedDate != null && compareDate.before(jcrCreatedDate)) {
                return true; //added in the last 2 minute
            }
        } catch (Exception e) {
            this.log("Exception occurred while checking whether the node is recent " + e.getMessage());
        }
        return false;
    }

    /**
     * Return true for assets that were recently created/ recently last modified / recently created through copy operation
     */
    private boolean isRecentCreated(Node resourceNode) {
        try {
            Calendar jcrCreatedDate = resourceNode.getProperty("jcr:created").getDate();
            Calendar jcrModifiedDate = null;
            Calendar docCopiedDate = null;

            if (resourceNode.hasProperty("jcr:content/jcr:lastModified")) {
                jcrModifiedDate = resourceNode.getProperty("jcr:content/jcr:lastModified").getDate();
            }

            if (resourceNode.hasProperty("jcr:content/dam:copiedAt")) {
                docCopiedDate = resourceNode.getProperty("jcr:content/dam:copiedAt").getDate();
            }

            Calendar compareDate = Calendar.getInstance();
            compareDate.add(Calendar.SECOND, -10);

            if (jcrCreatedDate != null && (docCopiedDate == null || !docCopiedDate.after(jcrCreatedDate))) {
                if (jcrModifiedDate != null && jcrModifiedDate.after(jcrCreatedDate))
                    jcrCreatedDate = jcrModifiedDate;
            } else {
                jcrCreatedDate = docCopiedDate;
            }
            if (jcrCreatedDate != null && compareDate.before(jcrCreatedDate)) {
                return true; //added in the last 10 seconds
            }
        } catch (Exception e) {
            this.log("Exception occurred while checking whether the node is recent " + e.getMessage());
        }
        return false;
    }

    /**
     * check if the dam:s7damType of the asset denotes a video, which is the case of an encoded asset
     *
     * @param resource current Resource
     * @return true if encodedVideo
     *
     */
    private boolean isEncoded(Resource resource){
        boolean encodedType = false;
        Asset asset = resource.adaptTo(Asset.class);
        if (asset != null) {
        String dcType = resource.getChild("jcr:content").adaptTo(ValueMap.class).get("dam:s7damType", "");
            return dcType.toLowerCase().contains("Video".toLowerCase()) ;
        } else {
            return encodedType;
        }
    }

    /**
     * check if the dc.type for a non video formats is Asset then isAsset flag 
     *
     * @param resource current Resource
     * @return true if Asset
     * 
     */
    private boolean isAsset(Resource resource){
        Asset asset = resource.adaptTo(Asset.class);
        if (asset != null) {
        String dcType = resource.getChild("jcr:content").adaptTo(ValueMap.class).get("dam:s7damType", "");
        return dcType.equals("Asset");
        } else {
            return false;
        }
    }

    /**
     * check if an asset has a rendition other than the original and the pyramid tiff.
     * @param resource Repository resource
     *
     * @return true if asset has such a rendition
     */
    private boolean hasRendition(Resource resource) {
        Asset asset = resource.adaptTo(Asset.class);

        if (asset != null) {
            for (Rendition r : asset.getRenditions()) {
                if (r != null) {
                    String rendName = r.getName();
                    if (rendName != null && !rendName.equals("original") && !rendName.equals("cqdam.pyramid.tiff"))
                        return true;
                }
            }
        }
        return false;
    }

    /**
     *
     * Check if the node is snippet template
     *
     * @param resource Resource node to check.
     * @return whether the current asset is a snippet template or not
     */
    private boolean isSnippetTemplate(Resource resource) {
        boolean isSnippetTemplate = false;
        Resource content = resource.getChild("jcr:content");
        if (resource != null && content != null) {
            ValueMap metadata = ResourceUtil.getValueMap(content);
            isSnippetTemplate = metadata.get("dam:isSnippetTemplate", false);
        }
        return isSnippetTemplate;
    }

    /**
     * Extracts the specified metadata property as Long from the given <code>metadataNode</code>.
     * @param assetTitle Title of the asset for logging
     * @param metadataNode Metadata node of the asset
     * @param metadataPropName Name of the property to extract
     * @param defaultValue Default value to use if specified property does not exist, or cannot be converted to Long
     * @param log Logger to use
     * @return Extracted metadata property as Long
     */
    private Long getLongProperty(String assetTitle, Node metadataNode, String metadataPropName, Long defaultValue, Logger log) {
        Long result = defaultValue;
        String tempStr = "";

        try {
            tempStr = DamUtil.getValue(metadataNode, metadataPropName, String.valueOf(defaultValue));
            result = Long.valueOf(tempStr);
        } catch(NumberFormatException e) {
            log.warn("Invalid value [{}] specified for a metadata property [{}] of asset [{}]: {}", tempStr, metadataPropName, assetTitle, e.getMessage());
        } catch(Exception e) {
            log.error("Error while reading metadata property [{}] of asset [{}]", metadataPropName, assetTitle, e);
        }

        return result;
    }


  /**
   * Shared factory used to obtain and release page contexts and the EL application context.
   */
  private static final JspFactory _jspxFactory = JspFactory.getDefaultFactory();

  /**
   * Script paths reported through getDependants, so the runtime can find every script whose change
   * affects this servlet.
   */
  private static List _jspx_dependants = new ArrayList<>(7);

  /**
   * Pools of reusable tag handlers. They are created in _jspInit and released in _jspDestroy;
   * handlers are taken with get and returned with reuse after each request.
   */
  private TagHandlerPool _jspx_tagPool_sling_defineObjects_nobody;
  private TagHandlerPool _jspx_tagPool_sling_include_resourceType_nobody;

  private ExpressionFactory _el_expressionfactory;
  private AnnotationProcessor _jsp_annotationprocessor;

  static {
    _jspx_dependants.add("/libs/dam/gui/coral/components/admin/contentrenderer/base/init/assetBase.jsp");
    _jspx_dependants.add("/libs/dam/gui/coral/components/admin/contentrenderer/base/init/base.jsp");
    _jspx_dependants.add("/libs/granite/ui/global.jsp");
    _jspx_dependants.add("/libs/dam/gui/coral/components/admin/contentrenderer/base/base.jsp");
    _jspx_dependants.add("/libs/dam/gui/coral/components/commons/ui/viewsettings/viewsettings.jsp");
    _jspx_dependants.add("/libs/dam/gui/coral/components/admin/contentrenderer/base/assetBase.jsp");
    _jspx_dependants.add("/libs/dam/gui/coral/components/admin/contentrenderer/base/insightBase.jsp");
  }

  public Object getDependants() {
    return _jspx_dependants;
  }

  /**
   * Runs once before any request. It sets up both tag pools, the EL expression factory and the
   * annotation processor taken from the servlet context.
   */
  public void _jspInit() {
    _jspx_tagPool_sling_defineObjects_nobody = TagHandlerPool.getTagHandlerPool(getServletConfig());
    _jspx_tagPool_sling_include_resourceType_nobody = TagHandlerPool.getTagHandlerPool(getServletConfig());
    _el_expressionfactory = _jspxFactory.getJspApplicationContext(getServletConfig().getServletContext()).getExpressionFactory();
    _jsp_annotationprocessor = (AnnotationProcessor) getServletConfig().getServletContext().getAttribute(AnnotationProcessor.class.getName());
  }

  /**
   * Releases the handlers in both tag pools when the servlet is taken out of service.
   */
  public void _jspDestroy() {
    _jspx_tagPool_sling_defineObjects_nobody.release();
    _jspx_tagPool_sling_include_resourceType_nobody.release();
  }

  /**
   * Handles one request. The order matters: defineObjects, then permissions, then the
   * render-condition include, then the derived attributes, then the row markup. Any Throwable ends
   * in the catch block below, and the page context is released in finally whatever happens.
   */
  public void _jspService(final HttpServletRequest request, final HttpServletResponse response) throws IOException, ServletException {

    JspWriter _jspx_out = null;
    PageContext _jspx_page_context = null;

    try {
    response.setContentType("text/html");
    // No HTTP session is requested, the buffer is 8192 characters and autoflush is on.
    PageContext pageContext = _jspxFactory.getPageContext(this, request, response, null, false, 8192, true);
    _jspx_page_context = pageContext;
    pageContext.getServletContext();
    pageContext.getServletConfig();
    final JspWriter out = pageContext.getOut();
    _jspx_out = out;

    out.write(" \n\n\n");
    // defineObjects puts slingRequest, resource, currentNode and the other scripting objects into
    // the page context. The lookups below depend on it having run, and a SKIP_PAGE result ends the
    // request early.
    DefineObjectsTag _jspx_th_sling_defineObjects_0 = (DefineObjectsTag) _jspx_tagPool_sling_defineObjects_nobody
      .get(DefineObjectsTag.class);
    _jspx_th_sling_defineObjects_0.setPageContext(_jspx_page_context);
    _jspx_th_sling_defineObjects_0.setParent(null);
    _jspx_th_sling_defineObjects_0.doStartTag();
    if (_jspx_th_sling_defineObjects_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _jspx_tagPool_sling_defineObjects_nobody.reuse(_jspx_th_sling_defineObjects_0);
      return;
    }
    _jspx_tagPool_sling_defineObjects_nobody.reuse(_jspx_th_sling_defineObjects_0);

    // These names come from the defineObjects tag. If one is missing, findAttribute returns null
    // and later dereferences fail.
    SlingHttpServletRequest slingRequest = (SlingHttpServletRequest) pageContext.findAttribute("slingRequest");
    SlingHttpServletResponse slingResponse = (SlingHttpServletResponse) pageContext.findAttribute("slingResponse");
    Resource resource = (Resource) pageContext.findAttribute("resource");
    Node currentNode = (Node) pageContext.findAttribute("currentNode");
    ResourceResolver resourceResolver = (ResourceResolver) pageContext.findAttribute("resourceResolver");
    SlingScriptHelper sling = (SlingScriptHelper) pageContext.findAttribute("sling");
    Logger log = (Logger) pageContext.findAttribute("log");
    SlingBindings bindings = (SlingBindings) pageContext.findAttribute("bindings");

    ComponentHelper cmp = new ComponentHelper(pageContext);
    I18n i18n = cmp.getI18n();
    XSSAPI xssAPI = cmp.getXss();
    out.write("\n\n\n \n\n");
    ExpressionHelper ex = cmp.getExpressionHelper();
    AccessControlManager acm = null;
    Session session = resourceResolver.adaptTo(Session.class);
    // If the access control manager cannot be obtained, the error is logged and acm stays null.
    try {
        acm = session.getAccessControlManager();
    } catch (RepositoryException e) {
        log.error("Unable to get access manager", e);
    }

    // The row's node, asset and path are shared with other scripts through request attributes.
    // getPath here requires the resource to be backed by a JCR node.
    Node resourceNode = resource.adaptTo(Node.class);
    request.setAttribute("com.adobe.cq.assets.contentrenderer.resourceNode", resourceNode);
    Asset asset = resource.adaptTo(Asset.class);
    request.setAttribute("com.adobe.cq.assets.contentrenderer.asset", asset);
    String resourcePath = resourceNode.getPath();
    request.setAttribute("com.adobe.cq.assets.contentrenderer.resourcePath", resourcePath);

    boolean isDamAdmin ;
    // The admin check is computed once per request and cached in an attribute, so later rows reuse
    // it. Without an AuthorizationService or session the user counts as non-admin.
    if (request.getAttribute("com.day.cq.dam.user.isDamAdmin") != null) {
        isDamAdmin = (Boolean) request.getAttribute("com.day.cq.dam.user.isDamAdmin");
    } else {
        isDamAdmin = false;
        AuthorizationService authService = sling.getService(AuthorizationService.class);
        if (authService != null && session != null) {
            isDamAdmin = authService.hasAdministrativeAccess(session);
        }
        request.setAttribute("com.day.cq.dam.user.isDamAdmin", isDamAdmin);
    }
    
    boolean writeAccess = false;
    boolean replicateAccess = false;
    boolean manageParent = false;
    boolean assetPermission = false;
    boolean createParent = false;
    boolean readApprove = false;
    boolean workflowRead = false;
    boolean resourcePermission = false;
	 
	
    // The first privilege is compared with jcr:all. Admins, and users holding jcr:all, skip the
    // per-privilege loop and get every flag.
    Privilege[] privileges = UIHelper.getAllPermission(acm,resource);
    
    if(!isDamAdmin && !privileges[0].equals(acm.privilegeFromName(Privilege.JCR_ALL))){
        if(session.hasPermission("/var/workflow", "read")){
            workflowRead = true;
         }

        // Maps each privilege to flags. rep:write or jcr:write grant write, manage, create and
        // asset permission at once. Example: a user with only jcr:removeNode gets manageParent
        // alone. jcr:modifyProperties alone gives assetPermission.
        for(int i=0;i<privileges.length;i++){
          if(privileges[i].getName().equals("rep:write") || privileges[i].getName().equals("jcr:write")){
              writeAccess = true;
              manageParent = true;
              createParent = true;
              assetPermission = true;
          }
          if(privileges[i].getName().equals("crx:replicate")){
              replicateAccess = true;
          }
          if(privileges[i].getName().equals("jcr:modifyAccessControl")){
              readApprove = true;
          }
          if(privileges[i].equals(acm.privilegeFromName(Privilege.JCR_READ))){
          }
          if(privileges[i].equals(acm.privilegeFromName(Privilege.JCR_REMOVE_NODE))){
              manageParent = true;
          }
          if(privileges[i].equals(acm.privilegeFromName(Privilege.JCR_MODIFY_PROPERTIES))){
              assetPermission = true;
          }
          if(privileges[i].equals(acm.privilegeFromName(Privilege.JCR_ADD_CHILD_NODES))){
              createParent = true;
          }
          if(privileges[i].equals(acm.privilegeFromName(Privilege.JCR_VERSION_MANAGEMENT))){
              resourcePermission = true;
          }
        }
        
    }else{
        workflowRead = true;
        resourcePermission = true;
        readApprove = true;
        createParent = true;
        assetPermission = true;
        manageParent = true;
        replicateAccess = true;
        writeAccess = true;
    }
	 
    
   // Build up entries map
    if (request.getAttribute("buildEntryMap") == null) {
    	request.setAttribute("buildEntryMap", DamUtil.buildEntryDepthMap(sling));
    }
    
    boolean replicate = replicateAccess;
    request.setAttribute("com.adobe.cq.assets.contentrenderer.replicateAccess", replicate);
    
    boolean isFolder = false;
    boolean isAsset = false;
    boolean isSubassetExpired = false;
    boolean isAssetExpired = false;
    boolean isMergedPrintTemplate = isMergedPrintTemplate(resourceNode);
	 boolean hasIndesignTags = hasIndesignTags(resourceNode);
    String type = "asset";
    RemoteDamConfigProvider remoteDamConfig = sling.getService(RemoteDamConfigProvider.class);

    // Only dam:Asset nodes get expiry checks. Sub-asset expiry is checked only when the asset
    // itself has not expired, so at most one of the two flags is true.
    if (resourceNode.isNodeType("dam:Asset")) {
    	isAsset = true;
        isAssetExpired = DamUtil.isExpiredAsset(asset);
        if(!isAssetExpired) {
           isSubassetExpired = DamUtil.isExpiredSubAsset(resource);
        }

    }

    out.write("\n\n");
    // Including the smart-crop render condition places a SimpleRenderCondition in the request. The
    // cast on the next lines depends on that include having run.
    if (_jspx_meth_sling_include_0(_jspx_page_context)) {
      return;
    }
    out.write("\n\n");
// The render-condition result becomes the smart-crop flag passed to getActionRels as its last
// argument.
boolean large = ((SimpleRenderCondition)request.getAttribute(RenderCondition.class.getName())).check();
    boolean contentFragment = isContentFragment(resource);
    boolean liveCopy = isLiveCopy(resource);
    request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isLiveCopy", liveCopy);
    // Arguments bind by position, not by name: workflowRead becomes canPublish, replicate becomes
    // isPublished, readApprove becomes readAcl, assetPermission becomes createPermission,
    // createParent becomes writePermission, isAssetExpired becomes isRestrictedDownload,
    // isSubassetExpired becomes useInHigherRes, contentFragment becomes isContentFragment and
    // large becomes canSmartCrop. Keep this order in step with the parameter list.
    request.setAttribute("com.adobe.cq.assets.contentrenderer.actionRels", StringUtils.join(getActionRels(resourceNode, workflowRead, replicate, manageParent, readApprove, assetPermission, createParent, isAssetExpired, isSubassetExpired, isDamAdmin,
        contentFragment, large), " "));

    // Folders switch the type to "directory". Further down, the type attribute is overwritten with
    // "asset" or "subasset".
    if (resourceNode.isNodeType("nt:folder")) {
        isFolder = true;
        type = "directory";
    }

    request.setAttribute("com.adobe.cq.assets.contentrenderer.isFolder", isFolder);
    request.setAttribute("com.adobe.cq.assets.contentrenderer.type", type);
    
    // Takes the row's tag from the component helper. Its attributes collect the data-* values
    // written on the <tr>.
    Tag tag = cmp.consumeTag();
    request.setAttribute("tag", tag);

    AttrBuilder attrs = tag.getAttrs();
    
    // Suffix and prefix are used only when the attribute holds a String. Each is evaluated as an
    // expression and later wrapped around the thumbnail path.
    String requestSuffix= "";
	 Object requestSuffixObject = request.getAttribute("com.adobe.cq.item.requestSuffix");
	 if(requestSuffixObject != null && requestSuffixObject.getClass().getName().equals("java.lang.String"))
		 requestSuffix = ex.get((String)requestSuffixObject, String.class);
    
	request.setAttribute("com.adobe.cq.assets.contentrenderer.requestSuffix", requestSuffix);
	 String requestPrefix= "";
	 Object requestPrefixObject = request.getAttribute("com.adobe.cq.item.requestPrefix");
	 if(requestPrefixObject != null && requestPrefixObject.getClass().getName().equals("java.lang.String"))
		 requestPrefix = ex.get((String)requestPrefixObject, String.class);
	
	request.setAttribute("com.adobe.cq.assets.contentrenderer.requestPrefix", requestPrefix);
	
	// The cache killer is appended as the ch_ck query value of the thumbnail URL, so browsers
	// reload the image after the asset changes.
	String ck = UIHelper.getCacheKiller(resourceNode);
    request.setAttribute("com.adobe.cq.assets.contentrenderer.ck", ck);

    // get resource title, use path if not found.
    String title = UIHelper.getTitle(resource);
    request.setAttribute("com.adobe.cq.assets.contentrenderer.resourceTitle", title);
    request.setAttribute("com.adobe.cq.assets.contentrenderer.resourceAbsTitle", getResourceTitle(resource, ""));
	 
	 UserPropertiesManager userPropertiesManager = resourceResolver.adaptTo(UserPropertiesManager.class);
	 // Desktop links show only when the user preference is exactly the string "true".
	 request.setAttribute("com.adobe.cq.assets.contentrenderer.showDesktopLinks", "true".equals(
          userPropertiesManager.getUserProperties(resourceResolver.adaptTo(Authorizable.class), "")
              .getProperty("preferences/showAssetDesktopLinks")));
    slingRequest.getResourceBundle(slingRequest.getLocale());

    String publishedDateStr = null;
    long publishedDate = -1;
    String publishedBy = "";
    Boolean isPublishDeactived = false;
    boolean isDynamicMediaFFEnabled = false;
    boolean isScene7FFEnabled = false;
    Features ff = sling.getService(Features.class);
    // Both flags need the feature to be registered as well as enabled. The two results are stored
    // for other scripts and also gate the video handling below.
    if (ff.getFeature("com.adobe.dam.asset.dynamicmedia.feature.flag") != null &&
        ff.isEnabled("com.adobe.dam.asset.dynamicmedia.feature.flag")) {
        isDynamicMediaFFEnabled = true;
    }
    if (ff.getFeature("com.adobe.dam.asset.scene7.feature.flag") != null &&
        ff.isEnabled("com.adobe.dam.asset.scene7.feature.flag")) {
      isScene7FFEnabled = true;
    }
    request.setAttribute("com.adobe.cq.assets.contentrenderer.enabledDynamicMedia", isDynamicMediaFFEnabled);
    request.setAttribute("com.adobe.cq.assets.contentrenderer.enabledDynamicMediaScene7", isScene7FFEnabled);

    // jcr:content is preferred. Without it the resource's own properties are read for the
    // replication author and action.
    Resource jcrContentResource = resource.getChild( "jcr:content");
    if (jcrContentResource == null) {
      jcrContentResource = resource;
    }
    if (jcrContentResource != null) {
      ValueMap jcrProps = jcrContentResource.adaptTo(ValueMap.class);
      // The published date is taken only when the publication status carries a replication date. A
      // pending or scheduled state leaves it unset.
      PublicationStatus status = getPublicationStatus(request, i18n);
      if (status != null && status.getLastReplicationDate() != null) {
          Date timeRep = status.getLastReplicationDate();
          // The date is stored as an ISO-8601 UTC instant text, and separately as milliseconds for
          // sorting.
          publishedDateStr = timeRep.toInstant().toString();
          publishedDate = timeRep.getTime();
		  String publishBy = jcrProps.get("cq:lastReplicatedBy", String.class);
          if (StringUtils.isNotBlank(publishBy)) {
              // Formatted names are cached in request attributes keyed by the raw user id, so a
              // user who published many rows is looked up only once per request.
              String formattedName = (String) request.getAttribute(publishBy);
              if (StringUtils.isBlank(formattedName)) {
                  publishedBy = AuthorizableUtil.getFormattedName(resource.getResourceResolver(), publishBy);
                  request.setAttribute(publishBy, publishedBy);
              } else {
                  publishedBy = formattedName;
              }
			}
          request.setAttribute("com.adobe.cq.assets.contentrenderer.publishedBy", publishedBy);
          // A last replication action of "Deactivate" marks the row as deactivated even though a
          // date exists.
          if ("Deactivate".equals(jcrProps.get("cq:lastReplicationAction", String.class))) {
			 isPublishDeactived = true;
          }
      }
    }

    request.setAttribute("com.adobe.cq.assets.contentrenderer.publishedDate", publishedDateStr);
    request.setAttribute("com.adobe.cq.assets.contentrenderer.publishDateInMillis", publishedDate);
    request.setAttribute("com.adobe.cq.assets.contentrenderer.isDeactivated", isPublishDeactived);
    request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isMergedPrintAsset", isMergedPrintTemplate);

    AttrBuilder attrBuilder = new AttrBuilder(request, xssAPI);
    // Every dam:Asset enables the timeline, whatever its media type.
    boolean hasVideo = isAsset;
    request.setAttribute("com.adobe.cq.assets.contentrenderer.timeLine", hasVideo);
    attrBuilder.addBoolean("hidden",true);
    attrBuilder.add("data-timeline", hasVideo);
    attrBuilder.addClass("foundation-collection-assets-meta");
    attrBuilder.add("data-foundation-collection-meta-title", title);
    attrBuilder.add("data-foundation-collection-meta-folder", isFolder);
    attrBuilder.add("data-foundation-collection-meta-type", type);
    attrBuilder.add("data-foundation-collection-meta-path", resourcePath);
	if(hasIndesignTags) {
		attrBuilder.add("data-has-indesign-tags", hasIndesignTags);
	}

    JSONObject viewsettings = getViewSettings(sling);
    request.setAttribute("com.adobe.cq.assets.contentrenderer.view.settings", viewsettings);
	 
	 // detect displayed language (exclude main language repository root)
	 String currentLanguage = getDisplayLanguage(resource.getPath(), false);

    // allowNavigation accepts either the string "true" or a Boolean. Any other string counts as
    // false, and an absent attribute counts as true.
    Object allowNavigationObject = request.getAttribute("com.adobe.cq.assets.contentrenderer.allowNavigation");
    boolean allowNavigation = true;
    if (allowNavigationObject != null) {
        if(allowNavigationObject.getClass().getName().equals("java.lang.String"))
            allowNavigation = ((String)allowNavigationObject).equals("true");
        else
            allowNavigation = (Boolean)allowNavigationObject;
    }
    
    out.write("\n\n\n");
    // 3D assets are also checked for unresolved dependencies. For other assets
    // isMissingDependencies stays false.
    boolean is3D = S73DHelper.isS73D(resource);
    request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.is3D", is3D);

    boolean isMissingDependencies = false;
    if (is3D) {
        isMissingDependencies = S73DHelper.isUnResolved(resource);
    }
    request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isMissingDependencies", isMissingDependencies);
    
    // detect the current metadata
    Resource metadataResource = resourceResolver.getResource(resource.getPath()+ "/jcr:content/" + "metadata" + "/");
    Node metadataNode = metadataResource != null ? metadataResource.adaptTo(Node.class) : null;
    
    
    Authorizable userAuth = resourceResolver.adaptTo(Authorizable.class);

    // detect the remote dam mount point path & assign to request variable
    String mountPointPath = (String)request.getAttribute("com.adobe.cq.asset.contentrenderer.remoteasset.mountpoint");
    if ((mountPointPath == null) && (remoteDamConfig != null)) {
        if (remoteDamConfig.isConfigured(resourceResolver, null)) {
            mountPointPath = remoteDamConfig.getRemoteDamMountPoint(resourceResolver, null);
        } else {
            mountPointPath = "INVALID PATH";
        }
        request.setAttribute("com.adobe.cq.asset.contentrenderer.remoteasset.mountpoint", mountPointPath);
    }

    // detect mime type and asset name to display and make future decisions
    String typeStr = "";
    String mimeType = "";
    Resource mimeTypeLookupRes = resourceResolver.getResource("/mnt/overlay/dam/gui/content/assets/jcr:content/mimeTypeLookup");
    boolean canCompare = false;
    // Mime types that can be compared. Similarity search uses this same array.
    String[] supportedCompareMimeTypes = {"image/jpeg" , "image/jpg" , "image/png" , "image/gif" , "image/bmp" , "image/tiff", "image/vnd.adobe.photoshop", "application/x-photoshop", "application/photoshop", "application/psd", "image/psd"};
    boolean canFindSimilar = false;
    String[] supportedSimilarSearchMimeTypes = supportedCompareMimeTypes;
    
    attrs.add("data-timeline",true);
    // The type label for 3D assets is the upper-cased s7damType plus the file extension. Example:
    // type "Object" on "chair.fbx" gives "OBJECT (fbx)".
    if(is3D) {
        Resource assetResource = resource.getChild("jcr:content");
        typeStr = (assetResource != null) ? assetResource.getValueMap().get("dam:s7damType", "").toUpperCase() : "";
        String fileExtension = (FilenameUtils.getExtension(resource.getName()));
        if(!fileExtension.isEmpty()){
             typeStr = typeStr + " (" + fileExtension + ")";
        }
    } else if (asset != null && isIdsTemplateAsset(asset.adaptTo(Node.class))) {
    	typeStr = getTemplateType(asset).toUpperCase();
        if(asset.getMimeType() != null){
            mimeType = asset.getMimeType();
        }
    } else if(asset ==  null || asset.getMimeType() == null){
        typeStr = "";
    } else {
    	mimeType = asset.getMimeType();
        // The lookup key is the text after the last slash of the mime type. Example: "image/png"
        // gives "png".
        String subPart = mimeType.substring(mimeType.lastIndexOf('/') + 1, mimeType.length());
        // First the lookup is done for extensions extracted from the mimetypes
        typeStr = UIHelper.lookupMimeType(subPart, mimeTypeLookupRes, true);
        if (typeStr == null) {
            typeStr = "";
        }
        // When the lookup finds nothing, the label falls back to the mime family. Application
        // types use the part after the last '.' or '-'. Example: "application/vnd.ms-excel" gives
        // "EXCEL", and "application/pdf" gives "PDF".
        if (typeStr.length() == 0 && mimeType.startsWith("image")) {
            typeStr = "IMAGE";
        } else if (typeStr.length() == 0 && mimeType.startsWith("text")) {
            typeStr = "DOCUMENT";
        } else if (typeStr.length() == 0 && (mimeType.startsWith("video") || mimeType.startsWith("audio"))) {
            typeStr = "MULTIMEDIA";
        } else if (typeStr.length() == 0 && mimeType.startsWith("application")) {
           int j1 = subPart.lastIndexOf('.');
           int j2 = subPart.lastIndexOf('-');
           typeStr = (subPart.substring((j1 > j2) ? j1 + 1 : j2 + 1)).toUpperCase();
        }
    }
    
    // A snippet asset whose jcr:content marks it as a template is labelled "SNIPPET TEMPLATE".
    if (typeStr.equals("SNIPPET") && isSnippetTemplate(resource)) {
        typeStr = "SNIPPET TEMPLATE";
    }


    // The compare flag uses the mime type found above. Assets with no mime type keep "" and so
    // cannot be compared.
    if(contains(supportedCompareMimeTypes, mimeType)){
        canCompare = true;
    }
    attrs.addOther("can-compare", String.valueOf(canCompare));
    
    if(ff != null) {
        // Similar search also needs its feature flag. The result is stored as the text "true" or
        // "false" on the row, the attribute builder and the request.
        if ((ff.getFeature("com.adobe.dam.asset.similaritysearch.feature.flag") != null) && (ff.isEnabled("com.adobe.dam.asset.similaritysearch.feature.flag"))) {
            if(contains(supportedSimilarSearchMimeTypes, mimeType)) {
                  canFindSimilar = true;
            }
        }
    }
    String canFindSimilar_Str = String.valueOf(canFindSimilar);
    attrs.addOther("can-findsimilar", canFindSimilar_Str);
    attrBuilder.add("can-findsimilar", canFindSimilar_Str);
    request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.canFindSimilar", canFindSimilar_Str);

    if(metadataNode != null) {
        // Image features and predicted tags count as present when child nodes of those names exist
        // under metadata.
        String hasImageFeatures = String.valueOf(metadataNode.hasNode("imageFeatures"));
        attrs.addOther("has-features", hasImageFeatures);
        attrBuilder.add("has-features", hasImageFeatures);
        request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.hasFeatures", hasImageFeatures);

        String hasPredictedTags = String.valueOf(metadataNode.hasNode("predictedTags"));
        attrs.addOther("has-predicted-tags", hasPredictedTags);
        attrBuilder.add("has-predicted-tags", hasPredictedTags);
        request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.hasPredictedTags", hasPredictedTags);
    }
    
	if (typeStr.equals("SNIPPET") && isSnippetTemplate(resource)) {
		typeStr = "SNIPPET TEMPLATE";
	}
	
    request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.mimeType", mimeType);

	/**
	 * Cannot get mime type of asset uploaded through bulk
	 * importer This code is to workaround this, using the
	 * file name to fetch the mime type
	 */
    if(typeStr.length() == 0 && asset!=null &&asset.getName() != null){
    	String name = asset.getName();
    	String subPart = name.substring(name.lastIndexOf(".") + 1, name.length());
    	typeStr = UIHelper.lookupMimeType(subPart, mimeTypeLookupRes, true);
    	if (typeStr == null) {
    		typeStr = "";
    	}
    }
    /**
     * Figure out if annotations can be supported on this asset
     */
    boolean preview = false;
    // Check if we can annotate it:
    String[] supportedAnnotationMimeTypes = {"image/jpeg", "image/jpg", "image/png", "image/gif", "video/mp4", "video/ogg"};
     // Annotation needs both create and asset permission, plus either a listed mime type or a
     // best-fit rendition for width 319.
     if(createParent && assetPermission && (contains(supportedAnnotationMimeTypes,mimeType) || ((asset != null) && (UIHelper.getBestfitRendition(asset, 319) != null)))){
        preview = true;
     }
    request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.canAnnotate", preview);

    /**
     * Figure out if edit action can be supported on this asset
     */
    boolean hasEdit = false;
    // The lock check runs only when the lock action is enabled. Its true result means the asset is
    // locked by another user, or that the check failed.
    boolean lockEnabled = isLockingEnabled(resourceResolver);
    boolean isLockOwnedByUser = false;
    if(lockEnabled) {
        isLockOwnedByUser = isLocked(resourceResolver, resourceNode);
    }

    boolean isEditablePrintAsset = false;
    if (assetPermission && resourcePermission && !isLockOwnedByUser) {
         isEditablePrintAsset = isEditablePrintAsset(resourceNode);
    }

    // Edit needs asset permission, version-management permission and no foreign lock. Videos need
    // a dam:s7damType other than "asset". Editable print assets are always editable here. Other
    // types need a configured editor listing their mime type. Example: a video with type "Video"
    // gives true, one with type "Asset" gives false, and one with no type gives false.
    if(assetPermission && resourcePermission && !isLockOwnedByUser) {
        if (mimeType.startsWith("video")) {
            ResourceResolver rsrcResolver = resource.getResourceResolver();
            // The jcr:content child must exist for videos here, since its value map is read
            // directly.
            ValueMap resourceContent =  rsrcResolver.getResource(resource.getPath()+ '/' + "jcr:content").getValueMap();
            hasEdit = resourceContent.containsKey("dam:s7damType");
            if(hasEdit) {
                Object sevenType = resourceContent.get("dam:s7damType");
                String s7Type =  (sevenType != null) ? sevenType.toString() : null;
                if(s7Type !=null && !s7Type.isEmpty()) {
                    hasEdit = !(s7Type.toLowerCase().equals("asset"));
                }
            }
        } else if (!isEditablePrintAsset) {
            // Each child of the editors folder may list mimetypes. The first case-insensitive
            // match enables edit.
            Resource rootEditor = resource.getResourceResolver().getResource("/libs/dam/gui/content/assets/editors");
            Iterator<Resource> editors = rootEditor.listChildren();
            while(editors.hasNext()) {
               Resource configRes = editors.next();
               Config config = new Config(configRes);
               String[] mimeTypes = config.get("mimetypes", String[].class);
               if(mimeTypes != null && contains(mimeTypes, mimeType)) {
                   hasEdit = true;
                   break;
               }
            }
        } else {
         hasEdit = true;
        }
    }

    request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isEditablePrintAsset", isEditablePrintAsset);

    request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.canEdit", hasEdit);

    boolean isAssetExpiredOnParent = false;
    boolean isAssetExpiredOnChild = false;
    Calendar assetExpiryTime = null;
    
    if (resourceNode != null) {
    	        assetExpiryTime = DamUtil.getExpiryTime(asset);
    	        request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.assetExpiryTime", assetExpiryTime);
	        
	        // Parent expiry is read only when an expiry time is set. Sub-asset expiry is checked
	        // only when the parent has not expired.
	        if (assetExpiryTime != null) {
	        		isAssetExpiredOnParent = DamUtil.isExpiredAsset(asset);
	        } 
	   	   
	        if(!isAssetExpiredOnParent) {
	        	isAssetExpiredOnChild = DamUtil.isExpiredSubAsset(resource);
	        }
		
	      	request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isAssetExpired", isAssetExpiredOnParent);
	      	request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isSubAssetExpired", isAssetExpiredOnChild);
	      	request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isAdmin", isDamAdmin);
    }

    //To determine if the resource is an asset or sub-asset
    boolean isSubAssetResource = isSubAsset(resource);
    // Only dam:Asset nodes directly under a "subassets" folder become "subasset". This overwrites
    // the directory or asset type set earlier.
    String assetType = (isAsset && isSubAssetResource) ? "subasset" : "asset";
    request.setAttribute("com.adobe.cq.assets.contentrenderer.type", assetType);

	Asset parent = null;
	if(isSubAssetResource) {
		// A sub-asset sits in its parent's "subassets" folder, so two getParent steps reach the
		// parent asset used for the checkout checks.
		Resource parentResource = resource.getParent().getParent();
		parent = parentResource.adaptTo(Asset.class);
	}
	
	// Get the values
	Asset manualThumbnailAsset = null;
	long assetWidth=0,  assetHeight=0,  assetBytes=0;
	String assetSize = "0.0 B";
	String productRef = "";

	if (metadataNode != null) {
                 String assetTitle = resource.getName();
                // Width prefers tiff:ImageWidth and falls back to exif:PixelXDimension, then 0.
                // Height follows the same order with the length and Y-dimension properties.
                assetWidth = getLongProperty( assetTitle, metadataNode, "tiff:ImageWidth",  getLongProperty( assetTitle, metadataNode, "exif:PixelXDimension", 0L, log), log);
                assetHeight = getLongProperty( assetTitle, metadataNode, "tiff:ImageLength",  getLongProperty( assetTitle, metadataNode, "exif:PixelYDimension", 0L, log), log);
                assetBytes = getLongProperty( assetTitle, metadataNode, "dam:size", 0L, log);

                try {
                    // A dam:size of 0 falls back to the original rendition's byte size before the
                    // human-readable label is built.
                    if ((assetBytes == 0) && (asset.getOriginal() != null)) {
                        assetBytes = asset.getOriginal().getSize();
                    }
                    assetSize = UIHelper.getSizeLabel(assetBytes, (SlingHttpServletRequest)request);
                } catch (Exception e) {
                    log.error("Exception while calculating size of asset [{}]: ", assetTitle, e);
                }

                try {
                        // A manualThumbnail path that resolves to no resource fails on adaptTo.
                        // That is logged as an error, and the manual thumbnail stays null.
                        String path = DamUtil.getValue(metadataNode, "manualThumbnail", "");
                        if (!path.isEmpty()){
                                Resource thumbResource = resourceResolver.getResource(path);
                                manualThumbnailAsset = thumbResource.adaptTo(Asset.class);
                        }
                } catch (SlingException e) {
                    log.warn("Unable to retrieve thumbnail for asset [{}] due to: {}", assetTitle, e.getMessage());
                } catch (Exception e) {
                    log.error("Exception while retrieving thumbnail for asset [{}]: ", assetTitle, e);
                }

                try {
                	String productReference = DamUtil.getValue(metadataNode, "cq:productReference", "");
                	if (!productReference.isEmpty()) {
                	}

                } catch(Exception e) {
                    log.error("Exception while checking product reference for asset [{}]: ", assetTitle, e);
                }

	}

    request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.width", assetWidth);
    request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.height", assetHeight);
    request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.bytes", assetBytes);
    request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.size", assetSize);
    request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.manualThumbnailAsset", manualThumbnailAsset);

    attrBuilder.add("data-asset-size", assetSize);

    String resolution = "";
    // Resolution is shown only when both sides are known. Commas are stripped from the label, so
    // thousands separators do not appear.
    if (assetWidth != 0 && assetHeight != 0) {
        resolution = UIHelper.getResolutionLabel(assetWidth, assetHeight, (SlingHttpServletRequest)request);
    }

    request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.resolution", resolution.replaceAll(",", ""));

    boolean hasSubAssets = false;
    if(resource.getChild("subassets") != null){
      hasSubAssets = true;
    }

    // Created time
    Calendar cld = resource.adaptTo(ValueMap.class).get("jcr:created", Calendar.class);
    long created = (cld != null) ? cld.getTimeInMillis() : 0 ;
    String assetCreation = new Date(created).toInstant().toString();

    // adding last modification date
    long lastModified = asset.getLastModified();
    String assetModification = "";
    if(lastModified == 0){
        lastModified = created;     //if the asset never modified since initial upload and the lastModified date property is
        assetModification = new Date(lastModified).toInstant().toString();  //not present in jcr node, then asset creation date will be taken as last modified date
    }
    
    request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.assetLastModification", lastModified);
    // Adding last modified date as request attribute
    assetModification = new Date(lastModified).toInstant().toString();
    request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.lastModified", assetModification);
    
    // Get user who last modified the asset
    String lastModifiedBy = asset.getModifier();

    // The modifier's formatted name is cached per request under the raw user id, like the
    // publisher's.
    if(StringUtils.isNotBlank(lastModifiedBy)) {
        String formattedName = (String)request.getAttribute(lastModifiedBy);

        if (StringUtils.isBlank(formattedName)) {
          formattedName = AuthorizableUtil.getFormattedName(resource.getResourceResolver(), lastModifiedBy);
          request.setAttribute(lastModifiedBy, formattedName);
        }
        
        // A user without profile is an external user
        if(!"".equals(lastModifiedBy) && userPropertiesManager.getUserProperties(lastModifiedBy, "profile") == null) {          formattedName = i18n.get("External User");
        }
    } else {
        lastModifiedBy = "";
    }

    CommentManager commentManager = sling.getService(CommentManager.class);
    // No comment collection means a count of 0.
    CommentCollection commentCollection = commentManager.getCollection(resource, CommentCollection.class);
    int size = 0;
    if (commentCollection != null) {
        size = commentCollection.getCommentList().size();
    }
    
    request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.commentsCount", size);

    request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isContentFragment", contentFragment);

    boolean dynamicMediaSet = S7SetHelper.isS7Set(resource);
    String dcTypeType = "";
    String dmAssetType = "";
    String remoteSeoUrl = "";
    String remoteFirstRelatedSeo = "";
    String remoteAssetType = "";
    String remotePath = "";
    boolean isAssetTypeVideo = false;

    if (resourceNode.hasNode("jcr:content")) {
        if (resourceNode.getNode("jcr:content").hasProperty("dam:s7damType")) {
            dcTypeType = resourceNode.getNode("jcr:content").getProperty("dam:s7damType").getString();
        }
    }

    // A "remote" type marks a remote set. Its scene7 file, first related item and type are read
    // from metadata to build the preview URL below.
    if(dcTypeType.equalsIgnoreCase("remote")) {
        dynamicMediaSet = true;
        remoteSeoUrl = DamUtil.getValue(metadataNode, "dam:scene7File", "");
        remoteFirstRelatedSeo = DamUtil.getValue(metadataNode, "dam:scene7FirstRelated", "");
        remoteAssetType = DamUtil.getValue(metadataNode, "dam:s7damType", "");
    }

    request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isDMSet", dynamicMediaSet);
    request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.s7damType",dcTypeType);

    if(dynamicMediaSet) {
        String setTypeStr = dcTypeType;

        // Detect remote seo url type cases
        if(dcTypeType.equalsIgnoreCase("remote")) {
            setTypeStr = "Set";
        }

        // Sets choose the carousel editor for "CarouselSet" and the generic set editor for any
        // other set type.
        if (dcTypeType.equalsIgnoreCase("CarouselSet")) {
                attrs.add("data-editorkey", "carouselset");
         } else {
                attrs.add("data-editorkey", "set");
         }

          dmAssetType = "set";
    } else {
    	attrs.add("data-editorkey", "");
    	// A video becomes a dynamic-media video only with either feature flag and an s7damType of
    	// "VideoAVS" or "Video". Other assets keep their s7damType as dmAssetType, or "" when it
    	// is absent.
    	if ((mimeType.contains("video") || mimeType.equals("application/mxf")) && (isDynamicMediaFFEnabled || isScene7FFEnabled) && (dcTypeType.equals("VideoAVS") || dcTypeType.equals("Video"))){
			dmAssetType="video";
			isAssetTypeVideo = true;
		    attrs.add("data-editorkey", "video");
		} 
        else {    		
			if(!dcTypeType.isEmpty())
				dmAssetType = dcTypeType;
		}
    }

    request.setAttribute("isremote", isScene7FFEnabled);
    request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.dmAssetType", dmAssetType);
    request.setAttribute("com.adobe.cq.assets.contentrenderer.dynamicVideo", isAssetTypeVideo);
    attrBuilder.add("data-dm-asset-type", dmAssetType);
    attrBuilder.add("data-asset-mimetype", mimeType);
    
    // Checkout
    boolean isCheckedOut = false;
    boolean canCheckout = false;
    boolean canCheckin = false;
    AssetCheckoutService assetCheckoutService;
    boolean isParentCheckedOut = false;
    assetCheckoutService = sling.getService(AssetCheckoutService.class);
    if (assetCheckoutService != null) {
        // Sub-assets cannot be checked out or in on their own; only their checked-out state and
        // their parent's are reported.
        isCheckedOut = assetCheckoutService.isCheckedOut(asset);
        if(!isSubAssetResource) {
	        canCheckout = assetCheckoutService.canCheckOut(asset, privileges);
	        canCheckin = assetCheckoutService.canCheckIn(asset, privileges);
        }
        if (parent != null) {
	       	isParentCheckedOut = assetCheckoutService.isCheckedOut(parent);
        }
    }
    
    String checkedOutBy = "";
    String checkedOutByFormatted = "";
    boolean checkedOutByCurrentUser = false;
    boolean checkedOutByParentCurrentUser = false;        

    if (isCheckedOut) {
    	checkedOutBy = assetCheckoutService.getCheckedOutBy(asset);
    	checkedOutByFormatted = AuthorizableUtil.getFormattedName(resource.getResourceResolver(), checkedOutBy);
     // Checkout ownership is decided by comparing user ids with the resolver's authorizable.
     checkedOutByCurrentUser = userAuth.getID().equals(checkedOutBy);
    }
    
    if(isParentCheckedOut) {    	
    	String parentCheckedOutBy = assetCheckoutService.getCheckedOutBy(parent);
     checkedOutByParentCurrentUser = userAuth.getID().equals(parentCheckedOutBy);    	
    }
    
    request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isCheckedOut", isCheckedOut);
    request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.canCheckOut", canCheckout);
    request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.canCheckIn", canCheckin);
    request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.checkedOutBy", checkedOutBy);
    request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.checkedOutByFormatted", checkedOutByFormatted);
    request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.checkedOutByCurrentUser", checkedOutByCurrentUser);
    request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isParentAssetCheckedOut", isParentCheckedOut);
    request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isParentAssetCheckedOutByCurrentUser", checkedOutByParentCurrentUser);
    
    attrBuilder.addOther("can-compare", String.valueOf(canCompare));
    attrBuilder.add("data-asset-is-sub-asset", isSubAssetResource);
    attrBuilder.add("data-asset-is-checked-out", isCheckedOut);
    attrBuilder.add("data-asset-can-check-out", canCheckout);
    attrBuilder.add("data-asset-can-check-in", canCheckin);
    attrBuilder.add("data-asset-checked-out-by", checkedOutBy);
    attrBuilder.add("data-asset-checked-out-by-formatted", checkedOutByFormatted);
    attrBuilder.add("data-asset-checked-out-by-current-user", checkedOutByCurrentUser);
    attrBuilder.add("data-parent-asset-is-checked-out", isParentCheckedOut);
    attrBuilder.add("data-parent-asset-checked-out-by-current-user", checkedOutByParentCurrentUser);
    
    // Live Copy
    attrBuilder.add("data-msm-is-livecopy", liveCopy);
    
    // Workflow
    boolean workflowActive = false;
    boolean workflowFailure = false;

    AssetProcessingStateProvider processingStateProvider = sling.getService(AssetProcessingStateProvider.class);
    // Ongoing processing marks the workflow as active.
    if (processingStateProvider.isProcessing(asset)) {
        workflowActive = true;
    }

    if (resourceNode.hasNode("jcr:content") && mimeType.contains("video") && (isDynamicMediaFFEnabled || isScene7FFEnabled)) {
        if(resourceNode.getNode("jcr:content").hasProperty("status")) {
            String status = resourceNode.getNode("jcr:content").getProperty("status").getString();
            // For dynamic-media videos a status beginning with "Error" is a failure. Any status
            // other than "Finished" also counts as failure when no workflow is active. Example:
            // "Processing" with nothing active gives failure.
            if(status.indexOf("Error") == 0 || (!workflowActive && !status.equals("Finished"))) {
                workflowFailure = true;
            }
         }

    }
    attrBuilder.add("data-workflow-active", workflowActive);
    attrBuilder.add("data-workflow-failure", workflowFailure ? "true" : "false");

    String assetDetailsUrl = request.getContextPath() + "/assetdetails.html" + Text.escapePath(resource.getPath());
    String remoteThumbnail = null;
    // detect if the asset type is Content Fragment
    if(contentFragment) {
		String editUrl = request.getContextPath()+"/editor.html"+ Text.escapePath(resource.getPath());
    } else if(dynamicMediaSet) {
        String setViewerUrl;
        // A remote set previews through its first related item when one is recorded, and through
        // its own path otherwise. The image-server path of its scene7 file is its thumbnail.
        if(dcTypeType.equalsIgnoreCase("remote")) {
            if(!remoteFirstRelatedSeo.isEmpty()) {
                setViewerUrl = request.getContextPath() + "/mnt/overlay/dam/gui/content/s7dam/sets/setpreview.html" + Text.escapePath(remoteFirstRelatedSeo) +".remoteset/" + remoteSeoUrl + "?remoteassettype="+remoteAssetType;
                remotePath = Text.escapePath(remoteFirstRelatedSeo) + ".remoteset"+"/"+ remoteSeoUrl;
                attrs.add("data-remotepath", remotePath);
            } else {
                setViewerUrl = request.getContextPath() + "/mnt/overlay/dam/gui/content/s7dam/sets/setpreview.html" + Text.escapePath(resource.getPath()) + ".remoteset/" + remoteSeoUrl;
            }

            remoteThumbnail = request.getContextPath() + "/is/image/" + remoteSeoUrl;
        } else {
            setViewerUrl = request.getContextPath() + "/mnt/overlay/dam/gui/content/s7dam/sets/setpreview.html" + Text.escapePath(resource.getPath());
        }
    }

    request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.remoteThumbnail", remoteThumbnail);

    // Detect asset status for metadataBrowserValue
    ValueMap assetMetadata = ResourceUtil.getValueMap(metadataResource);
    // A missing dam:status, or a null metadata resource, gives "".
    String status = assetMetadata.get("dam:status", "");

    request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.status", status);
    attrBuilder.addOther("status", status);

    double averageRating = 0d;
    Resource jcrContent = resource.getChild("jcr:content");
    if (jcrContent != null) {
        // averageRating defaults to 0 when jcr:content lacks it.
        averageRating = jcrContent.getValueMap().get("averageRating", 0d);
    }
    request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.averageRating", averageRating);

    boolean isArchive = isArchive(metadataResource);
    request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isArchive", isArchive);

    double creativeRating = 0d;
    Resource rsrc = resource.getChild("jcr:content");
    if(rsrc != null && rsrc.getChild("metadata") != null){
    	// xmp:Rating defaults to 0.
    	creativeRating = rsrc.getChild("metadata").getValueMap().get("xmp:Rating", 0d);
    }
    request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.creativeRating", creativeRating);

    // dynamic media sets are not downloadable
    boolean isDownloadable = true;
    // Dynamic-media sets, including remote sets, are marked not downloadable.
    if(dynamicMediaSet) {
    	isDownloadable = false;
    }
    request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isDownloadable", isDownloadable);
    request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isSnippetTemplate", isSnippetTemplate(resource));
    boolean isStock= StockUtil.isStockAsset(resource);
	boolean isStockAssetLicensed=false;
    request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isStockAsset", isStock);

    // For stock assets the stock id and a path built from it are added to the row, along with
    // license state and stock accessibility.
    if(isStock){
        String assetId = ResourceUtil.getValueMap(metadataResource).get("stock:id", "");
		String stockPath="/libs/dam/stock/asset/" + assetId;
        attrBuilder.addOther("stock-asset", String.valueOf(isStock));
        attrBuilder.addOther("stock-id", assetId);
		attrBuilder.addOther("stock-path", stockPath);
        isStockAssetLicensed = StockUtil.isStockAssetLicensed(resource);
        request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isStockAssetLicensed", isStockAssetLicensed);
		attrBuilder.addOther("stock-asset-licensed", String.valueOf(isStockAssetLicensed));
		request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isStockAccessible", StockUtil.isStockAccessible(resource.getResourceResolver()));
    }
    
    out.write("\n\n");
    String thumbUrl;
    Asset usagesAsset = resource.adaptTo(Asset.class);
    AssetUsageTracker assetUsageTracker = sling.getService(AssetUsageTracker.class);
    assetUsageTracker.getAssetScore(usagesAsset);
    AssetPerformanceTracker assetPerformanceTracker = sling.getService(AssetPerformanceTracker.class);
    assetPerformanceTracker.getAssetClickCount(usagesAsset);
    assetPerformanceTracker.getAssetImpressionCount(usagesAsset);
    // Example: context "", prefix "", the thumbnail path and ck "123" with suffix "" give
    // "<path>?ch_ck=123".
    thumbUrl = request.getContextPath() + requestPrefix + getThumbnailUrl(asset, 48, false, false, sling) + "?ch_ck=" + ck + requestSuffix;

    attrs.add("is", "coral-table-row");
    attrs.add("data-item-title", title);
    attrs.add("data-item-type", assetType);

    out.write("\n<tr ");
    out.print(attrs.build());
    out.write(">\n    <td is=\"coral-table-cell\" coral-table-rowselect>");
// Archives show a zip icon in place of an image thumbnail.
if (isArchive) { 
    out.write("<coral-icon class=\"foundation-collection-item-thumbnail\" icon=\"fileZip\" size=\"S\"></coral-icon>");
} else { 
    out.write("<img class=\"foundation-collection-item-thumbnail\" src=\"");
    // getValidHref filters the thumbnail URL before it goes into the src attribute.
    out.print(xssAPI.getValidHref(thumbUrl));
    out.write("\" alt=\"\">");
} 
    out.write("\n    </td>\n    <td class=\"foundation-collection-item-title\" is=\"coral-table-cell\" value=\"");
    // The title is encoded twice over: for the value attribute and for the cell text.
    out.print(xssAPI.encodeForHTMLAttr(title));
    out.write('"');
    out.write('>');
    out.print(xssAPI.encodeForHTML(title));
    out.write("</td>\n</tr>");
    out.write('\n');
  } catch (Throwable t) {
    // SkipPageException ends the page quietly. Other errors clear any buffered output and are
    // passed to handlePageException.
    if (!(t instanceof SkipPageException)){
      JspWriter out = _jspx_out;
      if (out != null && out.getBufferSize() != 0)
        try { out.clearBuffer(); } catch (IOException e) {}
      if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
    }
  } finally {
    // Runs on every path, including the early returns after a SKIP_PAGE, so the page context is
    // always given back to the factory.
    _jspxFactory.releasePageContext(_jspx_page_context);
  }
}

/**
 * Runs the sling:include for the smart-crop render condition. It returns true when the included
 * tag asks to skip the rest of the page, and the caller then stops rendering.
 */
private boolean _jspx_meth_sling_include_0(PageContext _jspx_page_context)
          throws Throwable {
	    _jspx_page_context.getOut();
	    //  sling:include
	    IncludeTagHandler _jspx_th_sling_include_0 = (IncludeTagHandler)_jspx_tagPool_sling_include_resourceType_nobody.get(IncludeTagHandler.class);
	    _jspx_th_sling_include_0.setPageContext(_jspx_page_context);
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
