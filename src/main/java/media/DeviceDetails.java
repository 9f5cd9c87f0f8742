package media;

/** The playback device as the player reports it. */
public final class DeviceDetails {
}
