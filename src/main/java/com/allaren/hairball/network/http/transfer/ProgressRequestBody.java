/*
 * Wraps a RequestBody so its upload percentage is reported to the listener through TaskScheduler
 * as bytes are written. writeTo wraps the given sink in a counting ForwardingSink before the inner
 * body writes to it. contentLength and contentType come from the wrapped body.
 */
package com.allaren.hairball.network.http.transfer;

import okhttp3.RequestBody;
import okhttp3.MediaType;

import com.allaren.base.util.TaskScheduler;
import com.allaren.hairball.network.listener.ProgressListener;

import java.io.IOException;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

public class ProgressRequestBody extends RequestBody {

    private final RequestBody body;
    private final ProgressListener listener;

    public ProgressRequestBody(RequestBody body, ProgressListener listener) {
        this.body = body;
        this.listener = listener;
    }

    private Sink wrapWithProgress(Sink sink) {
        return new ForwardingSink(sink) {
            // The counter grows across every write through this wrapper.
            long written = 0;
            long total = 0;
            int lastProgress = -1;

            @Override
            public void write(Buffer source, long byteCount) throws IOException {
                // Forwards first, so a write that throws is never counted.
                super.write(source, byteCount);
                // The length is fetched on the first write and fetched again while it is zero or
                // negative.
                if (total <= 0) {
                    total = contentLength();
                }
                written += byteCount;
                if (listener != null) {
                    // E.g. a total of 50,000 and 8,192 bytes written give 0.16384 × 100, cast to
                    // 16.
                    int progress = (int) ((1.0f * written / total) * 100);
                    // A task is scheduled only when the whole percentage changes.
                    if (progress != lastProgress) {
                        lastProgress = progress;
                        TaskScheduler.schedule(() -> listener.onProgress(progress));
                    }
                }
            }
        };
    }

    @Override
    public long contentLength() throws IOException {
        return body.contentLength();
    }

    @Override
    public MediaType contentType() {
        return body.contentType();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // Each call wraps its own sink, so a second write (a logging copy, a retry) reaches that
        // sink and counts its progress from zero.
        BufferedSink bufferedSink = Okio.buffer(wrapWithProgress(sink));

        body.writeTo(bufferedSink);
        // Flushing pushes the last buffered bytes through the counting sink before writeTo
        // returns, so they are counted too.
        bufferedSink.flush();
    }
}
