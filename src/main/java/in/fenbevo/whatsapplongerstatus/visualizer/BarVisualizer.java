/*
 * Draws the waveform held by BaseVisualizer as vertical bars rising from the bottom of the view.
 * setupBars sets up the fill paint and one stored height per bar. onDraw samples the waveform
 * evenly across the bars, turns each amplitude into a y coordinate, shifts it by 25*density
 * relative to that bar's previous value, and stores the result. setDensity changes the bar count,
 * clamps it to 10–256 and resizes the stored heights.
 */
package in.fenbevo.whatsapplongerstatus.visualizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

public class BarVisualizer extends BaseVisualizer {

    private int barGap;
    private int barCount = 30;
    int[] barHeights;
    int baseHeight = 50;

    public BarVisualizer(Context context) {
        super(context);
    }

    public BarVisualizer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarVisualizer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void setupBars() {
        barCount = 30;
        barGap = 4;
        paint.setStyle(Paint.Style.FILL);

        barHeights = new int[barCount];

        for(int i=0; i<30; i++)
            barHeights[i]=0;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        if (waveform == null) {
            return;
        }

        final int w = getWidth();
        // Integer division happens before the float conversion: a width of 1080 with 30 bars gives
        // 36, so the stroke is 32 after the 4-pixel gap.
        final float barWidth = w / barCount;
        final int h = getHeight();



        final float share = waveform.length / barCount;
        int startHeight;
        int barHeight;


        paint.setStrokeWidth(barWidth - barGap);

        for (int i = 0; i < barCount; i++) {

            int curSample = (int) Math.ceil(i * share);

            // With a height of 500 and a sample of 64, this gives 500+128-64*500/128 = 378; larger
            // amplitudes give a smaller y and so a taller bar.
            startHeight = canvas.getHeight() + 128 - Math.abs(waveform[curSample]) * canvas.getHeight() / 128;

            // Offsets the new y by 25*density in the direction of the bar's previous y.
            if(startHeight > barHeights[i])
                barHeight = startHeight - 25*density;
            else
                barHeight = startHeight + 25*density;

            canvas.drawLine(i * barWidth, h, i * barWidth, barHeight, paint);

            barHeights[i] = barHeight;
        }

        super.onDraw(canvas);

    }

    public void setDensity(final int newDensity) {
        barCount = newDensity;

        if (barCount > 256) {
             barCount = 256;
        } else if (barCount < 10) {
            barCount = 10;
        }

        // keep one stored height per bar
        barHeights = new int[barCount];
    }
}
