/*
 * Carries a failure category and an optional action name alongside a wrapped cause, and folds all
 * three into one message string.
 */
package ca.jaldetix.ihe.xdsitest.registry;

public class RegistryMessageException extends Exception {

    public static int TYPE_GENERAL = 0;
    public static int TYPE_BUILD = 1;
    public static int TYPE_SEND = 2;
    public static int TYPE_INTERNALIZE = 3;

    public static String[] typeName = new String[]{ "GENERAL", "BUILD", "SEND", "INTERNALIZE" };

    private int type;
    private String failedAction = null;


    public RegistryMessageException(int type, String failedAction, Throwable cause) {
        super(cause);
        this.type = type;
        this.failedAction = failedAction;
    }

    @Override
    public String getMessage() {
        String superMessage = super.getMessage();
        // The type indexes typeName, so it must be 0 to 3. Throwable(cause) stores
        // cause.toString() as the message. For example, TYPE_SEND with action "Send" and an
        // IOException "x" gives "SEND - Send (java.io.IOException: x)".
        return typeName[type] +
                (failedAction != null ? " - " + failedAction : "") +
                (superMessage != null ? " (" + superMessage + ")" : "");
    }
}
