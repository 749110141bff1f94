/*
 * Shows a one-off tip chosen by the tip_key Intent extra, then closes when the done button is
 * tapped. Key 0 shows the contact-page tip and key 1 the map tip. Any other key, including the -1
 * used when the extra is missing, shows empty text.
 */
package com.beldario.cityguides204.helper;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.beldario.cityguides204.R;

public class TipLeftRightActivity extends Activity {

    public final static int CONTACT_PAGE = 0;
    MyPreferencesManager myPreferencesManager;

    private String getTipText(int tipKey) {

        String tipContent = "";

        switch (tipKey) {

            case CONTACT_PAGE:
                tipContent = getString(R.string.tip_contact_page);
                break;

            case 1:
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
        setContentView(R.layout.tip_left_right);

        int tipKey = getIntent().getIntExtra("tip_key", -1);

        TextView tipContent = (TextView) findViewById(R.id.tip_left_right_text);
        tipContent.setText(getTipText(tipKey));

        myPreferencesManager = new MyPreferencesManager(this);

        final int finalTipKey = tipKey;
        Button doneButton = (Button) findViewById(R.id.tip_left_right_button);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only the contact-page tip sets a seen flag, tip_contact_page = 1; the map tip
                // closes without saving anything.
                if (finalTipKey == CONTACT_PAGE) {
                    myPreferencesManager.saveIntPreferences("tip_contact_page", 1);
                }

                finish();
            }
        });
   }
}
