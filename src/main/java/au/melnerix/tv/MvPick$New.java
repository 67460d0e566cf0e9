package au.melnerix.tv;

/**
 * Stateless pick; every instance equals every other, and the hash is a fixed constant.
 */
public final class MvPick$New {
    public static final MvPick$New INSTANCE = new MvPick$New();

    public final boolean equals(java.lang.Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof MvPick$New)) return false;
        return true;
    }

    public final int hashCode() {
        return 347666149;
    }

    public final java.lang.String toString() {
        return "New";
    }
}
