// Stands in for the platform's asset check-out service and processing state provider: states read from the asset's jcr:content.
package host;

import java.util.Arrays;
import java.util.List;

import javax.jcr.security.Privilege;

import com.day.cq.dam.api.Asset;
import com.day.cq.dam.api.checkout.AssetCheckoutService;
import com.day.cq.dam.api.processingstate.provider.AssetProcessingStateProvider;

/**
 * An asset is checked out while its {@code jcr:content} names the user in {@code checkedOutBy}, and is being
 * processed while its {@code jcr:content/dam:assetState} is {@code processing}. Checking out or in takes a write
 * right among the privileges.
 */
final class AssetStates implements AssetCheckoutService, AssetProcessingStateProvider {

    private static final List<String> WRITE_RIGHTS = Arrays.asList("jcr:all", "rep:write", "jcr:write", "jcr:modifyProperties");

    @Override
    public boolean isCheckedOut(Asset asset) {
        return getCheckedOutBy(asset) != null;
    }

    @Override
    public boolean canCheckOut(Asset asset, Privilege[] privileges) {
        return !isCheckedOut(asset) && canWrite(privileges);
    }

    @Override
    public boolean canCheckIn(Asset asset, Privilege[] privileges) {
        return isCheckedOut(asset) && canWrite(privileges);
    }

    @Override
    public String getCheckedOutBy(Asset asset) {
        return ContentAsset.content(asset).get("checkedOutBy", String.class);
    }

    @Override
    public boolean isProcessing(Asset asset) {
        return "processing".equals(ContentAsset.content(asset).get("dam:assetState", String.class));
    }

    private static boolean canWrite(Privilege[] privileges) {
        if (privileges != null) {
            for (Privilege privilege : privileges) {
                if (WRITE_RIGHTS.contains(privilege.getName())) {
                    return true;
                }
            }
        }
        return false;
    }
}
