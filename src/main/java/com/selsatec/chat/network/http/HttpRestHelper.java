/*
 * Builds the chat client's server requests and sends each one through a service looked up in
 * HttpServiceManager. Each request method wraps its arguments in a DataFromClient envelope with a
 * processor id and usually a job dispatch id and action id, and most of them put a JSON body into
 * newData, built with Gson over a RestHashMap. The envelope goes down one of five private paths:
 * the default service, the default service with a failure toast, a read service that falls back to
 * the default, or the moments read and write services. Every path ends in handleResponse, which
 * returns null for a null response, shows a token dialog once for code 1, logs other failures and
 * otherwise hands back the same DataFromServer. The other static methods parse JSON return values
 * into DTOs with Gson or fastjson.
 */
package com.selsatec.chat.network.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import app.moments.MomentsHttpLogger;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.utils.AppUtils;
import com.selsatec.epc.common.util.RestHashMap;
import com.selvanor.chat.common.dto.AutoUpdateInfoFromServer;
import com.selvanor.chat.http.logic.dto.GiftProcessResult;
import com.selvanor.chat.http.logic.dto.GroupEntity;
import com.selvanor.chat.http.logic.dto.GroupMemberEntity;
import com.selvanor.chat.http.logic.dto.JobDispatchConst;
import com.selvanor.chat.http.logic.dto.PcLoginConfirmResult;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromClient;
import com.selvanor.framework.dto.DataFromServer;
import com.selvanor.framework.dto.LoginInfo2;
import com.selvanor.framework.dto.LogoutInfo;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;

import app.common.RequestService;

/**
 * It cannot be instantiated directly and every member is static, so callers always go through the
 * class name. The synchronized block in handleResponse locks on this class object, so
 * tokenInvalidNotified and any other code that synchronizes on HttpRestHelper.class share one
 * monitor.
 */
public abstract class HttpRestHelper {

    /**
     * 标记是否已经显示过 token 失效提示,避免重复弹出
     */
    public static boolean tokenInvalidNotified = false;

    /**
     * Bound to the main looper and created once when the class loads. handleResponse posts the
     * failure toast through it because requests run off the main thread, and Android widgets must
     * be shown on the main thread.
     */
    private static Handler uiHandler = new Handler(Looper.getMainLooper());

    /**
     * @param psw
     * @param userWalletAddress
     * @param deviceName
     * @param uid
     * @return
     */
    public static DataFromServer registerWallet(String psw, String userWalletAddress, String deviceName, String uid) {
        // Goes to the default service with processor 1008, dispatch 1 and action 27. The JSON
        // keys, such as user_walletaddress, do not match the Java parameter names, so renaming a
        // key here changes what the server receives.
        return invokeDefaultService(DataFromClient.newInstance().setProcessorId(1008).setJobDispatchId(1)
                .setActionId(27)
                .setNewData(new Gson().toJson(RestHashMap.create().with("psw", psw)
                        .with("user_walletaddress", userWalletAddress).with("deviceName", deviceName).with("uid", uid))));
    }

    /**
     * @param old_psw
     * @param psw
     * @param uid
     * @param deviceName
     * @return
     */
    public static DataFromServer changePassword(String old_psw, String psw, String uid, String deviceName) {
        // Uses the same processor 1008, dispatch 1 and action 9 triple as resetPassword below. The
        // two bodies differ only in that this one also carries deviceName.
        return invokeDefaultService(DataFromClient.newInstance().setProcessorId(1008).setJobDispatchId(1)
                .setActionId(9)
                .setNewData(new Gson().toJson(RestHashMap.create()
                        .with("uid", uid).with("old_psw", old_psw).with("psw", psw).with("deviceName", deviceName))));
    }

    /**
     * 绑定钱包
     *
     * @param walletType
     * @param walletAddress
     * @return
     */
    public static DataFromServer bindWallet(String walletType, String walletAddress) {
        // Unlike most profile updates, which go to the default service, this one uses
        // JobDispatchConst.LOGIC_SNS. It is routed through invokeReadService, so it reaches
        // read_service whenever that service is registered.
        DataFromClient d = DataFromClient.newInstance().setProcessorId(1008)
                .setJobDispatchId(JobDispatchConst.LOGIC_SNS)
                .setActionId(9)
                .setNewData(new Gson()
                        .toJson(
                                RestHashMap.create().with("wallet_type", walletType).with("wallet_address", walletAddress)
                        ));
        return invokeReadService(d);
    }

    /**
     * 更新用户头像
     *
     * @param user_avatar_file_name
     * @param uid
     * @return
     */
    public static DataFromServer updateUserAvatar(String user_avatar_file_name, String uid) {
        // Sends action 23 under dispatch 1. The uid travels inside the JSON body next to the file
        // name rather than as a field of the envelope.
        DataFromClient d = DataFromClient.newInstance().setProcessorId(1008)
                .setJobDispatchId(1)
                .setActionId(23)
                .setNewData(new Gson()
                        .toJson(
                                RestHashMap.create().with("user_avatar_file_name", user_avatar_file_name).with("uid", uid)
                        ));
        return invokeDefaultService(d);
    }

    /**
     * 登录
     *
     * @param loginInfo
     * @return
     */
    public static DataFromServer login(LoginInfo2 loginInfo) {
        DataFromClient d = DataFromClient.newInstance();
        // Only the processor id is set, so the job dispatch and action ids keep whatever values
        // DataFromClient.newInstance gives them.
        d.setProcessorId(1013);

        // LoginInfo2 is serialized with fastjson here, while most other bodies in this class use
        // Gson. Any Gson-specific naming rules on that DTO therefore do not shape this JSON.
        d.setNewData(JSON.toJSONString(loginInfo));
        return invokeDefaultService(d);
    }

    /**
     * 注销
     *
     * @param logoutInfo
     * @return
     */
    public static DataFromServer logout(LogoutInfo logoutInfo) {
        DataFromClient d = DataFromClient.newInstance();
        // This is the only negative processor id in the class. Like login, no dispatch or action
        // id is set, and the DTO is serialized with fastjson.
        d.setProcessorId(-2);

        d.setNewData(JSON.toJSONString(logoutInfo));
        return invokeDefaultService(d);
    }

    /**
     * 更新用户信息（昵称和性别）
     *
     * @param nick_name
     * @param sex
     * @param uid
     * @return
     */
    public static DataFromServer updateUserProfile(String nick_name, String sex, String uid) {
        // Shares dispatch 1 and action 8 with updateUserSex. The two request bodies differ only by
        // the extra nickName key sent here.
        return invokeDefaultService(DataFromClient.newInstance().setProcessorId(1008).setJobDispatchId(1)
                .setActionId(8)
                .setNewData(new Gson().toJson(RestHashMap.create().with("nickName", nick_name)
                        .with("sex", sex).with("uid", uid))));
    }

    /**
     * 更新用户个性签名
     *
     * @param uid
     * @param userDesc
     * @return
     */
    public static DataFromServer updateUserDesc(String userDesc, String uid) {
        // The description goes under the key user_desc, not under the parameter name userDesc.
        return invokeDefaultService(DataFromClient.newInstance().setProcessorId(1008).setJobDispatchId(1)
                .setActionId(24)
                .setNewData(new Gson().toJson(RestHashMap.create().with("uid", uid)
                        .with("user_desc", userDesc))));
    }

    /**
     * 更新性别
     *
     * @param sex
     * @param uid
     * @return
     */
    public static DataFromServer updateUserSex(String sex, String uid) {
        return invokeDefaultService(DataFromClient.newInstance().setProcessorId(1008).setJobDispatchId(1)
                .setActionId(8)
                .setNewData(new Gson().toJson(RestHashMap.create().with("sex", sex)
                        .with("uid", uid))));
    }

