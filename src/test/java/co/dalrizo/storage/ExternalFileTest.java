/*
 * Checks, under Robolectric, that ExternalFile saves text as UTF-8 at dir/name beneath the
 * external storage root. Its writable flag comes from a probe in a folder named after the app
 * package, and the probe removes what it writes. When the probe fails, saveContent returns false,
 * and an empty directory or a null name makes the constructor throw ValidationException.
 */
package co.dalrizo.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import co.dalrizo.common.exception.ValidationException;

@RunWith(RobolectricTestRunner.class)
public class ExternalFileTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void saveContentWritesUnderTheExternalRoot() throws Exception {
        ExternalFile file = new ExternalFile(app, "fox", "state.txt");
        assertTrue(file.writable);
        // The ü shows the text is written as UTF-8, since the file is read back and decoded as
        // UTF-8.
        assertTrue(file.saveContent("sent=1 ü"));
        File saved = new File(Environment.getExternalStorageDirectory(), "fox/state.txt");
        assertEquals("sent=1 ü", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        // the writability probe leaves nothing behind
        assertFalse(new File(Environment.getExternalStorageDirectory(), app.getPackageName() + "/__dummy__").exists());
    }

    @Test
    public void saveContentIsFalseWhenTheProbeCannotWrite() throws Exception {
        // a plain file where the probe's folder must go
        File root = Environment.getExternalStorageDirectory();
        root.mkdirs();
        // createNewFile returns true only if nothing was at that path, so the probe cannot make
        // its folder there and writable must come out false.
        assertTrue(new File(root, app.getPackageName()).createNewFile());

        ExternalFile file = new ExternalFile(app, "fox", "state.txt");
        assertFalse(file.writable);
        assertFalse(file.saveContent("x"));
        // With the probe failed, saveContent must not write the target file either.
        assertFalse(new File(root, "fox/state.txt").exists());
    }

    @Test
    public void anEmptyDirOrNameIsRejected() {
        for (String[] in : new String[][] { { "", "a" }, { "fox", null } }) {
            try {
                new ExternalFile(app, in[0], in[1]);
                // fail() throws AssertionError, which the catch does not take, so a constructor
                // that accepts the input ends the test.
                fail();
            } catch (ValidationException expected) {
            }
        }
    }
}
