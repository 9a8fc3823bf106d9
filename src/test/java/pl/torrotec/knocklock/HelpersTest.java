/*
 * Checks two helpers. Utils.isPro stays false without a pro package signed like this app.
 * TypefaceSpan applies an asset font and the subpixel flag to both the drawing paint and the
 * measuring paint.
 */
package pl.torrotec.knocklock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    Application app = RuntimeEnvironment.getApplication();

    @Test
    public void proNeedsProPackageSignedAsThisApp() {
        assertFalse(Utils.isPro(app));

        // This app and the installed pro package get different signatures, so isPro must still
        // answer false.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature("0a0b")};
        PackageInfo pro = new PackageInfo();
        pro.packageName = "pl.torrotec.knocklock.pro";
        pro.signatures = new Signature[] {new Signature("0c0d")};
        shadowOf(app.getPackageManager()).installPackage(pro);
        assertFalse(Utils.isPro(app));
    }

    @Test
    public void typefaceSpanSetsAssetFontWithSubpixelFlag() {
        TypefaceSpan span = new TypefaceSpan(app, "ROBOTO-BOLD.TTF");
        TextPaint draw = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        span.updateDrawState(draw);
        assertNotNull(draw.getTypeface());
        assertNotEquals(Typeface.DEFAULT, draw.getTypeface());
        // Masking to the two flags ignores any other flags; the draw paint keeps anti-aliasing and
        // gains subpixel text.
        assertEquals(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG, draw.getFlags() & (Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG));

        TextPaint measure = new TextPaint();
        span.updateMeasureState(measure);
        // Measuring must use the same typeface as drawing, or line widths would not match what is
        // drawn.
        assertEquals(draw.getTypeface(), measure.getTypeface());
        assertEquals(Paint.SUBPIXEL_TEXT_FLAG, measure.getFlags() & Paint.SUBPIXEL_TEXT_FLAG);
    }
}
