/*
 * Extends the shared animation settings with two dimensions read from the view's resources once
 * the superclass has run.
 */
package app.anim;

import android.content.res.Resources;
import android.view.View;

import app.res.DimenResIds;

/**
 * Adds two dimension resources to the shared animation settings.
 */
public class TwoDimenAnimConfig extends ViewAnimConfig {

    private final float primaryDimen;
    private final float secondaryDimen;

    public TwoDimenAnimConfig(View view) {
        super(view);

        Resources res = view.getResources();

        // getDimension gives pixel values scaled for the current display.
        primaryDimen = res.getDimension(DimenResIds.twoDimenPrimary);
        secondaryDimen = res.getDimension(DimenResIds.twoDimenSecondary);
    }
}
