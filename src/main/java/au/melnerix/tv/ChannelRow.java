package au.melnerix.tv;

/** A category's contiguous run of entries in a [ChannelsHome] grid. */
public final class ChannelRow {
    public final String id;
    public final String title;
    public final int from;
    public final int count;

    /**
     * Covers entries from through from plus count minus one. The argument order differs from the
     * field order.
     */
    public ChannelRow(int from, int count, String id, String title) {
        this.id = id;
        this.title = title;
        this.from = from;
        this.count = count;
    }
}
