package com.selsatec.chat.logic.search.model;

import com.selvanor.chat.http.logic.dto.GroupEntity;

/**
 * A group found by the search, with how it was hit (1 by name, 2 by name and member, 0 plain).
 */
public class GroupSearchItem {

    private final GroupEntity group;
    private final int hitKind;

    public GroupSearchItem(GroupEntity group, int hitKind) {
        this.group = group;
        this.hitKind = hitKind;
    }

    public GroupEntity getGroup() { return group; }
    public int getHitKind() { return hitKind; }
}
