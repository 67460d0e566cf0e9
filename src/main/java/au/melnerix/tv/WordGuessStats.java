package au.melnerix.tv;

/** Word Guess stats: games played and won, streaks, the spread of results and the last day
 * played. */
public final class WordGuessStats {
   public int played;
   public int won;
   public int streak;
   public int bestStreak;
   public final int[] spread;
   public long lastDay;

   public WordGuessStats(int played, int won, int streak, int bestStreak, int[] spread, long lastDay) {
      this.played = played;
      this.won = won;
      this.streak = streak;
      this.bestStreak = bestStreak;
      // Keeps the caller's array itself, so changes through either reference show in both. Only
      // the reference is final.
      this.spread = spread;
      this.lastDay = lastDay;
   }
}
