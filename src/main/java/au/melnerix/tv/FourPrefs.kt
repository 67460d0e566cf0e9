/*
 * Stores a play count per game and level, under the key game_levelName; add raises the stored
 * value by one, for example 2 to 3.
 */
package au.melnerix.tv

import android.content.Context

class FourPrefs(ctx: Context, game: String) : CalmPrefs(ctx, game) {
    fun count(game: String, level: FourLevel) = p.getInt("${game}_${level.name}", 0)
    fun add(game: String, level: FourLevel) { p.edit().putInt("${game}_${level.name}", count(game, level)+1).apply() }
}
