/*
 * Packs a string-keyed map of extension fields and an optional byte body into one byte array, and
 * reads that layout back. encode writes a 4-byte big-endian header length, then the
 * Java-serialized map, then the raw body bytes. decode reads the same layout into this instance.
 * It replaces the map, and it sets the body only when bytes remain after the header. add, remove
 * and putAll change the map before encoding, and takeFeilds returns that same live map rather than
 * a copy.
 */
package com.pelbevia.context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class AttchMessage {
    private Map<String, Object> extendFeilds = new HashMap<String, Object>();
    private byte[] body;

    public AttchMessage() {
    }

    public void add(String key, Object value) {
        extendFeilds.put(key, value);
    }

    public void remove(String key) {
        extendFeilds.remove(key);
    }

    public void putAll(Map<String, Object> feilds) {
        extendFeilds.putAll(feilds);
    }

    // 对消息进行编码
    public byte[] encode() throws IOException {
        byte[] head = encodeHead();
        // The 4 bytes hold the int length prefix, so a 100-byte header with a 20-byte body gives a
        // total of 124.
        int t = 4;
        t = t + head.length;

        if (body != null) {
            t = t + body.length;
        }

        ByteBuffer buffer = ByteBuffer.allocate(t);
        buffer.putInt(head.length);
        buffer.put(head);

        if (body != null) {
            buffer.put(body);
        }

        buffer.flip();
        // The buffer was sized exactly, so the backing array is full and is returned whole.
        return buffer.array();
    }

    // 对消息进行解码，提取拓展域和body
    public AttchMessage decode(byte[] constance) throws Exception {
        ByteBuffer buffer = ByteBuffer.allocate(constance.length);
        buffer.put(constance);
        buffer.flip();

        // This reads the big-endian length that encode wrote. If the length exceeds the remaining
        // bytes, get throws BufferUnderflowException. A negative length fails when the array is
        // created.
        int headLen = buffer.getInt();
        byte[] headByte = new byte[headLen];
        buffer.get(headByte);
        this.decodeHead(headByte);

        // When nothing follows the header, body keeps whatever value it already held on this
        // instance.
        if (buffer.remaining() != 0) {
            this.body = new byte[buffer.remaining()];
            buffer.get(body);
        }

        return this;
    }

    private byte[] encodeHead() throws IOException {
        ObjectOutputStream out = null;
        ByteArrayOutputStream array = null;

        try {
            array = new ByteArrayOutputStream(512);
            out = new ObjectOutputStream(array);
            out.writeObject(extendFeilds);
            return array.toByteArray();
        } finally {
            if (array != null) {
                array.close();
                array = null;
            }

            if (out != null) {
                out.close();
                out = null;
            }
        }
    }

    private void decodeHead(byte[] head) throws Exception {
        ObjectInputStream ois = null;

        try {
            ois = new ObjectInputStream(new ByteArrayInputStream(head));
            // The deserialized map replaces the current one entirely instead of merging into it.
            this.extendFeilds = (Map<String, Object>) ois.readObject();
        } finally {
            if (ois != null) {
                ois.close();
                ois = null;
            }
        }
    }

    public byte[] getBody() {
        return body;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }

    public Map<String, Object> takeFeilds() {
        return this.extendFeilds;
    }
}
