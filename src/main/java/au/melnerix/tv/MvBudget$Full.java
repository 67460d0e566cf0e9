package au.melnerix.tv;

/**
 * Stateless; every instance equals every other, so the constant hash matches equals.
 */
public final class MvBudget$Full implements MvBudget {
    public static final MvBudget$Full INSTANCE = new MvBudget$Full();
    public final boolean equals(java.lang.Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof MvBudget$Full)) return false;
        return true;
    }
    public final int hashCode() {
        return 1600518598;
    }
    public final String toString() {
        return "Full";
    }
}
