/*
 * Resolves an implicit service intent to an explicit one, aimed at the single service that answers
 * it.
 */
package com.taltevo.android.manager;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import java.util.List;

public class ServiceConnectionManager {

    /**
     * Turns an implicit intent into an explicit one for the one service that declares its action.
     * Returns null when no service or more than one declares it.
     */
    public static Intent createExplicitFromImplicitIntent(Context context, Intent implicitIntent) {
        List<ResolveInfo> resolveInfos = context.getPackageManager().queryIntentServices(implicitIntent, 0);
        // Either zero matches or several return null, so a caller can't start the wrong service.
        if (resolveInfos == null || resolveInfos.size() != 1) {
            return null;
        }
        ServiceInfo serviceInfo = resolveInfos.get(0).serviceInfo;
        // The copy keeps the original's action, data and extras, and only the component is added.
        Intent explicitIntent = new Intent(implicitIntent);
        explicitIntent.setComponent(new ComponentName(serviceInfo.packageName, serviceInfo.name));
        return explicitIntent;
    }
}