    /**
     * 更新用户 wallet address
     *
     * @param user_walletaddress
     * @param uid
     * @return
     */
    public static DataFromServer updateWalletAddress(String user_walletaddress, String uid) {
        // Action 26 under dispatch 1 writes the same user_walletaddress key that registerWallet
        // sends with action 27.
        return invokeDefaultService(DataFromClient.newInstance().setProcessorId(1008)
                .setJobDispatchId(1)
                .setActionId(26)
                .setNewData(new Gson().toJson(RestHashMap.create()
                        .with("uid", uid).with("user_walletaddress", user_walletaddress))));
    }

    /**
     * 更新用户在线设备
     *
     * @param user_uid
     * @param deviceNames
     * @return
     */
    public static DataFromServer kickDevices(String user_uid, String deviceNames) {
        // Goes to LOGIC_MGR$PROFILE with action 24, with the uid under user_uid. deviceNames is
        // one string value in the body, not a JSON array.
        return invokeDefaultService(DataFromClient.newInstance().setProcessorId(1008).setJobDispatchId(JobDispatchConst.LOGIC_MGR$PROFILE)
                .setActionId(24)
                .setNewData(new Gson().toJson(RestHashMap.create()
                        .with("user_uid", user_uid).with("deviceNames", deviceNames))));
    }

    /**
     * 更新用户的语言
     *
     * @param deviceName
     * @param language
     * @param uid
     * @return
     */
    public static DataFromServer updateDeviceLanguage(String deviceName, String language, String uid) {
        return invokeDefaultService(DataFromClient.newInstance().setProcessorId(1008)
                .setJobDispatchId(1)
                .setActionId(28)
                .setNewData(new Gson().toJson(RestHashMap.create()
                        .with("deviceName", deviceName).with("language", language).with("uid", uid))));
    }

    /**
     * @param uid
     * @param originalePushMessage
     * @return
     */
    public static DataFromServer markOriginalPush(int originalePushMessage, String uid) {
        // The int goes into the body as a JSON number. The key is spelled originalePushMessage
        // exactly as written here.
        return invokeDefaultService(DataFromClient.newInstance().setProcessorId(1008)
                .setJobDispatchId(1)
                .setActionId(29)
                .setNewData(new Gson().toJson(RestHashMap.create()
                        .with("originalePushMessage", originalePushMessage).with("uid", uid))));
    }

    /**
     * 更新用户昵称
     *
     * @param nick_name
     * @param uid
     * @return
     */
    public static DataFromServer updateNickname(String nick_name, String uid) {
        // Sends only nickName and uid, using action 7. That is a different action from
        // updateUserProfile, even though that request also carries nickName.
        return invokeDefaultService(DataFromClient.newInstance().setProcessorId(1008)
                .setJobDispatchId(1)
                .setActionId(7)
                .setNewData(new Gson().toJson(RestHashMap.create()
                        .with("nickName", nick_name).with("uid", uid))));
    }

    public static JSONObject parseJsonObject(String jsonStr) {
        // Delegates straight to fastjson. parseJSONObject below is an alias that returns the same
        // result.
        return JSON.parseObject(jsonStr);
    }

    /**
     * 更新状态信息
     *
     * @param whats_up
     * @param uid
     * @return
     */
    public static DataFromServer updateStatusMessage(String whats_up, String uid) {
        return invokeDefaultService(DataFromClient.newInstance().setProcessorId(1008)
                .setJobDispatchId(1)
                .setActionId(22)
                .setNewData(new Gson().toJson(RestHashMap.create().with("uid", uid).with("whats_up", whats_up))));
    }

    /**
     * 重置密码
     */
    public static DataFromServer resetPassword(String old_psw, String psw, String uid) {
        return invokeDefaultService(DataFromClient.newInstance().setProcessorId(1008).setJobDispatchId(1)
                .setActionId(9)
                .setNewData(new Gson().toJson(RestHashMap.create().with("uid", uid).with("old_psw", old_psw).with("psw", psw))));
    }

    /**
     * @param local_uid
     * @return
     */
    public static DataFromServer queryUserDevices(String local_uid) {

        // A read request under LOGIC_MGR$PROFILE with action 23. The local uid is sent under
        // user_uid, the same key kickDevices uses, and the request goes through the read_service
        // path when that service exists.
        return invokeReadService(DataFromClient.newInstance().setProcessorId(1008)
                .setJobDispatchId(JobDispatchConst.LOGIC_MGR$PROFILE)
                .setActionId(23)
                .setNewData(new Gson().toJson(RestHashMap.create().with("user_uid", local_uid))));
    }

    /**
     * 按钱包地址和链查找其用户（扫到钱包地址二维码时），返回该用户信息的 JSON。
     */
    public static DataFromServer queryUidByWalletAddress(String address, String chain) {
        // Sends the address and chain under LOGIC_SNS action 24 on the read path. The return value
        // is the JSON text that parseQueryUidByWalletFromServer turns into a UserEntity.
        return invokeReadService(DataFromClient.newInstance().setProcessorId(1008)
                .setJobDispatchId(JobDispatchConst.LOGIC_SNS)
                .setActionId(24)
                .setNewData(new Gson().toJson(RestHashMap.create().with("user_walletaddress", address).with("chain", chain))));
    }

    public static DataFromServer queryUserResources(String user_uid) {
        // Uses action 8 under LOGIC_MGR$PROFILE on the default service. The uid is the only key in
        // the body.
        return invokeDefaultService(DataFromClient.newInstance().setProcessorId(1008)
                .setJobDispatchId(JobDispatchConst.LOGIC_MGR$PROFILE)
                .setActionId(8)
                .setNewData(new Gson().toJson(RestHashMap.create().with("user_uid", user_uid))));
    }

    public static DataFromServer queryUserDetail(String user_uid) {
        // Uses action 22 under LOGIC_MGR$PROFILE. queryUserInfo forwards to this method, so both
        // produce the same request for the same uid.
        return invokeDefaultService(DataFromClient.newInstance().setProcessorId(1008)
                .setJobDispatchId(JobDispatchConst.LOGIC_MGR$PROFILE)
                .setActionId(22)
                .setNewData(new Gson().toJson(RestHashMap.create().with("user_uid", user_uid))));
    }

    /** A user's profile by uid (the callers pass useMail false and no mail). */
    public static DataFromServer queryUserInfo(boolean useMail, String mail, String user_uid) {
        return queryUserDetail(user_uid);
    }

    /** The logged-in user's own profile, as fetched at start-up by UserCache. */
    public static DataFromServer fetchRawData(String localUid) {
        // Delegates to queryLocalUserInfo, so this request uses processor 1012 with dispatch 21
        // rather than the 1008 profile processor.
        return queryLocalUserInfo(localUid);
    }

    public static JSONObject parseJSONObject(String jsonStr) {
        return parseJsonObject(jsonStr);
    }

    /** Whether a file with this md5 is already on the big-file server (file_type 0 file, 1 video). */
    public static DataFromServer queryBigFileUploadInfo(String file_md5, String user_uid, int file_type) {
        // Passes all three arguments through unchanged, so the request is the read-path file check
        // built in queryFileExists.
        return queryFileExists(file_md5, user_uid, file_type);
    }

    public static DataFromServer submitResource(String resourceId, String fileName, String resType) {
        // Uses action 7 under LOGIC_MGR$PROFILE. Under the same dispatch, queryResourceByType uses
        // action 9 and deleteResource uses action 10.
        return invokeDefaultService(DataFromClient.newInstance().setProcessorId(1008)
                .setJobDispatchId(JobDispatchConst.LOGIC_MGR$PROFILE)
                .setActionId(7)
                .setNewData(new Gson().toJson(RestHashMap.create()
                        .with("resourceId", resourceId).with("fileName", fileName).with("resType", resType))));
    }

    /**
     * 解析好友设置，判断是否已拉黑
     */
    public static boolean isFriendBlocked(DataFromServer ds) {
        // A null result, a failed call, a null return value or a non-String return value all count
        // as not blocked. A network failure is therefore reported the same way as an unblocked
        // friend.
        if (ds == null || !ds.isSuccess() || ds.getReturnValue() == null || !(ds.getReturnValue() instanceof String)) {
            return false;
        }
        try {
            JSONObject json = JSON.parseObject((String) ds.getReturnValue());
            // fastjson's getIntValue yields 0 for a missing key, so only an explicit block of 1
            // gives true. For example, {"block":1} gives true, while {"block":0} and {} give
            // false.
            return json != null && json.getIntValue("block") == 1;
        } catch (Exception e) {
            // Malformed JSON ends up here and is reported as not blocked instead of being thrown
            // to the caller.
            Log.w("HttpRestHelper", "解析 queryFriendSettings 返回失败: " + e.getMessage());
            return false;
        }
    }

