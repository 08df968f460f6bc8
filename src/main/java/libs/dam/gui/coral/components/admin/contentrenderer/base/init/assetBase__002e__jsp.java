/*
 * Prepares per-item state for an assets card or list renderer and publishes it as request
 * attributes and HTML data attributes. For the request's resource, _jspService runs one pass from
 * top to bottom. It works out the user's capabilities from JCR privileges, then the item's type,
 * action rels, publication and expiry state, lock and checkout state, MIME label, size,
 * resolution, ratings and media flags, calling the private helpers as it goes. Results go into
 * request attributes under the contentrenderer names, into the consumed component tag's
 * attributes, and into a second AttrBuilder describing a hidden meta element. Some values are
 * cached on the request so later items in the same request reuse them: the admin flag, the
 * replication queue map, formatted user names and the remote mount point. The smart crop render
 * condition include has to run before the smart crop flag is read, and the tag pools made in
 * _jspInit are released in _jspDestroy.
 */
package libs.dam.gui.coral.components.admin.contentrenderer.base.init;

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
 * The init script of assets content renderers. This script performs preparational tasks
 * and sets the following request attributes:
 * <ul>
 *     <li>resourceNode</li>
 *     <li>asset</li>
 *     <li>resourcePath</li>
 *     <li>actionRels</li>
 *     <li>requestSuffix</li>
 *     <li>requestPrefix</li>
 *     <li>ck</li>
 *     <li>resourceTitle</li>
 *     <li>resourceAbsTitle</li>
 *     <li>isDownloadable</li>
 * </ul>
 */
