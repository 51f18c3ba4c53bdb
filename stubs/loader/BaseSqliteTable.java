package loader;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

/**
 * Stand-in for the call kit's image loader (not served; the code names it loader.BaseSqliteTable):
 * loads a URL into an ImageView with Glide.
 */
public class BaseSqliteTable {
    public static void loadImage(Context context, ImageView imageView, String url, int placeholder) {
        if (placeholder != 0) {
            Glide.with(context).load(url).placeholder(placeholder).into(imageView);
        } else {
            Glide.with(context).load(url).into(imageView);
        }
    }
}
