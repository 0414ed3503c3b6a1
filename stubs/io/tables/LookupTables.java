/*
 * Stand-in for the app's string table, whose texts stay hidden. It has no table and decodes
 * nothing: each key gets a placeholder that names the key, made of letters and digits only.
 */
package io.tables;

public final class LookupTables {

    public static String lookupString(int key) {
        return "key" + Integer.toUnsignedString(key) + "x";
    }
}
