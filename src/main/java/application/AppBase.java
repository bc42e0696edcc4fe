package application;

import android.app.Application;

/**
 * Base of the app's Application class (CalnolinApplication).
 */
public abstract class AppBase extends Application {
}
