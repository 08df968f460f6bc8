// Stands in for the platform's compatibility router: features switched to their older (compat) mode.
package host;

import java.util.Set;

import com.adobe.granite.compatrouter.CompatSwitchingService;

/**
 * A feature is in compat mode when the start switches it on by name ({@code --toggle=CFM-General}); the host
 * routes every request through the router, so its filtering is always on.
 */
final class CompatModes implements CompatSwitchingService {

    private final Set<String> switchedOn;

    CompatModes(Set<String> switchedOn) {
        this.switchedOn = switchedOn;
    }

    @Override
    public boolean isCompatEnabled(String feature) {
        return switchedOn.contains(feature);
    }

    @Override
    public boolean isFilteringEnabled() {
        return true;
    }
}
