/*
 * Message body exchanged with the server and serialized by MessagePack. The @Message annotation
 * and the @Index positions decide how the seven fields are laid out, and the no-argument
 * constructor lets the library build instances when reading. Accessors are plain getters and
 * setters, and clone gives a shallow copy.
 */
package com.cloud.vr;

import android.support.annotation.NonNull;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

/**
 * 公共消息体
 */
@Message
public class ScreenMessage implements Cloneable {

    /**
     * Index values fix each field's position in the packed array; changing or reordering them
     * changes the wire format that the peer must read.
     */
    @Index(0)
    private String deviceID;
    @Index(1)
    private Integer messageType;
    @Index(2)
    private String appType;
    @Index(3)
    private String message;
    @Index(4)
    private String deviceType;
    @Index(5)
    private String checkCode;//暂时不启用
    @Index(6)
    private String communicationProtocol;//通信方式


    public ScreenMessage() {
        super();
    }

    public String getDeviceID() {
        return deviceID;
    }

    public void setDeviceID(String deviceID) {
        this.deviceID = deviceID;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getCheckCode() {
        return checkCode;
    }

    public void setCheckCode(String checkCode) {
        this.checkCode = checkCode;
    }

    public Integer getMessageType() {
        return messageType;
    }

    public void setMessageType(Integer messageType) {
        this.messageType = messageType;
    }

    public String getAppType() {
        return appType;
    }

    public void setAppType(String appType) {
        this.appType = appType;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getCommunicationProtocol() {
        return communicationProtocol;
    }

    public void setCommunicationProtocol(String communicationProtocol) {
        this.communicationProtocol = communicationProtocol;
    }

    @Override
    public String toString() {
        // communicationProtocol is not included in this text.
        return "ScreenMessage{" +
                "deviceID='" + deviceID + '\'' +
                ", messageType=" + messageType +
                ", appType='" + appType + '\'' +
                ", message='" + message + '\'' +
                ", deviceType='" + deviceType + '\'' +
                ", checkCode='" + checkCode + '\'' +
                '}';
    }

    /**
     * Sets only the three given fields; the other four stay null.
     */
    public ScreenMessage(String deviceID, Integer messageType, String message) {
        this.deviceID = deviceID;
        this.messageType = messageType;
        this.message = message;
    }

    @NonNull
    @Override
    public Object clone() throws CloneNotSupportedException {
        // Shallow copy through Object.clone, allowed because the class implements Cloneable. All
        // fields are immutable String or Integer values, so the copy shares nothing mutable.
        return super.clone();
    }
}
