/*
 * Tracks one mahjong board in which faces holds one entry per cell in row-major order of
 * size.cols, and a cell counts as holding a tile only while its value is non-negative. The
 * remaining count, the win check and the nearest-tile lookup all scan faces on each call instead
 * of caching, so they stay correct after any change to the array.
 */
package au.melnerix.tv;

import java.util.ArrayList;
import java.util.Iterator;

import kotlin.collections.ArraysKt;
import kotlin.ranges.IntProgression;

/** State of one mahjong game: board size and the face at each cell (negative once the tile is gone). */
public final class MahjongGame {
    public final MahjongSize size;
    public final int[] faces;

    /** Tiles taken this game. */
    public final ArrayList<kotlin.Triple<Integer, Integer, Integer>> taken = new ArrayList<>();

    /** Shuffles used this game. */
    public int shuffles;

    public long seconds;

    public MahjongGame(MahjongSize size, int[] faces) {
        this.size = size;
        this.faces = faces;
    }

    public final int getLeft() {
        int n = 0;
        for (int f : faces) { if (f >= 0) n++; }
        return n;
    }

    public final boolean getWon() { return getLeft() == 0; }

    public final boolean present(int i) { return i >= 0 && i < faces.length && faces[i] >= 0; }

    /** [i] if a tile is there, else the nearest remaining tile (row distance weighs double), or -1 if none. */
    public final int nearestTile(int i) {
        if (present(i)) {
            return i;
        }
        // A negative i is clamped to cell 0 before it is split into a column and a row.
        int ci = Math.max(0, i) % size.cols;
        int cr = Math.max(0, i) / size.cols;
        IntProgression od = ArraysKt.getIndices(faces);
        ArrayList oi = new ArrayList();
        Iterator oTiles = od.iterator();
        while (oTiles.hasNext()) {
            Object maybetile = oTiles.next();
            if (faces[((Number) maybetile).intValue()] >= 0) {
                oi.add(maybetile);
            }
        }

        Iterator oaIt = oi.iterator();
        Object candidate;
        if (!oaIt.hasNext()) {
            candidate = null;
        } else {
            candidate = oaIt.next();
            if (oaIt.hasNext()) {
                int f = ((Number) candidate).intValue();
                int dc = f % size.cols - ci;
                int dr = f / size.cols - cr;
                // Distance is 2·dr² + dc²; with 4 columns and starting from cell 5 (row 1, col 1),
                // cell 2 scores 2+1=3 and cell 9 scores 2+0=2, so 9 wins.
                int best = dr * dr * 2 + dc * dc;
                do {
                    Object e = oaIt.next();
                    int g = ((Number) e).intValue();
                    int ec = g % size.cols - ci;
                    int er = g / size.cols - cr;
                    int dist = er * er * 2 + ec * ec;
                    // The strict comparison keeps the lowest index on a tie.
                    if (best > dist) {
                        candidate = e;
                        best = dist;
                    }
                } while (oaIt.hasNext());
            }
        }

        Integer nearest = (Integer)candidate;
        // Returns -1 only when no tile is left on the board.
        return nearest != null ? nearest : -1;
    }
}
