/*
 * Title-bar controller whose refresh() just delegates to the loadTitle() it inherits from
 * ActivityPresenter.
 */
package titlebar;

import com.selsatec.android.widget.ActivityRoot;

import app.titlebar.ActivityPresenter;

/**
 * “我”页面的标题栏：按连接状态刷新标题。
 */
public class WalletTitleBarController extends ActivityPresenter {

    public WalletTitleBarController(ActivityRoot activity) {
        super(activity);
    }

    public void refresh() {
        loadTitle();
    }
}
