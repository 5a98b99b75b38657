/*
 * Holds a named set of typed key/value fields for a device service and moves it over an XMPP
 * connection with Smack. Callers fill the field map through the put methods, then load sends it in
 * a get IQ, and update sends it in a set IQ or a message; each send copies the object into the
 * stanza and then clears the local fields. Replies come back as an IQ built by Provider or as a
 * presence extension built by ExtensionProvider, both through parseXML. They reach callbacks and
 * value-change listeners on the Android main thread, after the parseValue hook has run. toXML and
 * both parsers share one format: a service element with one typed child per field and item
 * elements for Bundles.
 */
package com.dortevex.life.iot;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.dortevex.life.core.LifeKit;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jivesoftware.smack.ExceptionCallback;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.SimpleIQ;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.jivesoftware.smack.util.stringencoder.Base64;
import org.jxmpp.util.XmppStringUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Is both the extension element placed in stanzas and the stanza listener for its own presence
 * updates; it is registered with the connection only while at least one value-change listener is
 * attached.
 */
public class IoTService implements ExtensionElement, Cloneable, StanzaListener {
    public final static String NAMESPACE = "urn:xmpp:iot:control";
    public final static String ELEMENT_NAME = "set";
    private String version;
    private String serviceName;
    /**
     * Field values keyed by name; toXML writes them out, the getters convert them, and flush
     * empties the map after every load or update.
     */
    private Map<String, Object> fileds;
    /**
     * Taken from LifeKit.getConnection() when the object is built, unless the three-argument
     * constructor replaces it.
     */
    private XMPPConnection connection = LifeKit.getConnection();
    /**
     * Bound to the main looper, so every listener and callback runs on the UI thread, whichever
     * thread Smack delivered the stanza or error on.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Target address for outgoing stanzas, and the bare address that incoming presence must match
     * in the listener filter.
     */
    private String jid;
    private List<OnValueChangeListener> valueChangeListeners = new ArrayList<>();
    private long timestamp;
    /**
     * When non-null, toXML adds the current time as a timestamp attribute and this value as a
     * delaytime attribute on the service element.
     */
    private String delaytime;

    public IoTService() {
        fileds = new HashMap<>();
    }

    /**
     * Copies the name, the jid, the delaytime and a shallow copy of the field map. Version,
     * timestamp and listeners are not copied, and the connection comes from
     * LifeKit.getConnection() through the field initializer.
     */
    public IoTService(IoTService service) {
        this.serviceName = service.serviceName;
        this.fileds = new HashMap<>(service.fileds);
        this.jid = service.jid;
        this.delaytime = service.delaytime;
    }

    public IoTService(String service) {
        this.serviceName = service;
        this.fileds = new HashMap<>();
    }

    /**
     * Stores the name and delaytime; with a non-null delaytime, every toXML call stamps the
     * element with the time of serialization.
     */
    public IoTService(String service, Long currenTime, String delaytime) {
        this.serviceName = service;
        this.delaytime = delaytime;
        this.fileds = new HashMap<>();
    }

    public IoTService(String service, String jid) {
        this(service);
        this.jid = jid;
    }

