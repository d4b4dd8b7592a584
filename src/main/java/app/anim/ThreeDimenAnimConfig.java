/*
 * Extends the shared animation settings by reading three dimensions from the view's resources,
 * after the superclass constructor has resolved the interpolator and durations from the same view.
 */
package app.anim;

import android.content.res.Resources;
import android.view.View;

import app.res.DimenResIds;

/**
 * Adds three dimension resources to the shared animation settings.
 */
public class ThreeDimenAnimConfig extends ViewAnimConfig {

    private final float primaryDimen;
    private final float secondaryDimen;
    private final float tertiaryDimen;

    public ThreeDimenAnimConfig(View view) {
        super(view);

        Resources res = view.getResources();

        // getDimension returns each value already converted to pixels for the current display
        // metrics.
        primaryDimen = res.getDimension(DimenResIds.threeDimenPrimary);
        secondaryDimen = res.getDimension(DimenResIds.threeDimenSecondary);
        tertiaryDimen = res.getDimension(DimenResIds.threeDimenTertiary);
    }
}
