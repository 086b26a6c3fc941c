package com.obbedex.services.external.hex;

import android.content.Context;

/** Finds this library's resources by name, in the app set by init. */
public final class ResourceUtil2 {

    private static volatile Context appContext;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /** type is "layout", "id", "string", "color" or "drawable"; 0 when the name is unknown. */
    public static int getResourceId(String type, String name) {
        return appContext.getResources().getIdentifier(name, type, appContext.getPackageName());
    }
}
