/*
 * Stand-in for FTDI's D2xx device (com.ftdi.j2xx.FT_Device) and the box behind it: not the
 * driver. Only the members the app calls, plus queueReply and getSent for a start or a test.
 * Each write records the bytes sent and makes the next queued reply readable; nothing is made up.
 */
package com.ftdi.j2xx;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;

public class FT_Device {

    private final Queue<byte[]> replies = new ArrayDeque<>();
    private final Queue<Byte> readable = new ArrayDeque<>();
    private final List<byte[]> sent = new ArrayList<>();
    private boolean open;

    /** Queues the replies that the next writes make readable, one a write; an empty one for none. */
    public synchronized void queueReply(byte[]... replies) {
        this.replies.addAll(Arrays.asList(replies));
    }

    /** The packets written so far, in order. */
    public synchronized List<byte[]> getSent() {
        return new ArrayList<>(sent);
    }

    synchronized void open() {
        open = true;
    }

    public synchronized boolean isOpen() {
        return open;
    }

    public synchronized void close() {
        open = false;
    }

    public boolean setBitMode(byte mask, byte bitMode) {
        return isOpen();
    }

    public boolean setBaudRate(int baudRate) {
        return isOpen();
    }

    public boolean setDataCharacteristics(byte dataBits, byte stopBits, byte parity) {
        return isOpen();
    }

    public synchronized int write(byte[] data, int length) {
        if (!open) return -1;
        sent.add(Arrays.copyOf(data, length));
        byte[] reply = replies.poll();
        if (reply != null) {
            for (byte b : reply) readable.add(b);
        }
        return length;
    }

    /** Returns the readable bytes, up to length, or 0 at once when there are none. */
    public synchronized int read(byte[] data, int length, long waitMillis) {
        int count = 0;
        while (count < length && open && !readable.isEmpty()) {
            data[count++] = readable.poll();
        }
        return count;
    }
}
