package co.dalrizo.storage;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import co.dalrizo.common.exception.ValidationException;
import co.dalrizo.common.io.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * Manager class to perform I/O works on "{External_Storage_Root}/{Save_Dir}" path
 */
public final class ExternalFile {

    public final boolean writable;
    public final String fullPath;
    public final String saveName;

    private final String saveDir;
    private final String storageRoot;

    public ExternalFile(Context context, String saveDir, String saveName) throws ValidationException {
        if (TextUtils.isEmpty(saveDir) || TextUtils.isEmpty(saveName)) {
            throw new ValidationException("'saveDir' and 'saveName' must be not null!!");
        }

        storageRoot = Environment.getExternalStorageDirectory().getPath();
        this.saveDir = saveDir;
        this.saveName = saveName;
        // Holds only the directory; saveName is joined at write time. A root "/sdcard" and saveDir
        // "logs" give "/sdcard/logs".
        this.fullPath = storageRoot + "/" + this.saveDir;
        // Checked once here, so later storage changes are not seen by saveContent.
        this.writable = canWriteExternal(context);
    }

    /**
     * Check if the device is possible to use the external path.
     * @param context Context of app
     * @return true if external path is available, otherwise false
     */
    public static boolean canWriteExternal(Context context) {
        try {
            StringBuilder path = new StringBuilder(Environment.getExternalStorageDirectory().getPath());
            // The probe writes under a folder named after the package, not under saveDir.
            File file = new File (path.append("/").append(context.getPackageName()).toString(), "__dummy__");
            boolean okay = FileUtils.writeText(file, "dummy");

            // The probe file is removed only when the write succeeded.
            if (okay) {
                file.delete();
            }
            return okay;
        } catch (IOException e) {
            // Any file I/O error means the external path is not usable.
            return false;
        }
    }

    private static boolean writeFile(String dir, String name, String content) {
        try {
            return FileUtils.writeText(new File(dir, name), content);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns false both when storage was unusable and when the write fails.
     */
    public final boolean saveContent(String content) {
        if (writable) {
            return writeFile(fullPath, saveName, content);
        } else {
            return false;
        }
    }
}