    /**
     * 提交原始 JSON 数据，不读取返回内容
     * @param jsonData JSON 格式的字符串
     * @return 服务器返回的结果
     */
    public static DataFromServer submitRawRequest(String jsonData) {
        // The caller's string goes into newData unchanged, with no Gson encoding here, so it has
        // to be the complete body for LOGIC_SNS action 9.
        DataFromClient d = DataFromClient.newInstance().setProcessorId(1008)
                .setJobDispatchId(JobDispatchConst.LOGIC_SNS)
                .setActionId(9)
                .setNewData(jsonData);
        // The flag must be on d before invoke is called, because d is handed over whole at that
        // point. sendEmailInvite sets the same flag the same way.
        d.setDoInput(false);
        return invokeDefaultService(d);
    }

    /**
     * 查询好友关系
     *
     * @param local_uid
     * @param friend_uid
     * @return
     */
    public static DataFromServer queryFriendRelation(String local_uid, String friend_uid) {
        // The keys here are uid and friendid, while other friend requests use local_uid and
        // friend_uid. Each request's key names must stay exactly as written.
        DataFromClient d = DataFromClient.newInstance().setProcessorId(1008)
                .setJobDispatchId(JobDispatchConst.LOGIC_ROSTER)
                .setActionId(22)
                .setNewData(new Gson().toJson(RestHashMap.create().with("uid", local_uid).with("friendid", friend_uid)));
        return invokeReadService(d);
    }

    public static DataFromServer submitFriendAction(String newData) {
        // Sends LOGIC_ROSTER action 7 through invokeReadService. newData is passed through without
        // encoding, so the caller supplies a finished JSON string, as queryRosterFromServer does.
        DataFromClient d = DataFromClient.newInstance().setProcessorId(1008)
                .setJobDispatchId(JobDispatchConst.LOGIC_ROSTER)
                .setActionId(7)
                .setNewData(newData);
        return invokeReadService(d);
    }

    /**
     * 获取用户好友列表（1008-2-7），返回 parseRosterJson 可解析的好友数组
     */
    public static DataFromServer queryRosterFromServer(String local_uid) {
        // The friend list request is the submitFriendAction envelope with only local_uid in the
        // body. Its return value is the array text that parseRosterJson reads.
        return submitFriendAction(new Gson().toJson(RestHashMap.create().with("local_uid", local_uid)));
    }

    public static ArrayList<UserEntity> parseRosterJson(String jsonStr) {
        // An alias of parseFriendList; both build an ArrayList of UserEntity with Gson.
        return parseFriendList(jsonStr);
    }

    public static DataFromServer queryUsersByCondition(String local_uid, String sex_condition, String online_condition) {
        // Both conditions are sent as the strings the caller passes in. This method does not check
        // them or map them to other values.
        return invokeDefaultService(DataFromClient.newInstance().setProcessorId(1008)
                .setJobDispatchId(JobDispatchConst.LOGIC_SNS)
                .setActionId(23)
                .setNewData(new Gson().toJson(RestHashMap.create()
                        .with("local_uid", local_uid).with("sex_condition", sex_condition).with("online_condition", online_condition))));
    }

    /**
     * 拉黑或取消拉黑好友
     */
    public static DataFromServer setFriendBlock(String local_uid, String friend_uid, int block) {
        // Goes to LOGIC_DELETE$FRIEND with action 8, with block as a JSON number. deleteFriend
        // uses action 7 under the same dispatch, and isFriendBlocked reads a block of 1 as
        // blocked.
        return invokeDefaultService(DataFromClient.newInstance().setProcessorId(1008)
                .setJobDispatchId(JobDispatchConst.LOGIC_DELETE$FRIEND)
                .setActionId(8)
                .setNewData(new Gson().toJson(RestHashMap.create()
                        .with("local_uid", local_uid).with("friend_uid", friend_uid).with("block", block))));
    }

    /**
     * 从服务器获取用户列表
     *
     * @param jsonStr
     * @return
     */
    public static ArrayList<UserEntity> parseUserListResult(String jsonStr) {
        // The anonymous TypeToken subclass keeps the generic element type at runtime, so Gson
        // builds UserEntity objects instead of generic maps.
        TypeToken<ArrayList<UserEntity>> typeToken = new TypeToken<ArrayList<UserEntity>>() {
        };
        return new Gson().fromJson(jsonStr, typeToken.getType());
    }

    /**
     * query chat history
     *
     * @return
     */
    public static DataFromServer queryChatHistory(String luid, String ruid, long starttimestamp, long endtimestamp, String fingerprint) {
        DataFromClient d;
        // The two branches build the same body, except that startFingerprint is added only when
        // fingerprint is neither null nor empty. For example, with fingerprint "" the body holds
        // luid, ruid, orderby 0, both timestamps, includestarttimestamp 0, includeendtimestamp 1
        // and rowcount, with no startFingerprint key.
        if (!TextUtils.isEmpty(fingerprint)) {
            // 带起始指纹
            d = DataFromClient.newInstance().setProcessorId(1008).setJobDispatchId(JobDispatchConst.LOGIC_COMMON_QUERY_MGR).setActionId(9).
                    setNewData(new Gson().toJson(RestHashMap.create().with("luid", luid).with("ruid", ruid).with("orderby", 0).with("starttimestamp", starttimestamp).with("startFingerprint", fingerprint)
                            .with("endtimestamp", endtimestamp).with("includestarttimestamp", 0).with("includeendtimestamp", 1).with("rowcount", 100000000)));
        } else {
            // 不带起始指纹
            d = DataFromClient.newInstance().setProcessorId(1008).setJobDispatchId(JobDispatchConst.LOGIC_COMMON_QUERY_MGR).setActionId(9).
                    setNewData(new Gson().toJson(RestHashMap.create().with("luid", luid).with("ruid", ruid).with("orderby", 0).with("starttimestamp", starttimestamp)
                            .with("endtimestamp", endtimestamp).with("includestarttimestamp", 0).with("includeendtimestamp", 1).with("rowcount", 100000000)));
        }

        // Sent on the read path, which prefers read_service and falls back to the default service.
        return invokeReadService(d);
    }

    /**
     * 同步服务器消息指纹表
     *
     * @return
     */
    public static DataFromServer queryFingerprintRaw(String newData) {
        // newData is taken as is, so the caller builds the whole JSON body for LOGIC_MESSAGES
        // action 7.
        DataFromClient d = DataFromClient.newInstance().setProcessorId(1008).
                setJobDispatchId(JobDispatchConst.LOGIC_MESSAGES).
                setActionId(7).
                setNewData(newData);

        return invokeReadService(d);
    }

    /**
     * 根据指纹查询消息，指纹为空时返回 null
     *
     * @return
     */
    public static DataFromServer queryMessageByFingerprint(String fingerprint) {
        // A null or empty fingerprint returns null before any request is built. Callers get the
        // same null when no service is registered, so one null check covers both cases.
        if (TextUtils.isEmpty(fingerprint)) {
            return null;
        }
        DataFromClient d = DataFromClient.newInstance().setProcessorId(1008).
                setJobDispatchId(JobDispatchConst.LOGIC_MESSAGES).
                setActionId(26).
                setNewData(new Gson().toJson(RestHashMap.create().with("fingerprint", fingerprint)));
        return invokeReadService(d);
    }

