/*
 * An EncodedElement with a fixed tag, so decode accepts only elements carrying it.
 */
package BraroTix;

/**
 * The header value of an encoded document (tag 0x80).
 */
public class HeaderElement extends EncodedElement {
    public HeaderElement() {
        this.tag = 0x80;
    }
}
