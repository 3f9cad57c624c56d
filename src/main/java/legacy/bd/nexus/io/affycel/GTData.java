/*
 * Reads one CHP file into two parallel arrays, where names[i] and calls[i] describe the same probe
 * set. The static block registers the multi-data and legacy readers before any constructor calls
 * FusionCHPDataReg.read. The constructor checks that the file exists and reads it. It then tries
 * the multi-data view, which takes names and calls straight from each genotype entry; if that view
 * is null it falls back to the legacy view, which takes names from the CDFData by index and checks
 * each allele call against four constants. Read failures are rethrown as CompletionException
 * naming the file.
 */
package legacy.bd.nexus.io.affycel;

import affymetrix.calvin.data.CHPMultiDataData;
import affymetrix.calvin.data.ProbeSetMultiDataGenotypeData;
import affymetrix.calvin.exception.UnsignedOutOfLimitsException;
import affymetrix.calvin.parameter.ParameterNameValue;
import affymetrix.fusion.chp.FusionCHPData;
import affymetrix.fusion.chp.FusionCHPDataReg;
import affymetrix.fusion.chp.FusionCHPLegacyData;
import affymetrix.fusion.chp.FusionCHPMultiDataData;
import affymetrix.fusion.chp.FusionGenotypeProbeSetResults;

import java.io.File;
import java.io.IOException;
import java.util.List;

import legacy.bd.util.CompletionException;
import legacy.bd.util.Pair;

public class GTData {
    
    /**
     * The legacy path accepts only these four byte values as allele calls and throws
     * IllegalArgumentException for any other value.
     */
    public final static byte AA = 6;
    public final static byte AB = 8;
    public final static byte BB = 7;
    public final static byte NO_CALL = 11;

    public final String[] names;
    public final byte[] calls;

    /**
     * Runs once when the class loads, so both readers are registered before the first read call.
     */
    static
    {
        FusionCHPMultiDataData.registerReader();
        FusionCHPLegacyData.registerReader();
    }
    

    public GTData( File file,CDFData cdf )
    {
        if( !file.exists() )
        {
            throw new CompletionException( "file "+file.getPath()+" does not exist" );
        }

        
        FusionCHPData chp = FusionCHPDataReg.read(file.getPath());
        // A null from read is reported to the caller as an invalid CHP file.
        if( chp == null )
            throw new CompletionException( 
                "File "+file.getName()+" is not a valid CHP file."
            );
        
        // A null here selects the legacy path below; otherwise the multi-data path is used and cdf
        // is not consulted.
        FusionCHPMultiDataData dataChp = FusionCHPMultiDataData.fromBase( chp );
                
        Pair<String[],byte[]> values = null;
        
        if ( dataChp != null )
        {
            values = extractMultiData( dataChp );
        }
        else
        {
            FusionCHPLegacyData legDataChp = FusionCHPLegacyData.fromBase( chp );
            values = extractLegacyData( legDataChp,cdf );            
        }

        this.names = values.first;
        this.calls = values.second;
    }

    private static Pair<String[],byte[]> extractLegacyData( final FusionCHPLegacyData dataChp,CDFData cdf )
    {
        int genotypeCount = dataChp.getHeader().getNumProbeSets();

        // Probe set names are taken from the CDF rather than the CHP file.
        if( cdf.probeSetNames.size() != genotypeCount )
            throw new RuntimeException("CHP CDF mismatch");
        
        // The size check above ensures cdf.probeSetNames has an entry for every i below
        // genotypeCount, so names line up with CHP order by position alone.
        String[] names = new String[genotypeCount];
        byte[] calls = new byte[genotypeCount];

        // One result object is refilled by getGenotypingResults on each pass of the loop.
        FusionGenotypeProbeSetResults result
                          = new FusionGenotypeProbeSetResults();

        try
        {
            for( int i = 0; i < genotypeCount; i++ )
            {
                dataChp.getGenotypingResults( i,result );
                names[i] = cdf.probeSetNames.get( i );
                switch( result.getAlleleCall() )
                {
                case AA:
                    calls[i] = AA;
                    break;
                case BB:
                    calls[i] = BB;
                    break;
                case AB:
                    calls[i] = AB;
                    break;
                case NO_CALL:
                    calls[i] = NO_CALL;
                    break;
                default:
                    throw new IllegalArgumentException();
                }
            }
            return Pair.create(names,calls);
        }
        catch( UnsignedOutOfLimitsException ex )
        {
            throw new CompletionException(ex,"Error parsing file "+dataChp.getFileName());
        }
        catch( IOException ioe )
        {
            throw new CompletionException(ioe,"Error parsing file "+dataChp.getFileName());
        }        
    }
    

    private static Pair<String[],byte[]> extractMultiData( final FusionCHPMultiDataData dataChp )
    {
        // A count of zero gives empty arrays and an empty result.
        int genotypeCount = dataChp.getEntryCount( CHPMultiDataData.MultiDataType.GenotypeMultiDataType );
        
        String[] names = new String[genotypeCount];
        byte[] calls = new byte[genotypeCount];

        try
        {
            for( int i = 0; i < genotypeCount; i++ )
            {
                final ProbeSetMultiDataGenotypeData gd = dataChp.getGenotypeEntry(
                    CHPMultiDataData.MultiDataType.GenotypeMultiDataType,i
                );
                List<ParameterNameValue> metrics = gd.getMetrics();
                 // Names come from the CHP entries themselves, so this path needs no CDF.
                 names[i]=gd.getName();
                 // The call byte is stored exactly as read, without the check against the four
                 // constants that the legacy path applies.
                 calls[i]=gd.getCall();
                 for( ParameterNameValue nv : metrics )
                 {
                     nv.getName();
                     nv.getParameterType();
                 }
            }
            return Pair.create(names,calls);
        }
        catch( UnsignedOutOfLimitsException ex )
        {
            throw new CompletionException(ex,"Error parsing file "+dataChp.getFileName());
        }
        catch( IOException ioe )
        {
            throw new CompletionException(ioe,"Error parsing file "+dataChp.getFileName());
        }        
    }
}
