/*
 * Carries device trigger rules in an XMPP IQ whose child is a query element in the
 * urn:xmpp:iot:tigger namespace. Each Item pairs one if-device service with a list of then-device
 * services, plus a name, description and trigger kind. Outgoing set IQs serialize every item
 * through Item.toXML, the Provider rebuilds a DeviceTigger from a reply by walking the XML events,
 * and Filter matches any stanza already parsed into this type.
 */
package com.dortevex.life.iot;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.SimpleIQ;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.jxmpp.util.XmppStringUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DeviceTigger extends SimpleIQ {

    public static final String ELEMENT_NAME = "query";
    public static final String NAMESPACE = "urn:xmpp:iot:tigger";

    public enum ItemType {
        add, remove
    };

    public enum TiggerType {
        event, timer
    }

    private List<Item> items = new ArrayList<Item>();

    public DeviceTigger() {
        super(ELEMENT_NAME, NAMESPACE);
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(
            IQChildElementXmlStringBuilder xml) {
        // Closes the query start tag even when there are no items; items are written only for type
        // set, so a get request sends an empty query.
        xml.rightAngleBracket();
        if (this.getType() == Type.set) {
            for (Item item : items) {
                xml.append(item.toXML());
            }
        }
        return xml;
    }

    /**
     * Matches on the stanza's Java type only, with no check of IQ type or sender.
     */
    public static class Filter implements StanzaFilter {
        public boolean accept(Stanza packet) {
            return packet instanceof DeviceTigger;
        }
    }

    /**
     * One trigger rule: ifService is the condition device and thenServices the devices acted on.
     * createTime and creater are kept in memory, but toXML writes neither.
     */
    public static final class Item {
        private UUID uuid;
        private long createTime;
        private String name;
        private ItemType itemType;
        private IoTService ifService;
        private TiggerType tiggerType;
        private String description;
        private List<IoTService> thenServices;
        private String creater; //创建者

        public String getCreater() {
            return creater;
        }

        public void setCreater(String creater) {
            this.creater = creater;
        }

        public UUID getUUID() {
            return uuid;
        }

        public void setUUID(UUID uuid) {
            this.uuid = uuid;
        }

        public TiggerType getTiggerType() {
            return tiggerType;
        }

        public void setTiggerType(TiggerType tiggerType) {
            this.tiggerType = tiggerType;
        }

        public List<IoTService> getThenServices() {
            return thenServices;
        }

        public void setThenServices(List<IoTService> thenServices) {
            this.thenServices = thenServices;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public ItemType getItemType() {
            return itemType;
        }

        public void setItemType(ItemType itemType) {
            this.itemType = itemType;
        }

        public IoTService getIfService() {
            return ifService;
        }

        public void setIfService(IoTService ifService) {
            this.ifService = ifService;
        }

        public long getCreateTime() {
            return createTime;
        }

        public void setCreateTime(long timerstamp) {
            this.createTime = timerstamp;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        /**
         * Exact string match on each then-service jid; returns false when no list has been set.
         */
        public boolean containThenDevice(final String jid) {
            if (thenServices != null) {
                for (IoTService thenService : thenServices) {
                    if (thenService.getJid().equals(jid)) {
                        return true;
                    }
                }
            }

            return false;
        }

        /**
         * Keeps one entry per jid: an existing service with the same jid is removed and the new
         * one appended, so a replaced device moves to the end of the list.
         */
        public void addThenService(IoTService service) {
            if (thenServices == null) {
                thenServices = new ArrayList<IoTService>();
            }

            for (IoTService thenService : thenServices) {
                if (service.getJid().equals(thenService.getJid())) {
                    thenServices.remove(thenService);
                    // Stopping right after remove avoids continuing to iterate a list that was
                    // just modified, which would throw ConcurrentModificationException.
                    break;
                }
            }

            thenServices.add(service);
        }

        public boolean containIfDevice(final String jid) {
            return ifService != null && ifService.getJid().equals(jid);
        }

        /**
         * Remove items serialize as a self-closing item with only uuid, type and tiggerType. Other
         * items write name and description, then an if block with one device and a then block with
         * every then-service. Each device element wraps that service's own XML, and its udid is
         * the jid's local part, so a jid of the form name@domain/resource gives name.
         */
        public CharSequence toXML() {
            XmlStringBuilder xml = new XmlStringBuilder();
            xml.halfOpenElement("item");
            if (uuid != null) {
                xml.attribute("uuid", uuid.toString());
            }
            // optAttribute leaves out attributes whose value is null, so an item without a type is
            // written as a full item below.
            xml.optAttribute("type", itemType);
            xml.optAttribute("tiggerType", tiggerType);
            if (itemType == ItemType.remove) {
                xml.closeEmptyElement();
            } else {
                xml.optAttribute("name", name);
                xml.optAttribute("description", description);
                xml.rightAngleBracket();
                xml.openElement("if");
                xml.halfOpenElement("device").attribute("udid", XmppStringUtils.parseLocalpart(ifService.getJid())).rightAngleBracket();
                xml.append(ifService.toXML());
                xml.closeElement("device");
                xml.closeElement("if");
                xml.openElement("then");
                for (IoTService service : thenServices) {
                    xml.halfOpenElement("device").attribute("udid", XmppStringUtils.parseLocalpart(service.getJid())).rightAngleBracket();
                    xml.append(service.toXML());
                    xml.closeElement("device");
                }
                xml.closeElement("then");
                xml.closeElement("item");
            }
            return xml;
        }

        @Override
        public String toString() {
            return toXML().toString();
        }
    }

    /**
     * Event-driven parser: an item tag creates an Item and adds it at once, if and then tags
     * switch where the following device tags go, and the loop returns when an end tag brings the
     * depth back to initialDepth.
     */
    public static class Provider extends IQProvider<DeviceTigger> {
        @Override
        public DeviceTigger parse(XmlPullParser parser, int initialDepth)
                throws XmlPullParserException, IOException, SmackException {
            DeviceTigger tigger = new DeviceTigger();
            Item item = null;
            List<IoTService> thenServices = null;
            while (true) {
                int eventType = parser.next();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        String name = parser.getName();
                        switch (name) {
                            case "item":
                                item = new Item();
                                for (int i = 0; i < parser.getAttributeCount(); i++) {
                                    String localName = parser.getAttributeName(i);
                                    String value = parser.getAttributeValue(i);
                                    // Unknown attribute names are ignored, but bad values throw:
                                    // valueOf rejects anything other than add/remove or
                                    // event/timer, Long.valueOf needs digits and UUID.fromString
                                    // needs a UUID string.
                                    switch (localName) {
                                        case "type":
                                            item.setItemType(ItemType.valueOf(value));
                                            break;
                                        case "name":
                                            item.setName(value);
                                            break;
                                        case "description":
                                            item.setDescription(value);
                                            break;
                                        case "tiggerType":
                                            item.setTiggerType(TiggerType
                                                    .valueOf(value));
                                            break;
                                        case "createTime":
                                            item.setCreateTime(Long.valueOf(value));
                                            break;
                                        case "uuid":
                                            item.setUUID(UUID.fromString(value));
                                            break;
                                    }
                                }
                                tigger.addItem(item);
                                break;
                            case "if":
                                // A null list routes the next device into setIfService.
                                thenServices = null;
                                break;
                            case "then":
                                // The list is attached to the item now and filled as device tags
                                // arrive.
                                thenServices = new ArrayList<IoTService>();
                                item.setThenServices(thenServices);
                                break;
                            case "device":
                                // Takes the first attribute as the udid, so it relies on udid
                                // being written first, as toXML does; that udid, not a full jid,
                                // becomes the service's jid.
                                String udid = parser.getAttributeValue(0);
                                // The service content is parsed from the current position, with
                                // the device element's depth passed along.
                                IoTService service = IoTService.parseXML(parser, parser.getDepth());
                                service.setJid(udid);

                                if (thenServices != null) {
                                    thenServices.add(service);
                                } else {
                                    item.setIfService(service);
                                }
                                break;
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        switch (parser.getName()) {
                            case "if":
                                break;
                            case "then":
                                // Clears routing so a later device outside a then block is not
                                // appended to this item's list.
                                thenServices = null;
                                break;
                        }
                        // Depth equals initialDepth only at the end tag of the query element,
                        // which ends parsing.
                        if (parser.getDepth() == initialDepth) {
                            return tigger;
                        }
                        break;
                }
            }
        }
    }

    public void addItem(Item item) {
        items.add(item);
    }

    public List<Item> getItems() {
        return items;
    }
}
