package au.melnerix.tv;

/**
 * Stateless; any two instances compare equal, which the constant hash code keeps consistent.
 */
public final class MvBudget$Unknown implements MvBudget {
    public static final MvBudget$Unknown INSTANCE = new MvBudget$Unknown();
    public final boolean equals(java.lang.Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof MvBudget$Unknown)) return false;
        return true;
    }
    public final int hashCode() {
        return -1450871373;
    }
    public final String toString() {
        return "Unknown";
    }
}
