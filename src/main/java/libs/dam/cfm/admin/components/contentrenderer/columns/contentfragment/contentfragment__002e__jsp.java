/*
 * Renders one content-fragment entry of an asset column view as a coral-columnview-item element.
 * _jspService takes the request's resource as a JCR node and as an Asset, derives the user's
 * privileges, item type, expiry, lock, checkout, publication, size and rating state, and stores
 * each result as a request attribute so that the scripts it includes later (meta.jsp,
 * applicableRelationships.jsp, link.jsp) can read them. Private helpers compute action-relation
 * lists, publication status through the nested PublicationStatus holder, view-settings JSON,
 * rendition maps and recency flags. Order matters: buildEntryMap must be stored before publication
 * status is read, and the smart-crop render-condition include must run before its request
 * attribute is cast.
 */
package libs.dam.cfm.admin.components.contentrenderer.columns.contentfragment;

import com.adobe.cq.dam.cfm.ContentElement;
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
 * The servlet instance is shared across requests, so its only instance state is the tag handler
 * pools and expression factory set up in _jspInit. Everything that depends on the request lives in
 * locals of _jspService or in request attributes.
 */
public final class contentfragment__002e__jsp extends HttpJspBase implements JspSourceDependent {

  /**
   * Name of the request attribute that _jspService fills with the scene7 feature-flag result. The
   * setAttribute call repeats the literal instead of using this constant, so both must change
   * together.
   */
  public static final String ISREMOTE = "isremote";
  /**
   * Looks up s as a translatable variable through i18n.getVar and HTML-encodes the result.
   * Translating first and encoding second means markup inside a translation is escaped too.
   */
  protected final String outVar(XSSAPI xssapi, I18n i18n,
      String s) {
    return xssapi.encodeForHTML(i18n.getVar(s));
  }
  
  /**
   * Same as outVar, but encodes for use inside an HTML attribute value rather than element text.
   */
  protected final String outAttrVar(XSSAPI xssapi, I18n i18n,
      String s) {
    return xssapi.encodeForHTMLAttr(i18n.getVar(s));
  }

  /**
   * Keys shared by two places: the property names read from a view configuration resource, and the
   * keys of the JSON object that getViewSettings returns.
   */
  final String VIEW_SETTINGS_PN_INSIGHT = "insight";
  final String VIEW_SETTINGS_PN_NAME = "name";
  final String VIEW_SETTINGS_PN_CARD_WIDTH = "cardWidth";
  final String VIEW_SETTINGS_PN_PROPS = "properties";
  final String VIEW_SETTINGS_PN_DATE_FORMAT = "dateFormat";
  
  /**
   * Property ids that make up the default "properties" array when getViewSettings finds no
   * configuration resource for the chosen setting name.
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
   * Fallback view-setting name. It is also forced whenever the request carries a showInsight
   * attribute.
   */
  final String DEFAULT_VIEW_SETTING_NAME = "large";
  /**
   * Property under the user's preferences resource that holds the chosen view-setting name.
   */
  final String VIEW_SETTINGS_PREFERENCE_NAME = "dam.viewsettings";
  final String COLUMN_WIDTH_PREFERENCE_NAME = "dam.viewsettings.columnWidth";
  /**
   * Bucket and relative path passed to ConfigurationResourceResolver. The setting name is appended
   * after a slash, so the default setting is looked up at dam/assetview/large.
   */
  final String VIEW_SETTINGS_CONFIG_BUCKET = "settings";
  final String VIEW_SETTINGS_CONFIG_PATH = "dam/assetview";
  
  /**
   * Keys of the maps returned by getVideoRenditions and getAudioRenditions. The ogg key is used by
   * both.
   */
  final String RENDITION_TYPE_OGG = "rendition.ogg";
  final String RENDITION_TYPE_MP4 = "rendition.mp4";
  final String RENDITION_TYPE_MPEG = "rendition.mpeg";
  final String RENDITION_TYPE_WAV = "rendition.wav";
  final String RENDITION_TYPE_M4V = "rendition.m4v";
  /**
   * Three keys that getVideoRenditions writes together, and only when some rendition carried a
   * dam:proxyUrl while the dynamic-media flag was on.
   */
  final String RENDITION_TYPE_PROXY = "rendition.proxy";
  final String RENDITION_TYPE_PROXY_THUMB = "rendition.proxy.thumbnail";
  final String RENDITION_TYPE_PROXY_MIMETYPE = "rendition.proxy.mimetype";
  final String SHOW_INSIGHT = "showInsight";

  /**
   * 5 * 1024 * 1024 = 5,242,880 bytes. getThumbnailUrl uses the original rendition as a thumbnail
   * only when dam:size is strictly below this value.
   */
  final long MAX_PREVIEW_SIZE = 5 * 1024 * 1024;
  /**
   * Properties on jcr:content that getPublicationStatus prefers over the standard replication
   * status, as long as their date is not older than cq:lastReplicated.
   */
  final String REPLICATION_ACTION_STATUS_PROP = "dam:portalReplicationAction";
  final String REPLICATION_LAST_PUBLISHED = "dam:portalReplicationDate";
  /**
   * Relative to the asset resource. getFragmentThumbnailUrl, hasThumbnail and
   * getThumbnailUploadPath all resolve it against the asset path.
   */
  public static final String THUMBNAIL_PATH = "jcr:content/thumbnail.png";
  public static final String METADATA_PATH = "jcr:content/metadata";
  /**
   * Metadata property names read under METADATA_PATH for resources that DamUtil.isLivefyreFragment
   * accepts. _jspService reads the card type and HTML properties, and getLivefyreThumbnailURL
   * reads the thumbnail.
   */
  public static final String LIVEFYRE_THUMBNAIL = "livefyreThumbnail"; 
  public static final String LIVEFYRE_ASSET_TYPE = "livefyreAssetCardType"; 
  public static final String LIVEFYRE_CONTENT_URL = "livefyreContentURL";
  public static final String LIVEFYRE_CONTENT_HTML = "livefyreContentHTML";  
  
  private List<String>getActionRels(Resource res, Asset asset,
      AccessControlManager aMgr) {
    List<String> actionRelList = new ArrayList<String>();
    return actionRelList;
  }

  /**
   * Picks the thumbnail path for an asset at a given width. With a best-fit rendition: a GIF with
   * allowOriginalGif gets the original, a best fit that is the original itself while originals are
   * disallowed gets the service's default for the mime type, and anything else gets a renditions
   * path. For example, /content/dam/a.png with best fit r.png yields
   * /content/dam/a.png/jcr:content/renditions/r.png. The result is passed through Text.escapePath.
   */
  private String getThumbnailUrl(Asset asset, int width,
      boolean allowOriginal, boolean allowOriginalGif,
      SlingScriptHelper scriptHelper) {
    // test if the thumbnail is an image type
    String thumbnailRender = null;
    DefaultThumbnailService thumbnailService = scriptHelper.getService(DefaultThumbnailService.class);
    // A null asset returns the service default straight away, so this path skips the escapePath
    // applied at the end.
    if (thumbnailService != null && asset == null) {
      thumbnailRender = thumbnailService.getDefaultThumbnail(null);
      return thumbnailRender;
    }
    String mime = asset.getMimeType();
    Rendition rendition = UIHelper.getBestfitRendition(asset, width);
    if (rendition != null) {
      if ("image/gif".equals(mime) && allowOriginalGif) {
        thumbnailRender = asset.getRendition("original").getPath();
      } else if ("original".equals(rendition.getName())
          && !allowOriginal) {
        thumbnailRender = thumbnailService.getDefaultThumbnail(mime);
      } else {
        thumbnailRender = asset.getPath() + "/jcr:content/renditions/"
            + rendition.getName();
      }
    } else {
      // Test for existing of original and if it is webrenderable
      Rendition originalRendition = asset.getRendition("original");
      // dam:size is read as text and parsed with Long.parseLong. A missing size rules out the
      // original rendition; a non-numeric size makes parseLong throw out of this method.
      Object metaData = asset.getMetadata("dam:size");
      String fileSize = null;
      if (metaData != null) {
        fileSize = metaData.toString();
      }
      // The original is used only when all three hold: its mime type is web-renderable, its size
      // is known, and that size is under MAX_PREVIEW_SIZE. A 6 MB JPEG therefore falls back to the
      // default thumbnail.
      if (originalRendition != null
          && UIHelper.canRenderOnWeb(originalRendition.getMimeType())
          && fileSize != null && Long.parseLong(fileSize) < MAX_PREVIEW_SIZE) {
        thumbnailRender = originalRendition.getPath();
      } else {
        thumbnailRender = thumbnailService.getDefaultThumbnail(mime);
      }
    }
    return Text.escapePath(thumbnailRender);
  }

  /**
   * Forwards with a null node and replaceFile false. That leaves the dynamic-media flags false and
   * adds no smart-crop entry. The value passed as delete arrives in the move parameter, which
   * controls both move and delete.
   */
  private List<String> getActionRels(boolean wf, boolean replicate,
      boolean delete, boolean aclManagement, boolean write, boolean create,
      boolean expired, boolean expiredSubAsset, boolean isAdmin, final boolean showActions) {
    return getActionRels(null, wf, replicate, delete, aclManagement, write,
        create, expired, expiredSubAsset, isAdmin, showActions, false);
  }

  /**
   * Builds the space-joinable list of action-relation ids that show or hide toolbar actions.
   * _jspService passes isRemove as move, isModifyProperties as write, isAddChildNodes as create,
   * isContentFragment as showActions and the smart-crop render-condition result as replaceFile.
   * The list always starts with removefromcollection. Copy, publish, move, share and create are
   * gated by expiry, while unpublish, delete and smart crop are not.
   */
  private List<String> getActionRels(Node assetRes, boolean wf,
      boolean replicate, boolean move, boolean aclManagement, boolean write,
      boolean create, boolean expired, boolean expiredSubAsset,
      boolean isAdmin, final boolean showActions, boolean replaceFile) {
    List<String> actionRelList = new ArrayList<String>();
    boolean isDMSset = false;
    boolean dmAsset = false;
    // The node is inspected for a dam:scene7ID metadata property to mark a dynamic-media asset.
    // Any repository exception is swallowed and leaves both flags false.
    try {
      if (assetRes != null) {
        if (assetRes.hasProperty("jcr:content/metadata/dam:scene7ID")) {
          String dmAssetType = "";
          if (assetRes.hasProperty("jcr:content/dam:s7damType")) {
            dmAssetType = assetRes.getProperty("jcr:content/dam:s7damType")
                .getString();
          }
          dmAsset = true;
          // Any dam:s7damType whose text ends with "Set" marks a set. A set suppresses the mpshare
          // and mpunshare entries, just as showActions does.
          if (dmAssetType.endsWith("Set")) {
            isDMSset = true;
          }
        }
      }
    } catch (Exception e) {
    }
    actionRelList.add("cq-damadmin-admin-actions-removefromcollection");

    // Admins always pass this gate. Others pass only when neither the asset nor a subasset is
    // expired. A non-admin with an expired subasset still gets the unpublish and delete entries
    // below.
    if (isAdmin || !(expired || expiredSubAsset)) {
      actionRelList.add("cq-siteadmin-admin-actions-copy-activator");
      if (wf || replicate) {
        actionRelList.add("cq-siteadmin-admin-actions-publish-activator");
      }

      if (replicate) {
        actionRelList.add("cq-damadmin-admin-actions-publish-activator");
        if (!(isDMSset || showActions)) {
          actionRelList.add("cq-damadmin-admin-actions-mpshare-activator");
        }

        // The dmpublish id is also added in the unconditional replicate block below, so a
        // non-expired dynamic-media asset with replicate rights gets it twice. Nothing in the list
        // removes duplicates.
        if (dmAsset) {
          actionRelList.add("cq-damadmin-admin-actions-dmpublish-activator");
        }
      }

      if (move) {
        actionRelList.add("cq-damadmin-admin-actions-move-activator");
      }

      // shareAction always equals aclManagement, so the generic share entry appears exactly when
      // the ad-hoc and public-link share entries do.
      boolean shareAction = false;
      if (aclManagement) {
        shareAction = true;
        actionRelList.add("cq-damadmin-admin-actions-adhocassetshare-activator");
        actionRelList
            .add("cq-damadmin-admin-actions-publicLinkShare-activator");
      }
      if (shareAction) {
        actionRelList.add("cq-damadmin-admin-actions-share-activator");
      }
      if (write && create) {
        actionRelList.add("cq-damadmin-admin-actions-create-activator");
      }
    }

    // Unpublish entries sit outside the expiry gate, so an expired asset can still be unpublished
    // by anyone holding replicate rights.
    if (replicate) {
      actionRelList.add("cq-damadmin-admin-actions-unpublish-activator");
      actionRelList.add("cq-siteadmin-admin-actions-unpublish-activator");
      if (!(isDMSset || showActions)) {
        actionRelList.add("cq-damadmin-admin-actions-mpunshare-activator");
      }
      if (dmAsset) {
        actionRelList.add("cq-damadmin-admin-actions-dmpublish-activator");
      }
    }

    if (move) {
      actionRelList.add("cq-damadmin-admin-actions-delete-activator");
    }

    if (replaceFile) {
      actionRelList.add("cq-damadmin-admin-actions-smartcrop-activator");
    }
    return actionRelList;
  }

  /**
   * Derives a label such as "French (fr)" from the last segment of the language root that
   * LanguageUtil finds for the path. With useLangRoot true, a path that is itself the root gets no
   * code and yields "". The language name comes from the JVM default locale. If
   * LanguageUtil.getLocale returns null, the result is just " (fr)".
   */
  private String getDisplayLanguage(String resourcePath, Boolean useLangRoot) {
    String languageRootPath = null;
    String languageCode = null;
    String displayLanguage = "";
    languageRootPath = LanguageUtil.getLanguageRoot(resourcePath);
    if (languageRootPath != null
        && (!useLangRoot || !languageRootPath.equals(resourcePath))) {
      languageCode = languageRootPath.substring(languageRootPath
          .lastIndexOf("/") + 1);
    }
    if (languageCode != null) {
      Locale locale = LanguageUtil.getLocale(languageCode);
      if (locale != null) {
        displayLanguage = locale.getDisplayLanguage();
      }
      displayLanguage += " (" + languageCode + ")";
    }
    return displayLanguage;
  }

  /**
   * True only when jcr:content/metadata/dam:merged-type equals "template". Repository errors go to
   * the servlet log and give false. _jspService stores this result under the isMergedPrintAsset
   * request attribute.
   */
  private boolean isMergedPrintTemplate(final Node addedResourceNode) {
    try {
      if (addedResourceNode.hasProperty("jcr:content/metadata/dam:merged-type")
          && addedResourceNode
              .getProperty("jcr:content/metadata/dam:merged-type").getString()
              .equals("template")) {
        return true;
      }
      return false;
    } catch (Exception e) {
      log("Exception occurred while checking whether the asset is Merged print Template "
          + e.getMessage());
      return false;
    }
  }

  /**
   * Checks whether a jcr:content/related/catalog-pages child node exists. Errors are logged and
   * return false.
   */
  private boolean isMergedPrintAsset(final Node addedResourceNode) {
    try {
      return addedResourceNode.hasNode("jcr:content/related/catalog-pages");
    } catch (Exception e) {
      log("Exception occurred while checking whether the asset is Merged print asset "
          + e.getMessage());
      return false;
    }
  }

  /**
   * Looks for an XML rendition named after the node without its extension. For example, node
   * brochure.indd is checked for jcr:content/renditions/brochure.xml.
   */
  private boolean hasIndesignTags(final Node addedResourceNode) {
    try {
      return addedResourceNode.hasNode("jcr:content/renditions/"
          + getResourceName(addedResourceNode) + ".xml");
    } catch (Exception e) {
      log("Exception occurred while checking whether the asset has indesign tag's xml exported "
          + e.getMessage());
      return false;
    }
  }

