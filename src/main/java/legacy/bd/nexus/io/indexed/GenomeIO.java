/*
 * Stores and reads genome-wide data as named entries of an IvgDataFile, in two forms:
 * valued-genome entries of per-chromosome (start, end, value) records with a companion "#index"
 * entry of stream positions, and sampled-genome entries of evenly spaced float samples behind a
 * table of per-chromosome offsets. The static entry points open a GenomeIO on the file and
 * delegate to private instance methods, usually closing the data file in a finally block. On
 * reading, the field layout stored at the head of an entry selects a decoder from a layout-keyed
 * reader map, so one entry can come back as Double or ChannelVal where a reader exists. Region
 * reads jump to the index bucket holding the start position and scan forward, selecting records by
 * midpoint.
 */
package legacy.bd.nexus.io.indexed;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import legacy.bd.cgh.ChannelVal;
import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.util.Literals;
import legacy.bd.util.Pair;

/**
 * IO for data on genome, maintains index that allows for reasonably fast random access.
 * Currently supported data types:
 * 1) Genome data for float or int values
 * 2) Channel values (float value with a channel number)
 * 3) Sampled genome - fixed spacing of values for retrieval of large regions.
 */
public class GenomeIO {
    /**
     * Distance between index buckets, in the same position units as record midpoints; writeAll
     * uses it for every valued-genome entry it writes.
     */
    private static int DEFAULT_INDEX_SPACING = 100000;

    private static final String VALUE = "Value";
    private static final String CHANNEL = "Channel";

    /**
     * Type codes stored inside each layout field; layouts read from a file are compared against
     * these values, so existing files only match while the codes stay fixed.
     */
    public static final int INT=0;
    public static final int FLOAT=1;

    /**
     * Layout of a single float value, stored at the head of entries written by DoubleAsFloatIO.
     */
    private static final RecordDataLayout doubleLayout =
            new RecordDataLayout(Literals.t(VALUE, FLOAT));
    /**
     * Float value followed by an int channel; both DoubleAsChannel0Format and ChannelValIO write
     * entries with this layout.
     */
    private static final RecordDataLayout channelValLayout =
            new RecordDataLayout(Literals.t(VALUE, FLOAT), Literals.t(CHANNEL, INT));

    /**
     * Single int value field, the only layout the integer readers accept.
     */
    private static final RecordDataLayout IntLayout=
                   new RecordDataLayout(Literals.t("Value", INT));


    /**
     * Keyed by the layout found in the file: a doubleLayout entry is read directly, while a
     * channelValLayout entry is read with its channel dropped.
     */
    private static final Map<RecordDataLayout, ValueReader<Double>> doubleReaders;

    /**
     * Only int-valued entries can be read as Integer; any other stored layout makes readAll throw
     * IllegalArgumentException.
     */
    private static final Map<RecordDataLayout, ValueReader<Integer>> intReaders;

    /**
     * A doubleLayout entry reads back as ChannelVal values with channel 0.
     */
    private static final Map<RecordDataLayout, ValueReader<ChannelVal>> channelValReaders;

    static{
        doubleReaders=new HashMap<>();
        doubleReaders.put(doubleLayout, new DoubleAsFloatReader());
        doubleReaders.put(channelValLayout, new DChannelValReader());

        channelValReaders=new HashMap<>();
        channelValReaders.put(doubleLayout, new CVDoubleAsFloatReader());
        channelValReaders.put(channelValLayout, new ChannelValReader());

        intReaders=new HashMap<>();
        intReaders.put(IntLayout, new IntValReader());

    }

    /**
     * Named-entry file that every read and write goes through; instance methods need it open.
     */
    private IvgDataFile df;

    private GenomeIO(File f) throws IOException
    {
        df=new IvgDataFile(f);
    }

    /**
     * The returned index reads records later through this GenomeIO's data file, so the file is not
     * closed here, unlike the helpers that read once.
     */
    public static GenomeIndex<Double> getDoubleIndex(File f, String name) throws IOException
    {
        return new GenomeIO(f).getDoubleIndex(name);
    }

    //reads all of the data for a given name
    public static ValuedGenome<Double> readDouble(File f, String name) throws IOException
    {
        return readAll(f, name, doubleReaders, ChromosomeRegion.getStaticOrganism());
    }

    public static ValuedGenome<Integer> readInteger(File f, String name, OrganismInfo organismInfo) throws IOException
    {
        return readAll(f, name, intReaders, organismInfo);
    }

    public static ValuedGenome<ChannelVal> readChannelVal(File f, String name) throws IOException
    {
        return readAll(f, name, channelValReaders, ChromosomeRegion.getStaticOrganism());
    }

    public static ValuedGenome<ChannelVal> readChannelVal(File f, String name, OrganismInfo organismInfo) throws
            IOException
    {
        return readAll(f, name, channelValReaders, organismInfo);
    }

