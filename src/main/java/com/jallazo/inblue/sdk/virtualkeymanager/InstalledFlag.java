/*
 * Maps the installed and not-installed states to the strings "YES" and "NO" that getValue returns.
 */
package com.jallazo.inblue.sdk.virtualkeymanager;

public enum InstalledFlag {
    INSTALLED("YES"),
    NOT_INSTALLED("NO");

    private final String value;

    InstalledFlag(String flag) {
        this.value = flag;
    }

    public String getValue() {
        return value;
    }
}
