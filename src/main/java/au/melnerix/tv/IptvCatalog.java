package au.melnerix.tv;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * Bundles the collections for one channel catalogue. Every field is final, but the collections
 * themselves stay mutable.
 */
public final class IptvCatalog {
    public final ArrayList visible;
    public final HashSet visibleIds;
    public final LinkedHashMap byGroup;
    /**
     * Typed Object although the constructor takes a List, so readers must cast it back to use it
     * as a list.
     */
    public final Object live;
    public final List sports;
    public final LinkedHashMap sportChannels;
    public final ArrayList normNames;
    public final ArrayList hiddenGroups;
    public final ArrayList visibleGroups;
    public final ArrayList unlisted;
    public final ArrayList unlistedNames;
    public final Set hiddenSet;
    public final HashMap genreChannels;

    /**
     * Stores every argument as given, without copying, so later changes by the caller show through
     * here.
     */
    public IptvCatalog(ArrayList visible, HashSet visibleIds, LinkedHashMap byGroup, List live,
                List sports, LinkedHashMap sportChannels, ArrayList normNames,
                ArrayList hiddenGroups, ArrayList visibleGroups, ArrayList unlisted,
                ArrayList unlistedNames, Set hiddenSet, HashMap genreChannels) {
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
