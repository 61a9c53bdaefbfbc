/*
 * Extends AnimationDrawable to call a listener the first time the last frame is selected. The
 * finished flag is never reset, so the listener fires at most once per instance. A one-frame
 * animation never triggers it, because index 0 is excluded.
 */
package app.util;

import android.graphics.drawable.AnimationDrawable;

public class FrameAnimationDrawable extends AnimationDrawable {
    public interface OnFinishListener {
        void onFinish();
    }

    private OnFinishListener listener;

    public OnFinishListener getListener() {
        return listener;
    }

    public void setListener(OnFinishListener listener) {
        this.listener = listener;
    }

    private boolean finished = false;
    @Override
    public boolean selectDrawable(int idx) {
        boolean result = super.selectDrawable(idx);
        if (idx != 0 && idx == getNumberOfFrames() - 1) {
            if (!finished) {
                finished = true;
                if (listener != null)
                    listener.onFinish();
            }
        }

        return result;
    }
}
