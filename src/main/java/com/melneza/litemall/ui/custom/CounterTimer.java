/*
 * Forwards the CountDownTimer's ticks and its finish to an optional CounterListener; with no
 * listener set, both are dropped.
 */
package com.melneza.litemall.ui.custom;

import android.os.CountDownTimer;

public class CounterTimer extends CountDownTimer {

    private CounterListener counterListener;

    public CounterTimer(long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
    }

    public void setCounterListener(CounterListener counterListener) {
        this.counterListener = counterListener;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        if (counterListener != null) {
            // Integer division rounds down: 2999 ms left is reported as 2 seconds.
            counterListener.getCountDownTime((int) (millisUntilFinished / 1000));
        }
    }

    @Override
    public void onFinish() {
        if (counterListener != null) {
            // The listener is read at finish time, so one set after start still receives timeOver.
            counterListener.timeOver();
        }
    }
}
