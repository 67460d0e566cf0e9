package au.melnerix.tv

/**
 * Temperature unit of the home weather (HomePrefs.tempUnit, stored by name). AUTOMATIC follows
 * the place's country (Weather.usesFahrenheit); [label] is the Settings choice text.
 */
enum class TempUnit(val label: String) {
    AUTOMATIC("Automatic"),
    CELSIUS("°C"),
    FAHRENHEIT("°F"),
}
