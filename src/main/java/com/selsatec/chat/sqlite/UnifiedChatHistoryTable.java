/*
 * Keeps the logged-in account's chat history in one SQLite table per account, where one-to-one
 * rows carry _uid and group rows carry _gid. One-to-one rows are keyed by finger_print_of_protocal
 * and group rows by finger_print_of_parent, and that key is copied into uniqe_fp, which is unique
 * together with _acount_uid. The constructor fixes the table name from the current user, and every
 * statement goes through currentTableName(). Deletes only set is_deleted=1, and reads filter it
 * out. Deleting or revoking a message also sets quote_status=1 on rows whose quote_fp points at
 * it. Face replies live as a JSON map in each row.
 */
package com.selsatec.chat.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;
import android.util.Log;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.logic.chat_root.face.FaceReplyRecord;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.main.loginimpl.KeyValueEntry;
import com.selsatec.chat.logic.search.model.MsgDetailContentDTO;
import com.selsatec.chat.logic.search.model.MsgSummaryContentDTO;
import com.selsatec.chat.utils.AppUtils;
import com.selsatec.chat.utils.BlacklistChecker;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.chat.im.dto.MsgBodyRoot;
import com.selvanor.chat.im.dto.QuoteMeta;
import com.selvanor.chat.im.dto.RevokedMeta;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.zetetic.database.sqlcipher.SQLiteDatabase;
import net.zetetic.database.sqlcipher.SQLiteQueryBuilder;
import net.zetetic.database.sqlcipher.SQLiteStatement;

import app.util.StringUtils;

/**
 * 统一聊天记录表 - 支持多账号数据隔离
 *
 * 表名格式：unified_chat_msg_{userUid}
 *
 * 特点：
 * 1. 每个账号有独立的表，数据完全隔离
 * 2. 切换账号自动使用不同的表
 * 3. 单聊和群聊数据存于同一张表
 */
public class UnifiedChatHistoryTable extends BaseSqliteTable {

    /**
     * Tag for most log calls here; a few methods log under the literal class name or under
     * "HistorySendStatusDebug" instead.
     */
    private static final String logTag = "UnifiedChatHistoryTable";
    /**
     * Assigned on every path through the constructor, so it is fixed per instance: an instance
     * built before an account switch keeps addressing the previous account's table until a new one
     * is created.
     */
    private String tableName;

    /**
     * 创建统一聊天记录表的 SQL
     *
     * @param userUid 用户UID
     * @return CREATE TABLE SQL 语句
     */
    public static String createTableSql(String userUid) {
        // _gid stays NULL for one-to-one rows and _uid stays NULL for group rows, which the
        // summary searches depend on. Inserting a second row with the same (_acount_uid, uniqe_fp)
        // pair breaks the UNIQUE constraint. face_replies defaults to '{}', so a fresh row parses
        // to an empty reply map. _update_time is filled by SQLite in local time and is the column
        // the 180-day history window reads.
        return  "CREATE TABLE IF NOT EXISTS " + tableNameForUser(userUid)+" ( "
                +"_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                +"_acount_uid TEXT  ,"
                +"_gid TEXT ,"  //可为null，表示当前记录是单聊记录
                +"_uid TEXT ,"
                +"senderId TEXT,"
                +"senderDisplayName TEXT,"
                +"date INTEGER,"
                +"msgType TEXT,"
                +"finger_print_of_protocal TEXT,"
                +"finger_print_of_parent TEXT,"
                +"uniqe_fp TEXT,"
                +"send_status INTEGER DEFAULT 0,"
                +"is_edited INTEGER DEFAULT 0,"      //0:未编辑，1:已编辑
                +"text TEXT,"
                +"quote_fp TEXT,"
                +"quote_sender_uid TEXT,"
                +"quote_sender_nick TEXT,"
                +"quote_status INTEGER,"
                +"quote_content TEXT,"
                +"quote_type INTEGER,"
                +"readStatus INTEGER,"
                +"expire_time INTEGER DEFAULT 0,"
                +"_update_time TIMESTAMP default (datetime('now', 'localtime')),"
                +"is_deleted INTEGER DEFAULT 0,"
                +"face_replies TEXT DEFAULT '{}',"
                +"UNIQUE (_acount_uid, uniqe_fp))";
    }

    /**
     * Builds a new object on every call, so the table name is resolved against whoever is logged
     * in at that moment rather than being cached.
     */
    public static UnifiedChatHistoryTable newInstance(Context context) {
        return new UnifiedChatHistoryTable(context);
    }

    /**
     * Resolves the per-account table name once; when no user is logged in, or the lookup throws,
     * the shared name "unified_chat_msg" is used, the same name tableNameForUser returns for an
     * empty uid.
     */
    public UnifiedChatHistoryTable(Context context) {
        super(context);
        // 从 MyApplication 获取当前登录账号信息
        try {
            // Any exception along this chain, including a missing core manager, falls into the
            // catch below and selects the shared fallback table.
            MyApplication app = MyApplication.getApplication(context);
            UserEntity currentUser = app.getCoreManager().getCurrentUser();

            if (currentUser != null) {
                // An empty uid here still ends up on the shared fallback name, because
                // tableNameForUser treats empty input the same way.
                String userUid = currentUser.getUser_uid();
                this.tableName = tableNameForUser(userUid);
            } else {
                // 兜底机制
                this.tableName = "unified_chat_msg";
                Log.w(logTag, "未获取到账号信息，使用默认表名: " + tableName);
            }
        } catch (Exception e) {
            // 兜底机制
            this.tableName = "unified_chat_msg";
            Log.w(logTag, "获取账号失败，使用默认表名: " + tableName, e);
        }
    }

    /**
     * 根据用户 Uid 生成表名
     *
     * 注意：SQLite 表名规则：
     * - 只能包含字母、数字、下划线
     * - 不能以数字开头
     *
     * @param userUid 用户UID
     * @return 表名
     */
    public static String tableNameForUser(String userUid) {
        // Null and empty both land here, so every caller without an account shares one table.
        if (TextUtils.isEmpty(userUid)) {
            return "unified_chat_msg";
        }

        // 清理 userUid 中的非法字符（替换为下划线）
        String cleanUid = userUid.replaceAll("[^a-zA-Z0-9_]", "_");

        // 如果清理后的 userUid 以数字开头，添加前缀
        if (cleanUid.matches("^[0-9].*")) {
            // Example: uid "12-ab" becomes "12_ab" after the replace, starts with a digit, so gets
            // "u_" and yields "unified_chat_msg_u_12_ab". Note that "a.b" and "a-b" both clean to
            // "a_b" and so map to the same table.
            cleanUid = "u_" + cleanUid;
        }

        // Index names are built from this result, so any change to the naming also changes which
        // indexes createIndexes and dropIndexes address.
        return "unified_chat_msg_" + cleanUid;
    }

    /**
     * 获取当前表名
     */
    public String currentTableName() {
        // Guard for a null field; with the constructor as written both branches assign it.
        return tableName == null ? "unified_chat_msg" : tableName;
    }

    /**
     * 按参数化 WHERE 条件更新当前表中的记录
     */
    private long updateMessageRows(ContentValues cv, String where, String... whereArgs) {
        // Every argument passes through String.valueOf, so a null argument becomes the text "null"
        // and compares against that literal rather than against SQL NULL.
        String[] args = new String[whereArgs.length];
        for (int i = 0; i < whereArgs.length; i++) {
            args[i] = String.valueOf(whereArgs[i]);
        }
        // Opens the database for writing and returns the number of rows the update touched;
        // callers such as revoke and soft delete pass that count straight on.
        return dbHelper.getDatabase(true).update(this.currentTableName(), cv, where, args);
    }

    /**
     * 获取单聊消息的所有表情回复
     */
    public Map<String, FaceReplyRecord> getFaceReplies(String messageFp) {
        // Returns a new mutable HashMap on every failure path, because updatePrivateFaceReply puts
        // into whatever comes back.
        if (TextUtils.isEmpty(messageFp)) {
            Log.w(logTag, "getFaceReplies: messageFp is empty");
            return new HashMap<>();
        }

        Cursor cursor = null;
        // Starting from "{}" means a missing row or a failed query still parses to an empty map
        // instead of null.
        String json = "{}";
        try {
            // If no user is logged in this call throws, which the catch below logs, leaving json
            // as "{}".
            String accountUid = MyApplication.getInstance().getCoreManager().getCurrentUser().getUser_uid();

            String[] selectionArgs = {accountUid, messageFp};
            // One-to-one rows are matched on finger_print_of_protocal; the limit "1" picks a
            // single row when more than one shares that fingerprint.
            cursor = dbHelper.getDatabase(false).query(
                    this.currentTableName(),
                    new String[]{"face_replies"},
                    "_acount_uid = ? AND finger_print_of_protocal = ?",
                    selectionArgs,
                    null, null, null, "1"
            );

            if (cursor != null && cursor.moveToFirst()) {
                // A NULL column value makes Gson return null below, which is then replaced by an
                // empty map.
                json = cursor.getString(cursor.getColumnIndexOrThrow("face_replies"));
            }
        } catch (Exception e) {
            Log.e(logTag, "getFaceReplies failed", e);
        } finally {
            if (cursor != null) cursor.close();
        }

        try {
            // TypeToken keeps the generic Map<String, FaceReplyRecord> type, which erasure would
            // otherwise lose, so values come back as FaceReplyRecord objects.
            Type type = new TypeToken<Map<String, FaceReplyRecord>>() {}.getType();
            Map<String, FaceReplyRecord> replies = MsgBodyRoot.GSON.fromJson(json, type);
            // Malformed JSON goes to the catch and also yields an empty map, so callers never see
            // null from this method.
            return replies != null ? replies : new HashMap<>();
        } catch (Exception e) {
            Log.e(logTag, "parse face replies json failed", e);
            return new HashMap<>();
        }
    }

    /**
     * 获取群聊消息的所有表情回复
     */
    public Map<String, FaceReplyRecord> getGroupFaceReplies(String messageFp) {
        // Same flow as getFaceReplies, but group rows are found by finger_print_of_parent, the key
        // group rows are stored under; the log text is shared with the one-to-one variant.
        if (TextUtils.isEmpty(messageFp)) {
            Log.w(logTag, "getFaceReplies: messageFp is empty");
            return new HashMap<>();
        }

        Cursor cursor = null;
        String json = "{}";
        try {
            String accountUid = MyApplication.getInstance().getCoreManager().getCurrentUser().getUser_uid();

            String[] selectionArgs = {accountUid, messageFp};
            cursor = dbHelper.getDatabase(false).query(
                    this.currentTableName(),
                    new String[]{"face_replies"},
                    "_acount_uid = ? AND finger_print_of_parent = ?",
                    selectionArgs,
                    null, null, null, "1"
            );

            if (cursor != null && cursor.moveToFirst()) {
                json = cursor.getString(cursor.getColumnIndexOrThrow("face_replies"));
            }
        } catch (Exception e) {
            Log.e(logTag, "getFaceReplies failed", e);
        } finally {
            if (cursor != null) cursor.close();
        }

        try {
            Type type = new TypeToken<Map<String, FaceReplyRecord>>() {}.getType();
            Map<String, FaceReplyRecord> replies = MsgBodyRoot.GSON.fromJson(json, type);
            return replies != null ? replies : new HashMap<>();
        } catch (Exception e) {
            Log.e(logTag, "parse face replies json failed", e);
            return new HashMap<>();
        }
    }

    /**
     * 获取特定 uid 的回复信息
     */
    public FaceReplyRecord getPrivateFaceReply(String messageFp, String uid) {
        // Returns null both for empty arguments and for a uid with no entry, so callers cannot
        // tell the two apart from the result.
        if (TextUtils.isEmpty(messageFp) || TextUtils.isEmpty(uid)) {
            Log.w(logTag, "getFaceReplyByUid: invalid params");
            return null;
        }

        // Goes through the full JSON parse on every call; the map is keyed by the replying user's
        // uid.
        Map<String, FaceReplyRecord> replies = getFaceReplies(messageFp);
        return replies.get(uid);
    }

    /**
     * 获取特定 uid 的回复信息
     */
    public FaceReplyRecord getGroupFaceReply(String messageFp, String uid) {
        // Group counterpart: looks the message up by parent fingerprint, then picks the entry for
        // this uid.
        if (TextUtils.isEmpty(messageFp) || TextUtils.isEmpty(uid)) {
            Log.w(logTag, "getFaceReplyByUid: invalid params");
            return null;
        }

        Map<String, FaceReplyRecord> replies = getGroupFaceReplies(messageFp);
        return replies.get(uid);
    }

    /**
     * 插入一条单聊消息
     */
    private long insertPrivateMessage(String accountUid, String uid, String senderId, String senderDisplayName, long date, int send_status, String text, int readStatus, String msgType
            ,String finger_print_of_protocal,long expire_time, QuoteMeta quoteMeta) {

        // quoteMeta is the Message itself when called from savePrivateMessage, so the quote
        // columns come from that same object; it must not be null because its getters are called
        // without a check.
        ContentValues cv = new ContentValues();
        cv.put("_acount_uid", accountUid);
        cv.put("_uid", uid);
        cv.put("senderId", senderId);
        cv.put("senderDisplayName", senderDisplayName);
        cv.put("date", date);
        cv.put("send_status", send_status);
        cv.put("text", text);
        cv.put("readStatus", readStatus);
        // is_edited is 1 only when quoteMeta is a Message and reports isEdited(); any other
        // QuoteMeta stores 0.
        cv.put("is_edited", quoteMeta instanceof Message && ((Message)quoteMeta).isEdited() ? 1:0);
        cv.put("msgType", msgType);
        cv.put("finger_print_of_protocal", finger_print_of_protocal);
        // uniqe_fp holds the protocol fingerprint for one-to-one rows, so the UNIQUE (_acount_uid,
        // uniqe_fp) constraint rejects a second copy of the same message for this account.
        cv.put("uniqe_fp", finger_print_of_protocal);
        cv.put("expire_time", expire_time);
        cv.put("quote_fp",quoteMeta.getQuote_fp());
        cv.put("quote_sender_uid", quoteMeta.getQuote_sender_uid());
        cv.put("quote_sender_nick", quoteMeta.getQuote_sender_nick());
        cv.put("quote_status",quoteMeta.getQuote_status());
        cv.put("quote_content",quoteMeta.getQuote_content());
        cv.put("quote_type",quoteMeta.getQuote_type());

        // 检查消息发送者是否在黑名单中，如果在则标记为已删除
        try {
            // A blacklisted sender's message is still stored but with is_deleted=1, so every read
            // that filters is_deleted!=1 hides it.
            boolean isBlacklisted = BlacklistChecker.isBlacklisted(senderId);
            if (isBlacklisted) {
                cv.put("is_deleted", 1);  // 在黑名单中，标记为已删除
                Log.d(logTag, "消息发送者在黑名单中，标记为删除: senderId=" + senderId);
            } else {
                cv.put("is_deleted", 0);  // 不在黑名单中，正常显示
            }
        } catch (Exception e) {
            // 如果检查黑名单失败，默认设置为 0（正常显示）
            Log.w(logTag, "检查黑名单状态时出错: senderId=" + senderId, e);
            // If the blacklist check throws, the row is stored visible rather than being dropped.
            cv.put("is_deleted", 0);
        }

        // The base class insertRow result is returned unchanged to savePrivateMessage and on to
        // its caller.
        return super.insertRow(this.currentTableName(),null, cv);

    }

