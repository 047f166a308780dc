/*
 * IOException subtype whose getMessage always returns one fixed text.
 */
package org.dalsanix.macommune.utils;

import java.io.IOException;

class NoConnectivityException extends IOException {

    @Override
    public String getMessage() {
        return "No connectivity exception";
    }
}
