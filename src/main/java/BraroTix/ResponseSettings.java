package BraroTix;

/**
 * Process-wide response settings.
 */
public class ResponseSettings {
    /**
     * The name under which RAW output keeps each element's JSON text.
     */
    public static String resultElementName = "result";
}
