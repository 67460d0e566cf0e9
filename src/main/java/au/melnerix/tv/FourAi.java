/*
 * Chooses Connect Four moves on a 42-cell board read row by row, seven columns wide, where 0 is
 * empty and the players are 1 and 2, so 3 - me gives the opponent. winningDrop scans columns for
 * an immediate win. negamax runs a depth-limited alpha-beta search and scores its leaves with a
 * window heuristic. Both place a trial piece in the caller's array and clear it again before going
 * on, so the board comes back as it was given.
 */
package au.melnerix.tv;

import java.util.ArrayList;
import java.util.List;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;

public abstract class FourAi {

    /**
     * Columns are listed centre first, so moves near the middle are tried early and alpha-beta
     * cuts off sooner.
     */
    public static final int[] ORDER = new int[]{3, 2, 4, 1, 5, 0, 6};

    /**
     * Row and column steps for the four line directions: across, down, and the two diagonals.
     */
    public static final List WINDOW_DIRS = CollectionsKt.listOf(new Pair[]{new Pair(0, 1), new Pair(1, 0), new Pair(1, 1), new Pair(1, -1)});

    /**
     * Returns the first column in the given order whose drop completes a line for me, boxed as the
     * list held it, or null when no column does.
     */
    public static final Integer winningDrop(int[] board, int me, ArrayList order) {
        for (Object o : order) {
            int col = ((Number) o).intValue();
            int r = FourRules.landingRow(board, col);
            int i = (r * 7) + col;
            board[i] = me;
            boolean wins = FourRules.winningLine(board, i) != null;
            board[i] = 0;
            if (wins) {
                return (Integer) o;
            }
        }
        return null;
    }

    public static final int negamax(int me, int depth, int alpha, int beta, int[] board) {
        int landingRow;
        int score;
        if (depth <= 0) {
            // Leaf: centre-column control plus every four-cell window held by one side only
            int opp = 3 - me;
            int total = 0;
            // Each centre-column piece is worth 3 to its owner: a centre column holding two of
            // mine and one of theirs adds 3.
            for (int r = 0; r < 6; r++) {
                int centerVal = board[(r * 7) + 3];
                if (centerVal == me) {
                    total += 3;
                }
                if (centerVal == opp) {
                    total -= 3;
                }
            }
            for (int r = 0; r < 6; r++) {
                for (int col = 0; col < 7; col++) {
                    for (Object dir : WINDOW_DIRS) {
                        Pair pair = (Pair) dir;
                        int dr = ((Number) pair.component1()).intValue();
                        int dc = ((Number) pair.component2()).intValue();
                        int endRow = (dr * 3) + r;
                        int endCol = (dc * 3) + col;
                        if (endRow >= 0 && endRow < 6 && endCol >= 0 && endCol < 7) {
                            int mine = 0;
                            int theirs = 0;
                            for (int k = 0; k < 4; k++) {
                                int rowK = r + (dr * k);
                                int colK = col + (dc * k);
                                int value = board[(rowK * 7) + colK];
                                if (value == me) {
                                    mine++;
                                } else if (value == opp) {
                                    theirs++;
                                }
                            }
                            // Windows that hold pieces of both sides add nothing. Two of mine and
                            // two empty add 10, and three of theirs and one empty subtract 60. A
                            // full four of mine adds nothing here.
                            if (mine <= 0 || theirs <= 0) {
                                if (mine == 3) {
                                    score = 50;
                                } else if (mine == 2) {
                                    score = 10;
                                } else if (theirs == 3) {
                                    score = -60;
                                } else {
                                    score = theirs == 2 ? -10 : 0;
                                }
                                total += score;
                            }
                        }
                    }
                }
            }
            return total;
        }
        // This starts below any reachable score, so the first legal move always replaces it.
        int best = -2000000;
        int moved = 0;
        for (int c : ORDER) {
            int row = FourRules.landingRow(board, c);
            // A negative row means the column takes no more pieces, so it is skipped.
            if (row >= 0) {
                int cell = (row * 7) + c;
                board[cell] = me;
                if (FourRules.winningLine(board, cell) != null) {
                    // A win scores above any heuristic total and adds the remaining depth, so
                    // sooner wins rank higher: at depth 4 an immediate win is 1000004, while a win
                    // two plies later returns through two negations as 1000002.
                    landingRow = 1000000 + depth;
                } else {
                    // The child searches for the opponent with the window negated and swapped, and
                    // its score is negated back to this side's view.
                    landingRow = -negamax(3 - me, depth - 1, -beta, -alpha, board);
                }
                int moveScore = landingRow;
                board[cell] = 0;
                if (moveScore > best) {
                    best = moveScore;
                }
                if (best > alpha) {
                    alpha = best;
                }
                moved = 1;
                // Once alpha reaches beta, the opponent would avoid this line, so the remaining
                // columns are skipped.
                if (alpha >= beta) {
                    break;
                }
            }
        }
        // When every column is full no move was tried, and the position counts as a draw worth 0.
        return moved != 0 ? best : 0;
    }
}