  /**
   * Removes only the last extension: "a.b.c" becomes "a.b". Because index must be above 0, a name
   * such as ".hidden" is kept whole.
   */
  private static String getResourceName(final Node resourceNode)
      throws RepositoryException {
    String resourceName = resourceNode.getName();
    int index = resourceName.lastIndexOf('.');
    if (index > 0) {
      resourceName = resourceName.substring(0, index);
    }
    return resourceName;
  }

  /**
   * Returns "" when the property is missing and null only when the rendition has no property map.
   * Callers test the result with StringUtils.isNotEmpty to cover both.
   */
  private String getProxyRenditionProperty(final Rendition rendition,
      final String propertyName) {
    final ValueMap valueMap = rendition.getProperties();
    String returnValue = null;
    if (valueMap != null) {
      returnValue = valueMap.get(propertyName, "");
    }
    return returnValue;
  }

  /**
   * Returns a map of supported resolutions => rendition paths for the asset. It
   * returns an empty map if there are no supported renditions available.
   */
  private Map<String, String> getVideoRenditions(final Asset asset,
      SlingScriptHelper sling) {
    // Walks every rendition once, keeping the last path seen for each recognised type. If two
    // renditions share a mime type, the one iterated later wins.
    String ogg = null;
    String mp4 = null;
    String m4v = null;
    Map<String, String> resolutionsPaths = new HashMap<String, String>();
    SlingHttpServletRequest request = sling.getRequest();
    // A missing allowOriginal attribute means originals are allowed. When it is false, the
    // rendition named "original" is skipped before any type test.
    boolean allowOriginal = request.getAttribute("allowOriginal") != null ? (Boolean) request
        .getAttribute("allowOriginal") : true;

    boolean dmEnabled = false;
    String proxyRenditionURL = null;
    String proxyRenditionMimeType = null;
    String proxyThumbnail = null;
    // Proxy URLs are only considered when the dynamic-media feature is both registered and
    // enabled. Otherwise every rendition goes through the plain mime-type tests.
    Features features = sling.getService(Features.class);
    if (features.getFeature("com.adobe.dam.asset.dynamicmedia.feature.flag") != null
        && features
            .isEnabled("com.adobe.dam.asset.dynamicmedia.feature.flag")) {
      dmEnabled = true;
    }

    Iterator<? extends Rendition> renditions = asset.listRenditions();

    while (renditions.hasNext()) {
      Rendition rendition = renditions.next();
      String type = rendition.getMimeType();
      if (!allowOriginal
          && "original".equals(rendition.getName())) {
        continue;
      }

      String proxyUrl = null;
      if (dmEnabled) {
        proxyUrl = getProxyRenditionProperty(rendition, "dam:proxyUrl");
      }
      // A rendition with a proxy URL is not also tested by mime type. The URL is built as service
      // URL + "private/" + registration id + proxyUrl, and the thumbnail as "/is/image" plus the
      // asset path. If several renditions carry proxy URLs, the last one wins.
      if (StringUtils.isNotEmpty(proxyUrl)) {
        String rootURL = DynamicMediaServicesConfigUtil
            .getServiceUrl(request.getResourceResolver());
        proxyRenditionURL = rootURL
            + "private/"
            + DynamicMediaServicesConfigUtil.getRegistrationId(request
                .getResourceResolver()) + proxyUrl;
        proxyRenditionMimeType = rendition.getMimeType();
        proxyThumbnail = "/is/image" + asset.getPath();
      } else if (type != null) {
        if (type.equals("video/ogg")) {
          ogg = rendition.getPath();
        }
        if (type.equals("video/mp4")) {
          mp4 = rendition.getPath();
        }
        // Uses endsWith rather than equals, so any mime type ending in m4v, such as video/x-m4v,
        // fills the m4v slot.
        if (rendition.getMimeType().endsWith("m4v")) {
          m4v = rendition.getPath();
        }
      }
    }
    // Only types actually found are put in the map, so an asset with no matching rendition yields
    // an empty map rather than null values.
    if (ogg != null) {
      resolutionsPaths.put(RENDITION_TYPE_OGG, ogg);
    }
    if (mp4 != null) {
      resolutionsPaths.put(RENDITION_TYPE_MP4, mp4);
    }
    if (m4v != null) {
      resolutionsPaths.put(RENDITION_TYPE_M4V, m4v);
    }
    if (proxyRenditionURL != null) {
      resolutionsPaths.put(RENDITION_TYPE_PROXY, proxyRenditionURL);
      resolutionsPaths.put(RENDITION_TYPE_PROXY_THUMB, proxyThumbnail);
      resolutionsPaths.put(RENDITION_TYPE_PROXY_MIMETYPE,
          proxyRenditionMimeType);
    }

    return resolutionsPaths;
  }

