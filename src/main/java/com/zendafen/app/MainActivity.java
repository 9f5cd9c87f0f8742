package com.zendafen.app;

import android.app.Activity;
import android.os.Bundle;

import app.transport.MultiHandler;
import host.ChannelHolder;

/**
 * The app's start. It creates the update channel's handler, which the channel's caller reaches
 * through {@link #updateChannel}; shares arrive here from ShareReceiveActivity.
 */
public final class MainActivity extends Activity {
    /** Serves the update channel: each method call goes to its onMethodCall. */
    public MultiHandler updateChannel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        updateChannel = new MultiHandler(0, new ChannelHolder(this));
    }
}
