/*
 * Checks that LocalDatabase keeps non-member SOS receiver numbers separately per key. Numbers
 * added under one key come back in the order they were added. Deleting works by single number or
 * by whole key, and neither touches other keys. Finally the table is dropped from under the open
 * database to check that a failed insert surfaces as an exception.
 */
package com.ixlero.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class LocalDatabaseTest {
	@Test
	public void nonMemberSosReceivers() {
		Context app = RuntimeEnvironment.getApplication();
		LocalDatabase db = new LocalDatabase(app);
		// Each update call returns an object that takes the next update, so the three inserts
		// chain: key 1 gets two numbers and key 2 gets one.
		db.UpdateNeyoNonMemberSosReceivers(1, "010-1").UpdateNeyoNonMemberSosReceivers(1, "010-2")
				.UpdateNeyoNonMemberSosReceivers(2, "010-3");
		assertEquals(Arrays.asList("010-1", "010-2"), db.NeyoNonMemberSosReceivers(1));
		db.DeleteNeyoNonMemberSosReceivers(1, "010-1");
		assertEquals(Arrays.asList("010-2"), db.NeyoNonMemberSosReceivers(1));
		// The one-argument delete clears every number under key 1; the last assert shows key 2
		// still has its number afterwards.
		db.DeleteNeyoNonMemberSosReceivers(1);
		assertEquals(Collections.emptyList(), db.NeyoNonMemberSosReceivers(1));
		assertEquals(Arrays.asList("010-3"), db.NeyoNonMemberSosReceivers(2));

		// a failed insert is not passed off as saved
		SQLiteDatabase file = SQLiteDatabase.openDatabase(app.getDatabasePath("pretty.db").getPath(), null,
				SQLiteDatabase.OPEN_READWRITE);
		// Reaching the table through a second connection to pretty.db assumes that is the file
		// LocalDatabase writes; without the table the next insert has nowhere to go.
		file.execSQL("DROP TABLE NON_MEMBER_SOS_RECEIVER");
		file.close();
		assertThrows(SQLException.class, () -> db.UpdateNeyoNonMemberSosReceivers(1, "010-1"));
	}
}
