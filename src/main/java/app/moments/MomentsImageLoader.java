/*
 * Loads a post image into an ImageView, choosing the source from the string's form. Empty shows
 * the placeholder, "res:name" looks up a drawable by name, http or https loads from the network
 * through Glide, and anything else is treated as a local file path and loaded through Glide if the
 * file exists. Every failure ends on the same placeholder drawable, and Glide loads are
 * center-cropped.
 */
package app.moments;

import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.selsatec.chat.R;

import java.io.File;

/** 朋友圈正文图片加载，支持 HTTP(S)、本地文件路径与 res: 资源名 */
public abstract class MomentsImageLoader {

    public static void loadImage(ImageView imageView, String url) {
        if (imageView == null) {
            return;
        }
        if (TextUtils.isEmpty(url)) {
            //noinspection ResourceType
            imageView.setImageResource(R.drawable.moments_image_placeholder);
            return;
        }

        if (url.startsWith("res:")) {
            // Strips the four-character prefix, e.g. "res:cover_1" becomes "cover_1".
            String resName = url.substring(4);
            int resId = resolveResourceId(imageView, resName);
            // getIdentifier returns 0 when no drawable of that name exists, and that case shows
            // the placeholder.
            if (resId != 0) {
                //noinspection ResourceType
                imageView.setImageResource(resId);
            } else {
                //noinspection ResourceType
                imageView.setImageResource(R.drawable.moments_image_placeholder);
            }
            return;
        }

        if (url.startsWith("http://") || url.startsWith("https://")) {
            Glide.with(imageView.getContext())
                    .load(url)
                    .placeholder(R.drawable.moments_image_placeholder)
                    .error(R.drawable.moments_image_placeholder)
                    .centerCrop()
                    .into(imageView);
        } else {
            // Any other string, including relative paths or other URI schemes, is tried as a file
            // path; a missing file shows the placeholder without calling Glide.
            File file = new File(url);
            if (file.exists()) {
                Glide.with(imageView.getContext())
                        .load(file)
                        .placeholder(R.drawable.moments_image_placeholder)
                        .error(R.drawable.moments_image_placeholder)
                        .centerCrop()
                        .into(imageView);
            } else {
                //noinspection ResourceType
                imageView.setImageResource(R.drawable.moments_image_placeholder);
            }
        }
    }

    private static int resolveResourceId(ImageView imageView, String resName) {
        if (TextUtils.isEmpty(resName)) {
            return 0;
        }
        // The name is looked up as a drawable in this app's own package.
        return imageView.getResources().getIdentifier(resName, "drawable", imageView.getContext().getPackageName());
    }
}
