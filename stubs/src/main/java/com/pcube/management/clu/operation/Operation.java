/*
 * Stands in for the outside command-line framework: the operation a command-line utility runs,
 * with its result code and message.
 */
package com.pcube.management.clu.operation;

import com.pcube.management.framework.client.SessionObject;

import jargs.gnu.CmdLineParser;

import java.text.MessageFormat;
import java.util.Properties;

public abstract class Operation {
    public static final int SUCCESS = 3000;
    public static final int FAILURE = 3001;

    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    /** The texts of the running utility, loaded by CommonMain from its defaults file. */
    public static final Messages msgFormat = new Messages();

    /** Whether the last output left its line open. */
    private static boolean lineOpen;

    private final OperationExceptionHandler exceptionHandler;
    private int resultCode = SUCCESS;
    private String resultMessage;

    protected Operation() {
        this(new OperationExceptionHandler());
    }

    protected Operation(OperationExceptionHandler exceptionHandler) {
        this.exceptionHandler = exceptionHandler;
    }

    /** A wrong option value found while running throws IllegalOptionValueException. */
    public abstract void run(SessionObject argSession) throws CmdLineParser.IllegalOptionValueException;

    /** Runs the operation; an error that escapes it becomes the result through the exception handler. */
    public void execute(SessionObject session) throws CmdLineParser.IllegalOptionValueException {
        try {
            run(session);
        } catch (RuntimeException e) {
            exceptionHandler.handle(this, e);
        }
    }

    protected void setResult(int code) {
        setResult(code, null);
    }

    protected void setResult(int code, String message) {
        resultCode = code;
        resultMessage = message;
    }

    public int getResultCode() {
        return resultCode;
    }

    /** Ends the line the output left open and prints the result message, if any: a failure's to standard error. */
    public void printResult() {
        if (lineOpen) {
            println("");
        }
        if (resultMessage != null) {
            (resultCode == SUCCESS ? System.out : System.err).println(resultMessage);
        }
    }

    protected static synchronized void print(String text) {
        System.out.print(text);
        System.out.flush();
        lineOpen = !text.endsWith(LINE_SEPARATOR);
    }

    protected static synchronized void println(String text) {
        System.out.println(text);
        lineOpen = false;
    }

    /** Prints the text at the start of a line, leaving the line open. */
    protected static synchronized void printInNewLine(String text) {
        if (lineOpen) {
            System.out.println();
        }
        print(text);
    }

    /** Texts by key; a text is a java.text.MessageFormat pattern. */
    public static class Messages {
        private Properties texts = new Properties();

        public void setTexts(Properties texts) {
            this.texts = texts;
        }

        /** The text of the key with the arguments put in; the key itself when there is no such text. */
        public String get(String key, String[] args) {
            return MessageFormat.format(texts.getProperty(key, key), (Object[]) args);
        }
    }
}
