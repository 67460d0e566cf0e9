/*
 * Corner radius values for rows, buttons, panels and badges.
 */
package au.melnerix.tv;

public abstract class IptvRadius {
    public static final float row = 6;
    public static final float button = 8;
    public static final float panel = 12;
    public static final float badge = 4;
}
