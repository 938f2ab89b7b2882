/*
 * Records a data resource on an entry by appending "[data:<id>]" to the metadata "composition" and
 * "data:<id>" to the space-separated "cf.in" property.
 */
package net.belvilia.montblanc;

import jp.co.evnonix.debonair.Entry;

public class ResourceInputData
        extends InputData
{
    String id_ = null;

    public ResourceInputData( String id )
    {
        id_ = id;
    }

    @Override
    public void bindTo( Entry entry )
    {
        String composition = entry.metadata.getAsString( "composition" );
        composition = composition + "[data:" + id_ + "]";
        entry.metadata.put( "composition", composition );

        String cfin = entry.properties.getAsString( "cf.in" );
        // A separator is added only when cf.in already holds a value, so "data:a" becomes "data:a
        // data:b" and an empty value becomes "data:b".
        if ( ! cfin.equals( "" ) ) {
            cfin = cfin + " ";
        }
        cfin = cfin + "data:" + id_;
        entry.properties.put( "cf.in", cfin );
    }
}
