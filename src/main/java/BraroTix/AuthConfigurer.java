/*
 * Passes the connection and the request properties to Utils.copyProperties, with false as its
 * third argument.
 */
package BraroTix;

/**
 * Makes a connection's settings (endpoint, key, auth scheme) the defaults of a request.
 */
public class AuthConfigurer {
    public static void configure(DataConnection connection, DataItem properties) {
        Utils.copyProperties(connection, properties, false);
    }
}
