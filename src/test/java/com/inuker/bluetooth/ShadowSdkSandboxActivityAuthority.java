/*
 * Robolectric shadow that replaces the framework's static check, so that activities started during
 * the tests are never treated as SDK-sandbox ones. It applies only where it is registered as a
 * shadow.
 */
package com.inuker.bluetooth;

import android.content.Context;
import android.content.Intent;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric 4.18.1 + SDK 35: ActivityThread.performLaunchActivity (reached through
 * LocalActivityManager.startActivity -> ActivityThread.startActivityNow) calls
 * SdkSandboxActivityAuthority.isSdkSandboxActivityIntent(mSystemContext, intent); Robolectric's
 * ActivityThread has mSystemContext == null (NPE) and its IPackageManager proxy does not implement
 * getSdkSandboxPackageName (UnsupportedOperationException). No app activity is an SDK-sandbox one.
 */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority",
        isInAndroidSdk = false)
public class ShadowSdkSandboxActivityAuthority {
    @Implementation
    protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
        // Neither argument is read, so a null system context can never be dereferenced here.
        return false;
    }
}
