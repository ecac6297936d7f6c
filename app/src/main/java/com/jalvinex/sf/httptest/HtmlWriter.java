package com.jalvinex.sf.httptest;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Stack;

/**
 * A class for creating an html report out of the test log messages.
 */
public class HtmlWriter {
    /**
     * Tags opened but not yet closed, innermost on top; mIndent follows the stack depth so each
     * nested tag is indented one level further.
     */
    private TestWriter mWriter;
    private Stack mOpenTags;
    private int mIndent;

    /**
     * Create a new HtmlWriter for writing HTML to the specified writer.
     *
     * @param writer the place to write HTML to
     */
    public HtmlWriter(Writer writer) {
        mWriter = new TestWriter(writer);
        mOpenTags = new Stack();
    }

    /**
     * Write the header of the HTML document.
     *
     * @param title the title
     */
    public void writeHeader(String title) {
        // Capturing is off while the document skeleton is written, so the test summary holds only
        // what is logged between the body tags.
        mWriter.setOutputCapturingEnabled(false);
        startTag("html");
        startTag("head");
        startTag("title");
        writeText(title);
        endTag("title");
        mWriter.println("<style type='text/css'>");
        mWriter.println("body {");
        mWriter.println("    padding: 0px;");
        mWriter.println("    margin: 0px;");
        mWriter.println("    font: 11px Verdana,Arial,Helvetica,sans-serif;");
        mWriter.println("}");
        mWriter.println("p {");
        mWriter.println("    margin-top: 0;");
        mWriter.println("    margin-bottom: 0;");
        mWriter.println("    font: 11px Verdana,Arial,Helvetica,sans-serif;");
        mWriter.println("}");
        mWriter.println("h5 {");
        mWriter.println("    margin-bottom: 0;");
        mWriter.println("}");
        mWriter.println("</style>");
        endTag("head");
        startTag("body");
        // Everything written from here until writeFooter is captured for the summary.
        mWriter.setOutputCapturingEnabled(true);
    }

    /**
     * Write the footer of the HTML document.
     */
    public void writeFooter() {
        // Capturing is off again so the closing body and html tags stay out of the captured
        // summary.
        mWriter.setOutputCapturingEnabled(false);
        endTag("body");
        endTag("html");
        mWriter.setOutputCapturingEnabled(true);
    }

    /**
     * Close any open tags and close the writer.
     */
    public void close() {
        // Innermost tags close first; each endTag pops at least one entry, so the loop ends once
        // the stack is empty.
        while (!mOpenTags.isEmpty()) {
            endTag((String) mOpenTags.peek());
        }
        mWriter.flush();
        // Closing drops the captured buffer, so getTestSummary afterwards reads the file given to
        // setOutputFile.
        mWriter.close();
    }

    /**
     * Write any outstanding data.
     */
    public void flush() {
        mWriter.flush();
    }

    /**
     * Write an HTML element with the specified content.
     *
     * @param tag     the HTML tag to write
     * @param content the content
     */
    public void writeTextElement(String tag, String content) {
        startTag(tag);
        writeText(content);
        endTag(tag);
    }

    /**
     * Write some text in the current HTML element.
     *
     * @param text the text
     */
    public void writeText(String text) {
        mWriter.print(text);
    }

    /**
     * Start a new HTML tag (eg. &lt;p&gt;)
     *
     * @param tag the tag
     */
    public void startTag(String tag) {
        writeIndent();
        mWriter.print("<" + tag + ">");
        writeContainerLineBreak(tag);
        pushTag(tag);
    }

    /**
     * Only structural containers get a line break after the opening tag; other tags keep their
     * content on the same line.
     */
    private void writeContainerLineBreak(String tag) {
        if (tag.equalsIgnoreCase("html") || tag.equalsIgnoreCase("head") || tag.equalsIgnoreCase("body") ||
                tag.equalsIgnoreCase("ul") || tag.equalsIgnoreCase("ol")) {
            mWriter.println();
        }

    }

    /**
     * Write an html tag with 1 attribute (eg. &lt;TD ALIGN="LEFT"&gt;).
     *
     * @param tag   the tag
     * @param attr1 the name of the first attribute
     * @param val1  the value of the attribute
     */
    public void startTag(String tag, String attr1, String val1) {
        writeIndent();
        mWriter.print("<" + tag + " " + attr1 + "=\"" + val1 + "\">");
        writeContainerLineBreak(tag);
        pushTag(tag);
    }

    /**
     * Write an html tag with 2 attributes (eg. &lt;TD ALIGN="LEFT" VALIGN="TOP"&gt;).
     *
     * @param tag   the tag
     * @param attr1 the name of the first attribute
     * @param val1  the value of the first attribute
     * @param attr2 the name of the second attribute
     * @param val2  the value of the second attribute
     */
    public void startTag(String tag, String attr1, String val1, String attr2, String val2) {
        writeIndent();
        mWriter.print("<" + tag + " " + attr1 + "=\"" + val1 + "\" " + attr2 + "=\"" + val2 + "\">");
        writeContainerLineBreak(tag);
        pushTag(tag);
    }

