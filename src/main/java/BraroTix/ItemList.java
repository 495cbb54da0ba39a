/*
 * Copies the given items into a new ArrayList, so an immutable source such as List.of still gives
 * a changeable list.
 */
package BraroTix;

import java.util.ArrayList;
import java.util.Collection;

/**
 * An ordered list of statement items.
 */
public class ItemList<T> extends ArrayList<T> {
    public ItemList(Collection<T> items) {
        super(items);
    }
}
