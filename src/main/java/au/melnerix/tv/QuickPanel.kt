package au.melnerix.tv

import android.provider.Settings

// Quick Settings panel: its tiles and, per tile, the system Settings pages to open.
class QuickPanel {
    /**
     * In pages(), entries containing "/" are components, and the rest are actions.
     */
    companion object {
        /**
         * Tile ids are the keys pages() matches. The melnerix, theme, volume and all tiles match
         * none, so they get an empty list.
         */
        val TILES = listOf(
            QuickTile(8, "melnerix", "MELNERIX settings", "Layout, look, profiles"),
            QuickTile("theme", "Theme", "OK for the next one", true),
            QuickTile(4, "volume-down", "Volume down", null),
            QuickTile(4, "volume-up", "Volume up", null),
            QuickTile(4, "wifi", "Wi-Fi & network", null),
            QuickTile(12, "bluetooth", "Remotes & Bluetooth", null),
            QuickTile(8, "sound", "Sound", "Audio output"),
            QuickTile(8, "screensaver", "Screensaver", "Start it now"),
            QuickTile(12, "accessibility", "Accessibility", null),
            QuickTile(8, "all", "All settings", "Everything on this TV")
        )

        // Candidates for a tile in the order to try them: "package/.Activity" components
        // or intent actions. Unknown tiles have none.
        fun pages(id: String) = when (id) {
            "wifi" -> listOf(
                "com.android.tv.settings/.connectivity.NetworkActivity",
                Settings.ACTION_WIFI_SETTINGS, Settings.ACTION_WIRELESS_SETTINGS
            )
            "sound" -> listOf(
                "com.android.tv.settings/.device.displaysound.DisplaySoundActivity",
                "com.android.tv.settings/.device.sound.SoundActivity",
                Settings.ACTION_SOUND_SETTINGS, Settings.ACTION_DISPLAY_SETTINGS
            )
            "accessibility" -> listOf(
                "com.android.tv.settings/.accessibility.AccessibilityActivity",
                Settings.ACTION_ACCESSIBILITY_SETTINGS
            )
            "bluetooth" -> listOf(
                "com.android.tv.settings/.accessories.AddAccessoryActivity",
                "com.google.android.intent.action.CONNECT_INPUT",
                Settings.ACTION_BLUETOOTH_SETTINGS
            )
            "screensaver" -> listOf(
                "com.android.systemui/.Somnambulator",
                "com.android.tv.settings/.device.display.daydream.DaydreamActivity",
                Settings.ACTION_DREAM_SETTINGS
            )
            else -> emptyList()
        }
    }
}
