/*
 * Application subclass that adds nothing to the platform default.
 */
package com.landavia.winycam;

import android.app.Application;

public class MyApplication extends Application {
}