    /**
     * 根据类型获取资源
     *
     * @param user_uid
     * @param res_type
     * @return
     */
    public static DataFromServer queryResourceByType(String user_uid, int res_type) {
        // res_type is sent as a number. Unlike the read requests around it, this one goes through
        // the default service rather than invokeReadService.
        DataFromClient d = DataFromClient.newInstance().setProcessorId(1008).
                setJobDispatchId(JobDispatchConst.LOGIC_MGR$PROFILE).
                setActionId(9).
                setNewData(new Gson().toJson(RestHashMap.create().with("user_uid", user_uid).with("res_type", res_type)));
        return invokeDefaultService(d);
    }

    /** Deletes one of the user's profile resources (photo or voice) by its file name. */
    public static DataFromServer deleteResource(String user_uid, String fileName) {
        // The key here is file_name, while submitResource sends fileName.
        return invokeDefaultService(DataFromClient.newInstance().setProcessorId(1008)
                .setJobDispatchId(JobDispatchConst.LOGIC_MGR$PROFILE)
                .setActionId(10)
                .setNewData(new Gson().toJson(RestHashMap.create().with("user_uid", user_uid).with("file_name", fileName))));
    }

    /**
     * 解析返回的UserEntity的json数组<br>
     *
     * @param jsonStr
     * @return
     */
    public static ArrayList<UserEntity> parseFriendList(String jsonStr) {
        // Uses the same TypeToken approach as parseUserListResult. parseUserList below behaves the
        // same way for the same input.
        return new Gson().fromJson(jsonStr, new TypeToken<ArrayList<UserEntity>>() {
        }.getType());
    }

    /**
     * 解析返回的UserEntity的json数组<br>
     *
     * @param jsonStr
     * @return
     */
    public static ArrayList<UserEntity> parseUserList(String jsonStr) {
        return new Gson().fromJson(jsonStr, new TypeToken<ArrayList<UserEntity>>() {
        }.getType());
    }

    public static ArrayList<GroupMemberEntity> parseGroupMemberList(String jsonStr) {
        // Gson maps each array element to a GroupMemberEntity by field name. The text "[]" yields
        // an empty list.
        return new Gson().fromJson(jsonStr, new TypeToken<ArrayList<GroupMemberEntity>>() {
        }.getType());
    }

    public static ArrayList<GroupEntity> parseGroupList(String jsonStr) {
        return new Gson().fromJson(jsonStr, new TypeToken<ArrayList<GroupEntity>>() {
        }.getType());
    }

    /**
     * 解析用户信息，并把 token 中的 "--" 转义为 "%2D%2D"
     */
    public static UserEntity parseUserEntityEscaped(String s) {
        // Gson parses the whole object first. The escape is then applied only to the parsed token,
        // so other fields keep any "--" they contain, and a null user is returned as is.
        UserEntity user = new Gson().fromJson(s, UserEntity.class);
        if (user != null) {
            String token = user.getToken();
            // Every non-overlapping "--" is replaced, scanning from the left. For example,
            // "ab--cd" becomes "ab%2D%2Dcd" and "a---b" becomes "a%2D%2D-b", while a null or empty
            // token is left alone.
            if (!TextUtils.isEmpty(token) && token.contains("--")) {
                user.setToken(token.replace("--", "%2D%2D"));
            }
        }
        return user;
    }

    public static UserEntity parseUserEntity(String s) {
        // The same parse without the token escape, so a token containing "--" comes back
        // unchanged.
        return new Gson().fromJson(s, UserEntity.class);
    }

    public static GroupEntity parseGroupEntity(String s) {
        // The literal string "0" gets null before Gson sees it. Any other text, including an empty
        // string, goes to Gson.
        if ("0".equals(s)) {
            return null;
        }
        return new Gson().fromJson(s, GroupEntity.class);
    }

    /**
     * 创建普通群
     *
     * @param owner_uid
     * @param owner_nickname
     * @param members
     * @return
     */
    public static DataFromServer createGroup(String owner_uid, String owner_nickname, ArrayList members) {
        // members is first encoded to JSON text and then stored as a string inside the outer
        // object, so it arrives as an escaped string value rather than a nested array. For a list
        // holding "u1" and "u2", the body holds "members":"[\"u1\",\"u2\"]".
        DataFromClient d = DataFromClient.newInstance().setProcessorId(1016)
                .setJobDispatchId(JobDispatchConst.LOGIC_GROUP_BASE_MGR)
                .setActionId(7)
                .setNewData(new Gson().toJson(RestHashMap.create()
                        .with("owner_uid", owner_uid)
                        .with("owner_nickname", owner_nickname)
                        .with("g_type", "0")
                        .with("autoClearMessageTime", 36500)
                        .with("members", new Gson().toJson(members))));
        return invokeDefaultService(d);
    }

    public static DataFromServer createSecretGroup(String owner_uid, String owner_nickname, ArrayList members) {
        // Differs from createGroup only in g_type, which is "10" instead of "0". Both send
        // autoClearMessageTime 36500, and members is encoded in the same two steps.
        DataFromClient d = DataFromClient.newInstance().setProcessorId(1016)
                .setJobDispatchId(JobDispatchConst.LOGIC_GROUP_BASE_MGR)
                .setActionId(7)
                .setNewData(new Gson().toJson(RestHashMap.create()
                        .with("owner_uid", owner_uid)
                        .with("owner_nickname", owner_nickname)
                        .with("g_type", "10")
                        .with("autoClearMessageTime", 36500)
                        .with("members", new Gson().toJson(members))));
        return invokeDefaultService(d);
    }

    /**
     * 查询群信息
     *
     * @param g_id
     * @param my_user_id
     * @return
     */
    public static DataFromServer queryGroupInfo(String g_id, String my_user_id) {
        // The group id goes under gid and the caller's uid under my_user_id. The request takes the
        // read path.
        DataFromClient d = DataFromClient.newInstance().setProcessorId(1016)
                .setJobDispatchId(JobDispatchConst.LOGIC_GROUP_QUERY_MGR)
                .setActionId(8)
                .setNewData(new Gson().toJson(RestHashMap.create()
                        .with("gid", g_id)
                        .with("my_user_id", my_user_id)));
        return invokeReadService(d);
    }

    /**
     * @param userUid
     * @return
     */
    public static DataFromServer queryUserGroups(String userUid) {
        // userUid itself becomes newData, with no JSON wrapping, unlike most requests here.
        // queryGroupMembers does the same with a group id.
        DataFromClient d = DataFromClient.newInstance().setProcessorId(1016)
                .setJobDispatchId(JobDispatchConst.LOGIC_GROUP_QUERY_MGR)
                .setActionId(7)
                .setNewData(userUid);
        return invokeReadService(d);
    }

    public static GroupEntity parseGroupEntityJson(String s) {
        // A plain Gson parse with no special case, unlike parseGroupEntity, which maps "0" to
        // null.
        return new Gson().fromJson(s, GroupEntity.class);
    }

    public static DataFromServer getNoticeSummary(String src_uid) {
        // Processor 1012 with dispatch 21 is shared by getNoticeSummary, getSessionInfo and
        // queryLocalUserInfo. They are told apart by action 9, 24 and 23 respectively.
        DataFromClient d = DataFromClient.newInstance().setProcessorId(1012)
                .setJobDispatchId(21)
                .setActionId(9)
                .setNewData(new Gson()
                        .toJson(RestHashMap.create()
                                .with("src_uid", src_uid)));
        return invokeDefaultService(d);
    }

    public static DataFromServer getSessionInfo() {
        // No newData is set, so this request carries only the three ids.
        DataFromClient d = DataFromClient.newInstance().setProcessorId(1012)
                .setJobDispatchId(21)
                .setActionId(24);
        return invokeDefaultService(d);
    }

    public static DataFromServer queryLocalUserInfo(String localUid) {
        DataFromClient d = DataFromClient.newInstance().setProcessorId(1012)
                .setJobDispatchId(21)
                .setActionId(23)
                .setNewData(new Gson().toJson(RestHashMap.create().with("local_uid", localUid)));
        return invokeDefaultService(d);
    }

