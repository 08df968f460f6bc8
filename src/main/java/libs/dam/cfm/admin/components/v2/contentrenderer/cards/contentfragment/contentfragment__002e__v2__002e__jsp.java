/*
 * Renders one content fragment as a Coral card in the assets listing and publishes the facts about
 * it as request attributes that scripts included later in the same request can read. _jspService
 * resolves the requested resource as a node, an asset and a fragment, then works out the user's
 * privileges, expiry, publication, checkout, media type and edit rights. The private helpers each
 * compute one piece of that state: the action-rel builders turn flags into space-separated action
 * classes, PublicationStatus holds pending, scheduled or last replication state, and the fragment
 * helpers build the excerpt, thumbnail URL and title. Some values are cached on the request so
 * repeated renders reuse them, including isDamAdmin, buildEntryMap, formatted user names and the
 * remote mount point. Order matters: defineObjects must run first, the smart-crop render-condition
 * include must run before its condition is read, and attributes must be set before the cq:include
 * calls near the end.
 */
package libs.dam.cfm.admin.components.v2.contentrenderer.cards.contentfragment;

import com.adobe.cq.dam.cfm.ContentElement;
import com.adobe.cq.dam.cfm.ContentFragment;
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
import java.time.Instant;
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
import javax.jcr.Workspace;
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
import org.apache.commons.lang.ArrayUtils;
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

