/*
 * Keeps a list of items of any type, with paging state, and reports changes to registered
 * observers as UpdateEvent objects. Message entries get special handling. Most mutators take a
 * needNotify flag; when it is true they call notifyUpdate with an event naming the kind of change
 * and, where one applies, the item affected. The paging fields are set by startLoading and
 * finishPage and restored together by reset, which clear and replaceAll also call. getItems
 * returns the list itself, so changes made through that reference send no events.
 */
package com.selsatec.android;

import android.util.Log;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.logic.chat_root.model.Message;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Observer;

import app.common.ObserverList;

public class ArrayListObservable {
    private static final String TAG = ArrayListObservable.class.getSimpleName();

    private final ArrayList items = new ArrayList();
    private final ObserverList observers = new ObserverList();
    /**
     * This class has no setter for pageSize, so it stays 50; finishPage compares each batch size
     * against it.
     */
    private int pageSize = 50;
    private int page = 1;

    /**
     * finishPage sets hasMore to false, and only reset sets it back to true.
     */
    private boolean hasMore = true;
    private boolean loading = false;
    private int pendingIndex = -1;

    public void add(int index, Object obj) {
        insert(index, obj, true);
    }

    public void insert(int index, Object obj, boolean needNotify) {
        items.add(index, obj);
        if (needNotify)
            notifyUpdate(new UpdateEvent(UpdateTypeToObserver.add, obj));
    }

    public void append(Object obj, boolean needNotify) {
        items.add(obj);
        if (needNotify)
            notifyUpdate(new UpdateEvent(UpdateTypeToObserver.add, obj));
    }

    public void addObserver(Observer observer) {
        observers.addObserver(observer);
    }

    /**
     * reset runs after the clear event is sent, restoring page 1, hasMore and pendingIndex -1.
     */
    public void clear(boolean needNotify) {
        items.clear();
        if (needNotify)
            notifyUpdate(new UpdateEvent(UpdateTypeToObserver.clear, null));
        reset();
    }

    /**
     * 更新消息内容
     *
     * @param isUseParentFingerPrint 是否用 fingerPrintOfParent, true:用,false不用
     */
    public void updateMessageText(String id, String fingerprint, String updateText,
                                  boolean needNotify, boolean isUseParentFingerPrint) {
        // A null or empty fingerprint matches nothing, so the method returns without sending any
        // event.
        if (fingerprint == null || fingerprint.isEmpty())
            return;
        // Every matching Message is edited, not only the first. With isUseParentFingerPrint true
        // the parent fingerprint is compared; otherwise the protocol fingerprint is.
        for (Object obj : items) {
            if (obj instanceof Message) {
                Message msg = (Message) obj;
                boolean needUpdate = false;
                if (isUseParentFingerPrint) {
                    String fingerPrintOfParent = msg.getFingerPrintOfParent();
                    if (fingerPrintOfParent != null) {
                        needUpdate = fingerPrintOfParent.equals(fingerprint);
                    }
                } else {
                    String fingerPrintOfProtocal = msg.getFingerPrintOfProtocal();
                    if (fingerPrintOfProtocal != null) {
                        needUpdate = fingerPrintOfProtocal.equals(fingerprint);
                    }
                }
                if (needUpdate) {
                    msg.setText(updateText);
                    msg.setEdited(true);
                }
            }
        }
        // A single set event with null data follows the loop, however many messages matched.
        if (needNotify)
            notifyUpdate(new UpdateEvent(UpdateTypeToObserver.set, null));
    }

    /**
     * Runs the same bookkeeping as finishPage with pendingIndex -1, so it also advances page or
     * clears hasMore.
     */
    public void beginPage(int loadMoreSize) {
        finishPage(loadMoreSize, -1);
    }

    public void finishPage(int loadMoreSize, int pendingIndex) {
        loading = false;

        this.pendingIndex = pendingIndex;

        // Example with pageSize 50: a batch of 50 moves page from 1 to 2 and leaves hasMore
        // unchanged, while a batch of 49 leaves page alone and sets hasMore to false.
        if (loadMoreSize < pageSize)
            hasMore = false;
        else {
            page++;
        }
    }

    public Object getItem(int index) {
        return items.get(index);
    }

    public int getPage() {
        return page;
    }

    public ArrayList getItems() {
        return items;
    }

    /**
     * Reads the list passed in, not this instance's items. Returns null for a null argument or an
     * empty list; otherwise it casts item 0 to Message.
     */
    public Message getFirstMessage(ArrayListObservable msgs) {
        if (msgs == null)
            return null;
        ArrayList items = msgs.getItems();
        if (items.isEmpty())
            return null;
        return (Message) items.get(0);
    }

    public int getPageSize() {
        return pageSize;
    }

    /**
     * Picks the first Message whose protocol or parent fingerprint equals the argument. The set
     * event is sent even with no match or a null fingerprint, in which case it carries null data.
     */
    public void selectByFingerprint(String fingerprint) {
        Object obj = null;
        if (fingerprint != null) {
            for (Object item : items) {
                if (item instanceof Message) {
                    Message msg = (Message) item;
                    if (fingerprint.equals(msg.getFingerPrintOfProtocal()) || fingerprint.equals(msg.getFingerPrintOfParent())) {
                        obj = item;
                        break;
                    }
                }
            }
        }
        notifyUpdate(new UpdateEvent(UpdateTypeToObserver.set, obj, fingerprint));
    }

