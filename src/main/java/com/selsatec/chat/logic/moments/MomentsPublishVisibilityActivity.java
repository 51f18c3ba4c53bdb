/*
 * Lets the user choose who can see a post being published: everyone, only themselves, only chosen
 * people, or everyone except chosen people. The screen's state is the chosen type plus two lists,
 * target ids and target names. The caller builds the launch intent with createIntent, and
 * readIntentExtras copies those extras into the state. Every click changes the state and then
 * redraws all four rows through refreshOptions. The two list-based options open a target picker,
 * and its result replaces the lists. Done sends the state back under the same extra keys.
 */
package com.selsatec.chat.logic.moments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.moments.MomentsColorUtils;

import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_root.targetchoose.TargetEntity;
import com.selsatec.chat.logic.sns_group.GroupMemberActivity;
import com.selsatec.chat.utils.ActivityIntents;

import java.util.ArrayList;

public class MomentsPublishVisibilityActivity extends ActivityRoot {

    /**
     * These codes travel in EXTRA_VISIBILITY_TYPE. PARTIAL and EXCLUDE are the only types whose
     * rows show a target list, and they are the only ones Done refuses to confirm while that list
     * is empty.
     */
    public static final int VISIBILITY_PUBLIC = 0;
    public static final int VISIBILITY_PRIVATE = 1;
    public static final int VISIBILITY_PARTIAL = 2;
    public static final int VISIBILITY_EXCLUDE = 3;

    /**
     * The same three keys are used for the launch intent (createIntent and readIntentExtras) and
     * for the result intent (finishWithResult). A returned result can therefore be passed straight
     * back in on the next launch.
     */
    public static final String EXTRA_VISIBILITY_TYPE = "visibility_type";
    public static final String EXTRA_SELECTED_IDS = "selected_ids";
    public static final String EXTRA_SELECTED_NAMES = "selected_names";

    private View mPublicOption;
    private View mPrivateOption;
    private View mPartialOption;
    private View mExcludeOption;

    private int mVisibilityType = VISIBILITY_PUBLIC;
    /**
     * In onActivityResult the ids and names are added together, so index i in both lists refers to
     * the same target. Lists taken from the launch intent are used as they arrive.
     */
    private ArrayList<String> mSelectedIds = new ArrayList<>();
    private ArrayList<String> mSelectedNames = new ArrayList<>();

    /**
     * A null list is simply not put into the intent. readIntentExtras then falls back to an empty
     * list, so passing null has the same effect as passing an empty list.
     */
    public static Intent createIntent(Context context, int visibilityType, ArrayList<String> selectedIds, ArrayList<String> selectedNames) {
        Intent intent = new Intent(context, MomentsPublishVisibilityActivity.class);
        intent.putExtra(EXTRA_VISIBILITY_TYPE, visibilityType);
        if (selectedIds != null) intent.putStringArrayListExtra(EXTRA_SELECTED_IDS, selectedIds);
        if (selectedNames != null) intent.putStringArrayListExtra(EXTRA_SELECTED_NAMES, selectedNames);
        return intent;
    }

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        titleBarId = R.id.moments_publish_visibility_title_bar;
        setContentView(R.layout.moments_publish_visibility_activity);
        setTitle(R.string.moments_publish_visibility);

        // The extras must be read before refreshOptions runs, because the first render draws the
        // selection from this state.
        readIntentExtras();

        mPublicOption = findViewById(R.id.moments_visibility_public);
        mPrivateOption = findViewById(R.id.moments_visibility_private);
        mPartialOption = findViewById(R.id.moments_visibility_partial);
        mExcludeOption = findViewById(R.id.moments_visibility_exclude);

        mPublicOption.setOnClickListener(v -> onPublicClick(v));
        mPrivateOption.setOnClickListener(v -> onPrivateClick(v));
        mPartialOption.setOnClickListener(v -> onPartialClick(v));
        mExcludeOption.setOnClickListener(v -> onExcludeClick(v));

