// Stands in for the platform's replication status: the pending replications of a resource read from the queue in the repository.
package host;

import java.util.ArrayList;
import java.util.List;

import org.apache.sling.api.resource.Resource;

import com.day.cq.dam.commons.util.DamUtil;
import com.day.cq.replication.ReplicationAction;
import com.day.cq.replication.ReplicationActionType;
import com.day.cq.replication.ReplicationQueue;
import com.day.cq.replication.ReplicationStatus;

/**
 * The queue is the children of {@link DamUtil#REPLICATION_QUEUE} in order, each with a {@code path} and an
 * {@code action} ({@code Activate} or {@code Deactivate}); the pending replications of a resource are the
 * entries on its path, each at its 0-based position in the whole queue.
 */
final class PendingReplications implements ReplicationStatus {

    private final Resource resource;

    PendingReplications(Resource resource) {
        this.resource = resource;
    }

    @Override
    public List<ReplicationQueue.Entry> getPending() {
        List<ReplicationQueue.Entry> pending = new ArrayList<>();
        Resource queue = resource.getResourceResolver().getResource(DamUtil.REPLICATION_QUEUE);
        if (queue != null) {
            int position = 0;
            for (Resource entry : queue.getChildren()) {
                if (resource.getPath().equals(entry.getValueMap().get("path", String.class))) {
                    pending.add(new Entry(position, entry.getValueMap().get("action", String.class)));
                }
                position++;
            }
        }
        return pending;
    }

    private static final class Entry implements ReplicationQueue.Entry, ReplicationAction {
        private final int position;
        private final String action;

        Entry(int position, String action) {
            this.position = position;
            this.action = action;
        }

        @Override
        public int getQueuePosition() {
            return position;
        }

        @Override
        public ReplicationAction getAction() {
            return this;
        }

        /** The type named by the entry's action, null for an unknown name. */
        @Override
        public ReplicationActionType getType() {
            for (ReplicationActionType type : ReplicationActionType.values()) {
                if (type.getName().equals(action)) {
                    return type;
                }
            }
            return null;
        }
    }
}
