package com.fyber.ads.banners;

/**
 * A banner size as a network names it: the network and the width and height in pixels.
 */
public class NetworkBannerSize {

    private final String network;
    private final int width;
    private final int height;

    public NetworkBannerSize(String network, int width, int height) {
        this.network = network;
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return network + " " + width + "x" + height;
    }
}
