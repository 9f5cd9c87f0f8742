package selection;

/** The parameters that tracks are selected with. */
public final class SelectorParams {
}
