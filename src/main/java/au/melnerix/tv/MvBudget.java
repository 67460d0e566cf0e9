/*
 * Defines a closed set of four stateless budget states, each a final nested class with one shared
 * INSTANCE. Equality goes by type alone: any two objects of the same nested class are equal. So
 * comparing against INSTANCE with == and comparing a fresh instance with equals give the same
 * answer. Each hashCode returns a fixed constant, which stays consistent with that type-only
 * equality, and each toString returns the bare state name.
 */
package au.melnerix.tv;

public interface MvBudget {
    public final class Allowed implements MvBudget {
        public static final Allowed INSTANCE = new Allowed();
        /**
         * Any Allowed matches, not just INSTANCE, because the class has no fields; the instanceof
         * check returns false for null.
         */
        public final boolean equals(java.lang.Object obj) {
            if (this == obj) return true;
            if (!(obj instanceof Allowed)) return false;
            return true;
        }
        public final int hashCode() {
            return -2077373679;
        }
        public final String toString() {
            return "Allowed";
        }
    }

    public final class Full implements MvBudget {
        public static final Full INSTANCE = new Full();
        public final boolean equals(java.lang.Object obj) {
            if (this == obj) return true;
            if (!(obj instanceof Full)) return false;
            return true;
        }
        public final int hashCode() {
            return 1600518598;
        }
        public final String toString() {
            return "Full";
        }
    }

    public final class Unchecked implements MvBudget {
        public static final Unchecked INSTANCE = new Unchecked();
        public final boolean equals(java.lang.Object obj) {
            if (this == obj) return true;
            if (!(obj instanceof Unchecked)) return false;
            return true;
        }
        public final int hashCode() {
            return -1409685993;
        }
        public final String toString() {
            return "Unchecked";
        }
    }

    public final class Unknown implements MvBudget {
        public static final Unknown INSTANCE = new Unknown();
        public final boolean equals(java.lang.Object obj) {
            if (this == obj) return true;
            if (!(obj instanceof Unknown)) return false;
            return true;
        }
        public final int hashCode() {
            return -1450871373;
        }
        public final String toString() {
            return "Unknown";
        }
    }
}
