package com.ralnevan.android.social;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import android.location.Location;

import com.ralnevan.android.bank.Debit;
import com.ralnevan.android.bank.ItemData;
import com.ralnevan.android.social.common.LeaderboardResponse;
import com.ralnevan.android.social.common.LeaderboardTopScore;
import com.ralnevan.android.social.common.RemoteNotificationResponse;
import com.ralnevan.android.social.jp.Textdata;

import example.ExampleStart;

/**
 * A listener of any callback interface that writes down each call as one line, "method args", so
 * a test can compare what a job delivered to its listener.
 */
public class Answers {
	/**
	 * Synchronized, since callbacks may arrive on other threads while next polls the size.
	 */
	private final List<String> mCalls = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Holds the arguments of the latest call only; it stays null for a call without arguments.
	 */
	private Object[] mLastArgs;

	/** A listener of the given interface that records its calls here. */
	public <T> T of(Class<T> type) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) {
				StringBuilder call = new StringBuilder(method.getName());
				// A method without parameters gets null args, so its line is the bare name, e.g.
				// "onSuccess".
				for (Object arg : args == null ? new Object[0] : args) {
					call.append(' ').append(describe(arg));
				}
				mLastArgs = args;
				mCalls.add(call.toString());
				// Every call returns null, including equals, hashCode and toString on the proxy,
				// so only void callbacks fit.
				return null;
			}
		}));
	}

	/** Lets the device run until a call is recorded (or 15 s pass); returns the latest call. */
	public String next() {
		// next waits for the count to change, not for a given call, and returns the previous last
		// call if 15 s pass.
		int before = mCalls.size();
		for (long deadline = System.currentTimeMillis() + 15000; mCalls.size() == before && System.currentTimeMillis() < deadline;) {
			ExampleStart.settle();
		}
		return last();
	}

	public String last() {
		// Returns null before any call.
		return mCalls.isEmpty() ? null : mCalls.get(mCalls.size() - 1);
	}

	public List<String> all() {
		return new ArrayList<String>(mCalls);
	}

	public Object lastArg() {
		// Only valid after a call with at least one argument.
		return mLastArgs[0];
	}

	/**
	 * Each known type gets a one-line form. Order matters, since the first matching instanceof
	 * wins.
	 */
	static String describe(Object arg) {
		if (arg instanceof User) {
			return ((User) arg).toJson().toString();
		} else if (arg instanceof LBSUser) {
			return ((LBSUser) arg).toJsonForUnity().toString();
		} else if (arg instanceof PagingResult) {
			PagingResult paging = (PagingResult) arg;
			// For example, start 1, count 2, total 2 gives "1/2/2".
			return paging.start + "/" + paging.count + "/" + paging.total;
		} else if (arg instanceof LeaderboardResponse) {
			return ((LeaderboardResponse) arg).getId() + ":" + ((LeaderboardResponse) arg).getTitle();
		} else if (arg instanceof LeaderboardTopScore) {
			LeaderboardTopScore score = (LeaderboardTopScore) arg;
			// For example, user 10001 at rank 2 with 700 gives "10001#2=700".
			return score.getUserId() + "#" + score.getRank() + "=" + score.getDisplayValue();
		} else if (arg instanceof RemoteNotificationResponse) {
			RemoteNotificationResponse response = (RemoteNotificationResponse) arg;
			return response.getId() + ":" + response.getPayload().getMessage();
		} else if (arg instanceof Textdata.TextdataEntry) {
			Textdata.TextdataEntry entry = (Textdata.TextdataEntry) arg;
			return entry.getGroupName() + "/" + entry.getEntryId() + " " + entry.getWriterId() + ":" + entry.getData();
		} else if (arg instanceof Debit.Transaction) {
			Debit.Transaction t = (Debit.Transaction) arg;
			StringBuilder items = new StringBuilder();
			for (Debit.BillingItem item : t.getItems()) {
				items.append(' ').append(item.getQuantity()).append('x').append(item.getItem().getId());
			}
			// The state, then " 2xid" for each item, then the comment in parentheses.
			return t.getState() + items + " (" + t.getComment() + ")";
		} else if (arg instanceof ItemData) {
			return ((ItemData) arg).toJsonObject().toString();
		} else if (arg instanceof Location) {
			return ((Location) arg).getLatitude() + "," + ((Location) arg).getLongitude();
		} else if (arg instanceof Map) {
			// A TreeMap sorts the keys, so HashMap order cannot change the line; this needs
			// mutually comparable keys.
			return new TreeMap<Object, Object>((Map<?, ?>) arg).toString();
		} else if (arg instanceof List) {
			List<String> items = new ArrayList<String>();
			for (Object item : (List<?>) arg) {
				// Elements are described one by one, so a list of users reads as their JSON.
				items.add(describe(item));
			}
			return items.toString();
		}
		// String.valueOf gives "null" for null, as in "onSuccess null".
		return String.valueOf(arg);
	}
}
