// Stands in for the platform's comment collection of a resource.
package com.adobe.granite.comments;

import java.util.List;

public interface CommentCollection {

    List<Comment> getCommentList();
}
