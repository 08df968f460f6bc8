// Stands in for the platform's asset processing state: whether an asset is still being processed.
package com.day.cq.dam.api.processingstate.provider;

import com.day.cq.dam.api.Asset;

public interface AssetProcessingStateProvider {

    boolean isProcessing(Asset asset);
}
