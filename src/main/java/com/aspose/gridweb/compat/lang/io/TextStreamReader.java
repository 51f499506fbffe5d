package com.aspose.gridweb.compat.lang.io;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;

// Reads decoded text from bytes with one character of lookahead; lines end at \r, \n or \r\n.
public class TextStreamReader {
    private final byte[] data;
    private final Charset charset;
    private final BaseStream baseStream = new BaseStream();
    private Reader reader;
    private int lookahead;

    public TextStreamReader(byte[] data, Charset charset) {
        this.data = data;
        this.charset = charset;
        baseStream.seek(0L, 0);
    }

    public Charset getCharset() {
        return charset;
    }

    public BaseStream getBaseStream() {
        return baseStream;
    }

    public int peek() throws IOException {
        if (lookahead == -2) {
            lookahead = reader.read();
        }
        return lookahead;
    }

    public int read() throws IOException {
        int c = peek();
        lookahead = -2;
        return c;
    }

    public String readLine() throws IOException {
        if (peek() == -1) return null;
        StringBuilder sb = new StringBuilder();
        while (true) {
            int c = read();
            if (c == -1 || c == '\n') break;
            if (c == '\r') {
                if (peek() == '\n') read();
                break;
            }
            sb.append((char) c);
        }
        return sb.toString();
    }

    // The bytes under the reader; seeking restarts decoding at the new position.
    public class BaseStream {
        public void seek(long offset, int origin) {
            int start = (int) (origin == 2 ? data.length + offset : offset);
            reader = new InputStreamReader(new ByteArrayInputStream(data, start, data.length - start), charset);
            lookahead = -2;
            try {
                // A byte order mark at the start is not text.
                if (start == 0 && peek() == 0xFEFF) read();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
