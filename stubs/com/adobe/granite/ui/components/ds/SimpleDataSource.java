// Stands in for the platform's data source over a given sequence of resources.
package com.adobe.granite.ui.components.ds;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.sling.api.resource.Resource;

public class SimpleDataSource implements DataSource {

    private final List<Resource> items = new ArrayList<>();

    /** Takes the resources in order. */
    public SimpleDataSource(Iterator<Resource> resources) {
        resources.forEachRemaining(items::add);
    }

    @Override
    public Iterator<Resource> iterator() {
        return items.iterator();
    }
}
