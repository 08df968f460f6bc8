/*
 * Renders the property list of a content fragment card in the assets admin, as a servlet for a JSP
 * page. _jspService reads the Sling objects that defineObjects exposes, works out the user's
 * permissions and many facts about the current resource (type label, publication state, expiry,
 * size, checkout, S7 and stock data), and stores them as request attributes, most under the
 * com.adobe.cq.assets.contentrenderer prefix, for other renderers of the same item. Several values
 * are cached in the request across cards: the DAM admin flag, buildEntryMap, formatted user names
 * and the remote mount point. The private helpers take everything as arguments and share only
 * constant fields; the publication helpers form a fallback chain ending in PublicationStatus. The
 * page then writes a coral-card-propertylist with the fragment's variation count and the
 * collection size.
 */
package libs.dam.cfm.admin.components.v2.contentrenderer.cards.contentfragment;

import com.adobe.cq.dam.cfm.ContentFragment;
import com.adobe.cq.remotedam.config.RemoteDamConfigProvider;
import com.adobe.granite.comments.CommentCollection;
import com.adobe.granite.comments.CommentManager;
import com.adobe.granite.security.authorization.AuthorizationService;
import com.adobe.granite.security.user.UserProperties;
import com.adobe.granite.security.user.UserPropertiesManager;
import com.adobe.granite.security.user.util.AuthorizableUtil;
import com.adobe.granite.ui.components.AttrBuilder;
import com.adobe.granite.ui.components.Config;
import com.adobe.granite.ui.components.Tag;
import com.adobe.granite.ui.components.rendercondition.RenderCondition;
import com.adobe.granite.ui.components.rendercondition.SimpleRenderCondition;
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
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceUtil;
import org.apache.sling.api.resource.ValueMap;
import org.apache.sling.api.scripting.SlingScriptHelper;
import org.apache.sling.caconfig.resource.ConfigurationResourceResolver;
import org.apache.sling.featureflags.Features;
import org.apache.sling.scripting.jsp.jasper.runtime.HttpJspBase;
import org.apache.sling.scripting.jsp.jasper.runtime.JspSourceDependent;
import org.apache.sling.scripting.jsp.jasper.runtime.TagHandlerPool;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * Servlet for this page; _jspService runs once per request. Its only instance state is the two tag
 * handler pools and the expression objects set up in _jspInit, plus constant strings, so the
 * helpers below keep no per-request state in fields and pass everything as arguments.
 */
