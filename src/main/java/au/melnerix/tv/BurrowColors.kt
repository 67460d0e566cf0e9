package au.melnerix.tv

import androidx.compose.ui.graphics.Color

/** Palette for the burrow game. */
object BurrowColors {
    /**
     * Each colour is a Compose Color, an inline value class, so it is passed around without
     * boxing.
     */
    val bg = Color(4279373323L)
    val edge = Color(4282002464L)
    val text = Color(4294373350L)
    val dim = Color(4289239434L)

    /**
     * gold holds the same value as the third entry of gems.
     */
    val accent = Color(4294947924L)
    val gold = Color(4294956124L)

    // Earth.
    val tunnel = Color(4280030223L)
    val tunnelRim = Color(4281016087L)
    val sky = Color(4281023068L)
    val grass = Color(4284332876L)
    val grassDark = Color(4282289206L)

    // The mole.
    val mole = Color(4285424512L)
    val moleLight = Color(4287858598L)
    val snout = Color(4294943678L)

    // The enemies.
    val beetle = Color(4294928957L)
    val beetleDark = Color(4287507476L)
    val digger = Color(4290145279L)
    val diggerDark = Color(4283769996L)

    /** Loose stones. */
    val stone = Color(4289179576L)
    val stoneDark = Color(4284245102L)
    val pebble = Color(4294110950L)
    val nest = Color(4294937149L)

    /**
     * gems and soils hold their values boxed, as a List does.
     */
    val gems = listOf(
            Color(4284281574L),
            Color(4294934216L),
            Color(4294956124L))

    val panel = Color(4280951066L)

    /** Soil layers as (light, dark) pairs. */
    val soils = listOf(
            Pair(Color(4287257140L), Color(4283051546L)),
            Pair(Color(4288700474L), Color(4284099100L)),
            Pair(Color(4286409294L), Color(4282069542L)),
            Pair(Color(4288445010L), Color(4283777066L)))
}
