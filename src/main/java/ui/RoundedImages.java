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
        int minx=bitmap.getWidth();
        int miny=bitmap.getHeight();
        if(strokePixel!=-1 && strokeColor!=-1){
            Canvas canvas=new Canvas(bitmap);
            canvas.drawBitmap(bitmap, 0, 0, null);
            Paint borderPaint = new Paint();
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setStrokeWidth(strokePixel);
            borderPaint.setAntiAlias(true);
            borderPaint.setColor(strokeColor);
            int strokePixel2=strokePixel/3;
            RectF circlePathBorder1 = new RectF(strokePixel2, strokePixel2, minx - strokePixel2, miny - strokePixel2);
            canvas.drawRoundRect(circlePathBorder1, cornerRadius, cornerRadius, borderPaint);
        }
        RoundedBitmapDrawable roundedDrawable =RoundedBitmapDrawableFactory.create(context.getResources(), bitmap);
        roundedDrawable.setCornerRadius(cornerRadius);
        roundedDrawable.setAntiAlias(true);
        return roundedDrawable;
    }

    public static void loadRoundedImage(Context context, int resourceId, ImageView binding, int cornerRadius, int strokePixel, int strokeColor) {
        Bitmap bitmap = BitmapLoader.loadBitmap(context, resourceId);
        if (bitmap != null) {
            setRoundedImage(context,bitmap,binding,cornerRadius,strokePixel,strokeColor);
            return;
        }
    }
    public static void setRoundedImage(Context context, Bitmap bitmap, ImageView binding, int cornerRadius, int strokePixel, int strokeColor) {
        RoundedBitmapDrawable roundedWithBorderDrawable=null;
        try {
            if(bitmap!=null){
                Bitmap mBitmap=bitmap.isMutable()?bitmap:bitmap.copy(Bitmap.Config.ARGB_8888,true);
                roundedWithBorderDrawable=RoundedImages.createRoundedBitmap(context,mBitmap,cornerRadius,strokePixel,strokeColor);
            }

        } catch (OutOfMemoryError | Exception e) {
            Log.w(logTag,e);
            roundedWithBorderDrawable=null;
        }
        if(roundedWithBorderDrawable !=null){
            binding.setImageDrawable(roundedWithBorderDrawable);
        }else if (bitmap != null) {
            binding.setImageBitmap(bitmap);
        }

    }


}
