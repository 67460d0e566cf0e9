/*
 * Applies one-argument settings changes for the advanced settings screen, chosen by an integer id
 * fixed at construction. The argument arrives as Any? and is cast to the type each id expects, so
 * a value of the wrong type throws ClassCastException. Id 0 is a lookup that returns a Boolean;
 * every other id writes to state, the home layout or shared preferences and returns Unit. Ids 1 to
 * 6 rebuild state.home with one field replaced and hand it to updateHome with false, while the
 * preference writers for ids 8, 9, 10 and the else branch also bump state.version.
 */
package au.melnerix.tv.tv2

import au.melnerix.tv.DisplayFit

/** One-argument setters of the advanced settings screen; [classId] selects the setting. */
class AdvancedSettingsStateSetter(private val state: AdvancedSettingsState, private val classId: Int) : (Any?) -> Any {
    override fun invoke(value: Any?): Any {
        // Shared return value for every writing branch; only id 0 returns something else.
        val unit = Unit
        return when (classId) {
            // The only read-only branch: nothing is written and no version is bumped.
            0 -> {
                val key = value as String
                // Keys missing from accessSnapshot read as true.
                state.accessSnapshot[key] ?: true
            }

            1 -> {
                val bool = value as Boolean
                val home = state.home
                // copy receives all 21 components positionally with only the 14th replaced, so
                // reordering the home type's properties would silently change which field each id
                // edits.
                state.updateHome(
                    home.copy(
                        home.component1(),
                        home.component2(),
                        home.component3(),
                        home.component4(),
                        home.component5(),
                        home.component6(),
                        home.component7(),
                        home.component8(),
                        home.component9(),
                        home.component10(),
                        home.component11(),
                        home.component12(),
                        home.component13(),
                        bool,
                        home.component15(),
                        home.component16(),
                        home.component17(),
                        home.component18(),
                        home.component19(),
                        home.component20(),
                        home.component21()
                    ), false
                )
                // Home ids 1 to 6 leave state.version unchanged.
                unit
            }

            2 -> {
                val bool2 = value as Boolean
                val home = state.home
                // Same pattern with the 6th component replaced.
                state.updateHome(
                    home.copy(
                        home.component1(),
                        home.component2(),
                        home.component3(),
                        home.component4(),
                        home.component5(),
                        bool2,
                        home.component7(),
                        home.component8(),
                        home.component9(),
                        home.component10(),
                        home.component11(),
                        home.component12(),
                        home.component13(),
                        home.component14(),
                        home.component15(),
                        home.component16(),
                        home.component17(),
                        home.component18(),
                        home.component19(),
                        home.component20(),
                        home.component21()
                    ), false
                )
                unit
            }

            3 -> {
                val bool3 = value as Boolean
                val home = state.home
                // Same pattern with the 19th component replaced.
                state.updateHome(
                    home.copy(
                        home.component1(),
                        home.component2(),
                        home.component3(),
                        home.component4(),
                        home.component5(),
                        home.component6(),
                        home.component7(),
                        home.component8(),
                        home.component9(),
                        home.component10(),
                        home.component11(),
                        home.component12(),
                        home.component13(),
                        home.component14(),
                        home.component15(),
                        home.component16(),
                        home.component17(),
                        home.component18(),
                        bool3,
                        home.component20(),
                        home.component21()
                    ), false
                )
                unit
            }

            4 -> {
                val bool4 = value as Boolean
                val home = state.home
                // Same pattern with the 18th component replaced.
                state.updateHome(
                    home.copy(
                        home.component1(),
                        home.component2(),
                        home.component3(),
                        home.component4(),
                        home.component5(),
                        home.component6(),
                        home.component7(),
                        home.component8(),
                        home.component9(),
                        home.component10(),
                        home.component11(),
                        home.component12(),
                        home.component13(),
                        home.component14(),
                        home.component15(),
                        home.component16(),
                        home.component17(),
                        bool4,
                        home.component19(),
                        home.component20(),
                        home.component21()
                    ), false
                )
                unit
            }

            5 -> {
                val bool5 = value as Boolean
                val home = state.home
                // Same pattern with the 17th component replaced.
                state.updateHome(
                    home.copy(
                        home.component1(),
                        home.component2(),
                        home.component3(),
                        home.component4(),
                        home.component5(),
                        home.component6(),
                        home.component7(),
                        home.component8(),
                        home.component9(),
                        home.component10(),
                        home.component11(),
                        home.component12(),
                        home.component13(),
                        home.component14(),
                        home.component15(),
                        home.component16(),
                        bool5,
                        home.component18(),
                        home.component19(),
                        home.component20(),
                        home.component21()
                    ), false
                )
                unit
            }

            6 -> {
                val bool6 = value as Boolean
                val home = state.home
                // Same pattern with the 16th component replaced.
                state.updateHome(
                    home.copy(
                        home.component1(),
                        home.component2(),
                        home.component3(),
                        home.component4(),
                        home.component5(),
                        home.component6(),
                        home.component7(),
                        home.component8(),
                        home.component9(),
                        home.component10(),
                        home.component11(),
                        home.component12(),
                        home.component13(),
                        home.component14(),
                        home.component15(),
                        bool6,
                        home.component17(),
                        home.component18(),
                        home.component19(),
                        home.component20(),
                        home.component21()
                    ), false
                )
                unit
            }

            7 -> {
                // The value is an index into DisplayFit.OPTIONS, not the factor itself; an index
                // outside OPTIONS throws.
                val index = value as Int
                val ctx = state.context
                // The chosen option is clamped to 0.85..1.0: an option of 0.8 becomes 0.85, and
                // 1.1 becomes 1.0.
                val coerced = DisplayFit.OPTIONS[index].coerceIn(0.85f, 1.0f)
                DisplayFit.factor = coerced
                // Written after the assignment, so it stores the value read back from
                // DisplayFit.factor.
                ctx.getSharedPreferences("melnerix_display", 0).edit()
                    .putFloat("screen_fit", DisplayFit.factor)
                    .apply()
                unit
            }

            8 -> {
                val bool7 = value as Boolean
                // This branch writes through the application context, while the others use
                // state.context directly.
                val ctx = state.context.applicationContext
                ctx.getSharedPreferences("nf_update_notice", 0).edit()
                    .putBoolean("notes_in_bell", bool7)
                    .apply()
                // Preference-only changes bump version so readers of the state refresh.
                state.version = state.version + 1
                unit
            }

            9 -> {
                val bool8 = value as Boolean
                val ctx = state.context
                ctx.getSharedPreferences("update_installer", 0).edit()
                    .putBoolean("auto_install", bool8)
                    .apply()
                state.version = state.version + 1
                unit
            }

            10 -> {
                val bool9 = value as Boolean
                val ctx = state.context
                ctx.getSharedPreferences("update_installer", 0).edit()
                    .putBoolean("classic_installer", !bool9)
                    .putBoolean("session_failed", false)
                    .apply()
                state.version = state.version + 1
                unit
            }

            11 -> {
                val bool10 = value as Boolean
                val ctx = state.context
                // The in-memory flag is set even without an active profile; only the stored copy
                // needs one.
                Tv2.premiumNetflix = bool10
                val pair = Tv2.activeProfile
                if (pair != null) {
                    val first = pair.first
                    val second = pair.second
                    // The key is per profile, with the pair's second value first: a pair ("s",
                    // "u") gives premium_netflix:u@s.
                    ctx.getSharedPreferences("tv2_theme_prefs", 0).edit()
                        .putBoolean("premium_netflix:$second@$first", bool10)
                        .apply()
                }
                unit
            }

            12 -> {
                val index2 = value as Int
                // Replaces the whole custom theme with the chosen scheme's; an index outside
                // TV2_SCHEMES throws.
                Tv2.setCustom(state.context, TV2_SCHEMES[index2].custom)
                unit
            }

            else -> {
                // Any id not listed above, including negative ones, lands here and sets the
                // od_quality best flag.
                val bool11 = value as Boolean
                val ctx = state.context
                ctx.getSharedPreferences("od_quality", 0).edit()
                    .putBoolean("best", bool11)
                    .apply()
                state.version = state.version + 1
                unit
            }
        }
    }
}
