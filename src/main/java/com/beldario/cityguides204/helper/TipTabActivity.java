/*
 * Shows a search or map tip chosen by the tip_key Intent extra; when done is tapped it saves that
 * tip's seen flag and closes.
 */
package com.beldario.cityguides204.helper;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.beldario.cityguides204.R;

public class TipTabActivity extends Activity {

    /**
     * Keys start at 1 here, so 0, like the -1 default for a missing extra, falls to the default
     * case and shows an empty tip.
     */
    public final static int SEARCH = 1;
    public final static int MAP = 2;
    MyPreferencesManager myPreferencesManager;

    private String getTipText(int tipKey) {

        String tipContent = "";

        switch (tipKey) {

            case SEARCH:
                tipContent = getString(R.string.tip_search);
                break;

            case MAP:
                tipContent = getString(R.string.tip_map);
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
        setContentView(R.layout.tip_three_tab);

        int tipKey = getIntent().getIntExtra("tip_key", -1);

        TextView tipContent = (TextView) findViewById(R.id.tip_three_tab_text);
        tipContent.setText(getTipText(tipKey));

        myPreferencesManager = new MyPreferencesManager(this);

        // Final copy captured by the listener below.
        final int finalTipKey = tipKey;
        Button doneButton = (Button) findViewById(R.id.tip_three_tab_button);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // MAP stores tip_tab_key_map and SEARCH stores tip_tab_key_search, each set to 1;
                // any other key closes without saving.
                if (finalTipKey == MAP) {
                    myPreferencesManager.saveIntPreferences("tip_tab_key_map", 1);
                }

                if (finalTipKey == SEARCH) {
                    myPreferencesManager.saveIntPreferences("tip_tab_key_search", 1);
                }

                finish();
            }
        });
   }
}
