package com.selvanor.chat.im.dto;

/**
 * Chat types as the message bodies' cy field and the screens' chat-type extras give them:
 * friend 0, guest (stranger) 1, group 2.
 */
public interface ChatType {
    String FRIEND = "0";
    String GUEST = "1";
    String GROUP = "2";
}
