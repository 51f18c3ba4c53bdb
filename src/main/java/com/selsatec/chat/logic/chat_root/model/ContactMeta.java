/*
 * Holds a contact's id, nickname, description, avatar and a user-or-group type, with Gson
 * conversion to and from JSON.
 */
package com.selsatec.chat.logic.chat_root.model;

import com.google.gson.Gson;

import java.io.Serializable;

public class ContactMeta implements Serializable {
  /**
   * Values for type; a JSON without a type field parses as 0, that is TYPE_USER.
   */
  public static final int TYPE_USER = 0;
  public static final int TYPE_GROUP = 1;
  private String avatar;
  private String desc;
  private String nickName;
  private int type;
  private String uid;

  /**
   * Argument order differs from field order; uid, nickName, desc and avatar are all Strings, so a
   * swap still compiles.
   */
  public ContactMeta(int type, String uid, String nickName, String desc, String avatar) {
    this.type = type;
    this.uid = uid;
    this.nickName = nickName;
    this.desc = desc;
    this.avatar = avatar;
  }

  public static ContactMeta fromJSON(String json){
      return new Gson().fromJson(json, ContactMeta.class);
  }

    public String getAvatar() {
    return this.avatar;
  }

  public String getDesc() {
    return this.desc;
  }

  public String getNickName() {
    return this.nickName;
  }

  public int getType() {
    return this.type;
  }

  public String getUid() {
    return this.uid;
  }

  public void setAvatar(String avatar) {
    this.avatar = avatar;
  }

  public void setDesc(String desc) {
    this.desc = desc;
  }

  public void setNickName(String nickName) {
    this.nickName = nickName;
  }

  public void setType(int type) {
    this.type = type;
  }

  public void setUid(String uid) {
    this.uid = uid;
  }
}
