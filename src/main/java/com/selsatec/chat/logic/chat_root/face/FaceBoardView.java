/*
 * Hosts the face panel under a chat input. The constructors inflate the layout, and
 * onFinishInflate registers a soft-keyboard listener, loads default Lottie data and adds a
 * FaceFragment into the toolbox frame. A listener from createToolClickListener toggles between the
 * panel and the keyboard. It also records the target, send type, nickname and activity that the
 * fragment's face callback later reads to send a Lottie message. When the soft keyboard appears
 * the panel hides, and toolBoxListener hears when the panel opens or closes.
 */
package com.selsatec.chat.logic.chat_root.face;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_root.model.FaceEntity;
import com.selsatec.chat.logic.chat_root.model.LottieMeta;
import com.selsatec.chat.utils.SoftKeyboardListener;

import app.chat.forward.MessageSender;
import app.chat.group.GroupMessageSender;
import app.chat.guest.GuestMessageSender;
import app.common.AppUtils;

public class FaceBoardView extends LinearLayout implements SoftKeyboardListener.KeyboardVisibilityCallback {

    private EditText inputEditText;
    private Context context;
    /**
     * The tool that last opened the panel; the value 1 also triggers toolBoxListener calls on open
     * and hide.
     */
    private int currentToolType;
    private FrameLayout toolboxLayout;
    private FaceFragment faceFragment;
    private ToolBoxListener toolBoxListener;

    /**
     * Set by createToolClickListener and read when a face is picked, together with the fields
     * below; the latest call wins.
     */
    private String targetId;

    private int sendType;

    private String targetNickname;

    private Activity hostActivity;

    private void registerKeyboardListener() {
        // The cast requires the view's context to be an Activity.
        View decorView = ((Activity) getContext()).getWindow().getDecorView();
        SoftKeyboardListener keyboardListener = new SoftKeyboardListener(decorView);
        keyboardListener.addListener(this);
    }

    private void setCurrentToolType(int toolType) {
        currentToolType = toolType;
    }

    private void initView(Context context) {
        this.context = context;
        addView(View.inflate(context, R.layout.chatting_face_mainboard_view, null));
    }

    private void initFaceFragment() {
        this.toolboxLayout = (FrameLayout) this.findViewById(R.id.toolbox_layout_face);
        // Requires a FragmentActivity context; an existing fragment is reused, and it is added
        // into toolbox_layout_face.
        FragmentManager fragmentManager = ((FragmentActivity) context).getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if (faceFragment == null) {
            faceFragment = new FaceFragment();
        }
        faceFragment.setShowDeleteButton(true);
        faceFragment.setInputListener(new FaceActionListener() {
            @Override
            public void onTextSelected(String text) {

            }

            @Override
            public void onFaceSelected(ChatFace face) {

                String faceName = face.getFaceName();
                String faceKey = face.getFaceKey();
                LottieMeta lottieMeta = new LottieMeta(faceName, faceKey);

                // sendType picks the sender: 0 MessageSender, 1 GuestMessageSender with
                // targetNickname, 2 GroupMessageSender. Any other value sends nothing.
                if (sendType==0) {
                    MessageSender.sendLottie(context, targetId, lottieMeta,null);
                }else if (sendType==1){
                    GuestMessageSender.sendLottieMessage(hostActivity,targetId,targetNickname,lottieMeta,null);
                }else if (sendType==2) {
                    GroupMessageSender.sendGroupLottie(hostActivity, targetId,lottieMeta,null);

                }
            }

            @Override
            public void onFaceListShown() {

            }

            @Override
            public void onFaceListHidden() {

            }
        });

        fragmentTransaction.add(R.id.toolbox_layout_face, faceFragment);
        fragmentTransaction.commit();
    }

    public interface FaceSelectionListener {
        void onFaceSelected(FaceEntity faceEntity);

        void onDeleteClick();
    }

    public interface ToolBoxListener {
        void onPanelHidden();
        void onPanelShown();
    }

    private void onToolClick(int toolType, View view) {
        // Tapping the same tool while the panel is open closes the panel and brings the keyboard
        // back. Otherwise the keyboard is hidden, the tool is recorded, and the panel opens with
        // focus on the input.
        if (isFacePanelShowing() && toolType == currentToolType) {
            hideFacePanel();
            AppUtils.showKeyboard((Activity) context, inputEditText);
            return;
        }
        AppUtils.hideKeyboard((Activity) context, inputEditText);
        setCurrentToolType(toolType);
        openFacePanel();
        inputEditText.requestFocus();
    }

    private void showPanelDelayed() {
        // Runs 50 ms after openFacePanel and notifies toolBoxListener, if one is set, once the
        // frame is visible.
        this.toolboxLayout.setVisibility(View.VISIBLE);
        if (toolBoxListener != null) {
            toolBoxListener.onPanelShown();
        }

    }

    private void initFaceState() {
        FaceGroup _faceGroup = new FaceGroup();
        _faceGroup.setSpanCount(8);
        _faceGroup.setRowCount(3);
        FaceManager.loadLottieDefault();
    }

    @Override
    public void onKeyboardHidden() {

    }

    @Override
    public void onKeyboardShown(int keyboardHeight) {
        // The panel closes whenever the soft keyboard appears.
        hideFacePanel();
    }

    /**
     * Each call overwrites the stored target fields, so faces go to the target of the most recent
     * call, whichever listener was clicked.
     */
    public OnClickListener createToolClickListener(int toolType,String targetId,int sendType,String targetNickname,Activity hostActivity) {
        this.targetId=targetId;
        this.sendType=sendType;
        this.targetNickname=targetNickname;
        this.hostActivity=hostActivity;
        return view -> onToolClick(toolType, view);
    }

    public void setOnOperationListener(FaceSelectionListener listener) {

    }

    public void hideFacePanel() {
        // Only a visible panel is hidden, and the listener is told only when the current tool is
        // 1; that branch needs toolBoxListener to be set.
        if (isFacePanelShowing()) {
            this.toolboxLayout.setVisibility(View.GONE);
            if (this.currentToolType == 1) {
                toolBoxListener.onPanelHidden();
            }
        }
    }

    public FaceBoardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public FaceBoardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Runs after the constructor's initView, so the toolbox frame that initFaceFragment looks
        // up is already inflated.
        registerKeyboardListener();
        initFaceState();
        initFaceFragment();
    }

    public void setInputEt(EditText inputEditText) {
        this.inputEditText = inputEditText;
    }

    public boolean isFacePanelShowing() {
        // Reads toolboxLayout, so it works only after initFaceFragment has assigned that field.
        return toolboxLayout.getVisibility() == View.VISIBLE;
    }

    public void openFacePanel() {
        AppUtils.hideKeyboard((Activity) context, inputEditText);
        // For tool 1 the listener is told at once, before the panel becomes visible.
        if (currentToolType == 1) {
            toolBoxListener.onPanelShown();
        }
        // The frame turns visible 50 ms later, after the keyboard-hide request above.
        toolboxLayout.postDelayed(() -> showPanelDelayed(), 50);
    }

    public void setOnToolBoxListener(ToolBoxListener listener) {
        this.toolBoxListener = listener;
    }
}
