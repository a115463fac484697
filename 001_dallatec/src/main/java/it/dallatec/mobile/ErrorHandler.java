/*
 * Sends messages from Java to the web front end by calling JavaScript functions in the main
 * feature's container. The handleError overloads all pass through handleMessage, which prints to
 * standard error and shows a popup. For severity ERROR it then throws the message as an
 * AdfException, so a caller passing an Exception always leaves by that exception. logMessage and
 * handleInfo only call JavaScript; they neither print nor throw.
 */
package it.dallatec.mobile;

import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.exception.AdfException;

public class ErrorHandler {
    /**
     * Keeps the exception's own severity, so it is rethrown only when that severity is ERROR.
     */
    public static void handleError(AdfException ex) {
        handleMessage(ex.getSeverity(), ex.getMessage());
    }

    public static void handleError(String message) {
        // INFO severity shows the popup and returns without throwing.
        handleMessage("INFO", message);
    }

    public static void handleError(Exception e) {
        // Joins class name, message and localized message so the popup shows which exception type
        // occurred.
        handleMessage("ERROR", e.getClass().getName() + ": " + e.getMessage() + "   /   " + e.getLocalizedMessage());
    }

    public static void handleMessage(String severity, String message) {
        System.err.println(severity + " / " + message);
        Object[] arr = new Object[]{message};
        AdfmfContainerUtilities.invokeContainerJavaScriptFunction("it.dallatec.mainFeature", "PopUp.displayMessage", arr);
        // The throw comes after the popup call, so the user sees the text before the caller
        // unwinds.
        if ("ERROR".equals(severity)) {
            throw new AdfException(message, severity);
        }
    }

    public static void logMessage(String message) {
        Object[] arr = new Object[]{message};
        AdfmfContainerUtilities.invokeContainerJavaScriptFunction("it.dallatec.mainFeature", "console.log", arr);

    }

    public static void handleInfo(String message) {
        Object[] arr = new Object[]{message};
        // Uses a different front-end function from handleMessage and never throws.
        AdfmfContainerUtilities.invokeContainerJavaScriptFunction("it.dallatec.mainFeature", "PopUp.handleJavaError", arr);
    }

}
