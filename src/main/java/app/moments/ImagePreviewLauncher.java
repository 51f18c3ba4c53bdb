package app.moments;

import android.content.Context;
import android.content.Intent;

import com.selsatec.android.widget.ImageViewPagerActivity;

import java.util.List;

/** Opens a post's images (URLs or local paths) full screen, at the tapped one. */
public final class ImagePreviewLauncher {

    private ImagePreviewLauncher() {
    }

    public static void launch(Context context, List<String> imageSources, int index) {
        if (context == null || imageSources == null || imageSources.isEmpty()) {
            return;
        }
        Intent intent = ImageViewPagerActivity.createIntentForImageSources(context, imageSources,
                Math.max(0, Math.min(index, imageSources.size() - 1)));
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
