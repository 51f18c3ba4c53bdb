/*
 * Carries everything needed to publish a moment in one Serializable object that can be passed
 * through an Intent or Bundle. The constructor copies each list argument into a new ArrayList,
 * turning null into an empty list, so later changes to the caller's lists are not seen. The
 * getters return the stored lists themselves, so changes made through them alter this object.
 */
package com.selsatec.chat.logic.moments;

import com.selsatec.chat.logic.chat_root.model.LocationMeta;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MomentsPublishParams implements Serializable {

  private final String momentId;
  private final String content;
  private final int publishMode;
  /**
   * List fields are stored as ArrayList, which implements Serializable, whatever list type the
   * caller passed in.
   */
  private final ArrayList<String> imagePaths;
  private final String videoPath;
  private final int visibilityType;
  private final ArrayList<String> visibilitySelectedIds;
  private final ArrayList<MomentsPublishRemindUser> remindUsers;
  /**
   * May be null; nothing here keeps locationMeta and hideLocation consistent with each other.
   */
  private final LocationMeta locationMeta;
  private final boolean hideLocation;

  public MomentsPublishParams(String momentId, String content, int publishMode,
                              List<String> imagePaths, String videoPath, int visibilityType,
                              List<String> visibilitySelectedIds, List<MomentsPublishRemindUser> remindUsers,
                              LocationMeta locationMeta, boolean hideLocation) {
    this.momentId = momentId;
    this.content = content;
    this.publishMode = publishMode;
    // A null argument becomes an empty list, so getImagePaths never returns null.
    this.imagePaths = imagePaths != null ? new ArrayList<>(imagePaths) : new ArrayList<>();
    this.videoPath = videoPath;
    this.visibilityType = visibilityType;
    this.visibilitySelectedIds = visibilitySelectedIds != null ? new ArrayList<>(visibilitySelectedIds) : new ArrayList<>();
    this.remindUsers = remindUsers != null ? new ArrayList<>(remindUsers) : new ArrayList<>();
    this.locationMeta = locationMeta;
    this.hideLocation = hideLocation;
  }

  public String getMomentId() {
    return momentId;
  }

  public String getContent() {
    return content;
  }

  public int getPublishMode() {
    return publishMode;
  }

  /**
   * Returns the internal list, not a copy.
   */
  public ArrayList<String> getImagePaths() {
    return imagePaths;
  }

  public String getVideoPath() {
    return videoPath;
  }

  public int getVisibilityType() {
    return visibilityType;
  }

  public ArrayList<String> getVisibilitySelectedIds() {
    return visibilitySelectedIds;
  }

  public ArrayList<MomentsPublishRemindUser> getRemindUsers() {
    return remindUsers;
  }

  public LocationMeta getLocationMeta() {
    return locationMeta;
  }

  public boolean isHideLocation() {
    return hideLocation;
  }
}
