/*
 * Keeps the arguments for ReadTimeView and builds a new view on each createView call; clear drops
 * the context and color but keeps the source.
 */
package com.melneza.litemall.ui.readtask;

import android.content.Context;

public class ReadTimeViewFactory extends ReadTimeViewProducer {
    private Context context;
    private String color;
    private String source;

    public ReadTimeViewFactory(Context context, String color, String source) {
        this.context = context;
        this.color = color;
        this.source = source;
    }

    /**
     * 生产看板View
     */
    public ReadTimeView createView() throws Exception {
        return new ReadTimeView(context, color, source);
    }

    public void clear() {
        context = null;
        color = "";
    }
}
