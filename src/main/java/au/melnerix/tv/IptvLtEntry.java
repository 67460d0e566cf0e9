/*
 * Holds one country entry, and the alias and region lists are stored as passed, so later changes
 * the caller makes to them show up here.
 */
package au.melnerix.tv;

import java.util.ArrayList;

/** A country entry with its aliases and region keywords. */
public final class IptvLtEntry {
    public final String country;
    public final ArrayList<String> aliases;
    public final ArrayList<String> regions;
    public final boolean border;

    public IptvLtEntry(String country, String note, ArrayList<String> aliases, ArrayList<String> regions, boolean border) {
        this.country = country;
        this.aliases = aliases;
        this.regions = regions;
        this.border = border;
    }
}
