/*
 * Nested ByteSource variants each supply their own toString text. Only ByteArrayByteSource builds
 * text from its data: it writes every byte as two characters taken from the encoding's table, then
 * wraps the result in "ByteSource.wrap(...)". EmptyByteSource reuses that class with a zero-length
 * array.
 */
package com.google.common.io;

import com.google.android.gms.internal.ads.a_2;
import com.google.common.annotations.GwtIncompatible;
import com.google.common.base.Ascii;
import com.google.common.base.Preconditions;
import com.google.common.math.IntMath;

import java.io.IOException;
import java.math.RoundingMode;

import util.StringLengths;

@ElementTypesAreNonnullByDefault
@GwtIncompatible
public abstract class ByteSource {

    public final class SlicedByteSource extends ByteSource {
        @Override
        public final String toString() {
            throw null;
        }
    }

    public class AsCharSource extends CharSource {
        @Override
        public final String toString() {
            throw null;
        }
    }

    public static final class ConcatenatedByteSource extends ByteSource {
        @Override
        public final String toString() {
            // The count passed is 4 + 19 = 23, the exact length of the fixed result text.
            return a_2.g("null".length() + 19, "ByteSource.concat(null)");
        }
    }

    public static final class EmptyByteSource extends ByteArrayByteSource {
        static {
            new EmptyByteSource();
        }

        public EmptyByteSource() {
            // With a zero-length array, length is 0, so the hex loop in the inherited toString
            // never runs.
            super(new byte[0]);
        }

        @Override
        public final String toString() {
            return "ByteSource.empty()";
        }
    }

    public static class ByteArrayByteSource extends ByteSource {
        public final byte[] bytes;
        public final int length;

        /**
         * The caller's array is stored by reference, not copied, so later changes to it show up in
         * toString; a null array throws NullPointerException at bytes.length.
         */
        public ByteArrayByteSource(byte[] bytes) {
            this.length = bytes.length;
            this.bytes = bytes;
        }

        @Override
        public String toString() {
            BaseEncoding encoding = BaseEncoding.a;
            encoding.getClass();
            byte[] data = this.bytes;
            int dataLength = data.length;
            int i = 0;
            int count = this.length;
            Preconditions.k(0, count, dataLength);
            BaseEncoding.Alphabet alphabet = ((BaseEncoding.StandardBaseEncoding) encoding).b;
            int charsPerChunk = alphabet.d;
            int bytesPerChunk = alphabet.e;
            RoundingMode mode = RoundingMode.CEILING;
            int capacity = IntMath.a(count, bytesPerChunk) * charsPerChunk;
            StringBuilder builder = new StringBuilder(capacity);
            try {
                // each byte becomes two characters looked up in the encoding's table
                char[] digits = ((BaseEncoding.Base16Encoding) encoding).d;
                Preconditions.k(0, count, data.length);
                for (; i < count; i++) {
                    // The mask turns a signed byte into 0..255; for example -1 gives 255, so the
                    // lookups read digits[255] and digits[511].
                    int value = data[i] & 0xff;
                    ((Appendable) builder).append(digits[value]);
                    ((Appendable) builder).append(digits[value | 0x100]);
                }
            } catch (IOException e) {
                // Appendable.append declares IOException, so the compiler requires this catch even
                // though appends to a StringBuilder do not throw it.
                throw new AssertionError(e);
            }
            String encoded = Ascii.d(builder.toString());
            // The 17 matches the fixed text around the encoded bytes: 16 characters for
            // "ByteSource.wrap(" plus 1 for ")".
            return a_2.i(StringLengths.lengthPlus(17, encoded), "ByteSource.wrap(", encoded, ")");
        }
    }
}
