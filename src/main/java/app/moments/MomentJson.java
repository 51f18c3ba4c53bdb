/*
 * Converts MomentItem objects to and from JSON with FastJSON. Null or empty input and parse
 * failures yield null instead of an exception, and failures are logged.
 */
package app.moments;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;

import model.MomentItem;

/**
 * JSON序列化辅助类
 */
public abstract class MomentJson {
  public static String toJson(MomentItem moment) {
    if (moment == null) {
      return null;
    }

    // 直接使用 FastJSON 序列化 MomentItem 对象
    String json = JSON.toJSONString(moment);
    // The length is logged as 0 when serialization yields null.
    MomentsLog.logDebug("[ProfileDetail] toJson postId=" + moment.getPostId() + " len=" + (json != null ? json.length() : 0));
    return json;
  }

  /**
   * 将 JSON 字符串解析为 MomentItem 对象
   */
  public static MomentItem parseMoment(String json) {
    if (TextUtils.isEmpty(json)) {
      return null;
    }
    try {
      MomentItem item = JSON.parseObject(json, MomentItem.class);
      if (item == null) {
        MomentsLog.logWarn("[ProfileDetail] parseObject returned null");
      }
      return item;
    } catch (Exception e) {
      // Malformed JSON or a type mismatch ends here, and the caller gets null just as it would for
      // empty input.
      MomentsLog.logError("[ProfileDetail] 解析 MomentItem JSON 失败: " + e.getMessage(), e);
      return null;
    }
  }

}
