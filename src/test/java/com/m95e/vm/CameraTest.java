/*
 * Tests camera.pick from the page call to the answer. The call shows a chooser, and picking an
 * item starts GetImageActivity for a result. That activity at once starts the camera or the
 * gallery, takes its result, shows a crop view and writes a cropped JPEG. The host activity then
 * gets GetImageActivity's result and tells the page camera.pick with the path, or camera.cancel.
 * choose and capture drive the two halves, and the host's receiveResult joins them.
 */
package com.m95e.vm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import com.m95e.image.GetImageActivity;
import com.m95e.utils.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {
	/** The phone's media store: a camera request's file is scanned through it (apps below target 30). */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * The method name is ignored; the path is turned into a file Uri under EXTRA_STREAM.
		 */
		@Override public Bundle call(String method, String path, Bundle extras) {
			Bundle scanned = new Bundle();
			scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			return scanned;
		}
		@Override public boolean onCreate() { return true; }
		/** A picked image's provider may have no file path column. */
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return new MatrixCursor(new String[] {"_display_name"}); }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/** Picks "take a photo" in the chooser; returns the request for GetImageActivity. */
	private static ShadowActivity.IntentForResult choose(Host host, String json, int item) throws Exception {
		host.call("camera.pick", json);
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		// A negative item cancels the chooser with its negative button; no activity starts, so
		// there is no request to return.
		if (item < 0) {
			chooser.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			return null;
		}
		shadowOf(chooser).clickOnItem(item);
		// The click starts an activity for a result from the host activity; the assertion checks
		// that it resolves to GetImageActivity.
		ShadowActivity.IntentForResult request = shadowOf(host.activity).getNextStartedActivityForResult();
		assertEquals(GetImageActivity.class.getName(),
				host.activity.getPackageManager().resolveActivity(request.intent, 0).activityInfo.name);
		return request;
	}

	/** GetImageActivity as Android runs it: the camera or the gallery answers before its window shows. */
	private static ActivityController<GetImageActivity> capture(Intent request, int cameraResult) throws Exception {
		// Writes a 400 × 300 blue JPEG named tmp.jpg in external storage before the activity runs.
		Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.BLUE);
		FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "tmp.jpg"));
		photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		// Registers the provider under the media store authority, so scan calls and image queries
		// reach it.
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		// Only create is run, because GetImageActivity starts the camera or the gallery from
		// onCreate.
		ActivityController<GetImageActivity> crop = Robolectric.buildActivity(GetImageActivity.class, new Intent(request)).create();
		ShadowActivity.IntentForResult camera = shadowOf(crop.get()).getNextStartedActivityForResult();
		// A PHOTO_PICK input type must open the gallery with ACTION_GET_CONTENT; any other type
		// must open image capture.
		assertEquals(request.getIntExtra("input-type", 0) == GetImageActivity.PHOTO_PICK ? Intent.ACTION_GET_CONTENT
				: MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The result carries a content Uri in the media authority, which the provider's query
		// answers without a file path column.
		shadowOf(crop.get()).receiveResult(camera.intent, cameraResult, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		// A result that finished the activity, such as a cancel, leaves it off screen; otherwise
		// start, resume and visible show the crop view.
		if (!crop.get().isFinishing()) crop.start().resume().visible();
		return crop;
	}

	private static void drag(View view) {
		// Drags from (100, 100) to (140, 120), a shift of 40 × 20 pixels, over 100 ms.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 140, 120, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 140, 120, 0));
	}

	@Test
	public void pickCropsTheCapturedPhotoToTheSizeAndTellsThePageWhere() throws Exception {
		Host host = Host.start();
		String path = new File(host.activity.getCacheDir(), "pick.jpg").getPath();
		// Item 0 is the photo; the page asks for 100 × 80 written to pick.jpg in the cache
		// directory.
		ShadowActivity.IntentForResult request = choose(host, "{\"width\":100,\"height\":80,\"path\":\"" + path + "\"}", 0);
		ActivityController<GetImageActivity> crop = capture(request.intent, Activity.RESULT_OK);
		GetImageActivity activity = crop.get();
		// Rotating, zooming in and out and dragging must not change the output size, which stays
		// exactly 100 × 80.
		activity.findViewById(R.id.crop_rotate).performClick();
		activity.findViewById(R.id.crop_zoomin).performClick();
		activity.findViewById(R.id.crop_zoomout).performClick();
		drag(activity.findViewById(R.id.crop));
		activity.findViewById(R.id.select).performClick();

		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Bitmap written = BitmapFactory.decodeFile(path);
		assertNotNull(written);
		assertEquals(100, written.getWidth());
		assertEquals(80, written.getHeight());
		// Passes the crop's result intent back to the host activity, which must then post
		// camera.pick with the path.
		shadowOf(host.activity).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(activity).getResultIntent());
		assertEquals(path, host.await("camera.pick", 2000).getString("path"));
	}

	@Test
	public void cancelInTheChooserTheCameraOrTheCropViewTellsThePage() throws Exception {
		Host host = Host.start();
		// Cancelling the chooser itself must also tell the page camera.cancel.
		choose(host, "{\"width\":10,\"height\":10}", -1);
		assertNotNull(host.await("camera.cancel", 2000));

		// Step 0: the camera is cancelled. Step 1: a photo is taken, then the crop view's cancel
		// is clicked. Step 2: the second chooser item is picked, then the crop view's cancel is
		// clicked.
		for (int step = 0; step < 3; step++) {
			// Cleared so that await finds this step's camera.cancel and not an earlier one.
			host.messages.clear();
			ShadowActivity.IntentForResult request = choose(host, "{\"width\":10,\"height\":10}", step == 2 ? 1 : 0);
			// The json gives no path, so the request's path must be a file directly in external
			// storage.
			assertEquals(new File(Environment.getExternalStorageDirectory().getPath()).getPath(),
					new File(request.intent.getStringExtra("path")).getParent());
			ActivityController<GetImageActivity> crop = capture(request.intent,
					step == 0 ? Activity.RESULT_CANCELED : Activity.RESULT_OK);
			if (step > 0) crop.get().findViewById(R.id.cancle).performClick();
			assertEquals(Activity.RESULT_CANCELED, shadowOf(crop.get()).getResultCode());
			// The host gets RESULT_CANCELED with no data and must answer the page with
			// camera.cancel.
			shadowOf(host.activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
			assertNotNull(host.await("camera.cancel", 2000));
		}
	}
}
