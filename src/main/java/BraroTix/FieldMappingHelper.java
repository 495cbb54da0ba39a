/*
 * Appends field mappings to a vector. addField adds unconditionally, while addPath first looks for
 * an equal path, compared case-sensitively, and adds a path-only mapping if none is found.
 */
package BraroTix;

import java.util.Vector;

/**
 * Collects field mappings.
 */
public class FieldMappingHelper {
    public static void addField(Vector<FieldMapping> fields, FieldMapping field, String[] roots) {
        fields.add(field);
    }

    /**
     * Adds a mapping for the path unless one is there.
     */
    public static void addPath(Vector<FieldMapping> options, String path) {
        for (FieldMapping option : options) {
            if (option.path.equals(path)) {
                return;
            }
        }
        FieldMapping option = new FieldMapping();
        option.path = path;
        options.add(option);
    }
}
