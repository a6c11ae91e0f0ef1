/*
 * Shadows the platform's ContextImpl so that service binding and service-intent checks behave as
 * on a device. bindService makes sure the resolved service exists through Host and registers its
 * binder before Robolectric's own bindService connects it. validateServiceIntent picks strict or
 * lenient checking from the app's target SDK.
 */
package com.telvedex.myasics;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.Build;
import android.util.Log;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The host's Context as Android has it: binding a service of the app creates it and hands its
 * binder to the connection; an implicit service intent is refused only from apps that target
 * Lollipop or later (the app targets an earlier platform, where it is only logged).
 */
@Implements(className = "android.app.ContextImpl")
public class HostContextImpl extends ShadowContextImpl {

    @Implementation
    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        // An intent that resolves to no service skips the setup and goes to Robolectric's
        // bindService as it is.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
        if (info != null) {
            try {
                // Host.service creates the service once per application, so a bind shares the
                // instance that startServices uses.
                IBinder binder = Host.service(intent).onBind(intent);
                Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                        intent, new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name), binder);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return super.bindService(intent, connection, flags);
    }

    @Override
    protected void validateServiceIntent(Intent service) {
        // Below Lollipop, explicit intents, those with a component or a package, pass without any
        // log line.
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            super.validateServiceIntent(service);
        } else if (service.getComponent() == null && service.getPackage() == null) {
            Log.w("ContextImpl", "Implicit intents with startService are not safe: " + service);
        }
    }
}
