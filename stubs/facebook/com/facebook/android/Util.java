// Stand-in for Facebook's Android SDK (com.facebook.android.Util), not the real SDK: openUrl does
// plain HTTP with java.net.
package com.facebook.android;

import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public final class Util {

	/**
	 * GET sends the params in the query, POST sends them form-encoded. Returns the answer's body;
	 * an answer other than 2xx throws an IOException.
	 */
	public static String openUrl(String url, String method, Bundle params) throws IOException {
		String query = encodeUrl(params);
		if (method.equals("GET") && query.length() > 0) {
			url = url + "?" + query;
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestMethod(method);
		if (!method.equals("GET")) {
			conn.setDoOutput(true);
			// This stub sends form-encoded fields, while the SDK posts multipart/form-data and
			// uploads byte-array params as files.
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(query.getBytes("UTF-8"));
			out.close();
		}
		// Where the SDK catches the failed read and returns the error stream's body instead, this
		// stub lets the exception through.
		InputStream in = conn.getInputStream();
		try {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				body.write(buf, 0, n);
			}
			return body.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	private static String encodeUrl(Bundle params) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (String key : params.keySet()) {
			if (sb.length() > 0) sb.append('&');
			sb.append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode(params.getString(key), "UTF-8"));
		}
		return sb.toString();
	}
}
