/*
 * Connects one channel to the instant-messaging service and sends and receives its messages, using
 * the channel id and access token passed to the constructor. join and leave register this object
 * with the PelvadorSDK singleton, which delivers connection states to onConnectStateChanged and
 * raw message strings to onMessage. onMessage turns each string into JSON and hands it to the
 * caller's OnMessageListener. The sendMsg family builds a JSON body and posts it through VHAPI or
 * VHIMApi. The replies go to SendCallback or GetCallback, which check the "code" field and post
 * the outcome to the main thread through mHandler. Set the listeners before join, because leave
 * clears them and they have to be set again before the next join.
 */
package com.pelvador.ims;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.pelvador.framework.VHAPI;
import com.pelvador.framework.PelvadorSDK;
import com.pelvador.framework.connect.IVHService;
import com.pelvador.framework.connect.PelvadorConnectService;
import com.pelvador.ims.message.IVHMessage;
import com.pelvador.logmanager.L;
import com.pelvador.logmanager.LogReporter;
import com.pelvador.message.ConnectServer;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VHIM implements IVHService {
    private static final String TAG = "VHIM";
    //自定义数据
    public static final String TYPE_CUSTOM = "service_custom";
    //文本类消息，图片消息，链接信息，设置频道
    public static final String TYPE_CHAT = "service_im";
    //直播推流标识
    public static final String TYPE_ONLINE = "service_online";
    //加入直播间消息
    public static final String TYPE_JOIN = "Join";
    //离开直播间消息
    public static final String TYPE_LEAVE = "Leave";

    //文字信息
    public static final String TYPE_TEXT = "text";
    //图片信息
    public static final String TYPE_IMAGE = "image";
    //链接信息
    public static final String TYPE_LINK = "link";
    //视频
    public static final String TYPE_VIDEO = "video";
    //语音
    public static final String TYPE_VOICE = "voice";
    //禁言用户
    public static final String TYPE_DISABLE = "disable";
    //全体禁言
    public static final String TYPE_DISABLE_ALL = "disable_all";
    //取消禁言用户
    public static final String TYPE_PERMIT = "permit";
    //取消全体禁言
    public static final String TYPE_PERMIT_ALL = "permit_all";

    private String mAccessToken;
    private String mChannelId;
    private OnMessageListener mMessageListener;
    private PelvadorConnectService.OnConnectStateChangedListener mOnConnectChangedListener;
    /**
     * Bound to the main looper, so every Callback and ResultCallback outcome runs on the main
     * thread, even though OkHttp delivers responses on its own threads.
     */
    private Handler mHandler;

    public void setOnMessageListener(OnMessageListener messageListener) {
        this.mMessageListener = messageListener;
    }

    public void setOnConnectChangedListener(PelvadorConnectService.OnConnectStateChangedListener changedListener) {
        this.mOnConnectChangedListener = changedListener;
    }

    /**
     * channelId和accessToken用于连接im
     */
    public VHIM(String channelId, String accessToken) {
        this.mChannelId = channelId;
        this.mAccessToken = accessToken;
        mHandler = new Handler(Looper.getMainLooper());
        // Runs once per instance and reports the channel id as an init event to LogReporter.
        trackInitEvent();
    }

    /**
     * 加入im
     */
    public boolean join() {
        return PelvadorSDK.getInstance().join(this);
    }

    /**
     * 离开im
     */
    public boolean leave() {
        // Both listeners are nulled before the SDK leave call, so state changes or messages that
        // arrive during or after leaving reach no one.
        mMessageListener = null;
        mOnConnectChangedListener = null;
        return PelvadorSDK.getInstance().leave(this);
    }

    /**
     * 获取channelId
     */
    public String getChannelId() {
        return mChannelId;
    }

    /**
     * 获取AccessToken
     */
    public String getAccessToken() {
        return mAccessToken;
    }

    @Override
    public void onConnectStateChanged(ConnectServer.State state, int serverType) {
        // With no listener set, state changes are dropped and not queued.
        if (mOnConnectChangedListener != null) {
            mOnConnectChangedListener.onStateChanged(state, serverType);
        }
    }

    @Override
    public void onMessage(String msg) {
        // A null or empty message is ignored.
        if (TextUtils.isEmpty(msg)) {
            return;
        }
        try {
            JSONObject obj = new JSONObject(msg);
            // optString returns "" when there is no "text" key, so the original string is parsed
            // as it is. A non-empty "text" must itself decode to a JSON object, because the result
            // is parsed again below.
            String textStr = obj.optString("text");
            //textStr如果非空就需要转decoder，如果为空直接用原来的msg
            if (!TextUtils.isEmpty(textStr)) {
                // URL decoding turns percent escapes back into characters and "+" into a space.
                // For example, "%7B%7D" becomes "{}".
                msg = URLDecoder.decode(textStr);
            }
            L.e(TAG, "onMessage: " + msg);
            // If the decoded text is not valid JSON, the JSONException is caught below and the
            // message is dropped without calling the listener.
            JSONObject msgObj = new JSONObject(msg);
            if (mMessageListener != null) {
                // Routing rules: an "event" of "Join" goes to onChannelStatus. Anything whose
                // "service_type" is "service_document" is dropped. Everything else, including
                // "Leave" events, goes to onMessage.
                if (msgObj.has("event") && msgObj.optString("event").equals(TYPE_JOIN)) {
                    mMessageListener.onChannelStatus(msg);
                } else if (!"service_document".equals(msgObj.optString("service_type"))) {
                    mMessageListener.onMessage(msg);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 发送text类消息
     */
    public void sendMsg(String msg, Callback callback) {
        // The body sent is {"type":"text","text_content":msg}, using the instance's token and
        // channel and the chat service type.
        JSONObject obj = new JSONObject();
        try {
            obj.put("type", TYPE_TEXT);
            obj.put("text_content", msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        VHAPI.sendMsg(obj.toString(), mAccessToken, TYPE_CHAT, mChannelId, "", new SendCallback(callback));
    }

    /**
     * 发送自定义IM消息
     *
     * @param message 自定义消息体实例
     * @param callback 回调
     */
    public void sendMsg(IVHMessage message, Callback callback) {
        // With a null body, the message is only logged and the callback is never called, so the
        // caller gets no outcome.
        if (message.getBody() != null) {
            String messageAccessToken = message.getAccessToken();
            String messageChannelId = message.getChannelId();
            // An empty token or channel id on the message falls back to this instance's value. The
            // type, room id, no-audit flag and context come from the message unchanged.
            VHAPI.sendMsg(message.getBody().getBodyStr(), TextUtils.isEmpty(messageAccessToken) ? this.mAccessToken : messageAccessToken, message.getMessageType(),
                    TextUtils.isEmpty(messageChannelId) ? this.mChannelId : messageChannelId, message.getRoomId(), message.getNoAudit(), message.getContext(),
                    new SendCallback(callback));
        } else {
            L.e(TAG, "body is null,please check your message ");
        }
    }

    /**
     * 发送IM类消息
     *
     * @param msg     消息文本
     * @param context 主播用户信息（加入房间返回）
     * @param callback 回调
     */
    public void sendMsgWithContext(String msg, String context, Callback callback) {
        // Same as sendMsg(msg, "text", context, callback).
        sendMsg(msg, TYPE_TEXT, context, callback);
    }

    /**
     * 发送特定类型消息
     *
     * @param msg     消息文本
     * @param type    消息类型
     * @param context 主播用户信息（加入房间返回）
     * @param callback 回调
     */
    public void sendMsg(String msg, String type, String context, Callback callback) {
        JSONObject obj = new JSONObject();
        try {
            // A null or empty type becomes "text", both in the "type" field and when the payload
            // key is chosen below.
            if (!TextUtils.isEmpty(type)) {
                obj.put("type", type);
            } else {
                obj.put("type", TYPE_TEXT);
            }
            // The type picks the key for msg. For example, type "image" with msg "x" gives
            // {"type":"image","image_url":"x"}. A type not listed here sets only "type", and msg
            // is left out of the body.
            switch (TextUtils.isEmpty(type) ? TYPE_TEXT : type) {
                case TYPE_LINK:
                    obj.put("link_url", msg);
                    break;
                case TYPE_TEXT:
                    obj.put("text_content", msg);
                    break;
                case TYPE_IMAGE:
                    obj.put("image_url", msg);
                    break;
                case TYPE_VIDEO:
                    obj.put("video_url", msg);
                    break;
                case TYPE_VOICE:
                    obj.put("voice_url", msg);
                    break;
                // disable and permit carry the target user's id in "target_id". disable_all and
                // permit_all send only the type.
                case TYPE_DISABLE:
                    obj.put("target_id", msg);
                    break;
                case TYPE_PERMIT:
                    obj.put("target_id", msg);
                    break;
                case TYPE_DISABLE_ALL:
                    break;
                case TYPE_PERMIT_ALL:
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // With an empty context the shorter VHAPI overload is used. Otherwise the no-audit flag
        // "0" and the context are passed as well.
        if (TextUtils.isEmpty(context)) {
            VHAPI.sendMsg(obj.toString(), mAccessToken, TYPE_CHAT, mChannelId, "", new SendCallback(callback));
        } else {
            VHAPI.sendMsg(obj.toString(), mAccessToken, TYPE_CHAT, mChannelId, "", "0", context, new SendCallback(callback));
        }
    }

    /**
     * 发送特定类型消息
     *
     * @param msg      消息文本
     * @param type     消息类型
     * @param callback 回调
     */
    public void sendMsg(String msg, String type, Callback callback) {
        // Passes an empty context, so the shorter VHAPI overload is chosen above.
        sendMsg(msg, type, "", callback);
    }

    /**
     * 发送图文类消息
     */
    public void sendImageText(String msg, List<String> imageUrlList, Callback callback) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("type", TYPE_IMAGE);
            obj.put("text_content", msg);
            // The body holds both the text and the image URLs, under type "image".
            obj.put("image_urls", new JSONArray(imageUrlList));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        VHAPI.sendMsg(obj.toString(), mAccessToken, TYPE_CHAT, mChannelId, "", new SendCallback(callback));
    }

    /**
     * 发送自定义消息
     */
    public void sendCustomMsg(String msg, Callback callback) {
        // msg is sent as the complete body with no JSON wrapping, under the custom service type,
        // so the caller decides its format.
        VHAPI.sendMsg(msg, mAccessToken, TYPE_CUSTOM, mChannelId, "", new SendCallback(callback));
    }

    /**
     * 设置频道
     */
    public void setChannelMsg(String type, String targetId, Callback callback) {
        // Uses SendCallback, so the caller learns only whether the request succeeded, not any
        // returned data.
        VHIMApi.setChannel(mChannelId, type, targetId, mAccessToken, new SendCallback(callback));
    }

    /**
     * 获取在线用户列表
     */
    public void getUserList(int page, int pageSize, ResultCallback resultCallback) {
        // page and pageSize are passed to VHIMApi unchanged. On success, the server's "data"
        // object arrives as a JSON string.
        VHIMApi.getUserIdList(mChannelId, mAccessToken, page, pageSize, new GetCallback(resultCallback));
    }

    /**
     * 获取历史消息
     */
    public void getHistoryList(String can_id, int page, int pageSize, String timeline, String start, String end, String service_type, String audit, ResultCallback resultCallback) {
        // The filters are passed unchanged along with this instance's channel and token. The
        // result is delivered the same way as in getUserList.
        VHIMApi.getHistoryList(mChannelId, can_id, page, pageSize, timeline, start, end, service_type, audit, mAccessToken, new GetCallback(resultCallback));
    }

    /**
     * Receives the decoded JSON strings from onMessage: onChannelStatus gets join events, and
     * onMessage gets the other messages that are not filtered out.
     */
    public interface OnMessageListener {
        void onMessage(String msg);

        void onChannelStatus(String status);
    }


    /**
     * Outcome of a send. The failure code is the server's "code" field, or -1 for a network error,
     * an empty body or a body that is not JSON.
     */
    public interface Callback {
        void onSuccess();

        void onFailure(int code, String msg);
    }

    public interface ResultCallback {
        void onSuccess(String result);

        void onFailure(int code, String msg);
    }

    /**
     * Adapts an OkHttp result to ResultCallback. Code 200 gives onSuccess with the "data" object
     * as a string. Other codes give onFailure with the server's code and "msg". Network errors
     * give code -1, and so does an empty or unparseable body.
     */
    private class GetCallback implements okhttp3.Callback {
        private ResultCallback callback;

        public GetCallback(ResultCallback resultCallback) {
            this.callback = resultCallback;
        }

        @Override
        public void onFailure(Call call, IOException e) {
            if (callback != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure(-1, "error network,please try later！");
                    }
                });
            }
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            if (callback != null) {
                // The body is read here, on the OkHttp thread, before posting. string() consumes
                // and closes the body, so it is read exactly once and the main thread never blocks
                // on network input.
                final String result = response.body().string();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!TextUtils.isEmpty(result)) {
                            try {
                                JSONObject resultObj = new JSONObject(result);
                                int code = resultObj.optInt("code");
                                JSONObject data = resultObj.optJSONObject("data");
                                if (code == 200) {
                                    callback.onSuccess(data.toString());
                                } else {
                                    String msg = resultObj.optString("msg");
                                    callback.onFailure(code, msg);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                callback.onFailure(-1, e.getMessage());
                            }
                        } else {
                            callback.onFailure(-1, "empty response");
                        }
                    }
                });
            } else {
                // With no callback to notify, the response is still closed so its connection is
                // released.
                response.close();
            }
        }
    }

    /**
     * Works like GetCallback, but success carries no data. Success means the JSON "code" field is
     * 200, not the HTTP status. A body without "code" gives optInt 0, so onFailure(0, msg).
     */
    private class SendCallback implements okhttp3.Callback {

        private Callback callback;

        public SendCallback(Callback callback) {
            this.callback = callback;
        }

        @Override
        public void onFailure(Call call, IOException e) {
            if (callback != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure(-1, "error network,please try later！");
                    }
                });
            }
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            if (callback != null) {
                final String result = response.body().string();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!TextUtils.isEmpty(result)) {
                            try {
                                JSONObject resultObj = new JSONObject(result);
                                int code = resultObj.optInt("code");
                                if (code == 200) {
                                    callback.onSuccess();
                                } else {
                                    String msg = resultObj.optString("msg");
                                    callback.onFailure(code, msg);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                callback.onFailure(-1, e.getMessage());
                            }
                        } else {
                            callback.onFailure(-1, "empty response");
                        }
                    }
                });
            } else {
                // Closes the unread response so the connection is not held when no callback was
                // given.
                response.close();
            }
        }
    }

    /**
     * Builds {"channelId": ...} and sends it to LogReporter with event code "2006". A JSON error
     * is only printed, and the event is still sent.
     */
    private void trackInitEvent() {
        JSONObject params = new JSONObject();
        try {
            params.put("channelId", mChannelId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LogReporter.getInstance().onCollection("2006", params);
    }
}
