/*
 * Shows one of three route-screen tips chosen by the tip_key Intent extra, and on the done button
 * stores that tip's seen flag in preferences and closes. Keys 0, 1 and 2 map to the new-route,
 * add-favourite-point and draw-lines tips. A missing extra gives -1, which, like any other unknown
 * key, shows empty text and saves nothing.
 */
package com.beldario.cityguides204.helper;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.beldario.cityguides204.R;

public class TipRightCornerActivity extends Activity {

    public final static int GENERATE_NEW_ROUTE = 0;
    public final static int ADD_POINT_FROM_FAVORITE = 1;
    public final static int SHOW_LINES_BTW_POINTS = 2;
    MyPreferencesManager myPreferencesManager;

    private String getTipText(int tipKey) {

        String tipContent = "";

        switch (tipKey) {

            case GENERATE_NEW_ROUTE:
                tipContent = getString(R.string.generate_new_route);
                break;

            case ADD_POINT_FROM_FAVORITE:
                tipContent = getString(R.string.add_point_from_favorite);
                break;

            case SHOW_LINES_BTW_POINTS:
                tipContent = getString(R.string.show_route_between_points);
                break;

            default:
                tipContent = "";
                break;
        }

        return tipContent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tip_right_coner);

        int tipKey = getIntent().getIntExtra("tip_key", -1);

        TextView tipContent = (TextView) findViewById(R.id.tip_right_coner_text);
        tipContent.setText(getTipText(tipKey));

        myPreferencesManager = new MyPreferencesManager(this);

        // Copied into a final local so that the anonymous click listener can read it.
        final int finalTipKey = tipKey;
        Button doneButton = (Button) findViewById(R.id.tip_right_coner_button);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each known key sets its own flag to 1: tip_routes_key_generate,
                // tip_routes_key_add_point or tip_routes_draw_offline. These preference names
                // differ from the constant names, so code that checks whether a tip was seen must
                // use these keys.
                if (finalTipKey == GENERATE_NEW_ROUTE) {
                    myPreferencesManager.saveIntPreferences("tip_routes_key_generate", 1);
                }

                if (finalTipKey == ADD_POINT_FROM_FAVORITE) {
                    myPreferencesManager.saveIntPreferences("tip_routes_key_add_point", 1);
                }

                if (finalTipKey == SHOW_LINES_BTW_POINTS) {
                    myPreferencesManager.saveIntPreferences("tip_routes_draw_offline", 1);
                }

                finish();
            }
        });
   }
}
