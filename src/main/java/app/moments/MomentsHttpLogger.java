/*
 * Formats one moments HTTP exchange into a single multi-line debug log entry. logRequest prints
 * the interface number built from the processor, dispatch and action ids, the request fields, and
 * the business data and full body pretty-printed. logResponse prints success, code and
 * returnValue. Both entries are tagged through MomentsLog.getLogTag from the request. prettyJson
 * re-indents JSON text and leaves any other text unchanged.
 */
package app.moments;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.selvanor.framework.dto.DataFromClient;
import com.selvanor.framework.dto.DataFromServer;

/** 朋友圈 HTTP 请求/响应日志拼装 */
public abstract class MomentsHttpLogger {

    public static void logRequest(String url, DataFromClient request, String requestBody) {
        // A null request means nothing is logged here, while logResponse still logs when the
        // request is null.
        if (request == null) {
            return;
        }
        String interfaceNum = DataFromClient.constructHttpInterfaceNum(
                request.getProcessorId(), request.getJobDispatchId(), request.getActionId());
        StringBuilder sb = new StringBuilder();
        sb.append("\n========== 朋友圈 HTTP 请求 ==========\n");
        sb.append("URL: ").append(TextUtils.isEmpty(url) ? "(unknown)" : url).append("\n");
        sb.append("Method: POST\n");
        sb.append("接口编号: ").append(interfaceNum).append("\n");
        sb.append("processorId: ").append(request.getProcessorId()).append("\n");
        sb.append("jobDispatchId: ").append(request.getJobDispatchId()).append("\n");
        sb.append("actionId: ").append(request.getActionId()).append("\n");
        // token 不写入日志，仅标明是否存在
        sb.append("token: ").append(request.getToken() == null ? "null" : "***").append("\n");
        sb.append("device: ").append(request.getDevice()).append("\n");
        sb.append("doInput: ").append(request.isDoInput()).append("\n");
        Object newData = request.getNewData();
        if (newData != null) {
            sb.append("--- newData (业务 JSON) ---\n");
            // String.valueOf followed by prettyJson means JSON text is re-indented and other
            // objects appear as their toString.
            sb.append(prettyJson(String.valueOf(newData))).append('\n');
        }
        Object oldData = request.getOldData();
        if (oldData != null) {
            sb.append("--- oldData ---\n");
            sb.append(prettyJson(String.valueOf(oldData))).append('\n');
        }
        if (!TextUtils.isEmpty(requestBody)) {
            sb.append("--- 完整请求体 (DataFromClient JSON) ---\n");
            String body = prettyJson(requestBody);
            // The full body can contain the token, so every occurrence in the pretty-printed body
            // is masked. An empty token is skipped, because replacing an empty target would insert
            // the mask between every character.
            String token = request.getToken() == null ? "" : String.valueOf(request.getToken());
            if (!TextUtils.isEmpty(token)) {
                body = body.replace(token, "***");
            }
            sb.append(body).append('\n');
        }
        sb.append("======================================");
        Log.d(MomentsLog.getLogTag(request), sb.toString());
    }

    public static void logResponse(DataFromClient request, DataFromServer response) {
        String interfaceNum = request != null
                ? DataFromClient.constructHttpInterfaceNum(
                request.getProcessorId(), request.getJobDispatchId(), request.getActionId())
                : "(unknown)";
        StringBuilder sb = new StringBuilder();
        sb.append("\n========== 朋友圈 HTTP 响应 ==========\n");
        sb.append("接口编号: ").append(interfaceNum).append('\n');
        // A null response is logged explicitly rather than skipped, so a missing reply still
        // leaves an entry.
        if (response == null) {
            sb.append("(无响应，DataFromServer 为 null)\n");
        } else {
            sb.append("success: ").append(response.isSuccess()).append('\n');
            sb.append("code: ").append(response.getCode()).append('\n');
            Object returnValue = response.getReturnValue();
            if (returnValue != null) {
                sb.append("--- returnValue ---\n");
                sb.append(prettyJson(String.valueOf(returnValue))).append('\n');
            } else {
                sb.append("returnValue: (null)\n");
            }
        }
        sb.append("======================================");
        Log.d(MomentsLog.getLogTag(request), sb.toString());
    }

    private static String prettyJson(String json) {
        // Null or empty input gives an empty string.
        if (TextUtils.isEmpty(json)) {
            return "";
        }
        try {
            Object parsed = JSON.parse(json);
            // Passing true turns on indented output. Any exception from parsing or formatting
            // returns the raw text instead, so a bad payload still gets logged.
            return JSON.toJSONString(parsed, true);
        } catch (Exception ignored) {
            return json;
        }
    }
}
