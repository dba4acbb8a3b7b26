package async;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * An AsyncOp with a facility to keep track of current uptime.
 */
public abstract class AsyncUptimeOp extends AsyncOp {

    public AsyncUptimeOp(Runnable onCompletion) {
        super(onCompletion);
    }

    public AsyncUptimeOp() {
        super();
    }

    /**
     * Set the startTime to be the current time.
     */
    @Override
        public void start() {
        // Only records the time. started() and getUptime() both depend on this field being
        // non-null.
        startTime = new Date();
    }
    
    /**
     * Reset the startTime to null.
     */
    @Override
        public void complete(int arg) {
        // Cleared before delegating, so anything run by super.complete already sees started() as
        // false.
        startTime = null;
        super.complete(arg);
    }

    /**
     * Get the duration of time since this Op was last started.
     * @return A String of the form 0 days 00:00:00
     */
    public String getUptime() {
        // Stays null when the op is not started, so callers must handle a null uptime.
        String result = null;

        if (startTime != null) {
            Date currentTime = new Date();
            long duration = currentTime.getTime() - startTime.getTime();

            // ms to days:
            long days = duration / MS_IN_A_DAY;
            // Example: 90061000 ms gives 1 day, then 3661000 ms left, which formats as "1 day
            // 01:01:01".
            duration = duration % MS_IN_A_DAY;

            // ms to hours:
            long hours = duration / MS_IN_AN_HOUR;
            duration = duration % MS_IN_AN_HOUR;

            // ms to minutes:
            long minutes = duration / MS_IN_A_MINUTE;
            duration = duration % MS_IN_A_MINUTE;

            // ms to seconds:
            long seconds = duration / MS_IN_A_SECOND;
            duration = duration % MS_IN_A_SECOND;

            // time to string:
            StringBuilder sb = new StringBuilder();

            // When days is zero the day part is left out entirely and the result is just HH:MM:SS.
            if (days > 0) {
                sb.append(Long.toString(days));

                if (days > 1) {
                    sb.append(" days ");
                } else {
                    sb.append(" day ");
                }
            }

            // Pad to two digits. After the remainders, hours stay below 24 and minutes and seconds
            // below 60.
            if (hours < 10) {
                sb.append("0");
            }

            sb.append(hours);
            sb.append(":");

            if (minutes < 10) {
                sb.append("0");
            }

            sb.append(minutes);
            sb.append(":");

            if (seconds < 10) {
                sb.append("0");
            }

            sb.append(seconds);

            result = sb.toString();
        }  

        return result;
    }

    /**
     * Returns the time at which this Op was last started.
     * @return A Date if started, otherwise null.
     */
    public Date getStartDate() {
        return startTime;
    }

    /**
     * Indicates whether this Op is started.
     * @return true if started, false otherwise.
     */
    public boolean started() {
        return startTime != null;
    }

    private DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    private Date startTime = null;

    private final long MS_IN_A_SECOND = 1000;
    private final long MS_IN_A_MINUTE = 60 * MS_IN_A_SECOND;
    private final long MS_IN_AN_HOUR = 60 * MS_IN_A_MINUTE;
    private final long MS_IN_A_DAY = 24 * MS_IN_AN_HOUR;
}
