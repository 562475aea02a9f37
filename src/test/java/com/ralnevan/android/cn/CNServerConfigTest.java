package com.ralnevan.android.cn;

import static org.junit.Assert.assertEquals;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.ServerConfig;

import example.ExampleGameActivity;
import example.ExampleStart;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CNServerConfigTest {

	/**
	 * In the developer's server mode the host config of .ralnevan.debug.internal.json replaces the
	 * native core's host table after the login controller has read the web host: the refreshed
	 * config and the SDK's server variables follow the new table.
	 */
	@Test
	public void developmentHostConfigRefreshesTheServerUrls() throws Exception {
		System.setProperty("example.user", "");
		ExampleGameActivity game = ExampleStart.start("CN").get();
		String host = "localhost:" + StandInServer.port();
		// The file sits at the root of external storage and must exist before initialize runs
		// again.
		FileWriter out = new FileWriter(new File(Environment.getExternalStorageDirectory(), ".ralnevan.debug.internal.json"));
		out.write("{\"regions\":{\"CN\":{\"hostConfig\":{\"webHost\":\"" + host + "\",\"webUrl\":\"http://" + host
				+ "\",\"sslWebUrl\":\"http://" + host + "\"}}}}");
		out.close();

		// Initializing again in RESERVED0 mode reads the file written above.
		Ralnevan.initialize(Ralnevan.Region.CN, Ralnevan.ServerMode.RESERVED0, ExampleGameActivity.CONSUMER_KEY,
				ExampleGameActivity.CONSUMER_SECRET, ExampleGameActivity.APP_ID, game);
		assertEquals(host, ServerConfig.getInstance().getWebHost());
		assertEquals("http://" + host, ServerConfig.getInstance().getSslWebUrl());
		// The cookie domain and API server follow the new host as well, not only the config.
		assertEquals(host, GlobalVAR.COOKIE_DOMAIN);
		assertEquals("http://" + host, GlobalVAR.API_SERVER);
		// The file gives no IAB URL, so that URL still points at the server's HOST.
		assertEquals(StandInServer.url(StandInServer.HOST), ServerConfig.getInstance().getIabApiUrl());
	}
}
