/*
 * An immutable event carrying a message text and its type string, with the poster as its source.
 */
package com.example.km_blue;

import java.util.EventObject;

/**
 * One message posted to JS through MyEventManager: the text and the channel type it was posted
 * under, such as "ble".
 */
public class MyEvent extends EventObject {
    private final String msg;
    private final String type;

    public MyEvent(Object source, String msg, String type) {
        // EventObject throws on a null source, so every event needs one.
        super(source);
        this.msg = msg;
        this.type = type;
    }

    public String getMsg() {
        return msg;
    }

    public String getType() {
        return type;
    }
}
