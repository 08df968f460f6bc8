// Stands in for the platform's comment manager: comments read from the content.
package host;

import java.util.ArrayList;
import java.util.List;

import org.apache.sling.api.resource.Resource;

import com.adobe.granite.comments.Comment;
import com.adobe.granite.comments.CommentCollection;
import com.adobe.granite.comments.CommentManager;

/** The comments of a resource are the children of its {@code jcr:content/comments}; without that node it has no collection. */
final class ContentComments implements CommentManager {

    @Override
    public <C extends CommentCollection> C getCollection(Resource target, Class<C> collectionType) {
        Resource comments = target.getChild("jcr:content/comments");
        return comments == null ? null : collectionType.cast((CommentCollection) () -> list(comments));
    }

    private static List<Comment> list(Resource comments) {
        List<Comment> list = new ArrayList<>();
        for (Resource child : comments.getChildren()) {
            list.add(new Comment() {
            });
        }
        return list;
    }
}
