import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Reads the named files at the root of the JAR. What was read is kept, and load() reads it all
 * again.
 */
public final class Resources {
    private Hashtable files = new Hashtable();

    /**
     * The first length bytes of the file, or fewer when the file is shorter.
     */
    byte[] readBytes(String name, int length) {
        return readBytes(name, length, 0);
    }

    /**
     * length bytes from offset on, or fewer when the file ends before.
     */
    byte[] readBytes(String name, int length, int offset) {
        byte[] file = (byte[]) files.get(name);
        if (file == null) {
            file = readFile(name);
            files.put(name, file);
        }
        if (offset + length > file.length) {
            length = file.length - offset;
        }
        byte[] result = new byte[length];
        System.arraycopy(file, offset, result, 0, length);
        return result;
    }

    /**
     * One string a line, UTF-8; an empty line starts the next group.
     */
    String[][] readTexts(String name) {
        byte[] file = readBytes(name, Integer.MAX_VALUE);
        String text;
        try {
            text = new String(file, "UTF-8");
        } catch (Exception ex) {
            text = new String(file);
        }
        Vector groups = new Vector();
        Vector lines = new Vector();
        int start = 0;
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end);
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            if (line.length() > 0) {
                lines.addElement(line);
            } else if (lines.size() > 0) {
                groups.addElement(toArray(lines));
                lines = new Vector();
            }
            start = end + 1;
        }
        if (lines.size() > 0) {
            groups.addElement(toArray(lines));
        }
        String[][] result = new String[groups.size()][];
        groups.copyInto(result);
        return result;
    }

    void load() {
        for (Enumeration names = files.keys(); names.hasMoreElements();) {
            String name = (String) names.nextElement();
            files.put(name, readFile(name));
        }
    }

    private static String[] toArray(Vector lines) {
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    private byte[] readFile(String name) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            InputStream in = getClass().getResourceAsStream("/" + name);
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, count);
            }
            in.close();
        } catch (Exception ex) {
            System.out.println(name + " " + ex);
        }
        return bytes.toByteArray();
    }
}
