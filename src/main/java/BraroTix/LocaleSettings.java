/*
 * An immutable pair of locale names: the one a statement runs in and the fallback default. Both
 * are fixed at construction and returned unchanged.
 */
package BraroTix;

/**
 * The locale a statement runs in, and the default one.
 */
public class LocaleSettings {
    private final String current;
    private final String defaultLocale;

    public LocaleSettings(String current, String defaultLocale) {
        this.current = current;
        this.defaultLocale = defaultLocale;
    }

    public String getCurrent() {
        return current;
    }

    public String getDefault() {
        return defaultLocale;
    }
}
