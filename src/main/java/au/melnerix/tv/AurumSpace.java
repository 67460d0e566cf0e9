/*
 * Spacing steps where spaceN equals 2 times N, so space8 is 16, plus safe-area insets.
 */
package au.melnerix.tv;

public abstract class AurumSpace {
    public static final float space1 = 2;
    public static final float space4 = 8;
    public static final float space6 = 12;
    public static final float space8 = 16;
    public static final float space12 = 24;
    public static final float safeX = 48;
    public static final float safeY = 27;
}
