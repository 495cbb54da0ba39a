package BraroTix;

/**
 * State shared by one function translation; the built-in calls need none.
 */
public class TranslationContext {
}
