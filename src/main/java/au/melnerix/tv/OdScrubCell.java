/*
 * Immutable value naming a sheet, a rectangle on it (left, top, width, height) and a long index,
 * with equality and hashing over all six fields.
 */
package au.melnerix.tv;

public final class OdScrubCell {
    public final int height;
    public final long index;
    public final int left;
    public final int sheet;
    public final int top;
    public final int width;

    /**
     * Parameters come in the order sheet, left, top, width, height, index. This differs from the
     * field order and from the order used by equals, hashCode and toString (sheet, index, then
     * geometry), so callers must pass index last.
     */
    public OdScrubCell(int sheet, int left, int top, int width, int height, long index) {
        this.sheet = sheet;
        this.index = index;
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }

    public final boolean equals(java.lang.Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof OdScrubCell)) return false;
        OdScrubCell odScrubCell = (OdScrubCell) obj;
        if (this.sheet != odScrubCell.sheet) {
            return false;
        }
        if (this.index != odScrubCell.index) {
            return false;
        }
        if (this.left != odScrubCell.left) {
            return false;
        }
        if (this.top != odScrubCell.top) {
            return false;
        }
        if (this.width != odScrubCell.width) {
            return false;
        }
        if (this.height != odScrubCell.height) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        int result = this.sheet * 31;
        long indexValue = this.index;
        // Folds the long index into an int by XORing its high and low 32-bit halves, then chains
        // the remaining terms with multiplier 31. For example, sheet 1 with every other field 0
        // gives 31, then four more multiplications by 31, for 31^5 = 28629151.
        return ((((((((result + ((int) (indexValue ^ (indexValue >>> 32)))) * 31) + this.left) * 31) + this.top) * 31) + this.width) * 31) + this.height;
    }

    public final java.lang.String toString() {
        int sheet = this.sheet;
        long index = this.index;
        int left = this.left;
        int top = this.top;
        int width = this.width;
        int height = this.height;
        StringBuilder sb = new StringBuilder("OdScrubCell(sheet=");
        sb.append(sheet);
        sb.append(", index=");
        sb.append(index);
        sb.append(", left=");
        sb.append(left);
        sb.append(", top=");
        sb.append(top);
        sb.append(", width=");
        sb.append(width);
        sb.append(", height=");
        sb.append(height);
        sb.append(")");
        return sb.toString();
    }
}
