package net.belvilia.montblanc;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import jp.co.evnonix.debonair.Entry;
import jp.co.evnonix.debonair.Store;
import jp.co.evnonix.debonair.StoreException;
import jp.co.evnonix.io.Files;
import jp.co.evnonix.io.ProcessHandler;
import jp.co.evnonix.lang.Strings;
import jp.co.evnonix.util.InputsParser;
import jp.co.evnonix.util.RuntimeProcessCommands;

/**
 * A posted transaction: runs the form runtime of its mode on its inputs and keeps the outcome.
 */
public class Transaction
{
    /** Runtime options that only printing modes take. */
    private static final String[] PRINTER_OPTS = { "-#", "-j", "-nc" };

    public Entry entry;

    public CreateFormMode mode;

    public Transaction( Entry entry )
    {
        this.entry = entry;
        this.mode = CreateFormMode.interpret( entry.getProperty( "cf.mode" ) );
    }

    /**
     * Whether the runtime of the mode takes the option: none for a mode without runtime, the
     * printer options only for printing modes, any other option always.
     */
    public static boolean checkRuntimeOpts( CreateFormMode mode, String opt )
    {
        if ( mode.getDriverClassName() == null ) {
            return false;
        }
        for ( String printerOpt : PRINTER_OPTS ) {
            if ( opt.startsWith( printerOpt ) ) {
                return mode.isPrintingPrior();
            }
        }
        return true;
    }

    /**
     * Removes what older products' runtimes left on a transaction.
     */
    public static void cleanupProperties( Entry entry )
    {
        entry.properties.remove( "cf.base" );
        entry.properties.remove( "cf.commandline" );
        entry.properties.remove( "cf.data" );
        entry.properties.remove( "cf.error.log.enable" );
        entry.properties.remove( "cf.home" );
        entry.properties.remove( "cf.out.filenameType" );
        entry.properties.remove( "cf.result.input.filename" );
        entry.properties.remove( "cf.result.message" );
    }

    /**
     * Runs the runtime of the mode: "-<key><value>" for each cf.opt.<key>, then cf.opts, the
     * output file (-o) and the inputs of cf.in, data:<id> items written into the work directory.
     * The exit value becomes cf.result.code; a mode without runtime fails with -1.
     */
    public boolean dispatch()
            throws Exception
    {
        String driver = mode.getDriverClassName();
        if ( driver == null ) {
            entry.properties.put( "cf.result.code", -1 );
            return false;
        }
        StringBuilder command = new StringBuilder( driver.substring( driver.lastIndexOf( '.' ) + 1 ).toLowerCase() );

        Set<String> keys = new TreeSet<String>( entry.properties.keySet() );
        for ( String key : keys ) {
            String value = entry.getProperty( key );
            if ( key.startsWith( "cf.opt." ) && ! value.equals( "" ) ) {
                append( command, "-" + key.substring( "cf.opt.".length() ) + value );
            }
        }
        String opts = entry.getProperty( "cf.opts" );
        if ( ! opts.equals( "" ) ) {
            command.append( ' ' ).append( opts );
        }
        if ( entry.getProperty( "cf.out.type" ).equals( "file" ) ) {
            String todir = entry.getProperty( "cf.out.todir" );
            String name = entry.getProperty( "cf.out.name" );
            append( command, "-o" + ( todir.equals( "" ) ? name : new File( todir, name ).getPath() ) );
        }
        for ( String input : InputsParser.parse( entry.getProperty( "cf.in" ) ) ) {
            if ( input.startsWith( "data:" ) ) {
                input = writeData( input.substring( "data:".length() ) ).getPath();
            }
            append( command, input );
        }

        ProcessHandler handler = new ProcessHandler( command.toString(), new RuntimeProcessCommands().andThen( Transaction::unquote ), false );
        int code = handler.waitFor();
        entry.properties.put( "cf.result.code", code );
        return code == 0;
    }

    private static void append( StringBuilder command, String token )
    {
        command.append( ' ' ).append( Strings.quoteForSpaces( token ) );
    }

    /**
     * Removes the pair of quotes that append put around a token with spaces, where
     * RuntimeProcessCommands left it, so that the runtime gets the token as it was.
     */
    private static List<String> unquote( List<String> tokens )
    {
        List<String> result = new ArrayList<String>();
        for ( String token : tokens ) {
            boolean quoted = token.length() >= 2 && token.startsWith( "\"" ) && token.endsWith( "\"" );
            result.add( quoted ? token.substring( 1, token.length() - 1 ) : token );
        }
        return result;
    }

    private File getWorkDir()
    {
        return new File( Store.getEnvironment().getWorkJobsDir(), entry.id );
    }

    /**
     * Writes the content of data/<id> into the work directory; a missing entry writes no file.
     */
    private File writeData( String id )
            throws IOException, StoreException
    {
        File file = new File( getWorkDir(), id );
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        if ( Store.open( "data" ).get( id, content ) != null ) {
            Files.mkdirs( file.getParentFile() );
            java.nio.file.Files.write( file.toPath(), content.toByteArray() );
        }
        return file;
    }

    public void done()
    {
        entry.properties.put( "job.status", "done" );
    }

    public void fail()
    {
        entry.properties.put( "job.status", "fail" );
        if ( ! entry.properties.containsKey( "cf.result.code" ) ) {
            entry.properties.put( "cf.result.code", -1 );
        }
    }

    public void done( Entry job )
    {
        job.properties.put( "job.status", "done" );
    }

    public void fail( Entry job )
    {
        job.properties.put( "job.status", "fail" );
    }

    public void save()
            throws IOException, StoreException
    {
        Store.open( "transaction" ).put( entry );
    }

    public void cleanup()
    {
        Files.remove( getWorkDir() );
    }
}
