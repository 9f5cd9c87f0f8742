/*
 * Drives ShareReceiveActivity with built share intents and checks what it forwards to
 * MainActivity. SharedFiles is registered under the shared authority and serves files that the
 * shared helpers write to cache/shared, so each stream URI resolves to real bytes and a display
 * name. deliver builds the activity, requires it to finish itself, and returns the next started
 * intent. assertForwarded then checks each forwarded extra against the same key in the
 * zendafen_share preferences. The vCard tests also read the merged file that the activity wrote
 * under cache/incoming_vcard.
 */
package com.zendafen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShareReceiveActivityTest {
    /** Serves files of cache/shared under content://shared/NAME, with NAME as the display name. */
    public static class SharedFiles extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Answers only the display name column, taken from the last URI segment, so a name
            // exists even when the file does not.
            MatrixCursor cursor = new MatrixCursor(new String[]{"_display_name"});
            cursor.addRow(new Object[]{uri.getLastPathSegment()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opening a file that was never written throws FileNotFoundException, which is how
            // these tests model an unreadable entry.
            return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), "shared/" + uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            throw new UnsupportedOperationException();
        }
    }

    private static final String ADA = "BEGIN:VCARD\nFN:Ada\nEND:VCARD";
    private static final String BOB = "BEGIN:VCARD\nFN:Bob\nEND:VCARD";
    private File incoming;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(SharedFiles.class, "shared");
        // The directory where the activity caches merged vCards; tests inspect and clear it.
        incoming = new File(RuntimeEnvironment.getApplication().getCacheDir(), "incoming_vcard");
    }

    private static Uri shared(String name, byte[] content) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shared/" + name);
        file.getParentFile().mkdirs();
        // With null content no file is created, but the URI is still returned, giving a stream
        // that has a name but cannot be opened.
        if (content != null) {
            Files.write(file.toPath(), content);
        }
        return Uri.parse("content://shared/" + name);
    }

    private static Uri shared(String name, String content) throws Exception {
        return shared(name, content.getBytes(StandardCharsets.UTF_8));
    }

    private static Intent send(String type, Uri... streams) {
        // More than one stream uses ACTION_SEND_MULTIPLE with a list extra, one stream uses
        // ACTION_SEND with a single URI, and no streams leaves EXTRA_STREAM unset for text shares.
        Intent intent = new Intent(streams.length > 1 ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND).setType(type);
        if (streams.length > 1) {
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(streams)));
        } else if (streams.length == 1) {
            intent.putExtra(Intent.EXTRA_STREAM, streams[0]);
        }
        return intent;
    }

    /** Runs the share through the activity and returns what it forwarded to MainActivity, or null. */
    private static Intent deliver(Intent share) {
        ShareReceiveActivity activity = Robolectric.buildActivity(ShareReceiveActivity.class, share).setup().get();
        // Every case ends with the activity finishing, whether or not it forwards anything.
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String cached(Intent forwarded) throws Exception {
        return new String(Files.readAllBytes(new File(forwarded.getStringExtra("zendafen_share_path")).toPath()), StandardCharsets.UTF_8);
    }

    private static void assertForwarded(Intent forwarded, String kind, String text, String subject, String name, String mime) {
        assertEquals("com.zendafen.app.direct.OPEN_SHARE", forwarded.getAction());
        assertEquals(MainActivity.class.getName(), forwarded.getComponent().getClassName());
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("zendafen_share", 0);
        String[][] values = {{"kind", kind}, {"text", text}, {"subject", subject}, {"name", name}, {"mime", mime},
                {"path", forwarded.getStringExtra("zendafen_share_path")}};
        for (String[] value : values) {
            // Each value must match both the intent extra and the stored preference; the key
            // serves as the failure message, so a mismatch names its field.
            assertEquals(value[0], value[1], forwarded.getStringExtra("zendafen_share_" + value[0]));
            assertEquals(value[0], value[1], prefs.getString(value[0], null));
        }
    }

    @Test
    public void vcardFilesAreMergedIntoOneCachedFile() throws Exception {
        incoming.mkdirs();
        File old = new File(incoming, "contact_1.vcf");
        Files.write(old.toPath(), new byte[]{1});
        // Backdated two days so that the activity's cleanup of old cached files removes it, as the
        // last assertion checks.
        old.setLastModified(System.currentTimeMillis() - 2L * 86400000L);
        Uri ada = shared("ada.vcf", "\ufeff" + ADA);
        // The padded, mixed-case type is trimmed and lowercased, and is reported as text/x-vcard
        // in the mime field.
        Intent share = send(" Text/X-VCard ", ada, shared("bob.vcf", BOB)).putExtra(Intent.EXTRA_SUBJECT, "Contacts");
        // The clip data repeats ada's URI, yet the merged result holds Ada once, so a URI given
        // twice is read once.
        share.setClipData(ClipData.newRawUri("", ada));

        Intent forwarded = deliver(share);

        // The name is the first stream's display name, and text stays empty for file shares.
        assertForwarded(forwarded, "vcard", "", "Contacts", "ada.vcf", "text/x-vcard");
        // The leading byte order mark is stripped and the entries are joined by a newline.
        assertEquals(ADA + "\n" + BOB, cached(forwarded));
        assertTrue(forwarded.getStringExtra("zendafen_share_path").startsWith(incoming.getPath() + "/contact_"));
        assertTrue(!old.exists());
    }

    @Test
    public void vcardTextIsCachedUnchanged() throws Exception {
        // Leading whitespace and a lowercase begin:vcard still count as a vCard.
        String text = "\n  begin:vcard\nFN:Ada\nEND:VCARD";
        Intent forwarded = deliver(send("text/plain").putExtra(Intent.EXTRA_TEXT, text));

        assertForwarded(forwarded, "vcard", "", "", "", "text/plain");
        // Shared vCard text is written verbatim, whitespace included, with no name.
        assertEquals(text, cached(forwarded));
    }

    @Test
    public void textShareIsForwardedAsLink() {
        // Text that is not a vCard is forwarded as a link with no cached file, so path is empty.
        Intent forwarded = deliver(send("text/plain").putExtra(Intent.EXTRA_TEXT, "https://example.org/a").putExtra(Intent.EXTRA_SUBJECT, "A page"));

        assertForwarded(forwarded, "link", "https://example.org/a", "A page", "", "text/plain");
    }

    @Test
    public void nothingUsableIsNotForwarded() throws Exception {
        // None of these is forwarded: whitespace-only text and subject, a generic-typed stream
        // neither named nor shaped like a vCard, and a share with no type or content.
        assertNull(deliver(send("text/plain").putExtra(Intent.EXTRA_TEXT, "  ").putExtra(Intent.EXTRA_SUBJECT, "\n")));
        assertNull(deliver(send("application/octet-stream", shared("photo.jpg", "JFIF"))));
        assertNull(deliver(send(null)));
    }

    @Test
    public void mergedFileOverTheCapIsDropped() throws Exception {
        // 8 × 1024 × 1024 = 8388608 bytes; this single entry is accepted whole, so the cap is at
        // least that size.
        byte[] full = new byte[8 * 1024 * 1024];
        Arrays.fill(full, (byte) 'A');
        Uri whole = shared("whole.vcf", full);
        assertEquals(full.length, Files.size(new File(deliver(send("text/vcard", whole)).getStringExtra("zendafen_share_path")).toPath()));

        // The separator before a second entry no longer fits, so the whole share is dropped.
        for (File file : incoming.listFiles()) {
            // Clears the first share's cached file, so the final count sees only what the second
            // share left.
            file.delete();
        }
        // The oversized share is not forwarded, and no partial file remains in the cache
        // directory.
        assertNull(deliver(send("text/vcard", whole, shared("more.vcf", "B"))));
        assertEquals(0, incoming.listFiles().length);
    }

    @Test
    public void unreadableEntriesAreSkipped() throws Exception {
        // gone.vcf has no file and empty.vcf has no bytes; both are skipped and only Bob's card is
        // cached.
        Intent forwarded = deliver(send("text/vcard", shared("gone.vcf", (byte[]) null), shared("empty.vcf", ""), shared("bob.vcf", BOB)));

        assertEquals(BOB, cached(forwarded));
        // The name still comes from gone.vcf, the first stream, even though its content could not
        // be read.
        assertEquals("gone.vcf", forwarded.getStringExtra("zendafen_share_name"));
        // When no entry yields content, nothing is forwarded.
        assertNull(deliver(send("text/vcard", shared("gone.vcf", (byte[]) null))));
    }

    @Test
    public void genericTypeKeepsEntriesNamedOrShapedLikeVcards() throws Exception {
        // Under a generic type, each entry is judged on its own. photo.jpg is dropped. list.VCF is
        // kept for its extension in any case. missing.bin is skipped as unreadable. card.bin is
        // kept because, after the byte order mark and whitespace, it begins with Begin:VCard in
        // any case.
        Intent forwarded = deliver(send("application/octet-stream", shared("photo.jpg", "JFIF"), shared("list.VCF", "N:Ada"),
                shared("missing.bin", (byte[]) null), shared("card.bin", "\ufeff \r\nBegin:VCard\nFN:Bob")));

        // The byte order mark is removed but the whitespace after it stays, so shape detection
        // skips leading whitespace without trimming the stored content.
        assertEquals("N:Ada\n \r\nBegin:VCard\nFN:Bob", cached(forwarded));
        // The name comes from list.VCF rather than photo.jpg, so a rejected entry does not supply
        // it.
        assertEquals("list.VCF", forwarded.getStringExtra("zendafen_share_name"));
    }
}
