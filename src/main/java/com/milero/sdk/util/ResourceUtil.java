/*
 * Resolves resource ids from their names at run time through Resources.getIdentifier, in the
 * caller's package. Each typed getter only fixes the resource type, and getString turns a found
 * string id into its text.
 */
package com.milero.sdk.util;

import android.content.Context;

/**
 * Looks resources up by name in the app package. An unknown name gives 0 (and "" for getString).
 */
public class ResourceUtil {

    private static int getIdentifier(Context context, String name, String type) {
        // Names are looked up in the package of context rather than a fixed one, so the same call
        // resolves against whichever app hosts the code.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getId(Context context, String name) {
        return getIdentifier(context, name, "id");
    }

    public static int getLayoutId(Context context, String name) {
        return getIdentifier(context, name, "layout");
    }

    public static int getDrawableId(Context context, String name) {
        return getIdentifier(context, name, "drawable");
    }

    public static int getColorId(Context context, String name) {
        return getIdentifier(context, name, "color");
    }

    public static int getStyleId(Context context, String name) {
        return getIdentifier(context, name, "style");
    }

    public static int getAnimId(Context context, String name) {
        return getIdentifier(context, name, "anim");
    }

    public static int getArrayId(Context context, String name) {
        return getIdentifier(context, name, "array");
    }

    public static int getStringId(Context context, String name) {
        return getIdentifier(context, name, "string");
    }

    public static String getString(Context context, String name) {
        int id = getStringId(context, name);
        // Checking id first avoids passing 0, which is never a valid resource id, to getString; an
        // unknown name yields "" instead.
        return id == 0 ? "" : context.getString(id);
    }
}
