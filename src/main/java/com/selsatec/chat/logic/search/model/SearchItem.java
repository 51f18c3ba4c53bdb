/*
 * Holds one search result entry: an int type code and a highlight flag, both fixed at
 * construction, an untyped payload, and a mutable int state that starts at 0 and is the only field
 * with a setter.
 */
package com.selsatec.chat.logic.search.model;

public class SearchItem {

    private int type;

    private boolean highlighted;

    private Object payload;

    private int state = 0;

    public Object getPayload() {
        return payload;
    }

    public int getState() {
        return state;
    }

    public int getType() {
        return this.type;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public void setState(int state) {
        this.state = state;
    }

    public SearchItem(int type, boolean highlighted, Object payload) {
        this.type = type;
        this.highlighted = highlighted;
        this.payload = payload;
    }
}