    /**
     * Lets a caller use a connection other than the one LifeKit supplies; the field initializer
     * runs first and this assignment replaces its value.
     */
    public IoTService(String service, String jid, XMPPConnection connection) {
        this(service);
        this.jid = jid;
        this.connection = connection;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public XMPPConnection getConnection() {
        return connection;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Zero means use the current time in milliseconds. Any other value below
     * currentTimeMillis()/100 is multiplied by 1000, so a small value such as 5 is stored as 5000,
     * while larger values are stored as given.
     */
    public void setTimestamp(long timestamp) {
        if (timestamp == 0) {
            this.timestamp = System.currentTimeMillis();
        } else {
            long currentSecond = System.currentTimeMillis() / 100;
            if (timestamp < currentSecond) {
                timestamp *= 1000;
            }
            this.timestamp = timestamp;
        }

    }

    /**
     * The connection listener is added only when the list goes from empty to one entry, so a
     * second listener does not register this object twice. The filter accepts a Presence whose set
     * extension has the same service name, and whose sender is missing or has the same bare JID as
     * jid, so resources such as dev@host/a and dev@host/b both match dev@host.
     */
    public void addOnValueChangeListener(OnValueChangeListener listener) {
        valueChangeListeners.add(listener);
        if (valueChangeListeners.size() == 1) {
            connection.addAsyncStanzaListener(this, new StanzaFilter() {
                @Override
                public boolean accept(Stanza packet) {
                    if(packet instanceof Presence) {
                        Presence presence = (Presence) packet;
                        if (presence.hasExtension("set", NAMESPACE)) {
                            IoTService service = presence.getExtension("set", NAMESPACE);
                            if (serviceName.equals(service.getServiceName())) {
                                if(presence.getFrom() == null || XmppStringUtils.parseBareJid(presence.getFrom()).equals(XmppStringUtils.parseBareJid(jid))) {
                                    return true;
                                }
                            }
                        }
                    }
                    return false;
                }
            });
        }
    }

    /**
     * The connection listener is removed only once the last listener is gone; the null check
     * covers a connection that LifeKit never supplied.
     */
    public void removeOnValueChangeListener(OnValueChangeListener listener) {
        valueChangeListeners.remove(listener);
        if (valueChangeListeners.isEmpty() && connection != null) {
            connection.removeAsyncStanzaListener(this);
        }
    }

    @Override
    public void processPacket(final Stanza packet) throws SmackException.NotConnectedException {
        final Presence presence = (Presence) packet;
        handler.post(new Runnable() {
            @Override
            public void run() {
                IoTService service = presence.getExtension("set", NAMESPACE);
                parseValue(service);
                for (OnValueChangeListener listener : valueChangeListeners) {
                    listener.onValueChange(service);
                }
            }
        });
    }

    /**
     * Replaces any earlier value under the same key; toXML serializes only Long, Integer, String,
     * Boolean, Float, Double, byte[], Bundle and List values and skips anything else.
     */
    public void put(String key, Object value) {
        fileds.put(key, value);
    }

    public void putInt(String key, int value) {
        fileds.put(key, value);
    }

    public void putBoolean(String key, boolean value) {
        fileds.put(key, value);
    }

    public void putString(String key, String value) {
        fileds.put(key, value);
    }

    public void putLong(String key, long value) {
        fileds.put(key, value);
    }

    public void putFloat(String key, float value) {
        fileds.put(key, value);
    }

    public void putDouble(String key, double value) {
        fileds.put(key, value);
    }

    /**
     * Each Bundle in the list is written as its own item element, with no field name, so parsing
     * puts them back under the single key "items".
     */
    public void putList(String key, List<Bundle> list) {
        fileds.put(key, list);
    }

    public void putBytes(String key, byte[] bytes) {
        fileds.put(key, bytes);
    }

    public void remove(String key) {
        fileds.remove(key);
    }

    public Object get(String key) {
        return fileds.get(key);
    }

    /**
     * Uses String.valueOf, so any stored type comes back as text: an Integer 7 gives "7", and a
     * key mapped to null gives the string "null". A missing key gives null.
     */
    public String getString(String key) {
        return fileds.containsKey(key) ? String.valueOf(fileds.get(key)) : null;
    }

    public boolean containsKey(String key) {
        return fileds.containsKey(key);
    }

    /**
     * Returns the live key view of the field map, so removing from it also removes the field.
     */
    public Set<String> keySet() {
        return fileds.keySet();
    }

    /**
     * A String is parsed with Integer.valueOf, so "12" gives 12 and a non-numeric string throws
     * NumberFormatException. A Boolean or a missing key gives 0. Any other value is cast and
     * unboxed as an Integer, so it must be stored as one.
     */
    public int getInt(String key) {
        if (fileds.containsKey(key)) {
            Object object = fileds.get(key);
            if (object instanceof String) {
                return Integer.valueOf((String) object);
            } else if (object instanceof Boolean) {
                return 0;
            } else {
                return (int) fileds.get(key);
            }
        } else {
            return 0;
        }
    }

    /**
     * Same conversion as getInt, except that the unboxing cast needs a Long, so a field stored
     * with putInt cannot be read here.
     */
    public long getLong(String key) {
        if (fileds.containsKey(key)) {
            Object object = fileds.get(key);
            if (object instanceof String) {
                return Long.valueOf((String) object);
            } else if (object instanceof Boolean) {
                return 0;
            } else {
                return (long) fileds.get(key);
            }
        } else {
            return 0;
        }
    }

    /**
     * Same conversion as getInt, except that the unboxing cast needs a Float, so a Double stored
     * with putDouble cannot be read here.
     */
    public float getFloat(String key) {
        if (fileds.containsKey(key)) {
            Object object = fileds.get(key);
            if (object instanceof String) {
                return Float.valueOf((String) object);
            } else if (object instanceof Boolean) {
                return 0;
            } else {
                return (float) fileds.get(key);
            }
        } else {
            return 0;
        }
    }

    /**
     * A String is parsed with Boolean.valueOf, so only a case-insensitive "true" gives true and
     * "1" or "yes" give false; numbers, other types and missing keys give false.
     */
    public boolean getBoolean(String key) {
        if (fileds.containsKey(key)) {
            Object object = fileds.get(key);
            if (object instanceof String) {
                return Boolean.valueOf((String) object);
            } else if (object instanceof Boolean) {
                return (boolean) object;
            }
        }
        return false;
    }

    /**
     * Returns the stored array itself, not a copy, and null for a missing key or a value of any
     * other type.
     */
    public byte[] getBytes(String key) {
        if (fileds.containsKey(key)) {
            Object object = fileds.get(key);
            if (object instanceof byte[]) {
                return (byte[]) object;
            }
        }
        return null;
    }

    public Bundle getBundle(String key) {
        Object object = fileds.get(key);
        return (object instanceof Bundle) ? (Bundle) object : null;
    }

    /**
     * When the value is not a List, a new empty list is returned and is not stored, so adding to
     * it does not change this object.
     */
    public List<Bundle> getList(String key) {
        Object object = fileds.get(key);
        return (object instanceof List) ? (List<Bundle>) object : new ArrayList<Bundle>();
    }

    /**
     * Returns the live map, so changes made through it bypass the put methods but still reach
     * toXML.
     */
    public Map<String, Object> getFileds() {
        return fileds;
    }

    @Override
    public IoTService clone() {
        return new IoTService(this);
    }

    public void flush() {
        fileds.clear();
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public String getElementName() {
        return ELEMENT_NAME;
    }

    @Override
    public CharSequence toXML() {
        XmlStringBuilder xml = new XmlStringBuilder();
        if (serviceName != null) {
            xml.halfOpenElement("service");
            xml.optAttribute("name", serviceName);
            if (delaytime != null) {
                xml.optAttribute("timestamp", Long.toString(System.currentTimeMillis()));
                xml.optAttribute("delaytime", delaytime);
            }
            xml.rightAngleBracket();
            Set<String> keys = fileds.keySet();
            for (String key : keys) {
                Object o = fileds.get(key);
                if (o instanceof Long) {
                    xml.halfOpenElement("long");
                } else if (o instanceof Integer) {
                    xml.halfOpenElement("int");
                } else if (o instanceof String) {
                    xml.halfOpenElement("string");
                } else if (o instanceof Boolean) {
                    xml.halfOpenElement("boolean");
                } else if (o instanceof Float) {
                    xml.halfOpenElement("float");
                } else if (o instanceof Double) {
                    xml.halfOpenElement("double");
                } else if (o instanceof byte[]) {
                    xml.halfOpenElement("byte");
                    o = Base64.encodeToString((byte[]) o);
                } else {
                    if (o instanceof Bundle) {
                        Bundle b = (Bundle) o;
                        xml.append(itemToXML(b));
                    } else if (o instanceof List) {
                        List<Bundle> items = (List<Bundle>) o;
                        for (Bundle b : items) {
                            xml.append(itemToXML(b));
                        }
                    }
                    continue;
                }
                xml.optAttribute("name", key);
                xml.optAttribute("value", String.valueOf(o));
                xml.closeEmptyElement();
            }
            xml.closeElement("service");
        }
        return xml;
    }

    /**
     * Each Bundle key becomes an attribute of one empty item element, with its value turned to
     * text by String.valueOf.
     */
    private String itemToXML(Bundle b) {
        XmlStringBuilder xml = new XmlStringBuilder();
        Set<String> keySet = b.keySet();
        xml.halfOpenElement("item");
        for (String itemKey : keySet) {
            xml.attribute(itemKey, String.valueOf(b.get(itemKey)));
        }
        xml.closeEmptyElement();
        return xml.toString();
    }

    @Override
    public String toString() {
        return toXML().toString();
    }

    /**
     * The request is a get IQ carrying a clone of the current fields, and the local fields are
     * cleared before sending. On a reply the returned service goes through parseValue and then to
     * callback.complete. A reply without a service name reports a NullPointerException, and errors
     * and a lost connection also go to callback.exception; every path is posted to the main
     * thread.
     */
    public void load(final Callback callback) {
        IoTControlIQ iq = new IoTControlIQ(jid);
        iq.setType(IQ.Type.get);
        iq.addExtension(clone());
        flush();
        try {
            connection.sendIqWithResponseCallback(iq, new PacketListener() {
                @Override
                public void processPacket(final Stanza packet) throws SmackException.NotConnectedException {
                    // A reply of any other stanza type is ignored, and then no callback is ever
                    // called.
                    if (packet instanceof IoTControlIQ) {
                        final IoTService service = ((IoTControlIQ) packet).getExtension("set", NAMESPACE);
                        if (service.getServiceName() != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    parseValue(service);
                                    callback.complete(service);
                                }
                            });
                        } else {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.exception(new NullPointerException());
                                }
                            });
                        }
                    }
                }
            }, new ExceptionCallback() {
                @Override
                public void processException(final Exception exception) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.exception(exception);
                        }
                    });
                }
            });
        } catch (final SmackException.NotConnectedException e) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.exception(e);
                }
            });
        }
    }

    /**
     * Sends the fields as a message without waiting for any reply, and a lost connection only
     * prints the stack trace. The local fields are already cleared by then, so they must be set
     * again before the next update.
     */
    public void update() {
        IoTControlMessage message = new IoTControlMessage(jid);
        message.addExtension(clone());
        flush();
        try {
            connection.sendStanza(message);
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the fields as a set IQ. Without a callback, the IQ is sent and no reply is awaited.
     * With one, any reply stanza leads to callback.complete with this object, whose fields are
     * already cleared, and not with the content of the reply.
     */
    public void update(final Callback callback) {
        IoTControlIQ iq = new IoTControlIQ(jid);
        iq.setType(IQ.Type.set);
        iq.addExtension(clone());
        flush();
        if (callback == null) {
            try {
                connection.sendStanza(iq);
            } catch (SmackException.NotConnectedException e) {
                e.printStackTrace();
            }
        } else {
            // When not connected, the exception is passed to callback.exception.
            try {
                connection.sendIqWithResponseCallback(iq, new PacketListener() {
                    @Override
                    public void processPacket(Stanza packet) throws SmackException.NotConnectedException {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.complete(IoTService.this);
                            }
                        });
                    }
                }, new ExceptionCallback() {
                    @Override
                    public void processException(final Exception exception) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.exception(exception);
                            }
                        });
                    }
                });
            } catch (final SmackException.NotConnectedException e) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.exception(e);
                    }
                });
            }
        }
    }

    /**
     * Does nothing in this class. It runs on the main thread before listeners or the load callback
     * see an incoming service; as a protected method, a subclass may override it.
     */
    protected void parseValue(IoTService service) {
    }

    /**
     * IQ whose child element is set in the control namespace; the IoTService is attached as an
     * extension.
     */
    public static class IoTControlIQ extends SimpleIQ {

        public IoTControlIQ() {
            super(ELEMENT_NAME, NAMESPACE);
        }

        public IoTControlIQ(String jid) {
            this();
            setTo(jid);
        }

        /**
         * Removes any existing service extension first, so the IQ carries at most one.
         */
        public void setIotService(IoTService service) {
            removeExtension(ELEMENT_NAME, NAMESPACE);
            addExtension(service);
        }

        public IoTService getIoTService() {
            return (IoTService) getExtension(ELEMENT_NAME, NAMESPACE);
        }

        /**
         * Fills in the resource "IoT" when the address has none, so dev@host becomes dev@host/IoT
         * while dev@host/lamp is kept. A null address is ignored and leaves the earlier target in
         * place.
         */
        @Override
        public void setTo(String to) {
            if (to != null) {
                String localPart = XmppStringUtils.parseLocalpart(to);
                String domainpart = XmppStringUtils.parseDomain(to);
                String resource = XmppStringUtils.parseResource(to);
                if (TextUtils.isEmpty(resource)) {
                    resource = "IoT";
                }
                super.setTo(XmppStringUtils.completeJidFrom(localPart, domainpart, resource));
            }
        }
    }

    /**
     * Message stanza that writes its own XML so the service extension is wrapped in a set element
     * in the control namespace.
     */
    public static class IoTControlMessage extends Stanza {
        private Message.Type type;

        public IoTControlMessage() {
        }

        public IoTControlMessage(String jid) {
            setTo(jid);
        }

        public void setIotService(IoTService service) {
            removeExtension(ELEMENT_NAME, NAMESPACE);
            addExtension(service);
        }

        /**
         * Reports normal when no type was set, but toXML reads the field directly, so with no type
         * the type attribute is left out.
         */
        public Message.Type getType() {
            return type == null ? Message.Type.normal : type;
        }

        public void setType(Message.Type type) {
            this.type = type;
        }

        @Override
        public CharSequence toXML() {
            XmlStringBuilder buf = new XmlStringBuilder();
            buf.halfOpenElement("message");
            addCommonAttributes(buf);
            buf.optAttribute("type", type);
            buf.rightAngleBracket();
            buf.halfOpenElement(ELEMENT_NAME);
            buf.xmlnsAttribute(NAMESPACE);
            buf.rightAngleBracket();
            buf.append(getExtensionsXML());
            buf.closeElement(ELEMENT_NAME);
            buf.closeElement("message");
            return buf;
        }
    }

    /**
     * Reads a whole XML string from the start of the document until its end and collects every
     * typed element it meets, at any depth. propertyName and propertyValue carry over between
     * elements, so an element that lacks a name or value attribute reuses the one from the element
     * before it. The timestamp attribute goes to setTimestamp unscaled.
     */
    public static IoTService parseXMLString(String strService) throws XmlPullParserException, IOException {

        IoTService service = null;
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        parser.setInput(new StringReader(strService));
        int eventType = parser.getEventType();

        service = new IoTService();
        String propertyName = null;
        Object propertyValue = null;
        List<Bundle> bundles = null;
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    String tag = parser.getName();
                    switch (tag) {
                        case "service":
                            // Only the name, ver and timestamp attributes are read; any other
                            // attribute of the service element is ignored.
                            for (int i = 0; i < parser.getAttributeCount(); i++) {
                                if (parser.getAttributeName(i).equals("name")) {
                                    service.setServiceName(parser.getAttributeValue(i));
                                } else if (parser.getAttributeName(i).equals("ver")) {
                                    service.setVersion(parser.getAttributeValue(i));
                                } else if (parser.getAttributeName(i).equals("timestamp")) {
                                    service.setTimestamp(Long.valueOf(parser.getAttributeValue(i)));
                                }
                            }
                            break;
                        case "string": {
                            for (int i = 0; i < parser.getAttributeCount(); i++) {
                                String attributeName = parser.getAttributeName(i);
                                String attributeValue = parser.getAttributeValue(i);
                                if (attributeName.equals("name")) {
                                    propertyName = attributeValue;
                                } else if (attributeName.equals("value")) {
                                    propertyValue = attributeValue;
                                }
                            }
                            // The String value is stored as read, so getString returns it
                            // unchanged.
                            service.put(propertyName, propertyValue);
                        }
                        break;
                        case "int": {
                            for (int i = 0; i < parser.getAttributeCount(); i++) {
                                String attributeName = parser.getAttributeName(i);
                                String attributeValue = parser.getAttributeValue(i);
                                if (attributeName.equals("name")) {
                                    propertyName = attributeValue;
                                } else if (attributeName.equals("value")) {
                                    // Integer.valueOf throws NumberFormatException on a
                                    // non-numeric value, and that stops the whole parse.
                                    propertyValue = Integer.valueOf(attributeValue);
                                }
                            }
                            service.put(propertyName, propertyValue);
                        }
                        break;
                        case "long": {
                            for (int i = 0; i < parser.getAttributeCount(); i++) {
                                String attributeName = parser.getAttributeName(i);
                                String attributeValue = parser.getAttributeValue(i);
                                if (attributeName.equals("name")) {
                                    propertyName = attributeValue;
                                } else if (attributeName.equals("value")) {
                                    propertyValue = Long.valueOf(attributeValue);
                                }
                            }
                            service.put(propertyName, propertyValue);
                        }
                        break;
                        case "boolean": {
                            for (int i = 0; i < parser.getAttributeCount(); i++) {
                                String attributeName = parser.getAttributeName(i);
                                String attributeValue = parser.getAttributeValue(i);
                                if (attributeName.equals("name")) {
                                    propertyName = attributeValue;
                                } else if (attributeName.equals("value")) {
                                    propertyValue = Boolean.valueOf(attributeValue);
                                }
                            }
                            service.put(propertyName, propertyValue);
                        }
                        break;
                        case "float": {
                            for (int i = 0; i < parser.getAttributeCount(); i++) {
                                String attributeName = parser.getAttributeName(i);
                                String attributeValue = parser.getAttributeValue(i);
                                if (attributeName.equals("name")) {
                                    propertyName = attributeValue;
                                } else if (attributeName.equals("value")) {
                                    propertyValue = Float.valueOf(attributeValue);
                                }
                            }
                            service.put(propertyName, propertyValue);
                        }
                        break;
                        case "double": {
                            for (int i = 0; i < parser.getAttributeCount(); i++) {
                                String attributeName = parser.getAttributeName(i);
                                String attributeValue = parser.getAttributeValue(i);
                                if (attributeName.equals("name")) {
                                    propertyName = attributeValue;
                                } else if (attributeName.equals("value")) {
                                    propertyValue = Double.valueOf(attributeValue);
                                }
                            }
                            service.put(propertyName, propertyValue);
                        }
                        break;
                        case "byte": {
                            for (int i = 0; i < parser.getAttributeCount(); i++) {
                                String attributeName = parser.getAttributeName(i);
                                String attributeValue = parser.getAttributeValue(i);
                                if (attributeName.equals("name")) {
                                    propertyName = attributeValue;
                                } else if (attributeName.equals("value")) {
                                    // Base64 text is decoded back into the byte array that toXML
                                    // encoded.
                                    propertyValue = Base64.decode(attributeValue);
                                }
                            }
                            service.put(propertyName, propertyValue);
                        }
                        break;
                        // The list is stored under "items" when the first item appears and is
                        // filled in place afterwards, so later items still appear in the map. All
                        // item attributes are kept as strings, so the types written by toXML for
                        // Bundle values are lost.
                        case "item": {
                            if (bundles == null) {
                                bundles = new ArrayList<>();
                                service.putList("items", bundles);
                            }
                            Bundle b = new Bundle();
                            for (int i = 0; i < parser.getAttributeCount(); i++) {
                                String attributeName = parser.getAttributeName(i);
                                String attributeValue = parser.getAttributeValue(i);
                                b.putString(attributeName, attributeValue);
                            }
                            bundles.add(b);
                        }
                        break;
                        default:
                            break;
                    }
                    break;
            }
            eventType = parser.next();
        }

        return service;
    }

    /**
     * Starts just after the element the provider is placed on and reads events until the END_TAG
     * at initialDepth, then returns, so the parser is left on that closing tag for Smack. Elements
     * are handled as in parseXMLString, with the same carry-over of name and value between
     * elements.
     */
    public static IoTService parseXML(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException {

        IoTService service = new IoTService();
        String propertyName = null;
        Object propertyValue = null;
        List<Bundle> bundles = null;
        while (true) {
            int eventType = parser.next();
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    String tag = parser.getName();
                    switch (tag) {
                        case "service":
                            for (int i = 0; i < parser.getAttributeCount(); i++) {
                                if (parser.getAttributeName(i).equals("name")) {
                                    service.setServiceName(parser.getAttributeValue(i));
                                } else if (parser.getAttributeName(i).equals("ver")) {
                                    service.setVersion(parser.getAttributeValue(i));
                                } else if (parser.getAttributeName(i).equals("timestamp")) {
                                    // Here the attribute is multiplied by 1000 before
                                    // setTimestamp, so a value of 2 is passed as 2000.
                                    // setTimestamp then multiplies it by 1000 again if it is still
                                    // below its bound.
                                    service.setTimestamp(Long.valueOf(parser.getAttributeValue(i)) * 1000);
                                }
                            }
                            break;
                        case "string": {
                            for (int i = 0; i < parser.getAttributeCount(); i++) {
                                String attributeName = parser.getAttributeName(i);
                                String attributeValue = parser.getAttributeValue(i);
                                if (attributeName.equals("name")) {
                                    propertyName = attributeValue;
                                } else if (attributeName.equals("value")) {
                                    propertyValue = attributeValue;
                                }
                            }
                            service.put(propertyName, propertyValue);
                        }
                        break;
                        case "int": {
                            for (int i = 0; i < parser.getAttributeCount(); i++) {
                                String attributeName = parser.getAttributeName(i);
                                String attributeValue = parser.getAttributeValue(i);
                                if (attributeName.equals("name")) {
                                    propertyName = attributeValue;
                                } else if (attributeName.equals("value")) {
                                    propertyValue = Integer.valueOf(attributeValue);
                                }
                            }
                            service.put(propertyName, propertyValue);
                        }
                        break;
                        case "long": {
                            for (int i = 0; i < parser.getAttributeCount(); i++) {
                                String attributeName = parser.getAttributeName(i);
                                String attributeValue = parser.getAttributeValue(i);
                                if (attributeName.equals("name")) {
                                    propertyName = attributeValue;
                                } else if (attributeName.equals("value")) {
                                    propertyValue = Long.valueOf(attributeValue);
                                }
                            }
                            service.put(propertyName, propertyValue);
                        }
                        break;
                        case "boolean": {
                            for (int i = 0; i < parser.getAttributeCount(); i++) {
                                String attributeName = parser.getAttributeName(i);
                                String attributeValue = parser.getAttributeValue(i);
                                if (attributeName.equals("name")) {
                                    propertyName = attributeValue;
                                } else if (attributeName.equals("value")) {
                                    propertyValue = Boolean.valueOf(attributeValue);
                                }
                            }
                            service.put(propertyName, propertyValue);
                        }
                        break;
                        case "float": {
                            for (int i = 0; i < parser.getAttributeCount(); i++) {
                                String attributeName = parser.getAttributeName(i);
                                String attributeValue = parser.getAttributeValue(i);
                                if (attributeName.equals("name")) {
                                    propertyName = attributeValue;
                                } else if (attributeName.equals("value")) {
                                    propertyValue = Float.valueOf(attributeValue);
                                }
                            }
                            service.put(propertyName, propertyValue);
                        }
                        break;
                        case "double": {
                            for (int i = 0; i < parser.getAttributeCount(); i++) {
                                String attributeName = parser.getAttributeName(i);
                                String attributeValue = parser.getAttributeValue(i);
                                if (attributeName.equals("name")) {
                                    propertyName = attributeValue;
                                } else if (attributeName.equals("value")) {
                                    propertyValue = Double.valueOf(attributeValue);
                                }
                            }
                            service.put(propertyName, propertyValue);
                        }
                        break;
                        case "byte": {
                            for (int i = 0; i < parser.getAttributeCount(); i++) {
                                String attributeName = parser.getAttributeName(i);
                                String attributeValue = parser.getAttributeValue(i);
                                if (attributeName.equals("name")) {
                                    propertyName = attributeValue;
                                } else if (attributeName.equals("value")) {
                                    propertyValue = Base64.decode(attributeValue);
                                }
                            }
                            service.put(propertyName, propertyValue);
                        }
                        break;
                        // Same item handling as parseXMLString: one list stored under "items",
                        // filled in place, with every attribute kept as a string.
                        case "item": {
                            if (bundles == null) {
                                bundles = new ArrayList<>();
                                service.putList("items", bundles);
                            }
                            Bundle b = new Bundle();
                            for (int i = 0; i < parser.getAttributeCount(); i++) {
                                String attributeName = parser.getAttributeName(i);
                                String attributeValue = parser.getAttributeValue(i);
                                b.putString(attributeName, attributeValue);
                            }
                            bundles.add(b);
                        }
                        break;
                        default:
                            break;
                    }
                    break;
                case XmlPullParser.END_TAG:
                    // A closing tag deeper than initialDepth, such as the end of a service
                    // element, does not stop the loop.
                    if (parser.getDepth() == initialDepth)
                        return service;
                    break;
            }
        }
    }

    /**
     * Builds an empty IoTControlIQ and attaches the service that parseXML reads from the IQ's
     * child element; Smack then fills in the stanza attributes such as from, which load and the
     * listener filter read.
     */
    public static class Provider extends IQProvider<IoTControlIQ> {

        @Override
        public IoTControlIQ parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {

            IoTControlIQ iq = new IoTControlIQ();
            iq.addExtension(parseXML(parser, initialDepth));
            return iq;
        }
    }

    /**
     * Gives Smack the IoTService for a set extension inside other stanzas, such as the presence
     * that addOnValueChangeListener filters on.
     */
    public static class ExtensionProvider extends ExtensionElementProvider<IoTService> {

        @Override
        public IoTService parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {

            return parseXML(parser, initialDepth);
        }
    }

    /**
     * Both methods are called on the main thread; each request ends in at most one of them.
     */
    public interface Callback {
        void complete(IoTService iotService);

        void exception(Exception e);
    }

    /**
     * Called on the main thread with the service from an incoming presence, after parseValue has
     * run.
     */
    public interface OnValueChangeListener {
        void onValueChange(IoTService iotService);
    }
}
