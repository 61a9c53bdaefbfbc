/*
 * Looks up Android resource IDs by type and name at runtime, using the context and package name
 * that init stores. Each nested class fixes one resource type and passes names to the shared
 * lookup, so init has to run before any lookup.
 */
package org.cocos2dx.javascript;

import android.annotation.SuppressLint;
import android.content.Context;

public class ResourceIds {

    @SuppressLint("StaticFieldLeak")
    private static Context appContext;
    private static String packageName;

    /**
     * Resolves through Resources.getIdentifier against the stored package name. An unknown name
     * gives 0 rather than an exception. A call before init fails because appContext is still null.
     */
    private static int getResourceId(String type, String name) {
        return appContext.getResources().getIdentifier(name, type, packageName);
    }

    public static void init(Context context) {
        // The package name is read once here and reused by every later lookup, so init needs to
        // run only once per process.
        appContext = context;
        packageName = appContext.getPackageName();
    }

    /**
     * res/values/strings.xml
     */
    public static final class StringRes {
        /**
         * Each nested resolve differs only in the type string it passes to getResourceId, here
         * "string" for entries in strings.xml.
         */
        private static int resolve(String name) {
            return getResourceId("string", name);
        }
    }

    /**
     * res/values/color.xml
     */
    public static final class ColorRes {
        private static int resolve(String name) {
            return getResourceId("color", name);
        }
    }

    /**
     * res/drawable/
     */
    public static final class DrawableRes {
        private static int resolve(String name) {
            return getResourceId("drawable", name);
        }
    }

    /**
     * res/mipmap/
     */
    public static final class MipmapRes {
        private static int resolve(String name) {
            return getResourceId("mipmap", name);
        }
    }

    /**
     * res/values/style.xml
     */
    public static final class StyleRes {
        private static int resolve(String name) {
            return getResourceId("style", name);
        }
    }

    /**
     * res/xml/
     */
    public static final class XmlRes {
        private static int resolve(String name) {
            return getResourceId("xml", name);
        }
    }

    /**
     * android:id="@+id/xxx"
     */
    public static final class IdRes {
        private static int resolve(String name) {
            return getResourceId("id", name);
        }
    }

    /**
     * res/layout/
     */
    public static final class LayoutRes {
        private static int resolve(String name) {
            return getResourceId("layout", name);
        }
    }
}
