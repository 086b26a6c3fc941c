/*
 * Shows the given text as a short Toast in the given context, one call per message.
 */
package com.obbedex.services.external.hex;

import android.content.Context;
import android.widget.Toast;

/** Short toasts. */
public final class ToastUtil2 {

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
