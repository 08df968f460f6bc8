// Stands in for the platform's asset check-out service.
package com.day.cq.dam.api.checkout;

import javax.jcr.security.Privilege;

import com.day.cq.dam.api.Asset;

public interface AssetCheckoutService {

    boolean isCheckedOut(Asset asset);

    boolean canCheckOut(Asset asset, Privilege[] privileges);

    boolean canCheckIn(Asset asset, Privilege[] privileges);

    /** The id of the user who checked the asset out, or null. */
    String getCheckedOutBy(Asset asset);
}
