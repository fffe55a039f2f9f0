/*
 * Gives each install a random UUID, written once to a file named INSTALLATION in the app's files
 * directory and cached in a static field after the first read. The method is synchronized so
 * concurrent first calls cannot both create the file.
 */
package app.location;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public abstract class InstallationId {

    private static String cachedId;

    public synchronized static String getInstallationId(Context context) {
        if (cachedId == null) {
            File installation = new File(context.getFilesDir(), "INSTALLATION");
            try {
                if (!installation.exists())
                    writeNewId(installation);
                cachedId = readIdFile(installation);
            } catch (Exception e) {
                // Any I/O failure is rethrown unchecked and cachedId stays null, so the next call
                // retries.
                throw new RuntimeException(e);
            }
        }
        return cachedId;
    }

    private static String readIdFile(File installation) throws IOException {
        RandomAccessFile f = new RandomAccessFile(installation, "r");
        byte[] bytes;
        try {
            bytes = new byte[(int) f.length()];
            f.readFully(bytes);
        } finally {
            f.close();
        }
        // Decoded with the platform default charset, matching getBytes in writeNewId.
        return new String(bytes);
    }

    private static void writeNewId(File installation) throws IOException {
        FileOutputStream out = new FileOutputStream(installation);
        String id = UUID.randomUUID().toString();
        try {
            out.write(id.getBytes());
        } finally {
            out.close();
        }
    }

}
