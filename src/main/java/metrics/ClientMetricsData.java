package metrics;

import java.util.List;
import java.util.Map;

/** The client's metrics: how many events each log source dropped, per reason. */
public final class ClientMetricsData {
    /** The log sources in the order that their first drop was read. */
    public final List<String> sources;
    /** Per log source, the dropped count per reason name. */
    public final Map<String, Map<String, Long>> dropped;

    public ClientMetricsData(List<String> sources, Map<String, Map<String, Long>> dropped) {
        this.sources = sources;
        this.dropped = dropped;
    }
}
