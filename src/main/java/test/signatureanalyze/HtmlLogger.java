/*
 * Renders analysis messages as HTML div lines on a Writer, with errors in red, hex dumps for
 * binary values and full stack traces for exceptions.
 */
package test.signatureanalyze;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.io.Writer;

import org.bouncycastle.util.encoders.Hex;

/**
 * Writes each step of an analysis as one HTML fragment, escaped, line breaks kept, and flushes it
 * at once.
 */
public class HtmlLogger {

    private final Writer out;

    public HtmlLogger(Writer out) {
        this.out = out;
    }

    public void info(String message) {
        write("<div>", message);
    }

    public void error(String message) {
        write("<div style=\"color:red\">", message);
    }

    public void logBinary(String name, byte[] data) {
        info(name + "[" + data.length + "]: " + new String(Hex.encode(data)));
    }

    public void logException(Exception e) {
        StringWriter trace = new StringWriter();
        e.printStackTrace(new PrintWriter(trace));
        error(trace.toString());
    }

    private void write(String open, String message) {
        // The ampersand is escaped first so the entities added by the later replacements are not
        // escaped a second time.
        String text = message.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
        try {
            out.write(open + text.replace("\n", "<br/>\n") + "</div>\n");
            // Flushing after every line keeps earlier steps visible even if the analysis fails
            // later; an IOException is rethrown unchecked.
            out.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
