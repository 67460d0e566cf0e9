/*
 * Carries the version code, optional name, notes and package path of an available update.
 */
package au.melnerix.tv

data class UpdateInfo(
    val versionCode: Int,
    val versionName: String?,
    val notes: String?,
    val apkPath: String?,
)
