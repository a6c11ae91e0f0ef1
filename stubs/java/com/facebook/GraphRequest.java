/*
 * Stand-in for the Facebook SDK's GraphRequest (not served). There is no network: the request is
 * answered here, on the main looper. Without an access token it answers an error; with one, "me"
 * answers the token's user (id, and e-mail when the token grants "email" and the fields ask for
 * it), and a post answers the new object's id and post id.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class GraphRequest {

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private static long lastObjectId = 100000000L;

    private final AccessToken accessToken;
    private final String graphPath;
    private final boolean post;
    private final Callback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, String graphPath, boolean post, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.post = post;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken,
            final GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "me", false, new Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                if (callback != null) {
                    callback.onCompleted(response.getJSONObject(), response);
                }
            }
        });
    }

    public static GraphRequest newPostRequest(AccessToken accessToken, String graphPath,
            JSONObject graphObject, Callback callback) {
        GraphRequest request = new GraphRequest(accessToken, graphPath, true, callback);
        if (graphObject != null) {
            Iterator<String> keys = graphObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                request.parameters.putString(key, graphObject.opt(key).toString());
            }
        }
        return request;
    }

    public Bundle getParameters() {
        return parameters;
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters != null ? parameters : new Bundle();
    }

    /**
     * Nothing goes over the network: answer() builds the reply in-process and the callback gets it
     * on a later pass of the main looper, while the SDK sends the request over HTTP in the
     * background.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                GraphResponse response = answer();
                if (callback != null) {
                    callback.onCompleted(response);
                }
            }
        });
    }

    private GraphResponse answer() {
        if (accessToken == null) {
            return new GraphResponse(null,
                    new FacebookRequestError("An active access token must be used"));
        }
        try {
            JSONObject object = new JSONObject();
            if (post) {
                String id = nextObjectId();
                object.put("id", id);
                object.put("post_id", accessToken.getUserId() + "_" + id);
            } else if ("me".equals(graphPath)) {
                object.put("id", accessToken.getUserId());
                if (asksFor("email") && accessToken.getUserEmail() != null
                        && accessToken.getPermissions().contains("email")) {
                    object.put("email", accessToken.getUserEmail());
                }
            } else {
                return new GraphResponse(null,
                        new FacebookRequestError("Unknown path components: /" + graphPath));
            }
            return new GraphResponse(object, null);
        } catch (JSONException e) {
            return new GraphResponse(null, new FacebookRequestError(e.getMessage()));
        }
    }

    /**
     * Without a fields parameter every field counts as asked, so "me" returns the e-mail by
     * default; the Graph API returns it only when fields names email.
     */
    private boolean asksFor(String field) {
        String fields = parameters.getString("fields");
        if (fields == null) {
            return true;
        }
        List<String> asked = Arrays.asList(fields.replace(" ", "").split(","));
        return asked.contains(field);
    }

    private static synchronized String nextObjectId() {
        return String.valueOf(++lastObjectId);
    }
}
