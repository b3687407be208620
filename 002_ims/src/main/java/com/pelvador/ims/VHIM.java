package com.pelvador.ims;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.pelvador.framework.IVHService;
import com.pelvador.framework.VHAPI;
import com.pelvador.framework.PelvadorSDK;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class VHIM implements IVHService {
    private OnMessageListener mMessageListener;
    private String mChannelId, mAccessToken;
    private Handler mHandler;

    public void setOnMessageListener(OnMessageListener listener) {
        mMessageListener = listener;
    }

    public VHIM(String channelId, String accessToken) {
        mChannelId = channelId;
        mAccessToken = accessToken;
        // Bound to the main looper, so every Callback method runs on the UI thread.
        mHandler = new Handler(Looper.getMainLooper());
    }

    public void join() {
        PelvadorSDK.getInstance().join(this);
    }

    public void leave() {
        PelvadorSDK.getInstance().leave(this);
    }

    @Override
    public String getChannelId() {
        return mChannelId;
    }

    @Override
    public void onMessage(String msg) {
        // Without a listener, incoming messages are discarded; empty ones are never delivered.
        if (mMessageListener == null) {
            return;
        }

        if (!TextUtils.isEmpty(msg)) {
            mMessageListener.onMessage(msg);
        }
    }

    public void sendMsg(String msg, final Callback callback) {
        VHAPI.sendMsg(msg, mAccessToken, "Chat", mChannelId, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // The message is still sent when callback is null; only the outcome is dropped.
                if (callback == null) {
                    return;
                }

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // -1 marks a transport failure, apart from codes returned by the server.
                        callback.onFailure(-1, "网络错误！");
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (callback == null) {
                    return;
                }

                // The body is read here, on OkHttp's worker thread, so the main-thread runnable
                // does no network I/O.
                final String result = response.body().string();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // With an empty body neither onSuccess nor onFailure is called.
                        if (TextUtils.isEmpty(result)) {
                            return;
                        }

                        try {
                            JSONObject resultObj = new JSONObject(result);
                            int code = resultObj.optInt("code");
                            // Success is judged by the JSON "code" field, not the HTTP status; a
                            // missing code reads as 0, which counts as failure.
                            if (code == 200) {
                                callback.onSuccess();
                            } else {
                                String msg = resultObj.optString("msg");
                                callback.onFailure(code, msg);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    public interface OnMessageListener {
        void onMessage(String msg);
    }

    public interface Callback {
        void onSuccess();

        void onFailure(int code, String msg);
    }
}
