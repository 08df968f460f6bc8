// Stands in for the platform's content-fragment model (the template a fragment was made from).
package com.adobe.cq.dam.cfm;

public interface FragmentTemplate {

    String getTitle();
}
