package chatlist;

import com.selvanor.chat.im.dto.MsgType;

/**
 * View types of the chat list: one per row layout (ChatMessageViewHelper.inflateLayout), so a
 * recycled row always has the layout its type needs.
 */
public class ChatViewTypes {
    /** Message types with a layout per direction; other types use the text layout. */
    private static final int[] CONTENT_TYPES = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 20, 30};
    private static final int REVOKED = CONTENT_TYPES.length * 2;
    private static final int SYSTEM = REVOKED + 1;

    private static final ChatViewTypes INSTANCE = new ChatViewTypes();

    public static ChatViewTypes getInstance() {
        return INSTANCE;
    }

    public int getViewTypeCount() {
        return SYSTEM + 1;
    }

    public int getViewType(int msgType, boolean outgoing) {
        if (msgType == MsgType.TYPE_REVOKE || msgType == MsgType.TM_TYPE_MULTI_DELETION || msgType == MsgType.TM_TYPE_MULTI_DELETIONS) {
            return REVOKED;
        }
        if (msgType == MsgType.TYPE_SYSTEAM$INFO || msgType == MsgType.TM_TYPE_AUTO_CLEAR_MSG || msgType == MsgType.TM_TYPE_GROUP_VOIP_RECORD || msgType == MsgType.TM_TYPE_LOCATION_SHARE_END) {
            return SYSTEM;
        }
        int index = 0;
        for (int i = 0; i < CONTENT_TYPES.length; i++) {
            if (CONTENT_TYPES[i] == msgType) {
                index = i;
            }
        }
        return index * 2 + (outgoing ? 1 : 0);
    }
}
