/*
 * Builds transformed copies of an image by drawing the whole source once per destination pixel
 * into a new mutable image, so each call makes width times height draw calls. The methods are
 * static and share no state.
 */
package app.screen;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Each method paints one pixel per 1x1 clip, moving the source's top-left corner so that the wanted
 * pixel lies under that clip.
 */
public class ImageFlipper {

	/**
	 * The output is sh wide and sw tall, and destination (x, y) takes source (sw-1-y, x); for a
	 * 3x2 source, destination (0,0) takes source (2,0).
	 */
	public static Image rotateLeft(Image source) {
		Image image = null;
		Graphics toDraw = null;
		int sw = source.getWidth(), sh = source.getHeight();
		
		image = Image.createImage(sh, sw);
		toDraw = image.getGraphics();

		for (int i = 0; i < sw; i++) {
			for (int j = 0; j < sh; j++) {
				toDraw.setClip(j, i, 1, 1);
				// The source is drawn at the clip position minus the wanted source pixel, so
				// source (sw-1-i, j) lands on clip (j, i).
				toDraw.drawImage(source, i - (sw - 1 - j), i - j, Graphics.TOP | Graphics.LEFT);

			}
		}
		return image;
	}
	
	/**
	 * The output keeps the source size, and destination (x, y) takes source (sw-1-x, sh-1-y); in a
	 * 3x2 source, (0,0) takes (2,1).
	 */
	public static Image rotateRight(Image source) {
		Image image = null;
		Graphics toDraw = null;
		int sw = source.getWidth(), sh = source.getHeight();
		
		image = Image.createImage(sw, sh);
		toDraw = image.getGraphics();
		
		for (int i = 0; i < sh; i++) {
			for (int j = 0; j < sw; j++) {
				toDraw.setClip(j, i, 1, 1);
				toDraw.drawImage(source, j - (sw - j - 1), i - (sh - i - 1), Graphics.TOP | Graphics.LEFT);

			}
		}
		return image;
	}
	
	/**
	 * The output is sh wide and sw tall, and destination (x, y) takes source (y, sh-1-x); with
	 * sh=2, (0,0) takes (0,1).
	 */
	public static Image flipDiagonal(Image source) {
		Image image = null;
		Graphics toDraw = null;
		int sw = source.getWidth(), sh = source.getHeight();
		
		image = Image.createImage(sh, sw);
		toDraw = image.getGraphics();

		for (int i = 0; i < sw; i++) {
			for (int j = 0; j < sh; j++) {
				toDraw.setClip(j, i, 1, 1);
				toDraw.drawImage(source, j - (i), j - (sh - 1 - i), Graphics.TOP | Graphics.LEFT);

			}
		}
		return image;
	}
	
	/**
	 * Destination (x, y) takes source (sw-1-x, y), and the vertical offset stays 0 because rows
	 * keep their place.
	 */
	public static Image flipHorizontal(Image source) {
		Image image = null;
		Graphics toDraw = null;
		int sw = source.getWidth(), sh = source.getHeight();
		
		image = Image.createImage(sw, sh);
		toDraw = image.getGraphics();

		for (int i = 0; i < sh; i++) {
			for (int j = 0; j < sw; j++) {
				toDraw.setClip(j, i, 1, 1);
				toDraw.drawImage(source, j - (sw - j - 1), 0, Graphics.TOP | Graphics.LEFT);

			}
		}
		return image;
	}
	
	/**
	 * Destination (x, y) takes source (x, sh-1-y), and the horizontal offset stays 0 because
	 * columns keep their place.
	 */
	public static Image flipVertical(Image source) {
		Image image = null;
		Graphics toDraw = null;
		int sw = source.getWidth(), sh = source.getHeight();
		
		image = Image.createImage(sw, sh);
		toDraw = image.getGraphics();

		for (int i = 0; i < sh; i++) {
			for (int j = 0; j < sw; j++) {
				toDraw.setClip(j, i, 1, 1);
				toDraw.drawImage(source, 0, i - (sh - i - 1), Graphics.TOP | Graphics.LEFT);

			}
		}
		return image;
	}
	
}
