/*
 * Serializable record of a user to be reminded in a moment, built from a TargetEntity by copying
 * its id, name and avatar file name. It has no setters, so the values are fixed once from()
 * returns.
 */
package com.selsatec.chat.logic.moments;

import com.selsatec.chat.logic.chat_root.targetchoose.TargetEntity;

import java.io.Serializable;

public class MomentsPublishRemindUser implements Serializable {

  private String userId;
  private String nickname;
  private String avatarFileName;

  /**
   * A null entity gives null, so callers must check the result before adding it to a list.
   */
  public static MomentsPublishRemindUser from(TargetEntity entity) {
    if (entity == null) {
      return null;
    }
    MomentsPublishRemindUser remindUser = new MomentsPublishRemindUser();
    remindUser.userId = entity.getTargetId();
    remindUser.nickname = entity.getTargetName();
    remindUser.avatarFileName = entity.getUserAvatarFileName();
    return remindUser;
  }

  public String getUserId() {
    return userId;
  }

  public String getNickname() {
    return nickname;
  }

  public String getAvatarFileName() {
    return avatarFileName;
  }
}
