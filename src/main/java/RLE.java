import java.io.ByteArrayOutputStream;

public class RLE {

    // Input is pairs of (repeat count - 1, value)
    public static byte[] decode(byte[] data) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int i = 0;
        int scan = 0;
        int size = 0;

        // Pairs give counts 1..256, so {2, 7} yields 7, 7, 7. Input must have even length.
        while (i < data.length) {
            scan = data[i++] & 0xff;
            size = data[i++] & 0xff;
            for (int n = 0; n < scan + 1; n++) {
                bos.write(size);
            }

        }
        return bos.toByteArray();

    }
}
