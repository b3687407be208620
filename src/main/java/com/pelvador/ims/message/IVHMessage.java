/*
 * Describes a custom message that VHIM.sendMsg(IVHMessage, Callback) sends with its own body,
 * type, room, audit flag and context. Builder collects the values and build returns an anonymous
 * implementation whose getters read the Builder's fields each time they are called. Because of
 * this, calling a setter after build also changes every message already built from that same
 * Builder.
 */
package com.pelvador.ims.message;

import com.pelvador.framework.PelvadorSDK;
import com.pelvador.ims.VHIM;

public interface IVHMessage {

    /**
     * When this returns null, VHIM only logs and sends nothing.
     */
    IBody getBody();

    /**
     * A null or empty value makes VHIM use its own access token.
     */
    String getAccessToken();

    String getMessageType();

    /**
     * A null or empty value makes VHIM use its own channel id.
     */
    String getChannelId();

    String getRoomId();

    String getNoAudit();

    String getContext();

    class Builder {
        private IBody body;
        private String accessToken;
        /**
         * Defaults to the chat service type. The room id defaults to empty and the no-audit flag
         * to "0".
         */
        private String messageType = VHIM.TYPE_CHAT;
        private String channelId;
        private String roomId = "";
        private String noAudit = "0";
        /**
         * Read from the SDK singleton each time a Builder is created, so it holds the user info
         * present at that moment, not at build or send time.
         */
        private String context = PelvadorSDK.getInstance().getmUserInfo();

        public Builder setIBody(IBody body) {
            this.body = body;
            return this;
        }

        public Builder setAccessToken(String accessToken) {
            this.accessToken = accessToken;
            return this;
        }

        public Builder setMessageType(String messageType) {
            this.messageType = messageType;
            return this;
        }

        public Builder setChannelId(String channelId) {
            this.channelId = channelId;
            return this;
        }

        public Builder setRoomId(String roomId) {
            this.roomId = roomId;
            return this;
        }

        public Builder setNoAudit(String noAudit) {
            this.noAudit = noAudit;
            return this;
        }

        public Builder setContext(String context) {
            this.context = context;
            return this;
        }

        /**
         * Returns a view of this Builder, not a copy: later setter calls change what the returned
         * message reports.
         */
        public IVHMessage build() {
            return new IVHMessage() {

                @Override
                public IBody getBody() {
                    return body;
                }

                @Override
                public String getAccessToken() {
                    return accessToken;
                }

                @Override
                public String getMessageType() {
                    return messageType;
                }

                @Override
                public String getChannelId() {
                    return channelId;
                }

                @Override
                public String getRoomId() {
                    return roomId;
                }

                @Override
                public String getNoAudit() {
                    return noAudit;
                }

                @Override
                public String getContext() {
                    return context;
                }
            };
        }
    }

}
