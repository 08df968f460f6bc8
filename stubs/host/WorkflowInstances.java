// Stands in for the platform's workflow status: workflow instances read from the repository under /var/workflow/instances.
package host;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ValueMap;

import com.day.cq.workflow.exec.MetaDataMap;
import com.day.cq.workflow.exec.Workflow;
import com.day.cq.workflow.exec.WorkflowData;
import com.day.cq.workflow.exec.WorkflowModel;
import com.day.cq.workflow.status.WorkflowStatus;

/**
 * An instance is a node at any depth under {@code /var/workflow/instances} with a {@code payload}
 * path, a {@code status}, a {@code modelId}, an {@code initiator}, a {@code startTime} and its metadata
 * in a {@code metaData} child. The workflows of a resource are the RUNNING instances on its path.
 */
final class WorkflowInstances implements WorkflowStatus {

    static final String ROOT = "/var/workflow/instances";

    private final Resource resource;

    WorkflowInstances(Resource resource) {
        this.resource = resource;
    }

    @Override
    public List<Workflow> getWorkflows(boolean flag) {
        List<Workflow> workflows = new ArrayList<>();
        collect(resource.getResourceResolver().getResource(ROOT), workflows);
        return workflows;
    }

    private void collect(Resource parent, List<Workflow> workflows) {
        if (parent == null) {
            return;
        }
        for (Resource child : parent.getChildren()) {
            ValueMap instance = child.getValueMap();
            String payload = instance.get("payload", String.class);
            if (payload == null) {
                collect(child, workflows);
            } else if (payload.equals(resource.getPath()) && "RUNNING".equals(instance.get("status", String.class))) {
                workflows.add(new Instance(child));
            }
        }
    }

    private static final class Instance implements Workflow, WorkflowData, WorkflowModel, MetaDataMap {
        private final Resource instance;

        Instance(Resource instance) {
            this.instance = instance;
        }

        @Override
        public WorkflowData getWorkflowData() {
            return this;
        }

        @Override
        public String getInitiator() {
            return instance.getValueMap().get("initiator", String.class);
        }

        @Override
        public Date getTimeStarted() {
            Calendar started = instance.getValueMap().get("startTime", Calendar.class);
            return started == null ? null : started.getTime();
        }

        @Override
        public WorkflowModel getWorkflowModel() {
            return this;
        }

        @Override
        public String getId() {
            return instance.getValueMap().get("modelId", String.class);
        }

        @Override
        public MetaDataMap getMetaDataMap() {
            return this;
        }

        @Override
        public <T> T get(String key, Class<T> type) {
            Resource metaData = instance.getChild("metaData");
            return metaData == null ? null : metaData.getValueMap().get(key, type);
        }
    }
}
