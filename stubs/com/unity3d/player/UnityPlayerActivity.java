/*
 * Stand-in for the Unity engine's host activity (unity-classes.jar). The engine itself is not
 * part of this project: this is a plain Activity that registers itself as Unity's current one.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}
