/*
 * A row's title, its videos and two sign-in flags, kept in final fields, with equals, hashCode and
 * toString over all four of them.
 */
package au.melnerix.tv;

import java.util.ArrayList;

public final class YtRow {
    public final String title;
    /**
     * Raw ArrayList, so element types are not checked, and the row holds the caller's list as it
     * was passed in.
     */
    public final ArrayList videos;
    public final boolean canSignIn;
    public final boolean signedIn;

    public YtRow(String title, ArrayList videos, boolean canSignIn, boolean signedIn) {
        this.title = title;
        this.videos = videos;
        this.canSignIn = canSignIn;
        this.signedIn = signedIn;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof YtRow)) return false;
        YtRow row = (YtRow) other;
        // The title and videos must be non-null, since equals is called on them; the flags are
        // compared with ==.
        return title.equals(row.title) && videos.equals(row.videos) && canSignIn == row.canSignIn && signedIn == row.signedIn;
    }

    @Override
    public int hashCode() {
        int result = title.hashCode();
        result = 31 * result + videos.hashCode();
        // Boolean.hashCode gives 1231 for true and 1237 for false, so each flag changes the hash.
        result = 31 * result + Boolean.hashCode(canSignIn);
        result = 31 * result + Boolean.hashCode(signedIn);
        return result;
    }

    @Override
    public String toString() {
        return "YtRow(title=" + title + ", videos=" + videos + ", canSignIn=" + canSignIn + ", signedIn=" + signedIn + ")";
    }
}
