/*
 * Expands run-length data into one byte array. Counts are read unsigned, so one pair yields 1 to
 * 256 bytes, and (2, 65) gives three 65s.
 */
import java.io.ByteArrayOutputStream;

public class RLE {

    // Input is pairs of (repeat count - 1, value)
    public static byte[] decode(byte[] data) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int i = 0;
        int count = 0;
        int value = 0;

        while (i < data.length) {
            count = data[i++] & 0xff;
            value = data[i++] & 0xff;
            for (int n = 0; n < count + 1; n++) {
                bos.write(value);
            }

        }
        return bos.toByteArray();

    }
}
