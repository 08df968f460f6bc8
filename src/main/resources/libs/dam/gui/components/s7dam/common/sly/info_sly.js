/*
 * Setup info for the media viewers: the asset the request suffix names, its metadata, and the
 * media configuration that applies to it. Server settings come from the configuration under the
 * names they are written with; the viewer libraries sit under its viewerPath and sdkPath.
 */
use(function () {
    var S7ConfigResolver = Packages.com.day.cq.dam.scene7.api.S7ConfigResolver.class;
    var Tenant = Packages.org.apache.sling.tenant.Tenant.class;

    var assetResource = request.getRequestPathInfo().getSuffixResource();
    var configResolver = sling.getService(S7ConfigResolver);
    var config = configResolver ? configResolver.getS7ConfigForResource(resolver, assetResource || resource) : null;

    function setting(key) {
        var value = config ? config.get(key) : null;
        return value ? String(value) : null;
    }

    var info = {
        contextPath: String(request.getContextPath()),
        isDMEnabled: config != null,
        isTenantUser: resolver.adaptTo(Tenant) != null,
        isRemoteAsset: false,
        companyAlias: setting("companyAlias"),
        imageserver: setting("imageserver"),
        productionImageserver: setting("productionImageserver"),
        publishRootPath: setting("publishRootPath"),
        imagePresetsPath: setting("imagePresetsPath"),
        sdkPath: setting("sdkPath"),
        viewerPath: setting("viewerPath"),
        fullViewerPath: "",
        videoServer: {
            preview: setting("previewVideoServer"),
            publish: setting("publishVideoServer")
        },
        asset: {},
        remoteAsset: {}
    };

    // The full viewer is the component's viewer library, found where its s7viewers libraries are.
    var viewer = properties.get("viewer", "");
    if (viewer && info.viewerPath) {
        info.fullViewerPath = info.viewerPath + "html5/js/" + viewer;
    }

    if (assetResource) {
        var content = assetResource.getChild("jcr:content");
        var contentProperties = content ? content.getValueMap() : null;
        var metadataResource = assetResource.getChild("jcr:content/metadata");
        var metadata = metadataResource ? metadataResource.getValueMap() : null;
        var original = assetResource.getChild("jcr:content/renditions/original/jcr:content");

        var meta = function (name) {
            var value = metadata ? metadata.get(name) : null;
            return value == null ? null : value;
        };

        var mimeType = meta("dc:format") || (original ? original.getValueMap().get("jcr:mimeType", null) : null);
        var type = meta("dam:scene7Type");
        if (!type && mimeType) {
            type = String(mimeType).split("/")[0];
            type = type.charAt(0).toUpperCase() + type.substring(1);
        }

        info.asset = {
            jcrPath: String(assetResource.getPath()),
            path: meta("dam:scene7File") || String(assetResource.getPath()),
            name: String(assetResource.getName()),
            title: meta("dc:title") || String(assetResource.getName()),
            assetType: type,
            mimeType: mimeType,
            tiffwidth: meta("tiff:ImageWidth"),
            tiffheight: meta("tiff:ImageLength"),
            isPublished: contentProperties != null && contentProperties.get("cq:lastReplicationAction", "") == "Activate",
            isAsset: assetResource.getValueMap().get("jcr:primaryType", "") == "dam:Asset"
        };

        // An asset that the media service holds carries its identity there in the dam:scene7* metadata.
        ["scene7CompanyID", "scene7File", "scene7FileAvs", "scene7FileStatus", "scene7ID", "scene7Name", "scene7Type"].forEach(function (name) {
            info.remoteAsset[name] = meta("dam:" + name);
        });
        info.isRemoteAsset = info.remoteAsset.scene7ID != null;
    }

    return info;
});
