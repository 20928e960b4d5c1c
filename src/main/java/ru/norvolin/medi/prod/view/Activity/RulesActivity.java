/*
 * Shows the agreement text behind a loading overlay. onCreate sets up the toolbar and views, then
 * calls updateData with true, which shows the overlay and requests the agreement. Calling
 * updateData with false and the text hides the overlay and displays the text.
 */
package ru.norvolin.medi.prod.view.Activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import ru.norvolin.medi.prod.R;

public class RulesActivity extends ParentActivity {

    ActionBar mActionBar;
    private RelativeLayout relDownload;
    private TextView textRules;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rules);

        Toolbar mActionBarToolbar = findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(mActionBarToolbar);

        mActionBar = getSupportActionBar();
        if (mActionBar != null) {
            mActionBar.setHomeButtonEnabled(true);
            mActionBar.setDisplayHomeAsUpEnabled(true);
        }

        textRules = findViewById(R.id.textRules);
        relDownload = findViewById(R.id.relDownload);

        updateData(true, "");
    }

    /**
     * The update flag picks the mode. When update is true the rules argument is ignored, which is
     * why onCreate passes an empty string.
     */
    public void updateData(Boolean update, String rules) {
        if (update) {
            relDownload.setVisibility(View.VISIBLE);
            textRules.setVisibility(View.GONE);
            // No callback is passed here, so the text appears only once updateData is called with
            // update set to false.
            jsonMethods.getAgreement();
        } else {
            relDownload.setVisibility(View.GONE);
            textRules.setVisibility(View.VISIBLE);
            textRules.setText(rules);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                finish();
                return true;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

}
