/*
 * Lazily creates one shared instance under the class lock. Later calls return that same object
 * until destroy drops it, after which the next getInstance builds a new one.
 */
package com.sytato.stppalma.plugins;

import android.content.Context;

public class PluginsLoader {
    private static PluginsLoader instance;

    public static synchronized PluginsLoader getInstance(Context context) {
        if (instance == null) {
            instance = new PluginsLoader();
        }
        return instance;
    }

    public void destroy() {
        instance = null;
    }
}
