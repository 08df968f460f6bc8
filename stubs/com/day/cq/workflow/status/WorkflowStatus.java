// Stands in for the platform's workflow status of a resource: the workflows running on it.
package com.day.cq.workflow.status;

import java.util.List;

import com.day.cq.workflow.exec.Workflow;

public interface WorkflowStatus {

    /** The running workflows whose payload is the resource (the flag's meaning is not shown by the callers). */
    List<Workflow> getWorkflows(boolean flag);
}
