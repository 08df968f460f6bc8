// Stands in for the platform's asset usage and performance trackers: figures read from the asset's content.
package host;

import org.apache.sling.api.resource.Resource;

import com.day.cq.dam.api.Asset;
import com.day.cq.dam.performance.api.AssetPerformanceTracker;
import com.day.cq.dam.usage.api.AssetUsageTracker;

/** The figures are the {@code dam:score}, {@code dam:clickCount} and {@code dam:impressionCount} of the asset's {@code jcr:content/insights}. */
final class AssetInsights implements AssetUsageTracker, AssetPerformanceTracker {

    @Override
    public long getAssetScore(Asset asset) {
        return figure(asset, "dam:score");
    }

    @Override
    public long getAssetClickCount(Asset asset) {
        return figure(asset, "dam:clickCount");
    }

    @Override
    public long getAssetImpressionCount(Asset asset) {
        return figure(asset, "dam:impressionCount");
    }

    /** The figure, 0 for no asset or none recorded. */
    private static long figure(Asset asset, String name) {
        Resource insights = asset == null ? null : asset.adaptTo(Resource.class).getChild("jcr:content/insights");
        return insights == null ? 0 : insights.getValueMap().get(name, 0L);
    }
}
