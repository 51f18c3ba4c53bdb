/*
 * Stores one moments post in plain fields, with several accessor names per field. Every alias of a
 * field reads or writes the same value, so the last setter called wins whichever name it used. The
 * setters for images, likers, liker names, like uids and comments turn null into an empty list, so
 * those five getters never return null. The mention lists are stored as given. Helper methods
 * derive draft and upload states from publishStatus, uploadStatus, localFlag and uploadProgress.
 */
package model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * One moments post: the server's post (MomentsParser) or a local draft being published
 * (MomentsPublishActivity, MomentsPublishManager). The callers name several fields in more than one
 * way (id/postId/momentId, authorUid/userUid/uid ...); each pair reads and writes one field.
 * Publish status: 0 on the server, 1 publishing, 2 failed. Visibility type: 1 public, 3 private,
 * 4 partly visible, 5 hidden from some users. It travels between screens as JSON (MomentJson).
 */
public class MomentItem {

    private String id;
    private String authorUid;
    private String authorNickname;
    private String authorAvatar;
    private String content;
    private long createTime;
    /**
     * Starts empty so hasImages and callers can iterate before any setter runs.
     */
    private List<String> images = new ArrayList<>();
    private int imageWidth;
    private int imageHeight;
    /** Local file of a draft, or the remote URL of a posted video. */
    private String videoPath;
    private String videoCoverUrl;
    private int videoWidth;
    private int videoHeight;
    private String location;
    private int visibilityType;
    /**
     * setMentionUids and setRemindUserIds store whatever they get, null included, so these two
     * getters can return null after such a call.
     */
    private List<String> mentionUids = new ArrayList<>();
    private List<String> mentionNicknames = new ArrayList<>();
    private List<MomentLiker> likers = new ArrayList<>();
    private List<String> likerNames = new ArrayList<>();
    private List<String> likeUids = new ArrayList<>();
    private boolean liked;
    private int likeMode;
    private List<MomentComment> comments = new ArrayList<>();
    private int publishStatus;
    private int uploadStatus;
    private int localFlag;
    /** Upload progress 0-100; below 0 when there is none. */
    private float uploadProgress = -1f;

    /**
     * All three getters return id; the setters are named setId, setPostId and setMomentsId, with
     * an s in the last one.
     */
    public String getId() { return id; }
    public String getPostId() { return id; }
    public String getMomentId() { return id; }
    public void setId(String id) { this.id = id; }
    public void setPostId(String postId) { this.id = postId; }
    public void setMomentsId(String momentsId) { this.id = momentsId; }

    /**
     * Four getters and two setters all use authorUid.
     */
    public String getAuthorUid() { return authorUid; }
    public String getUserUid() { return authorUid; }
    public String getUserId() { return authorUid; }
    public String getUid() { return authorUid; }
    public void setAuthorUid(String uid) { this.authorUid = uid; }
    public void setUserUid(String uid) { this.authorUid = uid; }

    public String getAuthorNickname() { return authorNickname; }
    public String getNickname() { return authorNickname; }
    public void setAuthorNickname(String nickname) { this.authorNickname = nickname; }
    public void setNickname(String nickname) { this.authorNickname = nickname; }

    /**
     * Both getters return authorAvatar, which is written by either setAuthorAvatar or
     * setUserAvatarFileName.
     */
    public String getAvatar() { return authorAvatar; }
    public String getAvatarFileName() { return authorAvatar; }
    public void setAuthorAvatar(String avatar) { this.authorAvatar = avatar; }
    public void setUserAvatarFileName(String avatar) { this.authorAvatar = avatar; }

    public String getContent() { return content; }
    public String getContentText() { return content; }
    public void setContent(String content) { this.content = content; }

    public long getCreateTime() { return createTime; }
    public void setCreateTime(long createTime) { this.createTime = createTime; }
    /**
     * Writes createTime too, so a publish time replaces any creation time set earlier.
     */
    public void setPublishTime(long publishTime) { this.createTime = publishTime; }

    public List<String> getImages() { return images; }
    public List<String> getImagePaths() { return images; }
    public List<String> getImageUrls() { return images; }
    /**
     * Null becomes a new empty list; setImageUrls goes through here, so it gets the same rule.
     */
    public void setImages(List<String> images) { this.images = images != null ? images : new ArrayList<>(); }
    public void setImageUrls(List<String> urls) { setImages(urls); }
    public boolean hasImages() { return images != null && !images.isEmpty(); }

    public int getImageWidth() { return imageWidth; }
    public int getImageHeight() { return imageHeight; }
    public void setImageWidth(int width) { this.imageWidth = width; }
    public void setImageHeight(int height) { this.imageHeight = height; }

    public String getVideoPath() { return videoPath; }
    public String getVideoUrl() { return videoPath; }
    public void setVideoPath(String path) { this.videoPath = path; }
    public void setVideoUrl(String url) { this.videoPath = url; }
    /**
     * TextUtils.isEmpty counts both null and "" as empty. Since videoPath holds either a draft's
     * local file or a posted URL, a local draft with a video counts as well.
     */
    public boolean hasVideo() { return !TextUtils.isEmpty(videoPath); }
    public boolean isVideo() { return hasVideo(); }

    public String getVideoCoverUrl() { return videoCoverUrl; }
    public String getVideoCover() { return videoCoverUrl; }
    public String getThumbPath() { return videoCoverUrl; }
    public void setVideoCoverUrl(String url) { this.videoCoverUrl = url; }

