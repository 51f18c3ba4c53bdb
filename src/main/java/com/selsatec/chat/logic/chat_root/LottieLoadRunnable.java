/*
 * Shows a Lottie sticker in place of its static image. After checking that the view still belongs
 * to tag, it picks the asset folder from the name and sizes the container. When playOnce is set,
 * it posts a LottieAutoPlayRunnable that starts playback.
 */
package com.selsatec.chat.logic.chat_root;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.logic.chat_root.model.Message;

class LottieLoadRunnable implements Runnable {
    final LottieAnimationView lottieView;
    final String tag;
    final ImageView imageView;
    final String lottieName;
    final RelativeLayout container;
    final boolean playOnce;
    final Message message;

    @Override
    public void run() {
        // The view may have been rebound to another message before this ran, so nothing changes
        // unless ChatMessageViewHelper reports that the tag still matches.
        if (ChatMessageViewHelper.isLottieTagMatching(lottieView, tag)) {
            try {
                // The animation replaces the image.
                lottieView.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.GONE);
                String lottiePath = "";
                // Names containing default load from lottie_default and all others from
                // lottie_alien; for example default_smile resolves to
                // lottie_default/default_smile.json.
                if (lottieName.contains("default")) {
                    lottiePath = "lottie_default/" + lottieName + ".json";
                } else {
                    lottiePath = "lottie_alien/" + lottieName + ".json";
                }
                lottieView.setAnimation(lottiePath);
                // A repeat count of 0 plays the animation once for each playAnimation call.
                lottieView.setRepeatCount(0);
                ViewGroup.LayoutParams layoutParams;
                // The alien check runs first, so a name containing both words gets 150 dp, and a
                // name containing neither keeps the container's current size.
                if (lottieName.contains("alien")) {
                    layoutParams = container.getLayoutParams();
                    layoutParams.width = WidgetUtils.dip2px(container.getContext(), 150f);
                    layoutParams.height = WidgetUtils.dip2px(container.getContext(), 150f);
                    container.setLayoutParams(layoutParams);
                } else if (lottieName.contains("default")) {
                    layoutParams = container.getLayoutParams();
                    layoutParams.width = WidgetUtils.dip2px(container.getContext(), 105f);
                    layoutParams.height = WidgetUtils.dip2px(container.getContext(), 105f);
                    container.setLayoutParams(layoutParams);
                }
                if (playOnce) {
                    // Stops any play still running before the new one is queued.
                    if (lottieView.isAnimating()) {
                        lottieView.cancelAnimation();
                    }
                    // Playback starts on a later pass of the view's message queue, where
                    // LottieAutoPlayRunnable checks visibility and the tag again.
                    lottieView.post(new LottieAutoPlayRunnable(this));
                }
            } catch (Exception e) {
                // Failures are only printed, and by then the static image may already be hidden.
                e.printStackTrace();
            }
        }

    }

    LottieLoadRunnable(LottieAnimationView lottieView, String tag, ImageView imageView, String lottieName, RelativeLayout container, boolean playOnce, Message message) {
        this.lottieView = lottieView;
        this.tag = tag;
        this.imageView = imageView;
        this.lottieName = lottieName;
        this.container = container;
        this.playOnce = playOnce;
        this.message = message;
    }
}
