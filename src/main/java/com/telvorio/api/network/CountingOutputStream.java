/*
 * Wraps an output stream to keep a running byte total for progress reporting. Large writes are
 * split into chunks of at most 8192 bytes. After each chunk or single byte, the callback, if one
 * is set, receives the cumulative count.
 */
package com.telvorio.api.network;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CountingOutputStream extends FilterOutputStream {

    private static final int MAX_CHUNK_SIZE = 8192;

    private final Callback callback;
    private long transferred;

    public CountingOutputStream(OutputStream out, Callback listener) {
        super(out);
        callback = listener;
    }

    @Override
    public void write(byte[] buffer, int offset, int count) throws IOException {
        // A 20000-byte write goes out as 8192, 8192 and 3616 bytes, reporting 8192, 16384 and then
        // 20000.
        for (int i = 0; i < count; ) {
            int currentChunkSize = count - i;
            if (currentChunkSize > MAX_CHUNK_SIZE) {
                currentChunkSize = MAX_CHUNK_SIZE;
            }
            out.write(buffer, i + offset, currentChunkSize);

            i += currentChunkSize;
            transferred += currentChunkSize;


            if (callback != null) {
                callback.onTransfer(transferred);
            }
        }
    }

    public void write(int oneByte) throws IOException {
        out.write(oneByte);
        transferred++;
        if (callback != null) {
            callback.onTransfer(transferred);
        }
    }

    public interface Callback {
        void onTransfer(long bytes);
    }
}
