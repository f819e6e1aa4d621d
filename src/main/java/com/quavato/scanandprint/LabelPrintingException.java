/*
 * Checked exception, so every caller of label printing must catch or declare it; the main loop
 * prints its message and drops the session.
 */
package com.quavato.scanandprint;

/**
 * A scan session whose labels could not be printed; the message says why.
 */
public class LabelPrintingException extends Exception
{
    private static final long serialVersionUID = 1L;

    public LabelPrintingException(String message)
    {
        super(message);
    }

    public LabelPrintingException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
