/*
 * Resolves a timing curve and three durations from the theme of the view's context once, in the
 * constructor; subclasses read the protected durations and the stored view.
 */
package app.anim;

import android.animation.TimeInterpolator;
import android.content.Context;
import android.view.View;

import androidx.core.view.animation.PathInterpolatorCompat;

import app.res.AnimResIds;

/**
 * Resolves the shared interpolator and durations for animating a view from its theme.
 */
public abstract class ViewAnimConfig {

    private final TimeInterpolator interpolator;
    protected final int durationLong;
    protected final int durationMedium;
    protected final int durationShort;
    protected final View view;

    public ViewAnimConfig(View view) {
        this.view = view;

        Context context = view.getContext();

        // The fallback curve is a cubic Bézier with control points (0,0) and (0,1).
        interpolator = AnimUtils.resolveInterpolator(context, AnimResIds.interpolatorAttr, PathInterpolatorCompat.create(0.0F, 0.0F, 0.0F, 1.0F));

        // The fallback durations are 300, 150 and 100, so long is longer than medium and medium
        // longer than short.
        durationLong = AnimUtils.resolveDuration(context, AnimResIds.durationLongAttr, 300);
        durationMedium = AnimUtils.resolveDuration(context, AnimResIds.durationMediumAttr, 150);
        durationShort = AnimUtils.resolveDuration(context, AnimResIds.durationShortAttr, 100);
    }
}
