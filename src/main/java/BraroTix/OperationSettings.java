/*
 * Mutable settings that a command's requests are executed with: the output format, JSON_STREAM
 * unless set, and the parse mode, null unless set. RequestContext.execute reads both of them to
 * decide on flattening and on keeping raw element text.
 */
package BraroTix;

/**
 * The output format and parse mode of the requests a command runs.
 */
public class OperationSettings {
    private OutputFormat outputFormat = OutputFormat.JSON_STREAM;
    private ParseMode parseMode;

    public OperationSettings(RequestContext command) {
    }

    public OutputFormat getOutputFormat() {
        return outputFormat;
    }

    public void setOutputFormat(OutputFormat outputFormat) {
        this.outputFormat = outputFormat;
    }

    public ParseMode getParseMode() {
        return parseMode;
    }

    public void setParseMode(ParseMode parseMode) {
        this.parseMode = parseMode;
    }
}
