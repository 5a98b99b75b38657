/*
 * Accessory service built on `IoTService` under the fixed name "Accessory". It keeps the type, id,
 * open and fire values in typed fields, and each setter also writes the value under the same key
 * through the base class's put methods.
 */
package com.dortevex.life.gateway;

import com.dortevex.life.iot.IoTService;

import org.jivesoftware.smack.XMPPConnection;

public class AccessoryService extends IoTService {
    public static final String NAME = "Accessory";
    private int type ;
    private boolean open;
    private int id;
    private boolean fire;
    public AccessoryService() {
        super(NAME);
    }

    public AccessoryService(String jid) {
        super(NAME, jid);
    }

    public AccessoryService(String jid, XMPPConnection connection) {
        super(NAME, jid, connection);
    }

    /**
     * Takes the name "Accessory" and no jid, and copies only id, type, open and fire from the
     * given service's stored values into the fields.
     */
    public AccessoryService(IoTService service) {
        super(NAME);
        this.id = service.getInt("id");
        this.type = service.getInt("type");
        this.open = service.getBoolean("open");
        this.fire = service.getBoolean("fire");
    }

    public int getType() {
        return type;
    }

    /**
     * The field and the base-class entry are written together, so both hold the same value.
     */
    public void setType(int type) {
        this.type = type;
        putInt("type", type);
    }

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
        putBoolean("open", open);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
        putInt("id", id);
    }

    public boolean isFire() {
        return fire;
    }

    public void setFire(boolean fire) {
        this.fire = fire;
        putBoolean("fire", fire);
    }
}
