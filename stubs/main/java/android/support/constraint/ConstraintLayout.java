/*
 * Stand-in for ConstraintLayout (com.android.support.constraint:constraint-layout). This project only
 * creates an empty one as the content root, so a plain FrameLayout serves.
 */
package android.support.constraint;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Lays out its children as a FrameLayout, not by constraints.
 */
public class ConstraintLayout extends FrameLayout {

    public ConstraintLayout(Context context) {
        super(context);
    }
}
