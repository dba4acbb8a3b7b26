package proxy;

import common.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/*
 * Singleton class for maintaining an in-memory cache
 * of recently seen tokens
 * A thread is started that runs every 24 hours and purges entries
 * older than 24 hours
*/
public class TokenMapping implements Runnable {



    public static final String TOKEN = "TOKEN";

    private static final int     PURGE_TIME      = 86400000; // Twenty four hours
    private long                 m_nextRun       = System.currentTimeMillis() + PURGE_TIME;
    private HashMap<String,Date> m_mappings      = new HashMap<String,Date>();
    /**
     * A fair lock lets lookups share the read lock while additions and purges take the write lock.
     */
    private final ReentrantReadWriteLock m_lock  = new ReentrantReadWriteLock( true );
    private static TokenMapping m_instance = null;
    private static final Logger            log   = Logger.getLogger( TokenMapping.class.getName() );

    // Singleton
    public static synchronized TokenMapping getInstance() {
        if ( m_instance == null ) {
            m_instance = new TokenMapping();
        }
        return m_instance;
    }

    protected TokenMapping() {
        // The thread loops forever and is started once per instance.
        Thread t = new Thread(this, "TokenMapping thread");
        t.start();
    }

    public void run() {
        while(true) {
            try {

                long now      = System.currentTimeMillis();
                // A gap of at most one period fits in an int: 86,400,000 < 2,147,483,647.
                int  sleepDur = (int) (m_nextRun - now);

                if(sleepDur > 0) {
                    Thread.sleep(sleepDur);

                    // one last check
                    now = System.currentTimeMillis();
                    // If the sleep ended before m_nextRun, loop and sleep the rest rather than
                    // purge early.
                    int sleepDur2 = (int) (m_nextRun - now);

                    if(sleepDur2 > 0) {
                        continue;
                    }
                }

                //
                // Purge entries older than 24 hours from the cache.
                //
                purgeCache( now );
                // The next purge is timed from the end of this one.
                m_nextRun = System.currentTimeMillis() + PURGE_TIME;

            } catch(InterruptedException ex) {

                // nothing we can do

            } catch ( Exception ex ) {
                log.log( Level.WARNING, "Failed to purge cache: {0}", ex);

                // No point running again so quickly if there's an error
                m_nextRun = System.currentTimeMillis() + PURGE_TIME;
            }
        }
    }

    /**
     * purgeCache
     *
     * Clears all records from the cache that are older than 24 hours.
     * Pre-condition:  None
     * Post-condition: The cache is updated.
     *
     * @param now the current time.
     *
     */
    private void purgeCache( long now ) {
        ReentrantReadWriteLock.WriteLock wlock = m_lock.writeLock();

        wlock.lock();
        try {

            // Keys are collected first and removed afterwards, so the HashMap is not modified
            // while its key set is being iterated.
            ArrayList<String> deletions = new ArrayList<String>();

            for( String key : m_mappings.keySet() ) {
                Date value = m_mappings.get( key );
                // An entry is purged once it is at least 24 hours old, and null dates are always
                // purged. Purges run once per period, so an entry lives between 24 and 48 hours.
                if( value == null || ( ( now - value.getTime() ) >= PURGE_TIME ) ) {
                    deletions.add( key );
                }
            }

            log.log( Level.FINE, "Purging {0} entries from the cache.", deletions.size() );
            for( String key : deletions ) {
                m_mappings.remove( key );
                log.log( Level.FINEST, "Purging token : {0}", key );
            }

        } finally {
            wlock.unlock();
        }

    }

    public void addMapping( String token, Date date ) {
        ReentrantReadWriteLock.WriteLock wlock = m_lock.writeLock();

        wlock.lock();
        try {
            m_mappings.put( token, date );
            log.log( Level.FINEST, "Adding entry {0} = {1}", new Object[]{token, date} );
        } finally {
            wlock.unlock();
        }
    }

    // returns the date stored for the token hash, or null if there is none
    public Date getMapping( String tokenHash ) {
        Date        returnValue = null;
        ReentrantReadWriteLock.ReadLock rlock = m_lock.readLock();

        rlock.lock();
        try {
            returnValue = m_mappings.get( tokenHash );

        } finally {
            rlock.unlock();
        }

        return returnValue;
    }

    /**
     * The same bytes always give the same Base64 SHA-1 string. Returns null only if SHA-1 is
     * unavailable.
     */
    public static String getTokenDigest( byte[] token ) {
        String          digest;

        try {
            MessageDigest   md  = MessageDigest.getInstance("SHA-1");

            md.update( token );

            digest = Base64.encode( md.digest() );

        } catch ( NoSuchAlgorithmException ex ) {
            digest = null;
        }

        return digest;
    }

}
