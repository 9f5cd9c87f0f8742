package retry;

/** Takes each result as it comes. */
public interface ResultFunction {
    void accept(Object item);
}
