/*
 * Shows the rebate amount passed as "yongjin" after a review is submitted, and hands any coin
 * awards in "list" to DialogHelper to show as dialogs. The back button just closes the page; the
 * confirm button closes it and opens PddOrderListActivity.
 */
package com.melneza.litemall.ui.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.melneza.litemall.R;
import com.melneza.litemall.base.BaseActivity;
import com.melneza.litemall.common.DialogHelper;
import com.melneza.litemall.model.CoinAward;

import java.util.ArrayList;

public class UpLoadCommentSuccessActivity extends BaseActivity {
    private TextView yongjinView;
    private TextView confirmButton;
    private double yongjin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_home_litemall_upload_comment_success_activity);
        yongjin = getIntent().getDoubleExtra("yongjin", 0.0);

        findViewById(R.id.mail_home_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        yongjinView = (TextView) findViewById(R.id.yongjin_tv);
        confirmButton = (TextView) findViewById(R.id.confirm);
        confirmButton.setTextColor(Color.parseColor("#14192d"));
        // The double is printed after the ¥ sign, for example 1.5 as "¥1.5", or "¥NaN" when the
        // caller passed NaN.
        yongjinView.setText("¥"+yongjin);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // finish only marks the activity to end, so the startActivity call after it still
                // runs.
                finish();
                startActivity(new Intent(UpLoadCommentSuccessActivity.this, PddOrderListActivity.class));
            }
        });

        // This is null when the caller sent no award list and is passed on unchanged.
        ArrayList<CoinAward> list = (ArrayList<CoinAward>) getIntent().getSerializableExtra("list");
        DialogHelper.showTaskDialogs(this,list);
    }

    @Override
    protected String getPageId() {
        return "p_upload_comment_success_activity";
    }
}