    public static DataFromServer queryGiftsByUser(String userUid) {
        // The gift requests share processor 1012 and LOGIC_GIFTANDSCORE, and action 7, 22 or 8
        // picks between them.
        DataFromClient d = DataFromClient.newInstance().setProcessorId(1012)
                .setJobDispatchId(JobDispatchConst.LOGIC_GIFTANDSCORE)
                .setActionId(7)
                .setNewData(new Gson().toJson(RestHashMap.create().with("user_uid", userUid)));
        return invokeDefaultService(d);
    }

    public static GiftProcessResult parseGiftProcessResult(String s) {
        return new Gson().fromJson(s, GiftProcessResult.class);
    }

    public static DataFromServer queryGifRecord(String localUid, String gifIdent) {
        // The identifier goes under gif_ident here, while sendGift sends gift_ident.
        DataFromClient d = DataFromClient.newInstance().setProcessorId(1012)
                .setJobDispatchId(JobDispatchConst.LOGIC_GIFTANDSCORE)
                .setActionId(22)
                .setNewData(new Gson().toJson(RestHashMap.create()
                        .with("local_uid", localUid)
                        .with("gif_ident", gifIdent)));
        return invokeDefaultService(d);
    }

    public static DataFromServer sendGift(String src_uid, String dest_uid, String gift_ident) {
        DataFromClient d = DataFromClient.newInstance().setProcessorId(1012)
                .setJobDispatchId(JobDispatchConst.LOGIC_GIFTANDSCORE)
                .setActionId(8)
                .setNewData(new Gson().toJson(RestHashMap.create()
                        .with("src_uid", src_uid)
                        .with("dest_uid", dest_uid)
                        .with("gift_ident", gift_ident)));
        return invokeDefaultService(d);
    }

    public static DataFromServer queryGroupMembers(String groupId) {
        // The raw groupId string becomes newData, and the request goes through the read path.
        DataFromClient d = DataFromClient.newInstance().setProcessorId(1016)
                .setJobDispatchId(JobDispatchConst.LOGIC_GROUP_QUERY_MGR)
                .setActionId(9)
                .setNewData(groupId);
        return invokeReadService(d);
    }

    /**
     * 从 Google Play 安装时返回 "google"，否则返回 "android"
     */
    public static String getOsType(Context context) {
        // A null context returns "android" before any package manager call.
        if (context == null) {
            return "android";
        }
        try {
            String installer = context.getPackageManager()
                    .getInstallerPackageName(context.getPackageName());
            // The installer name can be null for an app installed outside a store. Putting the
            // constant first keeps equals from throwing in that case, and the method falls through
            // to "android".
            if ("com.android.vending".equals(installer)) {
                return "google";
            }
        } catch (Exception e) {
            // Any exception from the package manager is logged, and the default "android" is
            // returned, so this method never throws.
            Log.w("HttpRestHelper", "获取 osType 失败", e);
        }
        return "android";
    }

    public static DataFromServer checkAppUpdate(String clientVersion, Context appContext) {
        // osType is worked out before the envelope is built. Only processor 1010 is set, so the
        // dispatch and action ids keep their defaults.
        String osType = getOsType(appContext);
        return invokeDefaultService(
                DataFromClient.newInstance().setProcessorId(1010)
                        .setNewData(new Gson().toJson(RestHashMap.create()
                                .with("clientCurrentVersion", clientVersion)
                                .with("osType", osType))));
    }

    /**
     * 修改好友备注等信息
     */
    public static DataFromServer updateFriendRemark(String remark, String mobileNum, String moreDesc, String uid, String friend_uid, int mute) {
        // mute is sent as a number next to the remark fields. The two uids go under user_uid and
        // friend_user_uid, the same keys setAutoClearTime uses.
        DataFromClient d = DataFromClient.newInstance().setProcessorId(1008)
                .setJobDispatchId(JobDispatchConst.LOGIC_ROSTER)
                .setActionId(8)
                .setNewData(new Gson()
                        .toJson(RestHashMap.create().with("remark", remark).with("mobile_num", mobileNum).with("more_desc", moreDesc).with("user_uid", uid).with("friend_user_uid", friend_uid)
                                .with("mute", mute)));
        return invokeDefaultService(d);
    }

    public static DataFromServer checkFriendship(String srcUid, String friendUid) {
        // src_uid and dest_uid are sent under LOGIC_COMMON_QUERY_MGR action 22, on the read path.
        DataFromClient d = DataFromClient.newInstance().setProcessorId(1008)
                .setJobDispatchId(JobDispatchConst.LOGIC_COMMON_QUERY_MGR)
                .setActionId(22)
                .setNewData(new Gson()
                        .toJson(RestHashMap.create()
                                .with("src_uid", srcUid)
                                .with("dest_uid", friendUid)));
        return invokeReadService(d);
    }

    public static DataFromServer setAutoClearTime(String uid, String friend_uid, int autoClearTime) {
        // This is a per-friend setting under dispatch 1, action 30. The group counterpart is
        // setGroupAutoClear, which uses processor 1016.
        DataFromClient d = DataFromClient.newInstance().setProcessorId(1008)
                .setJobDispatchId(1)
                .setActionId(30)
                .setNewData(new Gson()
                        .toJson(RestHashMap.create().with("user_uid", uid).with("friend_user_uid", friend_uid)
                                .with("autoClearMessageTime", autoClearTime)));
        return invokeDefaultService(d);
    }

    public static DataFromServer setGroupAutoClear(String g_id, String owner_uid, int autoClearTime) {
        DataFromClient d = DataFromClient.newInstance().setProcessorId(1016)
                .setJobDispatchId(JobDispatchConst.LOGIC_GROUP_BASE_MGR)
                .setActionId(28)
                .setNewData(new Gson()
                        .toJson(RestHashMap.create().with("g_id", g_id).with("owner_uid", owner_uid).with("autoClearMessageTime", autoClearTime)));
        return invokeDefaultService(d);
    }

    /**
     * 解析'查询消息是否存在（根据指纹）'接口返回<br>
     *
     * @param jsonStr
     * @return
     */
    public static ExistsResult parseMessageExistsByFingerprintFromServer(String jsonStr) {

        // Null or empty text yields (false, 0) without any parsing.
        if (TextUtils.isEmpty(jsonStr)) {
            return new ExistsResult(false, 0L);
        }
        try {
            JSONObject json = JSON.parseObject(jsonStr);
            // A missing exists key also yields (false, 0), whatever else the object contains.
            if (json != null && json.containsKey("exists")) {
                // 兼容两种格式：exists: "0"/"1"（字符串）或 exists: 1（整数）
                String existsValue = json.getString("exists");
                // Tracing the cases: the string "1" or the number 1 gives getString "1", which
                // means true. "0" or 0 gives "0", which means false without evaluating the rest. A
                // JSON boolean true gives "true", which is neither, so getBooleanValue decides and
                // returns true.
                boolean exists = ("1".equals(existsValue)) || (!"0".equals(existsValue) && (json.getBooleanValue("exists") || json.getIntValue("exists") == 1));
                // 读取服务器返回的消息时间戳
                long msgTime = json.getLongValue("msg_time2");
                // msg_time2 is read even when exists is false, and getLongValue yields 0 when it
                // is missing. So {"exists":1} gives (true, 0), and {"exists":1,"msg_time2":12345}
                // gives (true, 12345).
                return new ExistsResult(exists, msgTime);
            }
            return new ExistsResult(false, 0L);
        } catch (Exception e) {
            // A parse error is logged and reported as (false, 0), the same value a missing message
            // produces.
            Log.w("HttpRestHelper", "parseMessageExistsByFingerprintFromServer failed", e);
            return new ExistsResult(false, 0L);
        }
    }

    /**
     * '查询消息是否存在（根据指纹）'接口返回的结果封装
     */
    public static class ExistsResult {
        /** 消息是否存在 */
        public final boolean exists;
        /** 服务器返回的消息时间戳，不存在时为 0 */
        public final long msgTime;

        /**
         * Both fields are final and set only here, so an ExistsResult does not change after
         * construction.
         */
        public ExistsResult(boolean exists, long msgTime) {
            this.exists = exists;
            this.msgTime = msgTime;
        }
    }

