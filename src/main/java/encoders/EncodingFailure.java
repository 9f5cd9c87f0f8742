package encoders;

/** A value that the encoders can't write. */
public final class EncodingFailure extends RuntimeException {
    public EncodingFailure(String message) {
        super(message);
    }
}
