package kr.alrazo.app.airpurifier;

import android.content.Context;
import android.graphics.Typeface;

import com.zenledex.lib.util.Trace;

import java.lang.reflect.Field;

public class TypefaceUtil {

    /**
     * Puts the asset font in place of Typeface's static field of the given name ("SERIF" for
     * example). A failure is only logged.
     */
    public static void overrideFont(Context context, String staticTypefaceFieldName, String assetPath) {
        try {
            Typeface typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
            Field field = Typeface.class.getDeclaredField(staticTypefaceFieldName);
            field.setAccessible(true);
            field.set(null, typeface);
        } catch (Exception e) {
            Trace.e("overrideFont failed: " + e);
        }
    }
}
