/*
 * Runs two result processors one after the other, giving each the columns the previous one
 * produced, or the previous input columns when it produced none, and stores the last produced
 * columns on the caller's context.
 */
package BraroTix;

import java.util.ArrayList;
import java.util.List;

class ChainedProcessor implements ResultProcessor {
  private List<ResultProcessor> processors = new ArrayList<ResultProcessor>();
  
  public ChainedProcessor(ResultProcessor processor1, ResultProcessor processor2) {
    this.processors.add(processor1);
    this.processors.add(processor2);
  }
  
  @Override
  public void process(ColumnContext context) throws Exception {
    if (this.processors == null)
      return; 
    ColumnInfo[] rows = null;
    ColumnContext acontext = new ColumnContext(context.request, context.columns);
    // each processor receives the columns produced by the one before it
    for (ResultProcessor processor : this.processors) {
      processor.process(acontext);
      if (acontext.resultColumns != null) {
        rows = acontext.resultColumns;
        acontext = new ColumnContext(context.request, rows);
        continue;
      } 
      acontext = new ColumnContext(context.request, acontext.columns);
    } 
    // Stays null if no processor set resultColumns; a later processor that sets none leaves the
    // earlier result in place.
    context.resultColumns = rows;
  }
}
