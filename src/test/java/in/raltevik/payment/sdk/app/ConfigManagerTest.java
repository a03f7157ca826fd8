/*
 * Checks ConfigManager.sync, which looks in a directory for a config zip and stores the entries it
 * knows, AID.json and CAPK.json, for getConfig to return. A zip it has already taken, recognised
 * by its MD5, is skipped. In every case shown, including a truncated zip, a non-zip file and an
 * empty directory, the callback's onComplete runs once per sync. Each test starts from cleared
 * config on the shared INSTANCE singleton.
 */
package in.raltevik.payment.sdk.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ConfigManagerTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private Context context;
    /**
     * This counts onComplete calls over all syncs of one test; the asserts compare it with the
     * number of syncs made so far.
     */
    private int completed;
    private final ConfigManager.Callback callback = new ConfigManager.Callback() {
        @Override public void onPermissionDenied() { }
        @Override public void onComplete() { completed++; }
    };

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Dropping the storage left by an earlier test lets checkStorage set it up again for this
        // context. clearConfig then empties the stored keys, so the assertNull checks see no
        // leftovers.
        ConfigManager.INSTANCE.setStorage(null);
        ConfigManager.INSTANCE.checkStorage(context);
        ConfigManager.INSTANCE.clearConfig();
    }

    private File zip(File dir, String aid, String capk) throws Exception {
        File zip = new File(dir, "config.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // unknown.txt gives the zip one entry besides the two names sync stores.
            String[][] entries = {{"AID.json", aid}, {"CAPK.json", capk}, {"unknown.txt", "ignored"}};
            for (String[] e : entries) {
                out.putNextEntry(new ZipEntry(e[0]));
                out.write(e[1].getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return zip;
    }

    @Test
    public void syncStoresKnownFilesOnceAndGetConfigReturnsThem() throws Exception {
        File dir = folder.newFolder("tms");
        zip(dir, "[{\"aid\":\"A0000000031010\"}]", "[{\"rid\":\"A000000003\"}]");

        // The same callback instance is passed on every sync, so completed keeps counting across
        // them.
        ConfigManager.INSTANCE.sync(context, dir.getAbsolutePath(), callback);

        assertEquals(1, completed);
        assertEquals("[{\"aid\":\"A0000000031010\"}]", ConfigManager.INSTANCE.getConfig(context, ConfigManager.Types.INSTANCE.getAID()));
        assertEquals("[{\"rid\":\"A000000003\"}]", ConfigManager.INSTANCE.getConfig(context, ConfigManager.Types.INSTANCE.getCAPK()));

        // the same zip again (same MD5) is skipped: what was stored since stays
        ConfigManager.INSTANCE.setString("aid", "changed");
        ConfigManager.INSTANCE.sync(context, dir.getAbsolutePath(), callback);
        assertEquals(2, completed);
        assertEquals("changed", ConfigManager.INSTANCE.getString("aid"));
    }

    @Test
    public void aZipThatBreaksOffIsNotTakenAsSynced() throws Exception {
        File dir = folder.newFolder("cut");
        File zip = zip(dir, "[{\"aid\":\"A0000000031010\"}]", "[]");
        // A zip entry's local header is 30 bytes plus the name, 30 + 8 = 38 for AID.json. Cutting
        // the file to 45 bytes therefore keeps 7 bytes of that entry's data and loses the rest of
        // the zip, including its central directory.
        try (java.io.RandomAccessFile f = new java.io.RandomAccessFile(zip, "rw")) { f.setLength(45); }

        ConfigManager.INSTANCE.sync(context, dir.getAbsolutePath(), callback);

        assertEquals(1, completed);
        assertNull(ConfigManager.INSTANCE.getString("config_md5"));
    }

    @Test
    public void syncLeavesEverythingAloneForANonZipFileOrNoFile() throws Exception {
        File dir = folder.newFolder("downloads");
        // The first sync finds an empty directory. The second finds AID.json lying loose rather
        // than inside a zip. Both still call onComplete and store nothing.
        ConfigManager.INSTANCE.sync(context, dir.getAbsolutePath(), callback);
        Files.writeString(new File(dir, "AID.json").toPath(), "[]");
        ConfigManager.INSTANCE.sync(context, dir.getAbsolutePath(), callback);

        assertEquals(2, completed);
        assertNull(ConfigManager.INSTANCE.getString("aid"));
        assertNull(ConfigManager.INSTANCE.getString("config_md5"));
    }
}
