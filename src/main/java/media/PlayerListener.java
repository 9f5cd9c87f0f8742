package media;

import java.util.List;

import cues.CueSet;

/** Hears what the player reports; handed in by who listens. */
public interface PlayerListener {
    void onSnapshot(PlayerSnapshot snapshot);

    void onDeviceDetails(DeviceDetails details);

    void onCueSet(CueSet cueSet);

    void onPlaybackSettings(PlaybackSettings settings);

    void onCueList(List cues);
}
