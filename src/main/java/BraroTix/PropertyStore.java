/*
 * String key-value property access with an int setter, removal and a presence check; every
 * operation may throw any exception.
 */
package BraroTix;

public interface PropertyStore {
    String getProperty(String key) throws Exception;

    void setProperty(String key, String value) throws Exception;

    void setIntProperty(String key, int value) throws Exception;

    void removeProperty(String key) throws Exception;

    boolean hasProperty(String key) throws Exception;
}
