package com.ralnevan.android.shellappsdk.util;

import android.content.Context;

/**
 * Looks up the SDK's resources by name in the host's package.
 */
public class ResourceHelper {

    private ResourceHelper() {}

    public static int getStringId(Context context, String name) {
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }

    public static String getString(Context context, String name) {
        return context.getString(getStringId(context, name));
    }
}
