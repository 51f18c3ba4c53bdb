/*
 * Base message body with short-named string fields, two int fields cy and ty, and a boxed vt. It
 * also holds a shared Gson that subclasses use for parsing. By default every string is null, cy is
 * 0, ty is TYPE_TEXT and vt is null. parseFromSender returns null instead of throwing on malformed
 * JSON.
 */
package com.selvanor.chat.im.dto;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

public class MsgBodyRoot  extends QuoteMeta implements MsgType, ChatType {

    /**
     * One static instance is reused here and in MsgBody4Group, so no parser is built per call.
     */
    public static final Gson GSON = new Gson();

    protected String f = null;
    protected String t = null;
    protected String m = null;
    protected String s = null;

    protected String m2 = null;
    protected String m3 = null;

    protected int cy = 0;
    /**
     * Defaults to TYPE_TEXT (0). Gson keeps this initializer through the implicit no-arg
     * constructor, so a parsed body whose JSON omits ty reads as type 0.
     */
    protected int ty = TYPE_TEXT;

    /**
     * Boxed, so an absent value stays null rather than becoming 0.
     */
    protected Long vt = null;




    public static MsgBodyRoot parseFromSender(String json) {
        try {
            return MsgBodyRoot.GSON.fromJson(json, MsgBodyRoot.class);
        } catch (JsonSyntaxException e) {
            return null;
        }
    }

    public int getCy() {
        return this.cy;
    }

    public String getF() {
        return this.f;
    }

    public String getM() {
        return this.m;
    }

    public String getM2() {
        return m2;
    }

    public String getM3() {
        return m3;
    }

    public String getS() {
        return this.s;
    }

    public String getT() {
        return this.t;
    }

    public int getTy() {
        return this.ty;
    }
    public Long getVt() {
        return vt;
    }
    public void setCy(int cy) {
        this.cy = cy;
    }

    public void setF(String f) {
        this.f = f;
    }

    public void setM(String m) {
        this.m = m;
    }

    public void setM2(String m2) {
        this.m2 = m2;
    }

    public void setM3(String m3) {
        this.m3 = m3;
    }

    public void setS(String s) {
        this.s = s;
    }

    public void setT(String t) {
        this.t = t;
    }

    public void setTy(int ty) {
        this.ty = ty;
    }
    public void setVt(Long vt) {
        this.vt = vt;
    }
}
