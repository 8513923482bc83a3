/*
 * A data carrier whose getters and setters define the JSON keys for both reading and writing. The
 * packet constructor binds a Netty packet's JSON body onto a new instance, and buildPacket wraps
 * outgoing chat JSON as a CHAT packet. Fields the JSON leaves out stay null.
 */
package com.dravelix.base.message.model;

import com.dravelix.base.connection.Connection;
import com.dravelix.base.protocol.Packet;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;

import java.io.IOException;

/**
 * A chat: the Socket.IO event "message" (filled by Jackson) or the body of a Netty chat packet.
 */
public class ChatMessage extends BaseMessage {
    /**
     * Built once and shared: an ObjectReader is immutable and can be used across threads. Ignoring
     * unknown properties lets clients send extra keys without failing the decode.
     */
    private static final ObjectReader READER = new ObjectMapper().readerFor(ChatMessage.class)
            .without(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    private String deviceId;
    private String receiver;
    private String type;
    private String body;
    private String contentType;
    private String userId;
    /**
     * Boxed so an absent dialogId stays null instead of becoming 0.
     */
    private Long dialogId;
    private String date;
    private String msgUID;
    private String photo;
    private String otherText;
    private String fileName;
    private String userName;
    private String htmlText;
    private String audioTimeLength;

    /**
     * A no-argument constructor so Jackson and fastjson can create instances; the connection stays
     * null.
     */
    public ChatMessage() {
    }

    /**
     * Fills the fields from the packet's JSON body.
     */
    public ChatMessage(Packet packet, Connection connection) {
        // Runs first, as Java requires, so the connection is set before binding. The body can't
        // overwrite it because getConnection is ignored by Jackson.
        super(connection);
        try {
            // withValueToUpdate makes Jackson write into this object instead of creating a new
            // one. For example, the body {"receiver":"u2","body":"hi"} sets receiver and body and
            // leaves every other field null.
            READER.withValueToUpdate(this).readValue(packet.getBody());
        } catch (IOException e) {
            // Malformed JSON surfaces as an unchecked exception that carries the raw body, so
            // handler code has no checked IOException to deal with.
            throw new IllegalArgumentException("invalid chat body: " + packet.getBody(), e);
        }
    }

    /**
     * Wraps chat JSON that is already serialized in a packet with cmd 2.
     */
    public static Packet buildPacket(String json) {
        return new Packet(Packet.CHAT, json);
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getReceiver() {
        return receiver;
    }

    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public Long getDialogId() {
        return dialogId;
    }

    public void setDialogId(Long dialogId) {
        this.dialogId = dialogId;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getMsgUID() {
        return msgUID;
    }

    public void setMsgUID(String msgUID) {
        this.msgUID = msgUID;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getOtherText() {
        return otherText;
    }

    public void setOtherText(String otherText) {
        this.otherText = otherText;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getHtmlText() {
        return htmlText;
    }

    public void setHtmlText(String htmlText) {
        this.htmlText = htmlText;
    }

    public String getAudioTimeLength() {
        return audioTimeLength;
    }

    public void setAudioTimeLength(String audioTimeLength) {
        this.audioTimeLength = audioTimeLength;
    }
}
