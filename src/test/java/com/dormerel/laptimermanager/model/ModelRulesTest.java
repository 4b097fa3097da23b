/*
 * Checks the text rules of Session and Run on fixed inputs: lap times with gaps to the best lap,
 * which laps are best and worst, and temperatures in both scales. It also checks a run's time to
 * reach its target speed, and the label and target of each speed range.
 */
package com.dormerel.laptimermanager.model;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules of Session and Run the list, details and report screens show. */
@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {

	/**
	 * Lap times and temperatures are semicolon-separated strings; all other fields are fixed.
	 */
	private static Session session(String lapTimes, String temps) {
		return new Session(1L, "300000000", 1, 0L, 0L, 4, lapTimes, temps, "Ring");
	}

	private static Run run(Run.SpeedRange range, String speeds, int rawTemp) {
		return new Run(1L, "300000000", 1, range, 0L, 0L, speeds, rawTemp, "Street");
	}

	@Test
	public void sessionLapTimesGapsAndTemperatures() {
		// Laps are in hundredths of a second: 13507 is 135.07 s, or 02:15,07, which is 15,07 over
		// the 120.00 s best. 72099 is 720.99 s, so its gap reads +600,99 s.
		Session s = session("13507;12000;72099;12000", "24;23.46;-40");
		// Ties go to the first lap; the tied second best still shows its gap.
		assertArrayEquals(new String[] {"02:15,07  +15,07", "02:00,00        ",
				"12:00,99  +600,99", "02:00,00  +00,00"}, s.formatLapTimes());
		assertEquals(1, s.indexOfMin());
		// Ties for the largest time also go to the first lap: 7 stands at both index 2 and index
		// 4, and 2 wins.
		assertEquals(2, session("5;3;7;3;7", "0").indexOfMax());
		// Rounded to one decimal: 23.46 gives 23.5. In Fahrenheit, 24 × 9/5 + 32 is 75.2, and -40
		// reads the same in both scales.
		assertArrayEquals(new String[] {"24.0", "23.5", "-40.0"}, s.formatSplitsCelsius());
		assertArrayEquals(new String[] {"75.2", "74.2", "-40.0"}, s.formatSplitsFahrenheit());
	}

	@Test
	public void runTimeToSpeedTemperaturesAndRanges() {
		// Each sample pair is 20 ms; an odd index counts as the next even one.
		assertEquals("0.02 [s]", run(Run.SpeedRange.KMH50, "50;10", 0).formatTimeToSpeed());
		// 99.9 falls short of 100, so the first sample at or above the target is index 3. Counted
		// as index 4, it gives (4/2 + 1) × 0.02 = 0.06 s.
		assertEquals("0.06 [s]", run(Run.SpeedRange.KMH100, "0;40;99.9;100", 0).formatTimeToSpeed());
		assertEquals("0.04 [s]", run(Run.SpeedRange.MPH60, "0;40;61;70", 0).formatTimeToSpeed());
		// When no sample reaches the target, the time reads " -".
		assertEquals(" -", run(Run.SpeedRange.MPH30, "10;29.9", 0).formatTimeToSpeed());

		assertEquals("-20.0", run(Run.SpeedRange.KMH50, "0", 0).formatCelsius());
		// Raw 0 gives -20.0 and raw 100 gives 30.0, so each raw step is half a degree from -20.
		assertEquals("30.0", run(Run.SpeedRange.KMH50, "0", 100).formatCelsius());
		assertEquals("-4.0", run(Run.SpeedRange.KMH50, "0", 0).formatFahrenheit());
		// 30 °C × 9/5 + 32 is 86.0, as -20 °C gives -4.0.
		assertEquals("86.0", run(Run.SpeedRange.KMH50, "0", 100).formatFahrenheit());

		// Both arrays are read by ordinal, so their order must follow the declaration order of
		// SpeedRange.
		String[] labels = {"0-50 km/h", "0-100 km/h", "0-200 km/h", "0-30 mph", "0-60 mph", "0-120 mph", "0-125 mph"};
		float[] targets = {50, 100, 200, 30, 60, 120, 125};
		for (Run.SpeedRange range : Run.SpeedRange.values()) {
			Run r = run(range, "0", 0);
			assertEquals(labels[range.ordinal()], r.getRangeLabel());
			assertEquals(targets[range.ordinal()], r.targetSpeed(), 0f);
		}
	}
}
