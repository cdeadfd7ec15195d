/*
 * Draws on an LCDUI Graphics at twice the size the game code asks for. Every coordinate and size
 * is doubled before it reaches the static graphics field, which must be assigned before any
 * drawing call. Images are enlarged 2x by repeating each pixel and kept in a shared cache keyed by
 * the source Image, or by an Integer key for raw RGB data. cacheSize counts source pixels; when it
 * goes over cacheLimit, the whole cache is dropped at the start of the next image draw. Lines and
 * rectangle outlines are drawn twice, one pixel apart, so their thickness doubles with everything
 * else.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScaledGraphics {

	/**
	 * Static, so every instance shares one cache; the constructor replaces it and sets graphics
	 * back to null.
	 */
	public static Hashtable imageCache;
	/**
	 * Counts source pixels, not scaled ones, which are four times as many.
	 */
	public static int cacheSize = 0;
	/**
	 * Example: a single 300x300 source image reaches this limit exactly.
	 */
	public static int cacheLimit = 90000;
	public static Graphics graphics;

	public ScaledGraphics() {
		graphics = null;
		imageCache = new Hashtable();
	}

	public void clearCache() {
		imageCache.clear();
	}

	/**
	 * Only the position is doubled; the character is drawn at the current font's own size.
	 */
	public void drawChar(char character, int x, int y, int anchor) {
		graphics.drawChar(character, x * 2, y * 2, anchor);
	}

	public void drawImage(Image image, int x, int y, int anchor) {

		// The limit is checked before the new image is added, so one large image can push
		// cacheSize past the limit. Example: 89000 plus a 100x100 image gives 99000, and that is
		// cleared on the following call.
		if (cacheSize > cacheLimit) {
			imageCache.clear();
			cacheSize = 0;
		}

		if (imageCache.get(image) == null) {
			int pixels[] = new int[(image.getWidth() * image.getHeight())];
			image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
			Image scaledImage = createScaledImage(pixels, image.getWidth(), image.getHeight());
			imageCache.put(image, scaledImage);
			// Adds width times height, matching the unit described for cacheSize.
			cacheSize += image.getWidth() * image.getHeight();
			scaledImage = null;
		}

		try {
			image = (Image) imageCache.get(image);
		} catch (Exception e) {
			System.out.println("drawImage() - img wasn´t loaded...");
		}

		try {
			// The anchor is applied to the doubled image at the doubled point.
			graphics.drawImage(image, x * 2, y * 2, anchor);
		} catch (Exception e) {
			System.out.println("Error drawing images");
		}
	}

	// a second line beside the first makes it two pixels thick
	public void drawLine(int x1, int y1, int x2, int y2) {
		graphics.drawLine(x1 * 2, y1 * 2, x2 * 2, y2 * 2);
		// A mostly horizontal line gets its twin one pixel lower, and any other line gets it one
		// pixel to the right. Example: (0,0)-(10,2) has dx 10 > dy 2, so the second line starts at
		// device (0,1).
		if (Math.abs(x2 - x1) > Math.abs(y2 - y1)) {
			graphics.drawLine(x1 * 2, y1 * 2 + 1, x2 * 2, y2 * 2 + 1);
		} else {
			graphics.drawLine(x1 * 2 + 1, y1 * 2, x2 * 2 + 1, y2 * 2);
		}
	}

	public void drawRect(int x, int y, int width, int height) {
		graphics.drawRect(x * 2, y * 2, width * 2, height * 2);
		// Inset by one pixel on each side. Example: (1,1,4,3) draws an outer rectangle (2,2,8,6)
		// and an inner one (3,3,6,4).
		graphics.drawRect(x * 2 + 1, y * 2 + 1, width * 2 - 2, height * 2 - 2);
	}

	public void drawRegion(Image src, int x_src, int y_src, int width, int height, int transform, int x_dest, int y_dest, int anchor) {

		if (cacheSize > cacheLimit) {
			imageCache.clear();
			cacheSize = 0;
		}

		// The whole source image is enlarged and cached, not just the region asked for, so later
		// regions of the same image reuse it.
		if (imageCache.get(src) == null) {
			int pixels[] = new int[(src.getWidth() * src.getHeight())];
			src.getRGB(pixels, 0, src.getWidth(), 0, 0, src.getWidth(), src.getHeight());
			Image scaledImage = createScaledImage(pixels, src.getWidth(), src.getHeight());
			imageCache.put(src, scaledImage);
			cacheSize += src.getWidth() * src.getHeight();
			scaledImage = null;
		}
		try {
			src = (Image) imageCache.get(src);
		} catch (Exception e) {
			System.out.println("drawRegion() - src wasn´t loaded...");
		}

		try {

			// Source rectangle coordinates are doubled to point into the enlarged image; the
			// transform is applied to the enlarged region.
			graphics.drawRegion(src, x_src * 2, y_src * 2, width * 2, height * 2, transform, x_dest * 2, y_dest * 2, anchor);
		} catch (Exception e) {
			System.out.println("Error drawing regions");
		}

	}

	public void drawString(String text, int x, int y, int anchor) {
		graphics.drawString(text, x * 2, y * 2, anchor);
	}

	public void fillRect(int x, int y, int width, int height) {
		graphics.fillRect(x * 2, y * 2, width * 2, height * 2);
	}

	public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
		graphics.fillTriangle(x1 * 2, y1 * 2, x2 * 2, y2 * 2, x3 * 2, y3 * 2);
	}

	public void setClip(int x, int y, int width, int height) {
		graphics.setClip(x * 2, y * 2, width * 2, height * 2);
	}

	// the scaled image is cached under the caller's key
	public void drawRgb(int[] rgbData, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha, int key) {

		Image scaledImage = null;
		Integer cacheKey = new Integer(key);
		int scaledPixels[];

		if (cacheSize > cacheLimit) {
			imageCache.clear();
			cacheSize = 0;
		}

		// When the key is already cached, rgbData is ignored, so different pixels passed with the
		// same key still draw the cached image. The cached path assumes rgbData starts at index 0
		// with rows width long, and it ignores offset and scanlength.
		if (imageCache.get(cacheKey) == null) {

			scaledImage = createScaledImage(rgbData, width, height);
			imageCache.put(cacheKey, scaledImage);
			cacheSize += width * height;
		}
		
		try {
			scaledImage = (Image) imageCache.get(cacheKey);
			// Always drawn with a TOP|LEFT anchor.
			graphics.drawImage(scaledImage, x * 2, y * 2, Graphics.TOP | Graphics.LEFT);
		} catch (Exception e) {
			System.out.println("drawRegion() - src wasn´t loaded...");
			// If the cached draw throws, the pixels are enlarged directly and drawn with drawRGB
			// instead.
			scaledPixels = scalePixels(rgbData, width, height);
			graphics.drawRGB(scaledPixels, offset * 2, scanlength * 2, x * 2, y * 2, width * 2, height * 2, processAlpha);
		}
	}

	// doubles each pixel horizontally and each row vertically
	public int[] scalePixels(int pixels[], int width, int height) {

		// Each source row becomes two identical output rows of 2*width pixels. Example: width 2,
		// height 1, [A,B] gives [A,A,B,B,A,A,B,B].
		int[] scaled = new int[pixels.length * 4];
		try {
			int i;
			int rowStart = 0;
			int source = 0;
			int rowPairLength = width << 2;
			int rowLength = width << 1;
			for (int k = 0; k < height; k++) {
				int target = rowStart;
				for (i = 0; i < width; i++) {
					int pixel = pixels[source++];
					scaled[target++] = pixel;
					scaled[target++] = pixel;
				}
				// The row that was just widened is copied into the next output row, and rowStart
				// then moves past both rows.
				System.arraycopy(scaled, rowStart, scaled, rowStart + rowLength, rowLength);
				rowStart += rowPairLength;
			}
		} catch (Exception e) {
			System.out.println("Error resizing");
			e.printStackTrace();
			// Returns null when pixels holds fewer than width*height entries, because the read
			// then runs past the end.
			return null;
		}
		return scaled;
	}

	/**
	 * Enlarges the same way as scalePixels, then wraps the result in an Image; returns null if
	 * either step throws.
	 */
	public Image createScaledImage(int pixels[], int width, int height) {
		int[] scaled = new int[pixels.length * 4];
		Image image = null;
		try {
			int i;
			int rowStart = 0;
			int source = 0;
			int rowPairLength = width << 2;
			int rowLength = width << 1;
			for (int k = 0; k < height; k++) {
				int target = rowStart;
				for (i = 0; i < width; i++) {
					int pixel = pixels[source++];
					scaled[target++] = pixel;
					scaled[target++] = pixel;
				}

				System.arraycopy(scaled, rowStart, scaled, rowStart + rowLength, rowLength);
				rowStart += rowPairLength;
			}

			// processAlpha is true, so transparent source pixels stay transparent.
			image = Image.createRGBImage(scaled, width * 2, height * 2, true);
		} catch (Exception e) {
			System.out.println("Error resizing");
			e.printStackTrace();
			return null;
		}
		return image;
	}

	/**
	 * The clip getters return device values, which are twice what was passed to setClip.
	 */
	public int getClipHeight() {
		return graphics.getClipHeight();
	}

	public int getClipWidth() {
		return graphics.getClipWidth();
	}

	public int getClipX() {
		return graphics.getClipX();
	}

	public int getClipY() {
		return graphics.getClipY();
	}

	public void setColor(int argb) {
		graphics.setColor(argb);
	}

	public void setColor(int r, int g, int b) {
		graphics.setColor(r, g, b);
	}

	public void setFont(Font font) {
		graphics.setFont(font);
	}

	public void setStrokeStyle(int style) {
		graphics.setStrokeStyle(style);
	}

}
