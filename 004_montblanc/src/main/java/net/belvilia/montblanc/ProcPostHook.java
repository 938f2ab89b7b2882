/*
 * Reacts to entries posted to the "proc" store: when the posted entry's id is "cleanup", it opens
 * the "job" store and runs its cleanup. A StoreException from that is printed rather than thrown.
 */
package net.belvilia.montblanc;

import jp.co.evnonix.debonair.Entry;
import jp.co.evnonix.debonair.Store;
import jp.co.evnonix.debonair.StoreException;
import jp.co.evnonix.debonair.StoreHook;
import jp.co.evnonix.lang.Throwables;

public class ProcPostHook
        extends StoreHook
{
    public ProcPostHook()
    {
    }

    public void storePosted( Entry entry )
    {
        if ( ! getStoreName().equals( "proc" ) ) {
            return;
        }

        if ( entry.id.equals( "cleanup" ) ) {
            try {
                Store jobStore = Store.open( "job" );
                jobStore.cleanup();
            }
            catch ( StoreException e ) {
                Throwables.printStackTrace( e );
            }
        }
    }
}
