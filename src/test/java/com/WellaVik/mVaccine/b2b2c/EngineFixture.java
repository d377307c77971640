package com.WellaVik.mVaccine.b2b2c;

import android.app.Application;
import android.content.pm.PackageInfo;

import org.robolectric.RuntimeEnvironment;

import com.WellaVik.mVaccine.b2b2c.util.DBManager;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

/** Test helper: writes the stand-in engine's pattern file, installs packages, opens a fresh detection log. */
public final class EngineFixture {
    public static final String BAD = "com.example.bad";
    public static final String ROOT = "com.example.rootapp";

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static File patternFile() {
        return new File(app().getFilesDir(), "smartmedic.pattern");
    }

    public static void writePattern(String... lines) throws Exception {
        FileWriter w = new FileWriter(patternFile());
        for (String l : lines) w.write(l + "\n");
        w.close();
        // the engine library, where the loader looks for it (its file name is hidden: "" + version + "")
        new File(app().getFilesDir().getAbsolutePath() + "3").createNewFile();
    }

    public static void standardEngine() throws Exception {
        writePattern("version=3", "libVersion=1", "engineVersion=1.2.3", "engineDate=2026.12.01",
                "malware." + BAD + "=Trojan.Test", "rooting." + ROOT + "=1");
    }

    public static void install(String pkg) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = new android.content.pm.ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        shadowOf(app().getPackageManager()).installPackage(pi);
    }

    /** The log's name is hidden at the callers; the test opens it under a name of its own first. */
    public static DBManager freshDb() throws Exception {
        Field f = DBManager.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        return DBManager.getInstance(app(), "vlist-test.db", null, 1);
    }
}
