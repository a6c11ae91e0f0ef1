/* Stand-in for the Facebook SDK's Sharer (not served): the result of a share, the post it made. */
package com.facebook.share;

public interface Sharer {

    final class Result {
        private final String postId;

        Result(String postId) {
            this.postId = postId;
        }

        public String getPostId() {
            return postId;
        }
    }
}
