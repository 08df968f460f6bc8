// Stands in for the platform's comment: one entry of a comment collection.
package com.adobe.granite.comments;

public interface Comment {
}
