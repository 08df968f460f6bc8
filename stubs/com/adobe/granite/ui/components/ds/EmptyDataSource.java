// Stands in for the platform's empty data source.
package com.adobe.granite.ui.components.ds;

import java.util.Collections;
import java.util.Iterator;

import org.apache.sling.api.resource.Resource;

/**
 * A shared, single instance data source that lists no items.
 */
public final class EmptyDataSource implements DataSource {

    private static final DataSource INSTANCE = new EmptyDataSource();

    private EmptyDataSource() {
    }

    public static DataSource instance() {
        return INSTANCE;
    }

    @Override
    public Iterator<Resource> iterator() {
        return Collections.emptyIterator();
    }
}
