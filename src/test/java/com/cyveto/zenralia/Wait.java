/*
 * idle runs everything posted to the main looper. until checks a condition every 20 ms, running
 * the looper between checks, and fails the test after 15 seconds.
 */
package com.cyveto.zenralia;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Waits for what other threads do, running the main looper's posts meanwhile. */
public class Wait {

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void until(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			idle();
		}
	}
}
