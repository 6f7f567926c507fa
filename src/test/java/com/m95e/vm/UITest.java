/*
 * Exercises ui.tip, ui.alert, ui.confirm and ui.progress through the page call interface. It
 * inspects the shown toasts and dialogs via shadows and waits for reply messages with host.await,
 * which returns the message's JSON object. The tip test uses real sleeps, so its toast counts
 * depend on wall-clock timing.
 */
package com.m95e.vm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.ImageView;

import com.m95e.plugin.ProgressDialogEx;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UITest {
	@Test
	public void aTipToastStaysUpUntilItsTimeoutOrAnEmptyTipAndStopsWhilePaused() throws Exception {
		Host host = Host.start();
		// A tip with a timeout keeps being shown: two toasts by about 1.5 s, no new one during a
		// second of pause, and a third a second after resuming.
		host.call("ui.tip", "{\"message\":\"hi\",\"timeout\":10000}");
		Thread.sleep(500);
		assertEquals("hi", Launch.texts(ShadowToast.getLatestToast().getView()));
		Thread.sleep(1000);
		assertEquals(2, ShadowToast.shownToastCount());
		host.controller.pause();
		Thread.sleep(1000);
		assertEquals(2, ShadowToast.shownToastCount());
		host.controller.resume();
		Thread.sleep(1000);
		assertEquals(3, ShadowToast.shownToastCount());
		// An empty message ends the repeating tip, so the count stays at 3.
		host.call("ui.tip", "{\"message\":\"\"}");
		Thread.sleep(2000);
		assertEquals(3, ShadowToast.shownToastCount());

		// modal:true shows a progress dialog carrying the message instead of a toast; a modal tip
		// with timeout 0 closes it.
		host.call("ui.tip", "{\"message\":\"wait\",\"modal\":true}");
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		assertEquals("wait", Launch.texts(progress.getWindow().getDecorView()));
		host.call("ui.tip", "{\"modal\":true,\"timeout\":0}");
		assertFalse(progress.isShowing());
	}

	@Test
	public void alertAndConfirmReportTheClickedButton() throws Exception {
		Host host = Host.start();
		host.call("ui.alert", "{\"message\":\"m\",\"button\":\"知道了\"}");
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		// The alert's single label goes on the neutral button, the only one buttons() lists here.
		assertEquals(" [知道了]", Launch.buttons(alert));
		alert.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		host.await("ui.alert.click", 2000);
		for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
			// Cleared each round so await sees this round's click, not the previous one.
			host.messages.clear();
			// Anonymous form: para holds message, positive label, negative label; buttons() lists
			// negative then positive, hence " [否] [是]".
			host.call("ui.confirm", "{\"anonymous\":true,\"para\":[\"sure?\",\"是\",\"否\"]}");
			AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(" [否] [是]", Launch.buttons(confirm));
			confirm.getButton(which).performClick();
			// The positive button reports OK and the negative one CANCEL.
			assertEquals(which == DialogInterface.BUTTON_POSITIVE ? "OK" : "CANCEL",
					host.await("ui.confirm.click", 2000).getString("value"));
		}
	}

	@Test
	public void progressShowsAndHidesItsCancelImageOrBackSendCancel() throws Exception {
		Host host = Host.start();
		host.call("ui.progress", "{\"visible\":true,\"message\":\"loading\"}");
		Dialog progress = ShadowDialog.getLatestDialog();
		assertEquals("loading", Launch.texts(progress.getWindow().getDecorView()));
		((ImageView) ReflectionHelpers.getStaticField(ProgressDialogEx.class, "_imgCancel")).performClick();
		host.await("ui.progress.cancel", 2000);
		assertFalse(progress.isShowing());

		host.messages.clear();
		host.call("ui.progress", "{\"visible\":true}");
		// The same dialog object shows again, so ui.progress reuses one dialog across calls.
		assertTrue(progress.isShowing());
		// Back also sends cancel; a following visible:false hides the dialog again.
		progress.onBackPressed();
		host.await("ui.progress.cancel", 2000);
		host.call("ui.progress", "{\"visible\":true}");
		host.call("ui.progress", "{\"visible\":false}");
		assertFalse(progress.isShowing());
	}
}