    public void notifyUpdate(UpdateEvent event) {
        observers.notifyObservers(event);
    }

    public void notifyObservers(UpdateEvent event) { notifyUpdate(event); }
    public void dispatchUpdate(UpdateEvent event) { notifyUpdate(event); }

    /**
     * If data is this instance's own list from getItems, the clear empties it before copying, so
     * the result is empty. Appends skip notification, so the batch produces at most one add event,
     * with null data.
     */
    public void replaceAll(ArrayList data, boolean needNotify) {
        items.clear();
        for (Object obj : data) {
            append(obj, false);
        }
        if (needNotify)
            notifyUpdate(new UpdateEvent(UpdateTypeToObserver.add, null));
        reset();
    }

    public Object removeAt(int index, boolean needNotify) {
        Object obj = null;
        // A negative index only logs a warning. An index at or beyond size makes ArrayList.remove
        // throw; that exception is caught and logged. Both cases return null without sending an
        // event.
        if (index < 0) {
            Log.w(TAG, "无效的index=" + index);
            return obj;
        }
        try {
            obj = items.remove(index);
            if (needNotify)
                notifyUpdate(new UpdateEvent(UpdateTypeToObserver.remove, obj));
        } catch (Exception e) {
            Log.w(TAG, e);
            return null;
        }
        return obj;
    }

    // Removes messages dated up to startDate, and those 500..2000 ms after it that are not later than endDate.
    public void removeInRange(long startDate, long endDate, boolean needNotify) {
        // Removal goes through the iterator, because removing from items inside a for-each loop
        // would throw ConcurrentModificationException.
        Iterator<Object> it = items.iterator();
        while (it.hasNext()) {
            Object item = it.next();
            if (item instanceof Message) {
                Message m = (Message) item;
                long msectime = m.getDate();
                // Example with startDate 10000 and endDate 12000: 9000 and 10000 are removed;
                // 10400 (gap 400) stays; 11500 (gap 1500) is removed; 12500 is past startDate +
                // 2000 and stays. With endDate 0 or less, only dates up to startDate go.
                // Non-Message items are never removed.
                if (msectime > startDate) {
                    if (msectime > startDate
                            && msectime <= startDate + 2000L) {
                        long gap = msectime - startDate;
                        if (!(gap >= 500L
                                && gap <= 2000L
                                && endDate > 0 && msectime <= endDate))
                            continue;
                    } else {
                        continue;
                    }
                }
                it.remove();
            }
        }
        // One remove event with null data covers the whole pass, even when nothing was removed.
        if (needNotify)
            notifyUpdate(new UpdateEvent(UpdateTypeToObserver.remove, null));
    }

    public void removeObserver(Observer observer) {
        observers.removeObserver(observer);
    }

    public void reset() {
        page = 1;
        hasMore = true;
        loading = false;
        pendingIndex = -1;
    }

    public void setItem(int index, Object obj) {
        setItemWithNotify(index, obj, true);
    }

    public void setItemWithNotify(int index, Object obj, boolean needNotify) {
        items.set(index, obj);
        if (needNotify)
            notifyUpdate(new UpdateEvent(UpdateTypeToObserver.set, obj));
    }

    public void setPage(int page) {
        this.page = page;
    }

    /**
     * A readedTime of zero or less marks nothing, but still sends the set event when asked to.
     */
    public void markRead(String userId, long readedTime, boolean needNotify, boolean is_group) {
        if (readedTime <= 0) {
            if (needNotify)
                notifyUpdate(new UpdateEvent(UpdateTypeToObserver.set, null));
            return;
        }

        for (Object obj : items) {
            if (obj instanceof Message) {
                Message msg = (Message) obj;
                // Skips deleted messages and those dated after readedTime. Of the rest, only those
                // whose sender id equals the current user's uid from MyApplication are set to
                // read.
                if (msg.getIsDelete() == 1 || msg.getDate() > readedTime) continue;
                if (msg.getSenderId() != null &&
                        msg.getSenderId().equals(MyApplication.getInstance().getCoreManager().getUserInfo().getUser_uid()))
                    msg.setIsRead(1);
            }
        }
        if (needNotify)
            notifyUpdate(new UpdateEvent(UpdateTypeToObserver.set, null));
    }

    public void startLoading() {
        loading = true;
    }

    public enum UpdateTypeToObserver {
        clear, add, remove, set, unknow;
    }

    /**
     * Carries the change to observers. Fields are set only in the constructors, and only the
     * three-argument form, used by selectByFingerprint, sets fingerprint.
     */
    public static class UpdateEvent {
        private UpdateTypeToObserver type;
        private Object data;// 更新的对象

        private String fingerprint = null;// 只有当操作类型是选中行时此属性才有用

        public UpdateEvent(UpdateTypeToObserver type, Object data) {
            this.type = type;
            this.data = data;
        }

        public UpdateEvent(UpdateTypeToObserver type, Object data, String notifyMessageFp) {
            this.type = type;
            this.data = data;
            fingerprint = notifyMessageFp;
        }

        public Object getData() {
            return data;
        }

        public String getFingerprint() {
            return fingerprint;
        }

        public UpdateTypeToObserver getType() {
            return type;
        }
    }
}
