/*
 * Reads saved Word Guess stats by taking a stats string from the inherited prefs store and parsing
 * it.
 */
package au.melnerix.tv;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Word Guess's saved stats.
 */
public final class WordGuessPrefs extends CalmPrefs {
    /**
     * Each call reads and parses afresh; if the key is missing, null goes to the loader.
     */
    public final WordGuessStats getStats() {
        return WordGuessGameKt.loadWordGuessStats(((SharedPreferences) p).getString("stats", null));
    }

    public WordGuessPrefs(Context context, String person) {
        super(context, person);
    }
}
