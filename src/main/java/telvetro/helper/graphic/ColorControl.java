/*
 * Static colour helpers that share no state: they invert RGB channels, split a packed colour into
 * CMYK fractions, format masked hex text, and tint drawables or menu icons.
 */
package telvetro.helper.graphic;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;

public class ColorControl {
	@SuppressWarnings("unused")
	private static String TAG = "ColorControl";
	/**
	 * Alpha is dropped and the result is opaque; for example 0x3366CC becomes 0xCC9933, since each
	 * channel becomes 255 minus itself.
	 */
	public static int complementaryColor(int color) {
		return Color.rgb(
				255 - Color.red(color), 255 - Color.green(color), 
				255 - Color.blue(color));
	}
	/**
	 * Returns {cyan, magenta, yellow, k}, each from 0 to 1, and alpha is ignored. Pure red (255,
	 * 0, 0) gives k = 0 and {0, 1, 1, 0}.
	 */
	public static float[] colorToCMYK(int color) {
		float cyan, magenta, yellow;
		float r = (float)((0xFF & (color >> 16)) / 255.0);
		float g = (float) ((0xFF & (color >> 8)) / 255.0);
		float b = (float) ((0xFF & color) / 255.0);
		// k is the distance from white of the strongest channel. Pure black gives k = 1, which
		// would divide by zero below, hence the branch: key alone, no colour.
		float k = Math.min(1 - r, Math.min(1 - g, 1 - b));
		if (1 == k) {
			cyan = magenta = yellow = 0;
		} else {
			cyan = (1 - r - k) / (1 - k);
			magenta = (1 - g - k) / (1 - k);
			yellow = (1 - b - k) / (1 - k);
		}
		return new float[] {cyan, magenta, yellow, k};
	}
	public static String colorToHexString(int color, int mask) {
		// %06X pads to at least six digits, so a mask that keeps alpha yields eight digits. With
		// mask 0xFFFFFF, 0xFF112233 gives "112233".
		return String.format("%06X", mask & color);
	}
	public static void drawableTint(Drawable drawable, int color) {
		// mutate() keeps the filter from reaching other drawables that share this one's state;
		// SRC_ATOP paints the colour only over the drawable's own opaque pixels.
		drawable.mutate();
		drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
	}
	public static void menuDrawableTint(MenuItem item,int color) {
		Drawable menuItemDrawable = item.getIcon();
		// Items without an icon are left untouched.
		if (menuItemDrawable != null)
			drawableTint(menuItemDrawable, color);
	}
}
