/*
 * Hosts the crop view for one image request. It reads the output size, the save path and the input
 * type from its intent extras, then starts either the system image picker or the camera. When that
 * activity returns, the chosen file is decoded into the crop view. The select button writes the
 * crop as a JPEG to the given path and returns it under "path". Cancel, a failed save or a failed
 * pick ends the activity with RESULT_CANCELED.
 */
package com.m95e.image;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;

import com.m95e.utils.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class GetImageActivity extends Activity implements View.OnClickListener {

    /**
     * The camera writes its full image here, in the external storage root; the CAPTURE result
     * branch decodes it from the same place.
     */
    private static final String TMP_CAPTURE_FILE = "tmp.jpg";

    private CropImageView _cropImageView;

    private int _height, _width;

    private Button _btnOk, _btnCancel;

    private String _path;

    public static final int PHOTO_PICK = 0;

    public static final int CAPTURE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crop_image);
        Bundle bundle = getIntent().getExtras();
        // Bundle.getInt gives 0 for a missing key, so an intent without "input-type" takes the
        // PHOTO_PICK branch.
        int type = bundle.getInt("input-type");
        switch (type) {
        case PHOTO_PICK:
            _width = bundle.getInt("width");
            _height = bundle.getInt("height");
            // The crop view is set up before the picker or camera starts, so its first layout
            // already has the action bar and crop size it needs.
            loadAllVariables();
            _path = bundle.getString("path");
            Intent getAlbum = new Intent(Intent.ACTION_GET_CONTENT);
            getAlbum.setType("image/*");
            startActivityForResult(getAlbum, PHOTO_PICK);
            break;
        case CAPTURE:
            _width = bundle.getInt("width");
            _height = bundle.getInt("height");
            loadAllVariables();
            _path = bundle.getString("path");
            Intent getCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            getCamera.putExtra(MediaStore.EXTRA_OUTPUT,
                    Uri.fromFile(new File(Environment.getExternalStorageDirectory(), TMP_CAPTURE_FILE)));
            startActivityForResult(getCamera, CAPTURE);
            break;
        }
    }

    private void loadAllVariables() {
        _btnOk = (Button) findViewById(R.id.select);
        _btnOk.setOnClickListener(this);
        _btnCancel = (Button) findViewById(R.id.cancle);
        _btnCancel.setOnClickListener(this);
        _cropImageView = (CropImageView) findViewById(R.id.crop);
        _cropImageView.init(_width, _height);
    }

    /**
     * save the bitmap into file.
     * 
     * @throws Exception
     * @return the path of the saved file
     */
    private String writeBitmap() throws Exception {
        Bitmap bitmap = _cropImageView.getCropBitmap();
        // The stream is opened before compression, so if getCropBitmap returned null the compress
        // call throws, finally closes the stream, and onClick reports a cancelled result.
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(new File(_path)));
        try {
            // JPEG at quality 80; the file at _path is overwritten.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
            bos.flush();
        } finally {
            bos.close();
        }
        return _path;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // recycle clears the bitmap reference, so repeating it here after the click handlers is
        // harmless.
        _cropImageView.recycle();
    }

    @Override
    public void onClick(View view) {
        if (view == _btnOk) {
            try {
                String url = writeBitmap();
                Intent intent = new Intent();
                intent.putExtra("path", url);
                setResult(RESULT_OK, intent);
                _cropImageView.recycle();
                finish();
            } catch (Exception e) {
                e.printStackTrace();
                setResult(RESULT_CANCELED);
                _cropImageView.recycle();
                finish();
            }
        } else {
            setResult(RESULT_CANCELED);
            _cropImageView.recycle();
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK, including a picker or camera that was backed out of,
        // cancels the whole request.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
            case PHOTO_PICK:
                Uri uri = data.getData();
                _cropImageView.setBitmap(getRealPathFromURI(uri));
                break;
            case CAPTURE:
                _cropImageView.setBitmap(Uri.fromFile(new File(Environment.getExternalStorageDirectory(), TMP_CAPTURE_FILE)).getPath());
                break;
            }
        } else {
            setResult(RESULT_CANCELED);
            _cropImageView.recycle();
            finish();
        }
    }

    /**
     * Looks up the file path in the media DATA column; the result is null when the query gives no
     * cursor, lacks the column or has no rows.
     */
    private String getRealPathFromURI(Uri contentUri) {
        String path = null;
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = getContentResolver().query(contentUri, proj, null, null, null);
        if (cursor != null) {
            int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            if (columnIndex != -1 && cursor.moveToFirst()) path = cursor.getString(columnIndex);
            cursor.close();
        }
        return path;
    }
}
