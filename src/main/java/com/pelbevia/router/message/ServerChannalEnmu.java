/*
 * Channel kinds whose names key channel-ID matching, default ports and IP selection.
 */
package com.pelbevia.router.message;

public enum ServerChannalEnmu {
    TLQ,
    JMX,
    NIO,
    AUTO_SYNC
}
