/*
 * Exchanges firmware information for devices in an XMPP IQ with a query element in the
 * urn:xmpp:iot:firmware namespace. An outgoing IQ lists devices by jid only, one empty item each,
 * while the Provider fills a FirmwareInfo for each item in the reply with model, type, versions,
 * upgrade flag, url and os. getFirmwareInfo then finds a device's entry by jid.
 */
package com.dortevex.life.iot;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.SimpleIQ;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Firmwares extends SimpleIQ {

    public static final String ELEMENT_NAME = "query";
    public static final String NAMESPACE = "urn:xmpp:iot:firmware";

    /**
     * Kept in insertion order; duplicate jids are allowed, and getFirmwareInfo returns the first
     * match.
     */
    List<FirmwareInfo> infos = new ArrayList<FirmwareInfo>();

    public Firmwares() {
        super(ELEMENT_NAME, NAMESPACE);
    }

    public void addFirmwareInfo(FirmwareInfo info) {
        infos.add(info);
    }

    /**
     * Linear scan by exact jid string; returns null when no info has that jid.
     */
    public FirmwareInfo getFirmwareInfo(String jid) {
        for (FirmwareInfo info : infos) {
            if (info.getJid().equals(jid))
                return info;
        }

        return null;
    }

    public List<FirmwareInfo> getFirmwareInfos() {
        return infos;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // Closes the query start tag so items become its children; with no infos the query is
        // empty.
        xml.rightAngleBracket();
        for (FirmwareInfo info : infos) {
            xml.append(info.toXML());
        }
        return xml;
    }

    /**
     * Matches on the Java type only, so only stanzas already parsed into Firmwares pass.
     */
    public static class Filter implements PacketFilter {
        public boolean accept(Stanza packet) {
            return packet instanceof Firmwares;
        }
    }

    public static class Provider extends IQProvider<Firmwares> {
        @Override
        public Firmwares parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {
            // info refers to the most recent item, and each child element below fills that info.
            Firmwares firmwares = new Firmwares();
            FirmwareInfo info = null;
            while (true) {
                int eventType = parser.next();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        String name = parser.getName();
                        switch (name) {
                            case "item":
                                info = new FirmwareInfo();
                                // Uses the first attribute as the jid, so the reply must put jid
                                // first on each item.
                                info.setJid(parser.getAttributeValue(0));
                                firmwares.addFirmwareInfo(info);
                                break;
                            case "model":
                                // nextText reads the element's text and leaves the parser on its
                                // end tag, so the loop never sees child end tags.
                                info.setModel(parser.nextText());
                                break;
                            case "type":
                                info.setType(parser.nextText());
                                break;
                            case "curVersion":
                                info.setCurVersion(parser.nextText());
                                break;
                            case "lastVersion":
                                info.setLastVersion(parser.nextText());
                                break;
                            case "canUpgrade":
                                // Boolean.valueOf gives true only for the text true in any letter
                                // case; any other text, including empty, gives false.
                                info.setCanUpgrade(Boolean.valueOf(parser.nextText()));
                                break;
                            case "url":
                                info.setUrl(parser.nextText());
                                break;
                            case "os":
                                info.setOs(parser.nextText());
                                break;
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        // Item end tags are deeper than initialDepth; only the query end tag
                        // returns.
                        if (parser.getDepth() == initialDepth) {
                            return firmwares;
                        }
                        break;
                }
            }
        }
    }

    /**
     * Per-device firmware record; name has no parser case and stays null unless set directly.
     */
    public static class FirmwareInfo {
        private String jid;
        private String type;
        private String model;
        private String name;
        private String curVersion;
        private String lastVersion;
        private boolean canUpgrade;
        private String url;
        private String os;

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getOs() {
            return os;
        }

        public void setOs(String os) {
            this.os = os;
        }

        public boolean isCanUpgrade() {
            return canUpgrade;
        }

        public void setCanUpgrade(boolean canUpgrade) {
            this.canUpgrade = canUpgrade;
        }

        public String getLastVersion() {
            return lastVersion;
        }

        public void setLastVersion(String lastVersion) {
            this.lastVersion = lastVersion;
        }

        public String getCurVersion() {
            return curVersion;
        }

        public void setCurVersion(String curVersion) {
            this.curVersion = curVersion;
        }

        public String getJid() {
            return jid;
        }

        public void setJid(String jid) {
            this.jid = jid;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getModel() {
            return model;
        }

        public void setModel(String model) {
            this.model = model;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        /**
         * Produces an empty item element with just the jid attribute; the other fields are never
         * serialized.
         */
        public XmlStringBuilder toXML() {
            XmlStringBuilder xml = new XmlStringBuilder();
            xml.halfOpenElement("item");
            xml.attribute("jid", jid);
            xml.closeEmptyElement();
            return xml;
        }

        @Override
        public String toString() {
            return toXML().toString();
        }
    }
}
