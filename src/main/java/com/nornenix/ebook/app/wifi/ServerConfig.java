package com.nornenix.ebook.app.wifi;

/**
 * Settings of the Wi-Fi transfer server: the port it listens on, on every address of the device.
 */
public class ServerConfig {
    private static final int PORT = 8866;

    public static int getPort() {
        return PORT;
    }
}
