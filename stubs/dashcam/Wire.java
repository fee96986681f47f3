/*
 * Stand-in for the dashcam (a device that cannot be had here): byte-level helpers for its two
 * sockets, written from the app's client code (network/SocketClient, ManagerSocket, StreamSocket,
 * Protocol.ByteUtil and Protocol.SYNCPK).
 *
 * Manager socket: SYNCPK = func and param as big-endian int32 (Protocol.java:380-445); every other
 * int (lengths, counts, statuses, frame indexes) is little-endian (ByteUtil.int2byte(x, 0));
 * a client "string" is an LE int32 byte length plus the bytes, without NUL (MS:2090-2103).
 * Stream socket: NUL-terminated texts; frames are prefixed by a big-endian length (SS:225).
 */
package dashcam;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

final class Wire {
    /** Longest text or block the stand-in accepts from the client (a firmware file fits). */
    static final int MAX_BLOCK = 256 * 1024 * 1024;

    private Wire() {
    }

    static byte[] le(int v) {
        return new byte[] {(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
    }

    static byte[] be(int v) {
        return new byte[] {(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    static void putLE(byte[] b, int off, int v) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >> 8);
        b[off + 2] = (byte) (v >> 16);
        b[off + 3] = (byte) (v >> 24);
    }

    static void putBE(byte[] b, int off, int v) {
        b[off] = (byte) (v >> 24);
        b[off + 1] = (byte) (v >> 16);
        b[off + 2] = (byte) (v >> 8);
        b[off + 3] = (byte) v;
    }

    static void putBE16(byte[] b, int off, int v) {
        b[off] = (byte) (v >> 8);
        b[off + 1] = (byte) v;
    }

    static void putBE64(byte[] b, int off, long v) {
        putBE(b, off, (int) (v >> 32));
        putBE(b, off + 4, (int) v);
    }

    /** SYNCPK(func, param): 8 bytes, both fields big-endian. */
    static byte[] syncpk(int func, int param) {
        byte[] b = new byte[8];
        putBE(b, 0, func);
        putBE(b, 4, param);
        return b;
    }

    static byte[] readFully(InputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        int off = 0;
        while (off < n) {
            int r = in.read(b, off, n - off);
            if (r < 0) throw new EOFException();
            off += r;
        }
        return b;
    }

    static int readIntLE(InputStream in) throws IOException {
        byte[] b = readFully(in, 4);
        return (b[0] & 0xff) | (b[1] & 0xff) << 8 | (b[2] & 0xff) << 16 | (b[3] & 0xff) << 24;
    }

    static int readIntBE(InputStream in) throws IOException {
        byte[] b = readFully(in, 4);
        return (b[0] & 0xff) << 24 | (b[1] & 0xff) << 16 | (b[2] & 0xff) << 8 | (b[3] & 0xff);
    }

    /** Reads a SYNCPK; returns {func, param}. */
    static int[] readSyncpk(InputStream in) throws IOException {
        return new int[] {readIntBE(in), readIntBE(in)};
    }

    /** Reads a client string: LE length, then that many bytes (no NUL). */
    static String readString(InputStream in) throws IOException {
        return new String(readBlock(in), StandardCharsets.UTF_8);
    }

    /** Reads an LE length, then that many bytes. */
    static byte[] readBlock(InputStream in) throws IOException {
        int len = readIntLE(in);
        if (len < 0 || len > MAX_BLOCK) throw new IOException("bad length " + len);
        return readFully(in, len);
    }

    /** Reads a NUL-terminated text (the NUL is consumed, not returned); null on end of stream. */
    static String readNulText(InputStream in, int max) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        while (true) {
            int c = in.read();
            if (c < 0) return null;
            if (c == 0) return new String(buf.toByteArray(), StandardCharsets.UTF_8);
            if (buf.size() >= max) throw new IOException("text without NUL");
            buf.write(c);
        }
    }

    static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /** LE length (text bytes + 1) followed by the text and its NUL, as recvText(len) wants it (SC:291-327). */
    static byte[] lenNulText(String text) {
        byte[] t = utf8(text);
        byte[] b = new byte[4 + t.length + 1];
        putLE(b, 0, t.length + 1);
        System.arraycopy(t, 0, b, 4, t.length);
        return b;
    }

    /** LE length followed by the bytes (no NUL), as recvBlock(len) wants it (MS:2070-2084). */
    static byte[] lenBlock(byte[] t) {
        byte[] b = new byte[4 + t.length];
        putLE(b, 0, t.length);
        System.arraycopy(t, 0, b, 4, t.length);
        return b;
    }

    /** Text followed by a NUL (stream socket). */
    static byte[] nulText(String text) {
        byte[] t = utf8(text);
        byte[] b = new byte[t.length + 1];
        System.arraycopy(t, 0, b, 0, t.length);
        return b;
    }

    /** "a.b.c.d" (or shorter) as {a,b,c,d}; null if it does not parse. */
    static int[] version(String v) {
        if (v == null) return null;
        String[] p = v.trim().split("\\.");
        if (p.length < 3 || p.length > 4) return null;
        int[] r = new int[4];
        try {
            for (int i = 0; i < p.length; i++) r[i] = Integer.parseInt(p[i]);
        } catch (NumberFormatException e) {
            return null;
        }
        return r;
    }

    /** Compares two parsed versions part by part. */
    static int compareVersions(int[] a, int[] b) {
        for (int i = 0; i < 4; i++) {
            if (a[i] != b[i]) return Integer.compare(a[i], b[i]);
        }
        return 0;
    }
}
