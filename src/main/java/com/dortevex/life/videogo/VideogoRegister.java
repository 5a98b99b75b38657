/*
 * Builds the XMPP set IQ that registers a camera: a register element in urn:xmpp:iot:videogo
 * holding name/value str entries for serial, key, manufacturer, model and version. Callers get an
 * instance bound to a connection through getInstance and call one of the registe overloads. Each
 * overload builds and sends a fresh request with the given values, either with a 16-second
 * response callback or by blocking until the result arrives.
 */
package com.dortevex.life.videogo;

import org.jivesoftware.smack.ExceptionCallback;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.SimpleIQ;

public class VideogoRegister extends SimpleIQ {
    public static final String ELEMENT_NAME = "register";

    public static final String NAMESPACE = "urn:xmpp:iot:videogo";

    private String model;

    private String serial;

    private String validateCode;

    private XMPPConnection connection;

    private VideogoRegister(XMPPConnection connection) {
        this();
        this.connection = connection;
    }

    protected VideogoRegister() {
        super(ELEMENT_NAME, NAMESPACE);
        setType(IQ.Type.set);
    }


    /**
     * Writes the child content in the order SN, KEY, MAN fixed to videogo, MODEL, then V fixed to
     * 1.0, each as an empty element like <str name='SN' value='…'/>; rightAngleBracket first
     * closes the register start tag.
     */
    @Override
    protected IQ.IQChildElementXmlStringBuilder getIQChildElementBuilder(
            IQ.IQChildElementXmlStringBuilder xml) {

        xml.rightAngleBracket();

        xml.halfOpenElement("str").attribute("name", "SN").attribute("value", serial)
                .closeEmptyElement();
        xml.halfOpenElement("str").attribute("name", "KEY")
                .attribute("value", validateCode).closeEmptyElement();
        xml.halfOpenElement("str").attribute("name", "MAN")
                .attribute("value", "videogo").closeEmptyElement();
        xml.halfOpenElement("str").attribute("name", "MODEL").attribute("value", model)
                .closeEmptyElement();
        xml.halfOpenElement("str").attribute("name", "V").attribute("value", "1.0")
                .closeEmptyElement();

        return xml;
    }

    public static VideogoRegister getInstance(XMPPConnection connection) {
        return new VideogoRegister(connection);
    }

    /**
     * Returns at once; the listener receives the reply, and the exception callback receives an
     * error reply or the 16000 ms timeout.
     */
    public void registe(String model, String serial, String key,
                        StanzaListener listener, ExceptionCallback exceptionCallback)
            throws SmackException.NotConnectedException {
        // A new request is built, so values set on this instance are not what is sent; this
        // instance only supplies the connection.
        VideogoRegister request = new VideogoRegister();
        request.setModel(model);
        request.setSerial(serial);
        request.setValidateCode(key);
        connection.sendIqWithResponseCallback(request,
                listener, exceptionCallback, 16000L);
    }

    /**
     * Blocks until the server answers; an error reply or no reply throws, and a successful result
     * is discarded.
     */
    public void registe(String model, String serial, String key)
            throws SmackException.NotConnectedException, XMPPException.XMPPErrorException,
            SmackException.NoResponseException {
        VideogoRegister request = new VideogoRegister();
        request.setModel(model);
        request.setSerial(serial);
        request.setValidateCode(key);
        PacketCollector collector = connection
                .createPacketCollectorAndSend(request);

        collector.nextResultOrThrow();
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getValidateCode() {
        return validateCode;
    }

    public void setValidateCode(String validateCode) {
        this.validateCode = validateCode;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }
}
