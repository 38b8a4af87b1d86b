package com.es.utils;

import java.util.Formatter;

public class FormatterWrapper {
    private StringBuilder buf;
    private Formatter formatter;

    FormatterWrapper() {
        buf = new StringBuilder(256);
        formatter = new Formatter(buf);
    }

    /**
     * return the specified formatted string
     */
    public String format(String format, Object... args) {
        try {
            // Clearing first keeps earlier results out of this call's output.
            buf.setLength(0);
            formatter.format(format, args);
            return buf.toString();
        } catch (Exception e) {
            LogUtils.e(e, "Failed to format " + format);
            // On any failure it returns the raw pattern: format("%d", "x") throws, so it yields
            // "%d", and the next call clears any partial output.
            return format;
        }
    }
}
