package tracing;

/** Names of trace sections. */
public final class TraceLabels {
    private TraceLabels() {}

    /** The section name for a label that already fits the trace length limit: the label itself. */
    public static String toTraceName(String label) {
        return label;
    }
}
