package collect;

/** The FrozenList that a FrozenListBuilder builds. */
public final class BuiltList extends FrozenList {
    private final Object[] items;

    BuiltList(Object[] items) {
        this.items = items;
    }

    @Override
    public Object get(int index) {
        return items[index];
    }

    @Override
    public int size() {
        return items.length;
    }
}
