/*
 * Base for screens that switch to full-screen mode when constructed and share negative key codes
 * for the soft keys, menu, back, fire and the four directions.
 */
package app.screen;

import javax.microedition.lcdui.Canvas;

public abstract class FullScreenCanvas extends Canvas {
	public static final int SOFT_KEY_LEFT = -6;
	public static final int SOFT_KEY_RIGHT = -7;
	public static final int KEY_MENU = -10;
	public static final int KEY_BACK = -11;
	
	public static final int KEY_FIRE = -5;
	public static final int KEY_LEFT = -1;
	public static final int KEY_UP = -2;
	public static final int KEY_RIGHT = -3;
	public static final int KEY_DOWN = -4;
	

	protected FullScreenCanvas(){
		setFullScreenMode(true);
	}
}
