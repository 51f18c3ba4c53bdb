/*
 * Holds g_id and g_type as strings, created through the implicit no-argument constructor and
 * filled through the setters.
 */
package com.selsatec.chat.logic.chat_root.model;

import java.io.Serializable;

public class GroupTypeData implements Serializable {
    private String g_id;
    private String g_type;

    public String getG_id() {
        return g_id;
    }

    public String getG_type() {
        return g_type;
    }

    public void setG_id(String g_id) {
        this.g_id = g_id;
    }

    public void setG_type(String g_type) {
        this.g_type = g_type;
    }
}