    /**
     * 插入一条群聊消息
     */
    private long insertGroupMessage(String accountUid, String gid, String senderId, String senderDisplayName, long date, int send_status, String text, int readStatus, String msgType
            ,String finger_print_of_protocal,String finger_print_of_parent,long expire_time, QuoteMeta quoteMeta) {

        // Unlike the one-to-one insert there is no blacklist check, so is_deleted takes the column
        // default 0.
        ContentValues cv = new ContentValues();
        cv.put("_acount_uid", accountUid);
        cv.put("_gid", gid);
        cv.put("senderId", senderId);
        cv.put("senderDisplayName", senderDisplayName);
        cv.put("date", date);
        cv.put("send_status", send_status);
        cv.put("is_edited", quoteMeta instanceof Message && ((Message)quoteMeta).isEdited() ? 1:0);
        cv.put("text", text);
        cv.put("readStatus", readStatus);
        cv.put("msgType", msgType);
        cv.put("finger_print_of_protocal", finger_print_of_protocal);
        cv.put("finger_print_of_parent", finger_print_of_parent);
        // Group rows use the parent fingerprint as uniqe_fp, so the uniqueness rule applies to
        // finger_print_of_parent here, not to the protocol fingerprint.
        cv.put("uniqe_fp", finger_print_of_parent);
        cv.put("expire_time", expire_time);
        cv.put("quote_fp",quoteMeta.getQuote_fp());
        cv.put("quote_sender_uid", quoteMeta.getQuote_sender_uid());
        cv.put("quote_sender_nick", quoteMeta.getQuote_sender_nick());
        cv.put("quote_status",quoteMeta.getQuote_status());
        cv.put("quote_content",quoteMeta.getQuote_content());
        cv.put("quote_type",quoteMeta.getQuote_type());

        // Returns whatever the base insertRow reports, passed straight through saveGroupMessage.
        return super.insertRow(this.currentTableName(), null, cv);

    }

    /**
     * 保存一条单聊消息
     */
    public long savePrivateMessage(String accountUid,String uid, Message message) {
        // A null message goes to the else branch and returns -1; otherwise the message is passed
        // twice, once as field values and once as the QuoteMeta the quote columns are read from.
        // msgType is stored as text via String.valueOf.
        if(message != null && (message.getText() == null || message.getText() instanceof String))
        {
            return  insertPrivateMessage(
                    accountUid,
                    uid,
                    message.getSenderId(),
                    message.getSenderDisplayName(),
                    message.getDate(),
                    message.getSendStatus(),
                    message.getText(),
                    message.getIsReadRead(),
                    String.valueOf(message.getMsgType()),
                    message.getFingerPrintOfProtocal(),
                    message.getExpireTime(),
                    message
            );
        }
        else
        {
            // -1 tells the caller nothing was written; the log shows null when the message itself
            // was missing.
            Log.w(UnifiedChatHistoryTable.class.getSimpleName(), "未知的text类型：" + (message == null ? null : message.getText()));
            return -1;
        }
    }

    /**
     * 保存一条群聊消息
     */
    public long saveGroupMessage(String accountUid, String gid, Message message) {
        // Same guard as the one-to-one save; group rows also carry the parent fingerprint, which
        // becomes their uniqe_fp.
        if(message != null && (message.getText() == null || message.getText() instanceof String))
        {
            return  insertGroupMessage(
                    accountUid,
                    gid,
                    message.getSenderId(),
                    message.getSenderDisplayName(),
                    message.getDate(),
                    message.getSendStatus(),
                    message.getText(),
                    message.getIsReadRead(),
                    String.valueOf(message.getMsgType()),
                    message.getFingerPrintOfProtocal(),
                    message.getFingerPrintOfParent(),
                    message.getExpireTime(),
                    message
            );
        }
        else
        {
            // -1 marks a skipped save, the same convention as savePrivateMessage.
            Log.w(UnifiedChatHistoryTable.class.getSimpleName(), "未知的text类型：" + (message == null ? null : message.getText()));
            return -1;
        }
    }

    /**
     * 对“我发出的”且仍为发送中（0）的消息做降级：超过 120 秒视为发送失败（2），否则保持原状态
     */
    private int normalizeSendStatus(String accountUid, String senderId, int sendStatus, long date, String fingerPrint, String source) {
        // Applies only to rows this account sent that are still in the sending state. Example:
        // date 10:00:00.000 and now 10:02:00.500 gives ageMs 120500, above 120000, so sendFaild is
        // returned; at exactly 120000 it stays sending. A date in the future gives a negative age
        // and also stays sending. Only the returned value changes; the stored send_status is not
        // rewritten.
        if (!TextUtils.isEmpty(accountUid) && accountUid.equals(senderId) && sendStatus == Message.SendStatus.sending) {
            long ageMs = System.currentTimeMillis() - date;
            if (ageMs > 120000L) {
                Log.w("HistorySendStatusDebug", "[normalize->sendFaild] source=" + source + ", senderId=" + senderId + ", fp=" + fingerPrint + ", ageMs=" + ageMs + ", oldStatus=" + sendStatus);
                // The failed status exists only on the Message built for display; the row keeps
                // its stored value until updateSendStatus is called.
                return Message.SendStatus.sendFaild;
            }
            Log.d("HistorySendStatusDebug", "[keepSending] source=" + source + ", senderId=" + senderId + ", fp=" + fingerPrint + ", ageMs=" + ageMs + ", status=" + sendStatus);
        }
        // Rows from other senders, or in any other state, pass through unchanged.
        return sendStatus;
    }

    /**
     * 删除单聊中的过期消息（标记删除后删除）
     */
    public long deleteExpiredPrivateMessages(String accountUid, String uid, long time) {
        // expire_time 0 means "never expires" and is excluded. Rows that are expired and not yet
        // marked get is_deleted=1. The result is then counted from countRows over the marked,
        // expired rows other than the newest one; rows marked by earlier calls that still match
        // are included in that count. -1 is returned on any exception.
        try {
            // Values are placed inside quotes directly in the SQL text, unlike the ? placeholders
            // used by updateMessageRows.
            String whereStr = "_acount_uid='" + accountUid + "' AND _uid='" + uid + "' AND expire_time!=0 AND expire_time<" + time + " AND is_deleted=0";

            // 1. 标记过期消息为删除
            ContentValues cv = new ContentValues();
            cv.put("is_deleted", 1);
            // updateRows returns how many rows were just marked; only this count decides whether
            // the second step runs.
            long markedCount = super.updateRows(this.currentTableName(), cv, whereStr);

            // Zero or a negative result from the update ends the method with 0 before any further
            // query.
            if (markedCount <= 0) {
                // 没有消息需要标记删除
                return 0;
            }

            // 2. 删除标记的消息（排除最新消息）
            String deleteWhereStr = "_acount_uid='" + accountUid + "' AND _uid='" + uid + "' AND expire_time!=0 AND expire_time<" + time + " AND is_deleted=1";

            // 获取最新的一条过期消息的指纹
            Cursor cursor = dbHelper.getDatabase(false).query(
                    this.currentTableName(),
                    new String[]{"finger_print_of_protocal"},
                    deleteWhereStr,
                    null, null, null,
                    "date DESC LIMIT 1"
            );

            // The query carries "LIMIT 1" inside its orderBy text, so at most the single newest
            // marked row is read here.
            String latestFingerPrint = null;
            if (cursor != null && cursor.moveToFirst()) {
                latestFingerPrint = cursor.getString(cursor.getColumnIndexOrThrow("finger_print_of_protocal"));
                cursor.close();
            }

            // 构建排除最新消息的 WHERE 条件
            String finalWhereStr = deleteWhereStr;
            // Example: marked rows with fingerprints A (date 100), B (200) and C (300) give latest
            // C, and the final condition counts A and B, returning 2.
            if (latestFingerPrint != null) {
                finalWhereStr += " AND finger_print_of_protocal!='" + latestFingerPrint + "'";
            } else {
                // Without a newest row the condition "1=0" matches nothing, so the count below is
                // 0.
                finalWhereStr = "1=0"; // 没有找到最新消息，不删除任何消息
            }

            // The method's return value is this row count; nothing else is changed after the
            // marking update.
            return super.countRows(this.currentTableName(), finalWhereStr);
        } catch (Exception e) {
            Log.e("UnifiedChatHistoryTable", "标记并删除过期消息时出错: " + e.getMessage(), e);
            // -1 separates a failure from the 0 returned when nothing had expired.
            return -1;
        }
    }

    /**
     * 删除群聊中的过期消息（标记删除后删除）
     */
    public long deleteExpiredGroupMessages(String accountUid, String gid, long time) {
        // Group version of the expiry flow: rows are filtered by _gid and the newest marked row is
        // identified by finger_print_of_parent instead of the protocol fingerprint.
        try {
            String whereStr = "_acount_uid='" + accountUid + "' AND _gid='" + gid + "' AND expire_time!=0 AND expire_time<" + time + " AND is_deleted=0";

            // 1. 标记过期消息为删除
            ContentValues cv = new ContentValues();
            cv.put("is_deleted", 1);
            long markedCount = super.updateRows(this.currentTableName(), cv, whereStr);

            if (markedCount <= 0) {
                // 没有消息需要标记删除
                return 0;
            }

            // 2. 删除标记的消息（排除最新消息）
            String deleteWhereStr = "_acount_uid='" + accountUid + "' AND _gid='" + gid + "' AND expire_time!=0 AND expire_time<" + time + " AND is_deleted=1";

            // 获取最新的一条过期消息的指纹
            Cursor cursor = dbHelper.getDatabase(false).query(
                    this.currentTableName(),
                    new String[]{"finger_print_of_parent"},
                    deleteWhereStr,
                    null, null, null,
                    "date DESC LIMIT 1"
            );

            // At most one row is read, because of the "LIMIT 1" appended to the orderBy text.
            String latestFingerprint = null;
            if (cursor != null && cursor.moveToFirst()) {
                latestFingerprint = cursor.getString(cursor.getColumnIndexOrThrow("finger_print_of_parent"));
                cursor.close();
            }

            // 构建排除最新消息的 WHERE 条件
            String finalWhereStr = deleteWhereStr;
            if (latestFingerprint != null) {
                finalWhereStr += " AND finger_print_of_parent!='" + latestFingerprint + "'";
            } else {
                // "1=0" makes the following count return 0.
                finalWhereStr = "1=0"; // 没有找到最新消息，不删除任何消息
            }

            // Returns the number of marked, expired rows of this group other than the newest one.
            return super.countRows(this.currentTableName(), finalWhereStr);
        } catch (Exception e) {
            Log.e("UnifiedChatHistoryTable", "标记并删除群组过期消息时出错: " + e.getMessage(), e);
            // -1 on any exception, distinct from the 0 returned when no row was marked.
            return -1;
        }
    }

    /**
     * 根据parent指纹删除消息，并更新引用它的消息的quote_status
     */
    public long deleteGroupMessageByParentFp(String accountUid, String gid, String fpForParent) {

        // Any null argument returns -1 before any write, so neither the quoting rows nor the
        // message are touched.
        if(accountUid == null || gid == null || fpForParent == null)
            return -1;

        // 1.更新引用消息的状态（将引用当前待删除消息的其他消息的状态都更新为quote_status=1）
        this.updateQuoteStatus(accountUid, fpForParent, true);

        // 2.删除当前消息本身
        //  2.1.WHERE条件
        String whereStr = "_acount_uid=? AND _gid=? AND " +
                "finger_print_of_parent=? AND is_deleted=0";  // 只更新未删除的消息

        //  2.2.标记删除
        ContentValues cv = new ContentValues();
        // Only rows still at is_deleted=0 match, so a repeated call for the same fingerprint
        // returns 0. The quoting rows were already updated via quote_fp = fpForParent before this.
        cv.put("is_deleted", 1);  // 标记为已删除

        //  2.3.执行更新
        return updateMessageRows(cv, whereStr, accountUid, gid, fpForParent);
    }

    /**
     * 删除单聊历史消息（更新为删除状态）
     */
    public long deleteOlderPrivateMessages(String accountUid, String toUid, long date) {
        // Marks every visible one-to-one row with date strictly below the given date, then returns
        // the countRows result for the marked rows older than that date, leaving the newest of
        // them out of the count. Returns 0 if nothing was marked and -1 on any exception.
        try {
            String whereStr = "_acount_uid='" + accountUid + "' AND _uid='" + toUid + "' AND date<" + date + " AND is_deleted=0";

            // 1. 标记为删除
            ContentValues cv = new ContentValues();
            cv.put("is_deleted", 1);
            // The count of rows just marked; zero or less ends the method with 0.
            long markedCount = super.updateRows(this.currentTableName(), cv, whereStr);

            if (markedCount <= 0) {
                // 没有消息需要标记删除，提前返回
                return 0;
            }

            // 2. 删除标记的消息（排除最新消息）
            String deleteWhereStr = "_acount_uid='" + accountUid + "' AND _uid='" + toUid + "' AND date<" + date + " AND is_deleted=1";

            // 获取最新的一条被标记删除消息的指纹
            Cursor cursor = dbHelper.getDatabase(false).query(
                    this.currentTableName(),
                    new String[]{"finger_print_of_protocal"},
                    deleteWhereStr,
                    null, null, null,
                    "date DESC LIMIT 1"
            );

            // Fingerprint of the newest marked row older than the cutoff; the "LIMIT 1" in the
            // orderBy text keeps it to one row.
            String latestFingerprint = null;
            if (cursor != null && cursor.moveToFirst()) {
                latestFingerprint = cursor.getString(cursor.getColumnIndexOrThrow("finger_print_of_protocal"));
                cursor.close();
            }

            // 构建排除最新消息的 WHERE 条件
            String finalWhereStr = deleteWhereStr;
            if (latestFingerprint != null) {
                finalWhereStr += " AND finger_print_of_protocal!='" + latestFingerprint + "'";
            } else {
                // No newest row means "1=0", so the count below is 0.
                finalWhereStr = "1=0";
            }

            // The value returned to the caller is this count, not the number of rows marked above.
            return super.countRows(this.currentTableName(), finalWhereStr);
        } catch (Exception e) {
            Log.e("UnifiedChatHistoryTable", "标记并删除消息时出错: " + e.getMessage(), e);
            return -1;
        }
    }

