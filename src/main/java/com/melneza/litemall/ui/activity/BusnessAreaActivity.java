/*
 * Shows a goods list under a titled bar. It reads a title, a product name and a string map of
 * parameters from the launching intent, sets the title and a back button that finishes the
 * activity, then adds a GoodsListFragment into the fragment container and hands it the product
 * name and the map through its arguments.
 */
package com.melneza.litemall.ui.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.melneza.litemall.R;
import com.melneza.litemall.base.BaseActivity;
import com.melneza.litemall.ui.fragment.GoodsListFragment;

import java.util.HashMap;

public class BusnessAreaActivity extends BaseActivity {

    private FragmentManager fragmentManager;
    private FragmentTransaction fragmentTransaction;
    private GoodsListFragment fragment;
    private String productName;
    private String title;
    private HashMap<String, String> params;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_for_busness);
        productName = getIntent().getStringExtra("product_name");
        title = getIntent().getStringExtra("title");
        // The cast assumes the extra was stored as a HashMap of strings; when the extra is absent,
        // params is null and is passed on to the fragment as null.
        params = (HashMap<String, String>) getIntent().getSerializableExtra("params");
        initViews();
    }

    private void initViews() {
        TextView titleTv = (TextView) findViewById(R.id.title);
        titleTv.setText(title);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        fragmentManager = getSupportFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        fragment = new GoodsListFragment();
        fragmentTransaction.add(R.id.fragment_container, fragment).commit();
        // The arguments reuse the intent's keys, params and product_name, so the fragment reads
        // them under the same names.
        Bundle bundle=new Bundle();
        bundle.putSerializable("params",params);
        bundle.putSerializable("product_name",productName);
        fragment.setArguments(bundle);
    }

    @Override
    protected String getPageId() {
        return null;
    }
}
