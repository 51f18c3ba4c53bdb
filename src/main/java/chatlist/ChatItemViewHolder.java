/*
 * A field-only holder: the class has no methods or constructor logic, so code outside it assigns
 * and reads every field, and any field it never sets stays null.
 */
package chatlist;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.selsatec.chat.widget.VoiceWaveformView;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * The views of one chat list row (any message type; the views a layout lacks stay null) and the
 * click listeners bound to them once per inflated row.
 */
public class ChatItemViewHolder {
    /**
     * The type of the message the row was filled for; whoever binds the row sets it, and nothing
     * here checks it against the views present.
     */
    public int msgType;

    /**
     * The time-and-read block comes in three variants (plain, Horizontal, Vertical), matched by
     * the tvDetailTime, tvEditedFlag and ivIsRead fields with the same suffix, and any of them can
     * be null.
     */
    public LinearLayout llTimeReadBlock, llTimeReadBlockHorizontal, llTimeReadBlockVertical, llFaceReplyContainer;
    public FrameLayout flFaceReplyTimeRow, flUserHeadLayout;
    public TextView tvDetailTime, tvEditedFlag, tvDetailTimeHorizontal, tvEditedFlagHorizontal,
            tvDetailTimeVertical, tvEditedFlagVertical, tvSendTime, tvContent, tvContentDesc, tvUserName,
            tvSendStatusSecondaryHint, tvContactType, tvTransferTokenAddress, tvMessageDescription;
    public ImageView ivIsRead, ivIsReadHorizontal, ivIsReadVertical, ivContentIcon, ivLocationOverlayIcon,
            ivVoicePlayPause, ivSendFailed, ivQuoteTypeIcon, ivGiftRotateEffect, ivTransferChainIcon,
            ivMessagePicture, gifImageView;
    public CircleImageView ivContentIconRound, ivUserHead;
    public ViewGroup contentMainLayout;
    public VoiceWaveformView voiceWaveform;
    public View quoteLayout, quoteIconLayout, sendStatusSecondaryLayout;
    public ProgressBar progressBar;
    public RecyclerView buttonsRecyclerView;
    public LottieAnimationView lottieAnimationView;
    public RelativeLayout lottieViewBlock;

    /**
     * These are typed as Object, so a reader must cast each one to the type it was stored as; each
     * is null until bound.
     */
    public Object contentClickListener, quoteClickListener, avatarClickListener, resendClickListener;
}
