/*
 * Shows a styled toast for a chosen time by re-showing one shared Toast from a background thread
 * about once a second until the timeout passes. show builds the toast view on first use, sets the
 * text and timeout, and starts a new thread on every call. hide, pause and resume only write
 * volatile flags that every running thread reads on each tick. hide ends the loop, and pause makes
 * each tick cancel the toast instead of showing it.
 */
package com.m95e.plugin;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.m95e.utils.Helper;

public class ToastEx {

    private static Toast    _toast      = null;
    private static TextView _txtMsg     = null;

    /**
     * Shared by every running show thread, so a later show or hide changes the limit those threads
     * compare against.
     */
    private static volatile long    _timeout    = 0;
    private static volatile boolean _paused     = false;

    public static void show(Activity activity, String message, long timeout) {
        if (_toast == null) {
            _toast = Toast.makeText(activity, "", Toast.LENGTH_SHORT);

            LinearLayoutEx outer = new LinearLayoutEx(activity);
            int padding = Helper.getDensitySize(13);
            outer.setPadding(padding, padding, padding, padding);
            outer.setBorderBlur(true, padding, Color.parseColor("#707070"));

            LinearLayoutEx inner = new LinearLayoutEx(activity);
            inner.setBackground(Color.parseColor("#000000"), true);
            outer.addView(inner);

            android.widget.LinearLayout.LayoutParams llp;
            llp = new android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.FILL_PARENT,
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
            llp.gravity = Gravity.CENTER_VERTICAL;
            llp.setMargins(Helper.getDensitySize(8), Helper.getDensitySize(8), Helper.getDensitySize(8),
                    Helper.getDensitySize(8));

            _txtMsg = new TextView(activity);
            _txtMsg.setTextSize(16);
            _txtMsg.setTextColor(Color.parseColor("#ffffff"));
            _txtMsg.setGravity(Gravity.CENTER_VERTICAL);

            inner.addView(_txtMsg, llp);

            _toast.setView(outer);
            _toast.setDuration(Toast.LENGTH_SHORT);
        }

        _txtMsg.setText(message);
        _timeout = timeout;

        Thread t = new Thread() {
            long timeElapsed = 0;

            public void run() {
                try {
                    // Elapsed time is measured rather than counted. With 3000 ms the loop runs
                    // about four times, after roughly 0, 1000, 2000 and 3000 ms, then stops near
                    // 4000 and cancels.
                    while (timeElapsed <= _timeout) {
                        long start = System.currentTimeMillis();
                        // Re-showing each second keeps the short toast on screen past its own
                        // duration.
                        if (!_paused) _toast.show();
                        else _toast.cancel();
                        sleep(1000);
                        timeElapsed += (System.currentTimeMillis() - start);
                    }
                    _toast.cancel();
                } catch (InterruptedException e) {
                }
            }
        };

        t.start();

    }

    public static void hide() {
        _timeout = 0;
    }

    public static void pause() {
        _paused = true;
    }

    public static void resume() {
        _paused = false;
    }
}
