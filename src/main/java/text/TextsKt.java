package text;

import kotlin.text.StringsKt;

/** Hands string checks on to Kotlin's standard library. */
public final class TextsKt {
    private TextsKt() {
    }

    public static boolean startsWith(String text, String prefix, boolean ignoreCase) {
        return StringsKt.startsWith(text, prefix, ignoreCase);
    }
}
