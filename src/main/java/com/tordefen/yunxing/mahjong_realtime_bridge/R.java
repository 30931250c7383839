package com.tordefen.yunxing.mahjong_realtime_bridge;

/**
 * Empty {@code R}; this package declares no resources.
 */
public final class R {
    private R() {}
}
