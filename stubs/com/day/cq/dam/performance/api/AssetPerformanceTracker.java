// Stands in for the platform's asset performance tracker.
package com.day.cq.dam.performance.api;

import com.day.cq.dam.api.Asset;

public interface AssetPerformanceTracker {

    long getAssetClickCount(Asset asset);

    long getAssetImpressionCount(Asset asset);
}
