/*
 * Clips what ImageView draws to a rounded rectangle. onDraw first lets ImageView paint, then
 * composites a mask bitmap over the result. Masks live in a static cache, so views with equal size
 * and radius reuse one bitmap, and setRadius triggers a redraw that uses a different mask.
 */
package com.selsatec.chat.walletNew;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.tencent.qcloud.tuicore.util.ScreenUtil;

@SuppressLint("AppCompatCustomView")
public class ShadeImageView extends ImageView {
    private int radius;
    private Bitmap shadeBitmap;
    private Paint paint = new Paint();
    // Mask bitmaps shared by all instances, keyed by width, then height, then radius
    private static SparseArray roundBitmapCache = new SparseArray();
    public ShadeImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context,attrs);
    }

    private void init(Context context, AttributeSet attrs){
        radius = (int) ScreenUtil.dp2px(100,getResources().getDisplayMetrics());
        // A hardware layer gives the view its own offscreen buffer, so the DST_IN blend affects
        // only this view's pixels and not what lies beneath it.
        setLayerType(View.LAYER_TYPE_HARDWARE,null);
    }

    public ShadeImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * Builds the mask at the current size: transparent everywhere except a filled rounded
     * rectangle whose corners use radius. Bitmap.createBitmap throws when the width or height is
     * 0, so this needs a view that has been laid out.
     */
    private Bitmap getRoundBitmap(){
        Bitmap blankBitmap = Bitmap.createBitmap(getWidth(),getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(blankBitmap);
        int color = Color.parseColor("#cfd3d8");
        Rect rect = new Rect(0,0,getMeasuredWidth(),getMeasuredHeight());
        RectF rectF = new RectF(rect);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        canvas.drawARGB(0,0,0,0);
        paint.setColor(color);
        canvas.drawRoundRect(rectF,radius,radius,paint);
        return blankBitmap;
    }

    public int getRadius(){
        return radius;
    }

    /**
     * Returns the nested SparseArray stored under key, creating and storing an empty one on first
     * use.
     */
    private static SparseArray childCache(SparseArray parent, int key){
        SparseArray child = (SparseArray) parent.get(key);
        if(child == null) {
            child = new SparseArray();
            parent.put(key, child);
        }
        return child;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setColor(Color.RED);
        // DST_IN keeps the drawn image only where the rounded mask is opaque
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        // The mask is looked up by width, then height, then radius, so each size and radius
        // combination has its own mask.
        SparseArray byRadius = childCache(childCache(roundBitmapCache, getMeasuredWidth()), getMeasuredHeight());
        shadeBitmap = (Bitmap) byRadius.get(radius);
        if(shadeBitmap == null) {
            shadeBitmap = getRoundBitmap();
            byRadius.put(radius,shadeBitmap);
        }
        canvas.drawBitmap(shadeBitmap,0,0,paint);
    }

    /**
     * A new radius selects or creates another cached mask on the next draw; masks for earlier
     * radii stay in the cache.
     */
    public void setRadius(int radius){
        this.radius = radius;
        invalidate();
    }
}
