/*
 * The transport unit of the Netty WebSocket path: an int that picks the handler and a string body.
 */
package com.dravelix.base.protocol;

/**
 * One command and its body (the message JSON). On the WebSocket server each text frame carries one
 * packet as JSON, e.g. {"cmd":2,"body":"{...}"}.
 */
public class Packet {
    /**
     * Command values. WebSocketServer registers handlers for HEARTBEAT and CHAT, and replies use
     * SUCCESS or ERROR.
     */
    public static final int HEARTBEAT = 1;
    public static final int CHAT = 2;
    public static final int PUSH = 3;
    public static final int SUCCESS = 4;
    public static final int ERROR = 5;

    private int cmd;
    private String body;

    /**
     * Lets fastjson build a Packet from a frame. A frame without cmd leaves it 0, which matches no
     * constant.
     */
    public Packet() {
    }

    public Packet(int cmd, String body) {
        this.cmd = cmd;
        this.body = body;
    }

    public int getCmd() {
        return cmd;
    }

    public void setCmd(int cmd) {
        this.cmd = cmd;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    @Override
    public String toString() {
        return "Packet{cmd=" + cmd + ", body=" + body + "}";
    }
}
