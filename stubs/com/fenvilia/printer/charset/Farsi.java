package com.fenvilia.printer.charset;

import com.fenvilia.printer.builder.FarsiBuilder;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;

/**
 * Stand-in for the Farsi charset of the Bixolon SDK (package-renamed, no artifact): the Iran
 * System code page, one byte a character, each letter in its isolated form. EscapeSequenceBuilder
 * picks its Farsi path by this class; there FarsiBuilder converts whole lines with joined forms.
 */
public final class Farsi extends Charset {

    public Farsi() {
        super("BXL-Farsi", null);
    }

    @Override
    public boolean contains(Charset cs) {
        return cs instanceof Farsi;
    }

    // Bytes below 0x80 are ASCII; the Persian codes read back as their letters
    @Override
    public CharsetDecoder newDecoder() {
        return new CharsetDecoder(this, 1, 1) {
            @Override
            protected CoderResult decodeLoop(ByteBuffer in, CharBuffer out) {
                while (in.hasRemaining()) {
                    if (!out.hasRemaining())
                        return CoderResult.OVERFLOW;
                    out.put(FarsiBuilder.charOf(in.get() & 0xFF));
                }
                return CoderResult.UNDERFLOW;
            }
        };
    }

    @Override
    public CharsetEncoder newEncoder() {
        return new CharsetEncoder(this, 1, 1) {
            @Override
            protected CoderResult encodeLoop(CharBuffer in, ByteBuffer out) {
                while (in.hasRemaining()) {
                    char c = in.get(in.position());
                    int code = FarsiBuilder.isolatedCode(c);
                    if (code < 0)
                        return CoderResult.unmappableForLength(1);
                    if (!out.hasRemaining())
                        return CoderResult.OVERFLOW;
                    in.get();
                    out.put((byte) code);
                }
                return CoderResult.UNDERFLOW;
            }
        };
    }
}
