/*
 * Sets up the phone side of the end-to-end tests and acts as Android's activity manager. The
 * constructor points broadcast frames at the loopback address, gives Wi-Fi a DHCP setup and an
 * active network, and lets sounds prepare. start and click then call follow. follow repeatedly
 * idles the main looper, waits for the top screen's worker, launches requested activities and
 * delivers results until nothing is left. stack and requests grow and shrink together, so the
 * intent that started each activity sits at the same index.
 */
package com.bellavik.accesscontrolandroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Android's part under Robolectric: a phone on Wi-Fi (127.0.0.2/8, the controller stand-in reached
 * through the broadcast setting), sound that can play, and the activity stack, which starts what an
 * activity asks for and hands the result back when it finishes.
 */
class Phone {
	final List<Activity> stack = new ArrayList<>();
	final List<Intent> requests = new ArrayList<>();
	// intents for other apps, such as the browser
	final List<Intent> outside = new ArrayList<>();
	// the last worker waited for
	private Thread joined;

	Phone(boolean onWifi) {
		System.setProperty(ControllerClient.BROADCAST_PROPERTY, System.getProperty(ControllerClient.BROADCAST_PROPERTY, "127.0.0.1"));
		WifiManager wifi = RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);
		wifi.setWifiEnabled(true);
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = 0x0200007f;
		dhcp.netmask = 0x000000ff;
		dhcp.gateway = 0x0100007f;
		shadowOf(wifi).setDhcpInfo(dhcp);
		ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				onWifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true,
				NetworkInfo.State.CONNECTED));
		// Every sound source gets media info with a 100 ms length and no preparation delay, so
		// players can prepare and start.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
	}

	/** Starts the app as the launcher does and follows what it asks for. */
	Activity start() {
		launch(new Intent(RuntimeEnvironment.getApplication(), OpenDoorActivity.class));
		return follow();
	}

	Activity top() {
		return stack.get(stack.size() - 1);
	}

	private void launch(Intent intent) {
		requests.add(intent);
		// setup() takes the activity through create, start and resume before it goes on the stack.
		stack.add(Robolectric.buildActivity(activityClass(intent), intent).setup().get());
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> activityClass(Intent intent) {
		try {
			// Only explicit intents reach here; a class that can't be found aborts the test.
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Runs the main looper, waits for a new worker of the screen on top, starts the activities asked
	 * for and returns finished ones' results.
	 */
	Activity follow() {
		while (true) {
			// Posted work, including what a worker hands back to the main thread, runs before the
			// screen is inspected.
			shadowOf(Looper.getMainLooper()).idle();
			Activity screen = top();
			Thread worker = screen instanceof OpenDoorActivity ? ((OpenDoorActivity) screen).worker
					: screen instanceof SimpleSettingActivity ? ((SimpleSettingActivity) screen).worker
					: screen instanceof SearchOtherActivity ? ((SearchOtherActivity) screen).worker : null;
			// A finished worker stays in its field, and joining it again would loop forever, so
			// the last joined thread is skipped. After a join, the loop idles again to run what
			// the worker posted.
			if (worker != null && worker != joined) {
				try {
					worker.join();
				} catch (InterruptedException e) {
					throw new IllegalStateException(e);
				}
				joined = worker;
				continue;
			}
			ShadowActivity.IntentForResult next = shadowOf(top()).getNextStartedActivityForResult();
			if (next != null) {
				// An intent without a component, such as the browser view, is recorded instead of
				// started.
				if (next.intent.getComponent() != null) {
					launch(next.intent);
				} else {
					outside.add(next.intent);
				}
			} else if (top().isFinishing() && stack.size() > 1) {
				Activity done = stack.remove(stack.size() - 1);
				Intent request = requests.remove(requests.size() - 1);
				shadowOf(top()).receiveResult(request, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
			} else {
				// Nothing is pending, so the stack has settled.
				return top();
			}
		}
	}

	/** Clicks a view of the screen on top and follows what the click starts. */
	Activity click(int id) {
		top().findViewById(id).performClick();
		return follow();
	}
}
