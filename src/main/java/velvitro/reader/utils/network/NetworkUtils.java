/*
 * Static entry to the connection check: isConnected builds a network.NetworkUtils with the
 * application Context on each call and returns its answer.
 */
package velvitro.reader.utils.network;

import velvitro.reader.base.view.App;

/**
 * The device's connection state.
 */
public final class NetworkUtils {

    private NetworkUtils() {
    }

    /** True while the active network reaches the internet. */
    public static boolean isConnected() {
        return new network.NetworkUtils(App.getContext()).isConnected();
    }
}
