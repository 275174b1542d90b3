/*
 * Passes contentType and contentLength through to the wrapped body. In writeTo, the wrapped body
 * writes into a sink built over CountingOutputStream, which sits on the caller's sink, and each
 * count that stream reports goes to the listener together with the total length.
 */
package com.telvorio.api.network;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.RequestBody;

import java.io.IOException;

import okio.BufferedSink;
import okio.Okio;

/**
 * Wraps a request body and reports how many of its bytes have been written so far.
 */
public class CountingRequestBody extends RequestBody {

    protected final RequestBody delegate;
    protected final Listener listener;

    public CountingRequestBody(RequestBody delegate, Listener listener) {
        this.delegate = delegate;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return delegate.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return delegate.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // Read once before writing; by OkHttp's RequestBody contract it is -1 when the length is
        // unknown, and the listener then gets -1 as its total.
        final long contentLength = contentLength();
        BufferedSink countingSink = Okio.buffer(Okio.sink(new CountingOutputStream(sink.outputStream(),
                new CountingOutputStream.Callback() {
                    @Override
                    public void onTransfer(long bytes) {
                        listener.onRequestProgress(bytes, contentLength);
                    }
                })));
        // The delegate's bytes pass through the counting stream only as countingSink's buffer is
        // emitted, so the flush below pushes out the last of them.
        delegate.writeTo(countingSink);
        // Flushed, not closed: closing would also close the caller's sink.
        countingSink.flush();
    }

    /**
     * Called on whatever thread runs writeTo, once per count the stream reports.
     */
    public interface Listener {
        void onRequestProgress(long bytesWritten, long contentLength);
    }
}
