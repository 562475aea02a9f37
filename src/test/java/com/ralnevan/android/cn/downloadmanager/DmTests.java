package com.ralnevan.android.cn.downloadmanager;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.ralnevan.android.cn.RalnevanResource;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** What the download manager's tests share: polling, the commands sent to DmService, list rows. */
public class DmTests {
	/** Runs the main looper until the condition holds, sleeping briefly while other threads work. */
	public static void until(BooleanSupplier condition) throws InterruptedException {
		// Fails with "timed out" after 10 seconds.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Idling runs main-thread posts such as toasts and list updates. The sleep gives
			// worker threads time.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// One more idle, so anything posted along with the final change has run before the
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The last start command the app sent to DmService since the previous call. */
	static Intent lastDmCommand() {
		Intent last = null;
		// Drains every started-service intent, so the next call sees only newer ones. It returns
		// null if none went to DmService.
		for (Intent it; (it = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;) {
			if (it.getComponent() != null && DmService.class.getName().equals(it.getComponent().getClassName())) {
				last = it;
			}
		}
		return last;
	}

	/** Waits for every download worker thread to end. */
	static void joinWorkers() throws InterruptedException {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// Workers are found by thread name. Each gets up to 10 s, and one still running after
			// that is not reported.
			if ("DownloadInfo".equals(t.getName())) {
				t.join(10000);
			}
		}
	}

	/** Clicks the view with the given id name in a row of the list, bound as the screen binds it. */
	static void clickInRow(ListView list, int position, String idName) {
		// With a null convert view the adapter builds a fresh row bound to that position, so no
		// layout pass is needed.
		View row = list.getAdapter().getView(position, null, list);
		row.findViewById(RalnevanResource.getInstance().getId(idName)).performClick();
	}
}
