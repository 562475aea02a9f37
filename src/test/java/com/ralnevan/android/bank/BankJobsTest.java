package com.ralnevan.android.bank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import com.ralnevan.android.jp.widget.JPBalanceButton;
import com.ralnevan.android.social.Answers;
import com.ralnevan.android.social.common.Service;

import example.ExampleStart;
import example.Player;

/** The bank jobs from the start (region CN, player 10001, balance 1000): transactions, items, balances. */
@RunWith(RobolectricTestRunner.class)
public class BankJobsTest {
	private Activity mGame;
	/**
	 * Each callback made through mAnswers.of(...) comes back as one string from next(). lastArg()
	 * is the last callback's argument.
	 */
	private final Answers mAnswers = new Answers();

	@Before
	public void start() {
		System.setProperty("example.user", "10001");
		mGame = ExampleStart.start("CN").get();
	}

	/**
	 * A one-line order of quantity units of itemId.
	 */
	private static ArrayList<Debit.BillingItem> order(String itemId, int quantity) {
		ItemData item = new ItemData();
		item.setId(itemId);
		Debit.BillingItem billing = new Debit.BillingItem();
		billing.setItem(item);
		billing.setQuantity(quantity);
		ArrayList<Debit.BillingItem> items = new ArrayList<Debit.BillingItem>();
		items.add(billing);
		return items;
	}

	private String lastId() {
		// The cast holds only when the last answer handed over a transaction.
		return ((Debit.Transaction) mAnswers.lastArg()).getId();
	}

	/** The balances the CN and JP balance buttons fetched, as their log lines say. */
	private static List<String> balances() {
		List<String> balances = new ArrayList<String>();
		for (String tag : new String[] { "CNBalanceButton", "JPBalanceButton" }) {
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
				if (item.msg.startsWith("getBalance is successed!")) {
					// Keeps the digits between "balance=" and the next comma, e.g.
					// "...balance=800,..." gives "800". The CN button comes first, in tag order.
					balances.add(tag + " " + item.msg.replaceAll(".*balance=(\\d+),.*", "$1"));
				}
			}
		}
		return balances;
	}

	@Test
	public void buyAuthorizeOpenAndClose() {
		Debit.createTransaction(order("sword", 2), "two swords", mAnswers.of(Debit.OnProcessTransactionWithDialogComplete.class));
		ExampleStart.settle();
		// Plays the confirm page's authorize link. Without it no answer arrives.
		Player.page("ngcore:///authorize");
		assertEquals("onSuccess authorized 2xsword (two swords)", mAnswers.next());
		String id = lastId();
		Debit.getPendingTransactions(mAnswers.of(Debit.OnProcessTransactionComplete.class));
		assertEquals("onSuccess authorized 2xsword (two swords)", mAnswers.next());
		// The pending transaction is the one just authorized.
		assertEquals(id, lastId());
		Debit.openTransaction(id, mAnswers.of(Debit.OnProcessTransactionComplete.class));
		assertEquals("onSuccess open 2xsword (two swords)", mAnswers.next());
		Debit.closeTransaction(id, mAnswers.of(Debit.OnProcessTransactionComplete.class));
		assertEquals("onSuccess closed 2xsword (two swords)", mAnswers.next());
		Debit.getTransaction(id, mAnswers.of(Debit.OnProcessTransactionComplete.class));
		assertEquals("onSuccess closed 2xsword (two swords)", mAnswers.next());
		Inventory.getItem("sword", mAnswers.of(Inventory.OnGetItemComplete.class));
		assertEquals("onSuccess {\"id\":\"sword\",\"name\":\"Sword\",\"price\":100,\"description\":\"A sharp sword\",\"imageUrl\":\"\"}", mAnswers.next());

		Service.getBalanceButton(new Rect(0, 0, 160, 48));
		new JPBalanceButton(mGame).initialize(new Rect(0, 0, 160, 48));
		ExampleStart.settle();
		// Two swords at price 100 cost 200, so the balance of 1000 falls to 800 for both buttons.
		assertEquals("[CNBalanceButton 800, JPBalanceButton 800]", balances().toString());
	}

	@Test
	public void dismissedConfirmLeavesItToContinueOrCancel() {
		Debit.createTransaction(order("potion", 1), "a potion", mAnswers.of(Debit.OnProcessTransactionWithDialogComplete.class));
		ExampleStart.settle();
		// The dismissed confirm hands over no transaction, so the id is taken as "t1", the id the
		// later errors name.
		String id = "t1";
		// Closing the confirm answers onCancel but leaves the transaction open to continue or
		// cancel.
		Player.close();
		assertEquals("onCancel", mAnswers.next());
		Debit.continueTransaction(id, mAnswers.of(Debit.OnProcessTransactionWithDialogComplete.class));
		ExampleStart.settle();
		Player.close();
		assertEquals("onCancel", mAnswers.next());
		Debit.cancelTransaction(id, mAnswers.of(Debit.OnProcessTransactionComplete.class));
		assertEquals("onSuccess canceled 1xpotion (a potion)", mAnswers.next());
		Debit.closeTransaction(id, mAnswers.of(Debit.OnProcessTransactionComplete.class));
		// Once canceled, the transaction can no longer be closed: 409.
		assertEquals("onError {\"code\":409,\"description\":\"transaction t1 is canceled\"}", mAnswers.next());
		Debit.getPendingTransactions(mAnswers.of(Debit.OnProcessTransactionComplete.class));
		// With its only transaction canceled, the player has nothing pending: 404.
		assertEquals("onError {\"code\":404,\"description\":\"no pending transaction\"}", mAnswers.next());

		// An unknown item fails at once, with no dialog to settle. The empty description is
		// accepted.
		Debit.createTransaction(order("shield", 1), "", mAnswers.of(Debit.OnProcessTransactionWithDialogComplete.class));
		assertEquals("onError {\"code\":404,\"description\":\"no item: shield\"}", mAnswers.next());
		Inventory.getItem("shield", mAnswers.of(Inventory.OnGetItemComplete.class));
		assertEquals("onError {\"code\":404,\"description\":\"no item: shield\"}", mAnswers.next());
		Debit.createTransaction(order("sword", 11), "too dear", mAnswers.of(Debit.OnProcessTransactionWithDialogComplete.class));
		ExampleStart.settle();
		Player.page("ngcore:///authorize");
		// 11 swords at 100 cost 1100, which is over the balance of 1000. The 402 comes at
		// authorize, not at create.
		assertEquals("onError {\"code\":402,\"description\":\"balance 1000 is less than 1100\"}", mAnswers.next());
	}
}
