package com.selvanor.chat.http.logic.dto;

/** One offline message in a REST list (parsed with OfflineMsgTypeToken); no field is read yet. */
public class OfflineMsgDTO {
}
