/*
 * Stand-in for the SMS billing gateway, used when the game runs on MicroEmulator.
 *
 * MicroEmulator opens "sms://" URLs through org.microemu.cldc.sms.Connection; the one in
 * microemu-jsr-120 returns null from open. This one returns a working MessageConnection: send
 * accepts a message and prints it to System.out, and that is all. Nothing is delivered anywhere
 * and no message ever comes back: receive blocks until the connection is closed, and a
 * MessageListener is never called. It goes before microemu-jsr-120 on the run classpath.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Date;

import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {
    private String address;
    private boolean closed;

    public javax.microedition.io.Connection open(String name) throws IOException {
        address = name;
        return this;
    }

    public Message newMessage(String type) {
        return newMessage(type, address);
    }

    public Message newMessage(String type, String address) {
        if (TEXT_MESSAGE.equals(type)) {
            return new Text(address);
        }
        if (BINARY_MESSAGE.equals(type)) {
            return new Binary(address);
        }
        throw new IllegalArgumentException("unknown message type: " + type);
    }

    /**
     * Always one segment, whatever the payload, where the messaging API counts a long message as
     * several segments and one that cannot be sent as 0.
     */
    public int numberOfSegments(Message msg) {
        return 1;
    }

    public void send(Message msg) throws IOException, InterruptedIOException {
        if (closed) {
            throw new IOException("connection closed");
        }
        String payload;
        if (msg instanceof TextMessage) {
            payload = ((TextMessage) msg).getPayloadText();
        } else {
            byte[] data = ((BinaryMessage) msg).getPayloadData();
            StringBuffer hex = new StringBuffer();
            if (data != null) {
                for (int i = 0; i < data.length; i++) {
                    hex.append(Integer.toHexString((data[i] & 0xff) | 0x100).substring(1));
                }
            }
            payload = hex.toString();
        }
        System.out.println("SMS gateway stand-in: sent to " + msg.getAddress() + ": " + payload);
    }

    /**
     * No message ever arrives: waits until the connection is closed.
     */
    public synchronized Message receive() throws IOException, InterruptedIOException {
        if (closed) {
            throw new IOException("connection closed");
        }
        while (!closed) {
            try {
                wait();
            } catch (InterruptedException e) {
                throw new InterruptedIOException("receive interrupted");
            }
        }
        throw new InterruptedIOException("connection closed");
    }

    /**
     * The listener is never called: no message arrives.
     */
    public void setMessageListener(MessageListener listener) throws IOException {
    }

    public synchronized void close() throws IOException {
        closed = true;
        notifyAll();
    }

    private static class Msg implements Message {
        private String address;

        Msg(String address) {
            this.address = address;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public Date getTimestamp() {
            return null;
        }
    }

    private static class Text extends Msg implements TextMessage {
        private String payload;

        Text(String address) {
            super(address);
        }

        public String getPayloadText() {
            return payload;
        }

        public void setPayloadText(String payload) {
            this.payload = payload;
        }
    }

    private static class Binary extends Msg implements BinaryMessage {
        private byte[] payload;

        Binary(String address) {
            super(address);
        }

        public byte[] getPayloadData() {
            return payload;
        }

        public void setPayloadData(byte[] payload) {
            this.payload = payload;
        }
    }
}
