import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Image;

/**
 * One resource pack: a ZIP file with stored (uncompressed) entries, read whole from the JAR.
 * Entry names in the ZIP have no leading '/'; the game asks for "/name".
 */
public class ResourceLoader {
    private byte[] data;
    private String[] names;
    private int[] offsets;
    private int[] lengths;
    private int count;

    public ResourceLoader(String pak) {
        names = new String[16];
        offsets = new int[16];
        lengths = new int[16];
        data = readAll(pak);
        // Walks the local file headers (signature PK\3\4, little-endian fields) until the
        // central directory. A missing pack has no entries.
        int pos = 0;
        while (data != null && pos + 30 <= data.length && readLittleEndian(pos, 4) == 0x04034b50) {
            int size = readLittleEndian(pos + 18, 4);
            int nameLength = readLittleEndian(pos + 26, 2);
            int extraLength = readLittleEndian(pos + 28, 2);
            if (count == names.length) {
                grow();
            }
            names[count] = new String(data, pos + 30, nameLength);
            offsets[count] = pos + 30 + nameLength + extraLength;
            lengths[count] = size;
            count++;
            pos = pos + 30 + nameLength + extraLength + size;
        }
    }

    /** Index of the entry "/name", or -1 when there is none (also for null). */
    public int indexOf(String name) {
        if (name == null) {
            return -1;
        }
        if (name.startsWith("/")) {
            name = name.substring(1);
        }
        for (int i = 0; i < count; i++) {
            if (names[i].equals(name)) {
                return i;
            }
        }
        return -1;
    }

    public Image loadImage(String name) {
        int i = indexOf(name);
        if (i < 0) {
            return null;
        }
        return Image.createImage(data, offsets[i], lengths[i]);
    }

    public byte[] loadBytes(String name) {
        int i = indexOf(name);
        if (i < 0) {
            return null;
        }
        byte[] bytes = new byte[lengths[i]];
        System.arraycopy(data, offsets[i], bytes, 0, lengths[i]);
        return bytes;
    }

    /** The entry decoded as UTF-8 text (its first character, the BOM, dropped), or null. */
    public String readText(String name) {
        int i = indexOf(name);
        if (i < 0) {
            return null;
        }
        return GameScreen.decodeUtf8(data, offsets[i], lengths[i]);
    }

    private int readLittleEndian(int pos, int size) {
        int value = 0;
        for (int i = size - 1; i >= 0; i--) {
            value = (value << 8) | (data[pos + i] & 0xFF);
        }
        return value;
    }

    private void grow() {
        String[] newNames = new String[count * 2];
        int[] newOffsets = new int[count * 2];
        int[] newLengths = new int[count * 2];
        System.arraycopy(names, 0, newNames, 0, count);
        System.arraycopy(offsets, 0, newOffsets, 0, count);
        System.arraycopy(lengths, 0, newLengths, 0, count);
        names = newNames;
        offsets = newOffsets;
        lengths = newLengths;
    }

    private byte[] readAll(String pak) {
        InputStream in = getClass().getResourceAsStream(pak);
        if (in == null) {
            return null;
        }
        byte[] buffer = new byte[8192];
        int size = 0;
        try {
            int n;
            while ((n = in.read(buffer, size, buffer.length - size)) > 0) {
                size += n;
                if (size == buffer.length) {
                    byte[] bigger = new byte[buffer.length * 2];
                    System.arraycopy(buffer, 0, bigger, 0, size);
                    buffer = bigger;
                }
            }
            in.close();
        } catch (IOException e) {
            return null;
        }
        byte[] all = new byte[size];
        System.arraycopy(buffer, 0, all, 0, size);
        return all;
    }
}
