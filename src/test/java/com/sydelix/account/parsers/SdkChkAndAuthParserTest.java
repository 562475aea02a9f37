package com.sydelix.account.parsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sydelix.account.http.JSONUtils;
import com.sydelix.account.model.SdkChkAndAuthResponse;
import com.sydelix.account.utils.RalnevanException;

/** How the check-and-auth answer body becomes the response that SdkChkAndAuthTask routes on. */
@RunWith(RobolectricTestRunner.class)
public class SdkChkAndAuthParserTest {

	private static SdkChkAndAuthResponse consume(String body) throws RalnevanException {
		return (SdkChkAndAuthResponse) JSONUtils.consume(new SdkChkAndAuthParser(), body);
	}

	@Test
	public void loginCompleteCarriesTheSessionAndAnEmptyOrBadBodyDoesNot() throws Exception {
		SdkChkAndAuthResponse done = consume("{\"sdk_chk_type\":\"login_complete\",\"user_id\":\"7\",\"user_name\":\"n\",\"chg_flg\":\"0\","
				+ "\"credentialsInfo\":\"{\\\"token\\\":\\\"t\\\"}\",\"app_info\":\"{}\",\"resume_pop_flag\":\"0\",\"naked_flag\":\"1\"}");
		assertEquals("login_complete", done.getSdkChkType());
		assertEquals("7", done.getUserId());
		assertEquals("n", done.getUsername());
		// chg_flg "0" means not modified; "1" means modified.
		assertFalse(done.isModified());
		assertEquals("{\"token\":\"t\"}", done.getCredentialsInfo());
		assertEquals("{}", done.getAppInfo());
		// resume_pop_flag is read through getResumeAdFlag.
		assertEquals("0", done.getResumeAdFlag());
		assertEquals("1", done.getNakedFlag());
		assertTrue(consume("{\"chg_flg\":\"1\"}").isModified());

		// A blank body gives a response with no type that counts as modified.
		SdkChkAndAuthResponse empty = consume(" ");
		assertNull(empty.getSdkChkType());
		assertTrue(empty.isModified());
		try {
			// A body that is not JSON throws RalnevanException instead of giving an empty
			// response.
			consume("<h1>502</h1>");
			fail();
		} catch (RalnevanException e) {
			// the task shows the exit/retry dialog
		}
	}
}
