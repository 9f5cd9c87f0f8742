/*
 * Accepts Android share intents (single or multiple) and turns them into one share payload.
 * Payloads are of two kinds: a "vcard" payload pointing at a cache file, or a "link" payload
 * carrying plain text and subject. For vCard content, the shared streams (or vCard-looking text)
 * are copied into one file under the cache directory, with a size cap. The payload is written to
 * private shared preferences and is also passed as extras to MainActivity. The activity always
 * finishes itself at the end of onCreate, with no transition animation.
 */
package com.zendafen.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;

import compat.IntentExtrasApi33;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class ShareReceiveActivity extends Activity {
    /**
     * The preference file name and its keys are where the last payload is stored; the keys hold
     * the same six values as the extras declared below.
     */
    public final String prefsName = "zendafen_share";
    public final String kindKey = "kind";
    public final String textKey = "text";
    public final String subjectKey = "subject";
    public final String pathKey = "path";
    public final String nameKey = "name";
    public final String mimeKey = "mime";
    public final String extraKind = "zendafen_share_kind";
    public final String extraText = "zendafen_share_text";
    public final String extraSubject = "zendafen_share_subject";
    public final String extraPath = "zendafen_share_path";
    public final String extraName = "zendafen_share_name";
    public final String extraMime = "zendafen_share_mime";
    /**
     * Byte cap of 8 × 1024 × 1024 = 8,388,608. It applies to the combined vCard file, including
     * separators, and to vCard text taken from EXTRA_TEXT.
     */
    public final long maxBytes = 8L * 1024L * 1024L;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String action = intent != null ? intent.getAction() : null;
        Map<String, String> share = null;
        // Only SEND and SEND_MULTIPLE are handled; any other action, or a missing intent, leaves
        // share null and the activity just finishes.
        if (
                intent != null
                && (
                        kotlin.jvm.internal.Intrinsics.areEqual(action, "android.intent.action.SEND")
                        || kotlin.jvm.internal.Intrinsics.areEqual(action, "android.intent.action.SEND_MULTIPLE")
                )
        ) {
            String type = intent.getType();
            if (type == null) type = "";
            // The MIME type is trimmed and lower-cased so comparisons below are exact; e.g. "
            // Text/VCard " becomes "text/vcard", and a missing type becomes "".
            String mime = kotlin.text.StringsKt.trim((CharSequence) type).toString().toLowerCase(Locale.ROOT);
            // Keying by the URI's string form drops duplicates while keeping first-seen order,
            // since the same URI can appear both in EXTRA_STREAM and in ClipData.
            LinkedHashMap<String, Uri> uniqueUris = new LinkedHashMap<>();
            if (kotlin.jvm.internal.Intrinsics.areEqual(intent.getAction(), "android.intent.action.SEND_MULTIPLE")) {
                // On API 33 and above the stream list is read through IntentExtrasApi33; older
                // versions use the untyped getter.
                ArrayList<Uri> streamUris = Build.VERSION.SDK_INT >= 33
                        ? IntentExtrasApi33.parcelableArrayListExtra(intent)
                        : intent.getParcelableArrayListExtra("android.intent.extra.STREAM");
                if (streamUris != null) {
                    for (Uri streamUri : streamUris) {
                        // Null elements inside the list are skipped.
                        if (streamUri != null) uniqueUris.putIfAbsent(streamUri.toString(), streamUri);
                    }
                }
            } else {
                Uri uri;
                if (Build.VERSION.SDK_INT >= 33) {
                    uri = (Uri) IntentExtrasApi33.parcelableExtra(intent);
                } else {
                    Parcelable parcelableExtra = intent.getParcelableExtra("android.intent.extra.STREAM");
                    // A STREAM extra that is not a Uri is ignored.
                    uri = parcelableExtra instanceof Uri ? (Uri) parcelableExtra : null;
                }
                if (uri != null) uniqueUris.putIfAbsent(uri.toString(), uri);
            }
            // ClipData items are merged after the stream extras, so they only add URIs not already
            // seen.
            ClipData clipData = intent.getClipData();
            if (clipData != null) {
                int itemCount = clipData.getItemCount();
                int i = 0;
                while (i < itemCount) {
                    Uri clipUri = clipData.getItemAt(i).getUri();
                    if (clipUri != null) uniqueUris.putIfAbsent(clipUri.toString(), clipUri);
                    i++;
                }
            }

            List<Uri> sharedUris = kotlin.collections.CollectionsKt.toList(uniqueUris.values());
            // When the MIME type is one of the known vCard types below, every shared URI is
            // accepted without inspecting its content.
            List<Uri> sharedVcardUris = sharedUris;
            if (!sharedUris.isEmpty()) {
                if (
                        !mime.equals("text/x-vcard")
                        && !mime.equals("text/vcard")
                        && !mime.equals("text/x-vcf")
                        && !mime.equals("text/vcf")
                        && !mime.equals("text/directory")
                        && !mime.equals("application/vcard")
                        && !mime.equals("application/x-vcard")
                        && !mime.equals("application/vcf")
                        && !mime.equals("application/x-vcf")
                ) {
                    // Generic MIME type: keep only entries named *.vcf or whose content starts like a vCard
                    List<Uri> vcardUris = new ArrayList<>();
                    Iterator<Uri> uriIterator = sharedUris.iterator();
                    while (uriIterator.hasNext()) {
                        Uri uri = uriIterator.next();
                        boolean isVcard = true;
                        // A display name ending in ".vcf" accepts the entry at once; otherwise the
                        // start of the content decides.
                        String lowerName = getDisplayName(uri).toLowerCase(Locale.ROOT);
                        if (!lowerName.endsWith(".vcf")) {
                            isVcard = false;
                            try (InputStream inputStream = getContentResolver().openInputStream(uri)) {
                                if (inputStream != null) {
                                    byte[] buffer = new byte[512];
                                    // Only one read of up to 512 bytes is inspected, so a stream
                                    // that returns fewer bytes is judged on what arrived.
                                    int read = inputStream.read(buffer);
                                    if (read > 0) {
                                        String head = kotlin.text.StringsKt.removePrefix(new String(buffer, 0, read, kotlin.text.Charsets.UTF_8), "\ufeff");
                                        isVcard = kotlin.text.StringsKt.startsWith(kotlin.text.StringsKt.trimStart((CharSequence) head).toString(), "BEGIN:VCARD", true);
                                    }
                                }
                            } catch (Exception exception) {
                                // An entry that cannot be opened or read counts as not a vCard.
                                isVcard = false;
                            }
                        }
                        if (!isVcard) continue;
                        vcardUris.add(uri);
                    }
                    sharedVcardUris = vcardUris;
                }
            }
            // If no URI qualifies, this block is skipped and the text-based vCard check below gets
            // its turn.
            if (!sharedVcardUris.isEmpty()) {
                String vcardPath;
                try {
                    File incomingDir = new File(getCacheDir(), "incoming_vcard");
                    incomingDir.mkdirs();
                    File[] fileArray = incomingDir.listFiles();
                    if (fileArray != null) {
                        // Drop cached files older than one day
                        for (File file : fileArray) {
                            // Files in the cache folder older than 86,400,000 ms (24 hours) are
                            // deleted before a new file is written.
                            if (System.currentTimeMillis() - file.lastModified() <= 86400000L) continue;
                            file.delete();
                        }
                    }
                    // The file name is made unique by the current time in milliseconds.
                    File file = new File(incomingDir, "contact_" + System.currentTimeMillis() + ".vcf");
                    byte[] buffer = new byte[32768];
                    // complete turns false once the byte cap would be exceeded; total counts bytes
                    // written; entries counts non-empty streams copied in full.
                    boolean complete = true;
                    long total = 0L;
                    int entries = 0;
                    try (FileOutputStream output = new FileOutputStream(file)) {
                        for (Uri uri : sharedVcardUris) {
                            InputStream entryStream = null;
                            try {
                                entryStream = getContentResolver().openInputStream(uri);
                            } catch (Exception exception) {
                                // unreadable entries are skipped
                            }
                            // Streams that fail to open or come back null are skipped without
                            // affecting the others.
                            if (entryStream == null) continue;
                            try (BufferedInputStream stream = new BufferedInputStream(entryStream)) {
                                // Skip a UTF-8 byte order mark
                                stream.mark(3);
                                byte[] header = new byte[3];
                                int headerRead = stream.read(header);
                                if (headerRead != 3 || header[0] != (byte) 0xEF || header[1] != (byte) 0xBB || header[2] != (byte) 0xBF) {
                                    stream.reset();
                                }
                                int read = stream.read(buffer);
                                // An empty stream writes nothing, adds no separator and is not
                                // counted.
                                if (read > 0) {
                                    // A newline separates consecutive non-empty entries and counts
                                    // toward the cap.
                                    if (entries > 0) {
                                        if (total + 1L > maxBytes) {
                                            complete = false;
                                        } else {
                                            output.write('\n');
                                            total += 1L;
                                        }
                                    }
                                    while (complete && read > 0) {
                                        // A chunk that would pass the cap is not written at all;
                                        // e.g. with total at 8,388,600, a 100-byte read stops the
                                        // copy and the whole file is discarded below.
                                        if (total + read > maxBytes) {
                                            complete = false;
                                            break;
                                        }
                                        output.write(buffer, 0, read);
                                        total += read;
                                        read = stream.read(buffer);
                                    }
                                    if (complete) {
                                        entries++;
                                    }
                                }
                            }
                            // Once over the cap, the remaining URIs are not opened.
                            if (!complete) break;
                        }
                        output.flush();
                    }
                    // The file is kept only if the cap was never hit and at least one non-empty
                    // entry was written; otherwise it is deleted and no vCard payload is produced.
                    if (complete && entries > 0 && file.length() > 0L) {
                        vcardPath = file.getAbsolutePath();
                    } else {
                        file.delete();
                        vcardPath = null;
                    }
                } catch (Exception error) {
                    // Any I/O or security failure during the copy is logged and treated as no
                    // file.
                    Log.w("ZendafenShare", "VCF share copy failed", error);
                    vcardPath = null;
                }
                if (!(vcardPath == null || kotlin.text.StringsKt.isBlank(vcardPath))) {
                    String fileName = null;
                    // The payload name is the first non-blank display name among the accepted
                    // URIs, or "" if none has one.
                    for (Uri fileUri : sharedVcardUris) {
                        String displayName = getDisplayName(fileUri);
                        if (kotlin.text.StringsKt.isBlank(displayName)) continue;
                        fileName = displayName;
                        break;
                    }
                    String vcardName = fileName == null ? "" : fileName;
                    // The payload keeps the normalized MIME type and takes the subject from
                    // EXTRA_SUBJECT, or "" when it is absent.
                    share = kotlin.collections.MapsKt.hashMapOf(new kotlin.Pair<String, String>("kind", "vcard"), new kotlin.Pair<String, String>("path", vcardPath), new kotlin.Pair<String, String>("name", vcardName), new kotlin.Pair<String, String>("mime", mime), new kotlin.Pair<String, String>("subject", intent.getCharSequenceExtra("android.intent.extra.SUBJECT") != null ? intent.getCharSequenceExtra("android.intent.extra.SUBJECT").toString() : ""));
                }
            }
            String text = intent.getCharSequenceExtra("android.intent.extra.TEXT") != null ? intent.getCharSequenceExtra("android.intent.extra.TEXT").toString() : "";
            String subject = intent.getCharSequenceExtra("android.intent.extra.SUBJECT") != null ? intent.getCharSequenceExtra("android.intent.extra.SUBJECT").toString() : "";
            // Fallback when no stream produced a file: text that starts with BEGIN:VCARD
            // (case-insensitive, leading whitespace ignored) is saved as a vCard file.
            if (share == null) {
                String trimmedText = kotlin.text.StringsKt.trimStart((CharSequence) text).toString();
                if (kotlin.text.StringsKt.startsWith(trimmedText, "BEGIN:VCARD", true)) {
                    String textPath;
                    try {
                        byte[] bytes = text.getBytes(kotlin.text.Charsets.UTF_8);
                        // Text that encodes to 0 bytes, or to more than maxBytes in UTF-8, is
                        // rejected.
                        if (bytes.length == 0 || bytes.length > this.maxBytes) {
                            textPath = null;
                        } else {
                            File incomingDir = new File(getCacheDir(), "incoming_vcard");
                            incomingDir.mkdirs();
                            File file = new File(incomingDir, "contact_" + System.currentTimeMillis() + ".vcf");
                            try (FileOutputStream output = new FileOutputStream(file)) {
                                output.write(bytes);
                            }
                            textPath = file.getAbsolutePath();
                        }
                    } catch (Exception error) {
                        Log.w("ZendafenShare", "VCF text cache write failed", error);
                        textPath = null;
                    }
                    if (!(textPath == null || kotlin.text.StringsKt.isBlank(textPath))) {
                        // Text-based vCards have no source file, so the name is empty.
                        share = kotlin.collections.MapsKt.hashMapOf(new kotlin.Pair<String, String>("kind", "vcard"), new kotlin.Pair<String, String>("path", textPath), new kotlin.Pair<String, String>("name", ""), new kotlin.Pair<String, String>("mime", mime), new kotlin.Pair<String, String>("subject", subject));
                    }
                }
            }
            if (share == null) {
                if (!kotlin.jvm.internal.Intrinsics.areEqual(action, "android.intent.action.SEND_MULTIPLE")) {
                    if (kotlin.text.StringsKt.startsWith(mime, "text/", false)) {
                        boolean textEmpty = kotlin.text.StringsKt.trim((CharSequence) text).toString().length() == 0;
                        boolean subjectEmpty = kotlin.text.StringsKt.trim((CharSequence) subject).toString().length() == 0;
                        if (!textEmpty || !subjectEmpty) {
                            share = kotlin.collections.MapsKt.hashMapOf(new kotlin.Pair<String, String>("kind", "link"), new kotlin.Pair<String, String>("text", text), new kotlin.Pair<String, String>("subject", subject), new kotlin.Pair<String, String>("mime", mime));
                        }
                    }
                }
            }
        }
        // Nothing usable was shared, so MainActivity is not started.
        if (share == null) {
            finish();
            overridePendingTransition(0, 0);
            return;
        }
        // Every key is written, so no value from an earlier share can remain; missing values
        // become "", except kind, which defaults to "link". apply() commits asynchronously.
        getSharedPreferences(this.prefsName, MODE_PRIVATE).edit().putString(this.kindKey, share.get("kind") != null ? share.get("kind") : "link").putString(this.textKey, share.get("text") != null ? share.get("text") : "").putString(this.subjectKey, share.get("subject") != null ? share.get("subject") : "").putString(this.pathKey, share.get("path") != null ? share.get("path") : "").putString(this.nameKey, share.get("name") != null ? share.get("name") : "").putString(this.mimeKey, share.get("mime") != null ? share.get("mime") : "").apply();
        Intent sharedIntent = new Intent(this, MainActivity.class);
        sharedIntent.setAction("com.zendafen.app.direct.OPEN_SHARE");
        // NEW_TASK together with CLEAR_TOP and SINGLE_TOP lets an existing MainActivity at the top
        // of its task receive the intent through onNewIntent instead of being recreated.
        sharedIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The extras repeat the stored values with the same defaults, so MainActivity can read
        // either source.
        sharedIntent.putExtra(this.extraKind, share.get("kind") != null ? share.get("kind") : "link");
        sharedIntent.putExtra(this.extraText, share.get("text") != null ? share.get("text") : "");
        sharedIntent.putExtra(this.extraSubject, share.get("subject") != null ? share.get("subject") : "");
        sharedIntent.putExtra(this.extraPath, share.get("path") != null ? share.get("path") : "");
        sharedIntent.putExtra(this.extraName, share.get("name") != null ? share.get("name") : "");
        sharedIntent.putExtra(this.extraMime, share.get("mime") != null ? share.get("mime") : "");
        startActivity(sharedIntent);
        finish();
        overridePendingTransition(0, 0);
    }

    public final String getDisplayName(Uri fileUri) {
        try {
            // Queries only the display-name column of the provider.
            Cursor cursor = getContentResolver().query(fileUri, new String[]{"_display_name"}, null, null, null);
            if (cursor == null) {
                return "";
            }
            // Try-with-resources closes the cursor on every return path.
            try (Cursor queried = cursor) {
                // A cursor with no rows, a missing column or a null value gives "".
                if (queried.moveToFirst()) {
                    int index = queried.getColumnIndex("_display_name");
                    if (index >= 0) {
                        String name = queried.getString(index);
                        return name == null ? "" : name;
                    }
                }
                return "";
            }
        } catch (Exception error) {
            // If the query throws, the last path segment of the URI is used instead, or "" when
            // there is none.
            return fileUri.getLastPathSegment() != null ? fileUri.getLastPathSegment() : "";
        }
    }
}
