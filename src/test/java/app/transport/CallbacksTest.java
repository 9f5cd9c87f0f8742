package app.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import analytics.EventMoment;
import analytics.StatsTracker;
import collect.BuiltList;
import collect.FrozenList;
import collect.FrozenListBuilder;
import cues.CueSet;
import exo.DecoderStats;
import exo.PlayerComponent;
import media.DeviceDetails;
import media.FormatInfo;
import media.PlaybackSettings;
import media.PlayerListener;
import media.PlayerSnapshot;
import media.TrackSet;
import selection.SelectorParams;
import selection.TrackCandidate;
import source.MediaLoad;
import subtitle.CueSink;
import subtitle.EncodedSample;
import subtitle.TimedCueBatch;

@RunWith(RobolectricTestRunner.class)
public class CallbacksTest {
    /** Records each call as its name and argument. */
    private static final class Recorder implements PlayerListener {
        final List<Object> calls = new ArrayList<>();

        @Override
        public void onSnapshot(PlayerSnapshot snapshot) {
            calls.add(snapshot);
        }

        @Override
        public void onDeviceDetails(DeviceDetails details) {
            calls.add(details);
        }

        @Override
        public void onCueSet(CueSet cueSet) {
            calls.add(cueSet);
        }

        @Override
        public void onPlaybackSettings(PlaybackSettings settings) {
            calls.add(settings);
        }

        @Override
        public void onCueList(List cues) {
            calls.add(cues);
        }
    }

    @Test
    public void playerEventsReachTheirListenerMethod() {
        Recorder listener = new Recorder();
        PlayerSnapshot snapshot = new PlayerSnapshot();
        DeviceDetails details = new DeviceDetails();
        CueSet cueSet = new CueSet();
        PlaybackSettings settings = new PlaybackSettings();
        List<Object> cues = List.of("cue");
        PlayerComponent component = new PlayerComponent();
        MultiHandler later = new MultiHandler(22, component);
        PlayerSnapshot current = new PlayerSnapshot();
        component.player.snapshot = current;

        Object[][] events = {{19, snapshot}, {20, details}, {21, cueSet}, {23, settings}, {24, cues}, {25, snapshot}, {29, snapshot}};
        for (Object[] event : events) {
            new MultiHandler((int) event[0], event[1]).handle(listener);
        }
        later.handle(listener);

        assertEquals(List.of(snapshot, details, cueSet, settings, cues, current), listener.calls);
    }

    @Test
    public void statsEventsFillTheTracker() {
        StatsTracker tracker = new StatsTracker();
        FormatInfo format = new FormatInfo();
        EventMoment moment = new EventMoment();

        new MultiHandler(moment, format, 26).handle(tracker);
        new MultiHandler(moment, new DecoderStats(2, 3), 27).handle(tracker);
        new MultiHandler(moment, new DecoderStats(4, 5), 27).handle(tracker);
        new MultiHandler(moment, null, new MediaLoad(7), null, false).handle(tracker);
        new MultiHandler(moment, new MediaLoad(9), 5L).handle(tracker);

        assertSame(format, tracker.format);
        assertEquals(6L, tracker.droppedTotal);
        assertEquals(8L, tracker.skippedTotal);
        assertEquals(7, tracker.dataType);
    }

    @Test
    public void buildGroupMakesOneCandidatePerTrack() {
        SelectorParams params = new SelectorParams();
        TrackSet group = new TrackSet(3);

        BuiltList candidates = new MultiHandler(0, params).buildGroup(4, group, new int[]{7, 0, 4, 9});

        assertEquals(3, candidates.size());
        for (int i = 0; i < 3; i++) {
            TrackCandidate candidate = (TrackCandidate) candidates.get(i);
            assertEquals(4, candidate.groupIndex);
            assertSame(group, candidate.group);
            assertEquals(i, candidate.trackIndex);
            assertSame(params, candidate.params);
        }
        assertEquals(4, ((TrackCandidate) candidates.get(2)).support);
        try {
            candidates.add(null);
            throw new AssertionError("the group could be changed");
        } catch (UnsupportedOperationException expected) {
        }
    }

    @Test
    public void cueBatchesAreEncodedKeptAndOutput() throws Exception {
        List<EncodedSample> output = new ArrayList<>();
        CueSink sink = new CueSink(5000L) {
            @Override
            public void output(EncodedSample sample) {
                output.add(sample);
            }
        };
        FrozenList cues = FrozenList.builder().add("Hello").add("World").build();
        MultiHandler encoder = new MultiHandler(16, sink);

        encoder.accept(new TimedCueBatch(1000L, 3999L, cues));
        encoder.accept(new TimedCueBatch(2000L, 3000L, cues));

        assertEquals(2, sink.samples.size());
        assertEquals(List.of(sink.samples.get(1)), output);
        assertEquals(2000L, output.get(0).timeUs);
        DataInputStream data = new DataInputStream(new ByteArrayInputStream(output.get(0).data));
        assertEquals(3000L, data.readLong());
        assertEquals(2, data.readInt());
        assertEquals("Hello", data.readUTF());
        assertEquals("World", data.readUTF());

        CueSink unset = new CueSink(-9223372036854775807L) {
            @Override
            public void output(EncodedSample sample) {
                output.add(sample);
            }
        };
        new MultiHandler(16, unset).accept(new TimedCueBatch(0L, 1L, cues));
        assertEquals(2, output.size());

        FrozenListBuilder batches = FrozenList.builder();
        TimedCueBatch batch = new TimedCueBatch(0L, 1L, cues);
        new MultiHandler(3, batches).accept(batch);
        assertEquals(List.of(batch), batches.build());
    }

    @Test
    public void reportAppliesLeadingOrTrailingOffsets() {
        List<Long> frames = new ArrayList<>();
        PositionState state = new PositionState(new long[]{10L, 25L});

        new MultiHandler(0, state).report(100L, frames::add);
        new MultiHandler(1, state).report(100L, frames::add);

        assertEquals(List.of(90L, 75L, 110L, 125L), frames);
    }

    @Test
    public void keyEventReplyTellsWhetherItWasHandled() throws Exception {
        List<Boolean> handled = new ArrayList<>();
        MultiHandler reply = new MultiHandler(0, new MultiHandler(0, (keyevent.KeyEventResponse) handled::add));

        reply.onMessageReply(new JSONObject("{\"handled\":true}"));
        reply.onMessageReply(new JSONObject("{\"handled\":\"maybe\"}"));
        reply.onMessageReply(new JSONObject("{}"));
        reply.onMessageReply(null);

        assertEquals(List.of(true, false, false, false), handled);
    }

    @Test
    public void viewFilterMatchesAnyOfTheClasses() {
        View button = new Button(RuntimeEnvironment.getApplication());
        View plain = new View(RuntimeEnvironment.getApplication());
        MultiHandler filter = new MultiHandler(0, new Class[]{String.class, TextView.class});

        assertTrue(filter.isInstanceOfAny(button));
        assertFalse(filter.isInstanceOfAny(plain));
        assertFalse(new MultiHandler(0, new Class[0]).isInstanceOfAny(button));
    }
}
