/*
 * Static one-line wrappers around Android text builders: one creates PrecomputedText params from a
 * paint, one calls build, and one turns on fallback line spacing.
 */
package au.melnerix.tv;

import android.text.PrecomputedText;
import android.text.StaticLayout;
import android.text.TextPaint;

/**
 * Static helper methods for text APIs.
 */
public abstract class TextApiHelper {

   public static PrecomputedText.Params.Builder newParamsBuilder(TextPaint paint) {
      return new PrecomputedText.Params.Builder(paint);
   }

   public static void buildParams(PrecomputedText.Params.Builder builder) {
      builder.build();
   }

   /**
    * With this set, fallback fonts' ascent and descent can widen lines, so glyphs drawn from them
    * are not clipped.
    */
   public static void useLineSpacingFallbacks(StaticLayout.Builder builder) {
      builder.setUseLineSpacingFromFallbacks(true);
   }
}
