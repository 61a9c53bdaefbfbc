/*
 * Looks up resource IDs by type and name in the app's own package through Resources.getIdentifier,
 * which returns 0 for an unknown name. Each nested class resolves its constants in a static
 * initialiser, which runs the first time that class is touched, so init must have been called
 * before then. Otherwise the null appContext throws during class initialisation and the class
 * stays unusable afterwards.
 */
package app.util;

import android.annotation.SuppressLint;
import android.content.Context;

public class ResourceHelper {
    @SuppressLint("StaticFieldLeak")
    private static Context appContext;

    private static String packageName;

    @SuppressWarnings("WeakerAccess")
    public static int getResourceId(String type, String name) {
        // getIdentifier takes name, type and package, the reverse of this method's type-then-name
        // order.
        return appContext.getResources().getIdentifier(name, type, packageName);
    }

    public static void init(Context context) {
        appContext = context;
        packageName = context.getPackageName();
    }

    public static final class XmlResources {
        private static int getXmlId(String name) {
            return getResourceId("xml", name);
        }
    }

    public static final class LayoutResources {
        private static int getLayoutId(String name) {
            return getResourceId("layout", name);
        }

        /**
         * Resolved once, at class initialisation; a later init with another context does not
         * change it.
         */
        public static final int clickLayout = getLayoutId("click_layout");
    }

    public static final class IdResources {
        private static int getIdId(String name) {
            return getResourceId("id", name);
        }

        public static final int wtClickView = getIdId("wt_click_view");
        public static final int wtClickEffect = getIdId("wt_click_effect");
    }

    public static final class StyleResources {
        private static int getStyleId(String name) {
            return getResourceId("style", name);
        }
    }

    public static final class MipmapResources {
        private static int getMipmapId(String name) {
            return getResourceId("mipmap", name);
        }

        public static final int launcherIcon = getMipmapId("wtgame_ic_launcher");

    }

    public static final class DrawableResources {
        private static int getDrawableId(String name) {
            return getResourceId("drawable", name);
        }

        public static final int launcherIconDrawable = getDrawableId("wtgame_ic_launcher");
    }

    public static final class ColorResources {
        private static int getColorId(String name) {
            return getResourceId("color", name);
        }
    }

    public static final class StringResources {
        private static int getStringId(String name) {
            return getResourceId("string", name);
        }

        public static final int tipsString = getStringId("wtgame_tips");
        public static final int sureString = getStringId("wtgame_sure");
        public static final int cancelString = getStringId("wtgame_cancel");
        public static final int endTipsString = getStringId("wtgame_end_tips");
        public static final int exitTipsString = getStringId("wtgame_exit_tips");
    }
}
