package com.ralnevan.android.cn;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NgCommandsTest {

	/**
	 * The web view clients dispatch a command URL to the first constant it starts with (base
	 * client first, e.g. out before a subclass's out_browser): a command that begins with another
	 * would run both handlers or the wrong one.
	 */
	@Test
	public void everyCommandHasThePrefixAndNoneBeginsWithAnother() throws Exception {
		List<String> commands = new ArrayList<String>();
		for (Field field : NgCommands.class.getFields()) {
			if (!field.getName().equals("NGCOMMAND_PREFIX")) {
				commands.add((String) field.get(null));
			}
		}
		for (String command : commands) {
			assertTrue(command, command.startsWith(NgCommands.NGCOMMAND_PREFIX));
			for (String other : commands) {
				assertFalse(command + " begins with " + other, command != other && command.startsWith(other));
			}
		}
	}
}