    /**
     * 二维码登录确认请求
     *
     * @param scene
     * @param qrContent 二维码内容
     * @param token
     * @return DataFromServer
     */
    public static DataFromServer confirmPcLoginFromServer(String scene, String qrContent, String token) {
        // Uses processor 1019 under LOGIC_PC_LOGIN with action 3. Only scene and qrContent go into
        // the JSON body.
        DataFromClient d = DataFromClient.newInstance()
                .setProcessorId(1019)
                .setJobDispatchId(JobDispatchConst.LOGIC_PC_LOGIN)
                .setActionId(3)
                .setNewData(new Gson().toJson(RestHashMap.create().with("scene", scene).with("qrContent", qrContent)));
        // The token from the argument is set on the envelope rather than in the body, and device
        // is set to 0. Both are in place before invoke reads d.
        d.setToken(token);
        d.setDevice(0);
        return invokeDefaultService(d);
    }

    /**
     * 解析"二维码登录确认"接口返回结果
     *
     * @param jsonStr 服务器返回的 JSON 字符串
     * @return 解析失败返回 null
     */
    public static com.selvanor.chat.http.logic.dto.PcLoginConfirmResult parsePcLoginConfirmFromServer(String jsonStr) {

        // Null or empty text returns null, and so does a Gson failure below, so a null result
        // covers both cases.
        if (TextUtils.isEmpty(jsonStr)) {
            return null;
        }
        try {
            return new Gson().fromJson(jsonStr, PcLoginConfirmResult.class);
        } catch (Exception e) {
            Log.w("HttpRestHelper", "parsePcLoginConfirmFromServer failed", e);
        }
        return null;
    }

    /**
     * 解析"通过钱包地址查询用户"接口返回结果
     *
     * @param jsonStr 服务器返回的 JSON 字符串
     * @return UserEntity 对象，解析失败返回 null
     */
    public static com.selvanor.chat.http.logic.dto.UserEntity parseQueryUidByWalletFromServer(String jsonStr) {

        if (TextUtils.isEmpty(jsonStr)) {
            return null;
        }
        try {
            // The text is trimmed before parsing, so leading or trailing whitespace does not reach
            // Gson. An exception is logged and the method returns null.
            return new Gson().fromJson(jsonStr.trim(),
                    com.selvanor.chat.http.logic.dto.UserEntity.class);
        } catch (Exception e) {
            Log.w("HttpRestHelper", "parseQueryUidByWalletFromServer failed", e);
        }
        return null;
    }

    /**
     * 群禁言开关
     *
     * @param mute
     * @param g_id     群ID
     * @param owner_uid
     * @return DataFromServer
     */
    public static DataFromServer setGroupMute(int mute, String g_id, String owner_uid) {
        // The owner's uid goes under user_uid and the group id under gid, not under the g_id key
        // that setGroupAutoClear uses.
        DataFromClient d = DataFromClient.newInstance().setProcessorId(1016)
                .setJobDispatchId(JobDispatchConst.LOGIC_GROUP_BASE_MGR)
                .setActionId(27)
                .setNewData(new Gson()
                        .toJson(RestHashMap.create()
                                .with("mute", mute)
                                .with("gid", g_id)
                                .with("user_uid", owner_uid)));
        return invokeDefaultService(d);
    }

    public static DataFromServer inviteGroupMembers(String src_from, String invite_uid, String invite_nickname, String invite_to_gid, ArrayList members) {
        // This overload passes isInviterConfirmFlag as true. By default, then, a failed invite
        // with a code other than 1 shows the operation-failed toast.
        return inviteGroupMembers(src_from, invite_uid, invite_nickname, invite_to_gid, members, true);
    }

    public static DataFromServer inviteGroupMembers(String src_from, String invite_uid, String invite_nickname, String invite_to_gid, ArrayList members, boolean isInviterConfirmFlag) {
        DataFromClient d = DataFromClient.newInstance().setProcessorId(1016)
                .setJobDispatchId(JobDispatchConst.LOGIC_GROUP_BASE_MGR)
                .setActionId(24)
                .setNewData(new Gson()
                        .toJson(RestHashMap.create()
                                .with("src_from", src_from)
                                .with("invite_uid", invite_uid)
                                .with("invite_nickname", invite_nickname)
                                .with("invite_to_gid", invite_to_gid)
                                // members是要邀请的群成员
                                .with("members", new Gson().toJson(members))));
        // true selects invokeDefaultServiceNotifying, the only use of that path in this class.
        // false uses the silent default path.
        if (isInviterConfirmFlag) {
            // 失败时提示用户
            return invokeDefaultServiceNotifying(d);
        } else {
            return invokeDefaultService(d);
        }
    }

    /**
     * 移除群成员
     *
     * @param del_opr_uid
     * @param del_opr_nickname
     * @param gid
     * @param members
     * @return
     */
    public static DataFromServer removeGroupMembers(String del_opr_uid, String del_opr_nickname, String gid, ArrayList members) {
        // members is encoded in the same two steps as in createGroup, so it arrives as a string
        // value holding JSON array text.
        DataFromClient d = DataFromClient.newInstance().setProcessorId(1016)
                .setJobDispatchId(JobDispatchConst.LOGIC_GROUP_BASE_MGR)
                .setActionId(23)
                .setNewData(new Gson()
                        .toJson(RestHashMap.create()
                                .with("del_opr_uid", del_opr_uid)
                                .with("del_opr_nickname", del_opr_nickname)
                                .with("gid", gid)
                                .with("members", new Gson().toJson(members))));
        return invokeDefaultService(d);
    }

    public static DataFromServer sendGroupOwnerRequest(String owner_uid, String owner_nickname, String g_id) {
        return invokeDefaultService(DataFromClient.newInstance().setProcessorId(1016)
                .setJobDispatchId(JobDispatchConst.LOGIC_GROUP_BASE_MGR)
                .setActionId(26)
                .setNewData(new Gson()
                        .toJson(RestHashMap.create().with("owner_uid", owner_uid).with("owner_nickname", owner_nickname).with("g_id", g_id))));
    }

    public static DataFromServer updateGroupName(String group_name, String gid, String modify_by_uid, String modify_by_nickname) {
        // Both the modifier's uid and nickname are sent alongside the new name.
        return invokeDefaultService(DataFromClient.newInstance().setProcessorId(1016)
                .setJobDispatchId(JobDispatchConst.LOGIC_GROUP_BASE_MGR)
                .setActionId(8)
                .setNewData(new Gson()
                        .toJson(RestHashMap.create().with("group_name", group_name).with("gid", gid).with("modify_by_uid", modify_by_uid).with("modify_by_nickname", modify_by_nickname))));
    }

    /**
     * 查询资源文件是否已存在
     *
     * @param file_md5       文件 MD5 值
     * @param user_uid       用户 UID
     * @param file_type
     * @return DataFromServer
     */
    public static DataFromServer queryFileExists(String file_md5, String user_uid, int file_type) {
        // Uses processor 1015 and LOGIC_FILE_MGR action 7 on the read path, with file_type sent as
        // a number. queryBigFileUploadInfo forwards here with its arguments unchanged.
        DataFromClient d = DataFromClient.newInstance().setProcessorId(1015)
                .setJobDispatchId(JobDispatchConst.LOGIC_FILE_MGR)
                .setActionId(7)
                .setNewData(new Gson()
                        .toJson(RestHashMap.create()
                                .with("file_md5", file_md5)
                                .with("user_uid", user_uid)
                                .with("file_type", file_type)));
        return invokeReadService(d);
    }

    // ===== Moments =====

    public static DataFromServer postMomentsUpload(String jsonData) {
        // Every moments request takes a caller-built JSON string as newData under processor 1009
        // and LOGIC_MOMENTS. Only the action id and whether the read or the write path is used
        // differ between them.
        return invokeMomentsWrite(DataFromClient.newInstance()
                .setProcessorId(1009)
                .setJobDispatchId(JobDispatchConst.LOGIC_MOMENTS)
                .setActionId(23)
                .setNewData(jsonData));
    }

