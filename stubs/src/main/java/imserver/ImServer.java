/*
 * Handles every request in the synchronized dispatch(): /push upgrades to a WebSocket watched by a
 * Member, and other paths read the form body as a query string, need a channel_id and create that
 * channel on first use. A Channel maps online tokens to sockets in join order, so a token's second
 * socket replaces its first, and keeps every stored message, the disabled tokens and a flag
 * blocking all senders. send() stores a message, pushes it to each member URL-encoded in a "text"
 * frame and returns its 1-based history position as msg_id. page() raises page and page_size to at
 * least 1 and clamps the start: page 3 of size 10 over 25 items gives items 20 to 24, and later
 * pages give an empty list. Member callbacks take the same lock, and a close sends Leave only
 * while the token still maps to the closing socket.
 */
package imserver;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the IM server, a host that can't be had here: one port, form posts and push
 * WebSockets. A user is known by its access token.
 * <pre>
 * send            channel_id, token, body, service_type[, context]: kept and pushed to the channel
 * push            WebSocket per channel_id and token: Join to the channel on open, Leave on close
 * channel/set     channel_id, type: disable / permit target_id, disable_all / permit_all
 * channel/users   channel_id, page, page_size: the members online
 * channel/history channel_id, page, page_size[, service_type]: the messages kept
 * </pre>
 * Replies are {"code":200,"msg":"success","data":{...}}, or another code and a "msg".
 */
public class ImServer extends okhttp3.mockwebserver.Dispatcher {
    private final MockWebServer mServer = new MockWebServer();
    private final Map<String, Channel> mChannels = new HashMap<>();

    private static class Channel {
        final Map<String, WebSocket> members = new LinkedHashMap<>();
        final List<JSONObject> history = new ArrayList<>();
        final Set<String> disabled = new HashSet<>();
        boolean disabledAll;
    }

    /**
     * Serves on the port given, 8686 if none.
     */
    public static void main(String[] args) throws Exception {
        String url = new ImServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 8686);
        System.out.println("IM server stand-in at " + url);
        Thread.currentThread().join();
    }

    /**
     * Returns the server's URL; port 0 takes a free one.
     */
    public String start(int port) throws IOException {
        mServer.setDispatcher(this);
        mServer.start(port);
        return "http://" + mServer.getHostName() + ":" + mServer.getPort();
    }

    public void stop() throws IOException {
        mServer.shutdown();
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        String path = url.encodedPath();
        if (path.equals("/push")) {
            return new MockResponse().withWebSocketUpgrade(
                    new Member(url.queryParameter("channel_id"), url.queryParameter("token")));
        }
        // Form fields read as a query.
        HttpUrl form = HttpUrl.get("http://form/?" + request.getBody().readUtf8());
        String channelId = form.queryParameter("channel_id");
        if (channelId == null || channelId.isEmpty()) {
            return reply(400, "channel_id is missing", null);
        }
        Channel channel = channel(channelId);
        try {
            switch (path) {
                case "/send":
                    return send(channelId, channel, form);
                case "/channel/set":
                    return set(channel, form);
                case "/channel/users":
                    return reply(200, "success", page(new ArrayList<Object>(channel.members.keySet()), form));
                case "/channel/history":
                    String serviceType = form.queryParameter("service_type");
                    List<Object> found = new ArrayList<>();
                    for (JSONObject msg : channel.history) {
                        if (serviceType == null || serviceType.isEmpty() || serviceType.equals(msg.optString("service_type"))) {
                            found.add(msg);
                        }
                    }
                    return reply(200, "success", page(found, form));
                default:
                    return reply(404, "no such path " + path, null);
            }
        } catch (JSONException e) {
            return reply(500, e.getMessage(), null);
        }
    }

    private MockResponse send(String channelId, Channel channel, HttpUrl form) throws JSONException {
        String token = form.queryParameter("token");
        String body = form.queryParameter("body");
        if (body == null || body.isEmpty()) {
            return reply(400, "body is missing", null);
        }
        if (channel.disabledAll || channel.disabled.contains(token)) {
            return reply(403, "user is disabled in this channel", null);
        }
        JSONObject msg = new JSONObject()
                .put("service_type", form.queryParameter("service_type"))
                .put("channel_id", channelId)
                .put("sender_id", token)
                .put("data", body);
        String context = form.queryParameter("context");
        if (context != null && !context.isEmpty()) {
            msg.put("context", context);
        }
        channel.history.add(msg);
        push(channel, msg);
        return reply(200, "success", new JSONObject().put("msg_id", channel.history.size()));
    }

    private MockResponse set(Channel channel, HttpUrl form) throws JSONException {
        String type = String.valueOf(form.queryParameter("type"));
        String targetId = form.queryParameter("target_id");
        switch (type) {
            case "disable":
                channel.disabled.add(targetId);
                break;
            case "permit":
                channel.disabled.remove(targetId);
                break;
            case "disable_all":
                channel.disabledAll = true;
                break;
            case "permit_all":
                channel.disabledAll = false;
                break;
            default:
                return reply(400, "unknown type " + type, null);
        }
        return reply(200, "success", new JSONObject().put("type", type));
    }

    /**
     * One page of items, pages counted from 1.
     */
    private static JSONObject page(List<Object> items, HttpUrl form) throws JSONException {
        int page = Math.max(1, Integer.parseInt(form.queryParameter("page")));
        int size = Math.max(1, Integer.parseInt(form.queryParameter("page_size")));
        int from = Math.min((page - 1) * size, items.size());
        return new JSONObject()
                .put("list", new JSONArray(items.subList(from, Math.min(from + size, items.size()))))
                .put("total", items.size())
                .put("page", page);
    }

    private Channel channel(String channelId) {
        Channel channel = mChannels.get(channelId);
        if (channel == null) {
            channel = new Channel();
            mChannels.put(channelId, channel);
        }
        return channel;
    }

    /**
     * Sends msg to every member as {"text": msg, URL-encoded}.
     */
    private static void push(Channel channel, JSONObject msg) {
        try {
            String frame = new JSONObject().put("text", URLEncoder.encode(msg.toString(), "UTF-8")).toString();
            for (WebSocket member : channel.members.values()) {
                member.send(frame);
            }
        } catch (JSONException | UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static MockResponse reply(int code, String msg, JSONObject data) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("code", code).put("msg", msg).putOpt("data", data);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(obj.toString());
    }

    /**
     * One member's push connection.
     */
    private class Member extends WebSocketListener {
        private final String mChannelId;
        private final String mToken;

        Member(String channelId, String token) {
            mChannelId = channelId;
            mToken = token;
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            synchronized (ImServer.this) {
                Channel channel = channel(mChannelId);
                channel.members.put(mToken, webSocket);
                event(channel, "Join");
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(code, null);
            gone(webSocket);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            gone(webSocket);
        }

        private void gone(WebSocket webSocket) {
            synchronized (ImServer.this) {
                Channel channel = channel(mChannelId);
                if (channel.members.remove(mToken, webSocket)) {
                    event(channel, "Leave");
                }
            }
        }

        private void event(Channel channel, String event) {
            try {
                push(channel, new JSONObject().put("event", event).put("channel_id", mChannelId).put("user_id", mToken));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
