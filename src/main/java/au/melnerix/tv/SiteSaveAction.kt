package au.melnerix.tv

import android.app.Activity
import android.widget.EditText
import java.util.UUID

/**
 * The add-site save shared by the Save button, the keyboard action and the Enter key: the typed URL
 * becomes a new site, named from its host, at the head of the stored list (home shows the first two sites,
 * HomeLayout.catalog), and the activity closes.
 * [classId] 11 is the save's id in the merged class this came from; it is the only action here.
 */
class SiteSaveAction(private val input: EditText, private val classId: Int, private val activity: Activity) {
    fun invoke() {
        val url = input.text.toString().trim()
        // Blank input saves nothing and leaves the screen open.
        if (url.isBlank()) return
        save(activity, listOf(Site(UUID.randomUUID().toString(), deriveNameFromUrl(url), url, null)) + load(activity))
        activity.finish()
    }
}
