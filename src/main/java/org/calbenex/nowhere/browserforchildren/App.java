/*
 * Keeps the application context in a static field for code that has no Context of its own, and
 * offers a helper that logs each non-null extra of an Intent through Debug.
 */
package org.calbenex.nowhere.browserforchildren;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

public class App extends Application {
    private static Context mContext;

    @Override
    public void onCreate() {
        super.onCreate();
        // getAppContext returns null until this has run.
        mContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return mContext;
    }

    /**
     * A mode of true sends each line to Debug.remote and false sends it to Debug.local; any
     * Exception, such as one from a null intent, is swallowed here.
     */
    public static void debugIntent(Intent intent, boolean mode){
        try {
            if (intent.getExtras()!= null) {
                for (String key : intent.getExtras().keySet()) {
                    Object val = intent.getExtras().get(key);
                    if (val!=null) {
                        if (mode) {
                            Debug.remote(String.format("  extra: %s %s (%s)", key, val.toString(), val.getClass().getName()));
                        } else {
                            Debug.local(String.format("  extra: %s %s (%s)", key, val.toString(), val.getClass().getName()));
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }
}
