/*
 * Wraps each user for a contact list sorted by the pinyin of the nickname with remark.
 * fromUserEntity derives a sort key and an A–Z or "#" section letter for each user. fromUserList
 * builds the wrappers, sorts them case-insensitively by key, then flags the first item of each run
 * of section letters so a list can draw headers.
 */
package friend;

import android.text.TextUtils;
import android.util.Log;

import com.selvanor.chat.http.logic.dto.UserEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import app.common.AppUtils;

/**
 * 通过FriendItemValue类包装每一个要展示的好友信息,
 * 以实现朋友信息按字符顺序排列
 */
public class FriendItemValue {

    private static final String TAG = FriendItemValue.class.getSimpleName();

    private UserEntity user;
    /**
     * Stays "" when the nickname is empty, because only the non-empty branch sets it.
     */
    private String sectionLetter = "";
    private String sortKey;
    private boolean firstOfGroup;

    public FriendItemValue(UserEntity user) {
        this.user = user;
    }

    public static FriendItemValue fromUserEntity(UserEntity user) {

        FriendItemValue friendItemValue = new FriendItemValue(user);
        // 将中文转换为拼音字符串, 以拼音串为排序依据
        String nickName = user.getNickNameWithRemark();
        if (!TextUtils.isEmpty(nickName)) {
            String sortKey = AppUtils.toPinyin(nickName);
            // The key's first character, upper-cased, picks the section; a key starting with "li"
            // gives section "L".
            char firstLetter = sortKey.toUpperCase().charAt(0);

            String sectionLetter;
            if (firstLetter >= 'A' && firstLetter <= 'Z') {
                sectionLetter = "" + firstLetter;
            } else {
                // '{' 排在所有字母之后, 使非字母开头的名称排在最后
                sortKey = "{" + sortKey;
                // For example, a key "9lives" becomes "{9lives" in section "#".
                sectionLetter = "#";
            }

            // 封装最终数据对象
            friendItemValue.setSortKey(sortKey);
            friendItemValue.setSectionLetter(sectionLetter);
        } else {
            // An empty key sorts before any non-empty one, so users without a nickname come first,
            // with section letter "".
            friendItemValue.setSortKey("");
        }

        return friendItemValue;
    }


    public static List fromUserList(List ulist) {

        // Null or empty input yields a new empty list, while a failure further down yields null.
        if(ulist == null || ulist.isEmpty()) {
            return new ArrayList<>();
        }

        try {
            List values = new ArrayList(ulist.size());
            for(UserEntity user : (List<UserEntity>) ulist) {
                FriendItemValue friendValue = FriendItemValue.fromUserEntity(user);
                values.add(friendValue);
            }

            // 按名称排序
            Collections.sort(values, (FriendItemValue item1, FriendItemValue item2) -> {
                return item1.getSortKey().compareToIgnoreCase(item2.getSortKey());
            });

            String lastSectionLetter = null;
            for (Iterator it = values.iterator(); it.hasNext(); ) {

                // 确定每一组的第一个值
                FriendItemValue fv = (FriendItemValue) it.next();
                String sectionLetter = fv.getSectionLetter();
                // This flags the first item and each item whose section differs from the one
                // before it; for sorted letters A, A, B the first and third items are flagged.
                if (lastSectionLetter == null || !lastSectionLetter.equals(sectionLetter)) {
                    fv.setFirstOfGroup(true);
                }
                lastSectionLetter = sectionLetter;
            }

            return values;
        } catch (Exception ex) {
            Log.w(TAG, "【TODO Fix】FriendItemValue.fromUserInfos()方法中发生异常：" + ex.getMessage(), ex);
            // Any exception, such as one from a null user in the list, ends here with null instead
            // of a list.
            return null;
        }
    }

    public String getSectionLetter() {
        return sectionLetter;
    }

    public UserEntity getUser() {
        return user;
    }

    public String getSortKey() {
        return sortKey;
    }

    public boolean isFirstOfGroup() {
        return firstOfGroup;
    }

    public void setSectionLetter(String sectionLetter) {
        this.sectionLetter = sectionLetter;
    }

    public void setSortKey(String sortKey) {
        this.sortKey = sortKey;
    }

    public void setFirstOfGroup(boolean firstOfGroup) {
        this.firstOfGroup = firstOfGroup;
    }
}
