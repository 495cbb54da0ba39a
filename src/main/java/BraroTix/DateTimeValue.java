/*
 * Wraps one ZonedDateTime and converts between text and that value. parse reads strings, now takes
 * the current instant in UTC, and toHttpDateString and format write the value back. Text without
 * an explicit zone is taken as UTC, except in the pattern-based parse with utc false, which uses
 * the system default zone.
 */
package BraroTix;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/**
 * A point in time, read and written in the forms that requests and SQL values use.
 */
public class DateTimeValue {
    private static final DateTimeFormatter HTTP_DATE =
            DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);

    private final ZonedDateTime value;

    private DateTimeValue(ZonedDateTime value) {
        this.value = value;
    }

    public static DateTimeValue now() {
        return new DateTimeValue(ZonedDateTime.now(ZoneOffset.UTC));
    }

    /**
     * Reads an ISO-8601 date-time, with or without an offset (UTC when absent) and with a space or
     * a T between date and time, or a bare date.
     */
    public static DateTimeValue parse(String text) throws ProviderException {
        try {
            // The three forms are tried in turn, and any RuntimeException moves on to the next. A
            // ProviderException with code 500 comes out only when all three fail.
            return new DateTimeValue(OffsetDateTime.parse(text).toZonedDateTime());
        } catch (RuntimeException ex) {
            try {
                // replace turns every space into T, so a date and time separated by one space
                // parse like the T form.
                return new DateTimeValue(LocalDateTime.parse(text.replace(' ', 'T')).atZone(ZoneOffset.UTC));
            } catch (RuntimeException ex2) {
                try {
                    return new DateTimeValue(LocalDate.parse(text).atStartOfDay(ZoneOffset.UTC));
                } catch (RuntimeException ex3) {
                    throw Errors.create("500", "Invalid date-time value: {0}", text);
                }
            }
        }
    }

    public static DateTimeValue parse(String text, String pattern, boolean utc) {
        // The pattern must give both date and time fields. A failure throws DateTimeParseException
        // unchecked, not ProviderException.
        return new DateTimeValue(LocalDateTime.parse(text, DateTimeFormatter.ofPattern(pattern)).atZone(zone(utc)));
    }

    private static ZoneId zone(boolean utc) {
        return utc ? ZoneOffset.UTC : ZoneId.systemDefault();
    }

    /**
     * RFC 1123 in GMT, as the x-ms-date header takes it.
     */
    public String toHttpDateString() {
        return HTTP_DATE.format(value);
    }

    /**
     * A null pattern gives ISO-8601.
     */
    public String format(String pattern, boolean utc) {
        DateTimeFormatter formatter = pattern == null ? DateTimeFormatter.ISO_OFFSET_DATE_TIME : DateTimeFormatter.ofPattern(pattern);
        // withZoneSameInstant keeps the instant and changes only the zone it is written in.
        return formatter.format(value.withZoneSameInstant(zone(utc)));
    }
}
