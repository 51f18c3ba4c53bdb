/*
 * An immutable holder for one notification card: ten final fields set once by a constructor and
 * read through getters, with no other logic.
 */
package app.moments;

public class NotificationCard {
    private final int userId;
    private final int type;
    private final String title;
    private final String subtitle;
    private final String imageUrl;
    private final String linkUrl;
    private final int count;
    private final int level;
    private final String tag;
    private final long timestamp;

    public NotificationCard(int userId, int type, String title, String subtitle, String imageUrl, String linkUrl, int count, int level) {
        // The shorter constructor delegates to the full one, leaving tag null and timestamp 0.
        this(userId, type, title, subtitle, imageUrl, linkUrl, count, level, null, 0);
    }

    public NotificationCard(int userId, int type, String title, String subtitle, String imageUrl, String linkUrl, int count, int level, String tag, long timestamp) {
        this.userId = userId;
        this.type = type;
        this.title = title;
        this.subtitle = subtitle;
        this.imageUrl = imageUrl;
        this.linkUrl = linkUrl;
        this.count = count;
        this.level = level;
        this.tag = tag;
        this.timestamp = timestamp;
    }

    public int getUserId() {
        return userId;
    }

    public int getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public int getCount() {
        return count;
    }

    public int getLevel() {
        return level;
    }

    public String getTag() {
        return tag;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
