package app.titlebar;

import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.android.widget.CustomeTitleBar;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.sns_group.GroupsFragment;

/**
 * Title bar of the group list page: hides the back button (subclasses may keep it) and adds the
 * "new group" button, which opens the member picker in create mode for the fragment, whose
 * onActivityResult takes the result.
 */
public class GroupsTitleBarController {

    protected final ActivityRoot activity;
    protected final GroupsFragment fragment;

    public GroupsTitleBarController(ActivityRoot activity, GroupsFragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
    }

    public void setup() {
        hideLeftBackButton();
        CustomeTitleBar titleBar = activity.getTitleBar();
        if (titleBar != null) {
            titleBar.setupRightButton(R.drawable.chat_plus_func_contact2_selector)
                    .setOnClickListener(v -> GroupsFragment.launchGroupSelect(fragment, null));
        }
    }

    protected void hideLeftBackButton() {
        if (activity.getTitleBar() != null) {
            activity.getTitleBar().setLeftBackButtonVisible(false);
        }
    }
}
