/*
 * Extends LinearLayout to paint optional decorations beneath its children: a blurred border, a
 * filled and possibly rounded background, and a vertical separator line. The setters only store
 * values in fields and do not call invalidate, so a change shows on the next redraw. dispatchDraw
 * paints the decorations in that order and then calls super, which draws the children on top.
 */
package com.m95e.plugin;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.m95e.utils.Helper;

public class LinearLayoutEx extends LinearLayout {

	/**
	 * The separator's x position in view coordinates; 0 disables the line.
	 */
	int _separator_x = 0;
	/**
	 * Read as an ARGB int, -1 is opaque white.
	 */
	int _separator_color = -1;

	boolean _border_blurred = false;
	int _border_padding = 0;
	int _border_color = -1;
	
	/**
	 * 0 means no background, so a fully transparent color cannot be requested here.
	 */
	int _bg_color = 0;
	boolean _bg_rounded = false;
	
	public LinearLayoutEx(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Replaces any padding from XML with horizontal padding of Helper.getDensitySize(8) and
		// zero vertical padding.
		setPadding(Helper.getDensitySize(8), 0, Helper.getDensitySize(8), 0);
	}

	public LinearLayoutEx(Context context) {
		this(context, null);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}
	
	public void setSeparator(int x, int color)
	{
		_separator_x = x;
		_separator_color = color;
	}

	public void setBorderBlur(boolean blurred, int padding, int color)
	{
		_border_blurred = blurred;
		_border_padding = padding;
		_border_color = color;
	}
	
	/**
	 * An overload taking (int, boolean); it only stores fields and leaves the View's own
	 * background drawable unchanged.
	 */
	public void setBackground(int color, boolean rounded)
	{
		_bg_color = color;
		_bg_rounded = rounded;
	}

	
	@Override
    protected void dispatchDraw(Canvas canvas) {
		// r serves three purposes: it is added to the blur radius, added to the border inset, and
		// used as the corner radius of the rounded background.
		float r = Helper.getDensitySize(2);
		if (_border_blurred)
		{
	        Paint borderPaint = new  Paint();
	        borderPaint.setAntiAlias(true);
	        borderPaint.setDither(true);
	        // OUTER blur paints only outside the rectangle's edge, so the glow falls into the
	        // inset; e.g. padding 4 with r 4 insets the rectangle by 8 on each side.
	        BlurMaskFilter blurFilter = new BlurMaskFilter(13 + r, BlurMaskFilter.Blur.OUTER);
	        borderPaint.setStrokeJoin(Paint.Join.ROUND);
	        borderPaint.setColor(_border_color);
	        borderPaint.setMaskFilter(blurFilter);

			float padding = _border_padding + r;
			canvas.drawRect(padding, padding, getWidth() - padding, getHeight() - padding, borderPaint);
		}
		
		if (_bg_color != 0)
		{
	        Paint bgPaint = new  Paint();
	        bgPaint.setColor(_bg_color);
	        bgPaint.setAntiAlias(true);
	        bgPaint.setDither(true);
	        if (_bg_rounded)
	        {
		        canvas.drawRoundRect(new RectF(0, 0, getWidth(), getHeight()), r, r, bgPaint);
	        }
	        else
	        {
	        	canvas.drawRect(0, 0, getWidth(), getHeight(), bgPaint);
	        }
		}
		
		Paint separatorPaint = new Paint();
		separatorPaint.setColor(_separator_color);
		separatorPaint.setStrokeWidth(1);
	
		if (_separator_x != 0)
		{
			canvas.drawLine(_separator_x, 0, _separator_x, getHeight(), separatorPaint);
		}

	    // Called last so the children are drawn over the decorations.
	    super.dispatchDraw(canvas);
    }
}
