/*
 * Lets a plugin host ask the user for an image by camera or gallery. The constructor fixes the
 * crop size and save path, createSelector shows a chooser dialog, and the dialog callback starts
 * GetImageActivity through an action string. The result is delivered to the plugin manager's
 * activity under the request code saved by the last createSelector call.
 */
package com.m95e.image;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;

import com.m95e.plugin.PluginManager;

import java.io.File;
import java.util.Date;

public class ImageHelper implements DialogInterface.OnClickListener {

    private int _width, _height;

    private PluginManager _pluginManager;

    private Activity _activity;

    private String _path;

    private int _requestCode;

    public ImageHelper(PluginManager pluginManager, int width, int height, String path) {
        _pluginManager = pluginManager;
        _activity = pluginManager.getActivity();
        _width = width;
        _height = height;
        _path = path;
        // Without a path, a file named after the current time in milliseconds, in the external
        // storage root, is used.
        if (_path == null || _path.length() == 0) {
            File file = new File(Environment.getExternalStorageDirectory(), new Date().getTime() + ".jpg");
            _path = file.getAbsolutePath();
        }
    }

    public void createSelector(int requestCode) {
        _requestCode = requestCode;
        AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
        builder.setTitle("获取图片");
        builder.setItems(new String[] { "拍照", "选择本地图片" }, this);
        builder.setNegativeButton("取消", this);
        builder.show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        // Indexes 0 and 1 are the two list items. Any other value, such as the negative button's
        // code, sends "camera.cancel" to the plugin manager.
        switch (which) {
        case 0:
            Intent captureIntent = new Intent("com.m95e.action.GET_IMAGE");
            captureIntent.putExtra("input-type", GetImageActivity.CAPTURE);
            captureIntent.putExtra("width", _width);
            captureIntent.putExtra("height", _height);
            captureIntent.putExtra("path", _path);
            _activity.startActivityForResult(captureIntent, _requestCode);
            break;
        case 1:
            Intent photoPickIntent = new Intent("com.m95e.action.GET_IMAGE");
            photoPickIntent.putExtra("input-type", GetImageActivity.PHOTO_PICK);
            photoPickIntent.putExtra("width", _width);
            photoPickIntent.putExtra("height", _height);
            photoPickIntent.putExtra("path", _path);
            _activity.startActivityForResult(photoPickIntent, _requestCode);
            break;
        default:
            _pluginManager.sendMessage("camera.cancel", null);
            break;
        }
    }
}
