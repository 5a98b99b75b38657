/*
 * Fetches the videogo access token over XMPP: loadToken sends an empty token IQ in
 * urn:xmpp:iot:videogo and blocks for the reply, which the nested Provider parses into a
 * VideogoToken holding the element's text.
 */
package com.dortevex.life.videogo;

import java.io.IOException;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.SimpleIQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class VideogoToken extends SimpleIQ {
    public static final String ELEMENT_NAME = "token";

    public static final String NAMESPACE = "urn:xmpp:iot:videogo";

    private String token;

    protected VideogoToken() {
        super(ELEMENT_NAME, NAMESPACE);
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Throws on an error reply or no response; the typed result relies on the reply having been
     * parsed by Provider below.
     */
    public static VideogoToken loadToken(XMPPConnection connection)
            throws SmackException.NotConnectedException, XMPPException.XMPPErrorException,
            SmackException.NoResponseException {
        PacketCollector collector = connection
                .createPacketCollectorAndSend(new VideogoToken());

        return collector.nextResultOrThrow();
    }

    public static class Provider extends IQProvider<VideogoToken> {

        @Override
        public VideogoToken parse(XmlPullParser parser, int initialDepth)
                throws XmlPullParserException, IOException, SmackException {
            VideogoToken token = new VideogoToken();
            // Reads the element's text content, so <token>abc</token> yields abc.
            token.setToken(parser.nextText());
            return token;
        }

    }
}
