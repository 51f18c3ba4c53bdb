package app.alarm;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One row of the conversation list ("alarms"): a friend, guest or group chat, a friend request or a
 * system row. messageType tells the kind, dataId the chat it opens (uid or gid), flagNum the unread
 * count as text, protocal the last message's fingerprint. Stored by AlarmsHistoryTable; extra strings 2-4 hold an edit draft.
 */
public class AlarmMessageDto {

    private int messageType;
    private String dataId;
    private String title;
    private String alarmContent;
    private long date;
    private String flagNum;
    private String extraString1;
    private String extraString2;
    private String extraString3;
    private String extraString4;
    private boolean alwaysTop;
    private boolean atMe;
    private String protocal;
    private String avatarFileName;

    public int getMessageType() { return messageType; }
    public void setMessageType(int messageType) { this.messageType = messageType; }
    public String getDataId() { return dataId; }
    public void setDataId(String dataId) { this.dataId = dataId; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getAlarmContent() { return alarmContent; }
    public void setAlarmContent(String alarmContent) { this.alarmContent = alarmContent; }
    public long getDate() { return date; }
    public void setDate(long date) { this.date = date; }
    public String getFlagNum() { return flagNum; }
    public void setFlagNum(String flagNum) { this.flagNum = flagNum; }
    public String getExtraString1() { return extraString1; }
    public void setExtraString1(String extraString1) { this.extraString1 = extraString1; }
    public String getExtraString2() { return extraString2; }
    public void setExtraString2(String extraString2) { this.extraString2 = extraString2; }
    public String getExtraString3() { return extraString3; }
    public void setExtraString3(String extraString3) { this.extraString3 = extraString3; }
    public String getExtraString4() { return extraString4; }
    public void setExtraString4(String extraString4) { this.extraString4 = extraString4; }
    public boolean isAlwaysTop() { return alwaysTop; }
    public void setAlwaysTop(boolean alwaysTop) { this.alwaysTop = alwaysTop; }
    public boolean isAtMe() { return atMe; }
    public void setAtMe(boolean atMe) { this.atMe = atMe; }
    public String getProtocal() { return protocal; }
    public void setProtocal(String protocal) { this.protocal = protocal; }
    public String getAvatarFileName() { return avatarFileName; }
    public void setAvatarFileName(String avatarFileName) { this.avatarFileName = avatarFileName; }
    public String getAvatar() { return avatarFileName; }
    /** The last message's fingerprint, kept in the protocal column. */
    public String getFingerPrint() { return protocal; }

    /** Unread count: flagNum as a number, 0 when empty or not numeric. */
    public int getUnreadCount() {
        try {
            return flagNum == null ? 0 : Integer.parseInt(flagNum.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Time of the row: hours and minutes today, else the date. */
    public String getDateText() {
        if (date <= 0) return "";
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        Date d = new Date(date);
        boolean today = day.format(d).equals(day.format(new Date()));
        return new SimpleDateFormat(today ? "HH:mm" : "yyyy-MM-dd").format(d);
    }

    @Override
    public String toString() {
        return "AlarmMessageDto{type=" + messageType + ", dataId=" + dataId + ", title=" + title
                + ", content=" + alarmContent + ", date=" + date + ", flagNum=" + flagNum
                + ", alwaysTop=" + alwaysTop + ", atMe=" + atMe + "}";
    }
}
