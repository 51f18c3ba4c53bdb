package app.titlebar;

import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.chat.R;

import app.account.AccountService;

/**
 * 标签页的标题栏：未连上 IM 服务器时显示“连接中”，连上后显示页面自己的标题。
 */
public class ActivityPresenter {
    protected final ActivityRoot activity;
    private final CharSequence pageTitle;

    public ActivityPresenter(ActivityRoot activity) {
        this.activity = activity;
        this.pageTitle = activity.getTitle();
    }

    /** 按当前连接状态设置标题。 */
    public void loadTitle() {
        if (activity.getTitleBar() == null) {
            return;
        }
        boolean connected = AccountService.getInstance().isConnectedToServer();
        activity.setTitleText(connected ? pageTitle : activity.getText(R.string.chatting_status_linking));
    }
}
