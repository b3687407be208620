package com.pelvador.framework;

import com.pelvador.framework.connect.IVHService;
import com.pelvador.message.ConnectServer;

import java.util.HashMap;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

/**
 * Stand-in for the maker's core SDK: init() says where the IM server is and who the user is;
 * join() opens a service's push connection and leave() closes it.
 */
public class PelvadorSDK {
    private static PelvadorSDK sInstance;

    private final OkHttpClient mClient = new OkHttpClient();
    private final Map<IVHService, ConnectServer> mConnections = new HashMap<>();
    private String mServerUrl;
    private String mUserInfo;

    public static synchronized PelvadorSDK getInstance() {
        if (sInstance == null) {
            sInstance = new PelvadorSDK();
        }
        return sInstance;
    }

    /**
     * @param serverUrl the IM server, e.g. http://localhost:8686
     * @param userInfo  this user's info, the default context of outgoing messages
     */
    public void init(String serverUrl, String userInfo) {
        mServerUrl = serverUrl;
        mUserInfo = userInfo;
    }

    public String getServerUrl() {
        return mServerUrl;
    }

    public String getmUserInfo() {
        return mUserInfo;
    }

    public synchronized boolean join(IVHService service) {
        if (mConnections.containsKey(service)) {
            return false;
        }
        ConnectServer connection = new ConnectServer(service);
        mConnections.put(service, connection);
        connection.connect(mClient, HttpUrl.get(mServerUrl).newBuilder().addPathSegment("push")
                .addQueryParameter("channel_id", service.getChannelId())
                .addQueryParameter("token", service.getAccessToken()).build().toString());
        return true;
    }

    public synchronized boolean leave(IVHService service) {
        ConnectServer connection = mConnections.remove(service);
        if (connection == null) {
            return false;
        }
        connection.disconnect();
        return true;
    }
}
