/*
 * Sends a JSON POST asynchronously through one shared OkHttpClient, so every call reuses its
 * connection pool and threads.
 */
package com.example.km_blue;

import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Posts a JSON body; the answer or the failure arrives in the callback on OkHttp's own thread.
 */
public class KmHttpUtil {
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static final OkHttpClient client = new OkHttpClient();

    public static void httpPost(String url, String json, Callback callback) {
        Request request = new Request.Builder().url(url).post(RequestBody.create(json, JSON)).build();
        // Returns at once. A malformed url makes Request.Builder throw here, on the caller's
        // thread.
        client.newCall(request).enqueue(callback);
    }
}