public final class propertyList__002e__jsp extends HttpJspBase
    implements JspSourceDependent {


  /**
   * Translates the value with I18n.getVar and escapes it for HTML element text; outAttrVar below
   * escapes for attribute values instead, and the two encoders are not interchangeable, so each
   * must be used in its own context.
   */
  protected final String outVar(com.adobe.granite.xss.XSSAPI xssAPI, com.day.cq.i18n.I18n i18n, String var) {
      return xssAPI.encodeForHTML(i18n.getVar(var));
  }
  protected final String outAttrVar(com.adobe.granite.xss.XSSAPI xssAPI, com.day.cq.i18n.I18n i18n, String var) {
      return xssAPI.encodeForHTMLAttr(i18n.getVar(var));
  }

/**
 * Request attribute key under which _jspService stores whether the scene7 feature flag is on; it
 * is public and static so that other code can read the same key.
 */
public static final String ISREMOTE="isremote";

    private List<String> getActionRels(Resource rsrc, Asset asset, AccessControlManager acm) {
        List<String> actionRels = new ArrayList<String>();
        return actionRels;
    }
    /**
     * Chooses a thumbnail URL for an asset: the original for GIFs when animation is wanted, a
     * best-fit rendition for maxWidth, or the thumbnail service's default image. Whichever branch
     * is taken, the result is escaped with Text.escapePath before it is returned.
     */
    private String getThumbnailUrl(Asset asset, int maxWidth, boolean withGifAnimation, boolean allowOriginal,
                                   SlingScriptHelper sling) {
        String url = null;
        DefaultThumbnailService thumbnailService = sling.getService(DefaultThumbnailService.class);
        // With no asset, the service's default thumbnail for a null mime type is returned before
        // the asset is touched.
        if( thumbnailService != null && asset == null) {
            return thumbnailService.getDefaultThumbnail(null);
        }
        String mimeType = asset.getMimeType();
        // UIHelper picks the rendition that best fits maxWidth; a null result means none fits, and
        // the original-based fallback in the else branch is tried.
        Rendition rendition = UIHelper.getBestfitRendition(asset, maxWidth);
        if (rendition != null) {
            // When withGifAnimation is false, a GIF is handled like any other image by the
            // branches below.
            if ( "image/gif".equals(mimeType) && withGifAnimation ) {
                // Use original rendition in case of gif.
                url = asset.getRendition("original").getPath();
            } else if( "original".equals(rendition.getName())  && !allowOriginal ){
                // Reached when the best fit is the original itself and originals may not be shown;
                // the mime-specific default thumbnail is used in its place.
                url = thumbnailService.getDefaultThumbnail(mimeType);
            } else {
                // Builds the rendition path from the asset path, e.g. asset /content/dam/a.jpg and
                // rendition x.png give /content/dam/a.jpg/jcr:content/renditions/x.png.
                url = asset.getPath() + "/jcr:content/renditions/" + rendition.getName();
            }
        } else {
            // With no fitting rendition, the original is used directly only if the browser can
            // render its type and dam:size is known and below MAX_PREVIEW_SIZE (5,242,880); e.g. a
            // dam:size of 2000000 passes and 6000000 gets the default thumbnail. A non-numeric
            // dam:size makes Long.parseLong throw NumberFormatException out of the method.
            rendition = asset.getRendition("original");
            String size = asset.getMetadata("dam:size") != null ?
                    asset.getMetadata("dam:size").toString() : null;
            if(rendition != null && UIHelper.canRenderOnWeb( rendition.getMimeType()) && size != null &&
                    Long.parseLong(size)<MAX_PREVIEW_SIZE){
                url = rendition.getPath();

            }
            else {
                url = thumbnailService.getDefaultThumbnail(mimeType);
            }
        }
        return Text.escapePath(url);
    }

    /**
     * Overload with no node and no smart crop. Without a node the S7 checks are skipped, so the
     * DM-publish rel is never added and the marketplace share rels are not suppressed for sets.
     */
    private List<String> getActionRels(boolean canView, boolean canReplicate, boolean canDelete, boolean canShare, boolean canModify,
                                       boolean canAddChildren, boolean isAssetExpired,
                                       boolean isAssetLifeCycle, boolean isAdmin, boolean isFragment) {
        return getActionRels(null, canView, canReplicate, canDelete, canShare, canModify,
                canAddChildren, isAssetExpired, isAssetLifeCycle, isAdmin, isFragment, false);
    }

    /**
     * Builds the list of action rel names for a card from permission and state flags. _jspService
     * joins this list with spaces and stores it as com.adobe.cq.assets.contentrenderer.actionRels,
     * so the order of adds is the order in that string.
     */
    private List<String> getActionRels(Node resourceNode, boolean canView, boolean canReplicate, boolean canDelete, boolean canShare, boolean canModify,
                                       boolean canAddChildren, boolean isAssetExpired,
                                       boolean isAssetLifeCycle, boolean isAdmin, boolean isFragment, boolean isSmartCropAvailable) {
        List<String> actionRels = new ArrayList<String>();
        boolean isDMSet = false;
        boolean isS7Asset = false;
        // Repository errors below are swallowed, which leaves both S7 flags false so the rels come
        // out as for a plain asset.
        try {
            // The node counts as an S7 asset once its metadata holds dam:scene7ID; it is also a DM
            // set when jcr:content/dam:s7damType ends with "Set", e.g. "ImageSet". A missing type
            // is read as an empty string and so is never a set.
            if(resourceNode != null && (resourceNode.hasProperty
                    ("jcr:content/metadata/dam:scene7ID"))) {
                String s7DamType = resourceNode.hasProperty("jcr:content/dam:s7damType") ? resourceNode.getProperty("jcr:content/dam:s7damType").getString(): "";
                isS7Asset = true;
                if(s7DamType.endsWith("Set")) {
                    isDMSet = true;
                }
            }
        } catch (Exception e) {
            //Do nothing
        }
        // Remove-from-collection is offered whatever the flags are.
        actionRels.add("cq-damadmin-admin-actions-removefromcollection");
        // Copy, publish, move, share and create need an admin, or an asset that is neither expired
        // nor an expired sub-asset (isAssetLifeCycle comes from DamUtil.isExpiredSubAsset in
        // _jspService). Unpublish and delete, further down, do not depend on expiry.
        if(isAdmin || (!isAssetExpired && !isAssetLifeCycle)){
            actionRels.add("cq-siteadmin-admin-actions-copy-activator");

            // At the call site canView is canReadWorkflow, so a user who can read /var/workflow
            // gets the sites publish activator even without replicate rights.
            if (canView || canReplicate) {
                actionRels.add("cq-siteadmin-admin-actions-publish-activator");
            }

            if (canReplicate) {
                actionRels.add("cq-damadmin-admin-actions-publish-activator");
                // Marketplace share is withheld from DM sets and from content fragments.
                if (!isDMSet && !isFragment) {
                    actionRels.add("cq-damadmin-admin-actions-mpshare-activator");
                }
                if(isS7Asset) {
                    actionRels.add("cq-damadmin-admin-actions-dmpublish-activator");
                }

            }

            if (canDelete) {
                actionRels.add("cq-damadmin-admin-actions-move-activator");
            }

            // shareAvailable just mirrors canShare (canModifyAces at the call site), so the
            // generic share activator appears exactly when the two specific share rels do, after
            // them in the list.
            boolean shareAvailable = false;
            if (canShare) {
                actionRels.add("cq-damadmin-admin-actions-adhocassetshare-activator");
                actionRels.add("cq-damadmin-admin-actions-publicLinkShare-activator");
                shareAvailable = true;
            }

            if(shareAvailable){
                actionRels.add("cq-damadmin-admin-actions-share-activator");
            }

            // Create needs both modify rights (canModifyProperties at the call site) and the right
            // to add child nodes.
            if (canModify && canAddChildren) {
                actionRels.add("cq-damadmin-admin-actions-create-activator");
            }


        }

        // Unpublish rels need only replicate rights, so they stay available for expired assets and
        // for non-admins.
        if (canReplicate) {
            actionRels.add("cq-damadmin-admin-actions-unpublish-activator");
            actionRels.add("cq-siteadmin-admin-actions-unpublish-activator");
            if (!isDMSet && !isFragment) {
                actionRels.add("cq-damadmin-admin-actions-mpunshare-activator");
            }
            if(isS7Asset) {
                actionRels.add("cq-damadmin-admin-actions-dmpublish-activator");
            }

        }
        if (canDelete) {
            actionRels.add("cq-damadmin-admin-actions-delete-activator");
        }
        // isSmartCropAvailable is the render-condition result that _jspService reads after the
        // smart crop include has run.
        if(isSmartCropAvailable) {
            actionRels.add("cq-damadmin-admin-actions-smartcrop-activator");
        }
        return actionRels;
    }
    /**
     * Turns the language root of a path into a label such as "French (fr)" under an English
     * default locale: LanguageUtil finds the root, its last segment is the locale string, and
     * Locale.getDisplayLanguage names it in the JVM default locale. With includeLocale true, a
     * path that is itself the root gives an empty label. No root gives an empty label, and a
     * locale string LanguageUtil cannot parse gives just " (xx)" with a leading space.
     */
    private String getDisplayLanguage(String path, Boolean includeLocale) {
        String localeStr = null;
        Object displayLanguage = null;
        String localeName = "";
        String localeRoot = LanguageUtil.getLanguageRoot(path);
        if (localeRoot != null && (!includeLocale || !localeRoot.equals(path)) ) {
            localeStr = localeRoot.substring(localeRoot.lastIndexOf("/") + 1);
        }
        if (localeStr != null) {
            Locale l = LanguageUtil.getLocale(localeStr);
            if (l != null) {
                localeName = l.getDisplayLanguage();
            }
            localeName = localeName + " (" + localeStr + ")";
        }
        return localeName;
    }

    /**
     * check for Merged print Template for the asset
     * @return
     */
    private boolean isMergedPrintTemplate(Node resourceNode) {
        // True only when metadata dam:merged-type is exactly "template". Any exception, including
        // the one a null node causes, is logged through the servlet log and reported as false.
        boolean isMergePrintTemplate = false;
        try {
            if(resourceNode.hasProperty("jcr:content/metadata/dam:merged-type")){
                String mergeTypeBar = resourceNode.getProperty("jcr:content/metadata/dam:merged-type").getString();
                if("template".equals(mergeTypeBar)){
                    isMergePrintTemplate = true;
                }
            }
        }
        catch(Exception e){
            //exception while detecting whether the asset is Merged Print Template
            log("Exception occurred while checking whether the asset is Merged print Template "+e.getMessage());
            isMergePrintTemplate = false;
        }
        return isMergePrintTemplate;
    }

    /**
     * check for Merged print Catalog for the asset
     * @return
     */
    private boolean isMergedPrintAsset(Node resourceNode) {
        // Checks for a catalog-pages node under jcr:content/related; the initial false is returned
        // only after an exception has been logged.
        boolean isMergePrintSummary = false;
        try {
            return resourceNode.hasNode("jcr:content/related/catalog-pages");
        }
        catch(Exception e){
            //exception while detecting whether the asset is Merged Print asset
            log("Exception occurred while checking whether the asset is Merged print asset "+e.getMessage());
            isMergePrintSummary = false;
        }
        return isMergePrintSummary;
    }

    /**
     * Looks for an XML rendition named after the node minus its extension, e.g. node brochure.indd
     * is checked for jcr:content/renditions/brochure.xml. Errors are logged and give false.
     */
    private boolean hasIndesignTags(Node resourceNode) {
        try {
            return resourceNode.hasNode("jcr:content/renditions/"+getResourceName(resourceNode)+".xml");
        }
        catch (Exception e){
            //Error while checking whether indesign tag xml exported
            log("Exception occurred while checking whether the asset has indesign tag's xml exported "+e.getMessage());
            return false;
        }
    }

    /**
     * Strips the last extension: "a.b.pdf" gives "a.b", while ".profile" keeps its whole name
     * because a dot at index 0 is not treated as an extension, and a name without a dot is
     * returned unchanged.
     */
    private static String getResourceName(Node resource) throws RepositoryException {
        final String name = resource.getName();
        final int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * Returns the named property, an empty string when the property is absent, or null when the
     * rendition has no property map; getVideoRenditions treats both empty and null as "no proxy"
     * through StringUtils.isNotEmpty.
     */
    private String getProxyRenditionProperty(Rendition rendition, String propName) {
        final ValueMap properties = rendition.getProperties();
        String proxyDimension=null;
        if (properties!=null) {
            proxyDimension = properties.get(propName, "");
        }
        return proxyDimension;
    }
    /**
     * returns the map of video renditions of the asset
     * @return videoRenditions
     */
    private Map<String, String> getVideoRenditions(Asset damAsset, SlingScriptHelper sling) {
        // Scans every rendition and keeps the path of the last one seen for each of ogg, mp4 and
        // m4v. When the feature flag is on and a rendition carries dam:proxyUrl, it also builds a
        // proxy URL with a thumbnail path and mime type instead of classifying that rendition by
        // type. Only found types become keys, so an empty map means nothing playable was found.
        String oggRendition = null;
        String mp4Rendition = null;
        String m4vRendition = null;
        Map<String, String> videoRenditions = new HashMap<String, String>();
        SlingHttpServletRequest request = sling.getRequest();
        // allowOriginal defaults to true; only a Boolean false request attribute hides the
        // original rendition, and a non-Boolean value would fail the cast.
        boolean allowOriginal = request.getAttribute("allowOriginal") != null ? ((Boolean)request.getAttribute("allowOriginal")).booleanValue() : true;

        String proxyUrl = null;
        String proxyMimeType = null;
        String proxyImage = null;
        boolean isDynamicMediaEnabled = false;
        // The dam:proxyUrl property is consulted only while this flag is both registered and
        // enabled; otherwise every rendition is judged by mime type alone.
        Features features = sling.getService(Features.class);
        if(features.getFeature("com.adobe.dam.asset.dynamicmedia.feature.flag")!=null &&
                features.isEnabled("com.adobe.dam.asset.dynamicmedia.feature.flag")){
            isDynamicMediaEnabled = true;
        }


        for(Iterator<Rendition> renditions = damAsset.listRenditions(); renditions.hasNext();){
            Rendition rendition = renditions.next();
            String mimeType = rendition.getMimeType();
            if(!allowOriginal && "original".equals(rendition.getName())){
                continue;
            }

            String proxyDimension =null;
            if(isDynamicMediaEnabled) {
                proxyDimension = getProxyRenditionProperty(rendition, "dam:proxyUrl");
            }

            if(StringUtils.isNotEmpty(proxyDimension)) {
                String dmServiceUrl = DynamicMediaServicesConfigUtil.getServiceUrl(request.getResourceResolver());
                // Proxy URL = service URL + "private/" + registration id + proxy value, so service
                // S, id R and value P give S + "private/" + R + P; the value is appended as stored
                // and supplies any separator itself. A later proxied rendition overwrites an
                // earlier one.
                proxyUrl = dmServiceUrl+"private/"+ DynamicMediaServicesConfigUtil.getRegistrationId(request.getResourceResolver())+proxyDimension;
                proxyMimeType = rendition.getMimeType();
                proxyImage = "/is/image"+damAsset.getPath();
            }
            else {
                if(mimeType != null ) {
                    if(mimeType.equals("video/ogg")) {
                        oggRendition = rendition.getPath();
                    }
                    if(mimeType.equals("video/mp4")) {
                        mp4Rendition = rendition.getPath();
                    }
                    // m4v is matched by suffix, so any mime type ending in m4v, such as
                    // video/x-m4v, counts; video/mp4 ends in mp4 and cannot also match here.
                    if(rendition.getMimeType().endsWith("m4v")) {
                        m4vRendition = rendition.getPath();
                    }
                }
            }
        }


        // Keys come from the RENDITION_TYPE_* fields; a proxy always adds its three entries
        // together.
        if(oggRendition != null){
            videoRenditions.put(RENDITION_TYPE_OGG, oggRendition);
        }
        if(mp4Rendition != null){
            videoRenditions.put(RENDITION_TYPE_MP4, mp4Rendition);
        }
        if(m4vRendition != null){
            videoRenditions.put(RENDITION_TYPE_M4V, m4vRendition);
        }
        if(proxyUrl != null) {
            videoRenditions.put(RENDITION_TYPE_PROXY, proxyUrl);
            videoRenditions.put(RENDITION_TYPE_PROXY_THUMB, proxyImage);
            videoRenditions.put(RENDITION_TYPE_PROXY_MIMETYPE, proxyMimeType);
        }
        return videoRenditions;
    }

    /**
     * A video-like type (any mime type containing "video", or flash) is supported when it has a
     * rendition found by getVideoRenditions, or when originals may be shown and its own type is in
     * the listed set. E.g. video/x-msvideo with no ogg, mp4, m4v or proxy rendition is rejected,
     * while video/webm with the original allowed is accepted. A null asset or mime type gives
     * false.
     */
    private boolean isSupportedVideo(Asset damAsset, SlingScriptHelper sling) {
        String mimeType = null;
        if(damAsset != null) {
            boolean allowOriginal = sling.getRequest().getAttribute("allowOriginal") != null ? ((Boolean)sling.getRequest().getAttribute("allowOriginal")).booleanValue() : true;

            mimeType = damAsset.getMimeType();
            if(mimeType == null){
                return false;
            }else{
                if((mimeType.contains("video") || mimeType.equals("application/x-shockwave-flash")) &&
                        (!(getVideoRenditions(damAsset, sling).isEmpty()) || (allowOriginal &&
                                (mimeType.equals("video/mp4") ||
                                        mimeType.equals("video/ogg") ||
                                        mimeType.equals("video/quicktime") ||
                                        mimeType.equals("video/webm") ||
                                        mimeType.equals("video/x-ms-wmv") ||
                                        mimeType.equals("application/x-shockwave-flash"))))){
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * returns the map of audio renditions of the asset
     * @return audioRenditions
     */
    private Map<String, String> getAudioRenditions(Asset damAsset, SlingScriptHelper sling) {
        // Audio counterpart of getVideoRenditions without proxy handling: the last ogg, mpeg and
        // wav rendition paths are kept, with both audio/x-wav and audio/wav stored under the wav
        // key. A rendition whose mime type is null makes the equals calls throw.
        String oggRendition = null;
        String mpegRendition = null;
        String wavRendition = null;
        Map<String, String> audioRenditions = new HashMap<String, String>();
        SlingHttpServletRequest request = sling.getRequest();
        boolean allowOriginal = request.getAttribute("allowOriginal") != null ? ((Boolean)request.getAttribute("allowOriginal")).booleanValue() : true;
        for(Iterator<Rendition> renditions = damAsset.listRenditions(); renditions.hasNext();){
            Rendition rendition = renditions.next();

            if(!allowOriginal && "original".equals(rendition.getName())){
                continue;
            }


            if(rendition.getMimeType().equals("audio/ogg")) {
                oggRendition = rendition.getPath();
            }
            if(rendition.getMimeType().equals("audio/mpeg")) {
                mpegRendition = rendition.getPath();
            }
            if(rendition.getMimeType().equals("audio/x-wav")||rendition.getMimeType().equals("audio/wav")) {
                wavRendition = rendition.getPath();
            }
        }

        if(oggRendition != null){
            audioRenditions.put(RENDITION_TYPE_OGG, oggRendition);
        }
        if(mpegRendition != null){
            audioRenditions.put(RENDITION_TYPE_MPEG, mpegRendition);
        }
        if(wavRendition != null){
            audioRenditions.put(RENDITION_TYPE_WAV, wavRendition);
        }
        return audioRenditions;
    }

    /**
     * Accepts a mime type containing "audio" that has a rendition found by getAudioRenditions, or
     * an allowed original of type mpeg, ogg or x-wav; an audio/wav original with no matching
     * rendition is not accepted by this test.
     */
    private boolean isSupportedAudio(Asset damAsset, SlingScriptHelper sling) {
        String mimeType = null;
        if(damAsset != null) {
            boolean allowOriginal = sling.getRequest().getAttribute("allowOriginal") != null ? ((Boolean)sling.getRequest().getAttribute("allowOriginal")).booleanValue() : true;

            mimeType = damAsset.getMimeType();
            if(mimeType == null){
                return false;
            }else{
                if(mimeType.contains("audio") && (!(getAudioRenditions(damAsset, sling).isEmpty()) || (allowOriginal &&
                        (mimeType.equals("audio/mpeg") ||
                                mimeType.equals("audio/ogg") ||
                                mimeType.equals("audio/x-wav")
                        )))){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same default as in the rendition helpers: true unless the request attribute is a Boolean
     * false.
     */
    private boolean isOriginalAllowed(HttpServletRequest request) {
        return request.getAttribute("allowOriginal") != null ? ((Boolean)request.getAttribute("allowOriginal")).booleanValue() : true;
    }

    private String getResourceTitle(Resource resource, String defaultTitle) {
       return DamUtil.getTitle(resource);

    }

    /**
     * A position of 0 or below means nothing is pending and yields an empty string. A positive
     * position gives a translated message whose wording depends on whether the action is exactly
     * "Activate", e.g. (3, "Deactivate") gives "Un-publication Pending. #3 in the queue."
     */
    private String getStatus(int position, String action, I18n i18n) {

        String status = "";
        if (position > 0) {
            if ("Activate".equals(action)) {
                status = i18n.get("Publication Pending. #{0} in the queue.", "0 is the position in the queue", position);
            } else {
                status = i18n.get("Un-publication Pending. #{0} in the queue.", "0 is the position in the queue", position);
            }
        }
        return status;
    }
    /**
     * Takes the highest queue position among the pending entries, with that entry's action, then
     * adds one to make it 1-based: entries at positions 0 and 2 give "#3" with the action of the
     * second. With no entries, -1 becomes 0 and the result is empty.
     */
    private String getPublicationPendingStatus(ReplicationStatus status, I18n i18n) {
        if (status == null) {
            return "";
        }
        int maxPosition = -1;

        String action = "";

        List<ReplicationQueue.Entry> entries = status.getPending();
        for (ReplicationQueue.Entry entry: entries) {
            if (entry.getQueuePosition() > maxPosition) {
                maxPosition = entry.getQueuePosition();
                action = entry.getAction().getType().getName();
            }
        }
        maxPosition++;
        // position 0 means that it isn't pending
        return getStatus(maxPosition, action, i18n);
    }
    /**
     * Same computation from the per-request buildEntryMap (path to action and position) that
     * _jspService fills through DamUtil.buildEntryDepthMap, which spares a ReplicationStatus
     * lookup per card. A path missing from the map gives position 0 and an empty result.
     */
    private String getPublicationPendingStatus(HttpServletRequest request, Resource resource, I18n i18n) {
        int maxPosition = -1;
        String action = "";
        String resourcePath = resource.getPath();
        Map<String, Pair<String, Integer>> entryMap = (Map<String, Pair<String, Integer>>)request.getAttribute("buildEntryMap");
        if (entryMap!=null && entryMap.containsKey(resourcePath)) {
            Pair<String, Integer> entry = entryMap.get(resourcePath);
            action = entry.getKey();
            maxPosition = entry.getValue();
        }
        maxPosition++;
        // position 0 means that it isn't pending
        return getStatus(maxPosition, action, i18n);
    }

    /**
     * Builds "On Time: <date>" and "Off Time: <date>", joined by a newline only when both exist;
     * with neither property, or a null map, the result is empty.
     */
    private String getOnOffTimeStatus(ValueMap vm, I18n i18n, java.util.Locale pageLocale) {
        if (vm == null) {
            return "";
        }
        Calendar onTime = vm.get("onTime", Calendar.class);
        Calendar offTime = vm.get("offTime", Calendar.class);
        String status = "";
        if (onTime != null) {
            status = status + i18n.get("On Time") + ": ";
            status = status + formatTime(pageLocale, onTime.getTimeInMillis());
        }
        if (offTime != null) {
            status = status + (status.length() > 0 ? "\n" : "");
            status = status + i18n.get("Off Time") + ": ";
            status = status + formatTime(pageLocale, offTime.getTimeInMillis());
        }
        return status;
    }

    /**
     * Formats epoch millis in the JVM default time zone, using the locale's MEDIUM date-time
     * style; the Long is unboxed, so a null time would throw.
     */
    private String formatTime(java.util.Locale pageLocale, Long time) {
        String s = null;
        s = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM).withLocale(pageLocale).format(ZonedDateTime.ofInstant(new Date(time).toInstant(), ZoneId.systemDefault()));

        return s;
    }
    /**
     * Holder for one resource's publication state as worked out by getPublicationStatus or
     * getOtherPublicationStatus: the action shown, whether it is pending in a queue or scheduled
     * for later, the message text for each case, and the last replication date.
     */
    private static class PublicationStatus {
        // the action for the last replication
        private String action;

        // flag: replication action pending
        private boolean pending;

        // flag: replication action is scheduled for later processing
        private boolean later;

        /**
         * Filled only from a completed Activate or Deactivate portal action, or when nothing is
         * pending or scheduled and cq:lastReplicated exists.
         */
        private Date lastReplicationDate;

        private String pendingStatus;

        private String laterStatus;

        PublicationStatus() {
        }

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
         * Maps the action to an icon name case-insensitively; any other action value gives null.
         */
        public String getIcon() {
            String icon = null;
            if (this.action.equalsIgnoreCase("PUBLISH")) {
                icon = "globe";
            } else if (this.action.equalsIgnoreCase("UNPUBLISH")) {
                icon = "globeStrike";
            }
            return icon;
        }

        /**
         * Pending is checked after later, so a status flagged as both reports "Pending";
         * getDetailedStatus below keeps the same precedence.
         */
        public String getBriefStatus() {
            String briefStatus = "";
             if (this.isLater()) {
                briefStatus = "Later";
            }
            if (this.isPending()) {
                briefStatus = "Pending";
            }
            return briefStatus;
        }

        public String getDetailedStatus() {
            String detailedStatus = "";
            if (this.isLater()) {
                detailedStatus = this.laterStatus;
            }
            if (this.isPending()) {
                detailedStatus = this.pendingStatus;
            }
            return detailedStatus;
        }
    }
    /**
     * Finds the action of the most advanced pending queue entry: from buildEntryMap when the
     * request has one, otherwise from the resource's ReplicationStatus. With the map present, a
     * path absent from it gives an empty string without falling back to ReplicationStatus.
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
     * Used when the portal replication properties are missing, stale or errored. Three sources are
     * tried in order, each only if the earlier ones found nothing: a pending replication queue
     * entry, then scheduled publish or unpublish workflows, then cq:lastReplicated and
     * cq:lastReplicationAction on jcr:content.
     */
    private PublicationStatus getOtherPublicationStatus(HttpServletRequest request, Resource resource, I18n i18n) {
        PublicationStatus otherStatus = new PublicationStatus();
        String publicationPendingStatus;
        Map<String, Pair<String, Integer>> entryMap = (Map<String, Pair<String, Integer>>)request.getAttribute("buildEntryMap");
        // When the request carries buildEntryMap, its precomputed positions are used instead of
        // adapting the resource to ReplicationStatus.
        if (entryMap != null) {
            publicationPendingStatus = getPublicationPendingStatus(request, resource, i18n);
        } else {
            ReplicationStatus rsrcReplicationStatus =  resource.adaptTo(ReplicationStatus.class);
            publicationPendingStatus = getPublicationPendingStatus(rsrcReplicationStatus, i18n);
        }
        // The action comes from the pending queue entry: Activate means PUBLISH, any other UNPUBLISH.
        if (publicationPendingStatus.length() > 0) {
            otherStatus.setPending(true);
            otherStatus.setPendingStatus(publicationPendingStatus);
            if ("Activate".equals(getPendingAction(request, resource))) {
                otherStatus.setAction("PUBLISH");
            } else {
                otherStatus.setAction("UNPUBLISH");
            }
        } else {
            // getScheduledWorkflows sorts by start time ascending, so the last element is the most
            // recently started workflow, and it alone decides the action.
            WorkflowStatus workflowStatus = resource.adaptTo(WorkflowStatus.class);
            List<Workflow> scheduledWorkflows = getScheduledWorkflows(workflowStatus);
            if (!scheduledWorkflows.isEmpty()) {
                otherStatus.setLater(true);
                otherStatus.setLaterStatus(getScheduledStatus(scheduledWorkflows, i18n, resource, request));
                // the action for the last scheduled workflow
                if (isScheduledActivationWorkflow(scheduledWorkflows.get(scheduledWorkflows.size() - 1))) {
                    otherStatus.setAction("PUBLISH");
                } else {
                    otherStatus.setAction("UNPUBLISH");
                }
            }
        }
        // The last-replication fields are read only when nothing is pending or scheduled, so a
        // pending or scheduled card carries no replication date; an action other than Activate or
        // Deactivate leaves the action null.
        if (!otherStatus.isPending() && !otherStatus.isLater()) {
            Resource childRsrc = resource.getChild("jcr:content");
            if(childRsrc != null){
                ValueMap vm = childRsrc.getValueMap();
                Calendar lastReplicatedCal = vm.get("cq:lastReplicated",Calendar.class);
                if(lastReplicatedCal != null){
                    otherStatus.setLastReplicationDate(lastReplicatedCal.getTime());
                }
                String lastReplicationAction = vm.get("cq:lastReplicationAction",String.class);
                if("Deactivate".equals(lastReplicationAction)){
                    otherStatus.setAction("UNPUBLISH");
                }else if("Activate".equals(lastReplicationAction)){
                    otherStatus.setAction("PUBLISH");
                }


            }
        }
        return otherStatus;
    }

    /**
     * Prefers dam:portalReplicationAction on jcr:content. If dam:portalReplicationDate exists it
     * must not be older than cq:lastReplicated: a portal date one hour earlier, or no
     * cq:lastReplicated at all, sends the work to getOtherPublicationStatus. Queued actions become
     * pending PUBLISH or UNPUBLISH, completed ones set the action and date, and errored ones fall
     * back as well.
     */
    private PublicationStatus getPublicationStatus(HttpServletRequest request, Resource resource, I18n i18n) {
        PublicationStatus status = new PublicationStatus();
        Resource childRsrc = resource.getChild("jcr:content");
        if (childRsrc != null) {
            ValueMap vm = childRsrc.adaptTo(ValueMap.class);
            if(vm.containsKey(REPLICATION_ACTION_STATUS_PROP)) {
                if(vm.containsKey(REPLICATION_LAST_PUBLISHED)) {
                    if (vm.get("cq:lastReplicated",Calendar.class)==null) {
                        //if there is no cq:lastReplicated then we assume that the replication status is not valid
                        return getOtherPublicationStatus(request, resource, i18n);
                    } else {
                        //the replication action properties are only valid if they are not older than cq:lastReplicated
                        Calendar replicationActionLastPublished =  vm.get(REPLICATION_LAST_PUBLISHED,Calendar.class);
                        // A negative compareTo means the portal date is earlier and therefore
                        // stale; an equal date keeps the portal values.
                        int dateCompare = replicationActionLastPublished.compareTo( vm.get("cq:lastReplicated",Calendar.class));
                        if(dateCompare< 0) {
                            return getOtherPublicationStatus(request, resource, i18n);
                        }
                    }
                }

                // An action value other than the six handled here yields an empty status with a
                // null action, without falling back.
                String replicationActionStatus = vm.get(REPLICATION_ACTION_STATUS_PROP, String.class);
                Calendar replicationActionLastPublished =  vm.get(REPLICATION_LAST_PUBLISHED,Calendar.class);

                if ("ActivateQueued".equals(replicationActionStatus)) {
                    status.setPending(true);
                    status.setPendingStatus(i18n.get("Publication Pending."));

                    status.setAction("PUBLISH");
                }

                if ("DeactivateQueued".equals(replicationActionStatus)) {
                    status.setPending(true);
                    status.setPendingStatus(i18n.get("Un-publication Pending."));

                    status.setAction("UNPUBLISH");
                }
                if ("Activate".equals(replicationActionStatus)) {
                    status.setAction("PUBLISH");
                    if(replicationActionLastPublished!= null){
                        status.setLastReplicationDate(replicationActionLastPublished.getTime());
                    }

                }

                if ("Deactivate".equals(replicationActionStatus)) {
                    status.setAction("UNPUBLISH");
                    if(replicationActionLastPublished!= null){
                        status.setLastReplicationDate(replicationActionLastPublished.getTime());
                    }
                }

                if("ActivateErrored".equals(replicationActionStatus) || "DeactivateErrored".equals(replicationActionStatus)) {
                    return getOtherPublicationStatus(request, resource, i18n);
                }
                return status;
            }
        }
        return getOtherPublicationStatus(request, resource, i18n);
    }
    /**
     * Overload for the request's own resource; the request must be a SlingHttpServletRequest for
     * the cast to hold.
     */
    private PublicationStatus getPublicationStatus(HttpServletRequest request, I18n i18n) {
        SlingHttpServletRequest slingHttpServletRequest = (SlingHttpServletRequest)request;
        Resource resource = slingHttpServletRequest.getResource();
        return getPublicationStatus(request, resource, i18n);
    }

    /**
     * Writes one block per workflow, blocks separated by a blank line: a publish or unpublish
     * heading, for publish an optional "Version: x" line taken from the workflow's versions JSON
     * keyed by this resource path, then "Scheduled: <date> (<initiator>)". A versions JSON without
     * this path throws JSONException, which only omits the version line.
     */
    private String getScheduledStatus(List<Workflow> workflows, I18n i18n, Resource resource, HttpServletRequest request) {
        SlingHttpServletRequest slingRequest = (SlingHttpServletRequest)request;
        String resourcePath = resource.getPath();
        StringBuilder buff = new StringBuilder();
        int i=0;
        for (Workflow workflow : workflows) {

            if (i > 0){
                buff.append("\n\n");
            }
            if (isScheduledActivationWorkflow(workflow)) {
                buff.append(i18n.get("Publication Pending")).append("\n");
                try {
                    String versionsString = workflow.getWorkflowData().getMetaDataMap().get("versions",String.class);
                    if(versionsString!= null){
                        JSONObject versions = new JSONObject(versionsString);
                        String version = versions.get(resourcePath).toString();
                        if(StringUtils.isNotEmpty(version)){
                            buff.append(i18n.get("Version")).append(": ").append(version).append("\n");
                        }
                    }
                } catch (JSONException e) {
                    //there is no version
                }

            } else {
                buff.append(i18n.get("Un-publication Pending")).append("\n");
            }
            buff.append(i18n.get("Scheduled")).append(": ");
            // absoluteTime is read as epoch millis; when it is absent the "Scheduled: " label is
            // followed directly by the initiator.
            Long time = workflow.getWorkflowData().getMetaDataMap().get("absoluteTime",Long.class);
            if (time != null) {
                buff.append(formatTime(slingRequest.getLocale(), time));
            }
            buff.append(" (").append(AuthorizableUtil.getFormattedName(slingRequest.getResourceResolver(), workflow.getInitiator())).append(")");
            i++;
        }
        return buff.toString();
    }
    /**
     * Keeps the workflows of the scheduled activation or deactivation models among those returned
     * by getWorkflows(false), and sorts them by start time ascending; a null WorkflowStatus gives
     * an empty list.
     */
    private List<Workflow> getScheduledWorkflows(WorkflowStatus workflowStatus) {
        List<Workflow> scheduledWorkflows = new LinkedList<Workflow>();
        if (workflowStatus != null) {
            List<Workflow> allWorkflows = workflowStatus.getWorkflows(false);
            for (Workflow workflow : allWorkflows) {
                if (isScheduledActivationWorkflow(workflow) || isScheduledDeactivationWorkflow(workflow)) {
                    scheduledWorkflows.add(workflow);
                }
            }
        }
        Collections.sort(scheduledWorkflows, new Comparator<Workflow>() {
            public int compare(Workflow w1, Workflow w2) {
                return w1.getTimeStarted().compareTo(w2.getTimeStarted());
            }
        });
        return scheduledWorkflows;
    }
    /**
     * Recognises the activation models by id, covering the /etc model path and the two /var model
     * ids; getScheduledStatus and getOtherPublicationStatus treat every other scheduled workflow
     * as unpublish.
     */
    private boolean isScheduledActivationWorkflow(Workflow workflow) {
        if (workflow != null && (workflow.getWorkflowModel().getId().equals("/etc/workflow/models/scheduled_activation/jcr:content/model")
                || workflow.getWorkflowModel().getId().equals("/var/workflow/models/scheduled_activation") || workflow.getWorkflowModel().getId().equals("/var/workflow/models/scheduled_tree_activation"))) {

            return true;
        }
        return false;
    }
    private boolean isScheduledDeactivationWorkflow(Workflow workflow) {
        if (workflow != null && ( workflow.getWorkflowModel().getId().equals("/etc/workflow/models/scheduled_deactivation/jcr:content/model")
                || workflow.getWorkflowModel().getId().equals("/var/workflow/models/scheduled_deactivation"))) {

            return true;
        }
        return false;
    }

    /**
     * Resolves the card view settings as JSON. The user's dam.viewsettings preference names a
     * configuration; "large" is used when none is set or a showInsight attribute is present, and
     * that name is looked up as dam/assetview/<name> in the settings bucket. Without such a
     * configuration, a default object with card width 242, insight off, an empty date format and a
     * fixed list of property keys is returned.
     */
    private JSONObject getViewSettings(SlingScriptHelper sling) {
        Authorizable authorizable = sling.getRequest().getResourceResolver().adaptTo(Authorizable.class);
        UserPropertiesManager upm = sling.getRequest().getResourceResolver().adaptTo(UserPropertiesManager.class);
        Resource userPrefsRsrc = null;
        String viewSettingName = null;
        JSONObject jsonObject = null;
        JSONArray viewSettingProperties = null;
        UserProperties up;
        // A RepositoryException here is ignored, and the default view name applies.
        try {
            up = upm.getUserProperties(authorizable.getID(), "");
            if(up != null) {
                userPrefsRsrc = up.getResource("preferences");
            }
        } catch (RepositoryException e) {
        }

        if (userPrefsRsrc != null) {
            viewSettingName = (String)userPrefsRsrc.getValueMap().get(VIEW_SETTINGS_PREFERENCE_NAME);
        }
        if ((sling.getRequest().getAttribute("showInsight") != null) || viewSettingName == null) {
            viewSettingName = DEFAULT_VIEW_SETTING_NAME;
        }
        try {
            ValueMap vm = getViewConfigValueMap(viewSettingName, sling);

            if(vm == null){
                jsonObject = new JSONObject();
                jsonObject.put(VIEW_SETTINGS_PN_NAME, DEFAULT_VIEW_SETTING_NAME);
                jsonObject.put(VIEW_SETTINGS_PN_CARD_WIDTH, 242L);
                jsonObject.put(VIEW_SETTINGS_PN_INSIGHT, false);
                jsonObject.put(VIEW_SETTINGS_PN_DATE_FORMAT, "");
                viewSettingProperties = new JSONArray(new String[] {VIEW_PN_LAST_MODIFICATION, VIEW_PN_IS_MERGED_PRINT_TEMPLATE,
                        VIEW_PN_CHECKED_OUT_BY, VIEW_PN_PUBLISHED_DATE, VIEW_PN_STATUS, VIEW_PN_IS_ASSETEXPIRED,
                        VIEW_PN_SIZE, VIEW_PN_COMMENTS_COUNT, VIEW_PN_RESOLUTION, VIEW_PN_AVERAGE_RATING});
                jsonObject.put(VIEW_SETTINGS_PN_PROPS, viewSettingProperties);
            }
            else{
                jsonObject = new JSONObject();

                jsonObject.put(VIEW_SETTINGS_PN_NAME, viewSettingName);
                jsonObject.put(VIEW_SETTINGS_PN_CARD_WIDTH, vm.get(VIEW_SETTINGS_PN_CARD_WIDTH));
                jsonObject.put(VIEW_SETTINGS_PN_INSIGHT, vm.get(VIEW_SETTINGS_PN_INSIGHT));
                jsonObject.put(VIEW_SETTINGS_PN_DATE_FORMAT, vm.get(VIEW_SETTINGS_PN_DATE_FORMAT, ""));
                // The configured properties array is taken as stored. On a JSONException the
                // object built so far, possibly still null, is returned.
                viewSettingProperties= new JSONArray(vm.get(VIEW_SETTINGS_PN_PROPS, String[].class));
                jsonObject.put(VIEW_SETTINGS_PN_PROPS, viewSettingProperties);

            }

        } catch (JSONException e) {
        }
        return jsonObject;

    }

    /**
     * Resolves the view configuration through context-aware configuration, starting from the
     * tenant's assets root; returns null when that service is not available.
     */
    private Resource getViewConfigResource(String viewSettingName, SlingScriptHelper sling) {
        ConfigurationResourceResolver confResourceResolver = sling.getService(ConfigurationResourceResolver.class);
        if(confResourceResolver != null) {
            Resource configRsrc = confResourceResolver.getResource(
                    sling.getRequest().getResourceResolver().getResource(DamUtil.getTenantAssetsRoot(sling.getRequest().getResourceResolver())), VIEW_SETTINGS_CONFIG_BUCKET, VIEW_SETTINGS_CONFIG_PATH+"/"+viewSettingName);
            return configRsrc;
        }
        return null;
    }

    private ValueMap getViewConfigValueMap(String viewSettingName, SlingScriptHelper sling) {
        Resource configRsrc = getViewConfigResource(viewSettingName, sling);
        if(configRsrc !=null ) {
            return configRsrc.getValueMap();
        }

        return null;
    }

    /**
     * Copies the JSON array into a list of strings; on a JSONException the entries read so far are
     * kept, and a null array gives an empty list.
     */
    private List<String> getViewSettingProperties(JSONArray propsJsonArray) {
        List<String> properties = new ArrayList<String>();
        if(propsJsonArray !=null) {
            try {
                for(int i=0;i<propsJsonArray.length();i++) {
                    properties.add(propsJsonArray.getString(i));
                }
                return properties;
            } catch (JSONException e) {
            }
        }
        return properties;
    }

    /**
     * A resource counts as a content fragment only if jcr:content has contentFragment true and the
     * fragment editor resource is visible to this resolver; otherwise it is handled as a plain
     * asset everywhere below.
     */
    private boolean isContentFragment(Resource resource) {
        Resource resourceContent = resource.getChild("jcr:content");
        boolean isContentFragment = false;
        if (resourceContent != null) {
            ValueMap resourceContentProperties = resourceContent.adaptTo(ValueMap.class);
            isContentFragment = resourceContentProperties.get("contentFragment", false);
        }
        if (!isContentFragment) {
            return false;
        }
        Resource contentFragmentEditor = resource.getResourceResolver().getResource("/libs/dam/cfm/admin/content/fragment-editor");
        if (null == contentFragmentEditor) {
            return false;
        }
        return true;
    }

    /**
     * Asks the LiveRelationshipManager adapted from the resolver whether the resource takes part
     * in a live relationship; the manager is used without a null check.
     */
    private boolean isLiveCopy(Resource rsrc) {
        LiveRelationshipManager liveRelationshipMsr = rsrc.getResourceResolver().adaptTo(LiveRelationshipManager.class);
        return liveRelationshipMsr.hasLiveRelationship(rsrc);
    }

    /**
     * The overloads chain down to the 18-argument version, filling in defaults. The 8- to
     * 10-argument forms pass showDownloadAction true and canEditFragment false, the 12-argument
     * form passes canEditFragment true, and the stock, launch and live copy flags default to
     * false.
     */
    private List<String> getAssetActionRels(boolean isAssetModifiable, boolean canAddChildren, boolean showOpen, boolean canEdit, boolean canAnnotate, boolean isAdmin, boolean isAssetExpired,
                                            boolean isAssetLifeCycle) {
        return getAssetActionRels(isAssetModifiable, canAddChildren, showOpen, canEdit, canAnnotate, isAdmin, isAssetExpired, isAssetLifeCycle, false, false, false, true, false);
    }

    private List<String> getAssetActionRels(boolean isAssetModifiable, boolean canAddChildren, boolean showOpen, boolean canEdit, boolean canAnnotate, boolean isAdmin, boolean isAssetExpired,
                                            boolean isAssetLifeCycle, boolean isFragment) {
        return getAssetActionRels(isAssetModifiable, canAddChildren, showOpen, canEdit, canAnnotate, isAdmin, isAssetExpired, isAssetLifeCycle, isFragment, false, false, true, false);
    }

    private List<String> getAssetActionRels(boolean isAssetModifiable, boolean canAddChildren, boolean showOpen, boolean canEdit, boolean canAnnotate, boolean isAdmin, boolean isAssetExpired,
                                            boolean isAssetLifeCycle, boolean isFragment, boolean canExtract) {
        return getAssetActionRels(isAssetModifiable, canAddChildren, showOpen, canEdit, canAnnotate, isAdmin, isAssetExpired, isAssetLifeCycle, isFragment, canExtract, false, true, false);
    }

    private List<String> getAssetActionRels(boolean isAssetModifiable, boolean canAddChildren, boolean showOpen, boolean canEdit, boolean canAnnotate, boolean isAdmin, boolean isAssetExpired,
                                            boolean isAssetLifeCycle, boolean isFragment, boolean canExtract, boolean canCreateSnippet, boolean showDownloadAction) {
        return getAssetActionRels(isAssetModifiable, canAddChildren, showOpen, canEdit, canAnnotate, isAdmin, isAssetExpired, isAssetLifeCycle, isFragment, canExtract, canCreateSnippet, showDownloadAction, true);
    }

    private List<String> getAssetActionRels(boolean isAssetModifiable, boolean canAddChildren, boolean showOpen, boolean canEdit, boolean canAnnotate, boolean isAdmin, boolean isAssetExpired,
                                            boolean isAssetLifeCycle, boolean isFragment, boolean canExtract, boolean canCreateSnippet, boolean showDownloadAction, boolean canEditFragment) {
        return getAssetActionRels(isAssetModifiable, canAddChildren, showOpen, canEdit, canAnnotate, isAdmin, isAssetExpired, isAssetLifeCycle, isFragment, canExtract, canCreateSnippet, showDownloadAction,
                canEditFragment, false, false, false);
    }
    private List<String> getAssetActionRels(boolean isAssetModifiable, boolean canAddChildren, boolean showOpen, boolean canEdit, boolean canAnnotate, boolean isAdmin, boolean isAssetExpired,
                                            boolean isAssetLifeCycle, boolean isFragment, boolean canExtract, boolean canCreateSnippet, boolean showDownloadAction, boolean canEditFragment, boolean isStockAsset, boolean isStockAssetLicensed, boolean isStockAccessible) {
        return getAssetActionRels(isAssetModifiable, canAddChildren, showOpen, canEdit, canAnnotate, isAdmin, isAssetExpired, isAssetLifeCycle, isFragment, canExtract, canCreateSnippet, showDownloadAction,
                canEditFragment, isStockAsset, isStockAssetLicensed, isStockAccessible, false);
    }
    private List<String> getAssetActionRels(boolean isAssetModifiable, boolean canAddChildren, boolean showOpen, boolean canEdit, boolean canAnnotate, boolean isAdmin, boolean isAssetExpired,
                                            boolean isAssetLifeCycle, boolean isFragment, boolean canExtract, boolean canCreateSnippet, boolean showDownloadAction, boolean canEditFragment, boolean isStockAsset, boolean isStockAssetLicensed, boolean isStockAccessible, boolean canCreateLaunch) {
        return getAssetActionRels(isAssetModifiable, canAddChildren, showOpen, canEdit, canAnnotate, isAdmin, isAssetExpired, isAssetLifeCycle, isFragment, canExtract, canCreateSnippet, showDownloadAction,
                canEditFragment, isStockAsset, isStockAssetLicensed, isStockAccessible, canCreateLaunch, false);
    }
    /**
     * Builds asset-specific action rels from permission and type flags; workflow creation is
     * offered in every case. Fragments get the fragment editor when canEditFragment is set,
     * fragment properties in place of asset properties, and live copy or launch only when those
     * flags allow.
     */
    private List<String> getAssetActionRels(boolean isAssetModifiable, boolean canAddChildren, boolean showOpen, boolean canEdit, boolean canAnnotate, boolean isAdmin, boolean isAssetExpired,
                                            boolean isAssetLifeCycle, boolean isFragment, boolean canExtract, boolean canCreateSnippet, boolean showDownloadAction, boolean canEditFragment, boolean isStockAsset, boolean isStockAssetLicensed, boolean isStockAccessible, boolean canCreateLaunch, boolean canCreateLiveCopy) {
        List<String> actionRels = new ArrayList<String>();
        actionRels.add("cq-damadmin-admin-actions-createworkflow");

        if (isFragment && canEditFragment) {
            actionRels.add("aem-assets-admin-actions-edit-fragment-activator");
            if (canCreateLaunch) {
                actionRels.add("cq-damadmin-admin-actions-createlaunch");
            }
        }
        if (isAssetModifiable) {
            if(!isFragment) {
                actionRels.add("foundation-damadmin-properties-activator");
            }
            else {
                actionRels.add("foundation-damadmin-fragmentprops-activator");
            }
            actionRels.add("cq-damadmin-admin-actions-add-to-collection-activator");
            actionRels.add("cq-damadmin-admin-actions-desktop-activator");
            actionRels.add("cq-damadmin-admin-actions-opendesktop");
            actionRels.add("cq-damadmin-admin-actions-editdesktop");
            actionRels.add("cq-damadmin-admin-actions-revealdesktop");
            actionRels.add("aem-assets-admin-actions-moderatetags-activator");
        }
        if (canAddChildren) {
            actionRels.add("cq-damadmin-admin-actions-open-activator");
            actionRels.add("aem-assets-admin-actions-shoppableedit-activator");
            actionRels.add("cq-damadmin-admin-actions-createversion");
            actionRels.add("dam-asset-reprocessassets-action-activator");
            if(!isFragment) {
                actionRels.add("cq-damadmin-admin-actions-createlivecopy");
                actionRels.add("cq-siteadmin-admin-actions-relate-activator");
                actionRels.add("cq-siteadmin-admin-actions-unrelate-activator");
            } else{
                if (canCreateLiveCopy) {
                    actionRels.add("cq-damadmin-admin-actions-createlivecopy");
                }
                if (canCreateLaunch) {
                    actionRels.add("cq-damadmin-admin-actions-createlaunch");
                }
            }
        }

        if (showOpen) {
            actionRels.add("cq-damadmin-admin-actions-open-activator");
            actionRels.add("icon-note");
        }

        // Edit rels need edit rights or a fragment, and an admin or an unexpired asset. Fragments
        // opened in the fragment editor skip the generic edit activator but keep the edit
        // selection rel.
        if ((canEdit || isFragment) && (isAdmin || !isAssetExpired)) {
            if(!isFragment || !canEditFragment) {
                actionRels.add("aem-assets-admin-actions-edit-activator");
            }
            actionRels.add("dam-assetedit-action-select");
        }

        if (canAnnotate) {
            actionRels.add("aem-assets-admin-actions-annotate-activator");
            actionRels.add("cq-project-admin-actions-annotate-activator");
        }
        // Download follows the same admin-or-not-expired rule as in getActionRels, with a separate
        // rel for fragments.
        if (isAdmin || (!isAssetExpired && !isAssetLifeCycle)) {
            if(showDownloadAction){
                if (!isFragment) {
                    actionRels.add("cq-damadmin-admin-actions-download-activator");
                } else{
                    actionRels.add("cq-damadmin-admin-actions-downloadcf-activator");
                }
            }
        }
        if (canExtract) {
            actionRels.add("cq-damadmin-admin-actions-extract-activator");
        }

        if (canAddChildren && canCreateSnippet) {
            actionRels.add("cq-damadmin-admin-actions-createsnippet-activator");
        }

        // Stock rels need stock access and a stock asset; licensed assets get license-again in
        // place of license.
        if(isStockAccessible && isStockAsset) {
            actionRels.add("cq-damadmin-admin-actions-stock-viewsimilar-activator");
            actionRels.add("cq-damadmin-admin-actions-stock-viewexternal-activator");

            if(!isStockAssetLicensed) {
                actionRels.add("cq-damadmin-admin-actions-stock-license-activator");
            } else {
                actionRels.add("cq-damadmin-admin-actions-stock-licenseagain-activator");
            }

        }
        return actionRels;
    }

    /**
     * True when dc:format of the given resource is exactly application/zip; _jspService passes the
     * metadata resource.
     */
    private boolean isArchive(Resource resource) {
        ValueMap metadata = ResourceUtil.getValueMap(resource);
        if (metadata.get("dc:format", "").equals("application/zip")) {
            return true;
        }
        return false;
    }

    /**
     * Wraps isIdsTemplateAsset, which already catches and logs its own errors, so this catch is a
     * second guard with the same false result.
     */
    private boolean isEditablePrintAsset(Node resourceNode) {
        boolean isEditablePrintAsset = false;
        try {
            isEditablePrintAsset = isIdsTemplateAsset(resourceNode);
        } catch (Exception e){
            //error
            log("Exception occurred while checking whether the asset is editable print asset "+e.getMessage());
            isEditablePrintAsset = false;
        }
        return isEditablePrintAsset;
    }

    /**
     * True when jcr:content/metadata has dam:templateType with any value except "catalog". Missing
     * metadata or a null node is caught, logged and reported as false.
     */
    private boolean isIdsTemplateAsset(Node resourceNode) {
        boolean isTemplate = false;
        Node contentNode;
        try {
            contentNode = resourceNode.getNode("jcr:content/metadata");
            if(contentNode.hasProperty("dam:templateType")) {
                String templateType = contentNode.getProperty("dam:templateType").getString();
                if ("catalog".equals(templateType)) {
                    isTemplate = false;
                } else {
                    isTemplate = true;
                }
            }
        } catch (Exception e) {
            //error
            log("Exception occurred while getting indesign template asset type"+e.getMessage());
            isTemplate = false;
        }

        return isTemplate;
    }
    /**
     * A plain string prefix test of the asset's resource path against the mount point.
     */
    private boolean isRemoteAsset(Asset damAsset, String remoteMountPoint) {
        Resource assetResource = damAsset.adaptTo(Resource.class);
        String assetPath = assetResource.getPath();
        if (assetPath.startsWith(remoteMountPoint)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * get Template type for the asset
     * @return
     */
    private String getTemplateType(Asset asset) {
        // Returns dam:templateType from metadata, or "INDESIGN" when the node, metadata or
        // property is missing; _jspService upper-cases the result as the card's type label.
        String templatetype = "INDESIGN";
        try {
            Node resource = asset.adaptTo(Node.class);
            Node contentNode = resource.getNode("jcr:content/metadata");
            templatetype = contentNode.getProperty("dam:templateType").getString();
        }
        catch(Exception e){
            log("Exception occurred while checking whether the asset indesign template asset "+e.getMessage());
        }
        return templatetype;
    }

    /**
     * Reads the idsprint-master boolean on jcr:content; a missing content node or property, or any
     * error, gives false.
     */
    boolean isCatalogPage(Resource resource) {
        Resource content = resource.getChild("jcr:content");
        if (content!=null) {
            Node node = content.adaptTo(Node.class);
            try {
                if ( (node!=null) && (node.hasProperty("idsprint-master")) ) {
                    return node.getProperty("idsprint-master").getBoolean();
                }
            } catch (Exception e) {
            }
        }
        return false;

    }
    /**
     * Case-insensitive membership test, e.g. "IMAGE/PNG" matches "image/png"; a null name matches
     * nothing because equalsIgnoreCase returns false for null.
     */
    private boolean contains(String[] array, String name) {
        for (String value : array) {
            if (value.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }
    /**
     * Locking counts as enabled only when the lock action resource exists at the overlay path and
     * its disabled property is not true; with the resource absent, locking is off.
     */
    private boolean isLockingEnabled(ResourceResolver resolver) {
        boolean isLockingEnabled = false;
        Resource lock = resolver.getResource("/mnt/overlay/wcm/core/content/damadmin/actions/lock");
        if (lock != null) {
            ValueMap vm = lock.getValueMap();
            if (vm.get("disabled", false)) {
                isLockingEnabled = false;
            } else {
                isLockingEnabled = true;
            }
        }
        return isLockingEnabled;
    }
    /**
     * Reports whether the node is locked by someone else: a lock on the node, or else on its
     * jcr:content, is compared with the current user's ID, so the lock owner sees false. A null
     * node, or any error, counts as locked, which makes _jspService deny editing.
     */
    private boolean isLocked(ResourceResolver resolver, Node resource) {
        boolean isLocked = false;
        try {
            String lockOwner = "";
            Session session = resolver.adaptTo(Session.class);
            LockManager lockManager = session.getWorkspace().getLockManager();

            if (resource != null) {
                if(resource.isLocked()) {
                    isLocked = true;
                    lockOwner = lockManager.getLock(resource.getPath()).getLockOwner();
                } else if(resource.hasNode("jcr:content") && resource.getNode("jcr:content").isLocked()) {
                    isLocked = true;
                    lockOwner = lockManager.getLock(resource.getNode("jcr:content").getPath()).getLockOwner();
                }
                if (isLocked) {
                    User currentUser = resolver.adaptTo(User.class);
                    String currentUserName = currentUser.getID();
                    isLocked = !currentUserName.equals(lockOwner);
                }
            } else {
                isLocked = true;
            }
        } catch (Exception e) {
            log("Exception occurred while checking whether the node is locked: " + e.getMessage());
            isLocked = true;
        }
        return isLocked;
    }
    /**
     * check is sub asset
     *
     * @return
     */
    private boolean isSubAsset(Resource assetResource) {
        // True when the resource's parent is named "subassets"; _jspService then takes the
        // grandparent as the origin asset.
        if(assetResource == null) {
            return false;
        }
        String parentName = ResourceUtil.getName(ResourceUtil.getParent(assetResource));
        if("subassets".equals(parentName)) {
            return true;
        }
        return false;
    }

    /**
     * Uses jcr:created, unless it is null or jcr:content/jcr:lastModified is earlier than it, in
     * which case the modified date is taken, and reports whether that moment lies within the last
     * day. E.g. created 30 hours ago and modified 1 hour ago is not new, because the later
     * modification is ignored.
     */
    private boolean isNew(Node resource) {
        // jcr:lastModified is in jcr:content
        Calendar createdDate = null;
        Calendar lastModifiedDate = null;
        try {
            createdDate = resource.getProperty("jcr:created").getDate();
            // has never been modified
            if (resource.hasProperty("jcr:content/jcr:lastModified")) {
                lastModifiedDate = resource.getProperty("jcr:content/jcr:lastModified").getDate();
            }

            Calendar yesterday = Calendar.getInstance();
            yesterday.add(Calendar.DAY_OF_MONTH, -1);
            Calendar lastUpdated = createdDate;
            if (createdDate == null || (lastModifiedDate != null && lastModifiedDate.before(createdDate)) ) {
                lastUpdated = lastModifiedDate;
            }

            if (lastUpdated != null && yesterday.before(lastUpdated)) {
                return true;
            }
        } catch (Exception e) {
            //exception
            log("Exception occurred while checking whether the node is new "+e.getMessage());
        }
        return false;
    }

    /**
     * Same choice of date as isNew, measured against a two-minute window.
     */
    private boolean isRecent(Node resource) {
        // jcr:lastModified is in jcr:content
        Calendar createdDate = null;
        Calendar lastModifiedDate = null;
        try {
            createdDate = resource.getProperty("jcr:created").getDate();
            // has never been modified
            if (resource.hasProperty("jcr:content/jcr:lastModified")) {
                lastModifiedDate = resource.getProperty("jcr:content/jcr:lastModified").getDate();
            }

            Calendar twoMinAgo = Calendar.getInstance();
            twoMinAgo.add(Calendar.MINUTE, -2);
            Calendar lastUpdated = createdDate;
            if (createdDate == null || (lastModifiedDate != null && lastModifiedDate.before(createdDate)) ) {
                lastUpdated = lastModifiedDate;
            }

            if (lastUpdated != null && twoMinAgo.before(lastUpdated)) {
                return true;
            }
        } catch (Exception e) {
            //exception
            log("Exception occurred while checking whether the node is recent "+e.getMessage());
        }
        return false;
    }

    /**
     * Takes dam:copiedAt when it is later than jcr:created (or created is null), else
     * jcr:lastModified when later than created, else created, and checks it against a ten-second
     * window. E.g. created an hour ago but copied five seconds ago counts as recent.
     */
    private boolean isRecentCreated(Node resource) {
        // jcr:lastModified is in jcr:content
        Calendar createdDate = null;
        Calendar lastModifiedDate = null;
        Calendar copiedAtDate = null;

        try {
            createdDate = resource.getProperty("jcr:created").getDate();
            // has never been modified
            if (resource.hasProperty("jcr:content/jcr:lastModified")) {
                lastModifiedDate = resource.getProperty("jcr:content/jcr:lastModified").getDate();
            }
            if (resource.hasProperty("jcr:content/dam:copiedAt")) {
                copiedAtDate = resource.getProperty("jcr:content/dam:copiedAt").getDate();
            }

            Calendar tenSecondsAgo = Calendar.getInstance();
            tenSecondsAgo.add(Calendar.SECOND, -10);
            Calendar lastUpdated = createdDate;
            if (createdDate == null || (copiedAtDate != null && copiedAtDate.after(createdDate))) {
                lastUpdated = copiedAtDate;
            } else if (lastModifiedDate != null && lastModifiedDate.after(createdDate)) {
                lastUpdated = lastModifiedDate;
            }

            if (lastUpdated != null && tenSecondsAgo.before(lastUpdated)) {
                return true;
            }
        } catch (Exception e) {
            //exception
            log("Exception occurred while checking whether the node is recent "+e.getMessage());
        }
        return false;
    }

    /**
     * True for an asset whose jcr:content dam:s7damType contains "video" in any letter case, e.g.
     * "VideoAVS".
     */
    private boolean isEncoded(Resource resource) {
        Asset asset = resource.adaptTo(Asset.class);
        if (asset != null) {
            Resource contentResource = resource.getChild("jcr:content");
            ValueMap contentMap = contentResource.adaptTo(ValueMap.class);
            String type = contentMap.get("dam:s7damType", "");
            if(type.toLowerCase().contains("Video".toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only for an exact, case-sensitive "Asset" type.
     */
    private boolean isAsset(Resource resource) {
        Asset asset = resource.adaptTo(Asset.class);
        if (asset != null) {
            Resource contentResource = resource.getChild("jcr:content");
            ValueMap contentMap = contentResource.adaptTo(ValueMap.class);
            String type = contentMap.get("dam:s7damType", "");
            if(type.equals("Asset")) {
                return true;
            }
        }
        return false;
    }
    /**
     * True once any rendition other than original and cqdam.pyramid.tiff exists; null renditions
     * and null names are skipped.
     */
    private boolean hasRendition(Resource resource) {
        Asset asset = resource.adaptTo(Asset.class);
        if(asset != null){
            for (Rendition rendition : asset.getRenditions()) {
                if(rendition != null) {
                    String name = rendition.getName();
                    if(name != null && !name.equals("original") && !name.equals("cqdam.pyramid.tiff")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Reads dam:isSnippetTemplate from jcr:content, defaulting to false when the property or
     * content node is absent.
     */
    private boolean isSnippetTemplate(Resource resource) {
        Resource resourceContent = resource.getChild("jcr:content");
        boolean isSnippetTemplate = false;
        if(resource != null){
            if(resourceContent != null){
                isSnippetTemplate = ResourceUtil.getValueMap(resourceContent).get("dam:isSnippetTemplate", false);
            }
        }
        return isSnippetTemplate;
    }

    /**
     * Reads a metadata value as text, with the default turned into a string as the fallback, and
     * parses it as a long. A value such as "abc" logs a warning and returns the default; any other
     * error is logged with its stack trace and also returns the default.
     */
    private Long getLongProperty(String assetName, Node metadataNode, String propName, Long defaultValue, Logger log) {
        Long result = defaultValue;
        String value = "";
        try {
            value = DamUtil.getValue(metadataNode, propName, defaultValue + "");
            result = Long.valueOf(value);
        } catch (NumberFormatException e) {
            log.warn("Invalid value [{}] specified for a metadata property [{}] of asset [{}]: {}", value, propName, assetName, e.getMessage());
        } catch (Exception e) {
            log.error("Error while reading metadata property [{}] of asset [{}]", propName, assetName, e);
        }
        return result;
    }

    private static final JspFactory _jspxFactory =
            JspFactory.getDefaultFactory();

    /**
     * Paths of the pages included into this one, returned by getDependants so that the JSP runtime
     * can check whether any of them changed.
     */
    private static java.util.List _jspx_dependants;

    static {
        _jspx_dependants = new ArrayList(6);
        _jspx_dependants.add("/libs/dam/gui/coral/components/admin/contentrenderer/base/init/assetBase.jsp");
        _jspx_dependants.add("/libs/dam/gui/coral/components/admin/contentrenderer/base/init/base.jsp");
        _jspx_dependants.add("/libs/granite/ui/global.jsp");
        _jspx_dependants.add("/libs/dam/gui/coral/components/admin/contentrenderer/base/base.jsp");
        _jspx_dependants.add("/libs/dam/gui/coral/components/commons/ui/viewsettings/viewsettings.jsp");
        _jspx_dependants.add("/libs/dam/gui/coral/components/admin/contentrenderer/base/assetBase.jsp");
    }

    /**
     * Tag handler pools for the defineObjects and include tags; created in _jspInit and released
     * in _jspDestroy.
     */
    private TagHandlerPool _jspx_tagPool_sling_defineObjects_nobody;
    private TagHandlerPool _jspx_tagPool_sling_include_resourceType_nobody;

    private javax.el.ExpressionFactory _el_expressionfactory;
    private org.apache.sling.scripting.jsp.jasper.runtime.AnnotationProcessor _jsp_annotationprocessor;

    /**
     * Keys of the view settings JSON built by getViewSettings, and of the configuration properties
     * it reads.
     */
    final String VIEW_SETTINGS_PN_INSIGHT = "insight";
    final String VIEW_SETTINGS_PN_NAME = "name";
    final String VIEW_SETTINGS_PN_CARD_WIDTH = "cardWidth";
    final String VIEW_SETTINGS_PN_PROPS = "properties";
    final String VIEW_SETTINGS_PN_DATE_FORMAT = "dateFormat";

    /**
     * Property keys that getViewSettings lists by default when no view configuration exists.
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
     * View name used when the user has no preference or showInsight is set, followed by the
     * preference key and the configuration bucket and path that getViewSettings looks up.
     */
    final String DEFAULT_VIEW_SETTING_NAME = "large";
    final String VIEW_SETTINGS_PREFERENCE_NAME = "dam.viewsettings";
    final String COLUMN_WIDTH_PREFERENCE_NAME = "dam.viewsettings.columnWidth";
    final String VIEW_SETTINGS_CONFIG_BUCKET = "settings";
    final String VIEW_SETTINGS_CONFIG_PATH = "dam/assetview";

    /**
     * Map keys under which getVideoRenditions and getAudioRenditions return rendition paths; the
     * three proxy keys hold a URL, a thumbnail path and a mime type.
     */
    final String RENDITION_TYPE_OGG = "rendition.ogg";
    final String RENDITION_TYPE_MP4 = "rendition.mp4";
    final String RENDITION_TYPE_MPEG = "rendition.mpeg";
    final String RENDITION_TYPE_WAV = "rendition.wav";
    final String RENDITION_TYPE_M4V = "rendition.m4v";
    final String RENDITION_TYPE_PROXY = "rendition.proxy";
    final String RENDITION_TYPE_PROXY_THUMB = RENDITION_TYPE_PROXY + ".thumbnail";
    final String RENDITION_TYPE_PROXY_MIMETYPE = RENDITION_TYPE_PROXY + ".mimetype";
    final String SHOW_INSIGHT = "showInsight";
    /**
     * Largest dam:size, 5,242,880, below which getThumbnailUrl shows the original directly.
     */
    final long MAX_PREVIEW_SIZE = 5*1024*1024;
    /**
     * jcr:content properties that getPublicationStatus reads first: the portal replication action
     * and its date.
     */
    final String REPLICATION_ACTION_STATUS_PROP = "dam:portalReplicationAction";
    final String REPLICATION_LAST_PUBLISHED = "dam:portalReplicationDate";
    public java.lang.Object getDependants() {
        return _jspx_dependants;
    }

    /**
     * Creates the tag pools from the servlet config and looks up the expression factory and
     * annotation processor once per servlet instance.
     */
    public void _jspInit() {
        _jspx_tagPool_sling_defineObjects_nobody = TagHandlerPool.getTagHandlerPool(getServletConfig());
        _jspx_tagPool_sling_include_resourceType_nobody = TagHandlerPool.getTagHandlerPool(getServletConfig());
        _el_expressionfactory = _jspxFactory.getJspApplicationContext(getServletConfig().getServletContext()).getExpressionFactory();
        _jsp_annotationprocessor = (org.apache.sling.scripting.jsp.jasper.runtime.AnnotationProcessor) getServletConfig().getServletContext().getAttribute(org.apache.sling.scripting.jsp.jasper.runtime.AnnotationProcessor.class.getName());
    }

    public void _jspDestroy() {
        _jspx_tagPool_sling_defineObjects_nobody.release();
        _jspx_tagPool_sling_include_resourceType_nobody.release();
    }

    /**
     * Runs once per card render: exposes the Sling objects, computes permissions and asset facts,
     * publishes them as request attributes, and finally writes the fragment property list. Later
     * statements rely on earlier ones, e.g. the status lookups use buildEntryMap and the smart
     * crop flag needs the include to have run first.
     */
    public void _jspService(HttpServletRequest request, HttpServletResponse response)
            throws java.io.IOException, ServletException {

        JspWriter _jspx_out = null;
        PageContext _jspx_page_context = null;


        try {
            response.setContentType("text/html;charset=utf-8");
            // Page context with an 8192-character buffer, autoflush and no session; this buffer is
            // what the error handler clears.
            PageContext pageContext = _jspxFactory.getPageContext(this, request, response, null, false, 8192, true);
            _jspx_page_context = pageContext;
            pageContext.getServletContext();
            pageContext.getServletConfig();
            javax.servlet.jsp.JspWriter out = pageContext.getOut();
            _jspx_out = out;

            out.write('\n');
            out.write('\n');
            {
                // defineObjects puts slingRequest, resource, sling and the other scripting objects
                // into the page context; on SKIP_PAGE the handler is returned to its pool and
                // nothing is rendered.
                org.apache.sling.scripting.jsp.taglib.DefineObjectsTag _jspx_th_sling_defineObjects_0 = (org.apache.sling.scripting.jsp.taglib.DefineObjectsTag) _jspx_tagPool_sling_defineObjects_nobody.get(org.apache.sling.scripting.jsp.taglib.DefineObjectsTag.class);
                _jspx_th_sling_defineObjects_0.setPageContext(_jspx_page_context);
                _jspx_th_sling_defineObjects_0.setParent(null);
                int _jspx_eval_sling_defineObjects_0 = _jspx_th_sling_defineObjects_0.doStartTag();
                if (_jspx_th_sling_defineObjects_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
                    _jspx_tagPool_sling_defineObjects_nobody.reuse(_jspx_th_sling_defineObjects_0);
                    return;
                }
                _jspx_tagPool_sling_defineObjects_nobody.reuse(_jspx_th_sling_defineObjects_0);
                org.apache.sling.api.SlingHttpServletRequest slingRequest = null;
                org.apache.sling.api.SlingHttpServletResponse slingResponse = null;
                org.apache.sling.api.resource.Resource resource = null;
                javax.jcr.Node currentNode = null;
                org.apache.sling.api.resource.ResourceResolver resourceResolver = null;
                org.apache.sling.api.scripting.SlingScriptHelper sling = null;
                org.slf4j.Logger log = null;
                org.apache.sling.api.scripting.SlingBindings bindings = null;
                // These are the page attributes defineObjects just set; resource,
                // resourceResolver, sling and log are used below without null checks.
                slingRequest = (org.apache.sling.api.SlingHttpServletRequest) _jspx_page_context.findAttribute("slingRequest");
                slingResponse = (org.apache.sling.api.SlingHttpServletResponse) _jspx_page_context.findAttribute("slingResponse");
                resource = (org.apache.sling.api.resource.Resource) _jspx_page_context.findAttribute("resource");
                currentNode = (javax.jcr.Node) _jspx_page_context.findAttribute("currentNode");
                resourceResolver = (org.apache.sling.api.resource.ResourceResolver) _jspx_page_context.findAttribute("resourceResolver");
                sling = (org.apache.sling.api.scripting.SlingScriptHelper) _jspx_page_context.findAttribute("sling");
                log = (org.slf4j.Logger) _jspx_page_context.findAttribute("log");
                bindings = (org.apache.sling.api.scripting.SlingBindings) _jspx_page_context.findAttribute("bindings");
                com.adobe.granite.ui.components.ComponentHelper cmp = new com.adobe.granite.ui.components.ComponentHelper(_jspx_page_context);
                com.day.cq.i18n.I18n i18n = cmp.getI18n();
                com.adobe.granite.xss.XSSAPI xssAPI = cmp.getXss();
                out.write('\n');
                out.write('\n');
                out.write('\n');
                out.write(' ');
                out.write('\n');
                out.write('\n');
                com.adobe.granite.ui.components.ExpressionHelper ex = cmp.getExpressionHelper();
                AccessControlManager acm = null;
                // A failure to get the access control manager is only logged; the privilege
                // comparisons further down call acm directly.
                Session jcrSession = resourceResolver.adaptTo(Session.class);
                try {
                    acm = jcrSession.getAccessControlManager();
                } catch (RepositoryException e1) {
                    log.error("Unable to get access manager", e1);
                }
                // Node, asset and path are shared through request attributes for other renderers
                // of this item; resource must adapt to a Node, since getPath is called on it at
                // once.
                Node resourceNode = resource.adaptTo(Node.class);
                request.setAttribute("com.adobe.cq.assets.contentrenderer.resourceNode",resourceNode);
                Asset asset = resource.adaptTo(Asset.class);
                request.setAttribute("com.adobe.cq.assets.contentrenderer.asset",asset);
                String resourcePath = resourceNode.getPath();
                request.setAttribute("com.adobe.cq.assets.contentrenderer.resourcePath", resourcePath);
                boolean isAdmin = false;
                // Whether the user is a DAM admin is computed once per request through
                // AuthorizationService and cached under com.day.cq.dam.user.isDamAdmin, so later
                // cards in the same listing reuse it; without the service or a session it stays
                // false.
                if(request.getAttribute("com.day.cq.dam.user.isDamAdmin") != null) {
                    isAdmin = (boolean)request.getAttribute("com.day.cq.dam.user.isDamAdmin");
                } else {
                    AuthorizationService authorizationService = sling.getService(AuthorizationService.class);
                    if (authorizationService != null && jcrSession != null) {
                        isAdmin = authorizationService.hasAdministrativeAccess(jcrSession);
                    }
                    request.setAttribute("com.day.cq.dam.user.isDamAdmin", isAdmin);
                }
                boolean canModify = false, canReplicate = false, canDelete = false, canModifyAces = false,
                        canAddChildren = false, canModifyProperties = false, canReadWorkflow = false, canVersion = false;


                // perms holds the user's privileges on the resource. If the user is admin, or the
                // first privilege is jcr:all, every flag is granted without inspecting the rest.
                Privilege[] perms = UIHelper.getAllPermission(acm, resource);
                if (isAdmin || perms[0].equals(acm.privilegeFromName(Privilege.JCR_ALL))) {
                    // user is admin. grant all.
                    canVersion = true;
                    canDelete = true;
                    canReplicate = true;
                    canModifyAces = true;
                    canAddChildren = true;
                    canModify = true;
                    canModifyProperties = true;
                    canReadWorkflow = true;
                } else {
                    // not an admin.
                    if(jcrSession.hasPermission("/var/workflow", "read" )){
                        canReadWorkflow = true;
                    }
                    // Non-admins get flags per privilege: rep:write or jcr:write grant delete,
                    // modify, property and add-children rights at once, crx:replicate grants
                    // replication, jcr:modifyAccessControl the ACE right, and each remaining JCR
                    // privilege sets the single flag beside it.
                    for (int i = 0; i < perms.length; i++) {

                        if (perms[i].getName().equals("rep:write")
                                || perms[i].getName().equals("jcr:write") ) {
                            canDelete = true;
                            canModifyProperties = true;
                            canAddChildren = true;
                            canModify = true;
                        }
                        if (perms[i].getName().equals("crx:replicate")) {
                            canReplicate = true;
                        }
                        if (perms[i].getName().equals("jcr:modifyAccessControl")) {
                            canModifyAces = true;
                        }
                        if (perms[i].equals(acm.privilegeFromName(Privilege.JCR_READ))) {
                            // read access needs no extra flag
                        }
                        if (perms[i].equals(acm.privilegeFromName(Privilege.JCR_REMOVE_NODE))) {
                            canDelete = true;
                        }
                        if (perms[i].equals(acm.privilegeFromName(Privilege.JCR_MODIFY_PROPERTIES))) {
                            canModifyProperties = true;
                        }
                        if (perms[i].equals(acm.privilegeFromName(Privilege.JCR_ADD_CHILD_NODES))) {
                            canAddChildren = true;
                        }
                        if (perms[i].equals(acm.privilegeFromName(Privilege.JCR_VERSION_MANAGEMENT))) {
                            canVersion = true;
                        }
                    }
                }

                // The replication queue map is built once per request and reused by every card;
                // the publication status helpers read it under the same key.
                if(request.getAttribute("buildEntryMap") == null){
                    request.setAttribute("buildEntryMap",DamUtil.buildEntryDepthMap(sling));
                }
                request.setAttribute("com.adobe.cq.assets.contentrenderer.replicateAccess", canReplicate);
                boolean isFolder = false, isAsset = false, isAssetExpired = false, isAssetLifeCycle = false;
                // Print-template and tag checks run on the node here; their results feed the
                // isMergedPrintAsset request attribute and the data-has-indesign-tags meta
                // attribute below.
                boolean isMergedPrintTemplate = isMergedPrintTemplate(resourceNode);
                boolean indesignTagFlag = hasIndesignTags(resourceNode);


                String resourceType = "asset";
                // configService may be null; it is used only to resolve the remote mount point,
                // and only when present.
                RemoteDamConfigProvider configService = sling.getService(RemoteDamConfigProvider.class);
                // Only dam:Asset nodes are checked for expiry, and isAssetLifeCycle is looked up
                // only when the asset itself has not expired, so at most one of the two flags is
                // true.
                if (resourceNode.isNodeType("dam:Asset")){
                    isAsset = true;
                    isAssetExpired = DamUtil.isExpiredAsset(asset);
                    if(!isAssetExpired) {
                        isAssetLifeCycle = DamUtil.isExpiredSubAsset(resource);
                    }
                }
                out.write('\n');
                out.write('\n');
                {
                    // Includes the smart crop render condition, which leaves its result in the
                    // request; this must run before the attribute is read a few lines below.
                    org.apache.sling.scripting.jsp.taglib.IncludeTagHandler _jspx_th_sling_include_0 = (org.apache.sling.scripting.jsp.taglib.IncludeTagHandler) _jspx_tagPool_sling_include_resourceType_nobody.get(org.apache.sling.scripting.jsp.taglib.IncludeTagHandler.class);
                    _jspx_th_sling_include_0.setPageContext(_jspx_page_context);
                    _jspx_th_sling_include_0.setParent(null);
                    _jspx_th_sling_include_0.setResourceType("dam/gui/components/s7dam/smartcroprenditions/rendercondition");
                    int _jspx_eval_sling_include_0 = _jspx_th_sling_include_0.doStartTag();
                    if (_jspx_th_sling_include_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
                        _jspx_tagPool_sling_include_resourceType_nobody.reuse(_jspx_th_sling_include_0);
                        return;
                    }
                    _jspx_tagPool_sling_include_resourceType_nobody.reuse(_jspx_th_sling_include_0);
                }
                out.write('\n');
                out.write('\n');
                // Reads the render condition that the include left in the request under the
                // RenderCondition class name; the cast expects a SimpleRenderCondition.
                boolean isSmartCropRendExists = ((SimpleRenderCondition)request.getAttribute(RenderCondition.class.getName())).check();


                boolean isFragment = isContentFragment(resource);

                boolean isLiveCopy = isLiveCopy(resource);
                request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isLiveCopy", isLiveCopy);

                // Argument mapping: canReadWorkflow is passed as canView, canModifyAces as
                // canShare and canModifyProperties as canModify, so these permissions decide the
                // publish, share and create rels.
                String actionRels = StringUtils.join(getActionRels(resourceNode, canReadWorkflow, canReplicate, canDelete, canModifyAces, canModifyProperties,
                        canAddChildren, isAssetExpired, isAssetLifeCycle, isAdmin, isFragment, isSmartCropRendExists), ' ');
                request.setAttribute("com.adobe.cq.assets.contentrenderer.actionRels", actionRels);
                // nt:folder switches the type to "directory"; otherwise it stays "asset" until the
                // sub-asset check further down.
                if( resourceNode.isNodeType("nt:folder")){
                    isFolder = true;
                    resourceType = "directory";
                }

                request.setAttribute("com.adobe.cq.assets.contentrenderer.isFolder", isFolder);
                request.setAttribute("com.adobe.cq.assets.contentrenderer.type", resourceType);

                // consumeTag takes the Tag prepared for this item by the enclosing renderer; its
                // attrs receive data-timeline, can-compare and similar entries below, and the tag
                // is also shared under the "tag" request attribute.
                Tag tag = cmp.consumeTag();
                request.setAttribute("tag", tag);
                AttrBuilder attrs = tag.getAttrs();
                String requestSuffix = "";
                // The suffix is evaluated as an expression only when the attribute is a String;
                // any other type, or none, leaves it empty. The prefix below follows the same
                // rule.
                Object itemSuffixObj = request.getAttribute("com.adobe.cq.item.requestSuffix");
                if(itemSuffixObj != null && itemSuffixObj.getClass().getName().equals("java.lang.String")) {
                    requestSuffix = (String)ex.get((String)itemSuffixObj, String.class);
                }
                request.setAttribute("com.adobe.cq.assets.contentrenderer.requestSuffix",requestSuffix);

                String requestPrefix = "";
                Object requestPrefixObj = request.getAttribute("com.adobe.cq.item.requestPrefix");
                if(requestPrefixObj != null && requestPrefixObj.getClass().getName().equals("java.lang.String")) {
                    requestPrefix = (String)ex.get((String)requestPrefixObj, String.class);
                }
                request.setAttribute("com.adobe.cq.assets.contentrenderer.requestPrefix",requestPrefix);
                request.setAttribute("com.adobe.cq.assets.contentrenderer.ck", UIHelper.getCacheKiller(resourceNode));

                String resourceTitle = UIHelper.getTitle(resource);
                request.setAttribute("com.adobe.cq.assets.contentrenderer.resourceTitle", resourceTitle);
                request.setAttribute("com.adobe.cq.assets.contentrenderer.resourceAbsTitle", getResourceTitle(resource, ""));
                UserPropertiesManager upm = resourceResolver.adaptTo(UserPropertiesManager.class);
                // showDesktopLinks is true only when the user's preferences/showAssetDesktopLinks
                // property equals "true".
                request.setAttribute("com.adobe.cq.assets.contentrenderer.showDesktopLinks", "true".equals(upm.getUserProperties(resourceResolver.adaptTo(Authorizable.class), "").getProperty("preferences/showAssetDesktopLinks")));
                slingRequest.getResourceBundle(slingRequest.getLocale());
                String publishedDate = null;
                long publishDateInMillis = -1;
                String publishedBy = "";
                Boolean isDeactivated = false;

                boolean dynamicMediaEnabled = false;
                boolean scene7Enabled = false;
                // Each feature counts only when its flag is both registered and enabled; the two
                // results are published for the other renderers.
                Features features = sling.getService(Features.class);
                if(features.getFeature("com.adobe.dam.asset.dynamicmedia.feature.flag")!=null &&
                        features.isEnabled("com.adobe.dam.asset.dynamicmedia.feature.flag")){
                    dynamicMediaEnabled = true;
                }
                if(features.getFeature("com.adobe.dam.asset.scene7.feature.flag")!=null &&
                        features.isEnabled("com.adobe.dam.asset.scene7.feature.flag")){
                    scene7Enabled = true;
                }
                request.setAttribute("com.adobe.cq.assets.contentrenderer.enabledDynamicMedia",dynamicMediaEnabled);
                request.setAttribute("com.adobe.cq.assets.contentrenderer.enabledDynamicMediaScene7",scene7Enabled);

                Resource content = resource.getChild("jcr:content");
                if (content == null) {
                    // some assets do not have a jcr:content folder that has the status property
                    // in this case use the resource itself
                    content = resource;
                }
                if (content != null) {
                    ValueMap vm = content.adaptTo(ValueMap.class);
                    // Status is computed for the request's resource. Only a known last replication
                    // date fills the published date, millis, publisher and isDeactivated;
                    // otherwise they keep null, -1, an empty string and false.
                    PublicationStatus status = getPublicationStatus(request, i18n);
                    Date lastReplicationDate = status.getLastReplicationDate();
                    if(lastReplicationDate != null){
                        publishedDate = lastReplicationDate.toInstant().toString();
                        publishDateInMillis = lastReplicationDate.getTime();
                        // Formatted user names are cached in the request under the raw user ID, so
                        // each ID is resolved once per request even across many cards.
                        String lastModifiedBy = vm.get("cq:lastReplicatedBy", String.class);
                        if(StringUtils.isNotBlank(lastModifiedBy)) {
                            String publishedByStr = (String)request.getAttribute(lastModifiedBy);
                            if(StringUtils.isBlank(publishedByStr)) {
                                publishedBy = AuthorizableUtil.getFormattedName(resource.getResourceResolver(), lastModifiedBy);
                                request.setAttribute(lastModifiedBy,publishedBy);
                            }
                            else{
                                publishedBy = publishedByStr;
                            }

                        }
                        request.setAttribute("com.adobe.cq.assets.contentrenderer.publishedBy",publishedBy);
                        // isDeactivated depends only on cq:lastReplicationAction, even when the
                        // date came from the portal replication properties.
                        isDeactivated = "Deactivate".equals(vm.get("cq:lastReplicationAction", String.class));
                    }
                }
                request.setAttribute("com.adobe.cq.assets.contentrenderer.publishedDate",publishedDate);
                request.setAttribute("com.adobe.cq.assets.contentrenderer.publishDateInMillis",publishDateInMillis);
                request.setAttribute("com.adobe.cq.assets.contentrenderer.isDeactivated",isDeactivated);

                request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isMergedPrintAsset",isMergedPrintTemplate);
                // A second AttrBuilder collects the attributes of the hidden
                // foundation-collection-assets-meta element, encoded through xssAPI.
                AttrBuilder attributes = new AttrBuilder(request, xssAPI);
                boolean isTimeLineEnabled = isAsset;
                request.setAttribute("com.adobe.cq.assets.contentrenderer.timeLine", isTimeLineEnabled);
                attributes.addBoolean("hidden", true);
                attributes.add("data-timeline", Boolean.valueOf(isTimeLineEnabled));
                attributes.addClass("foundation-collection-assets-meta");
                attributes.add("data-foundation-collection-meta-title", resourceTitle);
                attributes.add("data-foundation-collection-meta-folder", Boolean.valueOf(isFolder));
                attributes.add("data-foundation-collection-meta-type", resourceType);
                attributes.add("data-foundation-collection-meta-path", resourcePath);
                if(indesignTagFlag){
                    attributes.add("data-has-indesign-tags",Boolean.valueOf(indesignTagFlag));
                }
                JSONObject viewSettings = getViewSettings(sling);
                request.setAttribute("com.adobe.cq.assets.contentrenderer.view.settings", viewSettings);

                String localeName = getDisplayLanguage(resource.getPath(), false);

                Object allowNavigation = request.getAttribute("com.adobe.cq.assets.contentrenderer.allowNavigation");
                boolean showAccordion = false;

                // allowNavigation may be the String "true" or a Boolean; any other non-null type
                // fails the Boolean cast.
                if(allowNavigation != null){
                    showAccordion = allowNavigation.getClass().getName().equals("java.lang.String") ? ((String)allowNavigation).equals("true") : ((Boolean) allowNavigation).booleanValue();
                }

                out.write('\n');
                out.write('\n');
                out.write('\n');
                boolean isS73D = S73DHelper.isS73D(resource) ;
                request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.is3D", isS73D);
                boolean isMissingDependencies = false;
                if( isS73D) {
                    // Unresolved dependencies are checked only for S73D resources; all others
                    // report false.
                    isMissingDependencies = S73DHelper.isUnResolved(resource);
                }
                request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isMissingDependencies", isMissingDependencies);
                String titleKey = "";

                // Metadata is read as both a Resource and a Node; metadata stays null when the
                // resource has no metadata child.
                Resource metadataRes = resourceResolver.getResource(resource.getPath()+"/jcr:content/metadata/");
                Node metadata = metadataRes!=null ? metadataRes.adaptTo(Node.class) : null;
                Authorizable auth = resourceResolver.adaptTo(Authorizable.class);
                String remoteMountPoint=null;
                // The remote mount point is resolved once per request, and only when the remote
                // DAM service exists; when it is not configured the attribute is set to the
                // literal "INVALID PATH".
                if((String) request.getAttribute("com.adobe.cq.asset.contentrenderer.remoteasset.mountpoint") == null &&
                        configService != null ) {
                    if(configService.isConfigured(resourceResolver,null)) {
                        remoteMountPoint = configService.getRemoteDamMountPoint(resourceResolver,null);
                    } else {
                        remoteMountPoint = "INVALID PATH";
                    }
                    request.setAttribute("com.adobe.cq.asset.contentrenderer.remoteasset.mountpoint",remoteMountPoint);
                }

                String mimetype = "", tmpType = "";
                Resource mimetypeLookupResource = resourceResolver.getResource("/mnt/overlay/dam/gui/content/assets/jcr:content/mimeTypeLookup");
                boolean compare = false; // Is sketchable asset.
                // These mime types enable compare; the same array also serves as the list for
                // visual similarity.
                String[] sketchableMimetypes = { "image/jpeg", "image/jpg", "image/png", "image/gif", "image/bmp",
                        "image/tiff", "image/vnd.adobe.photoshop", "application/x-photoshop", "application/photoshop", "application/psd", "image/psd" };
                boolean findSimilar = false; // Is an asset on which visual similarity can be performed
                String[] similarityMimetypes = sketchableMimetypes;
                attrs.add("data-timeline", Boolean.valueOf(true));

                // The type label comes from the first matching case: S73D resources use the
                // upper-cased dam:s7damType plus the file extension, e.g. type "3d" on a.glb gives
                // "3D (glb)"; print templates use getTemplateType; other assets map the mime
                // subtype through the mimeTypeLookup resource.
                if (isS73D) {
                    Resource content1 = resource.getChild("jcr:content");
                    tmpType = content1 != null ? (String)content1.getValueMap().get("dam:s7damType", "").toUpperCase() : "";
                    String extension;
                    extension = FilenameUtils.getExtension(resource.getName());
                    if (!extension.isEmpty()) {
                        tmpType = tmpType + " (" + extension + ")";
                    }
                } else if (asset != null && isIdsTemplateAsset(asset.adaptTo(Node.class))) {
                    tmpType = getTemplateType(asset).toUpperCase();
                    mimetype =  (asset.getMimeType() != null) ? asset.getMimeType() : mimetype;
                } else if (asset != null && asset.getMimeType() != null) {
                    mimetype = asset.getMimeType();
                    String subType = mimetype.substring(mimetype.lastIndexOf('/') + 1, mimetype.length());
                    tmpType = UIHelper.lookupMimeType(subType, mimetypeLookupResource, true);

                    if (tmpType == null) {
                        tmpType = "";
                    }
                    if (tmpType.length() == 0 && mimetype.startsWith("image")) {
                        tmpType = "IMAGE";
                    } else if (tmpType.length() == 0 && mimetype.startsWith("text")) {
                        tmpType = "DOCUMENT";
                    } else if (tmpType.length() == 0 && (mimetype.startsWith("video") || mimetype.startsWith("audio"))) {
                        tmpType = "MULTIMEDIA";
                    } else if (tmpType.length() == 0 && mimetype.startsWith("application")) {
                        // For application types the part after the last dot or hyphen becomes the
                        // label: "vnd.ms-excel" has its dot at 3 and hyphen at 6, so "EXCEL";
                        // "pdf" has neither, pos is -1, and the label is "PDF".
                        int pos1 = subType.lastIndexOf('.');
                        int pos2 = subType.lastIndexOf('-');
                        int pos = pos1 > pos2 ? pos1 : pos2;
                        tmpType = subType.substring(pos + 1).toUpperCase();
                    }
                }
                if(tmpType.equals("SNIPPET")){
                    tmpType = isSnippetTemplate(resource) ? "SNIPPET TEMPLATE" : tmpType;
                }
                // Compare needs a sketchable mime type; an asset without one leaves mimetype empty
                // and never matches.
                if (contains(sketchableMimetypes, mimetype)) {
                    compare = true;
                }

                attrs.addOther("can-compare", String.valueOf(compare));

                // Find-similar needs the similarity feature flag and one of the same mime types;
                // the result is written to both attribute builders and the request.
                if (features != null && features.getFeature("com.adobe.dam.asset.similaritysearch.feature.flag") != null &&
                        features.isEnabled("com.adobe.dam.asset.similaritysearch.feature.flag")) {
                    if (contains(similarityMimetypes, mimetype)) {
                        findSimilar = true;
                    }
                }
                String strFindSimilar = String.valueOf(findSimilar);
                attrs.addOther("can-findsimilar", strFindSimilar);
                attributes.add("can-findsimilar", strFindSimilar);
                request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.canFindSimilar", strFindSimilar);

                // Feature and predicted-tag flags are set only when metadata exists; otherwise
                // neither attribute is written.
                if (metadata != null) { // set attributes when metadata is not null
                    String hasFeatures = String.valueOf(metadata.hasNode("imageFeatures"));
                    attrs.addOther("has-features", hasFeatures);
                    attributes.add("has-features", hasFeatures);
                    request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.hasFeatures", hasFeatures);

                    String hasPredictedTags = String.valueOf(metadata.hasNode("predictedTags"));
                    attrs.addOther("has-predicted-tags", hasPredictedTags);
                    attributes.add("has-predicted-tags", hasPredictedTags);
                    request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.hasPredictedTags", hasPredictedTags);
                }
                if(tmpType.equals("SNIPPET")){
                    tmpType = isSnippetTemplate(resource) ? "SNIPPET TEMPLATE" : tmpType;
                }
                request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.mimeType", mimetype);
                // As a last resort the name's extension is looked up, e.g. "notes.md" is looked up
                // as "md"; a name without a dot is looked up whole, since lastIndexOf gives -1.
                if(tmpType.length()==0 && asset != null && asset.getName() != null) {
                    String assetName = asset.getName();
                    tmpType = UIHelper.lookupMimeType(assetName.substring(assetName.lastIndexOf(".")+1, assetName.length()), mimetypeLookupResource, true);
                    if (tmpType == null) {
                        tmpType = "";
                    }
                }
                boolean canAnnotate = false;
                String[] isAnnotatableMimetypes = { "image/jpeg", "image/jpg", "image/png", "image/gif", "video/mp4", "video/ogg"};
                // Annotation needs add-children and property rights plus an annotatable mime type
                // or a best-fit rendition for that width.
                if (canAddChildren && canModifyProperties &&
                        (contains(isAnnotatableMimetypes, mimetype) || (asset != null && UIHelper.getBestfitRendition(asset, 319) != null))) {
                    canAnnotate = true;
                }
                request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.canAnnotate", canAnnotate);

                // express check before checking editors
                // only people with modify and versioning rights
                // can "edit" assets

                // we only show edit for supported asset mimetypes
                boolean canEdit = false;
                // A lock held by another user blocks editing only while locking is enabled; with
                // it disabled, isLocked is not consulted at all.
                boolean isLocked = isLockingEnabled(resourceResolver) && isLocked(resourceResolver, resourceNode);
                boolean isEditablePrintAsset = false;
                if(canModifyProperties && canVersion && !isLocked){
                    isEditablePrintAsset = isEditablePrintAsset(resourceNode);
                }
                if (canModifyProperties && canVersion && !isLocked) {
                    // Videos are editable only when jcr:content has dam:s7damType and that value
                    // is not "asset" in any case; e.g. "VideoAVS" allows editing and "Asset" does
                    // not.
                    if (mimetype.startsWith("video")) {
                        // restrict editing videos that are encoded
                        ValueMap videoMap = resourceResolver.getResource(resource.getPath() + "/" + "jcr:content").getValueMap();
                        canEdit = videoMap.containsKey("dam:s7damType");
                        if (canEdit) {
                            String videoType = videoMap.get("dam:s7damType").toString();
                            if (videoType!=null && !videoType.isEmpty()) {
                                canEdit = !videoType.toLowerCase().equals("asset");
                            }
                        }
                    } else if(isEditablePrintAsset) {
                        canEdit = true;
                    } else {
                        // check if there is an editor for this kind of mimetype
                        Iterator<Resource> editors = resource.getResourceResolver().getResource(
                                "/libs/dam/gui/content/assets/editors").listChildren();
                        while (editors.hasNext()) {
                            Resource r = editors.next();
                            Config c = new Config(r);
                            String[] mimetypes = c.get("mimetypes", String[].class);
                            if (mimetypes != null) {
                                if (contains(mimetypes, mimetype)) {
                                    canEdit = true;
                                    break;
                                }
                            }
                        }
                    }
                }
                request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isEditablePrintAsset", isEditablePrintAsset);
                request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.canEdit", canEdit);

                boolean isExpiredAsset = false;
                boolean isExpiredSubAsset = false;
                long assetExpiryTime = 0, timediff=0;
                Object date = null;
                // Expiry is tested only when DamUtil reports an expiry time, and sub-asset expiry
                // only when the asset itself has not expired; the results go to separate request
                // attributes from isAssetExpired and isAssetLifeCycle above.
                if(resourceNode != null) {
                    Calendar assetExpTime = DamUtil.getExpiryTime(asset);
                    request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.assetExpiryTime",assetExpTime);

                    if(assetExpTime!= null) {
                        isExpiredAsset = DamUtil.isExpiredAsset(asset);
                    }

                    if(!isExpiredAsset) {
                        isExpiredSubAsset = DamUtil.isExpiredSubAsset(resource);
                    }
                    request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isAssetExpired",isExpiredAsset);
                    request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isSubAssetExpired",isExpiredSubAsset);
                    request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isAdmin", isAdmin);
                }

                boolean subAsset = isSubAsset(resource);
                // Only dam:Asset resources whose parent is named subassets are stored as
                // "subasset"; everything else is stored as "asset".
                request.setAttribute("com.adobe.cq.assets.contentrenderer.type", isAsset ? (subAsset ? "subasset" : "asset") : "asset");

                Asset originAsset = null;
                // A sub-asset sits at <asset>/subassets/<name>, so its grandparent is the origin
                // asset whose checkout state is checked later.
                if(subAsset) {
                    Resource parentResource = resource.getParent().getParent();
                    originAsset = parentResource.adaptTo(Asset.class);
                }

                String formattedComment = "";
                int commentsCount = 0;
                Asset thumbnail = null;

                long width = 0L;
                long height = 0L;
                long fileSize = 0L;
                String size = "0.0 B";
                String productReference = "";

                if(metadata != null) {
                    String assetName = resource.getName();
                    // Width prefers tiff:ImageWidth, then exif:PixelXDimension, then 0; height
                    // follows the same chain with the length and Y dimension properties.
                    width = getLongProperty(assetName, metadata, "tiff:ImageWidth", getLongProperty(assetName, metadata, "exif:PixelXDimension", 0L, log), log);
                    height = getLongProperty(assetName, metadata, "tiff:ImageLength", getLongProperty(assetName, metadata, "exif:PixelYDimension", 0L, log), log);

                    fileSize = getLongProperty(assetName, metadata, "dam:size", 0L, log);
                    try {
                        // A dam:size of 0 (missing or unparseable) falls back to the original
                        // rendition's size; if anything throws, size keeps its "0.0 B" label.
                        if(fileSize == 0L && asset.getOriginal() != null) {
                            fileSize = asset.getOriginal().getSize();
                        }
                        size = UIHelper.getSizeLabel(fileSize, slingRequest);
                    } catch(Exception e) {
                        log.error("Exception while calculating size of asset [{}]: ", assetName, e);
                    }

                    try {
                        // A manual thumbnail path is resolved to an Asset; a path that does not
                        // resolve ends in the generic catch and is logged.
                        String thumbPath = DamUtil.getValue(metadata, "manualThumbnail", "");
                        if(!thumbPath.isEmpty()) {
                            thumbnail = resourceResolver.getResource(thumbPath).adaptTo(Asset.class);
                        }
                    } catch(SlingException e){
                        log.warn("Unable to retrieve thumbnail for asset [{}] due to: {}", assetName, e.getMessage());
                    } catch(Exception e) {
                        log.error("Exception while retrieving thumbnail for asset [{}]: ", assetName, e);
                    }

                    try {
                        productReference = DamUtil.getValue(metadata, "cq:productReference", "");
                    } catch (Exception e) {
                        log.error("Exception while checking product reference for asset [{}]: ", assetName, e);
                    }
                }

                request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.width",width);
                request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.height",height);
                request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.bytes",fileSize);
                request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.size",size);
                request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.manualThumbnailAsset",thumbnail);

                attributes.add("data-asset-size", size);

                String resolution = "";

                // A resolution label is built only when both dimensions are non-zero; commas are
                // then removed from it.
                if(width != 0 && height != 0) {
                    resolution = UIHelper.getResolutionLabel(width, height, slingRequest);
                }

                resolution = resolution.replaceAll(",","");
                request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.resolution",resolution);

                if(resource.getChild("subassets")!=null) {
                    // the subassets folder is not used here
                }
                Calendar created = resource.adaptTo(ValueMap.class).get("jcr:created",Calendar.class);
                String createdDateTime =  "";
                // A missing jcr:created counts as epoch 0; createdDateTime is the ISO-8601 instant
                // string of that value.
                long createdDateInLong = (created == null) ? 0: created.getTimeInMillis();
                createdDateTime = new Date(createdDateInLong).toInstant().toString();
                String createdBy = "";
                boolean isExternalUser = false;
                Locale locale= null;
                String lastModifiedDate = "";
                // A last-modified value of 0 falls back to the created time.
                long lastModifiedDateInLong = asset.getLastModified();
                if(lastModifiedDateInLong == 0) {
                    lastModifiedDateInLong = createdDateInLong;
                }
                request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.assetLastModification",lastModifiedDateInLong);
                lastModifiedDate = new Date(lastModifiedDateInLong).toInstant().toString();
                request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.lastModified",lastModifiedDate);

                String modifierName = asset.getModifier();
                // The modifier's formatted name goes into the same per-request cache keyed by user
                // ID as the publisher's.
                if(StringUtils.isNotBlank(modifierName)) {
                    String modifiedBy = (String)request.getAttribute(modifierName);
                    if(StringUtils.isBlank(modifiedBy)) {
                        modifiedBy = AuthorizableUtil.getFormattedName(resource.getResourceResolver(), modifierName);
                        request.setAttribute(modifierName,modifiedBy);
                    }
                }
                else{
                    modifierName = "";
                }

                // A modifier with no profile user properties is labelled "External User" and
                // flagged as external.
                if(!"".equals(modifierName)) {
                    UserProperties p = upm.getUserProperties(modifierName, "profile");
                    if (p == null) {
                        createdBy = i18n.get("External User");
                        isExternalUser = true;
                    }
                }

                // Counts the comments of the resource's comment collection; with no collection the
                // count stays 0.
                CommentManager commentManager = sling.getService(CommentManager.class);
                CommentCollection collection = commentManager.getCollection(resource, CommentCollection.class);
                if (collection != null) {
                    commentsCount = collection.getCommentList().size();
                }
                request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.commentsCount",commentsCount);
                request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isContentFragment",isFragment);


                // S7 set detection comes from S7SetHelper, then a dam:s7damType of "remote" on
                // jcr:content also marks the resource as a set and reads its file, first related
                // path and type from metadata.
                boolean isS7Set =  S7SetHelper.isS7Set(resource);
                String s7damType = "";
                String assetType = "";
                String scene7File = "";
                String scene7FirstRelated = "";
                String scene7AssetType = "";
                boolean dynamicVideo = false;

                Node jcrNode = resourceNode;

                if (jcrNode.hasNode("jcr:content")) {
                    Node contentNode = jcrNode.getNode("jcr:content");
                    if(contentNode.hasProperty("dam:s7damType")){
                        s7damType = contentNode.getProperty("dam:s7damType").getString();
                    }
                }

                if(s7damType.equalsIgnoreCase("remote")) {
                    isS7Set = true;
                    scene7File = DamUtil.getValue(metadata, "dam:scene7File","");
                    scene7FirstRelated = DamUtil.getValue(metadata, "dam:scene7FirstRelated","");
                    scene7AssetType = DamUtil.getValue(metadata, "dam:s7damType","");
                }
                request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isDMSet", isS7Set);
                request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.s7damType", s7damType);

                // Sets get the "Set" type for remote ones, a carouselset or set editor key, and
                // the "set" title key; non-sets get an empty editor key unless they are dynamic
                // video.
                if(isS7Set) {
                    assetType = s7damType;
                    if(s7damType.equalsIgnoreCase("remote")) {
                        assetType = "Set";
                    }

                    if(s7damType.equalsIgnoreCase("CarouselSet")) {
                        attrs.add("data-editorkey", "carouselset");
                    } else{
                        attrs.add("data-editorkey", "set");
                    }

                    titleKey = "set";
                } else {
                    attrs.add("data-editorkey", "");
                    // Dynamic video needs a video or MXF mime type, one of the two features
                    // enabled, and a dam:s7damType of exactly VideoAVS or Video; other non-empty
                    // S7 types become the title key as they are.
                    if((mimetype.contains("video") || mimetype.equals("application/mxf")) && (dynamicMediaEnabled || scene7Enabled)
                            && (s7damType.equals("VideoAVS") || s7damType.equals("Video"))) {
                        titleKey = "video";
                        dynamicVideo = true;
                        attrs.add("data-editorkey","video");
                    } else if(!s7damType.isEmpty()){
                        titleKey = s7damType;
                    }
                }
                request.setAttribute(ISREMOTE,scene7Enabled);
                request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.dmAssetType",titleKey);
                request.setAttribute("com.adobe.cq.assets.contentrenderer.dynamicVideo", dynamicVideo);
                attributes.add("data-dm-asset-type", titleKey);
                attributes.add("data-asset-mimetype", mimetype);

                boolean checkedOut = false, canCheckIn = false, canCheckOut = false, parentCheckedOut = false;
                // Without the checkout service every checkout flag stays false. Sub-assets never
                // get check-in or check-out rights, and the parent's state is read only for
                // sub-assets.
                AssetCheckoutService checkoutService = sling.getService(AssetCheckoutService.class);
                if (checkoutService != null) {
                    checkedOut = checkoutService.isCheckedOut(asset);
                    if(!subAsset){
                        canCheckOut = checkoutService.canCheckOut(asset, perms);
                        canCheckIn = checkoutService.canCheckIn(asset, perms);
                    }

                    if (originAsset != null) {
                        parentCheckedOut = checkoutService.isCheckedOut(originAsset);
                    }
                }

                boolean checkedOutByCurrentUser = false, parentCheckedOutByCurrentUser = false;
                String checkedOutId = "", checkedOutBy = "";

                // Checkout ownership is compared with the current user's ID for both the asset and
                // its origin asset.
                if (checkedOut) {
                    checkedOutId = checkoutService.getCheckedOutBy(asset);
                    checkedOutBy = AuthorizableUtil.getFormattedName(resource.getResourceResolver(), checkedOutId);
                    checkedOutByCurrentUser = auth.getID().equals(checkedOutId);
                }

                if (parentCheckedOut) {
                    String parentCheckedOutId = checkoutService.getCheckedOutBy(originAsset);
                    parentCheckedOutByCurrentUser = auth.getID().equals(parentCheckedOutId);
                }

                request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isCheckedOut", checkedOut);
                request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.canCheckOut", canCheckOut);
                request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.canCheckIn", canCheckIn);
                request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.checkedOutBy", checkedOutId);
                request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.checkedOutByFormatted", checkedOutBy);
                request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.checkedOutByCurrentUser", checkedOutByCurrentUser);
                request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isParentAssetCheckedOut", parentCheckedOut);
                request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isParentAssetCheckedOutByCurrentUser", parentCheckedOutByCurrentUser);

                attributes.addOther("can-compare", String.valueOf(compare));
                attributes.add("data-asset-is-sub-asset", Boolean.valueOf(subAsset));
                attributes.add("data-asset-is-checked-out", Boolean.valueOf(checkedOut));
                attributes.add("data-asset-can-check-out", Boolean.valueOf(canCheckOut));
                attributes.add("data-asset-can-check-in", Boolean.valueOf(canCheckIn));
                attributes.add("data-asset-checked-out-by", checkedOutId);
                attributes.add("data-asset-checked-out-by-formatted", checkedOutBy);
                attributes.add("data-asset-checked-out-by-current-user", Boolean.valueOf(checkedOutByCurrentUser));
                attributes.add("data-parent-asset-is-checked-out", Boolean.valueOf(parentCheckedOut));
                attributes.add("data-parent-asset-checked-out-by-current-user", Boolean.valueOf(parentCheckedOutByCurrentUser));

                attributes.add("data-msm-is-livecopy", Boolean.valueOf(isLiveCopy));

                boolean isWorkflowActive = false, isWorkflowFailure = false;

                AssetProcessingStateProvider processingStateProvider = sling.getService(AssetProcessingStateProvider.class);
                // The processing state service is used without a null check, so it must be
                // registered.
                if(processingStateProvider.isProcessing(asset)) {
                    isWorkflowActive = true;
                }

                boolean isVideoAsset = false;
                if (jcrNode.hasNode("jcr:content")) {
                    Node contentNode = jcrNode.getNode("jcr:content");
                    isVideoAsset = mimetype.contains("video");
                    // Video failure is judged only with a feature on and a status property
                    // present: a status starting with "Error" fails, as does any status other than
                    // "Finished" while no processing is active; e.g. "Finished" passes and
                    // "Processing" with nothing active fails.
                    if (isVideoAsset && (dynamicMediaEnabled || scene7Enabled) && contentNode.hasProperty("status")) {
                        String status = contentNode.getProperty("status").getString();
                        if (status.indexOf("Error") == 0 || (!isWorkflowActive && !status.equals("Finished"))) {
                            isWorkflowFailure = true;
                        }
                    }
                }

                attributes.add("data-workflow-active", Boolean.valueOf(isWorkflowActive));
                attributes.add("data-workflow-failure", isWorkflowFailure ? "true" : "false");


                // The default link opens asset details; fragments open the editor, and sets open
                // the set preview.
                String href = request.getContextPath() + "/assetdetails.html" + Text.escapePath(resource.getPath());
                String remoteThumbnailURL = null;

                if(isFragment) {
                    // this is where clicking a CF card should allow to edit that card
                    href = request.getContextPath() + "/editor.html" + Text.escapePath(resource.getPath());
                } else if(isS7Set){
                    // Remote sets preview through their first related path when one exists, else
                    // through the resource path, and get a remote thumbnail built from the scene7
                    // file name.
                    if(s7damType.equalsIgnoreCase("remote")) {
                        if(!scene7FirstRelated.isEmpty()) {
                            href = request.getContextPath() + "/mnt/overlay/dam/gui/content/s7dam/sets/setpreview.html" + Text.escapePath(scene7FirstRelated) + ".remoteset/" + scene7File + "?remoteassettype=" + scene7AssetType;
                            attrs.add("data-remotepath", Text.escapePath(scene7FirstRelated)+".remoteset/"+scene7File);
                        } else {
                            href = request.getContextPath() + "/mnt/overlay/dam/gui/content/s7dam/sets/setpreview.html" + Text.escapePath(resource.getPath())+".remoteset/"+scene7File;
                        }
                        remoteThumbnailURL = request.getContextPath()+"/is/image/"+scene7File;
                    } else{
                        href = request.getContextPath() + "/mnt/overlay/dam/gui/content/s7dam/sets/setpreview.html" + Text.escapePath(resource.getPath());
                    }
                }
                request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.remoteThumbnail",remoteThumbnailURL);

                // Moderation status comes from metadata dam:status, empty when absent.
                String moderationStatus = ResourceUtil.getValueMap(metadataRes).get("dam:status", "");
                request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.status",moderationStatus);
                attributes.addOther("status", moderationStatus);

                double rating = 0.0;
                // The average rating comes from jcr:content, and the creative rating from metadata
                // xmp:Rating, each defaulting to 0.0.
                if (resource.getChild("jcr:content") != null) {
                    rating = resource.getChild("jcr:content").getValueMap().get("averageRating", Double.valueOf(0.0));
                }
                request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.averageRating",rating);
                request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isArchive",isArchive(metadataRes));
                double ratingIndesign = 0.0;
                if (resource.getChild("jcr:content") != null) {
                    ratingIndesign = ResourceUtil.getValueMap(resource.getChild("jcr:content/metadata")).get("xmp:Rating", Double.valueOf(0.0));
                }
                request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.creativeRating",ratingIndesign);
                // Sets are reported as not downloadable; every other resource is.
                request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isDownloadable",!isS7Set);
                request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isSnippetTemplate",isSnippetTemplate(resource));

                // Stock asset attributes
                boolean isStockAsset = false, isStockAssetLicensed = false;
                int purchasedCount = 0, downloadAllowedCount = 0;

                isStockAsset = StockUtil.isStockAsset(resource);
                request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isStockAsset",isStockAsset);

                // Stock id, path and licence flags are written only for stock assets; the path is
                // built from the stock:id in metadata.
                if(isStockAsset) {
                    String stockId = ResourceUtil.getValueMap(metadataRes).get("stock:id", "");
                    String stockPath = "/libs/dam/stock/asset/" + stockId;

                    attributes.addOther("stock-asset", String.valueOf(isStockAsset));
                    attributes.addOther("stock-id", stockId);
                    attributes.addOther("stock-path", stockPath);

                    isStockAssetLicensed = StockUtil.isStockAssetLicensed(resource);
                    request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isStockAssetLicensed",isStockAssetLicensed);
                    attributes.addOther("stock-asset-licensed", String.valueOf(isStockAssetLicensed));
                    request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isStockAccessible",StockUtil.isStockAccessible(resource.getResourceResolver()));
                }
                out.write('\n');
                out.write('\n');
                // The fragment and collection size are read from request attributes set by the
                // including renderer. The size is unboxed directly, so that attribute must be
                // present before this page runs.
                ContentFragment fragment = (ContentFragment) request.getAttribute("com.adobe.assets.meta.content-fragment");
                int collectionSize = (Integer) request.getAttribute("com.adobe.assets.meta.content-fragment.collection-size");
                // count the variations only as far as needed for the "10+" label
                int variationCount = 0;
                if (fragment != null) {
                    Iterator<?> variations = fragment.listAllVariations();
                    // Counts variations only as far as the label needs: the loop stops after 11,
                    // e.g. 3 variations count 3 and 25 variations stop at 11.
                    while (variationCount <= 10 && variations.hasNext()) {
                        variationCount++;
                        variations.next();
                    }
                }
                // Counts below 10 are shown as digits and 10 or more as "10+", so 10 variations
                // already read "10+".
                String variationLabel = variationCount < 10 ? String.valueOf(variationCount) : "10+";
                String collectionSizeLabel = collectionSize < 10 ? String.valueOf(collectionSize) : "10+";
                // The property list is written only when there is at least one variation or a
                // non-empty collection; each property inside has the same condition.
                boolean showPropertyList = variationCount > 0 || collectionSize > 0;
                out.write('\n');
                if (showPropertyList) {
                    out.write("\n    <coral-card-propertylist>\n        ");
                    if (variationCount > 0) {
                        out.write("\n            <coral-card-property icon=\"branch2\" title=\"");
                        // The translated title is encoded for an attribute value; the label
                        // printed after it holds only digits or "10+".
                        out.print(xssAPI.encodeForHTMLAttr(i18n.get("Variations")));
                        out.write('"');
                        out.write('>');
                        out.print(variationLabel);
                        out.write("</coral-card-property>\n        ");
                    }
                    out.write("\n        ");
                    if (collectionSize > 0) {
                        out.write("\n            <coral-card-property icon=\"imageAlbum\" title=\"");
                        out.print(xssAPI.encodeForHTMLAttr(i18n.get("Collection Size")));
                        out.write('"');
                        out.write('>');
                        out.print(collectionSizeLabel);
                        out.write("</coral-card-property>\n        ");
                    }
                    out.write("\n    </coral-card-propertylist>\n");
                }
            }
        } catch (Throwable t) {
            // Any Throwable except SkipPageException clears the buffered output and goes to the
            // page context's error handling; failures while clearing are ignored.
            if (!(t instanceof SkipPageException)) {
                JspWriter out = _jspx_out;
                if (out != null && out.getBufferSize() != 0) {
                    try {
                        out.clearBuffer();
                    } catch (IOException e) {
                    }
                }
                if (_jspx_page_context != null) {
                    _jspx_page_context.handlePageException(t);
                }
            }
        } finally {
            // The page context is released whatever happened, including the early returns on
            // SKIP_PAGE.
            _jspxFactory.releasePageContext(_jspx_page_context);
        }
    }
}
