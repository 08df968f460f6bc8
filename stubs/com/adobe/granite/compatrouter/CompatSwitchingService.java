// Stands in for the platform's compatibility router: whether a feature runs in its older (compat) mode.
package com.adobe.granite.compatrouter;

public interface CompatSwitchingService {

    /** Whether the feature is switched to compat mode. */
    boolean isCompatEnabled(String feature);

    /** Whether the router filters what it serves by compat mode. */
    boolean isFilteringEnabled();
}
