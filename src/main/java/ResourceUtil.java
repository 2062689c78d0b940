/*
 * Reads resources bundled with the application and wraps text for drawing. Text is stored as
 * little-endian 16-bit characters, either length-prefixed inside a data stream or as a whole file
 * after a two-byte header, and wrapText splits it into lines no wider than a given pixel width.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class ResourceUtil {
    public static final String readString(final DataInputStream stream) throws Exception {
        // The prefix counts bytes, so it is halved to get characters: a prefix of 10 reads 5
        // characters of two bytes each, low byte first.
        final int length = stream.readUnsignedByte() >> 1;
        final StringBuffer string = new StringBuffer();
        int i = -1;
        while (++i < length) {
            final int low = stream.read();
            final int high = stream.read() << 8;
            string.append((char) (low | high));
        }
        return string.toString();
    }

    public static final DataInputStream openStream(final String path) {
        final InputStream inputStream = path.getClass().getResourceAsStream(path);
        final DataInputStream stream = new DataInputStream(inputStream);
        return stream;
    }

    public static final void closeStream(final DataInputStream stream) {
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (Exception e) {
            DebugLog.log("close stream error");
        }
    }

    public static String readTextResource(final String path) {
        final DataInputStream stream = openStream(path);
        try {
            final StringBuffer text = new StringBuffer();
            int charCode = 0;
            // skip the two-byte header, then read little-endian 16-bit characters
            stream.read();
            stream.read();
            int low;
            while ((low = stream.read()) >= 0) {
                charCode = (low | stream.read() << 8);
                text.append((char) charCode);
            }
            closeStream(stream);
            return text.toString();
        } catch (Exception e) {
            // Any read error yields null instead of partial text.
            return null;
        }
    }

    public static String[] wrapText(final Font font, final String text, final int maxWidth) {
        int i = 0;
        String[] array = null;
        final Vector vector = new Vector();
        StringBuffer lineBuffer = new StringBuffer();
        while (i < text.length()) {
            // A character starts a new line when adding it would pass maxWidth; '|' forces a break
            // and is dropped. The final buffer is always added, so empty text gives one empty
            // line, and "ab|cd" within width gives "ab" and "cd".
            if (font.stringWidth(new StringBuffer(String.valueOf(lineBuffer.toString())).append(text.charAt(i)).toString()) > maxWidth || text.charAt(i) == '|') {
                vector.addElement(lineBuffer.toString());
                lineBuffer.delete(0, lineBuffer.toString().length());
                if (text.charAt(i) != '|') {
                    lineBuffer.append(text.charAt(i));
                }
            } else {
                lineBuffer.append(text.charAt(i));
            }
            ++i;
        }
        vector.addElement(lineBuffer.toString());
        array = new String[vector.size()];
        vector.copyInto(array);
        return array;
    }
}
