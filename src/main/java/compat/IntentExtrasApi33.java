package compat;

import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;

/** The typed getters that API 33 added, reading Intent.EXTRA_STREAM as Uri. */
public final class IntentExtrasApi33 {
    private IntentExtrasApi33() {
    }

    public static ArrayList<Uri> parcelableArrayListExtra(Intent intent) {
        return intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class);
    }

    public static Uri parcelableExtra(Intent intent) {
        return intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
    }
}
