/*
 * Immutable caption style holding a background colour, an edge type and a foreground colour as
 * ints, with equality and hashing over all three fields.
 */
package au.melnerix.tv;

public final class OdCaptionSpec {
    public final int backgroundArgb;
    public final int edgeType;
    public final int foregroundArgb;

    public OdCaptionSpec(int backgroundArgb, int edgeType, int foregroundArgb) {
        this.backgroundArgb = backgroundArgb;
        this.edgeType = edgeType;
        this.foregroundArgb = foregroundArgb;
    }

    /**
     * Sets edgeType to 0 and foregroundArgb to -1, whose bits are all ones (0xFFFFFFFF). Specs
     * built this way therefore differ only in their background.
     */
    public OdCaptionSpec(int backgroundArgb) {
        this(backgroundArgb, 0, -1);
    }

    public final boolean equals(java.lang.Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof OdCaptionSpec)) return false;
        OdCaptionSpec odCaptionSpec = (OdCaptionSpec) obj;
        if (this.backgroundArgb != odCaptionSpec.backgroundArgb) {
            return false;
        }
        if (this.edgeType != odCaptionSpec.edgeType) {
            return false;
        }
        if (this.foregroundArgb != odCaptionSpec.foregroundArgb) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // Chains the fields with multiplier 31. For OdCaptionSpec(0) the fields 0, 0 and -1 give
        // (0*31+0)*31-1 = -1.
        return (((this.backgroundArgb * 31) + this.edgeType) * 31) + this.foregroundArgb;
    }

    public final java.lang.String toString() {
        int background = this.backgroundArgb;
        int edge = this.edgeType;
        StringBuilder sb = new StringBuilder("OdCaptionSpec(backgroundArgb=");
        sb.append(background);
        sb.append(", edgeType=");
        sb.append(edge);
        sb.append(", foregroundArgb=");
        sb.append(this.foregroundArgb);
        sb.append(")");
        return sb.toString();
    }
}
