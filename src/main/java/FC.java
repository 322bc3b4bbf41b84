/*
 * Reads the binary level resources with DataInputStream into static fields of Map, Text and CPU.
 * Each reader expects its fields in a fixed order of big-endian ints and bytes. Any exception is
 * only printed, which can leave the target fields null or partly filled.
 */
import java.io.DataInputStream;

public class FC {
    public void load(String file) {
        try {
            if (Map.data != null) {
                // Dropping the old grid first means the old and new levels are not held at once.
                Map.data = null;
            }
            DataInputStream is = new DataInputStream(this.getClass().getResourceAsStream(file));
            Map.w = is.readInt();
            Map.h = is.readInt();
            Map.layerCount = is.readInt();
            // Layers follow one another, each row-major, and Map.createMap reads the second layer
            // at offset w * h. Example: w = 30, h = 20 and two layers give 1200 bytes.
            int size = Map.w * Map.h * Map.layerCount;
            Map.data = new byte[size];
            for (int i = 0; i < size; i++) {
                Map.data[i] = is.readByte();
            }
            is.close();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public void loadText(String file) {
        try {
            if (Text.letters != null) {
                Text.letters = null;
            }
            DataInputStream is = new DataInputStream(this.getClass().getResourceAsStream(file));

            Text.textWidth = is.readInt();
            Text.textHeight = is.readInt();
            Text.textLayers = is.readInt();

            // size counts the encoded bytes; the decoded length comes from RLE's run counts.
            int size = is.readInt();
            byte[] bba = new byte[size];
            for (int i = 0; i < size; i++) {
                bba[i] = is.readByte();
            }

            Text.letters = RLE.decode(bba);
            bba = null;
            is.close();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public void infoCity(String file) {
        try {
            DataInputStream is = new DataInputStream(this.getClass().getResourceAsStream(file));
            // CPU.load later sizes the remaining per-unit arrays from this count.
            CPU.units = is.readInt(); //units
            CPU.textCount = is.readInt();

            int u = CPU.units;
            CPU.look = new byte[u];
            CPU.dir = new byte[u];
            CPU.px = new int[u];
            CPU.py = new int[u];
            CPU.texts = new byte[CPU.textCount];
            // Per unit: look byte (added to the sprite frame), direction byte 0..3, then tile x and
            // y ints.
            for (int i = 0; i < u; i++) {
                CPU.look[i] = is.readByte();
                CPU.dir[i] = is.readByte();
                CPU.px[i] = is.readInt();
                CPU.py[i] = is.readInt();
            }
            // Text.set reads texts in pairs (start row, page count), so textCount is twice the
            // number of texts.
            for (int i = 0; i < CPU.textCount; i++) {
                CPU.texts[i] = is.readByte();
            }
            is.close();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
