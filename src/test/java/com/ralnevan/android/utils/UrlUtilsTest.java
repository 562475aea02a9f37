package com.ralnevan.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UrlUtilsTest {
	@Test
	public void parsesAndDecodesQueryAndFragmentOfACommandUrl() {
		String url = "ngcore:out?url=http%3A%2F%2Fexample.org%2Fa%3Fx%3D1&name=a+b&flag#token=t%2B1&expires_in=3600";
		Bundle query = UrlUtils.parseUrl(url);
		assertEquals("http://example.org/a?x=1", query.getString("url"));
		assertEquals("a b", query.getString("name"));
		assertEquals("", query.getString("flag"));
		assertEquals(3, query.size());
		Bundle fragment = UrlUtils.parseFragment(url);
		assertEquals("t+1", fragment.getString("token"));
		assertEquals("3600", fragment.getString("expires_in"));
	}

	@Test
	public void givesEmptyBundlesForAUrlWithoutQueryOrFragment() {
		assertTrue(UrlUtils.parseUrl("ngcore:close").isEmpty());
		assertTrue(UrlUtils.parseFragment("http://example.org/a?x=1").isEmpty());
	}
}
