package app.transport;

/** The offsets, in the position's unit, at which frames are reported around a position. */
public final class PositionState {
    public final long[] positions;

    public PositionState(long[] positions) {
        this.positions = positions;
    }
}
