/*
 * A log4j EnhancedPatternLayout that turns embedded newlines in each formatted event into '|' but
 * keeps the final character as it is, so a message spanning several lines prints on one line and
 * still ends with its own terminator.
 */
package com.navercorp.pinpoint.profiler.logging;

import org.apache.log4j.EnhancedPatternLayout;
import org.apache.log4j.spi.LoggingEvent;

public class ReplaceEnhancedPatternLayout extends EnhancedPatternLayout {
    private static final char OLD_CHAR = '\n';
    private static final char NEW_CHAR = '|';

    public ReplaceEnhancedPatternLayout() {
        super();
    }

    public ReplaceEnhancedPatternLayout(String pattern) {
        super(pattern);
    }

    /**
     * Scans from the first '\n' up to, but not including, the last character. For "a\nb\n",
     * formatLength is 3 and oldIndex is 1, so the result is "a|b\n". A string whose only newline
     * is at the end, or an empty string, is returned unchanged.
     */
    private String replace(String target) {
        int oldIndex = target.indexOf(OLD_CHAR);
        final int formatLength = target.length() - 1;

        if (oldIndex > -1 && oldIndex < formatLength) {
            char[] chars = target.toCharArray();
            for (int i = oldIndex; i < formatLength; i++) {
                char c = chars[i];
                chars[i] = c == OLD_CHAR ? NEW_CHAR : c;
            }
            return new String(chars);
        } else {
            return target;
        }
    }

    @Override
    public String format(LoggingEvent event) {
        return replace(super.format(event));
    }

}
