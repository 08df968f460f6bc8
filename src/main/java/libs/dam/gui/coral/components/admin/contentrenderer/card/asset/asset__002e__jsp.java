/*
 * Renders one repository item as a card in the assets admin card view. _jspService adapts the
 * request's resource to a node and an asset, then derives permission flags, expiry, publication,
 * type label, size, checkout, set and video state. It stores most results as contentrenderer
 * request attributes before including init.jsp, link.jsp, meta.jsp and the other card scripts that
 * read them, and finally writes the coral-card markup. Private helpers compute action-rel lists,
 * publication status, view settings and file-type checks. Some request attributes act as
 * per-request caches shared by later cards: the admin flag, the replication entry map, the remote
 * mount point and formatted user names keyed by user ID.
 */
package libs.dam.gui.coral.components.admin.contentrenderer.card.asset;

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
 * Page servlet whose work happens in _jspService. The three tag-handler pools and the expression
 * factory are instance state created once in _jspInit and released in _jspDestroy, so every
 * request served by this instance borrows handlers from the same pools.
 */
public final class asset__002e__jsp extends HttpJspBase
    implements JspSourceDependent {

  /**
   * Request attribute key for the remote-video flag; _jspService writes the same literal
   * "isremote" with the value of the scene7 feature flag so included scripts can read it.
   */
  public static final String ISREMOTE = "isremote";

  /**
   * Looks up _key as a translatable variable through I18n.getVar and HTML-encodes the result, so
   * dynamic labels can be written into element content without breaking the markup.
   */
  protected final String outVar(XSSAPI _xssApi, I18n _i18n, String _key) {
    return _xssApi.encodeForHTML(_i18n.getVar(_key));
  }

  /**
   * Attribute-context twin of outVar: the same lookup, but encoded for an HTML attribute value,
   * which also escapes quote characters.
   */
  protected final String outAttrVar(XSSAPI _xssApi, I18n _i18n, String _key) {
    return _xssApi.encodeForHTMLAttr(_i18n.getVar(_key));
  }

    /**
     * Keys shared by the view configuration resource and the JSON object built in getViewSettings;
     * the card later reads the insight key back from that JSON to decide whether insight.jsp is
     * included.
     */
    final String VIEW_SETTINGS_PN_INSIGHT = "insight";
    final String VIEW_SETTINGS_PN_NAME = "name";
    final String VIEW_SETTINGS_PN_CARD_WIDTH = "cardWidth";
    final String VIEW_SETTINGS_PN_PROPS = "properties";
    final String VIEW_SETTINGS_PN_DATE_FORMAT = "dateFormat";

    //properties
    final String VIEW_PN_LAST_MODIFICATION = "asset.assetLastModification";
    /**
     * Property identifiers a card view can show; when no view configuration is found,
     * getViewSettings puts all ten of them, including the last-modification one above, into the
     * default properties array.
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

    //default view config settings
    final String DEFAULT_VIEW_SETTING_NAME = "large";


    /**
     * The preference name is read from the current user's preferences resource to pick a view such
     * as "large"; bucket and path are joined by getViewConfigResource into a context-aware
     * configuration name such as "dam/assetview/large".
     */
    final String VIEW_SETTINGS_PREFERENCE_NAME = "dam.viewsettings";
    final String COLUMN_WIDTH_PREFERENCE_NAME = "dam.viewsettings.columnWidth";
    final String VIEW_SETTINGS_CONFIG_BUCKET = "settings";
    final String VIEW_SETTINGS_CONFIG_PATH = "dam/assetview";

    /**
     * Map keys under which getVideoRenditions and getAudioRenditions report rendition paths; those
     * methods use equal string literals, so renaming a constant here alone does not change the
     * keys they produce.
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
     * The presence of this request attribute, whatever its value, makes getViewSettings ignore the
     * user's stored view and use the default view name.
     */
    final String SHOW_INSIGHT = "showInsight";
    /**
     * 5 * 1024 * 1024 = 5242880 bytes; getThumbnailUrl compares dam:size against the same literal
     * when deciding whether the original may serve as its own preview.
     */
    final long MAX_PREVIEW_SIZE = 5 * 1024 * 1024; // 5 MB
    /**
     * Portal-side replication properties on jcr:content; getPublicationStatus prefers them over
     * the standard replication properties when the portal date is missing or not older than the
     * last-replicated date.
     */
    final String REPLICATION_ACTION_STATUS_PROP = "dam:portalReplicationAction";
    final String REPLICATION_LAST_PUBLISHED = "dam:portalReplicationDate";


    private List<String> getActionRels(Resource resource, Asset asset , AccessControlManager accessControlManager) {
        final List<String> actionRels = new ArrayList<>();
        return actionRels;
    }

    /**
     * Chooses a preview path. With a best-fit rendition for maxWidth: a GIF with gifs set uses the
     * original; a best fit that is the original itself, when allowFrame is false, falls back to
     * the service's default thumbnail for the MIME type; otherwise the rendition is addressed
     * under jcr:content/renditions. Without a best fit, the original is used only if the browser
     * can render its type and dam:size is under 5 MB. Example: asset /content/dam/a.png with
     * best-fit rendition r1 gives /content/dam/a.png/jcr:content/renditions/r1. The result is
     * path-escaped.
     */
    private String getThumbnailUrl(Asset asset, int maxWidth, boolean allowFrame, boolean gifs, SlingScriptHelper sling)
    {
        DefaultThumbnailService thumbnailService = sling.getService(DefaultThumbnailService.class);
        // A null asset returns the default thumbnail for no MIME type; this shortcut is taken only
        // when the thumbnail service is available.
        if (thumbnailService != null && asset == null) {
            return thumbnailService.getDefaultThumbnail(null);
        }
        String mimeType = asset.getMimeType();
        Rendition rendition = UIHelper.getBestfitRendition(asset, maxWidth);
        String path;
        if (rendition != null)
        {
            if (("image/gif".equals(mimeType)) && (gifs))
            {
                rendition = asset.getRendition("original");
                path = rendition.getPath();
            }
            else if (("original".equals(rendition.getName())) && (!allowFrame))
            {
                path = thumbnailService.getDefaultThumbnail(mimeType);
            }
            else
            {
                path = asset.getPath() + "/jcr:content/renditions/" + rendition.getName();
            }
        }
        else
        {
            rendition = asset.getRendition("original");
            String size = asset.getMetadata("dam:size") != null ? asset.getMetadata("dam:size").toString() : null;
            if ((rendition != null) && (UIHelper.canRenderOnWeb(rendition.getMimeType())) && (size != null) && (Long.parseLong(size) < 5242880L))
            {
                path = rendition.getPath();
            }
            else
            {
                path = thumbnailService.getDefaultThumbnail(mimeType);
            }
        }
        return Text.escapePath(path);
    }

    /**
     * Convenience form with no node, so the scene7 checks below are skipped and the item counts as
     * a single non-set asset; canRelate is false, so the smart-crop action is never added through
     * this overload.
     */
    private List<String> getActionRels(boolean hasWorkflowAccess, boolean canWrite, boolean canRemove, boolean canModifyAccessControl, boolean canModifyProperties, boolean canAddChild, boolean isExpired, boolean isSubAssetExpired, boolean canManage, boolean isContentFragment)
    {
        return getActionRels(null ,hasWorkflowAccess, canWrite, canRemove, canModifyAccessControl, canModifyProperties, canAddChild, isExpired, isSubAssetExpired, canManage, isContentFragment, false);
    }

    /**
     * Returns the list of action-rel class names that enable toolbar actions for this item. Two
     * flags come from the node: a metadata dam:scene7ID marks it as not a single asset, and a
     * jcr:content dam:s7damType ending in "Set" marks it as a set. Any repository error while
     * reading them is swallowed and leaves both flags at their defaults.
     */
    private List<String> getActionRels(Node nodeRes, boolean hasWorkflowAccess, boolean canWrite, boolean canRemove, boolean canModifyAccessControl, boolean canModifyProperties, boolean canAddChild, boolean isExpired, boolean isSubAssetExpired, boolean canManage, boolean isContentFragment, boolean canRelate)
    {
        List<String> actionRels = new ArrayList();
        boolean isSingleAsset = true;
        boolean isSet = false;
        try{
            if (nodeRes != null) {
                if(nodeRes.hasProperty("jcr:content/metadata/dam:scene7ID")){
                    String s7damType = nodeRes.hasProperty("jcr:content/dam:s7damType") ? nodeRes.getProperty("jcr:content/dam:s7damType").getString() :"";
                    isSingleAsset = false;
                    if (s7damType.endsWith("Set")) {
                        isSet = true;
                    }
                }
            }
        }catch(Exception e){
        }

        // Added unconditionally, so even an expired asset viewed by a non-manager can still be
        // removed from a collection.
        actionRels.add("cq-damadmin-admin-actions-removefromcollection");
        // The empty then-branch skips the copy, publish, move, share and create group when the
        // user cannot manage and the asset or one of its sub-assets is expired; in every other
        // case the else-branch runs. The unpublish, delete and smart-crop entries further down are
        // not subject to this expiry rule.
        if ( (!canManage) && (isExpired || isSubAssetExpired) );
        else
        {
            boolean hasShare = false;
            actionRels.add("cq-siteadmin-admin-actions-copy-activator");

            // The site-admin publish entry needs either workflow read access or write permission;
            // the DAM publish and marketplace entries below need write.
            if ((hasWorkflowAccess) || (canWrite))
            {
                actionRels.add("cq-siteadmin-admin-actions-publish-activator");
            }
            if (canWrite)
            {
                actionRels.add("cq-damadmin-admin-actions-publish-activator");
                // Marketplace share is withheld from sets and content fragments, and the
                // dynamic-media publish entry appears only for items carrying a scene7 ID. The
                // write block further down adds that dynamic-media entry again, so the list can
                // hold it twice.
                if ((!isSet) && (!isContentFragment)) actionRels.add("cq-damadmin-admin-actions-mpshare-activator");
                if (!isSingleAsset)
                {
                    actionRels.add("cq-damadmin-admin-actions-dmpublish-activator");
                }
            }
            if (canRemove)
            {
                actionRels.add("cq-damadmin-admin-actions-move-activator");
            }
            if (canModifyAccessControl)
            {
                hasShare = true;
                actionRels.add("cq-damadmin-admin-actions-adhocassetshare-activator");
                actionRels.add("cq-damadmin-admin-actions-publicLinkShare-activator");
            }
            // hasShare is set only by the access-control branch, so the generic share entry
            // follows exactly when the two share variants were added.
            if (hasShare)
            {
                actionRels.add("cq-damadmin-admin-actions-share-activator");
            }
            if ((canModifyProperties) && (canAddChild))
            {
                actionRels.add("cq-damadmin-admin-actions-create-activator");
            }
        }

        // Unpublish entries depend only on write permission, not on expiry, so an expired asset
        // can still be taken offline by a user who can write.
        if (canWrite)
        {
            actionRels.add("cq-damadmin-admin-actions-unpublish-activator");
            actionRels.add("cq-siteadmin-admin-actions-unpublish-activator");
            if ((!isSet) && (!isContentFragment)) actionRels.add("cq-damadmin-admin-actions-mpunshare-activator");
            if (!isSingleAsset)
            {
                actionRels.add("cq-damadmin-admin-actions-dmpublish-activator");
            }
        }

        if (canRemove)
        {
            actionRels.add("cq-damadmin-admin-actions-delete-activator");
        }
        // canRelate receives the smart-crop render-condition result from _jspService. Example:
        // canWrite only, not expired, node with a scene7 ID and s7damType "ImageSet" yields
        // removefromcollection, copy, site publish, DAM publish, dmpublish, DAM unpublish, site
        // unpublish, dmpublish; marketplace share and unshare are skipped because it is a set.
        if (canRelate) {
            actionRels.add("cq-damadmin-admin-actions-smartcrop-activator");
        }
        return actionRels;
    }
    /**
     * Derives a label for the language root of path. With preventRoot true the root itself gets no
     * label, only paths below it. The last segment of the root is taken as the language code and
     * resolved to a Locale, whose name is given in the JVM default locale. Example: a root
     * /content/dam/fr gives lang "fr" and "French (fr)" in an English JVM; an unresolvable code
     * "xx" gives " (xx)" with a leading space; no root gives "".
     */
    private String getDisplayLanguage(String path, Boolean preventRoot) {
        String lang = null;
        Locale locale = null;
        String name = "";
        String langRoot = LanguageUtil.getLanguageRoot(path);
        if (langRoot != null && (preventRoot && !langRoot.equals(path) || preventRoot == false)) {
            lang = langRoot.substring(langRoot.lastIndexOf("/") + 1);
        }
        if (lang != null) {
          locale = LanguageUtil.getLocale(lang);
          if (locale != null) {
            name = locale.getDisplayLanguage();
          }
          name = name.concat(" (" + lang + ")");
        }
        return name;
    }
    /**
     * True only when metadata dam:merged-type is exactly "template"; a missing property gives
     * false, and any exception is logged through the servlet log and also treated as false.
     */
    private boolean isMergedPrintTemplate(Node nodeRes) {
        try{
            if((nodeRes.hasProperty("jcr:content/metadata/dam:merged-type")) &&
                    ((nodeRes.getProperty("jcr:content/metadata/dam:merged-type").getString()).equals("template"))){
                return true;
            } else {
                return false;
            }
        }
        catch (Exception e) {
            log("Exception occurred while checking whether the asset is Merged print Template " + e.getMessage());
        }
        return false;
    }

    /**
     * An item counts as a merged print asset when it has a jcr:content/related/catalog-pages child
     * node; errors are logged and give false.
     */
    private boolean isMergedPrintAsset(Node nodeRes) {
        try {
            return nodeRes.hasNode("jcr:content/related/catalog-pages");
        }
        catch (Exception e) {
            log("Exception occurred while checking whether the asset is Merged print asset " + e.getMessage());
        }
        return false;
    }

    /**
     * Looks for a rendition named after the node without its last extension plus ".xml". Example:
     * node "brochure.indd" checks jcr:content/renditions/brochure.xml. _jspService adds
     * data-has-indesign-tags to the meta element when this returns true.
     */
    private boolean hasIndesignTags(Node nodeRes) {
        try {
            String resName = getResourceName(nodeRes);
            return nodeRes.hasNode("jcr:content/renditions/" + resName + ".xml");
        }
        catch (Exception e) {
            log("Exception occurred while checking whether the asset has indesign tag's xml exported " + e.getMessage());
        }
        return false;
    }

    /**
     * Strips only the last extension, and only when the dot is not the first character: "a.b.c"
     * becomes "a.b", ".hidden" stays ".hidden" and "readme" stays "readme".
     */
    private static String getResourceName(Node resourcePath)
            throws RepositoryException
    {
        String resName = resourcePath.getName();
        int index = resName.lastIndexOf('.');
        if (index > 0)
        {
            resName = resName.substring(0, index);
        }
        return resName;
    }

    /**
     * Returns "" when the property is absent and null only when the rendition has no property map,
     * so callers test with StringUtils.isNotEmpty rather than a null check.
     */
    private String getProxyRenditionProperty(Rendition proxyRendition, String property)
    {
        ValueMap map = proxyRendition.getProperties();
        String value = null;
        if (map != null)
        {
            value = map.get(property, "");
        }
        return value;
    }

    /**
     * Collects playable video rendition paths keyed by the RENDITION_TYPE values. The original is
     * skipped when the allowOriginal request attribute is false. With the dynamic-media flag on, a
     * rendition carrying dam:proxyUrl produces a remote proxy URL instead of a local path. Later
     * renditions overwrite earlier ones of the same kind, so the last match in iteration order
     * wins, and the map holds only the kinds actually found.
     */
    private Map<String, String> getVideoRenditions(Asset asset, SlingScriptHelper sling)
    {
        String ogg = null;
        String mp4 = null;
        String m4v = null;
        Map<String, String> result = new HashMap();

        SlingHttpServletRequest request = sling.getRequest();

        // allowOriginal defaults to true when the request attribute is absent; when present it
        // must be a Boolean, since it is cast directly.
        boolean allowOriginal = (request.getAttribute("allowOriginal") != null) ? ((Boolean)request.getAttribute("allowOriginal")).booleanValue() : true;

        boolean isRemoteEnabled = false;
        String proxyRendition = null;
        String proxyRenditionMimeType = null;
        String proxyRenditionThumb = null;

        Features featuresService = sling.getService(Features.class);
        // The flag must be both registered and enabled; an unknown flag name returns null from
        // getFeature and leaves remote handling off.
        if ((featuresService.getFeature("com.adobe.dam.asset.dynamicmedia.feature.flag") != null) && (featuresService.isEnabled("com.adobe.dam.asset.dynamicmedia.feature.flag"))) {
            isRemoteEnabled = true;
        }
        Iterator<Rendition> ritr = asset.listRenditions();
        while (ritr.hasNext())
        {
            Rendition rendition = (Rendition)ritr.next();
            String mimeType = rendition.getMimeType();
            if ((!allowOriginal) && ("original".equals(rendition.getName()))) {
                continue;
            }
            String proxyPath = null;
            if (isRemoteEnabled) {
                proxyPath = getProxyRenditionProperty(rendition, "dam:proxyUrl");
            }
            // A proxy URL takes precedence over MIME matching for that rendition. The URL is the
            // service URL, "private/", the registration ID and the proxy path concatenated as they
            // are, with no separators added; the thumbnail points at the image-serving path of the
            // asset, and the three proxy keys are stored together at the end.
            if (StringUtils.isNotEmpty(proxyPath))
            {
                String remoteUrl = DynamicMediaServicesConfigUtil.getServiceUrl(request.getResourceResolver());
                proxyRendition = remoteUrl + "private/" + DynamicMediaServicesConfigUtil.getRegistrationId(request.getResourceResolver()) + proxyPath;
                proxyRenditionMimeType = rendition.getMimeType();
                proxyRenditionThumb = "/is/image" + asset.getPath();
            }
            else if (mimeType != null)
            {
                if (mimeType.equals("video/ogg")) {
                    ogg = rendition.getPath();
                }
                if (mimeType.equals("video/mp4")) {
                    mp4 = rendition.getPath();
                }
                // This test reads the suffix rather than an exact type, so any MIME type ending in
                // m4v, such as video/x-m4v, is taken.
                if (rendition.getMimeType().endsWith("m4v")) {
                    m4v = rendition.getPath();
                }
            }
        }
        if (ogg != null) {
            result.put("rendition.ogg", ogg);
        }
        if (mp4 != null) {
            result.put("rendition.mp4", mp4);
        }
        if (m4v != null) {
            result.put("rendition.m4v", m4v);
        }
        if (proxyRendition != null)
        {
            result.put("rendition.proxy", proxyRendition);
            result.put("rendition.proxy.thumbnail", proxyRenditionThumb);
            result.put("rendition.proxy.mimetype", proxyRenditionMimeType);
        }
        return result;
    }

    /**
     * An asset is a playable video when its MIME type contains "video" or is Flash, and either
     * getVideoRenditions finds something or the original is allowed and its type is one of six
     * directly playable types. Example: video/webm with allowOriginal true is supported;
     * video/x-msvideo with no ogg, mp4, m4v or proxy rendition is not. A null asset or MIME type
     * gives false.
     */
    private boolean isSupportedVideo(Asset asset, SlingScriptHelper sling)
    {
        if (asset != null)
        {
            boolean allowOriginal = (sling.getRequest().getAttribute("allowOriginal") != null) ? ((Boolean)sling.getRequest().getAttribute("allowOriginal")).booleanValue() : true;
            String mimeType = asset.getMimeType();
            if (mimeType == null) {
                return false;
            }
            if ((mimeType.contains("video")) || (mimeType.equals("application/x-shockwave-flash"))) {
                if ((!getVideoRenditions(asset,sling).isEmpty()) || ((allowOriginal) && ((mimeType.equals("video/mp4")) || (mimeType.equals("video/ogg")) || (mimeType.equals("video/quicktime")) || (mimeType.equals("video/webm")) || (mimeType.equals("video/x-ms-wmv")) || (mimeType.equals("application/x-shockwave-flash")))))
                {
                return true;
                }
            }
        }
        return false;
    }

    /**
     * Audio counterpart of getVideoRenditions without the remote proxy branch: it records ogg,
     * mpeg and wav paths, accepting both the x-wav and wav spellings, with the last match winning
     * and the original skipped when not allowed.
     */
    private Map<String, String> getAudioRenditions(Asset asset, SlingScriptHelper sling)
    {
        String ogg = null;
        String mpeg = null;
        String wav = null;
        Map<String, String> result = new HashMap();

        SlingHttpServletRequest request = sling.getRequest();

        boolean allowOriginal = (request.getAttribute("allowOriginal") != null) ? ((Boolean)request.getAttribute("allowOriginal")).booleanValue() : true;

        Iterator<Rendition> ritr = asset.listRenditions();
        while (ritr.hasNext())
        {
            Rendition rendition = (Rendition)ritr.next();
            if ((!allowOriginal) && ("original".equals(rendition.getName()))) {
                continue;
            }
            if (rendition.getMimeType().equals("audio/ogg")) {
                ogg = rendition.getPath();
            }
            if (rendition.getMimeType().equals("audio/mpeg")) {
                mpeg = rendition.getPath();
            }
            if ((rendition.getMimeType().equals("audio/x-wav")) || (rendition.getMimeType().equals("audio/wav"))) {
                wav = rendition.getPath();
            }
        }
        if (ogg != null) {
            result.put("rendition.ogg", ogg);
        }
        if (mpeg != null) {
            result.put("rendition.mpeg", mpeg);
        }
        if (wav != null) {
            result.put("rendition.wav", wav);
        }
        return result;
    }

    /**
     * Audio is supported when the MIME type contains "audio" and either a recognised rendition
     * exists or the original is allowed and is mpeg, ogg or x-wav; audio/wav is accepted as a
     * rendition but not as a directly playable original.
     */
    private boolean isSupportedAudio(Asset asset, SlingScriptHelper sling)
    {
        if (asset != null)
        {
            boolean allowOriginal = (sling.getRequest().getAttribute("allowOriginal") != null) ? ((Boolean)sling.getRequest().getAttribute("allowOriginal")).booleanValue() : true;
            String mimeType = asset.getMimeType();
            if (mimeType == null) {
                return false;
            }
            if ((mimeType.contains("audio")) &&
                    ((!getAudioRenditions(asset,sling).isEmpty()) || ((allowOriginal) && ((mimeType.equals("audio/mpeg")) || (mimeType.equals("audio/ogg")) || (mimeType.equals("audio/x-wav"))))))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Same default-true reading of allowOriginal as the rendition helpers, for callers that hold
     * only the servlet request.
     */
    private boolean isOriginalAllowed(HttpServletRequest request)
    {
        boolean allowOriginal = (request.getAttribute("allowOriginal") != null) ? ((Boolean)request.getAttribute("allowOriginal")).booleanValue() : true;
        return allowOriginal;
    }
    private String getResourceTitle(Resource resource, String defaultTitle) {
      return DamUtil.getTitle(resource);
    }

    /**
     * Builds the queue text only for positive positions; "Activate" yields the publication message
     * and any other action, including "", the un-publication message. Example: position 3 with
     * "Activate" gives "Publication Pending. #3 in the queue." in the request language; 0 gives
     * "".
     */
    private String getStatus(int queuePos, String actionType, I18n i18n)
    {
      String status = "";
      if (queuePos > 0) {
        if ("Activate".equals(actionType))
          status = i18n.get("Publication Pending. #{0} in the queue.", "0 is the position in the queue", new Object[] { Integer.valueOf(queuePos) });
        else 
          status = i18n.get("Un-publication Pending. #{0} in the queue.", "0 is the position in the queue", new Object[] { Integer.valueOf(queuePos) });
      }
      return status;
    }

    /**
     * Uses the pending entry furthest back in the queue together with its action, and increments
     * tail so a position of 0 is reported as #1. Example: entries at 0 and 3 produce "#4" with the
     * action of the entry at 3; no pending entries leave tail at -1, which becomes 0 and yields
     * "".
     */
    private String getPublicationPendingStatus(ReplicationStatus replStatus, I18n i18n) {
      if (replStatus == null) return "";      
      String actionType = "";
      int tail = -1;
      for (ReplicationQueue.Entry entry : replStatus.getPending()) {
        if (entry.getQueuePosition() > tail) {
          tail = entry.getQueuePosition();
          actionType = entry.getAction().getType().getName();
        }
      }
      tail++;
     
      return getStatus(tail, actionType, i18n);
    }
    
    /**
     * Variant fed from the per-request buildEntryMap, whose pairs hold the action name and queue
     * position by path, with the same +1 adjustment; a path missing from the map yields "".
     */
    private String getPublicationPendingStatus(HttpServletRequest request, Resource resource, I18n i18n) {
      String actionType = "";
      int tail = -1;
      String path = resource.getPath();
      Map<String,Pair<String,Integer>> resEntryMap = (Map<String,Pair<String,Integer>>)request.getAttribute("buildEntryMap");
      if (resEntryMap != null && resEntryMap.containsKey(path)) {
        Pair<String,Integer> pair = resEntryMap.get(path);
        actionType = pair.getKey();
        tail = pair.getValue();
      }
      tail++;

      return getStatus(tail, actionType, i18n);
    }
    
    /**
     * Joins "On Time: …" and "Off Time: …" with a newline only when both exist; a null map or
     * neither property gives "".
     */
    private String getOnOffTimeStatus(ValueMap page, I18n i18n, Locale locale) 
    {
	  if (page == null)
	    return "";
      Calendar onTime = page.get("onTime", Calendar.class);
      Calendar offTime = page.get("offTime", Calendar.class);
      String status = "";
      if (onTime != null) {
        status += i18n.get("On Time") + ": ";
        status += formatTime(locale, onTime.getTimeInMillis());
      }
      if (offTime != null) {
    	  status +=(status.length() >0 ? "\n":"");
    	status += i18n.get("Off Time") + ": "; 
        status += formatTime(locale, offTime.getTimeInMillis());
      }
      
      return status;
    }
    
    /**
     * Formats in the medium localized date-time style of the given locale, in the server's default
     * time zone.
     */
    private String formatTime(Locale locale, Long timestamp) {
      DateTimeFormatter dateFormat = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM).withLocale(locale);     
	  Date time =  new Date(timestamp.longValue()); 
      ZonedDateTime nowInUTC = ZonedDateTime.ofInstant(time.toInstant(), ZoneId.systemDefault());
      return nowInUTC.format(dateFormat);
    }
    
    /**
     * Result holder filled by getPublicationStatus and getOtherPublicationStatus; action is
     * "PUBLISH", "UNPUBLISH" or null when nothing is known, pending marks a queued replication and
     * later a scheduled workflow.
     */
    private static class PublicationStatus {
        private String action;
        private boolean pending, later;

        private Date lastReplicationDate;
        private String pendingStatus, laterStatus;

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
         * Maps the action to an icon name; action must have been set before calling, and a value
         * other than the two known actions gives null.
         */
        public String getIcon() {
            String icon = null;
            if (action.equalsIgnoreCase("PUBLISH")) icon = "globe";
            else if (action.equalsIgnoreCase("UNPUBLISH")) icon = "globeStrike";
            return icon;
        }
        /**
         * Pending is checked after later, so when both flags are set the pending label wins.
         */
        public String getBriefStatus() {
            String status = "";
            if (isLater()) status = "Later";
            if (isPending()) status = "Pending";
            return status;
        }
        /**
         * Same precedence as getBriefStatus, returning the stored localized text instead of the
         * short label.
         */
        public String getDetailedStatus() {
            String status = "";
            if (isLater()) status = laterStatus;
            if (isPending()) status = pendingStatus;
            return status;
        }
      }
    
    /**
     * Returns the action type name of the pending replication. When buildEntryMap exists it is the
     * only source, even if this path is missing from it; otherwise the entry with the highest
     * queue position in ReplicationStatus decides. Returns "" when nothing is pending.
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
     * Works through three sources in order: the replication queue, then scheduled activation or
     * deactivation workflows, then the last replication properties on jcr:content. Each later
     * source is consulted only when the earlier ones found nothing pending or scheduled.
     */
    private PublicationStatus getOtherPublicationStatus(HttpServletRequest request, Resource resource, I18n i18n) {
      PublicationStatus status = new PublicationStatus();
      
      String pendingStatus = "";
      if (request.getAttribute("buildEntryMap") != null) {
        pendingStatus = getPublicationPendingStatus(request, resource, i18n);
      } else {
        pendingStatus = getPublicationPendingStatus(resource.adaptTo(ReplicationStatus.class), i18n);
      }
      
      if (pendingStatus.length() > 0) {
        status.setPending(true);
        status.setPendingStatus(pendingStatus);
        // getPendingAction reads the same source as the pending text above, so "Activate" means
        // publish and any other queued action is treated as unpublish.
        if ("Activate".equals(getPendingAction(request, resource)))
          status.setAction("PUBLISH");
        else status.setAction("UNPUBLISH");   
      } else { 
        List<Workflow> scheduledWorkflows = getScheduledWorkflows(resource.adaptTo(WorkflowStatus.class));
        if (!scheduledWorkflows.isEmpty()) {
          status.setLater(true);
          String laterStatus = getScheduledStatus(scheduledWorkflows, i18n, resource, request);
          status.setLaterStatus(laterStatus);
          // getScheduledWorkflows sorts by start time ascending, so the last element is the most
          // recently started workflow and decides the action.
          if (isScheduledActivationWorkflow(scheduledWorkflows.get(scheduledWorkflows.size() - 1)))
            status.setAction("PUBLISH");
          else status.setAction("UNPUBLISH");
        }
      } 
      
      // finally, if the jcr:content has published/unpublished last set that so that the resource shows as published/unpublished
      if (!status.isPending() && !status.isLater()) {
        // Only the last replication date and action are copied here; an action other than Activate
        // or Deactivate leaves the action null.
        final Resource content = resource.getChild("jcr:content");
        if (content != null) {
          final ValueMap valueMap = content.getValueMap();
          Calendar lastReplicated = valueMap.get(ReplicationStatus.NODE_PROPERTY_LAST_REPLICATED, Calendar.class);
          if (lastReplicated != null) {
            status.setLastReplicationDate(lastReplicated.getTime());
          }  
          String action = valueMap.get(ReplicationStatus.NODE_PROPERTY_LAST_REPLICATION_ACTION, String.class);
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
     * Prefers the portal replication properties when dam:portalReplicationAction exists and either
     * the portal date is missing or both dates exist and the portal date is not earlier than the
     * last-replicated date. Example: portal 10:05 and last replicated 10:00 uses the portal
     * values; a portal date with no last-replicated date falls back to getOtherPublicationStatus.
     * Errored portal actions also fall back, and an unrecognised action returns an empty status.
     */
    private PublicationStatus getPublicationStatus(HttpServletRequest request, Resource resource, I18n i18n) {
        PublicationStatus status = new PublicationStatus();
        final Resource content = resource.getChild("jcr:content");
        if (content != null) {
          final ValueMap valueMap = content.adaptTo(ValueMap.class);
          if (valueMap.containsKey(REPLICATION_ACTION_STATUS_PROP) && (!valueMap.containsKey(REPLICATION_LAST_PUBLISHED) || // use the portal value if the time is unknown, else...
          (valueMap.get(ReplicationStatus.NODE_PROPERTY_LAST_REPLICATED, Calendar.class) != null && (valueMap.get(REPLICATION_LAST_PUBLISHED, Calendar.class)).compareTo(valueMap.get(ReplicationStatus.NODE_PROPERTY_LAST_REPLICATED, Calendar.class)) >= 0))) {
            //  ...use portal if the portal time is after the AEM publication status time              	
            String action = valueMap.get(REPLICATION_ACTION_STATUS_PROP, String.class);
            Calendar replicationDate = valueMap.get(REPLICATION_LAST_PUBLISHED, Calendar.class);
            // Queued portal actions report pending with a generic message, because these
            // properties carry no queue position.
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
              if (replicationDate != null) {
                status.setLastReplicationDate(replicationDate.getTime());   
              }
            }
            
            if ("Deactivate".equals(action)) {
              status.setAction("UNPUBLISH");
              if (replicationDate != null) {
                status.setLastReplicationDate(replicationDate.getTime());   
              }
            }
            if ("ActivateErrored".equals(action) || "DeactivateErrored".equals(action)) {
              // trickle down if error occurred to true replication status values
              return getOtherPublicationStatus(request, resource, i18n);
            } else 
              return status;
          } // else - portal values were not correct or not in place
          else {
            return getOtherPublicationStatus(request, resource, i18n);
          }
        } else {
          return getOtherPublicationStatus(request, resource, i18n);
        }
    }

 

    /**
     * Uses the request's own resource; the request must be a SlingHttpServletRequest because it is
     * cast.
     */
    private PublicationStatus getPublicationStatus(HttpServletRequest request, I18n i18n) {
        return getPublicationStatus(request, ((SlingHttpServletRequest)request).getResource(), i18n);
    }

    /**
     * Builds the multi-line "later" text, one block per workflow separated by a blank line.
     * Activation blocks may add a version line from the workflow's "versions" JSON, keyed by this
     * resource's path; a missing key throws JSONException, which is caught so only the version
     * line is dropped. Each block ends with the scheduled time from absoluteTime, if set, and the
     * initiator's formatted name in parentheses.
     */
    private String getScheduledStatus(List<Workflow> scheduledWorkflows, I18n i18n, Resource resource, HttpServletRequest request)
    {
      SlingHttpServletRequest slingRequest = (SlingHttpServletRequest)request;
      String path = resource.getPath();
      StringBuilder status = new StringBuilder();
      int i = 0;
      for (Workflow workflow : scheduledWorkflows) {
        if (i > 0) {
          status.append("\n\n");
        }
        if (isScheduledActivationWorkflow(workflow)) {
          status.append(i18n.get("Publication Pending")).append("\n");
          try {
            String versionsNames = workflow.getWorkflowData().getMetaDataMap().get("versions", String.class);
            if (versionsNames != null) {
              JSONObject json = new JSONObject(versionsNames);
              String title = json.get(path).toString();
              if (StringUtils.isNotEmpty(title)) {
                status.append(i18n.get("Version")).append(": ").append(title).append("\n");
              }
            }
          }
          catch (JSONException ignore) {
          }
        }
        else {
          status.append(i18n.get("Un-publication Pending")).append("\n");
        }
        status.append(i18n.get("Scheduled")).append(": ");
        
        Long timestamp = workflow.getWorkflowData().getMetaDataMap().get("absoluteTime", Long.class);
        if (timestamp != null)
          status.append(formatTime(slingRequest.getLocale(), timestamp));
        status.append(" (");
        status.append(AuthorizableUtil.getFormattedName(slingRequest.getResourceResolver(), workflow.getInitiator()));
        status.append(")");
        i++;
      }

      return status.toString();
    }

    /**
     * Keeps only workflows of the scheduled activation or deactivation models and sorts them by
     * start time, oldest first; a null WorkflowStatus yields an empty list.
     */
    private List<Workflow> getScheduledWorkflows(WorkflowStatus workflowStatus) {
      List scheduledWorkflows = new LinkedList();
      if (workflowStatus != null) {
        for (Workflow workflow : workflowStatus.getWorkflows(false)) {
          if ((isScheduledActivationWorkflow(workflow)) || (isScheduledDeactivationWorkflow(workflow))) {
            scheduledWorkflows.add(workflow);
          }
        }
      }
      Collections.sort(scheduledWorkflows, new Comparator<Workflow>()
      {
        public int compare(Workflow one, Workflow two)
        {
          return one.getTimeStarted().compareTo(two.getTimeStarted());
        }
      });
      return scheduledWorkflows;
    }

    /**
     * Recognises the scheduled activation models under both the /etc and /var workflow locations,
     * including the tree variant; the deactivation check below has no tree variant.
     */
    private boolean isScheduledActivationWorkflow(Workflow workflow) {
      if (workflow != null) {
        return (workflow.getWorkflowModel().getId().equals("/etc/workflow/models/scheduled_activation/jcr:content/model")) || 
          (workflow.getWorkflowModel().getId().equals("/var/workflow/models/scheduled_activation")) || 
          (workflow.getWorkflowModel().getId().equals("/var/workflow/models/scheduled_tree_activation"));
      }
      return false;
    }

    private boolean isScheduledDeactivationWorkflow(Workflow workflow) {
      if (workflow != null) {
        return (workflow.getWorkflowModel().getId().equals("/etc/workflow/models/scheduled_deactivation/jcr:content/model")) || 
          (workflow.getWorkflowModel().getId().equals("/var/workflow/models/scheduled_deactivation"));
      }
      return false;
    }
        
    /**
     * Resolves the card view settings as JSON. The view name comes from the user's preferences,
     * unless the insight attribute is set or no preference exists, in which case "large" is used.
     * If a configuration resource exists for that view, its card width, insight flag, date format
     * and properties are copied; otherwise a built-in default with all ten properties, insight off
     * and an empty date format is returned. A repository error while reading preferences is
     * ignored, and a JSONException leaves the object as built so far.
     */
    private JSONObject getViewSettings(SlingScriptHelper sling) {
        final Authorizable auth = sling.getRequest().getResourceResolver().adaptTo(Authorizable.class);
        final UserPropertiesManager upMgr =  sling.getRequest().getResourceResolver().adaptTo(UserPropertiesManager.class);
        Resource resource = null;
        String viewSetting = null;
        JSONObject viewSettingsJSON = null;
        ValueMap preferences = null;
        UserProperties up;
        try
        {
            up = upMgr.getUserProperties(auth.getID(), "");
            if(up!=null)
            {
                resource = up.getResource("preferences");
            }
        }
        catch (RepositoryException e)
        {
        }
          // A missing preferences resource leaves viewSetting null, which the default rule below
          // then replaces.
          if(resource!=null)
            viewSetting = (String)resource.getValueMap().get(VIEW_SETTINGS_PREFERENCE_NAME);

        // the default view is used for insight requests and when no preference is set
        if(sling.getRequest().getAttribute(SHOW_INSIGHT)!=null)
          viewSetting = DEFAULT_VIEW_SETTING_NAME;
        else if (viewSetting == null)
          viewSetting = DEFAULT_VIEW_SETTING_NAME;

        ValueMap viewConfig = null;
        try
        {
          viewConfig = getViewConfigValueMap(viewSetting, sling);
          //if view preference setting does not exist, return large view settings
          if(viewConfig == null)
            {
            // Fallback when no configuration resource exists for the chosen view, including a
            // preference naming a view without configuration; the name reported is then "large",
            // not the stored preference.
            viewSettingsJSON = new JSONObject();
            viewSettingsJSON.put(VIEW_SETTINGS_PN_NAME, DEFAULT_VIEW_SETTING_NAME);
            viewSettingsJSON.put(VIEW_SETTINGS_PN_CARD_WIDTH, 242L);
            viewSettingsJSON.put(VIEW_SETTINGS_PN_INSIGHT, false);
            viewSettingsJSON.put(VIEW_SETTINGS_PN_DATE_FORMAT, "");

            String[] props = new String[]{VIEW_PN_LAST_MODIFICATION, VIEW_PN_IS_MERGED_PRINT_TEMPLATE, VIEW_PN_CHECKED_OUT_BY, VIEW_PN_PUBLISHED_DATE,
                                          VIEW_PN_STATUS, VIEW_PN_IS_ASSETEXPIRED, VIEW_PN_SIZE, VIEW_PN_COMMENTS_COUNT, VIEW_PN_RESOLUTION, VIEW_PN_AVERAGE_RATING};

            viewSettingsJSON.put(VIEW_SETTINGS_PN_PROPS, new JSONArray(props));
            }
          else
            {
            viewSettingsJSON = new JSONObject();
            viewSettingsJSON.put(VIEW_SETTINGS_PN_NAME, viewSetting);
            viewSettingsJSON.put(VIEW_SETTINGS_PN_CARD_WIDTH, viewConfig.get(VIEW_SETTINGS_PN_CARD_WIDTH));
            viewSettingsJSON.put(VIEW_SETTINGS_PN_INSIGHT, viewConfig.get(VIEW_SETTINGS_PN_INSIGHT));
            viewSettingsJSON.put(VIEW_SETTINGS_PN_DATE_FORMAT, viewConfig.get(VIEW_SETTINGS_PN_DATE_FORMAT, ""));
            String[] props;
            props = (String[])viewConfig.get(VIEW_SETTINGS_PN_PROPS, String[].class);
            viewSettingsJSON.put(VIEW_SETTINGS_PN_PROPS, new JSONArray(props));
            }
        }
        catch (JSONException e)
        {
        }
        return viewSettingsJSON;
    }

  /**
   * Looks up the view configuration through context-aware configuration relative to the tenant's
   * assets root, under bucket "settings" and name "dam/assetview/<view>"; returns null when the
   * resolver service is unavailable.
   */
  private Resource getViewConfigResource(String viewSetting, SlingScriptHelper sling)
  {
    ConfigurationResourceResolver rr =  sling.getService(ConfigurationResourceResolver.class);
    if(rr!=null)
      return rr.getResource(sling.getRequest().getResourceResolver().getResource(DamUtil.getTenantAssetsRoot(sling.getRequest().getResourceResolver())), VIEW_SETTINGS_CONFIG_BUCKET, VIEW_SETTINGS_CONFIG_PATH+"/"+viewSetting);
    return null;
  }

  private ValueMap getViewConfigValueMap(String viewSetting, SlingScriptHelper sling){
    Resource viewConfig = getViewConfigResource(viewSetting, sling);
    if(viewConfig != null){
      return viewConfig.getValueMap();
    }
    return null;
  }
    /**
     * Copies the JSON array into a list; a null array gives an empty list, and a JSONException
     * stops the copy while keeping the entries read before it.
     */
    private List<String> getViewSettingProperties(JSONArray propsArray) {
        List<String> props = new ArrayList<String>();
        try{
          if(propsArray!=null)
            {
              for(int i = 0; i< propsArray.length(); i++)
                props.add(propsArray.getString(i));

            }
        }
        catch (JSONException e) {
        }
        return props;
    }

    /**
     * True only when jcr:content has contentFragment set to true and the fragment editor resource
     * is visible to this resolver; without that editor the item is handled as an ordinary asset.
     */
    private boolean isContentFragment(Resource resource)
    {
      Resource jcrContent = resource.getChild("jcr:content");
      boolean isContentFragment = false;
      if (jcrContent != null) {
        ValueMap properties = jcrContent.adaptTo(ValueMap.class);
        isContentFragment = properties.get("contentFragment", Boolean.valueOf(false)).booleanValue();
      }
      if (!isContentFragment) {
        return false;
      }
      Resource fragmentEditor = resource.getResourceResolver().getResource("/libs/dam/cfm/admin/content/fragment-editor");
      if (fragmentEditor != null) {
        return true;
      }
      return false;
    }
    
    /**
     * Asks the live relationship manager whether the resource takes part in a live relationship;
     * _jspService uses the answer both for the Live Copy label and as the live-copy action flag.
     */
    private boolean isLiveCopy(Resource resource)
    {
      ResourceResolver rr = resource.getResourceResolver();
      LiveRelationshipManager lrm = rr.adaptTo(LiveRelationshipManager.class);    
      return lrm.hasLiveRelationship(resource);
    }

    /**
     * This chain of overloads fills trailing flags with defaults and ends in the full version
     * below: fragment, archive and snippet-template default to false, downloadable to true, and
     * canEditFragment to false in the three shortest forms.
     */
    private List<String> getAssetActionRels(boolean hasProperties, boolean isOpenable, boolean addToWorkflow, boolean isEditable, boolean isAnnotateable, boolean isAdmin, boolean isExpired, boolean isSubAssetExpired) {
        return getAssetActionRels(hasProperties, isOpenable, addToWorkflow, isEditable, isAnnotateable, isAdmin, isExpired, isSubAssetExpired, false, false, false, true, false);
    }

    private List<String> getAssetActionRels(boolean hasProperties, boolean isOpenable, boolean addToWorkflow, boolean isEditable, boolean isAnnotateable, boolean isAdmin, boolean isExpired, boolean isSubAssetExpired, boolean isFragment) {
        return getAssetActionRels(hasProperties, isOpenable, addToWorkflow, isEditable, isAnnotateable, isAdmin, isExpired, isSubAssetExpired, isFragment, false, false, true, false);
    }

    private List<String> getAssetActionRels(boolean hasProperties, boolean isOpenable, boolean addToWorkflow, boolean isEditable, boolean isAnnotateable, boolean isAdmin, boolean isExpired, boolean isSubAssetExpired, boolean isFragment, boolean isArchive) {
        return getAssetActionRels(hasProperties, isOpenable, addToWorkflow, isEditable, isAnnotateable, isAdmin, isExpired, isSubAssetExpired, isFragment, isArchive, false, true, false);
    }

    /**
     * From this form on canEditFragment defaults to true, while the stock flags, launch creation
     * and live-copy access default to false in the following overloads.
     */
    private List<String> getAssetActionRels(boolean hasProperties, boolean isOpenable, boolean addToWorkflow, boolean isEditable, boolean isAnnotateable, boolean isAdmin, boolean isExpired, boolean isSubAssetExpired, boolean isFragment, boolean isArchive, boolean isSnippetTemplate, boolean isDownloadable) {
        return getAssetActionRels(hasProperties, isOpenable, addToWorkflow, isEditable, isAnnotateable, isAdmin, isExpired, isSubAssetExpired, isFragment, isArchive, isSnippetTemplate, isDownloadable, true);
    }
    
    private List<String> getAssetActionRels(boolean hasProperties, boolean isOpenable, boolean addToWorkflow, boolean isEditable, boolean isAnnotateable, boolean isAdmin, boolean isExpired, boolean isSubAssetExpired, boolean isFragment, boolean isArchive, boolean isSnippetTemplate, boolean isDownloadable, boolean canEditFragment) {
        return getAssetActionRels(hasProperties,isOpenable,addToWorkflow, isEditable,isAnnotateable, isAdmin, isExpired, isSubAssetExpired, isFragment, isArchive, isSnippetTemplate, isDownloadable, canEditFragment, false, false, false);
    }    
    private List<String> getAssetActionRels(boolean hasProperties, boolean isOpenable, boolean addToWorkflow, boolean isEditable, boolean isAnnotateable, boolean isAdmin, boolean isExpired, boolean isSubAssetExpired, boolean isFragment, boolean isArchive, boolean isSnippetTemplate, boolean isDownloadable, boolean canEditFragment, boolean isStockAsset, boolean isLicensed, boolean isStockAccessible) {
        return getAssetActionRels(hasProperties,isOpenable,addToWorkflow, isEditable,isAnnotateable, isAdmin, isExpired, isSubAssetExpired, isFragment, isArchive, isSnippetTemplate, isDownloadable, canEditFragment, isStockAsset, isLicensed, isStockAccessible, false);
    }

    private List<String> getAssetActionRels(boolean hasProperties, boolean isOpenable, boolean addToWorkflow, boolean isEditable, boolean isAnnotateable, boolean isAdmin, boolean isExpired, boolean isSubAssetExpired, boolean isFragment, boolean isArchive, boolean isSnippetTemplate, boolean isDownloadable, boolean canEditFragment, boolean isStockAsset, boolean isLicensed, boolean isStockAccessible, boolean canCreateLaunch) {
        return getAssetActionRels(hasProperties,isOpenable,addToWorkflow, isEditable,isAnnotateable, isAdmin, isExpired, isSubAssetExpired, isFragment, isArchive, isSnippetTemplate, isDownloadable, canEditFragment, isStockAsset, isLicensed, isStockAccessible, canCreateLaunch, false);
    }
        
    /**
     * Builds the asset-specific action rels, with createworkflow added first in every case.
     * Duplicates can occur: open-activator when both isOpenable and addToWorkflow are set, and
     * createlaunch when an editable fragment is also openable with canCreateLaunch. Example: an
     * openable, non-expired, downloadable image with properties and edit rights gets workflow,
     * properties, collection, desktop, tags, open, versioning, reprocess, live copy, relation,
     * edit and download entries.
     */
    private List<String> getAssetActionRels(boolean hasProperties, boolean isOpenable, boolean addToWorkflow, boolean isEditable, boolean isAnnotateable, boolean isAdmin, boolean isExpired, boolean isSubAssetExpired, boolean isFragment, boolean isArchive, boolean isSnippetTemplate, boolean isDownloadable, boolean canEditFragment, boolean isStockAsset, boolean isLicensed, boolean isStockAccessible, boolean canCreateLaunch, boolean liveCopyAccess) {
      List<String> actionRels = new ArrayList();

      actionRels.add("cq-damadmin-admin-actions-createworkflow");

      // Fragment editing is offered only when the caller can edit fragments; launch creation is
      // nested under it here and again under the openable branch.
      if (isFragment && canEditFragment) {
        actionRels.add("aem-assets-admin-actions-edit-fragment-activator");
        if (canCreateLaunch) {
        	actionRels.add("cq-damadmin-admin-actions-createlaunch");
        }
      }

      if (hasProperties) {
        if (!isFragment) {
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

      if (isOpenable) {
        actionRels.add("cq-damadmin-admin-actions-open-activator");
        actionRels.add("aem-assets-admin-actions-shoppableedit-activator"); 
        actionRels.add("cq-damadmin-admin-actions-createversion");
        actionRels.add("dam-asset-reprocessassets-action-activator");
        if (!isFragment) {
          actionRels.add("cq-damadmin-admin-actions-createlivecopy");
          actionRels.add("cq-siteadmin-admin-actions-relate-activator");
          actionRels.add("cq-siteadmin-admin-actions-unrelate-activator");
        } else {
          if(liveCopyAccess) {
            actionRels.add("cq-damadmin-admin-actions-createlivecopy");
          }
          if (canCreateLaunch) {
            actionRels.add("cq-damadmin-admin-actions-createlaunch");
          }
        }
      }

      if (addToWorkflow) {
        actionRels.add("cq-damadmin-admin-actions-open-activator");
        actionRels.add("icon-note");
      }

      // Editing needs an editable item or a fragment, and either admin rights or a non-expired
      // asset; sub-asset expiry does not block editing, only download. The generic edit entry is
      // left out when the fragment editor entry was already added above.
      if ((isEditable || isFragment) && (isAdmin || (!isExpired))) {
        if (!isFragment || !canEditFragment) {
          actionRels.add("aem-assets-admin-actions-edit-activator");
        }
        actionRels.add("dam-assetedit-action-select");
      }

      if (isAnnotateable) {
        actionRels.add("aem-assets-admin-actions-annotate-activator");
        actionRels.add("cq-project-admin-actions-annotate-activator");
      }

      // Download requires isDownloadable plus admin rights or neither the asset nor a sub-asset
      // being expired; fragments get their own download action.
      if ((isAdmin || ((!isExpired) && (!isSubAssetExpired))) && (isDownloadable)) {
        if (!isFragment) {
          actionRels.add("cq-damadmin-admin-actions-download-activator");
        } else {
          actionRels.add("cq-damadmin-admin-actions-downloadcf-activator");
        } 
      }

      if (isArchive) {
        actionRels.add("cq-damadmin-admin-actions-extract-activator");
      }

      if (isOpenable && (isSnippetTemplate)) {
        actionRels.add("cq-damadmin-admin-actions-createsnippet-activator");
      }

      // Stock actions appear only when stock is accessible and the item is a stock asset; licensed
      // items get license-again instead of license.
      if ((isStockAccessible) && (isStockAsset)) {
        actionRels.add("cq-damadmin-admin-actions-stock-viewsimilar-activator");
        actionRels.add("cq-damadmin-admin-actions-stock-viewexternal-activator");
        if (!isLicensed) {
          actionRels.add("cq-damadmin-admin-actions-stock-license-activator");
        } else {
          actionRels.add("cq-damadmin-admin-actions-stock-licenseagain-activator");
        }
      }
      return actionRels;
    }
    
    /**
     * Checks dc:format on the given resource, which _jspService passes as the metadata resource;
     * ResourceUtil.getValueMap yields an empty map for a null resource, so a missing metadata node
     * gives false.
     */
    private boolean isArchive(Resource resource)
    {
      ValueMap valueMap = ResourceUtil.getValueMap(resource);
      return valueMap.get("dc:format", "").equals("application/zip");
    }
    
    /**
     * Print assets count as editable exactly when isIdsTemplateAsset accepts them; this wrapper
     * only adds its own log message.
     */
    private boolean isEditablePrintAsset(Node assetNode) {
        try{
            return isIdsTemplateAsset(assetNode);
        }
        catch (Exception e) {
            log("Exception occurred while checking whether the asset is editable print asset " + e.getMessage());
        }
        return false;
    }

    /**
     * True when metadata carries dam:templateType with any value other than "catalog"; a missing
     * jcr:content/metadata node makes getNode throw, which is logged and gives false.
     */
    private boolean isIdsTemplateAsset(Node nodeRes) {
    try {
        Node nodeMetaData = nodeRes.getNode("jcr:content/metadata");
        if(nodeMetaData.hasProperty("dam:templateType") && 
           !("catalog".equals(nodeMetaData.getProperty("dam:templateType").getString()))){
            return true;
        }
        return false;
    }
    catch (Exception e) {
      log("Exception occurred while getting indesign template asset type" + e.getMessage());
    }
    return false;
  }
    
    /**
     * Treats an asset as remote when its repository path starts with the mount point string. The
     * marker "INVALID PATH" that _jspService stores for an unconfigured provider does not begin
     * with a slash, so it matches no absolute path.
     */
    private boolean isRemoteAsset(Asset asset, String mountPoint){
        final String repPath = asset.adaptTo(Resource.class).getPath();
        if(repPath.startsWith(mountPoint)){
            return true;
        }
        return false;
    }
    /**
     * Returns metadata dam:templateType as stored; any failure, including a missing property, is
     * logged and yields "INDESIGN", which _jspService upper-cases into the type label.
     */
    private String getTemplateType(Asset asset) {
        try{
            Node assetNode = asset.adaptTo(Node.class);
            Node metaDataNode = assetNode.getNode("jcr:content/metadata");
            return metaDataNode.getProperty("dam:templateType").getString();
        }
        catch (Exception e){
            log("Exception occurred while checking whether the asset" + " indesign template asset " + e.getMessage());
        }
        return "INDESIGN";
    }

    /**
     * A catalog page is an item whose jcr:content has idsprint-master set to true; a missing
     * content node gives false and errors are ignored.
     */
    boolean isCatalogPage(Resource assetRes) {
    boolean catalogPage = false;
    Resource contentRes = assetRes.getChild("jcr:content");
    if (contentRes != null) {
      Node contentNode = contentRes.adaptTo(Node.class);
      try {
        if ((contentNode != null) &&
          (contentNode.hasProperty("idsprint-master")) &&
          (contentNode.getProperty("idsprint-master").getBoolean())) {
          catalogPage = true;
        }
      }
      catch (Exception ignore) {}
    }
    return catalogPage;
  }

    /**
     * Case-insensitive membership test; a null s returns false, and each array element must be
     * non-null.
     */
    private boolean contains(String[] array, String s) 
    {
      for (String item : array) {
        if (item.equalsIgnoreCase(s)) {
          return true;
        }
      }
      return false;
    }
    
    /**
     * Locking counts as enabled when the lock action exists in the overlay and its disabled
     * property is not true; a missing action resource means locking is off.
     */
    private boolean isLockingEnabled(ResourceResolver resolver) {
		boolean isEnabled = false;

		Resource lock = resolver.getResource("/mnt/overlay/wcm/core/content/damadmin/actions/lock");
		if (lock != null) {
			isEnabled = true;
			ValueMap valueMap = lock.getValueMap();
			boolean disabled = valueMap.get("disabled", false);

			if (disabled) {
				isEnabled = false;
			}
		}

		return isEnabled;
	}
	/**
	 * Checks whether the node or its jcr:content is locked by a user other than the current one.
	 * @param node
	 * @return true if locked by someone else, also true if the node is missing or the owner can't be determined.
	 */
	private boolean isLocked(ResourceResolver resolver, Node node) {
		boolean isLocked = false;
		try {
			String owner = "";
			Session session = resolver.adaptTo(Session.class);
			LockManager lockManager = session.getWorkspace().getLockManager();
			if (node == null) {
				return true;
			}
			// The node's own lock is checked first; only an unlocked node falls back to its
			// jcr:content lock. The recorded lock owner is then compared with the current user's
			// ID, so a lock held by the current user does not count.
			if (node.isLocked()) {
				isLocked = true;
                Lock l = lockManager.getLock(node.getPath());
                owner = l.getLockOwner();
			} else if (node.hasNode("jcr:content")) {
				Node content = node.getNode("jcr:content");
				if (content.isLocked()) {
					isLocked = true;
					Lock l = lockManager.getLock(content.getPath());
					owner = l.getLockOwner();
				}
			}

			if (isLocked) {
				User currentUser = resolver.adaptTo(User.class);
				if (currentUser.getID().equals(owner)) {
					isLocked = false;
				} else {
					isLocked = true;
				}
			}
        } catch (Exception e) {
			log("Exception occurred while checking whether the node is locked: " + e.getMessage());
			// Any exception, such as an unavailable session or user, reports the node as locked,
			// which in _jspService keeps edit rights off.
			return true;
		}
		return isLocked;
	}
    
    /**
     * A sub-asset is any resource whose parent is named "subassets"; a null resource gives false.
     */
    private boolean isSubAsset(Resource assetRes) {
        if ( assetRes == null ) 
            return false;
        final String parentName = ResourceUtil.getName(ResourceUtil.getParent(assetRes));
        
        if ( "subassets".equals(parentName)) {
            return true;
        }
        return false;
    }
    //implements a timeout checking of new elements created in the past day
    private boolean isNew(Node node) {
        Calendar created = null, modified = null;
        try {
            created = node.getProperty("jcr:created").getDate();
            if(node.hasProperty("jcr:content/jcr:lastModified"))
            {
                modified = node.getProperty("jcr:content/jcr:lastModified").getDate();
            }
            Calendar now = Calendar.getInstance();
            // subtract a day and check if the resource was created
            // after that time
            now.add(Calendar.DAY_OF_MONTH, -1);
            Calendar resourceDate;
            // Picks the reference time: modified when it is earlier than creation, otherwise
            // created, so the older timestamp decides. Example: created 20 hours ago and modified
            // 1 hour ago uses the creation time and gives true; a missing jcr:created throws
            // inside the try and is logged as not new.
            if (created == null || (modified != null && modified.before(created))) {
                resourceDate = modified;
            } else {
                resourceDate = created;
            }

            if(resourceDate!=null && now.before(resourceDate))
                return true;
            else
                return false;
        }
        catch (Exception e){
            log("Exception occurred while checking whether the node is new " + e.getMessage());
        }
        return false;
    }
    //implements a timeout checking of new elements created in the past two minutes
    private boolean isRecent(Node node) {
        Calendar created = null, modified = null;
        try {
            created = node.getProperty("jcr:created").getDate();
            if(node.hasProperty("jcr:content/jcr:lastModified"))
            {
                modified = node.getProperty("jcr:content/jcr:lastModified").getDate();
            }
            Calendar now = Calendar.getInstance();
            // subtract two minutes and check if the resource was created
            // after that time
            now.add(Calendar.MINUTE, -2);
            Calendar resourceDate;
            // Same selection as isNew, the older of created and modified, but with a two-minute
            // window.
            if (created == null || (modified != null && modified.before(created))) {
                resourceDate = modified;
            } else {
                resourceDate = created;
            }

            if(resourceDate!=null && now.before(resourceDate))
                return true;
            else
                return false;
        }
        catch (Exception e){
            log("Exception occurred while checking whether the node is recent " + e.getMessage());
        }
        return false;
    }
    //implements a timeout checking of new elements created in the past 10 seconds
    private boolean isRecentCreated(Node node) {
        Calendar created = null, copiedAt = null, modified = null;
        try {
            created = node.getProperty("jcr:created").getDate();
            if(node.hasProperty("jcr:content/jcr:lastModified"))
            {
                modified = node.getProperty("jcr:content/jcr:lastModified").getDate();
            }
            if(node.hasProperty("jcr:content/dam:copiedAt"))
            {
                copiedAt = node.getProperty("jcr:content/dam:copiedAt").getDate();
            }
            Calendar now = Calendar.getInstance();
            // subtract ten seconds and check if the resource was created
            // after that time
            now.add(Calendar.SECOND, -10);
            Calendar resourceDate;
            // Unlike isNew and isRecent, the later timestamp wins: a copy time after creation is
            // used first, then a modification after creation, else creation. Example: created an
            // hour ago but copied 5 seconds ago gives true.
            if (created == null || (copiedAt != null && copiedAt.after(created))) {
                resourceDate = copiedAt;
            } else if (modified != null && modified.after(created)) {
                resourceDate = modified;
            } else {
                resourceDate = created;
            }

            if(resourceDate!=null && now.before(resourceDate))
                return true;
            else
                return false;
        }
        catch (Exception e){
            log("Exception occurred while checking whether the node is recent " + e.getMessage());
        }
        return false;
    }
    
  /**
   * Reads dam:s7damType from jcr:content and matches "video" case-insensitively, so both "Video"
   * and "VideoAVS" count; non-assets give false, and assets need a jcr:content child.
   */
  private boolean isEncoded(Resource res)
  {
    Asset asset = res.adaptTo(Asset.class);
    if (asset != null)
    {
      ValueMap valueMap = res.getChild("jcr:content").adaptTo(ValueMap.class);
      return valueMap.get("dam:s7damType", "").toLowerCase().contains("Video".toLowerCase());
    }
    return false;
  }
  
  /**
   * Exact, case-sensitive match of dam:s7damType to "Asset"; non-assets give false.
   */
  private boolean isAsset(Resource res)
  {
    Asset asset = res.adaptTo(Asset.class);
    if (asset != null)
    {
      ValueMap valueMap = res.getChild("jcr:content").adaptTo(ValueMap.class);
      return valueMap.get("dam:s7damType", "").equals("Asset");
    }
    return false;
  }
  
  /**
   * True as soon as one rendition exists other than the original and the pyramid TIFF; renditions
   * with a null name are skipped.
   */
  private boolean hasRendition(Resource res) {
    Asset asset = res.adaptTo(Asset.class);
    if (asset != null) {
      Iterator<Rendition> iter = asset.getRenditions().iterator();
      while (iter.hasNext()) {
        Rendition rendition = (Rendition)iter.next();
        if (rendition != null) {
          String name = rendition.getName();
          if ((name != null) && (!name.equals("original")) && (!name.equals("cqdam.pyramid.tiff")))
            return true;
        }
      }
    }
    return false;
  }

  /**
   * Reads dam:isSnippetTemplate from jcr:content, defaulting to false; a missing jcr:content also
   * gives false.
   */
  private boolean isSnippetTemplate(Resource resource) {
    boolean val = false;
    Resource contentResource = resource.getChild("jcr:content");
    if ((resource != null) && (contentResource != null)) {
      ValueMap props = ResourceUtil.getValueMap(contentResource);
      val = props.get("dam:isSnippetTemplate", Boolean.valueOf(false)).booleanValue();
    }
    return val;
  }
 
  /**
   * Reads a metadata value as text with the default's text as fallback, then parses it. Example:
   * property absent with default 0 parses "0"; value "abc" logs a warning and returns the default;
   * other errors are logged as errors and also return the default. _jspService nests calls so
   * width is tiff:ImageWidth, else exif:PixelXDimension, else 0.
   */
  private Long getLongProperty(String assetName, Node metadataNode, String propName, Long defaultValue, Logger log)
  {
    String value = "";
    Long prop = defaultValue;
    try {
      value = DamUtil.getValue(metadataNode, propName, String.valueOf(prop));
      prop = Long.valueOf(Long.parseLong(value));
    } catch (NumberFormatException e) {
      log.warn("Invalid value [{}] specified for a metadata property [{}] of asset [{}]: {}", new Object[] { value, propName, assetName, e.getMessage() });
    } catch (Exception e) {
      log.error("Error while reading metadata property [{}] of asset [{}]", new Object[] { propName, assetName, e });
    }

    return prop;
  }


  /**
   * Shared JSP factory that hands out and takes back the page context for each request.
   */
  private static final JspFactory _jspxFactory = JspFactory.getDefaultFactory();

  /**
   * Paths of the JSP files this page depends on, reported through getDependants so the JSP runtime
   * can tell when an included file changes; the initial capacity matches the six entries added
   * below.
   */
  private static List _jspx_dependants = new ArrayList(6);

  static {
    _jspx_dependants.add("/libs/dam/gui/coral/components/admin/contentrenderer/base/init/assetBase.jsp");
    _jspx_dependants.add("/libs/dam/gui/coral/components/admin/contentrenderer/base/init/base.jsp");
    _jspx_dependants.add("/libs/granite/ui/global.jsp");
    _jspx_dependants.add("/libs/dam/gui/coral/components/admin/contentrenderer/base/base.jsp");
    _jspx_dependants.add("/libs/dam/gui/coral/components/commons/ui/viewsettings/viewsettings.jsp");
    _jspx_dependants.add("/libs/dam/gui/coral/components/admin/contentrenderer/base/assetBase.jsp");
  }

  /**
   * Pools that recycle tag handler instances between requests: one for sling:defineObjects, one
   * for sling:include by resource type and one for cq:include by script.
   */
  private TagHandlerPool _jspx_tagPool_sling_defineObjects;
  private TagHandlerPool _jsptagPool_include_path;
  private TagHandlerPool _jsptagPool_cq_include_script;
  private ExpressionFactory _el_expressionfactory;
  private AnnotationProcessor _jsp_annotationprocessor;



  public Object getDependants() {
    return _jspx_dependants;
  }

  /**
   * Runs once before any request: creates the tag pools from the servlet configuration, obtains
   * the EL expression factory from the application context and fetches the annotation processor
   * stored as a servlet context attribute.
   */
  public void _jspInit() {
    _jspx_tagPool_sling_defineObjects = TagHandlerPool.getTagHandlerPool(getServletConfig());
    _jsptagPool_include_path = TagHandlerPool.getTagHandlerPool(getServletConfig());
    _jsptagPool_cq_include_script = TagHandlerPool.getTagHandlerPool(getServletConfig());
    _el_expressionfactory = _jspxFactory.getJspApplicationContext(getServletConfig().getServletContext()).getExpressionFactory();
    _jsp_annotationprocessor = (AnnotationProcessor)getServletConfig().getServletContext().getAttribute(AnnotationProcessor.class.getName());
  }

  /**
   * Releases the pooled handlers; the pools are not used after this.
   */
  public void _jspDestroy() {
    _jspx_tagPool_sling_defineObjects.release();
    _jsptagPool_include_path.release();
    _jsptagPool_cq_include_script.release();
  }

  /**
   * Handles one card request: sets up the page context, derives the item's state into request
   * attributes and attribute builders, includes the card scripts in a fixed order and writes the
   * coral-card markup. Each include returns from the whole page at once when its tag asks to skip
   * the page.
   */
  public void _jspService(HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException {

    final javax.servlet.jsp.PageContext pageContext;
    final javax.servlet.ServletContext application;
    final javax.servlet.ServletConfig config;
    javax.servlet.jsp.JspWriter out = null;
    javax.servlet.jsp.PageContext _jspx_page_context = null;

    try {
      response.setContentType("text/html");
      // Page context with no error page, no HTTP session, an 8192-byte buffer and auto-flush; out
      // writes through this buffer, which the catch block clears on error.
      pageContext = _jspxFactory.getPageContext(this, request, response, null, false, 8192, true);
      _jspx_page_context = pageContext;
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      out = pageContext.getOut();


      out.write('\n');
      out.write('\n');
      out.write('\n');
      out.write('\n');
      // sling:defineObjects publishes slingRequest, resource, currentNode, sling, log and the
      // other scripting objects as page attributes, which the findAttribute calls below read back;
      // if its end tag returns SKIP_PAGE the page stops.
      DefineObjectsTag _jspx_th_sling_defineObjects_0 = (DefineObjectsTag) _jspx_tagPool_sling_defineObjects.get(DefineObjectsTag.class);
      _jspx_th_sling_defineObjects_0.setPageContext(_jspx_page_context);
      _jspx_th_sling_defineObjects_0.setParent(null);
      int _int_jspx_eval_sling_defineObjects_0 = _jspx_th_sling_defineObjects_0.doStartTag();
      if (javax.servlet.jsp.tagext.Tag.SKIP_PAGE == _jspx_th_sling_defineObjects_0.doEndTag()) {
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

      // ComponentHelper supplies the request-scoped I18n, XSS encoder and expression helper used
      // throughout the rendering.
      ComponentHelper cmp = new ComponentHelper(pageContext);
      I18n i18n = cmp.getI18n();
      XSSAPI xssAPI = cmp.getXss();

      out.write('\n');
      out.write('\n');
      out.write('\n');
      out.write(' ');
      out.write('\n');
      out.write('\n');


      ExpressionHelper ex = cmp.getExpressionHelper();

      AccessControlManager accessManager = null;
    	Session session = resourceResolver.adaptTo(Session.class);

	// On failure the access manager stays null and the error is logged; the privilege checks below
	// use it.
	try {
    	  accessManager = session.getAccessControlManager();   
    	}
	catch (RepositoryException e) {
    	  log.error("Unable to get access manager", e);  
    	}

  	  // The node, asset and path are shared with included scripts through request attributes. The
  	  // asset is null for non-asset nodes such as folders, while the node must exist because
  	  // getPath is called on it.
  	  final Node currentNode1 = resource.adaptTo(Node.class);
      request.setAttribute("com.adobe.cq.assets.contentrenderer.resourceNode", currentNode1);

      // the asset is null if the node type of the resource is not dam:Asset
      final Asset asset = resource.adaptTo(Asset.class);
      request.setAttribute("com.adobe.cq.assets.contentrenderer.asset", asset);
      final String resourcePath = currentNode1.getPath();
      request.setAttribute("com.adobe.cq.assets.contentrenderer.resourcePath", resourcePath);

      
      //get user privileges to operate on a resource
      boolean isDamAdmin = false;

      // isDamAdmin is computed once per request and cached as an attribute, so later cards
      // rendered in the same request reuse it; without the authorization service or a session it
      // stays false.
      if (request.getAttribute("com.day.cq.dam.user.isDamAdmin") != null) {
            isDamAdmin = ((Boolean) request.getAttribute("com.day.cq.dam.user.isDamAdmin")).booleanValue();
      } else {
          final AuthorizationService authorizationService = sling.getService(AuthorizationService.class);
          if (authorizationService != null && session != null) {
              isDamAdmin = authorizationService.hasAdministrativeAccess(session);
          } 
          request.setAttribute("com.day.cq.dam.user.isDamAdmin", isDamAdmin);
      }
      boolean canWrite = false;
      boolean canReplicate = false;
      boolean canRead = false;
      boolean canRemove = false;
      boolean canModifyProperties = false;
      boolean canAddChild = false;
      boolean canModifyAccessControl = false;
      boolean hasWorkflowAccess = false;
      boolean canVersion = false;
      // Only the first returned privilege is compared with jcr:all; admin rights or that match
      // grant every flag below.
      Privilege[] privileges = UIHelper.getAllPermission(accessManager, resource);
    
      if (isDamAdmin 
           || (privileges[0].equals(accessManager.privilegeFromName("{http://www.jcp.org/jcr/1.0}all")))) {
            hasWorkflowAccess = true;
            canVersion = true;
            canModifyAccessControl = true;
            canAddChild = true;
            canModifyProperties = true;
            canRemove = true;
            canRead = true;
            canReplicate = true;
            canWrite = true;
      } else {
          // Otherwise flags are built privilege by privilege: workflow access from read permission
          // on /var/workflow, and rep:write or jcr:write implying write, remove, add-child and
          // modify-properties; replicate, access control, read, remove, modify properties, add
          // child and version management each map from their own privilege.
          if (session.hasPermission("/var/workflow", "read")) {
              hasWorkflowAccess = true;
          }
          for (int index = 0; index < privileges.length; index++) {
            if (privileges[index].getName().equals("rep:write") || privileges[index].getName().equals("jcr:write")) {
              canWrite = true;
              canRemove = true;
              canAddChild = true;
              canModifyProperties = true;
            }
            if (privileges[index].getName().equals("crx:replicate")) {
              canReplicate = true;
            }
            if (privileges[index].getName().equals("jcr:modifyAccessControl")) {
              canModifyAccessControl = true;
            }
            if (privileges[index].equals(accessManager.privilegeFromName("{http://www.jcp.org/jcr/1.0}read"))) {
              canRead = true;
            }
            if (privileges[index].equals(accessManager.privilegeFromName("{http://www.jcp.org/jcr/1.0}removeNode"))) {
              canRemove = true;
            }
            if (privileges[index].equals(accessManager.privilegeFromName("{http://www.jcp.org/jcr/1.0}modifyProperties"))) {
              canModifyProperties = true;
            }
            if (privileges[index].equals(accessManager.privilegeFromName("{http://www.jcp.org/jcr/1.0}addChildNodes"))) {
              canAddChild = true;
            }
            if (privileges[index].equals(accessManager.privilegeFromName("{http://www.jcp.org/jcr/1.0}versionManagement"))) {
              canVersion = true;
            }
          }
      }
    	
  
      // The replication entry map is built once per request and reused by later cards;
      // getPublicationPendingStatus and getPendingAction read queue state from it instead of
      // querying each resource.
      if (request.getAttribute("buildEntryMap") == null) {
    	Map<String,  Pair<String,Integer>>entryMap = DamUtil.buildEntryDepthMap(sling);
    	request.setAttribute("buildEntryMap", entryMap);
      }
      
      // Replicate permission is published for the included scripts.
      request.setAttribute("com.adobe.cq.assets.contentrenderer.replicateAccess", canReplicate);
      boolean isFolder = false;
      boolean isDamAsset = false;
      boolean isExpired = false;
      boolean isSubAssetExpired = false;
      boolean isMergedPrintTemplate = isMergedPrintTemplate(currentNode1);
      boolean hasIndesignTags = hasIndesignTags(currentNode1);
      String resourceType = "asset";

      RemoteDamConfigProvider remoteDamConfigProvider = sling.getService(RemoteDamConfigProvider.class);


      // Expiry is evaluated only for dam:Asset nodes; the sub-asset check runs only when the asset
      // itself is not expired, so both flags are never true together.
      if (currentNode1.isNodeType("dam:Asset")) {
          isDamAsset = true;
          isExpired = DamUtil.isExpiredAsset(asset);
          // only check sub asset expired status if parent is not already expired
          if (!isExpired) {
              isSubAssetExpired = DamUtil.isExpiredSubAsset(resource);
          } 
      } 

      out.write('\n');
      out.write('\n');
      // Includes the smart-crop render condition by resource type; the cast and check that follow
      // require it to have stored a SimpleRenderCondition under RenderCondition's class name.
      if (_jspx_meth_sling_include_0(_jspx_page_context))
        return;
      out.write('\n');
      out.write('\n');
      //action rel
      RenderCondition rc = (SimpleRenderCondition)request.getAttribute(RenderCondition.class.getName());
      boolean renditionPickerEnabled = rc.check();
      boolean isContentFragment = isContentFragment(resource);
      boolean liveCopyAccess = isLiveCopy(resource); 

      request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isLiveCopy", liveCopyAccess);            
      // Argument mapping: replicate permission goes into the canWrite slot, admin status into
      // canManage, and the render-condition result into canRelate, so smart-crop is offered only
      // when that condition passes. The joined list becomes the first half of the final actionRels
      // attribute.
      String actionRels = StringUtils.join(getActionRels(currentNode1, hasWorkflowAccess, canReplicate, canRemove, canModifyAccessControl, canModifyProperties, canAddChild, isExpired, isSubAssetExpired, isDamAdmin, isContentFragment, renditionPickerEnabled), ' ');
      request.setAttribute("com.adobe.cq.assets.contentrenderer.actionRels", actionRels);
      if (currentNode1.isNodeType("nt:folder"))
      {
        isFolder = true;
        resourceType = "directory";
      }
      // Folder state and the type "directory" are published here; the type attribute is replaced
      // later with "asset" or "subasset".
      request.setAttribute("com.adobe.cq.assets.contentrenderer.isFolder", Boolean.valueOf(isFolder));
      request.setAttribute("com.adobe.cq.assets.contentrenderer.type", resourceType);

      // consumeTag takes the Tag prepared for this component; its attributes become those of the
      // coral-card element written at the end, and the Tag is shared with the includes through the
      // "tag" attribute.
      Tag tag = cmp.consumeTag();
      request.setAttribute("tag", tag);

      AttrBuilder attrBuilder = tag.getAttrs();
      String requestSuffix = "";
      
      // Prefix and suffix attributes are evaluated as expressions only when they are Strings; any
      // other type leaves them empty.
      Object suffixObj = request.getAttribute("com.adobe.cq.item.requestSuffix");
      if ((suffixObj != null) && (suffixObj.getClass().getName().equals("java.lang.String")))
      {
        requestSuffix = (String)ex.get((String)suffixObj, String.class);
      }
      request.setAttribute("com.adobe.cq.assets.contentrenderer.requestSuffix", requestSuffix);
      
      String requestPrefix = "";
      Object prefixObj = request.getAttribute("com.adobe.cq.item.requestPrefix");
      if ((prefixObj != null) && (prefixObj.getClass().getName().equals("java.lang.String")))
      {
        requestPrefix = (String)ex.get((String)prefixObj, String.class);
      }
      request.setAttribute("com.adobe.cq.assets.contentrenderer.requestPrefix", requestPrefix);
      
      //Cache buster
      String ck = UIHelper.getCacheKiller(currentNode1);
      // The cache-killer value computed from the node is passed on to the included scripts.
      request.setAttribute("com.adobe.cq.assets.contentrenderer.ck", ck);
      
      // Two titles are kept: the UI title used for card text and meta data, and the DAM title
      // stored as the absolute title.
      String jcrTitle = UIHelper.getTitle(resource);
      request.setAttribute("com.adobe.cq.assets.contentrenderer.resourceTitle", jcrTitle);
      
      String resourceTitle = getResourceTitle(resource, "");
      request.setAttribute("com.adobe.cq.assets.contentrenderer.resourceAbsTitle", resourceTitle);  
      
      final UserPropertiesManager userPropertiesManager = resourceResolver.adaptTo(UserPropertiesManager.class);
      // Desktop links show only when the user's preferences/showAssetDesktopLinks property is
      // exactly the string "true".
      boolean showDesktopLinks = "true".equals(userPropertiesManager.getUserProperties(resourceResolver.adaptTo(Authorizable.class),"").getProperty("preferences/showAssetDesktopLinks"));
      request.setAttribute("com.adobe.cq.assets.contentrenderer.showDesktopLinks", showDesktopLinks);      
      
      //page history
      slingRequest.getResourceBundle(slingRequest.getLocale());
      String publishedDate = null;
      long publishDateMillis = -1;
      String publishedBy = "";

      Boolean isDeactivated = false;
      boolean isVideoRemote = false;
      boolean isS7VideoRemote = false;
      
      Features featuresService1 = sling.getService(Features.class);
      
      // Both media feature flags are read once here; they gate the remote-video detection, the
      // dynamic-video editor key and the workflow failure check below.
      if ((featuresService1.getFeature("com.adobe.dam.asset.dynamicmedia.feature.flag") != null) && (featuresService1.isEnabled("com.adobe.dam.asset.dynamicmedia.feature.flag"))) 
    	  isVideoRemote = true;
      
      if ((featuresService1.getFeature("com.adobe.dam.asset.scene7.feature.flag") != null) && (featuresService1.isEnabled("com.adobe.dam.asset.scene7.feature.flag"))) 
    	  isS7VideoRemote = true;
      
      request.setAttribute("com.adobe.cq.assets.contentrenderer.enabledDynamicMedia", isVideoRemote);
      request.setAttribute("com.adobe.cq.assets.contentrenderer.enabledDynamicMediaScene7", isS7VideoRemote);
      // Falls back to the resource itself when there is no jcr:content child, so the block below
      // runs for any non-null resource.
      Resource jcrResource = resource.getChild("jcr:content");
      if (jcrResource == null) {
	      jcrResource = resource;
      }
  	  if (jcrResource != null) {
  	    //PUBLISHED STATUS
  	    final ValueMap resourceProperties = jcrResource.adaptTo(ValueMap.class);
        // Publication status comes from the request's resource, which is the resource rendered
        // here.
        PublicationStatus status = getPublicationStatus(request, i18n);
        Date lastReplicationDate = status.getLastReplicationDate();
        if (lastReplicationDate != null) {
          // Dates are published both as an ISO-8601 instant string and as epoch milliseconds; with
          // no replication date they stay null and -1.
          publishedDate = lastReplicationDate.toInstant().toString();  
          publishDateMillis = lastReplicationDate.getTime();
          String lastReplicatedBy = resourceProperties.get(ReplicationStatus.NODE_PROPERTY_LAST_REPLICATED_BY, String.class);
          if (StringUtils.isNotBlank(lastReplicatedBy)) {
            // Formatted user names are cached in request attributes keyed by the raw user ID, so a
            // name repeated across cards in one request is resolved once.
            String pubUser = (String)request.getAttribute(lastReplicatedBy);
            if (StringUtils.isBlank(pubUser)) {
              pubUser = AuthorizableUtil.getFormattedName(resource.getResourceResolver(), lastReplicatedBy);
              request.setAttribute(lastReplicatedBy, pubUser); 
              publishedBy = pubUser;
            } else publishedBy = pubUser; 
          } 
          request.setAttribute("com.adobe.cq.assets.contentrenderer.publishedBy", publishedBy);
          
          String lastAction = resourceProperties.get(ReplicationStatus.NODE_PROPERTY_LAST_REPLICATION_ACTION, String.class);
          // isDeactivated reflects the jcr:content last replication action and is set only when a
          // replication date was found.
          isDeactivated = "Deactivate".equals(lastAction);
        }
  	  }
    
      request.setAttribute("com.adobe.cq.assets.contentrenderer.publishedDate", publishedDate);
      request.setAttribute("com.adobe.cq.assets.contentrenderer.publishDateInMillis", Long.valueOf(publishDateMillis));
      request.setAttribute("com.adobe.cq.assets.contentrenderer.isDeactivated", isDeactivated);
      // This attribute carries the merged-print-template check, not isMergedPrintAsset.
      request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isMergedPrintAsset", isMergedPrintTemplate);      

      // set the attributes
      AttrBuilder metaBuilder = new AttrBuilder(request, xssAPI);
      
      // metaBuilder collects attributes for the hidden meta element; it is handed to meta.jsp
      // through a request attribute once all flags are known.
      request.setAttribute("com.adobe.cq.assets.contentrenderer.timeLine", Boolean.valueOf(isDamAsset));
      
      metaBuilder.addBoolean("hidden", true);
      metaBuilder.add("data-timeline", Boolean.valueOf(isDamAsset));
      metaBuilder.addClass("foundation-collection-assets-meta");
      metaBuilder.add("data-foundation-collection-meta-title", jcrTitle);
      metaBuilder.add("data-foundation-collection-meta-folder", Boolean.valueOf(isFolder));
      metaBuilder.add("data-foundation-collection-meta-type", resourceType);
      metaBuilder.add("data-foundation-collection-meta-path", resourcePath);
      if (hasIndesignTags) {
        metaBuilder.add("data-has-indesign-tags", Boolean.valueOf(hasIndesignTags));
      }

      
      // The view settings JSON is stored as an attribute and read back before the insight decision
      // near the end.
      JSONObject viewSettings =  getViewSettings(sling);
      request.setAttribute("com.adobe.cq.assets.contentrenderer.view.settings", viewSettings);
      
      //get language information
      String language = getDisplayLanguage(resource.getPath(), false);

      //NAvigation
      boolean allowNavigation = true;
      // allowNavigation defaults to true; a String attribute enables it only when it equals
      // "true", and any other non-null value must be a Boolean.
      Object aNavigation = request.getAttribute("com.adobe.cq.assets.contentrenderer.allowNavigation");
      if (aNavigation != null)
      {
        boolean toAllow = true;
        if (aNavigation.getClass().getName().equals("java.lang.String")) {
          toAllow = ((String)aNavigation).equals("true");
        }
        else {
          toAllow = ((Boolean)aNavigation).booleanValue();
        }
        allowNavigation = toAllow;
      }
      
      out.write('\n');
      out.write('\n');
      out.write('\n');
      
		// 3D detection is published for the includes; unresolved dependencies are checked only for
		// 3D items.
		boolean s7Is3D = S73DHelper.isS73D(resource);
		request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.is3D", s7Is3D);
        boolean missingDependencies = false;

        if (s7Is3D) {
            missingDependencies = S73DHelper.isUnResolved(resource);
        } 
        request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isMissingDependencies", missingDependencies);

		// The metadata resource may be absent; metaDataNode is then null and the metadata-derived
		// values keep their defaults.
		final Resource metadatares = resourceResolver.getResource(resource.getPath() + "/jcr:content/metadata/");
		final Node metaDataNode = metadatares != null ? metadatares.adaptTo(Node.class) : null;
	    Authorizable authorizable = resourceResolver.adaptTo(Authorizable.class);
		final String remoteAssetMountPoint;
		// The remote mount point is resolved once per request and only when the provider service
		// exists; an unconfigured provider stores the marker "INVALID PATH".
		if ((String) request.getAttribute("com.adobe.cq.asset.contentrenderer.remoteasset.mountpoint") == null) {
		    if (remoteDamConfigProvider != null) {
		        if (remoteDamConfigProvider.isConfigured(resourceResolver, null)) {
		            remoteAssetMountPoint = remoteDamConfigProvider.getRemoteDamMountPoint(resourceResolver, null);
		        } else {
		            remoteAssetMountPoint = "INVALID PATH";
		        }
		        
		        request.setAttribute("com.adobe.cq.asset.contentrenderer.remoteasset.mountpoint", remoteAssetMountPoint);
		    }
		}
		      
	  	String mimeType = "";
	  	String typeLabelKey = "";
	    Resource mimeTypeLookup = resourceResolver.getResource("/mnt/overlay/dam/gui/content/assets/jcr:content/mimeTypeLookup");
	    // canCompare and canFindSimilar both use this list of still-image types, matched
	    // case-insensitively.
	    boolean canCompare = false;

	    String[] compareMimeTypes = {
	    		"image/jpeg", "image/jpg", "image/png",
                "image/gif", "image/bmp", "image/tiff",
                "image/vnd.adobe.photoshop", "application/x-photoshop",
                "application/photoshop", "application/psd",
                "image/psd"};
	    
	    
	    boolean canFindSimilar = false;
	    
	    attrBuilder.add("data-timeline", Boolean.valueOf(true));
	
	    // Type label: 3D items use their upper-cased s7damType plus the file extension, print
	    // templates their template type, and other assets a lookup of the MIME subtype with
	    // category fallbacks. Example: application/vnd.ms-excel with no lookup entry gives subtype
	    // "vnd.ms-excel"; its last '-' (index 6) is after its last '.' (index 3), so the label is
	    // "EXCEL".
	    if (s7Is3D) {
	    	Resource assetResource = resource.getChild("jcr:content");
	    	typeLabelKey = assetResource != null ? assetResource.getValueMap().get("dam:s7damType", "").toUpperCase() : "";
	    	String s7FileExtn = FilenameUtils.getExtension(resource.getName());
	    	if(!s7FileExtn.isEmpty()) { 
	    		typeLabelKey +=  " (" + s7FileExtn + ")";
	    	}
	    }
	    else if(asset != null &&
	    		isIdsTemplateAsset(asset.adaptTo(Node.class))) {
				typeLabelKey = getTemplateType(asset).toUpperCase();
		  		if(asset.getMimeType()!=null) {
		  			mimeType = asset.getMimeType();
		  		}
	    }
	    else
	    {
	    	if (asset != null && asset.getMimeType() != null) {
	    		mimeType = asset.getMimeType();
	    		// The subtype is everything after the last slash, for example "png" for image/png.
	    		String type = mimeType.substring(mimeType.lastIndexOf('/') + 1, mimeType.length());
	    		typeLabelKey = UIHelper.lookupMimeType(type, mimeTypeLookup, true);
	    		if (typeLabelKey == null) {
	    			typeLabelKey = "";
	    		}
	    		if ((typeLabelKey.length() == 0) && (mimeType.startsWith("image"))) {
	    			typeLabelKey = "IMAGE";
	    		} else if ((typeLabelKey.length() == 0) && (mimeType.startsWith("text"))) {
	    			typeLabelKey = "DOCUMENT";
	    		} else if ((typeLabelKey.length() == 0) && ((mimeType.startsWith("video")) || (mimeType.startsWith("audio")))) {
	    			typeLabelKey = "MULTIMEDIA";
	    		} else if ((typeLabelKey.length() == 0) && (mimeType.startsWith("application"))) {
	    			int lastDot = type.lastIndexOf('.');
	    			int lastMinus = type.lastIndexOf('-');
	    			typeLabelKey = type.substring((lastDot > lastMinus ? lastDot : lastMinus) + 1).toUpperCase();
	    		}
	  
	    	}
	    }
	    
	    // Snippet items that are templates get a more specific label; the same rule is applied
	    // again after the feature checks below.
	    if(typeLabelKey.equals("SNIPPET") && isSnippetTemplate(resource)) {
	    	  typeLabelKey = "SNIPPET TEMPLATE";
	    }
	   
	    if (contains(compareMimeTypes, mimeType)) {
	      canCompare = true;
	    }

   	    attrBuilder.addOther("can-compare", String.valueOf(canCompare));

	    if (featuresService1 != null) {
	      // Find-similar requires the similarity-search feature flag as well as a comparable MIME
	      // type.
	      if ((featuresService1.getFeature("com.adobe.dam.asset.similaritysearch.feature.flag") != null) && (featuresService1.isEnabled("com.adobe.dam.asset.similaritysearch.feature.flag"))) {
	    	if (contains(compareMimeTypes, mimeType)) {
        	  canFindSimilar = true;
          	}
       	  }
   	    }
	    String canFindSimilarStr = String.valueOf(canFindSimilar);
   	    attrBuilder.addOther("can-findsimilar", canFindSimilarStr);

   	    metaBuilder.add("can-findsimilar", canFindSimilarStr);
	    request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.canFindSimilar", canFindSimilarStr);

	    // Feature and predicted-tag availability come from child nodes of the metadata node and
	    // are given to the card, the meta element and the request.
	    if(metaDataNode!=null) {  
	      boolean metaDataNodeHasImage = metaDataNode.hasNode("imageFeatures");
	      String hasFeaturesStr = String.valueOf(Boolean.valueOf(metaDataNodeHasImage));
	      attrBuilder.addOther("has-features", hasFeaturesStr);
	      metaBuilder.add("has-features", hasFeaturesStr);
	      
		  request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.hasFeatures", hasFeaturesStr);

	      boolean metaDataNodeHasPredictedTags = metaDataNode.hasNode("predictedTags");
	      String hasPredictedTagsStr = String.valueOf(Boolean.valueOf(metaDataNodeHasPredictedTags));
	      attrBuilder.addOther("has-predicted-tags", hasPredictedTagsStr);
	      metaBuilder.add("has-predicted-tags", hasPredictedTagsStr);
	      
		  request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.hasPredictedTags", hasPredictedTagsStr);
	    }
	    
	    if(typeLabelKey.equals("SNIPPET") && isSnippetTemplate(resource)) {
	    	  typeLabelKey = "SNIPPET TEMPLATE";
	    }
	    request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.mimeType", mimeType);
    
	    // Last fallback when no label was found: look up the file extension. A name without a dot
	    // uses the whole name, since lastIndexOf returns -1 and the substring starts at 0.
	    if ((typeLabelKey.length() == 0) && (asset != null) && (asset.getName() != null)) {
	      String name = asset.getName();
	      String type = name.substring(name.lastIndexOf(".") + 1, name.length());
	      typeLabelKey = UIHelper.lookupMimeType(type, mimeTypeLookup, true);
	      if (typeLabelKey == null) {
	        typeLabelKey = "";
	      }
	    }
	    boolean canAnnotate = false;
	    String[] annotateMimeTypes = {"image/jpeg", "image/jpg",
	    		"image/png", "image/gif", "video/mp4",
	            "video/ogg" };
	      
	    // Annotation needs add-child and modify-properties rights, plus either an annotatable MIME
	    // type or a best-fit rendition for width 319.
	    if ((canAddChild) && (canModifyProperties)) {
	      if ((contains(annotateMimeTypes, mimeType)) || ((asset != null) && (UIHelper.getBestfitRendition(asset, 319) != null))) {
	        canAnnotate = true;
	      }
	    }
	    request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.canAnnotate", Boolean.valueOf(canAnnotate));

	    boolean canEdit = false;
	    
	    // Locking applies only when the lock action is enabled; isLocked also returns true when
	    // lock state cannot be read, which then disables editing.
	    boolean locked = (isLockingEnabled(resourceResolver)) && (isLocked(resourceResolver, currentNode1)); 
	    
	    boolean isEditablePrint = false;
	    if ((canModifyProperties) && (canVersion) && (!locked)) {
	    	isEditablePrint = isEditablePrintAsset(currentNode1);
	    }

	    // Edit rights need modify-properties, version rights and no foreign lock. Videos are
	    // editable when jcr:content has dam:s7damType not equal to "asset" in any case, and an
	    // empty value keeps them editable; print templates are editable here; other types need an
	    // editor under /libs/dam/gui/content/assets/editors listing the MIME type.
	    if ((canModifyProperties) && (canVersion) && (!locked)) {
	    	if (mimeType.startsWith("video")) {
	    		ValueMap properties = (ValueMap)resourceResolver.getResource(resource.getPath() + "/" + "jcr:content").getValueMap();            
	    		canEdit = (properties.containsKey("dam:s7damType"));
	    		if (canEdit) {
	    			String ret = properties.get("dam:s7damType").toString();
	    			if ((ret != null) && (!ret.isEmpty())) {
	    				canEdit = (!ret.toLowerCase().equals("asset"));
	    			}
	    		}
	    	} 
	    	else if (!isEditablePrint) {
	    		Iterator<Resource> editors = resource.getResourceResolver().getResource("/libs/dam/gui/content/assets/editors").listChildren();

	    		// The loop ends at the first editor whose mimetypes include the type, or when
	    		// editors run out; an editor without mimetypes is skipped via continue, which
	    		// re-checks the still-false condition.
	    		do {
	    			if (!editors.hasNext())
	    				break;
	    			Resource editor = (Resource)editors.next();

	    			Config cfg = new Config(editor);
	    			String[] mimes = (String[])cfg.get("mimetypes", String[].class);
	    			if (mimes == null) 
	    				continue;
	    			if (contains(mimes, mimeType)) {
	    				canEdit = true;
	    			}
	    		}
	    		while (!canEdit);
	    	} else {
	    		canEdit = true;
	    	}
	    }    
	    request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isEditablePrintAsset", isEditablePrint);
	    request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.canEdit", Boolean.valueOf(canEdit));

	    boolean isAssetExpired = false;
	    boolean subAssetExpired = false;
	
	    boolean isSubAsset = false;
	    int mincount = 0;
	    Calendar expiryTime = null;
	    // Expiry is recomputed here for the request attributes: isAssetExpired only when an expiry
	    // time exists, sub-asset expiry only when the asset is not expired.
	    if (currentNode1 != null) {
	    	expiryTime = DamUtil.getExpiryTime(asset);

	    	request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.assetExpiryTime", expiryTime);
	    	if (expiryTime != null) isAssetExpired = DamUtil.isExpiredAsset(asset);
	    	if (!isAssetExpired) subAssetExpired = DamUtil.isExpiredSubAsset(resource);
	        request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isAssetExpired", Boolean.valueOf(isAssetExpired));
	        request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isSubAssetExpired", Boolean.valueOf(subAssetExpired));
	        request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isAdmin", Boolean.valueOf(isDamAdmin));
	    }

	    isSubAsset = isSubAsset(resource);

	    // Replaces the type attribute stored earlier: only a dam:Asset under a subassets folder is
	    // "subasset".
	    String type = (isDamAsset && isSubAsset) ? "subasset" : "asset";
	    request.setAttribute("com.adobe.cq.assets.contentrenderer.type", type);
	    
	    Asset parentAsset = null;
	    if (isSubAsset)
	    {
	      // A sub-asset lives at <asset>/subassets/<name>, so two getParent calls reach the owning
	      // asset. Example: /content/dam/a.pdf/subassets/page1 gives /content/dam/a.pdf.
	      Resource parentRes = resource.getParent().getParent();
	      parentAsset = parentRes.adaptTo(Asset.class);
	    }

	    Asset manualThumbnailAsset = null;
	    long width = 0L;
	    long height = 0L;
	    long bytes = 0L;
	    String size = "0.0 B";
	    String indexed = "";
	    
	   if (metaDataNode != null)
	   {
	     String assetName = resource.getName();

	     // Width falls back from tiff:ImageWidth to exif:PixelXDimension to 0; height likewise
	     // uses tiff:ImageLength and exif:PixelYDimension.
	     width = getLongProperty(assetName, metaDataNode, "tiff:ImageWidth", getLongProperty(assetName, metaDataNode, "exif:PixelXDimension", Long.valueOf(0L), log).longValue(), log).longValue();

	     height = getLongProperty(assetName, metaDataNode, "tiff:ImageLength", getLongProperty(assetName, metaDataNode, "exif:PixelYDimension", Long.valueOf(0L), log).longValue(), log).longValue();

	     bytes = getLongProperty(assetName, metaDataNode, "dam:size", Long.valueOf(bytes), log).longValue();

	     try
	     {
	       // A zero dam:size falls back to the original rendition's size; any exception leaves
	       // size at "0.0 B" and is logged.
	       if ((bytes == 0L) && (asset.getOriginal() != null)) {
	         bytes = asset.getOriginal().getSize();
	       }
	       size = UIHelper.getSizeLabel(bytes, slingRequest);
	     }
	     catch (Exception e) 
	     {
	       log.error("Exception while calculating size of asset [{}]: ", assetName, e);
	     }

	     try
	     {
	       // A manual thumbnail path that resolves to nothing throws inside this try; the error is
	       // logged and manualThumbnailAsset stays null.
	       String manualThumbnailRefAssetPath = DamUtil.getValue(metaDataNode, "manualThumbnail", "");
	       if (!manualThumbnailRefAssetPath.isEmpty())
	       {
	         Resource assetRes = resourceResolver.getResource(manualThumbnailRefAssetPath);
	         manualThumbnailAsset = assetRes.adaptTo(Asset.class);
	       }
	     }
	     catch (SlingException fse) 
	     {
	       log.warn("Unable to retrieve thumbnail for asset [{}] due to: {}", assetName, fse.getMessage());
	     }
	     catch (Exception e)
	     {
	       log.error("Exception while retrieving thumbnail for asset [{}]: ", assetName, e);
	     }

	     String productReference = "";
	     try {
	       productReference = DamUtil.getValue(metaDataNode, "cq:productReference", "");

	       if (!productReference.isEmpty());
	          } 
	     catch (Exception e) 
	     {
	       log.error("Exception while checking product reference for asset [{}]: ", assetName, e);
	     }
	   }
	    request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.width", Long.valueOf(width));
	    request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.height", Long.valueOf(height));
	    request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.bytes", Long.valueOf(bytes));
	    request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.size", size);
	    request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.manualThumbnailAsset", manualThumbnailAsset);
	    
	    metaBuilder.add("data-asset-size", size);

	    String resolution = "";
	    // A resolution label needs both dimensions non-zero; commas are removed from it before it
	    // is stored.
	    if ((width != 0L) && (height != 0L)) {
	        resolution = UIHelper.getResolutionLabel(width, height, slingRequest);
	    }
        request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.resolution", resolution.replaceAll(",", ""));

	        
	    Resource subAssetFolder = resource.getChild("subassets");

	    // A missing jcr:created gives 0, the epoch; a zero last-modified time from the asset falls
	    // back to this creation time.
	    Calendar created = resource.adaptTo(ValueMap.class).get("jcr:created", Calendar.class);
	    long createdDate = 0L;
	    if (created != null) createdDate = created.getTimeInMillis();
	    String createdDateInstant = new Date(createdDate).toInstant().toString();
  		    
	    String lastModifiedISO = "";
	    long lastModifiedDate = asset.getLastModified();
	    if (lastModifiedDate == 0L) lastModifiedDate = createdDate;
	    request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.assetLastModification", Long.valueOf(lastModifiedDate));
	    request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.lastModified", new Date(lastModifiedDate).toInstant().toString());
	
	    String lastModifiedBy = asset.getModifier();
	    String pubUser = null;
	    // The modifier's formatted name is cached per request like the publisher's. A modifier
	    // without profile user properties is shown as "External User".
	    if (StringUtils.isNotBlank(lastModifiedBy)) {
	      pubUser = (String)request.getAttribute(lastModifiedBy);
	      if (StringUtils.isBlank(pubUser)) {
	    	pubUser = AuthorizableUtil.getFormattedName(resource.getResourceResolver(), lastModifiedBy);
	    	request.setAttribute(lastModifiedBy, pubUser);
	      }
	    } else lastModifiedBy = "";
	    
	    if (!"".equals(lastModifiedBy)) {
	    	UserProperties userProfile = userPropertiesManager.getUserProperties(lastModifiedBy, "profile");
	    	if (userProfile == null) {
	    		lastModifiedBy = i18n.get("External User");
	    	}
	   }      
	
	   // The comment count is 0 when the item has no comment collection.
	   CommentManager commentManager = sling.getService(CommentManager.class);
	   CommentCollection commentCollection = commentManager.getCollection(resource, CommentCollection.class);
	   int commentsCount = 0;
	    if (commentCollection != null) {
	      commentsCount = commentCollection.getCommentList().size();
	    }
	    request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.commentsCount", Integer.valueOf(commentsCount));
	    request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isContentFragment", Boolean.valueOf(isContentFragment));    

		// A remote s7damType also counts as a set, and its scene7 file, first related asset and
		// remote type are read from metadata for the preview link.
		boolean isS7 = S7SetHelper.isS7Set(resource);
		String s7damType = "";
		String assetType = "";    
		String vs7DMId = ""; 
		String firstEncodedAssetId = ""; 
		String remoteS7AssetType = ""; 
		boolean dynamicVideo = false;
		      
		if (currentNode1.hasNode("jcr:content") && currentNode1.getNode("jcr:content").hasProperty("dam:s7damType")) {
		    s7damType = currentNode1.getNode("jcr:content").getProperty("dam:s7damType").getString();
		}
		if (s7damType.equalsIgnoreCase("remote")) {
			isS7 = true;
			vs7DMId = DamUtil.getValue(metaDataNode, "dam:scene7File", "");
			firstEncodedAssetId = DamUtil.getValue(metaDataNode, "dam:scene7FirstRelated", "");
			remoteS7AssetType = DamUtil.getValue(metaDataNode, "dam:s7damType", "");
		}
	    request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isDMSet", isS7);

		request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.s7damType", s7damType);
		    
		// Sets get their s7damType as label ("Set" for remote ones), edit rights reset to plain
		// write permission, and the carousel or generic set editor key.
		if (isS7) {
		    typeLabelKey = s7damType;
      		if (s7damType.equalsIgnoreCase("remote")) {
      			typeLabelKey = "Set";
      		}
      		canEdit = canWrite;
      		    
      		if (s7damType.equalsIgnoreCase("CarouselSet")) {
				attrBuilder.add("data-editorkey", "carouselset");
      		} else {
				attrBuilder.add("data-editorkey", "set");
      	    }
      		assetType = "set";   
		} else {
      		attrBuilder.add("data-editorkey", "");
      		// Dynamic video needs a video or MXF type, one of the two media flags and an s7damType
      		// of "VideoAVS" or "Video"; it also resets edit rights to write permission and selects
      		// the video editor key.
      		if ((mimeType.contains("video") || mimeType.equals("application/mxf")) && 
				(isVideoRemote || isS7VideoRemote) && 
          		(s7damType.equals("VideoAVS") || s7damType.equals("Video"))) {
					assetType = "video";
					dynamicVideo = true;
					canEdit = canWrite;
					attrBuilder.add("data-editorkey", "video");
      			} else if (!s7damType.isEmpty()) {
					assetType = s7damType;
      			}
      		   
    	}   

		// Stores the scene7 flag under the ISREMOTE key.
		request.setAttribute("isremote", isS7VideoRemote);

		request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.dmAssetType", assetType);
		request.setAttribute("com.adobe.cq.assets.contentrenderer.dynamicVideo", dynamicVideo);
		metaBuilder.add("data-dm-asset-type", assetType);

		metaBuilder.add("data-asset-mimetype",mimeType);

		boolean isCheckedOut = false;
		boolean canCheckOut = false;
		boolean canCheckIn = false;
		boolean isParentCheckedOut = false;
		
		// Checkout state is read only when the service exists; check-out and check-in are not
		// offered for sub-assets, and a sub-asset's parent checkout is read separately.
		AssetCheckoutService checkoutService = sling.getService(AssetCheckoutService.class);
		
		if (checkoutService != null)
		{
		  isCheckedOut = checkoutService.isCheckedOut(asset);
		  if (!isSubAsset)
		  {
		    canCheckOut = checkoutService.canCheckOut(asset, privileges);
		    canCheckIn = checkoutService.canCheckIn(asset, privileges);
		  }
		  
		  if (parentAsset != null)
		  {
		    isParentCheckedOut = checkoutService.isCheckedOut(parentAsset);
		  }
		}
		
		String checkedOutByRaw = "";
		String checkedOutBy = "";
		boolean checkedOutByCurrentUser = false;
		boolean parentCheckedOutByCurrentUser = false;
		if (isCheckedOut)
		{
		  checkedOutByRaw = checkoutService.getCheckedOutBy(asset);
		  checkedOutBy = AuthorizableUtil.getFormattedName(resource.getResourceResolver(), checkedOutByRaw);
		  // Ownership compares the raw checked-out-by ID with the current user's ID; the formatted
		  // name is for display only.
		  checkedOutByCurrentUser = authorizable.getID().equals(checkedOutByRaw);
		}
		
		if (isParentCheckedOut)
		{
		  String parentCheckedOutBy = checkoutService.getCheckedOutBy(parentAsset);
		  parentCheckedOutByCurrentUser = authorizable.getID().equals(parentCheckedOutBy);
		}
		
		request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isCheckedOut", Boolean.valueOf(isCheckedOut));
		request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.canCheckOut", Boolean.valueOf(canCheckOut));
		request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.canCheckIn", Boolean.valueOf(canCheckIn));
		request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.checkedOutBy", checkedOutByRaw);
		request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.checkedOutByFormatted", checkedOutBy);
		request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.checkedOutByCurrentUser", Boolean.valueOf(checkedOutByCurrentUser));
		request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isParentAssetCheckedOut", Boolean.valueOf(isParentCheckedOut));
		request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isParentAssetCheckedOutByCurrentUser", Boolean.valueOf(parentCheckedOutByCurrentUser));
		
		  // The meta element mirrors the checkout and live-copy flags as data attributes for
		  // client scripts.
		  metaBuilder.addOther("can-compare", String.valueOf(canCompare));
		
		  metaBuilder.add("data-asset-is-sub-asset", Boolean.valueOf(isSubAsset));
		
		  metaBuilder.add("data-asset-is-checked-out", Boolean.valueOf(isCheckedOut));
		
		  metaBuilder.add("data-asset-can-check-out", Boolean.valueOf(canCheckOut));
		
		  metaBuilder.add("data-asset-can-check-in", Boolean.valueOf(canCheckIn));
		
		  metaBuilder.add("data-asset-checked-out-by", checkedOutByRaw);
		
		  metaBuilder.add("data-asset-checked-out-by-formatted", checkedOutBy);
		
		  metaBuilder.add("data-asset-checked-out-by-current-user", Boolean.valueOf(checkedOutByCurrentUser));
		
		  metaBuilder.add("data-parent-asset-is-checked-out", Boolean.valueOf(isParentCheckedOut));
		
		  metaBuilder.add("data-parent-asset-checked-out-by-current-user", Boolean.valueOf(parentCheckedOutByCurrentUser));
		
		  metaBuilder.add("data-msm-is-livecopy", Boolean.valueOf(liveCopyAccess));
		
		  boolean isWorkflowActive = false;
		  int isWorkflowFailed = 0;
		  AssetProcessingStateProvider processingStateProvider = sling.getService(AssetProcessingStateProvider.class);
		  // A remote video is marked failed when its jcr:content status starts with "Error", or
		  // when processing is no longer active and the status is not "Finished". Example: status
		  // "Processing" with no active processing counts as failed.
		  if (processingStateProvider.isProcessing(asset)) {
		    isWorkflowActive = true;
		  }    
		  if (currentNode1.hasNode("jcr:content") && (mimeType.contains("video")) && (isVideoRemote || isS7VideoRemote) && (currentNode1.getNode("jcr:content").hasProperty("status"))) {
		    String status = currentNode1.getNode("jcr:content").getProperty("status").getString();
		    if ((status.indexOf("Error") == 0) || ((!isWorkflowActive) && (!status.equals("Finished"))))
		      isWorkflowFailed = 1;
		  }
		  metaBuilder.add("data-workflow-active", Boolean.valueOf(isWorkflowActive));

		  String cIsWorkflowFailed = isWorkflowFailed == 1 ? "true" : "false";
		  metaBuilder.add("data-workflow-failure", cIsWorkflowFailed);

		  // Navigation target: asset details by default, the fragment editor for content
		  // fragments, and the set preview for sets. Content fragments also reset edit rights to
		  // write permission.
		  String hrefProper = request.getContextPath() + "/assetdetails.html" + Text.escapePath(resource.getPath());
		  String s7Preview = null;
		  if (isContentFragment)
		  {
		    String fragmentEditor = "/editor.html";
		
		    hrefProper = request.getContextPath() + fragmentEditor + Text.escapePath(resource.getPath());   
		    canEdit = canWrite;
		    
		  } else if (isS7) {
		    if (s7damType.equalsIgnoreCase("remote")) {              
		      if (!firstEncodedAssetId.isEmpty() ) {
		        // Example: first related ID /content/dam/a, scene7 file X and remote type Y give
		        // .../setpreview.html/content/dam/a.remoteset/X?remoteassettype=Y; without a first
		        // related ID the resource path is used and editing is turned off.
		        hrefProper = request.getContextPath() + "/mnt/overlay/dam/gui/content/s7dam/sets/setpreview.html" + Text.escapePath(firstEncodedAssetId) + ".remoteset" + "/" + vs7DMId + "?remoteassettype=" + remoteS7AssetType;
		        String remotepath = Text.escapePath(firstEncodedAssetId) + ".remoteset" + "/"+ vs7DMId;
		        attrBuilder.add("data-remotepath", remotepath);
		      } else {
		        hrefProper = request.getContextPath() + "/mnt/overlay/dam/gui/content/s7dam/sets/setpreview.html" + Text.escapePath(resource.getPath()) + ".remoteset" + "/" + vs7DMId ;
		        canEdit = false;
		        
		      }
		      s7Preview = request.getContextPath() + "/is/image/" + vs7DMId;
		    } else {
		      hrefProper = request.getContextPath() + "/mnt/overlay/dam/gui/content/s7dam/sets/setpreview.html" + Text.escapePath(resource.getPath());
		    }
		  }
		  request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.remoteThumbnail", s7Preview);
		  // A null metadata resource gives an empty value map, so status is "" then.
		  String status = ResourceUtil.getValueMap(metadatares).get("dam:status", "");
		  request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.status", status);
		  
		  metaBuilder.addOther("status", status);

		  // Two ratings are published: averageRating from jcr:content and xmp:Rating from
		  // metadata, each 0.0 when missing.
		  double avg = 0.0D;
		  if (resource.getChild("jcr:content") != null) {
		    avg = resource.getChild("jcr:content").getValueMap().get("averageRating", Double.valueOf(0.0D)).doubleValue();
		  }
		  request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.averageRating", Double.valueOf(avg));
		    
		  boolean isArchive = isArchive(metadatares);    
		  request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isArchive", Boolean.valueOf(isArchive));
		
		  double rating = 0.0D;
		  if (resource.getChild("jcr:content/metadata") != null) {
		    rating = resource.getChild("jcr:content/metadata").getValueMap().get("xmp:Rating", Double.valueOf(0.0D)).doubleValue();
		  }
		  request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.creativeRating", Double.valueOf(rating));
		  
		  // Sets are not downloadable; every other item is at this point.
		  boolean canDownload = !isS7;
		  request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isDownloadable", Boolean.valueOf(canDownload));
		  
		  boolean isSnippetTemplate = isSnippetTemplate(resource);
		  request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isSnippetTemplate", Boolean.valueOf(isSnippetTemplate));

		  boolean isStockAsset = StockUtil.isStockAsset(resource);
		  boolean isStockAssetLicensed = false;
		  boolean isStockAccessible = false;
		  request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isStockAsset", Boolean.valueOf(isStockAsset));
		  // Stock ID, path and licence state are exposed only for stock assets; the path is
		  // /libs/dam/stock/asset/ followed by the ID.
		  if (isStockAsset) {
		    String stockId = ResourceUtil.getValueMap(metadatares).get("stock:id", "");
		    String stockPath = "/libs/dam/stock/asset/" + stockId;
		
		    String sIsStockAsset = String.valueOf(isStockAsset);
		    metaBuilder.addOther("stock-asset", sIsStockAsset);
		
		    metaBuilder.addOther("stock-id", stockId);
		
		    metaBuilder.addOther("stock-path", stockPath);
		    isStockAssetLicensed = StockUtil.isStockAssetLicensed(resource);
		    request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isStockAssetLicensed", Boolean.valueOf(isStockAssetLicensed));
		    
		    String sIsLicensed = String.valueOf(isStockAssetLicensed);
		    metaBuilder.addOther("stock-asset-licensed", sIsLicensed);
		    
		    isStockAccessible = StockUtil.isStockAccessible(resource.getResourceResolver());
		    request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isStockAccessible", Boolean.valueOf(isStockAccessible));
		  }

      out.write("\n");
      out.write("\n");
      out.write("\n");
      // init.jsp runs after all the contentrenderer attributes above are set.
      if (_jspx_meth_cq_include_0(_jspx_page_context))
        return;

      // The omni-search flag is passed to UIHelper's asset action selection; when present it must
      // be a Boolean.
      boolean isOmniSearch = request.getAttribute("com.adobe.cq.assets.contentrenderer.isOmniSearchRequest") != null ? ((Boolean)request.getAttribute("com.adobe.cq.assets.contentrenderer.isOmniSearchRequest")).booleanValue() : false;
      // Exact, case-sensitive match, unlike the equalsIgnoreCase checks above; it decides whether
      // quick actions are included at the end.
      boolean isRemote = s7damType.equals("remote");
    
      UIHelper.ActionRelsResourceProperties resourceProperties = UIHelper.ActionRelsResourceProperties.create(isAssetExpired, subAssetExpired, isContentFragment, isArchive, isSnippetTemplate, canDownload, isStockAsset, isStockAssetLicensed, isStockAccessible, canFindSimilar);
      UIHelper.ActionRelsUserProperties userProperties = UIHelper.ActionRelsUserProperties.create(canRead, canWrite, canAddChild, canEdit, canAnnotate, isDamAdmin);
      UIHelper.ActionRelsRequestProperties requestProperties = UIHelper.ActionRelsRequestProperties.create(isOmniSearch, liveCopyAccess);
      // UIHelper builds the asset-specific actions from the flags gathered above; they are
      // appended after the node-based list with a single space.
      String assetActionRels = StringUtils.join(UIHelper.getAssetActionRels(resourceProperties, userProperties, requestProperties), " ");

      request.setAttribute("actionRels", actionRels.concat(" " + assetActionRels));

      // Read back from the attribute set earlier; the insight include below depends on its
      // boolean.
      JSONObject viewSettings1 = (JSONObject)request.getAttribute("com.adobe.cq.assets.contentrenderer.view.settings");
      if (allowNavigation) attrBuilder.addClass("foundation-collection-navigator");
      out.write('\n');
      if (_jspx_meth_cq_include_1(_jspx_page_context))
        return;
      out.write('\n');
      // A card navigation attribute, when present, overrides the computed href.
      if (request.getAttribute("com.adobe.assets.card.nav") != null) {
        hrefProper = Text.escapePath((String)request.getAttribute("com.adobe.assets.card.nav"));
      }
      
      // getValidHref filters the href before it becomes an attribute; the properties link written
      // later is filtered the same way.
      attrBuilder.add("data-foundation-collection-navigator-href", xssAPI.getValidHref(hrefProper));
	  attrBuilder.add("data-item-type", type);

      // Hands the fully built meta attributes to meta.jsp, which is included next.
      request.setAttribute("com.adobe.assets.meta.attributes", metaBuilder);
    
      out.write('\n');
      if (_jspx_meth_cq_include_2(_jspx_page_context))
        return;
      out.write("\n");
      // The card element gets the attributes accumulated on the consumed tag, including the
      // navigator class, href, item type and the compare and similarity flags.
      out.write("<coral-card ");
      out.print(attrBuilder.build());
      out.write(">\n");
      out.write("    <coral-card-asset>\n");
      out.write("        ");
      // assetViewer.jsp fills the coral-card-asset slot.
      if (_jspx_meth_cq_include_3(_jspx_page_context))
        return;
      out.write("\n");
      out.write("    </coral-card-asset>");
// insight view
if  (viewSettings1.getBoolean(VIEW_SETTINGS_PN_INSIGHT)) {
      // insight.jsp is included only when the view settings enable insight.
      if (_jspx_meth_cq_include_4(_jspx_page_context))
        return;
      out.write("\n");
      out.write("    ");
}
      out.write("\n");
      out.write("\t<coral-card-content>\n");  
      out.write("        <coral-card-context>\n");
      out.write("          ");
      // The type label is used as an i18n variable and HTML-encoded; live copies also show a
      // localized Live Copy label.
      out.print(xssAPI.encodeForHTML(i18n.getVar(typeLabelKey)));
      out.write("\n");
      out.write("          ");
if (liveCopyAccess) { 
      out.print(xssAPI.encodeForHTML(i18n.get("Live Copy")));
 } 
      out.write("\n");
      out.write("        </coral-card-context>\n");
      out.write("        <coral-card-title class=\"foundation-collection-item-title\">");
      out.print(xssAPI.encodeForHTML(jcrTitle));
      out.write("</coral-card-title>\n");
      out.write("        ");
// display the file name when it differs from the title
if (!resource.getName().equalsIgnoreCase(jcrTitle)) {
      // The file name is shown as subtitle only when it differs from the title, ignoring case.
      out.write("\n");
      out.write("        <coral-card-subtitle class=\"foundation-collection-item-subtitle\">");
      out.print(xssAPI.encodeForHTML(resource.getName()));
      out.write("</coral-card-subtitle>\n");
      out.write("        ");
 } 
      out.write("\n");
      out.write("        ");
      // propertyList.jsp is included inside the card content, before the properties link.
      if (_jspx_meth_cq_include_5(_jspx_page_context))
        return;
      out.write("\n");
      out.write("        <link rel=\"properties\" href=\"");
      out.print(xssAPI.getValidHref(hrefProper));
      out.write("\">\n");
      out.write("    </coral-card-content>\n");
      out.write("    ");
      if (_jspx_meth_cq_include_6(_jspx_page_context))
        return;
      out.write('\n');
      out.write('\t');
      if (_jspx_meth_cq_include_7(_jspx_page_context))
        return;
      out.write("\n");
      out.write("</coral-card>\n");
      out.write("\n");
      out.write("\n");
if(!isRemote){ //---START---Quick Actions---
      out.write("\n    ");
      // Quick actions are included only when s7damType is not exactly "remote".
      if (_jspx_meth_cq_include_8(_jspx_page_context))
        return;
      out.write('\n');
 } //---END--- Quick Actions---
      out.write('\n');
    } catch (java.lang.Throwable t) {
      // SkipPageException ends the page quietly; other errors clear the unflushed buffer and go to
      // the page context's error handling.
      if (!(t instanceof SkipPageException)){
        if (out != null && out.getBufferSize() != 0)
          try { out.clearBuffer(); } catch (IOException e) {}
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
      }
    } finally {
      // The page context is released in every case so the factory can reuse it.
      _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }

  /**
   * Includes the resource type given here through a pooled sling:include handler; returns true
   * when the tag's end asks to skip the rest of the page, which _jspService turns into an
   * immediate return. The handler goes back to the pool on both paths.
   */
  private boolean _jspx_meth_sling_include_0(PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  sling:include
    IncludeTagHandler _jspx_th_sling_include_0 = (IncludeTagHandler) _jsptagPool_include_path.get(IncludeTagHandler.class);
    _jspx_th_sling_include_0.setPageContext(_jspx_page_context);
    _jspx_th_sling_include_0.setParent(null);
    _jspx_th_sling_include_0.setResourceType("dam/gui/components/s7dam/smartcroprenditions/rendercondition");
    int _int_jspx_eval_sling_include_0 = _jspx_th_sling_include_0.doStartTag();
    if (javax.servlet.jsp.tagext.Tag.SKIP_PAGE == _jspx_th_sling_include_0.doEndTag()) {
      _jsptagPool_include_path.reuse(_jspx_th_sling_include_0);
      return true;
    }
    _jsptagPool_include_path.reuse(_jspx_th_sling_include_0);
    return false;
  }

  /**
   * Same pattern with cq:include by script name; this one runs init.jsp after the attributes are
   * prepared.
   */
  private boolean _jspx_meth_cq_include_0(PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  cq:include
    IncludeTag _jspx_th_cq_include_0 = (IncludeTag) _jsptagPool_cq_include_script.get(IncludeTag.class);
    _jspx_th_cq_include_0.setPageContext(_jspx_page_context);
    _jspx_th_cq_include_0.setParent(null);
    _jspx_th_cq_include_0.setScript("init.jsp");
    int _int_jspx_eval_cq_include_0 = _jspx_th_cq_include_0.doStartTag();
    if (javax.servlet.jsp.tagext.Tag.SKIP_PAGE == _jspx_th_cq_include_0.doEndTag()) {
      _jsptagPool_cq_include_script.reuse(_jspx_th_cq_include_0);
      return true;
    }
    _jsptagPool_cq_include_script.reuse(_jspx_th_cq_include_0);
    return false;
  }

  /**
   * Includes link.jsp after the combined actionRels attribute is stored and before the href is
   * finalized.
   */
  private boolean _jspx_meth_cq_include_1(PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  cq:include
    IncludeTag _jspx_th_cq_include_1 = (IncludeTag) _jsptagPool_cq_include_script.get(IncludeTag.class);
    _jspx_th_cq_include_1.setPageContext(_jspx_page_context);
    _jspx_th_cq_include_1.setParent(null);
    _jspx_th_cq_include_1.setScript("link.jsp");
    int _int_jspx_eval_cq_include_1 = _jspx_th_cq_include_1.doStartTag();
    if (javax.servlet.jsp.tagext.Tag.SKIP_PAGE == _jspx_th_cq_include_1.doEndTag()) {
      _jsptagPool_cq_include_script.reuse(_jspx_th_cq_include_1);
      return true;
    }
    _jsptagPool_cq_include_script.reuse(_jspx_th_cq_include_1);
    return false;
  }

  /**
   * Includes meta.jsp once the meta attribute builder has been stored in the request.
   */
  private boolean _jspx_meth_cq_include_2(PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  cq:include
    IncludeTag _jspx_th_cq_include_2 = (IncludeTag) _jsptagPool_cq_include_script.get(IncludeTag.class);
    _jspx_th_cq_include_2.setPageContext(_jspx_page_context);
    _jspx_th_cq_include_2.setParent(null);
    _jspx_th_cq_include_2.setScript("meta.jsp");
    int _int_jspx_eval_cq_include_2 = _jspx_th_cq_include_2.doStartTag();
    if (javax.servlet.jsp.tagext.Tag.SKIP_PAGE == _jspx_th_cq_include_2.doEndTag()) {
      _jsptagPool_cq_include_script.reuse(_jspx_th_cq_include_2);
      return true;
    }
    _jsptagPool_cq_include_script.reuse(_jspx_th_cq_include_2);
    return false;
  }

  /**
   * Includes assetViewer.jsp inside the coral-card-asset element.
   */
  private boolean _jspx_meth_cq_include_3(PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  cq:include
    IncludeTag _jspx_th_cq_include_3 = (IncludeTag) _jsptagPool_cq_include_script.get(IncludeTag.class);
    _jspx_th_cq_include_3.setPageContext(_jspx_page_context);
    _jspx_th_cq_include_3.setParent(null);
    _jspx_th_cq_include_3.setScript("assetViewer.jsp");
    int _int_jspx_eval_cq_include_3 = _jspx_th_cq_include_3.doStartTag();
    if (javax.servlet.jsp.tagext.Tag.SKIP_PAGE == _jspx_th_cq_include_3.doEndTag()) {
      _jsptagPool_cq_include_script.reuse(_jspx_th_cq_include_3);
      return true;
    }
    _jsptagPool_cq_include_script.reuse(_jspx_th_cq_include_3);
    return false;
  }

  /**
   * Includes insight.jsp; _jspService calls this only when the view settings enable insight.
   */
  private boolean _jspx_meth_cq_include_4(PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  cq:include
    IncludeTag _jspx_th_cq_include_4 = (IncludeTag) _jsptagPool_cq_include_script.get(IncludeTag.class);
    _jspx_th_cq_include_4.setPageContext(_jspx_page_context);
    _jspx_th_cq_include_4.setParent(null);
    _jspx_th_cq_include_4.setScript("insight.jsp");
    int _int_jspx_eval_cq_include_4 = _jspx_th_cq_include_4.doStartTag();
    if (javax.servlet.jsp.tagext.Tag.SKIP_PAGE == _jspx_th_cq_include_4.doEndTag()) {
      _jsptagPool_cq_include_script.reuse(_jspx_th_cq_include_4);
      return true;
    }
    _jsptagPool_cq_include_script.reuse(_jspx_th_cq_include_4);
    return false;
  }

  /**
   * Includes propertyList.jsp inside the card content.
   */
  private boolean _jspx_meth_cq_include_5(PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  cq:include
    IncludeTag _jspx_th_cq_include_5 = (IncludeTag) _jsptagPool_cq_include_script.get(IncludeTag.class);
    _jspx_th_cq_include_5.setPageContext(_jspx_page_context);
    _jspx_th_cq_include_5.setParent(null);
    _jspx_th_cq_include_5.setScript("propertyList.jsp");
    int _int_jspx_eval_cq_include_5 = _jspx_th_cq_include_5.doStartTag();
    if (javax.servlet.jsp.tagext.Tag.SKIP_PAGE == _jspx_th_cq_include_5.doEndTag()) {
      _jsptagPool_cq_include_script.reuse(_jspx_th_cq_include_5);
      return true;
    }
    _jsptagPool_cq_include_script.reuse(_jspx_th_cq_include_5);
    return false;
  }

  /**
   * Includes the card banner script from the sibling common folder, after the card content closes.
   */
  private boolean _jspx_meth_cq_include_6(PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  cq:include
    IncludeTag _jspx_th_cq_include_6 = (IncludeTag) _jsptagPool_cq_include_script.get(IncludeTag.class);
    _jspx_th_cq_include_6.setPageContext(_jspx_page_context);
    _jspx_th_cq_include_6.setParent(null);
    _jspx_th_cq_include_6.setScript("../common/card-banner.jsp");
    int _int_jspx_eval_cq_include_6 = _jspx_th_cq_include_6.doStartTag();
    if (javax.servlet.jsp.tagext.Tag.SKIP_PAGE == _jspx_th_cq_include_6.doEndTag()) {
      _jsptagPool_cq_include_script.reuse(_jspx_th_cq_include_6);
      return true;
    }
    _jsptagPool_cq_include_script.reuse(_jspx_th_cq_include_6);
    return false;
  }

  /**
   * Includes applicableRelationships.jsp just before the card element closes.
   */
  private boolean _jspx_meth_cq_include_7(PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  cq:include
    IncludeTag _jspx_th_cq_include_7 = (IncludeTag) _jsptagPool_cq_include_script.get(IncludeTag.class);
    _jspx_th_cq_include_7.setPageContext(_jspx_page_context);
    _jspx_th_cq_include_7.setParent(null);
    _jspx_th_cq_include_7.setScript("applicableRelationships.jsp");
    int _int_jspx_eval_cq_include_7 = _jspx_th_cq_include_7.doStartTag();
    if (javax.servlet.jsp.tagext.Tag.SKIP_PAGE == _jspx_th_cq_include_7.doEndTag()) {
      _jsptagPool_cq_include_script.reuse(_jspx_th_cq_include_7);
      return true;
    }
    _jsptagPool_cq_include_script.reuse(_jspx_th_cq_include_7);
    return false;
  }

  /**
   * Includes quickActions.jsp after the card; _jspService skips it for remote sets.
   */
  private boolean _jspx_meth_cq_include_8(PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  cq:include
    IncludeTag _jspx_th_cq_include_8 = (IncludeTag) _jsptagPool_cq_include_script.get(IncludeTag.class);
    _jspx_th_cq_include_8.setPageContext(_jspx_page_context);
    _jspx_th_cq_include_8.setParent(null);
    _jspx_th_cq_include_8.setScript("quickActions.jsp");
    int _int_jspx_eval_cq_include_8 = _jspx_th_cq_include_8.doStartTag();
    if (javax.servlet.jsp.tagext.Tag.SKIP_PAGE == _jspx_th_cq_include_8.doEndTag()) {
      _jsptagPool_cq_include_script.reuse(_jspx_th_cq_include_8);
      return true;
    }
    _jsptagPool_cq_include_script.reuse(_jspx_th_cq_include_8);
    return false;
  }
}
