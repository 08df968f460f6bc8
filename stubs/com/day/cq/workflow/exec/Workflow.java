// Stands in for the platform's workflow: one workflow instance.
package com.day.cq.workflow.exec;

import java.util.Date;

public interface Workflow {

    WorkflowData getWorkflowData();

    /** The id of the user who started it. */
    String getInitiator();

    Date getTimeStarted();

    WorkflowModel getWorkflowModel();
}
