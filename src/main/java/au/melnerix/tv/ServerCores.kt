package au.melnerix.tv

import android.content.Context
import android.os.Build
import java.io.File

/**
 * The libretro cores kept in the app's files dir.
 *
 * Layout: `<ABI>/lib<core>_libretro_android.so` under `retro/cores`.
 */
object ServerCores {

    /** Preference order for the native-library ABI. */
    val ABIS = listOf("arm64-v8a", "armeabi-v7a")

    /**
     * ABI to use for this device's cores: the first of [ABIS] the device supports, or the first
     * of [ABIS] if none match.
     */
    fun abi(): String =
        ABIS.firstOrNull { it in Build.SUPPORTED_ABIS } ?: ABIS.first()

    /** Where a core is stored on disk. */
    fun coreFile(context: Context, core: String): File =
        File(File(context.filesDir, "retro/cores"), "${abi()}/lib${core}_libretro_android.so")
}