    /**
     * Returns null when the file does not exist or the named entry is absent; the data file is
     * closed whatever the outcome.
     */
    private static <T> ValuedGenome<T> readAll(File f, String name,
                                     Map<RecordDataLayout, ValueReader<T>> readers, OrganismInfo organismInfo) throws
            IOException
    {
        if (!f.exists()) return null;
        GenomeIO gio=new GenomeIO(f);
        try {
            return gio.readAll(name, readers, organismInfo);
        }finally{
            gio.df.close();
        }
    }

    /**
     * True unless the entry is missing or its very first item is the end marker -2; a record or a
     * chromosome separator -1 both count, so an empty chromosome 0 followed by more chromosomes
     * still yields true.
     */
    public static boolean hasChannelValAnyData(File f, String name, OrganismInfo organismInfo) throws IOException
    {
        if (!f.exists()) return false;
        GenomeIO gio=new GenomeIO(f);
        return gio.hasData(name, channelValReaders, organismInfo);
    }

    //writes all of the data to the file as a single batch
    public static void writeDouble(File f, String name, ValuedGenome<Double> data) throws IOException
    {
        writeAll(f, name, data, new DoubleAsFloatIO());
    }

    /**
     * Stores doubles under the channel layout with channel 0, so the entry can be read with
     * readChannelVal or, dropping the channel, with readDouble.
     */
    public static void writeDoubleAsChannel0(File f, String name, ValuedGenome<Double> data) throws IOException
    {
        writeAll(f, name, data, new DoubleAsChannel0Format());
    }

    public static void writeInts(File f, String name, ValuedGenome<Integer> data) throws IOException
    {
        writeAll(f, name, data, new IntFormat());
    }

    public static void writeChannelVal(File f, String name, ValuedGenome<ChannelVal> data) throws IOException
    {
        writeAll(f, name, data, new ChannelValIO());
    }

    /**
     * Returns null when the file is missing; the result holds the records whose midpoint lies in
     * [start, end) on the region's chromosome.
     */
    public static ValuedRegionList<Double> readDoubleRegion(File f, String name,
                                                            ChromosomeRegion region) throws IOException
    {
        return readRegion(f, name, region, doubleReaders, ChromosomeRegion.getStaticOrganism());
    }

    /**
     * Covers from startPos on startChrom to endPos on endChrom; chromosomes strictly between them
     * are returned whole.
     */
    public static ValuedRegionList<Double> readDoubleRegion(File f, String name, int startChrom, double startPos,
                                                            int endChrom, double endPos) throws IOException
    {
        return readRegion(f, name, startChrom, startPos, endChrom, endPos, doubleReaders,
                ChromosomeRegion.getStaticOrganism());
    }

    public static ValuedRegionList<ChannelVal> readChannelValRegion(File f, String name,
                                                            ChromosomeRegion region) throws IOException
    {
        return readRegion(f, name, region, channelValReaders, ChromosomeRegion.getStaticOrganism());
    }

    /**
     * The index is loaded from the "#index" entry on every call and dropped once this single read
     * finishes and the file is closed.
     */
    private static <T> ValuedRegionList<T> readRegion(File f, String name,
                                                      ChromosomeRegion region,
                                                      Map<RecordDataLayout, ValueReader<T>> readers,
                                                      OrganismInfo organismInfo)
            throws IOException
    {
        if (f.exists()) {
            GenomeIO gio = new GenomeIO(f);
            try {
                LocalGenomeIndex<T> ind = gio.getIndex(name, readers);
                return ind.readRegion(region.chromosome(), region.start(), region.end(), organismInfo);
            }finally{
                gio.df.close();
            }
        }else return null;
    }

    private static <T> ValuedRegionList<T> readRegion(File f, String name,
                                                      int startChrom, double startPos,
                                                      int endChrom, double endPos,
                                                      Map<RecordDataLayout, ValueReader<T> > readers,
                                                      OrganismInfo organismInfo)
            throws IOException
    {
        if (f.exists()) {
            GenomeIO gio = new GenomeIO(f);
            try{
                LocalGenomeIndex<T> ind = gio.getIndex(name, readers);
                return ind.readRegion(startChrom, startPos, endChrom, endPos, organismInfo);
            }finally{
                gio.df.close();
            }
        }else return null;
    }


    /**
     * An existing entry of the same name is first passed to truncateBefore; then the data entry
     * and its index are written with DEFAULT_INDEX_SPACING.
     */
    private static <T> void writeAll(File f, String name, ValuedGenome<T> data, ValueFormat<T> vio) throws IOException
    {
        GenomeIO gio=new GenomeIO(f);
        try {
            if (gio.df.hasEntry(name)) gio.df.truncateBefore(name);
            gio.addEntry(name, data, vio, DEFAULT_INDEX_SPACING);
        }finally{
            gio.df.close();
        }
    }

