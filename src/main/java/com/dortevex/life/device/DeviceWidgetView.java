package com.dortevex.life.device;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import org.jivesoftware.smack.XMPPConnection;

/**
 * Root of a catalogue "widget" card layout. DeviceGroupActivity fills the public fields and then
 * calls updateView; subclasses find their children by id.
 */
public abstract class DeviceWidgetView extends LinearLayout {

    public boolean online;
    public String jid;
    public String name;
    public XMPPConnection connection;
    public String model;

    public DeviceWidgetView(Context context) {
        super(context);
    }

    public DeviceWidgetView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DeviceWidgetView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public DeviceWidgetView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public abstract void updateView();
}
