/*
 * Stores door lock to camera pairings as Smack private XML data, under the element "relation" in
 * namespace "relation:doorlock". The pairs live in an in-memory list of items. toXML writes them
 * out as item elements, and the nested Provider rebuilds the list from that XML through the same
 * add method, so one entry is kept per door lock. Lookups scan the list in insertion order.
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

public class DoorLockCameraRelation implements PrivateData {

    public static final String ELEMENT = "relation";
    public static final String NAMESPACE = "relation:doorlock";
    /**
     * One entry per door lock in insertion order; order decides which match lookups return first.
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
     * Updates the camera in place when a door lock matches ignoring case, otherwise appends a new
     * pair.
     */
    public void addDoorLockCameraReletion(String doorlock, String camera) {
        for (Item item : maps) {
            if (item.doorlock != null && item.doorlock.equalsIgnoreCase(doorlock)) {
                item.camera = camera;
                return;
            }
        }
        Item item = new Item();
        item.doorlock = doorlock;
        item.camera = camera;
        maps.add(item);
    }

    public void removeDoorLockCameraRelation(String doorlock, String camera) {
        for (Item item : maps) {
            if (item.doorlock != null && item.doorlock.equals(doorlock)) {
                // Leaving the loop right after the removal keeps the for-each iterator from
                // running on a modified list, which would throw ConcurrentModificationException.
                maps.remove(item);
                break;
            }
        }
    }


    /**
     * Exact, case-sensitive match on the door lock; null when nothing matches.
     */
    public String getDoorLockRelationCamera(String doorklock) {
        for (Item item : maps) {
            if (item.doorlock != null && item.doorlock.equals(doorklock)) {
                return item.camera;
            }
        }
        return null;
    }

    public String getDoorLockRelationDoor(String camera){
        String doorlock = null;
        for (Item item : maps) {
            if (item.camera == null)
                break;
            if (item.camera.equalsIgnoreCase(camera)) {
                doorlock = item.doorlock;
                break;
            }
        }
        return doorlock;
    }

    public boolean isEmpty() {
        return maps.isEmpty();
    }

    @Override
    public CharSequence toXML() {
        XmlStringBuilder buf = new XmlStringBuilder();
        // Produces <relation xmlns="relation:doorlock"> with one empty <item/> per pair;
        // optAttribute omits an attribute whose value is null.
        buf.halfOpenElement(ELEMENT).xmlnsAttribute(NAMESPACE).rightAngleBracket();
        for (Item item : maps) {
            buf.halfOpenElement("item").optAttribute("doorlock", item.doorlock).optAttribute("camera", item.camera).closeEmptyElement();
        }
        buf.closeElement(ELEMENT);
        return buf;
    }

    private class Item {
        String doorlock;
        String camera;
    }

    public static class Provider implements PrivateDataProvider {

        @Override
        public DoorLockCameraRelation parsePrivateData(XmlPullParser parser) throws XmlPullParserException, IOException, SmackException {
            DoorLockCameraRelation relation = new DoorLockCameraRelation();
            boolean done = false;
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.START_TAG && "item".equals(parser.getName())) {
                    String doorlock = null;
                    String camera = null;
                    int count = parser.getAttributeCount();
                    for (int i = 0; i < count; i++) {
                        if (parser.getAttributeName(i).equals("doorlock")) {
                            doorlock = parser.getAttributeValue(i);
                        } else if (parser.getAttributeName(i).equals("camera")) {
                            camera = parser.getAttributeValue(i);
                        }
                    }
                    // Going through the add method means repeated door locks in stored XML
                    // collapse into one entry, and the last camera wins.
                    relation.addDoorLockCameraReletion(doorlock, camera);
                } else if (eventType == XmlPullParser.END_TAG) {
                    if (ELEMENT.equals(parser.getName())) {
                        done = true;
                    }
                }
            }
            return relation;
        }

    }
}
