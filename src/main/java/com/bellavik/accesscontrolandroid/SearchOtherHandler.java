/*
 * Runs when SearchOtherTask sends its result and writes the activity's lastInput, followed by the
 * message text, into the EditText02 field.
 */
package com.bellavik.accesscontrolandroid;

import android.os.Handler;
import android.os.Message;
import android.widget.EditText;

class SearchOtherHandler extends Handler {
	final SearchOtherActivity activity;

	SearchOtherHandler(SearchOtherActivity act) {
		activity = act;
	}

	public void handleMessage(Message msg) {
		EditText editText = activity.findViewById(R.id.EditText02);
		editText.setText(activity.lastInput + msg.obj.toString());
	}
}
