package com.pelvador.framework.connect;

import com.pelvador.message.ConnectServer;

/**
 * Stand-in for the maker's core SDK: holds the connection state listener.
 */
public class PelvadorConnectService {
    public interface OnConnectStateChangedListener {
        void onStateChanged(ConnectServer.State state, int serverType);
    }
}
