/*
 * Carries a scale and a canvas width and height as one value, with equality and hashing done on
 * the floats' exact bit patterns.
 */
package au.melnerix.tv;

/** How a canvas fits the screen: the scale and the canvas size. */
public final class ScreenFitMath$Fit {
    public final float scale;
    public final float canvasW;
    public final float canvasH;

    public ScreenFitMath$Fit(float scale, float canvasW, float canvasH) {
        this.scale = scale;
        this.canvasW = canvasW;
        this.canvasH = canvasH;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ScreenFitMath$Fit)) return false;
        ScreenFitMath$Fit fit = (ScreenFitMath$Fit) other;
        // Float.compare makes NaN equal to itself and tells 0.0f from -0.0f, so equal objects
        // always share a hash.
        return Float.compare(scale, fit.scale) == 0 && Float.compare(canvasW, fit.canvasW) == 0
                && Float.compare(canvasH, fit.canvasH) == 0;
    }

    @Override
    public int hashCode() {
        // Worked example: a scale of 1.0f contributes 1065353216 (0x3F800000) before the canvas
        // sizes are folded in with the multiplier 31.
        int result = Float.floatToIntBits(scale);
        result = 31 * result + Float.floatToIntBits(canvasW);
        result = 31 * result + Float.floatToIntBits(canvasH);
        return result;
    }

    @Override
    public String toString() {
        return "Fit(scale=" + scale + ", canvasW=" + canvasW + ", canvasH=" + canvasH + ")";
    }
}
