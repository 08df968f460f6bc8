// Stands in for the platform's reference: one entry of the references rail, from a source to a target.
package com.adobe.granite.references;

import org.apache.sling.api.resource.Resource;

public interface Reference {

    /** The resource whose references are listed. */
    Resource getSource();

    /** The referenced resource. */
    Resource getTarget();

    /** The kind of reference, e.g. {@code languagecopy}. */
    String getType();
}