    /**
     * End an HTML element.
     *
     * @param tag the tag to end.
     */
    public void endTag(String tag) {
        // Ending a tag that is not open writes nothing.
        if ( mOpenTags.isEmpty() || !mOpenTags.contains(tag) ) {
            return;
        }
        // Tags opened inside this one are closed first, so endTag("ul") also closes an open li.
        while (!mOpenTags.peek().equals(tag)) {
            endTag((String) mOpenTags.peek());
        }
        // Closing tags are written without indentation.
        mWriter.println("</" + tag + ">");
        popTag();
    }

    /**
     * Write an HTML separator.
     */
    public void writeSeparator() {
        mWriter.println("<hr>");
    }

    /**
     * Indent the next line of HTML to make it look nice.
     */
    private void writeIndent() {
        // Two spaces per open tag: at depth 3 the tag starts after six spaces.
        for (int i = 1; i <= mIndent; i++) {
            mWriter.print("  ");
        }
    }

    /**
     * Add the tag to the list of open tags.
     *
     * @param tag The tag to add
     */
    private void pushTag(String tag) {
        // Void tags such as br are never pushed, so they neither deepen the indent nor wait for an
        // endTag.
        if (!isEmptyTag(tag)) {
            mOpenTags.push(tag);
            mIndent++;
        }
    }

    /**
     * Check whether the specified tag is an empty HTML tag.
     *
     * @param tag the tag
     * @return true if tag is an empty HTML tag
     */
    private boolean isEmptyTag(String tag) {
        return tag.equalsIgnoreCase("img") || tag.equalsIgnoreCase("br") || tag.equalsIgnoreCase("hr");
    }

    /**
     * Remove the tag from the list of open tags.
     */
    private void popTag() {
        mOpenTags.pop();
        mIndent--;
    }

    /**
     * Get all captured messages. Once the writer is closed, the summary is
     * read from the output file instead.
     *
     * @return the test summary
     */
    public String getTestSummary() {
        return mWriter.getSummary();
    }

    /**
     * Set the file to read the test summary from after the writer is closed.
     *
     * @param logFile the file
     */
    public void setOutputFile(File logFile) {
        mWriter.setOutputFile(logFile);
    }

    /**
     * Get the file used to read the test summary from.
     *
     * @return the file to read from
     */
    public File getOutputFile() {
        return mWriter.mOutputFile;
    }

    /**
     * Read the contents of a file.
     *
     * @param outputFile the file
     * @return the contents of the file
     */
    public static String readOutputFile(File outputFile) {
        // Lines are rejoined with "\n" whatever separator the file used, each followed by one; an
        // empty file yields an empty string.
        try (BufferedReader reader = new BufferedReader(new FileReader(outputFile))) {
            StringBuffer fileContents = new StringBuffer();
            String line;
            while ((line = reader.readLine()) != null) {
                fileContents.append(line).append("\n");
            }
            return fileContents.toString();
        } catch (IOException e) {
            // Read failures come back as summary text instead of an exception.
            return "Error reading log summary: " + e.getMessage();
        }
    }

    /**
     * A PrintWriter that also captures all output and allows it to be retrieved
     * as a single blob.
     */
    private class TestWriter extends PrintWriter {
        /**
         * Controls whether print and println also append to mOutput; the wrapped writer always
         * receives the output.
         */
        private boolean mOutputCapturingEnabled;
        private StringBuffer mOutput;
        private File mOutputFile;

        public TestWriter(Writer writer) {
            super(writer);
            mOutputCapturingEnabled = true;
            mOutput = new StringBuffer();
        }

        public void setOutputCapturingEnabled(boolean enabled) {
            mOutputCapturingEnabled = enabled;
        }

        /**
         * {@inheritDoc}
         */
        public void print(String text) {
            if (mOutputCapturingEnabled) {
                mOutput.append(text);
            }
            super.print(text);
        }

        /**
         * {@inheritDoc}
         */
        public void println(String text) {
            super.println(text);
            if (mOutputCapturingEnabled) {
                mOutput.append("\n");
            }
        }

        /**
         * {@inheritDoc}
         */
        public void close() {
            // A null buffer marks the writer as closed for getSummary.
            mOutput = null;
            super.close();
        }

        /**
         * Get the captured output, or the output file contents once closed.
         * @return the captured output
         */
        public String getSummary() {
            // Once closed, the summary comes from the file, or a fixed message if no file was set.
            if (mOutput == null) {
                return mOutputFile != null
                        ? HtmlWriter.readOutputFile(mOutputFile)
                        : "No output log specified to read from.";
            } else {
                return mOutput.toString();
            }
        }

        public void setOutputFile(File logFile) {
            mOutputFile = logFile;
        }
    }
}