public final class contentfragment__002e__v2__002e__jsp extends HttpJspBase
    implements JspSourceDependent {

	/**
	 * Translates the key with i18n.getVar and HTML-encodes the result for element text. The
	 * handler uses it for the card context label, so whatever text the translation lookup returns
	 * is escaped before output.
	 */
	protected final String outVar(XSSAPI xssAPI, I18n i18n, String key) {
		return xssAPI.encodeForHTML(i18n.getVar(key));
	}

	/**
	 * Same lookup as outVar, but encoded for use inside an attribute value rather than element
	 * text.
	 */
	protected final String outAttrVar(XSSAPI xssAPI, I18n i18n, String key) {
		return xssAPI.encodeForHTMLAttr(i18n.getVar(key));
	}

  /**
   * Request attribute key under which the handler stores the dynamic media scene7 feature flag
   * state, as a Boolean, for included scripts.
   */
  public static final String ISREMOTE = "isremote";
  // DAM ADMIN SPECIFIC VIEW SETTINGS
  final String VIEW_SETTINGS_PN_INSIGHT = "insight";
  /**
   * These names serve twice: they are the keys of the JSON object built by getViewSettings, and
   * the property names read from the view config resource when one exists.
   */
  final String VIEW_SETTINGS_PN_NAME = "name";
  final String VIEW_SETTINGS_PN_CARD_WIDTH = "cardWidth";
  final String VIEW_SETTINGS_PN_PROPS = "properties";
  final String VIEW_SETTINGS_PN_DATE_FORMAT = "dateFormat";
  // DAM ADMIN SPECIFIC VIEW PROPERTY SETTINGS
  final String VIEW_PN_LAST_MODIFICATION = "asset.assetLastModification";
  /**
   * Property identifiers placed in the default "properties" array when no view config resource is
   * found; getViewSettings lists last modification, merged print flag, checked-out-by and
   * published date first, then the detailed ones.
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
  // VIEW SETTINGS COMMON PROPERTIES
  final String DEFAULT_VIEW_SETTING_NAME = "large";
  /**
   * getViewSettings reads VIEW_SETTINGS_PREFERENCE_NAME from the user's preferences to choose a
   * view, and falls back to DEFAULT_VIEW_SETTING_NAME. The bucket and path form the configuration
   * lookup "settings" plus "dam/assetview/<name>", for example dam/assetview/large.
   */
  final String VIEW_SETTINGS_PREFERENCE_NAME = "dam.viewsettings";
  final String COLUMN_WIDTH_PREFERENCE_NAME = "dam.viewsettings.columnWidth";
  final String VIEW_SETTINGS_CONFIG_BUCKET = "settings";
  final String VIEW_SETTINGS_CONFIG_PATH = "dam/assetview";

  /**
   * Keys of the maps returned by getVideoRenditions and getAudioRenditions; RENDITION_TYPE_OGG is
   * shared by both, and the three proxy keys are only ever added together.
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
   * Any non-null request attribute with this name forces getViewSettings to use the default view,
   * whatever the user's preference says.
   */
  final String SHOW_INSIGHT = "showInsight";
  // Max size of preview, preview will not be displayed above this size (in bytes)
  final long MAX_PREVIEW_SIZE = 5 * 1024 * 1024;
  /**
   * Properties on jcr:content read by getPublicationStatus. When the action property is present
   * and its date is not older than cq:lastReplicated, these two values decide the status instead
   * of the replication queue and scheduled workflows.
   */
  final String REPLICATION_ACTION_STATUS_PROP = "dam:portalReplicationAction";
  final String REPLICATION_LAST_PUBLISHED = "dam:portalReplicationDate";

  private List<String> getActionRels(Resource resource, Asset asset, AccessControlManager accessManager) {
      List<String> rels = new ArrayList<String>();
      return rels;
  }

  /**
   * Relative to the asset resource; hasThumbnail, getFragmentThumbnailUrl and
   * getThumbnailUploadPath all resolve the fragment thumbnail through this one path.
   */
  public static final String THUMBNAIL_PATH = "jcr:content/thumbnail.png";

  /**
   * Relative path of the metadata child; getLivefyreThumbnailURL reads the LIVEFYRE_THUMBNAIL
   * property from the resource found there.
   */
  public static final String METADATA_PATH = "jcr:content/metadata";

  public static final String LIVEFYRE_ID = "livefyreId";

  /** The metadata property holding the Livefyre thumbnail URL. */
  public static final String LIVEFYRE_THUMBNAIL = "livefyreThumbnail";

    /**
     * Returns the thumbnail URL by deducing the correct rendition based on the requested
     * size.
     *
     * @param asset The asset to get the thumbnail for
     * @param size The requested thumbnail size
     * @param allowOriginal If false and the best fitting rendition is the original,
     *            the default thumbnail is used instead.
     * @param useOriginalForGif If true, the original rendition is used for gif assets
     * @param sling SlingScriptHelper
     * @return String
     */
   private String getThumbnailUrl(final Asset asset, final int size, final boolean allowOriginal, final boolean useOriginalForGif,
                  SlingScriptHelper sling) {
       // The thumbnail service is looked up on every call through the script helper rather than
       // held in a field.
       DefaultThumbnailService tService = sling.getService(DefaultThumbnailService.class);
       String assetThumbnailUrl = null;
       // With no asset, the service's default thumbnail for a null mime type is returned at once,
       // before any rendition lookup.
       if(tService != null && asset == null) {
           return tService.getDefaultThumbnail(null);
       }
       else {
           String mimeType = asset.getMimeType();
           // UIHelper.getBestfitRendition chooses a rendition for the requested size; a null
           // result sends control to the branch that tries the original and then the default
           // thumbnail.
           Rendition thr = UIHelper.getBestfitRendition(asset, size);
              if (thr != null) {
                //Check for gif mime type, further check if the use original is set to true or not
                if ("image/gif".equals(mimeType) && useOriginalForGif) {
                          final Rendition originalRendition = asset.getRendition("original");
                          assetThumbnailUrl = originalRendition.getPath();
                      } else if ("original".equals(thr.getName()) && !allowOriginal) {
                          assetThumbnailUrl = tService.getDefaultThumbnail(mimeType);
                      } else {
                             // Builds the path from the rendition name under
                             // jcr:content/renditions, so an asset at /content/dam/a.jpg with a
                             // rendition named r.png gives
                             // /content/dam/a.jpg/jcr:content/renditions/r.png.
                             assetThumbnailUrl = asset.getPath() + "/jcr:content/renditions/" + thr.getName();
                      }
          } else {
              final Rendition originalRendition = asset.getRendition("original");
                 final String size1 = asset.getMetadata("dam:size") != null ? asset.getMetadata("dam:size").toString() : null;
                  // The original is used only if the browser can render its mime type and dam:size
                  // is below MAX_PREVIEW_SIZE, which is 5 * 1024 * 1024 = 5242880 bytes. Example:
                  // a web-renderable image of 6000000 bytes falls to the default thumbnail, one of
                  // 300000 bytes uses its original path.
                  if ((originalRendition != null) && UIHelper.canRenderOnWeb(originalRendition.getMimeType()) && (size1 != null) && (Long.parseLong(size1) < MAX_PREVIEW_SIZE)) {
                      assetThumbnailUrl = originalRendition.getPath();
                  } else {
                      assetThumbnailUrl = tService.getDefaultThumbnail(mimeType);
                  }
          }
       }
       // The chosen URL, whichever branch produced it, is escaped with Text.escapePath so it can
       // be placed in a URL as a path.
       return Text.escapePath(assetThumbnailUrl);
   }
    /**
     * Shorter overload: passes a null node and false for isSmartCropSupported, so the dynamic
     * media checks in the full method never run and no smartcrop activator is added.
     */
    private List<String> getActionRels(boolean canExecuteWorkflow, boolean isDeployed, boolean isModifyNode, boolean canANP, boolean isPrivilegeEdit, boolean canLockNode, boolean isAssetExpired, boolean isAscendantExpired, boolean isDamAdmin, boolean isContentFragment) {
       return getActionRels(null, canExecuteWorkflow, isDeployed, isModifyNode, canANP, isPrivilegeEdit, canLockNode, isAssetExpired, isAscendantExpired, isDamAdmin, isContentFragment, false);
   }
   /**
    * Builds the asset-independent action classes for the card from permission and state flags. The
    * node is read only for dynamic media markers: the scene7 id property in metadata marks a DM
    * asset, and an s7damType ending in "Set" marks a DM set. Any repository error in that lookup
    * is swallowed and leaves both markers false.
    */
   private List<String> getActionRels(Node assetNode, boolean canExecuteWorkflow, boolean isDeployed, boolean isModifyNode, boolean canANP, boolean isPrivilegeEdit, boolean canLockNode, boolean isAssetExpired, boolean isAscendantExpired, boolean isDamAdmin, boolean isContentFragment, boolean isSmartCropSupported) {
       List<String> rel = new ArrayList<String>();
       boolean isDmSet = false;
       boolean isDmAsset = false;
       String s7DamType = "";

       try {
           if (assetNode != null && assetNode.hasProperty("jcr:content/metadata/dam:scene7ID"))  {
               if (assetNode.hasProperty("jcr:content/dam:s7damType")) {
                   s7DamType = assetNode.getProperty("jcr:content/dam:s7damType").getString();
               }
               isDmAsset = true;
               if (s7DamType.endsWith("Set")) {
                   isDmSet = true;
               }
           }
       } catch (Exception ignore) {
       }
       // Added first and unconditionally, so every card carries the remove-from-collection class
       // regardless of permissions.
       rel.add("cq-damadmin-admin-actions-removefromcollection");
       // Copy, publish, share and create need the asset and its ascendants unexpired, unless the
       // user is a DAM admin. Example: a non-admin viewing an expired asset gets none of them, yet
       // can still receive unpublish and delete from the blocks below.
       if (isDamAdmin || (!isAssetExpired && !isAscendantExpired)) {
           rel.add("cq-siteadmin-admin-actions-copy-activator");
           // Sites publish is offered to anyone who can run workflows or replicate; the DAM
           // publish activator needs replication rights specifically.
           if (canExecuteWorkflow || isDeployed) {
               rel.add("cq-siteadmin-admin-actions-publish-activator");
           }
           if (isDeployed) {
               rel.add("cq-damadmin-admin-actions-publish-activator");
               // The mpshare activator is withheld from DM sets and content fragments; the same
               // rule applies to mpunshare below.
               if (!isDmSet && !isContentFragment) {
                   rel.add("cq-damadmin-admin-actions-mpshare-activator");
               }
               // The DM publish class is added here and again in the isDeployed block further
               // down, so an unexpired, deployed DM asset lists it twice in the joined string.
               if (isDmAsset) {
               	   rel.add("cq-damadmin-admin-actions-dmpublish-activator");
               }
           }
           if (isModifyNode) {
               rel.add("cq-damadmin-admin-actions-move-activator");
           }
           // p only ever mirrors canANP, so the generic share activator appears exactly
           // when the two specific share activators do.
           boolean p = false;
           if (canANP) {
               p = true;
               rel.add("cq-damadmin-admin-actions-adhocassetshare-activator");
               rel.add("cq-damadmin-admin-actions-publicLinkShare-activator");
           }
           if (p) {
               rel.add("cq-damadmin-admin-actions-share-activator");
           }
           // Create needs both the modify-properties flag and the add-child-nodes flag, which the
           // handler maps to isPrivilegeEdit and canLockNode.
           if (isPrivilegeEdit && canLockNode)
               rel.add("cq-damadmin-admin-actions-create-activator");
       }
       // Unpublish does not depend on expiry: replication rights alone add both unpublish
       // activators, even for expired assets.
       if (isDeployed) {
           rel.add("cq-damadmin-admin-actions-unpublish-activator");
           rel.add("cq-siteadmin-admin-actions-unpublish-activator");
           if (!isDmSet && !isContentFragment) {
               rel.add("cq-damadmin-admin-actions-mpunshare-activator");
           }
           if (isDmAsset) {
           	   rel.add("cq-damadmin-admin-actions-dmpublish-activator");
           }
       }
       // Delete follows isModifyNode, which the handler sets from a write privilege or from
       // jcr:removeNode.
       if (isModifyNode) {
           rel.add("cq-damadmin-admin-actions-delete-activator");
       }
       // The handler fills this flag from the smart-crop render condition result.
       if (isSmartCropSupported) {
           rel.add("cq-damadmin-admin-actions-smartcrop-activator");
       }
       return rel;
   }

    /**
     * Derives a label such as "German (de)" from the language root of the path: the code is the
     * last segment of the root returned by LanguageUtil, and the name comes from the locale in the
     * JVM's default display language. A code LanguageUtil cannot map still yields " (de)" with an
     * empty name.
     */
    private String getDisplayLanguage(String path, Boolean isSubAsset) {
        String language = null;
        Locale locale = null;
        String displayLanguage = "";
        String str = LanguageUtil.getLanguageRoot(path);
        // For a sub asset whose path is itself the language root, no code is taken and the result
        // is an empty string.
        if (str != null && (!isSubAsset || !str.equals(path))) {
            language = str.substring(str.lastIndexOf("/") + 1);
        }
        if (language != null) {
            locale = LanguageUtil.getLocale(language);
            if (locale != null) {
                displayLanguage = locale.getDisplayLanguage();
            }
            displayLanguage += " (" + language + ")";
        }
        return displayLanguage;
    }

  /**
   * True only when jcr:content/metadata/dam:merged-type exists and equals "template"; a missing
   * property gives false, and any exception is logged through the servlet log and also gives
   * false.
   */
  private boolean isMergedPrintTemplate(Node assetNode) {
      try {
          if (assetNode.hasProperty("jcr:content/metadata/dam:merged-type") &&
                          assetNode.getProperty("jcr:content/metadata/dam:merged-type").getString()
                                          .equals("template")) {
              return true;
          }
          return false;
      } catch (Exception e) {
          log("Exception occurred while checking whether the asset is Merged print Template " + e.getMessage());
          return false;
      }
  }

  /**
   * True when the node has a jcr:content/related/catalog-pages child; repository errors are logged
   * and treated as false.
   */
  private boolean isMergedPrintAsset(Node assetNode) {
      try {
           if (assetNode.hasNode("jcr:content/related/catalog-pages")) {
               return true;
           }
           return false;
      } catch (Exception e) {
          log("Exception occurred while checking whether the asset is Merged print asset " + e.getMessage());
          return false;
      }
  }

  /**
   * Looks for an XML rendition named after the node without its extension: for a node named a.indd
   * it checks jcr:content/renditions/a.xml.
   */
  private boolean hasIndesignTags(Node contentNode) {
      try {
           if (contentNode.hasNode("jcr:content/renditions/" + getResourceName(contentNode) + ".xml")) {
      		return true;
      	}
      	return false;
      } catch (Exception e) {
          log("Exception occurred while checking whether the asset has indesign tag's xml exported " + e.getMessage());
          return false;
      }
  }

  /**
   * Strips only the last extension, and only when the dot is past index 0: "a.b.indd" gives "a.b",
   * ".hidden" stays ".hidden", and "noext" is returned unchanged.
   */
  private static String getResourceName(Node node) throws RepositoryException {
      final String resourceName = node.getName();
      final int dotPos = resourceName.lastIndexOf('.');

      return dotPos > 0 ? resourceName.substring(0, dotPos) : resourceName;
  }

  /**
   * Reads a string property of the rendition with an empty-string default when absent; the result
   * is null only when the rendition returns no property map.
   */
  private String getProxyRenditionProperty(final Rendition rendition, final String property) {
      String value = null;
      final ValueMap vm = rendition.getProperties();
      if (vm != null) {
          value = vm.get(property, StringUtils.EMPTY);
      }
      return value;
  }

	/**
	 * Scans every rendition once and keeps, for each of ogg, mp4 and m4v, the path of the last
	 * matching rendition in iteration order. When the dynamic media flag is on and a rendition
	 * carries dam:proxyUrl, that rendition instead sets the proxy URL, mime type and thumbnail,
	 * and is not considered for the three file formats. Only formats actually found appear in the
	 * returned map.
	 */
	private Map<String, String> getVideoRenditions(Asset asset, SlingScriptHelper sling) {
		String oggRendition = null;
		String mp4Rendition = null;
		String m4vRendition = null;
        Map<String, String> videoRenditions = new HashMap<String, String>();
        SlingHttpServletRequest request = sling.getRequest();

		// allowOriginal comes from a request attribute and defaults to true when absent; when it
		// is false, the rendition named "original" is skipped. The attribute must hold a Boolean
		// for the cast to succeed.
		boolean allowOriginal = request.getAttribute("allowOriginal") != null ? (Boolean) request.getAttribute("allowOriginal") : true;

        String proxyRendition = null;
        String proxyMimeType = null;
        String proxyThumbnail = null;
        boolean isDynamicMediaEnabled = false;
        Features features = sling.getService(Features.class);
        // getFeature is checked before isEnabled, so a flag that is not registered at all counts
        // as disabled.
        if (features.getFeature("com.adobe.dam.asset.dynamicmedia.feature.flag") != null && features.isEnabled("com.adobe.dam.asset.dynamicmedia.feature.flag")) {
                isDynamicMediaEnabled = true;
        }

        Iterator<Rendition> itr = asset.listRenditions();
        while (itr.hasNext()) {

            Rendition r = itr.next();
            String mimeType = r.getMimeType();

            if (!allowOriginal && "original".equals(r.getName())) {
                       continue;
                }


            String videoProxyValue = null;
            if (isDynamicMediaEnabled) {
                videoProxyValue = getProxyRenditionProperty(r, "dam:proxyUrl");
            }
            // Check if proxy url is present if it is then use proxy url.
            if (StringUtils.isNotEmpty(videoProxyValue)) {
                String serviceUrl = DynamicMediaServicesConfigUtil.getServiceUrl(request.getResourceResolver());
                // The proxy URL is the service URL, then "private/", then the registration id,
                // then the proxy value: with service URL S, id R and value V the result is S +
                // "private/" + R + V. The thumbnail is "/is/image" followed by the asset path.
                proxyRendition = serviceUrl + "private/" + DynamicMediaServicesConfigUtil.getRegistrationId(request.getResourceResolver()) + videoProxyValue;
                proxyMimeType = r.getMimeType();
                proxyThumbnail = "/is/image" + asset.getPath();
            } else {

                if (mimeType != null) {
                    if (mimeType.equals("video/ogg")) {
                        oggRendition = r.getPath();
                    }
                    if (mimeType.equals("video/mp4")) {
                        mp4Rendition = r.getPath();
                    }
                    // A suffix test, so any mime type ending in m4v, such as video/x-m4v, matches;
                    // it runs independently of the two exact checks above.
                    if (r.getMimeType().endsWith("m4v")) {
                        m4vRendition = r.getPath();
                    }
                }
            }
        }

        // Only non-null paths become entries, so callers can treat an empty map as "no playable
        // rendition found".
        if (oggRendition != null) {
            videoRenditions.put(RENDITION_TYPE_OGG, oggRendition);
        }

        if (mp4Rendition != null) {
            videoRenditions.put(RENDITION_TYPE_MP4, mp4Rendition);
        }

        if (m4vRendition != null) {
            videoRenditions.put(RENDITION_TYPE_M4V, m4vRendition);
        }

        if (proxyRendition != null) {
            videoRenditions.put(RENDITION_TYPE_PROXY, proxyRendition);
            videoRenditions.put(RENDITION_TYPE_PROXY_THUMB, proxyThumbnail);
            videoRenditions.put(RENDITION_TYPE_PROXY_MIMETYPE, proxyMimeType);
        }
        return videoRenditions;
    }


	/**
	 * A video or flash asset counts as supported when getVideoRenditions finds any rendition, or,
	 * when originals are allowed, when its own mime type is one of the six listed formats. A null
	 * asset or a null mime type gives false.
	 */
	private boolean isSupportedVideo(Asset asset, SlingScriptHelper sling) {
		if (asset != null) {
			boolean allowOriginal = sling.getRequest().getAttribute("allowOriginal") != null ? (Boolean) sling.getRequest().getAttribute("allowOriginal"): true;
			String mimeType = asset.getMimeType();
			if (mimeType == null) {
				return false;
			}
			// contains("video") matches any mime type with that substring, for example
			// video/quicktime, while flash must match its full type exactly.
			if (mimeType.contains("video") || mimeType.equals("application/x-shockwave-flash")) {
				if (!getVideoRenditions(asset, sling).isEmpty()) {
					return true;
				} else if ((allowOriginal) && (mimeType.equals("video/mp4")
						|| mimeType.equals("video/ogg")
						|| mimeType.equals("video/quicktime")
						|| mimeType.equals("video/webm")
						|| mimeType.equals("video/x-ms-wmv")
						|| mimeType.equals("application/x-shockwave-flash"))) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Same scan as getVideoRenditions without the proxy branch: the last ogg, mpeg and wav
	 * rendition paths seen are returned under their keys, and the original is skipped when
	 * allowOriginal is false.
	 */
	private Map<String, String> getAudioRenditions(Asset asset, SlingScriptHelper sling) {

		String oggRendition = null;
		String mpegRendition = null;
		String wavRendition = null;
        Map<String, String> audioRenditions = new HashMap<String, String>();
        SlingHttpServletRequest request = sling.getRequest();

        boolean allowOriginal = request.getAttribute("allowOriginal") != null ? (Boolean) request.getAttribute("allowOriginal") : true;

        Iterator<Rendition> itr = asset.listRenditions();
        while (itr.hasNext()) {

            Rendition r = itr.next();

            if (!allowOriginal && "original".equals(r.getName())) {
                continue;
        	}

            if (r.getMimeType().equals("audio/ogg")) {
                oggRendition = r.getPath();
            }
            if (r.getMimeType().equals("audio/mpeg")) {
            	mpegRendition = r.getPath();
            }
            // Both audio/x-wav and audio/wav fill the wav slot; a later match overwrites an
            // earlier one.
            if (r.getMimeType().equals("audio/x-wav") || r.getMimeType().equals("audio/wav") ) {
            	wavRendition = r.getPath();
            }

        }
        if (oggRendition != null) {
            audioRenditions.put(RENDITION_TYPE_OGG, oggRendition);
        }
        if (mpegRendition != null) {
            audioRenditions.put(RENDITION_TYPE_MPEG, mpegRendition);
        }
        if (wavRendition != null) {
            audioRenditions.put(RENDITION_TYPE_WAV, wavRendition);
        }
        return audioRenditions;
    }

	 /**
	  * Same rule as isSupportedVideo for mime types containing "audio"; without renditions, the
	  * original qualifies only for audio/mpeg, audio/ogg and audio/x-wav, not for audio/wav.
	  */
	 private boolean isSupportedAudio(Asset asset, SlingScriptHelper sling) {
		if (asset != null) {
			boolean allowOriginal = sling.getRequest().getAttribute("allowOriginal") != null ? (Boolean) sling.getRequest().getAttribute("allowOriginal") : true;
			String mimeType = asset.getMimeType();

			if (mimeType == null) {
				return false;
			}

			if (mimeType.contains("audio")) {
				if (!getAudioRenditions(asset, sling).isEmpty()) {
					return true;
				} else if ((allowOriginal) && (mimeType.equals("audio/mpeg")
						|| mimeType.equals("audio/ogg") || mimeType.equals("audio/x-wav"))) {
					return true;
				}
			}
		}
		return false;
	}

	 /**
	  * Same allowOriginal rule as the rendition helpers: the request attribute as a Boolean, or
	  * true when absent.
	  */
	 private boolean isOriginalAllowed(HttpServletRequest request) {
		return request.getAttribute("allowOriginal") != null ? (Boolean) request.getAttribute("allowOriginal") : true;
	 }

      private String getResourceTitle(Resource resource, String absoluteTitle){
          String absTitle = DamUtil.getTitle(resource);
          return absTitle;
      }

    /**
     * Turns a one-based queue position into a localized message; 0 or less yields an empty string,
     * which callers treat as "not pending". "Activate" gives the publication text and any other
     * action the un-publication text. Example: position 3 with Activate gives "Publication
     * Pending. #3 in the queue.".
     */
    private String getStatus(int position, String action, I18n i18n) {
        String pendingStatus = "";
        if (position > 0) {
            if ("Activate".equals(action)) {
                pendingStatus = i18n.get( "Publication Pending. #{0} in the queue."
                    , "0 is the position in the queue", position);
            } else {
                pendingStatus = i18n.get( "Un-publication Pending. #{0} in the queue."
                    , "0 is the position in the queue", position);
            }
        }

        return pendingStatus;
    }

    /**
     * Keeps the pending entry with the highest zero-based queue position and its action type name.
     * With no pending entries the position stays -1, becomes 0 after the increment, and getStatus
     * returns an empty string.
     */
    private String getPublicationPendingStatus(ReplicationStatus replicationStatus, I18n i18n) {
        if (replicationStatus == null)
            return ("");

        String action = "";
        int position = -1;
        // Example: entries at positions 0 and 4 leave position 4 and that entry's action; after
        // the increment the message shows 5.
        for (ReplicationQueue.Entry e : replicationStatus.getPending()) {
            if(e.getQueuePosition() > position) {
                position = e.getQueuePosition();
                action = e.getAction().getType().getName();
            }
        }

        position++; // normalize position (zero based, we want it one based)
        return getStatus(position, action, i18n);
    }

    /**
     * Same result computed from the buildEntryMap request attribute, which maps a resource path to
     * a pair of action name and zero-based position. A missing map or a path not in it leaves
     * position -1, so the status is empty.
     */
    private String getPublicationPendingStatus(HttpServletRequest request, Resource resource, I18n i18n) {
        String action = "";
        int position = -1;
        String path = resource.getPath();
        Map<String,Pair<String, Integer>> map = (Map<String, Pair<String, Integer>>) request.getAttribute("buildEntryMap");
        if (null != map && map.containsKey(path)) {
            Pair<String, Integer> p = map.get(path);
            action = p.getKey();
            position = p.getValue();
        }

        position++; // normalize position (zero based, we want it one based)
        return getStatus(position, action, i18n);
    }

    /**
     * Joins an "On Time: <date>" part and an "Off Time: <date>" part with a newline when both
     * exist; either part is omitted when its Calendar property is absent, and null properties give
     * an empty string.
     */
    private String getOnOffTimeStatus(ValueMap properties, I18n i18n, Locale locale) {
        if (properties == null)
            return ("");

        Calendar onTime = properties.get("onTime", Calendar.class);
        Calendar offTime = properties.get("offTime", Calendar.class);
        String onOffStatus = "";

        if (onTime != null) {
            onOffStatus += i18n.get("On Time") + ": ";
            onOffStatus += formatTime(locale, onTime.getTimeInMillis());
        }
        if (offTime != null) {
            // The newline is only inserted when the on-time part was already written, so an off
            // time alone starts the string without a leading newline.
            onOffStatus += onOffStatus.length() > 0 ? "\n" : "";
            onOffStatus += i18n.get("Off Time") + ": ";
            onOffStatus += formatTime(locale, offTime.getTimeInMillis());
        }

        return onOffStatus;
    }

    /**
     * Formats in the JVM default time zone with the medium style of the given locale.
     */
    private String formatTime(Locale locale, Long timeInMilis) {
        // A new formatter is created per call. Callers pass non-null milliseconds: both the
        // schedule and on/off paths check for null before calling.
        final DateTimeFormatter formatter = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM).withLocale(locale);

        final Instant instant = new Date(timeInMilis).toInstant();
        return ZonedDateTime.ofInstant(instant, ZoneId.systemDefault()).format(formatter);
    }

  /**
   * Mutable holder filled by getPublicationStatus and getOtherPublicationStatus. In
   * getOtherPublicationStatus pending and later are set in exclusive branches; if both flags were
   * set, pending would win in getBriefStatus and getDetailedStatus because it is checked last.
   */
  private static class PublicationStatus {

      /**
       * Stays null until a builder sets "PUBLISH" or "UNPUBLISH"; getIcon calls equalsIgnoreCase
       * on it and so needs it set first.
       */
      private String action;
      private boolean pending;
      private boolean later;
      /**
       * Filled only in non-pending, non-later cases: from the portal replication date on Activate
       * or Deactivate, or from cq:lastReplicated in the fallback path.
       */
      private Date lastReplicationDate;
      private String pendingStatus;
      private String laterStatus;

      /**
       * Returns the action the Pending or Later actions corresponds to.
       * @return "PUBLISH", "UNPUBLISH" or null if neither is detected.
       */
      String getAction() {
          return action;
      }

      /**
       * Sets the action, "PUBLISH" or "UNPUBLISH".
       */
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
       * Maps the action case-insensitively to "globe" for publish or "globeStrike" for unpublish;
       * any other value gives null.
       */
      public String getIcon() {
          String icon = null;

          if (action.equalsIgnoreCase("PUBLISH"))
              icon  = "globe";
          else if (action.equalsIgnoreCase("UNPUBLISH"))
              icon = "globeStrike";

          return icon;
      }

      /**
       * Returns "Later", "Pending" or an empty string; the pending check runs second, so it
       * overrides later when both flags are set.
       */
      public String getBriefStatus() {
          String returnVal = "";
          if (isLater())
              returnVal = "Later";
          if (isPending())
              returnVal = "Pending";

          return returnVal;
      }

      /**
       * Returns the text belonging to the flag chosen with the same precedence as getBriefStatus,
       * or an empty string when neither flag is set.
       */
      public String getDetailedStatus() {
          String returnVal = "";
          if (isLater())
              returnVal = laterStatus;
          if (isPending())
              returnVal = pendingStatus;

          return returnVal;
      }
  }

  /**
   * Returns the replication action name of the resource's pending entry. When buildEntryMap exists
   * it alone decides, giving an empty string if the path is absent; otherwise the entry with the
   * highest position in the resource's ReplicationStatus queue is used. Empty string when nothing
   * is pending.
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
   * Derives status from the replication queue and scheduled workflows: a non-empty pending text
   * marks pending, otherwise any scheduled activation or deactivation workflow marks later. Only
   * when neither applies are cq:lastReplicated and cq:lastReplicationAction read for the last date
   * and action.
   */
  private PublicationStatus getOtherPublicationStatus(HttpServletRequest request, Resource resource, I18n i18n) {
        PublicationStatus publicationStatus = new PublicationStatus();

        String pendingStatus;
        // When the buildEntryMap attribute exists, the map alone decides, even if it has no entry
        // for this path; the resource's own ReplicationStatus is consulted only when the attribute
        // is absent.
        if (null != request.getAttribute("buildEntryMap")) {
            pendingStatus = getPublicationPendingStatus(request, resource, i18n);
        } else {
            pendingStatus = getPublicationPendingStatus(resource.adaptTo(ReplicationStatus.class), i18n);
        }
        // An empty pending text means position 0 or less in getStatus, so only a real queue entry
        // reaches this branch.
        if (pendingStatus.length() > 0) {
            publicationStatus.setPending(true);
            publicationStatus.setPendingStatus(pendingStatus);
            // The action comes from the pending queue entry: Activate means PUBLISH, any other UNPUBLISH.
            if ("Activate".equals(getPendingAction(request, resource))) {
                publicationStatus.setAction("PUBLISH");
            } else {
                publicationStatus.setAction("UNPUBLISH");
            }
        } else {
            // if not pending, check if scheduled
            List<Workflow> scheduledWorkflows = getScheduledWorkflows(resource
                    .adaptTo(WorkflowStatus.class));
            if (!scheduledWorkflows.isEmpty()) {
                publicationStatus.setLater(true);
                publicationStatus.setLaterStatus(getScheduledStatus(scheduledWorkflows, i18n,
                        resource, request));
                // getScheduledWorkflows sorts by start time ascending, so the last element is the
                // most recently started scheduled workflow and its model decides the action.
                if (isScheduledActivationWorkflow(scheduledWorkflows
                        .get(scheduledWorkflows.size() - 1))) {
                    publicationStatus.setAction("PUBLISH");
                } else {
                    publicationStatus.setAction("UNPUBLISH");
                }
            }
        }

        // obtain last published date & action
        if (!publicationStatus.isPending() && !publicationStatus.isLater()) {
            Resource contentResource = resource.getChild("jcr:content");
            if (contentResource != null) {
                ValueMap vm = contentResource.getValueMap();

                Calendar lastDate = vm.get("cq:lastReplicated", Calendar.class);
                if (null != lastDate) {
                    publicationStatus.setLastReplicationDate(lastDate.getTime());
                }

                String action = vm.get("cq:lastReplicationAction", String.class);
                // Any value other than Deactivate or Activate leaves the action unset, so getIcon
                // would then have no action to map.
                if ("Deactivate".equals(action)) {
                    publicationStatus.setAction("UNPUBLISH");
                } else if ("Activate".equals(action)) {
                    publicationStatus.setAction("PUBLISH");
                }
            }
        }
        return publicationStatus;
  }

    /**
     * Prefers the portal replication properties on jcr:content when the action property exists and
     * either no portal date exists or that date is at or after cq:lastReplicated. Otherwise, and
     * for the two Errored states, it falls back to getOtherPublicationStatus. Example: portal date
     * 2000 ms and cq:lastReplicated 1000 ms uses the portal status; the reverse falls back.
     */
    private PublicationStatus getPublicationStatus(HttpServletRequest request, Resource resource, I18n i18n) {
        PublicationStatus publicationStatus = new PublicationStatus();
        Resource contentResource = resource.getChild("jcr:content");
        if (contentResource != null) {
            ValueMap vm = contentResource.adaptTo(ValueMap.class);
            // If the portal date exists but cq:lastReplicated does not, the inner condition is
            // false and the fallback path is taken.
            if (vm.containsKey(REPLICATION_ACTION_STATUS_PROP)
                    && (!vm.containsKey(REPLICATION_LAST_PUBLISHED)
                    || (vm.get("cq:lastReplicated", Calendar.class) != null
                    && vm.get(REPLICATION_LAST_PUBLISHED, Calendar.class)
                    .compareTo(vm.get("cq:lastReplicated", Calendar.class)) >= 0))) {
                String status = vm.get(REPLICATION_ACTION_STATUS_PROP, String.class);
                Calendar lastPublishedDate = vm.get(REPLICATION_LAST_PUBLISHED, Calendar.class);
                // The status strings are compared independently. An unrecognized value that is not
                // one of the Errored states leaves the holder empty and it is still returned,
                // without falling back.
                if ("ActivateQueued".equals(status)) {
                    publicationStatus.setPending(true);
                    publicationStatus.setPendingStatus(i18n.get("Publication Pending."));
                    publicationStatus.setAction("PUBLISH");
                }
                if ("DeactivateQueued".equals(status)) {
                    publicationStatus.setPending(true);
                    publicationStatus.setPendingStatus(i18n.get("Un-publication Pending."));
                    publicationStatus.setAction("UNPUBLISH");
                }
                if ("Activate".equals(status)) {
                    publicationStatus.setAction("PUBLISH");
                    if (null != lastPublishedDate) {
                        publicationStatus.setLastReplicationDate(lastPublishedDate.getTime());
                    }
                }
                if ("Deactivate".equals(status)) {
                    publicationStatus.setAction("UNPUBLISH");
                    if (null != lastPublishedDate) {
                        publicationStatus.setLastReplicationDate(lastPublishedDate.getTime());
                    }
                }
                // Errored states discard what the portal properties said and rebuild the status
                // from the queue, workflows and cq replication properties.
                if ("ActivateErrored".equals(status) || "DeactivateErrored".equals(status)) {
                    return getOtherPublicationStatus(request, resource, i18n);
                }
                return publicationStatus;
            }
        }
        return getOtherPublicationStatus(request, resource, i18n);
    }

    /**
     * Casts the request to a Sling request and uses the resource it targets, which is how the
     * handler reaches the three-argument builder.
     */
    private PublicationStatus getPublicationStatus(HttpServletRequest request, I18n i18n) {
        SlingHttpServletRequest slingRequest = (SlingHttpServletRequest) request;
        Resource resource = slingRequest.getResource();
        return getPublicationStatus(request, resource, i18n);
    }

    /**
     * Builds one block per scheduled workflow, blocks separated by a blank line: a "Publication
     * Pending" or "Un-publication Pending" line, for activations the version recorded for this
     * path, then "Scheduled: <time> (<initiator name>)".
     */
    private String getScheduledStatus(List<Workflow> scheduledWorkflows, I18n i18n,
            Resource resource, HttpServletRequest request) {
        Workflow wf;
        SlingHttpServletRequest slingRequest = (SlingHttpServletRequest)request;
        String path = resource.getPath();

        StringBuilder b = new StringBuilder();
        for (int i = 0; i < scheduledWorkflows.size(); i++) {
            if (i > 0) {
                b.append("\n\n");
            }

            wf = scheduledWorkflows.get(i);
            if (isScheduledActivationWorkflow(wf)) {
                b.append(i18n.get("Publication Pending")).append('\n');
                try {
                    String workflowData = wf.getWorkflowData().getMetaDataMap()
                            .get("versions", String.class);
                    // The versions metadata is a JSON object keyed by resource path; a missing key
                    // or unparseable text throws JSONException, which is caught and only drops the
                    // version line.
                    if (null != workflowData) {
                        JSONObject versionList = new JSONObject(workflowData);
                        String version = versionList.get(path).toString();
                        if (org.apache.commons.lang.StringUtils.isNotEmpty(version)) {
                            b.append(i18n.get("Version")).append(": ")
                                    .append(version).append("\n");
                        }
                    }
                } catch (JSONException ex) {
                    // do nothing
                }

            } else {
                b.append(i18n.get("Un-publication Pending")).append('\n');
            }

            b.append(i18n.get("Scheduled")).append(": ");
            Long timeInMillis = wf.getWorkflowData().getMetaDataMap()
                        .get("absoluteTime", Long.class);
            // A missing absoluteTime leaves "Scheduled: " without a time, but the initiator's
            // formatted name is still appended.
            if (null != timeInMillis) {
                b.append(formatTime(slingRequest.getLocale(), timeInMillis));
            }
            b.append(" (").append(AuthorizableUtil.getFormattedName(
                    slingRequest.getResourceResolver(), wf.getInitiator())).append(")");
        }
        return b.toString();
    }

    /**
     * Keeps only scheduled activation or deactivation workflows among those getWorkflows(false)
     * returns; a null WorkflowStatus yields an empty list, which callers read as "nothing
     * scheduled".
     */
    private List<Workflow> getScheduledWorkflows(WorkflowStatus workflowStatus) {
        final List<Workflow> scheduledWorkflows = new LinkedList<Workflow>();
        if (workflowStatus != null) {
            for (Workflow w : workflowStatus.getWorkflows(false)) {
                if (isScheduledActivationWorkflow(w) || isScheduledDeactivationWorkflow(w)) {
                    scheduledWorkflows.add(w);
                }
            }
        }
        // Ascending by start time, so index 0 is the oldest and the last element the newest
        // scheduled workflow.
        Collections.sort(scheduledWorkflows, new Comparator<Workflow>() {
            @Override
            public int compare(Workflow o1, Workflow o2) {
                return o1.getTimeStarted().compareTo(o2.getTimeStarted());
            }
        });
        return scheduledWorkflows;
    }


    /**
     * Compares the workflow model id with three scheduled activation model paths, under /etc and
     * /var; a null workflow gives false.
     */
    private boolean isScheduledActivationWorkflow(Workflow w) {
        if (w != null) {
            if (w.getWorkflowModel().getId().equals("/etc/workflow/models/scheduled_activation/jcr:content/model")
                    || w.getWorkflowModel().getId().equals("/var/workflow/models/scheduled_activation")
                    || w.getWorkflowModel().getId()
                            .equals("/var/workflow/models/scheduled_tree_activation")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same test for the two scheduled deactivation model paths; a null workflow gives false.
     */
    private boolean isScheduledDeactivationWorkflow(Workflow w) {
        if (w != null) {
            if (w.getWorkflowModel().getId()
                    .equals("/etc/workflow/models/scheduled_deactivation/jcr:content/model")
                    || w.getWorkflowModel().getId()
                            .equals("/var/workflow/models/scheduled_deactivation")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the card view settings JSON. The view name comes from the user's dam.viewsettings
     * preference, replaced by the default name when absent or when showInsight is set; its
     * configuration resource supplies cardWidth, insight, dateFormat and properties. Without a
     * configuration resource a fixed default is built: name large, width 242, insight false, empty
     * date format and the ten property ids below.
     */
    private JSONObject getViewSettings(SlingScriptHelper sling) {
        SlingHttpServletRequest request = sling.getRequest();
        // get current user
        Authorizable user = request.getResourceResolver().adaptTo(Authorizable.class);

        //get user properties
        UserPropertiesManager upm = request.getResourceResolver().adaptTo(UserPropertiesManager.class);
        UserProperties up;
        Resource preferencesResource = null;
        try {
            // A RepositoryException here leaves preferencesResource null, so the default view name
            // is used.
            up = upm.getUserProperties(user.getID(), "");
            if (up != null) {
                // get current preference resource if any
                preferencesResource = up.getResource("preferences");
            }
        } catch (RepositoryException e) {
            // Ignore
        }

        String viewSettingsName = null;
        if (preferencesResource != null) { // user have preference settings
            viewSettingsName = (String) preferencesResource.getValueMap().get(VIEW_SETTINGS_PREFERENCE_NAME);
        }
        // showInsight takes precedence over any saved preference.
        if ((request.getAttribute(SHOW_INSIGHT) != null) || (viewSettingsName == null)) {
            // use default view
            viewSettingsName = DEFAULT_VIEW_SETTING_NAME;
        }
        JSONObject viewSettings = null;
        try {
            ValueMap viewSettingsProp = getViewConfigValueMap(viewSettingsName, sling);

            // A JSONException from any put below is swallowed, and the object is returned as
            // filled up to that point.
            if (viewSettingsProp == null) {
                // if no property found
                viewSettings = new JSONObject();
                viewSettings.put(VIEW_SETTINGS_PN_NAME, DEFAULT_VIEW_SETTING_NAME);
                viewSettings.put(VIEW_SETTINGS_PN_CARD_WIDTH, 242L);
                viewSettings.put(VIEW_SETTINGS_PN_INSIGHT, false);
                viewSettings.put(VIEW_SETTINGS_PN_DATE_FORMAT, "");

                String[] defaultCommonProps = {
                    // common properties
                    VIEW_PN_LAST_MODIFICATION,
                    VIEW_PN_IS_MERGED_PRINT_TEMPLATE,
                    VIEW_PN_CHECKED_OUT_BY,
                    VIEW_PN_PUBLISHED_DATE
                };
                String[] defaultDetailedProps = {
                    // detailed properties only
                    VIEW_PN_STATUS,
                    VIEW_PN_IS_ASSETEXPIRED,
                    VIEW_PN_SIZE,
                    VIEW_PN_COMMENTS_COUNT,
                    VIEW_PN_RESOLUTION,
                    VIEW_PN_AVERAGE_RATING
                };
                // The resulting array holds the four common properties first, then the six
                // detailed ones, in the order written.
                String[] defaultProps = (String[]) ArrayUtils.addAll(defaultCommonProps, defaultDetailedProps);
                viewSettings.put(VIEW_SETTINGS_PN_PROPS, new JSONArray(defaultProps));
            } else {
                viewSettings = new JSONObject();
                viewSettings.put(VIEW_SETTINGS_PN_NAME, viewSettingsName);
                viewSettings.put(VIEW_SETTINGS_PN_CARD_WIDTH, viewSettingsProp.get(VIEW_SETTINGS_PN_CARD_WIDTH));
                viewSettings.put(VIEW_SETTINGS_PN_INSIGHT, viewSettingsProp.get(VIEW_SETTINGS_PN_INSIGHT));
                viewSettings.put(VIEW_SETTINGS_PN_DATE_FORMAT, viewSettingsProp.get(VIEW_SETTINGS_PN_DATE_FORMAT, ""));
                String[] props = viewSettingsProp.get(VIEW_SETTINGS_PN_PROPS, String[].class);
                viewSettings.put(VIEW_SETTINGS_PN_PROPS, new JSONArray(props));
            }
        } catch (JSONException e) {
            // Ignore
        }

        return viewSettings;
    }

    /**
     * Get configuration bucket resource which contain cardwidth, insight, and properties.
     *
     * @param viewSetting
     * @return Resource instance for view config
     */
    private Resource getViewConfigResource(String viewSetting, SlingScriptHelper sling) {

        // Resolves the settings bucket item dam/assetview/<viewSetting> relative to the tenant
        // assets root, for example dam/assetview/large; null when the
        // ConfigurationResourceResolver service is not available, which makes getViewSettings use
        // its defaults.
        SlingHttpServletRequest request = sling.getRequest();
        ResourceResolver resourceResolver = request.getResourceResolver();

        ConfigurationResourceResolver configurationResourceResolver = sling.getService(ConfigurationResourceResolver.class);
        if(configurationResourceResolver!= null) {
            return configurationResourceResolver.getResource(resourceResolver.getResource(DamUtil.getTenantAssetsRoot(resourceResolver)), VIEW_SETTINGS_CONFIG_BUCKET,
                                     VIEW_SETTINGS_CONFIG_PATH + '/' + viewSetting);

        }
        return null;
    }

    /**
     * Get view config properties in ValueMap format
     *
     * @param viewSetting
     * @return ValueMap instance for view config
     */
    private ValueMap getViewConfigValueMap(String viewSetting, SlingScriptHelper sling) {
        Resource viewConfigResource = getViewConfigResource(viewSetting, sling);
        if (viewConfigResource != null) {
            return viewConfigResource.getValueMap();
        }
        else {
            return null;
        }
    }

    /**
     * Copies the array's strings into a list; null input gives an empty list, and a JSONException
     * stops the copy, returning the entries collected so far.
     */
    private List<String> getViewSettingProperties(JSONArray jsonArray) {
        List<String> props = new ArrayList<String>();
        if (jsonArray != null) {
            try {
                for (int i = 0; i < jsonArray.length(); i++) {
                    props.add(jsonArray.getString(i));
                }
                return props;
            } catch (JSONException e) {}
        }
        return props;
    }

    /**
     * True only when jcr:content has contentFragment set to true and the fragment editor resource
     * at /libs/dam/cfm/admin/content/fragment-editor is visible to this resolver; a missing
     * jcr:content counts as false.
     */
    private boolean isContentFragment(Resource resource) {
        Resource jcrContentResource = resource.getChild("jcr:content");
        boolean contentFragment = false;

        if (jcrContentResource != null) {
            ValueMap jcrContentProperties = jcrContentResource.adaptTo(ValueMap.class);
            contentFragment = jcrContentProperties.get("contentFragment",false);
        }

        // If asset is not content fragment or the fragment editor is not available, return false
        if (!contentFragment || resource.getResourceResolver().getResource("/libs/dam/cfm/admin/content/fragment-editor") == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * @return <code>true</code> if this resource has a live relationship.
     */
    private boolean isLiveCopy(Resource res) {
      // Asks the LiveRelationshipManager adapted from the resolver whether the resource has a live
      // relationship; the handler stores the result and emits it as data-msm-is-livecopy.
      ResourceResolver rr = res.getResourceResolver();
      LiveRelationshipManager lrm = rr.adaptTo(LiveRelationshipManager.class);
      return lrm.hasLiveRelationship(res);
    }

    /**
     * Overload chain: each shorter signature fills the remaining flags and delegates to the next
     * longer one, ending in the 18-argument version. This one passes false for content fragment,
     * archive and snippet, true for downloadable, and false for editable fragment.
     */
    private List<String> getAssetActionRels(boolean canExecuteAnyWorkflow, boolean isDamEditor, boolean isPublisher,
                                            boolean isAssetModifieable, boolean isAssetEditable, boolean isAssetDeployed,
                                            boolean isAssetExpired, boolean isAscendantExpired) {

        return getAssetActionRels(canExecuteAnyWorkflow, isDamEditor, isPublisher, isAssetModifieable, isAssetEditable, isAssetDeployed,
                isAssetExpired, isAscendantExpired, false, false, false, true, false);
    }
    /**
     * Adds the content fragment flag; archive and snippet default to false, downloadable to true,
     * editable fragment to false.
     */
    private List<String> getAssetActionRels(boolean canExecuteAnyWorkflow, boolean isDamEditor, boolean isPublisher,
                                            boolean isAssetModifieable, boolean isAssetEditable, boolean isAssetDeployed,
                                            boolean isAssetExpired, boolean isAscendantExpired, boolean isContentFragment){
        return getAssetActionRels(canExecuteAnyWorkflow, isDamEditor, isPublisher, isAssetModifieable, isAssetEditable, isAssetDeployed,
                isAssetExpired, isAscendantExpired, isContentFragment, false, false, true, false);
    }
    /**
     * Adds hasArchiveRendition; snippet defaults to false, downloadable to true, editable fragment
     * to false.
     */
    private List<String> getAssetActionRels(boolean canExecuteAnyWorkflow, boolean isDamEditor, boolean isPublisher,
                                            boolean isAssetModifieable, boolean isAssetEditable, boolean isAssetDeployed,
                                            boolean isAssetExpired, boolean isAscendantExpired, boolean isContentFragment,
                                            boolean hasArchiveRendition){
        return getAssetActionRels(canExecuteAnyWorkflow, isDamEditor, isPublisher, isAssetModifieable, isAssetEditable, isAssetDeployed,
                isAssetExpired, isAscendantExpired, isContentFragment, hasArchiveRendition, false, true, false);
    }
    /**
     * Adds snippet and downloadable flags; isEditabaleFragment defaults to true here, unlike the
     * three shorter overloads, which reach the next level with false.
     */
    private List<String> getAssetActionRels(boolean canExecuteAnyWorkflow, boolean isDamEditor, boolean isPublisher,
                                            boolean isAssetModifieable, boolean isAssetEditable, boolean isAssetDeployed,
                                            boolean isAssetExpired, boolean isAscendantExpired, boolean isContentFragment,
                                            boolean hasArchiveRendition, boolean isSnippetSupported, boolean isAssetDownloadable){
        return getAssetActionRels(canExecuteAnyWorkflow,isDamEditor,isPublisher,isAssetModifieable,isAssetEditable,
                    isAssetDeployed, isAssetExpired, isAscendantExpired, isContentFragment,
                    hasArchiveRendition, isSnippetSupported, isAssetDownloadable, true);
    }
    /**
     * Adds isEditabaleFragment; the three stock flags default to false.
     */
    private List<String> getAssetActionRels(boolean canExecuteAnyWorkflow, boolean isDamEditor, boolean isPublisher,
                                            boolean isAssetModifieable, boolean isAssetEditable, boolean isAssetDeployed,
                                            boolean isAssetExpired, boolean isAscendantExpired, boolean isContentFragment,
                                            boolean hasArchiveRendition, boolean isSnippetSupported, boolean isAssetDownloadable,
                                            boolean isEditabaleFragment){
        return getAssetActionRels(canExecuteAnyWorkflow,isDamEditor,isPublisher,isAssetModifieable,isAssetEditable,
        		isAssetDeployed, isAssetExpired, isAscendantExpired, isContentFragment,
                hasArchiveRendition, isSnippetSupported, isAssetDownloadable, isEditabaleFragment, false, false, false);
    }
    /**
     * Adds the stock flags; isLaunchEnabled defaults to false.
     */
    private List<String> getAssetActionRels(boolean canExecuteAnyWorkflow, boolean isDamEditor, boolean isPublisher,
                                            boolean isAssetModifieable, boolean isAssetEditable, boolean isAssetDeployed,
                                            boolean isAssetExpired, boolean isAscendantExpired,
                                            boolean isContentFragment, boolean hasArchiveRendition,
                                            boolean isSnippetSupported, boolean isAssetDownloadable, boolean isEditabaleFragment,
                                            boolean isStockAsset, boolean isStockLicensed, boolean isStockEnabled) {
        return getAssetActionRels(canExecuteAnyWorkflow, isDamEditor, isPublisher, isAssetModifieable, isAssetEditable,
                                    isAssetDeployed, isAssetExpired, isAscendantExpired, isContentFragment, hasArchiveRendition,
                                    isSnippetSupported, isAssetDownloadable, isEditabaleFragment, isStockAsset, isStockLicensed,
                                    isStockEnabled, false);
    }
    /**
     * Adds isLaunchEnabled; isLiveCopy defaults to false.
     */
    private List<String> getAssetActionRels(boolean canExecuteAnyWorkflow, boolean isDamEditor, boolean isPublisher,
                                            boolean isAssetModifieable, boolean isAssetEditable, boolean isAssetDeployed,
                                            boolean isAssetExpired, boolean isAscendantExpired,
                                            boolean isContentFragment, boolean hasArchiveRendition,
                                            boolean isSnippetSupported, boolean isAssetDownloadable, boolean isEditabaleFragment,
                                            boolean isStockAsset, boolean isStockLicensed, boolean isStockEnabled, boolean isLaunchEnabled ){
    	return getAssetActionRels(canExecuteAnyWorkflow, isDamEditor, isPublisher, isAssetModifieable, isAssetEditable,
                isAssetDeployed, isAssetExpired, isAscendantExpired, isContentFragment, hasArchiveRendition,
                isSnippetSupported, isAssetDownloadable, isEditabaleFragment, isStockAsset, isStockLicensed, isStockEnabled,
        		isLaunchEnabled,false);
    }

  /**
   * Builds the asset-level action classes from the eighteen flags; createworkflow is added first
   * and unconditionally, and each later block is independent, so one class can be added by more
   * than one block.
   */
  private List<String> getAssetActionRels(boolean canExecuteAnyWorkflow, boolean isDamEditor, boolean isPublisher,
                                          boolean isAssetModifieable, boolean isAssetEditable, boolean isAssetDeployed,
                                          boolean isAssetExpired, boolean isAscendantExpired,
                                          boolean isContentFragment, boolean hasArchiveRendition,
                                          boolean isSnippetSupported, boolean isAssetDownloadable, boolean isEditabaleFragment,
                                          boolean isStockAsset, boolean isStockLicensed, boolean isStockEnabled, boolean isLaunchEnabled, boolean isLiveCopy) {
        List<String> rel = new ArrayList<String>();
        rel.add("cq-damadmin-admin-actions-createworkflow");
        // Editable fragments get the fragment editor activator and, with launches enabled,
        // createlaunch; a DAM editor viewing a fragment can receive createlaunch a second time in
        // the block below.
        if (isContentFragment && isEditabaleFragment) {
            rel.add("aem-assets-admin-actions-edit-fragment-activator");
            if (isLaunchEnabled) {
                rel.add("cq-damadmin-admin-actions-createlaunch");
            }
        }
        // Workflow rights bring the properties activator, fragmentprops for fragments instead of
        // the asset one, plus collection, desktop and tag moderation actions.
        if (canExecuteAnyWorkflow) {
            if (!isContentFragment) {
                rel.add("foundation-damadmin-properties-activator");
            }
            else {
                rel.add("foundation-damadmin-fragmentprops-activator");
            }
            rel.add("cq-damadmin-admin-actions-add-to-collection-activator");
            rel.add("cq-damadmin-admin-actions-desktop-activator");
            rel.add("cq-damadmin-admin-actions-opendesktop");
            rel.add("cq-damadmin-admin-actions-editdesktop");
            rel.add("cq-damadmin-admin-actions-revealdesktop");
            rel.add("aem-assets-admin-actions-moderatetags-activator");
        }

        // DAM editor rights bring open, shoppable edit, version creation and reprocessing for
        // every item type.
        if (isDamEditor) {
            rel.add("cq-damadmin-admin-actions-open-activator");
            rel.add("aem-assets-admin-actions-shoppableedit-activator");
            rel.add("cq-damadmin-admin-actions-createversion");
            rel.add("dam-asset-reprocessassets-action-activator");
            // Live copy creation and relate or unrelate are for non-fragments; a fragment gets
            // createlivecopy only when isLiveCopy is true.
            if (!isContentFragment){
            	rel.add("cq-damadmin-admin-actions-createlivecopy");
            	rel.add("cq-siteadmin-admin-actions-relate-activator");
            	rel.add("cq-siteadmin-admin-actions-unrelate-activator");
            }
            else {
                if (isLiveCopy){
                    rel.add("cq-damadmin-admin-actions-createlivecopy");
                }
                if (isLaunchEnabled) {
                    rel.add("cq-damadmin-admin-actions-createlaunch");
                }
            }
        }

        // Publisher rights add the open activator too, so a user with both flags carries it twice.
        if (isPublisher) {
            rel.add("cq-damadmin-admin-actions-open-activator");
            rel.add("icon-note");
        }

        // Edit needs the asset to be modifiable or a fragment, and either deployed or unexpired.
        // Example: a fragment with isAssetExpired true and isAssetDeployed false gets neither
        // activator in this block.
        if ((isAssetModifieable || isContentFragment) && (isAssetDeployed || !isAssetExpired)) {
        	if(!isContentFragment || !isEditabaleFragment){ //If content fragment and can be edited through default CF editor,this action should not be exposed
        		rel.add("aem-assets-admin-actions-edit-activator");
        	}
            rel.add("dam-assetedit-action-select");
        }

        // Annotation actions follow isAssetEditable alone.
        if (isAssetEditable) {
            rel.add("aem-assets-admin-actions-annotate-activator");
            rel.add("cq-project-admin-actions-annotate-activator");
        }
        // Download needs the downloadable flag and either deployed or both asset and ascendants
        // unexpired; fragments get the downloadcf variant instead of the plain download.
        if ((isAssetDeployed || (!isAssetExpired && !isAscendantExpired)) && isAssetDownloadable) {
        	if(!isContentFragment) {
            	rel.add("cq-damadmin-admin-actions-download-activator");
        	}
        	else {
                rel.add("cq-damadmin-admin-actions-downloadcf-activator");
            }
        }
        // Extract follows the archive flag, which the handler computes from dc:format.
        if (hasArchiveRendition) {
            rel.add("cq-damadmin-admin-actions-extract-activator");
        }
        // Snippet creation needs both the DAM editor flag and snippet support.
        if (isDamEditor && isSnippetSupported) {
        	rel.add("cq-damadmin-admin-actions-createsnippet-activator");
        }
        // Stock actions need the stock feature and a stock asset; licensed assets get
        // license-again instead of license.
        if (isStockEnabled && isStockAsset) {
            rel.add("cq-damadmin-admin-actions-stock-viewsimilar-activator");
            rel.add("cq-damadmin-admin-actions-stock-viewexternal-activator");
            if (!isStockLicensed) {
                rel.add("cq-damadmin-admin-actions-stock-license-activator");
            } else{
                rel.add("cq-damadmin-admin-actions-stock-licenseagain-activator");
            }

        }
        return rel;
    }

    /**
     * Reads dc:format from the resource's value map; only the exact value application/zip counts
     * as an archive.
     */
    private boolean isArchive(Resource resource) {
        String mimeType = ResourceUtil.getValueMap(resource).get("dc:format", "");
        if(mimeType.equals("application/zip")) {
            return true;
        }
        else{
            return false;
        }
    }

    /**
     * Same result as isIdsTemplateAsset, with any exception logged under its own message and
     * mapped to false.
     */
    private boolean isEditablePrintAsset(Node assetNode) {
        try {
            return isIdsTemplateAsset(assetNode);
        } catch (Exception e) {
            log("Exception occurred while checking whether the asset is editable print asset " + e.getMessage());
            return false;
        }
    }

    /**
     * True when metadata has dam:templateType with any value other than "catalog"; a missing
     * metadata node, a missing property or the value "catalog" give false.
     */
    private boolean isIdsTemplateAsset(Node assetNode) {
        try {
            Node metaDataNode = assetNode.getNode("jcr:content/metadata");
            if (metaDataNode.hasProperty("dam:templateType") &&
                            !"catalog".equals(metaDataNode.getProperty("dam:templateType").getString())) {
                return true;
            }
             return false;
        } catch (Exception e) {
            log("Exception occurred while getting indesign template asset type" + e.getMessage());
            return false;
        }
    }

    /**
     * A string prefix test on the asset path: a mount point of /content/dam/remote matches
     * /content/dam/remote/a.jpg.
     */
    private boolean isRemoteAsset (Asset asset, String remoteMountPoint) {
        Resource assetResource = asset.adaptTo(Resource.class);
        if (assetResource.getPath().startsWith(remoteMountPoint)) {
            return true;
        }
        return false;
    }

	/**
	 * Returns metadata dam:templateType, or "INDESIGN" when the node, the metadata child or the
	 * property is missing, since any exception maps to that value after logging.
	 */
	private String getTemplateType(Asset asset) {
		String type;
		try {
			Node metaDataNode = asset.adaptTo(Node.class).getNode("jcr:content/metadata");

			type = metaDataNode.getProperty("dam:templateType")
							.getString();
		} catch (Exception e) {
			log("Exception occurred while checking whether the asset indesign template asset "
							+ e.getMessage());
			type = "INDESIGN";
		}
		return type;
	}

    /**
     * True when jcr:content has idsprint-master set to true; repository errors give false.
     */
    boolean isCatalogPage(Resource r) {
        Resource jcrContent = r.getChild("jcr:content");
        if (jcrContent != null) {
            Node jcrNode = jcrContent.adaptTo(Node.class);
            try {
                if (jcrNode != null && jcrNode.hasProperty("idsprint-master") &&
                                jcrNode.getProperty("idsprint-master").getBoolean()) {
                    return true;
                }
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Case-insensitive membership test used for mime type lists, so IMAGE/PNG matches image/png;
     * array elements must be non-null.
     */
    private boolean contains(String[] arr, String targetValue) {
        for(String s: arr){
            if(s.equalsIgnoreCase(targetValue))
                return true;
        }
        return false;
    }

    /**
     * Locking counts as enabled only if the lock action resource exists under the overlay path and
     * its disabled property is not true; a missing resource means disabled.
     */
    private boolean isLockingEnabled(ResourceResolver resourceResolver) {
        boolean lockingEnabled = false;
        // check if JCR locking is enabled or not
        Resource jcrLock = resourceResolver
                .getResource("/mnt/overlay/wcm/core/content/damadmin/actions/lock");

        if (jcrLock != null) {
            if (jcrLock.getValueMap().get("disabled", false)) {
                lockingEnabled = false;
            } else {
                lockingEnabled = true;
            }
        }
        return lockingEnabled;
    }

     /**
      * Reports a lock held by someone else: the node itself is checked first, then its jcr:content
      * child. A lock owned by the current user's id counts as unlocked, while a null node or any
      * exception counts as locked.
      */
     private boolean isLocked(ResourceResolver resourceResolver, Node contentNode) {
        boolean locked = false;
        try {
            String owner = "";
            Session s = resourceResolver.adaptTo(Session.class);
            Workspace ws = s.getWorkspace();
            LockManager lm =ws.getLockManager();
            if(contentNode ==null){
                locked =true;
                return locked;
            }
            // When the node itself is locked, jcr:content is not examined; its owner decides.
            if (contentNode.isLocked()) {
                locked = true;
                Lock lock = lm.getLock(contentNode.getPath());
                owner = lock.getLockOwner();
            }else if (contentNode.hasNode("jcr:content")) {
                Node jcrContent = contentNode
                        .getNode("jcr:content");
                if (jcrContent.isLocked()) {
                    locked = true;
                    Lock lock = lm.getLock(jcrContent.getPath());
                    owner = lock.getLockOwner();
                }
            }
            // if lock is found
            if (locked) {
                // then check to see if the users is same as current
                User user = resourceResolver.adaptTo(User.class);
                // Exact comparison of the current user's id with the lock owner; an owner of ""
                // never matches a real id.
                if (user.getID().equals(owner)) {
                    locked = false;
                }
            }
        } catch (Exception e) {
           log("Exception occurred while checking whether the node is locked: "+ e.getMessage());
           locked = true;
        }
        return locked;
     }

     /**
      * A sub asset is any resource whose parent is named "subassets", for example
      * /content/dam/a.pdf/subassets/page1.png; null gives false.
      */
     private boolean isSubAsset (Resource resource) {
        if (resource == null) {
           return false;
        }
        String parentNodename = ResourceUtil.getName(ResourceUtil.getParent(resource));
        if ("subassets".equals(parentNodename)) {
           return true;
        }
        return false;
     }

       /**
        * True when the reference time lies within the last day. The reference is jcr:created,
        * replaced by jcr:content/jcr:lastModified when created is missing or the modification is
        * earlier.
        */
       private boolean isNew (Node assetNode) {
        Calendar created = null;
        Calendar modified = null;
        try {
            created = assetNode.getProperty("jcr:created").getDate();
            if (assetNode.hasProperty("jcr:content/jcr:lastModified")) {
                modified = assetNode.getProperty("jcr:content/jcr:lastModified").getDate();
            }
            Calendar isNew = Calendar.getInstance();
            isNew.add(Calendar.DATE, -1);

            // Example: created 30 hours ago and modified 2 hours ago is not new, because a later
            // modification does not replace the creation time and 30 hours exceeds the one-day
            // window.
            if (created == null || (modified != null && modified.before(created))) {
                created = modified;
            }

            if (created != null && isNew.before(created)) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            log("Exception occurred while checking whether the node is new " + e.getMessage());
            return false;
        }
    }
    /**
     * Same reference-time rule as isNew, with a two-minute window instead of one day.
     */
    private boolean isRecent(Node assetNode) {
        Calendar created = null;
        Calendar modified = null;
        try {
            created = assetNode.getProperty("jcr:created").getDate();
            if (assetNode.hasProperty("jcr:content/jcr:lastModified")) {
                modified = assetNode.getProperty("jcr:content/jcr:lastModified").getDate();
            }
            Calendar isRecent = Calendar.getInstance();
            isRecent.add(Calendar.MINUTE, -2);

            if (created == null || (modified != null && modified.before(created))) {
                created = modified;
            }

            if (created != null && isRecent.before(created)) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            log("Exception occurred while checking whether the node is recent " + e.getMessage());
            return false;
        }
    }

    /**
     * Ten-second window. The reference time is dam:copiedAt when it is later than jcr:created or
     * created is missing, otherwise lastModified when later than created, otherwise created
     * itself.
     */
    private boolean isRecentCreated(Node assetNode) {
        Calendar created = null;
        Calendar modified = null;
        Calendar copiedAt = null;
        try {
            created = assetNode.getProperty("jcr:created").getDate();
            if (assetNode.hasProperty("jcr:content/jcr:lastModified")) {
                modified = assetNode.getProperty("jcr:content/jcr:lastModified").getDate();
            }
            if (assetNode.hasProperty("jcr:content/dam:copiedAt")) {
                copiedAt = assetNode.getProperty("jcr:content/dam:copiedAt").getDate();
            }
            Calendar isRecent = Calendar.getInstance();
            isRecent.add(Calendar.SECOND, -10);

            // Example: created 60 s ago and copied 5 s ago uses the copy time and returns true;
            // with no copy time and modified 3 s ago, the modification time is used and also
            // returns true.
            if (created == null || (copiedAt != null && copiedAt.after(created))) {
                created = copiedAt;
            } else if (modified != null && modified.after(created)) {
                created = modified;
            }

            if (created != null && isRecent.before(created)) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            log("Exception occurred while checking whether the node is recent " + e.getMessage());
            return false;
        }
    }

    /**
     * For assets, true when jcr:content dam:s7damType contains "video" case-insensitively, such as
     * Video or VideoAVS; non-assets give false.
     */
    private boolean isEncoded(Resource resource) {
        Asset asset = resource.adaptTo(Asset.class);
        if (asset != null) {
            Resource contentResource = resource.getChild("jcr:content");
            ValueMap vm = contentResource.adaptTo(ValueMap.class);
            String type = vm.get("dam:s7damType","");
            return type.toLowerCase().contains("Video".toLowerCase());
        } else {
            return false;
        }
    }

    /**
     * For assets, true only when dam:s7damType is exactly "Asset"; non-assets give false.
     */
    private boolean isAsset(Resource resource) {
        Asset asset = resource.adaptTo(Asset.class);
        if (asset != null) {
            Resource contentResource = resource.getChild("jcr:content");
            ValueMap vm = contentResource.adaptTo(ValueMap.class);
            String type = vm.get("dam:s7damType","");
            return type.equals("Asset");
        } else {
            return false;
        }
    }

    /**
     * Returns true as soon as a rendition other than "original" and "cqdam.pyramid.tiff" is found;
     * assets with only those two, and non-assets, give false.
     */
    private boolean hasRendition(Resource resource) {
        Asset asset = resource.adaptTo(Asset.class);
        if (asset != null) {
            Iterator<Rendition> itr = asset.getRenditions().iterator();
            while (itr != null && itr.hasNext()) {
                Rendition rendition = itr.next();
                if (rendition != null) {
                    String name = rendition.getName();
                    if (name != null && !name.equals("original") && !name.equals("cqdam.pyramid.tiff")) {
                        return true;
                    }
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Determines if the specified asset node is a snippet template
     *
     * @param assetNode node in request
     * @return true if specified asset is a snippet template, false otherwise
     */
    private boolean isSnippetTemplate(Resource assetNode) {
        boolean isSnippetTemplate = false;
        Resource jcrContentResource = assetNode.getChild("jcr:content");
        if (assetNode != null && jcrContentResource != null) {
            // dam:isSnippetTemplate defaults to false when the property is absent.
            isSnippetTemplate = ResourceUtil.getValueMap(jcrContentResource).get("dam:isSnippetTemplate",
                false);
        }
        return isSnippetTemplate;
    }

    /**
     * Returns the long value of a metadata property.
     *
     * @param resourceName the name of the resource which contains the metadata to access
     * @param md the metadata node which contains the metadata values of the specified asset
     * @param propName the name of the metadata property
     * @param defaultValue the default value to return if there is an error
     * @param logger the logger to log the error
     * @return the long value of the metadata property, or the default value if there is an error
     */
    private Long getLongProperty(String resourceName, Node md, String propName, Long defaultValue, Logger logger) {
        Long property = defaultValue;
        String propertyValue = "";
        try {
            // DamUtil.getValue returns the property as text, using the default's text when absent.
            // Example: "1920" gives 1920, while "abc" logs a warning and returns the default.
            propertyValue = DamUtil.getValue(md, propName, defaultValue + "");
            property = Long.valueOf(propertyValue);
        } catch (NumberFormatException e) {
            // If a metadata cannot be converted to long, it means the metadata property
            // contains invalid value (non-numerical value). In this case, the default value is returned.
            logger.warn("Invalid value [{}] specified for a metadata property [{}] of asset [{}]: {}",
                    propertyValue, propName, resourceName, e.getMessage());
        } catch (Exception e) {
            logger.error("Error while reading metadata property [{}] of asset [{}]", propName, resourceName, e);
        }
        return property;
    }

     /**
      * True when the asset has a child at jcr:content/thumbnail.png.
      */
     private boolean hasThumbnail(Asset asset) {
            Resource assetResource = asset.adaptTo(Resource.class);
        Resource thumbnailResource = assetResource.getChild(THUMBNAIL_PATH);

        if (thumbnailResource != null) {
            return true;
        }
        return false;
    }

    /**
     * Concatenates cleaned text of successive elements until the length reaches the limit. Tags
     * are stripped, &nbsp; and tabs become spaces, runs of spaces collapse, runs of blank lines
     * collapse to one newline, and each element is trimmed. Newlines, including the separator
     * between non-empty elements, finally become "<br/> <hr/>".
     */
    private String getContentExcerpt(Iterator<ContentElement> elements, int limit) {
        String excerpt = "";
        // The length check runs before each element, so a single element can push the text past
        // the limit before the cut below trims it.
        while (elements.hasNext() && excerpt.length() < limit) {
            ContentElement e = elements.next();
            if(e != null) {
                String content = e.getContent();
                //strip html tags and nbsp to pure text
                content = content.replaceAll("\\<[^>]*>", "");
                content = content.replaceAll("(&nbsp;|\t)", " ");
                content = content.replaceAll(" +", " ");
                // Without MULTILINE, "^ +$" clears only a string made entirely of spaces, not
                // individual blank lines.
                content = content.replaceAll("^ +$", "");
                content = content.replaceAll("( *\\n)+", "\n");
                content = content.trim();
                excerpt += content;
                // Example with limit 10: "hello world again" has "d" at index 10, so it is cut to
                // "hello worl", stepped back to the last space as "hello", and becomes "hello...".
                // If the text holds no space at all, the cut stays at the limit.
                if (limit < excerpt.length()) {
                    char whitespace = excerpt.charAt(limit);
                    excerpt = excerpt.substring(0, limit);
                    if (whitespace != ' ') {
                        //not breaking on whitespace: step back to previous whitespace to avoid breaking a word in half
                        int lastWhitespace = excerpt.lastIndexOf(' ');
                        excerpt = lastWhitespace == -1 ? excerpt : excerpt.substring(0, lastWhitespace);
                    }
                    //add ellipsis to signal end of content
                    excerpt = excerpt + "...";
                }
                // only add newline for breaking lines if the content is not empty and it is not last element
                else if (!StringUtils.isEmpty(content) && elements.hasNext()) {
                    excerpt += "\n";
                }
            }
        }

        //replace newline with paragraphs
        excerpt = excerpt.replaceAll("\\n", "<br/> <hr/>");
        return excerpt;
    }

    /**
     * Returns the escaped thumbnail path with a _ck parameter set to its last-modified millis:
     * jcr:content/jcr:lastModified when present, else the thumbnail's jcr:created, else -1, as in
     * "?_ck=-1". Empty string when the thumbnail does not exist.
     */
    private String getFragmentThumbnailUrl(Asset litePreviewAsset) {
        String thumbnailUrl = "";
        Resource litePreviewAssetResource = litePreviewAsset.adaptTo(Resource.class);
        Resource thumbnailResource = litePreviewAssetResource.getChild(THUMBNAIL_PATH);

        if (thumbnailResource != null) {
                //add timestamp to url to force thumbnail refresh
                Calendar thumbnailLastModified = thumbnailResource.getValueMap().get("jcr:created", Calendar.class);
                Resource jcrContentResource = thumbnailResource.getChild("jcr:content");
                if(jcrContentResource != null){
                    thumbnailLastModified = (Calendar) jcrContentResource.getValueMap().get("jcr:lastModified", thumbnailLastModified);
                }
                // The value changes whenever the thumbnail's modification time changes, so the URL
                // differs after each thumbnail update.
                long cacheKiller = thumbnailLastModified != null ? thumbnailLastModified.getTimeInMillis() : -1;

                thumbnailUrl = Text.escapePath(thumbnailResource.getPath()) + "?_ck=" + cacheKiller;
        }
        return thumbnailUrl;
    }

    /**
     * jcr:title of jcr:content, or the given fallback when the property is absent; jcr:content
     * must exist.
     */
    private String getFragmentTitle(Resource assetResource, String fallbackTitle) {
        Resource contentResource = assetResource.getChild("jcr:content");
        ValueMap cfContentProperties = contentResource.getValueMap();
        String title =  cfContentProperties.get("jcr:title", fallbackTitle);
        return title;
    }

    /**
     * targetOfferID from jcr:content, 0 when the property or jcr:content is missing; the handler
     * adds the targetdelete action only for values above 0.
     */
    private long getTargetOfferID(Resource assetResource) {
        long targetOfferID = 0;
        Resource contentResource = assetResource.getChild("jcr:content");
        if(contentResource == null) {
            return targetOfferID;
        }
        ValueMap cfContentProperties = contentResource.getValueMap();
        targetOfferID = cfContentProperties.get("targetOfferID", 0L);
        return targetOfferID;
    }

    /**
     * Escaped path of jcr:content/thumbnail.png under the asset, returned whether or not that
     * resource exists.
     */
    private String getThumbnailUploadPath(Asset asset){
        Resource assetResource = asset.adaptTo(Resource.class);
        return Text.escapePath(assetResource.getPath() + '/' +  THUMBNAIL_PATH);
    }

    /**
     * Retrieves the Livefyre thumbnail URL for an asset.
     *
     * @param assetNode node to check that the thumbnail belongs to
     * @return the URL to the thumbnail
     */
    private String getLivefyreThumbnailURL(Resource assetNode) {
        String thumbnailURL = "";
        Resource metadataNode = assetNode.getChild(METADATA_PATH);

        if (metadataNode != null) {
            ValueMap assetMetadataProperties = metadataNode.getValueMap();

            if (assetMetadataProperties.get(LIVEFYRE_THUMBNAIL, String.class) != null) {
                thumbnailURL = assetMetadataProperties.get(LIVEFYRE_THUMBNAIL, String.class);
            }
        }
        return thumbnailURL;
    }

      /**
       * Published means the last replication action is not Deactivate and cq:lastReplicated is at
       * or after jcr:lastModified on jcr:content; a missing date on either side, or a missing
       * jcr:content, gives false.
       */
      private boolean isPublished(Resource assetNode) {
        Resource metadataResource = assetNode.getChild("jcr:content");

        if (metadataResource != null) {
            ValueMap assetMetadataProperties = metadataResource.getValueMap();
            if (ReplicationActionType.DEACTIVATE.getName().equals(assetMetadataProperties
                .get("cq:lastReplicationAction"))) {
                return false;
            }

            Calendar lastReplicated = assetMetadataProperties
                     .get("cq:lastReplicated", Calendar.class);

            Calendar lastModified = assetMetadataProperties
                    .get("jcr:lastModified", Calendar.class);

            // Example: replicated at 2000 ms and modified at 1500 ms counts as published; modified
            // at 2500 ms does not, since the content changed after the last replication.
            if (lastReplicated != null && lastModified != null && lastReplicated.compareTo(lastModified) >= 0) {
                return true;
            }
        }
        return false;
    }


/**
 * Factory shared by all requests; it hands out the PageContext at the start of _jspService and
 * takes it back in the finally block.
 */
private static final JspFactory _jspxFactory = JspFactory.getDefaultFactory();

  private static List _jspx_dependants;

  static {
    // Paths of the scripts this page depends on, held in a static list and returned by
    // getDependants.
    _jspx_dependants = new ArrayList(7);
    _jspx_dependants.add("/libs/dam/gui/coral/components/admin/contentrenderer/base/init/assetBase.jsp");
    _jspx_dependants.add("/libs/dam/gui/coral/components/admin/contentrenderer/base/init/base.jsp");
    _jspx_dependants.add("/libs/granite/ui/global.jsp");
    _jspx_dependants.add("/libs/dam/gui/coral/components/admin/contentrenderer/base/base.jsp");
    _jspx_dependants.add("/libs/dam/gui/coral/components/commons/ui/viewsettings/viewsettings.jsp");
    _jspx_dependants.add("/libs/dam/gui/coral/components/admin/contentrenderer/base/assetBase.jsp");
    _jspx_dependants.add("/libs/dam/cfm/admin/components/v2/contentrenderer/cards/contentfragment/../../base/base.jsp");
  }

  /**
   * One handler pool per tag and attribute set; _jspInit creates all three and _jspDestroy
   * releases them.
   */
  private TagHandlerPool _jspx_tagPool_sling_defineObjects_nobody;
  private TagHandlerPool _jspx_tagPool_sling_include_resourceType_nobody;
  private TagHandlerPool _jspx_tagPool_cq_include_script_nobody;

  private ExpressionFactory _el_expressionfactory;
  private AnnotationProcessor _jsp_annotationprocessor;

  /**
   * Returns the same static list on every call.
   */
  public Object getDependants() {
    return _jspx_dependants;
  }

  /**
   * Runs before any request: creates the three tag handler pools and caches the EL expression
   * factory and annotation processor from the servlet context.
   */
  public void _jspInit() {
    _jspx_tagPool_sling_defineObjects_nobody = TagHandlerPool.getTagHandlerPool(getServletConfig());
    _jspx_tagPool_sling_include_resourceType_nobody = TagHandlerPool.getTagHandlerPool(getServletConfig());
    _jspx_tagPool_cq_include_script_nobody = TagHandlerPool.getTagHandlerPool(getServletConfig());
    _el_expressionfactory = _jspxFactory.getJspApplicationContext(getServletConfig().getServletContext()).getExpressionFactory();
    _jsp_annotationprocessor = (AnnotationProcessor) getServletConfig().getServletContext().getAttribute(AnnotationProcessor.class.getName());
  }

  /**
   * Releases the pooled tag handlers; the pools must have been created in _jspInit first.
   */
  public void _jspDestroy() {
    _jspx_tagPool_sling_defineObjects_nobody.release();
    _jspx_tagPool_sling_include_resourceType_nobody.release();
    _jspx_tagPool_cq_include_script_nobody.release();
  }

  /**
   * Handles one card render. The Sling objects are defined first, then permission flags and
   * request attributes are computed, the smart-crop condition is included and read, and finally
   * the fragment excerpt and thumbnail are built and the card markup is written around cq:include
   * calls. A resource that does not adapt to ContentFragment ends the method without card markup.
   */
  public void _jspService(final HttpServletRequest request, final HttpServletResponse response)
        throws IOException, ServletException {

    final PageContext pageContext;
    final javax.servlet.ServletContext application;
    final javax.servlet.ServletConfig config;
    JspWriter out = null;
    JspWriter _jspx_out = null;
    PageContext _jspx_page_context = null;


    try {
      response.setContentType("text/html;charset=utf-8");
      // No session is requested, and output goes through an 8192-character buffer with autoflush
      // enabled.
      pageContext = _jspxFactory.getPageContext(this, request, response, null, false, 8192, true);
      _jspx_page_context = pageContext;
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      out = pageContext.getOut();
      _jspx_out = out;

      out.write('\n');
      out.write('\n');
      out.write('\n');
      out.write('\n');
      // A SKIP_PAGE result from defineObjects stops rendering; otherwise the Sling objects are
      // read back from the page context, where the tag stored them under these names.
      if (_jspx_meth_sling_defineObjects_0(_jspx_page_context))
        return;
    SlingHttpServletRequest slingRequest = (SlingHttpServletRequest)_jspx_page_context.findAttribute("slingRequest");
    SlingHttpServletResponse slingResponse = (SlingHttpServletResponse)_jspx_page_context.findAttribute("slingResponse");
    Resource resource = (Resource)_jspx_page_context.findAttribute("resource");
    Node currentNode = (Node)_jspx_page_context.findAttribute("currentNode");
    ResourceResolver resourceResolver = (ResourceResolver)_jspx_page_context.findAttribute("resourceResolver");
    SlingScriptHelper sling = (SlingScriptHelper)_jspx_page_context.findAttribute("sling");
    Logger log = (Logger)_jspx_page_context.findAttribute("log");
    SlingBindings bindings = (SlingBindings)_jspx_page_context.findAttribute("bindings");
    
 	// ComponentHelper supplies the i18n, XSS encoder and expression helper used throughout the
 	// rest of the handler.
 	ComponentHelper cmpHelper = new ComponentHelper(pageContext);
 	I18n i18n = cmpHelper.getI18n();
 	XSSAPI xssAPI = cmpHelper.getXss();
      out.write('\n');
      out.write('\n');
      out.write('\n');
      out.write(' ');
      out.write('\n');
      out.write('\n');

    final ExpressionHelper ex = cmpHelper.getExpressionHelper();
    AccessControlManager aclMgr = null;
    // The JCR session backs the access control checks; if the access control manager cannot be
    // obtained, the error is logged and aclMgr stays null.
    Session session1 = resourceResolver.adaptTo(Session.class);
    try {
    	aclMgr = session1.getAccessControlManager();
    } catch (RepositoryException e) {
    	log.error("Unable to get access manager",e);
    }
    Node node = resource.adaptTo(Node.class);
    // Node, asset and path are shared under contentrenderer keys for included scripts;
    // node.getPath needs the resource to adapt to a Node.
    request.setAttribute("com.adobe.cq.assets.contentrenderer.resourceNode", node);
    Asset asset = resource.adaptTo(Asset.class);
    request.setAttribute("com.adobe.cq.assets.contentrenderer.asset", asset);
    String resourcePath = node.getPath();
    request.setAttribute("com.adobe.cq.assets.contentrenderer.resourcePath", resourcePath);
    boolean isDamAdmin = false;
    // isDamAdmin is computed once per request and cached: the first render asks
    // AuthorizationService and stores the Boolean, later renders in the same request read it back.
    if (request.getAttribute("com.day.cq.dam.user.isDamAdmin") != null) {
        isDamAdmin = (Boolean) request.getAttribute("com.day.cq.dam.user.isDamAdmin");
    } else {
        AuthorizationService auth = sling.getService(AuthorizationService.class);
        if (auth != null && session1!= null ) {
            isDamAdmin = auth.hasAdministrativeAccess(session1);
        }
        request.setAttribute("com.day.cq.dam.user.isDamAdmin", isDamAdmin);
    }


      boolean isPublisher = false;
      boolean isDeployed = false;
      boolean canRead = false;
      boolean isModifyNode = false;
      boolean isPrivilegeEdit = false;
      boolean canLockNode = false;
      boolean canANP = false;
      boolean canExecuteWorkflow = false;
      boolean canManageVersions = false;

      // UIHelper.getAllPermission returns the user's privileges on the resource; when the user is
      // a DAM admin, or the first privilege equals jcr:all, every flag is set at once.
      Privilege[] exportPermission = UIHelper.getAllPermission(aclMgr, resource);
      if (isDamAdmin || exportPermission[0].equals(aclMgr.privilegeFromName("{http://www.jcp.org/jcr/1.0}all"))) {
          canExecuteWorkflow = true;
          canManageVersions = true;
          canANP = true;
          canLockNode = true;
          isPrivilegeEdit = true;
          isModifyNode = true;
          canRead = true;
          isDeployed = true;
          isPublisher = true;
      } else {
          // Otherwise privileges map one by one: rep:write or jcr:write set publisher, modify,
          // lock and edit; crx:replicate sets deploy; jcr:modifyAccessControl sets sharing;
          // removeNode, modifyProperties, addChildNodes and versionManagement each set one flag.
          // Example: only jcr:read and crx:replicate give canRead and isDeployed, plus
          // canExecuteWorkflow if /var/workflow is readable.
          if (session1.hasPermission("/var/workflow", "read")) {
              canExecuteWorkflow = true;
          }
          for (int i = 0; i < exportPermission.length; i++) {
              if (exportPermission[i].getName().equals("rep:write") || exportPermission[i].getName().equals("jcr:write")) {
                  isPublisher = true;
                  isModifyNode = true;
                  canLockNode = true;
                  isPrivilegeEdit = true;
              }
              if (exportPermission[i].getName().equals("crx:replicate")) {
                  isDeployed = true;
              }
              if (exportPermission[i].getName().equals("jcr:modifyAccessControl")) {
                  canANP = true;
              }
              if (exportPermission[i].equals(aclMgr.privilegeFromName("{http://www.jcp.org/jcr/1.0}read"))) {
                  canRead = true;
              }
              if (exportPermission[i].equals(aclMgr.privilegeFromName("{http://www.jcp.org/jcr/1.0}removeNode"))) {
                  isModifyNode = true;
              }
              if (exportPermission[i].equals(aclMgr.privilegeFromName("{http://www.jcp.org/jcr/1.0}modifyProperties"))) {
                  isPrivilegeEdit = true;
              }
              if (exportPermission[i].equals(aclMgr.privilegeFromName("{http://www.jcp.org/jcr/1.0}addChildNodes"))) {
                  canLockNode = true;
              }
              if (exportPermission[i].equals(aclMgr.privilegeFromName("{http://www.jcp.org/jcr/1.0}versionManagement"))) {
                  canManageVersions = true;
              }
          }
      }

      // The replication entry map is built once per request and then read by
      // getPublicationPendingStatus and getPendingAction for each render.
      if (request.getAttribute("buildEntryMap") == null) {
          request.setAttribute("buildEntryMap", DamUtil.buildEntryDepthMap(sling));
      }

      // setting replication access to all asset selection.
      request.setAttribute("com.adobe.cq.assets.contentrenderer.replicateAccess", isDeployed);

      // check for dam:Asset else this is a folder
      boolean isFolder = false, isDamAsset = false, isAssetExpired = false, isAscendantExpired = false;
      boolean isMergedPrintTemplate = isMergedPrintTemplate(node);
      boolean hasIndesignTags = hasIndesignTags(node);
      String itemType = "asset";
      RemoteDamConfigProvider remoteDamConfigProvider = sling.getService(RemoteDamConfigProvider.class);
      // Only dam:Asset nodes get expiry checks, and ascendant expiry is only checked when the
      // asset itself is not expired.
      if (node.isNodeType("dam:Asset")) {
          isDamAsset = true;
          isAssetExpired = DamUtil.isExpiredAsset(asset);
          if (!isAssetExpired) {
              isAscendantExpired = DamUtil.isExpiredSubAsset(resource);
          }
      }
      
      
      out.write("\n\n");
      // The next line reads a SimpleRenderCondition from the request attribute named after
      // RenderCondition, expected once this smart-crop condition include has run, so the include
      // must come first.
      if (_jspx_meth_sling_include_0(_jspx_page_context))
        return;
      out.write("\n\n");
      // The value comes from the smart-crop render condition and fills the isSmartCropSupported
      // slot of getActionRels below.
      boolean isEditorcontentfragmentEnabled = ((SimpleRenderCondition)request.getAttribute(RenderCondition.class.getName())).check();

          boolean isContentFragment = isContentFragment(resource);
    boolean isLiveCopy = isLiveCopy(resource);
    request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isLiveCopy", isLiveCopy);
    // Asset-independent action classes are joined with single spaces and stored; they are merged
    // with the asset-level classes further down.
    String actionRels = StringUtils.join(getActionRels(node,
                                        canExecuteWorkflow, isDeployed, isModifyNode, canANP,
                                        isPrivilegeEdit, canLockNode, isAssetExpired, isAscendantExpired,
                                        isDamAdmin,isContentFragment, isEditorcontentfragmentEnabled), " ");
	request.setAttribute("com.adobe.cq.assets.contentrenderer.actionRels", actionRels);
	 // itemType is reassigned below from the dam:Asset and sub-asset checks, and that later value
	 // is what the card emits; the meta attributes set shortly after still use this first value.
	 if (node.isNodeType("nt:folder")) {
        isFolder = true;
        itemType = "directory";
    }
     request.setAttribute("com.adobe.cq.assets.contentrenderer.isFolder", isFolder);
     request.setAttribute("com.adobe.cq.assets.contentrenderer.type", itemType);

     // consumeTag takes the Tag prepared for this item; its attribute builder collects the card's
     // HTML attributes and the Tag is also shared under the "tag" attribute.
     Tag tag = cmpHelper.consumeTag();
	 String requestSuffix = "";

     request.setAttribute("tag", tag);
     AttrBuilder attrs = tag.getAttrs();
     
    Object requestSuffixAttr = request.getAttribute("com.adobe.cq.item.requestSuffix");
    // Prefix and suffix attributes are evaluated as expressions only when they are Strings; other
    // types leave them empty. Both later wrap the fragment thumbnail URL.
    if (requestSuffixAttr != null && requestSuffixAttr.getClass().getName().equals("java.lang.String")) {
    	requestSuffix = ex.get((String) requestSuffixAttr, String.class);
    }
    request.setAttribute("com.adobe.cq.assets.contentrenderer.requestSuffix",requestSuffix);
    String requestPrefix = "";
    Object requestPrefixAttr = request.getAttribute("com.adobe.cq.item.requestPrefix");
    if (requestPrefixAttr != null && requestPrefixAttr.getClass().getName().equals("java.lang.String")) {
    	requestPrefix = ex.get((String) requestPrefixAttr, String.class);
    }
    request.setAttribute("com.adobe.cq.assets.contentrenderer.requestPrefix",requestPrefix);
    // Cache-busting value derived from the node, shared for included scripts that build rendition
    // URLs.
    request.setAttribute("com.adobe.cq.assets.contentrenderer.ck", UIHelper.getCacheKiller(node));
	String title = UIHelper.getTitle(resource);
	String absTitle = getResourceTitle(resource, "");
	request.setAttribute("com.adobe.cq.assets.contentrenderer.resourceTitle", title);
	request.setAttribute("com.adobe.cq.assets.contentrenderer.resourceAbsTitle", absTitle);
	UserPropertiesManager upm = resourceResolver.adaptTo(UserPropertiesManager.class);
	// The desktop links preference counts only when it is exactly the string "true".
	UserProperties up = upm.getUserProperties(resourceResolver.adaptTo(Authorizable.class), "");
	boolean showDesktopLinks = "true".equals(up.getProperty("preferences/showAssetDesktopLinks"));
	request.setAttribute("com.adobe.cq.assets.contentrenderer.showDesktopLinks", showDesktopLinks);
	slingRequest.getResourceBundle(slingRequest.getLocale());
	String publishedDate = null;
	long publishDateInMillis = -1;
	String publishedBy = "";
	Boolean isDeactivated = false;
	boolean isDynamicMediaEnabled = false;
	boolean isDynamicMediaScene7Enabled = false;
	Features features = sling.getService(Features.class);
    // Each feature flag counts as enabled only if it is registered and enabled; both results are
    // shared and later decide the DM video handling.
    if (features.getFeature("com.adobe.dam.asset.dynamicmedia.feature.flag") != null && features.isEnabled("com.adobe.dam.asset.dynamicmedia.feature.flag")) {
            isDynamicMediaEnabled = true;
    }
    if (features.getFeature("com.adobe.dam.asset.scene7.feature.flag") != null && features.isEnabled("com.adobe.dam.asset.scene7.feature.flag")) {
            isDynamicMediaScene7Enabled = true;
    }

    request.setAttribute("com.adobe.cq.assets.contentrenderer.enabledDynamicMedia", isDynamicMediaEnabled);
    request.setAttribute("com.adobe.cq.assets.contentrenderer.enabledDynamicMediaScene7", isDynamicMediaScene7Enabled);
	// get published date if any
	Resource jcrContentResource = resource.getChild("jcr:content");
	// When jcr:content is missing, properties are read from the resource itself.
	if (jcrContentResource == null) {
		jcrContentResource = resource;
	}
	if (jcrContentResource != null) {
		ValueMap properties = jcrContentResource.adaptTo(ValueMap.class);
		// Publication status is computed for the request's resource, and only its last replication
		// date is used here; publishedDate is the ISO-8601 UTC text of that instant.
		PublicationStatus pubSt = getPublicationStatus(request, i18n);
		Date d = pubSt.getLastReplicationDate();
		if (d != null) {
			publishedDate = d.toInstant().toString();
			publishDateInMillis = d.getTime();
			// Formatted user names are cached on the request under the raw user id as attribute
			// name, so each id is resolved once per request.
			String publishedUser = properties.get("cq:lastReplicatedBy",String.class);
			if(StringUtils.isNotBlank(publishedUser)) {
				String pubNameAttrName = publishedUser;
				String fName = (String)request.getAttribute(pubNameAttrName);
				if(StringUtils.isBlank(fName)) {
					publishedBy = AuthorizableUtil.getFormattedName(resource.getResourceResolver(), publishedUser);
					request.setAttribute(pubNameAttrName, publishedBy);
				} else {
					publishedBy = fName;
				}
			}
            
			request.setAttribute("com.adobe.cq.assets.contentrenderer.publishedBy", publishedBy);
			// isDeactivated is only evaluated when a replication date exists; otherwise it stays
			// false.
			isDeactivated = "Deactivate".equals(properties.get("cq:lastReplicationAction", String.class));
		}
	}
	request.setAttribute("com.adobe.cq.assets.contentrenderer.publishedDate", publishedDate);
	request.setAttribute("com.adobe.cq.assets.contentrenderer.publishDateInMillis", publishDateInMillis);
	request.setAttribute("com.adobe.cq.assets.contentrenderer.isDeactivated", isDeactivated);
    request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isMergedPrintAsset",isMergedPrintTemplate);
	AttrBuilder metaAttrs = new AttrBuilder(request, xssAPI);
	// The timeline flag equals isDamAsset and is set on both the hidden meta element and a request
	// attribute.
	boolean isTimeLineAnalytics = isDamAsset;
	request.setAttribute("com.adobe.cq.assets.contentrenderer.timeLine", isTimeLineAnalytics);

    // metaAttrs describe a hidden meta element; the builder is later shared with included scripts
    // under the assets meta attributes key.
    metaAttrs.addBoolean("hidden", true);
    metaAttrs.add("data-timeline", isTimeLineAnalytics);
    metaAttrs.addClass("foundation-collection-assets-meta");
    metaAttrs.add("data-foundation-collection-meta-title", title);
    metaAttrs.add("data-foundation-collection-meta-folder", isFolder);
    metaAttrs.add("data-foundation-collection-meta-type", itemType);
    metaAttrs.add("data-foundation-collection-meta-path", resourcePath);
    if (hasIndesignTags){
        metaAttrs.add("data-has-indesign-tags", hasIndesignTags);
    }
	JSONObject viewSettings = getViewSettings(sling);
	request.setAttribute("com.adobe.cq.assets.contentrenderer.view.settings", viewSettings);
    getDisplayLanguage(resource.getPath(), false);
    boolean allowNavigation = true;
    // allowNavigation accepts the String "true", any Boolean, and defaults to true when absent;
    // any other string disables navigation.
    Object allowNavigationAttr = request.getAttribute("com.adobe.cq.assets.contentrenderer.allowNavigation");
    if (allowNavigationAttr != null) {
    	if (allowNavigationAttr.getClass().getName().equals("java.lang.String")) {
    		allowNavigation = ((String) allowNavigationAttr).equals("true") ? true : false;
    	} else {
    		allowNavigation = ((Boolean) allowNavigationAttr);
    	}
    }
    out.write("\n\n\n");
    // 3D detection; missing dependencies are only checked for 3D assets and stay false otherwise.
    boolean isS733D = S73DHelper.isS73D(resource);
    request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.is3D", isS733D);

    boolean is3DMissingDependencies = false;
    if (isS733D){
        is3DMissingDependencies = S73DHelper.isUnResolved(resource);
    }

    request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isMissingDependencies", is3DMissingDependencies);

    
    // metadataNode stays null when the metadata resource does not exist; the size, dimension and
    // thumbnail reads below are skipped in that case.
    Resource metadataResource = resourceResolver.getResource(resource.getPath() + "/jcr:content/metadata/");
    Node metadataNode = metadataResource != null ? metadataResource.adaptTo(Node.class) : null;
    Authorizable user = resourceResolver.adaptTo(Authorizable.class);
    // The mount point is resolved once per request and cached; when the provider exists but is not
    // configured, "INVALID PATH" is stored, which no absolute path starts with. Without the
    // provider nothing is cached.
    if ((String) request.getAttribute("com.adobe.cq.asset.contentrenderer.remoteasset.mountpoint") == null) {
        String remoteAssetMountPoint;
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
    String assetTypeLabel = "";
    Resource mimeTypeLookup = resourceResolver
            .getResource("/mnt/overlay/dam/gui/content/assets/jcr:content/mimeTypeLookup");
    boolean contains = false;
    // Mime types for which comparison and, with the similarity flag, find-similar are offered; the
    // membership test ignores case.
    String similarAssetInstales[] = {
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
    		"image/psd"
    };
    boolean findingSimilar = false;
    String findingSimilarArray[] = similarAssetInstales;
    attrs.add("data-timeline", true);
    // Type label precedence: 3D assets use their upper-cased s7damType plus the file extension, so
    // s7damType X on a.glb gives "X (glb)"; template assets use the upper-cased template type;
    // others use the mime lookup with fallbacks.
    if(isS733D) {
		Resource contentResource = resource.getChild("jcr:content");
		assetTypeLabel = contentResource != null ? contentResource.getValueMap().get("dam:s7damType","").toUpperCase() : "";
		String extension = FilenameUtils.getExtension(resource.getName());
		if(!extension.isEmpty()) {
			assetTypeLabel = assetTypeLabel + " (" + extension +")";
		}
		
	} else if (asset != null && isIdsTemplateAsset(asset.adaptTo(Node.class))) {
        assetTypeLabel = getTemplateType(asset).toUpperCase();
        if (asset.getMimeType() != null) {
            mimeType = asset.getMimeType();
        }
    } else if (asset != null && asset.getMimeType() != null) {
        mimeType = asset.getMimeType();
        // shortMime is the subtype after the last slash, for example pdf for application/pdf.
        String shortMime = mimeType.substring(mimeType.lastIndexOf('/') + 1, mimeType.length());
        assetTypeLabel = UIHelper.lookupMimeType(shortMime, mimeTypeLookup, true);
        if (assetTypeLabel == null) {
        	assetTypeLabel = "";
        }
        // When the lookup finds no label, broad fallbacks apply by major type: IMAGE, DOCUMENT for
        // text, MULTIMEDIA for video and audio.
        if (assetTypeLabel.length() == 0 &&  mimeType.startsWith("image")) {
            assetTypeLabel = "IMAGE";
        } else if (assetTypeLabel.length() == 0 && mimeType.startsWith("text")){
            assetTypeLabel = "DOCUMENT";
        } else if (assetTypeLabel.length() == 0 && (mimeType.startsWith("video") || mimeType.startsWith("audio") )) {
            assetTypeLabel = "MULTIMEDIA";
        } else if (assetTypeLabel.length() == 0 && mimeType.startsWith("application")){
            // For unmapped application types the label is the part after the last "." or "-",
            // whichever comes later: vnd.ms-excel gives EXCEL, x-zip gives ZIP, octet-stream gives
            // STREAM.
            int slashIndex = shortMime.lastIndexOf('.');
            int dashIndex = shortMime.lastIndexOf('-');
            int startIndex = slashIndex > dashIndex ? slashIndex : dashIndex;
            assetTypeLabel = shortMime.substring(startIndex + 1).toUpperCase();
        }
    }

    // A SNIPPET label on a snippet template becomes SNIPPET TEMPLATE; the same check is repeated
    // after the feature attributes below.
    if(assetTypeLabel.equals("SNIPPET") && isSnippetTemplate(resource)) {
        assetTypeLabel = "SNIPPET TEMPLATE";
    }

   // can-compare carries "true" or "false" as text, from the same mime type list.
   contains = contains(similarAssetInstales, mimeType);
   attrs.addOther("can-compare", String.valueOf(contains));

       // Find-similar uses the same mime type list, but only when the similarity search feature
       // flag is registered and enabled.
       if(features != null && features.getFeature("com.adobe.dam.asset.similaritysearch.feature.flag") != null
       && features.isEnabled("com.adobe.dam.asset.similaritysearch.feature.flag")) {
               findingSimilar = contains(findingSimilarArray, mimeType);
       }

       String fineSimilarStr = String.valueOf(findingSimilar);
	   attrs.addOther("can-findsimilar", fineSimilarStr);
       metaAttrs.add("can-findsimilar", fineSimilarStr);
       request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.canFindSimilar", fineSimilarStr);

       // Presence of the imageFeatures and predictedTags children of metadata, as "true" or
       // "false" text, goes to both attribute builders and the request.
       if(metadataNode != null) {
            String hasFeat = String.valueOf(metadataNode.hasNode("imageFeatures"));
            attrs.addOther("has-features", hasFeat);
            metaAttrs.add("has-features", hasFeat);
            request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.hasFeatures",hasFeat);

            String hasPred = String.valueOf(metadataNode.hasNode("predictedTags"));
            attrs.addOther("has-predicted-tags", hasPred);
            metaAttrs.add("has-predicted-tags", hasPred);
            request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.hasPredictedTags", hasPred);
       }


    if(assetTypeLabel.equals("SNIPPET") && isSnippetTemplate(resource)){
        assetTypeLabel = "SNIPPET TEMPLATE";
    }
    request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.mimeType", mimeType);
    // Last fallback: look up the file extension, so a.indd uses indd; a name without a dot uses
    // the whole name as the key.
    if(assetTypeLabel.length() == 0 && asset != null && asset.getName() != null) {
        String fName = asset.getName();

        String fileExt = fName.substring(fName.lastIndexOf(".") + 1, fName.length());
        assetTypeLabel = UIHelper.lookupMimeType(fileExt, mimeTypeLookup, true);
        if (assetTypeLabel == null) {
            assetTypeLabel = "";
        }
    }

    boolean canEditAnnotate = false;
    String annotationSupportedMimeTypes[] = { "image/jpeg", "image/jpg", "image/png", "image/gif", "video/mp4",
            "video/ogg" };
    // Annotation needs lock and edit rights plus either a supported mime type or a best-fit
    // rendition for size 319.
    if (canLockNode && isPrivilegeEdit && (contains(annotationSupportedMimeTypes, mimeType) || asset != null
            && UIHelper.getBestfitRendition(asset, 319) != null)) {
        canEditAnnotate = true;
    }
    request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.canAnnotate", canEditAnnotate);

    boolean canEdit = false;
    // Locks are consulted only when locking is enabled, and isLocked already treats the current
    // user's own lock as unlocked.
    boolean isLockingEnabled = isLockingEnabled(resourceResolver);
    boolean isLocked = isLockingEnabled && isLocked(resourceResolver, node);
    boolean isEditablePrintAsset = false;
    // Editing requires edit and version rights and no lock held by another user; the print asset
    // check runs only under the same condition.
    if(isPrivilegeEdit && canManageVersions && !isLocked) {
        isEditablePrintAsset = isEditablePrintAsset(node);
    }
    if(isPrivilegeEdit && canManageVersions && !isLocked) {
        // Videos are editable only when jcr:content has dam:s7damType and its value is not "asset"
        // in any case; an empty value keeps canEdit true.
        if(mimeType.startsWith("video")){
            Resource videoContentResource = resourceResolver
                .getResource(resource.getPath() + "/" + "jcr:content");
            ValueMap vm = videoContentResource.getValueMap();
            canEdit =  vm.containsKey("dam:s7damType");
            if (canEdit) {
                    Object type = vm.get("dam:s7damType");
                    if (type != null && !type.toString().isEmpty()){
                        canEdit = !type.toString().toLowerCase().equals("asset");
                    }
            }
        } else if (isEditablePrintAsset) {
            canEdit = true;
        } else {
            // Other types are editable when any editor under /libs/dam/gui/content/assets/editors
            // lists the mime type in its mimetypes property; the loop stops at the first match.
            Iterator<Resource> editors = resource.getResourceResolver()
                    .getResource("/libs/dam/gui/content/assets/editors").listChildren();
            String types[];
            while(editors.hasNext()) {
                Resource editor = editors.next();
                Config ec = new Config(editor);
                types = ec.get("mimetypes", String[].class);
                if (types != null && contains(types, mimeType)) {
                    canEdit = true;
                    break;
                }
            }
        }
    }

    request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isEditablePrintAsset",isEditablePrintAsset);
    request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.canEdit", canEdit);

    boolean isSubAssetExpired = false;
    boolean isExpired = false;

    boolean isAdmin = false;
    if (node != null) {

		// Expiry is evaluated again here into isExpired and isSubAssetExpired; these, not the
		// earlier isAssetExpired flags, feed getAssetActionRels later.
		Calendar expiryTime = DamUtil.getExpiryTime(asset);
		request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.assetExpiryTime", expiryTime);
        if (expiryTime != null) {
            isExpired = DamUtil.isExpiredAsset(asset);
        }
        if (!isExpired) {
            isSubAssetExpired = DamUtil.isExpiredSubAsset(resource);
        }
        if (isDamAdmin) {
            isAdmin = true;
        }
		request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isAssetExpired", isExpired);
		request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isSubAssetExpired", isSubAssetExpired);
		request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isAdmin", isDamAdmin);
    }

    // sub asset
    boolean isSubAsset = isSubAsset(resource);
    // A dam:Asset under a "subassets" parent becomes subasset; every other resource, folders
    // included, becomes asset, overwriting the earlier directory value.
    itemType = isDamAsset ? (isSubAsset ? "subasset" : "asset") : "asset";
	request.setAttribute("com.adobe.cq.assets.contentrenderer.type", itemType);
	Asset parentAsset = null;
    if (isSubAsset) {
		// The parent asset is two levels up: the sub asset's parent is the subassets node, whose
		// parent is the asset.
		parentAsset = resource.getParent().getParent().adaptTo(Asset.class);
	}

	Asset manualThumbnailAsset = null;
	long iWidth = 0;
	long iHeight = 0;
	long bytes = 0;
	String size = "0.0 B";
	String resolution = "";
	if (metadataNode != null) {
	    String resourceName = resource.getName();

        // Width falls back from tiff:ImageWidth to exif:PixelXDimension to 0, because the inner
        // call supplies the outer call's default; height follows the same chain.
        iWidth = getLongProperty(resourceName, metadataNode, "tiff:ImageWidth",
                getLongProperty(resourceName, metadataNode, "exif:PixelXDimension", 0L, log), log);
        iHeight = getLongProperty(resourceName, metadataNode, "tiff:ImageLength",
                getLongProperty(resourceName, metadataNode, "exif:PixelYDimension", 0L, log), log);

        // A dam:size of 0 falls back to the original rendition's size; an exception leaves the
        // label at "0.0 B".
        bytes = getLongProperty(resourceName, metadataNode, "dam:size", 0L, log);
        try {
            if (bytes == 0 && asset.getOriginal() != null) {
                bytes = asset.getOriginal().getSize();
            }
            size = UIHelper.getSizeLabel(bytes, slingRequest);
        } catch (Exception e) {
            log.error("Exception while calculating size of asset [{}]: ", resourceName, e);
        }

        try {
            // manualThumbnail holds a path; when set, the resource there is adapted to an Asset
            // and shared for the card.
            String manualThumbnail = DamUtil.getValue(metadataNode, "manualThumbnail", "");
            if (!manualThumbnail.isEmpty()) {
                Resource manualThumbnailResource = resourceResolver.getResource(manualThumbnail);
                manualThumbnailAsset = manualThumbnailResource.adaptTo(Asset.class);
            }
        } catch (SlingException e) {
            log.warn("Unable to retrieve thumbnail for asset [{}] due to: {}", resourceName, e.getMessage());
        } catch (Exception e) {
            log.error("Exception while retrieving thumbnail for asset [{}]: ", resourceName, e);
        }

        try {
            if (DamUtil.getValue(metadataNode , "cq:productReference", "").isEmpty()) {
        
            }
        } catch (Exception e) {
            log.error("Exception while checking product reference for asset [{}]: ", resourceName, e);
        }


    }
    request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.width", iWidth);
	request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.height", iHeight);
	request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.bytes", bytes);
	request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.size", size);
	request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.manualThumbnailAsset", manualThumbnailAsset);

	metaAttrs.add("data-asset-size", size);

	// Resolution is only labelled when both width and height are known; any commas are removed
	// from the label before it is shared.
	if (iWidth != 0 && iHeight != 0) {
        resolution = UIHelper.getResolutionLabel(iWidth, iHeight, slingRequest);
    }
	request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.resolution", resolution.replaceAll(",", ""));
    boolean hasRendition = false;
    if (resource.getChild("subassets") != null) {
        hasRendition = true;
    }
    ValueMap valueMap = resource.adaptTo(ValueMap.class);
    Calendar createDateObject = valueMap.get("jcr:created", Calendar.class);
    long createDate = createDateObject != null ? createDateObject.getTimeInMillis() : 0;
    new Date(createDate).toInstant().toString();
    // Last modified falls back to the jcr:created millis when getLastModified returns 0; both the
    // millis and an ISO-8601 text are shared.
    long lastModifiedTimeInMillis = asset.getLastModified();
    if (lastModifiedTimeInMillis == 0) {
        lastModifiedTimeInMillis = createDate;
    }

    request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.assetLastModification", lastModifiedTimeInMillis);
    request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.lastModified", new Date(lastModifiedTimeInMillis).toInstant().toString());
    String modifiedUserKey = asset.getModifier();
    // The modifier's formatted name is cached on the request under the user id, as for the
    // publisher above.
    if (StringUtils.isNotBlank(modifiedUserKey)) {
        String fName = (String)request.getAttribute(modifiedUserKey);
        if(StringUtils.isBlank(fName)) {
            request.setAttribute(modifiedUserKey, AuthorizableUtil.getFormattedName(resource.getResourceResolver(), modifiedUserKey));
        }
    } else {
        modifiedUserKey ="";
    }

    if (!"".equals(modifiedUserKey)) {
        UserProperties modifierProfile = upm.getUserProperties(modifiedUserKey, "profile");
        if (modifierProfile == null) {
            i18n.get("External User");
        }
    }

    CommentManager commentManager = sling.getService(CommentManager.class);
    // The comment count is the size of the resource's comment collection, 0 when no collection
    // exists.
    CommentCollection commentCollection = commentManager.getCollection(resource, CommentCollection.class);
    // calculate the number of comments
    int numberOfComments = 0;
    if (null != commentCollection) {
        numberOfComments = commentCollection.getCommentList().size();
    }
     request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.commentsCount", numberOfComments);
     request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isContentFragment", isContentFragment);


    boolean isDmSet = S7SetHelper.isS7Set(resource);
	String s7damType = "";
	String isDmAssetType = "";
	String scene7File = "";
	String scene7FirstRelated = "";
	String remoteAssetType = "";
    boolean isDmVideo = false;

    // s7damType comes from jcr:content; the value "remote" marks a remote set, whose file, first
    // related item and remote type are then read from metadata.
    if (node.hasNode("jcr:content") &&
            node.getNode("jcr:content").hasProperty("dam:s7damType")) {
        s7damType = node.getNode("jcr:content").getProperty("dam:s7damType")
        .getString();
    }
    if (s7damType.equalsIgnoreCase("remote")) {
        isDmSet = true;
    scene7File = DamUtil.getValue(metadataNode, "dam:scene7File", "");
    scene7FirstRelated = DamUtil.getValue(metadataNode, "dam:scene7FirstRelated", "");
    remoteAssetType = DamUtil.getValue(metadataNode, "dam:s7damType", "");
    }
    request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isDMSet", isDmSet);
    request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.s7damType", s7damType);
    // Sets are editable for publishers only, replacing the canEdit computed above; the editor key
    // becomes carouselset for CarouselSet and set otherwise.
    if (isDmSet) {
        canEdit = isPublisher;
        if (s7damType.equalsIgnoreCase("CarouselSet")) {
            attrs.add("data-editorkey", "carouselset");
        } else {
            attrs.add("data-editorkey", "set");
        }
        isDmAssetType = "set";
    } else {
		attrs.add("data-editorkey", "");
        // A dynamic media video needs a video or MXF mime type, one of the two dynamic media
        // flags, and s7damType Video or VideoAVS; it too becomes editable for publishers only.
        if ((mimeType.contains("video") || mimeType.equals("application/mxf"))
                && (isDynamicMediaEnabled || isDynamicMediaScene7Enabled)
                && (s7damType.equals("VideoAVS") || s7damType.equals("Video"))) {
            isDmAssetType = "video";
            isDmVideo = true;
            canEdit = isPublisher;
            attrs.add("data-editorkey", "video");
       } else if (!s7damType.isEmpty()){
    	   isDmAssetType = s7damType;
       }
	}
	request.setAttribute(ISREMOTE, isDynamicMediaScene7Enabled);
    request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.dmAssetType", isDmAssetType);
	request.setAttribute("com.adobe.cq.assets.contentrenderer.dynamicVideo", isDmVideo);
    metaAttrs.add("data-dm-asset-type", isDmAssetType);
    metaAttrs.add("data-asset-mimetype", mimeType);

    boolean isCheckedOut = false;
    boolean canCheckOut = false;
    boolean canCheckIn = false;
    boolean isParentAssetCheckedOut = false;

    AssetCheckoutService assetCheckoutService = (AssetCheckoutService) sling.getService(
            AssetCheckoutService.class);
    // Checkout state needs the service; sub assets never get check-out or check-in rights, but
    // their parent asset's checkout is still checked.
    if (assetCheckoutService != null) {
          isCheckedOut = assetCheckoutService.isCheckedOut(asset);
          if (!isSubAsset) {
                canCheckOut = assetCheckoutService.canCheckOut(asset, exportPermission);
                canCheckIn = assetCheckoutService.canCheckIn(asset, exportPermission);
          }
          if (parentAsset != null) {
                isParentAssetCheckedOut = assetCheckoutService.isCheckedOut(parentAsset);
          }
    }

    String checkedOutBy = "";
    String checkedOutByFormatted = "";
    boolean checkedOutByCurrentUser = false;
    boolean parentAssetCheckedOutByCurrentUser = false;
    
    if(isCheckedOut) {
          checkedOutBy = assetCheckoutService.getCheckedOutBy(asset);
          checkedOutByFormatted = AuthorizableUtil.getFormattedName(resource.getResourceResolver(), checkedOutBy);
          // Ownership is an exact match of the current user's id with the checkout owner.
          checkedOutByCurrentUser = user.getID().equals(checkedOutBy);
     }
     if(isParentAssetCheckedOut) {
          String parentAssetCheckedOutBy = assetCheckoutService.getCheckedOutBy(parentAsset);
          parentAssetCheckedOutByCurrentUser = user.getID().equals(parentAssetCheckedOutBy);
     }
    
    request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isCheckedOut", isCheckedOut);
    request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.canCheckOut", canCheckOut);
    request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.canCheckIn", canCheckIn);
    request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.checkedOutBy", checkedOutBy);
    request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.checkedOutByFormatted", checkedOutByFormatted);
    request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.checkedOutByCurrentUser", checkedOutByCurrentUser);
    request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isParentAssetCheckedOut", isParentAssetCheckedOut);
    request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isParentAssetCheckedOutByCurrentUser", parentAssetCheckedOutByCurrentUser);

    metaAttrs.addOther("can-compare", String.valueOf(contains));
    metaAttrs.add("data-asset-is-sub-asset", isSubAsset);
    metaAttrs.add("data-asset-is-checked-out", isCheckedOut);
    metaAttrs.add("data-asset-can-check-out", canCheckOut);
    metaAttrs.add("data-asset-can-check-in", canCheckIn);
    metaAttrs.add("data-asset-checked-out-by", checkedOutBy);
    metaAttrs.add("data-asset-checked-out-by-formatted", checkedOutByFormatted);
    metaAttrs.add("data-asset-checked-out-by-current-user", checkedOutByCurrentUser);
    metaAttrs.add("data-parent-asset-is-checked-out", isParentAssetCheckedOut);
    metaAttrs.add("data-parent-asset-checked-out-by-current-user", parentAssetCheckedOutByCurrentUser);

    metaAttrs.add("data-msm-is-livecopy", isLiveCopy);

    boolean isWorkflowActive = false;
    boolean isWorkflowFailure = false;
    AssetProcessingStateProvider assetProcessingProvider =  (AssetProcessingStateProvider) sling.getService(
    AssetProcessingStateProvider.class);
    // Processing state comes from the service; the status check below refines failure for dynamic
    // media videos.
    if (assetProcessingProvider.isProcessing(asset)) {
    	isWorkflowActive = true;
    }
    // For such videos, a jcr:content status starting with "Error", or any status other than
    // "Finished" while no workflow is active, counts as failure. Example: "Processing" with no
    // active workflow is a failure.
    if (node.hasNode("jcr:content") && mimeType.contains("video")
            && (isDynamicMediaEnabled || isDynamicMediaScene7Enabled)
            && node.getNode("jcr:content").hasProperty("status")) {
         String processingStatus = node.getNode("jcr:content").getProperty("status").getString();
         if (processingStatus.indexOf("Error") == 0 || (!isWorkflowActive && !processingStatus.equals("Finished"))) {
             isWorkflowFailure = true;
         }
    }
    metaAttrs.add("data-workflow-active", isWorkflowActive);
    metaAttrs.add("data-workflow-failure", isWorkflowFailure ? "true" : "false");
    // Default target is the asset details page; fragments open in the editor and become editable
    // for publishers only, and DM sets open the set preview.
    String originalHref = request.getContextPath() + "/assetdetails.html" + Text.escapePath(resource.getPath());

    String remoteThumbnail = null;
    if (isContentFragment) {
    	originalHref = request.getContextPath() + "/editor.html" + Text.escapePath(resource.getPath());
    	canEdit = isPublisher;
    } else if (isDmSet) {
        if (s7damType.equalsIgnoreCase("remote")) {
            // Remote sets with a first related item preview through it with the .remoteset/
            // selector and file name; without one the set's own path is used and editing is turned
            // off. The remote thumbnail is /is/image/ followed by the file.
            if (!scene7FirstRelated.isEmpty()) {
    	originalHref = request.getContextPath() + "/mnt/overlay/dam/gui/content/s7dam/sets/setpreview.html"
			+ Text.escapePath(scene7FirstRelated) + ".remoteset/"
			+ scene7File + "?remoteassettype=" + remoteAssetType;
                attrs.add("data-remotepath", new StringBuilder(Text.escapePath(scene7FirstRelated)).append(".remoteset/")
                        .append(scene7File).toString());
            } else {
                /* There is no associated preview set for the remote set */
                originalHref = request.getContextPath() + "/mnt/overlay/dam/gui/content/s7dam/sets/setpreview.html"
                        + Text.escapePath(resource.getPath()) + ".remoteset/"
                        + scene7File;
                canEdit = false;
            }
            remoteThumbnail = request.getContextPath() + "/is/image/" + scene7File;
        } else {
            originalHref = request.getContextPath() + "/mnt/overlay/dam/gui/content/s7dam/sets/setpreview.html"
                         + Text.escapePath(resource.getPath());
	    }
    }
    request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.remoteThumbnail", remoteThumbnail);

    // dam:status from metadata is shared and emitted as the status attribute, empty when absent.
    String status = ResourceUtil.getValueMap(metadataResource).get("dam:status", "");
    request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.status", status);
    metaAttrs.addOther("status", status);
    // averageRating from jcr:content and xmp:Rating from metadata both default to 0.0.
    double averageRating =  0;
    if (resource.getChild("jcr:content") != null) {
        averageRating = resource.getChild("jcr:content").getValueMap().get("averageRating", 0.0d);
    }
    request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.averageRating", averageRating);
    boolean isArchive = isArchive(metadataResource);
    request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isArchive", isArchive);
    double creativeRating = 0;
    if (resource.getChild("jcr:content/metadata") != null) {
        creativeRating = resource.getChild("jcr:content/metadata").getValueMap().get("xmp:Rating", 0.0d);
    }
    request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.creativeRating", creativeRating);
    // Only DM sets are marked not downloadable.
    request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isDownloadable", !isDmSet);
    request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isSnippetTemplate", isSnippetTemplate(resource));

    // add stock attributes
    boolean isStock = StockUtil.isStockAsset(resource);
    boolean isStockAssetLicensed = false;
    boolean isStockAccessible = false;
    request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isStockAsset", isStock);
    // Stock assets expose their id, a /libs/dam/stock/asset/<id> path and license state; the
    // licensed and accessible attributes are only set for stock assets.
    if (isStock) {
        String stockId = ResourceUtil.getValueMap(metadataResource).get("stock:id", "");
        String stockPath = "/libs/dam/stock/asset/" + stockId;
        metaAttrs.addOther("stock-asset", String.valueOf(isStock));
        metaAttrs.addOther("stock-id", stockId);
        metaAttrs.addOther("stock-path", stockPath);
        isStockAssetLicensed = StockUtil.isStockAssetLicensed(resource);
        request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isStockAssetLicensed", isStockAssetLicensed);
        metaAttrs.addOther("stock-asset-licensed", String.valueOf(isStockAssetLicensed));
        isStockAccessible = StockUtil.isStockAccessible(resource.getResourceResolver());
        request.setAttribute("com.adobe.cq.assets.contentrenderer.asset.isStockAccessible",isStockAccessible);
    }

    out.write("\n\n");

    // Card title: the fragment's jcr:title, falling back to the UIHelper title computed earlier.
    String itemLocalizedLabel = getFragmentTitle(resource, title);

    ToggleRouter toggleRouter = sling.getService(ToggleRouter.class);
    String assetActionRels;
    // Arguments fill slots by position: canRead goes to canExecuteAnyWorkflow, isPublisher to
    // isDamEditor, canLockNode to isPublisher, canEdit to isAssetModifieable, canEditAnnotate to
    // isAssetEditable, isAdmin to isAssetDeployed, and isExpired and isSubAssetExpired to the two
    // expiry slots. With this toggle on, isLiveCopy is passed as true.
    if (toggleRouter.isEnabled("FT_SITES-9019")) {
        assetActionRels = StringUtils.join(getAssetActionRels(canRead, isPublisher, canLockNode, canEdit,
                                        canEditAnnotate, isAdmin, isExpired,
                                        isSubAssetExpired, isContentFragment, isArchive, false, true, false, false, false, false, toggleRouter.isEnabled("FT_SITES-116"), true), " ");
    } else {
        // Same slots through the 17-argument overload, which passes false for isLiveCopy. In both
        // calls isEditabaleFragment is false, so fragments get the generic edit activator instead
        // of the fragment editor activator when the edit condition holds.
        assetActionRels = StringUtils.join(getAssetActionRels(canRead, isPublisher, canLockNode, canEdit,
                                         canEditAnnotate, isAdmin, isExpired,
                                         isSubAssetExpired, isContentFragment, isArchive, false, true, false, false, false, false, toggleRouter.isEnabled("FT_SITES-116")), " ");
    }

    // share actions are not offered on content fragment cards
    String allActionRels = actionRels.concat(" " + assetActionRels)
            .replaceAll("cq-damadmin-admin-actions-adhocassetshare-activator", "")
            .replaceAll("cq-damadmin-admin-actions-share-activator", "");
    // Fragments also get target export, and target delete only when targetOfferID is positive.
    if (isContentFragment) {
        allActionRels = allActionRels.concat(" cq-cf-admin-actions-targetexport");
        if (getTargetOfferID(resource) > 0L) {
            allActionRels = allActionRels.concat(" cq-cf-admin-actions-targetdelete");
        }
    }
    request.setAttribute("actionRels", allActionRels);

    // Context path, request prefix, escaped thumbnail path with _ck, then suffix; with no
    // thumbnail the middle part is empty, but the URL is only written when hasThumbnail is true.
    String thumbnailUrl = request.getContextPath() + requestPrefix + getFragmentThumbnailUrl(asset) + requestSuffix;

    ContentFragment fragment = resource.adaptTo(ContentFragment.class);
    // Resources that do not adapt to ContentFragment stop here, after the attributes are set but
    // before any card markup is written.
    if (fragment==null) {
    	return;
    }

    int excerptLength = 200;

    // The excerpt draws up to about 200 characters across all elements.
    String excerpt = getContentExcerpt(fragment.getElements(), excerptLength);
    boolean hasExcerpt = excerpt.length() > 0;
    boolean hasThumbnail = hasThumbnail(asset);
    boolean hasAssociatedItems = false;

    // Count the associated items, stopping after the limit is exceeded
    int assetcount = 0;
    ResourceCollection cfra = null;
    Iterator<Resource> itr = fragment.getAssociatedContent();
    // Counting stops once more than 10 items are seen, so assetcount is at most 11. The first
    // collection with any member becomes cfra, whose folder thumbnail is shown.
    while(assetcount <= 10 && itr.hasNext()){
          ResourceCollection collection = itr.next().adaptTo(ResourceCollection.class);
          Iterator<Resource> res = collection.getResources();

          // Get first collection that has associated items to fall back to
          if(cfra == null && res.hasNext()) {
              cfra = collection;
              hasAssociatedItems = true;
          }

          while(assetcount <= 10 && res.hasNext()){
                 res.next();
                 assetcount++;
          }
    }

    if (hasExcerpt){
        // excerpt-elements marks multi-element excerpts, detected by the <hr/> separators that
        // getContentExcerpt inserts.
        String excerptClass =  excerpt.contains("<hr/>") ? "excerpt-elements" : "excerpt";
        // The excerpt is encoded as a whole, and then only the "<br/>" and "<hr/>" separators
        // added by getContentExcerpt are restored. This works only if the encoder turns '<' into
        // "&lt;" and leaves '/' and '>' as they are. Any other markup that reaches this point in
        // the content stays escaped.
        excerpt = "<div class=\"" + excerptClass + "\">" + xssAPI.encodeForHTMLAttr(excerpt).replaceAll("&lt;br/>", "<br/>").replaceAll("&lt;hr/>", "<hr/>") + "</div>";
    }
    else if(hasAssociatedItems == false) {
      // With neither excerpt nor associated items, a document fragment icon fills the card.
      excerpt = "<coral-icon icon=\"documentFragment\" size=\"L\" class=\"center\" color=\"#A0A0A0\"></coral-icon>";
    }

    // addClass receives an empty string when a condition is false.
    attrs.addClass((excerpt.length()>0)?"contains-excerpt":"");
    attrs.addClass((hasThumbnail || hasAssociatedItems)?"have-thumbnail":"");

    if (allowNavigation) {
        attrs.addClass("foundation-collection-navigator");
        // The navigator href is originalHref after getValidHref; a winMode preference of "multi"
        // adds target _blank so the item opens in a new window or tab.
        attrs.add("data-foundation-collection-navigator-href", xssAPI.getValidHref(originalHref));
        // retrieve the preferences of the current user to decide how to open the item
        Authorizable user1 = resourceResolver.adaptTo(Authorizable.class);
        try {
        	if (upm != null && user1 != null) {
        		up = upm.getUserProperties(user1.getID(), "preferences");
        		if (up != null) {
        			String winMode = up.getProperty("winMode");
        			if(winMode != null && winMode.equals("multi")) {
        				attrs.add("data-foundation-collection-navigator-target", "_blank");
        			}
        		}
        	}
        } catch (RepositoryException re) {
        	// Ignore
        }
    }
    attrs.add("data-item-type", itemType);
    attrs.add("data-editorkey", "contentfragment");
    // data-published uses isPublished, independent of the PublicationStatus computed earlier.
    attrs.add("data-published", isPublished(resource));
    // The fragment, the capped item count and the meta attribute builder are shared for the
    // included scripts.
    request.setAttribute("com.adobe.assets.meta.content-fragment", fragment);
    request.setAttribute("com.adobe.assets.meta.content-fragment.collection-size", assetcount);
    request.setAttribute("com.adobe.assets.meta.attributes", metaAttrs);

    String itemlabel = "Content Fragment";

    // Fragments matched by this DamUtil check are rendered only by the script included in
    // _jspx_meth_cq_include_0; all others get the card markup below.
    if (DamUtil.isLivefyreFragment(resource)) {

      if (_jspx_meth_cq_include_0(_jspx_page_context))
        return;
    } else {

    out.write('\n');
      // meta.jsp is included before the card element opens, after the meta attributes were shared.
      if (_jspx_meth_cq_include_1(_jspx_page_context))
        return;
      out.write("\n<coral-card ");
      out.print(attrs);
      out.write(">\n    <coral-card-asset class=\"coral-Card-asset ");
      out.print((hasExcerpt) ? "align-top" : "");
      out.write("\">\n        ");
      // The thumbnail takes precedence: the excerpt and the associated-item image are only written
      // when there is no thumbnail.
      if (hasThumbnail) {
        out.write("\n            <img src=\"");
        out.print(xssAPI.getValidHref(thumbnailUrl));
        out.write("\">\n        ");
      } else {
        out.write("\n            ");
        // Written raw: it is the encoded excerpt div built above, the icon markup, or an empty
        // string.
        out.print(excerpt);
        out.write("\n            ");
      if (hasAssociatedItems) {
        out.write("\n                <img src=\"");
        // Folder thumbnail of the first non-empty associated collection, requested at 240 by 240.
        out.print(xssAPI.getValidHref( cfra.getPath() + ".folderthumbnail.jpg?width=240&height=240"));
        out.write("\">\n            ");
      }
        out.write("\n        ");
      }
        out.write("\n        ");
      if (_jspx_meth_cq_include_2(_jspx_page_context))
        return;
      out.write("\n    </coral-card-asset>\n    <coral-card-content>\n        <coral-card-context\n                class=\"coral-Card-context\">");
      // The context line is the translated, HTML-encoded "Content Fragment" label.
      out.print(outVar(xssAPI, i18n, itemlabel));
      out.write("</coral-card-context>\n        <coral-card-title class=\"foundation-collection-item-title\" value=\"");
      // The title is encoded separately for the attribute value and for the element text.
      out.print(xssAPI.encodeForHTMLAttr(itemLocalizedLabel));
      out.write('"');
      out.write('>');
      out.print( xssAPI.encodeForHTML(itemLocalizedLabel));
      out.write("</coral-card-title>\n        ");
      if (_jspx_meth_cq_include_3(_jspx_page_context))
        return;
      out.write("\n    </coral-card-content>\n    ");
      if (_jspx_meth_cq_include_4(_jspx_page_context))
        return;
      out.write("\n    ");
      if (_jspx_meth_cq_include_5(_jspx_page_context))
        return;
      out.write("\n</coral-card>\n");
      if (_jspx_meth_cq_include_6(_jspx_page_context))
        return;
      out.write('\n');
      out.write('\n');
      out.write('\n');
    }
    out.write('\n');

}
    catch( java.lang.Throwable t ) {
      // SkipPageException ends the page without error handling; other errors discard buffered
      // output and go to the page's exception handling.
      if (!(t instanceof SkipPageException)){
        out = _jspx_out;
        if (out != null && out.getBufferSize() != 0)
          try { out.clearBuffer(); } catch (IOException e) {}
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
      }
    } finally {
      // Each early return above also passes through here, so the PageContext is released on every
      // path.
      _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }

  /**
   * Runs sling:defineObjects with a pooled handler; returns true only when the tag asks to skip
   * the rest of the page, and the handler is returned to the pool on both paths.
   */
  private boolean _jspx_meth_sling_defineObjects_0(PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  sling:defineObjects
    DefineObjectsTag _jspx_th_sling_defineObjects_0 = null;
    _jspx_th_sling_defineObjects_0 = (DefineObjectsTag) _jspx_tagPool_sling_defineObjects_nobody.get(DefineObjectsTag.class);
    _jspx_th_sling_defineObjects_0.setPageContext(_jspx_page_context);
    _jspx_th_sling_defineObjects_0.setParent(null);
    int _jspx_eval_sling_defineObjects_0 = _jspx_th_sling_defineObjects_0.doStartTag();
    if (_jspx_th_sling_defineObjects_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _jspx_tagPool_sling_defineObjects_nobody.reuse(_jspx_th_sling_defineObjects_0);
      return true;
    }
    _jspx_tagPool_sling_defineObjects_nobody.reuse(_jspx_th_sling_defineObjects_0);
    return false;
  }

  /**
   * Includes the smart-crop render condition resource type with the same pooling and skip rules;
   * _jspService reads its condition right after.
   */
  private boolean _jspx_meth_sling_include_0(PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  sling:include
    IncludeTagHandler _jspx_th_sling_include_0 = null;
    _jspx_th_sling_include_0 = (IncludeTagHandler) _jspx_tagPool_sling_include_resourceType_nobody.get(IncludeTagHandler.class);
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
   * Includes livefyre.jsp with the same skip and pooling rules as the other include helpers; the
   * cq include helpers differ only in the script they set.
   */
  private boolean _jspx_meth_cq_include_0(PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  cq:include
    IncludeTag _jspx_th_cq_include_0 = null;
    _jspx_th_cq_include_0 = (IncludeTag) _jspx_tagPool_cq_include_script_nobody.get(IncludeTag.class);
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
   * Includes meta.jsp before the card opens.
   */
  private boolean _jspx_meth_cq_include_1(PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  cq:include
    IncludeTag _jspx_th_cq_include_1 = null;
    _jspx_th_cq_include_1 = (IncludeTag) _jspx_tagPool_cq_include_script_nobody.get(IncludeTag.class);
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
   * Includes insight.jsp inside the card asset area.
   */
  private boolean _jspx_meth_cq_include_2(PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  cq:include
    IncludeTag _jspx_th_cq_include_2 = null;
    _jspx_th_cq_include_2 = (IncludeTag) _jspx_tagPool_cq_include_script_nobody.get(IncludeTag.class);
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
    //  cq:include
    IncludeTag _jspx_th_cq_include_3 = null;
    _jspx_th_cq_include_3 = (IncludeTag) _jspx_tagPool_cq_include_script_nobody.get(IncludeTag.class);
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
   * Includes the shared card banner by absolute path, after the card content closes.
   */
  private boolean _jspx_meth_cq_include_4(PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  cq:include
    IncludeTag _jspx_th_cq_include_4 = null;
    _jspx_th_cq_include_4 = (IncludeTag) _jspx_tagPool_cq_include_script_nobody.get(IncludeTag.class);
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
    //  cq:include
    IncludeTag _jspx_th_cq_include_5 = null;
    _jspx_th_cq_include_5 = (IncludeTag) _jspx_tagPool_cq_include_script_nobody.get(IncludeTag.class);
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
   * Includes quickActions.jsp after the card element is closed.
   */
  private boolean _jspx_meth_cq_include_6(PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  cq:include
    IncludeTag _jspx_th_cq_include_6 = null;
    _jspx_th_cq_include_6 = (IncludeTag) _jspx_tagPool_cq_include_script_nobody.get(IncludeTag.class);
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
