package au.melnerix.tv;

/**
 * Stateless; any instance equals INSTANCE, and the fixed hash stays consistent with that equality.
 */
public final class MvBudget$Allowed implements MvBudget {
    public static final MvBudget$Allowed INSTANCE = new MvBudget$Allowed();
    public final boolean equals(java.lang.Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof MvBudget$Allowed)) return false;
        return true;
    }
    public final int hashCode() {
        return -2077373679;
    }
    public final String toString() {
        return "Allowed";
    }
}
