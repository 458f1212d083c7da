/*
 * Small I/O helpers: readFile opens a private app file and passes its stream to read, which
 * HttpHandler also uses for response bodies.
 */
package app.vpn.target.core;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Utils {
    /**
     * The text of the app's private file with this name; throws when it cannot be read.
     */
    public static String readFile(Context context, String name) throws IOException {
        return read(context.openFileInput(name));
    }

    /**
     * Reads the stream to its end as UTF-8 text, and closes it.
     */
    static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int size;
            // Bytes are gathered first and decoded once at the end, so a multi-byte UTF-8
            // character split across two reads still decodes correctly.
            while ((size = in.read(buffer)) > 0) {
                out.write(buffer, 0, size);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
