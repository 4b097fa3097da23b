/*
 * Stores sessions and drags through the application's shared LaptimerDatabase and reads them back
 * with its cursor helpers. Each test inserts two rows with the higher number first, so that the
 * query order proves rows sort by number and not by insertion. A row is then updated by id and
 * checked as the last row, and finally deleted. The boolean results of update and delete show
 * whether a row with that id was found. The counts of 2 and 1 assume the database holds no rows
 * when each test starts.
 */
package com.dormerel.laptimermanager.database;

import static org.junit.Assert.*;

import android.database.Cursor;

import com.dormerel.laptimermanager.application.LaptimerManagerApplication;
import com.dormerel.laptimermanager.model.Run;
import com.dormerel.laptimermanager.model.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Sessions and drags stored, read back in number order, updated and deleted. */
@RunWith(RobolectricTestRunner.class)
public class LaptimerDatabaseTest {

	/**
	 * JUnit makes a new test instance per test method, so this is fetched once for each test.
	 */
	private final LaptimerDatabase db = LaptimerManagerApplication.getManager();

	@Test
	public void sessionsRoundTrip() {
		// Number 7 goes in before number 3; the returned ids are what later rows are matched
		// against.
		long second = db.insertSession(new Session(null, "300000001", 7, 1000L, 2000L, 2, "4598;4565", "23;24", "Ring"));
		long first = db.insertSession(new Session(null, "300000001", 3, 3000L, 4000L, 1, "4604", "22", "Track"));
		Cursor c = db.querySessions();
		assertEquals(2, c.getCount());
		// Number order puts the later insert, number 3, on the first row.
		c.moveToFirst();
		Session s = LaptimerDatabase.sessionFromCursor(c);
		assertEquals(first, (long) s.getId());
		assertEquals(3, (int) s.getNumber());
		c.moveToNext();
		s = LaptimerDatabase.sessionFromCursor(c);
		c.close();
		assertEquals(second, (long) s.getId());
		assertEquals("300000001", s.getName());
		assertEquals(1000L, s.getStartMillis());
		assertEquals(2000L, s.getEndMillis());
		assertEquals(2, (int) s.getIndex());
		assertEquals("4598;4565", s.getLapTimes());
		assertEquals("23;24", s.getSplits());
		assertEquals("Ring", s.getNote());

		// The id is passed beside the Session, whose own id stays null; the number stays 7, so the
		// row still sorts last below.
		assertTrue(db.updateSession(second, new Session(null, "300000001", 7, 5000L, 6000L, 2, "4598;4565", "23;24", "Hungaroring")));
		c = db.querySessions();
		c.moveToLast();
		s = LaptimerDatabase.sessionFromCursor(c);
		c.close();
		assertEquals("Hungaroring", s.getNote());
		assertEquals(5000L, s.getStartMillis());
		assertEquals(6000L, s.getEndMillis());

		assertTrue(db.deleteSession(second));
		// Deleting the same id again finds no row and gives false.
		assertFalse(db.deleteSession(second));
		// Updating an id that no longer exists also gives false rather than adding a row.
		assertFalse(db.updateSession(second, s));
		c = db.querySessions();
		assertEquals(1, c.getCount());
		c.close();
	}

	@Test
	public void dragsRoundTrip() {
		// As with sessions, number 5 is inserted before number 2.
		long second = db.insertDrag(new Run(null, "300000001", 5, Run.SpeedRange.MPH60, 1000L, 2000L, "0.0;61.5", 96, "Street"));
		long first = db.insertDrag(new Run(null, "300000001", 2, Run.SpeedRange.KMH50, 3000L, 4000L, "0.0;50.5", 97, "Road"));
		Cursor c = db.queryDrags();
		assertEquals(2, c.getCount());
		c.moveToFirst();
		assertEquals(first, (long) LaptimerDatabase.dragFromCursor(c).getId());
		c.moveToNext();
		Run r = LaptimerDatabase.dragFromCursor(c);
		c.close();
		assertEquals(second, (long) r.getId());
		assertEquals("300000001", r.getName());
		assertEquals(5, (int) r.getNumber());
		// The speed range enum comes back as the same constant.
		assertEquals(Run.SpeedRange.MPH60, r.getRange());
		assertEquals(1000L, r.getStartMillis());
		assertEquals(2000L, r.getEndMillis());
		assertEquals("0.0;61.5", r.getSplits());
		assertEquals(96, (int) r.getTemperature());
		assertEquals("Street", r.getNote());

		// The range changes from MPH60 to KMH200, and the number stays 5 so the row stays last.
		assertTrue(db.updateDrag(second, new Run(null, "300000001", 5, Run.SpeedRange.KMH200, 5000L, 6000L, "0.0;61.5", 96, "Drag strip")));
		c = db.queryDrags();
		c.moveToLast();
		r = LaptimerDatabase.dragFromCursor(c);
		c.close();
		assertEquals(Run.SpeedRange.KMH200, r.getRange());
		assertEquals("Drag strip", r.getNote());
		assertEquals(5000L, r.getStartMillis());

		assertTrue(db.deleteDrag(second));
		// A second delete of the removed id gives false.
		assertFalse(db.deleteDrag(second));
		c = db.queryDrags();
		assertEquals(1, c.getCount());
		c.close();
	}
}
