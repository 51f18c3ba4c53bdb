/*
 * Turns a bitmap into a rounded-corner drawable, optionally drawing a rounded border onto the
 * bitmap first, and puts it in an ImageView. loadRoundedImage loads a resource bitmap and passes
 * it to setRoundedImage. setRoundedImage makes a mutable copy when needed, builds the drawable
 * through createRoundedBitmap, and falls back to the plain bitmap if that step fails.
 */
package ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Log;
import android.widget.ImageView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import app.common.BitmapLoader;

public abstract class RoundedImages {

    private static String logTag = "a";
    public static RoundedBitmapDrawable createRoundedBitmap(Context context, Bitmap bitmap, int cornerRadius, int strokePixel, int strokeColor) {
        int width=bitmap.getWidth();
        int height=bitmap.getHeight();
        // The border is drawn only when both strokePixel and strokeColor differ from -1, and it is
        // painted directly into the bitmap passed in, which changes that bitmap.
        if(strokePixel!=-1 && strokeColor!=-1){
            Canvas canvas=new Canvas(bitmap);
            canvas.drawBitmap(bitmap, 0, 0, null);
            Paint borderPaint = new Paint();
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setStrokeWidth(strokePixel);
            borderPaint.setAntiAlias(true);
            borderPaint.setColor(strokeColor);
            // The border rectangle is inset by a third of the stroke width: a 6-pixel stroke gives
            // an inset of 2, so the rectangle runs from (2, 2) to (width - 2, height - 2).
            int inset=strokePixel/3;
            RectF borderRect = new RectF(inset, inset, width - inset, height - inset);
            canvas.drawRoundRect(borderRect, cornerRadius, cornerRadius, borderPaint);
        }
        RoundedBitmapDrawable roundedDrawable =RoundedBitmapDrawableFactory.create(context.getResources(), bitmap);
        // The drawable uses the same corner radius as the border, so the border follows the
        // clipped corners.
        roundedDrawable.setCornerRadius(cornerRadius);
        roundedDrawable.setAntiAlias(true);
        return roundedDrawable;
    }

    public static void loadRoundedImage(Context context, int resourceId, ImageView imageView, int cornerRadius, int strokePixel, int strokeColor) {
        Bitmap bitmap = BitmapLoader.loadBitmap(context, resourceId);
        // If the bitmap fails to load, the ImageView is left unchanged.
        if (bitmap != null) {
            setRoundedImage(context,bitmap,imageView,cornerRadius,strokePixel,strokeColor);
            return;
        }
    }
    public static void setRoundedImage(Context context, Bitmap bitmap, ImageView imageView, int cornerRadius, int strokePixel, int strokeColor) {
        RoundedBitmapDrawable roundedWithBorderDrawable=null;
        try {
            if(bitmap!=null){
                // A Canvas needs a mutable bitmap, so an immutable one is copied as ARGB_8888 and
                // the original stays untouched; a bitmap that is already mutable is drawn on in
                // place.
                Bitmap mutableBitmap=bitmap.isMutable()?bitmap:bitmap.copy(Bitmap.Config.ARGB_8888,true);
                roundedWithBorderDrawable=RoundedImages.createRoundedBitmap(context,mutableBitmap,cornerRadius,strokePixel,strokeColor);
            }

        } catch (OutOfMemoryError | Exception e) {
            Log.w(logTag,e);
            roundedWithBorderDrawable=null;
        }
        if(roundedWithBorderDrawable !=null){
            imageView.setImageDrawable(roundedWithBorderDrawable);
        }else if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }

    }


}
