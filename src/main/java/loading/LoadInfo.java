package loading;

/** Where and how a media load ran. */
public final class LoadInfo {
}
