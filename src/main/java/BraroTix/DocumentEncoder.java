/*
 * Encodes and decodes an element under tag 48 that holds a header followed by a body.
 */
package BraroTix;

class DocumentEncoder extends EncodedElement {
  HeaderElement header = new HeaderElement();
  
  BodyElement body = new BodyElement();
  
  public DocumentEncoder() {
    this.tag = 48;
  }
  
  @Override
  public void encodeTo(EncodingBuffer stream) throws EncodingException {
    // Both parts go into a scratch buffer first, so that wrap can enclose them under this
    // element's tag before the bytes reach the caller's stream.
    EncodingBuffer target = new EncodingBuffer();
    this.header.encodeTo(target);
    this.body.encodeTo(target);
    target.wrap(this.tag);
    stream.write(target.toByteArray());
  }
  
  @Override
  protected int readBlockEnd(byte[] data, int index) {
    int pos = this.header.decode(data, index);
    // Returns the position reached as soon as a part is incomplete, so the body is only read once
    // the header has finished.
    if (!this.header.complete)
      return pos; 
    pos = this.body.decode(data, pos);
    if (!this.body.complete)
      return pos; 
    return finishDecode(data, pos);
  }
}
