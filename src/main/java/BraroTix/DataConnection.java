/*
 * A DataItem of connection settings, with typed reads layered over the string values.
 */
package BraroTix;

import java.net.URI;

/**
 * A connection's settings: AccountEndpoint, AccountKey, AuthScheme, schema and the others.
 */
public class DataConnection extends DataItem {

    public boolean getBoolean(String name, boolean defaultValue) {
        return Utils.toBoolean(get(name), defaultValue);
    }

    /**
     * The Catalog setting, else the host name of the account endpoint.
     */
    public String getCatalog() {
        // Both arguments are evaluated first, so AccountEndpoint goes through URI.create even when
        // Catalog is set, and a malformed endpoint throws.
        return Utils.defaultIfEmpty(get("Catalog"), URI.create(get("AccountEndpoint")).getHost());
    }
}
