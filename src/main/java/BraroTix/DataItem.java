/*
 * Stores a record as a name-to-position map plus a vector of values, so every read goes name, then
 * index, then value. Records also carry child records and a composite flag. The PropertyStore
 * methods map directly onto get, set and setValue, so a property key ending in "#" also appends to
 * a list.
 */
package BraroTix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;

/**
 * An ordered record of named values, matched by name ignoring case. A name ending in "#" holds a
 * list, and each set adds one value to it. Items read from the same responses share one column
 * map, so their value vectors line up.
 */
public class DataItem implements SettingsSource, PropertyStore {
    /**
     * When passed to the package constructor, this map is shared with other items, so a column
     * added by one item has the same position in all of them.
     */
    private final HashMap columns;
    private final Vector values = new Vector();
    private final List<DataItem> children = new ArrayList<DataItem>();
    private boolean composite;

    public DataItem() {
        this(new LinkedHashMap());
    }

    DataItem(HashMap columns) {
        this.columns = columns;
    }

    /**
     * Name to position in getValues(), in first-seen order.
     */
    public HashMap getColumns() {
        return columns;
    }

    public Vector getValues() {
        return values;
    }

    /**
     * Tries the exact key first, then scans in key order. Where two keys differ only in case, the
     * exact one wins, or else the first in iteration order.
     */
    private Integer indexOf(String name) {
        if (columns.containsKey(name)) {
            return (Integer) columns.get(name);
        }
        for (Object key : columns.keySet()) {
            if (((String) key).equalsIgnoreCase(name)) {
                return (Integer) columns.get(key);
            }
        }
        return null;
    }

    Object getValue(String name) {
        Integer index = indexOf(name);
        // An index past the end happens when another item sharing the map added the column later.
        // For example, map {a:0,b:1} with values [x] gives null for b.
        return index == null || index >= values.size() ? null : values.get(index);
    }

    void setValue(String name, Object value) {
        Integer index = indexOf(name);
        if (index == null) {
            // A new name takes the next position, the map's size; after a and b it gets 2.
            index = columns.size();
            columns.put(name, index);
        }
        // Pads with nulls, so setting position 2 works on an empty vector.
        while (values.size() <= index) {
            values.add(null);
        }
        values.set(index, value);
    }

    @Override
    public String get(String name) {
        Object value = getValue(name);
        // A list value comes back as the Vector's toString text.
        return value == null ? null : value.toString();
    }

    public void set(String name, String value) {
        if (name.endsWith("#")) {
            getList(name).add(value);
        } else {
            setValue(name, value);
        }
    }

    /**
     * The values set under a name ending in "#".
     */
    public Vector<String> getList(String name) {
        Object list = getValue(name);
        if (list == null) {
            // The list is created on first read, so getList on a missing name also adds the
            // column.
            setValue(name, list = new Vector<String>());
        }
        return (Vector<String>) list;
    }

    public void setComposite(boolean composite) {
        this.composite = composite;
    }

    public void addChild(DataItem child) {
        children.add(child);
    }

    public List<DataItem> getChildren() {
        return children;
    }

    @Override
    public String getProperty(String key) {
        return get(key);
    }

    @Override
    public void setProperty(String key, String value) {
        set(key, value);
    }

    @Override
    public void setIntProperty(String key, int value) {
        set(key, Utils.intToString(value));
    }

    @Override
    public void removeProperty(String key) {
        // Clears only the value and keeps the column's position, so hasProperty turns false but
        // the name stays in getColumns.
        setValue(key, null);
    }

    @Override
    public boolean hasProperty(String key) {
        return getValue(key) != null;
    }
}
