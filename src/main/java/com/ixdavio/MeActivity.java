package com.ixdavio;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.ixdavio.SwipeBack.SwipeBackActivity;
import com.ixdavio.models.ExBitmap;

/**
 * The profile screen: the avatar and the way to WebDAV backup.
 */
public class MeActivity extends SwipeBackActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_me);
        ((ImageView) findViewById(R.id.metx)).setImageBitmap(ExBitmap.bitmaptxhdbg);
        findViewById(R.id.medav).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MeActivity.this, WebDavActivity.class));
            }
        });
    }
}
