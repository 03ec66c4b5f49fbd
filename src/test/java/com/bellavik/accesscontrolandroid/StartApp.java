/*
 * Runs the app for a person to look at rather than to assert. It starts the app through Phone,
 * replays the steps property one step at a time and, after each step, takes phone.follow() as the
 * new screen. It then prints the visible views of the top screen in layout order and the latest
 * dialog's message if it is still showing. Last come the latest toast and the data of every intent
 * sent outside the app.
 */
package com.bellavik.accesscontrolandroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app under Robolectric as a phone's launcher does, then prints the screen on top. The
 * property "steps" ("EditText02=cloud:127.0.0.1;btnOtherOK;OK") types into fields, clicks views by
 * id name, clicks the latest dialog's button by its text, or opens the options menu ("menu").
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() {
		Phone phone = new Phone(true);
		Activity screen = phone.start();
		// An unset property gives no steps; empty pieces, such as one after a trailing semicolon,
		// are skipped.
		for (String step : System.getProperty("steps", "").split(";")) {
			if (step.isEmpty()) {
				continue;
			}
			System.out.println("> " + step);
			// The limit of 2 keeps any further equals signs in the typed value, so EditText02=a=b
			// types a=b.
			String[] parts = step.split("=", 2);
			// getIdentifier gives 0 for a name with no such id, which sends the step on to the
			// dialog buttons.
			int id = screen.getResources().getIdentifier(parts[0], "id", screen.getPackageName());
			// A field assignment is checked before every other form, and its target must be an
			// EditText on the current screen.
			if (parts.length == 2) {
				((EditText) screen.findViewById(id)).setText(parts[1]);
			} else if (step.equals("menu")) {
				shadowOf(screen).clickMenuItem(R.id.action_settings);
			} else if (id != 0 && screen.findViewById(id) != null) {
				// Reached only for a known id whose view is on this screen; an id from another
				// screen falls through to the dialog buttons.
				screen.findViewById(id).performClick();
			} else {
				clickDialogButton(step);
			}
			// Whatever the step started or finished, the screen on top afterwards is used for the
			// next step.
			screen = phone.follow();
		}
		System.out.println("== " + screen.getClass().getSimpleName());
		print(screen.getWindow().getDecorView());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("dialog: " + shadowOf(dialog).getMessage());
		}
		System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		for (android.content.Intent intent : phone.outside) {
			System.out.println("opened: " + intent.getData());
		}
	}

	private static void clickDialogButton(String text) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The positive button is tried first, so if both buttons have the same text, the positive
		// one is clicked.
		for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE }) {
			Button button = dialog.getButton(which);
			if (button != null && button.getText().toString().equals(text)) {
				button.performClick();
				return;
			}
		}
		// A step that matches neither an id nor a button text stops the run.
		throw new IllegalArgumentException("nothing to click: " + text);
	}

	private static void print(View view) {
		// A hidden view is skipped together with all its children.
		if (!view.isShown()) {
			return;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		} else if (view instanceof TextView) {
			// Buttons, EditTexts and checkboxes are TextViews too, so they print here, with
			// checkable ones adding [on] or [off]; a view without an id prints an empty name.
			String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
			String state = view instanceof CompoundButton ? (((CompoundButton) view).isChecked() ? " [on]" : " [off]") : "";
			System.out.println(view.getClass().getSimpleName() + " " + name + ": " + ((TextView) view).getText() + state);
		}
	}
}
