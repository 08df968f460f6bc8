// Stands in for the platform's workflow model (name not shown by the scripts).
package com.day.cq.workflow.exec;

public interface WorkflowModel {

    /** The model id, its path. */
    String getId();
}
