package com.calralor.EEDM596F;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import meter.Meter;

/**
 * Starts the app in its host, as the README's start command does, and saves the screen as a PNG;
 * then connects to the stand-in meter through the scan list and saves the live meter screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Launch {
	@Test
	public void start() throws Exception {
		Frame frame = Phone.start();
		File png = Phone.savePng(frame, "launch.png");
		System.out.println("Screen saved: " + png);

		Meter meter = new Meter("00:11:22:33:44:55", "A1B2");
		meter.setInput(12.34);
		Phone.connect(frame, meter);
		png = Phone.savePng(frame, "meter.png");
		System.out.println("Screen saved: " + png);
	}
}
