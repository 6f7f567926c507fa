/*
 * Handles messages under the "ui" root: short tips, alert and confirm dialogs, and the modal
 * progress dialog. init creates the shared progress dialog for the manager's activity and reports
 * its cancellation as "ui.progress.cancel". It also registers a listener that pauses and resumes
 * toasts along with the activity. handleMessage chooses a branch by message suffix and reports
 * button presses through the plugin manager as "ui.alert.click" or "ui.confirm.click"; it always
 * returns null.
 */
package com.m95e.plugin;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.m95e.utils.ActivityListener;
import com.m95e.utils.ApplicationEx;

import org.json.JSONException;
import org.json.JSONObject;

public class UIPlugin implements IPlugin {

    private PluginManager   _pluginManager  = null;
    ProgressDialog          _progress       = null;
    ImageView               _imgSpinner     = null;
    ProgressBar             _pbSpinner      = null;
    ImageView               _imgCancel      = null;
    TextView                _line           = null;
    TextView                _txtMsg         = null;
    boolean                 _added          = false;

    @Override
    public void init(PluginManager pluginManager) {
        _pluginManager = pluginManager;

        // ProgressDialogEx.create must come before setOnCancelListener, which reads the dialog
        // created here; a second UIPlugin reuses the first dialog.
        ProgressDialogEx.create(_pluginManager.getActivity());

        ProgressDialogEx.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override public void onCancel(DialogInterface dialog) {
                _pluginManager.sendMessage("ui.progress.cancel", null);
            }
        });

        _pluginManager.addActivityListener(new UIActivityListener());
    }

    @Override
    public void close() {
    }

    @Override
    public String getTypeRootName() {
        return "ui";
    }

    /**
     * Returns the parameter names for each suffix in order, and null for any suffix not listed.
     */
    @Override
    public String[] getParameterTable(String msg) {
        return msg.equals("tip") ? new String[] {
                "message", "timeout", "modal"
        } : msg.equals("alert") ? new String[] {
                "message", "button"
        } : msg.equals("confirm") ? new String[] {
                "message", "ok", "cancel"
        } : msg.equals("progress") ? new String[] {
                "visible", "message"
        } : null;
    }

    @Override
    public JSONObject handleMessage(String typeSuffixName, JSONObject parameter) throws Exception {
        if (typeSuffixName.equals("tip")) {
            // The timeout defaults to 3000 ms when absent; -1 becomes Long.MAX_VALUE so the toast
            // loop never runs out, and 0 means hide.
            long timeout = 3000;
            if (parameter.has("timeout")) timeout = parameter.optLong("timeout");
            if (timeout == -1) timeout = Long.MAX_VALUE;
            String message = parameter.optString("message");

            // Modal tips use the progress dialog instead of a toast; there the timeout only
            // decides visibility, shown for any value but 0.
            if (parameter.optBoolean("modal")) {
                ProgressDialogEx.set(parameter.optString("message", "正在加载中..."), timeout != 0);
            } else {
                // An empty message also hides, so a tip with message "" clears a running toast.
                if (timeout == 0 || message.equals("")) ToastEx.hide();
                else ToastEx.show(_pluginManager.getActivity(), message, timeout);
            }
        } else if (typeSuffixName.equals("alert")) {
            String message = parameter.optString("message");
            String text = parameter.optString("button", "退出");

            // setCancelable(false) leaves the button as the only way to close the alert, so each
            // alert ends with one click message.
            AlertDialog alert = new AlertDialog.Builder(_pluginManager.getActivity()).setTitle(ApplicationEx.AppName)
                    .setMessage(message).setCancelable(false)
                    .setNeutralButton(text, new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int whichButton) {
                            _pluginManager.sendMessage("ui.alert.click", null);
                        }
                    }).create();

            alert.show();
        } else if (typeSuffixName.equals("confirm")) {
            String message = parameter.optString("message");
            String ok = parameter.optString("ok", "确定");
            String cancel = parameter.optString("cancel", "取消");

            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    JSONObject jsonReturn = new JSONObject();
                    try {
                        String s = "";
                        // BUTTON1 and BUTTON2 are the positive and negative buttons, so the reply
                        // value is "OK" or "CANCEL"; any other button gives an empty string.
                        if (whichButton == DialogInterface.BUTTON1) s = "OK";
                        else if (whichButton == DialogInterface.BUTTON2) s = "CANCEL";
                        jsonReturn.put("value", s);
                    } catch (JSONException e) {
                    }
                    _pluginManager.sendMessage("ui.confirm.click", jsonReturn);
                }
            };

            AlertDialog confirm = new AlertDialog.Builder(_pluginManager.getActivity()).setTitle(ApplicationEx.AppName)
                    .setMessage(message).setPositiveButton(ok, listener).setNegativeButton(cancel, listener)
                    .create();

            confirm.show();
        } else if (typeSuffixName.equals("progress")) {
            // visible is read with getBoolean, so a missing or non-boolean value throws to the
            // caller, while a missing message falls back to the default text.
            ProgressDialogEx.set(parameter.optString("message", "正在加载中..."), parameter.getBoolean("visible"));
        }

        return null;
    }

    /**
     * Forwards activity pause and resume to ToastEx, so toasts stop showing while the activity is
     * in the background.
     */
    class UIActivityListener implements ActivityListener {

        @Override
        public void onResume() {
            ToastEx.resume();
        }

        @Override
        public void onPause() {
            ToastEx.pause();
        }
    }
}
