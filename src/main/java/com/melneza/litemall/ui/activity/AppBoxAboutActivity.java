/*
 * Shows the about screen: a fixed title, a back control that closes the page, and the version name
 * and channel from GlobalConfig, each formatted into the template held in its string resource.
 */
package com.melneza.litemall.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.melneza.baseutils.GlobalConfig;
import com.melneza.litemall.R;
import com.melneza.litemall.base.BaseActivity;

public class AppBoxAboutActivity extends BaseActivity {
    @Override
    protected String getPageId() {
        return "p_user_setting_about";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_about_layout);
        TextView titleText = (TextView) findViewById(R.id.title);
        titleText.setText(getString(R.string.setting_abunt_text));
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Only the version line is wrapped in a try block, so an exception there leaves that
        // line's text as it is, and the channel line below is still filled in.
        try {
            TextView textView = (TextView) findViewById(R.id.setting_versionname);
            textView.setText(String.format(getString(R.string.setting_versionname), GlobalConfig.getInstance().getVersionName()));
        } catch (Exception e) {

        }
        TextView channelText = (TextView) findViewById(R.id.setting_channel);
        channelText.setText(String.format(getString(R.string.setting_channel), GlobalConfig.getInstance().getChannel()));
    }
}