    public static DataFromServer queryMomentsList(String jsonData) {
        // Reads go through invokeMomentsRead, which falls back to the moments write service when
        // the read service is not registered.
        return invokeMomentsRead(DataFromClient.newInstance()
                .setProcessorId(1009)
                .setJobDispatchId(JobDispatchConst.LOGIC_MOMENTS)
                .setActionId(26)
                .setNewData(jsonData));
    }

    public static DataFromServer queryMomentsDetail(String jsonData) {
        return invokeMomentsRead(DataFromClient.newInstance()
                .setProcessorId(1009)
                .setJobDispatchId(JobDispatchConst.LOGIC_MOMENTS)
                .setActionId(5)
                .setNewData(jsonData));
    }

    public static DataFromServer postMomentsLike(String jsonData) {
        return invokeMomentsWrite(DataFromClient.newInstance()
                .setProcessorId(1009)
                .setJobDispatchId(JobDispatchConst.LOGIC_MOMENTS)
                .setActionId(24)
                .setNewData(jsonData));
    }

    public static DataFromServer postMomentsComment(String jsonData) {
        return invokeMomentsWrite(DataFromClient.newInstance()
                .setProcessorId(1009)
                .setJobDispatchId(JobDispatchConst.LOGIC_MOMENTS)
                .setActionId(2)
                .setNewData(jsonData));
    }

    public static DataFromServer postMomentsDelete(String jsonData) {
        return invokeMomentsWrite(DataFromClient.newInstance()
                .setProcessorId(1009)
                .setJobDispatchId(JobDispatchConst.LOGIC_MOMENTS)
                .setActionId(9)
                .setNewData(jsonData));
    }

    public static DataFromServer postMomentsUpdate(String jsonData) {
        return invokeMomentsWrite(DataFromClient.newInstance()
                .setProcessorId(1009)
                .setJobDispatchId(JobDispatchConst.LOGIC_MOMENTS)
                .setActionId(27)
                .setNewData(jsonData));
    }

    public static DataFromServer postMomentsShare(String jsonData) {
        // Action 0 is sent like any other action id here; the envelope is built the same way as
        // for the other writes.
        return invokeMomentsWrite(DataFromClient.newInstance()
                .setProcessorId(1009)
                .setJobDispatchId(JobDispatchConst.LOGIC_MOMENTS)
                .setActionId(0)
                .setNewData(jsonData));
    }

    public static DataFromServer postMomentsWrite(String jsonData) {
        return invokeMomentsWrite(DataFromClient.newInstance()
                .setProcessorId(1009)
                .setJobDispatchId(JobDispatchConst.LOGIC_MOMENTS)
                .setActionId(22)
                .setNewData(jsonData));
    }

    public static DataFromServer queryMomentsRead(String jsonData) {
        return invokeMomentsRead(DataFromClient.newInstance()
                .setProcessorId(1009)
                .setJobDispatchId(JobDispatchConst.LOGIC_MOMENTS)
                .setActionId(7)
                .setNewData(jsonData));
    }

    public static DataFromServer queryMomentsFeed(String jsonData) {
        return invokeMomentsRead(DataFromClient.newInstance()
                .setProcessorId(1009)
                .setJobDispatchId(JobDispatchConst.LOGIC_MOMENTS)
                .setActionId(8)
                .setNewData(jsonData));
    }

    public static DataFromServer submitUnlikeMomentPost(String jsonData) {
        return invokeMomentsWrite(DataFromClient.newInstance()
                .setProcessorId(1009)
                .setJobDispatchId(JobDispatchConst.LOGIC_MOMENTS)
                .setActionId(25)
                .setNewData(jsonData));
    }

    public static DataFromServer submitDeleteMomentComment(String jsonData) {
        return invokeMomentsWrite(DataFromClient.newInstance()
                .setProcessorId(1009)
                .setJobDispatchId(JobDispatchConst.LOGIC_MOMENTS)
                .setActionId(3)
                .setNewData(jsonData));
    }

    public static DataFromServer submitReportMomentPost(String jsonData) {
        return invokeMomentsWrite(DataFromClient.newInstance()
                .setProcessorId(1009)
                .setJobDispatchId(JobDispatchConst.LOGIC_MOMENTS)
                .setActionId(10)
                .setNewData(jsonData));
    }

    /** Moments 读请求，优先走 moments_read_service；不可用时改走 moments_write_service */
    private static DataFromServer invokeMomentsRead(DataFromClient d) {
        HttpServiceManager manager = HttpServiceManager.getInstance();
        DataFromServer result = null;
        // moments_read_service is tried first. If it is not registered, moments_write_service
        // handles the read instead. The default service is never used, so with neither service
        // registered, result stays null.
        RequestService remoteReadService = manager.getService("moments_read_service");
        if (remoteReadService != null) {
            result = remoteReadService.invoke(d);
        } else {
            RequestService remoteWriteService = manager.getService("moments_write_service");
            if (remoteWriteService != null) {
                result = remoteWriteService.invoke(d);
            }
        }
        // The logger is called before handleResponse and is called even when result is null, so
        // the request is passed to it in every case.
        MomentsHttpLogger.logResponse(d, result);
        // notifying is false, so moments failures are logged but no toast is shown. A response
        // with code 1 still raises the token dialog once.
        return handleResponse(result, false);
    }

    /** Moments 写请求 */
    private static DataFromServer invokeMomentsWrite(DataFromClient d) {
        HttpServiceManager manager = HttpServiceManager.getInstance();
        DataFromServer result = null;
        // Writes have no fallback. Without moments_write_service the request is not sent, and null
        // is returned after the logging call.
        RequestService remoteWriteService = manager.getService("moments_write_service");
        if (remoteWriteService != null) {
            result = remoteWriteService.invoke(d);
        }
        MomentsHttpLogger.logResponse(d, result);
        return handleResponse(result, false);
    }

    public static DataFromServer queryFriendInfo(boolean useMail, String friendMail, String friendUid) {
        String local_uid = null;
        // local_uid stays null when no local user info is loaded, and it is then put into the map
        // as null.
        if (MyApplication.getInstance().getCoreManager().getLocalUserInfo() != null) {
            local_uid = MyApplication.getInstance().getCoreManager().getLocalUserInfo().getUser_uid();
        }
        // useMail becomes the string "1" or "0" rather than a JSON boolean. The request goes
        // through the read path under LOGIC_SNS action 8.
        return invokeReadService(DataFromClient.newInstance().setProcessorId(1008)
                .setJobDispatchId(JobDispatchConst.LOGIC_SNS)
                .setActionId(8)
                .setNewData(new Gson()
                        .toJson(RestHashMap.create().with("use_mail", useMail?"1":"0").with("friend_mail", friendMail).with("friend_uid", friendUid).with("my_uid", local_uid))));
    }

    /**
     * Asks the server to mail a password reset link to this address (forgotten password).
     */
    public static DataFromServer submitForgetPassword(String mail) {
        return invokeDefaultService(DataFromClient.newInstance().setProcessorId(1008)
                .setJobDispatchId(1)
                .setActionId(31)
                .setNewData(new Gson().toJson(RestHashMap.create().with("user_mail", mail))));
    }

    public static DataFromServer sendEmailInvite(String receiver_mail, String local_nickname, String local_mail, String local_uid) {
        // The invitation is sent under LOGIC_SNS action 7, with the sender's nickname, mail and
        // uid in the body.
        DataFromClient d = DataFromClient.newInstance().setProcessorId(1008)
                .setJobDispatchId(JobDispatchConst.LOGIC_SNS)
                .setActionId(7)
                .setNewData(new Gson()
                        .toJson(RestHashMap.create().with("receiver_mail", receiver_mail).with("local_nickname", local_nickname).with("local_mail", local_mail).with("local_uid", local_uid)));
        // Like submitRawRequest, this sets doInput to false on d before the envelope is handed to
        // invoke.
        d.setDoInput(false);
        return invokeDefaultService(d);
    }

