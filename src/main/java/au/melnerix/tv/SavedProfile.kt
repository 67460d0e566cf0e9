/*
 * Login profile: server, user name, optional id, token and theme skin.
 */
package au.melnerix.tv

data class SavedProfile(val serverUrl: String, val username: String, val userId: String?, val accessToken: String?, val themeSkin: String?)
