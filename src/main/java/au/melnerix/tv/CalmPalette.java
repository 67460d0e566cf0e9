package au.melnerix.tv;

/** The colours a calm puzzle skin paints with. */
public final class CalmPalette {
    public final long panel;
    public final long card;
    public final long text;
    public final long dim;
    public final long accent;
    public final long onAccent;   // ink on the accent

    /**
     * Arguments follow field order, so two adjacent longs can be swapped without any error.
     */
    public CalmPalette(long panel, long card, long text, long dim, long accent, long onAccent) {
        this.panel = panel;
        this.card = card;
        this.text = text;
        this.dim = dim;
        this.accent = accent;
        this.onAccent = onAccent;
    }
}
