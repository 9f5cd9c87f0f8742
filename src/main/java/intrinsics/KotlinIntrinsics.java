package intrinsics;

import kotlin.jvm.internal.Intrinsics;

/** Hands equality checks on to Kotlin's own intrinsics. */
public final class KotlinIntrinsics {
    private KotlinIntrinsics() {
    }

    public static boolean areEqual(Object first, Object second) {
        return Intrinsics.areEqual(first, second);
    }
}
