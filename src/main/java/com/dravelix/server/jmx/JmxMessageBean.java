/*
 * Carries one chat message as a flat bean of strings and ids. ChatHandler fills it from a
 * ChatMessage through build. RedisCustomerService rebuilds it from JSON with fastjson, which
 * creates it with the no-argument constructor and fills fields through the setters, while
 * bean-style serializers read the getters. Renaming a setter or getter therefore changes which
 * JSON key maps to the field.
 */
package com.dravelix.server.jmx;

import com.dravelix.base.message.model.ChatMessage;
import com.dravelix.server.util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class JmxMessageBean {
    //ID
    private String msgUID;

    private String userId;
    // 接收方
    private String targetId;

    private String text;
    //消息类型
    private String textType;
    //消息的发送类型
    private String sendType;

    private String deviceId;
    //会话ID
    private Long dialogId;
    //时间
    private String date;
    //推送消息类型
    private String must;
    //发送人头像
    private String photo;
    //转发消息时附带消息
    private String otherText;
    //MsgID
    private Long msgId;
    //消息的文件名称
    private String fileName;
    //推送的人员名称
    private String userName;
    //推送的HTML
    private String htmlText;
    //是否只推mobile，默认 0
    private String onlyMobile = "0";
    //音频时长
    private String audioTimeLength;

    /**
     * Copies the chat fields one to one from the ChatMessage and adds two values the message
     * lacks: a fresh UUID string from StringUtils as msgUID and the current local time as date.
     * must and msgId are left null and onlyMobile keeps its default, because build never sets
     * them.
     */
    public static JmxMessageBean build(ChatMessage message) {
        JmxMessageBean jmxMessageBean = new JmxMessageBean();
        jmxMessageBean.setMsgUID(StringUtils.getUUID());
        // The pattern yields a 19-character, zero-padded, 24-hour stamp in the JVM's default time
        // zone, so 9:05:03 in the morning ends in 09:05:03 after the date part. A new formatter
        // per call keeps SimpleDateFormat, which is not thread-safe, from being shared.
        jmxMessageBean.setDate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        jmxMessageBean.setDeviceId(message.getDeviceId());
        // Names differ across the copy: the chat's receiver becomes targetId, its type becomes
        // sendType, getBody becomes text and getContentType becomes textType.
        jmxMessageBean.setTargetId(message.getReceiver());
        jmxMessageBean.setSendType(message.getType());
        jmxMessageBean.setText(message.getBody());
        jmxMessageBean.setTextType(message.getContentType());
        jmxMessageBean.setUserId(message.getUserId());
        jmxMessageBean.setDialogId(message.getDialogId());
        jmxMessageBean.setPhoto(message.getPhoto());
        jmxMessageBean.setOtherText(message.getOtherText());
        jmxMessageBean.setFileName(message.getFileName());
        jmxMessageBean.setUserName(message.getUserName());
        jmxMessageBean.setHtmlText(message.getHtmlText());
        jmxMessageBean.setAudioTimeLength(message.getAudioTimeLength());
        return jmxMessageBean;
    }

    /**
     * Setters store the value as given with no checks, and null is accepted for every field,
     * including onlyMobile, which then loses its default.
     */
    public void setMsgUID(final String msgUID) {
        this.msgUID = msgUID;
    }

    public void setUserId(final String userId) {
        this.userId = userId;
    }

    public void setTargetId(final String targetId) {
        this.targetId = targetId;
    }

    public void setText(final String text) {
        this.text = text;
    }

    public void setTextType(final String textType) {
        this.textType = textType;
    }

    public void setSendType(final String sendType) {
        this.sendType = sendType;
    }

    public void setDeviceId(final String deviceId) {
        this.deviceId = deviceId;
    }

    public void setDialogId(final Long dialogId) {
        this.dialogId = dialogId;
    }

    public void setDate(final String date) {
        this.date = date;
    }

    public void setMust(final String must) {
        this.must = must;
    }

    public void setPhoto(final String photo) {
        this.photo = photo;
    }

    public void setOtherText(final String otherText) {
        this.otherText = otherText;
    }

    public void setMsgId(final Long msgId) {
        this.msgId = msgId;
    }

    public void setFileName(final String fileName) {
        this.fileName = fileName;
    }

    public void setUserName(final String userName) {
        this.userName = userName;
    }

    public void setHtmlText(final String htmlText) {
        this.htmlText = htmlText;
    }

    public void setOnlyMobile(final String onlyMobile) {
        this.onlyMobile = onlyMobile;
    }

    public void setAudioTimeLength(final String audioTimeLength) {
        this.audioTimeLength = audioTimeLength;
    }

    /**
     * Getters return the stored values unchanged; date is already a formatted string, not a Date.
     */
    public String getMsgUID() {
        return this.msgUID;
    }

    public String getUserId() {
        return this.userId;
    }

    public String getTargetId() {
        return this.targetId;
    }

    public String getText() {
        return this.text;
    }

    public String getTextType() {
        return this.textType;
    }

    public String getSendType() {
        return this.sendType;
    }

    public String getDeviceId() {
        return this.deviceId;
    }

    public Long getDialogId() {
        return this.dialogId;
    }

    public String getDate() {
        return this.date;
    }

    public String getMust() {
        return this.must;
    }

    public String getPhoto() {
        return this.photo;
    }

    public String getOtherText() {
        return this.otherText;
    }

    public Long getMsgId() {
        return this.msgId;
    }

    public String getFileName() {
        return this.fileName;
    }

    public String getUserName() {
        return this.userName;
    }

    public String getHtmlText() {
        return this.htmlText;
    }

    public String getOnlyMobile() {
        return this.onlyMobile;
    }

    public String getAudioTimeLength() {
        return this.audioTimeLength;
    }
}
