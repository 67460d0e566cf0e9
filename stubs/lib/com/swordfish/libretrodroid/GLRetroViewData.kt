/*
 * Stand-in for LibretroDroid's GLRetroViewData (com.swordfish.libretrodroid is not served by the registry here; see
 * GUIDE "Stand-ins"). Only what the app sets: the core and the game the view loads.
 */
package com.swordfish.libretrodroid

import android.content.Context

class GLRetroViewData(context: Context) {
    /** The libretro core, a file on disk. */
    var coreFilePath: String? = null
    /** The game (ROM) the core loads, a file on disk. */
    var gameFilePath: String? = null
}
