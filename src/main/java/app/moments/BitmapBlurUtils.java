/*
 * Blurs a bitmap with RenderScript's intrinsic Gaussian blur and returns a new ARGB_8888 bitmap of
 * the same size, leaving the source as it was. Returns null when the context or source is null.
 */
package app.moments;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

public abstract class BitmapBlurUtils {

	public static Bitmap blurBitmap(Context ctx, Bitmap source, float radius) {
		if (ctx == null || source == null) {
			return null;
		}

		// ScriptIntrinsicBlur accepts radii only up to 25, so the value is clamped to 1..25; for
		// example 40 becomes 25 and 0.5 becomes 1.
		float safeRadius = Math.max(1.0F, Math.min(25.0F, radius));
		Bitmap inputBitmap = source;
		// The blur runs on U8_4 elements, which match ARGB_8888, so other configs are converted to
		// a temporary copy first.
		if (source.getConfig() != Bitmap.Config.ARGB_8888) {
			inputBitmap = source.copy(Bitmap.Config.ARGB_8888, true);
		}

		Bitmap outputBitmap = Bitmap.createBitmap(inputBitmap.getWidth(), inputBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		RenderScript renderScript = null;
		try {
			renderScript = RenderScript.create(ctx.getApplicationContext());
			ScriptIntrinsicBlur blurScript = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
			Allocation inAlloc = Allocation.createFromBitmap(renderScript, inputBitmap);
			Allocation outAlloc = Allocation.createFromBitmap(renderScript, outputBitmap);
			blurScript.setRadius(safeRadius);
			blurScript.setInput(inAlloc);
			blurScript.forEach(outAlloc);
			outAlloc.copyTo(outputBitmap);
		} finally {
			if (renderScript != null) {
				renderScript.destroy();
			}
			// Only the temporary copy is recycled, so the caller's source bitmap stays usable.
			if (inputBitmap != source) {
				inputBitmap.recycle();
			}
		}
		return outputBitmap;
	}
}
