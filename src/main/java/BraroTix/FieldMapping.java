/*
 * Plain mutable record; addPath fills only path and leaves the other fields at their defaults.
 */
package BraroTix;

/**
 * Where an INSERT or UPDATE column goes in the document, whether its value is null and its JSON
 * kind.
 */
public class FieldMapping {
    public String name;
    public String path;
    public boolean isNull;
    public int jsonKind;
}
