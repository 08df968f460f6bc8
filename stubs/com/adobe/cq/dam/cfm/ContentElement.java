// Stands in for the platform's content-fragment element: one named text of a fragment.
package com.adobe.cq.dam.cfm;

public interface ContentElement {

    /** The element's text, possibly with markup. */
    String getContent();
}
