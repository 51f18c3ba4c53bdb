package model;

/**
 * One moments interaction notification (like, comment, reply, mention), as MomentNotificationUtils
 * parses it from the server's list; the moments header and the "Me" tab show the first unread one.
 * notificationType: 1 like, 2 comment, 3 reply, 4 mention. status 1 = unread.
 * previewType: 0 none, 1 image (thumbUrl), 2 video (videoUrl, coverUrl).
 */
public class AvatarInfo {
    public String notificationId;
    public String receiverUid;
    public String senderUid;
    public String senderNickname;
    public String senderAvatarFileName;
    public String postId;
    public String commentId;
    public int notificationType;
    public int status;
    public long createdAt;
    public String content;
    public String replyToNickname;
    public String postContent;
    public String postPreview;
    public boolean hasPostMedia;
    public int previewType;
    public String thumbUrl;
    public String videoUrl;
    public String coverUrl;
}