    //-- implementation ---

    private LocalGenomeIndex<Double> getDoubleIndex(String name)
    {
        return getIndex(name, doubleReaders);
    }

    /**
     * Reads the index entry header as addEntry wrote it: layout, bucket spacing, then the
     * per-chromosome position table; the stored layout picks the reader, and IOExceptions are
     * rethrown unchecked.
     */
    private <T> LocalGenomeIndex<T> getIndex(String name, Map<RecordDataLayout, ValueReader<T>> readers)
    {
        String indexName=indexName(name);
        DataInputStream in=null;
        try {
            FileChannel channel=df.getChannelAt(indexName);
            in=new DataInputStream(new BufferedInputStream(Channels.newInputStream(channel)));
            RecordDataLayout layout=new RecordDataLayout(in);
            int spacing=in.readInt();
            long[][] positions=read2DLongArray(in);
            return new LocalGenomeIndex<>(readers.get(layout), spacing, positions);
        }catch(IOException ioe){
            throw new RuntimeException(ioe);
        }finally{
            if (in!=null)
                try {
                    in.close();
                } catch (IOException e) {
                }
        }
    }

    public static SampledGenomeIndex getSampledGenomeIndex(File f, String name) throws IOException
    {
        GenomeIO gio = new GenomeIO(f);
        try {
            return gio.getSampledGenomeIndex(name);
        }finally{
            gio.df.close();
        }
    }

    /**
     * Pairs of entry name and kind, where kind is a string built by vgType, vgIndexType or
     * sampledGenomeType, such as "ValuedGenome:DoubleAsFloat" or "VGIndex:ChannelVal".
     */
    public static List<Pair<String, String>> entries(File f) throws IOException
    {
        GenomeIO gio = new GenomeIO(f);
        try {
            return gio.entries();
        }finally{
            gio.df.close();
        }
    }

    /**
     * Keeps names whose kind string equals kind exactly, so "SampledGenome" selects sampled
     * entries but not "ValuedGenome:..." ones.
     */
    public static List<String> entries(File f, String kind) throws IOException{
        List<Pair<String, String>> entries=entries(f);
        List<String> result=new ArrayList<>();
        for(Pair<String, String> p: entries){

            if (p.second.equals(kind)) result.add(p.first);
        }
        return result;
    }

    private List<Pair<String, String>> entries()
    {
        List<IvgDataFile.EntryInfo> entryInfos=df.entryInfos();
        List<Pair<String, String>> result=new ArrayList<>(entryInfos.size());
        for(IvgDataFile.EntryInfo info: entryInfos){
            result.add(Pair.create(info.name, info.kind));
        }
        return result;
    }

    /**
     * The header is two ints then chromCount+1 offsets, so sample data starts 8 + 4*(chromCount+1)
     * bytes after the entry start; with chromCount 2 that is 8 + 12 = 20 bytes.
     */
    private SampledGenomeIndex getSampledGenomeIndex(String name)
    {
        DataInputStream in=null;
        try {
            FileChannel channel = df.getChannelAt(name);
            // Entry start, captured before any reads so the sample base can be computed from it.
            long pos = channel.position();
            in = new DataInputStream(new BufferedInputStream(Channels.newInputStream(channel)));
            int bpPerEntry = in.readInt();
            int chromCount = in.readInt();
            int[] offsets = new int[chromCount + 1];
            for (int i = 0; i < chromCount; ++i)
                offsets[i] = in.readInt();
            // The last offset is the total sample count, which closes the last chromosome's range.
            offsets[chromCount] = in.readInt();
            return new LocalSampledGenomeIndex(bpPerEntry, offsets, pos + 8 + 4 * offsets.length);
        }catch(IOException ioe){
            throw new RuntimeException(ioe);
        }finally{
            if (in!=null)
                try {
                    in.close();
                } catch (IOException e) {
                }
        }
    }

    private <T> boolean hasData(String name, Map<RecordDataLayout, ValueReader<T>> valIOs, OrganismInfo organismInfo)
    {
        PositionedDataInputStream in=null;
        try {
            long location = df.getEntryPosition(name);
            // A negative position means the file has no entry with this name.
            if (location < 0) return false;
            in = getInputAt(location);
            RecordDataLayout layout = new RecordDataLayout(in);
            ValueReader<T> valIO = valIOs.get(layout);
            // A stored layout without a reader in the map cannot be converted to T.
            if (valIO == null)
                throw new IllegalArgumentException("Invalid format conversion");


            int currentChrom = 0;
            Pair<Integer, ValuedRegion<T>> reg = readRegion(in, valIO, currentChrom, organismInfo);
            return reg.first > -2;
        }catch(IOException ioe){
            throw new RuntimeException(ioe);
        }finally{
            if (in!=null)
            in.close();
        }
    }

