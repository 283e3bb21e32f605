/*
 * Shows a confirmation screen whose title, body and button text come from the "title", "cont" and
 * "qr" intent extras, then reports the user's choice back to the caller as an activity result.
 * Tapping the surrounding container cancels. Tapping the button runs the step chosen by the
 * numeric "action" extra on the id in "iid": it deletes a group or a notebook, or does nothing,
 * before closing.
 */
package com.ixdavio;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.transition.Fade;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class DialogActivity extends AppCompatActivity {

    String iid, action;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All four window transitions use the same 70 ms fade, so the dialog fades both in and out
        // when opened with a scene transition.
        getWindow().setExitTransition(new Fade().setDuration(70));
        getWindow().setReenterTransition(new Fade().setDuration(70));
        getWindow().setEnterTransition(new Fade().setDuration(70));
        getWindow().setReturnTransition(new Fade().setDuration(70));
        setContentView(R.layout.activity_dialog);
        Intent intent = getIntent();
        action = intent.getStringExtra("action");
        iid = intent.getStringExtra("iid");
        TextView title = (TextView) findViewById(R.id.dltitle);
        TextView cont = (TextView) findViewById(R.id.dlcont);
        Button qr = (Button) findViewById(R.id.dlqr);
        title.setText(intent.getStringExtra("title"));
        cont.setText(intent.getStringExtra("cont"));
        qr.setText(intent.getStringExtra("qr"));
        // A tap on the container outside the dialog content closes it with RESULT_CANCELED.
        findViewById(R.id.dlcontainer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                onBackPressed();
            }
        });
        qr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The "action" extra is a string parsed here; a value other than -1, 0 or 1
                // matches no case, and the button then does nothing.
                switch (Integer.parseInt(action)){
                    case -1: // nothing
                        setResult(RESULT_OK);
                        onBackPressed();
                        break;
                    case 0: // del_g
                        GroupActivity.delG(iid);
                        // Result code 1, not RESULT_OK, is the value GroupActivity's
                        // onActivityResult waits for before leaving the deleted group's screen.
                        setResult(1);
                        onBackPressed();
                        break;
                    case 1:// del_n
                        NBActivity.delNB(iid);
                        setResult(1);
                        onBackPressed();
                        break;
                }
            }
        });
    }
}
