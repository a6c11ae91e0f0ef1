/*
 * Creates and queries user accounts on the older API over plain HttpURLConnection. signUp chains
 * three calls to call. call sends one JSON request and either returns the response body or throws
 * with the status and body. Tests use the returned token and call to prepare or check server-side
 * state.
 */
package com.telvedex.myasics;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * An account on the older API's stand-in server, made as another device of the user would make it
 * (sign-up and login over HTTP), so a test can start the app for a user who already exists.
 */
public final class OlderAccounts {
    public static final String API = "https://api.runtracker.example/";

    private OlderAccounts() {
    }

    /** Signs the email up with the password and answers a user token of the new account. */
    public static String signUp(String email, String password) throws Exception {
        // A token from the "none" grant, tied to no user, is what the account creation below is
        // sent with.
        String unassociated = new JSONObject(call("POST", "oauth/token", null, "{\"grant_type\":\"none\"}")).getString("access_token");
        // The new user is sent already marked as email-confirmed and with the terms accepted.
        call("POST", "my", unassociated, new JSONObject().put("user", new JSONObject().put("email", email).put("password", password)
                .put("email_confirmed", true).put("accept_terms_and_conditions", true)).toString());
        // Logging in with the password grant gives the token tied to the new user, and that token
        // is what signUp returns.
        return new JSONObject(call("POST", "oauth/token", null, new JSONObject().put("grant_type", "password")
                .put("username", email).put("password", password).toString())).getString("access_token");
    }

    /** Sends a request to the older API (path without the leading "/") and answers the body of its 2xx answer. */
    public static String call(String method, String path, String token, String body) throws Exception {
        // path is appended to API unchanged, so "my" is requested at API + "my".
        HttpURLConnection connection = (HttpURLConnection) new URL(API + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Content-Type", "application/json");
        // Without a token the request carries no Authorization header, as the first token request
        // in signUp is sent.
        if (token != null) {
            connection.setRequestProperty("Authorization", "Bearer " + token);
        }
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        // Error statuses are read from the error stream, whose body goes into the exception text.
        // Any status below 300 counts as success.
        try (InputStream in = status < 300 ? connection.getInputStream() : connection.getErrorStream()) {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            in.transferTo(text);
            if (status >= 300) {
                throw new IllegalStateException(method + " " + path + ": " + status + " " + text);
            }
            // The body is decoded as UTF-8.
            return text.toString("UTF-8");
        }
    }
}
