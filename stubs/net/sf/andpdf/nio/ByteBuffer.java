// Stand-in for andpdf's ByteBuffer (net.sf.andpdf.nio), the byte buffer the PDF library reads a
// document from; it holds the bytes it wraps.
package net.sf.andpdf.nio;

public class ByteBuffer {
    private final byte[] bytes;

    private ByteBuffer(byte[] bytes) {
        this.bytes = bytes;
    }

    public static ByteBuffer wrap(byte[] bytes) {
        return new ByteBuffer(bytes);
    }

    public byte[] array() {
        return bytes;
    }
}
