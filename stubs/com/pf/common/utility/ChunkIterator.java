/* Stand-in for the maker's common library: walks 0..size in chunks of at most a given length. */
package com.pf.common.utility;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class ChunkIterator implements Iterator<ChunkIterator.Chunk> {

    public static final class Chunk {
        public final int start;
        public final int end;

        Chunk(int start, int end) {
            this.start = start;
            this.end = end;
        }
    }

    private final int size;
    private final int chunkSize;
    private int next;

    public ChunkIterator(int size, int chunkSize) {
        if (chunkSize <= 0) {
            throw new IllegalArgumentException("chunkSize must be positive: " + chunkSize);
        }
        this.size = size;
        this.chunkSize = chunkSize;
    }

    @Override
    public boolean hasNext() {
        return next < size;
    }

    @Override
    public Chunk next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        int start = next;
        next = Math.min(size, start + chunkSize);
        return new Chunk(start, next);
    }
}
