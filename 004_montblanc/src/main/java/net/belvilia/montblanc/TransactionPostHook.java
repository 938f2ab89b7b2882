/*
 * Handles each entry posted to the "transaction" store with a Dispatcher, which first links the
 * transaction to its job on the posting thread and then runs on a shared thread pool. setup()
 * loads the job, retrying briefly, records the composition, the previous transaction's composition
 * and the expiration, and saves the job. run() then makes dispatchers for the same job id take
 * turns through the static runningJobIdList_ set, reloads the job and dispatches the transaction.
 * It copies the results back to the job, updates counters and timestamps, and saves both entries.
 * Job ids are released through unlockJob in run's finally block, and also when setup or submission
 * throws.
 */
package net.belvilia.montblanc;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import jp.co.evnonix.debonair.Entry;
import jp.co.evnonix.debonair.Store;
import jp.co.evnonix.debonair.StoreException;
import jp.co.evnonix.debonair.StoreHook;
import jp.co.evnonix.lang.Threads;
import jp.co.evnonix.lang.Throwables;
import jp.co.evnonix.leaf.Leaf;
import jp.co.evnonix.util.ApplicationProperties;
import jp.co.evnonix.util.DateTimes;
import jp.co.evnonix.util.ThreadPool;

public class TransactionPostHook
        extends StoreHook
{
    /**
     * Created lazily by getThreadPool and shared by all hook instances; its size comes from the
     * montblanc.threadpool application property, or 50 when that is unset.
     */
    static ThreadPool threadPool_ = null;

    static final Object LOCK_O = new Object();

    /**
     * Ids of jobs whose dispatcher currently holds the claim taken in waitJob; each access
     * synchronizes on the set itself.
     */
    static Set<String> runningJobIdList_ = new HashSet<String>();

    public TransactionPostHook()
    {
    }

    static ThreadPool getThreadPool()
    {
        if ( threadPool_ == null ) {
            ApplicationProperties app = ApplicationProperties.getInstance();
            // A non-numeric value makes Integer.parseInt throw; storePosted's Throwable catch then
            // prints the error and releases the job id.
            String threads = app.getProperty( "montblanc.threadpool", "50" );
            threadPool_ = ThreadPool.getInstance( "montblanc", Integer.parseInt( threads ) );
        }
        return threadPool_;
    }

    public void storePosted( Entry entry )
    {
        if ( ! getStoreName().equals( "transaction" ) ) {
            return;
        }

        // Read before the try so the catch block can still release the job id if setup or
        // submission fails.
        String jobId = entry.getProperty( "job.id" );

        try {
            Dispatcher dispatcher = new Dispatcher( entry );
            // setup runs on the posting thread before the dispatcher is queued, so its exceptions
            // reach the catch below.
            dispatcher.setup();
            
            Future<?> future = getThreadPool().submit( dispatcher );
            // When the transaction's metadata sets post.dispatch.join, the posting thread blocks
            // until the dispatcher finishes; execution and interrupt exceptions are ignored here,
            // and run records failures on the transaction itself.
            if ( entry.metadata.getAsBool( "post.dispatch.join" ) ) {
                try {
                    future.get();
                }
                catch ( ExecutionException e ) {
                }
                catch ( InterruptedException e ) {
                }
            }
        }
        catch ( Throwable t ) {
            Throwables.printStackTrace( t );
            unlockJob( jobId );
        }
    }

    /**
     * Releases the claim taken by waitJob, so the next dispatcher polling for the same id can take
     * it on its next 500 ms check.
     */
    void unlockJob( String id )
    {
        synchronized ( runningJobIdList_ ) {
            runningJobIdList_.remove( id );
        }
    }

    /**
     * Carries one transaction from posting to completion: setup fills the fields on the posting
     * thread, and run reads them later on a pool thread.
     */
    class Dispatcher
            implements Runnable
    {
        Transaction transaction = null;

        Store jobStore = null;

        Entry entry = null;

        Entry jobEntry = null;

        /**
         * Job expiration in epoch milliseconds; -1 means no value has been read or computed yet,
         * and setupExpiration keeps any value already set.
         */
        long expiration = -1;

        /**
         * Days a job stays available, from getJobAvailable; 0 also gives the transaction a one-day
         * expiration and copies the counters onto it, and a negative value skips expiration
         * handling.
         */
        int jobAvailable = 0;
        
        /**
         * Composition of the job's previous transaction, captured in setup and prepended to this
         * transaction's composition in runTask.
         */
        String prevTransactionComposition = null;

        public Dispatcher( Entry entry )
        {
            this.entry = entry;
        }
        
        public void setup()
                throws IOException, StoreException
        {
            String jobId = entry.getProperty( "job.id" );

            transaction = new Transaction( entry );

            jobStore = Store.open( "job" );

            // Tries the job store up to five times, sleeping 300 ms after each miss, so a job that
            // appears within about 1.5 s is still found.
            for ( int i = 0; i < 5; i ++ ) {
                jobEntry = jobStore.get( jobId );
                if ( jobEntry != null ) {
                    break;
                }
                try {
                    Thread.sleep( 300L );
                }
                catch ( InterruptedException e ) {
                }
            }

            // Without a job, the transaction is failed and saved at once and the job is not
            // written.
            if ( jobEntry == null ) {
                transaction.fail();
                transaction.save();
                return;
            }

            setupComposition();
            setupPrevTransactionComposition();
            
            // This overwrites the previous link, which is why setupPrevTransactionComposition must
            // run first; runTask sets the link again after reloading the job.
            jobEntry.properties.put( "last.transaction.id", transaction.entry.id );

            setupExpiration();
            // Saved now, so the link and composition are stored before the dispatcher is queued.
            updateJob( jobStore, jobEntry );
        }

        private void setupComposition()
        {
            String composition = jobEntry.metadata.getAsString( "composition" );
            if ( composition == null ) {
                composition = "";
            }
            String item = "[transaction:" + transaction.entry.id + "]";
            // Adds the item only if it is absent, so posting the same transaction twice does not
            // duplicate it; for example, "[data:a]" becomes "[data:a][transaction:t1]".
            if ( composition.indexOf( item ) == -1 ) {
                composition = composition + item;
                jobEntry.metadata.put( "composition", composition );
            }
        }
        
        private void setupPrevTransactionComposition()
        {
            // this method must execute before the "last.transaction.id" id put into jobEntry.

            String transactionId = jobEntry.properties.getAsString( "last.transaction.id" );
            // A job with no earlier transaction leaves prevTransactionComposition null, and
            // nothing is prepended later.
            if ( ( transactionId == null ) || transactionId.equals( "" ) ) {
                return;
            }
            Entry entry = null;
            // Lookup errors are only printed; they leave prevTransactionComposition null and setup
            // continues.
            try {
                Store transactionStore = Store.open( "transaction" );
                entry = transactionStore.get( transactionId );
            }
            catch ( StoreException e ) {
                Throwables.printStackTrace( e );
            }
            catch ( Exception e ) {
                Throwables.printStackTrace( e );
            }
            if ( entry == null ) {
                return;
            }
            
            prevTransactionComposition = entry.metadata.getAsString( "composition" );
        }

        /**
         * Removes repeated items while keeping first-seen order; for example, "[a:1][b:2][a:1]" is
         * rewritten as "[a:1][b:2]", and items with no colon are dropped.
         */
        private void rebuildComposition( Leaf metadata )
        {
            String composition = metadata.getAsString( "composition" );
            if ( ( composition == null ) || composition.equals( "" ) ) {
                return;
            }
            List<String> compositions = new ArrayList<String>();

            int sep = composition.indexOf( "][" );
            while ( sep != -1 ) {
                // Takes the text between the leading "[" and the next "][", then cuts up to that
                // "]" so the remainder again starts with "["; for "[a:1][b:2]" this gives "a:1"
                // and leaves "[b:2]".
                String value = composition.substring( 1, sep );
                if ( ! compositions.contains( value ) ) {
                    compositions.add( value );
                }
                composition = composition.substring( sep + 1 );
                
                sep = composition.indexOf( "][" );
            }
            // The last item has no following "][", so one bracket is stripped from each end.
            if ( ! composition.equals( "" ) ) {
                String value = composition.substring( 1, composition.length() - 1 );
                if ( ! compositions.contains( value ) ) {
                    compositions.add( value );
                }
            }

            composition = "";
            Iterator<String> iter = compositions.iterator();
            while ( iter.hasNext() ) {
                String item = iter.next();

                int pos = item.indexOf( ":" );
                if ( pos == -1 ) {
                    // technically an error, ignorable
                    continue;
                }

                // Rebuilds the item around its first colon only, so a value such as "data:x:y"
                // keeps its later colons.
                String value = "[" + item.substring( 0, pos ) + ":" + item.substring( pos + 1 ) + "]";
                composition = composition + value;
            }

            metadata.put( "composition", composition );
        }
        
        /**
         * Checks and claims the id inside one synchronized block, so two dispatchers cannot both
         * see it as free; it polls every 500 ms with no timeout.
         */
        void waitJob( String jobId )
        {
            while ( true ) {
                synchronized ( runningJobIdList_ ) {
                    if ( ! runningJobIdList_.contains( jobId ) ) {
                        runningJobIdList_.add( jobId );
                        break;
                    }
                }
                Threads.sleep( 500L );
            }
        }
        
        public void run()
        {
            String jobId = entry.getProperty( "job.id" );

            // Reached when setup found no job: the transaction is failed and saved again, and
            // waitJob never claimed an id.
            if ( jobEntry == null ) {
                transaction.fail();
                saveTransaction();
                unlockJob( jobId );
                return;
            }
            
            try {
                waitJob( jobId );
                // runTask reloads the job while the claim is held, so it sees what an earlier
                // dispatcher of the same job saved.
                runTask( jobEntry.id );
            }
            catch ( Exception e ) {
                // Any failure in runTask marks the transaction failed, saves it and cleans it up;
                // the job is saved on this path only if updateJob was already reached.
                transaction.fail();
                saveTransaction();
                transaction.cleanup();
                Throwables.printStackTrace( e );
            }
            finally {
                // jobId, not jobEntry.id: runTask reads the job again, and jobEntry is null once
                // the job is gone.
                unlockJob( jobId );
            }
        }

        /**
         * Save errors are printed, not thrown, so run's failure paths still go on to release the
         * job id.
         */
        private void saveTransaction()
        {
            try {
                transaction.save();
            }
            catch ( IOException e ) {
                Throwables.printStackTrace( e );
            }
            catch ( StoreException e ) {
                Throwables.printStackTrace( e );
            }
        }

        void runTask( String jobId )
                throws Exception
        {
            boolean incrementTimes = true;

            // The copy loaded in setup may have been replaced by another dispatcher since, so the
            // link and expiration are set again on the fresh entry.
            jobEntry = jobStore.get( jobId );
            jobEntry.properties.put( "last.transaction.id", transaction.entry.id );

            setupExpiration();

            if ( jobEntry.properties.containsKey( "job.times.noincrement" ) ) {
                incrementTimes = ! jobEntry.properties.getAsString( "job.times.noincrement" ).equals( "true" );
            }
            // The transaction's setting overrides the job's, and only the exact string "true"
            // turns counting off; a job with "true" and a transaction with "false" still counts.
            if ( transaction.entry.properties.containsKey( "job.times.noincrement" ) ) {
                incrementTimes = ! transaction.entry.properties.getAsString( "job.times.noincrement" ).equals( "true" );
            }
            if ( incrementTimes ) {
                transaction.entry.setProperty( "dispatch.datetime.begin",
                        DateTimes.simpleFormatDateTimeMillis( new Date() ) );
            }
            
            String pjsJobMode = transaction.entry.properties.getAsString( "pjs.job.mode", "" );

            boolean status = transaction.dispatch();
            
            // Copies the dispatch results onto the job, except job.times, its per-mode counters
            // and last.transaction.id, which keep the job's own values.
            copyProperties( jobEntry, transaction.entry );

            if ( pjsJobMode.equals( "auto" ) ) {
                // In auto mode, a job with an empty archive value loses pjs.form.id, including a
                // value just copied from the transaction.
                if ( jobEntry.metadata.getAsString( "archive", "" ).equals( "" ) ) {
                    jobEntry.properties.remove( "pjs.form.id" );
                }
            }

            // prepend the previous transaction's composition
            if ( ( prevTransactionComposition != null ) && ! prevTransactionComposition.equals( "" ) ) {
                String transactionComposition = transaction.entry.metadata.getAsString( "composition" );
                if ( transactionComposition == null ) {
                    transactionComposition = "";
                }
                // For example, a previous "[data:a]" and a current "[data:a][data:b]" give
                // "[data:a][data:a][data:b]", which rebuildComposition reduces to
                // "[data:a][data:b]".
                transaction.entry.metadata.put( "composition", prevTransactionComposition + transactionComposition );
            }
            rebuildComposition( transaction.entry.metadata );

            if ( incrementTimes ) {
                incrementTimes( transaction, jobEntry );
            }

            // Only an expiration read from the job or computed by setupExpiration is written; -1
            // leaves the job metadata as it is.
            if ( expiration >= 0 ) {
                jobEntry.metadata.put( "expiration", String.valueOf( expiration ) );
            }

            // A single timestamp serves both entries, so the job and the transaction record the
            // same end time.
            String timestamp = DateTimes.simpleFormatDateTimeMillis( new Date() );
            if ( incrementTimes ) {
                transaction.entry.setProperty( "dispatch.datetime.end", timestamp );
                jobEntry.setProperty( "dispatch.datetime.end", timestamp );
            }

            if ( status ) {
                // The status is applied with the job entry before the job is saved, then again on
                // the transaction alone after that, before the transaction is saved and cleaned
                // up.
                transaction.done( jobEntry );
            }
            else {
                transaction.fail( jobEntry );
            }

            updateJob( jobStore, jobEntry );

            if ( status ) {
                transaction.done();
            }
            else {
                transaction.fail();
            }

            transaction.save();
            transaction.cleanup();
        }

        /**
         * Saves the job; setup uses it, and so does the end of runTask.
         */
        protected void updateJob( Store job, Entry jobEntry )
                throws IOException, StoreException
        {
            job.put( jobEntry );
        }

        protected void copyProperties( Entry job, Entry transaction )
        {
            Iterator<String> iter = transaction.properties.keySet().iterator();
            while ( iter.hasNext() ) {
                String key = iter.next();
                if ( key.equals( "job.times" ) ) {
                    continue;
                }
                // job.times.noincrement is still copied despite its "job.times." prefix, so a
                // transaction's setting stays on the job.
                if ( ! key.equals( "job.times.noincrement" ) && key.startsWith( "job.times." ) ) {
                    // ignore job.times counters
                    continue;
                }
                if ( key.equals( "last.transaction.id" ) ) {
                    continue;
                }
                job.properties.put( key, transaction.properties.get( key ) );
            }
        }

        /**
         * Adds one to the per-mode counter (e.g. job.times.<mode in lower case> from 3 to 4) and
         * to the overall job.times; a missing per-mode key starts from 0.
         */
        protected void incrementTimes( Transaction transaction, Entry jobEntry )
        {
            Leaf props = jobEntry.properties;
            String key = "job.times." + transaction.mode.name().toLowerCase();
            int times = 0;
            if ( props.containsKey( key ) ) {
                times = props.getAsInt( key );
            }
            times ++;
            props.put( key, String.valueOf( times ) );
            // With jobAvailable 0, the new counts are also written onto the transaction entry.
            if ( jobAvailable == 0 ) {
                transaction.entry.setProperty( key, props.getAsString( key ) );
            }

            key = "job.times";
            times = 0;
            // job.times counts as 0 when its value is an empty string.
            if ( ! props.getAsString( key ).equals( "" ) ) {
                times = props.getAsInt( key );
            }
            times ++;
            props.put( key, String.valueOf( times ) );
            if ( jobAvailable == 0 ) {
                transaction.entry.setProperty( key, props.getAsString( key ) );
            }
        }

        /**
         * Looks in order at the transaction entry, the job and the application property, and
         * returns 0 if none is set; a value taken from the application property is also stored on
         * the job, so it persists when the job is saved.
         */
        protected int getJobAvailable()
        {
            if ( entry.properties.containsKey( "job.available" ) ) {
                return entry.properties.getAsInt( "job.available" );
            }
            if ( jobEntry.properties.containsKey( "job.available" ) ) {
                return jobEntry.properties.getAsInt( "job.available" );
            }
            ApplicationProperties app = ApplicationProperties.getInstance();
            if ( app.containsKey( "job.available" ) ) {
                String value = app.getProperty( "job.available" );
                jobEntry.properties.put( "job.available", value );
                return Integer.parseInt( value );
            }
            return 0;
        }


        /**
         * With job.available 7 and no expiration yet, the job and the transaction both expire now
         * plus 7 days. With 0, an unset job expiration becomes now and the transaction gets now
         * plus 1 day. A second call keeps the first result, because the field is no longer -1.
         */
        protected void setupExpiration()
        {
            jobAvailable = getJobAvailable();
            if ( jobEntry.metadata.containsKey( "expiration" ) ) {
                expiration = jobEntry.metadata.getAsLong( "expiration" );
            }
            long transactionExpiration = 0L;
            if ( jobAvailable >= 0 ) {
                Calendar calendar = Calendar.getInstance();  // current date
                if ( jobAvailable > 0 ) {
                    calendar.add( Calendar.DATE, jobAvailable );  // expiration date
                }
                if ( expiration == -1 ) {
                    expiration = calendar.getTime().getTime();  // set job expiration date
                }
                if ( jobAvailable == 0 ) {
                    calendar.add( Calendar.DATE, 1 );
                    transactionExpiration = calendar.getTime().getTime();
                }
                else {
                    transactionExpiration = expiration;
                }

                // make transaction expiration
                transaction.entry.metadata.put( "expiration", String.valueOf( transactionExpiration ) );
            }
        }
    }
}
