/*
 * Stand-in for the crash-report SDK's app facts: the app's versionCode, 0 when unknown.
 */
package com.testin.agent.e;

import android.content.Context;
import android.content.pm.PackageManager;

public class d {
    public static int j(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
