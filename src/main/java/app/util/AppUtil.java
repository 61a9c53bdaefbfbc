/*
 * Static helpers for an Activity and for strings: window flags for full screen and a lit screen, a
 * toast from any thread, the version name, numeric version comparison, joining, and a tap effect
 * drawn over the content. Nothing is stored here; each helper works only on what it is given.
 */
package app.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

public class AppUtil {

    public static void setImmersiveMode(Activity activity) {
        View decorView = activity.getWindow().getDecorView();
        // The three LAYOUT flags let content lay out under the status and navigation bars,
        // HIDE_NAVIGATION and FULLSCREEN hide both bars, and IMMERSIVE_STICKY makes a swipe show
        // them only briefly, so the game keeps the whole screen.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    public static void keepScreenOn(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * May be called from any thread; the toast is shown on the UI thread.
     */
    public static void showToast(Activity activity, String msg) {
        // runOnUiThread runs the lambda at once when already on the UI thread and otherwise posts
        // it there, because a toast has to be built on a looper thread.
        activity.runOnUiThread(() -> Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show());
    }

    /**
     * "" when no context is given or the package can't be read.
     */
    public static String getVersionName(Context context) {
        if (context == null) {
            return "";
        }

        try {
            // Flag 0 asks for the bare package info; any failure, such as a missing package, goes
            // to the catch below.
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return versionName != null ? versionName : "";
        }
        catch (Exception e) {
            Logger.error("WtGame", "WtUtil: getVersionName error: ", e);
            return "";
        }
    }

    /**
     * Compares dot-separated numbers: 1 when a is newer, -1 when b is newer, 0 when equal.
     */
    public static int compareVersion(String a, String b) {
        // split drops trailing empty parts, so "1.2." reads as "1.2"; a part that isn't a whole
        // number makes Long.parseLong throw NumberFormatException, which this method passes on.
        String[] as = a.split("\\.");
        String[] bs = b.split("\\.");
        int count = Math.max(as.length, bs.length);

        for (int i = 0; i < count; i++) {
            // A missing part counts as 0, so "1.0" and "1" compare equal, while "1.10" beats "1.9"
            // because 10 and 9 are compared as numbers, not as text.
            long av = i < as.length ? Long.parseLong(as[i].trim()) : 0;
            long bv = i < bs.length ? Long.parseLong(bs[i].trim()) : 0;

            if (av != bv) {
                return av > bv ? 1 : -1;
            }
        }

        return 0;
    }

    public static String join(String[] arr, String separator) {
        StringBuilder builder = new StringBuilder();

        for (int i = 0; i < arr.length; i++) {
            if (i > 0) {
                builder.append(separator);
            }
            builder.append(arr[i]);
        }

        return builder.toString();
    }

    /**
     * Lays the click layout over the content; each touch plays the effect's frames once at the
     * touch point and hides it again. The touch itself is passed on to the views below.
     */
    @SuppressLint("ClickableViewAccessibility")
    public static void showTouchEffect(Activity activity) {
        View layout = LayoutInflater.from(activity).inflate(ResourceHelper.LayoutResources.clickLayout, null);
        activity.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        View clickView = layout.findViewById(ResourceHelper.IdResources.wtClickView);
        View effectView = layout.findViewById(ResourceHelper.IdResources.wtClickEffect);
        AnimationDrawable frames = (AnimationDrawable) effectView.getBackground();
        effectView.setVisibility(View.INVISIBLE);

        clickView.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Touch coordinates are relative to clickView; subtracting half the effect's size
                // centers it, e.g. a tap at x=300 with an 80-px-wide effect puts its left edge at
                // 260.
                effectView.setX(event.getX() - effectView.getWidth() / 2f);
                effectView.setY(event.getY() - effectView.getHeight() / 2f);

                // A fresh one-shot copy of the frames is built on every tap, so a new tap restarts
                // the effect from its first frame, while the layout's AnimationDrawable serves
                // only as the source.
                FrameAnimationDrawable animation = new FrameAnimationDrawable();
                for (int i = 0; i < frames.getNumberOfFrames(); i++) {
                    animation.addFrame(frames.getFrame(i), frames.getDuration(i));
                }
                animation.setOneShot(true);
                animation.setListener(() -> effectView.setVisibility(View.INVISIBLE));

                effectView.setBackground(animation);
                effectView.setVisibility(View.VISIBLE);
                animation.start();
            }

            return false;
        });
    }
}