    /**
     * 删除群聊历史消息（更新为删除状态）
     */
    public long deleteOlderGroupMessages(String accountUid, String gid, long date) {
        // Group version of the cutoff flow, matching _gid and identifying the newest marked row by
        // finger_print_of_parent.
        try {
            String whereStr = "_acount_uid='" + accountUid + "' AND _gid='" + gid + "' AND date<" + date + " AND is_deleted=0";

            // 1. 标记为删除
            ContentValues cv = new ContentValues();
            cv.put("is_deleted", 1);
            long markedCount = super.updateRows(this.currentTableName(), cv, whereStr);

            if (markedCount <= 0) {
                // 没有消息需要标记删除
                return 0;
            }

            // 2. 删除标记的消息（排除最新消息）
            String deleteWhereStr = "_acount_uid='" + accountUid + "' AND _gid='" + gid + "' AND date<" + date + " AND is_deleted=1";

            // 获取最新的一条被标记删除消息的指纹
            Cursor cursor = dbHelper.getDatabase(false).query(
                    this.currentTableName(),
                    new String[]{"finger_print_of_parent"},
                    deleteWhereStr,
                    null, null, null,
                    "date DESC LIMIT 1"
            );

            // At most one fingerprint is read, the newest marked row before the cutoff date.
            String latestFingerprint = null;
            if (cursor != null && cursor.moveToFirst()) {
                latestFingerprint = cursor.getString(cursor.getColumnIndexOrThrow("finger_print_of_parent"));
                cursor.close();
            }

            // 构建排除最新消息的 WHERE 条件
            String finalWhereStr = deleteWhereStr;
            if (latestFingerprint != null) {
                finalWhereStr += " AND finger_print_of_parent!='" + latestFingerprint + "'";
            } else {
                // "1=0" makes the returned count 0.
                finalWhereStr = "1=0"; // 没有找到最新消息，不删除任何消息
            }

            // Returns the number of marked rows before the cutoff other than the newest.
            return super.countRows(this.currentTableName(), finalWhereStr);
        } catch (Exception e) {
            Log.e("UnifiedChatHistoryTable", "标记并删除群组历史消息时出错: " + e.getMessage(), e);
            // -1 on exception, 0 only when nothing was marked.
            return -1;
        }
    }

    /**
     * 查询消息详情（用于搜索）
     */
    public ArrayList searchMessageDetails(int searchResultChatType, String uidOrGid, String keyword) {
        // 查询结果
        ArrayList cps = new ArrayList();

        // 当前登录用户
        String localUid = MyApplication.getInstance().getCoreManager().getCurrentUser().getUser_uid();

        // The current user's uid is read before this check, so a missing user throws rather than
        // reaching the else branch. A blank keyword returns an empty list.
        if (!StringUtils.isBlank(keyword, true) && localUid != null) {
            String[] columns;
            String tableName;
            String where;

            // 0 searches one-to-one rows by _uid and 1 searches group rows by _gid; any other
            // value returns the empty list. Both are limited to msgType "0" rows that are not
            // deleted.
            if (searchResultChatType == 0) {
                columns = new String[]{"_uid", "senderId", "senderDisplayName", "date", "text", "finger_print_of_protocal"};
                tableName = this.currentTableName();
                where = "_acount_uid=? and _uid=? AND msgType=0 AND text like ? AND " + "is_deleted" + "!=1";
            } else if (searchResultChatType == 1) {
                columns = new String[]{"_gid", "senderId", "senderDisplayName", "date", "text", "finger_print_of_protocal"};
                tableName = this.currentTableName();
                where = "_acount_uid=? and _gid=? AND msgType=0 AND text like ? AND " + "is_deleted" + "!=1";
            } else {
                Log.w(logTag, "searchSomeoneMessages()时，无效的searchResultChatType=" + searchResultChatType);
                return cps;
            }
            // The keyword is wrapped in % for LIKE, so % or _ typed by the user act as wildcards.
            // A null uidOrGid becomes the text "null" through String.valueOf.
            String[] whereArgs = {localUid, String.valueOf(uidOrGid), "%" + keyword + "%"};

            // 仅用于调试输出
            String sql = SQLiteQueryBuilder.buildQueryString(false, tableName, columns, where, null, null, "date DESC", null);
            Log.i(logTag, "searchSomeoneMessages()方法内组织完成的SQL=" + sql);
            // No limit is passed, so every match is returned, newest first.
            Cursor cursor = dbHelper.getDatabase(false).query(tableName, columns, where, whereArgs, null, null, "date DESC", null);
            // On an empty cursor moveToFirst fails and isAfterLast is true, so the loop body never
            // runs and an empty list is returned.
            cursor.moveToFirst();
            // cp -> content point (内容细节点)
            while (!cursor.isAfterLast()) {
                MsgDetailContentDTO cp = new MsgDetailContentDTO();
                cp.setChatType(searchResultChatType);
                cp.setResultCount(1);
                // Column 0 is _uid or _gid depending on chat type, so dataId holds the peer or
                // group id; each detail row counts as one result.
                cp.setDataId(cursor.getString(0));
                cp.setSenderId(cursor.getString(1));
                cp.setSenderDisplayName(cursor.getString(2));
                cp.setDate(cursor.getLong(3));
                cp.setText(cursor.getString(4));
                cp.setFp(cursor.getString(5));
                Log.w(logTag, "** cp.toString()=" + cp);
                cps.add(cp);
                cursor.moveToNext();
            }
            // The cursor is closed only after the loop completes normally.
            cursor.close();
        } else {
            Log.w(logTag, "searchSomeoneMessages()时，无效的参数：keyword=" + keyword + ", uidOrGid=" + uidOrGid + ", localUid=" + localUid);
        }
        return cps;
    }

    /**
     * Reports the per-account name with the same fallback as currentTableName(), so code asking
     * the base class for the table name gets the account's table.
     */
    @Override
    public String getTableName() {
        return currentTableName();
    }

    /**
     * 查询消息摘要（用于搜索）
     */
    public ArrayList searchMessagesSummary(String keyword, int pageSize) {
        // 查询结果
        ArrayList<MsgSummaryContentDTO> cps = new ArrayList<>();

        // 当前登录用户的uid
        String localUid = MyApplication.getInstance().getCoreManager().getCurrentUser().getUser_uid();
        // One-to-one summaries go into the list first and group summaries are appended after, each
        // capped by pageSize on its own, so pageSize 10 can give up to 20 entries. The merged list
        // is then sorted newest first by date.
        if (!StringUtils.isBlank(keyword, true) && localUid != null) {
            // 单聊
            searchPrivateSummaries(keyword, localUid, cps, pageSize);
            // 群聊
            searchGroupSummaries(keyword, localUid, cps, pageSize);

            // 按date降序排序
            Collections.sort(cps, (dto1, dto2) -> Long.compare(dto2.getDate(), dto1.getDate()));
            return cps;
        }
        Log.w(logTag, "searchMessagesSummery() 无效参数：keyword=" + keyword + ", localUid=" + localUid);
        return cps;
    }

    /**
     * 标记单聊消息为已读状态
     *
     * @param accountUid
     * @param uid 单聊时的聊天对象uid
     * @param date 更新此日期（含）之前的消息
     * @return 更新的记录数，失败时为-1
     */
    public long markPrivateMessagesRead(String accountUid,String uid, long date)
    {
        // Sets readStatus=1 on visible rows of this peer with date at or before the given date
        // (inclusive). Returns the updated count, or -1 if the update throws.
        ContentValues cv = new ContentValues();
        cv.put("readStatus", 1);
        String where = "_acount_uid='" + accountUid + "' and _uid='" + uid + "' and date<=" + date + " and " + "is_deleted" + "!=1";
        long updatedCount;
        try {
            updatedCount = super.updateRows(this.currentTableName(), cv, where);
        } catch (Exception e) {
            updatedCount = -1;
        }
        return updatedCount;
    }

    /**
     * 标记群聊消息为已读状态
     *
     * @param accountUid
     * @param gid 群聊时的群id
     * @param date 更新此日期（含）之前的消息
     * @return 更新的记录数，失败时为-1
     */
    public long markGroupMessagesRead(String accountUid,String gid, long date)
    {
        // Group counterpart: marks visible rows of this group up to and including date as read, -1
        // on exception.
        ContentValues cv = new ContentValues();
        cv.put("readStatus", 1);
        String where = "_acount_uid='" + accountUid + "' and _gid='" + gid + "' and date<=" + date + " and " + "is_deleted" + "!=1";
        long updatedCount;
        try {
            updatedCount = super.updateRows(this.currentTableName(), cv, where);
        } catch (Exception e) {
            updatedCount = -1;
        }
        return updatedCount;
    }

    /**
     * 更新单聊消息的表情回复
     */
    public void updatePrivateFaceReply(String messageFp, String uid, FaceReplyRecord newRecord) {
        // Read-modify-write: loads the current map, replaces any earlier record for this uid,
        // serialises the whole map with Gson and writes it back. Empty arguments or a null record
        // return without writing.
        if (TextUtils.isEmpty(messageFp) || TextUtils.isEmpty(uid) || newRecord == null) {
            Log.w(logTag, "updateFaceReply: invalid params");
            return;
        }

        try {
            // 获取现有的 replies
            Map<String, FaceReplyRecord> replies = getFaceReplies(messageFp);

            // 更新（覆盖）
            replies.put(uid, newRecord);

            // The full map is written back, so entries from other users are kept as they were read
            // a moment ago.
            String updatedJson = MsgBodyRoot.GSON.toJson(replies);
            // Throws when no user is logged in; the catch below logs it and nothing is written.
            String accountUid = MyApplication.getInstance().getCoreManager().getCurrentUser().getUser_uid();

            // 更新数据库
            String[] whereArgs = {accountUid, messageFp};
            ContentValues values = new ContentValues();
            values.put("face_replies", updatedJson);

            // Every row of this account with the fingerprint gets the same JSON, not just the one
            // row getFaceReplies read.
            int updatedRows = dbHelper.getDatabase(true).update(
                    this.currentTableName(),
                    values,
                    "_acount_uid = ? AND finger_print_of_protocal = ?",
                    whereArgs
            );

            // When no row matches nothing is inserted; the reply is only logged and dropped.
            if (updatedRows == 0) {
                Log.w(logTag, "no message found for fp: " + messageFp + ", try insert?");
            }

        } catch (Exception e) {
            Log.e(logTag, "updateFaceReply failed", e);
        }
    }

    /**
     * 更新群聊消息的表情回复
     */
    public void updateGroupFaceReply(String messageFp, String uid, FaceReplyRecord newRecord) {
        // Group version: reads and writes the map on the row found by finger_print_of_parent.
        if (TextUtils.isEmpty(messageFp) || TextUtils.isEmpty(uid) || newRecord == null) {
            Log.w(logTag, "updateFaceReply: invalid params");
            return;
        }

        try {
            // 获取现有的 replies
            Map<String, FaceReplyRecord> replies = getGroupFaceReplies(messageFp);

            // 更新（覆盖）
            replies.put(uid, newRecord);

            String updatedJson = MsgBodyRoot.GSON.toJson(replies);
            String accountUid = MyApplication.getInstance().getCoreManager().getCurrentUser().getUser_uid();

            // 更新数据库
            String[] whereArgs = {accountUid, messageFp};
            ContentValues values = new ContentValues();
            values.put("face_replies", updatedJson);

            // Writes the merged JSON to every group row of this account sharing the parent
            // fingerprint.
            int updatedRows = dbHelper.getDatabase(true).update(
                    this.currentTableName(),
                    values,
                    "_acount_uid = ? AND finger_print_of_parent = ?",
                    whereArgs
            );

            // A missing row leaves the reply unsaved apart from this warning.
            if (updatedRows == 0) {
                Log.w(logTag, "no message found for fp: " + messageFp + ", try insert?");
            }

        } catch (Exception e) {
            Log.e(logTag, "updateFaceReply failed", e);
        }
    }

    /**
     * 撤回单聊消息，并更新引用它的消息的quote_status
     *
     * @param accountUid
     * @param fingerPrint 被撤回消息的指纹
     * @param revokedMeta 撤回信息
     * @return 被撤回消息的影响行数
     */
    public long revokePrivateMessage(String accountUid,String fingerPrint, RevokedMeta revokedMeta) {
        // 1
        ContentValues cv = new ContentValues();
        // The row becomes a revoke notice: msgType is stored as "99" and the original text is
        // replaced by the RevokedMeta JSON. There is no is_deleted filter, so soft-deleted rows
        // are rewritten too.
        cv.put("msgType", String.valueOf(99));  // “消息撤回” 消息msgType=99
        cv.put("text", RevokedMeta.toJSON(revokedMeta));
        String whereStr = "finger_print_of_protocal=?";
        whereStr = "_acount_uid=? and " + whereStr;
        // 2
        Log.i(logTag, "********************************** updateForRevoke-单聊 START");
        Log.i(logTag, "【消息撤回 1/2开始】updateForRevoke时where=" + whereStr);
        // Row count from the first update; this is the value the method returns.
        long rows = updateMessageRows(cv, whereStr, accountUid, fingerPrint);
        Log.i(logTag, "【消息撤回 1/2完成】影响行数=" + rows);
        // 3
        cv.clear();
        cv.put("quote_status", 1);  // 将引用此条被撤回消息的其它消息的引用状态（quote_status）更新为1
        // 4
        whereStr = "quote_fp=?";
        whereStr = "_acount_uid=? and " + whereStr;
        // 5
        Log.i(logTag, "【消息撤回 2/2开始】updateForRevoke时where=" + whereStr);
        // Logged only; the number of quoting rows changed is not returned.
        long quoteRows = updateMessageRows(cv, whereStr, accountUid, fingerPrint);
        Log.i(logTag, "【消息撤回 2/2完成】影响行数=" + quoteRows);
        Log.i(logTag, "********************************** updateForRevoke-单聊 END");

        // A result of 0 means no row of this account had that protocol fingerprint.
        return rows;
    }

    /**
     * 删除聊天记录（删除单聊记录）
     *
     * @param accountUid
     * @param uid 单聊对象uid
     * @return
     */
    public long deletePrivateHistory(String accountUid,String uid) {
        // Marks every visible row of this peer as deleted, then returns the countRows result for
        // all marked rows of the peer except the newest one. Rows marked earlier are part of that
        // count. Returns 0 if nothing was newly marked and -1 on any exception.
        try {
            String whereStr = "_acount_uid='" + accountUid + "' AND _uid='" + uid + "' AND " + "is_deleted" + "=0";
            ContentValues cv = new ContentValues();
            cv.put("is_deleted", 1);
            // Zero or less from this update ends the method with 0 before any further query.
            long deletedCount = super.updateRows(this.currentTableName(), cv, whereStr);

            if (deletedCount <= 0) {
                // 没有消息需要标记删除
                return 0;
            }

            // 获取最新的一条被标记删除消息的指纹
            String deleteWhereStr = "_acount_uid='" + accountUid + "' AND _uid='" + uid + "' AND is_deleted=1";
            Cursor cursor = dbHelper.getDatabase(false).query(
                    this.currentTableName(),
                    new String[]{"finger_print_of_protocal"},
                    deleteWhereStr,
                    null, null, null,
                    "date DESC LIMIT 1"
            );

            // Newest marked row of the peer, read through the "LIMIT 1" carried in the orderBy
            // text.
            String latestFingerprint = null;
            if (cursor != null && cursor.moveToFirst()) {
                latestFingerprint = cursor.getString(cursor.getColumnIndexOrThrow("finger_print_of_protocal"));
                cursor.close();
            }

            // 构建排除最新消息的 WHERE 条件
            String finalWhereStr = deleteWhereStr;
            if (latestFingerprint != null) {
                finalWhereStr += " AND finger_print_of_protocal!='" + latestFingerprint + "'";
            } else {
                // With no row found the count below becomes 0.
                finalWhereStr = "1=0"; // 不删除任何消息
            }

            // Returns this count to the caller; no rows are changed after the marking update.
            return super.countRows(this.currentTableName(), finalWhereStr);
        } catch (Exception e) {
            Log.e("UnifiedChatHistoryTable", "删除历史消息时出错: " + e.getMessage(), e);
            return -1;
        }
    }

