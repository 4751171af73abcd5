package com.solvalix.StrelkaGPS;

import android.os.Bundle;
import android.view.View;

/**
 * Screen with a single pro purchase entry. It takes color callbacks through ColorSelectedListener,
 * which pass a view ID and a color.
 */
public class SetBWColorsActivity extends android.support.v4.app.FragmentActivity implements ColorSelectedListener {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setclrbw);
        setTitle(getString(R.string.bwcolorstitle));
        MenuItemView aboutView = new MenuItemView(this, R.id.cmdAbout1, R.drawable.shop, R.string.buyPRO,0,0);
        aboutView.setDescr(R.string.buyPROSummary);
        aboutView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });


    }

    @Override
    public void onColorSelected(int ID, int color) {

    }
}
