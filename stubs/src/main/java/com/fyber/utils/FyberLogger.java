// Stand-in for the ad SDK's logger: prints each line to standard output.
package com.fyber.utils;

public final class FyberLogger {

    private FyberLogger() {
    }

    public static void d(String tag, String message) {
        System.out.println("D/" + tag + ": " + message);
    }

    public static void e(String tag, String message) {
        System.out.println("E/" + tag + ": " + message);
    }

    public static void e(String tag, String message, Throwable throwable) {
        e(tag, message + " - " + throwable);
    }
}
