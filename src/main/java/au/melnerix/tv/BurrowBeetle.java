package au.melnerix.tv;

/** A beetle in the burrow; a digger works through the earth on its own. */
public final class BurrowBeetle {
    /** Current cell and movement towards the next one. */
    public final BurrowMover m;
    /** Animation phase. */
    public int anim;
    public int digMoves;
    public int frustration;

    /**
     * The beetle starts resting in the given cell, with no direction and t at 0.
     */
    public BurrowBeetle(int x, int y) {
        m = new BurrowMover(x, y);
    }

    /** Countdown until the beetle emerges. */
    public int emerge = 45;

    /** Digs through soil rather than walking a corridor. */
    public boolean digger;
}
