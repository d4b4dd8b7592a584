/*
 * Lazily creates one instance and loads the bundled font from assets on the first call, under a
 * class lock; later calls ignore their context and return the same instance and typeface.
 */
package app.ui;

import android.content.Context;
import android.graphics.Typeface;

/**
 * Loads the bundled font from assets once and caches it.
 */
public class TypefaceLoader {

    private static TypefaceLoader instance;

    public Typeface getTypeface() {
        return typeface;
    }

    private static Typeface typeface;

    public static  TypefaceLoader getInstance(Context context){
        synchronized (TypefaceLoader.class){
            if(instance ==null){
                instance= new TypefaceLoader();
                typeface = Typeface.createFromAsset(context.getResources().getAssets(), "fonts/HelveticaNeueLT.otf");

            }
        }
        return instance;
    }

}
