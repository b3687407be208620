/*
 * Builds the three channel requests VHIM makes: setting a mute state, paging the online users and
 * paging the message history. Each is a VHAPI.post to a path under channel/, with name and value
 * strings listed in pairs after the callback.
 */
package com.pelvador.ims;

import com.pelvador.framework.VHAPI;

import okhttp3.Callback;

/**
 * Channel requests to the IM server: each sends every argument and hands the callback on.
 */
public class VHIMApi {

    /**
     * 设置频道: type is disable / permit (one targetId) or disable_all / permit_all.
     */
    public static void setChannel(String channelId, String type, String targetId, String accessToken, Callback callback) {
        // targetId is passed even when null, as the tests do for disable_all and permit_all.
        VHAPI.post("channel/set", callback, "channel_id", channelId, "type", type, "target_id", targetId,
                "token", accessToken);
    }

    /**
     * 获取在线用户列表
     */
    public static void getUserIdList(String channelId, String accessToken, int page, int pageSize, Callback callback) {
        // page and pageSize are sent as decimal strings, so getUserList(2, 1) sends page=2 and
        // page_size=1.
        VHAPI.post("channel/users", callback, "channel_id", channelId, "token", accessToken,
                "page", String.valueOf(page), "page_size", String.valueOf(pageSize));
    }

    /**
     * 获取历史消息
     */
    public static void getHistoryList(String channelId, String canId, int page, int pageSize, String timeline, String start,
                                      String end, String serviceType, String audit, String accessToken, Callback callback) {
        // Null filters are passed along like any other value; the tests call this with only page
        // and page size set.
        VHAPI.post("channel/history", callback, "channel_id", channelId, "can_id", canId, "page", String.valueOf(page),
                "page_size", String.valueOf(pageSize), "timeline", timeline, "start", start, "end", end,
                "service_type", serviceType, "audit", audit, "token", accessToken);
    }
}