    /**
     * 撤回群聊消息，并更新引用它的消息的quote_status
     *
     * @param accountUid
     * @param fingerPrint 被撤回消息的parent指纹
     * @param revokedMeta 撤回信息
     * @return 被撤回消息的影响行数
     */
    public long revokeGroupMessage(String accountUid,String fingerPrint, RevokedMeta revokedMeta) {
        // Group rows are revoked by finger_print_of_parent. The same value is then matched against
        // quote_fp, so group quotes are expected to reference the parent fingerprint.
        ContentValues cv = new ContentValues();
        cv.put("msgType", String.valueOf(99));  // “消息撤回” 消息msgType=99
        cv.put("text", RevokedMeta.toJSON(revokedMeta));
        String whereStr = "finger_print_of_parent=?";  // 注意，群聊中的这里是finger_print_of_parent
        whereStr = "_acount_uid=? and " + whereStr;
        //
        Log.i(logTag, "********************************** updateForRevoke-群聊 START");
        Log.i(logTag, "【消息撤回-群聊 1/2开始】updateForRevoke时where=" + whereStr);
        // Number of revoked rows, returned at the end of the method.
        long rows = updateMessageRows(cv, whereStr, accountUid, fingerPrint);
        Log.i(logTag, "【消息撤回-群聊 1/2完成】影响行数=" + rows);
        //
        cv.clear();
        cv.put("quote_status", 1);  // 将引用此条被撤回消息的其它消息的引用状态（quote_status）更新为1
        //
        whereStr = "quote_fp=?";
        whereStr = "_acount_uid=? and " + whereStr;
        //
        Log.i(logTag, "【消息撤回-群聊 2/2开始】updateForRevoke时where=" + whereStr);
        // Logged only, like in the one-to-one revoke.
        long quoteRows = updateMessageRows(cv, whereStr, accountUid, fingerPrint);
        Log.i(logTag, "【消息撤回-群聊 2/2完成】影响行数=" + quoteRows);
        Log.i(logTag, "********************************** updateForRevoke-群聊 END");

        // 0 means no group row of this account carried that parent fingerprint.
        return rows;
    }

    /**
     * 删除聊天记录（删除群聊记录）
     *
     * @param accountUid
     * @param gid 群聊ID
     * @return
     */
    public long deleteGroupHistory(String accountUid,String gid) {
        // Group version of the history wipe: marks every visible row of the group, then counts the
        // marked rows except the newest by finger_print_of_parent.
        try {
            String whereStr = "_acount_uid='" + accountUid + "' AND _gid='" + gid + "' AND " + "is_deleted" + "=0";
            ContentValues cv = new ContentValues();
            cv.put("is_deleted", 1);
            // A zero or negative count returns 0 before any further query.
            long deletedCount = super.updateRows(this.currentTableName(), cv, whereStr);

            if (deletedCount <= 0) {
                // 没有消息需要标记删除
                return 0;
            }

            // 获取最新的一条被标记删除消息的指纹
            String deleteWhereStr = "_acount_uid='" + accountUid + "' AND _gid='" + gid + "' AND is_deleted=1";
            Cursor cursor = dbHelper.getDatabase(false).query(
                    this.currentTableName(),
                    new String[]{"finger_print_of_parent"},
                    deleteWhereStr,
                    null, null, null,
                    "date DESC LIMIT 1"
            );

            // Newest marked row of the group, one row at most through the "LIMIT 1" in the orderBy
            // text.
            String latestFingerprint = null;
            if (cursor != null && cursor.moveToFirst()) {
                latestFingerprint = cursor.getString(cursor.getColumnIndexOrThrow("finger_print_of_parent"));
                cursor.close();
            }

            // 构建排除最新消息的 WHERE 条件
            String finalWhereStr = deleteWhereStr;
            if (latestFingerprint != null) {
                finalWhereStr += " AND finger_print_of_parent!='" + latestFingerprint + "'";
            } else {
                // "1=0" gives a count of 0.
                finalWhereStr = "1=0"; // 不删除任何消息
            }

            // This count is the return value; the group's rows stay in the table with
            // is_deleted=1.
            return super.countRows(this.currentTableName(), finalWhereStr);

        } catch (Exception e) {
            Log.e("UnifiedChatHistoryTable", "删除群组历史消息时出错: " + e.getMessage(), e);
            // -1 on exception, distinct from 0 for "nothing marked".
            return -1;
        }
    }

    /**
     * 将引用了给定指纹消息的其他消息的quote_status更新为1
     * （更新的是引用该指纹的那些消息，而不是该指纹对应的消息自身）
     *
     * @param accountUid
     * @param protocalFpForReference 被引用消息的指纹
     */
    public long updateQuoteStatus(String accountUid,String protocalFpForReference, boolean ignoreLogic) {
        // 1
        ContentValues cv = new ContentValues();
        // Marks the rows that quote the given fingerprint, not the quoted row itself. No
        // is_deleted filter is applied, so already deleted quoting rows change too.
        cv.put("quote_status", 1);
        String whereStr = "quote_fp=?";
        whereStr = "_acount_uid=? and " + whereStr;
        // 2
        long rows;
        try {
            // Returns the updated row count, or -1 when the update throws; the delete methods call
            // this first and ignore its result.
            rows = updateMessageRows(cv, whereStr, accountUid, protocalFpForReference);
            Log.i(logTag, "【消息删除-更新引用消息状态】更新引用消息状态完成，影响行数=" + rows + "，fpForMessage=" + protocalFpForReference);
        } catch (Exception e) {
            Log.e(logTag, "【消息删除-更新引用消息状态】更新引用消息状态失败", e);
            rows = -1;
        }
        return rows;
    }

    /**
     * 删除消息
     */
    public long deletePrivateMessage(String accountUid,String fingerPrint)
    {
        // 1，更新引用消息的状态（将引用当前待删除消息的其他消息的状态都更新为quote_status=1）
        this.updateQuoteStatus(accountUid, fingerPrint, false);

        // 2，更新当前消息本身的is_deleted标识
        //  2.1，WHERE条件
        String whereStr = "_acount_uid=? AND finger_print_of_protocal=? AND " + "is_deleted" + "=0";  // 只更新未删除的消息
        //  2.2，标记更新
        ContentValues cv = new ContentValues();
        // The quoting rows were already updated before this soft delete. Only rows still at
        // is_deleted=0 match, so a second call returns 0.
        cv.put("is_deleted", 1);  // 标记为已删除
        //  2.3，执行更新
        return updateMessageRows(cv, whereStr, accountUid, fingerPrint);
    }

    /**
     * 更新单聊消息的发送状态
     *
     * @param accountUid 账号UID
     * @param fingerPrint 消息指纹
     * @param sendStatus 发送状态
     * @return 更新的记录数
     */
    public long updateSendStatus(String accountUid, String fingerPrint, int sendStatus) {
        // An empty fingerprint returns -1 before any write.
        if (StringUtils.isEmpty(fingerPrint)) {
            Log.e(logTag, "updateSendStatus: 消息指纹为空");
            return -1;
        }

        // 更新发送状态
        ContentValues cv = new ContentValues();
        // Only send_status changes; the row is matched on the protocol fingerprint without
        // checking _uid or _gid.
        cv.put("send_status", sendStatus);

        String whereStr = "_acount_uid=? and finger_print_of_protocal=?";

        try {
            // -1 when the update throws, otherwise the number of matched rows.
            return updateMessageRows(cv, whereStr, accountUid, fingerPrint);
        } catch (Exception e) {
            Log.e(logTag, "更新消息发送状态失败", e);
            return -1;
        }
    }

    /**
     * 删除主消息并打断与其的引用关系的消息
     */
    public long deleteMessageWithQuotes(String accountUid, String fingerPrint) {

        // 1，更新引用消息的状态（将引用当前待删除消息的其他消息的状态都更新为quote_status=1）
        this.updateQuoteStatus(accountUid, fingerPrint, true);

        // 2、更新当前消息本身的is_deleted标识
        //  2.1，WHERE条件
        String whereStr = "_acount_uid=? AND finger_print_of_protocal=? AND " + "is_deleted" + "=0";  // 只更新未删除的消息
        //  2.2，标记更新
        ContentValues cv = new ContentValues();
        // Same two steps as deletePrivateMessage: quoting rows get quote_status=1, then the
        // message itself is soft-deleted if it is still visible.
        cv.put("is_deleted", 1);  // 标记为已删除
        //  2.3，执行更新
        return updateMessageRows(cv, whereStr, accountUid, fingerPrint);
    }

    /**
     * 更新单聊消息的发送状态和日期
     *
     * @param accountUid 账号UID
     * @param fingerPrint 消息指纹
     * @param sendStatus 发送状态
     * @param date 时间戳
     * @return 更新的记录数
     */
    public long updateSendStatusAndDate(String accountUid, String fingerPrint, int sendStatus, long date) {
        // An empty fingerprint returns -1 before any write.
        if (StringUtils.isEmpty(fingerPrint)) {
            Log.e(logTag, "updateSendStatusAndDate: 消息指纹为空");
            return -1;
        }

        // 更新发送状态和时间戳
        ContentValues cv = new ContentValues();
        cv.put("send_status", sendStatus);
        // Rewriting date moves the row in every "date DESC" listing and resets the age that
        // normalizeSendStatus measures.
        cv.put("date", date);  // 同时更新时间戳

        String whereStr = "_acount_uid=? and finger_print_of_protocal=?";

        try {
            // Returns the matched row count, or -1 when the update throws.
            return updateMessageRows(cv, whereStr, accountUid, fingerPrint);
        } catch (Exception e) {
            Log.e(logTag, "更新消息发送状态和日期失败", e);
            return -1;
        }
    }

    /**
     * 编辑单聊消息内容
     *
     * @param accountUid 账号UID
     * @param uid 单聊对象UID
     * @param fingerPrint 消息指纹
     * @param newContent 新的消息内容
     * @return 更新的记录数
     */
    public long editPrivateMessage(String accountUid, String uid, String fingerPrint, String newContent) {
        // The row is matched by peer and protocol fingerprint together, so a fingerprint under a
        // different _uid is not changed.
        ContentValues cv = new ContentValues();
        cv.put("text", newContent);
        cv.put("is_edited", 1);  // 标记为已编辑

        String whereStr = "_acount_uid=? and _uid=? and finger_print_of_protocal=?";

        try {
            // Returns the matched row count, or -1 on exception; 0 means no such message exists
            // for this peer.
            return updateMessageRows(cv, whereStr, accountUid, uid, fingerPrint);
        } catch (Exception e) {
            Log.e("UnifiedChatHistoryTable", "编辑记录时出错: " + e.getMessage());
            return -1;
        }
    }


    /**
     * 编辑群聊消息内容
     *
     * @param accountUid 账号UID
     * @param gid 群聊ID
     * @param fingerPrint 消息指纹
     * @param newContent 新的消息内容
     * @return 更新的记录数
     */
    public long editGroupMessage(String accountUid, String gid, String fingerPrint, String newContent) {
        // Group edits match only account and parent fingerprint; gid is accepted but not part of
        // the condition.
        ContentValues cv = new ContentValues();
        cv.put("text", newContent);
        cv.put("is_edited", 1);  // 标记为已编辑

        String whereStr = "_acount_uid=? and finger_print_of_parent=?";

        try {
            // -1 on exception, otherwise the number of rows edited.
            return updateMessageRows(cv, whereStr, accountUid, fingerPrint);
        } catch (Exception e) {
            Log.e("UnifiedChatHistoryTable", "编辑记录时出错: " + e.getMessage());
            return -1;
        }
    }

    /**
     * 查询本人发出的、send_status=0 的单聊消息指纹列表（未删除、未过期）
     *
     * @param userUid  当前登录账号 uid
     * @param limitCount 最大返回条数
     * @return 指纹列表
     */
    public List<String> findAllSendingFingerPrints(String userUid, int limitCount) {
        // Returns an empty list for an empty uid or a non-positive limit. On a query error the
        // fingerprints gathered so far are returned.
        List<String> fingerPrints = new ArrayList<>();
        if (TextUtils.isEmpty(userUid) || limitCount <= 0) {
            return fingerPrints;
        }

        Cursor cursor = null;
        try {
            // expire_time is compared against this millisecond clock; 0 still means "never
            // expires".
            long currentTime = System.currentTimeMillis();

            // 仅处理“我发送的消息”（senderId == 当前账号 uid）
            String selection = "_acount_uid=? " +
                    "AND senderId=? " +
                    "AND send_status=? " +
                    "AND finger_print_of_protocal IS NOT NULL " +
                    "AND is_deleted!=1 " +
                    "AND (expire_time=0 OR expire_time>" + currentTime + ")";

            // The same uid fills both _acount_uid and senderId, so only messages this account sent
            // itself are returned.
            String[] selectionArgs = new String[]{
                    userUid,   // _acount_uid
                    userUid,   // senderId
                    String.valueOf(Message.SendStatus.sending) // send_status=0
            };

            String orderBy = "date DESC";
            String limitStr = String.valueOf(limitCount);

            // Newest first and capped at limitCount rows.
            cursor = dbHelper.getDatabase(false).query(
                    this.currentTableName(),
                    new String[]{"finger_print_of_protocal"},
                    selection,
                    selectionArgs,
                    null, null,
                    orderBy,
                    limitStr
            );

            if (cursor != null) {
                // moveToNext from the starting position walks every row and does nothing on an
                // empty cursor.
                while (cursor.moveToNext()) {
                    String fp = cursor.getString(0);
                    // Empty strings are skipped even though NULL values are already excluded by
                    // the selection.
                    if (!TextUtils.isEmpty(fp)) {
                        fingerPrints.add(fp);
                    }
                }
            }
        } catch (Exception e) {
            Log.w(logTag, "findAllSendingMessageFingerPrints failed: " + e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }

        return fingerPrints;
    }

    /**
     * 查询最近180天内入库的单聊记录
     *
     * @param accountUid
     * @param uid
     * @return
     */
    public ArrayList findPrivateHistory(String accountUid,String uid) {
        // 本表同时存储了群聊和单聊记录，所以uid条件不可少
        String where = "_uid='" + uid + "' and _update_time>datetime('" + AppUtils.getCurrentDate() + "','-180 day') AND " + "is_deleted" + "!=1" + "  order by date desc";

        // Covers rows whose _update_time falls within 180 days before AppUtils.getCurrentDate(),
        // skipping deleted ones. The ordering clause is carried inside the selection text passed
        // to queryPrivateMessages, which prefixes the account condition.
        Cursor cursor = queryPrivateMessages(accountUid, where);
        ArrayList msgList = new ArrayList();
        // An empty cursor leaves isAfterLast true, so an empty list is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Message msg = new Message();
            // Column positions follow queryPrivateMessages: 0 senderId, 1 senderDisplayName, 2
            // date, 3 text, 4 send_status, 5 finger_print_of_protocal, 6 msgType, 7 to 12 quote
            // fields, 13 readStatus, 14 is_edited.
            msg.setSenderId(cursor.getString(0));
            msg.setSenderDisplayName(cursor.getString(1));
            msg.setDate(cursor.getLong(2));
            msg.setText(cursor.getString(3));

            // 发送状态判断：本人发出的消息若仍为0（发送中）且已超过120秒，降级为发送失败
            int rawStatus = cursor.getInt(4);
            // Own messages stuck in sending for more than 120 seconds are shown as failed; the
            // stored row is unchanged.
            int afterStatus = normalizeSendStatus(accountUid,msg.getSenderId(), rawStatus, msg.getDate(), cursor.getString(5), "findHistory");
            msg.setSendStatus(afterStatus);
            msg.setFingerPrintOfProtocal(cursor.getString(5));
            // msgType is stored as text and converted through StringUtils.parseInt with -1 passed
            // as the default.
            msg.setMsgType(StringUtils.parseInt(cursor.getString(6), -1));

            msg.setQuote_fp(cursor.getString(7));
            msg.setQuote_sender_uid(cursor.getString(8));
            msg.setQuote_sender_nick(cursor.getString(9));
            // quote_status and quote_type are read as text and converted through
            // StringUtils.parseInt with 0 passed as the default.
            msg.setQuote_status(StringUtils.parseInt(cursor.getString(10), 0));
            msg.setQuote_content(cursor.getString(11));
            msg.setQuote_type(StringUtils.parseInt(cursor.getString(12), 0));

            msg.setIsRead(cursor.getInt(13));
            msg.setEdited(cursor.getInt(14) == 1);

            // Rows loaded from disk carry no transient state, so the secondary send status and
            // download status are reset each time.
            msg.setSendStatusSecondary(Message.SendStatusSecondary.none);  // 历史本地数据的默认值
            msg.getDownloadStatus().setStatus(Message.DownloadStatus.NONE);    // 历史本地数据的默认值

            msgList.add(msg);

            cursor.moveToNext();
        }

        // The cursor is closed only after the loop completes normally.
        cursor.close();
        return msgList;
    }

