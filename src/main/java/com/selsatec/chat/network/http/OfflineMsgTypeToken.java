package com.selsatec.chat.network.http;

import com.selvanor.chat.http.logic.dto.OfflineMsgDTO;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * 解析离线消息列表的 TypeToken
 */
class OfflineMsgTypeToken extends TypeToken<ArrayList<OfflineMsgDTO>> {
}
