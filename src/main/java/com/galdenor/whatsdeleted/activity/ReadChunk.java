package com.galdenor.whatsdeleted.activity;

import java.io.FileInputStream;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;

// Reads the next chunk into the buffer and keeps the byte count in the counter.
final class ReadChunk extends Lambda implements Function0 {
    final Ref.IntRef counter;
    final FileInputStream stream;
    final byte[] buffer;

    @Override
    public Object invoke() {
        return this.read();
    }

    public final int read() {
        try {
            // The count is stored before returning, so the caller can still use it after the loop
            // condition reads it.
            this.counter.element = this.stream.read(this.buffer);
            return this.counter.element;
        } catch (Throwable thrown) {
            // Lets the IOException from read escape invoke, which cannot declare checked
            // exceptions. copyFile declares IOException, so its callers still see it.
            throw sneakyThrow(thrown);
        }
    }

    ReadChunk(Ref.IntRef counter, FileInputStream stream, byte[] buffer) {
        super(0);
        this.counter = counter;
        this.stream = stream;
        this.buffer = buffer;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