    /**
     * Walks the whole entry: the chromosome number starts at 0 and each -1 advances it, records
     * are added under the current chromosome, and -2 ends the walk. Returns null for an unknown
     * name.
     */
    private <T> ValuedGenome<T> readAll(String name,
                                         Map<RecordDataLayout, ValueReader<T>> valIOs,
                                         OrganismInfo organismInfo) {
        PositionedDataInputStream in=null;
        try {
            long location = df.getEntryPosition(name);
            if (location < 0) return null;
            in = getInputAt(location);
            RecordDataLayout layout = new RecordDataLayout(in);
            ValueReader<T> valIO = valIOs.get(layout);
            if (valIO == null)
                throw new IllegalArgumentException("Invalid format conversion");

            ValuedRegionListBuilder<T> result = ValuedRegionLists.create(organismInfo);
            int currentChrom = 0;
            Pair<Integer, ValuedRegion<T>> reg = readRegion(in, valIO, currentChrom, organismInfo);
            while (reg.first > -2) {
                int type = reg.first;
                if (type == -1)
                    ++currentChrom;
                else result.add(reg.second);
                reg = readRegion(in, valIO, currentChrom, organismInfo);
            }
            return new ValuedGenome<>(result.extract());
        }catch(IOException ioe){
            throw new RuntimeException(ioe);
        }finally{
            if (in!=null)
                in.close();
        }
   }


    public static void writeSampledGenome(File f, String name, SampledGenome data) throws IOException
    {
        GenomeIO gio=new GenomeIO(f);
        try {
            gio.addEntry(name, data);
        }finally{
            gio.df.close();
        }
    }

    private void addEntry(String name, SampledGenome data)
    {
        try {
            PositionedDataOutputStream out = createEntry(name, sampledGenomeType());
            out.writeInt(data.bpPerEntry());
            out.writeInt(data.chromCount());
            // Offsets are cumulative sample counts written before the data: chromosome lengths 3
            // and 5 give offsets 0 and 3, then a closing 8.
            int current = 0;
            for (int i = 0; i < data.chromCount(); ++i) {
                out.writeInt(current);
                current += data.chromSamples(i).length;
            }
            out.writeInt(current);
            // Samples follow in chromosome order at four bytes each, matching the offset
            // arithmetic in LocalSampledGenomeIndex.
            for (int i = 0; i < data.chromCount(); ++i) {
                float[] values = data.chromSamples(i);
                for (int j = 0; j < values.length; ++j)
                    out.writeFloat(values[j]);
            }
            out.flush();
            out.close();
        }catch(IOException ioe){
            throw new RuntimeException(ioe);
        }
    }

    /**
     * Writes the data entry and then its index entry; index[i][k] holds the file position of the
     * first record on chromosome i whose midpoint is at least k*indexSpacing.
     */
    private <T> void addEntry(String name, ValuedGenome<T> data, ValueFormat<T> valIO, int indexSpacing)
    {
        try {
            PositionedDataOutputStream out = createEntry(name, vgType(valIO));
            valIO.layout().writeLayout(out);
            // Chromosomes run from 0 to the highest available number, so any gaps are written as
            // chromosomes too.
            int chromosomeCount = getChromCount(data);
            long[][] index = new long[chromosomeCount][];
            for (int i = 0; i < chromosomeCount; ++i) {

                ValuedRegionList<T> vals = data.get(i);
                int length;
                // An empty chromosome still gets one bucket, which points at its terminating
                // marker.
                if (vals.size()==0) length=1;
                else{
                    // The bucket count covers the last record's midpoint: spacing 100000 and last
                    // midpoint 250000 give 1 + 2 = 3 buckets. This size only fits while midpoints
                    // ascend within the chromosome.
                    double pos=vals.get(vals.size()-1).midpoint();
                    length=1+(int)Math.floor(pos/indexSpacing);
                }
                index[i] = new long[length];
                // Bucket 0 is the chromosome's first record, or its marker when the chromosome is
                // empty.
                index[i][0] = out.currentPosition();
                int nextBoundary=indexSpacing;
                int j=1;
                // Each boundary the record midpoint passes records the stream position where the
                // next index bucket starts, so bucket k begins at the first record with midpoint
                // at or above k*spacing.
                for (ValuedRegion<T> vr: vals) {
                    double m = vr.midpoint();
                    // A while rather than an if, so a gap spanning several boundaries fills every
                    // skipped bucket with the same position.
                    while (m>=nextBoundary){
                        index[i][j++]=out.currentPosition();
                        nextBoundary+=indexSpacing;
                    }

                    // Positions are cut to int. A start of -1 or -2 would be read back as a marker
                    // and any lower value as corruption, so starts have to be non-negative.
                    out.writeInt((int) vr.start());
                    out.writeInt((int) vr.end());
                    valIO.write(out, vr.getValue());
                }
                // The -1 separator goes only between chromosomes, so readers count chromosomes by
                // separators and the last one ends at -2.
                if (i + 1 < chromosomeCount) out.writeInt(-1); // chromosome termination
            }
            out.writeInt(-2);
            out.flush();
            out.close();

            //write the index
            out=createEntry(indexName(name), vgIndexType(valIO));
            valIO.layout().writeLayout(out);
            out.writeInt(indexSpacing);
            write2DLongArray(out, index);
            out.flush();
            out.close();
        }catch(IOException ioe){
            throw new RuntimeException(ioe);
        }
    }

