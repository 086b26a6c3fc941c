package com.milero.sdk.util.screenshot;

import android.view.Surface;

/**
 * State of a screen capture: the Surface that the capture draws into (an ImageReader's surface
 * given to the virtual display). SaveTask releases it once the image is saved.
 */
public class ScreenShot {
    public static Surface surface;
}
