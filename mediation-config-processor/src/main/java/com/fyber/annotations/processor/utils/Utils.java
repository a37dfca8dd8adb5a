/*
 * String helpers: capitalizing a first character and testing array membership.
 */
package com.fyber.annotations.processor.utils;

public final class Utils {

    private Utils() {
    }

    /**
     * Upper-cases the first character, e.g. "adNet" becomes "AdNet".
     */
    public static String capitalize(String string) {
        return string.isEmpty() ? string : Character.toUpperCase(string.charAt(0)) + string.substring(1);
    }

    /**
     * Linear scan using equals; an empty array gives false, and a null element throws
     * NullPointerException.
     */
    public static boolean contains(String[] array, String value) {
        for (String element : array) {
            if (element.equals(value)) {
                return true;
            }
        }
        return false;
    }
}