public final class assetBase__002e__jsp extends HttpJspBase
    implements JspSourceDependent
{

  /**
   * Looks up the translated value of the i18n variable named by key and HTML-encodes it for
   * element text. outAttrVar below does the same lookup with attribute encoding, so the two are
   * not interchangeable.
   */
  protected final String outVar (final XSSAPI xssAPI, final I18n i18n, final String key)
  {
    return xssAPI.encodeForHTML(i18n.getVar(key));
  }


  /**
   * Same lookup as outVar, but encoded for use inside an HTML attribute value rather than element
   * content.
   */
  protected final String outAttrVar (final XSSAPI xssAPI, final I18n i18n, final String key)
  {
    return xssAPI.encodeForHTMLAttr(i18n.getVar(key));
  }


  // Constants
  public static final String ISREMOTE = "isremote";

  // view settings
  final String VIEW_SETTINGS_PN_INSIGHT = "insight";
  /**
   * Keys of the view settings JSON built by getViewSettings. cardWidth, insight, dateFormat and
   * properties are also the property names read from the view configuration resource, so renaming
   * one of them breaks reading stored configurations.
   */
  final String VIEW_SETTINGS_PN_NAME = "name";
  final String VIEW_SETTINGS_PN_CARD_WIDTH = "cardWidth";
  final String VIEW_SETTINGS_PN_PROPS = "properties";
  final String VIEW_SETTINGS_PN_DATE_FORMAT = "dateFormat";
  /**
   * Identifiers of asset properties a view can display. getViewSettings puts all ten of them into
   * the properties array of the built-in default view when no configuration resource is found.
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
   * Fallback view name. It is used when the user has no stored preference, when the showInsight
   * request attribute is set, and as the name in the built-in default settings.
   */
  final String DEFAULT_VIEW_SETTING_NAME = "large";
  /**
   * Property of the current user's preferences resource that holds the chosen view name.
   */
  final String VIEW_SETTINGS_PREFERENCE_NAME = "dam.viewsettings";
  final String COLUMN_WIDTH_PREFERENCE_NAME = "dam.viewsettings.columnWidth";
  /**
   * Bucket and base path handed to ConfigurationResourceResolver, with the view name appended:
   * view large resolves in bucket settings at dam/assetview/large.
   */
  final String VIEW_SETTINGS_CONFIG_BUCKET = "settings";
  final String VIEW_SETTINGS_CONFIG_PATH = "dam/assetview";

  // rendition types
  final String RENDITION_TYPE_OGG = "rendition.ogg";
  /**
   * Map keys under which getVideoRenditions and getAudioRenditions return rendition paths. The ogg
   * key is shared by the video and audio maps, which are never merged.
   */
  final String RENDITION_TYPE_MP4 = "rendition.mp4";
  final String RENDITION_TYPE_MPEG = "rendition.mpeg";
  final String RENDITION_TYPE_WAV = "rendition.wav";
  final String RENDITION_TYPE_M4V = "rendition.m4v";
  /**
   * Proxy rendition keys: the built service id, a thumbnail path and the rendition's MIME type.
   * All three are written together, and only when some rendition carries a proxy URL.
   */
  final String RENDITION_TYPE_PROXY = "rendition.proxy";
  final String RENDITION_TYPE_PROXY_THUMB = "rendition.proxy.thumbnail";
  final String RENDITION_TYPE_PROXY_MIMETYPE = "rendition.proxy.mimetype";
  /**
   * Request attribute name that forces the default view. getViewSettings checks the same literal
   * directly, so both must change together.
   */
  final String SHOW_INSIGHT = "showInsight";
  /**
   * Exclusive upper bound on dam:size for letting getThumbnailUrl fall back to the original
   * rendition when no best-fit rendition exists.
   */
  final long MAX_PREVIEW_SIZE = 5242880L;

  /**
   * Fetch the rels of the actions
   */
  private List<String> getActionRels (Resource resource, Asset asset, AccessControlManager acm)
  {
    List<String> actionRels = new ArrayList<>();

    return actionRels;
  }

  /**
   * Picks an escaped image path for the asset at the requested width. A null asset gets the
   * service's generic thumbnail; otherwise the best-fit rendition is preferred, with the original
   * used for GIFs when useOriginalGif is set, and the per-MIME-type default thumbnail used when
   * the best fit is the original but originals are not allowed.
   */
  private String getThumbnailUrl (Asset asset, int width, boolean allowOriginal, boolean useOriginalGif, SlingScriptHelper scriptHelper)
  {
    String imgPath;
    DefaultThumbnailService thumbnailService = scriptHelper.getService(DefaultThumbnailService.class);
    // The null-asset case is handled first because every later branch dereferences the asset.
    if (thumbnailService != null && asset == null) {
      return thumbnailService.getDefaultThumbnail(null);
    }
    else {
      String mimeType = asset.getMimeType();
      Rendition rendition = UIHelper.getBestfitRendition(asset, width);
      if (rendition != null) {
        // For GIFs with useOriginalGif the original replaces the best fit whatever allowOriginal
        // says, so GIFs ignore that restriction here.
        if ("image/gif".equals(mimeType) && useOriginalGif) {
          rendition = asset.getRendition("original");
          imgPath = rendition.getPath();
        }
        else if ("original".equals(rendition.getName()) && !allowOriginal) {
          imgPath = thumbnailService.getDefaultThumbnail(mimeType);
        }
        else {
          // The path is built from asset path and rendition name: asset /content/dam/a.jpg with
          // rendition r.png gives /content/dam/a.jpg/jcr:content/renditions/r.png.
          imgPath = asset.getPath() + "/jcr:content/renditions/" + rendition.getName();
        }
      }
      else {
        // With no best fit, the original is shown only if the browser can render its MIME type and
        // dam:size is present and below MAX_PREVIEW_SIZE. A missing dam:size falls through to the
        // generic thumbnail.
        rendition = asset.getRendition("original");
        String assetSize = (asset.getMetadata("dam:size") != null) ? asset.getMetadata("dam:size").toString() :  null;
        if (rendition != null && UIHelper.canRenderOnWeb(rendition.getMimeType()) && (assetSize !=null && Long.parseLong(assetSize) < MAX_PREVIEW_SIZE)) {
          imgPath = rendition.getPath();
        }
        else {
          imgPath = thumbnailService.getDefaultThumbnail(mimeType);
        }
      }
      // Escapes the path for URL use, so spaces and other reserved characters in asset names are
      // percent-encoded.
      return Text.escapePath(imgPath);
    }
  }

  // pending replication preferences property
  final String REPLICATION_ACTION_STATUS_PROP = "dam:portalReplicationAction";
  /**
   * Portal replication action and date kept on jcr:content. getPublicationStatus prefers them over
   * the standard replication properties while the action exists and the portal date is not older
   * than the standard last-replicated date.
   */
  final String REPLICATION_LAST_PUBLISHED = "dam:portalReplicationDate";

  /**
   * Short overload with no node, so the scene7 checks never fire and neither dmpublish rel can be
   * added; the smart crop rel is left out too.
   */
  private List<String> getActionRels (boolean canReadWorkflow,
                                      boolean canReplicate, boolean canRemove,
                                      boolean canModifyAccessControl, boolean canModifyProperties,
                                      boolean canAddChildNodes, boolean isFolderAndExpired,
                                      boolean isFileAndExpired, boolean isAdmin, boolean isCF) {
    return getActionRels(null, canReadWorkflow, canReplicate, canRemove, canModifyAccessControl,
            canModifyProperties, canAddChildNodes, isFolderAndExpired, isFileAndExpired,
            isAdmin, isCF, false);
  }

  /**
   * Builds the action rel names for an item. removefromcollection is always added. Copy, publish,
   * share, move and create are added only for admins or items whose expiry flags are both false.
   * Unpublish and delete depend only on the replicate and remove rights, even for expired items.
   * Smart crop follows the render condition. Example: a non-admin with only the replicate right on
   * an expired asset gets removefromcollection, both unpublish rels, mpunshare and, for a scene7
   * asset, dmpublish.
   */
  private List<String> getActionRels (Node currentNode, boolean canReadWorkflow,
                                      boolean canReplicate, boolean canRemove,
                                      boolean canModifyAccessControl, boolean canModifyProperties,
                                      boolean canAddChildNodes, boolean isFolderAndExpired,
                                      boolean isFileAndExpired, boolean isAdmin, boolean isCF,
                                      boolean hasSmartCropRenditions)

  {
    List<String> actionRels = new ArrayList<String>();
    boolean isScene7Enabled = false;
    boolean isScene7Set = false;
    // An item counts as scene7 when jcr:content/metadata/dam:scene7ID exists, and as a scene7 set
    // when jcr:content/dam:s7damType ends with Set. Any repository error leaves both flags false
    // and the remaining rules still apply.
    try {
      if (currentNode != null && currentNode.hasProperty(JcrConstants.JCR_CONTENT + "/metadata/dam:scene7ID")) {
        String type = (currentNode.hasProperty(JcrConstants.JCR_CONTENT + "/dam:s7damType")) ? currentNode.getProperty(JcrConstants.JCR_CONTENT + "/dam:s7damType").getString() : "";
        isScene7Enabled = true;
        if (type.endsWith("Set")) {
          isScene7Set = true;
        }
      }
    }
    catch (Exception e) {
      //do nothing
    }

    // Added unconditionally, so every item, including expired ones, can still be removed from a
    // collection.
    actionRels.add("cq-damadmin-admin-actions-removefromcollection");

    // expired items only get these actions for admins
    if (isAdmin || !isFolderAndExpired && !isFileAndExpired) {
      // The condition above reads as isAdmin || (!isFolderAndExpired && !isFileAndExpired), since
      // && binds tighter than ||.
      actionRels.add("cq-siteadmin-admin-actions-copy-activator");

      // The site-admin publish rel accepts either workflow read access or the replicate right,
      // while the DAM publish rel below needs the replicate right itself.
      if (canReadWorkflow || canReplicate) {
        actionRels.add("cq-siteadmin-admin-actions-publish-activator");
      }

      if (canReplicate) {
        actionRels.add("cq-damadmin-admin-actions-publish-activator");
        //for scene7 sets and content fragments the share option is not shown
        if(!isScene7Set && !isCF) {
          actionRels.add("cq-damadmin-admin-actions-mpshare-activator");
        }

        if (isScene7Enabled) {
          //this is specific for scene 7 asset
          actionRels.add("cq-damadmin-admin-actions-dmpublish-activator");
        }
      }

      if (canRemove) {
        actionRels.add("cq-damadmin-admin-actions-move-activator");
      }

      // hasAdhocShareAccess always equals canModifyAccessControl, so the generic share rel appears
      // exactly when the adhoc and public link share rels do.
      boolean hasAdhocShareAccess = false ;
      if (canModifyAccessControl) {
        hasAdhocShareAccess = true;
        actionRels.add("cq-damadmin-admin-actions-adhocassetshare-activator");
        actionRels.add("cq-damadmin-admin-actions-publicLinkShare-activator");
      }
      if(hasAdhocShareAccess)
      {
        actionRels.add("cq-damadmin-admin-actions-share-activator");
      }


      // Creating needs both the property and child node rights; a write privilege grants both in
      // the request flow.
      if (canModifyProperties && canAddChildNodes) {
        actionRels.add("cq-damadmin-admin-actions-create-activator");
      }
    }

    // Outside the expiry check, so an expired item can still be unpublished by anyone holding the
    // replicate right.
    if (canReplicate) {
      actionRels.add("cq-damadmin-admin-actions-unpublish-activator");
      //UNPUBLISH ACTION (handles specific pub context)
      actionRels.add("cq-siteadmin-admin-actions-unpublish-activator");

      if(!isScene7Set && !isCF) {
        actionRels.add("cq-damadmin-admin-actions-mpunshare-activator");
      }

      if (isScene7Enabled) {
        //this is specific for scene 7 deactivation action
        actionRels.add("cq-damadmin-admin-actions-dmpublish-activator");
      }
    }

    // Delete also ignores expiry and depends only on the remove right.
    if (canRemove) {
      actionRels.add("cq-damadmin-admin-actions-delete-activator");
    }

    // In the request flow this flag comes from the smart crop render condition evaluated just
    // after the include.
    if (hasSmartCropRenditions){
      actionRels.add("cq-damadmin-admin-actions-smartcrop-activator");
    }

    return actionRels;
  }

  /**
   * Produces a label such as "English (en)" for the language root of a path. LanguageUtil finds
   * the root, its last segment is taken as the language code, and the locale's display name uses
   * the JVM default locale. A path with no language root gives "", and with relative true so does
   * a path that is itself the root. When no locale is found for the code, the label is just "
   * (code)".
   */
  private String getDisplayLanguage (String path, Boolean relative)
  {
    String name = null;
    String displayText = "";
    String root = LanguageUtil.getLanguageRoot(path);
    if (root != null &&
        !(relative && root.equals(path))) {
      name = root.substring(root.lastIndexOf("/")+1);
    }
    if (name != null){
      Locale locale = LanguageUtil.getLocale(name);
      if (locale != null ) {
        displayText = locale.getDisplayLanguage();
      }
      displayText += " (" + name + ")";
    }
    return displayText;
  }

  // Check whether Asset is Template of type Merged Print
  private  boolean isMergedPrintTemplate(Node currentNode){
    // True only when jcr:content/metadata/dam:merged-type equals "template". A missing property
    // gives false, and so does any exception after it is logged through the servlet log.
    try{
      if (currentNode.hasProperty("jcr:content/metadata/dam:merged-type")) {
        String mergedType = currentNode.getProperty("jcr:content/metadata/dam:merged-type").getString();
        if (mergedType.equals("template")) {
          return true;
        }
      }
      return false;
    }catch(Exception e){
      log("Exception occurred while checking whether the asset is Merged print Template "+e.getMessage());
      return false;
    }

  }

  // Check whether Asset is Merged Print Asset
  private  boolean isMergedPrintAsset(Node currentNode){
    // A node counts as a merged print asset when it has a jcr:content/related/catalog-pages child
    // node. Errors are logged and give false.
    try{
      if (currentNode.hasNode("jcr:content/related/catalog-pages")) {
        return true;
      }
      return false;
    }catch(Exception e){
      log("Exception occurred while checking whether the asset is Merged print asset "+e.getMessage());
      return false;
    }
  }

  // Checks whether the exported InDesign tags XML rendition exists for the asset
  private boolean hasIndesignTags(Node currentNode){
    // Looks for an XML rendition named after the asset without its extension: asset layout.indd
    // needs jcr:content/renditions/layout.xml. Errors give false.
    try{
      String resourceName=getResourceName(currentNode);

      return currentNode.hasNode("jcr:content/renditions/"+resourceName+".xml");
    }catch(Exception e){
      log("Exception occurred while checking whether the asset has indesign tag's xml exported "+e.getMessage());
      return false;
    }
  }

  /**
   * Strips the last extension from the node name: "a.b.c" gives "a.b". ".hidden" stays whole
   * because a dot at index 0 is not treated as a separator, and a name without a dot is returned
   * unchanged.
   */
  private static String getResourceName(Node currentNode) throws RepositoryException  {
    final String asset_name = currentNode.getName();

    String asset_name_without_ext = asset_name;
    int index = asset_name_without_ext.lastIndexOf('.');
    if (index > 0)
      asset_name_without_ext = asset_name_without_ext.substring(0, index);

    return asset_name_without_ext;
  }
  /**
   * Returns the property as a string, or "" when the key is absent. It returns null only when the
   * rendition has no property map.
   */
  private String getProxyRenditionProperty (Rendition rendition, String key)
  {
    String value = null;
    ValueMap properties = rendition.getProperties();

    if (properties != null) {
      value = properties.get(key, "");
    }

    return value;
  }

  /**
   * Collects playable video rendition paths keyed by the RENDITION_TYPE constants. When several
   * renditions share a type, the last one listed wins. The original is skipped only if the
   * allowOriginal request attribute is false; an absent attribute means allowed.
   */
  private Map<String, String> getVideoRenditions (Asset asset, SlingScriptHelper scriptHelper)
  {
    String ogg = null;
    String mp4 = null;
    String m4v = null;
    String proxyUrl;
    Map<String, String> renditions = new HashMap<String, String>();
    SlingHttpServletRequest request = scriptHelper.getRequest();
    boolean allowOriginal = request.getAttribute("allowOriginal") != null ? (Boolean)request.getAttribute("allowOriginal") : true;

    // dynamic media related
    boolean isDynamicMediaAsset = false;
    String dynamicMediaAssetId = null;
    String dynamicMediaAssetMimeType = null;
    String dynamicMediaAssetThumbnailUrl = null;
    // Proxy URLs are looked up only when the dynamic media feature flag both exists and is
    // enabled; otherwise proxyUrl stays null and every rendition is classified by MIME type.
    Features features = scriptHelper.getService(Features.class);

    if (features.getFeature("com.adobe.dam.asset.dynamicmedia.feature.flag") != null &&
        features.isEnabled("com.adobe.dam.asset.dynamicmedia.feature.flag")) {
      isDynamicMediaAsset = true;
    }

    Iterator<Rendition> iter = asset.listRenditions();
    while (iter.hasNext()) {
      Rendition rendition = iter.next();
      String mimeType = rendition.getMimeType();

      if (!allowOriginal && "original".equals(rendition.getName())) {
        continue;
      }

      proxyUrl = null;
      if (isDynamicMediaAsset) {
        proxyUrl = getProxyRenditionProperty(rendition, "dam:proxyUrl");
      }

      // A rendition with a proxy URL is not also classified by MIME type. Its id is the service
      // URL S, then "private/", then the registration id R, then the proxy URL P, concatenated as
      // S + "private/" + R + P.
      if (StringUtils.isNotEmpty(proxyUrl)) {
        String serviceUrl = DynamicMediaServicesConfigUtil.getServiceUrl(request.getResourceResolver());
        dynamicMediaAssetId = serviceUrl + "private/" + DynamicMediaServicesConfigUtil.getRegistrationId(request.getResourceResolver())+ proxyUrl;
        dynamicMediaAssetMimeType = rendition.getMimeType();
        dynamicMediaAssetThumbnailUrl = "/is/image" + asset.getPath();
      }
      else if (mimeType != null) {
        if (mimeType.equals("video/ogg")) {
          ogg = rendition.getPath();
        }
        if (mimeType.equals("video/mp4")) {
          mp4 = rendition.getPath();
        }
        // Matches by suffix, so any MIME type ending in m4v counts, not only one exact value.
        if (rendition.getMimeType().endsWith("m4v")) {
          m4v = rendition.getPath();
        }
      }
    }

    // Only types actually found get a key, so an empty map means no playable rendition;
    // isSupportedVideo relies on that.
    if (ogg != null) {
      renditions.put(RENDITION_TYPE_OGG, ogg);
    }
    if (mp4 != null) {
      renditions.put(RENDITION_TYPE_MP4, mp4);
    }
    if (m4v != null) {
      renditions.put(RENDITION_TYPE_M4V, m4v);
    }
    // The three proxy keys come from the last rendition that had a proxy URL and are written
    // together.
    if (dynamicMediaAssetId != null) {
      renditions.put(RENDITION_TYPE_PROXY, dynamicMediaAssetId);
      renditions.put(RENDITION_TYPE_PROXY_THUMB, dynamicMediaAssetThumbnailUrl);
      renditions.put(RENDITION_TYPE_PROXY_MIMETYPE, dynamicMediaAssetMimeType);
    }

    return renditions;
  }

  /**
   * Decides whether the asset can be played as video. The MIME type must contain "video" or be the
   * flash type, and there must be either a playable rendition or, with originals allowed, an
   * original of one of the directly playable types listed. A null asset or MIME type gives false.
   * Example: video/quicktime with no mp4, ogg or m4v rendition is supported only while
   * allowOriginal is not false.
   */
  private boolean isSupportedVideo (Asset asset, SlingScriptHelper scriptHelper)
  {
    if (asset != null) {
      SlingHttpServletRequest request = scriptHelper.getRequest();
      boolean allowOriginal = request.getAttribute("allowOriginal") != null ? (Boolean)request.getAttribute("allowOriginal") : true;
      String type = asset.getMimeType();

      if (type == null) {
        return false;
      }
      if ((type.contains("video") || type.equals("application/x-shockwave-flash")) &&
          (!getVideoRenditions(asset, scriptHelper).isEmpty() ||
           ((allowOriginal && (type.equals("video/mp4") || type.equals("video/ogg") ||
                               type.equals("video/quicktime") || type.equals("video/webm")||
                               type.equals("video/x-ms-wmv") || type.equals("application/x-shockwave-flash")))))) {
        return true;
      }
    }


    return false;
  }
  /**
   * Audio counterpart of getVideoRenditions for ogg, mpeg and both wav spellings, with the same
   * last-wins and allowOriginal rules and no proxy handling.
   */
  private Map<String, String> getAudioRenditions (Asset asset, SlingScriptHelper scriptHelper)
  {
    String ogg = null;
    String mpeg = null;
    String wav = null;
    Map<String, String> renditions = new HashMap<String, String>();
    SlingHttpServletRequest request = scriptHelper.getRequest();
    boolean allowOriginal = request.getAttribute("allowOriginal") != null ? (Boolean)request.getAttribute("allowOriginal") : true;

    Iterator<Rendition> iter = asset.listRenditions();
    while (iter.hasNext()) {
      Rendition rendition = iter.next();

      if (!allowOriginal && "original".equals(rendition.getName())) {
        continue;
      }
      if (rendition.getMimeType().equals("audio/ogg")) {
        ogg = rendition.getPath();
      }
      if (rendition.getMimeType().equals("audio/mpeg")) {
        mpeg = rendition.getPath();
      }
      if (rendition.getMimeType().equals("audio/x-wav") ||
          rendition.getMimeType().equals("audio/wav")) {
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
   * True for MIME types containing "audio" that either have a rendition from getAudioRenditions
   * or, with originals allowed, are themselves audio/mpeg, audio/ogg or audio/x-wav. A null asset
   * or MIME type gives false.
   */
  private boolean isSupportedAudio (Asset asset, SlingScriptHelper scriptHelper)
  {
    if (asset != null) {
      SlingHttpServletRequest request = scriptHelper.getRequest();
      boolean allowOriginal = request.getAttribute("allowOriginal") != null ? (Boolean)request.getAttribute("allowOriginal") : true;
      String type = asset.getMimeType();
      if (type == null) {
        return false;
      }
      if (type.contains("audio") &&
          (!getAudioRenditions(asset, scriptHelper).isEmpty() ||
           (allowOriginal && (type.equals("audio/mpeg") || type.equals("audio/ogg") || type.equals("audio/x-wav"))))) {
        return true;
      }
    }

    return false;
  }

  /**
   * An absent allowOriginal attribute means true. Any value present has to be a Boolean for the
   * cast to succeed.
   */
  private boolean isOriginalAllowed(HttpServletRequest request) {
    return request.getAttribute("allowOriginal") != null ? (Boolean)request.getAttribute("allowOriginal") : true;
  }

  private String getResourceTitle(Resource resource, String defaultTitle) {
    return DamUtil.getTitle(resource);
  }

  /**
   * Builds the localized pending message from a one-based queue position. Position 0 or below
   * gives "". The action "Activate" selects the publication text and any other action the
   * un-publication text. Example: position 3 with "Activate" gives "Publication Pending. #3 in the
   * queue."
   */
  private String getStatus (int position, String action, I18n i18n)
  {
    String status = "";
    if (position > 0) {
      if ("Activate".equals(action)) {
        status = i18n.get("Publication Pending. #{0} in the queue.", "0 is the position in the queue", position);
      }
      else {
        status = i18n.get("Un-publication Pending. #{0} in the queue.", "0 is the position in the queue", position);
      }
    }

    return status;
  }

  /**
   * Takes the pending entry with the highest zero-based queue position and reports its action.
   * Entries at positions 0 and 4 give 5 after the increment. With no entries the position stays
   * -1, becomes 0, and getStatus returns "".
   */
  private String getPublicationPendingStatus (ReplicationStatus replicationStatus, I18n i18n)
  {
    if (replicationStatus == null) {
      return "";
    }

    String action = "";
    int position = -1;

    for (ReplicationQueue.Entry entry : replicationStatus.getPending()) {
      if (entry.getQueuePosition() > position) {
        position = entry.getQueuePosition();
        action = entry.getAction().getType().getName();
      }
    }

    // queue positions are zero-based
    position += 1;

    return getStatus(position, action, i18n);
  }

  /**
   * Same result as the overload above, but read from the buildEntryMap request attribute, which
   * maps a resource path to an (action, zero-based position) pair. A missing map or path leaves
   * position -1, so the result is "".
   */
  private String getPublicationPendingStatus (HttpServletRequest request, Resource resource, I18n i18n){
    String action = "";
    int position = -1;
    String path = resource.getPath();

    Map<String, Pair<String, Integer>> entryMap = (Map<String, Pair<String, Integer>>)request.getAttribute("buildEntryMap");

    if (entryMap != null && entryMap.containsKey(path)) {
      Pair<String, Integer> entryData = entryMap.get(path);
      action = entryData.getKey();
      position = entryData.getValue();
    }

    // queue positions are zero-based
    position += 1;

    return getStatus(position, action, i18n);
  }

  /**
   * Lists the onTime and offTime values as localized "label: date" lines joined by a newline.
   * Either may be absent; a null map or neither property gives "".
   */
  private String getOnOffTimeStatus (ValueMap properties, I18n i18n, Locale locale)
  {
    if (properties == null) {
      return "";
    }

    Calendar onTime = properties.get("onTime", Calendar.class);
    Calendar offTime = properties.get("offTime", Calendar.class);

    String onOffStatus = "";
    if (onTime != null) {
      onOffStatus += i18n.get("On Time") + ": ";
      onOffStatus += formatTime(locale, onTime.getTimeInMillis());
    }

    if (offTime != null) {
      onOffStatus += (onOffStatus.length() > 0 ? "\n" : "");
      onOffStatus += i18n.get("Off Time") + ": ";
      onOffStatus += formatTime(locale, offTime.getTimeInMillis());
    }

    return onOffStatus;
  }

  /**
   * The Long parameter is unboxed when the Date is built, so a null time cannot be passed;
   * getScheduledStatus checks for null before calling.
   */
  private String formatTime (Locale locale, Long time)
  {
    // FormatStyle.MEDIUM formats with the given locale and the system default time zone.
    DateTimeFormatter formatter = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM).withLocale(locale);
    return ZonedDateTime.ofInstant(new Date(time).toInstant(), ZoneId.systemDefault()).format(formatter);
  }

  /**
   * Holds one item's publication state as built by getPublicationStatus and
   * getOtherPublicationStatus. action is "PUBLISH", "UNPUBLISH" or unset; pending and later mark
   * the two queued states, whose texts are kept in pendingStatus and laterStatus.
   */
  private static class PublicationStatus {
    private String action;

    private boolean pending;

    private boolean later;

    private Date lastReplicationDate;

    private String pendingStatus;

    private String laterStatus;

    String getAction ()
    {
      return action;
    }

    void setAction (String action)
    {
      this.action = action;
    }

    boolean isPending ()
    {
      return pending;
    }

    void setPending (boolean pending)
    {
      this.pending = pending;
    }

    boolean isLater ()
    {
      return later;
    }

    void setLater (boolean later)
    {
      this.later = later;
    }

    public Date getLastReplicationDate ()
    {
      return lastReplicationDate;
    }

    public void setLastReplicationDate (Date lastReplicationDate)
    {
      this.lastReplicationDate = lastReplicationDate;
    }

    String getPendingStatus ()
    {
      return pendingStatus;
    }

    void setPendingStatus (String pendingStatus)
    {
      this.pendingStatus = pendingStatus;
    }

    String getLaterStatus ()
    {
      return laterStatus;
    }

    void setLaterStatus (String laterStatus)
    {
      this.laterStatus = laterStatus;
    }

    /**
     * Maps the action to an icon name, case-insensitively: globe for PUBLISH, globeStrike for
     * UNPUBLISH, null for anything else. It dereferences action, so an action must have been set
     * before calling.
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
     * Pending is checked after later, so when both flags are true the result is "Pending". Neither
     * flag gives "".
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
     * Same precedence as getBriefStatus, but it returns the stored detail text instead of a fixed
     * word.
     */
    public String getDetailedStatus() {
      String status = "";
      if (isLater()) {
        status = getLaterStatus();
      }
      if (isPending()) {
        status = getPendingStatus();
      }
      return status;
    }
  }

  /**
   * Finds the action of the pending replication for the resource. When buildEntryMap exists, it is
   * the only source, and a path missing from the map gives "". Otherwise the action comes from the
   * highest-positioned pending entry of the resource's ReplicationStatus, as in
   * getPublicationPendingStatus.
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
   * Resolves the status from the standard sources in priority order: a pending replication queue
   * entry, then scheduled publish or unpublish workflows, then the last replication date and
   * action on jcr:content. The first source that applies returns immediately.
   */
  private PublicationStatus getOtherPublicationStatus (HttpServletRequest request, Resource resource, I18n i18n)
  {//checks if an asset is in publication pending state
    PublicationStatus status = new PublicationStatus();


    String pendingStatus = null;
    if(request.getAttribute("buildEntryMap") != null){// use the prebuilt queue entry map when available
      pendingStatus = getPublicationPendingStatus(request, resource,i18n);
    }else{
      // adaptTo may yield null here, which the overload turns into "", so a resource without
      // replication status is not pending.
      pendingStatus = getPublicationPendingStatus(resource.adaptTo(ReplicationStatus.class), i18n);
    }
    // A non-empty text means a queue position of at least 1 was found. The action then comes from
    // the same pending entry via getPendingAction.
    if (pendingStatus.length() > 0) {
      status.setPending(true);
      status.setPendingStatus(pendingStatus);
      // The action comes from the pending queue entry: Activate means PUBLISH, any other UNPUBLISH.
      if ("Activate".equals(getPendingAction(request, resource))) {
        status.setAction("PUBLISH");
      } else {
        status.setAction("UNPUBLISH");
      }

      return status;
    }


    // Scheduled workflows come back sorted by start time, oldest first, so the last element is the
    // most recently started one and decides the action.
    List<Workflow> workflows = getScheduledWorkflows(resource.adaptTo(WorkflowStatus.class));
    if (!workflows.isEmpty()) {
      status.setLater(true);
      status.setLaterStatus(getScheduledStatus(workflows, i18n, resource, request));

      if (isScheduledActivationWorkflow(workflows.get(workflows.size() - 1))) {
        status.setAction("PUBLISH");
      }
      else {
        status.setAction("UNPUBLISH");
      }

      return status;
    }

    // if it is not pending nor later then get the last replication info
    if (!status.isPending() && !status.isLater()) {
      // Dates are copied when present. Actions other than Activate and Deactivate leave the action
      // unset, so getIcon must not be called on such a status.
      Resource content = resource.getChild(JcrConstants.JCR_CONTENT);

      if (content != null) {
        ValueMap contentProperties = content.getValueMap();

        // get the date
        Calendar date = contentProperties.get(ReplicationStatus.NODE_PROPERTY_LAST_REPLICATED, Calendar.class);
        if (date != null) {
          status.setLastReplicationDate(date.getTime());
        }

        // get the action
        String action = contentProperties.get(ReplicationStatus.NODE_PROPERTY_LAST_REPLICATION_ACTION, String.class);
        if ("Deactivate".equals(action)) {
          status.setAction("UNPUBLISH");
        }
        else if ("Activate".equals(action)) {
          status.setAction("PUBLISH");
        }
      }
    }
    return status;
  }

  /**
   * Prefers the portal replication properties on jcr:content. It falls back to
   * getOtherPublicationStatus when the content node or portal action is missing, when the portal
   * date exists but the standard last-replicated date is absent or newer, or when the action ends
   * in Errored.
   */
  private PublicationStatus getPublicationStatus (HttpServletRequest request, Resource resource, I18n i18n)
  {
    PublicationStatus status = new PublicationStatus();
    Resource jcrContent = resource.getChild(JcrConstants.JCR_CONTENT);

    if(jcrContent != null){
      ValueMap properties = jcrContent.adaptTo(ValueMap.class);

      //if the portal replication information is missing it needs to be fetched
      if(!properties.containsKey(REPLICATION_ACTION_STATUS_PROP)){
        return getOtherPublicationStatus(request, resource,i18n);
      }
      else if (properties.containsKey(REPLICATION_LAST_PUBLISHED)){
        if(properties.get(ReplicationStatus.NODE_PROPERTY_LAST_REPLICATED, Calendar.class)== null ){
          return getOtherPublicationStatus(request, resource,i18n);
        }
        Calendar damPublishedTime = properties.get(REPLICATION_LAST_PUBLISHED, Calendar.class);
        Calendar sdkPublishedTime = properties.get(ReplicationStatus.NODE_PROPERTY_LAST_REPLICATED, Calendar.class);
        // compareTo below zero means the portal date is strictly earlier. Equal dates keep the
        // portal data.
        if(damPublishedTime.compareTo(sdkPublishedTime) < 0){
          //the last replication is more recent than the portal replication, so it is shown instead
          return getOtherPublicationStatus(request, resource,i18n);
        }
      }

      // When the portal date is absent, the action is still used but no last replication date is
      // set.
      String action = properties.get(REPLICATION_ACTION_STATUS_PROP, String.class);
      Calendar lastReplicatedTime = properties.get(REPLICATION_LAST_PUBLISHED, Calendar.class);
      // Queued actions mark the status pending with a fixed text and no queue position.
      // Unrecognized actions other than the two Errored values fall through and return an empty
      // status.
      if ("ActivateQueued".equals(action)) {
        status.setPending(true);
        status.setPendingStatus(i18n.get("Publication Pending."));
        status.setAction("PUBLISH");
      }
      if("DeactivateQueued".equals(action)) {
        status.setPending(true);
        status.setPendingStatus(i18n.get("Un-publication Pending."));
        status.setAction("UNPUBLISH");
      }

      if ("Activate".equals(action)) {
        status.setAction("PUBLISH");
        if (lastReplicatedTime != null){
          status.setLastReplicationDate(lastReplicatedTime.getTime());
        }
      }
      if ("Deactivate".equals(action)) {
        status.setAction("UNPUBLISH");
        if (lastReplicatedTime != null){
          status.setLastReplicationDate(lastReplicatedTime.getTime());
        }
      }

      // in case the status is ActivateErrored or DeactivateErrored fetch the status from earlier logic
      if ("ActivateErrored".equals(action) || "DeactivateErrored".equals(action)) {
        return getOtherPublicationStatus(request, resource,i18n);
      }

    }else{//without a content node the status is fetched from earlier logic
      return getOtherPublicationStatus(request, resource,i18n);
    }
    return status;
  }

  /**
   * Uses the request's own resource, so the request must be a SlingHttpServletRequest for the
   * cast.
   */
  private PublicationStatus getPublicationStatus (HttpServletRequest request, I18n i18n)
  {
    SlingHttpServletRequest slingHttpServletRequest = (SlingHttpServletRequest) request;
    Resource resource = slingHttpServletRequest.getResource();

    return getPublicationStatus(request, resource, i18n);
  }

  /**
   * Builds one text block per scheduled workflow, with a blank line between blocks. Each block has
   * a pending heading; for activations, the version chosen for this path from the workflow's
   * "versions" JSON; then "Scheduled: time (initiator name)". The time is left out when
   * absoluteTime is missing, but the initiator part is always appended.
   */
  private String getScheduledStatus (List<Workflow> workflows, I18n i18n, Resource resource, HttpServletRequest request)
  {
    SlingHttpServletRequest slingRequest = (SlingHttpServletRequest) request;
    String path = resource.getPath();

    StringBuilder status = new StringBuilder();
    int messageNumber = 0;
    for (Workflow workflow : workflows) {
      if (messageNumber > 0) {
        status.append("\n\n");
      }
      if (isScheduledActivationWorkflow(workflow)) {
        status.append(i18n.get("Publication Pending")).append("\n");
        // A malformed versions value, or one without an entry for this path, throws JSONException.
        // It is swallowed, so only the version line is lost.
        try {
          String versions = workflow.getWorkflowData().getMetaDataMap().get("versions", String.class);
          if (versions != null) {
            JSONObject selected = new JSONObject(versions);
            String versionName = selected.get(path).toString();
            if (StringUtils.isNotEmpty(versionName)) {
              status.append(i18n.get("Version")).append(": ").append(versionName).append("\n");
            }
          }
        }
        catch (JSONException e) {
        }
      }
      else {
        status.append(i18n.get("Un-publication Pending")).append("\n");
      }

      status.append(i18n.get("Scheduled")).append(": ");
      Long time = workflow.getWorkflowData().getMetaDataMap().get("absoluteTime", Long.class);
      if (time != null) {
        status.append(formatTime(slingRequest.getLocale(), time));
      }
      status.append(" (").append(AuthorizableUtil.getFormattedName(slingRequest.getResourceResolver(), workflow.getInitiator())).append(")");
      messageNumber++;
    }
    return status.toString();
  }

  /**
   * Keeps only workflows whose model marks them as scheduled activation or deactivation, sorted by
   * start time with the oldest first. A null status gives an empty list.
   */
  private List<Workflow> getScheduledWorkflows (WorkflowStatus workflowStatus)
  {
    List<Workflow> workflows = new LinkedList<Workflow>();
    if (workflowStatus != null) {
      for (Workflow workflow : workflowStatus.getWorkflows(false)) {
        if (isScheduledActivationWorkflow(workflow) ||
            isScheduledDeactivationWorkflow(workflow)) {
          workflows.add(workflow);
        }
      }
    }

    // sort the list by the date in which the workflows have been added
    Collections.sort(workflows, new Comparator<Workflow>() {
      @Override
      public int compare (Workflow o1, Workflow o2)
      {
        return o1.getTimeStarted().compareTo(o2.getTimeStarted());
      }
    });

    return workflows;
  }

  /**
   * Matches the model id against three known scheduled activation model paths, one under /etc and
   * two under /var, including tree activation.
   */
  private boolean isScheduledActivationWorkflow (Workflow workflow)
  {
    if (workflow == null) return false;

    if (workflow.getWorkflowModel().getId().equals("/etc/workflow/models/scheduled_activation/jcr:content/model") ||
      workflow.getWorkflowModel().getId().equals("/var/workflow/models/scheduled_activation") ||
      workflow.getWorkflowModel().getId().equals("/var/workflow/models/scheduled_tree_activation")) {
      return true;
    }
    return false;
  }

  /**
   * Deactivation counterpart with two known model paths. A null workflow gives false in both
   * checks.
   */
  private boolean isScheduledDeactivationWorkflow (Workflow workflow)
  {
    if (workflow == null) return false;

    if (workflow.getWorkflowModel().getId().equals("/etc/workflow/models/scheduled_deactivation/jcr:content/model") ||
      workflow.getWorkflowModel().getId().equals("/var/workflow/models/scheduled_deactivation")) {
      return true;
    }
    return false;
  }

  /**
   * Builds the JSON view settings for the current user. The view name comes from user preferences;
   * the default name is forced when showInsight is set or no preference exists. cardWidth,
   * insight, dateFormat and properties are then copied from the matching configuration resource.
   * Without such a resource, fixed defaults are returned under the default name with all ten asset
   * properties.
   */
  private JSONObject getViewSettings (SlingScriptHelper scriptHelper)
  {
    Resource preferences = null;
    Authorizable authorizable = scriptHelper.getRequest().getResourceResolver().adaptTo(Authorizable.class);
    UserPropertiesManager userPropertiesManager = scriptHelper.getRequest().getResourceResolver().adaptTo(UserPropertiesManager.class);
    String viewSettingName = null;
    JSONObject viewSettings = null;

    // A RepositoryException leaves preferences null, which leads to the default view name below.
    try {
      UserProperties userProperties = userPropertiesManager.getUserProperties(authorizable.getID(), "");
      if (userProperties != null) {
        preferences = userProperties.getResource("preferences");
      }
    }
    catch (RepositoryException re) {
      // unable to get the preferences, do not set the view type
    }
    if (preferences != null) {
      ValueMap values = preferences.getValueMap();
      viewSettingName = (String) values.get(VIEW_SETTINGS_PREFERENCE_NAME);
    }

    if ((scriptHelper.getRequest().getAttribute("showInsight") != null) || (viewSettingName == null)) {
      viewSettingName = DEFAULT_VIEW_SETTING_NAME;
    }

    try {
      ValueMap viewSettingsValueMap = getViewConfigValueMap(viewSettingName, scriptHelper);
      // A missing configuration resource selects the built-in defaults. This also happens when the
      // configuration resolver service is unavailable.
      if (viewSettingsValueMap == null) {
        viewSettings = new JSONObject();
        viewSettings.put(VIEW_SETTINGS_PN_NAME, DEFAULT_VIEW_SETTING_NAME);
        viewSettings.put(VIEW_SETTINGS_PN_CARD_WIDTH, 242L);
        viewSettings.put(VIEW_SETTINGS_PN_INSIGHT, false);
        viewSettings.put(VIEW_SETTINGS_PN_DATE_FORMAT, "");

        // set default properties
        String[] properties = {VIEW_PN_LAST_MODIFICATION, VIEW_PN_IS_MERGED_PRINT_TEMPLATE, VIEW_PN_CHECKED_OUT_BY,
            VIEW_PN_PUBLISHED_DATE, VIEW_PN_STATUS, VIEW_PN_IS_ASSETEXPIRED, VIEW_PN_SIZE,
            VIEW_PN_COMMENTS_COUNT, VIEW_PN_RESOLUTION, VIEW_PN_AVERAGE_RATING };
        JSONArray valueArray = new JSONArray(properties);
        viewSettings.put(VIEW_SETTINGS_PN_PROPS, valueArray);

      } else {
        // Values are copied as stored. A missing cardWidth or insight makes put receive null,
        // which org.json treats as removing the key; dateFormat defaults to "".
        viewSettings = new JSONObject();
        viewSettings.put(VIEW_SETTINGS_PN_NAME, viewSettingName);
        viewSettings.put(VIEW_SETTINGS_PN_CARD_WIDTH, viewSettingsValueMap.get(VIEW_SETTINGS_PN_CARD_WIDTH));
        viewSettings.put(VIEW_SETTINGS_PN_INSIGHT, viewSettingsValueMap.get(VIEW_SETTINGS_PN_INSIGHT));
        viewSettings.put(VIEW_SETTINGS_PN_DATE_FORMAT, viewSettingsValueMap.get(VIEW_SETTINGS_PN_DATE_FORMAT, ""));

        String[] properties = viewSettingsValueMap.get(VIEW_SETTINGS_PN_PROPS, String[].class);
        viewSettings.put(VIEW_SETTINGS_PN_PROPS, new JSONArray(properties));
      }
    }
    catch (JSONException jsone) {
    }

    return viewSettings;
  }

  /**
   * Resolves the named view through context-aware configuration, starting from the tenant's assets
   * root resource. It returns null when the resolver service is unavailable.
   */
  private Resource getViewConfigResource (String viewSettingName, SlingScriptHelper scriptHelper) {
    ConfigurationResourceResolver configurationResourceResolver = scriptHelper.getService(ConfigurationResourceResolver.class);

    if (configurationResourceResolver != null) {
      return configurationResourceResolver.getResource(scriptHelper.getRequest().getResourceResolver().getResource(DamUtil.getTenantAssetsRoot(scriptHelper.getRequest().getResourceResolver())),
              VIEW_SETTINGS_CONFIG_BUCKET,
              VIEW_SETTINGS_CONFIG_PATH + "/" + viewSettingName);
    }

    return null;
  }

  private ValueMap getViewConfigValueMap (String viewSettingName, SlingScriptHelper scriptHelper) {
    Resource viewConfigResource = getViewConfigResource(viewSettingName, scriptHelper);

    if (viewConfigResource != null) {
      return viewConfigResource.getValueMap();
    }

    return null;
  }

  /**
   * Copies the JSON array into a list of strings. A null array gives an empty list, and a
   * JSONException stops the copy and returns the elements read so far.
   */
  private List<String> getViewSettingProperties (JSONArray properties) {
    List<String> viewSettingProperties = new ArrayList<String>();

    if (properties != null) {
      try {
        for (int i = 0; i < properties.length(); ++i) {
          viewSettingProperties.add(properties.getString(i));
        }

        return viewSettingProperties;
      } catch (JSONException jsone) {
        // just return empty list
      }
    }

    return viewSettingProperties;
  }

  /**
   * Checks if the given resource is a Content Fragment asset.
   *
   * @param resource the resource
   *
   * @return {@code true} if it is an Content Fragment, {@code false} otherwise
   */
  private boolean isContentFragment(Resource resource) {
    // Two conditions must both hold: the contentFragment flag on jcr:content, and the fragment
    // editor resource existing under /libs. Either one missing gives false.
    final Resource content = resource.getChild(JcrConstants.JCR_CONTENT);
    boolean isCf = false;

    if (content != null) {
      final ValueMap content_props = content.adaptTo(ValueMap.class);
      isCf = content_props.get("contentFragment", false);
    }

    if (!isCf) {
      return false;
    }

    final ResourceResolver resourceResolver = resource.getResourceResolver();

    if (resourceResolver.getResource("/libs/dam/cfm/admin/content/fragment-editor") != null) {
      return true;
    }

    return false;
  }

  /**
   * Checks if the given resource is a LiveCopy asset.
   *
   * @param resource the resource
   *
   * @return {@code true} if this is a LiveCopy, {@code false} otherwise
   */
  private boolean isLiveCopy(Resource resource) {
    // A resource counts as a live copy whenever the manager reports any live relationship for it.
    ResourceResolver resourceResolver = resource.getResourceResolver();
    LiveRelationshipManager liveRelationshipManager = resourceResolver.adaptTo(LiveRelationshipManager.class);
    return liveRelationshipManager.hasLiveRelationship(resource);
  }

  /**
   * Shortest overload: not a fragment, no extract or snippet right, download allowed, not an
   * editable fragment. Each longer overload below adds parameters and supplies the rest, and all
   * end in the full version.
   */
  private List<String> getAssetActionRels (boolean isEditable, boolean isOpenable,
                                           boolean hasReadRight, boolean isExtendable, boolean canAnnotate,
                                           boolean isEditAllowed, boolean isExpired, boolean isSubAssetExpired)
  {
    return getAssetActionRels(isEditable, isOpenable, hasReadRight, isExtendable,
        canAnnotate, isEditAllowed, isExpired, isSubAssetExpired, false, false, false, true, false);
  }

  private List<String> getAssetActionRels (boolean isEditable, boolean isOpenable,
                                           boolean hasReadRight, boolean isExtendable, boolean canAnnotate,
                                           boolean isEditAllowed, boolean isExpired, boolean isSubAssetExpired, boolean isCF)
  {
    return getAssetActionRels(isEditable, isOpenable, hasReadRight, isExtendable,
        canAnnotate, isEditAllowed, isExpired, isSubAssetExpired, isCF, false, false, true, false);
  }

  private List<String> getAssetActionRels (boolean isEditable, boolean isOpenable,
                                           boolean hasReadRight, boolean isExtendable, boolean canAnnotate,
                                           boolean isEditAllowed, boolean isExpired, boolean isSubAssetExpired, boolean isCF, boolean hasExtractRight)
  {
    return getAssetActionRels(isEditable, isOpenable, hasReadRight, isExtendable,
        canAnnotate, isEditAllowed, isExpired, isSubAssetExpired, isCF, hasExtractRight, false, true, false);
  }

  private List<String> getAssetActionRels (boolean isEditable, boolean isOpenable,
                                           boolean hasReadRight, boolean isExtendable, boolean canAnnotate,
                                           boolean isEditAllowed, boolean isExpired, boolean isSubAssetExpired, boolean isCF, boolean hasExtractRight,
                                           boolean hasCreateSnippetRight, boolean hasDownloadRight)
  {
    // The first overload in the chain to default isEditableCF to true; the shorter ones pass
    // false.
    return getAssetActionRels(isEditable, isOpenable, hasReadRight, isExtendable, canAnnotate,
        isEditAllowed, isExpired, isSubAssetExpired, isCF, hasExtractRight, hasCreateSnippetRight, hasDownloadRight, true);
  }

  private List<String> getAssetActionRels (boolean isEditable, boolean isOpenable,
                                           boolean hasReadRight, boolean isExtendable, boolean canAnnotate,
                                           boolean isEditAllowed, boolean isExpired, boolean isSubAssetExpired, boolean isCF, boolean hasExtractRight,
                                           boolean hasCreateSnippetRight, boolean hasDownloadRight, boolean isEditableCF)
  {
    // Stock flags default to false, so no stock rels are produced.
    return getAssetActionRels(isEditable, isOpenable, hasReadRight, isExtendable, canAnnotate,
        isEditAllowed, isExpired, isSubAssetExpired, isCF, hasExtractRight, hasCreateSnippetRight,
        hasDownloadRight, isEditableCF, false, false, false);
  }

  private List<String> getAssetActionRels (boolean isEditable, boolean isOpenable,
                                           boolean hasReadRight, boolean isExtendable, boolean canAnnotate,
                                           boolean isEditAllowed, boolean isExpired, boolean isSubAssetExpired, boolean isCF, boolean hasExtractRight,
                                           boolean hasCreateSnippetRight, boolean hasDownloadRight, boolean isEditableCF, boolean isStock,
                                           boolean isStockLicensed, boolean isStockEnabled)
  {
    // hasLaunchRights defaults to false, so no launch rel is added.
    return getAssetActionRels(isEditable, isOpenable, hasReadRight, isExtendable, canAnnotate,
        isEditAllowed, isExpired, isSubAssetExpired, isCF, hasExtractRight, hasCreateSnippetRight,
        hasDownloadRight, isEditableCF, isStock, isStockLicensed, isStockEnabled, false);
  }

  private List<String> getAssetActionRels (boolean isEditable, boolean isOpenable,
                                           boolean hasReadRight, boolean isExtendable, boolean canAnnotate,
                                           boolean isEditAllowed, boolean isExpired, boolean isSubAssetExpired, boolean isCF, boolean hasExtractRight,
                                           boolean hasCreateSnippetRight, boolean hasDownloadRight, boolean isEditableCF, boolean isStock,
                                           boolean isStockLicensed, boolean isStockEnabled, boolean hasLaunchRights)
  {
    // hasCreateLiveCopyRight defaults to false, so fragments get no live copy rel through this
    // path.
    return getAssetActionRels(isEditable, isOpenable, hasReadRight, isExtendable, canAnnotate,
        isEditAllowed, isExpired, isSubAssetExpired, isCF, hasExtractRight, hasCreateSnippetRight,
        hasDownloadRight, isEditableCF, isStock, isStockLicensed, isStockEnabled, hasLaunchRights, false);
  }

  /**
   * Builds the asset action rels from capability flags. createworkflow is always added. Editable
   * items get the properties, collection, desktop and tag rels; openable items get the open,
   * version, reprocess and live copy or relate rels. Edit, annotate, download, extract, snippet
   * and stock rels each follow their own condition. The same rel can appear twice, for example the
   * open rel when both isOpenable and hasReadRight hold.
   */
  private List<String> getAssetActionRels (boolean isEditable, boolean isOpenable,
                                           boolean hasReadRight, boolean isExtendable, boolean canAnnotate,
                                           boolean isEditAllowed, boolean isExpired, boolean isSubAssetExpired, boolean isCF, boolean hasExtractRight,
                                           boolean hasCreateSnippetRight, boolean hasDownloadRight, boolean isEditableCF, boolean isStock,
                                           boolean isStockLicensed, boolean isStockEnabled, boolean hasLaunchRights, boolean hasCreateLiveCopyRight)
  {
    List<String> actionRels = new ArrayList<String>();

    actionRels.add("cq-damadmin-admin-actions-createworkflow");

    //cf has special handling not to be considered in default behavior like other asset features
    if(isCF && isEditableCF){
      // For editable fragments the fragment editor rel is added here, and the generic edit rel is
      // left out further down.
      actionRels.add("aem-assets-admin-actions-edit-fragment-activator");
      if( hasLaunchRights ) {
        // add launch rel for opening launch model
        actionRels.add("cq-damadmin-admin-actions-createlaunch");
      }
    }

    if (isEditable) {
      if(!isCF){
        actionRels.add("foundation-damadmin-properties-activator");
      }else{
        actionRels.add("foundation-damadmin-fragmentprops-activator");
      }
      actionRels.add("cq-damadmin-admin-actions-add-to-collection-activator");

      actionRels.add("cq-damadmin-admin-actions-desktop-activator");
      actionRels.add("cq-damadmin-admin-actions-opendesktop");
      actionRels.add("cq-damadmin-admin-actions-editdesktop");
      actionRels.add("cq-damadmin-admin-actions-revealdesktop");

      actionRels.add("aem-assets-admin-actions-moderatetags-activator");
    }
    if (isOpenable) {
      actionRels.add("cq-damadmin-admin-actions-open-activator");
      actionRels.add("aem-assets-admin-actions-shoppableedit-activator");
      actionRels.add("cq-damadmin-admin-actions-createversion");
      actionRels.add("dam-asset-reprocessassets-action-activator");

      // Fragments get a live copy rel only with the explicit right, and a launch rel only with
      // launch rights. Other openable assets always get live copy plus relate and unrelate.
      if(isCF){
        if(hasCreateLiveCopyRight)
          actionRels.add("cq-damadmin-admin-actions-createlivecopy");

         if( hasLaunchRights ) {
             // add launch rel for opening launch model
             actionRels.add("cq-damadmin-admin-actions-createlaunch");
         }
      }
      else{
        actionRels.add("cq-damadmin-admin-actions-createlivecopy");

        actionRels.add("cq-siteadmin-admin-actions-relate-activator");
        actionRels.add("cq-siteadmin-admin-actions-unrelate-activator");
      }
    }
    if (hasReadRight) {
      actionRels.add("cq-damadmin-admin-actions-open-activator");
      actionRels.add("icon-note");
    }
    // Edit needs an extendable asset or a fragment, and either edit allowed or the asset not
    // expired.
    if ((isExtendable || isCF) && (isEditAllowed || !isExpired)) {
      if(!isCF || !isEditableCF){
        actionRels.add("aem-assets-admin-actions-edit-activator");
      }
      actionRels.add("dam-assetedit-action-select");
    }
    if (canAnnotate) {
      actionRels.add("aem-assets-admin-actions-annotate-activator");
      actionRels.add("cq-project-admin-actions-annotate-activator");
    }
    // Without isEditAllowed, download is blocked when the asset or any sub asset has expired, and
    // it always needs the download right. Fragments use their own download rel.
    if ((isEditAllowed || !isExpired && !isSubAssetExpired) && hasDownloadRight) {
      if(!isCF){
        actionRels.add("cq-damadmin-admin-actions-download-activator");
      }else{
        actionRels.add("cq-damadmin-admin-actions-downloadcf-activator");
      }
    }
    if (hasExtractRight) {
      actionRels.add("cq-damadmin-admin-actions-extract-activator");
    }
    if (isOpenable && hasCreateSnippetRight) {
      actionRels.add("cq-damadmin-admin-actions-createsnippet-activator");
    }

    // Stock actions need the stock feature enabled and a stock asset. The license rel switches to
    // license-again once the asset is licensed.
    if (isStockEnabled && isStock) {
      actionRels.add("cq-damadmin-admin-actions-stock-viewsimilar-activator");
      actionRels.add("cq-damadmin-admin-actions-stock-viewexternal-activator");
      if (!isStockLicensed)
        actionRels.add("cq-damadmin-admin-actions-stock-license-activator");
      else
        actionRels.add("cq-damadmin-admin-actions-stock-licenseagain-activator");
    }

    return actionRels;
  }

  /**
   * Checks if the given resource is a archive asset.
   *
   * @param resource the resource
   *
   * @return {@code true} if this is an archive, {@code false} otherwise
   */
  private boolean isArchive(Resource resource) {
    // Reads dc:format from the given resource's own properties; the request flow passes the
    // metadata resource. Only exactly application/zip counts as an archive.
    ValueMap asset_meta = ResourceUtil.getValueMap(resource);
    final String ZIP_IDENTIFICATION = "application/zip";

    return (asset_meta.get("dc:format", "").equals(ZIP_IDENTIFICATION)) ? true : false;
  }

  // Check whether Asset is Template of type Editable Print
  private  boolean isEditablePrintAsset(Node currentNode){
    // Delegates to isIdsTemplateAsset. Any exception is logged and treated as false.
    try{
      return isIdsTemplateAsset(currentNode);
    }catch(Exception e){
      log("Exception occurred while checking whether the asset is editable print asset "+e.getMessage());
      return false;
    }

  }
  /**
   * True when jcr:content/metadata has dam:templateType with any value other than "catalog". A
   * missing metadata node or a null node throws into the catch and gives false.
   */
  private boolean isIdsTemplateAsset (Node currentNode)
  {
    try {
      Node content = currentNode.getNode(JcrConstants.JCR_CONTENT + "/metadata");
      if (content.hasProperty("dam:templateType")) {
        String Type=content
                .getProperty("dam:templateType").getString();
        return !"catalog".equals(Type);
      }
      return false;
    }catch (Exception e)
    {
      log("Exception occurred while getting indesign template asset type"
              + e.getMessage());
      return false;
    }
  }

  /**
   * True when the asset's resource path starts with the given prefix. The comparison is plain
   * text, so prefix /a also matches /ab.
   */
  private  boolean isRemoteAsset(Asset resource , String path)
  {
    if (resource.adaptTo(Resource.class).getPath().startsWith(path))
      return true;
    return false;
  }
  /**
   * Returns dam:templateType from the metadata node. Any failure, including a missing property, is
   * logged and yields the fixed fallback label.
   */
  private String  getTemplateType(Asset resource) {

    try {
       Node content = resource.adaptTo(Node.class);
      Node content_data = content.getNode(JcrConstants.JCR_CONTENT + "/metadata");
      String Type = content_data
              .getProperty("dam:templateType").getString();
      return Type;

    } catch (Exception e) {
      log("Exception occurred while checking whether the asset "
              + "indesign template asset "  + e.getMessage());
      return "INDESIGN";
    }
  }
  /**
   * True only when jcr:content has an idsprint-master property whose boolean value is true. No
   * content node, no property or a read error gives false.
   */
  boolean isCatalogPage(Resource resource){

    Resource contentResource = resource.getChild("jcr:content");
    if(contentResource != null ){
      Node currentNode = contentResource.adaptTo(Node.class);
      try {

        return (currentNode != null && currentNode.hasProperty("idsprint-master") && currentNode.getProperty("idsprint-master")
                .getBoolean());

      }catch (Exception e){
        return false;
      }
    }
    return false;
  }

  /**
   * Returns whether {@code strArray} contains {@code str}.
   *
   * @param strArray the array to check
   * @param str the string to check for
   *
   * @return {@code true} if {@code strArray} contains {@code str}, {@code false} otherwise
   */
  private boolean contains(String[] strArray, String str) {
    // Compares case-insensitively, so "IMAGE/JPEG" matches "image/jpeg". A null str never matches,
    // and an empty array gives false.
    for (String item: strArray) {
      if (item.equalsIgnoreCase(str)) {
        return true;
      }
    }

    return false;
  }

  // The method to check wether locking is enabled in the current config. If lock disbaled no need to check the node is locked
  private boolean isLockingEnabled(ResourceResolver resourceResolver){
    // Locking counts as enabled when the lock action resource exists in the overlay and is not
    // marked disabled. A missing resource means locking is off.
    boolean result=false;
    Resource lockToolBarResource = resourceResolver.getResource("/mnt/overlay/wcm/core/content/damadmin/actions/lock");
    if(lockToolBarResource!=null){
      ValueMap vm=lockToolBarResource.getValueMap();
      boolean disabled =vm.get("disabled",false);
      if(!disabled) result=true;
    }
    return  result;
  }

  // Checks whether the given node is locked
  private boolean isLocked(ResourceResolver resourceResolver,Node currentNode){
    // Reports whether someone other than the current user holds a lock on the node or, failing
    // that, on its jcr:content child. A null node or any error counts as locked, so edit features
    // are switched off when the state cannot be read.
    boolean result=false;
    try {
      String lockedBy="";
      Session session=resourceResolver.adaptTo(Session.class);
      LockManager lockManager=session.getWorkspace().getLockManager();
      if(currentNode==null) return  true;
      if(currentNode.isLocked()){
        result=true;
        lockedBy=lockManager.getLock(currentNode.getPath()).getLockOwner();
      }else{
        if(currentNode.hasNode("jcr:content")){
          Node contentNode=currentNode.getNode("jcr:content");
          if(contentNode.isLocked()){
            result=true;
            lockedBy=lockManager.getLock(contentNode.getPath()).getLockOwner();
          }
        }
      }
      // A lock held by the current user does not block editing. The lock owner is compared with
      // the user id exactly.
      if(result){
        // Check user and the locked by are the same. If it is same we can allow to edit
        User user=resourceResolver.adaptTo(User.class);
        if(user.getID().equals(lockedBy)) result=false;
      }
    }catch (Exception e){
      log("Exception occurred while checking whether the node is locked: "+e.getMessage());
      return true;
    }
    return  result;
  }

  /**
   * A sub asset is a resource whose parent is named "subassets". The request flow then takes the
   * grandparent as the parent asset.
   */
  private boolean isSubAsset(Resource currentResource){
    if(currentResource == null) return false;
    final String SUBASSET_FOLDER_NAME = "subassets";
    final Resource parentResource = ResourceUtil.getParent(currentResource);

    return (SUBASSET_FOLDER_NAME.equals(ResourceUtil.getName(parentResource)));
  }

  /**
   * Checks if an asset's resource is new. This is decided by whether the earlier date between asset's `jcr:created` and
   * `jcr:content/jcr:lastModified` is less than a day old.
   *
   * @param currentNode JCR node
   * @return true if the asset node is new, false otherwise
   */
  private boolean isNew(Node currentNode) {
    // constants
    final String JCR_CREATED_PROPERTY = "jcr:created";
    final String JCR_LASTMODIFIED_PROPERTY = JcrConstants.JCR_CONTENT + "/jcr:lastModified";

    // create a date variables to process date values
    Calendar jcrCreated = null;
    Calendar jcrLastModified = null;

    try {
      // get the date values
      jcrCreated = currentNode.getProperty(JCR_CREATED_PROPERTY).getDate();
      if (currentNode.hasProperty(JCR_LASTMODIFIED_PROPERTY)) {
        jcrLastModified = currentNode.getProperty(JCR_LASTMODIFIED_PROPERTY).getDate();
      }

      // get today's date - 1 day
      Calendar today = Calendar.getInstance();
      today.add(Calendar.DAY_OF_MONTH, -1);

      // get earlier date amongst jcrCreated and jcrLastModified
      Calendar latestDate = jcrCreated;
      // Example: created two days ago and modified now picks the creation date, which is older
      // than the cutoff, so the result is false. A missing jcr:created throws, is caught, and also
      // gives false.
      if (jcrCreated == null || (jcrLastModified != null && jcrLastModified.before(jcrCreated))) {
        latestDate = jcrLastModified;
      }

      // today must be before latestDate to return true (i.e. the date is more recent than a day)
      return (latestDate != null && today.before(latestDate));
    }
    catch (Exception e) {
      log("Exception occurred while checking whether the node is new " + e.getMessage());
      return false;
    }
  }

  // Same check as isNew, with a window of two minutes
  private boolean isRecent(Node currentNode) {
    // constants
    final String JCR_CREATED_PROPERTY = "jcr:created";
    final String JCR_LASTMODIFIED_PROPERTY = JcrConstants.JCR_CONTENT + "/jcr:lastModified";

    // create a date variables to process date values
    Calendar jcrCreated = null;
    Calendar jcrLastModified = null;

    try {
      // get the date values
      jcrCreated = currentNode.getProperty(JCR_CREATED_PROPERTY).getDate();
      if (currentNode.hasProperty(JCR_LASTMODIFIED_PROPERTY)) {
        jcrLastModified = currentNode.getProperty(JCR_LASTMODIFIED_PROPERTY).getDate();
      }

      // get the current time - 2 minutes
      Calendar today = Calendar.getInstance();
      // Example: with the cutoff at now minus two minutes, a node created and last modified one
      // minute ago is recent. One whose older date is three minutes back is not, even if modified
      // just now.
      today.add(Calendar.MINUTE, -2);

      // get earlier date amongst jcrCreated and jcrLastModified
      Calendar latestDate = jcrCreated;
      if (jcrCreated == null || (jcrLastModified != null && jcrLastModified.before(jcrCreated))) {
        latestDate = jcrLastModified;
      }

      // today must be before latestDate to return true (i.e. the date is more recent than two minutes)
      return (latestDate != null && today.before(latestDate));
    }
    catch (Exception e) {
      log("Exception occurred while checking whether the node is recent " + e.getMessage());
      return false;
    }
  }


  /**
   * Tells whether the item was created, copied or modified in the last ten seconds. A dam:copiedAt
   * later than jcr:created takes precedence, then a jcr:lastModified later than creation, then
   * creation itself; unlike isNew this picks the later date. Example: created an hour ago and
   * copied five seconds ago gives true.
   */
  private boolean isRecentCreated(Node currentNode) {
    // constants
    final String JCR_CREATED_PROPERTY = "jcr:created";
    final String JCR_LASTMODIFIED_PROPERTY = JcrConstants.JCR_CONTENT + "/jcr:lastModified";
    final String DAM_COPIED_AT = JcrConstants.JCR_CONTENT + "/dam:copiedAt";

    // create a date variables to process date values
    Calendar jcrCreated = null;
    Calendar jcrLastModified = null;
    Calendar damCopiedAt = null;

    try {
      // get the date values
      jcrCreated = currentNode.getProperty(JCR_CREATED_PROPERTY).getDate();
      if (currentNode.hasProperty(JCR_LASTMODIFIED_PROPERTY)) {
        jcrLastModified = currentNode.getProperty(JCR_LASTMODIFIED_PROPERTY).getDate();
      }
      if (currentNode.hasProperty(DAM_COPIED_AT)) {
        damCopiedAt = currentNode.getProperty(DAM_COPIED_AT).getDate();
      }
      // get the current time - 10 seconds
      Calendar today = Calendar.getInstance();
      today.add(Calendar.SECOND, -10);
      // the copy date wins when it is later than the creation date, otherwise the latest of creation and modification
      Calendar latestDate = jcrCreated;
      if (jcrCreated == null || (damCopiedAt != null && damCopiedAt.after(jcrCreated))) {
        latestDate = damCopiedAt;
      } else if (jcrLastModified != null && jcrLastModified.after(jcrCreated)) {
        latestDate = jcrLastModified;
      }

      // today must be before latestDate to return true (i.e. the date is more recent than ten seconds)
      return (latestDate != null && today.before(latestDate));
    }
    catch (Exception e) {
      log("Exception occurred while checking whether the node is recent " + e.getMessage());
      return false;
    }
  }

  /**
   * @param resource Resource
   * @return Return true if encoded else return false.
   */
  private boolean isEncoded(Resource resource){
    // True when the jcr:content dam:s7damType contains "video" in any case, such as Video or
    // VideoAVS. Non-assets give false. For assets it reads jcr:content without checking for it.
    Asset asset = resource.adaptTo(Asset.class);
    if(asset != null){
      ValueMap properties = resource.getChild("jcr:content").adaptTo(ValueMap.class);
      String val = properties.get("dam:s7damType", "");
      return  val.toLowerCase().contains("Video".toLowerCase()) ? true : false;
    }
    return  false;
  }

  /**
   * @param resource Resource
   * @return Return true if asset else return false.
   */
  private boolean isAsset(Resource resource){
    // Exact, case-sensitive match of dam:s7damType against "Asset". Non-assets give false.
    Asset asset = resource.adaptTo(Asset.class);
    if(asset != null){
      ValueMap properties = resource.getChild("jcr:content").adaptTo(ValueMap.class);
      return properties.get("dam:s7damType", "").equals("Asset");
    }
    return  false;
  }

  /**
   * Check for rendition presence on Asset
   * @param resource Resource
   * @return boolean
   */
  private boolean hasRendition(Resource resource){
    // True when any rendition other than original and cqdam.pyramid.tiff exists. Renditions with
    // null names are skipped, and non-assets give false.
    Asset asset = resource.adaptTo(Asset.class);
    if(asset != null){
      List<Rendition> renditions = asset.getRenditions();
      for(Rendition rendition : renditions){
        if(rendition != null){
          String rendtionName = rendition.getName();
          if(rendtionName != null && !rendtionName.equals("original") && !rendtionName.equals("cqdam.pyramid.tiff")){
            return  true;
          }
        }
      }
      return false;
    }
    return false;
  }

  // Checks whether the resource is flagged as a snippet template
  private boolean isSnippetTemplate(Resource resource){
    // Reads dam:isSnippetTemplate from jcr:content, defaulting to false when the flag or the
    // content resource is missing.
    boolean isSnippetTemplate= false;
    Resource jcrNode = resource.getChild("jcr:content");

    if(resource!=null && jcrNode!=null){
      ValueMap valueMap = ResourceUtil.getValueMap(jcrNode);
      isSnippetTemplate = valueMap.get("dam:isSnippetTemplate",false);
    }
    return isSnippetTemplate;
  }
  /**
   * Gets the long value of the specified property.
   *
   * @param assetPath Path of the asset node
   * @param metadataNode Mettadata node
   * @param propertyName Asset property
   * @param defaultVal Default value
   * @param logger Logger to log the progress.
   *
   * @return Resolved long vallue of the property.
   */
  private Long getLongProperty(String assetPath, Node metadataNode, String propertyName, Long defaultVal, Logger logger) {
    // Reads the property as text through DamUtil, using the default's string form, then parses it
    // as a long. Example: "1024" gives 1024, while "12px" logs a warning and returns defaultVal.
    // Any other error is logged as an error and also returns defaultVal.
    Long result = defaultVal;
    String resultStr = "";

    try {
      resultStr = DamUtil.getValue(metadataNode, propertyName, "" + defaultVal);
      result = Long.valueOf(resultStr);
    } catch (NumberFormatException nfe) {
      logger.warn("Invalid value [{}] specified for a metadata property [{}] of asset [{}]: {}",
                  new Object[] { resultStr, propertyName, assetPath, nfe.getMessage() });
    } catch (Exception e) {
      logger.error("Error while reading metadata property [{}] of asset [{}]", new Object[] { propertyName, assetPath, e });
    }

    return result;
  }

    /**
     * Shared factory that hands out a page context for each request and supplies the expression
     * factory used in _jspInit.
     */
    private static final JspFactory _jspxFactory =
          JspFactory.getDefaultFactory();

  private static java.util.List _jspx_dependants;

  static {
    // Paths of the page sources this page includes, returned through getDependants so the
    // container can track changes to them.
    _jspx_dependants = new java.util.ArrayList(5);
    _jspx_dependants.add("/libs/dam/gui/coral/components/admin/contentrenderer/base/init/base.jsp");
    _jspx_dependants.add("/libs/granite/ui/global.jsp");
    _jspx_dependants.add("/libs/dam/gui/coral/components/admin/contentrenderer/base/base.jsp");
    _jspx_dependants.add("/libs/dam/gui/coral/components/commons/ui/viewsettings/viewsettings.jsp");
    _jspx_dependants.add("/libs/dam/gui/coral/components/admin/contentrenderer/base/assetBase.jsp");
  }

  /**
   * Pools of reusable handlers for the defineObjects and include tags. They are created in
   * _jspInit, handlers go back to them after each use, and _jspDestroy releases them.
   */
  private TagHandlerPool _jspx_tagPool_sling_defineObjects_nobody;
  private TagHandlerPool _jspx_tagPool_sling_include_resourceType_nobody;

  private ExpressionFactory _el_expressionfactory;
  private AnnotationProcessor _jsp_annotationprocessor;

  public Object getDependants() {
    return _jspx_dependants;
  }

  /**
   * Creates both tag pools and looks up the EL expression factory and the annotation processor
   * from the servlet context. It must run before any request is served, since _jspService reads
   * the pools.
   */
  public void _jspInit() {
    _jspx_tagPool_sling_defineObjects_nobody = TagHandlerPool.getTagHandlerPool(getServletConfig());
    _jspx_tagPool_sling_include_resourceType_nobody = TagHandlerPool.getTagHandlerPool(getServletConfig());
    _el_expressionfactory = _jspxFactory.getJspApplicationContext(getServletConfig().getServletContext()).getExpressionFactory();
    _jsp_annotationprocessor = (AnnotationProcessor) getServletConfig().getServletContext().getAttribute(AnnotationProcessor.class.getName());
  }

  /**
   * Releases the pooled tag handlers. It relies on _jspInit having created both pools.
   */
  public void _jspDestroy() {
    _jspx_tagPool_sling_defineObjects_nobody.release();
    _jspx_tagPool_sling_include_resourceType_nobody.release();
  }

  /**
   * Sets text/html and takes a page context with an 8192-byte auto-flushing buffer and no session.
   * It binds the Sling scripting objects through defineObjects, then computes and publishes the
   * item's attributes. Any throwable except SkipPageException clears the buffer and is passed to
   * page exception handling; the page context is always released in finally.
   */
  public void _jspService(HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException {

    PageContext pageContext = null;
    SlingHttpServletRequest slingRequest = null;
    SlingHttpServletResponse slingResponse = null;
    JspWriter out = null;
    JspWriter _jspx_out = null;
    PageContext _jspx_page_context = null;



    try {
      response.setContentType("text/html");
      pageContext = _jspxFactory.getPageContext(this, request, response, null, false, 8192, true);
      _jspx_page_context = pageContext;
      pageContext.getServletContext();
      pageContext.getServletConfig();
      out = pageContext.getOut();
      _jspx_out = out;

      out.write('\n');
      out.write('\n');
      //  sling:defineObjects
      DefineObjectsTag _jspx_th_sling_defineObjects_0 = (DefineObjectsTag) _jspx_tagPool_sling_defineObjects_nobody.get(DefineObjectsTag.class);
      _jspx_th_sling_defineObjects_0.setPageContext(_jspx_page_context);
      _jspx_th_sling_defineObjects_0.setParent(null);
      // If doEndTag returns SKIP_PAGE, the handler goes back to its pool and the rest of the page
      // is skipped.
      int _jspx_eval_sling_defineObjects_0 = _jspx_th_sling_defineObjects_0.doStartTag();
      if (_jspx_th_sling_defineObjects_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
        _jspx_tagPool_sling_defineObjects_nobody.reuse(_jspx_th_sling_defineObjects_0);
        return;
      }
      _jspx_tagPool_sling_defineObjects_nobody.reuse(_jspx_th_sling_defineObjects_0);
      // The defineObjects tag has placed the Sling scripting objects in the page context, and they
      // are read back by their binding names.
      slingRequest = (SlingHttpServletRequest) _jspx_page_context.findAttribute("slingRequest");
      slingResponse = (SlingHttpServletResponse) _jspx_page_context.findAttribute("slingResponse");
      Resource resource = null;
      resource = (Resource) _jspx_page_context.findAttribute("resource");
      Node currentNode = null;
      currentNode = (Node) _jspx_page_context.findAttribute("currentNode");
      ResourceResolver resolver = null;
      resolver = (ResourceResolver) _jspx_page_context.findAttribute("resourceResolver");
      SlingScriptHelper sling = null;
      sling = (SlingScriptHelper) _jspx_page_context.findAttribute("sling");
      Logger log = null;
      log = (Logger) _jspx_page_context.findAttribute("log");
      SlingBindings bindings = null;
      bindings = (SlingBindings) _jspx_page_context.findAttribute("bindings");

        // ComponentHelper provides the i18n, XSS encoding and expression helper used later,
        // including EL evaluation of the request prefix and suffix.
        ComponentHelper cmp = new ComponentHelper(pageContext);
        I18n i18n = cmp.getI18n();
        XSSAPI xss = cmp.getXss();

      out.write('\n');
      out.write('\n');
      out.write('\n');
      out.write(' ');
      out.write('\n');
      out.write('\n');
      ExpressionHelper ex = cmp.getExpressionHelper();

  /* Following variables are exposed by SlingBindings:
   * slingRequest     org.apache.sling.api.SlingHttpServletRequest
   * resource        org.apache.sling.api.resource.Resource
   * sling           org.apache.sling.api.scripting.SlingScriptHelper
   * slingResponse   org.apache.sling.api.SlingHttpServletResponse
   * resourceResolver org.apache.sling.api.resource.ResourceResolver
   * log        org.slf4j.Logger
   */
  AccessControlManager acm = null;
  // A failing access manager lookup is logged and leaves acm null.
  Session session = resolver.adaptTo(Session.class);
  try{
    acm = session.getAccessControlManager();
  }catch(RepositoryException e)
  {
    log.error("Unable to get access manager",e);
  }

  //content attributes
  Node resourceNode = resource.adaptTo(Node.class);
  // Stores the node, the asset and the path as request attributes. The asset is whatever adaptTo
  // returns and may be null.
  request.setAttribute("com.adobe.cq.assets.contentrenderer.resourceNode", resourceNode);

  Asset asset = resource.adaptTo(Asset.class);
  request.setAttribute("com.adobe.cq.assets.contentrenderer.asset", asset);

  String resourcePath = resourceNode.getPath();
  request.setAttribute("com.adobe.cq.assets.contentrenderer.resourcePath", resourcePath);

  // Get if the current user has Dam Admin Access
  boolean isAdmin = false;
  // The admin flag is computed once per request through AuthorizationService and cached in a
  // request attribute, so later items in the same request skip the service call. Without the
  // service or a session it stays false.
  if(request.getAttribute("com.day.cq.dam.user.isDamAdmin") !=null){
    isAdmin = (Boolean) request.getAttribute("com.day.cq.dam.user.isDamAdmin");
  }
  else{
    AuthorizationService authorizationService = sling.getService(AuthorizationService.class);
    if (authorizationService != null && session != null) {
      isAdmin = authorizationService.hasAdministrativeAccess(session);
    }
    request.setAttribute("com.day.cq.dam.user.isDamAdmin",isAdmin);
  }
  boolean allowWrite = false;
  boolean canReplicate = false;
  boolean canRemove = false;
  boolean canModifyProperties = false;
  boolean canAddChildNodes = false;
  boolean canModifyAccessControl = false;
  boolean canReadWorkflow = false;
  boolean canVersion = false;

  // UIHelper returns the current user's privileges on the resource. If the first one is jcr:all,
  // the user is treated like an admin and every capability flag is set without looking at the
  // rest.
  Privilege[] privileges =  UIHelper.getAllPermission(acm, resource);

  if (!isAdmin && !(privileges[0].equals(acm.privilegeFromName("{http://www.jcp.org/jcr/1.0}all")))){
    if(session.hasPermission("/var/workflow", "read")){
      canReadWorkflow = true;
    }
    // Maps privilege names to capability flags. rep:write or jcr:write imply remove, add child
    // nodes, modify properties and write. Replicate, modify access control, remove node, modify
    // properties, add child nodes and version management each set one flag. Workflow reading
    // depends on read permission on /var/workflow instead.
    for (int i = 0; i < privileges.length; i++) {
      if (privileges[i].getName().equals("rep:write") || privileges[i].getName().equals("jcr:write")) {
        canRemove=true;
        canAddChildNodes=true;
        canModifyProperties=true;
        allowWrite = true;
      }
      if(privileges[i].getName().equals("crx:replicate")){
        canReplicate=true;
      }
      if(privileges[i].getName().equals("jcr:modifyAccessControl")){
        canModifyAccessControl=true;
      }
      if(privileges[i].equals(acm.privilegeFromName("{http://www.jcp.org/jcr/1.0}read"))){
        // read access needs no extra flag
      }

      if(privileges[i].equals(acm.privilegeFromName("{http://www.jcp.org/jcr/1.0}removeNode"))){
        canRemove=true;
      }
      if(privileges[i].equals(acm.privilegeFromName("{http://www.jcp.org/jcr/1.0}modifyProperties"))){
        canModifyProperties=true;
      }
      if(privileges[i].equals(acm.privilegeFromName("{http://www.jcp.org/jcr/1.0}addChildNodes"))){
        canAddChildNodes=true;
      }
      if(privileges[i].equals(acm.privilegeFromName("{http://www.jcp.org/jcr/1.0}versionManagement"))){
        canVersion=true;
      }
    }
  }else{//if yes no need to perform these operations
    // Admins and holders of jcr:all get every capability, including workflow reading and
    // versioning.
    canReadWorkflow = true;
    canVersion = true;
    canModifyAccessControl=true;
    canAddChildNodes=true;
    canModifyProperties=true;
    canRemove=true;
    canReplicate=true;
    allowWrite = true;
  }

  //this is common to asset and folder
  if(request.getAttribute("buildEntryMap") == null){
    // The replication queue map is built once and cached on the request, because each item's
    // pending status looks its path up there.
    request.setAttribute("buildEntryMap", DamUtil.buildEntryDepthMap(sling));
  }

  request.setAttribute("com.adobe.cq.assets.contentrenderer.replicateAccess",canReplicate);

  String typeName = "asset";
  boolean isFolder = false;
  boolean isDamAsset = false;
  boolean isExpired = false;
  boolean isSubAssetExpired = false;
  boolean isMergedPrintAsset = false;
  boolean isIndesignTagsAvailable = false;
  // isMergedPrintAsset is filled from the template check, and that is the value stored under the
  // isMergedPrintAsset attribute further down.
  isMergedPrintAsset = isMergedPrintTemplate(resourceNode);

  isIndesignTagsAvailable = hasIndesignTags(resourceNode);

  // Expiry applies only to dam:Asset nodes. Sub asset expiry is checked only when the asset itself
  // is not expired, so at most one of the two flags is true.
  if(resourceNode.isNodeType("dam:Asset")) {
    isDamAsset = true;

    isExpired = DamUtil.isExpiredAsset(asset);
    if(!isExpired) {
      isSubAssetExpired = DamUtil.isExpiredSubAsset(resource);
    }
  }

  out.write('\n');
  out.write('\n');
  // Includes the smart crop renditions render condition resource type. If the include asks to skip
  // the page, the service returns here.
  if (_jspx_meth_sling_include_0(_jspx_page_context))
                                                            return;
  out.write('\n');
  out.write('\n');
  boolean isCF = false;

  //initialise smart crop renditions attribute
  boolean smartCropRenditionsCondition = ((SimpleRenderCondition) request.getAttribute(RenderCondition.class.getName())).check();

  isCF = isContentFragment(resource);
  boolean isLiveCopy = isLiveCopy(resource);
  // add the liveCopy property
  request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isLiveCopy", isLiveCopy);


  // The node and the smart crop condition go into the full getActionRels overload. The resulting
  // rel names are joined with single spaces into one attribute value, such as "a b c".
  String actionRelsWithCF = StringUtils.join(getActionRels(resourceNode,canReadWorkflow,canReplicate,canRemove,canModifyAccessControl,
                canModifyProperties,canAddChildNodes,isExpired,isSubAssetExpired,
                isAdmin, isCF, smartCropRenditionsCondition), " ");
  request.setAttribute("com.adobe.cq.assets.contentrenderer.actionRels",actionRelsWithCF);

  // nt:folder nodes switch the type name to "directory". The type attribute set here is
  // overwritten later with "asset" or "subasset".
  if(resourceNode.isNodeType("nt:folder")) {
    typeName = "directory";
    isFolder = true;
  }
  request.setAttribute("com.adobe.cq.assets.contentrenderer.isFolder", isFolder);
  request.setAttribute("com.adobe.cq.assets.contentrenderer.type", typeName);

  // consumeTag takes the tag prepared for this component. It is exposed as the "tag" attribute,
  // and tagAttrs collects data attributes for it through the rest of the flow.
  Tag tag = cmp.consumeTag();
  request.setAttribute("tag", tag);
  AttrBuilder tagAttrs = tag.getAttrs();
  String requestSuffix = "";
  // Prefix and suffix are used only when the incoming attribute is a String, and they are
  // evaluated as EL expressions. Any other type leaves "".
  Object tmpRS = request.getAttribute("com.adobe.cq.item.requestSuffix");
  if (tmpRS != null) {
    if(((Object)tmpRS).getClass().getName().equals("java.lang.String"))
      requestSuffix = ex.get((String)tmpRS, String.class);
  }
  request.setAttribute("com.adobe.cq.assets.contentrenderer.requestSuffix", requestSuffix);

  String requestPrefix = "";
  Object tmpRP = request.getAttribute("com.adobe.cq.item.requestPrefix");
  if (tmpRP != null) {
    if (((Object)tmpRP).getClass().getName().equals("java.lang.String"))
      requestPrefix = ex.get((String)tmpRP, String.class);
  }
  request.setAttribute("com.adobe.cq.assets.contentrenderer.requestPrefix", requestPrefix);

  // Cache-busting key that UIHelper derives from the node.
  String ck = UIHelper.getCacheKiller(resourceNode);
  request.setAttribute("com.adobe.cq.assets.contentrenderer.ck", ck);

  // Two separate titles are stored: UIHelper's display title and DamUtil's title.
  String resourceTitle = UIHelper.getTitle(resource);
  request.setAttribute("com.adobe.cq.assets.contentrenderer.resourceTitle",resourceTitle);

  String resourceAbsTitle = getResourceTitle(resource, "");
  request.setAttribute("com.adobe.cq.assets.contentrenderer.resourceAbsTitle", resourceAbsTitle);

  UserPropertiesManager upmgr = resolver.adaptTo(UserPropertiesManager.class);
  // Desktop links are shown only when the preference preferences/showAssetDesktopLinks is exactly
  // the string "true".
  boolean showDesktopLinks = "true".equals(upmgr.getUserProperties(resolver.adaptTo(Authorizable.class), "").getProperty("preferences/showAssetDesktopLinks"));
  request.setAttribute("com.adobe.cq.assets.contentrenderer.showDesktopLinks",showDesktopLinks);

  // localization
  slingRequest.getResourceBundle(slingRequest.getLocale());


  // retrieve publish details
  String publishedDate = null;
  // Defaults when there is no publication date: null date, -1 milliseconds, empty publisher and
  // not deactivated.
  long publishDateInMillis = -1;
  String publishedBy = "";
  Boolean isDeactivated = false;

  boolean isDynamicMediaAsset = false;
  boolean isScene7=false;
  Features features = sling.getService(Features.class);
  // Each feature flag must both exist and be enabled. The two results are exposed as request
  // attributes and steer video handling further down.
  if(features.getFeature("com.adobe.dam.asset.dynamicmedia.feature.flag")!=null && features.isEnabled("com.adobe.dam.asset.dynamicmedia.feature.flag")){
    isDynamicMediaAsset = true;
  }

  if(features.getFeature("com.adobe.dam.asset.scene7.feature.flag")!=null && features.isEnabled("com.adobe.dam.asset.scene7.feature.flag")){
    isScene7 = true;
  }
  //add dynamic media flag
  request.setAttribute("com.adobe.cq.assets.contentrenderer.enabledDynamicMedia",isDynamicMediaAsset);
  request.setAttribute("com.adobe.cq.assets.contentrenderer.enabledDynamicMediaScene7",isScene7);

  Resource content = resource.getChild("jcr:content");

  if( content == null ){
    // Use the resource directly if jcr:content is missing
    content = resource;
  }

  // After the fallback above, content is never null, so this block always runs.
  if (content != null) {
    ValueMap contentProperties = content.adaptTo(ValueMap.class);

    // The publication date comes from getPublicationStatus for the request's resource, so it
    // reflects portal replication data when present. The publisher and the deactivation flag still
    // come from the standard replication properties of content.
    Date publishDate = getPublicationStatus(request, i18n).getLastReplicationDate();

    if (publishDate != null) {
      publishedDate = publishDate.toInstant().toString();
      publishDateInMillis = publishDate.getTime();
      String replicatedPublishedBy = contentProperties.get(ReplicationStatus.NODE_PROPERTY_LAST_REPLICATED_BY, String.class);

      if (StringUtils.isNotBlank(replicatedPublishedBy)) {
        // Formatted publisher names are cached in request attributes keyed by the raw user id, so
        // each id is resolved once per request.
        String cachedPublishedBy = (String)request.getAttribute(replicatedPublishedBy);
        if (StringUtils.isBlank(cachedPublishedBy)) {
          publishedBy = AuthorizableUtil.getFormattedName(resource.getResourceResolver(), replicatedPublishedBy);
          request.setAttribute(replicatedPublishedBy, publishedBy);
        }
        else {
          publishedBy = cachedPublishedBy;
        }
      }
      request.setAttribute("com.adobe.cq.assets.contentrenderer.publishedBy", publishedBy);

      // isDeactivated is only evaluated when a publication date exists; otherwise it stays false.
      isDeactivated = "Deactivate".equals(contentProperties.get(ReplicationStatus.NODE_PROPERTY_LAST_REPLICATION_ACTION, String.class));
    }
  }
  request.setAttribute("com.adobe.cq.assets.contentrenderer.publishedDate",publishedDate);
  request.setAttribute("com.adobe.cq.assets.contentrenderer.publishDateInMillis",publishDateInMillis);
  request.setAttribute("com.adobe.cq.assets.contentrenderer.isDeactivated",isDeactivated);

  request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isMergedPrintAsset", isMergedPrintAsset);

  //describe asset card
  AttrBuilder attrs = new AttrBuilder(request, xss);
  // Only dam:Asset items are marked as having a timeline.
  boolean isTimeline = isDamAsset;
  request.setAttribute("com.adobe.cq.assets.contentrenderer.timeLine", isTimeline);

  // attrs describes a hidden metadata element for the collection item, and values are added
  // through the AttrBuilder with its XSS encoder.
  attrs.addBoolean("hidden", true);
  attrs.add("data-timeline", isTimeline);
  attrs.addClass("foundation-collection-assets-meta");
  attrs.add("data-foundation-collection-meta-title", resourceTitle);
  attrs.add("data-foundation-collection-meta-folder", isFolder);
  attrs.add("data-foundation-collection-meta-type", typeName);
  attrs.add("data-foundation-collection-meta-path", resourcePath);
  if(isIndesignTagsAvailable){
    attrs.add("data-has-indesign-tags", isIndesignTagsAvailable);
  }

  //view settings
  JSONObject viewSettings = getViewSettings(sling);
  request.setAttribute("com.adobe.cq.assets.contentrenderer.view.settings", viewSettings);
  //view settings ends here

  String baseLanguage = getDisplayLanguage(resource.getPath(), false);

  // allowNavigation accepts either the string "true" or a Boolean value.
  Object allowNavigation = request.getAttribute("com.adobe.cq.assets.contentrenderer.allowNavigation");
  if(allowNavigation!=null){
    boolean isNavigable;
    if(allowNavigation.getClass().getName().equals("java.lang.String"))
      isNavigable = ((String)allowNavigation).equals("true");
    else
      isNavigable = (Boolean)allowNavigation;
  }

  out.write('\n');
  out.write('\n');
  out.write('\n');

  boolean is3D=false;
  // Missing dependencies are only checked for 3D items and stay false otherwise.
  is3D = S73DHelper.isS73D(resource);
  request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.is3D", is3D);

  boolean isMissingDependencies=false;
  if (is3D) {
    isMissingDependencies=S73DHelper.isUnResolved(resource);
  }
  request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isMissingDependencies", isMissingDependencies);

  // Define local variables
  String mimeType = "";

  // The metadata resource and node may be null for items without jcr:content/metadata. Most later
  // uses check metadataNode first.
  Resource metadata = resolver.getResource(resource.getPath() + "/" + JcrConstants.JCR_CONTENT + "/metadata/");
  Node metadataNode = (metadata != null) ? metadata.adaptTo(Node.class) : null;

  Authorizable authorizable = resolver.adaptTo(Authorizable.class);

  // The remote mount point is resolved once per request. "INVALID PATH" is stored when no remote
  // configuration exists, so the lookup is not repeated; nothing is stored when the provider
  // service is absent.
  if(request.getAttribute("com.adobe.cq.asset.contentrenderer.remoteasset.mountpoint") == null) {
      RemoteDamConfigProvider remoteDamConfigProvider =  sling.getService(RemoteDamConfigProvider.class);
      if(remoteDamConfigProvider != null) {
          String remoteAssetMountPoint = "INVALID PATH";
          if( remoteDamConfigProvider.isConfigured(resolver, null)) {
              remoteAssetMountPoint = remoteDamConfigProvider.getRemoteDamMountPoint(resolver, null);
          }
          request.setAttribute("com.adobe.cq.asset.contentrenderer.remoteasset.mountpoint", remoteAssetMountPoint);
      }
  }

  String mimetypeLbl = "";
  String mimeTypeLookup = "/mnt/overlay/dam/gui/content/assets/jcr:content/mimeTypeLookup";
  // The mimeTypeLookup resource maps subtypes or file extensions to display labels through
  // UIHelper.lookupMimeType.
  Resource mimetypeResource = resolver.getResource(mimeTypeLookup);

  // can compare with old rendition
 String[] canCompare = new String[] {
     "image/jpeg", "image/jpg", "image/png", "image/gif", "image/bmp", "image/tiff",
     "image/vnd.adobe.photoshop", "application/x-photoshop", "application/photoshop",
     "application/psd", "image/psd"
 };
 // Both flags start false. Similarity search uses the same MIME type list as compare.
 boolean compareButtonEnabled = false;
 boolean canFindSimilar = false;
 // mimetypes for asset similarity search
 String[] similarMimetypes = canCompare;

  // Label precedence: 3D items first, then print template assets, then other assets with a MIME
  // type. Items matching none of these get a label from the file extension further down.
  tagAttrs.add("data-timeline", true);
  if(is3D){
    Resource contentRes = resource.getChild(JcrConstants.JCR_CONTENT);
    // The 3D label is the uppercased dam:s7damType plus the extension: type x and file a.obj give
    // "X (obj)". mimeType is not set in this branch, so it stays "".
    mimetypeLbl=contentRes!=null?contentRes.getValueMap().get("dam:s7damType","").toUpperCase():"";
    String fileExt= FilenameUtils.getExtension(resource.getName());
    if(!fileExt.isEmpty()){
      mimetypeLbl+=" ("+fileExt+")";
    }
  }
  //Print IDS Template Support -- Starts
  else if(asset !=null && isIdsTemplateAsset(asset.adaptTo(Node.class))){
    mimetypeLbl = getTemplateType(asset).toUpperCase();
    if(asset.getMimeType()!=null){
      mimeType = asset.getMimeType();
    }
  }
  //Print IDS Template Support -- Ends

  else if (asset != null && asset.getMimeType() != null) {
            // The subtype after the last slash is looked up first. Empty results fall back by
            // major type: image gives IMAGE, text gives DOCUMENT, video or audio give MULTIMEDIA.
            mimeType = asset.getMimeType();
            String mimeSubtype = mimeType.substring(mimeType.lastIndexOf('/') + 1, mimeType.length());
            mimetypeLbl = UIHelper.lookupMimeType(mimeSubtype, mimetypeResource, true);
            if (mimetypeLbl == null) mimetypeLbl = "";
            if (mimetypeLbl.length() == 0 && mimeType.startsWith("image")) {
                mimetypeLbl = "IMAGE";
            } else if (mimetypeLbl.length() == 0 && mimeType.startsWith("text")) {
                mimetypeLbl = "DOCUMENT";
            } else if (mimetypeLbl.length() == 0 && (mimeType.startsWith("video") || mimeType.startsWith("audio"))) {
                mimetypeLbl = "MULTIMEDIA";
            } else if (mimetypeLbl.length() == 0 && (mimeType.startsWith("application"))) {
                // Application types use the part after the last dot or dash, whichever comes
                // later. "vnd.ms-excel" has its dot at 3 and dash at 6, so the label is "EXCEL";
                // "pdf" has neither and stays whole as "PDF".
                int dotIndex = mimeSubtype.lastIndexOf('.');
                int dashIndex = mimeSubtype.lastIndexOf('-');
                mimetypeLbl = mimeSubtype.substring(((dotIndex > dashIndex) ? dotIndex : dashIndex) + 1).toUpperCase();
            }
        }

  // A SNIPPET label is refined to SNIPPET TEMPLATE when jcr:content carries the snippet template
  // flag.
  if(mimetypeLbl.equals("SNIPPET") && isSnippetTemplate(resource)){
    //if type is snippet we need to check whether it snippet template or not
    mimetypeLbl = "SNIPPET TEMPLATE";
  }

  // Compare is enabled by MIME type alone, compared case-insensitively.
  if (contains(canCompare, mimeType)) {
    compareButtonEnabled = true;
  }
  tagAttrs.addOther("can-compare", String.valueOf(compareButtonEnabled));

  // Similarity search needs the flag present and enabled plus a comparable type. The value is
  // exposed three ways as the string "true" or "false".
  if (features != null && features.getFeature("com.adobe.dam.asset.similaritysearch.feature.flag") != null
      && features.isEnabled("com.adobe.dam.asset.similaritysearch.feature.flag") && contains(similarMimetypes, mimeType)) {
    canFindSimilar = true;
  }
  String canFindSimilarValue = String.valueOf(canFindSimilar);
  tagAttrs.addOther("can-findsimilar", canFindSimilarValue);
  attrs.add("can-findsimilar", canFindSimilarValue);
  request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.canFindSimilar", canFindSimilarValue);

  // These flags are set only when a metadata node exists; otherwise the attributes are absent
  // rather than "false".
  if (metadataNode != null) {
    String hasFeatures = String.valueOf(metadataNode.hasNode("imageFeatures"));
    tagAttrs.addOther("has-features", hasFeatures);
    attrs.add("has-features", hasFeatures);
    request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.hasFeatures", hasFeatures);
    String hasPredictedTags = String.valueOf(metadataNode.hasNode("predictedTags"));
    tagAttrs.addOther("has-predicted-tags", hasPredictedTags);
    attrs.add("has-predicted-tags", hasPredictedTags);
    request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.hasPredictedTags", hasPredictedTags);
  }

  request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.mimeType", mimeType);

  // Fallback by extension: "report.xyz" looks up "xyz". A name without a dot uses the whole name,
  // because lastIndexOf gives -1 and the substring starts at 0.
  if (mimetypeLbl.length() == 0 && asset != null && asset.getName() != null) {
    String fileName = asset.getName();
    String mimetypeExt = fileName.substring(fileName.lastIndexOf(".")+1, fileName.length());
    if( (mimetypeLbl = UIHelper.lookupMimeType(mimetypeExt,mimetypeResource,true)) == null) {
        mimetypeLbl = "";
    }
  }

 boolean canAnnotate = false;
  String[] annotatableMimetypes = new String[] {
    "image/jpeg", "image/jpg", "image/png", "image/gif", "video/mp4", "video/ogg"
  };
  // Annotation requires both the add child node and modify property rights, plus either an
  // annotatable MIME type or a best-fit rendition at width 319.
  if (canAddChildNodes && canModifyProperties && (contains(annotatableMimetypes, mimeType)
      || ((asset != null) && (UIHelper.getBestfitRendition(asset, 319) != null)))) {
 canAnnotate = true;
}
  request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.canAnnotate", canAnnotate);


// canEdit stays false unless the user can modify properties and manage versions and the item is
// not locked by someone else.
boolean canEdit = false;

// If the current node is locked we need to disable edit features
boolean isEditDisabled = isLockingEnabled(resolver)?isLocked(resolver,resourceNode):false;

// The lock check runs only when locking is enabled. The editable print check is made only under
// the same conditions that allow editing.
boolean isEditablePrint=false;

if(canModifyProperties && canVersion && !isEditDisabled){
    isEditablePrint=isEditablePrintAsset(resourceNode);
}

if (canModifyProperties && canVersion && !isEditDisabled)
{

    //for videos editing depends on the scene7 type of the asset
  if(mimeType.startsWith("video")){

        // For video, editing needs dam:s7damType on jcr:content with a value other than "asset" in
        // any case; an empty value keeps canEdit true. The content resource is read without a null
        // check.
        ResourceResolver rr = resolver;
        Resource resourceMetadata = rr.getResource(resource.getPath() + "/" + JcrConstants.JCR_CONTENT);
        ValueMap properties_data = resourceMetadata.getValueMap();
       canEdit = properties_data.containsKey("dam:s7damType");
        if(canEdit)
        {
            String s7DamType = properties_data.get("dam:s7damType").toString();
            if(s7DamType != null && s7DamType.isEmpty()==false)
            {
              canEdit = !s7DamType.toLowerCase().equals("asset");
            }
        }
  }
  else
  {
     //print ids asset editing -- Starts
     if(isEditablePrint) {
        canEdit = true;
      }
     //print ids asset editing -- ends
     else
     {


         // For other types, editing is allowed when any editor under
         // /libs/dam/gui/content/assets/editors lists the MIME type. The first match ends the
         // scan.
         ResourceResolver rr = resource.getResourceResolver();
         Resource editorContainer = rr.getResource("/libs/dam/gui/content/assets/editors");
         final Iterator<Resource> it = editorContainer.listChildren();

        while ( it.hasNext() ) {

            Resource editor = it.next();
            Config cc = new Config(editor);
            String[] mimetypes = cc.get("mimetypes", String[].class);

            if(mimetypes != null && contains(mimetypes, mimeType))
            {
              canEdit = true;
              break;
            }
        }

     }
 }

}
  request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isEditablePrintAsset", isEditablePrint);
  request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.canEdit", canEdit);
  boolean isAssetExpired=false;
  boolean isAnySubAssetExpired = false;
  int expiryNotificationPeriod = 0;
  // The asset-expired check runs only when an expiry time exists. The sub asset check runs when
  // the asset is not expired, and the admin flag is exported here as well.
  if(resourceNode != null) {
      Calendar assetExpiry = DamUtil.getExpiryTime(asset);
      request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.assetExpiryTime", assetExpiry);

      //Set asset expired
      if(assetExpiry != null) {
        isAssetExpired = DamUtil.isExpiredAsset(asset);
      }
      //otherwise check the subassets
      if(!isAssetExpired) {
        isAnySubAssetExpired = DamUtil.isExpiredSubAsset(resource);
      }
      request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isAssetExpired", isAssetExpired);
      request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isSubAssetExpired", isAnySubAssetExpired);
      request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isAdmin", isAdmin);

  }
  // Overwrites the type attribute: a dam:Asset under a subassets folder is "subasset", and
  // everything else, folders included, is "asset".
  boolean isSubAsset = isSubAsset(resource);
  request.setAttribute("com.adobe.cq.assets.contentrenderer.type", isDamAsset && isSubAsset ? "subasset":"asset");

  Asset parentAsset = null;

  if(isSubAsset){
    // A sub asset sits at asset/subassets/name, so the parent asset is two levels up.
    parentAsset = resource.getParent().getParent().adaptTo(Asset.class);
  }

      Asset thumbnailAsset = null;
      long imgWidth = 0, imgHeight = 0, assetSize = 0;
      String size = "0.0 B";
      String resolutionValue = "";
      if(metadataNode!=null){
        String nodeName = resource.getName();
      // Width falls back from tiff:ImageWidth to exif:PixelXDimension to 0, and height likewise:
      // with only exif:PixelXDimension 1024, the width is 1024.
      imgWidth = getLongProperty(nodeName, metadataNode, "tiff:ImageWidth", getLongProperty(nodeName, metadataNode, "exif:PixelXDimension", 0L, log), log);
      imgHeight = getLongProperty(nodeName, metadataNode, "tiff:ImageLength", getLongProperty(nodeName, metadataNode, "exif:PixelYDimension", 0L, log), log);
      assetSize = getLongProperty(nodeName, metadataNode, "dam:size", 0L, log);

      // When dam:size is 0, the original's byte size is used instead, and UIHelper formats the
      // label for the request. Any error keeps "0.0 B".
      try {
        if (assetSize == 0 && asset.getOriginal() != null) {
          assetSize = asset.getOriginal().getSize();
        }
        size = UIHelper.getSizeLabel(assetSize, slingRequest);
      }
      catch (Exception e) {
        log.error("Exception while calculating size of asset [{}]: ", nodeName, e);
      }

      try {
        // A non-empty manualThumbnail path is resolved to an asset; a path that does not resolve
        // ends in the generic catch with the thumbnail left null.
        String thumbnailPath = DamUtil.getValue(metadataNode, "manualThumbnail", "");
        if(!thumbnailPath.isEmpty()){
            thumbnailAsset = resolver.getResource(thumbnailPath).adaptTo(Asset.class);
        }
      }
      catch (SlingException e) {
        log.warn("Unable to retrieve thumbnail for asset [{}] due to: {}", nodeName, e.getMessage());
      }
      catch (Exception e) {
        log.error("Exception while retrieving thumbnail for asset [{}]: ", nodeName, e);
      }

      try {
        String cqProductReference = DamUtil.getValue(metadataNode, "cq:productReference", "");
        if (!cqProductReference.isEmpty()) {
        }
      }
      catch (Exception e) {
        log.error("Exception while checking product reference for asset [{}]: ", nodeName, e);
      }
      }

        request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.width", imgWidth);
        request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.height", imgHeight);
        request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.bytes", assetSize);
        request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.size", size);
        request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.manualThumbnailAsset", thumbnailAsset);
        attrs.add("data-asset-size", size);

      // A resolution label is built only when both dimensions are known, and any commas in it are
      // removed before it is stored.
      if (imgWidth != 0 && imgHeight != 0) {
            resolutionValue = UIHelper.getResolutionLabel(imgWidth, imgHeight, slingRequest);
        }

      request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.resolution",resolutionValue.replaceAll(",", ""));

      Resource subAsset = resource.getChild("subassets");
  // The creation timestamp comes from jcr:created, or 0 when absent. The last modification falls
  // back to it when getLastModified returns 0.
  Calendar jcrCreated = resource.adaptTo(ValueMap.class).get("jcr:created", Calendar.class);
  long assetCreationTimestamp = jcrCreated != null ?jcrCreated.getTimeInMillis():0;
  Date assetCreationDate = new Date(assetCreationTimestamp);
  String time2 = assetCreationDate.toInstant().toString();

  long modifiedDate = asset.getLastModified();
  if(modifiedDate == 0){
    modifiedDate = assetCreationTimestamp;
  }
  String time1  = new Date(modifiedDate).toInstant().toString();
  request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.assetLastModification", modifiedDate);
  request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.lastModified", time1);

  String modifiedBy = null;
  modifiedBy = asset.getModifier();
  if(StringUtils.isNotBlank(modifiedBy)){
        // Formatted modifier names are cached in request attributes keyed by the raw id, the same
        // scheme as for the publisher.
        String modifiedByFormatted = (String)request.getAttribute(modifiedBy);
        if (StringUtils.isBlank(modifiedByFormatted)) {
            modifiedByFormatted = AuthorizableUtil.getFormattedName(resource.getResourceResolver(), modifiedBy);
            request.setAttribute(modifiedBy, modifiedByFormatted);
        }
    }
  else{
    modifiedBy = "";
  }
  // A modifier without user properties under profile is replaced by the localized "External User".
  if(!"".equals(modifiedBy) && upmgr.getUserProperties(modifiedBy,"profile")== null){
    modifiedBy = i18n.get("External User");
  }

  //set the comments count attribute
  CommentCollection cc = sling.getService(CommentManager.class).getCollection(resource, CommentCollection.class);
  int commentsCount = 0;
  if(cc != null) {
    commentsCount = cc.getCommentList().size();
  }
  request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.commentsCount", commentsCount);

    // Add a request attribute `com.adobe.cq.assets.contentrenderer.asset.isContentFragment` for content fragment assets.
    request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isContentFragment", isCF);
    // dynamic media related
	boolean isDMSet = false;
    String dmAssetType = "";
    String s7damType = "";

    // A remote dam:s7damType also counts as a set and pulls the scene7 file, first related item
    // and type from metadata for the preview link.
    isDMSet = S7SetHelper.isS7Set(resource);

    String remotePreviewUrl ="",remoteAssetType="", remoteName="";
    boolean isDynamicVideo = false;

    if (resourceNode.hasNode("jcr:content") && resourceNode.getNode("jcr:content").hasProperty("dam:s7damType")) {
            s7damType = resourceNode.getNode("jcr:content").getProperty("dam:s7damType").getString();
    }
     if(s7damType.equalsIgnoreCase("remote")) {
        isDMSet = true;
         remoteName = DamUtil.getValue(metadataNode, "dam:scene7File","");
        remotePreviewUrl = DamUtil.getValue(metadataNode, "dam:scene7FirstRelated","");
        remoteAssetType = DamUtil.getValue(metadataNode, "dam:s7damType","");
     }
    request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isDMSet", isDMSet);
    request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.s7damType", s7damType);
    // Sets get editor key carouselset or set. Other items start with an empty key, which is
    // replaced by video below when that condition holds.
    if (isDMSet) {
        dmAssetType = "set";
        if (s7damType.equalsIgnoreCase("CarouselSet")) {
          tagAttrs.add("data-editorkey", "carouselset");
        } else {
          tagAttrs.add("data-editorkey", "set");
        }
    }
    else
     {
      tagAttrs.add("data-editorkey", "");
      // Video needs a video or MXF MIME type, one of the dynamic media feature flags, and
      // dam:s7damType Video or VideoAVS. Otherwise dmAssetType is the raw s7damType.
      if((mimeType.contains("video") || mimeType.equals("application/mxf")) && (isDynamicMediaAsset || isScene7) &&
             (s7damType.equals("VideoAVS") || s7damType.equals("Video"))) {
            isDynamicVideo = true;
            dmAssetType = "video";
            tagAttrs.add("data-editorkey", "video");
      }else{
            dmAssetType = s7damType;
      }
      
    }
    // ISREMOTE carries the scene7 feature flag value.
    request.setAttribute(ISREMOTE, isScene7);
	request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.dmAssetType", dmAssetType);
	request.setAttribute("com.adobe.cq.assets.contentrenderer.dynamicVideo", isDynamicVideo);

	attrs.add("data-dm-asset-type", dmAssetType);
    attrs.add("data-asset-mimetype", mimeType);

  // Resolve a few other attributes
  boolean isCheckedOut = false;
  boolean canCheckOut = false;
  boolean canCheckIn = false;
  boolean isParentAssetCheckedOut = false;

  // Without the checkout service all checkout flags stay false. Sub assets never get check-out or
  // check-in rights, but the parent's checkout state is still read.
  AssetCheckoutService checkoutService = sling.getService(AssetCheckoutService.class);
  if (checkoutService != null) {
    isCheckedOut = checkoutService.isCheckedOut(asset);
    if (!isSubAsset) {
      canCheckOut = checkoutService.canCheckOut(asset, privileges);
      canCheckIn = checkoutService.canCheckIn(asset, privileges);
    }

    if(parentAsset != null) {
      isParentAssetCheckedOut = checkoutService.isCheckedOut(parentAsset);
    }
  }

  String checkedOutBy = "";
  String checkedOutByFormatted = "";
  boolean checkedOutByCurrentUser = false;
  boolean isParentAssetCheckedOutByCurrentUser = false;

  // Checkout by the current user is an exact match of the checkout owner with the user's id.
  if (isCheckedOut) {
    checkedOutBy = checkoutService.getCheckedOutBy(asset);
    checkedOutByFormatted = AuthorizableUtil.getFormattedName(resource.getResourceResolver(), checkedOutBy);
    checkedOutByCurrentUser = authorizable.getID().equals(checkedOutBy);
  }

  if(isParentAssetCheckedOut) {
    String parentCheckedOutBy = checkoutService.getCheckedOutBy(parentAsset);
    isParentAssetCheckedOutByCurrentUser = authorizable.getID().equals(parentCheckedOutBy);
  }
  request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isCheckedOut", isCheckedOut);
  request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.canCheckOut", canCheckOut);
  request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.canCheckIn", canCheckIn);
  request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.checkedOutBy", checkedOutBy);
  request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.checkedOutByFormatted", checkedOutByFormatted);
  request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.checkedOutByCurrentUser", checkedOutByCurrentUser);
  request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isParentAssetCheckedOut", isParentAssetCheckedOut);
  request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isParentAssetCheckedOutByCurrentUser", isParentAssetCheckedOutByCurrentUser);

  // can-compare is written to the hidden meta element as well as to the tag.
  attrs.addOther("can-compare", String.valueOf(compareButtonEnabled));

  attrs.add("data-asset-is-sub-asset", isSubAsset);
  attrs.add("data-asset-is-checked-out", isCheckedOut);
  attrs.add("data-asset-can-check-out", canCheckOut);
  attrs.add("data-asset-can-check-in", canCheckIn);
  attrs.add("data-asset-checked-out-by", checkedOutBy);
  attrs.add("data-asset-checked-out-by-formatted", checkedOutByFormatted);
  attrs.add("data-asset-checked-out-by-current-user", checkedOutByCurrentUser);
  attrs.add("data-parent-asset-is-checked-out", isParentAssetCheckedOut);
  attrs.add("data-parent-asset-checked-out-by-current-user", isParentAssetCheckedOutByCurrentUser);
  attrs.add("data-msm-is-livecopy", isLiveCopy);

  boolean isWFActive= false;
  boolean streamFailed = false;
  // The processing state provider decides whether a workflow is active on the asset.
  AssetProcessingStateProvider pstateprovide=sling.getService(AssetProcessingStateProvider.class);
  if(pstateprovide.isProcessing(asset)){
    isWFActive = true;
  }

  //check whether the video encoding has failed
  if(resourceNode.hasNode("jcr:content") && mimeType.contains("video") && (isDynamicMediaAsset || isScene7) && resourceNode.getNode("jcr:content").hasProperty("status")){
    // Encoding has failed when the status starts with "Error", or when nothing is processing and
    // the status is anything but "Finished".
    String status = resourceNode.getNode("jcr:content").getProperty("status").getString();
    if(status.indexOf("Error")==0 || (!isWFActive && !status.equals("Finished"))){
        streamFailed=true;
    }
  }
  attrs.add("data-workflow-active", isWFActive);
  attrs.add("data-workflow-failure",(streamFailed?"true":"false"));

  // The details link defaults to the asset details page. Dynamic media sets replace it with the
  // set preview page; fragments leave it unchanged.
  String assetDetailsHref = request.getContextPath() + "/assetdetails.html" + Text.escapePath(resource.getPath());
  String rendition = null;

  if(isCF) {
     String editorHref = request.getContextPath() + "/editor.html" + Text.escapePath(resource.getPath());
  } else if(isDMSet) {

    // Remote sets preview their first related item when one is known, and get an image server
    // thumbnail from the remote name; the remote thumbnail stays null for all other items.
    if (s7damType.equalsIgnoreCase("remote")) {
      if (remotePreviewUrl.isEmpty() == false) {
        assetDetailsHref = request.getContextPath() + "/mnt/overlay/dam/gui/content/s7dam/sets/setpreview.html" + Text.escapePath(remotePreviewUrl)+".remoteset/"+remoteName+"?remoteassettype="+remoteAssetType;
		  tagAttrs.add("data-remotepath", new StringBuilder(Text.escapePath(remotePreviewUrl)).append(".remoteset/").append((remoteName)).toString());
      }else {
            assetDetailsHref = request.getContextPath() + "/mnt/overlay/dam/gui/content/s7dam/sets/setpreview.html" + Text.escapePath(resource.getPath())+".remoteset/"+remoteName;
      }
      rendition = request.getContextPath() + "/is/image/" + remoteName;
    }  else {
       assetDetailsHref = request.getContextPath() + "/mnt/overlay/dam/gui/content/s7dam/sets/setpreview.html" + Text.escapePath(resource.getPath());
    }
  }

  request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.remoteThumbnail", rendition);

  // set asset status info
  String assetStatus = (String)(ResourceUtil.getValueMap(metadata).get("dam:status", ""));
  // The review status comes from metadata dam:status, defaulting to "".
  request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.status", assetStatus);
  attrs.addOther("status", assetStatus);

  // set average rating
  double averageRating = 0.0;
  // The average rating comes from jcr:content and the creative rating from metadata xmp:Rating;
  // each is 0.0 when absent.
  if(resource.getChild("jcr:content") != null)
    averageRating = resource.getChild("jcr:content").getValueMap().get("averageRating", 0.0);
  request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.averageRating", averageRating);
  // The archive check reads dc:format from the metadata resource.
  boolean isArchive = isArchive(metadata);
  request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isArchive", isArchive);

  double creativeRating = 0.0;
  if(resource.getChild("jcr:content/metadata") != null)
    creativeRating = resource.getChild("jcr:content/metadata").getValueMap().get("xmp:Rating", 0.0);
  request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.creativeRating", creativeRating);

  // Dynamic media sets are marked not downloadable; every other item is downloadable.
  request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isDownloadable",!isDMSet);

  request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isSnippetTemplate",isSnippetTemplate(resource));

  // Stock attributes, license state and accessibility are set only for stock assets; the stock
  // path is the stock id appended to /libs/dam/stock/asset/.
  boolean isStockAsset = StockUtil.isStockAsset(resource);

  int stockRating = 0;

  request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isStockAsset", isStockAsset);
  if (isStockAsset) {
    String stockId = (String)(ResourceUtil.getValueMap(metadata)).get("stock:id", "");
    String path = "/libs/dam/stock/asset/"+stockId;
    attrs.addOther("stock-asset", String.valueOf(isStockAsset));
    attrs.addOther("stock-id", stockId);
    attrs.addOther("stock-path", path);
    boolean isStockAssetLicensed = StockUtil.isStockAssetLicensed(resource);
    request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isStockAssetLicensed", isStockAssetLicensed);
    attrs.addOther("stock-asset-licensed", String.valueOf(isStockAssetLicensed));
    request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isStockAccessible", StockUtil.isStockAccessible(resource.getResourceResolver()));
  }

  out.write('\n');
  out.write('\n');
      }
    catch (Throwable t) {
      // SkipPageException ends the page silently. Any other throwable discards buffered output
      // before the page context handles it.
      if (!(t instanceof SkipPageException)){
        out = _jspx_out;
        if (out != null && out.getBufferSize() != 0)
          try { out.clearBuffer(); } catch (IOException e) {}
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
      }
    } finally {
      _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }

  /**
   * Includes the smart crop render condition resource type with pooled handlers. It returns true
   * when the tag asks to skip the rest of the page, which makes _jspService return.
   */
  private boolean _jspx_meth_sling_include_0(PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  sling:include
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
}