        setupTitleBar();
        refreshOptions();
    }

    /**
     * Hides the back arrow and shows a left-side Cancel text in its place, with Done on the right.
     * Cancel calls finish without setResult, so the caller receives no visibility data.
     */
    private void setupTitleBar() {
        getTitleBar().setLeftBackButtonVisible(false);
        View backButton = getTitleBar().getLeftGeneralButton();
        if (backButton != null) {
            backButton.setVisibility(View.GONE);
        }

        TextView cancelButton = getTitleBar().getTitleViewLeft();
        cancelButton.setVisibility(View.VISIBLE);
        cancelButton.setText(R.string.general_cancel);
        cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        cancelButton.setTextColor(ContextCompat.getColor(this, R.color.gray_dark_for_text));
        cancelButton.setClickable(true);
        cancelButton.setOnClickListener(v -> onCancelClick(v));

        getTitleBar().getTitleView().setVisibility(View.VISIBLE);

        Button rightButton = getTitleBar().getRightGeneralButton();
        GroupMemberActivity.styleRightButton(this, rightButton);
        rightButton.setBackgroundResource(R.drawable.common_btn_lightgreen_2019);
        rightButton.setTextColor(ContextCompat.getColor(this, R.color.white));
        rightButton.setText(R.string.moments_publish_visibility_done);
        rightButton.setOnClickListener(v -> onDoneClick(v));
    }

    private void onCancelClick(View v) {
        finish();
    }

    private void onDoneClick(View v) {
        finishWithResult();
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        // If the type extra is missing, the screen starts on the public option.
        mVisibilityType = intent.getIntExtra(EXTRA_VISIBILITY_TYPE, VISIBILITY_PUBLIC);
        ArrayList<String> ids = intent.getStringArrayListExtra(EXTRA_SELECTED_IDS);
        ArrayList<String> names = intent.getStringArrayListExtra(EXTRA_SELECTED_NAMES);
        mSelectedIds = ids != null ? ids : new ArrayList<>();
        mSelectedNames = names != null ? names : new ArrayList<>();
    }

    /**
     * Redraws all four rows from the current state. The joined names appear only under the row
     * whose type is currently selected. The public and private rows show a fixed description and
     * no arrow. hasTargets is true only when at least one non-null name exists, and every row's
     * check styling receives it.
     */
    private void refreshOptions() {
        String selectedText = joinNames(mSelectedNames);
        boolean hasTargets = !TextUtils.isEmpty(selectedText);

        bindOptionRow(mPublicOption, getString(R.string.moments_publish_visibility_public),
                getString(R.string.moments_publish_visibility_public_desc), false, null);
        bindOptionRow(mPrivateOption, getString(R.string.moments_publish_visibility_private),
                getString(R.string.moments_publish_visibility_private_desc), false, null);
        bindOptionRow(mPartialOption, getString(R.string.moments_publish_visibility_part),
                null, true, mVisibilityType == VISIBILITY_PARTIAL ? selectedText : null);
        bindOptionRow(mExcludeOption, getString(R.string.moments_publish_visibility_exclude),
                null, true, mVisibilityType == VISIBILITY_EXCLUDE ? selectedText : null);

        bindOptionCheck(mPublicOption, mVisibilityType == VISIBILITY_PUBLIC, VISIBILITY_PUBLIC, hasTargets);
        bindOptionCheck(mPrivateOption, mVisibilityType == VISIBILITY_PRIVATE, VISIBILITY_PRIVATE, hasTargets);
        bindOptionCheck(mPartialOption, mVisibilityType == VISIBILITY_PARTIAL, VISIBILITY_PARTIAL, hasTargets);
        bindOptionCheck(mExcludeOption, mVisibilityType == VISIBILITY_EXCLUDE, VISIBILITY_EXCLUDE, hasTargets);
    }

    /**
     * Any text line whose value is null or empty is hidden rather than left blank. This is how the
     * description line and the selected-names line are switched on or off per row.
     */
    private void bindOptionRow(View row, String title, String description,
                               boolean showArrow, String selectedText) {
        TextView titleView = (TextView) row.findViewById(R.id.moments_visibility_item_title);
        TextView descView = (TextView) row.findViewById(R.id.moments_visibility_item_desc);
        TextView selectedView = (TextView) row.findViewById(R.id.moments_visibility_item_selected);
        ImageView arrowView = (ImageView) row.findViewById(R.id.moments_visibility_item_arrow);

        titleView.setText(title);
        if (!TextUtils.isEmpty(description)) {
            descView.setVisibility(View.VISIBLE);
            descView.setText(description);
        } else {
            descView.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(selectedText)) {
            selectedView.setVisibility(View.VISIBLE);
            selectedView.setText(selectedText);
        } else {
            selectedView.setVisibility(View.GONE);
        }

        arrowView.setVisibility(showArrow ? View.VISIBLE : View.GONE);
    }

    /**
     * The check icon and the styling of the selected-names line are decided by MomentsColorUtils
     * from this row's type, the current type and whether targets exist.
     */
    private void bindOptionCheck(View row, boolean selected, int optionType, boolean hasTargets) {
        ImageView checkView = (ImageView) row.findViewById(R.id.moments_visibility_item_check);
        TextView selectedView = (TextView) row.findViewById(R.id.moments_visibility_item_selected);
        MomentsColorUtils.applyVisibilityStyle(this, optionType, mVisibilityType, selected, hasTargets,
                checkView, selectedView);
    }

    /**
     * Joins the non-null names with "、". For example, ["A", null, "B"] gives "A、B". A null or
     * empty list returns null. A list holding only nulls returns "", which also counts as no
     * targets.
     */
    private String joinNames(ArrayList<String> names) {
        if (names == null || names.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < names.size(); i++) {
            String name = names.get(i);
            if (name == null) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append("、");
            }
            sb.append(name);
        }
        return sb.toString();
    }

    private void onPublicClick(View v) {
        selectVisibility(VISIBILITY_PUBLIC);
    }

    private void onPrivateClick(View v) {
        selectVisibility(VISIBILITY_PRIVATE);
    }

    private void onPartialClick(View v) {
        startTargetPicker(VISIBILITY_PARTIAL);
    }

    private void onExcludeClick(View v) {
        startTargetPicker(VISIBILITY_EXCLUDE);
    }

    /**
     * Switching to a different type throws away the previous target lists. Clicking the option
     * that is already selected keeps them and only redraws.
     */
    private void selectVisibility(int type) {
        if (mVisibilityType != type) {
            clearSelection();
        }
        mVisibilityType = type;
        refreshOptions();
    }

    private void clearSelection() {
        mSelectedIds.clear();
        mSelectedNames.clear();
    }

    /**
     * The new type is committed and the screen redrawn before the picker opens. If the picker is
     * cancelled, the row stays on the new type with its lists cleared, or kept if the type did not
     * change. The request code here must match the one checked in onActivityResult.
     */
    private void startTargetPicker(int type) {
        if (mVisibilityType != type) {
            clearSelection();
        }
        mVisibilityType = type;
        refreshOptions();

        Intent intent = ActivityIntents.getTargetChooseIntent(this, 2,
                null, null, null, null, null, null);
        // Asks the picker to allow more than one target.
        intent.putExtra("__singleSelection__", false);
        ActivityCompat.startActivityForResult(this, intent, 1022, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != 1022) {
            return;
        }
        // A cancelled picker, a result without data, or an empty selection all leave the current
        // lists exactly as they were.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        ArrayList<TargetEntity> selectedUsers = (ArrayList<TargetEntity>) data.getSerializableExtra("selected_users");
        if (selectedUsers == null || selectedUsers.isEmpty()) {
            return;
        }
        // Clears the lists first, so the selection is exactly the picker's latest result and never
        // a merge with earlier picks. Entries with no id are skipped. A name may still be null;
        // joinNames ignores it.
        mSelectedIds.clear();
        mSelectedNames.clear();
        for (TargetEntity user : selectedUsers) {
            if (user == null || TextUtils.isEmpty(user.getTargetId())) {
                continue;
            }
            mSelectedIds.add(user.getTargetId());
            mSelectedNames.add(user.getTargetName());
        }
        refreshOptions();
    }

    private void finishWithResult() {
        // A list-based option with no names cannot be confirmed; Done reopens the picker instead.
        // This check looks at the names list, not the ids list.
        if ((mVisibilityType == VISIBILITY_PARTIAL || mVisibilityType == VISIBILITY_EXCLUDE) && mSelectedNames.isEmpty()) {
            startTargetPicker(mVisibilityType);
            return;
        }
        // Sends back the type and both lists. For public and private these lists are empty after a
        // type switch, but they keep whatever was passed in if that type was never changed.
        Intent data = new Intent();
        data.putExtra(EXTRA_VISIBILITY_TYPE, mVisibilityType);
        data.putStringArrayListExtra(EXTRA_SELECTED_IDS, mSelectedIds);
        data.putStringArrayListExtra(EXTRA_SELECTED_NAMES, mSelectedNames);
        setResult(RESULT_OK, data);
        finish();
    }
}
