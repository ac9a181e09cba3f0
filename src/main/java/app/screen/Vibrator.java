/*
 * The static vibrate uses the Display that the constructor stores, so an instance must be
 * constructed first.
 */
package app.screen;

import javax.microedition.lcdui.Display;

public class Vibrator {
	private static Display display=null;
	
	public Vibrator(Display display) {
		Vibrator.display = display;
	}
	
	public static void vibrate(int duration, long strength) {
		// Strength scales the duration, so 100 and 3 request 300.
		display.vibrate(duration*(int)strength);
	}
	
	public static void vibrateStub(int duration, int strength) {
		return;
	}

}
