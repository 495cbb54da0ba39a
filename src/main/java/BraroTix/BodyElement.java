/*
 * An EncodedElement fixed to one tag, so decode rejects any other tag.
 */
package BraroTix;

/**
 * The body value of an encoded document (tag 0x81).
 */
public class BodyElement extends EncodedElement {
    public BodyElement() {
        this.tag = 0x81;
    }
}
