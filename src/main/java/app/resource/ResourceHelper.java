/*
 * Resolves Android resource ids by name at run time through Resources.getIdentifier in the app's
 * own package. init stores the context and package name. Each nested class resolves its public
 * fields once, when that class is first used, so init must run before any of them is touched. An
 * id is 0 when no resource of that type and name exists.
 */
package app.resource;

import android.annotation.SuppressLint;
import android.content.Context;

public class ResourceHelper {
    @SuppressLint("StaticFieldLeak")
    private static Context context;
    private static String packageName;

    /**
     * context is null until init runs, so calling this before init throws a NullPointerException.
     */
    private static int lookupResource(String type, String name) {
        return context.getResources().getIdentifier(name, type, packageName);
    }

    public static final class XmlRes {
        private static int find(String name) {
            return lookupResource("xml", name);
        }
    }

    public static final class LayoutRes {
        /**
         * Static fields are computed when LayoutRes is first used. A later init call does not
         * refresh them, and a failure here surfaces as ExceptionInInitializerError.
         */
        public static int activity = find("wtgame_wthu_activity");

        private static int find(String name) {
            return lookupResource("layout", name);
        }
    }

    public static final class IdRes {
        /**
         * These ids resolve together when IdRes is first used; a missing name leaves its field 0
         * rather than failing.
         */
        public static int tips = find("wtgame_wthu_tips");
        public static int speed = find("wtgame_wthu_speed");
        public static int fileBar = find("wtgame_wthu_file_bar");
        public static int fileNum = find("wtgame_wthu_file_num");
        public static int sizeBar = find("wtgame_wthu_size_bar");
        public static int sizeNum = find("wtgame_wthu_size_num");
        public static int progressView = find("wtgame_wthu_progress_view");
        public static int progressTips = find("wtgame_wthu_progress_tips");

        private static int find(String name) {
            return lookupResource("id", name);
        }
    }

    public static final class StyleRes {
        private static int find(String name) {
            return lookupResource("style", name);
        }
    }

    public static final class MipmapRes {
        private static int find(String name) {
            return lookupResource("mipmap", name);
        }
    }

    public static final class DrawableRes {
        private static int find(String name) {
            return lookupResource("drawable", name);
        }
    }

    public static final class ColorRes {
        private static int find(String name) {
            return lookupResource("color", name);
        }
    }

    public static final class StringRes {
        /**
         * These resolve when StringRes is first used; the values are ids to pass to getString, not
         * text.
         */
        public static int sure = find("wtgame_wthu_sure");
        public static int cancel = find("wtgame_wthu_cancel");
        public static int netTips = find("wtgame_wthu_net_tips");
        public static int verTips = find("wtgame_wthu_ver_tips");
        public static int exitTips = find("wtgame_wthu_exit_tips");
        public static int updateTips = find("wtgame_wthu_update_tips");
        public static int updateEndTips = find("wtgame_wthu_update_end_tips");
        public static int updateDescribe = find("wtgame_wthu_update_describe");
        public static int updateProgressTips = find("wtgame_wthu_update_progress_tips");
        public static int updateNotificationFinish = find("wtgame_wthu_update_notification_finish");
        public static int updateNotificationFileNum = find("wtgame_wthu_update_notification_file_num");
        public static int updateNotificationSizeNum = find("wtgame_wthu_update_notification_size_num");
        public static int updateNotificationTouchStart = find("wtgame_wthu_update_notification_touch_start");
        public static int updateNotificationChannelName = find("wtgame_wthu_update_notification_channel_name");

        private static int find(String name) {
            return lookupResource("string", name);
        }
    }

    /**
     * Must run before any nested class is used; the package name is read once here and reused by
     * every lookup.
     */
    public static void init(Context ctx) {
        context = ctx;
        packageName = context.getPackageName();
    }
}
