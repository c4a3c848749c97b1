package com.cloud.vr;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;

/**
 * Reports the outcome of a write: success() when the future succeeded, error() otherwise.
 */
public abstract class FutureListener implements ChannelFutureListener {
    @Override
    public void operationComplete(ChannelFuture future) throws Exception {
        if (future.isSuccess()) {
            success();
        } else {
            // Runs on failure and on cancellation alike, since a cancelled future does not count
            // as a success.
            error();
        }
    }

    public abstract void success();

    public abstract void error();
}
