package com.selsatec.chat.logic.chat_root.model;

import android.graphics.drawable.Drawable;

/**
 * One emoji of the face board: its image file (assets/face/emoji/), its text tag (desc, e.g.
 * "[smile]", which stands for it in message text) and the loaded image.
 */
public class FaceEntity {
    private String fileName;
    private String desc;
    private transient Drawable image;

    public FaceEntity(String fileName, String desc, Drawable image) {
        this.fileName = fileName;
        this.desc = desc;
        this.image = image;
    }

    public String getFileName() {
        return fileName;
    }

    public String getDesc() {
        return desc;
    }

    public Drawable getImage() {
        return image;
    }

    public void setImage(Drawable image) {
        this.image = image;
    }
}
