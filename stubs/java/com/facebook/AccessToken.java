/*
 * Stand-in for the Facebook SDK's AccessToken (not served): the signed-in user's token. There is
 * no real sign-in, so there is no current token unless a test sets one with
 * setCurrentAccessToken; the e-mail a test gives it is what a Graph "me" request answers.
 */
package com.facebook;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class AccessToken {
    private static AccessToken current;

    private final String token;
    private final String applicationId;
    private final String userId;
    private final Set<String> permissions;
    private String userEmail;

    public AccessToken(String accessToken, String applicationId, String userId,
            Collection<String> permissions) {
        this.token = accessToken;
        this.applicationId = applicationId;
        this.userId = userId;
        this.permissions = Collections.unmodifiableSet(permissions == null
                ? new HashSet<String>() : new HashSet<String>(permissions));
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return current;
    }

    /**
     * Only sets the field; the SDK's version also caches the token and broadcasts the change.
     */
    public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }

    /** Stand-in only: the e-mail of the user, answered by a "me" request when "email" is granted. */
    public void setUserEmail(String email) {
        this.userEmail = email;
    }

    public String getToken() {
        return token;
    }

    public Set<String> getPermissions() {
        return permissions;
    }

    /**
     * Package-private here; the SDK's getUserId is public.
     */
    String getUserId() {
        return userId;
    }

    String getUserEmail() {
        return userEmail;
    }

    @Override
    public String toString() {
        return "{AccessToken application:" + applicationId + " user:" + userId
                + " permissions:" + permissions + "}";
    }
}
