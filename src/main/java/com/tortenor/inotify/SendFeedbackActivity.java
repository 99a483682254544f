/*
 * Collects a name, feedback text and a feedback type from the send_feedback layout and hands them
 * to an email app through an ACTION_SEND chooser addressed to the app_author_email string.
 * onCreate warns early if SystemUtil finds no email account, and sendFeedback checks again before
 * reading the form, so the send path never starts without one. The screen still opens when the
 * account is missing.
 */
package com.tortenor.inotify;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.tortenor.inotify.util.ActivityUtil;
import com.tortenor.inotify.util.SystemUtil;

public class SendFeedbackActivity extends SherlockActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.send_feedback);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setSubtitle(getString(R.string.feedback));
        if (!SystemUtil.isEmailAccountExist(this))
            ActivityUtil.promptAddAccountDialog(this);
    }

    /**
     * The View argument is not read. Checks run in order (account, trimmed name, trimmed body) and
     * stop at the first failure, so only one prompt or toast shows per tap.
     */
    public void sendFeedback(View button) {
        if (!SystemUtil.isEmailAccountExist(this))
            ActivityUtil.promptAddAccountDialog(this);
        else {
            EditText editTextName = (EditText) this.findViewById(R.id.EditTextName);
            String name = editTextName.getText().toString().trim();

            EditText editTextFeedbackBody = (EditText) this.findViewById(R.id.EditTextFeedbackBody);
            String body = editTextFeedbackBody.getText().toString().trim();

            if (name.length() == 0) {
                Toast.makeText(this, getString(R.string.enter_your_name), Toast.LENGTH_SHORT).show();
                return;
            }

            if (body.length() == 0) {
                Toast.makeText(this, getString(R.string.enter_your_feedback), Toast.LENGTH_SHORT).show();
                return;
            }

            Spinner spinnerFeedbackType = (Spinner) this.findViewById(R.id.SpinnerFeedbackType);

            String feedbackType = spinnerFeedbackType.getSelectedItem().toString();

            // message/rfc822 limits the chooser to apps that handle email; the subject joins the
            // spinner item and the name, so type Bug and name Tester give "Bug feedback from
            // Tester".
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("message/rfc822");
            i.putExtra(Intent.EXTRA_EMAIL, new String[]{getResources().getString(R.string.app_author_email)});
            i.putExtra(Intent.EXTRA_SUBJECT, feedbackType + " feedback from " + name);
            i.putExtra(Intent.EXTRA_TEXT, body);
            try {
                startActivity(Intent.createChooser(i, "Send mail..."));
                // finish runs only if the chooser started; when no app matches, the exception
                // skips it and the form keeps its input.
                finish();
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        ActivityUtil.onOptionsItemSelected(this, item);
        return super.onOptionsItemSelected(item);
    }

}
