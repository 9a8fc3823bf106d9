/*
 * Span that draws and measures text in a typeface loaded from the app's assets, turning on
 * subpixel text positioning.
 */
package pl.torrotec.knocklock;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * A simple class to set the typeface of an object
 */
public class TypefaceSpan extends MetricAffectingSpan {

    private Typeface mTypeface;

    /**
     * Load the {@link Typeface} from the application's assets.
     */
    public TypefaceSpan(Context context, String typefaceName) {
        mTypeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), typefaceName);
    }

    /**
     * Measuring and drawing apply the same typeface and flags, so the measured layout matches what
     * is drawn.
     */
    @Override
    public void updateMeasureState(TextPaint p) {
        if (mTypeface != null) {
            p.setTypeface(mTypeface);

            // Adds subpixel positioning to the existing flags instead of replacing them.
            p.setFlags(p.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        }
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        if (mTypeface != null) {
            tp.setTypeface(mTypeface);

            tp.setFlags(tp.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        }
    }
}