    public int getVideoWidth() { return videoWidth; }
    public int getVideoHeight() { return videoHeight; }
    public void setVideoWidth(int width) { this.videoWidth = width; }
    public void setVideoHeight(int height) { this.videoHeight = height; }

    public String getLocation() { return location; }
    /**
     * Both setters write location, and hasLocation uses the same null-or-empty rule as hasVideo.
     */
    public void setLocationName(String name) { this.location = name; }
    public void setLocationTitle(String title) { this.location = title; }
    public boolean hasLocation() { return !TextUtils.isEmpty(location); }

    public void setVisibilityType(int type) { this.visibilityType = type; }
    public void setVisibleType(int type) { this.visibilityType = type; }
    /**
     * Only type 3 counts here; types 4 and 5 give false.
     */
    public boolean isPrivate() { return visibilityType == 3; }
    /** True when the post is not shown to everyone (private, partly visible or hiding from some). */
    public boolean isPublicVisible() { return visibilityType > 1; }

    public List<String> getMentionUids() { return mentionUids; }
    public List<String> getMentionUserIds() { return mentionUids; }
    public void setMentionUids(List<String> uids) { this.mentionUids = uids; }
    public void setRemindUserIds(List<String> uids) { this.mentionUids = uids; }
    public List<String> getMentionNicknames() { return mentionNicknames; }
    public List<String> getMentionNames() { return mentionNicknames; }
    public void setMentionNicknames(List<String> names) { this.mentionNicknames = names; }
    public void setRemindNicknames(List<String> names) { this.mentionNicknames = names; }

    public List<MomentLiker> getLikers() { return likers; }
    /**
     * All list setters from here to setComments turn null into a new empty list.
     */
    public void setLikers(List<MomentLiker> likers) { this.likers = likers != null ? likers : new ArrayList<>(); }
    public List<String> getLikerNames() { return likerNames; }
    public List<String> getLikes() { return likerNames; }
    public void setLikerNames(List<String> names) { this.likerNames = names != null ? names : new ArrayList<>(); }
    public List<String> getLikeUids() { return likeUids; }
    public void setLikeUids(List<String> uids) { this.likeUids = uids != null ? uids : new ArrayList<>(); }
    /**
     * Both names read the one liked flag set by setLiked.
     */
    public boolean isLikedFlag() { return liked; }
    public boolean isLikedByMe() { return liked; }
    public void setLiked(boolean liked) { this.liked = liked; }
    /** 0: liked state is the post's flag; otherwise it is read from the liker names. */
    public int getLikeMode() { return likeMode; }

    public List<MomentComment> getComments() { return comments; }
    public void setComments(List<MomentComment> comments) { this.comments = comments != null ? comments : new ArrayList<>(); }

    /**
     * Four getters and two setters share publishStatus.
     */
    public int getPublishStatus() { return publishStatus; }
    public int getPublishState() { return publishStatus; }
    public int getStatus() { return publishStatus; }
    public int getSyncState() { return publishStatus; }
    public void setPublishStatus(int status) { this.publishStatus = status; }
    public void setSyncState(int state) { this.publishStatus = state; }
    public void setUploadStatus(int status) { this.uploadStatus = status; }
    /**
     * Any nonzero status counts, so a failed post (2) is pending and publishing too.
     */
    public boolean isPending() { return publishStatus != 0; }
    public boolean isPublishing() { return publishStatus != 0; }
    /** A failed publish: its media could not be read or uploaded. */
    public boolean isSourceCorrupt() { return publishStatus == 2; }
    /**
     * True only while publishing (1), with uploadStatus 0 and some media. For example, status 1
     * with one image gives true, while a text-only post with status 1 gives false.
     */
    public boolean isUploadingMedia() { return publishStatus == 1 && uploadStatus == 0 && (hasImages() || hasVideo()); }

    public void setLocalFlag(int flag) { this.localFlag = flag; }
    /**
     * Only a flag of exactly 1 marks a local post or draft; both methods test the same field.
     */
    public boolean isLocalPost() { return localFlag == 1; }
    public boolean isLocalDraft() { return localFlag == 1; }

    public float getPublishProgress() { return uploadProgress; }
    public void setPublishProgress(float progress) { this.uploadProgress = progress; }
    public void setUploadProgress(float progress) { this.uploadProgress = progress; }
    /**
     * The default of -1 gives false; setting 0 makes this true, and the progress then shows as 0.
     */
    public boolean hasPublishProgress() { return uploadProgress >= 0f; }

    /** A comment or reply: nickname/fromUid wrote it, toName/toUid is the one replied to. */
    public static class MomentComment {
        public String commentId;
        public String parentCommentId;
        public String nickname;
        public String fromUid;
        public String toName;
        public String toUid;
        public String content;
        public String avatarFileName;
        public long commentTime;

        /**
         * Leaves every field null or 0 for the caller to fill in.
         */
        public MomentComment() {
        }

        public MomentComment(String nickname, String content) {
            this.nickname = nickname;
            this.content = content;
        }

        /**
         * Chains to the two-argument form and then sets toName, which marks the comment as a
         * reply.
         */
        public MomentComment(String nickname, String toName, String content) {
            this(nickname, content);
            this.toName = toName;
        }
    }

    /**
     * One user who liked the post, with uid, nickname and avatar file name kept as public fields.
     */
    public static class MomentLiker {
        public String uid;
        public String nickname;
        public String avatarFileName;

        public MomentLiker() {
        }

        public MomentLiker(String uid, String nickname, String avatarFileName) {
            this.uid = uid;
            this.nickname = nickname;
            this.avatarFileName = avatarFileName;
        }
    }
}
