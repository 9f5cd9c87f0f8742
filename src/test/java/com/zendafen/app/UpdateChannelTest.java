/*
 * Calls MainActivity's update channel directly and checks the status maps it answers. The
 * Robolectric package manager shadow gives the installed app a signer and describes each archive
 * file. setUp registers APP with the OWN signature. archive writes a file under cache/updates and
 * registers package info for it, so installDirectApk can compare package name, build and signer.
 * The refusal tests also confirm that no activity is started unless the answer is installing or
 * permission.
 */
package com.zendafen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import channel.ChannelCall;
import result.ResultCallback;

@RunWith(RobolectricTestRunner.class)
public class UpdateChannelTest {
    private static final String APP = "com.example.app.direct";
    /**
     * The installed app's signer; archives signed by anything else are refused as
     * invalidsignature.
     */
    private static final Signature OWN = new Signature(new byte[]{1, 2, 3});
    private MainActivity main;
    private ShadowPackageManager packages;
    private File updates;

    @Before
    public void setUp() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        packages = shadowOf(main.getPackageManager());
        // Gives the installed package this signer so that archive signatures have something to be
        // compared with.
        packages.getInternalMutablePackageInfo(APP).signingInfo = signedBy(OWN);
        updates = new File(main.getCacheDir(), "updates");
        updates.mkdirs();
    }

    private static SigningInfo signedBy(Signature signature) {
        SigningInfo info = new SigningInfo();
        shadowOf(info).setSignatures(new Signature[]{signature});
        return info;
    }

    /** Sends the call to MainActivity's update channel; the answer, or "notImplemented". */
    private Object call(String method, Object... arguments) {
        Map<String, Object> map = new HashMap<>();
        // Arguments alternate key and value.
        for (int i = 0; i < arguments.length; i += 2) {
            map.put((String) arguments[i], arguments[i + 1]);
        }
        // A one-slot holder, because the anonymous callback cannot assign a local; it stays null
        // if neither callback runs before onMethodCall returns.
        Object[] answer = new Object[1];
        main.updateChannel.onMethodCall(new ChannelCall(method, map), new ResultCallback() {
            @Override
            public void success(Object result) {
                answer[0] = result;
            }

            @Override
            public void notImplemented() {
                answer[0] = "notImplemented";
            }
        });
        return answer[0];
    }

    /** Writes an archive into cache/updates that the package manager reads as pkg at build, signed by signer. */
    private String archive(String name, String pkg, long build, Signature signer) throws Exception {
        File file = new File(updates, name);
        // The bytes only make the file non-empty; its package info is registered below.
        Files.write(file.toPath(), new byte[]{'P', 'K'});
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.setLongVersionCode(build);
        info.signingInfo = signedBy(signer);
        // Registered under the canonical path; a file with nothing registered, like
        // unreadable.apk, reads as invalidpackage.
        packages.setPackageArchiveInfo(file.getCanonicalPath(), info);
        return file.getPath();
    }

    private Map<?, ?> install(String path, Object build) {
        return (Map<?, ?>) call("installDirectApk", "path", path, "applicationid", APP, "build", build);
    }

    @Test
    public void getAppInfoReportsTheApp() {
        packages.setCanRequestPackageInstalls(true);

        Map<?, ?> info = (Map<?, ?>) call("getAppInfo");

        assertEquals("direct", info.get("channel"));
        assertEquals(APP, info.get("applicationid"));
        assertEquals("1.1.0", info.get("version"));
        // build compares equal to Integer 22, the same build that is refused as metadata below.
        assertEquals(22, info.get("build"));
        assertEquals(Build.VERSION.SDK_INT, info.get("sdk"));
        // Reflects setCanRequestPackageInstalls(true).
        assertEquals(true, info.get("caninstall"));
    }

    @Test
    public void installDirectApkStartsTheInstaller() throws Exception {
        packages.setCanRequestPackageInstalls(true);
        String path = archive("app.apk", APP, 23, OWN);

        assertEquals("installing", install(path, 23).get("status"));

        Intent installer = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        // The archive is exposed through a content URI on the APP.updateprovider authority with
        // its cache-relative path, and the installer is granted read permission.
        assertEquals("content://com.example.app.direct.updateprovider/cache/updates/app.apk", installer.getData().toString());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void otherMethodsAreNotImplemented() {
        // Any method the channel does not handle answers notImplemented.
        assertEquals("notImplemented", call("checkForUpdate"));
    }

    @Test
    public void installDirectApkRefusesBadFilesAndMetadata() throws Exception {
        String path = archive("app.apk", APP, 23, OWN);
        File empty = new File(updates, "empty.apk");
        empty.createNewFile();
        File outside = new File(main.getCacheDir(), "app.apk");
        Files.write(outside.toPath(), new byte[]{1});

        // A missing file, an empty file, a file outside the updates directory and a path escaping
        // it through .. are all invalidfile.
        assertEquals("invalidfile", install(new File(updates, "missing.apk").getPath(), 23).get("status"));
        assertEquals("invalidfile", install(empty.getPath(), 23).get("status"));
        assertEquals("invalidfile", install(outside.getPath(), 23).get("status"));
        assertEquals("invalidfile", install(updates.getPath() + "/../app.apk", 23).get("status"));
        // A call with no path argument at all is also invalidfile.
        assertEquals("invalidfile", ((Map<?, ?>) call("installDirectApk", "applicationid", APP, "build", 23)).get("status"));
        assertEquals("invalidmetadata", ((Map<?, ?>) call("installDirectApk", "path", path, "applicationid", "com.other", "build", 23)).get("status"));
        // Build 22, equal to what getAppInfo reports, is refused while 23 passes; a String build
        // is refused even when its text is numeric.
        assertEquals("invalidmetadata", install(path, 22).get("status"));
        assertEquals("invalidmetadata", install(path, "23").get("status"));
        // The NUL character makes the path invalid, and the resulting IOException surfaces as
        // failed, with the exception's class name as message.
        Map<?, ?> failed = install("bad\0path", 23);
        assertEquals("failed", failed.get("status"));
        assertEquals("IOException", failed.get("message"));
        // None of the refusals above started an activity.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void installDirectApkChecksTheArchive() throws Exception {
        File unreadable = new File(updates, "unreadable.apk");
        Files.write(unreadable.toPath(), new byte[]{1});
        assertEquals("invalidpackage", install(unreadable.getPath(), 23).get("status"));
        assertEquals("invalidpackage", install(archive("other.apk", "com.other", 23, OWN), 23).get("status"));

        // Requesting 25 against an archive built as 24 gives invalidbuild, and the archive's build
        // comes back as a Long.
        Map<?, ?> older = install(archive("older.apk", APP, 24, OWN), 25L);
        assertEquals("invalidbuild", older.get("status"));
        assertEquals(24L, older.get("archivebuild"));

        String foreign = archive("foreign.apk", APP, 23, new Signature(new byte[]{9}));
        packages.setCanRequestPackageInstalls(false);
        // Install permission is off, yet the answer is invalidsignature, so the signature is
        // checked before the permission.
        assertEquals("invalidsignature", install(foreign, 23).get("status"));
        assertNull(shadowOf(main).getNextStartedActivity());

        // A Double build is accepted like Integer and Long; with permission off, a valid archive
        // sends the user to the unknown-sources settings for APP.
        assertEquals("permission", install(archive("app.apk", APP, 23, OWN), 23.0).get("status"));
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", settings.getAction());
        assertEquals("package:" + APP, settings.getDataString());
    }
}
