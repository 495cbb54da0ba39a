package BraroTix;

/**
 * Encodes a header element followed by a body element, wrapped under this element's tag.
 */
class DocumentEncoder extends EncodedElement {
  HeaderElement writer = new HeaderElement();
  
  BodyElement valueEncoder = new BodyElement();
  
  public DocumentEncoder() {
    this.tag = 48;
  }
  
  @Override
  public void encodeTo(EncodingBuffer stream) throws EncodingException {
    EncodingBuffer target = new EncodingBuffer();
    this.writer.encodeTo(target);
    this.valueEncoder.encodeTo(target);
    target.wrap(this.tag);
    stream.write(target.toByteArray());
  }
  
  @Override
  protected int readBlockEnd(byte[] data, int index) {
    // Decoding can stop partway. If the header or body is incomplete, the position reached is
    // returned; finishDecode runs only when both are complete.
    int pos = this.writer.decode(data, index);
    if (!this.writer.complete)
      return pos; 
    pos = this.valueEncoder.decode(data, pos);
    if (!this.valueEncoder.complete)
      return pos; 
    return finishDecode(data, pos);
  }
}
