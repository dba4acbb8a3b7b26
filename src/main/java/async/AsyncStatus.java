/*
 * Maps the status codes an AsyncOp completes with to short labels for the service listing; any
 * code it does not name prints as "status" followed by the number.
 */
package async;

/**
 * Names the status codes an AsyncOp completes with.
 */
public final class AsyncStatus {

    private AsyncStatus() {
    }

    public static String toString(int status) {
        switch (status) {
            case 0:
                return "done";
            case -1:
                return "failed";
            case -2:
                return "cancelled";
            case -3:
                return "error";
            case -4:
                return "pending";
            case -5:
                return "no resource";
            default:
                return "status " + status;
        }
    }
}
