package ngraphics;

/**
 * Test-side view of the renderer stand-in (ngraphics.c): what the last frame drew and what each
 * texture holds. The library is the one COpenGL2DActivity loads; call these only after that
 * class is loaded.
 */
public final class NGraphics {
	private NGraphics() {
	}

	/** The records the last nativeDraw received, concatenated; each starts with its length. */
	public static native int[] lastDraw();

	/** The payload of the .tex file loaded as texture id (RGBA colour, then the word in UTF-8), or null. */
	public static native byte[] texPayload(int id);

	/** The ARGB pixels loaded as texture id (its texture width x height), or null. */
	public static native int[] texPixels(int id);

	/** The number of records in the last frame. */
	public static int lastRecordCount() {
		int[] d = lastDraw();
		int n = 0;
		for (int i = 0; i < d.length && d[i] > 0; i += d[i]) {
			n++;
		}
		return n;
	}
}
