package media;

/** The format of the media being played. */
public final class FormatInfo {
}
