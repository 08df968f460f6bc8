// Stands in for the platform's feature-toggle service.
package com.adobe.granite.toggle.api;

public interface ToggleRouter {

    /** Whether the toggle is switched on. */
    boolean isEnabled(String toggleId);
}
