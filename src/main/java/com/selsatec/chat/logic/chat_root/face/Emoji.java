package com.selsatec.chat.logic.chat_root.face;

/** A face of an emoji group, drawn from its own icon. */
public class Emoji extends ChatFace {
    private Object icon;

    public Object getIcon() {
        return icon;
    }

    public void setIcon(Object icon) {
        this.icon = icon;
    }
}
