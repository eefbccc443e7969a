/*
 * Contract for fetching recent log lines, capped by a maximum count.
 */
package io.prover.common.util;

import java.util.List;

public interface ILogcatCollector {
    List<String> getLogLines(int maxLines);

    String getLogAsString(int maxLines);
}
