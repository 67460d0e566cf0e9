/*
 * Corner radius sizes, from small up to a pill value of 999.
 */
package au.melnerix.tv;

public abstract class AurumRadius {
    public static final float radiusSm = 4;
    public static final float radiusMd = 8;
    public static final float radiusLg = 12;
    public static final float radiusPill = 999;
}
