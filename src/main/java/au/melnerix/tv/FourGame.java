/*
 * Holds one Connect Four game: the cells, whose turn it is, the move count and the result. drop
 * places the current player's piece and records a win or a full-board draw. Only when neither
 * happens does it pass the turn.
 */
package au.melnerix.tv;

import java.util.List;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;

public final class FourGame {

    public static final List DIRS = CollectionsKt.listOf(new Pair[]{new Pair(0, 1), new Pair(1, 0), new Pair(1, 1), new Pair(1, -1)});

    public final int[] cells = new int[42];
    public int turn;
    public int moves;
    /**
     * 0 while play goes on, otherwise the winning player, or 3 for a draw.
     */
    public int winner;
    public int lastDrop = -1;

    public List winLine = EmptyList.INSTANCE;

    public FourGame(int turn) {
        this.turn = turn;
    }

    public final int drop(int col) {
        // Index col is the top cell of that column, so a filled top means the column is full. A
        // finished game or a bad column returns -1 and changes nothing.
        if (getOver() || col < 0 || col >= 7 || this.cells[col] != 0) {
            return -1;
        }
        int r = FourRules.landingRow(this.cells, col);
        int i = (r * 7) + col;
        this.cells[i] = this.turn;
        this.moves++;
        this.lastDrop = i;
        List winLine = FourRules.winningLine(this.cells, i);
        if (winLine != null) {
            this.winner = this.turn;
            this.winLine = winLine;
        } else if (this.moves == 42) {
            this.winner = 3;
        } else {
            // After a win or a draw, turn stays on the player who moved last.
            this.turn = 3 - this.turn;
        }
        return r;
    }

    public final boolean getOver() {
        return this.winner != 0;
    }
}
