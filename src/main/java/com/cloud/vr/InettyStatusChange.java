/*
 * Callbacks for connection status changes, using the byte codes below, and for each ScreenMessage
 * received on a channel.
 */
package com.cloud.vr;

public interface InettyStatusChange {
    byte STATUS_CONNECT_SUCCESS = 1;
    byte STATUS_CONNECT_CLOSED = 2;
    byte STATUS_CONNECT_ERROR = 0;

    void onServiceStatusConnectChanged(int statusCode, String errorReason);

    void onMessageResponse(ScreenMessage msg, String channelID);
}
