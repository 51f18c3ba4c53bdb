/*
 * Holds an image's pixel width, height and name, converted to and from JSON with Gson.
 */
package com.selsatec.chat.logic.chat_root.model;

import com.google.gson.Gson;

import java.io.Serializable;

public class ImageMeta implements Serializable {
    /**
     * 图片高度
     */
    private int photoHeight;
    /**
     * 图片名称
     */
    private String photoName;

    /**
     * 图片宽度
     */
    private int photoWidth;

    /**
     * Gson builds instances through this constructor, so missing fields stay at 0 or null.
     */
    public ImageMeta() {

    }

    /**
     * Width comes before height here, the reverse of the field declarations; both are ints, so
     * swapped arguments compile.
     */
    public ImageMeta(int photoWidth, int photoHeight, String photoName) {
        this.photoWidth = photoWidth;
        this.photoHeight = photoHeight;
        this.photoName = photoName;
    }

    public static ImageMeta fromJSON(String json){
        return new Gson().fromJson(json, ImageMeta.class);
    }

    public int getPhotoHeight() {
        return this.photoHeight;
    }

    public String getPhotoName() {
        return this.photoName;
    }

    public int getPhotoWidth() {
        return this.photoWidth;
    }

    public void setPhotoHeight(int photoHeight) {
        this.photoHeight = photoHeight;
    }

    public void setPhotoName(String photoName) {
        this.photoName = photoName;
    }

    public void setPhotoWidth(int photoWidth) {
        this.photoWidth = photoWidth;
    }
}
