/*
 * Parses an XMPP ping IQ in the urn:xmpp:ping namespace for Smack. Provider.parse passes the
 * parser straight to parseXML, which logs each event and skips ahead until the end tag at the
 * starting depth. It then returns null rather than a PingService instance.
 */
package com.dortevex.life.iot;

import android.util.Log;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.SimpleIQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PingService extends SimpleIQ {
    public static final String ELEMENT_NAME = "ping";
    public static final String NAMESPACE = "urn:xmpp:ping";
    private String mPid;
    public PingService(){
        super(ELEMENT_NAME,NAMESPACE);

    }
    /**
     * Reads events one at a time and logs the name of each start tag. Nested content is passed
     * over because only an end tag back at initialDepth ends the loop. Returning null means no IQ
     * object is built from the payload.
     */
    public static PingService parseXML(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException {
        Log.e("待解析","解析="+parser.toString());
        try {
            //获取ping回包，读到起始深度的结束标签为止
            for (; ; ) {
                int eventType = parser.next();
                Log.e("节点","节点="+eventType);
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        String name = parser.getName();
                        Log.e("得到的名字", "名字=" + name.toString());
                        break;
                    case XmlPullParser.END_TAG:
                        if (parser.getDepth() == initialDepth) {
                            return null;
                        }
                        break;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            throw e;
        }
    }
    public static class Provider extends IQProvider<SimpleIQ> {

        public Provider() {
        }

        public PingService parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {
            Log.e("开始解析数据","数据="+parser.toString());
            return parseXML(parser, initialDepth);
        }
    }
}
