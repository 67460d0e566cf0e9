package au.melnerix.tv;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Saved progress for Patience.
 */
public final class PatiencePrefs extends CalmPrefs {

    public PatiencePrefs(final Context context, final String name) {
        super(context, name);
    }

    /** Wins recorded for the given number; 0 when none are stored. */
    public int wins(final int phase) {
        // The key is the prefix plus the number, so phase 3 reads "wins_3".
        return ((SharedPreferences) p).getInt(KEY_WINS_PREFIX + phase, 0);
    }

    /**
     * Renaming this prefix makes wins saved under the old keys unreadable.
     */
    public static final String KEY_WINS_PREFIX = "wins_";
}
