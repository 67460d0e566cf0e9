package au.melnerix.tv;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** The loaded channels screen: tiles, grid cells, category rows and
 * per-channel info. */
public final class ChannelsHome {
    public final ArrayList tiles;
    public final ArrayList cells;
    public final ArrayList rows;
    public final HashMap info;

    public ChannelsHome(ArrayList tiles, ArrayList cells, ArrayList rows, HashMap info) {
        this.tiles = tiles;
        this.cells = cells;
        this.rows = rows;
        this.info = info;
    }

    /**
     * Returns the stored list itself, so changes through it show up in this object.
     */
    public final List getCells() {
        return cells;
    }
}
