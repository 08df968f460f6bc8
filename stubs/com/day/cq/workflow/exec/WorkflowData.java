// Stands in for the platform's workflow data (name not shown by the scripts): the payload data of an instance.
package com.day.cq.workflow.exec;

public interface WorkflowData {

    MetaDataMap getMetaDataMap();
}
