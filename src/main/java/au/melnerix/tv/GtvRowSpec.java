/*
 * Holds a row's card size and pitch, plus two flags read from bits: circle is true when bit 8 is
 * clear, and detail is true when bit 16 is clear. Flags of 8 give circle false and detail true.
 */
package au.melnerix.tv;

public final class GtvRowSpec {
    public final float cardW;
    public final float cardH;
    public final float pitch;
    public final boolean circle;
    public final boolean detail;

    public GtvRowSpec(float cardW, float cardH, float pitch, int flags) {
        boolean circle = (flags & 8) == 0;
        boolean detail = (flags & 16) == 0;
        this.cardW = cardW;
        this.cardH = cardH;
        this.pitch = pitch;
        this.circle = circle;
        this.detail = detail;
    }
}
