package au.melnerix.tv

/** What the home-screen wizard (MainActivity.startWizard) walks the user through. */
enum class WizardMode { MAKE_HOME, BACK_TO_GOOGLE }

/**
 * One step of the home-screen wizard (OdFocus.currentStep): its title and text, the label of the
 * button that OK presses, what OK opens ([targetPackage]: a package whose app details page opens,
 * or "settings:…" / "melnerix:…"; null closes the wizard), the step number, whether this is the
 * last step, and the pairing page's address when there is one.
 */
data class WizardStep(
    val title: String,
    val body: String,
    val button: String?,
    val targetPackage: String?,
    val step: Int,
    val done: Boolean,
    val webAddress: String?,
)
