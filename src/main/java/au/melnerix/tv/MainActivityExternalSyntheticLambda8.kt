/*
 * Dialog click listener for MainActivity: id 0 signs the user out, and any other id opens
 * AddSiteActivity. Neither the dialog nor the button pressed is read.
 */
package au.melnerix.tv

import android.content.Intent

// One class backs several dialog actions; classId selects which one runs.
class MainActivityExternalSyntheticLambda8(
    private val activity: MainActivity,
    private val classId: Int,
) : android.content.DialogInterface.OnClickListener {
    override fun onClick(
        dialog: android.content.DialogInterface,
        which: Int,
    ) =
        when (classId) {
            0 -> {
                activity.signOut()
            }

            else -> {
                activity.startActivity(
                    Intent(
                        activity,
                        AddSiteActivity::class.java
                    )
                )
            }
        }
}
