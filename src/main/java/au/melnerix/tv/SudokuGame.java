package au.melnerix.tv;

import java.util.ArrayList;

import kotlin.collections.CollectionsKt;

/**
 * One game in progress: the puzzle, what the player has put down, notes, and the clock.
 */
public final class SudokuGame {
    /** Each cell's peers: the other cells in its row, column or box. */
    public static final int[][] PEERS;
    public int mistakes;
    public long seconds;
    public final SudokuLevel level;
    public final int[] solution;
    public final boolean[] givens;
    public final int[] values;
    public final int[] notes;

    static {
        // Built once at class load. Cells are numbered row by row, so cell = row * 9 + column.
        int[][] peers = new int[81][];
        for (int cell = 0; cell < 81; cell++) {
            int r = cell / 9;
            int c = cell % 9;
            // Top-left corner of the cell's 3×3 box: cell 40 (row 4, column 4) gives (3, 3).
            int br = r / 3 * 3;
            int bc = c / 3 * 3;
            ArrayList<Integer> list = new ArrayList<>();
            for (int i = 0; i < 81; i++) {
                // A cell matching more than one test is added once, so every cell gets 20 peers: 8
                // in its row, 8 in its column and 4 more in its box.
                if (i != cell && (i / 9 == r
                        || i % 9 == c
                        || i / 9 / 3 * 3 == br && i % 9 / 3 * 3 == bc)) {
                    list.add(i);
                }
            }
            peers[cell] = CollectionsKt.toIntArray(list);
        }
        PEERS = peers;
    }

    public SudokuGame(SudokuLevel level, int[] solution, boolean[] givens, int[] values, int[] notes) {
        this.level = level;
        this.solution = solution;
        this.givens = givens;
        this.values = values;
        this.notes = notes;
    }

    /** Every cell filled correctly — complete, not merely full. */
    public final boolean getSolved() {
        // Both values and solution need at least 81 entries.
        for (int i = 0; i < 81; i++) {
            if (this.values[i] != this.solution[i]) return false;
        }
        return true;
    }
}
