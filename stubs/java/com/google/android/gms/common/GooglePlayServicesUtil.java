/*
 * Stand-in for Google Play services' GooglePlayServicesUtil (not served): Play services count as
 * present and usable here, as on a device that has them, so the check answers SUCCESS. The error
 * dialog is a plain platform dialog that says what is wrong and, where the user can fix it, opens
 * the store or the settings page of Play services.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public final class GooglePlayServicesUtil {
    static final String PACKAGE = "com.google.android.gms";

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        if (context == null) {
            throw new NullPointerException("context");
        }
        return ConnectionResult.SUCCESS;
    }

    static boolean isUserResolvableError(int errorCode) {
        return errorCode == ConnectionResult.SERVICE_MISSING
                || errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
                || errorCode == ConnectionResult.SERVICE_DISABLED;
    }

    public static Dialog getErrorDialog(int errorCode, final Activity activity, final int requestCode) {
        String message;
        String action = null;
        Intent resolution = null;
        switch (errorCode) {
            case ConnectionResult.SUCCESS:
                message = "Google Play services is available.";
                break;
            case ConnectionResult.SERVICE_MISSING:
                message = "This app needs Google Play services, which is missing from this device.";
                action = "Get Google Play services";
                resolution = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + PACKAGE));
                break;
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                message = "This app needs a newer version of Google Play services.";
                action = "Update";
                resolution = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + PACKAGE));
                break;
            case ConnectionResult.SERVICE_DISABLED:
                message = "This app needs Google Play services, which is disabled.";
                action = "Enable";
                resolution = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + PACKAGE));
                break;
            case ConnectionResult.SERVICE_INVALID:
                message = "Google Play services is not supported on this device.";
                break;
            default:
                message = "Google Play services has a problem (" + errorCode + ").";
                break;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setMessage(message);
        if (resolution != null) {
            final Intent intent = resolution;
            builder.setPositiveButton(action, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        activity.startActivityForResult(intent, requestCode);
                    } catch (ActivityNotFoundException e) {
                        // Nothing on this device can resolve it; the dialog just closes.
                    }
                }
            });
            builder.setNegativeButton(android.R.string.cancel, null);
        } else {
            builder.setPositiveButton(android.R.string.ok, null);
        }
        return builder.create();
    }
}
