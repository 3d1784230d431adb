package com.valtavo.lite;

interface VPNProcessIface {
    void connect();
    void disconnect();
    void cancel();
    boolean isConnected();
}
