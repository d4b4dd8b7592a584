/*
 * A ViewPager with no added behaviour; both constructors pass straight through, so it can be built
 * in code or inflated from XML.
 */
package in.fenbevo.whatsapplongerstatus.uielements;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * The status viewer's pager.
 */
public class CustomViewPager extends ViewPager {

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
