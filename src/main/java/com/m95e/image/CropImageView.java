/*
 * Shows a bitmap behind a dimmed overlay with a centred crop frame that keeps the requested output
 * aspect ratio, and exports the framed region. The user moves the image by dragging and rotates or
 * zooms it with three inflated buttons; all of these edit one shared Matrix that is also used for
 * drawing and export. init must run before the first layout, because onLayout reads the action
 * bar's height. onLayout then builds the frame and the initial matrix. getCropBitmap renders the
 * frame area through the same matrix and scales it to the crop size.
 */
package com.m95e.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.m95e.utils.R;

public class CropImageView extends FrameLayout implements GestureDetector.OnGestureListener, View.OnTouchListener,
        View.OnClickListener {

    /**
     * Maps source-bitmap pixels to view coordinates. Drawing, dragging, the buttons and the export
     * all read or change this one matrix, so each edit is a post-operation in view space.
     */
    private Matrix _matrix;

    /**
     * Crop frame in view coordinates, rebuilt only in onLayout; initMatrix and getCropBitmap both
     * read it, so a layout pass must come first.
     */
    private RectF _mask;

    private Bitmap _bitmap;

    /**
     * Source bitmap size, cached so getMappedRect can map the bitmap's full bounds.
     */
    private int _width, _height;

    private GestureDetector _detector;

    /**
     * Frame size in view pixels; it is also the size of the intermediate bitmap made in
     * getCropBitmap.
     */
    private int _frameWidth, _frameHeight;

    /**
     * Requested output size; its ratio also sets the frame's shape in onLayout.
     */
    private int _cropWidth, _cropHeight;

    private View _cropAction;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getMetrics(_displayMetrics);
    }

    public CropImageView(Context context) {
        super(context);
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getMetrics(_displayMetrics);
    }

    /**
     * Field initializers run before the constructor bodies, so this object already exists when
     * either constructor fills it through getMetrics.
     */
    private DisplayMetrics _displayMetrics = new DisplayMetrics();

    /**
     * init the crop data
     * 
     * @param width
     * @param height
     */
    public void init(int width, int height) {
        _detector = new GestureDetector(this);
        setOnTouchListener(this);
        // onDown returns false, so the detector does not claim the down event; being
        // long-clickable makes the view's own onTouchEvent consume it, which keeps the later move
        // events, and so onScroll, coming.
        setLongClickable(true);
        _cropAction = LayoutInflater.from(getContext()).inflate(R.layout.crop_image_action, null);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        layoutParams.bottomMargin = 5;
        addView(_cropAction, layoutParams);
        _cropWidth = width;
        _cropHeight = height;
        ImageButton button = (ImageButton) _cropAction.findViewById(R.id.crop_rotate);
        button.setOnClickListener(this);
        button = (ImageButton) _cropAction.findViewById(R.id.crop_zoomin);
        button.setOnClickListener(this);
        button.setHapticFeedbackEnabled(false);
        button = (ImageButton) _cropAction.findViewById(R.id.crop_zoomout);
        button.setOnClickListener(this);
        button.setHapticFeedbackEnabled(false);
    }

    /**
     * set bitmap to be cropped.
     * 
     * @param bitmap
     */
    public void setBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            _bitmap = bitmap;
            _width = bitmap.getWidth();
            _height = bitmap.getHeight();
            requestLayout();
        }
    }

    /**
     * set bitmap to be cropped.
     * 
     * @param filePath
     */
    public void setBitmap(String filePath) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, opts);
        int srcWidth = opts.outWidth;
        int srcHeight = opts.outHeight;
        int dstWidth = _displayMetrics.widthPixels;
        int dstHeight = _displayMetrics.heightPixels;
        int scale = 1;
        // Integer ratios of the file size to the screen size; a 4000x3000 file on a 1080x1920
        // screen gives 3 and 1.
        int widthScale = srcWidth / dstWidth;
        int heightScale = srcHeight / dstHeight;
        scale = Math.max(widthScale, heightScale);
        // The larger ratio is reduced by a fifth in integer math and clamped to at least 1, so the
        // 3 above becomes a sample size of 2 and the image is decoded somewhat larger than the
        // screen.
        scale = scale * 4 / 5;
        scale = Math.max(scale, 1);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inDensity = _displayMetrics.densityDpi;
        options.inScaled = true;
        options.inPurgeable = true;
        options.inSampleSize = scale;
        Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
        setBitmap(bitmap);
    }

    private void initMatrix() {
        _matrix = new Matrix();
        float scale = 1.0f;
        // A landscape bitmap is fitted to the screen width and any other bitmap to the screen
        // height, using display metrics rather than the view size.
        if (_width > _height) {
            scale = _displayMetrics.widthPixels * 1.0f / _width;
        } else {
            scale = _displayMetrics.heightPixels * 1.0f / _height;
        }
        _matrix.postScale(scale, scale);
        float sx = scale * _width;
        float sy = scale * _height;
        // Shifts the scaled bitmap so its centre lands on the frame centre.
        float dx = _mask.centerX() - (sx * 0.5f);
        float dy = _mask.centerY() - (sy * 0.5f);
        _matrix.postTranslate(dx, dy);
    }

    public void setCropSize(int width, int height) {
        _cropWidth = width;
        _cropHeight = height;
        requestLayout();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (_bitmap != null) {
            canvas.drawBitmap(_bitmap, _matrix, null);
        }
        // Draw order matters: first the bitmap, then a translucent black fill clipped to the area
        // outside the frame, then the yellow outline, and last the child buttons on top.
        Paint linePaint = new Paint();
        linePaint.setColor(Color.YELLOW);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(4.f);
        canvas.clipRect(_mask, Region.Op.XOR);
        canvas.drawColor(0x99000000);
        canvas.drawRect(_mask, linePaint);
        super.dispatchDraw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int toWidth = getWidth();
        // The action bar's height is left out, so the frame is centred in the space above it.
        int toHeight = getHeight() - _cropAction.getHeight();
        float srcWH = (float) _cropWidth / (float) _cropHeight;
        float toWH = (float) toWidth / (float) toHeight;
        // The frame fills the limiting dimension. In a 1080x1600 area with a 300x200 crop, 0.675
        // <= 1.5, so the frame is 1080x720 and then 972x648 after the 90% step.
        if (toWH <= srcWH) {
            _frameWidth = toWidth;
            _frameHeight = (int) (toWidth * ((float) _cropHeight / (float) _cropWidth));
        } else {
            _frameHeight = toHeight;
            _frameWidth = (int) (toHeight * ((float) _cropWidth / (float) _cropHeight));
        }
        _frameHeight = (int) (_frameHeight * 0.90f);
        _frameWidth = (int) (_frameWidth * 0.90f);
        setMinimumWidth(_frameWidth);
        setMinimumHeight(_frameHeight);
        // The mask and matrix are rebuilt only when the bounds change, and the rebuild drops any
        // pan, zoom or rotation the user made.
        if (changed) {
            float maskLeft = (toWidth * 0.5f) - (_frameWidth * 0.5f);
            float maskTop = (toHeight * 0.5f) - (_frameHeight * 0.5f);
            float maskRight = (toWidth * 0.5f) + (_frameWidth * 0.5f);
            float maskBottom = (toHeight * 0.5f) + (_frameHeight * 0.5f);
            _mask = new RectF(maskLeft, maskTop, maskRight, maskBottom);
            initMatrix();
        }
    }

    /**
     * resize the bitmap
     * 
     * @param scale scale factor around the bitmap center
     */
    public void resizeBitmap(float scale) {
        RectF mapped = getMappedRect();
        // Scaling about the centre of the bitmap's current on-screen bounds keeps the image
        // centred where it is while it grows or shrinks.
        _matrix.postScale(scale, scale, mapped.centerX(), mapped.centerY());
        postInvalidate();
    }

    /**
     * rotate the bitmap.
     * 
     * @param degrees
     */
    public void rotateBitmap(float degrees) {
        RectF mapped = getMappedRect();
        _matrix.postRotate(degrees, mapped.centerX(), mapped.centerY());
        postInvalidate();
    }

    /**
     * get mapped rect.
     * 
     * @return
     */
    private RectF getMappedRect() {
        // Gives the axis-aligned bounds of the whole bitmap after the matrix; after a rotation
        // this is the rotated image's bounding box.
        RectF mapped = new RectF(0, 0, _width, _height);
        _matrix.mapRect(mapped);
        return mapped;
    }

    /**
     * get cropped bitmap.
     * 
     * @return
     */
    public Bitmap getCropBitmap() {
        if (_bitmap != null) {
            // RGB_565 has no alpha, so areas the image does not cover come out black.
            Bitmap bitmap = Bitmap.createBitmap(_frameWidth, _frameHeight, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bitmap);
            // Moving the frame's top-left corner to the origin makes the same matrix reproduce
            // exactly the pixels seen inside the frame.
            canvas.translate(-_mask.left, -_mask.top);
            canvas.drawBitmap(_bitmap, _matrix, null);
            return zoomBitmap(bitmap, _cropWidth, _cropHeight);
        }
        return null;
    }

    /**
     * Scales each axis on its own. Because the frame keeps the crop ratio up to integer
     * truncation, both factors are nearly equal: 972x648 to 300x200 gives about 0.309 on each
     * axis.
     */
    private Bitmap zoomBitmap(Bitmap bitmap, int cropWidth, int cropHeight) {
        int width = bitmap.getWidth(); // 获取位图的宽
        int height = bitmap.getHeight(); // 获取位图的高
        Matrix matrix = new Matrix(); // 创建操作图片用的矩阵对象
        float scaleWidth = ((float) cropWidth / width); // 计算水平方向的比例
        float scaleHeight = ((float) cropHeight / height); // 计算垂直方向的比例
        matrix.postScale(scaleWidth, scaleHeight); // 设置缩放比例
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true); // 建立新的位图
    }

    /**
     * do recycle.
     */
    public void recycle() {
        // Clearing the field makes later draws, exports and repeated recycle calls skip the
        // bitmap.
        if (_bitmap != null) {
            _bitmap.recycle();
            _bitmap = null;
        }
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // The detector reports distance as previous minus current position, so it is negated to
        // make the image follow the finger.
        _matrix.postTranslate(-distanceX, -distanceY);
        postInvalidate();
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return _detector.onTouchEvent(event);
    }

    @Override
    public void onClick(View v) {
        // Each press rotates 90 degrees or zooms by 10% about the image centre; zoom in and then
        // out does not return to the exact start, since 1.1 times 0.9 is 0.99.
        if (v.getId() == R.id.crop_rotate) {
            rotateBitmap(90);
        } else if (v.getId() == R.id.crop_zoomin) {
            resizeBitmap(1.1f);
        } else if (v.getId() == R.id.crop_zoomout) {
            resizeBitmap(0.9f);
        }
    }
}
