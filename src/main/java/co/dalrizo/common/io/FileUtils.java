package co.dalrizo.common.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

public final class FileUtils {

    private FileUtils() { }

    /**
     * Writes the text as UTF-8, replacing the file. Missing parent folders are created; false when
     * they can't be.
     */
    public static boolean writeText(File file, String text) throws IOException {
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            return false;
        }
        Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
        try {
            writer.write(text);
        } finally {
            writer.close();
        }
        return true;
    }
}
