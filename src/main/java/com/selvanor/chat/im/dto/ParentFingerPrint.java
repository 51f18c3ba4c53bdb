package com.selvanor.chat.im.dto;

/** A body that points at a parent message (a group notice about an earlier message). */
public interface ParentFingerPrint {
    String getParentFp();

    void setParentFp(String parentFp);
}
