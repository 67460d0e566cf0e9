package au.melnerix.tv;

/**
 * A Quick Access tile: one labelled door on the grid.
 */
public final class QuickTile {
public final String id;
public final String label;
public final String detail;
public final boolean stays;

// Bit 4 of defaults leaves detail null; bit 8 makes the tile not stay.
public QuickTile(final int defaults, final String id, final String label, final String detail) {
this(id, label, (defaults & 4) != 0 ? null : detail, (defaults & 8) == 0);
}

/**
 * Stores the values as given. Only the other constructor applies the flag masks 4 and 8.
 */
public QuickTile(final String id, final String label, final String detail, final boolean stays) {
this.id = id;
this.label = label;
this.detail = detail;
this.stays = stays;
}
}
