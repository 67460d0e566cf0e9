/*
 * Shows the add-site screen and sends three triggers (a button click, an editor action and an
 * Enter key press) to one save action built over the URL field.
 */
package au.melnerix.tv;

import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

public final class AddSiteActivity extends AppCompatActivity {
    public static final int $r8$clinit = 0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_site);
        final EditText editText = (EditText) findViewById(R.id.url_input);
        Button button = (Button) findViewById(R.id.save_button);
        // Focus starts in the URL field, so typing can begin without moving to it first.
        editText.requestFocus();
        // All three listeners share this one object, so each trigger runs the same save.
        final SiteSaveAction saveAction = new SiteSaveAction(editText, 11, this);
        button.setOnClickListener(new AddSiteClickListener(0, saveAction));
        editText.setOnEditorActionListener(new AddSiteEditorActionListener(saveAction));
        editText.setOnKeyListener(new AddSiteKeyListener(saveAction));
    }
}
