/*
 * Decides whether an image is already on the server with the expected fingerprint and size. It
 * checks that the fingerprint prefix in the photo name matches the message, builds the remote URL,
 * probes the remote byte length, and compares it with the local size. Every failed check returns
 * false. The probe tries HEAD first and falls back to a one-byte range GET, using a shared
 * OkHttpClient that is created lazily.
 */
package com.selsatec.chat.logic.chat_root.sendimg;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import chat.sendmedia.LocalImagePathHelper;

/**
 * 图片远程校验：对比 fp 分片与文件大小.
 */
abstract class RemoteImageVerifier
{
	private static final boolean ENABLED = true;
	private static final String TAG = "ImageS3Remote";
	private static volatile OkHttpClient httpClient;

	static boolean verifyRemoteImage(Context context, String photoName,
		long expectedFileSize, String expectedFingerPrint)
	{
		if (!isVerificationEnabled() || context == null)
			return false;

		if (TextUtils.isEmpty(photoName) || TextUtils.isEmpty(expectedFingerPrint))
			return false;

		// For example, u1/u2/F_abc.jpg gives F, which is compared without regard to case against
		// the trimmed message fingerprint.
		String fingerPrintFromPath = extractFingerPrint(photoName);
		if (fingerPrintFromPath == null || !fingerPrintFromPath.equalsIgnoreCase(
			expectedFingerPrint.trim()))
		{
			Log.d(TAG, "fp mismatch pathFp=" + fingerPrintFromPath
				+ " msgFp=" + expectedFingerPrint);
			return false;
		}

		String remoteUrl = LocalImagePathHelper.getImageUrl(
			context, photoName, false);
		// Only URLs starting with http are probed.
		if (TextUtils.isEmpty(remoteUrl) || !remoteUrl.startsWith("http"))
			return false;

		long remoteLength = probeRemoteLength(remoteUrl);
		if (remoteLength <= 0)
		{
			Log.d(TAG, "probe length failed url=" + remoteUrl);
			return false;
		}
		// An expected size of 0 skips this comparison, so only the remote length being positive
		// matters.
		if (expectedFileSize > 0 && remoteLength != expectedFileSize)
		{
			Log.d(TAG, "size mismatch remote=" + remoteLength
				+ " expected=" + expectedFileSize);
			return false;
		}
		return true;
	}

	private static boolean isVerificationEnabled()
	{
		return ENABLED;
	}

	private static String extractFingerPrint(String photoName)
	{
		// A name with no slash gives null, so a bare file name never verifies.
		if (photoName == null || !photoName.contains("/"))
		{
			return null;
		}
		String fileName = photoName.substring(photoName.lastIndexOf('/') + 1);
		int sep = fileName.indexOf('_');
		// No underscore, or an underscore as the first character, means there is no fingerprint
		// prefix.
		if (sep <= 0)
		{
			return null;
		}
		return fileName.substring(0, sep);
	}

	private static OkHttpClient getHttpClient()
	{
		// Double-checked locking on a volatile field means only one client is built, with
		// 15-second connect and read timeouts, and redirects are followed.
		if (httpClient == null)
		{
			synchronized (RemoteImageVerifier.class)
			{
				if (httpClient == null)
				{
					httpClient = new OkHttpClient.Builder()
						.connectTimeout(15, TimeUnit.SECONDS)
						.readTimeout(15, TimeUnit.SECONDS)
						.followRedirects(true)
						.build();
				}
			}
		}
		return httpClient;
	}

	private static long probeRemoteLength(String url)
	{
		try
		{
			Request headReq = new Request.Builder()
				.url(url)
				.head()
				.build();
			// try-with-resources closes the response body on every path.
			try (Response headResp = getHttpClient().newCall(headReq).execute())
			{
				if (headResp.isSuccessful())
				{
					long len = parseContentLength(headResp.header("Content-Length"));
					if (len > 0)
					{
						return len;
					}
				}
			}
		}
		catch (Exception e)
		{
			Log.d(TAG, "HEAD: " + e.getMessage());
		}

		try
		{
			// Asks for just the first byte. A 206 reply such as Content-Range "bytes 0-0/12345"
			// gives a total of 12345.
			Request getReq = new Request.Builder()
				.url(url)
				.header("Range", "bytes=0-0")
				.get()
				.build();
			try (Response getResp = getHttpClient().newCall(getReq).execute())
			{
				if (getResp.code() == 206)
				{
					long total = parseContentRangeTotal(getResp.header("Content-Range"));
					if (total > 0)
					{
						return total;
					}
				}
				// A server that ignores Range replies 200 with the full Content-Length.
				if (getResp.isSuccessful() && getResp.code() == 200)
				{
					long len = parseContentLength(getResp.header("Content-Length"));
					if (len > 0)
					{
						return len;
					}
				}
			}
		}
		catch (Exception e)
		{
			Log.d(TAG, "GET Range: " + e.getMessage());
		}
		return -1;
	}

	/**
	 * Returns -1 for a missing or non-numeric header, which callers treat as unknown.
	 */
	private static long parseContentLength(String header)
	{
		if (TextUtils.isEmpty(header))
		{
			return -1;
		}
		try
		{
			return Long.parseLong(header.trim());
		}
		catch (NumberFormatException e)
		{
			return -1;
		}
	}

	private static long parseContentRangeTotal(String header)
	{
		if (TextUtils.isEmpty(header))
		{
			return -1;
		}
		int slash = header.lastIndexOf('/');
		// A missing slash or a trailing slash gives -1; a non-numeric total such as * fails to
		// parse and also gives -1.
		if (slash < 0 || slash >= header.length() - 1)
		{
			return -1;
		}
		try
		{
			return Long.parseLong(header.substring(slash + 1).trim());
		}
		catch (NumberFormatException e)
		{
			return -1;
		}
	}
}
