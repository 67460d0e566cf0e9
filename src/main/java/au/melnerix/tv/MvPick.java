/*
 * The multiview picker's choice has two implementations: Existing carries a slot number, and New
 * carries no data. Both compare by value, so two Existing objects with the same slot are equal and
 * hash alike.
 */
package au.melnerix.tv;


/** The multiview picker's choice: an existing slot or a new pane. */
public interface MvPick {
    public final class Existing implements MvPick {
        public final int slot;

        public Existing(int slot) {
            this.slot = slot;
        }

        public final boolean equals(java.lang.Object obj) {
            if (this == obj) return true;
            if (!(obj instanceof Existing)) return false;
            // Equality rests on slot alone, which matches hashCode returning the slot itself.
            if (this.slot != ((Existing) obj).slot) return false;
            return true;
        }

        public final int hashCode() {
            return this.slot;
        }

        public final java.lang.String toString() {
            return "Existing(slot=" + this.slot + ")";
        }
    }

    public final class New implements MvPick {
        /**
         * This is the shared instance. equals still accepts any New, so a separately built one
         * compares equal.
         */
        public static final New INSTANCE = new New();

        public final boolean equals(java.lang.Object obj) {
            if (this == obj) return true;
            if (!(obj instanceof New)) return false;
            return true;
        }

        public final int hashCode() {
            // This fixed hash keeps every New equal in hash, as equals requires.
            return 347666149;
        }

        public final java.lang.String toString() {
            return "New";
        }
    }
}
