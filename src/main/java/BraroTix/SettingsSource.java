/*
 * Lets code read a setting by name without knowing where settings are kept.
 */
package BraroTix;

/**
 * Anything that answers a setting by name.
 */
public interface SettingsSource {
    String get(String name);
}
