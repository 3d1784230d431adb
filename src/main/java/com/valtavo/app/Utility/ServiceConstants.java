package com.valtavo.app.Utility;

/**
 * Request types and framing values of the tunnel protocol.
 */
public class ServiceConstants {
    /** Asks for the session plan; every "x" becomes the network code. */
    public static final String HANDSHAKE_FETCH_REQUEST = "frx";
    /** Appended to the fetch on a reconnect: the server answers with its last plan. */
    public static final String PROTOCOL_FINAL_INDEX = "f";
    /** Opens (channel id 0) or joins a channel that carries traffic both ways. */
    public static final String RECEIVE_AND_SEND = "rs";
    /** Registers a UDP endpoint for the downloads of a channel. */
    public static final String UDP_STRING = "ud";
    /** First byte of every traffic frame: [MAGIC_SEND, sequence, length high, length low]. */
    public static final byte MAGIC_SEND = 0x5a;
    /** Milliseconds. */
    public static final int TIMEOUT = 30000;
}