    /**
     * Starts at an index bucket position on startChrom and keeps records by midpoint: those at or
     * past startPoint on startChrom, every record of chromosomes strictly between, and those below
     * endPoint on endChrom.
     */
    private <T> ValuedRegionList<T> readRegion(long location, ValueReader<T> valIO, int startChrom, double startPoint, int endChrom,
                                               double endPoint, OrganismInfo organismInfo) {
        PositionedDataInputStream in=null;
        try {
            in = getInputAt(location);
            ValuedRegionListBuilder<T> result = ValuedRegionLists.create();
            int currentChrom = startChrom;
            L1:
            while (true) {
                Pair<Integer, ValuedRegion<T>> reg = readRegion(in, valIO, currentChrom, organismInfo);
                int type = reg.first;
                // Reaching startChrom's separator without a match moves on to the next chromosome
                // with nothing added.
                if (type == -1){
                    ++currentChrom;
                    break L1;
                }else if (type == -2)
                    return result.extract();
                else if (reg.second.midpoint()>=startPoint){
                    // When start and end share a chromosome, this first match must also lie below
                    // endPoint; the records after it are handled by the end-chromosome loop.
                    if (startChrom < endChrom || reg.second.midpoint() < endPoint)
                        result.add(reg.second);
                    break L1;
                }
            }

            // Runs only when the region spans chromosomes, adding every record up to each
            // separator before endChrom.
            while (currentChrom < endChrom) {
                Pair<Integer, ValuedRegion<T>> reg = readRegion(in, valIO, currentChrom, organismInfo);
                int type = reg.first;
                if (type == -1)
                    ++currentChrom;
                else if (type == -2)
                    return result.extract();
                else
                    result.add(reg.second);
            }

            // currentChrom passes endChrom when start and end share a chromosome whose separator
            // the first loop reached, or when startChrom exceeds endChrom.
            if (currentChrom > endChrom)
                return result.extract();
            Pair<Integer, ValuedRegion<T>> vr;
            vr = readRegion(in, valIO, endChrom, organismInfo);
            // Checking vr.first == 0 stops at either marker, and the first midpoint at or past
            // endPoint also ends the scan, which relies on ascending midpoints.
            while (vr.first == 0 && vr.second.midpoint() < endPoint){
                result.add(vr.second);
                vr = readRegion(in, valIO, endChrom, organismInfo);
            }

            return result.extract();
        }catch(IOException ioe){
            throw new RuntimeException(ioe);
        }finally{
            if (in!=null)
                in.close();
        }
    }


    /**
     * Reads one item: a record gives (0, region on chrom), while a leading -1 or -2 gives that
     * marker with a null region and reads no further bytes. Start values below -2 are treated as
     * corruption.
     */
    private <T> Pair<Integer, ValuedRegion<T>> readRegion(DataInput in, ValueReader<T> valIO
            , int chrom, OrganismInfo organismInfo) throws IOException
    {
        int start = in.readInt();
        if (start != -1 && start != -2) {
            if (start < -2)
                throw new IOException("corrupted file");
            int end = in.readInt();
            T value = valIO.read(in);
            return Pair.create(0, ValuedRegions.create(
                    organismInfo, chrom, start, end, value));
        }else
            return Pair.create(start, null);
    }
    /**
     * The stream's counter starts at the channel's current position, so currentPosition values are
     * absolute file offsets that getInputAt can return to.
     */
    private PositionedDataOutputStream createEntry(String name, String type) throws IOException {
        FileChannel channel=df.createEntry(name, type);
        long start=channel.position();
        return new PositionedDataOutputStream(new BufferedOutputStream(Channels.newOutputStream(channel)), start);
    }

    /**
     * Opens a read stream at an absolute file offset, such as one taken from the index table.
     */
    private PositionedDataInputStream getInputAt(long position)  throws IOException {
        return getInput(df.getChannelAt(position));
    }

    private PositionedDataInputStream getInput(FileChannel channel) throws IOException{
        long position=channel.position();
        return new PositionedDataInputStream(new BufferedInputStream(Channels.newInputStream(channel)), position);
    }

