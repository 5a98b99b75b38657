/*
 * Models the accessory list kept in XMPP private storage as an `<accessorys>` element holding one
 * empty `<accessory>` element per item, with gateway, id, type and name attributes. The same
 * object works both as Smack private data and as a stanza extension; both nested providers parse
 * it through one routine. Items are keyed by gateway UDID, compared without regard to case, plus
 * the numeric id. Adding an item that matches an existing key only renames the stored entry.
 */
package com.dortevex.life.gateway;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.jivesoftware.smackx.iqprivate.packet.PrivateData;
import org.jivesoftware.smackx.iqprivate.provider.PrivateDataProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AccessoryData implements PrivateData, ExtensionElement {
    public static final String ELEMENT = "accessorys";
    public static final String NAMESPACE = "urn:xmpp:iot:gateway:accessory";
    /**
     * Kept in insertion order, and `toXML` writes items in this order; `addItem` keeps at most one
     * entry per (gateway, id) pair.
     */
    private List<Item> mItems = new ArrayList<>();
    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public CharSequence toXML() {
        XmlStringBuilder xml = new XmlStringBuilder();
        // Puts the namespace on the outer element only; each child item is appended as the XML
        // that `Item.toXML` produces.
        xml.halfOpenElement(ELEMENT).xmlnsAttribute(NAMESPACE).rightAngleBracket();
        for(Item item : mItems){
            xml.append(item.toXML());
        }
        xml.closeElement(ELEMENT);
        return xml;
    }

    /**
     * A match on an existing (gateway, id) copies only the name over and drops the new object, so
     * its type is not applied. For example, adding ("ABC", 3, "Door") when ("abc", 3, "Old") is
     * stored leaves one entry named "Door".
     */
    public void addItem(Item item){
        for(Item temp : mItems){
            if(temp.gatewayUDID.equalsIgnoreCase(item.gatewayUDID) && temp.id == item.id ){
                temp.name = item.name;
                return;
            }
        }
        mItems.add(item);
    }

    /**
     * Matches by the same (gateway, id) key as `addItem`, not by object identity, so a freshly
     * built item with that key removes the stored one.
     */
    public void removeItem(Item item){
        for(Item temp : mItems){
            if(temp.gatewayUDID.equalsIgnoreCase(item.gatewayUDID) && temp.id == item.id ){
                // The `break` right after the removal ends the for-each loop before its iterator
                // is used again on the changed list.
                mItems.remove(temp);
                break;
            }
        }
    }

    /**
     * Returns the live backing list, so a caller's changes alter what `toXML` writes.
     */
    public List<Item> getItems(){
        return mItems;
    }
    /**
     * Lets Smack parse the element when it arrives inside a stanza; the depth argument is ignored
     * and parsing is handed to `Provider`.
     */
    public static class ExtensionProvider extends ExtensionElementProvider<AccessoryData> {

        @Override
        public AccessoryData parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {
            return new AccessoryData.Provider().parsePrivateData(parser);
        }
    }
    public static class Provider implements PrivateDataProvider{

        @Override
        public AccessoryData parsePrivateData(XmlPullParser parser) throws XmlPullParserException, IOException, SmackException {
            AccessoryData accessoryData = new AccessoryData();
            boolean done = false;
            // Reads events until the closing `accessorys` tag. Any start tag other than
            // `accessory` is skipped, and the matching end tag is the only way out of the loop.
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.START_TAG && "accessory".equals(parser.getName())) {
                    Item item = new Item();
                    int count = parser.getAttributeCount();
                    for (int i = 0; i < count; i++) {
                        // Unknown attributes are ignored, and missing ones keep their defaults:
                        // null for strings and 0 for the ints.
                        switch (parser.getAttributeName(i)){
                            case "gateway":
                                item.gatewayUDID = parser.getAttributeValue(i);
                                break;
                            case "id":
                                // `Integer.valueOf` throws `NumberFormatException` on a
                                // non-numeric value, and nothing here catches it.
                                item.id = Integer.valueOf(parser.getAttributeValue(i));
                                break;
                            case "type":
                                item.type = Integer.valueOf(parser.getAttributeValue(i));
                                break;
                            case "name":
                                item.name = parser.getAttributeValue(i);
                                break;
                        }
                    }
                    // Goes through `addItem`, so two elements in the same document with the same
                    // key collapse into one, and the later name wins.
                    accessoryData.addItem(item);

                } else if (eventType == XmlPullParser.END_TAG && "accessorys".equals(parser.getName())) {
                    done = true;
                }
            }

            return accessoryData;
        }
    }

    /**
     * One accessory entry. Its gateway and id form the key used for merging and removal.
     */
    public static class Item {
        private String gatewayUDID;
        private int id;
        private String name;
        private int type;

        public String getGatewayUDID() {
            return gatewayUDID;
        }

        public void setGatewayUDID(String gatewayUDID) {
            this.gatewayUDID = gatewayUDID;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        /**
         * Writes a self-closing `accessory` element whose attribute names match the ones the
         * parser reads back.
         */
        public CharSequence toXML(){
            XmlStringBuilder xml = new XmlStringBuilder();
            xml.halfOpenElement("accessory");
            xml.attribute("gateway", gatewayUDID);
            xml.attribute("id", id);
            xml.attribute("type", type);
            xml.attribute("name", name);
            xml.closeEmptyElement();
            return xml;
        }
        @Override
        public String toString() {
            return toXML().toString();
        }
    }
}
