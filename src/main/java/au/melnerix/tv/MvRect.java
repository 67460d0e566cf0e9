/*
 * Immutable integer rectangle with origin x, y and size w, h, compared by value across all four
 * fields.
 */
package au.melnerix.tv;

public final class MvRect {
    public final int x;
    public final int y;
    public final int w;
    public final int h;

    public MvRect(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }

    public final boolean equals(java.lang.Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof MvRect)) return false;
        MvRect mvRect = (MvRect) obj;
        if (this.x != mvRect.x) {
            return false;
        }
        if (this.y != mvRect.y) {
            return false;
        }
        if (this.w != mvRect.w) {
            return false;
        }
        if (this.h != mvRect.h) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // Folds the fields in the order x, y, w, h with multiplier 31, so MvRect(1, 2, 3, 4)
        // hashes to ((1*31+2)*31+3)*31+4 = 31810; large values wrap silently on int overflow.
        return (((((this.x * 31) + this.y) * 31) + this.w) * 31) + this.h;
    }

    public final java.lang.String toString() {
        int x = this.x;
        int y = this.y;
        // Produces text such as MvRect(x=1, y=2, w=3, h=4).
        StringBuilder sb = new StringBuilder("MvRect(x=");
        sb.append(x);
        sb.append(", y=");
        sb.append(y);
        sb.append(", w=");
        sb.append(this.w);
        sb.append(", h=");
        sb.append(this.h);
        sb.append(")");
        return sb.toString();
    }
}
