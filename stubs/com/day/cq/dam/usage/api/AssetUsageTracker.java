// Stands in for the platform's asset usage tracker.
package com.day.cq.dam.usage.api;

import com.day.cq.dam.api.Asset;

public interface AssetUsageTracker {

    /** The asset's usage score. */
    long getAssetScore(Asset asset);
}
