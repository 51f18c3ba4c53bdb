/*
 * Builds and reads the QR strings for joining a group. A join URL is the fixed scheme and path
 * followed by gid, "_" and the invite key. parseQrCode splits scanned text at its last '/' into
 * path and code, and the is* checks compare such a path with the known prefixes.
 */
package app.qrcode;

import android.util.Log;

public abstract class QrCodeUtils {

	private static final String TAG = "a";

    /**
     * 拼接字符串
     *
     * @return path+value
     */
    public static String concat(String path, String value) {
        return path + value;
    }


    /**
     * 构造加群url（这个url会被写入到二维码里）
     *
     * @param gid       群id
     * @param inviteKey 邀加群邀请码
     * @return 格式："Pigeon_chat://join_group/"+gid+"_"+inviteKey
     */
    public static String buildJoinGroupUrl(String gid, String inviteKey) {
        return concat("Pigeon_chat://join_group/", buildGroupKey(gid, inviteKey));
    }

    /**
     * 构造groupKey
     *
     * @param gid       群id
     * @param inviteKey 邀加群邀请码
     * @return 格式：gid+"_"+inviteKey
     */
    public static String buildGroupKey(String gid, String inviteKey) {
        return gid + "_" + inviteKey;
    }

    public static boolean isJoinGroupUrl(String path) {
        // Exact, case-sensitive match including the trailing '/', meant for the path from
        // parseQrCode.
        return "Pigeon_chat://join_group/".equals(path);
    }

    public static boolean isAddUserUrl(String path) {
        return "Pigeon_chat://add_user/".equals(path);
    }

    /**
     * 解析QRCODE字符串
     */
    public static ParsedQrCode parseQrCode(String qrcodeStr) {
		ParsedQrCode parsedQrCode = new ParsedQrCode();
		if (qrcodeStr != null) {
			try {
				String path = qrcodeStr.substring(0, qrcodeStr.lastIndexOf("/") + 1);
				String code = qrcodeStr.substring(qrcodeStr.lastIndexOf("/") + 1);
				parsedQrCode.setPath(path).setCode(code);
			} catch (Exception e) {
				Log.w(TAG, "无效的qrcodeStr=" + qrcodeStr);
			}
		}
		return parsedQrCode;
	}

	/**
	 * 保存二维码解析结果用的数据类
	 */
	public static class ParsedQrCode {
		/**
		 * Both fields stay null when the input is null.
		 */
		private String path = null;
		private String code = null;

		public String getPath() {
			return this.path;
		}

		public String getCode() {
			return this.code;
		}

		/**
		 * Returns this so that setPath and setCode chain, as parseQrCode does.
		 */
		public ParsedQrCode setPath(String path) {
			this.path = path;
			return this;
		}

		public ParsedQrCode setCode(String code) {
			this.code = code;
			return this;
		}
	}
}
