/*
 * Keeps one shared progress dialog in static fields, holding a spinner, a message line and a
 * cancel image. create must run before setOnCancelListener or set, because both use the dialog it
 * stores, and later create calls are ignored. set changes the text and shows or hides the dialog.
 * On its first call, set also lays the three views out in a row and installs them as the dialog's
 * content. Tapping the cancel image cancels the dialog, which reaches the listener that
 * setOnCancelListener registered.
 */
package com.m95e.plugin;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.m95e.utils.Helper;
import com.m95e.utils.R;

public class ProgressDialogEx {

    private static ProgressDialog _progress         = null;

    private static Activity       _activity         = null;
    private static ProgressBar    _pbSpinner        = null;
    private static ImageView      _imgCancel        = null;
    private static TextView       _txtMsg           = null;
    /**
     * True once set has installed the custom layout, so the views are added to a container only
     * once.
     */
    private static boolean        _added            = false;

    public static void create(Activity activity) {
        // The null check makes create run its body once, so the dialog and views stay bound to the
        // first activity passed.
        if (_progress == null) {
            _activity = activity;
            _progress = new ProgressDialog(_activity);
            // The back key cancels the dialog, but a touch outside it does not.
            _progress.setCancelable(true);
            _progress.setCanceledOnTouchOutside(false);
            _pbSpinner = new ProgressBar(_activity);
            _pbSpinner.setIndeterminate(true);

            _txtMsg = new TextView(_activity);
            _txtMsg.setTextSize(16);
            _txtMsg.setTextColor(Color.parseColor("#ffffff"));
            _txtMsg.setGravity(Gravity.CENTER_VERTICAL);

            _imgCancel = new ImageView(_activity);
            _imgCancel.setImageResource(R.drawable.cancel);
            // Shows the pressed image on press and the normal one on release; returning false
            // leaves the event unhandled, so the click listener below still fires.
            _imgCancel.setOnTouchListener(new View.OnTouchListener() {
                @Override public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            ((ImageView) v).setImageResource(R.drawable.cancel_pressed);
                            break;
                        case MotionEvent.ACTION_UP:
                            ((ImageView) v).setImageResource(R.drawable.cancel);
                            break;
                    }
                    return false;
                }
            });

            _imgCancel.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // cancel, unlike hide, triggers the cancel listener, so tapping the image is
                    // reported the same way as the back key.
                    _progress.cancel();
                }
            });
        }
    }

    /**
     * Needs create to have run first, since it reads the dialog stored there.
     */
    public static void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        _progress.setOnCancelListener(listener);
    }

    public static void set(String msg, boolean visible) {
        _txtMsg.setText(msg);
        if (visible) {
            _progress.show();
        } else {
            _progress.hide();
        }
        // The content is built on the first set call and kept afterwards, so later calls only
        // change the text and visibility.
        if (!_added) {
            LinearLayoutEx container = new LinearLayoutEx(_activity);
            container.setBackground(Color.parseColor("#303030"), false);
            container.setSeparator(Helper.getDensitySize(203), Color.parseColor("#777777"));
            android.widget.LinearLayout.LayoutParams llp;

            llp = new android.widget.LinearLayout.LayoutParams(Helper.getDensitySize(30), Helper.getDensitySize(30));
            llp.gravity = Gravity.CENTER_VERTICAL;
            container.addView(_pbSpinner, llp);

            llp = new android.widget.LinearLayout.LayoutParams(Helper.getDensitySize(150),
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
            llp.gravity = Gravity.CENTER_VERTICAL;
            llp.setMargins(Helper.getDensitySize(8), Helper.getDensitySize(12), Helper.getDensitySize(8),
                    Helper.getDensitySize(12));
            container.addView(_txtMsg, llp);

            llp = new android.widget.LinearLayout.LayoutParams(Helper.getDensitySize(30), Helper.getDensitySize(30));
            llp.leftMargin = Helper.getDensitySize(7);
            llp.gravity = Gravity.CENTER_VERTICAL;
            container.addView(_imgCancel, llp);

            _progress.setContentView(container);
            _added = true;
        }
    }
}
