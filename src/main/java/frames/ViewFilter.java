package frames;

import android.view.View;

/** Tells which views a pass takes. */
public interface ViewFilter {
    boolean isInstanceOfAny(View view);
}
