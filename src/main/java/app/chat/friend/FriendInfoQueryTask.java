package app.chat.friend;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.more.UserActivity;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selsatec.chat.utils.ActivityIntents;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;

import app.common.BackgroundTask;

/**
 * Looks a user up on the server by uid or e-mail (1008-3-8) and opens the profile card
 * (FriendInfoActivity), or the own profile (UserActivity) for the local user. A user the server
 * does not know gives a toast; one searched by e-mail opens the invite screen for that address.
 */
public class FriendInfoQueryTask extends BackgroundTask {
    private static final String TAG = "FriendInfoQueryTask";
    private final Activity activity;
    private String searchedMail;

    public FriendInfoQueryTask(Activity activity) {
        this.activity = activity;
    }

    /**
     * An e-mail search sends the mail and an empty uid; a uid search the other way round.
     */
    public void search(boolean isEmail, String mail, String uid) {
        searchedMail = isEmail ? mail : null;
        execute(isEmail, mail, uid);
    }

    @Override
    protected Object doInBackground(Object... params) {
        DataFromServer dfs = HttpRestHelper.queryFriendInfo((Boolean) params[0], (String) params[1], (String) params[2]);
        if (dfs == null || !dfs.isSuccess() || TextUtils.isEmpty((CharSequence) dfs.getReturnValue())) {
            return null;
        }
        try {
            return HttpRestHelper.parseUserEntity((String) dfs.getReturnValue());
        } catch (Exception e) {
            Log.w(TAG, "user info could not be parsed", e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        UserEntity user = (UserEntity) result;
        if (user == null || TextUtils.isEmpty(user.getUser_uid())) {
            WidgetUtils.showToast(activity, activity.getString(R.string.sns_find_friend_not_found), WidgetUtils.ToastType.WARN);
            if (!TextUtils.isEmpty(searchedMail)) {
                activity.startActivity(ActivityIntents.getInviteFriendIntent(activity, searchedMail));
            }
            return;
        }
        show(activity, user);
    }

    private static boolean isLocalUser(String uid) {
        UserEntity local = MyApplication.getInstance().getCoreManager().getLocalUserInfo();
        return local != null && uid != null && uid.equals(local.getUser_uid());
    }

    private static void show(Activity activity, UserEntity user) {
        if (isLocalUser(user.getUser_uid())) {
            activity.startActivity(new Intent(activity, UserActivity.class));
        } else {
            activity.startActivity(ActivityIntents.getFriendInfoIntent(activity, user));
        }
    }

    /**
     * Opens a user's profile: the own profile for the local user, the cached entry of a friend,
     * the given entity, or else the one the server returns for the uid.
     */
    public static void openUserProfile(Activity activity, String uid, UserEntity user) {
        if (isLocalUser(uid)) {
            activity.startActivity(new Intent(activity, UserActivity.class));
            return;
        }
        UserEntity friend = uid == null ? null : MyApplication.getInstance().getCoreManager().getFriendCache().getFriendByUid(uid);
        if (friend != null) {
            show(activity, friend);
        } else if (user != null) {
            show(activity, user);
        } else {
            queryAndShow(activity, uid, null);
        }
    }

    /**
     * Always asks the server for the current profile of the uid before showing it.
     */
    public static void queryAndShow(Activity activity, String uid, UserEntity user) {
        new FriendInfoQueryTask(activity).search(false, null, uid);
    }
}
