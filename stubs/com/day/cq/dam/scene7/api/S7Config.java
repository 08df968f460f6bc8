// Stands in for the platform's media-delivery configuration: a configuration resource read by key.
package com.day.cq.dam.scene7.api;

public interface S7Config {

    /** The configuration value under the key, or null. */
    String get(String key);
}
