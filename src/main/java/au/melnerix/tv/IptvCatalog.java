/*
 * Bundles the results of sorting a channel list into one object: the visible channels and their
 * ids, channels grouped by group name, by sport and by genre, the live-event channels, and the
 * hidden, visible and unlisted group and channel names. The constructor only stores each reference
 * it is given, so the catalog shares its collections with whoever built them, and the final fields
 * do not stop those collections from changing.
 */
package au.melnerix.tv;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

public final class IptvCatalog {
    public final ArrayList<IptvChannel> visible;
    public final HashSet<String> visibleIds;
    /**
     * A LinkedHashMap, so iterating it gives the groups in the order they were inserted.
     */
    public final LinkedHashMap<String, ? extends List<IptvChannel>> byGroup;
    /** The channels carrying a live event. */
    public final List<IptvChannel> live;
    public final List<kotlin.Pair<String, Integer>> sports;
    public final LinkedHashMap<String, ? extends List<IptvChannel>> sportChannels;
    public final ArrayList<String> normNames;
    public final ArrayList<String> hiddenGroups;
    public final ArrayList<String> visibleGroups;
    public final ArrayList<IptvChannel> unlisted;
    public final ArrayList<String> unlistedNames;
    public final Set<String> hiddenSet;
    public final HashMap<IptvGenre, ? extends List<IptvChannel>> genreChannels;

    /**
     * Parameters come in the same order as the fields, and nothing is checked or copied.
     */
    public IptvCatalog(ArrayList<IptvChannel> visible, HashSet<String> visibleIds,
                LinkedHashMap<String, ? extends List<IptvChannel>> byGroup, List<IptvChannel> live,
                List<kotlin.Pair<String, Integer>> sports,
                LinkedHashMap<String, ? extends List<IptvChannel>> sportChannels, ArrayList<String> normNames,
                ArrayList<String> hiddenGroups, ArrayList<String> visibleGroups, ArrayList<IptvChannel> unlisted,
                ArrayList<String> unlistedNames, Set<String> hiddenSet,
                HashMap<IptvGenre, ? extends List<IptvChannel>> genreChannels) {
        this.visible = visible;
        this.visibleIds = visibleIds;
        this.byGroup = byGroup;
        this.live = live;
        this.sports = sports;
        this.sportChannels = sportChannels;
        this.normNames = normNames;
        this.hiddenGroups = hiddenGroups;
        this.visibleGroups = visibleGroups;
        this.unlisted = unlisted;
        this.unlistedNames = unlistedNames;
        this.hiddenSet = hiddenSet;
        this.genreChannels = genreChannels;
    }
}