  /**
   * True for a mime type containing "video" or a flash type when either some playable rendition
   * exists or originals are allowed and the type is one of six listed. For example,
   * video/quicktime with no renditions is supported by default but not when allowOriginal is
   * false. A null asset or mime type gives false.
   */
  private boolean isSupportedVideo(final Asset asset, SlingScriptHelper sling) {
    if (asset != null) {
      boolean allowOriginal = sling.getRequest().getAttribute("allowOriginal") != null ? (Boolean) sling
          .getRequest().getAttribute("allowOriginal") : true;

      String mimeType;
      mimeType = asset.getMimeType();

      if (mimeType == null) {
        return false;
      }
      if (mimeType.contains("video")
          || mimeType.equals("application/x-shockwave-flash")) {
        Map<String, String> renditionPaths = getVideoRenditions(asset, sling);

        if (!renditionPaths.isEmpty()
            || (allowOriginal && (mimeType.equals("video/mp4")
                || mimeType.equals("video/ogg")
                || mimeType.equals("video/quicktime")
                || mimeType.equals("video/webm")
                || mimeType.equals("video/x-ms-wmv") || mimeType
                .equals("application/x-shockwave-flash")))) {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Same approach as getVideoRenditions, without proxy handling. Both audio/x-wav and audio/wav
   * fill the single wav slot, so whichever is iterated last is kept.
   */
  private Map<String, String> getAudioRenditions(final Asset asset,
      SlingScriptHelper sling) {
    String ogg = null;
    String mpeg = null;
    String wav = null;
    Map<String, String> resolutionsPaths = new HashMap<String, String>();
    SlingHttpServletRequest request = sling.getRequest();
    boolean allowOriginal = request.getAttribute("allowOriginal") != null ? (Boolean) request
        .getAttribute("allowOriginal") : true;

    Iterator<? extends Rendition> renditions = asset.listRenditions();
    while (renditions.hasNext()) {
      Rendition rendition = renditions.next();
      if (!allowOriginal
          && "original".equals(rendition.getName())) {
        continue;
      }
      if (rendition.getMimeType().equals("audio/ogg")) {
        ogg = rendition.getPath();
      }
      if (rendition.getMimeType().equals("audio/mpeg")) {
        mpeg = rendition.getPath();
      }
      if (rendition.getMimeType().equals("audio/x-wav")
          || rendition.getMimeType().equals("audio/wav")) {
        wav = rendition.getPath();
      }
    }
    if (ogg != null) {
      resolutionsPaths.put(RENDITION_TYPE_OGG, ogg);
    }
    if (mpeg != null) {
      resolutionsPaths.put(RENDITION_TYPE_MPEG, mpeg);
    }
    if (wav != null) {
      resolutionsPaths.put(RENDITION_TYPE_WAV, wav);
    }

    return resolutionsPaths;
  }

  /**
   * True for a mime type containing "audio" when an ogg, mpeg or wav rendition exists, or when
   * originals are allowed and the asset itself is audio/mpeg, audio/ogg or audio/x-wav.
   */
  private boolean isSupportedAudio(final Asset asset, SlingScriptHelper sling) {
    if (asset != null) {
      boolean allowOriginal = sling.getRequest().getAttribute(
          "allowOriginal") != null ? (Boolean) sling.getRequest()
          .getAttribute("allowOriginal") : true;
      String mimeType;

      mimeType = asset.getMimeType();
      if (mimeType == null) {
        return false;
      }
      if (mimeType.contains("audio")) {
        Map<String, String> renditionPaths = getAudioRenditions(asset, sling);
        if (!renditionPaths.isEmpty()
            || (allowOriginal && (mimeType.equals("audio/mpeg")
                || mimeType.equals("audio/ogg") || mimeType
                  .equals("audio/x-wav")))) {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Same default as the rendition helpers: an absent allowOriginal attribute counts as true.
   */
  private boolean isOriginalAllowed(HttpServletRequest request) {
    return request.getAttribute("allowOriginal") != null ? (Boolean) request
        .getAttribute("allowOriginal") : true;
  }

  private String getResourceTitle(Resource resource, String res) {
    return DamUtil.getTitle(resource);
  }

  /**
   * The index is a 1-based queue position, and 0 or below yields "". Only the action name
   * "Activate" produces the publication text; any other name, including "", produces the
   * un-publication text.
   */
  private String getStatus(int index, String replicationAction, I18n i18n) {
    String pendingStatus = "";

    if (index > 0) {
      if ("Activate".equals(replicationAction))
        pendingStatus = i18n.get(
            "Publication Pending. #{0} in the queue.",
            "0 is the position in the queue", index);
      else
        pendingStatus = i18n.get(
            "Un-publication Pending. #{0} in the queue.",
            "0 is the position in the queue", index);
    }
    return pendingStatus;
  }

  /**
   * Keeps the highest queue position among the pending entries, together with that entry's action.
   * With no entries the index stays at -1, and -1 + 1 = 0 makes getStatus return "". Entries at
   * positions 0 and 3 give "#4 in the queue".
   */
  private String getPublicationPendingStatus(ReplicationStatus rs, I18n i18n) {
    if (rs == null) {
      return "";
    }
    String replicationAction = "";
    int index = -1;
    for (ReplicationQueue.Entry entry : rs.getPending()) {
      if (entry.getQueuePosition() > index) {
        index = entry.getQueuePosition();
        replicationAction = entry.getAction().getType().getName();
      }
    }
    return getStatus(index + 1, replicationAction, i18n);
  }

  /**
   * Reads the action and position for this path from the buildEntryMap request attribute. A
   * missing map or path leaves the index at -1, which yields "".
   */
  private String getPublicationPendingStatus(HttpServletRequest request,
      Resource res, I18n i18n) {
    String replicationAction = "";
    int index = -1;
    String contentPath = res.getPath();
    @SuppressWarnings("unchecked")
    Map<String, Pair<String, Integer>> buildEntryDepthMap = (Map<String, Pair<String, Integer>>) request
        .getAttribute("buildEntryMap");
    if (buildEntryDepthMap != null
        && buildEntryDepthMap.containsKey(contentPath)) {
      Pair<String, Integer> pair = buildEntryDepthMap.get(contentPath);
      replicationAction = pair.getKey();
      index = pair.getValue();
    }
    return getStatus(index + 1, replicationAction, i18n);
  }

  /**
   * Joins the on and off times as "On Time: …" and "Off Time: …", with a newline between them only
   * when both are present. A null map or no times gives "".
   */
  private String getOnOffTimeStatus(ValueMap properties, I18n i18n,
      Locale locale) {
    if (properties == null) {
      return "";
    }
    Calendar onTime = properties.get("onTime", Calendar.class);
    Calendar offTime = properties.get("offTime", Calendar.class);
    String status = "";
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
   * Formats milliseconds with the MEDIUM localized date-time style in the JVM default time zone. A
   * null time would fail when unboxed.
   */
  private String formatTime(Locale locale, Long time) {
    DateTimeFormatter formatter = DateTimeFormatter
        .ofLocalizedDateTime(FormatStyle.MEDIUM).withLocale(locale);
    return ZonedDateTime.ofInstant(new Date(time).toInstant(),
        ZoneId.systemDefault()).format(formatter);
  }

  /**
   * Holder for one item's publication state. action is "PUBLISH", "UNPUBLISH" or null when nothing
   * was inferred. The pending and later flags select which detail text applies. Instances are
   * filled by getPublicationStatus and getOtherPublicationStatus.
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
     * Requires action to be set: it calls equalsIgnoreCase on action, which throws when action is
     * null.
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
     * Pending is checked after later, so when both flags are set the pending text wins. With
     * neither flag set the result is "".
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
     * Same precedence as getBriefStatus, but returns the stored queue or schedule text instead of
     * a one-word label.
     */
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
   * Prefers the buildEntryMap request attribute. When that map exists but lacks this path, the
   * result is "" with no fallback to the resource's ReplicationStatus. The fallback, used only
   * when the map is absent, picks the action at the highest queue position.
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
   * Infers status in a fixed order. A queued replication makes the item pending. Otherwise
   * scheduled activation or deactivation workflows make it later. Only when neither applies are
   * the last replication date and action read from jcr:content. A pending or later item therefore
   * keeps a null lastReplicationDate.
   */
  private PublicationStatus getOtherPublicationStatus(HttpServletRequest request, Resource res,
      I18n i18n) {
    PublicationStatus pubStatus = new PublicationStatus();
    String queueMsg;
    @SuppressWarnings("unchecked")
    Map<String, Pair<String, Integer>> buildEntryDepthMap = (Map<String, Pair<String, Integer>>) request
        .getAttribute("buildEntryMap");
    if (buildEntryDepthMap != null) {
      queueMsg = getPublicationPendingStatus(request, res, i18n);
    } else {
      // The map is absent here, so the queue position comes from the resource's own
      // ReplicationStatus. A null status yields "".
      queueMsg = getPublicationPendingStatus((ReplicationStatus) res
          .adaptTo(ReplicationStatus.class), i18n);
    }
    if (queueMsg.length() > 0) {
      pubStatus.setPending(true);
      pubStatus.setPendingStatus(queueMsg);
      // The action comes from the pending queue entry: Activate means PUBLISH, any other UNPUBLISH.
      if ("Activate".equals(getPendingAction(request, res))) {
        pubStatus.setAction("PUBLISH");
      } else {
        pubStatus.setAction("UNPUBLISH");
      }
    } else {
      // get pending scheduled activations
      List<Workflow> scheduledWorkflows = getScheduledWorkflows(res
          .adaptTo(WorkflowStatus.class));
      if (!scheduledWorkflows.isEmpty()) {
        pubStatus.setLater(true);
        pubStatus.setLaterStatus(getScheduledStatus(scheduledWorkflows, i18n,
            res, request));
        // getScheduledWorkflows sorts by start time in ascending order, so the last element is the
        // most recently started workflow and decides between PUBLISH and UNPUBLISH.
        Workflow wf = scheduledWorkflows.get(scheduledWorkflows.size() - 1);
        if (isScheduledActivationWorkflow(wf)) {
          pubStatus.setAction("PUBLISH");
        } else {
          pubStatus.setAction("UNPUBLISH");
        }
      }
    }

    if (!(pubStatus.isPending() || pubStatus.isLater())) {
      Resource child = res.getChild("jcr:content");
      if (child != null) {
        ValueMap vm = child.getValueMap();
        // assign the date
        Calendar lastReplicatedDate = vm.get(
            ReplicationStatus.NODE_PROPERTY_LAST_REPLICATED, Calendar.class);
        if (lastReplicatedDate != null) {
          pubStatus.setLastReplicationDate(lastReplicatedDate.getTime());
        }
        // assign/infer the last replication action
        String lastReplicationAction = vm
            .get(ReplicationStatus.NODE_PROPERTY_LAST_REPLICATION_ACTION,
                String.class);
        // A last action other than Activate or Deactivate leaves action null, which getIcon cannot
        // handle.
        if ("Deactivate".equals(lastReplicationAction)) {
          pubStatus.setAction("UNPUBLISH");
        } else if ("Activate".equals(lastReplicationAction)) {
          pubStatus.setAction("PUBLISH");
        }
      }
    }
    return pubStatus;
  }

  /**
   * Uses the dam:portalReplication properties only when the action property exists and either
   * there is no portal date, or both dates exist and the portal date is at or after
   * cq:lastReplicated. For example, a portal date two days after the last replication is used, and
   * one a day before it defers to getOtherPublicationStatus. Errored actions also defer. An
   * unrecognised action returns an empty status.
   */
  private PublicationStatus getPublicationStatus(HttpServletRequest request,
      Resource res, I18n i18n) {
    PublicationStatus pubStatus = new PublicationStatus();
    Resource child = res.getChild("jcr:content");
    if (child != null) {
      ValueMap vm = child.adaptTo(ValueMap.class);
      if (vm.containsKey(REPLICATION_ACTION_STATUS_PROP)) {
        // check if the portal publication date is older than replication date
        // then this info is stale - use the replication status
        if (!vm.containsKey(REPLICATION_LAST_PUBLISHED)
            || (vm.get(ReplicationStatus.NODE_PROPERTY_LAST_REPLICATED,
                Calendar.class) != null && (vm.get(
                REPLICATION_LAST_PUBLISHED, Calendar.class))
                .compareTo(vm.get(
                    ReplicationStatus.NODE_PROPERTY_LAST_REPLICATED,
                    Calendar.class)) >= 0)) {
          String replicationAction = vm.get(
              REPLICATION_ACTION_STATUS_PROP, String.class);
          Calendar replicationDate = vm.get(
              REPLICATION_LAST_PUBLISHED, Calendar.class);
          // Queued actions only mark the item pending with a fixed text. No queue position or date
          // is set for them.
          if ("ActivateQueued".equals(replicationAction)) {
            pubStatus.setPending(true);
            pubStatus.setPendingStatus(i18n.get("Publication Pending."));
            pubStatus.setAction("PUBLISH");
          }
          if ("DeactivateQueued".equals(replicationAction)) {
            pubStatus.setPending(true);
            pubStatus.setPendingStatus(i18n.get("Un-publication Pending."));
            pubStatus.setAction("UNPUBLISH");
          }
          if ("Activate".equals(replicationAction)) {
            pubStatus.setAction("PUBLISH");
            if (replicationDate != null) {
              pubStatus.setLastReplicationDate(replicationDate.getTime());
            }
          }
          if ("Deactivate".equals(replicationAction)) {
            pubStatus.setAction("UNPUBLISH");
            if (replicationDate != null) {
              pubStatus.setLastReplicationDate(replicationDate.getTime());
            }
          }
          if ("ActivateErrored".equals(replicationAction)
              || "DeactivateErrored".equals(replicationAction)) {
            return getOtherPublicationStatus(request, res, i18n);
          }

        } else {
          return getOtherPublicationStatus(request, res, i18n);
        }
      } else {
        return getOtherPublicationStatus(request, res, i18n);
      }
    } else {
      return getOtherPublicationStatus(request, res, i18n);
    }

    return pubStatus;
  }

  /**
   * Resolves the status for the request's own resource. The request must be a
   * SlingHttpServletRequest.
   */
  private PublicationStatus getPublicationStatus(HttpServletRequest request,
      I18n i18n) {
    SlingHttpServletRequest slingRequest = (SlingHttpServletRequest) request;
    return getPublicationStatus(request, slingRequest.getResource(), i18n);

  }

  /**
   * Builds one text block per workflow, separated by a blank line. Each block has a heading, a
   * version line taken from the workflow's "versions" JSON keyed by this resource path,
   * "Scheduled: <time>" and the initiator's formatted name in parentheses. A JSONException,
   * including one raised when the path key is missing, only drops the version line.
   */
  private String getScheduledStatus(List<Workflow> scheduledWorkflows,
      I18n i18n, Resource res, HttpServletRequest request) {
    SlingHttpServletRequest slingRequest = (SlingHttpServletRequest) request;
    String path = res.getPath();
    StringBuilder scheduledStatus = new StringBuilder();
    int count = 0;
    for (Workflow wf : scheduledWorkflows) {
      if (count > 0)
        scheduledStatus.append("\n\n");
      if (isScheduledActivationWorkflow(wf)) {
        scheduledStatus.append(i18n.get("Publication Pending")).append("\n");
        try {
          String versions = wf.getWorkflowData().getMetaDataMap()
              .get("versions", String.class);
          if (versions != null) {
            JSONObject jsonVersions = new JSONObject(versions);
            String version = jsonVersions.get(path).toString();
            if (StringUtils.isNotEmpty(version)) {
              scheduledStatus.append(i18n.get("Version")).append(": ")
                  .append(version).append("\n");
            }
          }
        } catch (JSONException e) {

        }
      }

      else {
        scheduledStatus.append(i18n.get("Un-publication Pending")).append("\n");
      }
      scheduledStatus.append(i18n.get("Scheduled")).append(": ");
      // A workflow without absoluteTime still gets the "Scheduled: " label, followed directly by
      // the initiator.
      Long absoluteTime = wf.getWorkflowData().getMetaDataMap()
          .get("absoluteTime", Long.class);
      if (absoluteTime != null) {
        scheduledStatus.append(formatTime(slingRequest.getLocale(),
            absoluteTime));
      }
      // append initiator
      scheduledStatus
          .append(" (")
          .append(
              AuthorizableUtil.getFormattedName(
                  slingRequest.getResourceResolver(), wf.getInitiator()))
          .append(")");
      count++;
    }
    return scheduledStatus.toString();
  }

  /**
   * Keeps only scheduled activation and deactivation workflows and sorts them by start time,
   * oldest first. A null WorkflowStatus gives an empty list. Callers rely on the ordering to take
   * the last element as the newest.
   */
  private List<Workflow> getScheduledWorkflows(WorkflowStatus workflowStatus) {
    List<Workflow> workflows = new LinkedList<Workflow>();
    if (workflowStatus != null) {
      for (Workflow wf : workflowStatus.getWorkflows(false)) {
        if (isScheduledActivationWorkflow(wf)
            || isScheduledDeactivationWorkflow(wf)) {
          workflows.add(wf);
        }
      }
    }
    Collections.sort(workflows, new Comparator<Workflow>() {
      @Override
      public int compare(Workflow w1, Workflow w2) {
        return w1.getTimeStarted().compareTo(w2.getTimeStarted());
      }
    });
    return workflows;
  }

  /**
   * Matches three model ids, one under /etc and two under /var. The tree variant counts as an
   * activation as well.
   */
  private boolean isScheduledActivationWorkflow(Workflow wf) {
    return (wf != null && (wf.getWorkflowModel().getId()
        .equals("/etc/workflow/models/scheduled_activation/jcr:content/model")
        || wf.getWorkflowModel().getId()
            .equals("/var/workflow/models/scheduled_activation") || wf
        .getWorkflowModel().getId()
        .equals("/var/workflow/models/scheduled_tree_activation")));
  }

  /**
   * Only these two model ids count as deactivation. Any other workflow is dropped by
   * getScheduledWorkflows.
   */
  private boolean isScheduledDeactivationWorkflow(Workflow wf) {
    return (wf != null && (wf
        .getWorkflowModel()
        .getId()
        .equals(
            "/etc/workflow/models/scheduled_deactivation/jcr:content/model")
        || wf.getWorkflowModel().getId()
            .equals("/var/workflow/models/scheduled_deactivation")));

  }

  /**
   * Resolves the setting name in three steps: the user's preference, replaced by "large" when the
   * request has a showInsight attribute, and "large" when still null. It then builds JSON from the
   * matching configuration, or from hard-coded defaults with card width 242 and ten property ids.
   * A RepositoryException only skips the preference. A JSONException returns whatever was built,
   * possibly null.
   */
  private JSONObject getViewSettings(SlingScriptHelper sling) {
    Authorizable currentUser = sling.getRequest().getResourceResolver()
        .adaptTo(Authorizable.class);
    UserPropertiesManager upmgr = sling.getRequest().getResourceResolver()
        .adaptTo(UserPropertiesManager.class);
    JSONObject viewConfig = null;

    Resource viewSettings = null;
    String viewSettingName = null;
    JSONArray props = null;

    // get user's preference for the view setting name
    try {
      UserProperties up = upmgr.getUserProperties(currentUser.getID(), "");
      if (up != null) {
        viewSettings = up.getResource("preferences");
      }
    } catch (RepositoryException e) {

    }

    if (viewSettings != null) {
      viewSettingName = (String) viewSettings.getValueMap().get(
          VIEW_SETTINGS_PREFERENCE_NAME);
    }

    // Only the presence of the attribute is tested, so any value, even false, forces the default
    // setting.
    if (sling.getRequest().getAttribute(SHOW_INSIGHT) != null) {
      viewSettingName = DEFAULT_VIEW_SETTING_NAME;
    }
    if ((null == viewSettingName)) {
      viewSettingName = DEFAULT_VIEW_SETTING_NAME;
    }

    // get the values from the config
    try {
      ValueMap vm = getViewConfigValueMap(viewSettingName, sling);
      if (vm == null) {
        viewConfig = new JSONObject();
        viewConfig.put(VIEW_SETTINGS_PN_NAME, DEFAULT_VIEW_SETTING_NAME);
        viewConfig.put(VIEW_SETTINGS_PN_CARD_WIDTH, 242L);
        viewConfig.put(VIEW_SETTINGS_PN_INSIGHT, false);
        viewConfig.put(VIEW_SETTINGS_PN_DATE_FORMAT, "");
        String[] defaultViewProps = { VIEW_PN_LAST_MODIFICATION,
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
        props = new JSONArray(defaultViewProps);
        viewConfig.put(VIEW_SETTINGS_PN_PROPS, props);
      } else {
        viewConfig = new JSONObject();
        viewConfig.put(VIEW_SETTINGS_PN_NAME, viewSettingName);
        viewConfig.put(VIEW_SETTINGS_PN_CARD_WIDTH,
            vm.get(VIEW_SETTINGS_PN_CARD_WIDTH));
        viewConfig.put(VIEW_SETTINGS_PN_INSIGHT,
            vm.get(VIEW_SETTINGS_PN_INSIGHT));
        viewConfig.put(VIEW_SETTINGS_PN_DATE_FORMAT,
            vm.get(VIEW_SETTINGS_PN_DATE_FORMAT, ""));
        String[] ps = vm.get(VIEW_SETTINGS_PN_PROPS, String[].class);
        props = new JSONArray(ps);
        viewConfig.put(VIEW_SETTINGS_PN_PROPS, props);
      }
    } catch (JSONException e) {

    }

    return viewConfig;
  }

  /**
   * Performs a context-aware configuration lookup that starts from the tenant assets root. Returns
   * null when the ConfigurationResourceResolver service is unavailable, and getViewSettings then
   * uses its defaults.
   */
  private Resource getViewConfigResource(String name, SlingScriptHelper sling) {
    ResourceResolver resourceResolver = sling.getRequest()
        .getResourceResolver();
    ConfigurationResourceResolver configurationResourceResolver = sling
        .getService(ConfigurationResourceResolver.class);
    if (configurationResourceResolver != null) {
      return configurationResourceResolver
          .getResource(resourceResolver.getResource(DamUtil
              .getTenantAssetsRoot(sling.getRequest().getResourceResolver())),
              VIEW_SETTINGS_CONFIG_BUCKET, VIEW_SETTINGS_CONFIG_PATH + "/"
                  + name);
    }
    return null;
  }

  private ValueMap getViewConfigValueMap(String name, SlingScriptHelper sling) {
    Resource r = getViewConfigResource(name, sling);
    if (r != null) {
      return r.getValueMap();
    }
    return null;
  }

  /**
   * Copies the array's strings in order. On a JSONException it returns the entries read so far; a
   * null array gives an empty list.
   */
  private List<String> getViewSettingProperties(JSONArray props) {
    List<String> properties = new ArrayList<String>();
    if (props != null) {
      try {
        for (int i = 0; i < props.length(); i++) {
          properties.add(props.getString(i));
        }
      } catch (JSONException e) {
        return properties;
      }
    }
    return properties;
  }
  
  /**
   * Both conditions must hold: jcr:content must have contentFragment true, and the fragment-editor
   * resource must be visible to this resolver. A user who cannot read that path sees fragments as
   * ordinary assets. A missing jcr:content gives false.
   */
  private boolean isContentFragment(Resource asset) {
    boolean isContentFragment = false;
    Resource child = asset.getChild("jcr:content");
    if(child != null) {
      ValueMap properties = child.adaptTo(ValueMap.class);
      isContentFragment = properties.get("contentFragment", false);
    }
    
    if (!isContentFragment)
      return false;
    if (asset.getResourceResolver().getResource("/libs/dam/cfm/admin/content/fragment-editor") == null)
        return false;
    return true;
  }
  
  /**
   * Asks LiveRelationshipManager, obtained by adapting the resource's own resolver, whether the
   * resource takes part in a live relationship.
   */
  private boolean isLiveCopy(Resource resource) {
    ResourceResolver resourceResolver = resource.getResourceResolver();
    LiveRelationshipManager relationshipManager = resourceResolver.adaptTo(LiveRelationshipManager.class);
    return relationshipManager.hasLiveRelationship(resource);
  }

  /**
   * Each shorter overload fills the missing flags with fixed values and forwards. The defaults are
   * not archive, not snippet-eligible, downloadable, no stock and no launch or live-copy creation.
   * isEditableFragment defaults to false except in the twelve-flag overload, which passes true.
   */
  private List<String>getAssetActionRels(boolean hasRead, boolean hasWrite,
      boolean hasAddChildNodes, boolean canEdit, boolean canAnnotate,
      final boolean isAdmin, final boolean isExpired,
      final boolean isSubAssetExpired) {

    return getAssetActionRels(hasRead, hasWrite, hasAddChildNodes, canEdit, canAnnotate,
        isAdmin, isExpired, isSubAssetExpired, false, false, false, true,
        false);
  }

  private List<String> getAssetActionRels(boolean hasRead,
      boolean hasWrite, boolean hasAddChildNodes, boolean canEdit,
      boolean canAnnotate, final boolean isAdmin,
      final boolean isExpired, final boolean isSubAssetExpired,
      final boolean isContentFragment) {
    return getAssetActionRels(hasRead, hasWrite, hasAddChildNodes, canEdit, canAnnotate,
        isAdmin, isExpired, isSubAssetExpired, isContentFragment, false,
        false, true, false);
  }

  private List<String> getAssetActionRels(boolean hasRead,
      boolean hasWrite, boolean hasAddChildNodes, boolean canEdit,
      boolean canAnnotate, final boolean isAdmin,
      final boolean isExpired, final boolean isSubAssetExpired,
      final boolean isContentFragment, final boolean isArchive) {
    return getAssetActionRels(hasRead, hasWrite, hasAddChildNodes, canEdit, canAnnotate,
        isAdmin, isExpired, isSubAssetExpired, isContentFragment, isArchive,
        false, true, false);
  }

  private List<String> getAssetActionRels(boolean hasRead,
      boolean hasWrite, boolean hasAddChildNodes, boolean canEdit,
      boolean canAnnotate, final boolean isAdmin,
      final boolean isExpired, final boolean isSubAssetExpired,
      final boolean isContentFragment, final boolean isArchive,
      final boolean isSnippetEligible, final boolean isDownloadable) {
    return getAssetActionRels(hasRead, hasWrite, hasAddChildNodes, canEdit, canAnnotate,
        isAdmin, isExpired, isSubAssetExpired, isContentFragment, isArchive,
        isSnippetEligible, isDownloadable, true);
  }

  private List<String> getAssetActionRels(boolean hasRead,
      boolean hasWrite, boolean hasAddChildNodes, boolean canEdit,
      boolean canAnnotate, final boolean isAdmin,
      final boolean isExpired, final boolean isSubAssetExpired,
      final boolean isContentFragment, final boolean isArchive,
      final boolean isSnippetEligible, final boolean isDownloadable,
      final boolean isEditableFragment) {
    return getAssetActionRels(hasRead, hasWrite, hasAddChildNodes, canEdit, canAnnotate,
        isAdmin, isExpired, isSubAssetExpired, isContentFragment, isArchive,
        isSnippetEligible, isDownloadable, isEditableFragment, false, false, false);
  }

  private List<String> getAssetActionRels(boolean hasRead,
      boolean hasWrite, boolean hasAddChildNodes, boolean canEdit,
      boolean canAnnotate, final boolean isAdmin,
      final boolean isExpired, final boolean isSubAssetExpired,
      final boolean isContentFragment, final boolean isArchive,
      final boolean isSnippetEligible, final boolean isDownloadable,
      final boolean isEditableFragment, final boolean isStockAsset,
      final boolean isStockAssetLicensed, final boolean isStockAccessible) {
    return getAssetActionRels(hasRead, hasWrite, hasAddChildNodes, canEdit, canAnnotate,
        isAdmin, isExpired, isSubAssetExpired, isContentFragment, isArchive,
        isSnippetEligible, isDownloadable, isEditableFragment, isStockAsset,
        isStockAssetLicensed, isStockAccessible, false);
  }

  private List<String> getAssetActionRels(boolean hasRead,
      boolean hasWrite, boolean hasAddChildNodes, boolean canEdit,
      boolean canAnnotate, final boolean isAdmin,
      final boolean isExpired, final boolean isSubAssetExpired,
      final boolean isContentFragment, final boolean isArchive,
      final boolean isSnippetEligible, final boolean isDownloadable,
      final boolean isEditableFragment, final boolean isStockAsset,
      final boolean isStockAssetLicensed, final boolean isStockAccessible,
      final boolean canCreateLaunch) {
    return getAssetActionRels(hasRead, hasWrite, hasAddChildNodes, canEdit, canAnnotate,
        isAdmin, isExpired, isSubAssetExpired, isContentFragment, isArchive,
        isSnippetEligible, isDownloadable, isEditableFragment, isStockAsset,
        isStockAssetLicensed, isStockAccessible, canCreateLaunch, false);
  }
  
  /**
   * Groups action ids by permission. Read adds property, collection and desktop actions. Write
   * adds open, version and reprocess, plus live copy and relate for non-fragments. Edit, download,
   * extract, snippet and stock entries follow their own conditions. For example, a writable,
   * unexpired content fragment with isEditableFragment false and canCreateLiveCopy true gets
   * fragmentprops, createlivecopy, edit-activator and downloadcf among others.
   */
  private List<String> getAssetActionRels(boolean hasRead,
      boolean hasWrite, boolean hasAddChildNodes, boolean canEdit,
      boolean canAnnotate, final boolean isAdmin,
      final boolean isExpired, final boolean isSubAssetExpired,
      final boolean isContentFragment, final boolean isArchive,
      final boolean isSnippetEligible, final boolean isDownloadable,
      final boolean isEditableFragment, final boolean isStockAsset,
      final boolean isStockAssetLicensed, final boolean isStockAccessible,
      final boolean canCreateLaunch, final boolean canCreateLiveCopy) {

    List<String> actionRelList = new ArrayList<String>();
    actionRelList.add("cq-damadmin-admin-actions-createworkflow");
    // The dedicated fragment-editor action needs both flags. When it is added, the generic
    // edit-activator below is left out.
    if (isContentFragment && isEditableFragment) {
      actionRelList.add("aem-assets-admin-actions-edit-fragment-activator");
      if (canCreateLaunch) {
        actionRelList.add("cq-damadmin-admin-actions-createlaunch");
      }
    }
    if (hasRead) {
      if (!isContentFragment) {
        actionRelList.add("foundation-damadmin-properties-activator");
      } else {
        actionRelList.add("foundation-damadmin-fragmentprops-activator");
      }
      actionRelList.add("cq-damadmin-admin-actions-add-to-collection-activator");
      actionRelList.add("cq-damadmin-admin-actions-desktop-activator");
      actionRelList.add("cq-damadmin-admin-actions-opendesktop");
      actionRelList.add("cq-damadmin-admin-actions-editdesktop");
      actionRelList.add("cq-damadmin-admin-actions-revealdesktop");
      actionRelList.add("aem-assets-admin-actions-moderatetags-activator");
    }
    if (hasWrite) {
      actionRelList.add("cq-damadmin-admin-actions-open-activator");
      actionRelList.add("aem-assets-admin-actions-shoppableedit-activator");
      actionRelList.add("cq-damadmin-admin-actions-createversion");
      actionRelList.add("dam-asset-reprocessassets-action-activator");
      if (!isContentFragment) {
        actionRelList.add("cq-damadmin-admin-actions-createlivecopy");
        actionRelList.add("cq-siteadmin-admin-actions-relate-activator");
        actionRelList.add("cq-siteadmin-admin-actions-unrelate-activator");
      } else {
        if (canCreateLiveCopy) {
          actionRelList.add("cq-damadmin-admin-actions-createlivecopy");
        }
        if (canCreateLaunch) {
          actionRelList.add("cq-damadmin-admin-actions-createlaunch");
        }
      }
    }
    // open-activator can appear twice, once from write and once from add-child-nodes rights.
    if (hasAddChildNodes) {
      actionRelList.add("cq-damadmin-admin-actions-open-activator");
      actionRelList.add("icon-note");
    }

    // Content fragments qualify for edit entries even when canEdit is false. Expiry blocks these
    // entries for non-admins.
    if ((canEdit || isContentFragment) && (isAdmin || !isExpired)) {
      if (!isContentFragment || !isEditableFragment) {
        actionRelList.add("aem-assets-admin-actions-edit-activator");
      }
      actionRelList.add("dam-assetedit-action-select");
    }
    if (canAnnotate) {
      actionRelList.add("aem-assets-admin-actions-annotate-activator");
      actionRelList.add("cq-project-admin-actions-annotate-activator");
    }

    // Download needs isDownloadable and, for non-admins, neither the asset nor a subasset expired.
    // Fragments get the fragment-specific download id.
    if ((isAdmin || (!isExpired && !isSubAssetExpired)) && isDownloadable) {
      if (!isContentFragment) {
        actionRelList.add("cq-damadmin-admin-actions-download-activator");
      } else {
        actionRelList.add("cq-damadmin-admin-actions-downloadcf-activator");
      }
    }

    if (isArchive) {
      actionRelList.add("cq-damadmin-admin-actions-extract-activator");
    }
    if (hasWrite && isSnippetEligible) {
      actionRelList.add("cq-damadmin-admin-actions-createsnippet-activator");
    }
    // Stock actions need both an accessible stock service and a stock asset. Licensing chooses
    // between the license and license-again entries.
    if (isStockAccessible && isStockAsset) {
      actionRelList.add("cq-damadmin-admin-actions-stock-viewsimilar-activator");
      actionRelList.add("cq-damadmin-admin-actions-stock-viewexternal-activator");
      if (!isStockAssetLicensed) {
        actionRelList.add("cq-damadmin-admin-actions-stock-license-activator");
      } else {
        actionRelList.add("cq-damadmin-admin-actions-stock-licenseagain-activator");
      }
    }
    return actionRelList;
  }

  /**
   * Compares dc:format with application/zip exactly, so other archive types or different letter
   * case give false. A null resource yields an empty value map and false.
   */
  private boolean isArchive(Resource mdResource) {
    ValueMap mdProperties = ResourceUtil.getValueMap(mdResource);
    String mimeType = mdProperties.get("dc:format", "");
    return mimeType.equals("application/zip");
  }

  private boolean isEditablePrintAsset(final Node addedResourceNode) {
    try {
      return isIdsTemplateAsset(addedResourceNode);
    } catch (Exception e) {
      log("Exception occurred while checking whether the asset is editable print asset "
          + e.getMessage());
      return false;
    }
  }

  /**
   * True when the metadata node has dam:templateType set to anything other than "catalog". A
   * missing metadata node throws inside the try and yields false.
   */
  private boolean isIdsTemplateAsset(final Node addedResourceNode) {
    try {
      Node metadataNode = addedResourceNode.getNode("jcr:content/metadata");
      if (metadataNode.hasProperty("dam:templateType")
          && !"catalog".equals(metadataNode.getProperty(
              "dam:templateType").getString())) {
        return true;
      }
      return false;
    } catch (Exception e) {
      log("Exception occurred while getting indesign template asset type"
          + e.getMessage());
      return false;
    }
  }

  /**
   * A plain string-prefix test of the asset path against the mount path.
   */
  private boolean isRemoteAsset(Asset asset, String mountPath) {
    String path = asset.adaptTo(Resource.class).getPath();
    if (path.startsWith(mountPath)) {
      return true;
    }
    return false;
  }

  /**
   * Reads dam:templateType from the metadata node. Any failure, such as a missing node, property
   * or adapter result, is logged and yields "INDESIGN".
   */
  private String getTemplateType(Asset asset) {
    try {
      return asset.adaptTo(Node.class).getNode(
          "jcr:content/metadata").getProperty("dam:templateType").getString();
    } catch (Exception e) {
      log("Exception occurred while checking whether the asset indesign template asset "
          + e.getMessage());
      return "INDESIGN";
    }
  }

  /**
   * True only when jcr:content has idsprint-master set to boolean true. Any exception while
   * reading it is ignored and gives false.
   */
  boolean isCatalogPage(Resource resource) {
    Resource child = resource.getChild("jcr:content");
    if (child != null) {
      Node node = child.adaptTo(Node.class);
      try {
        if (node != null && node.hasProperty("idsprint-master")
            && node.getProperty("idsprint-master").getBoolean()) {
          return true;
        }
      } catch (Exception e) {

      }
    }
    return false;
  }

  /**
   * Case-insensitive membership test. A null mimeType never matches, because
   * equalsIgnoreCase(null) is false.
   */
  private boolean contains(String[] allTypes, String mimeType) {
    for (String type : allTypes) {
      if (type.equalsIgnoreCase(mimeType)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Locking counts as enabled only when the overlay action resource exists and its disabled
   * property is not true. A missing overlay disables locking.
   */
  private boolean isLockingEnabled(ResourceResolver resourceResolver) {
    boolean isEnabled = false;
    String overlayPath = "/mnt/overlay/wcm/core/content/damadmin/actions/lock";

    Resource overlayResource = resourceResolver.getResource(overlayPath);

    if (overlayResource != null) {
      boolean isDisabled = overlayResource.getValueMap().get("disabled",
          false);

      if (!isDisabled) {
        isEnabled = true;
      }
    }

    return isEnabled;
  }

  /**
   * Treats the item as locked only when a lock held by someone other than the current user exists
   * on the node, or on jcr:content when the node itself is not locked. A null node, or any
   * exception while checking, is reported as locked.
   */
  private boolean isLocked(ResourceResolver resourceResolver, Node resourceNode) {
    boolean isLocked = false;
    try {
      String lockOwner = "";
      Session session = resourceResolver.adaptTo(Session.class);
      LockManager lckMg = (LockManager) session.getWorkspace()
          .getLockManager();

      if (resourceNode == null) {
        return true;
      }

      if (resourceNode.isLocked()) {
        isLocked = true;
        lockOwner = lckMg.getLock(resourceNode.getPath()).getLockOwner();
      } else if (resourceNode.hasNode("jcr:content")) {
        Node contentNode = resourceNode.getNode("jcr:content");
        if (contentNode.isLocked()) {
          isLocked = true;
          lockOwner = lckMg.getLock(contentNode.getPath()).getLockOwner();
        }
      }

      if (isLocked) {
        User user = resourceResolver.adaptTo(User.class);
        String userName = user.getID();

        // A lock owned by the current user's id does not count, so that user can still edit.
        if (userName.equals(lockOwner)) {
          isLocked = false;
        } else {
          isLocked = true;
        }
      }
    } catch (Exception e) {
      log("Exception occurred while checking whether the node is locked: "
          + e.getMessage());
      return true; // we suppose that we can not check locking status
    }

    return isLocked;
  }

  /**
   * A subasset is any resource whose parent is named "subassets". A null resource gives false.
   */
  private boolean isSubAsset(Resource resource) {
    if (resource == null) {
      return false;
    }
    String parentName = ResourceUtil.getName(ResourceUtil.getParent(resource));
    return "subassets".equals(parentName);
  }

  /**
   * Compares against now minus one day. The reference time is jcr:created, replaced by
   * jcr:content/jcr:lastModified when that is earlier. For example, created five hours ago and
   * modified two hours ago still counts as new. A missing jcr:created property throws and yields
   * false.
   */
  private boolean isNew(Node node) {
    Calendar propTimeCreated = null;
    Calendar propTimeModified = null;

    try {
      propTimeCreated = node.getProperty("jcr:created").getDate();
      if (node.hasProperty("jcr:content/jcr:lastModified")) {
        propTimeModified = node.getProperty("jcr:content/jcr:lastModified")
            .getDate();
      }
      Calendar minus24h = Calendar.getInstance();
      minus24h.add(Calendar.DAY_OF_MONTH, -1);

      if (propTimeCreated == null
          || (propTimeModified != null && propTimeModified
              .before(propTimeCreated))) {
        propTimeCreated = propTimeModified;
      }

      if (propTimeCreated != null && minus24h.before(propTimeCreated)) {
        return true;
      }
      return false;
    } catch (Exception e) {
      log("Exception occurred while checking whether the node is new "
          + e.getMessage());
      return false;
    }
  }

  /**
   * Same rule as isNew with a two-minute window. An item created a minute ago is recent; one
   * created three minutes ago is not, even if modified since.
   */
  private boolean isRecent(Node node) {
    Calendar propTimeCreated = null;
    Calendar propTimeModified = null;

    try {
      propTimeCreated = node.getProperty("jcr:created").getDate();
      if (node.hasProperty("jcr:content/jcr:lastModified")) {
        propTimeModified = node.getProperty("jcr:content/jcr:lastModified")
            .getDate();
      }
      Calendar minus2m = Calendar.getInstance();
      minus2m.add(Calendar.MINUTE, -2);

      if (propTimeCreated == null
          || (propTimeModified != null && propTimeModified
              .before(propTimeCreated))) {
        propTimeCreated = propTimeModified;
      }

      if (propTimeCreated != null && minus2m.before(propTimeCreated)) {
        return true;
      }
      return false;
    } catch (Exception e) {
      log("Exception occurred while checking whether the node is recent "
          + e.getMessage());
      return false;
    }
  }

  /**
   * Ten-second window. When dam:copiedAt is absent or not after jcr:created, the later of created
   * and modified is used. Otherwise the copy time is used. For example, an item created long ago
   * but copied five seconds ago counts as recently created.
   */
  private boolean isRecentCreated(Node node) {
    Calendar propTimeCreated = null;
    Calendar propTimeModified = null;
    Calendar propTimeCopied = null;
    try {
      propTimeCreated = node.getProperty("jcr:created").getDate();
      if (node.hasProperty("jcr:content/jcr:lastModified")) {
        propTimeModified = node.getProperty("jcr:content/jcr:lastModified")
            .getDate();
      }
      if (node.hasProperty("jcr:content/dam:copiedAt")) {
        propTimeCopied = node.getProperty("jcr:content/dam:copiedAt").getDate();
      }

      Calendar minus10s = Calendar.getInstance();
      minus10s.add(Calendar.SECOND, -10);

      if (propTimeCreated != null
          && (propTimeCopied == null || !propTimeCopied
              .after(propTimeCreated))) {
        if (propTimeCreated == null
            || (propTimeModified != null && propTimeModified
                .after(propTimeCreated))) {
          propTimeCreated = propTimeModified;
        }
      } else {
        propTimeCreated = propTimeCopied;
      }

      if (propTimeCreated != null && minus10s.before(propTimeCreated)) {
        return true;
      }
      return false;
    } catch (Exception e) {
      log("Exception occurred while checking whether the node is recent "
          + e.getMessage());
      return false;
    }
  }

  /**
   * True when jcr:content/dam:s7damType contains "video" in any letter case. Assumes a resource
   * that adapts to Asset has a jcr:content child.
   */
  private boolean isEncoded(Resource resource) {
    boolean isEncoded = false;
    Asset asset = resource.adaptTo(Asset.class);
    if (asset != null) {
      ValueMap assetProperties = resource.getChild("jcr:content")
          .adaptTo(ValueMap.class);
      String damType = assetProperties.get("dam:s7damType", "").toLowerCase();
      isEncoded = damType.contains("Video".toLowerCase());
    }
    return isEncoded;
  }

  /**
   * Requires dam:s7damType to equal "Asset" exactly, including case.
   */
  private boolean isAsset(Resource resource) {
    boolean isAsset = false;
    Asset asset = resource.adaptTo(Asset.class);
    if (asset != null) {
      ValueMap assetProperties = resource.getChild("jcr:content")
          .adaptTo(ValueMap.class);
      String damType = assetProperties.get("dam:s7damType", "");
      isAsset = damType.equals("Asset");
    }
    return isAsset;
  }

  /**
   * True as soon as any rendition other than the original and the pyramid TIFF is found.
   */
  private boolean hasRendition(Resource resource) {
    boolean hasRendition = false;
    Asset asset = resource.adaptTo(Asset.class);
    if (asset != null) {
      List<Rendition> renditions = asset.getRenditions();
      for (Rendition r : renditions) {
        if (r != null) {
          String name = r.getName();
          if (name != null && !name.equals("original")
              && !name.equals("cqdam.pyramid.tiff")) {
            hasRendition = true;
            break;
          }
        }
      }
    }
    return hasRendition;
  }

  /**
   * Reads the boolean dam:isSnippetTemplate from jcr:content. It defaults to false when the
   * property or jcr:content is missing.
   */
  private boolean isSnippetTemplate(Resource resource) {
    boolean isSnippetTemplate = false;

    Resource contentChild = resource.getChild("jcr:content");
    if (resource != null && contentChild != null) {
      ValueMap vm = ResourceUtil.getValueMap(contentChild);
      isSnippetTemplate = vm.get("dam:isSnippetTemplate", false);
    }

    return isSnippetTemplate;
  }

  /**
   * Passes the default as text to DamUtil.getValue and parses the result. A non-numeric value such
   * as "abc" logs a warning and returns the default. Other errors are logged and also return the
   * default.
   */
  private Long getLongProperty(String assetName, Node mdNode,
      String metadataPropertyName, Long defaultValue, Logger logger) {
    final String defaultAsString = defaultValue + "";
    Long metadataPropertyValue = defaultValue;
    String metadataPropertyVal = "";
    try {
      metadataPropertyVal = DamUtil.getValue(mdNode, metadataPropertyName,
          defaultAsString);
      metadataPropertyValue = Long.valueOf(metadataPropertyVal);
    } catch (NumberFormatException nfe) {
      logger.warn(
          "Invalid value [{}] specified for a metadata property [{}] of asset [{}]: {}",
          metadataPropertyVal, metadataPropertyName, assetName,
          nfe.getMessage());
    } catch (Exception ex) {
      logger.error("Error while reading metadata property [{}] of asset [{}]",
          metadataPropertyName, assetName, ex);
    }

    return metadataPropertyValue;
  }

  /**
   * Ignores access-control nodes whose names start with rep: and the jcr:content node. The first
   * other child makes the result true.
   */
  private boolean hasChildren(Resource resource) {
    Iterator<Resource> kids = resource.listChildren();
    while (kids.hasNext()) {
      Resource thisKid = kids.next();
      if (thisKid.getName().startsWith("rep:")
          || thisKid.getName().equals("jcr:content")) {
        continue;
      }
      return true;
    }
    return false;
  }

  private boolean hasThumbnail(Asset asset) {
    Resource imageResource = asset.adaptTo(Resource.class)
        .getChild(THUMBNAIL_PATH);
    if (imageResource != null) {
      return true;
    }
    return false;
  }

  /**
   * Strips HTML tags, turns &nbsp; and tabs into spaces, collapses runs of spaces, removes spaces
   * before line breaks, trims, then cuts at maxLength on a word boundary and adds "...". For
   * example, "Hello brave new world" with maxLength 8 cuts to "Hello br", backs up to "Hello" and
   * returns "Hello...". Line breaks finally become <br/>.
   */
  private String getContentExcerpt(ContentElement element, int maxLength) {
    String excerpt = "";
    if (element != null) {
      excerpt = element.getContent().replaceAll("\\<[^>]*>", "")
          .replaceAll("(&nbsp;|\t)", " ").replaceAll(" +", " ")
          .replaceAll("^ +$", "").replaceAll("( *\\n)+", "\n").trim();
      if (maxLength < excerpt.length()) {
        char endChar = excerpt.charAt(maxLength);
        String substring = excerpt.substring(0, maxLength);
        if (endChar != ' ') {
          int index = substring.lastIndexOf(' ');
          substring = index == -1 ? substring : substring.substring(0, index);
        }
        excerpt = substring + "...";
      }
      excerpt = excerpt.replaceAll("\\n", "<br/>");
    }
    return excerpt;
  }

  /**
   * Appends ?_ck= followed by the time of jcr:content/jcr:lastModified, falling back to the
   * thumbnail's jcr:created, or -1 when neither exists. The URL changes whenever the thumbnail
   * changes. The result is "" when no thumbnail exists.
   */
  private String getFragmentThumbnailUrl(Asset asset) {
    String url = "";
    Resource thumbnailResource = asset.adaptTo(Resource.class)
        .getChild(THUMBNAIL_PATH);
    if (thumbnailResource != null) {
      Calendar lastmod = thumbnailResource.getValueMap().get("jcr:created", Calendar.class);
      Resource jcrContentResource = thumbnailResource.getChild("jcr:content");
      if (jcrContentResource != null) {
        lastmod = jcrContentResource.getValueMap().get("jcr:lastModified", lastmod);
      }
      long ck = lastmod != null ? lastmod.getTimeInMillis() : -1;
      url = Text.escapePath(thumbnailResource.getPath()) + "?_ck=" + ck;
    }
    return url;
  }

  /**
   * Returns jcr:content's jcr:title, or alternateValue when it is unset. The resource must have a
   * jcr:content child.
   */
  private String getFragmentTitle(Resource asset, String alternateValue) {
    Resource jcrContent = asset.getChild("jcr:content");
    return (String) jcrContent.getValueMap().get("jcr:title", alternateValue);
  }

  /**
   * A missing jcr:content or targetOfferID yields 0, which _jspService reads as no stored offer.
   */
  private long getTargetOfferID(Resource asset) {
    Resource jcrContent = asset.getChild("jcr:content");
    if (jcrContent == null) {
      return 0;
    }
    return jcrContent.getValueMap().get("targetOfferID",
        Long.valueOf(0L));
  }

  private String getThumbnailUploadPath(Asset asset) {
    Resource assetResource = asset.adaptTo(Resource.class);
    return Text.escapePath(assetResource.getPath() + "/" + THUMBNAIL_PATH);
  }
  
  /**
   * Returns "" unless the metadata child has a string thumbnail property.
   */
  private String getLivefyreThumbnailURL(Resource resource ) {
    Resource mdResource = resource.getChild(METADATA_PATH);
    String livefyreThumbnailURL = "";
    if (mdResource != null) {
      ValueMap mdMap = mdResource.getValueMap();
      if (mdMap.get(LIVEFYRE_THUMBNAIL, String.class) != null) {
        livefyreThumbnailURL = mdMap.get(LIVEFYRE_THUMBNAIL, String.class);
      }
    }
    return livefyreThumbnailURL;
  }
  

  /**
   * False when the last replication action is Deactivate. Otherwise true only when
   * cq:lastReplicated is at or after jcr:content's jcr:lastModified. An edit made after
   * publishing, or either date missing, gives false.
   */
  private boolean isPublished(Resource res) {
    Resource jcr = res.getChild("jcr:content");
    if (jcr != null) {
      ValueMap vm = jcr.getValueMap();
      if (ReplicationActionType.DEACTIVATE.getName().equals(
          vm.get(ReplicationStatus.NODE_PROPERTY_LAST_REPLICATION_ACTION))) {
        return false;
      }
      Calendar lastPublished = vm.get(ReplicationStatus.NODE_PROPERTY_LAST_REPLICATED, Calendar.class);
      Calendar lastModified = vm.get("jcr:lastModified", Calendar.class);
      if (lastPublished != null && lastModified != null && lastPublished.compareTo(lastModified) >= 0) {
        return true;
      }
    }
    return false;
  }
  /**
   * Single factory shared by all requests. It hands out and releases the page context for each
   * request.
   */
  private static final JspFactory _jspxFactory = JspFactory.getDefaultFactory();

  private static List _jspx_dependants;

  static {
    // List of the JSP files this page depends on, returned by getDependants to the JSP runtime.
    _jspx_dependants = new ArrayList(8);
    _jspx_dependants.add("/libs/dam/gui/coral/components/admin/contentrenderer/base/init/assetBase.jsp");
    _jspx_dependants.add("/libs/dam/gui/coral/components/admin/contentrenderer/base/init/base.jsp");
    _jspx_dependants.add("/libs/granite/ui/global.jsp");
    _jspx_dependants.add("/libs/dam/gui/coral/components/admin/contentrenderer/base/base.jsp");
    _jspx_dependants.add("/libs/dam/gui/coral/components/commons/ui/viewsettings/viewsettings.jsp");
    _jspx_dependants.add("/libs/dam/gui/coral/components/admin/contentrenderer/base/assetBase.jsp");
    _jspx_dependants.add("/libs/dam/gui/coral/components/admin/contentrenderer/column/common/common.jsp");
    _jspx_dependants.add("/libs/dam/cfm/admin/components/contentrenderer/columns/contentfragment/../../base/base.jsp");
  }

  /**
   * Pools that recycle tag handlers across requests. Each handler taken with get must be handed
   * back with reuse, including on the early-return path.
   */
  private TagHandlerPool _jspx_tagPool_sling_defineObjects;
  private TagHandlerPool _jspx_tagPool_sling_include;
  private TagHandlerPool _jspx_tagPool_cq_include;
  private ExpressionFactory _el_expressionfactory;
  private AnnotationProcessor _jsp_annotationprocessor;

  public Object getDependants() {
    return _jspx_dependants;
  }

  /**
   * Called once before any request. It creates the pools and caches the EL expression factory and
   * annotation processor from the servlet context.
   */
  public void _jspInit() {
    _jspx_tagPool_sling_defineObjects = TagHandlerPool.getTagHandlerPool(getServletConfig());
    _jspx_tagPool_sling_include = TagHandlerPool.getTagHandlerPool(getServletConfig());
    _jspx_tagPool_cq_include = TagHandlerPool.getTagHandlerPool(getServletConfig());
    _el_expressionfactory = _jspxFactory.getJspApplicationContext(getServletConfig().getServletContext()).getExpressionFactory();
    _jsp_annotationprocessor = (AnnotationProcessor) getServletConfig().getServletContext().getAttribute(AnnotationProcessor.class.getName());
  }

  /**
   * Frees the pooled tag handlers when the servlet is taken out of service.
   */
  public void _jspDestroy() {
    _jspx_tagPool_sling_defineObjects.release();
    _jspx_tagPool_sling_include.release();
    _jspx_tagPool_cq_include.release();
  }

  /**
   * Renders one item per request. It defines the Sling scripting objects, computes permission and
   * state flags, stores them as request attributes, runs the render-condition include, then writes
   * the item markup with three further includes. Any include that returns SKIP_PAGE ends rendering
   * at once.
   */
  public void _jspService(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

    PageContext pageContext = null;
    JspWriter out = null;
    JspWriter _jspx_out = null;
    PageContext _jspx_page_context = null;

    try {
      response.setContentType("text/html");
      // Gets a page context without an HTTP session, with an 8192-byte buffer and auto-flush on.
      // It is released in the finally block.
      pageContext = _jspxFactory.getPageContext(this, request, response, null, false, 8192, true);
      _jspx_page_context = pageContext;
      pageContext.getServletContext();
      pageContext.getServletConfig();

      out = pageContext.getOut();
      _jspx_out = out;

      out.write('\n');
      out.write('\n');
      out.write('\n');
      out.write('\n');
      // defineObjects publishes slingRequest, resource, sling, log and the other objects as page
      // attributes, which the following findAttribute calls read. If it asks to skip the page, the
      // handler is still returned to its pool first.
      DefineObjectsTag _jspx_th_sling_defineObjects_0 = (DefineObjectsTag) _jspx_tagPool_sling_defineObjects.get(DefineObjectsTag.class);
      _jspx_th_sling_defineObjects_0.setPageContext(_jspx_page_context);
      _jspx_th_sling_defineObjects_0.setParent(null);
      _jspx_th_sling_defineObjects_0.doStartTag();
      if (_jspx_th_sling_defineObjects_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
        _jspx_tagPool_sling_defineObjects.reuse(_jspx_th_sling_defineObjects_0);
        return;
      }
      _jspx_tagPool_sling_defineObjects.reuse(_jspx_th_sling_defineObjects_0);
      SlingHttpServletRequest slingRequest = (SlingHttpServletRequest) _jspx_page_context.findAttribute("slingRequest");
      SlingHttpServletResponse slingResponse = (SlingHttpServletResponse) _jspx_page_context.findAttribute("slingResponse");
      Resource resource = (Resource) _jspx_page_context.findAttribute("resource");
      Node currentNode = (Node) _jspx_page_context.findAttribute("currentNode");
      ResourceResolver resourceResolver = (ResourceResolver) _jspx_page_context.findAttribute("resourceResolver");
      SlingScriptHelper sling = (SlingScriptHelper) _jspx_page_context.findAttribute("sling");
      Logger log = (Logger) _jspx_page_context.findAttribute("log");
      SlingBindings bindings = (SlingBindings) _jspx_page_context.findAttribute("bindings");
      // ComponentHelper supplies the i18n, XSS and expression helpers and, later, the tag whose
      // attributes become the item element's attributes.
      ComponentHelper cmp = new ComponentHelper(pageContext);
      final I18n i18n = cmp.getI18n();
      final XSSAPI xssapi = cmp.getXss();

      out.write('\n');
      out.write('\n');
      out.write('\n');
      out.write(' ');
      out.write('\n');
      out.write('\n');

      ExpressionHelper ex = cmp.getExpressionHelper();
      AccessControlManager aMgr = null;
      Session session = resourceResolver.adaptTo(Session.class);

      // A failure to get the AccessControlManager is only logged and leaves it null.
      try {
        aMgr = session.getAccessControlManager();
      } catch (RepositoryException re) {
        log.error("Unable to get access manager", re);
      }

      // The node, asset and path are shared with included scripts through request attributes,
      // because those scripts have no other access to these locals.
      Node res = resource.adaptTo(Node.class);
      request.setAttribute("com.adobe.cq.assets.contentrenderer.resourceNode", res);

      Asset asset = resource.adaptTo(Asset.class);
      request.setAttribute("com.adobe.cq.assets.contentrenderer.asset", asset);
      String resourcePath = res.getPath();
      request.setAttribute("com.adobe.cq.assets.contentrenderer.resourcePath", resourcePath);

      // The admin check runs once per request and is cached in a request attribute. Later items
      // rendered in the same request reuse the stored Boolean instead of calling
      // AuthorizationService again.
      boolean isAdmin = false;
      if (request.getAttribute("com.day.cq.dam.user.isDamAdmin") != null) {
        isAdmin = (Boolean) request.getAttribute("com.day.cq.dam.user.isDamAdmin");
      } else {
        AuthorizationService auth = sling.getService(AuthorizationService.class);
        if (auth != null && session != null) {
          isAdmin = auth.hasAdministrativeAccess(session);
        }
        request.setAttribute("com.day.cq.dam.user.isDamAdmin", isAdmin);
      }

      boolean isWrite = false;
      boolean isReplicate = false;
      boolean isRead = false;
      boolean isRemove = false;
      boolean isModifyProperties = false;
      boolean isAddChildNodes = false;
      boolean isModifyAccessControl = false;
      boolean isWorkflow = false;
      boolean isVersionManagement = false;

      // if user is an admin, act as it is all access
      Privilege[] privileges = UIHelper.getAllPermission(aMgr, resource);
      if (isAdmin
          || privileges[0].equals(aMgr
              .privilegeFromName("{http://www.jcp.org/jcr/1.0}all"))) {
        isWorkflow = true;
        isModifyAccessControl = true;
        isVersionManagement = true;
        isRead = true;
        isRemove = true;
        isModifyProperties = true;
        isAddChildNodes = true;
        isWrite = true;
        isReplicate = true;
      } else {
        // See if the user has workflow read permissions.
        boolean hasWf = session.hasPermission("/var/workflow", "read");
        if (hasWf) {
          isWorkflow = true;
        }
        for (int i = 0; i < privileges.length; i++) {
          if (privileges[i].getName().equals("rep:write")
              || privileges[i].getName().equals("jcr:write")) {
            isWrite = true;
            isRemove = true;
            isAddChildNodes = true;
            isModifyProperties = true;
          }
          if (privileges[i].getName().equals("crx:replicate")) {
            isReplicate = true;
          }
          if (privileges[i].getName().equals("jcr:modifyAccessControl")) {
            isModifyAccessControl = true;
          }
          if (privileges[i].equals(aMgr
              .privilegeFromName("{http://www.jcp.org/jcr/1.0}read"))) {
            isRead = true;
          }
          if (privileges[i]
              .equals(aMgr
                  .privilegeFromName("{http://www.jcp.org/jcr/1.0}removeNode"))) {
            isRemove = true;
          }
          if (privileges[i].equals(aMgr
              .privilegeFromName("{http://www.jcp.org/jcr/1.0}modifyProperties"))) {
            isModifyProperties = true;
          }
          if (privileges[i].equals(aMgr
              .privilegeFromName("{http://www.jcp.org/jcr/1.0}addChildNodes"))) {
            isAddChildNodes = true;
          }
          if (privileges[i]
              .equals(aMgr
                  .privilegeFromName("{http://www.jcp.org/jcr/1.0}versionManagement"))) {
            isVersionManagement = true;
          }
        }
      }

      // The replication entry map is built once and shared by all items in the request. The
      // publication-status helpers read it later through request.getAttribute.
      if (request.getAttribute("buildEntryMap") == null) {
        request.setAttribute("buildEntryMap", DamUtil.buildEntryDepthMap(sling));
      }

      request.setAttribute(
          "com.adobe.cq.assets.contentrenderer.replicateAccess", isReplicate);
      boolean isFolder = false;
      boolean dmAsset = false;

      boolean isExpired = false;
      boolean isSubAssetExpired = false;

      // Both print checks read the node directly and turn repository errors into false.
      boolean isMergedPrintTemplate = isMergedPrintTemplate(res);
      boolean hasIndesignTags = hasIndesignTags(res);
      // default asset root look
      String type = "asset";

      RemoteDamConfigProvider remoteDamConfigProvider = sling.getService(RemoteDamConfigProvider.class);

      // check type of resource
      if (res.isNodeType("dam:Asset")) {
        dmAsset = true;
        isExpired = DamUtil.isExpiredAsset(asset);
        if (!isExpired) {
          isSubAssetExpired = DamUtil.isExpiredSubAsset(resource);
        }
      }
      out.write('\n');
      out.write('\n');
      // The smart-crop render-condition component must store a SimpleRenderCondition under
      // RenderCondition's class name, because the next statement casts that attribute without a
      // null check.
      if (includeRenditionRenderCondition(_jspx_page_context)) {
        return;
      }
      out.write('\n');
      out.write('\n');

      // result of the smart crop render condition included above
      boolean smartCropAllowed = ((SimpleRenderCondition) request.getAttribute(RenderCondition.class.getName())).check();
      boolean isContentFragment = isContentFragment(resource);
      boolean isLiveCopy = isLiveCopy(resource);
      request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isLiveCopy", isLiveCopy);
      // Builds the first half of the action list; suggested asset actions are appended at the end
      // before it is published as "actionRels".
      String actionRels = StringUtils.join(getActionRels(res, isWorkflow, isReplicate, isRemove,
          isModifyAccessControl, isModifyProperties, isAddChildNodes, isExpired, isSubAssetExpired,
          isAdmin, isContentFragment, smartCropAllowed), " ");
      request.setAttribute("com.adobe.cq.assets.contentrenderer.actionRels", actionRels);

      // Only nt:folder nodes become "directory". The type attribute set here is overwritten later
      // with entryType.
      if (res.isNodeType("nt:folder")) {
        isFolder = true;
        type = "directory";
      }

      request.setAttribute(
          "com.adobe.cq.assets.contentrenderer.isFolder", isFolder);
      request.setAttribute("com.adobe.cq.assets.contentrenderer.type", type);

      Tag tag = cmp.consumeTag();
      request.setAttribute("tag", tag);
      AttrBuilder attrs = tag.getAttrs();

      String contextSuffix = "";
      // Prefix and suffix attributes are evaluated as expressions only when they are Strings. Any
      // other value leaves them empty.
      Object posO = request.getAttribute("com.adobe.cq.item.requestSuffix");
      if (posO != null && posO.getClass().getName().equals("java.lang.String")) {
        contextSuffix = ex.get((String) posO, String.class);
      }
      request.setAttribute(
          "com.adobe.cq.assets.contentrenderer.requestSuffix", contextSuffix);

      String contextPrefix = "";
      Object preO = request.getAttribute("com.adobe.cq.item.requestPrefix");
      if (preO != null && preO.getClass().getName().equals("java.lang.String")) {
        contextPrefix = ex.get((String) preO, String.class);
      }
      request.setAttribute(
          "com.adobe.cq.assets.contentrenderer.requestPrefix", contextPrefix);

      String ck = UIHelper.getCacheKiller(res);
      request.setAttribute("com.adobe.cq.assets.contentrenderer.ck", ck);

      String title = UIHelper.getTitle(resource);
      request.setAttribute(
          "com.adobe.cq.assets.contentrenderer.resourceTitle", title);

      String absTitle = getResourceTitle(resource, "");
      request.setAttribute(
          "com.adobe.cq.assets.contentrenderer.resourceAbsTitle", absTitle);

      // Desktop links are shown only when the preference value is exactly the string "true".
      UserPropertiesManager upm = resourceResolver.adaptTo(UserPropertiesManager.class);
      String showDesktopPreference = upm.getUserProperties(resourceResolver.adaptTo(Authorizable.class), "").getProperty("preferences/showAssetDesktopLinks");
      boolean showDesktopLinks = "true".equals(showDesktopPreference);
      request.setAttribute("com.adobe.cq.assets.contentrenderer.showDesktopLinks", showDesktopLinks);

      slingRequest.getResourceBundle(slingRequest.getLocale());

      // Publication
      String publishedDate = null;
      long publishedDateMillis = -1;
      String publishedBy = "";
      Boolean publishedStatusDeactivate = false;

      boolean isDynamicMediaEnabled = false;
      boolean isScene7Enabled = false;

      Features features = sling.getService(Features.class);

      //Get the DM Feature Flag exposed
      if (features.getFeature("com.adobe.dam.asset.dynamicmedia.feature.flag") != null
          && features.isEnabled("com.adobe.dam.asset.dynamicmedia.feature.flag")) {
        isDynamicMediaEnabled = true;
      }

      //Get the Scene7 Feature Flag exposed
      if (features.getFeature("com.adobe.dam.asset.scene7.feature.flag") != null 
          && features.isEnabled("com.adobe.dam.asset.scene7.feature.flag")) {
        isScene7Enabled = true;
      }

      request.setAttribute("com.adobe.cq.assets.contentrenderer.enabledDynamicMedia", isDynamicMediaEnabled);
      request.setAttribute("com.adobe.cq.assets.contentrenderer.enabledDynamicMediaScene7", isScene7Enabled);

      // Falls back to the resource itself when there is no jcr:content, so the following null
      // check always passes.
      Resource contentResource = resource.getChild("jcr:content");
      contentResource = (contentResource != null)?contentResource:resource;
      if (contentResource != null) {
        ValueMap props = contentResource.adaptTo(ValueMap.class);
        // The published date comes from PublicationStatus and stays null for pending or scheduled
        // items. It is written as an ISO-8601 instant and as milliseconds, with -1 when absent.
        Date publishedDateObj = getPublicationStatus(request, i18n).getLastReplicationDate();
        if (publishedDateObj != null) {
          publishedDate = publishedDateObj.toInstant().toString();
          publishedDateMillis = publishedDateObj.getTime();
          // Formatted user names are cached in request attributes keyed by the raw user id, so
          // each publisher is resolved only once per request.
          String pe = props.get(ReplicationStatus.NODE_PROPERTY_LAST_REPLICATED_BY, String.class);
          if (StringUtils.isNotBlank(pe)) {
            String cachedPublishedBy = (String) request.getAttribute(pe);
            if (StringUtils.isBlank(cachedPublishedBy)) {
              ResourceResolver resolver = resource.getResourceResolver();
              publishedBy = AuthorizableUtil.getFormattedName(resolver, pe);
              request.setAttribute(pe, publishedBy);
            } else {
              publishedBy = cachedPublishedBy;
            }
          } 
          request.setAttribute("com.adobe.cq.assets.contentrenderer.publishedBy", publishedBy);
          // An item whose last replication action was Deactivate gets a published date but is
          // flagged as deactivated.
          publishedStatusDeactivate = ReplicationActionType.DEACTIVATE.getName().equals(
              props.get(ReplicationStatus.NODE_PROPERTY_LAST_REPLICATION_ACTION,
                  String.class));
        }
      }
      request.setAttribute("com.adobe.cq.assets.contentrenderer.publishedDate", publishedDate);
      request.setAttribute("com.adobe.cq.assets.contentrenderer.publishDateInMillis", publishedDateMillis);
      request.setAttribute("com.adobe.cq.assets.contentrenderer.isDeactivated", publishedStatusDeactivate);

      request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isMergedPrintAsset", isMergedPrintTemplate);
      AttrBuilder metaInfo = new AttrBuilder(request, xssapi);
      // Only dam:Asset nodes allow the timeline. metaInfo collects hidden attributes that the
      // meta.jsp include reads from the request.
      boolean allowTimeline = dmAsset;
      request.setAttribute("com.adobe.cq.assets.contentrenderer.timeLine", allowTimeline);
      metaInfo.addBoolean("hidden", true);
      metaInfo.add("data-timeline", allowTimeline);
      metaInfo.addClass("foundation-collection-assets-meta");
      metaInfo.add("data-foundation-collection-meta-title", title);
      metaInfo.add("data-foundation-collection-meta-folder", isFolder);
      metaInfo.add("data-foundation-collection-meta-type", type);
      metaInfo.add("data-foundation-collection-meta-path", resourcePath);
      if (hasIndesignTags) {
        metaInfo.add("data-has-indesign-tags", hasIndesignTags);
      }

      JSONObject viewSettings = getViewSettings(sling);
      request.setAttribute("com.adobe.cq.assets.contentrenderer.view.settings", viewSettings);
      getDisplayLanguage(resource.getPath(), false);
      // allowNavigation accepts either the String "true" or a Boolean. Any other String counts as
      // false.
      Object allowNavigationObj = request.getAttribute("com.adobe.cq.assets.contentrenderer.allowNavigation");

      boolean allowNavigation = false;
      if (allowNavigationObj != null) {
        if (allowNavigationObj.getClass().getName().equals("java.lang.String")) {
          allowNavigation = ((String) allowNavigationObj).equals("true") ? true
              : false;
        } else {
          allowNavigation = (Boolean) allowNavigationObj;
        }
      }
      out.write('\n');
      out.write('\n');
      out.write('\n');
      boolean is3DAsset = S73DHelper.isS73D(resource);
      request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.is3D", is3DAsset);
      boolean isMissingDependencies = false;
      // Unresolved dependencies are checked only for 3D assets and default to false otherwise.
      if (is3DAsset) {
        isMissingDependencies = S73DHelper.isUnResolved(resource);
      }
      request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isMissingDependencies", isMissingDependencies);
      // mdNode stays null when the metadata resource is missing. Several later checks skip work on
      // null, but the remote-set branch passes it to DamUtil.getValue.
      String mdRes = resource.getPath() + "/jcr:content/metadata/";
      Resource mdResource = resourceResolver.getResource(mdRes);
      Node mdNode = (mdResource != null) ? mdResource.adaptTo(Node.class):null;
      Authorizable authorizable = resourceResolver.adaptTo(Authorizable.class);
      // The mount point is resolved once per request and cached. It becomes "INVALID PATH" when
      // the provider exists but is not configured, and stays null when no provider is registered.
      String mountPoint = (String)request.getAttribute("com.adobe.cq.asset.contentrenderer.remoteasset.mountpoint");
      if(mountPoint == null) {
        if(remoteDamConfigProvider != null) {
          if(remoteDamConfigProvider.isConfigured(resourceResolver, null)) {
            mountPoint = remoteDamConfigProvider.getRemoteDamMountPoint(resourceResolver, null);
          } else {
            mountPoint = "INVALID PATH";
          }
          request.setAttribute("com.adobe.cq.asset.contentrenderer.remoteasset.mountpoint", mountPoint);
        }
      }
      
      String mimetype = "";
      String type_1 = "";
      String mimeTypeLookuppath = "/mnt/overlay/dam/gui/content/assets/jcr:content/mimeTypeLookup";
      Resource overlayResource = null;
      boolean canCompare = false;
      String[] allCompareMimeTypes = { "image/jpeg", "image/jpg", "image/png",
          "image/gif", "image/bmp", "image/tiff", "image/vnd.adobe.photoshop",
          "application/x-photoshop", "application/photoshop", "application/psd",
          "image/psd" };
      boolean canFindSimilar = false;
      String[] allFindSimilarMimeTypes = allCompareMimeTypes;
      overlayResource = resourceResolver.getResource(mimeTypeLookuppath);
      attrs.add("data-timeline", true);
      // Derives the type label. 3D assets use their dam:s7damType in capitals plus the file
      // extension, such as "MODEL (obj)". Print templates use the template type. Everything else
      // uses the mime lookup, with fallbacks. For example, application/vnd.ms-excel without a
      // lookup entry splits "vnd.ms-excel" at the later of the last dot (3) and the last dash (6),
      // giving "EXCEL".
      if(is3DAsset) {
        Resource jcrContentNode = resource.getChild("jcr:content");
        type_1 = (jcrContentNode != null) ? (String) jcrContentNode.getValueMap().get("dam:s7damType", "").toUpperCase() : "";
        String fileExt = FilenameUtils.getExtension(resource.getName());
        if(!fileExt.isEmpty()) {
          type_1 += " ("+fileExt+")";
        }
      } else if (asset != null && isIdsTemplateAsset(asset.adaptTo(Node.class))) {
        type_1 = (String) getTemplateType(asset).toUpperCase();
        if (asset.getMimeType() != null) {
          mimetype = asset.getMimeType();
        }
      } else {
      
        if (asset != null && asset.getMimeType() != null) {
          mimetype = asset.getMimeType();
          String tmpType = mimetype.substring(mimetype.lastIndexOf('/') + 1, mimetype.length());
          type_1 = UIHelper.lookupMimeType(tmpType, overlayResource, true);
          if (type_1 == null) {
            type_1 = "";
          }
          if (type_1.length() == 0 && mimetype.startsWith("image")) {
            type_1 = "IMAGE";
          } else if (type_1.length() == 0 && mimetype.startsWith("text")) {
            type_1 = "DOCUMENT";
          } else if (type_1.length() == 0
              && (mimetype.startsWith("video") || mimetype.startsWith("audio"))) {
            type_1 = "MULTIMEDIA";
          } else if (type_1.length() == 0
              && mimetype.startsWith("application")) {
            int dotType = tmpType.lastIndexOf('.');
            int dashType = tmpType.lastIndexOf('-');
            int indexType = dotType > dashType ? dotType : dashType;
            type_1 = tmpType.substring(indexType + 1).toUpperCase();
          }
        }
      }
      if (type_1.equals("SNIPPET") && isSnippetTemplate(resource)) {
        type_1 = "SNIPPET TEMPLATE";
      }
      // Comparison is offered only for the listed image and Photoshop mime types, matched without
      // regard to case.
      if (contains(allCompareMimeTypes, mimetype)) {
        canCompare = true;
      } else {
        canCompare = false;
      }
      attrs.addOther("can-compare", String.valueOf(canCompare));
      //Similarity Search
      if (features != null
          && features
              .getFeature("com.adobe.dam.asset.similaritysearch.feature.flag") != null
          && features
              .isEnabled("com.adobe.dam.asset.similaritysearch.feature.flag")) {
        if (contains(allFindSimilarMimeTypes, mimetype)) {
          canFindSimilar = true;
        } else {
          canFindSimilar = false;
        }
      }
      String canFindSimilarStr = String.valueOf(canFindSimilar);
      attrs.addOther("can-findsimilar", canFindSimilarStr);
      metaInfo.add("can-findsimilar", canFindSimilarStr);
      request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.canFindSimilar", canFindSimilarStr);
      
      // These flags only record whether the metadata node has imageFeatures and predictedTags
      // children.
      if(mdNode != null) {
        String hasFeaturesStr = String.valueOf(mdNode.hasNode("imageFeatures")); 
        attrs.addOther("has-features", hasFeaturesStr);
        metaInfo.add("has-features", hasFeaturesStr);
        request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.hasFeatures", hasFeaturesStr);
        String hasPredictedTagsStr = String.valueOf(mdNode.hasNode("predictedTags"));
        attrs.addOther("has-predicted-tags", hasPredictedTagsStr);
        metaInfo.add("has-predicted-tags", hasPredictedTagsStr);
        request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.hasPredictedTags", hasPredictedTagsStr);
      }
        
      if (type_1.equals("SNIPPET") && isSnippetTemplate(resource)) {
        type_1 = "SNIPPET TEMPLATE";
      }
      request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.mimeType", mimetype);
      
      
      // When the mime type gave no label, the file extension is looked up instead. For example,
      // "report.pdf" looks up "pdf".
      if (type_1.length() == 0 && asset != null && asset.getName() != null) {
        String fileName = asset.getName();
        String tmpType = fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length());
        type_1 = UIHelper.lookupMimeType(tmpType, overlayResource, true);
        if (type_1 == null) {
          type_1 = "";
        }
      }
      String[] allAnnotateMimeTypes = { "image/jpeg", "image/jpg", "image/png",
          "image/gif", "video/mp4", "video/ogg" };
      boolean canAnnotate = false;
      // Annotation needs both add-child-nodes and modify-properties rights, and either a listed
      // image or video mime type or a rendition that fits width 319.
      if (isAddChildNodes && isModifyProperties) {
        if (contains(allAnnotateMimeTypes, mimetype)
            || (asset != null && UIHelper.getBestfitRendition(asset, 319) != null)) {
          canAnnotate = true;
        }
      }
      request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.canAnnotate", canAnnotate);
      boolean canEdit = false;
      boolean isEditablePrintAsset = false;
      boolean isLocked = false;
      // The lock check runs only when the lock action overlay is enabled. Otherwise items are
      // treated as unlocked.
      if (isLockingEnabled(resourceResolver)) {
        isLocked = isLocked(resourceResolver, res);
      }
      if (isModifyProperties && isVersionManagement) {
        if (!isLocked) {
          isEditablePrintAsset = isEditablePrintAsset(res);
        }
      }
      // Editing needs modify-properties and version-management rights on an unlocked item. Videos
      // are editable when dam:s7damType exists and is not "asset" in any case. Non-print items
      // need an editor under /libs/dam/gui/content/assets/editors whose mimetypes list contains
      // this mime type. Editable print assets are always editable.
      if (isModifyProperties && isVersionManagement && !isLocked) {

        if (mimetype.startsWith("video")) {
          Resource curResource = resourceResolver.getResource(resource
              .getPath()
              + "/"
              + "jcr:content");
          ValueMap resourceNodeMap = curResource.getValueMap();

          canEdit = resourceNodeMap.containsKey("dam:s7damType");
          if (canEdit) {
            String s7DamType = resourceNodeMap.get("dam:s7damType")
                .toString();
            if (s7DamType != null && !s7DamType.isEmpty()) {
              canEdit = !s7DamType.toLowerCase().equals("asset");
            }
          }
        } else if (!isEditablePrintAsset) {
          Resource editorsResource = resource.getResourceResolver()
              .getResource("/libs/dam/gui/content/assets/editors");
          for (Iterator<Resource> it = editorsResource.listChildren(); it
              .hasNext();) {
            Resource editor = (Resource) it.next();
            Config editorConfig = new Config(editor);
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
      request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isEditablePrintAsset", isEditablePrintAsset);
      request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.canEdit", canEdit);

      // Get the asset expiration time.
      boolean assetExpired = false;
      boolean subAssetExpired = false;
      boolean hasAdminAccess = false;
      // Expiry is computed again here, independently of the dam:Asset check above. Subasset expiry
      // is checked only when the asset itself has not expired.
      if (res != null) {
        Calendar assetExpiringDate = DamUtil.getExpiryTime(asset);
        request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.assetExpiryTime", assetExpiringDate);
        if (assetExpiringDate != null) {
          assetExpired = DamUtil.isExpiredAsset(asset);
        }

        if (!assetExpired) {
          subAssetExpired = DamUtil.isExpiredSubAsset(resource);
        }

        if (isAdmin) {
          hasAdminAccess = true;
        }
        request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isAssetExpired", assetExpired);
        request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isSubAssetExpired", subAssetExpired);
        request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isAdmin", isAdmin);
      }

      // Only dam:Asset subassets get the "subasset" entry type. The parent asset is the
      // grandparent, because subassets sit under asset/subassets/.
      boolean isSubAsset = isSubAsset(resource);
      String entryType = "asset";
      if (dmAsset && isSubAsset) {
        entryType = "subasset";
      }
      request.setAttribute("com.adobe.cq.assets.contentrenderer.type", entryType);
      Asset parentAsset = null;
      if(isSubAsset) {
        parentAsset = resource.getParent().getParent().adaptTo(Asset.class);
      }
      Asset thumbnailAsset = null;
      long assetWidth = 0;
      long assetHeight = 0;
      String assetSizeStr = "0.0 B";
      long assetSize = 0;
      // Width falls back from tiff:ImageWidth to exif:PixelXDimension to 0, and height likewise.
      // Size falls back from dam:size to the original rendition's size when dam:size is 0.
      if (mdNode != null) {
        String assetName = resource.getName();
        assetWidth = getLongProperty(assetName, mdNode, "tiff:ImageWidth",
            getLongProperty(assetName, mdNode, "exif:PixelXDimension", 0L,
                log), log);
        assetHeight = getLongProperty(assetName, mdNode, "tiff:ImageLength",
            getLongProperty(assetName, mdNode, "exif:PixelYDimension", 0L,
                log), log);
        assetSize = getLongProperty(assetName, mdNode, "dam:size", 0L, log);
        try {
          if (assetSize == 0) {
            if (asset.getOriginal() != null) {
              assetSize = asset.getOriginal().getSize();
            }
          }
          assetSizeStr = UIHelper.getSizeLabel(assetSize, slingRequest);
        } catch (Exception e) {
          log.error("Exception while calculating size of asset [{}]: ",
              assetName, e);
        }
        // A manualThumbnail path that resolves to nothing makes getResource return null; the
        // resulting exception is caught and logged, and no thumbnail asset is stored.
        try {
          String thumbnailPath = DamUtil.getValue(mdNode, "manualThumbnail", "");
          if (!thumbnailPath.isEmpty()) {
            thumbnailAsset = resourceResolver.getResource(thumbnailPath).adaptTo(Asset.class);
          }
        } catch (SlingException se) {
          log.warn(
              "Unable to retrieve thumbnail for asset [{}] due to: {}",
              assetName, se.getMessage());
        } catch (Exception re) {
          log.error(
              "Exception while retrieving thumbnail for asset [{}]: ",
              assetName, re);
        }
        try {
          DamUtil.getValue(mdNode, "cq:productReference", "");
        } catch (Exception e) {
          log.error("Exception while checking product reference for asset [{}]: ",
              assetName, e);
        }
      }

      request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.width", assetWidth);
      request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.height", assetHeight);
      request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.bytes", assetSize);
      request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.size", assetSizeStr);
      request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.manualThumbnailAsset", thumbnailAsset);
      metaInfo.add("data-asset-size", assetSizeStr);
      
      String resolution = "";
      // A resolution label is built only when both dimensions are nonzero, and any commas in it
      // are removed.
      if((assetWidth != 0) && (assetHeight != 0)) {
        resolution = UIHelper.getResolutionLabel(assetWidth, assetHeight, slingRequest);
      }
      request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.resolution", resolution.replaceAll(",", ""));
      //set update asset timestamp 
      long createdOn = 0L;
      // lastModified falls back to the creation time. When both are missing it is 0, which formats
      // as the epoch instant.
      long lastModified = 0L;
      boolean hasSubAssets = resource.getChild("subassets") != null;
      ValueMap assetProperties = ((Resource) resource).adaptTo(ValueMap.class);
      Calendar created = assetProperties.get("jcr:created",
          Calendar.class);
      createdOn = created != null ? created.getTimeInMillis() : 0L;
      String createdOnDate = new Date(createdOn).toInstant().toString();
      String modifiedBy = "";
      lastModified = asset.getLastModified();
      lastModified = (lastModified==0)?createdOn:lastModified;
      request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.assetLastModification", lastModified);
      Date assetModifiedDate = new Date(lastModified);
      // ISO-8601 instant format
      String modifiedDateStr = assetModifiedDate.toInstant().toString();
      request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.lastModified", modifiedDateStr);
      // The modifier's formatted name is cached per user id in request attributes. A modifier
      // without a profile is shown as "External User".
      String modifier = asset.getModifier();
      if(StringUtils.isNotBlank(modifier)) {
        String cachedModifiedBy = (String)request.getAttribute(modifier);
        if(StringUtils.isBlank(cachedModifiedBy)) {
          ResourceResolver resolver = resource.getResourceResolver();
          modifiedBy =  AuthorizableUtil.getFormattedName(resolver, modifier);
          request.setAttribute(modifier, modifiedBy);
        } else {
          modifiedBy = cachedModifiedBy;
        }
      } else {
        modifier = "";
      }
      if(!"".equals(modifier)){
        UserProperties externalUserProfile = upm.getUserProperties(modifier, "profile");
        if (externalUserProfile == null) {
          // this is an external user
          modifiedBy = i18n.get("External User");
        }
      }
      
      // Get the number of comments
      CommentManager commentManager = sling.getService(CommentManager.class);
      CommentCollection comments = commentManager.getCollection(resource,
          CommentCollection.class);
      int commentCount = 0;
      if (comments != null) {
        commentCount = comments.getCommentList().size();
      }
      request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.commentsCount", commentCount);
      request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isContentFragment", isContentFragment);
      // A resource counts as a set when S7SetHelper says so or when its dam:s7damType is "remote"
      // in any case. Remote sets also read their file, first related path and remote type from
      // metadata.
      boolean isSet = S7SetHelper.isS7Set(resource);
      String dmAssetType = "";
      String s7file = "";
      String s7firstRelated = "";
      String s7remoteType = "";
      String s7assettype = "";
      boolean dynamicVideo = false;
      if(res.hasNode("jcr:content") && res.getNode("jcr:content").hasProperty("dam:s7damType")){
        s7assettype = res.getNode("jcr:content").getProperty("dam:s7damType").getString(); 
      }
      if (s7assettype.equalsIgnoreCase("remote")) {
        isSet = true;
        s7file = DamUtil.getValue(mdNode, "dam:scene7File", "");
        s7firstRelated = DamUtil.getValue(mdNode, "dam:scene7FirstRelated", "");
        s7remoteType = DamUtil.getValue(mdNode, "dam:s7damType", "");
      }
      request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isDMSet", isSet);
      request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.s7damType", s7assettype);
      // Sets and dynamic videos replace the earlier canEdit result with plain write permission,
      // and pick their own editor key.
      if (isSet) {
        canEdit = isWrite;
        if (s7assettype.equalsIgnoreCase("CarouselSet")) {
          attrs.add("data-editorkey", "carouselset");
        } else {
          attrs.add("data-editorkey", "set");
        }
        dmAssetType = "set";
      } else {
        attrs.add("data-editorkey", "");
        // A video counts as dynamic only when its mime type contains "video" or is MXF, a
        // dynamic-media or scene7 flag is on, and dam:s7damType is VideoAVS or Video.
        if ((mimetype.contains("video") || mimetype
            .equals("application/mxf"))
            && (isDynamicMediaEnabled || isScene7Enabled)
            && (s7assettype.equals("VideoAVS") || s7assettype
            .equals("Video"))) {
          dmAssetType = "video";
          dynamicVideo = true;
          canEdit = isWrite;

          attrs.add("data-editorkey", "video");
        } else if (!s7assettype.isEmpty()) {
          dmAssetType = s7assettype;
        }
      }
      request.setAttribute("isremote", isScene7Enabled);
      request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.dmAssetType", dmAssetType);
      request.setAttribute("com.adobe.cq.assets.contentrenderer.dynamicVideo", dynamicVideo);
      metaInfo.add("data-dm-asset-type", dmAssetType);
      metaInfo.add("data-asset-mimetype", mimetype);
      
      boolean isCheckedOut = false;
      boolean canCheckout = false;
      boolean canCheckin = false;
      boolean isParentAssetCheckedOut=false;
      // Without the checkout service every checkout flag stays false. Subassets can never be
      // checked out or in, but their parent's checkout state is still reported.
      AssetCheckoutService assetCheckoutService = sling.getService(AssetCheckoutService.class);
      if(assetCheckoutService != null){
        isCheckedOut = assetCheckoutService.isCheckedOut(asset);
        if(!isSubAsset) {
          canCheckout = assetCheckoutService.canCheckOut(asset, privileges);
          canCheckin = assetCheckoutService.canCheckIn(asset, privileges);
        }
        
        if(parentAsset != null){
          isParentAssetCheckedOut = assetCheckoutService.isCheckedOut(parentAsset);
        }
      }

      String checkedOutBy = "";
      String checkedOutByFormatted = ""; 
      boolean checkedOutByCurrentUser = false;
      boolean isParentAssetCheckedOutByCurrentUser = false;
      
      // The current user is compared with the checkout owner by authorizable id.
      if(isCheckedOut){
        checkedOutBy = assetCheckoutService.getCheckedOutBy(asset);
        checkedOutByFormatted = AuthorizableUtil.getFormattedName(resource.getResourceResolver(), checkedOutBy);
        checkedOutByCurrentUser = authorizable.getID().equals(checkedOutBy);
      }
      
      if(isParentAssetCheckedOut) {
        String parentAssetCheckedOutBy = assetCheckoutService.getCheckedOutBy(parentAsset);
        isParentAssetCheckedOutByCurrentUser = authorizable.getID().equals(parentAssetCheckedOutBy);
      }

      request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isCheckedOut", isCheckedOut);
      request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.canCheckOut", canCheckout);
      request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.canCheckIn", canCheckin);
      request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.checkedOutBy", checkedOutBy);
      request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.checkedOutByFormatted", checkedOutByFormatted);
      request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.checkedOutByCurrentUser", checkedOutByCurrentUser);
      request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isParentAssetCheckedOut", isParentAssetCheckedOut);
      request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isParentAssetCheckedOutByCurrentUser", isParentAssetCheckedOutByCurrentUser);
      
      //Set meta information
      metaInfo.addOther("can-compare", String.valueOf(canCompare));
      metaInfo.add("data-asset-is-sub-asset", isSubAsset);
      metaInfo.add("data-asset-is-checked-out", isCheckedOut);
      metaInfo.add("data-asset-can-check-out", canCheckout);
      metaInfo.add("data-asset-can-check-in", canCheckin);
      metaInfo.add("data-asset-checked-out-by", checkedOutBy);
      metaInfo.add("data-asset-checked-out-by-formatted", checkedOutByFormatted);
      metaInfo.add("data-asset-checked-out-by-current-user", checkedOutByCurrentUser);
      metaInfo.add("data-parent-asset-is-checked-out", isParentAssetCheckedOut);
      metaInfo.add("data-parent-asset-checked-out-by-current-user", isParentAssetCheckedOutByCurrentUser);
      metaInfo.add("data-msm-is-livecopy", isLiveCopy);
      
      /*Workflow is running check*/
      boolean isWfRunning = false;
      boolean error_dm_dummy_asset = false;
      
      // Processing state comes from AssetProcessingStateProvider, which must be registered.
      AssetProcessingStateProvider assetProcessingStateProvider = sling.getService(AssetProcessingStateProvider.class);
      if(assetProcessingStateProvider.isProcessing(asset)){
        isWfRunning = true;
      }
      
      // A dynamic-media video is flagged as failed when its jcr:content status starts with
      // "Error", or when no workflow is running and the status is not "Finished".
      if (res.hasNode("jcr:content") && mimetype.contains("video") && (isDynamicMediaEnabled || isScene7Enabled)
          && res.getNode("jcr:content").hasProperty("status")) {
        String status1 = res.getNode("jcr:content").getProperty("status").getString();
        if ((status1.indexOf("Error") == 0) || (!isWfRunning && !status1.equals("Finished")))
          error_dm_dummy_asset = true;
      }
      metaInfo.add("data-workflow-active", isWfRunning);
      String errorStatus = error_dm_dummy_asset ? "true" : "false";
      metaInfo.add("data-workflow-failure", errorStatus);
      String encodedPath = request.getContextPath() + "/assetdetails.html" + Text.escapePath(resource.getPath());
      String viewerPath = null;
      String remoteThumbnail = null;
      // Content fragments replace canEdit with plain write permission. Remote sets with a first
      // related item preview that item. Without one they preview this path and cannot be edited.
      if (isContentFragment) {
        viewerPath = request.getContextPath() + "/editor.html" + Text.escapePath(resource.getPath());
        canEdit = isWrite;
      } else if (isSet) {
        if (s7assettype.equalsIgnoreCase("remote")) {
          if (!s7firstRelated.isEmpty()) {
            viewerPath = request.getContextPath() + "/mnt/overlay/dam/gui/content/s7dam/sets/setpreview.html"
                + Text.escapePath(s7firstRelated)
                + ".remoteset/" + s7file + "?remoteassettype=" + s7remoteType;
            attrs.add("data-remotepath", Text.escapePath(s7firstRelated)
                + ".remoteset/" + s7file);
          } else {
            viewerPath = request.getContextPath() + "/mnt/overlay/dam/gui/content/s7dam/sets/setpreview.html"
                + Text.escapePath(resource.getPath())
                + ".remoteset/" + s7file;
            canEdit = false;
          }
          remoteThumbnail = request.getContextPath() + "/is/image/" + s7file;
        } else {
          viewerPath = request.getContextPath() + "/mnt/overlay/dam/gui/content/s7dam/sets/setpreview.html"
              + Text.escapePath(resource.getPath());
        }
      }
      request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.remoteThumbnail", remoteThumbnail);

      // ResourceUtil.getValueMap returns an empty map for a missing metadata resource, so status
      // defaults to "".
      ValueMap dataMap = ResourceUtil.getValueMap(mdResource);
      String status  = dataMap.get("dam:status", "");
      request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.status", status);
      metaInfo.addOther("status", status);
      double rating = 0.0;
      if(resource.getChild("jcr:content") != null){
        Resource jcr = resource.getChild("jcr:content");
        // averageRating must be stored as a Double, or the cast fails. It defaults to 0.0 when
        // absent.
        rating = ((Double) jcr.getValueMap()
          .get("averageRating", 0.0)).doubleValue();
      }
      request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.averageRating", rating);
      boolean archive = false;
      archive = isArchive(mdResource);
      request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isArchive", archive);
      //set creative rating
      double xmpRating = 0.0;
      if (resource.getChild("jcr:content/metadata") != null) {
        Resource metadataResource = resource.getChild("jcr:content/metadata");
        ValueMap metadata = metadataResource.getValueMap();
        xmpRating = ((Double) metadata
          .get("xmp:Rating", 0.0)).doubleValue();
      }
      request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.creativeRating", xmpRating);
      // Sets are never downloadable, and every other item is.
      boolean isDownloadable = !isSet;
      request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isDownloadable", isDownloadable);
      boolean isSnippetTemplate = isSnippetTemplate(resource);
      request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isSnippetTemplate", isSnippetTemplate);
      String stockId = "";
      String stockPath = "";
      boolean isStockAsset = StockUtil.isStockAsset(resource);
      boolean isStockAssetLicensed = false;
      boolean isStockAccessible = false;
      request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isStockAsset", isStockAsset);
      // Stock metadata is read only for stock assets. Otherwise the stock flags stay false and the
      // licence and accessibility attributes are not set.
      if (isStockAsset) {
        // get stock id
        stockId = ResourceUtil.getValueMap(mdResource).get("stock:id", "");
        // build action path
        stockPath = "/libs/dam/stock/asset/" + stockId;

        metaInfo.addOther("stock-asset", String.valueOf(isStockAsset));
        metaInfo.addOther("stock-id", stockId);
        metaInfo.addOther("stock-path", stockPath);

        // isStockAssetLicensed
        isStockAssetLicensed = StockUtil.isStockAssetLicensed(resource);
        request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isStockAssetLicensed", isStockAssetLicensed);
        metaInfo.addOther("stock-asset-licensed", String.valueOf(isStockAssetLicensed));
        // isStockAccessible
        isStockAccessible = StockUtil.isStockAccessible(resource.getResourceResolver());
        request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isStockAccessible", isStockAccessible);
      }


      out.write('\n');
      out.write('\n');
      out.write('\n');
      // Prefers the fragment's own jcr:title and falls back to the UI title computed earlier.
      String itemTitle = getFragmentTitle(resource, title);
      String itemThumbnailHref = getFragmentThumbnailUrl(asset);

      // With no thumbnail the href is just context path, prefix and suffix. The output below
      // checks itemThumbnailHref, not itemHref, to decide whether an image is shown.
      String itemHref = request.getContextPath() + contextPrefix + itemThumbnailHref + contextSuffix;
      ToggleRouter toggleRouter = sling.getService(ToggleRouter.class);
      // A feature toggle chooses the overload. With it on, live-copy creation is offered; with it
      // off, that argument defaults to false. A second toggle decides launch creation either way.
      // Snippet eligibility and editable-fragment are always false, and downloadable always true.
      final String suggestedActions = toggleRouter
      .isEnabled("FT_SITES-9019") ? StringUtils
      .join(getAssetActionRels(isRead, isWrite, isAddChildNodes,
              canEdit, canAnnotate, hasAdminAccess, assetExpired,
              subAssetExpired, isContentFragment, archive,
              false, true, false, false, false, false,
              toggleRouter.isEnabled("FT_SITES-116"), true), " ")
      : StringUtils.join(getAssetActionRels(isRead, isWrite, isAddChildNodes, canEdit,
          canAnnotate, hasAdminAccess, assetExpired, subAssetExpired,
          isContentFragment, archive, false, true, false, false,
          false, false, toggleRouter.isEnabled("FT_SITES-116")), " ");
      // After merging the two lists, the ad-hoc share and generic share ids are removed as
      // substrings, so only the public-link share remains. The removals leave extra spaces between
      // ids.
      actionRels = (actionRels.concat(" " + suggestedActions))
                .replaceAll("cq-damadmin-admin-actions-adhocassetshare-activator", "")
                .replaceAll("cq-damadmin-admin-actions-share-activator"     , "");
      // Every fragment gets the target-export action. Target-delete is added only when a positive
      // targetOfferID is stored.
      if (isContentFragment) {
          actionRels = actionRels.concat(" cq-cf-admin-actions-targetexport");
          long offerID = getTargetOfferID(resource);
          if (offerID > 0) {
              actionRels = actionRels.concat(" cq-cf-admin-actions-targetdelete");
          }
      }
      request.setAttribute("actionRels", actionRels);
      
      attrs.add("itemscope", "itemscope");
      attrs.add("data-timeline", true);
      attrs.add("data-item-title", itemTitle);
      attrs.add("data-item-type", entryType);
      attrs.add("data-editorkey", "contentfragment");
      attrs.add("data-published", isPublished(resource));
      // metaInfo is published before includeMeta runs, so meta.jsp can render the hidden metadata
      // attributes.
      request.setAttribute("com.adobe.assets.meta.attributes", metaInfo);
      // For fragments that DamUtil.isLivefyreFragment accepts, video cards, and photo cards with
      // non-empty HTML content, replace the thumbnail href with the URL stored in metadata.
      boolean livefyreFragment = DamUtil.isLivefyreFragment(resource);
      if (livefyreFragment) {
          i18n.get("UGC");
          String cardType = resource.getChild(METADATA_PATH).getValueMap().get(LIVEFYRE_ASSET_TYPE, String.class);
          boolean videoUGC = "video".equals(cardType);
          boolean photoUGC = "photo".equals(cardType)
              && !resource.getChild(METADATA_PATH).getValueMap().get(LIVEFYRE_CONTENT_HTML, "").isEmpty();
          if (videoUGC || photoUGC) {
              itemHref = getLivefyreThumbnailURL(resource);
          }
      }

      out.write("<coral-columnview-item ");
      out.print(attrs);
      out.write(">\n    ");
      // Each include may end the page. Returning at once stops the rest of the markup from being
      // written.
      if (includeMeta(_jspx_page_context)) {
        return;
      }
      out.write("\n    <coral-columnview-item-thumbnail>\n        ");

      if (livefyreFragment) {
        out.write("\n            <img src=\"");
        out.print(xssapi.getValidHref(itemHref));
        out.write("\" alt=\"\" itemprop=\"thumbnail\">\n        ");
      } else {
        out.write("\n            ");
        // Shows the thumbnail image when one exists, and a generic fragment icon otherwise.
        if(itemThumbnailHref != null && !itemThumbnailHref.isEmpty()) {
          out.write("\n                <img src=\"");
          out.print(xssapi.getValidHref(itemHref));
          out.write("\" alt=\"\" itemprop=\"thumbnail\">\n            ");
        } else { 
          out.write("\n                <coral-icon icon=\"documentFragment\" size=\"S\" class=\"center\" color=\"#A0A0A0\"></coral-icon>\n            ");
        } 
        out.write("\n        ");
      }

      // The title is encoded separately for attribute context and for element text.
      out.write("\n    </coral-columnview-item-thumbnail>\n    <coral-columnview-item-content class=\"foundation-collection-item-title\" itemprop=\"title\" title=\"");
      out.print(xssapi.encodeForHTMLAttr(itemTitle));
      out.write("\" value=\"");
      out.print(xssapi.encodeForHTMLAttr(itemTitle));
      out.write('"');
      out.write('>');
      out.print(xssapi.encodeForHTML(itemTitle));
      out.write("</coral-columnview-item-content>\n    ");
      if (includeApplicableRelationships(_jspx_page_context)) {
        return;
      }
      out.write("\n    ");
      if (includeLink(_jspx_page_context)) {
        return;
      }
      // The modification time is written as the ISO-8601 instant computed earlier. The modifier's
      // name is attribute-encoded.
      out.write("\n    <meta itemprop=\"lastmodified\" content=\"");
      out.print(modifiedDateStr);
      out.write("\">\n    <meta itemprop=\"lastmodifiedby\" content=\"");
      out.print(xssapi.encodeForHTMLAttr(modifiedBy));
      out.write("\">\n</coral-columnview-item>\n");
      out.write('\n');
      out.write('\n');
    } catch (Throwable t) {
      if (!(t instanceof SkipPageException)){
        out = _jspx_out;
        if (out != null && out.getBufferSize() != 0)
          try {
            out.clearBuffer();
          } catch (IOException e) {}
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
      }
    } finally {
      // Always releases the page context, including after an early return or an error.
      _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }

  /**
   * Includes the smart-crop render-condition component by resource type. Returns true when the
   * included tag asks to skip the rest of the page, after returning the handler to its pool.
   */
  private boolean includeRenditionRenderCondition(PageContext _jspx_page_context)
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
   * Includes meta.jsp, which reads the metaInfo attribute set just before. Returns true when the
   * page must stop.
   */
  private boolean includeMeta(PageContext _jspx_page_context)
    throws Throwable {
    _jspx_page_context.getOut();
    //  cq:include
    IncludeTag _jspx_th_cq_include_0 = (IncludeTag) _jspx_tagPool_cq_include.get(IncludeTag.class);
    _jspx_th_cq_include_0.setPageContext(_jspx_page_context);
    _jspx_th_cq_include_0.setParent(null);
    _jspx_th_cq_include_0.setScript("meta.jsp");
    _jspx_th_cq_include_0.doStartTag();
    if (_jspx_th_cq_include_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _jspx_tagPool_cq_include.reuse(_jspx_th_cq_include_0);
      return true;
    }
    _jspx_tagPool_cq_include.reuse(_jspx_th_cq_include_0);
    return false;
  }

  /**
   * Includes applicableRelationships.jsp after the title element. Returns true when the page must
   * stop.
   */
  private boolean includeApplicableRelationships(PageContext _jspx_page_context)
    throws Throwable {
    _jspx_page_context.getOut();
    //  cq:include
    IncludeTag _jspx_th_cq_include_0 = (IncludeTag) _jspx_tagPool_cq_include.get(IncludeTag.class);
    _jspx_th_cq_include_0.setPageContext(_jspx_page_context);
    _jspx_th_cq_include_0.setParent(null);
    _jspx_th_cq_include_0.setScript("applicableRelationships.jsp");
    _jspx_th_cq_include_0.doStartTag();
    if (_jspx_th_cq_include_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _jspx_tagPool_cq_include.reuse(_jspx_th_cq_include_0);
      return true;
    }
    _jspx_tagPool_cq_include.reuse(_jspx_th_cq_include_0);
    return false;
  }

  /**
   * Includes link.jsp before the last-modified meta elements. Returns true when the page must
   * stop.
   */
  private boolean includeLink(PageContext _jspx_page_context)
    throws Throwable {
    _jspx_page_context.getOut();
    //  cq:include
    IncludeTag _jspx_th_cq_include_0 = (IncludeTag) _jspx_tagPool_cq_include.get(IncludeTag.class);
    _jspx_th_cq_include_0.setPageContext(_jspx_page_context);
    _jspx_th_cq_include_0.setParent(null);
    _jspx_th_cq_include_0.setScript("link.jsp");
    _jspx_th_cq_include_0.doStartTag();
    if (_jspx_th_cq_include_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _jspx_tagPool_cq_include.reuse(_jspx_th_cq_include_0);
      return true;
    }
    _jspx_tagPool_cq_include.reuse(_jspx_th_cq_include_0);
    return false;
  }
}
