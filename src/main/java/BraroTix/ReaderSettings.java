/*
 * Options that a JsonReader is built with. RequestContext.execute fills a new instance for each
 * request, and its error parsing uses an instance left at the defaults.
 */
package BraroTix;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * How a JsonReader names and keeps values.
 */
public class ReaderSettings {
    /**
     * Joins the names of nested fields when flattening.
     */
    String separator = ".";
    /**
     * Names nested fields by their path and keeps arrays of scalars as Vectors.
     */
    boolean flatten;
    /**
     * Set from the request's UseLowercaseKeys setting in RequestContext.execute.
     */
    boolean lowercaseKeys;
    /**
     * When set, each item also keeps its element's JSON text under this name.
     */
    String rawElementName;
    /**
     * The column map the items share.
     */
    HashMap columns = new LinkedHashMap();

    /**
     * Returns this same object, not a copy, so later field changes are still seen by anything that
     * holds it.
     */
    public ReaderSettings create() {
        return this;
    }
}
