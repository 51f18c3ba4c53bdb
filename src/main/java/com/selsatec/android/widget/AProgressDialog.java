/*
 * A modal loading dialog that inflates a fixed layout holding an image and a text view, and in the
 * default style plays a loading animation on the image each time it is shown. The constructor
 * stores the message and style before calling initView, because initView reads both. The
 * colorFullStyle loads no animation, so show then only displays the static image.
 */
package com.selsatec.android.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selsatec.chat.R;

/**
 * 进度弹出框控件类
 */
public class AProgressDialog extends Dialog {

    // 动画类型
    public static enum AnimStyle {
        normalStyle1,
        colorFullStyle
    }

    /**
     * Read only by initView to decide whether an animation is loaded.
     */
    private AnimStyle style;
    private String message = null;
    private TextView messageView = null;
    private ImageView imageView = null;
    private Animation animation = null;

    public AProgressDialog(Context context, String message) {
        this(context, message, AnimStyle.normalStyle1);
    }

    public AProgressDialog(Context context, String message, AnimStyle style) {
        super(context, R.style.widget_loading_dialog);
        this.message = message;
        this.style = style;
        // Touches outside the dialog do not close it.
        setCanceledOnTouchOutside(false);
        initView();
    }

    protected void initView() {
        LayoutInflater inflate = LayoutInflater.from(getContext());
        View view = inflate.inflate(R.layout.widget_progress_dialog, null);
        LinearLayout layout = (LinearLayout) view.findViewById(R.id.widget_progress_dialog_view);
        imageView = view.findViewById(R.id.widget_progress_dialog_img);
        messageView = view.findViewById(R.id.widget_progress_dialog_tipTextView);
        // The text view is set to GONE here; setMessage changes only its text, not its visibility.
        messageView.setVisibility(View.GONE);
        if (style == AnimStyle.normalStyle1) {
            animation = AnimationUtils.loadAnimation(getContext(), R.anim.widget_loading_big1);
        }

        messageView.setText(message);
        // The content is the LinearLayout found by its id, sized to fill the dialog window.
        setContentView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        // 居中显示
        getWindow().getAttributes().gravity = Gravity.CENTER;
    }

    public void setMessage(String msg) {
        message = msg;
        messageView.setText(msg);
    }

    @Override
    public void show() {
        // The dialog is shown first so the image is in a visible window when the animation starts.
        super.show();
        // 仅部分动画类型加载了动画
        if (animation != null) {
            // The animation is non-null only for normalStyle1, as set in initView.
            imageView.startAnimation(animation);
        }
    }

}
