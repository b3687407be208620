/*
 * connect() reports CONNECTING, then opens the socket; open, close and failure become states and
 * text frames become onMessage calls, all queued on the main thread; disconnect() needs connect()
 * first, as it closes that socket.
 */
package com.pelvador.message;

import android.os.Handler;
import android.os.Looper;

import com.pelvador.framework.connect.IVHService;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * Stand-in for the maker's core SDK: one service's push connection, a WebSocket to the IM server.
 * States and frames reach the service on the main thread, and none after disconnect().
 */
public class ConnectServer extends WebSocketListener {
    public enum State {
        CONNECTING, CONNECTED, DISCONNECTED, ERROR
    }

    // The serverType reported with each state: this connection carries IM messages.
    public static final int SERVER_IM = 1;

    private final IVHService mService;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private WebSocket mWebSocket;
    private volatile boolean mClosed;

    public ConnectServer(IVHService service) {
        mService = service;
    }

    public void connect(OkHttpClient client, String url) {
        post(State.CONNECTING, null);
        mWebSocket = client.newWebSocket(new Request.Builder().url(url).build(), this);
    }

    public void disconnect() {
        mClosed = true;
        mWebSocket.close(1000, "leave");
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        post(State.CONNECTED, null);
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        post(null, text);
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        webSocket.close(code, null);
        post(State.DISCONNECTED, null);
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        post(State.ERROR, null);
    }

    private void post(final State state, final String msg) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mClosed) {
                    return;
                }
                if (state != null) {
                    mService.onConnectStateChanged(state, SERVER_IM);
                } else {
                    mService.onMessage(msg);
                }
            }
        });
    }
}
