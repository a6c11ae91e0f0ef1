/*
 * Stand-in for the Facebook SDK's ShareApi (not served): posts each picture of the content to
 * "me/photos" with the current access token through GraphRequest (answered in-process), then
 * reports on the main looper: onSuccess with the post id, or onError (no token, no photo, or a
 * failed request).
 */
package com.facebook.share;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;

import java.io.ByteArrayOutputStream;
import java.util.List;

public final class ShareApi {
    private final SharePhotoContent content;
    private String message;

    public ShareApi(SharePhotoContent content) {
        this.content = content;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public static void share(SharePhotoContent content, FacebookCallback<Sharer.Result> callback) {
        new ShareApi(content).post(callback);
    }

    /**
     * Checks only that a token exists; the SDK's ShareApi also refuses to share unless the token
     * grants publish_actions.
     */
    private void post(final FacebookCallback<Sharer.Result> callback) {
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token == null) {
            fail(callback, "Sharing needs a signed-in user (no access token)");
        } else if (content == null || content.getPhotos().isEmpty()) {
            fail(callback, "Nothing to share: the content has no photo");
        } else {
            postPhoto(token, content.getPhotos(), 0, null, callback);
        }
    }

    private void postPhoto(final AccessToken token, final List<SharePhoto> photos, final int index,
            String lastPostId, final FacebookCallback<Sharer.Result> callback) {
        if (index == photos.size()) {
            callback.onSuccess(new Sharer.Result(lastPostId));
            return;
        }
        GraphRequest request = GraphRequest.newPostRequest(token, "me/photos", null,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        if (response.getError() != null) {
                            callback.onError(new FacebookException(response.getError().toString()));
                        } else {
                            postPhoto(token, photos, index + 1,
                                    response.getJSONObject().optString("post_id"), callback);
                        }
                    }
                });
        Bundle parameters = request.getParameters();
        Bitmap bitmap = photos.get(index).getBitmap();
        if (bitmap != null) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
            parameters.putByteArray("picture", bytes.toByteArray());
        }
        if (message != null) {
            parameters.putString("caption", message);
        }
        request.setParameters(parameters);
        request.executeAsync();
    }

    private static void fail(final FacebookCallback<Sharer.Result> callback, final String reason) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onError(new FacebookException(reason));
            }
        });
    }
}