    /**
     * 分页加载单聊记录
     *
     * @param accountUid account uid
     * @param uid the uid
     * @param offset the offset
     * @param limit the limit
     * @param beforeDate the before date
     * @return the array list
     */
    public ArrayList findPrivateHistoryPage(String accountUid,String uid, int offset, int limit, long beforeDate) {
        // 本表同时存储了群聊和单聊记录，所以uid条件不可少
        String whereStr = "_uid='" + uid + "' AND date<" + (beforeDate == 0 ? System.currentTimeMillis() : beforeDate) + " AND " + "is_deleted" + "!=1";
        // beforeDate 0 means "now". Rows strictly older than beforeDate come back newest first,
        // with _id breaking ties between equal dates. Passing the date of the oldest message
        // already shown returns the next older page. offset is not part of the query.
        String orderStr = " ORDER BY date DESC, _id DESC";
        String limitStr = " LIMIT " + limit;

        // The order and limit clauses travel inside the selection string after the account
        // condition that queryPrivateMessages prepends.
        Cursor cursor = queryPrivateMessages(accountUid, whereStr + orderStr + limitStr);
        ArrayList msgList = new ArrayList();
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Message msg = new Message();
                msg.setSenderId(cursor.getString(0));
                msg.setSenderDisplayName(cursor.getString(1));
                msg.setDate(cursor.getLong(2));
                msg.setText(cursor.getString(3));

                // 历史分页同样做发送状态降级
                int rawStatus = cursor.getInt(4);
                // Each page row gets the same sending-to-failed display adjustment as the full
                // history.
                int afterStatus = normalizeSendStatus(accountUid,msg.getSenderId(), rawStatus, msg.getDate(), cursor.getString(5), "findHistoryPage");
                msg.setSendStatus(afterStatus);
                msg.setFingerPrintOfProtocal(cursor.getString(5));
                msg.setMsgType(StringUtils.parseInt(cursor.getString(6), -1));

                msg.setQuote_fp(cursor.getString(7));
                msg.setQuote_sender_uid(cursor.getString(8));
                msg.setQuote_sender_nick(cursor.getString(9));
                msg.setQuote_status(StringUtils.parseInt(cursor.getString(10), 0));
                msg.setQuote_content(cursor.getString(11));
                msg.setQuote_type(StringUtils.parseInt(cursor.getString(12), 0));

                msg.setIsRead(cursor.getInt(13));
                msg.setEdited(cursor.getInt(14) == 1);

                msg.setSendStatusSecondary(Message.SendStatusSecondary.none);  // 历史本地数据的默认值
                msg.getDownloadStatus().setStatus(Message.DownloadStatus.NONE);    // 历史本地数据的默认值

                msgList.add(msg);
                cursor.moveToNext();
            }
        } finally {
            // Closing in finally releases the cursor even if building a Message throws mid-page.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return msgList;
    }

    /**
     * 分页加载群聊记录
     *
     * @param accountUid the account uid
     * @param gid the gid
     * @param offset the offset
     * @param limit the limit
     * @param beforeDate the before date
     * @return the array list
     */
    public ArrayList findGroupHistoryPage(String accountUid,String gid, int offset, int limit, long beforeDate) {
        // Group paging follows the same rules as the one-to-one page: beforeDate 0 means now, rows
        // strictly older, newest first, limit appended.
        String whereStr = "_gid='" + gid + "' AND date<" + (beforeDate == 0 ? System.currentTimeMillis() : beforeDate) + " AND " + "is_deleted" + "!=1";
        String orderStr = " ORDER BY date DESC, _id DESC";
        String limitStr = " LIMIT " + limit;
        Cursor cursor = queryGroupMessages(accountUid, whereStr + orderStr + limitStr);
        ArrayList msgList = new ArrayList();
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Message msg = new Message();
                msg.setSenderId(cursor.getString(0));
                msg.setSenderDisplayName(cursor.getString(1));
                msg.setDate(cursor.getLong(2));
                msg.setText(cursor.getString(3));
                // Group rows keep their stored send_status; no 120-second adjustment is applied.
                msg.setSendStatus(cursor.getInt(4));
                msg.setFingerPrintOfProtocal(cursor.getString(5));
                // finger_print_of_parent sits at index 6, so every later column index is one
                // higher than in the one-to-one readers.
                msg.setFingerPrintOfParent(cursor.getString(6));
                msg.setMsgType(StringUtils.parseInt(cursor.getString(7), -1));

                msg.setQuote_fp(cursor.getString(8));
                msg.setQuote_sender_uid(cursor.getString(9));
                msg.setQuote_sender_nick(cursor.getString(10));
                msg.setQuote_status(StringUtils.parseInt(cursor.getString(11), 0));
                msg.setQuote_content(cursor.getString(12));
                msg.setQuote_type(StringUtils.parseInt(cursor.getString(13), 0));

                msg.setIsRead(cursor.getInt(14));
                // is_edited is index 15 here, the last of the sixteen columns queryGroupMessages
                // selects.
                msg.setEdited(cursor.getInt(15) == 1);

                msg.setSendStatusSecondary(Message.SendStatusSecondary.none);  // 历史本地数据的默认值
                msg.getDownloadStatus().setStatus(Message.DownloadStatus.NONE);    // 历史本地数据的默认值

                msgList.add(msg);
                cursor.moveToNext();
            }
        } finally {
            // The finally block closes the cursor even when mapping a row throws.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return msgList;
    }

    /**
     * 搜索专用：先查 date>=beforeDate 的单聊记录（降序），不足 limit 条时再补充更早的消息
     */
    public ArrayList findPrivateHistorySearch(String accountUid, String uid, int offset, int limit, long beforeDate) {
        // Two passes: every visible row at or after beforeDate, with no limit, then older rows to
        // fill up to limit. Example: limit 20 with 7 rows at or after beforeDate adds the 13
        // newest older rows. If the first pass already reaches limit, all its rows are returned,
        // which can exceed limit. Both passes are newest first, so the list stays in descending
        // order.
        if (beforeDate == 0) {
            beforeDate = System.currentTimeMillis();
        }
        // No LIMIT on this pass, so every row from beforeDate onward is loaded.
        String whereStr = "_uid='" + uid + "' AND date>=" + beforeDate + " AND " + "is_deleted" + "!=1";
        String orderStr = " ORDER BY date DESC, _id DESC";
        Cursor cursor = queryPrivateMessages(accountUid, whereStr + orderStr);
        ArrayList msgList = new ArrayList();
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Message msg = new Message();
                msg.setSenderId(cursor.getString(0));
                msg.setSenderDisplayName(cursor.getString(1));
                msg.setDate(cursor.getLong(2));
                msg.setText(cursor.getString(3));

                // 同样做发送状态降级
                int rawStatus = cursor.getInt(4);
                // The source label tells the debug log which pass produced the adjusted status.
                int afterStatus = normalizeSendStatus(accountUid,msg.getSenderId(), rawStatus, msg.getDate(), cursor.getString(5), "findHistorySearch-main");
                msg.setSendStatus(afterStatus);
                msg.setFingerPrintOfProtocal(cursor.getString(5));
                msg.setMsgType(StringUtils.parseInt(cursor.getString(6), -1));

                msg.setQuote_fp(cursor.getString(7));
                msg.setQuote_sender_uid(cursor.getString(8));
                msg.setQuote_sender_nick(cursor.getString(9));
                msg.setQuote_status(StringUtils.parseInt(cursor.getString(10), 0));
                msg.setQuote_content(cursor.getString(11));
                msg.setQuote_type(StringUtils.parseInt(cursor.getString(12), 0));

                msg.setIsRead(cursor.getInt(13));
                msg.setEdited(cursor.getInt(14) == 1);

                msg.setSendStatusSecondary(Message.SendStatusSecondary.none);
                msg.getDownloadStatus().setStatus(Message.DownloadStatus.NONE);

                msgList.add(msg);
                cursor.moveToNext();
            }
        } finally {
            // The first cursor is closed before the fill query opens its own.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        // 如果查询结果较少，补充查询更早的消息
        if (msgList.size() < limit) {
            // Strictly older than beforeDate, so no row from the first pass is repeated.
            String additionalWhereStr = "_uid='" + uid + "' AND date<" + beforeDate + " AND " + "is_deleted" + "!=1";
            String additionalOrderStr = " ORDER BY date DESC, _id DESC";
            // Only the remaining slots are requested, so the two passes together return at most
            // limit rows when the first pass fell short.
            int additionalLimit = limit - msgList.size();
            String additionalLimitStr = " LIMIT " + additionalLimit;

            Cursor additionalCursor = queryPrivateMessages(accountUid, additionalWhereStr + additionalOrderStr + additionalLimitStr);
            try {
                additionalCursor.moveToFirst();
                while (!additionalCursor.isAfterLast()) {
                    Message msg = new Message();
                    msg.setSenderId(additionalCursor.getString(0));
                    msg.setSenderDisplayName(additionalCursor.getString(1));
                    msg.setDate(additionalCursor.getLong(2));
                    msg.setText(additionalCursor.getString(3));

                    // 同样做发送状态降级
                    int rawStatus = additionalCursor.getInt(4);
                    // Rows from the fill pass get the same status adjustment, labelled separately
                    // in the log.
                    int afterStatus = normalizeSendStatus(accountUid,msg.getSenderId(), rawStatus, msg.getDate(), additionalCursor.getString(5), "findHistorySearch-fill");
                    msg.setSendStatus(afterStatus);
                    msg.setFingerPrintOfProtocal(additionalCursor.getString(5));
                    msg.setMsgType(StringUtils.parseInt(additionalCursor.getString(6), -1));

                    msg.setQuote_fp(additionalCursor.getString(7));
                    msg.setQuote_sender_uid(additionalCursor.getString(8));
                    msg.setQuote_sender_nick(additionalCursor.getString(9));
                    msg.setQuote_status(StringUtils.parseInt(additionalCursor.getString(10), 0));
                    msg.setQuote_content(additionalCursor.getString(11));
                    msg.setQuote_type(StringUtils.parseInt(additionalCursor.getString(12), 0));

                    msg.setIsRead(additionalCursor.getInt(13));
                    msg.setEdited(additionalCursor.getInt(14) == 1);

                    msg.setSendStatusSecondary(Message.SendStatusSecondary.none);
                    msg.getDownloadStatus().setStatus(Message.DownloadStatus.NONE);

                    msgList.add(msg);
                    additionalCursor.moveToNext();
                }
            } finally {
                // Closes the fill cursor on every exit from the loop.
                if (additionalCursor != null && !additionalCursor.isClosed()) {
                    additionalCursor.close();
                }
            }
        }
        return msgList;
    }

    /**
     * 搜索专用：先查 date>=beforeDate 的群聊记录（降序），不足 limit 条时再补充更早的消息
     */
    public ArrayList findGroupHistorySearch(String accountUid, String gid, int offset, int limit, long beforeDate) {
        // Group version of the two-pass search: rows at or after beforeDate first, then older rows
        // up to the remaining limit, with stored send_status kept as is.
        if (beforeDate == 0) {
            beforeDate = System.currentTimeMillis();
        }
        // Unlimited first pass over the group, newest first.
        String whereStr = "_gid='" + gid + "' AND date>=" + beforeDate + " AND " + "is_deleted" + "!=1";
        String orderStr = " ORDER BY date DESC, _id DESC";
        Cursor cursor = queryGroupMessages(accountUid, whereStr + orderStr);
        ArrayList msgList = new ArrayList();
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Message msg = new Message();
                msg.setSenderId(cursor.getString(0));
                msg.setSenderDisplayName(cursor.getString(1));
                msg.setDate(cursor.getLong(2));
                msg.setText(cursor.getString(3));
                msg.setSendStatus(cursor.getInt(4));
                msg.setFingerPrintOfProtocal(cursor.getString(5));
                msg.setFingerPrintOfParent(cursor.getString(6));
                msg.setMsgType(StringUtils.parseInt(cursor.getString(7), -1));

                msg.setQuote_fp(cursor.getString(8));
                msg.setQuote_sender_uid(cursor.getString(9));
                msg.setQuote_sender_nick(cursor.getString(10));
                msg.setQuote_status(StringUtils.parseInt(cursor.getString(11), 0));
                msg.setQuote_content(cursor.getString(12));
                msg.setQuote_type(StringUtils.parseInt(cursor.getString(13), 0));

                msg.setIsRead(cursor.getInt(14));
                msg.setEdited(cursor.getInt(15) == 1);

                msg.setSendStatusSecondary(Message.SendStatusSecondary.none);
                msg.getDownloadStatus().setStatus(Message.DownloadStatus.NONE);

                msgList.add(msg);
                cursor.moveToNext();
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        // 如果查询结果较少，补充查询更早的消息
        if (msgList.size() < limit) {
            // Older rows only, so there is no overlap with the first pass.
            String additionalWhereStr = "_gid='" + gid + "' AND date<" + beforeDate + " AND " + "is_deleted" + "!=1";
            String additionalOrderStr = " ORDER BY date DESC, _id DESC";
            // Example: limit 30 with 12 rows found leaves 18 to fill.
            int additionalLimit = limit - msgList.size();
            String additionalLimitStr = " LIMIT " + additionalLimit;

            // Uses the same sixteen-column layout, so the indices below match the first pass.
            Cursor additionalCursor = queryGroupMessages(accountUid, additionalWhereStr + additionalOrderStr + additionalLimitStr);
            try {
                additionalCursor.moveToFirst();
                while (!additionalCursor.isAfterLast()) {
                    Message msg = new Message();
                    msg.setSenderId(additionalCursor.getString(0));
                    msg.setSenderDisplayName(additionalCursor.getString(1));
                    msg.setDate(additionalCursor.getLong(2));
                    msg.setText(additionalCursor.getString(3));
                    msg.setSendStatus(additionalCursor.getInt(4));
                    msg.setFingerPrintOfProtocal(additionalCursor.getString(5));
                    msg.setFingerPrintOfParent(additionalCursor.getString(6));
                    msg.setMsgType(StringUtils.parseInt(additionalCursor.getString(7), -1));

                    msg.setQuote_fp(additionalCursor.getString(8));
                    msg.setQuote_sender_uid(additionalCursor.getString(9));
                    msg.setQuote_sender_nick(additionalCursor.getString(10));
                    msg.setQuote_status(StringUtils.parseInt(additionalCursor.getString(11), 0));
                    msg.setQuote_content(additionalCursor.getString(12));
                    msg.setQuote_type(StringUtils.parseInt(additionalCursor.getString(13), 0));

                    msg.setIsRead(additionalCursor.getInt(14));
                    msg.setEdited(additionalCursor.getInt(15) == 1);

                    msg.setSendStatusSecondary(Message.SendStatusSecondary.none);
                    msg.getDownloadStatus().setStatus(Message.DownloadStatus.NONE);

                    msgList.add(msg);
                    additionalCursor.moveToNext();
                }
            } finally {
                if (additionalCursor != null && !additionalCursor.isClosed()) {
                    // The fill cursor is closed in finally even if mapping a row throws.
                    additionalCursor.close();
                }
            }
        }
        return msgList;
    }

    /**
     * 查询单聊最后一条消息
     *
     * @param uid 对方ID
     * @return 最后一条消息的 Message 对象，如果不存在则返回 null
     */
    public Message getLastPrivateMessage(String uid) {
        // Returns the newest visible one-to-one row with this peer, or null when there is none or
        // the query fails. Quote fields are not loaded and send_status is returned as stored.
        Cursor cursor = null;
        Message lastMessage = null;
        try {
            // 构建查询条件
            String accountUid = MyApplication.getInstance().getCoreManager().getCurrentUser().getUser_uid();
            String selection = "_acount_uid='" + accountUid + "' and _uid='" + uid + "' AND " + "is_deleted" + "!=1";  // 添加删除标记检查

            // 查询条件：按时间戳降序排序，取最新的一条
            cursor = dbHelper.getDatabase(false).query(
                    this.currentTableName(),
                    new String[]{"senderId", "senderDisplayName", "date", "text", "send_status", "finger_print_of_protocal", "msgType", "readStatus", "is_edited"},
                    selection,
                    null, null, null,
                    "date DESC, _id DESC",  // 按时间戳降序，再按ID降序，确保取最新记录
                    "1"  // 只取一条
            );

            // The limit "1" with "date DESC, _id DESC" makes this the newest row; for equal dates
            // the later insert wins.
            if (cursor.moveToFirst()) {
                lastMessage = new Message();
                lastMessage.setSenderId(cursor.getString(0));
                lastMessage.setSenderDisplayName(cursor.getString(1));
                lastMessage.setDate(cursor.getLong(2));
                lastMessage.setText(cursor.getString(3));
                lastMessage.setSendStatus(cursor.getInt(4));
                lastMessage.setFingerPrintOfProtocal(cursor.getString(5));
                lastMessage.setMsgType(StringUtils.parseInt(cursor.getString(6), -1));
                int isReadIndex = cursor.getColumnIndex("readStatus");
                // A NULL readStatus is read as 0 (unread) instead of throwing or guessing.
                lastMessage.setIsRead(isReadIndex != -1 && !cursor.isNull(isReadIndex) ? cursor.getInt(isReadIndex) : 0);
                int isEditedIndex = cursor.getColumnIndex("is_edited");
                // Only 1 counts as edited; a missing column also gives false.
                lastMessage.setEdited(isEditedIndex != -1 && cursor.getInt(isEditedIndex) == 1);
                lastMessage.setSendStatusSecondary(Message.SendStatusSecondary.none);  // 历史本地数据的默认值
                lastMessage.getDownloadStatus().setStatus(Message.DownloadStatus.NONE);  // 历史本地数据的默认值
            }

        } catch (Exception e) {
            Log.e(logTag, "查询最后一条消息失败", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // null means no visible message or a failure; both are logged the same way only when an
        // exception occurred.
        return lastMessage;
    }

    /**
     * 查询群聊最后一条消息
     *
     * @param gid 群组ID
     * @return 最后一条消息的 Message 对象，如果不存在则返回 null
     */
    public Message getLastGroupMessage(String gid) {
        // Group version: newest visible group row. It fills finger_print_of_parent and leaves the
        // protocol fingerprint unset on the returned Message.
        Cursor cursor = null;
        Message lastMessage = null;
        try {
            String accountUid = MyApplication.getInstance().getCoreManager().getCurrentUser().getUser_uid();
            String selection = "_acount_uid='" + accountUid + "' and _gid='" + gid + "' AND " + "is_deleted" + "!=1";  // 添加删除标记检查
            cursor = dbHelper.getDatabase(false).query(
                    this.currentTableName(),
                    new String[]{"senderId", "senderDisplayName", "date", "text", "send_status", "finger_print_of_parent", "msgType", "readStatus", "is_edited"},
                    selection,
                    null, null, null,
                    "date DESC, _id DESC",
                    "1"
            );

            // One row at most, chosen by date then _id, both descending.
            if (cursor.moveToFirst()) {
                lastMessage = new Message();
                lastMessage.setSenderId(cursor.getString(0));
                lastMessage.setSenderDisplayName(cursor.getString(1));
                lastMessage.setDate(cursor.getLong(2));
                lastMessage.setText(cursor.getString(3));
                lastMessage.setSendStatus(cursor.getInt(4));
                lastMessage.setFingerPrintOfParent(cursor.getString(5));  // 群聊使用 finger_print_of_parent
                lastMessage.setMsgType(StringUtils.parseInt(cursor.getString(6), -1));
                int isReadIndex = cursor.getColumnIndex("readStatus");
                // NULL readStatus becomes 0, matching the one-to-one reader.
                lastMessage.setIsRead(isReadIndex != -1 && !cursor.isNull(isReadIndex) ? cursor.getInt(isReadIndex) : 0);
                int isEditedIndex = cursor.getColumnIndex("is_edited");
                lastMessage.setEdited(isEditedIndex != -1 && cursor.getInt(isEditedIndex) == 1);
                lastMessage.setSendStatusSecondary(Message.SendStatusSecondary.none);
                lastMessage.getDownloadStatus().setStatus(Message.DownloadStatus.NONE);
            }
        } catch (Exception e) {
            Log.e(logTag, "查询群聊最后一条消息失败", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Returns null for an empty group or after a logged failure.
        return lastMessage;
    }

    /**
     * 单聊常规查询（this.currentTableName()）
     *
     * @param accountUid 账号uid
     * @param sqlWhere 附加的WHERE条件（会拼接在 _acount_uid 条件之后）
     * @return
     */
    private Cursor queryPrivateMessages(String accountUid, String sqlWhere) {
        // Every one-to-one read is limited to this account by this prefix. Callers add _uid
        // themselves, and any ORDER BY or LIMIT they append ends up after it in the same string.
        sqlWhere = "_acount_uid='" + accountUid+"'" + (sqlWhere == null ? "" : (" and " + sqlWhere));

        // The order of this column list fixes the indices every one-to-one reader uses; adding or
        // moving a column shifts them all.
        return this.queryRows(new String[]{"senderId", "senderDisplayName", "date", "text", "send_status", "finger_print_of_protocal", "msgType"
                , "quote_fp", "quote_sender_uid", "quote_sender_nick", "quote_status", "quote_content", "quote_type", "readStatus", "is_edited"}, sqlWhere);
    }

    /**
     * 群聊常规查询（this.currentTableName()）
     *
     * @param accountUid 账号uid
     * @param where 附加的WHERE条件（会拼接在 _acount_uid 条件之后）
     * @return
     */
    private Cursor queryGroupMessages(String accountUid, String where) {
        where = "_acount_uid='" + accountUid+"'" + (where == null ? "" : (" and " + where));

        // Sixteen columns, with finger_print_of_parent inserted after the protocol fingerprint;
        // the group readers' indices depend on this exact order.
        return this.queryRows(
                new String[]{"senderId", "senderDisplayName", "date", "text", "send_status", "finger_print_of_protocal", "finger_print_of_parent", "msgType"
                        , "quote_fp", "quote_sender_uid", "quote_sender_nick", "quote_status", "quote_content", "quote_type", "readStatus", "is_edited"}
                , where);
    }

    /**
     * 重新创建索引
     * 批量插入后调用
     *
     * @param db 数据库对象
     * @param accountUid 账号UID
     * @throws Exception 索引创建失败时抛出异常
     */
    private void recreateIndexes(SQLiteDatabase db, String accountUid) {
        // The table name is derived from accountUid, not from currentTableName(). IF NOT EXISTS
        // makes each statement a no-op when the index is already present. A failure is logged and
        // rethrown, so the batch insert can react to it.
        try {
            String tableName = tableNameForUser(accountUid);

            // 重新创建索引1: 群聊消息复合索引（按账号、群ID、时间倒序）
            String idx1 = "idx_" + tableName + "_acount_gid_date";
            // Serves the group paging and last-message queries, which filter on account and _gid
            // and sort by date descending.
            db.execSQL("CREATE INDEX IF NOT EXISTS " + idx1 + " ON " + tableName + "(_acount_uid, _gid, date DESC)");
            Log.d(logTag, "[索引重建] " + idx1);

            // 重新创建索引2: 单聊消息复合索引（按账号、单聊UID、时间倒序）
            String idx2 = "idx_" + tableName + "_acount_uid_date";
            // Serves the one-to-one queries on account, _uid and date.
            db.execSQL("CREATE INDEX IF NOT EXISTS " + idx2 + " ON " + tableName + "(_acount_uid, _uid, date DESC)");
            Log.d(logTag, "[索引重建] " + idx2);

            // 重新创建索引3: 指纹索引
            String idx3 = "idx_" + tableName + "_fp";
            // Supports the many updates and lookups keyed on finger_print_of_protocal.
            db.execSQL("CREATE INDEX IF NOT EXISTS " + idx3 + " ON " + tableName + "(finger_print_of_protocal)");
            Log.d(logTag, "[索引重建] " + idx3);

            // 重新创建索引4: 过期时间索引
            String idx4 = "idx_" + tableName + "_expire";
            // Supports the expiry cleanup, which filters on account and expire_time.
            db.execSQL("CREATE INDEX IF NOT EXISTS " + idx4 + " ON " + tableName + "(_acount_uid, expire_time)");
            Log.d(logTag, "[索引重建] " + idx4);

        } catch (Exception e) {
            Log.e(logTag, "[索引重建] 失败", e);
            // Rethrowing lets the batch insert land in its catch and return -1.
            throw e;
        }
    }

    /**
     * 按关键字汇总群聊消息的搜索结果
     *
     * @param key          查询的关键字
     * @param accountUid   账号uid
     * @param results      结果
     * @param pageSize     每一类型的页面大小
     */
    private void searchGroupSummaries(String key, String accountUid, ArrayList results, int pageSize) {
        // 群聊
        Cursor cursor = null;
        // Rows are grouped by _gid with count(_gid) per group. date, text and fp are bare columns
        // beside the aggregate, so SQLite fills them from one row of each group. One-to-one rows
        // have a NULL _gid, so they collapse into a single group whose count(_gid) is 0.
        String[] columns = {"count(_gid) AS cnt", "_gid as dataId", "date", "text", "finger_print_of_protocal as fp"};
        String tableName = this.currentTableName();
        String where = "_acount_uid=? AND msgType=0 AND text like ? AND " + "is_deleted" + "!=1";
        String[] whereArgs = {accountUid, "%" + key + "%"};
        try {
            // A pageSize of zero or less passes no limit, so every group is returned.
            String limit = pageSize > 0 ? String.valueOf(pageSize) : null;
            // "date DESC" orders the groups, and the limit caps how many groups come back, not how
            // many messages.
            cursor = dbHelper.getDatabase(false).query(tableName, columns, where, whereArgs, "_gid", null, "date DESC", limit);
            if (cursor != null && cursor.moveToFirst()) {
                // cp ->  content point (内容点)
                do {
                    MsgSummaryContentDTO cp = new MsgSummaryContentDTO();
                    cp.setChatType(1);
                    // The number of matching messages in this group, shown as the hit count for
                    // the summary entry.
                    cp.setResultCount(cursor.getInt(0));
                    cp.setDataId(cursor.getString(1));
                    cp.setDate(cursor.getLong(2));
                    cp.setText(cursor.getString(3));
                    cp.setFp(cursor.getString(4));
                    // 仅保留count>0的记录
                    if (cp.getResultCount() > 0)
                        results.add(cp);
                    else
                        Log.d(logTag, "群聊过滤count=0的记录: " + cp.getDataId());
                } while(cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e(logTag, "群聊消息查询失败", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * 按关键字汇总单聊消息的搜索结果
     *
     * @param key          查询的关键字
     * @param accountUid   账号uid
     * @param results      结果
     * @param pageSize     每一类型的页面大小
     */
    private void searchPrivateSummaries(String key, String accountUid, ArrayList results, int pageSize) {
        // 单聊
        Cursor cursor = null;
        // Grouped by _uid. Group rows have a NULL _uid and fall into one group with count(_uid) 0,
        // which the count>0 check below drops.
        String[] columns = {"count(_uid) AS cnt", "_uid as dataId", "date", "text", "finger_print_of_protocal as fp"};
        String tableName = this.currentTableName();
        String where = "_acount_uid=? AND msgType=0 AND text like ? AND " + "is_deleted" + "!=1";
        String[] whereArgs = {accountUid, "%" + key + "%"};
        try {
            // No limit when pageSize is zero or negative.
            String limit = pageSize > 0 ? String.valueOf(pageSize) : null;
            // Each group is one peer; the limit caps the number of peers returned.
            cursor = dbHelper.getDatabase(false).query(tableName, columns, where, whereArgs, "_uid", null, "date DESC", limit);
            if (cursor != null && cursor.moveToFirst()) {
                // cp ->  content point (内容点)
                do {
                    MsgSummaryContentDTO cp = new MsgSummaryContentDTO();
                    cp.setChatType(0);
                    // Number of matching messages with this peer.
                    cp.setResultCount(cursor.getInt(0));
                    cp.setDataId(cursor.getString(1));
                    cp.setDate(cursor.getLong(2));
                    cp.setText(cursor.getString(3));
                    cp.setFp(cursor.getString(4));
                    // 仅保留count>0的记录
                    if (cp.getResultCount() > 0)
                        results.add(cp);
                    else
                        Log.d(logTag, "单聊过滤count=0的记录: " + cp.getDataId());
                } while(cursor.moveToNext());
            }
        } catch (Exception e) {
            // Logged only; the group search still runs afterwards in searchMessagesSummary.
            Log.e(logTag, "单聊消息查询失败", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * 为聊天记录表创建索引
     *
     * @param db 数据库对象
     * @param accountUid 账号UID（用于生成表名）
     */
    public static void createIndexes(SQLiteDatabase db, String accountUid) {
        // Static, so it can run during table creation before any instance exists. It builds the
        // same four index names as recreateIndexes and dropIndexes, which must stay in step with
        // this list.
        String tableName = tableNameForUser(accountUid);

        // 索引1: 群聊消息复合索引（按账号、群ID、时间倒序）
        String idx1 = "idx_" + tableName + "_acount_gid_date";
        // IF NOT EXISTS lets this run on every open without an error when the index is already
        // present.
        db.execSQL("CREATE INDEX IF NOT EXISTS " + idx1 +
                   " ON " + tableName + "(_acount_uid, _gid, date DESC)");

        // 索引2: 单聊消息复合索引（按账号、单聊UID、时间倒序）
        String idx2 = "idx_" + tableName + "_acount_uid_date";
        db.execSQL("CREATE INDEX IF NOT EXISTS " + idx2 +
                   " ON " + tableName + "(_acount_uid, _uid, date DESC)");

        // 索引3: 指纹索引
        String idx3 = "idx_" + tableName + "_fp";
        db.execSQL("CREATE INDEX IF NOT EXISTS " + idx3 +
                   " ON " + tableName + "(finger_print_of_protocal)");

        // 索引4: 过期时间索引
        String idx4 = "idx_" + tableName + "_expire";
        // The last of the four indexes; dropIndexes removes these same four names.
        db.execSQL("CREATE INDEX IF NOT EXISTS " + idx4 +
                   " ON " + tableName + "(_acount_uid, expire_time)");
    }

    /**
     * 临时删除索引
     * 批量插入前调用
     *
     * @param db 数据库对象
     * @param tableName 表名
     */
    private void dropIndexes(SQLiteDatabase db, String tableName) {
        // Drops the four indexes by name from the given table. IF EXISTS makes missing ones a
        // no-op, and any failure is logged and swallowed so the batch insert still runs.
        try {
            // 删除索引1: 群聊消息复合索引
            String idx1 = "idx_" + tableName + "_acount_gid_date";
            db.execSQL("DROP INDEX IF EXISTS " + idx1);
            Log.d(logTag, "[索引删除] " + idx1);

            // 删除索引2: 单聊消息复合索引
            String idx2 = "idx_" + tableName + "_acount_uid_date";
            db.execSQL("DROP INDEX IF EXISTS " + idx2);
            Log.d(logTag, "[索引删除] " + idx2);

            // 删除索引3: 指纹索引
            String idx3 = "idx_" + tableName + "_fp";
            db.execSQL("DROP INDEX IF EXISTS " + idx3);
            Log.d(logTag, "[索引删除] " + idx3);

            // 删除索引4: 过期时间索引
            String idx4 = "idx_" + tableName + "_expire";
            db.execSQL("DROP INDEX IF EXISTS " + idx4);
            Log.d(logTag, "[索引删除] " + idx4);

        } catch (Exception e) {
            // The insert still goes ahead, only without the drop's speed gain.
            Log.e(logTag, "[索引删除] 失败，但继续执行插入", e);
            // 删除索引失败不影响插入，继续执行
        }
    }

    /**
     * 查询群组的最后一条记录的消息时间戳
     *
     * @param gid 群聊ID
     * @return 最后一条记录的消息时间戳
     */
    public Long getLastGroupTimestamp(String gid) {
        // Returns 0 when the group has no rows or the query fails, never null. Rows are not
        // filtered by is_deleted, so hidden or deleted rows still count as the latest.
        Cursor cursor = null;
        Long lastTimestamp = 0L;

        try {
            // 构建查询条件，按时间戳降序排列，取第一条记录
            String accountUid = MyApplication.getInstance().getCoreManager().getCurrentUser().getUser_uid();
            // Only account and _gid are matched here, with no deleted-flag condition.
            String selection = "_acount_uid='" + accountUid + "'"
                    + "and _gid='" + gid + "'";

            // 设置查询参数
            cursor = dbHelper.getDatabase(false).query(
                    this.currentTableName(),        // 表名
                    null,                      // 查询所有列
                    selection,                 // WHERE 条件
                    null,                      // WHERE 参数
                    null,                      // GROUP BY
                    null,                      // HAVING
                    "date DESC, _id DESC",                    // 按时间戳降序排列
                    "1"                        // 只取第一条记录
            );

            // Reads date by name because the query selects every column.
            if (cursor.moveToFirst()) {
                // 获取时间戳字段
                lastTimestamp = cursor.getLong(cursor.getColumnIndexOrThrow("date"));
            }

        } catch (Exception e) {
            Log.e(logTag, "查询最后一条记录失败", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return lastTimestamp;
    }

    /**
     * 查询单聊的最后一条记录的消息时间戳
     *
     * @param uid 单聊对象ID
     * @return 最后一条记录的消息时间戳
     */
    public Long getLastPrivateTimestamp(String uid) {
        // One-to-one version: newest date for the peer including deleted rows, 0 when there is
        // none or on error.
        Cursor cursor = null;
        Long lastTimestamp = 0L;

        try {
            // 构建查询条件，按时间戳降序排列，取第一条记录
            String accountUid = MyApplication.getInstance().getCoreManager().getCurrentUser().getUser_uid();
            String selection = "_acount_uid='" + accountUid + "'"
                    + "and _uid='" + uid + "'";

            cursor = dbHelper.getDatabase(false).query(
                    this.currentTableName(),
                    null,
                    selection,
                    null,
                    null,
                    null,
                    "date DESC, _id DESC",
                    "1"
            );

            // Reads the date column by name from the full-row cursor.
            if (cursor.moveToFirst()) {
                // 获取时间戳字段
                lastTimestamp = cursor.getLong(cursor.getColumnIndexOrThrow("date"));
            }

        } catch (Exception e) {
            Log.e(logTag, "查询最后一条记录失败", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return lastTimestamp;
    }

    /**
     * Returns the newest date and protocol fingerprint of any row for this account that has one;
     * the defaults are 0 and "". There is no _uid filter and group inserts also fill
     * finger_print_of_protocal, so the newest group message can be the one returned.
     */
    public KeyValueEntry getLastPrivateMessageInfo() {
        Cursor cursor = null;
        Long lastKnowTimeStamp = 0L;
        String lastKnowFingerPrintForProtocal = "";

        try {
            // 构建查询条件，按时间戳降序排列，取第一条 finger_print_of_protocal 不为空的记录
            String accountUid = MyApplication.getInstance().getCoreManager().getCurrentUser().getUser_uid();
            String selection = "_acount_uid='" + accountUid + "'"
                    + " AND finger_print_of_protocal IS NOT NULL";

            // 设置查询参数
            cursor = dbHelper.getDatabase(false).query(
                    this.currentTableName(),        // 表名
                    null,                      // 查询所有列
                    selection,                 // WHERE 条件
                    null,                      // WHERE 参数
                    null,                      // GROUP BY
                    null,                      // HAVING
                    "date DESC, _id DESC",                    // 按时间戳降序排列
                    "1"                        // 只取第一条记录
            );

            // Both values come from the same newest row chosen by date then _id.
            if (cursor.moveToFirst()) {
                // 获取时间戳字段
                lastKnowTimeStamp = cursor.getLong(cursor.getColumnIndexOrThrow("date"));
                // 获取finger_print_of_protocal字段
                lastKnowFingerPrintForProtocal = cursor.getString(cursor.getColumnIndexOrThrow("finger_print_of_protocal"));
            }

        } catch (SQLiteException e) {
            // A missing table, such as one not yet created for the account, is expected and
            // reported with the defaults at warning level.
            if (e.getMessage() != null && e.getMessage().contains("no such table")) {
                // 表不存在时返回默认值
                lastKnowTimeStamp = 0L;
                Log.w(logTag, "表不存在，返回默认值: timeStamp=0, fingerprint=\"\"");
            } else {
                Log.e(logTag, "查询最后一条记录失败", e);
            }
        } catch (Exception e) {
            Log.e(logTag, "查询最后一条记录失败", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // The pair is always built, with defaults when nothing was read.
        return new KeyValueEntry(lastKnowTimeStamp, lastKnowFingerPrintForProtocal);
    }

    /**
     * Newest date and parent fingerprint across this account's rows that have a parent
     * fingerprint, which only group rows get. Defaults are 0 and "".
     */
    public KeyValueEntry getLastGroupMessageInfo() {
        Cursor cursor = null;
        Long lastKnowTimeStamp = 0L;
        String lastKnowFingerPrintForParent = "";

        try {
            // 构建查询条件，按时间戳降序排列，取第一条记录
            String accountUid = MyApplication.getInstance().getCoreManager().getCurrentUser().getUser_uid();
            String selection = "_acount_uid='" + accountUid + "'"
                    + " AND finger_print_of_parent IS NOT NULL";

            // 设置查询参数
            cursor = dbHelper.getDatabase(false).query(
                    this.currentTableName(),        // 表名
                    null,                      // 查询所有列
                    selection,                 // WHERE 条件
                    null,                      // WHERE 参数
                    null,                      // GROUP BY
                    null,                      // HAVING
                    "date DESC, _id DESC",                    // 按时间戳降序排列
                    "1"                        // 只取第一条记录
            );

            // Date and parent fingerprint come from the same row.
            if (cursor.moveToFirst()) {
                // 获取时间戳字段
                lastKnowTimeStamp = cursor.getLong(cursor.getColumnIndexOrThrow("date"));
                // 获取finger_print_of_parent字段
                lastKnowFingerPrintForParent = cursor.getString(cursor.getColumnIndexOrThrow("finger_print_of_parent"));
            }

        } catch (SQLiteException e) {
            // Treats a missing table as "nothing stored yet" and returns the defaults.
            if (e.getMessage() != null && e.getMessage().contains("no such table")) {
                // 表不存在时返回默认值
                lastKnowTimeStamp = 0L;
                Log.w(logTag, "群聊表不存在，返回默认值: timeStamp=0, fingerprint=\"\"");
            } else {
                Log.e(logTag, "查询最后一条群聊记录失败", e);
            }
        } catch (Exception e) {
            Log.e(logTag, "查询最后一条群聊记录失败", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Returns defaults after any failure, never null.
        return new KeyValueEntry(lastKnowTimeStamp, lastKnowFingerPrintForParent);
    }

    /**
     * 批量插入消息记录（单聊）
     * 1. 使用事务和预编译语句
     * 2. 大数据量（>=9000条）时先删除索引，插入后重建
     *
     * @param accountUid 当前登录的用户id
     * @param uid 单聊时的聊天对象id
     * @param messageList 消息列表
     * @return 成功插入的消息数量，失败时为-1
     */
    public long insertPrivateBatch(String accountUid, String uid, List<Message> messageList) {
        // Null or empty input returns 0 before the database is opened.
        if (messageList == null || messageList.isEmpty()) {
            return 0;
        }

        // 超过9000条时优化索引
        boolean needOptimizeIndex = messageList.size() >= 9000;

        // Measured only for the timing logs below.
        long startTime = System.currentTimeMillis();  // 记录开始时间
        long successCount = 0;
        SQLiteDatabase db = null;
        SQLiteStatement statement = null;

        try {
            // Opened for writing; the same handle is used for the index drop, the transaction and
            // the rebuild.
            db = dbHelper.getDatabase(true);

            // 临时删除索引（仅大数据量时）
            if (needOptimizeIndex) {
                Log.i(logTag, "[索引优化] 消息数量: " + messageList.size() + " 条，超过阈值 9000，临时删除索引以加速插入");
                // The drop runs outside the transaction and on currentTableName(), before any row
                // is written.
                dropIndexes(db, this.currentTableName());
            } else {
                Log.d(logTag, "[索引优化] 消息数量: " + messageList.size() + " 条，未达到阈值 9000，保留索引");
            }

            // 使用预编译 SQLiteStatement
            long transactionStartTime = System.currentTimeMillis();
            // One transaction for the whole list, committed only after the loop finishes.
            db.beginTransaction();

            String sql = "INSERT INTO " + this.currentTableName() +
                    " (_acount_uid, _uid, senderId, senderDisplayName, date, send_status, text, readStatus, is_edited, msgType, " +
                    "finger_print_of_protocal, uniqe_fp, expire_time, quote_fp, quote_sender_uid, " +
                    "quote_sender_nick, quote_status, quote_content, quote_type, is_deleted) " +
                    "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

            // Compiled once and reused for every message: each iteration clears and rebinds all 20
            // parameters before executing.
            statement = db.compileStatement(sql);

            for (Message msg : messageList) {
                // Null messages are skipped without counting them as failures.
                if (msg == null || (msg.getText() != null && !(msg.getText() instanceof String))) {
                    continue;
                }

                try {
                    // Clearing first keeps a previous message's value from surviving in a slot.
                    statement.clearBindings();
                    statement.bindString(1, accountUid);                    // _acount_uid
                    statement.bindString(2, uid);                        // _uid
                    statement.bindString(3, msg.getSenderId());             // senderId
                    String senderDisplayName = msg.getSenderDisplayName();
                    if (senderDisplayName != null) {
                        statement.bindString(4, senderDisplayName);         // senderDisplayName
                    } else {
                        // senderDisplayName, text and the quote strings may be null and are bound
                        // as SQL NULL; the remaining string fields are bound directly.
                        statement.bindNull(4);                              // senderDisplayName
                    }
                    statement.bindLong(5, msg.getDate());                   // date
                    statement.bindLong(6, msg.getSendStatus());             // send_status
                    // 处理可能为 null 的字段
                    String textContent = msg.getText();
                    if (textContent != null) {
                        statement.bindString(7, textContent);               // text
                    } else {
                        statement.bindNull(7);                              // text
                    }
                    statement.bindLong(8, msg.getIsReadRead());             // readStatus
                    statement.bindLong(9, msg.isEdited() ? 1 : 0);          // is_edited  0:未编辑，1:已编辑
                    statement.bindString(10, String.valueOf(msg.getMsgType())); // msgType
                    statement.bindString(11, msg.getFingerPrintOfProtocal()); // finger_print_of_protocal
                    // The protocol fingerprint is bound twice because it is also this row's
                    // uniqe_fp.
                    statement.bindString(12, msg.getFingerPrintOfProtocal()); // uniqe_fp
                    statement.bindLong(13, msg.getExpireTime());               // expire_time

                    // 处理 quote 相关字段
                    String quoteFp = msg.getQuote_fp();
                    if (quoteFp != null) {
                        statement.bindString(14, quoteFp);                  // quote_fp
                    } else {
                        statement.bindNull(14);                             // quote_fp
                    }

                    String quoteSenderUid = msg.getQuote_sender_uid();
                    if (quoteSenderUid != null) {
                        statement.bindString(15, quoteSenderUid);          // quote_sender_uid
                    } else {
                        statement.bindNull(15);                             // quote_sender_uid
                    }

                    String quoteSenderNick = msg.getQuote_sender_nick();
                    if (quoteSenderNick != null) {
                        statement.bindString(16, quoteSenderNick);         // quote_sender_nick
                    } else {
                        statement.bindNull(16);                             // quote_sender_nick
                    }

                    statement.bindLong(17, msg.getQuote_status());         // quote_status

                    String quoteContent = msg.getQuote_content();
                    if (quoteContent != null) {
                        statement.bindString(18, quoteContent);            // quote_content
                    } else {
                        statement.bindNull(18);                             // quote_content
                    }

                    statement.bindLong(19, msg.getQuote_type());           // quote_type

                    // 在插入前检查消息发送者是否在黑名单中
                    int isDeleted = 0;
                    // Same blacklist rule as single inserts: a blacklisted sender's row is stored
                    // hidden, and a failed check leaves it visible.
                    try {
                        boolean isBlacklisted = BlacklistChecker.isBlacklisted(msg.getSenderId());
                        if (isBlacklisted) {
                            isDeleted = 1;  // 在黑名单中，标记为已删除
                            Log.d(logTag, "批量插入：消息发送者在黑名单中，标记为删除: senderId=" + msg.getSenderId());
                        }
                    } catch (Exception e) {
                        // 如果检查黑名单失败，默认设置为 0（正常显示）
                        Log.w(logTag, "批量插入：检查黑名单状态时出错: senderId=" + msg.getSenderId(), e);
                    }
                    statement.bindLong(20, isDeleted);                      // is_deleted

                    // 执行插入
                    long result = statement.executeInsert();
                    if (result != -1) {
                        successCount++;

                        // 仅输出前5条成功插入的调试日志
                        if (successCount <= 5) {
                            // Logs details for the first five successes only, which keeps large
                            // batches from flooding the log.
                            Log.w("HistorySendStatusDebug", "[dbInsertBatch] owner=" + accountUid + ", peerUid=" + uid + ", senderId=" + msg.getSenderId() + ", fp=" + msg.getFingerPrintOfProtocal() + ", sendStatus=" + msg.getSendStatus() + ", date=" + msg.getDate() + ", msgType=" + msg.getMsgType() + ", rowId=" + result);
                        }
                    }
                } catch (Exception e) {
                    // An exception on one message is logged and that message skipped, so the
                    // transaction stays open for the rest.
                    Log.w(logTag, "[单条插入失败] 跳过该消息，fingerprint: " + msg.getFingerPrintOfProtocal(), e);
                    continue;
                }
            }

            // 先关闭语句并提交事务，再重建索引
            statement.close();
            statement = null;
            // The commit happens here, before the index rebuild, so rebuilding runs outside the
            // transaction.
            db.setTransactionSuccessful();
            db.endTransaction();

            long transactionEndTime = System.currentTimeMillis();
            long insertTime = transactionEndTime - transactionStartTime;

            // 重新创建索引（仅大数据量时）
            long indexTime = 0;
            if (needOptimizeIndex) {
                long indexStartTime = System.currentTimeMillis();
                Log.i(logTag, "[索引优化] 数据插入完成，开始重建索引...");
                // Rebuilt for the table derived from accountUid; a failure here throws into the
                // catch below and the method returns -1 even though the rows were committed.
                recreateIndexes(db, accountUid);
                indexTime = System.currentTimeMillis() - indexStartTime;
                Log.i(logTag, "[索引优化] 索引重建完成，耗时: " + indexTime + "ms");
            }

            long totalTime = System.currentTimeMillis() - startTime;
            if (needOptimizeIndex) {
                Log.i(logTag, "[性能统计] 批量插入完成 - 总耗时: " + totalTime + "ms, 插入耗时: " + insertTime + "ms, 索引重建: " + indexTime + "ms, 成功: " + successCount + " 条");
            } else {
                Log.d(logTag, "[性能统计] 批量插入完成 - 总耗时: " + totalTime + "ms, 成功: " + successCount + " 条");
            }

        } catch (Exception e) {
            Log.e(logTag, "[批量插入] 失败，已回滚事务", e);
            // -1 reports failure; with indexes dropped, the catch tries to recreate them so the
            // table is not left without them.
            successCount = -1;
            // 如果插入失败，确保重建索引（仅大数据量时）
            if (needOptimizeIndex && db != null) {
                try {
                    Log.w(logTag, "[索引恢复] 检测到插入失败，尝试恢复索引...");
                    recreateIndexes(db, accountUid);
                    Log.i(logTag, "[索引恢复] 索引已恢复");
                } catch (Exception indexEx) {
                    Log.e(logTag, "[索引恢复] 失败", indexEx);
                }
            }
        } finally {
            // 确保关闭 SQLiteStatement
            if (statement != null) {
                try {
                    // Any close error is ignored because the result has already been decided.
                    statement.close();
                } catch (Exception e) {
                    // 忽略关闭错误
                }
            }

            // 确保事务已结束
            if (db != null) {
                try {
                    // Ends a transaction left open by an exception; without
                    // setTransactionSuccessful that end discards the batch.
                    if (db.inTransaction()) {
                        db.endTransaction();
                    }
                } catch (Exception e) {
                    Log.e(logTag, "[事务管理] 结束事务时异常", e);
                }
            }
        }

        // Number of rows inserted, 0 for empty input, or -1 on failure.
        return successCount;
    }

    /**
     * 批量插入消息记录（群聊）
     * 1. 使用事务和预编译语句
     * 2. 大数据量（>=9000条）时先删除索引，插入后重建
     *
     * @param accountUid 当前登录的用户id
     * @param gid 群聊ID
     * @param messageList 消息列表
     * @return 成功插入的消息数量，失败时为-1
     */
    public long insertGroupBatch(String accountUid, String gid, List<Message> messageList) {
        // Null or empty input returns 0 without touching the database.
        if (messageList == null || messageList.isEmpty()) {
            return 0;
        }

        // 超过9000条时优化索引
        boolean needOptimizeIndex = messageList.size() >= 9000;

        long startTime = System.currentTimeMillis();  // 记录开始时间
        long successCount = 0;
        SQLiteDatabase db = null;
        SQLiteStatement statement = null;

        try {
            db = dbHelper.getDatabase(true);
            // 临时删除索引（仅大数据量时）
            if (needOptimizeIndex) {
                Log.i(logTag, "[索引优化-群聊] 消息数量: " + messageList.size() + " 条，超过阈值 9000，临时删除索引以加速插入");
                // For 9000 or more messages the four indexes are dropped before the transaction
                // begins.
                dropIndexes(db, this.currentTableName());
            } else {
                Log.d(logTag, "[索引优化-群聊] 消息数量: " + messageList.size() + " 条，未达到阈值 9000，保留索引");
            }
            // 使用SQLiteStatement批量插入
            long t1 = System.currentTimeMillis();
            // All group rows go in one transaction, committed after the loop.
            db.beginTransaction();

            String sql = "INSERT INTO " + this.currentTableName() +
                    " (_acount_uid, _gid, senderId, senderDisplayName, date, send_status, is_edited, text, readStatus, msgType, " +
                    "finger_print_of_protocal, finger_print_of_parent, uniqe_fp, expire_time, quote_fp, quote_sender_uid, " +
                    "quote_sender_nick, quote_status, quote_content, quote_type) " +
                    "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

            // The column order in this statement differs from the one-to-one batch (is_edited
            // comes before text), so slot numbers are not interchangeable between the two methods.
            // There is no is_deleted column and no blacklist check, so rows take the default 0.
            statement = db.compileStatement(sql);

            for (Message msg : messageList) {
                // 验证消息字段
                if (msg == null || (msg.getText() != null && !(msg.getText() instanceof String))) {
                    continue;
                }

                try {
                    statement.clearBindings();
                    statement.bindString(1, accountUid);                    // _acount_uid
                    statement.bindString(2, gid);                          // _gid
                    statement.bindString(3, msg.getSenderId());            // senderId
                    // senderDisplayName is bound without a null check here, unlike the one-to-one
                    // batch.
                    statement.bindString(4, msg.getSenderDisplayName());   // senderDisplayName
                    statement.bindLong(5, msg.getDate());                  // date
                    statement.bindLong(6, msg.getSendStatus());            // send_status
                    statement.bindLong(7, msg.isEdited() ? 1 : 0);         // is_edited  0:未编辑，1:已编辑

                    String textContent = msg.getText();
                    if (textContent != null) {
                        statement.bindString(8, textContent);              // text
                    } else {
                        statement.bindNull(8);                             // text
                    }

                    statement.bindLong(9, msg.getIsReadRead());            // readStatus
                    statement.bindString(10, String.valueOf(msg.getMsgType())); // msgType
                    statement.bindString(11, msg.getFingerPrintOfProtocal()); // finger_print_of_protocal
                    statement.bindString(12, msg.getFingerPrintOfParent()); // finger_print_of_parent
                    // The parent fingerprint is bound twice because it is also the group row's
                    // uniqe_fp.
                    statement.bindString(13, msg.getFingerPrintOfParent()); // uniqe_fp
                    statement.bindLong(14, msg.getExpireTime());            // expire_time

                    // 处理 quote 相关字段
                    String quoteFp = msg.getQuote_fp();
                    if (quoteFp != null) {
                        statement.bindString(15, quoteFp);                  // quote_fp
                    } else {
                        statement.bindNull(15);                             // quote_fp
                    }

                    String quoteSenderUid = msg.getQuote_sender_uid();
                    if (quoteSenderUid != null) {
                        statement.bindString(16, quoteSenderUid);          // quote_sender_uid
                    } else {
                        statement.bindNull(16);                             // quote_sender_uid
                    }

                    String quoteSenderNick = msg.getQuote_sender_nick();
                    if (quoteSenderNick != null) {
                        statement.bindString(17, quoteSenderNick);         // quote_sender_nick
                    } else {
                        statement.bindNull(17);                             // quote_sender_nick
                    }

                    statement.bindLong(18, msg.getQuote_status());         // quote_status

                    String quoteContent = msg.getQuote_content();
                    if (quoteContent != null) {
                        statement.bindString(19, quoteContent);            // quote_content
                    } else {
                        statement.bindNull(19);                             // quote_content
                    }

                    statement.bindLong(20, msg.getQuote_type());           // quote_type

                    // Only a row id other than -1 adds to the success count.
                    long result = statement.executeInsert();
                    if (result != -1) {
                        successCount++;
                    }
                } catch (Exception e) {
                    // 捕获单条消息插入异常，继续处理其他消息
                    Log.w(logTag, "[单条插入失败-群聊] 跳过该消息，fingerprint: " + msg.getFingerPrintOfParent(), e);
                    // The message is logged by its parent fingerprint and skipped, and the loop
                    // continues inside the open transaction.
                    continue;
                }
            }

            // 先关闭语句并提交事务，再重建索引
            statement.close();
            statement = null;
            // Committed before any index rebuild.
            db.setTransactionSuccessful();
            db.endTransaction();

            long t2 = System.currentTimeMillis();
            long insertTime = t2 - t1;

            // 重新创建索引（仅大数据量时）
            long indexTime = 0;
            if (needOptimizeIndex) {
                long indexStartTime = System.currentTimeMillis();
                Log.i(logTag, "[索引优化-群聊] 数据插入完成，开始重建索引...");
                // Rebuilds on the table derived from accountUid; a throw here makes the method
                // return -1 after the rows were committed.
                recreateIndexes(db, accountUid);
                indexTime = System.currentTimeMillis() - indexStartTime;
                Log.i(logTag, "[索引优化-群聊] 索引重建完成，耗时: " + indexTime + "ms");
            }

            long totalTime = System.currentTimeMillis() - startTime;
            if (needOptimizeIndex) {
                Log.i(logTag, "[性能统计-群聊] 批量插入完成 - 总耗时: " + totalTime + "ms, 插入耗时: " + insertTime + "ms, 索引重建: " + indexTime + "ms, 成功: " + successCount + " 条");
            } else {
                Log.d(logTag, "[性能统计-群聊] 批量插入完成 - 总耗时: " + totalTime + "ms, 成功: " + successCount + " 条");
            }

        } catch (Exception e) {
            Log.e(logTag, "[批量插入-群聊] 失败，已回滚事务", e);
            // -1 reports failure, and dropped indexes are recreated if possible.
            successCount = -1;
            // 如果插入失败，确保重建索引（仅大数据量时）
            if (needOptimizeIndex && db != null) {
                try {
                    Log.w(logTag, "[索引恢复-群聊] 检测到插入失败，尝试恢复索引...");
                    recreateIndexes(db, accountUid);
                    Log.i(logTag, "[索引恢复-群聊] 索引已恢复");
                } catch (Exception indexEx) {
                    Log.e(logTag, "[索引恢复-群聊] 失败", indexEx);
                }
            }
        } finally {
            if (statement != null) {
                try {
                    statement.close();
                } catch (Exception e) {
                    // 忽略关闭错误
                }
            }
            // 确保事务已结束
            if (db != null) {
                try {
                    // Ends a transaction still open after an exception, which discards its rows
                    // because it was never marked successful.
                    if (db.inTransaction()) {
                        db.endTransaction();
                    }
                } catch (Exception e) {
                    Log.e(logTag, "[事务管理-群聊] 结束事务时异常", e);
                }
            }
        }

        // Inserted row count, 0 for empty input, or -1 on failure.
        return successCount;
    }

    /**
     * Same as newInstance: a new object resolved against the current account.
     */
    public static UnifiedChatHistoryTable getInstance(Context context) { return newInstance(context); }
    /**
     * Delegates to updatePrivateFaceReply, so a message with no stored row keeps no reply.
     */
    public void saveFaceReply(String messageFp, String uid, FaceReplyRecord record) { updatePrivateFaceReply(messageFp, uid, record); }
    /**
     * Delegates to updateGroupFaceReply, which finds the row by parent fingerprint.
     */
    public void saveGroupFaceReply(String messageFp, String uid, FaceReplyRecord record) { updateGroupFaceReply(messageFp, uid, record); }
}
