// Stands in for the platform's workflow metadata map (name not shown by the scripts).
package com.day.cq.workflow.exec;

public interface MetaDataMap {

    /** The value under the key converted to the type, or null. */
    <T> T get(String key, Class<T> type);
}
