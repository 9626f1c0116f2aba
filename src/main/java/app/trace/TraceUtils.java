package app.trace;

import android.os.Trace;

import tracing.TraceLabels;

/**
 * Utility methods for using {@link Trace android.os.Trace}.
 */
public abstract class TraceUtils implements AutoCloseable {

    /**
     * Truncates a section label so it fits the trace label length limit.
     *
     * @param rawLabel to truncate
     * @return unchanged if shorter than 124 characters, else its first 124
     *         characters followed by "..."
     */
    public static String truncateLabel(String rawLabel) {
        // A label of exactly 124 characters still gets "...", and a 200-character label becomes
        // 127 characters. Null throws.
        return rawLabel.length() < 124 ? rawLabel : rawLabel.substring(0, 124) + "...";
    }

    /**
     * The label is truncated before it is passed to TraceLabels.toTraceName.
     */
    public static void beginSection(String sectionText) {
        Trace.beginSection(TraceLabels.toTraceName(truncateLabel(sectionText)));
    }
}
