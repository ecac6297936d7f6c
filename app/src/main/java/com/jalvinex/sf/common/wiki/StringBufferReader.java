package com.jalvinex.sf.common.wiki;

import java.io.Reader;

/**
 * Reads the current content of a string buffer. Text appended to the buffer while reading is read
 * as well; reset() starts reading again from the mark (the start unless mark was called).
 */
public class StringBufferReader extends Reader {

    private final StringBuffer mBuffer;
    private int mPosition = 0;
    private int mMark = 0;

    /**
     * @param buffer the buffer to read
     */
    public StringBufferReader(StringBuffer buffer) {
        super(buffer);
        mBuffer = buffer;
    }

    public int read(char[] cbuf, int off, int len) {
        synchronized (lock) {
            if (len == 0) {
                return 0;
            }
            int available = mBuffer.length() - mPosition;
            if (available <= 0) {
                return -1;
            }
            int n = Math.min(len, available);
            mBuffer.getChars(mPosition, mPosition + n, cbuf, off);
            mPosition += n;
            return n;
        }
    }

    public boolean ready() {
        return true;
    }

    public boolean markSupported() {
        return true;
    }

    public void mark(int readAheadLimit) {
        synchronized (lock) {
            mMark = mPosition;
        }
    }

    public void reset() {
        synchronized (lock) {
            mPosition = mMark;
        }
    }

    public void close() {
        // nothing to release; the buffer belongs to the caller
    }
}