    /**
     * Ordered (field name, type code) pairs tagging each entry; equality is list equality, so both
     * names and order matter. It is serialized as a count followed by a UTF name and an int code
     * per field.
     */
    private static class RecordDataLayout{
        private final List<Pair<String, Integer> > fields;
        /**
         * Computed once at construction, so the field list must not change afterwards or map
         * lookups would miss.
         */
        private final int hashCode;

        public void writeLayout(DataOutput out) throws IOException
        {
            out.writeInt(fields.size());
            for(Pair<String, Integer > f: fields){
                out.writeUTF(f.first);
                out.writeInt(f.second);
            }
        }

        public RecordDataLayout(List<Pair<String, Integer>> fieldTypes) {
            this.fields = fieldTypes;
            hashCode=fields.hashCode();
        }

        public RecordDataLayout(Pair<String, Integer>... fieldTypes)
        {
            this(Arrays.asList(fieldTypes));
        }

        public boolean equals(Object obj)
        {
            if (obj instanceof RecordDataLayout){
                RecordDataLayout r=(RecordDataLayout)obj;
                // Comparing the cached hashes first skips the list comparison whenever they
                // differ.
                return hashCode==r.hashCode && this.fields.equals(r.fields);
            }else return false;
        }

        public int hashCode()
        {
            return hashCode;
        }

        /**
         * Reads the form written by writeLayout, so the two methods must keep the same field order
         * and encoding.
         */
        public RecordDataLayout(DataInput in) throws IOException{
            int len=in.readInt();

            this.fields=new ArrayList<>(len);
            for(int i=0;i<len;++i) {
                String name = in.readUTF();
                int type = in.readInt();
                this.fields.add(Pair.create(name, type));
            }
            hashCode=fields.hashCode();
        }
    }

    /**
     * Decodes one record's value from the bytes after its start and end ints; it must consume
     * exactly the layout's bytes so the next record starts aligned.
     */
    private static interface ValueReader<T>
    {
        public T read(DataInput in) throws IOException;
    }

    /**
     * Write side: layout() is stored at the entry head and has to describe exactly what write
     * emits, while type() names the entry kind.
     */
    private static interface ValueFormat<T>
    {
        public void write(DataOutput out, T value) throws IOException;

        public String type();

        public RecordDataLayout layout();
    }

    private static class IntFormat implements ValueFormat<Integer>{
        @Override
        public RecordDataLayout layout(){
            return IntLayout;
        }

        @Override
        public void write(DataOutput out, Integer value) throws IOException {
            out.writeInt(value);
        }

        @Override
        public String type()
        {
            return "Integer";
        }
    }

    private static class IntValReader implements ValueReader<Integer>{
        @Override
        public Integer read(DataInput in) throws IOException {
            return in.readInt();
        }
    }

    /**
     * Reads a float-only record as a ChannelVal on channel 0.
     */
    private static class CVDoubleAsFloatReader implements ValueReader<ChannelVal>{
        @Override
        public ChannelVal read(DataInput in) throws IOException {
            double value=in.readFloat();
            return new ChannelVal(value, 0);}
    }

    private static class DoubleAsFloatReader implements ValueReader<Double>{
        @Override
        public Double read(DataInput in) throws IOException {
            return (double)in.readFloat();
        }
    }

    private static class ChannelValReader implements ValueReader<ChannelVal>{
        @Override
        public ChannelVal read(DataInput in) throws IOException {
            double value=in.readFloat();
            int channel=in.readInt();
            return new ChannelVal(value, channel);
        }
    }

    /**
     * Reads a float-plus-channel record as a Double; the channel int is still read so the stream
     * stays aligned.
     */
    private static class DChannelValReader implements ValueReader<Double>{
        @Override
        public Double read(DataInput in) throws IOException {
            double value=in.readFloat();
            in.readInt();//ignore the channel
            return value;
        }
    }

    /**
     * Stores Doubles as 4-byte floats, so any precision beyond float is lost on write.
     */
    private static class DoubleAsFloatIO implements ValueFormat<Double>{

        public Double read(DataInput in) throws IOException {
            return (double)in.readFloat();
        }

        @Override
        public void write(DataOutput out, Double value) throws IOException {
            out.writeFloat(value.floatValue());
        }

        @Override
        public RecordDataLayout layout(){
            return doubleLayout;
        }

        @Override
        public String type()
        {
            return "DoubleAsFloat";
        }
    }

    /**
     * Writes the channel layout with the channel always 0.
     */
    private static class DoubleAsChannel0Format implements ValueFormat<Double>{
        @Override
        public RecordDataLayout layout() {
            return channelValLayout;
        }

        @Override
        public void write(DataOutput out, Double value) throws IOException {
            out.writeFloat(value.floatValue());
            //channel 0
            out.writeInt(0);
        }

