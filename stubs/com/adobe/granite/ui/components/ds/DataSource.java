// Stands in for the platform's data source: the items a form field or collection lists.
package com.adobe.granite.ui.components.ds;

import java.util.Iterator;

import org.apache.sling.api.resource.Resource;

public interface DataSource {

    /** The items in order (the start prints them). */
    Iterator<Resource> iterator();
}
