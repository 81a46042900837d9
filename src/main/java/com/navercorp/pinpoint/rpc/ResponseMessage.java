package com.navercorp.pinpoint.rpc;

/**
 * The collector's answer to a request: the serialized reply.
 */
public class ResponseMessage {

    private final byte[] message;

    public ResponseMessage(byte[] message) {
        this.message = message;
    }

    public byte[] getMessage() {
        return message;
    }
}
