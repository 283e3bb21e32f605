/*
 * Displays notebooks from GP in a list inside a card, placed at a vertical offset given by the y
 * extra, over a background that closes the screen when tapped. A tap on a notebook opens
 * InsNBActivity, and a long press opens NBActivity. Both pass the id, name and color as string
 * extras.
 */
package com.ixdavio;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.transition.Fade;
import android.view.View;
import android.view.ViewGroup;

import com.ixdavio.adapters.SuperNBAdapter;
import com.ixdavio.models.GP;
import com.ixdavio.models.NB;

import java.util.List;

public class SXActivity extends AppCompatActivity {

    RecyclerView recyclerView;
    SuperNBAdapter superNBAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Zero-length fades make opening, leaving and returning to this screen instant.
        getWindow().setExitTransition(new Fade().setDuration(0));
        getWindow().setReenterTransition(new Fade().setDuration(0));
        getWindow().setEnterTransition(new Fade().setDuration(0));
        getWindow().setReturnTransition(new Fade().setDuration(0));
        setContentView(R.layout.activity_sx);

        recyclerView = (RecyclerView) findViewById(R.id.sxrcl);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        //cardView's layout
        CardView cd = (CardView)findViewById(R.id.dynacard);
        ViewGroup.MarginLayoutParams margin=new ViewGroup.MarginLayoutParams(cd.getLayoutParams());
        // y is the card's top margin in pixels. A missing or empty value falls back to 700.
        String y = getIntent().getStringExtra("y");
        if(y==null||y.equals(""))
            y = "700";
        // Margins are left 20, top y, right 0 and bottom 50, all in pixels.
        margin.setMargins(20, Integer.parseInt(y), 0, 50);

        // Only the size and margins carry over into the new CoordinatorLayout params.
        CoordinatorLayout.LayoutParams layoutParams = new CoordinatorLayout.LayoutParams(margin);

        cd.setLayoutParams(layoutParams);

        List<NB> mdata = new GP().getGPsNBs(this);

        superNBAdapter = new SuperNBAdapter(this, mdata,recyclerView);

        recyclerView.setAdapter(superNBAdapter);

        CoordinatorLayout coordinatorLayout = (CoordinatorLayout)findViewById(R.id.sxcontainer);
        // Taps outside the card reach the container and close the screen.
        coordinatorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        superNBAdapter.setOnClickListener(new SuperNBAdapter.OnClickListener() {
            @Override
            public void onClick(NB nb) {
                // Here the id goes under "iid", not the nbid key that NBActivity reads.
                startActivity(new Intent(SXActivity.this,InsNBActivity.class).
                        putExtra("iid",nb.iid+"").putExtra("nbn",nb.nbn).
                        putExtra("bg",nb.bg+""));

            }
        });
        // Every extra, the color included, is sent as a string, since NBActivity reads bg with
        // getStringExtra and Integer.parseInt.
        superNBAdapter.setOnLongClickListener(new SuperNBAdapter.OnLongClickListener() {
            @Override
            public void onLongClick(NB nb) {
                // A long press opens the settings screen, which reads the id as "nbid".
                startActivity(new Intent(SXActivity.this,NBActivity.class).
                        putExtra("nbid",nb.iid+"").putExtra("nbn",nb.nbn).
                        putExtra("bg",nb.bg+""));
            }
        });
    }

}
