/*
 * A WebViewEx built from an activity and a homepage; its touch override only defers to the parent,
 * so touch behaviour is unchanged.
 */
package com.m95e.vm;

import android.app.Activity;
import android.view.MotionEvent;

import com.m95e.utils.WebViewEx;

public class MainWebView extends WebViewEx {
	public MainWebView(Activity context, String homepage) {
		super(context, homepage);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return super.onTouchEvent(ev);
	}
}
