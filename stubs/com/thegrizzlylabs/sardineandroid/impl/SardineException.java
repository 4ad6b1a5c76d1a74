// Stand-in for com.thegrizzlylabs.sardineandroid.impl.SardineException: a WebDAV request that the
// server answered with an error status.
package com.thegrizzlylabs.sardineandroid.impl;

import java.io.IOException;

public class SardineException extends IOException {
    public SardineException(String message, int statusCode, String responsePhrase) {
        super(message + " (" + statusCode + " " + responsePhrase + ")");
    }
}
