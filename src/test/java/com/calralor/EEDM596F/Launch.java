package com.calralor.EEDM596F;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Starts the app in its host, as the README's start command does, and saves the screen as a PNG.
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
	}
}
