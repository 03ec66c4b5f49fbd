/*
 * Background job that clears the activity's paused flag and runs performTransfer for the current
 * operation. It sends the result text to the activity's handler, with arg1, arg2 and what always
 * set to 1, 2 and 3.
 */
package com.bellavik.accesscontrolandroid;

import android.os.Message;

class SearchOtherTask implements Runnable {
	final SearchOtherActivity activity;

	SearchOtherTask(SearchOtherActivity act) {
		activity = act;
	}

	public void run() {
		activity.paused = 0;
		int result = activity.performTransfer(activity.operation);
		// A positive count reports "完成" and zero or a negative count reports "失败", e.g. 12 sends
		// "12 完成" and -1 sends "-1 失败".
		if (result > 0) {
			Message msg = Message.obtain();
			msg.arg1 = 1;
			msg.arg2 = 2;
			msg.obj = String.valueOf(result) + " 完成";
			msg.what = 3;
			activity.handler.sendMessage(msg);
		} else {
			Message msg = Message.obtain();
			msg.arg1 = 1;
			msg.arg2 = 2;
			msg.obj = String.valueOf(result) + " 失败";
			msg.what = 3;
			activity.handler.sendMessage(msg);
		}
	}
}
