/*
 * Bundles an IptvModel with a numeric classId, so that one Function2 object taking a ComposerImpl
 * and an Int can stand in for any of many composable screens and effects. invoke switches on
 * classId and picks one target. It calls that target with the stored model, the composer it was
 * handed, and updateChangedFlags(1) as the flags argument. The model and classId are fixed at
 * construction, so an instance always calls the same target with the same model, and only the
 * composer varies between calls. Any classId not listed falls through to IptvSearch.
 */
package au.melnerix.tv

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.updateChangedFlags

/**
 * model is the only data forwarded, and classId picks the target. Any Int is accepted, so a wrong
 * id runs a different composable rather than failing.
 */
class IptvGuideKtExternalSyntheticLambda0(
    private val model: IptvModel,
    flags: Int,
    private val classId: Int,
) : Function2<ComposerImpl, Int, Unit> {
    /**
     * Each branch makes one call and returns Unit. Nothing is cached between calls, so the target
     * reads the current state of model each time invoke runs.
     */
    override fun invoke(composer: ComposerImpl, changed: Int) {
        // Some ids share a target: 3 and 4 run IptvLayers, 5 and 9 run IptvToastLayer, 6 through 8
        // run IptvPlayCaption, 10 and 11 run IptvPhaseLayers, and 12 and 13 run IptvNumericEntry.
        // Editing one branch of such a group leaves the others unchanged.
        when (classId) {
            0 -> {
                // Every branch passes arguments in the order model, composer, flags, so a target
                // added here must take those three parameters in that order.
                GuideEffects(
                    model,
                    composer,
                    updateChangedFlags(
                        1,
                    ),
                )
            }
            1 -> {
                Effects(
                    model,
                    composer,
                    updateChangedFlags(
                        1,
                    ),
                )
            }
            2 -> {
                IptvReadyLayers(
                    model,
                    composer,
                    updateChangedFlags(
                        1,
                    ),
                )
            }
            3 -> {
                IptvLayers(
                    model,
                    composer,
                    updateChangedFlags(
                        1,
                    ),
                )
            }
            4 -> {
                IptvLayers(
                    model,
                    composer,
                    updateChangedFlags(
                        1,
                    ),
                )
            }
            5 -> {
                IptvToastLayer(
                    model,
                    composer,
                    updateChangedFlags(
                        1,
                    ),
                )
            }
            6 -> {
                IptvPlayCaption(
                    model,
                    composer,
                    updateChangedFlags(
                        1,
                    ),
                )
            }
            7 -> {
                IptvPlayCaption(
                    model,
                    composer,
                    updateChangedFlags(
                        1,
                    ),
                )
            }
            8 -> {
                IptvPlayCaption(
                    model,
                    composer,
                    updateChangedFlags(
                        1,
                    ),
                )
            }
            9 -> {
                IptvToastLayer(
                    model,
                    composer,
                    updateChangedFlags(
                        1,
                    ),
                )
            }
            10 -> {
                IptvPhaseLayers(
                    model,
                    composer,
                    updateChangedFlags(
                        1,
                    ),
                )
            }
            11 -> {
                IptvPhaseLayers(
                    model,
                    composer,
                    updateChangedFlags(
                        1,
                    ),
                )
            }
            12 -> {
                IptvNumericEntry(
                    model,
                    composer,
                    updateChangedFlags(
                        1,
                    ),
                )
            }
            13 -> {
                IptvNumericEntry(
                    model,
                    composer,
                    updateChangedFlags(
                        1,
                    ),
                )
            }
            14 -> {
                IptvWatchingLayer(
                    model,
                    composer,
                    updateChangedFlags(
                        1,
                    ),
                )
            }
            15 -> {
                IptvPhaseButtons(
                    model,
                    composer,
                    updateChangedFlags(
                        1,
                    ),
                )
            }
            // Ids 14 to 18 cover the watching layer, phase buttons, browser, channel overlay and
            // guide. Each receives the whole model rather than a part of it, so all the state they
            // read comes from this one object.
            16 -> {
                IptvBrowser(
                    model,
                    composer,
                    updateChangedFlags(
                        1,
                    ),
                )
            }
            17 -> {
                IptvChannelOverlay(
                    model,
                    composer,
                    updateChangedFlags(
                        1,
                    ),
                )
            }
            18 -> {
                IptvGuide(
                    model,
                    composer,
                    updateChangedFlags(
                        1,
                    ),
                )
            }
            19 -> {
                // Ids 19 to 27 reach the settings, languages, modal, link, description, look
                // picker, categories and search-effect composables with the same three arguments.
                SettingsEffects(
                    model,
                    composer,
                    updateChangedFlags(
                        1,
                    ),
                )
            }
            20 -> {
                IptvLanguages(
                    model,
                    composer,
                    updateChangedFlags(
                        1,
                    ),
                )
            }
            21 -> {
                IptvSettings(
                    model,
                    composer,
                    updateChangedFlags(
                        1,
                    ),
                )
            }
            22 -> {
                IptvModalLayer(
                    model,
                    composer,
                    updateChangedFlags(
                        1,
                    ),
                )
            }
            23 -> {
                IptvLinkScreen(
                    model,
                    composer,
                    updateChangedFlags(
                        1,
                    ),
                )
            }
            24 -> {
                DescriptionEffects(
                    model,
                    composer,
                    updateChangedFlags(
                        1,
                    ),
                )
            }
            25 -> {
                LookPicker(
                    model,
                    composer,
                    updateChangedFlags(
                        1,
                    ),
                )
            }
            26 -> {
                IptvCategories(
                    model,
                    composer,
                    updateChangedFlags(
                        1,
                    ),
                )
            }
            27 -> {
                SearchEffects(
                    model,
                    composer,
                    updateChangedFlags(
                        1,
                    ),
                )
            }
            else -> {
                // Reached for id 28 and for every other unlisted value, negatives included, so an
                // out-of-range id runs IptvSearch instead of throwing.
                IptvSearch(
                    model,
                    composer,
                    updateChangedFlags(
                        1,
                    ),
                )
            }
        }
    }
}
