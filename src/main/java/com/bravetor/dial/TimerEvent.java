package com.bravetor.dial;

/**
 * An event passed through the EventHub: its code and the data that goes with it.
 */
public class TimerEvent {
    public final int code;
    public final Object data;

    public TimerEvent(int code, Object data) {
        this.code = code;
        this.data = data;
    }
}