        @Override
        public String type(){
            return "ChannelVal";
        }
    }

    private static class ChannelValIO implements ValueFormat<ChannelVal>{
        @Override
        public RecordDataLayout layout(){
            return channelValLayout;
        }

        @Override
        public void write(DataOutput out, ChannelVal value) throws IOException {
            // The value is narrowed to float before writing.
            out.writeFloat((float)value.val);
            out.writeInt(value.channel);
        }

        @Override
        public String type(){
            return "ChannelVal";
        }
    }

    /**
     * One past the largest available chromosome number, so available {0, 3} gives 4; with none
     * available it returns 0.
     */
    private <T> int getChromCount(ValuedGenome<T> data){
        int maxChrom=-1;
        for(Integer i: data.availableChromosomes())
            if (i>maxChrom)maxChrom=i;
        return maxChrom+1;
    }

    /**
     * Holds a loaded index table and reads regions through the enclosing GenomeIO's data file,
     * which must stay open while the index is in use.
     */
    private class LocalGenomeIndex<T> implements GenomeIndex<T>{
        private final ValueReader<T> io;
        private final int spacing;
        private final long[][ ] positions;


        public LocalGenomeIndex(ValueReader<T> valIO, int entrySpacing, long[][] pos)
        {
            this.positions=pos;
            this.spacing=entrySpacing;
            this.io=valIO;
        }

        @Override
        public ValuedRegionList<T> readRegion(int chrom, double start, double end, OrganismInfo organismInfo)
        {
            return readRegion(chrom, start, chrom, end, organismInfo);
        }

        @Override
        public ValuedRegionList<T> readRegion(int startChrom, double startPos, int endChrom, double endPos,
                                              OrganismInfo organismInfo)
        {
            // A negative start chromosome is clamped to position 0 of chromosome 0.
            if (startChrom<0){
                startChrom=0;
                startPos=0;
            }
            if (startPos<0)
                startPos=0;

            // With no index row for startChrom, the entry holds no data there.
            if (startChrom>=positions.length) return ValuedRegionLists.createEmpty();
            int len=positions[startChrom].length;
            // The bucket is floor(startPos/spacing) clamped to the row: spacing 100000 and
            // startPos 250000 pick bucket 2, and with only 3 buckets startPos 950000 also picks 2.
            int posInd=Math.min(len-1, Math.max(0, (int)Math.floor(startPos/spacing)));
            return GenomeIO.this.readRegion(positions[startChrom][posInd], io, startChrom, startPos, endChrom, endPos,
                    organismInfo);
        }
    }

    /**
     * Layout: the row count, then every row's length, then all values row by row; {{5, 9}, {12}}
     * writes 2, 2, 1, then 5, 9, 12.
     */
    public static void write2DLongArray(DataOutput out, long[][] values) throws IOException{
        out.writeInt(values.length);
        for(long[] vs:values)
            out.writeInt(vs.length);
        for(long[] vs:values)
            for(long v:vs)out.writeLong(v);
    }

    /**
     * Negative counts are rejected as corruption before any array is allocated.
     */
    public static long[][] read2DLongArray(DataInput in) throws IOException{
        int size=in.readInt();
        if (size<0) throw new IllegalArgumentException("corrupted");
        long[][] result=new long[size][];

        for(int i=0;i<size;++i){
            int sz=in.readInt();
            if (sz<0)throw new IllegalArgumentException("corrupted");
            result[i]=new long[sz];
        }

        for(int i=0;i<result.length;++i)
            for(int j=0;j<result[i].length;++j)
                result[i][j]=in.readLong();
        return result;
    }

    /**
     * Each index entry sits beside its data entry under the data name plus "#index".
     */
    private static String indexName(String name){
        return name+"#index";
    }

    private static String vgType(ValueFormat io)
    {
        return "ValuedGenome:"+io.type();
    }

    public static String sampledGenomeType()
    {
        return "SampledGenome";
    }

    private static String vgIndexType(ValueFormat io)
    {
        return "VGIndex:"+io.type();
    }

    /**
     * Reads sample ranges from a sampled-genome entry; boundaryPositions holds chromCount+1
     * cumulative sample offsets and base is the file offset of sample 0.
     */
    private class LocalSampledGenomeIndex implements SampledGenomeIndex{
        final int bpPerEntry;
        final long base;
        final int[] boundaryPositions;

        LocalSampledGenomeIndex(int bpEntrySize, int[] boundaries, long basePosition)
        {
            bpPerEntry=bpEntrySize;
            this.boundaryPositions=boundaries;
            base=basePosition;
        }
        @Override
        public int bpPerEntry()
        {
            return bpPerEntry;
        }

