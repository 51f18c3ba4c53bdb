package com.selsatec.chat.logic.chat_root.face;

/**
 * One sticker of the face panel: its key (asset base name, also what a Lottie message carries),
 * display name, image URL, size and the group it belongs to.
 */
public class ChatFace extends FaceBase {
    protected String faceKey;
    protected String faceName;
    protected String faceUrl;
    protected int width;
    protected int height;
    protected boolean autoMirrored;
    private FaceGroup faceGroup;

    public String getFaceKey() {
        return faceKey;
    }

    public void setFaceKey(String faceKey) {
        this.faceKey = faceKey;
    }

    public String getFaceName() {
        return faceName;
    }

    public void setFaceName(String faceName) {
        this.faceName = faceName;
    }

    public String getFaceUrl() {
        return faceUrl;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public boolean isAutoMirrored() {
        return autoMirrored;
    }

    public FaceGroup getFaceGroup() {
        return faceGroup;
    }

    public void setFaceGroup(FaceGroup faceGroup) {
        this.faceGroup = faceGroup;
    }
}
