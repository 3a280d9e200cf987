/*
 * Dialog-styled screen that shows the terms of use and reports the choice through its activity
 * result. Agreeing stores true under "TermsOfService" in the private preferences of the same name
 * and returns RESULT_OK. Disagreeing returns RESULT_CANCELED. The result is set to 1 beforehand,
 * so leaving any other way returns 1. The link text opens an external terms page with ACTION_VIEW.
 */
package com.tordenex.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.TextView;

import com.ascendlearning.navigate2ereader.R;

public class TermsOfUseActivity extends Activity {
    public Button agreeButton, disagreeButton;
    TextView linkText;

    /**
     * On tablets the window is dimmed behind at 0.5 and sized from dimensions: full height with a
     * fixed width in landscape, full width with a fixed height in portrait. On phones only the dim
     * flag is set and the attributes are written back unchanged.
     */
    public static void applyDialogStyle(Activity activity) {
        activity.getWindow().setFlags(LayoutParams.FLAG_DIM_BEHIND, LayoutParams.FLAG_DIM_BEHIND);
        Resources res = activity.getResources();
        LayoutParams lp;
        if (activity.getResources().getBoolean(R.bool.isTablet)) {
            int currentOrientation = activity.getResources().getConfiguration().orientation;
            lp = activity.getWindow().getAttributes();
            lp.alpha = 1.0f;
            lp.dimAmount = 0.5f;
            if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                lp.gravity = Gravity.CENTER;
                lp.height = LayoutParams.MATCH_PARENT;
                lp.width = res.getDimensionPixelSize(R.dimen.filer_popup_width);
            } else {
                lp.gravity = Gravity.CENTER;
                lp.width = LayoutParams.MATCH_PARENT;
                lp.height = res.getDimensionPixelSize(R.dimen.filer_popup_height);
            }
        } else {
            lp = activity.getWindow().getAttributes();
        }
        activity.getWindow().setAttributes(lp);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Phones get BaseStyle; the theme is set before the content view is created.
        if (!getResources().getBoolean(R.bool.isTablet)) {
            setTheme(R.style.BaseStyle);
        }

        // requestWindowFeature has to come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        applyDialogStyle(this);


        setContentView(R.layout.terms_of_use);

        Intent resultIntent = new Intent();
        // 1 is neither RESULT_OK (-1) nor RESULT_CANCELED (0), so a back press reports a result
        // that matches neither button.
        setResult(1, resultIntent);

        agreeButton = (Button) findViewById(R.id.btn_agree);
        disagreeButton = (Button) findViewById(R.id.btn_disagree);
        linkText = (TextView) findViewById(R.id.txtLink);

        agreeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editor = getSharedPreferences("TermsOfService", Context.MODE_PRIVATE).edit();
                editor.putBoolean("TermsOfService", true);
                // commit writes the flag synchronously, before finish returns the result.
                editor.commit();
                Intent resultIntent = new Intent();
                setResult(Activity.RESULT_OK, resultIntent);
                finish();
            }
        });

        disagreeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent resultIntent = new Intent();
                setResult(Activity.RESULT_CANCELED, resultIntent);
                finish();
            }
        });

        linkText.setOnClickListener(new View.OnClickListener() {
            private final boolean mInitialized = true;

            @Override
            public void onClick(View v) {
                // The address is fixed here and opened by whatever app handles ACTION_VIEW for it.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://terms.example/terms-conditions.aspx"));
                startActivity(i);
            }
        });

    }
}
