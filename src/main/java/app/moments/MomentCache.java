/*
 * Keeps one process-wide, newest-first list of MomentItem objects that every method guards with
 * the class lock. Lookups, updates and removals match by postId and act only on the first match,
 * which is the most recently added one. Readers get a snapshot copy, so they can iterate without
 * holding the lock.
 */
package app.moments;

import java.util.ArrayList;
import java.util.List;

import model.MomentItem;

/**
 * Moments缓存管理器
 */
public abstract class MomentCache {
  
  /**
   * Index 0 is the newest entry; only this class's synchronized methods touch the list.
   */
  private static final List<MomentItem> moments = new ArrayList<>();
  
  /**
   * 根据postId找到Moment
   */
  public static synchronized MomentItem findMoment(String postId) {
    if (postId == null) return null;
    for (MomentItem moment : moments) {
      if (postId.equals(moment.getPostId())) {
        return moment;
      }
    }
    return null;
  }
  
  /**
   * 添加Moment到列表顶部
   */
  public static synchronized void addMoment(MomentItem moment) {
    // No duplicate check is made, so two items may share a postId; find, update and remove then
    // reach only this newer one.
    moments.add(0, moment);
  }
  
  /**
   * 删除Moment
   */
  public static synchronized boolean removeMoment(String postId) {
    if (postId == null) return false;
    
    for (int i = 0; i < moments.size(); i++) {
      MomentItem moment = moments.get(i);
      if (postId.equals(moment.getPostId())) {
        // Returns right after the first removal, so an older item with the same postId stays in
        // the list.
        moments.remove(i);
        return true;
      }
    }
    return false;
  }
  
  /**
   * 获取Moments列表
   */
  public static synchronized List<MomentItem> getMoments() {
    // A copy is returned so callers can iterate or modify it without racing with writers or
    // changing the cache.
    return new ArrayList<>(moments);
  }
  
  /**
   * 用相同postId的新对象替换缓存中的Moment
   */
  public static synchronized boolean updateMoment(MomentItem moment) {
    if (moment == null || moment.getPostId() == null) return false;

    for (int i = 0; i < moments.size(); i++) {
      MomentItem cachedMoment = moments.get(i);
      if (moment.getPostId().equals(cachedMoment.getPostId())) {
        // The new object takes the old one's position, so the list order is kept.
        moments.set(i, moment);
        return true;
      }
    }
    return false;
  }

  /**
   * 批量清理所有草稿
   */
  public static synchronized void removeDrafts() {
    moments.removeIf(moment -> isDraft(moment));
  }

  /**
   * 检查是否为草稿
   */
  private static boolean isDraft(MomentItem moment) {
    // A status of 0 marks a draft, and null entries are never treated as drafts.
    return moment != null && moment.getStatus() == 0;
  }
}
