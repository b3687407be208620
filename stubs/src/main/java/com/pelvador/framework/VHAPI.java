package com.pelvador.framework;

import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Stand-in for the maker's core SDK: form posts to the IM server set by PelvadorSDK.init().
 */
public class VHAPI {
    private static final OkHttpClient sClient = new OkHttpClient();

    public static void sendMsg(String body, String accessToken, String serviceType, String channelId, String roomId, Callback callback) {
        sendMsg(body, accessToken, serviceType, channelId, roomId, "0", "", callback);
    }

    public static void sendMsg(String body, String accessToken, String serviceType, String channelId, String roomId,
                               String noAudit, String context, Callback callback) {
        post("send", callback, "body", body, "token", accessToken, "service_type", serviceType, "channel_id", channelId,
                "room_id", roomId, "no_audit", noAudit, "context", context);
    }

    /**
     * Posts name, value pairs to the server's path; null values are left out.
     */
    public static void post(String path, Callback callback, String... fields) {
        FormBody.Builder form = new FormBody.Builder();
        for (int i = 0; i < fields.length; i += 2) {
            if (fields[i + 1] != null) {
                form.add(fields[i], fields[i + 1]);
            }
        }
        sClient.newCall(new Request.Builder().url(PelvadorSDK.getInstance().getServerUrl() + "/" + path)
                .post(form.build()).build()).enqueue(callback);
    }
}
