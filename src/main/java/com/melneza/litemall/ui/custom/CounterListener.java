package com.melneza.litemall.ui.custom;

public interface CounterListener {

    /**
     * Called on every tick with the whole seconds left.
     */
    void getCountDownTime(int time);

    void timeOver();
}
