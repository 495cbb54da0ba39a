/*
 * Gives an Enumeration over a map's live key set, for code written against Enumeration.
 */
package BraroTix;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;

/**
 * Collection helpers.
 */
public class CollectionUtils {
    public static Enumeration keys(HashMap map) {
        return Collections.enumeration(map.keySet());
    }
}
