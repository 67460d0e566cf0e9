package au.melnerix.tv;

/**
 * Stateless; equality depends only on the class, and the hash is a constant.
 */
public final class MvBudget$Unchecked implements MvBudget {
    public static final MvBudget$Unchecked INSTANCE = new MvBudget$Unchecked();
    public final boolean equals(java.lang.Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof MvBudget$Unchecked)) return false;
        return true;
    }
    public final int hashCode() {
        return -1409685993;
    }
    public final String toString() {
        return "Unchecked";
    }
}
