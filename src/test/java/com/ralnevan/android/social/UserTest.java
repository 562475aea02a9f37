package com.ralnevan.android.social;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How a reply's JSON becomes a User, an LBSUser and a PagingResult. */
@RunWith(RobolectricTestRunner.class)
public class UserTest {
	@Test
	public void createFromJsonKeepsTheUserFieldsPresentAndDropsOtherKeys() throws Exception {
		JSONObject reply = new JSONObject("{\"request_id\":\"7\",\"method\":7,\"result\":true,\"nickname\":\"bob\",\"id\":\"10002\","
				+ "\"distance\":0.7,\"favourite\":\"tea\"}");
		assertEquals("{\"id\":\"10002\",\"nickname\":\"bob\"}", User.createFromJson(reply).toJson().toString());
		assertEquals("{\"id\":\"10002\",\"nickname\":\"bob\",\"distance\":0.7}", LBSUser.createFromJson(reply).toJsonForUnity().toString());
		assertEquals("{}", User.createFromJson(new JSONObject("{\"result\":true}")).toJson().toString());
		assertEquals("{}", User.createFromJson(null).toJson().toString());
	}

	@Test
	public void pagingResultFromNullIsAllZeros() throws Exception {
		PagingResult none = PagingResult.createFromJson(null);
		assertEquals("0/0/0", none.start + "/" + none.count + "/" + none.total);
		PagingResult some = PagingResult.createFromJson(new JSONObject("{\"start\":2,\"count\":1}"));
		assertEquals("2/1/0", some.start + "/" + some.count + "/" + some.total);
	}
}
