/*
 * Blends two "#RRGGBB" strings channel by channel for a colour animation and returns the result in
 * the same form.
 */
package evaluator;

import android.animation.TypeEvaluator;

/** Interpolates between two "#RRGGBB" colours and gives the result in the same form. */
public class ColorEvaluator implements TypeEvaluator<String> {

    @Override
    public String evaluate(float fraction, String startValue, String endValue) {
        int start = Integer.parseInt(startValue.substring(1), 16);
        int end = Integer.parseInt(endValue.substring(1), 16);
        int color = 0;
        // Shifts 16, 8 and 0 pick red, green and blue. For example, red 0x00 to 0xFF at fraction
        // 0.5 gives round(127.5) = 128, which is 0x80.
        for (int shift = 16; shift >= 0; shift -= 8) {
            int from = (start >> shift) & 0xff;
            int to = (end >> shift) & 0xff;
            color |= Math.round(from + (to - from) * fraction) << shift;
        }
        return String.format("#%06X", color);
    }
}
