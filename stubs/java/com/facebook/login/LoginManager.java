/*
 * Stand-in for the Facebook SDK's LoginManager (not served). There is no login screen: a login
 * is answered on the main looper, as an activity result handed to the registered
 * CallbackManager. The user counts as signed in when a current access token is set (by a test)
 * by then: the callback gets onSuccess with that token; otherwise the user backed out, onCancel.
 * Logging out clears the current token.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public class LoginManager {
    private static final int LOGIN_REQUEST_CODE = 0xFB10;
    private static LoginManager instance;

    private CallbackManager callbackManager;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager,
            final FacebookCallback<LoginResult> callback) {
        this.callbackManager = callbackManager;
        callbackManager.registerCallback(LOGIN_REQUEST_CODE, new CallbackManager.Callback() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                AccessToken token = AccessToken.getCurrentAccessToken();
                if (resultCode == Activity.RESULT_OK && token != null) {
                    callback.onSuccess(new LoginResult(token));
                } else {
                    callback.onCancel();
                }
                return true;
            }
        });
    }

    /**
     * Activity and permissions are ignored and no login screen opens; the SDK starts its login
     * activity here and asks for these permissions.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        logIn();
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        logIn();
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    private void logIn() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callbackManager != null) {
                    int resultCode = AccessToken.getCurrentAccessToken() != null
                            ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
                    callbackManager.onActivityResult(LOGIN_REQUEST_CODE, resultCode, new Intent());
                }
            }
        });
    }
}