    public static AutoUpdateInfoFromServer parseAutoUpdateInfo(String jsonStr) {
        return new Gson().fromJson(jsonStr, AutoUpdateInfoFromServer.class);
    }

    public static DataFromServer transferGroupOwner(String old_owner_uid, String new_owner_uid, String new_owner_nickname, String g_id) {
        // Uses action 25 under LOGIC_GROUP_BASE_MGR. The new owner's nickname is sent together
        // with both uids.
        return invokeDefaultService(DataFromClient.newInstance().setProcessorId(1016)
                .setJobDispatchId(JobDispatchConst.LOGIC_GROUP_BASE_MGR)
                .setActionId(25)
                .setNewData(new Gson()
                        .toJson(RestHashMap.create().with("old_owner_uid", old_owner_uid).with("new_owner_uid", new_owner_uid).with("new_owner_nickname", new_owner_nickname).with("g_id", g_id))));
    }

    public static DataFromServer updateGroupType(String g_id, String owner_uid, String g_type) {
        // g_type is passed as a string, in the same form as the "0" and "10" values sent when a
        // group is created.
        return invokeDefaultService(DataFromClient.newInstance().setProcessorId(1016)
                .setJobDispatchId(JobDispatchConst.LOGIC_GROUP_BASE_MGR)
                .setActionId(29)
                .setNewData(new Gson().toJson(RestHashMap.create().with("g_id", g_id).with("owner_uid", owner_uid).with("g_type", g_type))));
    }

    public static DataFromServer updateGroupAvatar(String g_id, String owner_uid, String g_avatar_file_name) {
        return invokeDefaultService(DataFromClient.newInstance().setProcessorId(1016)
                .setJobDispatchId(JobDispatchConst.LOGIC_GROUP_BASE_MGR)
                .setActionId(30)
                .setNewData(new Gson()
                        .toJson(RestHashMap.create().with("g_id", g_id).with("owner_uid", owner_uid).with("g_avatar_file_name", g_avatar_file_name))));
    }

    public static DataFromServer updateGroupNotice(String g_notice, String g_notice_updateuid, String g_id) {
        // Under processor 1016 and LOGIC_GROUP_BASE_MGR the actions map as follows: 7 create (both
        // kinds), 8 name, 9 nickname in group, 22 notice, 23 remove members, 24 invite, 25
        // transfer, 26 owner request, 27 mute, 28 auto clear, 29 type, 30 avatar.
        return invokeDefaultService(DataFromClient.newInstance().setProcessorId(1016)
                .setJobDispatchId(JobDispatchConst.LOGIC_GROUP_BASE_MGR)
                .setActionId(22)
                .setNewData(new Gson()
                        .toJson(RestHashMap.create().with("g_notice", g_notice).with("g_notice_updateuid", g_notice_updateuid).with("g_id", g_id))));
    }

    public static DataFromServer updateGroupNickname(String nickname_ingroup, String gid, String user_uid) {
        return invokeDefaultService(DataFromClient.newInstance().setProcessorId(1016)
                .setJobDispatchId(JobDispatchConst.LOGIC_GROUP_BASE_MGR)
                .setActionId(9)
                .setNewData(new Gson()
                        .toJson(RestHashMap.create().with("nickname_ingroup", nickname_ingroup).with("gid", gid).with("user_uid", user_uid))));
    }

    public static DataFromServer queryUserSettings(String user_uid) {
        // 查询当前用户的设置信息
        DataFromClient d = DataFromClient.newInstance().setProcessorId(1008)
                .setJobDispatchId(JobDispatchConst.LOGIC_COMMON_QUERY_MGR)
                .setActionId(24)
                .setNewData(new Gson().toJson(RestHashMap.create().with("user_uid", user_uid)));
        // Sent under LOGIC_COMMON_QUERY_MGR action 24, through the default service rather than the
        // read path.
        return invokeDefaultService(d);
    }

    public static DataFromServer deleteFriend(String local_uid, String friend_uid) {
        // A plain HashMap of strings is used instead of RestHashMap. The body is still one JSON
        // object holding local_uid and friend_uid.
        HashMap<String, String> map = new HashMap<>();
        map.put("local_uid", local_uid);
        map.put("friend_uid", friend_uid);
        return invokeDefaultService(DataFromClient.newInstance()
                .setProcessorId(1008)
                .setJobDispatchId(JobDispatchConst.LOGIC_DELETE$FRIEND)
                .setActionId(7)
                .setNewData(new Gson()
                        .toJson(map)));
    }

    private static void showOperationFailedToast() {
        // Reads the message from MyApplication's resources each time it runs. It has to run on the
        // main thread, which is why handleResponse posts it through uiHandler.
        WidgetUtils.showToast(MyApplication.getInstance(), MyApplication.getInstance().getString(R.string.operation_failed), WidgetUtils.ToastType.WARN);
    }

    private static DataFromServer handleResponse(DataFromServer ds, boolean notifying) {
        // A null response passes straight through as null with no dialog and no log line. This
        // happens when no service was found or when invoke returned null.
        if (ds == null) {
            return null;
        }
        if (!ds.isSuccess()) {
            // Code 1 is treated as an invalid token. It gets the dialog, but no log line and no
            // toast, even on the notifying path.
            if (ds.getCode() == 1) {
                // token 失效,只提示一次
                synchronized (HttpRestHelper.class) {
                if (!tokenInvalidNotified) {
                    tokenInvalidNotified = true;
                    com.selsatec.chat.utils.AppUtils.showTokenInvalidDialogAsync(MyApplication.getInstance(), MyApplication.getInstance().getString(com.selsatec.chat.R.string.token_invalid_title), MyApplication.getInstance().getString(com.selsatec.chat.R.string.token_invalid_content_for_http));
                }
                }
            } else {
                // 其他业务异常
                Object retVal = ds.getReturnValue();
                // A failed response's return value can be an Exception or any other object. An
                // exception is logged with its stack trace, anything else through toString, and
                // null as a fixed unknown-error text.
                final boolean isException = retVal instanceof Exception;
                // The toast is posted only for notifying calls, and only while an application
                // instance exists.
                if (notifying && MyApplication.getInstance() != null) {
                    uiHandler.post(() -> showOperationFailedToast());
                }
                if (isException) {
                    Log.e("HttpRestHelper", "服务器操作失败", (Exception) retVal);
                } else {
                    Log.e("HttpRestHelper", "服务器操作失败: " + (retVal != null ? retVal.toString() : "未知错误"));
                }
            }
        }
        // The response is returned unchanged whether it succeeded or failed, so callers still
        // check isSuccess themselves.
        return ds;
    }

    private static DataFromServer invokeDefaultServiceNotifying(DataFromClient d) {
        DataFromServer ds = null;
        // Performs the same lookup as invokeDefaultService; only the notifying flag passed to
        // handleResponse differs.
        RequestService remoteService = HttpServiceManager.getInstance().getDefaultService();
        if (remoteService != null) {
            ds = remoteService.invoke(d);
        }

        return handleResponse(ds, true);
    }

    /**
     * 调默认服务
     */
    private static DataFromServer invokeDefaultService(DataFromClient d) {
        DataFromServer ds = null;
        // Without a default service the request is never sent, and null comes back.
        RequestService remoteService = HttpServiceManager.getInstance().getDefaultService();
        if (remoteService != null) {
            ds = remoteService.invoke(d);
        }
        return handleResponse(ds, false);
    }

    private static DataFromServer invokeReadService(DataFromClient d) {
        HttpServiceManager manager = HttpServiceManager.getInstance();
        DataFromServer ds = null;
        // 优先走 read_service
        RequestService remoteService = manager.getService("read_service");
        // read_service is preferred. When it is absent the default service takes the request, and
        // when both are absent ds stays null.
        if (remoteService == null) {
            // read_service 不可用时走默认服务
            remoteService = manager.getDefaultService();
            if (remoteService != null) {
                ds = remoteService.invoke(d);
            }
        } else {
            ds = remoteService.invoke(d);
        }
        return handleResponse(ds, false);
    }
}
