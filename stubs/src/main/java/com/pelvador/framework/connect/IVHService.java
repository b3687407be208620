package com.pelvador.framework.connect;

import com.pelvador.message.ConnectServer;

/**
 * Stand-in for the maker's core SDK: a client that PelvadorSDK connects to its channel.
 */
public interface IVHService {
    String getChannelId();

    String getAccessToken();

    void onConnectStateChanged(ConnectServer.State state, int serverType);

    void onMessage(String msg);
}
