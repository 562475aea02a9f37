package jp.obtarel.ralnevan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import example.ExampleGameActivity;
import example.ExampleStart;

@RunWith(RobolectricTestRunner.class)
public class RalnevanActivityTest {
	@Test
	public void relaysItsIntentToTheGamesActivity() {
		System.setProperty("example.user", "10001");
		ExampleGameActivity game = ExampleStart.start("CN").get();
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("ralnevan-game://open?page=shop")).putExtra("campaign", "winter");
		RalnevanActivity relay = Robolectric.buildActivity(RalnevanActivity.class, link).setup().get();

		// The relay starts the game's activity in this package with the link's data and extras.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(RuntimeEnvironment.getApplication().getPackageName(), started.getComponent().getPackageName());
		assertEquals(ExampleGameActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("ralnevan-game://open?page=shop", started.getDataString());
		assertEquals("winter", started.getStringExtra("campaign"));
		// The game already running gets the extras too, not only the newly started intent.
		assertEquals("winter", game.getIntent().getStringExtra("campaign"));
		// The relay finishes itself once it has passed the intent on.
		assertTrue(relay.isFinishing());
	}
}
