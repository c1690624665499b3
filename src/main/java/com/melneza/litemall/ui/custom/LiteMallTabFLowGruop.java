package com.melneza.litemall.ui.custom;

import android.content.Context;
import android.util.AttributeSet;

import com.zhy.view.flowlayout.TagFlowLayout;

/**
 * The row of spec values in the goods detail chooser.
 */
public class LiteMallTabFLowGruop extends TagFlowLayout {

    public LiteMallTabFLowGruop(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
