// Stands in for the platform's content-fragment variation: another version of all elements of a fragment.
package com.adobe.cq.dam.cfm;

public interface FragmentVariation {
}
