package collect;

import java.util.AbstractList;

/** A list that can't be changed once it is built. */
public abstract class FrozenList extends AbstractList<Object> {
    public static FrozenListBuilder builder() {
        return new FrozenListBuilder();
    }
}
