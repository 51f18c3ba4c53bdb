package app.titlebar;

import androidx.fragment.app.Fragment;

import com.selsatec.android.widget.ActivityRoot;

/**
 * 群聊列表的标题栏：作为根页面时隐藏返回按钮（子类可改写 hideLeftBackButton 保留它），并按连接状态设置标题。
 */
public class GroupsTitleBarController extends ActivityPresenter {
    protected final Fragment groupsFragment;

    public GroupsTitleBarController(ActivityRoot activity, Fragment groupsFragment) {
        super(activity);
        this.groupsFragment = groupsFragment;
    }

    public void setup() {
        hideLeftBackButton();
        loadTitle();
    }

    protected void hideLeftBackButton() {
        if (activity.getTitleBar() != null) {
            activity.getTitleBar().setLeftBackButtonVisible(false);
        }
    }
}
