/*
 * Takes all of its input from system properties, so each run is steered from the command line
 * rather than by assertions. The share part turns share.files into file URIs and builds the same
 * intent shape that the receiver tests use. It then opens MainActivity with whatever was
 * forwarded, so the printout shows the intent MainActivity actually holds. The call part starts
 * its own MainActivity and prints whichever callback fires. The two parts are independent, and
 * each is skipped when its property is unset.
 */
package com.zendafen.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import channel.ChannelCall;
import result.ResultCallback;

/**
 * Starts the app under Robolectric, doing the host's part: it delivers the share named by the
 * share.* properties to ShareReceiveActivity, prints what reaches MainActivity, then sends the
 * method call named by -Dcall (arguments in -Dcall.args as key=value,...) to the update channel.
 * Kept out of the normal test run; see the README.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        String type = System.getProperty("share.type");
        if (type != null) {
            // Empty pieces from leading, trailing or doubled commas are skipped, and an unset
            // share.files yields no streams.
            String[] files = System.getProperty("share.files", "").split(",");
            ArrayList<Uri> uris = new ArrayList<>();
            for (String file : files) {
                if (!file.isEmpty()) {
                    // Relative paths are resolved against the working directory before being
                    // turned into file URIs.
                    uris.add(Uri.fromFile(new File(file).getAbsoluteFile()));
                }
            }
            Intent share = new Intent(uris.size() > 1 ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND).setType(type);
            putIfSet(share, Intent.EXTRA_TEXT, "share.text");
            putIfSet(share, Intent.EXTRA_SUBJECT, "share.subject");
            if (uris.size() > 1) {
                share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            } else if (uris.size() == 1) {
                share.putExtra(Intent.EXTRA_STREAM, uris.get(0));
            }
            ShareReceiveActivity receiver = Robolectric.buildActivity(ShareReceiveActivity.class, share).setup().get();
            // Null when the receiver forwarded nothing.
            Intent forwarded = shadowOf(receiver).getNextStartedActivity();
            if (forwarded == null) {
                System.out.println("Nothing was forwarded to MainActivity");
            } else {
                // Starting MainActivity with the forwarded intent and reading getIntent back shows
                // the extras as MainActivity holds them.
                Intent received = Robolectric.buildActivity(MainActivity.class, forwarded).setup().get().getIntent();
                System.out.println("MainActivity got " + received.getAction());
                for (String key : new String[]{"kind", "text", "subject", "path", "name", "mime"}) {
                    System.out.println("  zendafen_share_" + key + " = " + received.getStringExtra("zendafen_share_" + key));
                }
                String path = received.getStringExtra("zendafen_share_path");
                // Shares such as links forward an empty path, so the cached file is printed only
                // when one was written.
                if (!path.isEmpty()) {
                    System.out.println("Cached vCard:\n" + new String(Files.readAllBytes(new File(path).toPath()), "UTF-8"));
                }
            }
        }
        String method = System.getProperty("call");
        if (method != null) {
            Map<String, Object> arguments = new HashMap<>();
            for (String pair : System.getProperty("call.args", "").split(",")) {
                // A limit of 2 keeps any further = signs inside the value.
                String[] parts = pair.split("=", 2);
                if (parts.length == 2) {
                    // Integer-looking values become Long, so build=23 arrives as 23L while
                    // applicationid stays a String; digits beyond the long range make Long.valueOf
                    // throw.
                    arguments.put(parts[0], parts[1].matches("-?\\d+") ? (Object) Long.valueOf(parts[1]) : parts[1]);
                }
            }
            // A fresh MainActivity, separate from the one started for the share.
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            main.updateChannel.onMethodCall(new ChannelCall(method, arguments), new ResultCallback() {
                @Override
                public void success(Object result) {
                    System.out.println(method + " -> " + result);
                }

                @Override
                public void notImplemented() {
                    System.out.println(method + " -> not implemented");
                }
            });
        }
    }

    private static void putIfSet(Intent intent, String extra, String property) {
        String value = System.getProperty(property);
        // An unset property leaves the extra absent instead of storing null.
        if (value != null) {
            intent.putExtra(extra, value);
        }
    }
}
