/*
 * Two network helpers. One reports whether any network connection is active. The other posts a
 * photo file as multipart data to the face-detection service and returns the response body, which
 * the callers read as XML. The service address comes from a system property, with FACE_API_URL
 * used when it is unset.
 */
package com.tellerix;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Network helpers: the connection check and the call to the face-detection service.
 */
@SuppressWarnings("deprecation")
public class UtilsForFreakish {
	/** System property that points the app at the face-detection service. */
	public static final String FACE_API_PROPERTY 	= "tellerix.faceApiUrl";
	/**
	 * Used only when FACE_API_PROPERTY is not set.
	 */
	public static final String FACE_API_URL 		= "http://localhost:8081/detect";

	/* インターネット接続判定 */
	public static boolean isConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active, which counts as not
		// connected.
		return info != null && info.isConnected();
	}

	/* 写真を顔検出サービスへ送り、XMLの結果を返す */
	public static String DetectFace(String filePath) throws IOException {
		// The property is read on every call, so it can be changed at any time before a request.
		HttpPost post = new HttpPost(System.getProperty(FACE_API_PROPERTY, FACE_API_URL));
		MultipartEntity entity = new MultipartEntity();
		// Sent as the multipart field "image" and labelled JPEG whatever the file holds.
		entity.addPart("image", new FileBody(new File(filePath), "image/jpeg"));
		post.setEntity(entity);
		// Blocks until the response arrives, so on Android the caller must run this off the main
		// thread. Connection failures reach the caller as IOException.
		HttpResponse response = new DefaultHttpClient().execute(post);
		// The body is returned whatever the HTTP status is.
		return EntityUtils.toString(response.getEntity(), "UTF-8");
	}
}
