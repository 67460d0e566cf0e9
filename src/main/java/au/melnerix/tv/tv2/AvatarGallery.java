/*
 * Pairs two raw lists and derives equality, hashing and text from both, so two galleries match
 * only when both lists hold equal elements in the same order.
 */
package au.melnerix.tv.tv2;

import java.util.ArrayList;

public final class AvatarGallery {

    public final ArrayList categories;
    public final ArrayList avatars;

    public AvatarGallery(ArrayList categories, ArrayList avatars) {
        this.categories = categories;
        this.avatars = avatars;
    }

    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof AvatarGallery)) return false;
        AvatarGallery that = (AvatarGallery) other;
        return this.categories.equals(that.categories) && this.avatars.equals(that.avatars);
    }

    public int hashCode() {
        // Example: a categories hash of 2 and an avatars hash of 5 give 2*31+5 = 67; a null list
        // would throw here and in equals.
        return this.categories.hashCode() * 31 + this.avatars.hashCode();
    }

    public String toString() {
        return "AvatarGallery(categories=" + this.categories + ", avatars=" + this.avatars + ")";
    }

}
