// Stand-in for the SDK server client's callback (ApiCallback), which cannot be had here. The
// client answers through it on the main thread of the activity that asked.
package com.obbedex.services.external.hex;

import android.app.Activity;

public abstract class ApiCallback<T> {

    final Activity activity;

    public ApiCallback(Activity activity) {
        this.activity = activity;
    }

    public abstract void onSuccess(T data);

    public abstract void onFailure(String msg);
}
