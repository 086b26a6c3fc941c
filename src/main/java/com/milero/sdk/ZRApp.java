package com.milero.sdk;

import android.app.Application;

/**
 * Base Application of the SDK. The app's own Application extends it; the SDK's setup runs from
 * its subclass's onCreate.
 */
public class ZRApp extends Application {
}
