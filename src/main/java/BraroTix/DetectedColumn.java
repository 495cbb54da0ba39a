/*
 * Narrows a column's type as values arrive. Every type starts as a candidate, and each non-empty
 * value strikes out the types it does not parse as. getTypeName then picks from what is left,
 * unless setTypeName fixed a type.
 */
package BraroTix;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalTime;

/**
 * A column found in sampled documents, with the narrowest type all its non-empty values fit.
 */
public class DetectedColumn {
    private static final String[] TYPES = {"integer", "long", "double", "boolean", "datetime", "date", "time"};

    private final String name;
    private String typeName;
    /**
     * One bit per TYPES entry, all set at first: (1 << 7) - 1 = 127.
     */
    private int candidates = (1 << TYPES.length) - 1;
    private boolean hasValue;

    public DetectedColumn(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    void addValue(String value) {
        // Null or empty values neither remove candidates nor count as seen, so a column of only
        // empty values reports string.
        if (Utils.isNullOrEmpty(value)) {
            return;
        }
        hasValue = true;
        for (int i = 0; i < TYPES.length; i++) {
            if (!fits(i, value)) {
                // For example, "3.5" clears the integer and long bits; together with an earlier
                // "12", only double is left.
                candidates &= ~(1 << i);
            }
        }
    }

    void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    /**
     * The type set for the column, else the first of integer, long, double, boolean, datetime,
     * date and time that every value fits, else string.
     */
    public String getTypeName() {
        if (typeName == null && hasValue) {
            for (int i = 0; i < TYPES.length; i++) {
                // TYPES runs from narrow to wide, so whole numbers give integer even though long
                // and double fit too. If every bit was cleared, the loop falls through to string.
                if ((candidates & (1 << i)) != 0) {
                    return TYPES[i];
                }
            }
        }
        return Utils.defaultIfNull(typeName, "string");
    }

    private static boolean fits(int type, String value) {
        try {
            switch (type) {
                case 0:
                    // A whole number beyond the int range, such as 3000000000, fails here but
                    // passes the long case.
                    Integer.parseInt(value);
                    break;
                case 1:
                    Long.parseLong(value);
                    break;
                case 2:
                    new BigDecimal(value);
                    break;
                case 3:
                    return value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false");
                case 4:
                    // Needs a T after position 0, so a date alone is left to the date case.
                    // DateTimeValue.parse throws ProviderException on bad text, which the catch
                    // turns into false.
                    return value.indexOf('T') > 0 && DateTimeValue.parse(value) != null;
                case 5:
                    LocalDate.parse(value);
                    break;
                default:
                    LocalTime.parse(value);
                    break;
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }
}
