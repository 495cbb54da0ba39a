/*
 * Evaluates SQL REPLACE over string arguments, and any null argument yields null.
 */
package BraroTix;

import java.sql.Types;

public class ReplaceFunction extends SqlFunction {
  public ReplaceFunction() {
    super("REPLACE", Types.VARCHAR, 3, 3);
  }
  
  @Override
  public Object evaluate(EvaluationContext context, Object[] parms) throws Exception {
    checkArguments(parms);
    if (isNull(parms[0]) || isNull(parms[1]) || isNull(parms[2]))
      return null; 
    String text = converter.asString(parms[0], (String)null);
    // Empty text yields null, and an empty search string returns the replacement itself, so
    // REPLACE('abc', '', 'x') gives 'x'.
    if (Utils.isNullOrEmpty(text))
      return null; 
    String toreplace = converter.asString(parms[1], (String)null);
    if (Utils.isNullOrEmpty(toreplace))
      return converter.asString(parms[2], (String)null); 
    String replacement = converter.asString(parms[2], (String)null);
    return Utils.replace(text, toreplace, replacement);
  }
}
