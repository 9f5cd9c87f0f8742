package collect;

import java.util.ArrayList;

/** Collects items, then builds them once into a FrozenList. */
public final class FrozenListBuilder {
    private final ArrayList<Object> items = new ArrayList<>();

    public FrozenListBuilder add(Object item) {
        items.add(item);
        return this;
    }

    public BuiltList build() {
        return new BuiltList(items.toArray());
    }
}