        @Override
        public Pair<Integer, float[][]> readSection(int startChrom, double start, int endChrom, double end)
        {
            // Rejects negative start chromosomes and reversed ranges.
            if (startChrom<0 || startChrom>endChrom || (startChrom==endChrom && start>end))
                throw new IllegalArgumentException();
            // One slot per requested chromosome, empty by default; only the chromosomes actually
            // read are filled in.
            float[][] result=new float[endChrom-startChrom+1][0];//empty chromosomes

            // When startChrom is at or past the stored chromosome count, every slot stays empty.
            if (startChrom+1>=boundaryPositions.length)
                return Pair.create(0, result);//empty area

            // The start rounds down and the end rounds up to whole samples: with bpPerEntry 1000,
            // start 2500 and end 7200 read offsets 2 up to 8, returned with position 2000.
            int startOffset=Math.max(0, (int)Math.floor(start/bpPerEntry));
            int actualStartChrom;
            int actualStartOffset;

            // A start past the end of its chromosome moves to offset 0 of the next chromosome.
            if (startOffset>=chromSize(startChrom)){
                actualStartChrom=startChrom+1;
                actualStartOffset=0;
            }else{
                actualStartChrom=startChrom;
                actualStartOffset=startOffset;
            }



            int endOffset=Math.max(0, (int)Math.ceil(end/bpPerEntry));
            int actualEndChrom;
            int actualEndOffset;
            // An end chromosome beyond the stored ones reads up to the last stored sample, because
            // chromSize gives 0 there.
            if (endChrom+1>=boundaryPositions.length){
                actualEndChrom=boundaryPositions.length-1;
                actualEndOffset=chromSize(endChrom);
            }else if (endOffset>chromSize(endChrom)){
                actualEndChrom=endChrom;
                actualEndOffset=chromSize(endChrom);
            }else{
                actualEndChrom=endChrom;
                actualEndOffset=endOffset;
            }
            // The start moved past the end, so nothing lies in range.
            if (actualStartChrom>actualEndChrom)
                return Pair.create(0, result);//empty area

            try {
                //main values
                float[][] vals = localRead(actualStartChrom, actualStartOffset, actualEndChrom, actualEndOffset);

                // Read arrays go into their chromosomes' slots, leaving empty arrays before them
                // when the start moved forward.
                System.arraycopy(vals, 0, result, actualStartChrom - startChrom, vals.length);

                // The first element is the position of the first returned sample on the first
                // chromosome read.
                return Pair.create(actualStartOffset*bpPerEntry, result);
            }catch(IOException ioe){
                throw new RuntimeException(ioe);
            }
        }

        private float[][] localRead(int startChrom, int startOffset, int endChrom, int endOffset) throws IOException
        {
            PositionedDataInputStream in = null;
            try {
                // Flat sample indices are the chromosome's offset plus the in-chromosome offset,
                // and each sample sits 4 bytes apart from base.
                int startIndex = boundaryPositions[startChrom] + startOffset;
                int endIndex = boundaryPositions[endChrom] + endOffset;

                in = getInputAt(base + 4 * startIndex);
                // All samples in range are read in one pass, then split per chromosome.
                float[] values = new float[endIndex - startIndex];
                for (int i = 0; i < values.length; ++i)
                    values[i] = in.readFloat();

                if (startChrom == endChrom)
                    return new float[][]{values};

                float[][] result = new float[endChrom - startChrom + 1][];
                // The first chromosome loses its first startOffset samples, middle chromosomes
                // stay whole, and the last keeps endOffset samples.
                result[0] = new float[boundaryPositions[startChrom + 1] - boundaryPositions[startChrom] - startOffset];
                System.arraycopy(values, 0, result[0], 0, result[0].length);
                int current = result[0].length;
                for (int i = startChrom + 1; i < endChrom; ++i) {
                    float[] vals = new float[boundaryPositions[i + 1] - boundaryPositions[i]];
                    System.arraycopy(values, current, vals, 0, vals.length);
                    result[i - startChrom] = vals;
                    current += vals.length;
                }
                float[] vals = new float[endOffset];
                System.arraycopy(values, current, vals, 0, vals.length);
                result[endChrom - startChrom] = vals;
                current += vals.length;

                assert (current == values.length);

                return result;
            }finally{
                if (in!=null)
                    in.close();
            }
        }

        private int chromSize(int chrom)
        {
            // Chromosomes outside the offset table have size 0.
            if (chrom+1>= boundaryPositions.length) return 0;
            return boundaryPositions[chrom+1]-boundaryPositions[chrom];
        }

        @Override
        public Pair<Integer, float[]> readSection(int chrom, double start, double end)
        {
            // Single-chromosome form: that chromosome's array is slot 0 of the multi-chromosome
            // result.
            Pair<Integer, float[][]> result=readSection(chrom, start, chrom, end);
            return Pair.create(result.first, result.second[0]);
        }
    }
}
