/*
 * Holds a channel list and from/to bounds in final fields, with equals and hashCode built from all
 * three so equal windows match in sets and maps.
 */
package au.melnerix.tv;

import java.util.ArrayList;

/** A guide window's channels + bounds. */
public final class RetroGuide {
    /**
     * The list is stored as passed in, so a caller that later changes it also changes this guide's
     * equality and hash.
     */
    public final ArrayList<RetroChannel> channels;
    public final long from;
    public final long to;

    public RetroGuide(ArrayList<RetroChannel> channels, long from, long to) {
        this.channels = channels;
        this.from = from;
        this.to = to;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof RetroGuide)) return false;
        RetroGuide guide = (RetroGuide) other;
        return channels.equals(guide.channels) && from == guide.from && to == guide.to;
    }

    @Override
    public int hashCode() {
        // Seeds with the list hash, then folds in each bound with the usual 31 multiplier,
        // covering the same fields equals compares.
        int result = channels.hashCode();
        result = 31 * result + Long.hashCode(from);
        result = 31 * result + Long.hashCode(to);
        return result;
    }

    @Override
    public String toString() {
        return "RetroGuide(channels=" + channels + ", from=" + from + ", to=" + to + ")";
    }
}
