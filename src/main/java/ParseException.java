/*
 * An IOException whose message ends with the line and column where parsing failed, and whose stack
 * trace printout is followed by the wrapped cause's trace.
 */
import java.io.IOException;

public class ParseException extends IOException {
    private Exception cause;
    
    public ParseException(final String s, final Exception cause, final int line, final int column) {
        super(new StringBuffer().append(s == null ? "ParseException" : s).append(" @").append(line).append(":").append(column).toString());
        this.cause = cause;
    }
    
    public void printStackTrace() {
        super.printStackTrace();
        if (this.cause != null) {
            this.cause.printStackTrace();
        }
    }
}
