/*
 * Asks for a group name, passes it to IxdavioActivity.KitchenFragment.newgp, and closes. All four
 * window transitions are set to 180 ms fades. The close button, the create button and the back key
 * all leave through onBackPressed.
 */
package com.ixdavio;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.transition.Fade;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class AddGPActivity extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setExitTransition(new Fade().setDuration(180));
        getWindow().setReenterTransition(new Fade().setDuration(180));
        getWindow().setEnterTransition(new Fade().setDuration(180));
        getWindow().setReturnTransition(new Fade().setDuration(180));


        setContentView(R.layout.activity_add_gp);

        Button b1 = (Button) findViewById(R.id.bt_close);
        b1.setOnClickListener(
               new View.OnClickListener() {
                   @Override
                   public void onClick(View v) {
                       onBackPressed();
                   }
               }
        );

        //监听第二个按钮



        Button b2 = (Button) findViewById(R.id.button);
        b2.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Prefixing "" turns the Editable returned by getText into a String.
                        String newgp = ""+((EditText)findViewById(R.id.newgp)).getText();
                        // Blank input such as "   " becomes a fixed default group name; anything
                        // else is trimmed, so " Work " is passed on as "Work".
                        if(newgp!=null&&newgp.trim().equals(""))newgp="新建组";
                        else newgp=newgp.trim();
                        // The group is created before onBackPressed, so IxdavioActivity is
                        // notified only after the new group exists.
                        IxdavioActivity.KitchenFragment.newgp(newgp);
                        onBackPressed();
                    }
                }
        );
    }

    @Override
    public void onBackPressed() {
        // Every exit goes through here (close button, create button, back key), so
        // IxdavioActivity is always told before the screen closes.
        IxdavioActivity.backfromnewgp();
        super.onBackPressed();
    }
}
