/*
 * Base class for the app tests. Before each test it starts a fresh ControllerStandIn and a Phone,
 * and after each test it closes the controller. In between it offers helpers to start and join,
 * type into and read views, read the app's SharedPreferences, the latest toast and dialog, click
 * dialog buttons and search the controller's log. The view helpers act on phone.top(), so they
 * read whichever screen the last click or follow left on top.
 */
package com.bellavik.accesscontrolandroid;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

import standin.ControllerStandIn;

/** A phone on Wi-Fi and the controller stand-in on 127.0.0.1, fresh for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInCase {
	/**
	 * Replaced by controller(...) when a test needs other options; tests read its log, records,
	 * nonces and settings directly.
	 */
	ControllerStandIn controller;
	Phone phone;

	@Before
	public void startController() throws IOException {
		controller = new ControllerStandIn().start();
		phone = new Phone(true);
	}

	@After
	public void stopController() throws InterruptedException {
		// Without this, the next test's controller could not bind the same ports.
		controller.close();
	}

	/** Replaces the stand-in with one started with these options. */
	void controller(String... options) throws Exception {
		// The old one must close first, because the new one binds the same default ports unless
		// the options change them.
		controller.close();
		controller = new ControllerStandIn(options).start();
	}

	/** Starts the app and joins the stand-in by push button: the door screen. */
	OpenDoorActivity join() {
		phone.start();
		return (OpenDoorActivity) phone.click(R.id.btnJoinByPushButton);
	}

	/** Types into the two fields of the Other screen on top and presses OK. */
	Activity enter(String first, String second) {
		type(R.id.EditText01, first);
		type(R.id.EditText02, second);
		return phone.click(R.id.btnOtherOK);
	}

	void type(int id, String text) {
		((EditText) phone.top().findViewById(id)).setText(text);
	}

	String text(int id) {
		return ((TextView) phone.top().findViewById(id)).getText().toString();
	}

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefsFile", 0);
	}

	static String setting(String key) {
		// A key that was never set reads as an empty string.
		return prefs().getString(key, "");
	}

	static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	static String dialogMessage() {
		// String.valueOf turns a missing message into the text null.
		return String.valueOf(org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	/** Clicks a button of the latest dialog and follows what it starts. */
	Activity answer(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		return phone.follow();
	}

	boolean logged(String prefix) {
		// The listener threads append to log inside the controller's synchronized say, so reading
		// under the same lock keeps the list from growing during the loop.
		synchronized (controller) {
			for (String line : controller.log) {
				if (line.startsWith(prefix)) {
					return true;
				}
			}
		}
		return false;
	}

	static void assertShows(Activity screen, Class<?> kind) {
		// The failure message is the name of the class actually shown.
		assertTrue(screen.getClass().getSimpleName(), kind.isInstance(screen));
	}
}
