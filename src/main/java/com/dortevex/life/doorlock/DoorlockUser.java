/*
 * Holds the door lock user list that is stored as XMPP private data under element user in
 * namespace user:doorlock. Each entry is keyed by device udid, user type and uid, and carries a
 * display name; adding an existing key only replaces its name. toXML writes each entry as an empty
 * item element with attributes, and Provider parses those elements back through addUserItem, so
 * repeated keys in incoming XML collapse into one entry. Callers add, remove and look up entries,
 * then send the whole object back as one private data element.
 */
package com.dortevex.life.doorlock;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.jivesoftware.smackx.iqprivate.packet.PrivateData;
import org.jivesoftware.smackx.iqprivate.provider.PrivateDataProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 获取门锁用户信息
 * */
public class DoorlockUser implements PrivateData {
    
    public static final String NAMESPACE="user:doorlock";
    public static final String ELEMENT="user";
    
    public static final int USER_TYPE_CARD = 1; // 卡
    public static final int USER_TYPE_PASSWORD = 2; // 密码
    public static final int USER_TYPE_FINGERPRINT = 3; // 指纹

    /**
     * Kept in insertion order; entries added through addUserItem have a non-null udid, which the
     * equals calls in the loops rely on.
     */
    private List<Item> maps = new ArrayList<Item>();
    
    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }
    
    /**
     * A null udid is ignored. Matching here compares udid case-sensitively, while removeUserItem
     * and getUsername ignore case.
     */
    public void addUserItem(String udid, int type, int uid, String name) {
        if(udid == null) return ;
        for(Item item : maps) {
            if(item.udid.equals(udid) && item.type==type && item.uid == uid) {
                item.name = name;
                return;
            }
        }
        
        Item item = new Item();
        item.type = type;
        item.uid = uid;
        item.name = name;
        item.udid = udid;
        maps.add(item);
    }
    
    public void removeUserItem(String udid, int type, int id) {
        if(udid == null) return ;
        for(Item item : maps) {
            if(item.udid.equalsIgnoreCase(udid) && item.type==type && item.uid==id) {
                // Returning right after remove ends the for-each loop, so the list is not iterated
                // again after being changed.
                maps.remove(item);
                return;
            }
        }
    }
    
    /**
     * Returns null when udid is null or no entry has the same udid (ignoring case), type and uid.
     */
    public String getUsername(String udid, int type, int id) {
        String name = null;
        
        if(udid == null) {
            return name;
        }
        
        for(Item item : maps) {
  
            if(item.udid.equalsIgnoreCase(udid) && item.type==type && item.uid==id) {
                name = item.name;
                break;
            }
            
        }
        return name;
    }

    public boolean isEmpty() {
        return maps.isEmpty();
    }
    
    public List<Item> getItems() {
        // The list is copied but the Item objects are shared, so changing an item's fields changes
        // this store.
        return new ArrayList<Item>(maps);
    }
    
    public static class Item {
        int type;
        int uid;
        String name;
        String udid;
    }
    
    
    @Override
    public CharSequence toXML() {
        // One item with type 1, uid 3, name A and udid x becomes an empty item element with those
        // four attributes inside the user element.
        XmlStringBuilder buf = new XmlStringBuilder();
        buf.halfOpenElement(ELEMENT).xmlnsAttribute(NAMESPACE).rightAngleBracket();
        
        for(Item item : maps) {
            buf.halfOpenElement("item")
                .optIntAttribute("type", item.type)
                .optIntAttribute("uid", item.uid)
                .optAttribute("name", item.name)
                .optAttribute("udid", item.udid)
                    .closeEmptyElement();
        }

        buf.closeElement(ELEMENT);
        return buf;
    }
    
    public static class Provider implements PrivateDataProvider {

        @Override
        public DoorlockUser parsePrivateData(XmlPullParser parser) throws XmlPullParserException, IOException,
                SmackException {
            // Reads events until the closing user tag; a missing attribute leaves type or uid 0
            // and name or udid null, and items without udid are dropped by addUserItem.
            DoorlockUser users = new DoorlockUser();
            
            boolean done = false;
            
            while(!done) {
                int eventType = parser.next();
                
                if(eventType == XmlPullParser.START_TAG && "item".equals(parser.getName())) {
                    String name = null;
                    int type = 0;
                    int uid = 0;
                    String udid = null;
                    int attrCount = parser.getAttributeCount();
                    for(int i=0; i<attrCount; ++i) {
                        // Only name is matched case-sensitively; the other attribute names ignore
                        // case. Integer.valueOf throws NumberFormatException for a non-numeric
                        // type or uid.
                        if(parser.getAttributeName(i).equals("name")) {
                            name = parser.getAttributeValue(i);
                        } else if(parser.getAttributeName(i).equalsIgnoreCase("type")) {
                            type = Integer.valueOf(parser.getAttributeValue(i));
                        } else if(parser.getAttributeName(i).equalsIgnoreCase("uid")) {
                            uid = Integer.valueOf(parser.getAttributeValue(i));
                        } else if(parser.getAttributeName(i).equalsIgnoreCase("udid")) {
                            udid = parser.getAttributeValue(i);
                        }
                    }
                    users.addUserItem(udid, type, uid, name);
                } else if(eventType == XmlPullParser.END_TAG && ELEMENT.equals(parser.getName())) {
                    done = true;
                }
            }
            return users;
        }
        
    }

}
