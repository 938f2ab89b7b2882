/*
 * Plain holder that pairs an outcome code with the related job id, transaction id and transaction
 * entry.
 */
package net.belvilia.montblanc;

import jp.co.evnonix.debonair.Entry;

public class Result
{
    public int code;
    public String jobId = null;
    public String transactionId = null;
    public Entry transactionEntry = null;
    
    public Result()
    {
    }
    
    public Result( int code )
    {
        this.code = code;
    }
}
