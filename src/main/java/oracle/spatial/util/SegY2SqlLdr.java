/*
 * Converts a SEG-Y seismic file into three outputs: one CSV line per trace sample, one CSV line
 * per trace header, and a readable text report. The stream is consumed strictly in order. First
 * come the 3200-byte textual header, then the 400-byte binary header, then any extended textual
 * headers, then repeated pairs of a 240-byte trace header and its sample body, and finally any
 * leftover bytes, which are only counted. The binary header supplies the revision, the sample
 * format code and the extended header count. Each trace header supplies the sample count that
 * sizes the body read right after it.
 */
package oracle.spatial.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** This is a quick-n-dirty, non-object relational implementation of a SEG-Y parser.
  */
public class SegY2SqlLdr {
  /** Read a bufferedInputStream, converting it into master CSV data, a separate header file, and an information file; including textual file header, binary file header and data trace header information.
      Report the processing time.
      @param input Must support mark and reset, as one over a BufferedInputStream does.
      @param infoOut File header and readFile summary (such as time taken to read the file) is sent here.
      @throws IOException Given that the read (file -> bufferedInputStream) was successful, not a likely exception.
    */
  public static void readFile(DataInputStream input, BufferedOutputStream bodyOut, BufferedOutputStream headerOut, PrintStream infoOut, long maxTraces)
    throws IOException
  {
    // Wall-clock start for the timing and throughput lines printed at the end; it includes header
    // parsing and all output writing, not only trace decoding.
    long startTime=System.currentTimeMillis();
    // The textual header must be read first because the stream is sequential; passing false and 0
    // selects the plain "Textual File Header:" title instead of a numbered extended one.
    TextualFileHeader.readTextualFileHeader(input,infoOut,false,0);
    // The binary header is parsed right after the 3200 textual bytes. Its constructor throws a
    // RuntimeException for any revision other than 1.0, or for a variable-length flag, so such
    // files stop here before any trace is read.
    BinaryFileHeader bfh=new BinaryFileHeader(input,infoOut);
    // Extended textual headers follow the binary header and use the same 40-by-80 layout; the
    // count is a signed short, so zero or a negative value reads none. Numbering starts at 1 so
    // the report titles read "Extended Textual File Header 1:" and so on.
    for(int i=0; i<bfh.m_numberOfExtendedTextualFileHeaderRecords; i++) {
      TextualFileHeader.readTextualFileHeader(input,infoOut,true,i+1);
    }
    long dataTraceHeaderCounter=0;
    long samplesTotalCounter=0;
    // The loop runs until the end of input, which is found by reading one byte and stepping back
    // (available() may say 0 on a pipe before its end), and stops early once maxTraces traces are
    // read. If maxTraces is 0 or less, no trace is read. Whatever is left over is counted by
    // readRestOfFile below.
    while(true) {
      input.mark(1);
      if(input.read()<0) break;
      input.reset();
      if(dataTraceHeaderCounter>=maxTraces) break;
      // The header must be read before its body, because the body length comes from this header's
      // sample count. The 0-based counter is passed in so that only the first trace header is
      // printed to the report.
      DataTraceHeader h=new DataTraceHeader(input,headerOut,infoOut,dataTraceHeaderCounter,bfh.m_version);
      dataTraceHeaderCounter++;
      // The per-trace sample count is a short, widened here into a long total so that many traces
      // cannot overflow the sum.
      samplesTotalCounter+=h.m_numberOfSamplesInThisTrace;
      // The object is built only for its side effect: the constructor reads the body bytes and
      // writes the sample CSV lines. The format code comes from the binary file header and is
      // shared by every trace.
      new DataTraceBody(input,bodyOut,h,bfh.m_dataSampleFormatCode);
    }
    infoOut.format("# of Data Traces:   %,20d%n",dataTraceHeaderCounter);
    infoOut.format("Total # of samples: %,20d%n",samplesTotalCounter);
    // Runs after the trace loop so any trailing bytes are reported. When the loop stopped at
    // maxTraces, the unread traces are counted here as plain bytes.
    readRestOfFile(input,infoOut);
    long stopTime=System.currentTimeMillis();
    // Milliseconds are divided by 1e3 to print seconds; for example, 1500 ms prints as 1.500.
    infoOut.format("Total time, s:      %,24.3f%n",(stopTime-startTime)/1e3);
    // elapsed time may be 0 ms for small inputs
    infoOut.format("# Samples / s:      %,20d%n",1000L*samplesTotalCounter/Math.max(1L,stopTime-startTime));
    // All three outputs are flushed and closed here, so a caller must not write to them after this
    // method returns, even on success.
    bodyOut.flush(); bodyOut.close();
    headerOut.flush(); headerOut.close();
    infoOut.flush(); infoOut.close();
  }
  /**
   * Groups the reader for the fixed-size text blocks. It has no state; each call consumes exactly
   * 3200 bytes and echoes them to the report.
   */
  protected static class TextualFileHeader {
    /**
     * Reads one 3200-byte text block and prints it as 40 rows of 80 characters. The extended flag
     * and number only change the title line. A stream that ends early raises EOFException from
     * readFully.
     */
    protected static void readTextualFileHeader(DataInputStream input, PrintStream infoOut, boolean extended, int extendedTextualFileHeaderNumber)
      throws IOException
    {
      // 80 columns times 40 rows gives 3200 bytes, the size of both the main and each extended
      // textual header.
      final int STRW=80;
      final int STRH=40;
      byte[] textualFileHeaderStringBytes=new byte[STRW];
      if(extended) infoOut.println("Extended Textual File Header "+extendedTextualFileHeaderNumber+":");
      else infoOut.println("Textual File Header:");
      infoOut.println("--------------------------------------------------------------------------------");
      for(int y=0; y<STRH; y++) {
        input.readFully(textualFileHeaderStringBytes,0,STRW);
        // Bytes are decoded with the platform default charset, and a "|" is appended after each
        // row so trailing spaces stay visible in the report.
        infoOut.print(new String(textualFileHeaderStringBytes));
        infoOut.println("|");
      }
      infoOut.println("--------------------------------------------------------------------------------");
    }
  }
  /**
   * Parses the 400 bytes that follow the textual header and keeps the fields the rest of the
   * parser needs. Each field is decoded as big-endian, and every byte it covers is marked in a
   * parallel analyzed array. Any nonzero byte that no decoder claimed can then be listed in the
   * report.
   */
  private static class BinaryFileHeader {
    protected final double m_version;
    protected final int m_jobIdentificationNumber;
    protected final short m_sampleIntervalInMicroseconds;
    protected final short m_numberOfSamplesPerDataTrace;
    protected final short m_dataSampleFormatCode;
    protected final short m_traceSortingCode;
    protected final short m_measurementSystem;
    protected final short m_fixedLengthTraceFlag;
    protected final short m_numberOfExtendedTextualFileHeaderRecords;
    protected BinaryFileHeader(DataInputStream input, PrintStream infoOut)
      throws IOException
    {
      final int BFH_LEN=400;
      byte[] binaryFileHeaderBytes=new byte[BFH_LEN];
      // One flag per header byte, all starting false; each determine method sets the flags for the
      // bytes it decodes.
      boolean[] analyzed=new boolean[binaryFileHeaderBytes.length]; for(int i=0; i<binaryFileHeaderBytes.length; i++) analyzed[i]=false;
      input.readFully(binaryFileHeaderBytes,0,binaryFileHeaderBytes.length);
      // Version is decoded first because every later decoder takes it and throws unless it equals
      // 1.0. A 2.0 file is therefore accepted here but rejected by the next call.
      m_version=determineVersion(binaryFileHeaderBytes,analyzed);
      m_jobIdentificationNumber=determineJobIdentificationNumber(binaryFileHeaderBytes,analyzed,m_version);
      m_sampleIntervalInMicroseconds=determineSampleIntervalInMicroseconds(binaryFileHeaderBytes,analyzed,m_version);
      m_numberOfSamplesPerDataTrace=determineNumberOfSamplesPerDataTrace(binaryFileHeaderBytes,analyzed,m_version);
      m_dataSampleFormatCode=determineDataSampleFormatCode(binaryFileHeaderBytes,analyzed,m_version);
      m_traceSortingCode=determineTraceSortingCode(binaryFileHeaderBytes,analyzed,m_version);
      m_measurementSystem=determineMeasurementSystem(binaryFileHeaderBytes,analyzed,m_version);
      m_fixedLengthTraceFlag=determineFixedLengthTraceFlag(binaryFileHeaderBytes,analyzed,m_version);
      m_numberOfExtendedTextualFileHeaderRecords=determineNumberOfExtendedTextualFileHeaderRecords(binaryFileHeaderBytes,analyzed,m_version);
      infoOut.println();
      infoOut.println("Binary File Header:");
      infoOut.println("--------------------------------------------------------------------------------");
      infoOut.format("SEG-Y Version: ...................................................... %10.1f%n",m_version);
      infoOut.format("Job Identification #: ............................................... %,10d%n",m_jobIdentificationNumber);
      infoOut.format("Sample Interval in Microseconds: .................................... %,10d%n",m_sampleIntervalInMicroseconds);
      infoOut.format("# of Samples/Data Trace: ............................................ %,10d%n",m_numberOfSamplesPerDataTrace);
      infoOut.format("Fixed Length Trace Flag: ............................................ %,10d%n",m_fixedLengthTraceFlag);
      infoOut.println("           (0 = Variable Sample Interval and # of Samples/DataTrace,");
      infoOut.println("            1 = Fixed Sample Interval and # of Samples/Data Trace)");
      infoOut.format("Data Sample Format Code: ............................................ %,10d%n",m_dataSampleFormatCode);
      infoOut.println("           (1 = 4-byte IBM floating point,");
      infoOut.println("            2 = 4-byte, two's complement integer,");
      infoOut.println("            3 = 2-byte, two's complement integer,");
      infoOut.println("            4 = 4-byte fixed-point with gain (obsolete),");
      infoOut.println("            5 = 4-byte IEEEfloating-point,");
      infoOut.println("            6 = Not currently used,");
      infoOut.println("            7 = Not currently used,");
      infoOut.println("            8 = 1-byte, two's complement integer)");
      infoOut.format("Trace Sorting Code: ................................................. %,10d%n",m_traceSortingCode);
      infoOut.println("          (-1 = Other,");
      infoOut.println("            0 = Unknown,");
      infoOut.println("            1 = As recorded (no sorting),");
      infoOut.println("            2 = CDP ensemble,");
      infoOut.println("            3 = Single fold continuous profile,");
      infoOut.println("            4 = Horizontally Stacked,");
      infoOut.println("            5 = Common source point,");
      infoOut.println("            6 = Common receiver point,");
      infoOut.println("            7 = Common offset point,");
      infoOut.println("            8 = Common mid-point,");
      infoOut.println("            9 = Common conversion point)");
      infoOut.format("Measurement System: ................................................. %,10d%n",m_measurementSystem);
      infoOut.println("           (1 = Meter,");
      infoOut.println("            2 = Feet)");
      infoOut.format("# Of Extended Textual File Header Records: .......................... %,10d%n",m_numberOfExtendedTextualFileHeaderRecords);
      infoOut.println("--------------------------------------------------------------------------------");
      infoOut.println("Not yet analyzed:");
      // Lists every nonzero byte no decoder marked, numbered by 1-based position in the whole
      // file. For example, header index 20 prints as 3221, since 3200 textual bytes come before
      // it.
      for(int i=0; i<binaryFileHeaderBytes.length; i++) if(binaryFileHeaderBytes[i]!=0 && !analyzed[i]) infoOut.println((3200+i+1)+": "+binaryFileHeaderBytes[i]);
      infoOut.println("--------------------------------------------------------------------------------");
    }
    /**
     * Reads the revision from header bytes 300 and 301 as a major and a minor byte. Only 1.0 and
     * 2.0 are returned; any other pair throws with the two raw byte values in the message.
     */
    private static double determineVersion(byte[] binaryFileHeaderBytes, boolean[] analyzed) {
      analyzed[301]=true;
      analyzed[300]=true;
      if(binaryFileHeaderBytes[300]==1 && binaryFileHeaderBytes[301]==0) return 1.0;
      if(binaryFileHeaderBytes[300]==2 && binaryFileHeaderBytes[301]==0) return 2.0;
      throw new RuntimeException("Don't know SEG-Y Rev "+binaryFileHeaderBytes[300]+"."+binaryFileHeaderBytes[301]);
    }
    /**
     * Decodes header bytes 0 to 3 as a big-endian signed int; for example, bytes 00 00 00 2A give
     * 42.
     */
    private static int determineJobIdentificationNumber(byte[] binaryFileHeaderBytes, boolean[] analyzed, double version) {
      if(1.0!=version) throw new RuntimeException("Not sure Job Identification Number applies to version "+version);
      analyzed[3]=true;
      analyzed[2]=true;
      analyzed[1]=true;
      analyzed[0]=true;
      return(ByteBuffer.wrap(binaryFileHeaderBytes,0,4).order(ByteOrder.BIG_ENDIAN).getInt());
    }
    /**
     * Decodes bytes 16 and 17 as a signed short, so values above 32767 come back negative.
     */
    private static short determineSampleIntervalInMicroseconds(byte[] binaryFileHeaderBytes, boolean[] analyzed, double version) {
      if(1.0!=version) throw new RuntimeException("Not sure Sample Interval applies to version "+version);
      analyzed[17]=true;
      analyzed[16]=true;
      return(ByteBuffer.wrap(binaryFileHeaderBytes,16,2).order(ByteOrder.BIG_ENDIAN).getShort());
    }
    /**
     * Decodes bytes 20 and 21; this file-wide count is reported but never used to size traces,
     * which use each trace header's own count instead.
     */
    private static short determineNumberOfSamplesPerDataTrace(byte[] binaryFileHeaderBytes, boolean[] analyzed, double version) {
      if(1.0!=version) throw new RuntimeException("Not sure Number Of Samples Per Data Trace applies to version "+version);
      analyzed[21]=true;
      analyzed[20]=true;
      return(ByteBuffer.wrap(binaryFileHeaderBytes,20,2).order(ByteOrder.BIG_ENDIAN).getShort());
    }
    /**
     * Decodes bytes 24 and 25. The value selects the sample width and decoding in DataTraceBody:
     * code 3 is 2 bytes, code 8 is 1 byte, and any other code is treated as 4 bytes.
     */
    private static short determineDataSampleFormatCode(byte[] binaryFileHeaderBytes, boolean[] analyzed, double version) {
      if(1.0!=version) throw new RuntimeException("Not sure Data Sample Format Code applies to version "+version);
      analyzed[25]=true;
      analyzed[24]=true;
      return(ByteBuffer.wrap(binaryFileHeaderBytes,24,2).order(ByteOrder.BIG_ENDIAN).getShort());
    }
    private static short determineTraceSortingCode(byte[] binaryFileHeaderBytes, boolean[] analyzed, double version) {
      if(1.0!=version) throw new RuntimeException("Not sure Trace Sorting Code applies to version "+version);
      analyzed[29]=true;
      analyzed[28]=true;
      return(ByteBuffer.wrap(binaryFileHeaderBytes,28,2).order(ByteOrder.BIG_ENDIAN).getShort());
    }
    private static short determineMeasurementSystem(byte[] binaryFileHeaderBytes, boolean[] analyzed, double version) {
      if(1.0!=version) throw new RuntimeException("Not sure Measurement System applies to version "+version);
      analyzed[55]=true;
      analyzed[54]=true;
      return(ByteBuffer.wrap(binaryFileHeaderBytes,54,2).order(ByteOrder.BIG_ENDIAN).getShort());
    }
    /**
     * Decodes bytes 302 and 303; any nonzero value is accepted and returned.
     */
    private static short determineFixedLengthTraceFlag(byte[] binaryFileHeaderBytes, boolean[] analyzed, double version) {
      if(1.0!=version) throw new RuntimeException("Not sure Fixed Length Trace Flag applies to version "+version);
      analyzed[303]=true;
      analyzed[302]=true;
      short b=ByteBuffer.wrap(binaryFileHeaderBytes,302,2).order(ByteOrder.BIG_ENDIAN).getShort(); // Fixed Length Trace Flag -- 0 = Variable Length, 1 = Fixed Length
      // Zero is refused because the body reader relies on a fixed sample format and a per-trace
      // count, and it does not handle variable layouts.
      if(b==0) throw new RuntimeException("Currently not allowing variable Sample Interval and # of Samples/Data Trace");
      return(b);
    }
    /**
     * Decodes bytes 304 and 305; readFile uses this value as the loop bound for reading extended
     * textual headers.
     */
    private static short determineNumberOfExtendedTextualFileHeaderRecords(byte[] binaryFileHeaderBytes, boolean[] analyzed, double version) {
      if(1.0!=version) throw new RuntimeException("Not sure Number Of Extended Textual File Header Records applies to version "+version);
      analyzed[305]=true;
      analyzed[304]=true;
      return(ByteBuffer.wrap(binaryFileHeaderBytes,304,2).order(ByteOrder.BIG_ENDIAN).getShort());
    }
  }
  /**
   * This reads one trace body and writes one CSV line per sample: file trace sequence number,
   * 0-based sample index, sample value. For example, "17, 0, -42" is the first sample of the trace
   * with sequence number 17. Samples of format codes 1 (IBM) and 5 (IEEE) are written as floating
   * point numbers, the others as integers.
   */
  private static class DataTraceBody {
    /**
     * The header that sized this body is kept so the trace it belongs to can be reached from the
     * body object.
     */
    protected final DataTraceHeader m_header;
    protected DataTraceBody(DataInputStream input, BufferedOutputStream bodyOut, DataTraceHeader header, short dataSampleFormatCode)
      throws IOException
    {
      m_header=header;
      // The body size is the header's sample count times the sample size of the format code: 2
      // bytes for code 3, 1 for code 8, 4 for the others. For example, 1500 samples of code 3 take
      // 3000 bytes.
      final int size=dataSampleFormatCode==3?2:dataSampleFormatCode==8?1:4;
      // The whole body is read in one call. For example, 1000 samples of code 1 take 4000 bytes,
      // and a short stream raises EOFException from readFully.
      byte[] data=new byte[size*header.m_numberOfSamplesInThisTrace]; // samples are big-endian
      input.readFully(data,0,data.length);
      for(int x=0; x<header.m_numberOfSamplesInThisTrace; x++) {
        // Each sample gets its own big-endian view of its slice of the body array, so the getters
        // below start at offset 0 of that slice.
        final ByteBuffer b=ByteBuffer.wrap(data,size*x,size).order(ByteOrder.BIG_ENDIAN);
        final Number sample;
        if(size==2) sample=b.getShort();
        else if(size==1) sample=b.get();
        else if(dataSampleFormatCode==5) sample=b.getFloat();
        // IBM float: sign bit, 7-bit exponent of 16 biased by 64, 24-bit fraction.
        else if(dataSampleFormatCode==1) { final int i=b.getInt(); sample=(i<0?-1.0:1.0)*(i&0xffffff)*Math.pow(16,((i>>>24)&0x7f)-70); }
        else sample=b.getInt();
        // The sample text comes from the boxed number's toString, so IBM values print as doubles,
        // IEEE values as floats, and the others as plain integers. The line is encoded with the
        // platform default charset.
        bodyOut.write((""+header.m_traceSequenceNumberWithinSegYFile+", "+x+", "+sample+"\n").getBytes());
      }
    }
  }
  /**
   * Parses one 240-byte trace header and keeps the decoded fields used by the report and the
   * header CSV. Coordinate fields are scaled by the header's own scalar as they are decoded. The
   * constructor also writes this trace's CSV line, and for the first trace only it writes the
   * report block.
   */
  private static class DataTraceHeader {
    protected final int m_traceSequenceNumberWithinLine;
    protected final int m_traceSequenceNumberWithinSegYFile;
    protected final int m_originalFieldRecordNumber;
    protected final int m_energySourcePointNumber;
    protected final int m_ensembleNumber;
    protected final short m_traceIdentificationCode;
    protected final short m_dataUse;
    protected final short m_scalarToBeAppliedToHeader;
    protected final double m_sourceCoordinateX;
    protected final double m_sourceCoordinateY;
    protected final double m_groupCoordinateX;
    protected final double m_groupCoordinateY;
    protected final short m_coordinateUnit;
    protected final short m_lagTimeA;
    protected final short m_delayRecordingTime;
    protected final short m_numberOfSamplesInThisTrace;
    protected final short m_sampleIntervalInMicroseconds;
    protected final double m_xCoordOfEnsemblePosOfThisTrace;
    protected final double m_yCoordOfEnsemblePosOfThisTrace;
    protected final int m_inlineNumberFor3dPoststack;
    protected final int m_crosslineNumberFor3dPoststack;
    protected final int m_shotpointNumber;
    /**
     * The 0-based position of this header in the file, as counted by readFile; it decides whether
     * the report block is printed.
     */
    protected final long m_dataTraceHeaderNum;
    protected DataTraceHeader(DataInputStream input, BufferedOutputStream headerOut, PrintStream infoOut, long dataTraceHeaderNum, double version)
      throws IOException
    {
      m_dataTraceHeaderNum=dataTraceHeaderNum;
      final int TH_LEN=240;
      // Flags the header bytes that a decoder has consumed, used for the "Not yet analyzed"
      // listing of the first trace.
      boolean[] analyzed=new boolean[TH_LEN]; for(int i=0; i<analyzed.length; i++) analyzed[i]=false;
      byte[] dataTraceHeaderBytes=new byte[TH_LEN];
      input.readFully(dataTraceHeaderBytes,0,dataTraceHeaderBytes.length);
      m_traceSequenceNumberWithinLine=determineTraceSequenceNumberWithinLine(dataTraceHeaderBytes,analyzed,version);
      m_traceSequenceNumberWithinSegYFile=determineTraceSequenceNumberWithinSegYFile(dataTraceHeaderBytes,analyzed,version);
      m_originalFieldRecordNumber=determineOriginalFieldRecordNumber(dataTraceHeaderBytes,analyzed,version);
      m_energySourcePointNumber=determineEnergySourcePointNumber(dataTraceHeaderBytes,analyzed,version);
      m_ensembleNumber=determineEnsembleNumber(dataTraceHeaderBytes,analyzed,version);
      m_traceIdentificationCode=determineTraceIdentificationCode(dataTraceHeaderBytes,analyzed,version);
      m_dataUse=determineDataUse(dataTraceHeaderBytes,analyzed,version);
      // The scalar must be decoded before the six coordinate fields, since each of them is
      // multiplied by it.
      m_scalarToBeAppliedToHeader=determineScalarToBeAppliedToHeader(dataTraceHeaderBytes,analyzed,version);
      m_sourceCoordinateX=determineSourceCoordinateX(dataTraceHeaderBytes,analyzed,version,m_scalarToBeAppliedToHeader);
      m_sourceCoordinateY=determineSourceCoordinateY(dataTraceHeaderBytes,analyzed,version,m_scalarToBeAppliedToHeader);
      m_groupCoordinateX=determineGroupCoordinateX(dataTraceHeaderBytes,analyzed,version,m_scalarToBeAppliedToHeader);
      m_groupCoordinateY=determineGroupCoordinateY(dataTraceHeaderBytes,analyzed,version,m_scalarToBeAppliedToHeader);
      m_coordinateUnit=determineCoordinateUnit(dataTraceHeaderBytes,analyzed,version);
      m_lagTimeA=determineLagTimeA(dataTraceHeaderBytes,analyzed,version);
      m_delayRecordingTime=determineDelayRecordingTime(dataTraceHeaderBytes,analyzed,version);
      // This count sizes the body read next in readFile, and it is added to the total sample count
      // there.
      m_numberOfSamplesInThisTrace=determineNumberOfSamplesInThisTrace(dataTraceHeaderBytes,analyzed,version);
      m_sampleIntervalInMicroseconds=determineSampleIntervalInMicroseconds(dataTraceHeaderBytes,analyzed,version);
      m_xCoordOfEnsemblePosOfThisTrace=determineXCoordOfEnsemblePosOfThisTrace(dataTraceHeaderBytes,analyzed,version,m_scalarToBeAppliedToHeader);
      m_yCoordOfEnsemblePosOfThisTrace=determineYCoordOfEnsemblePosOfThisTrace(dataTraceHeaderBytes,analyzed,version,m_scalarToBeAppliedToHeader);
      m_inlineNumberFor3dPoststack=determineInlineNumberFor3dPoststack(dataTraceHeaderBytes,analyzed,version);
      m_crosslineNumberFor3dPoststack=determineCrosslineNumberFor3dPoststack(dataTraceHeaderBytes,analyzed,version);
      m_shotpointNumber=determineShotpointNumber(dataTraceHeaderBytes,analyzed,version);
      // Only trace 0 is printed in detail, which keeps the report a fixed size no matter how many
      // traces the file holds.
      if(m_dataTraceHeaderNum==0) {
        infoOut.println();
        infoOut.println("Data Trace Header "+m_dataTraceHeaderNum+":");
        infoOut.println("--------------------------------------------------------------------------------");
        infoOut.format("Trace Sequence # Within Line: ................................... %,14d%n", m_traceSequenceNumberWithinLine);
        infoOut.format("Trace Sequence # Within SegY File: .............................. %,14d%n", m_traceSequenceNumberWithinSegYFile);
        infoOut.format("Original Field Record #: ........................................ %,14d%n", m_originalFieldRecordNumber);
        infoOut.format("Energy Source Point #: .......................................... %,14d%n", m_energySourcePointNumber);
        infoOut.format("Ensemble #: ..................................................... %,14d%n", m_ensembleNumber);
        infoOut.format("Trace Identification Code: ...................................... %,14d%n", m_traceIdentificationCode);
        infoOut.format("Data Use: ....................................................... %,14d%n", m_dataUse);
        infoOut.println("           (1 = Production,");
        infoOut.println("            2 = Test)");
        infoOut.format("Scalar To Be Applied To Header: ................................. %,14d%n", m_scalarToBeAppliedToHeader);
        infoOut.format("Source Coordinate X: ............................................ %,14.2f%n", m_sourceCoordinateX);
        infoOut.format("Source Coordinate Y: ............................................ %,14.2f%n", m_sourceCoordinateY);
        infoOut.format("Group Coordinate X: ............................................. %,14.2f%n", m_groupCoordinateX);
        infoOut.format("Group Coordinate Y: ............................................. %,14.2f%n", m_groupCoordinateY);
        infoOut.format("Coordinate Unit: ................................................ %,14d%n", m_coordinateUnit);
        infoOut.println("           (1 = Length (meters or feet),");
        infoOut.println("            2 = Seconds of Arc,");
        infoOut.println("            3 = Decimal Degrees,");
        infoOut.println("            4 = Degrees, Minutes, Seconds (DMS))");
        infoOut.format("Lag Time A: ..................................................... %,14d%n", m_lagTimeA);
        infoOut.format("Delay Recording Time: ........................................... %,14d%n", m_delayRecordingTime);
        infoOut.format("# Of Samples In This Trace: ..................................... %,14d%n", m_numberOfSamplesInThisTrace);
        infoOut.format("Sample Interval In Microseconds: ................................ %,14d%n", m_sampleIntervalInMicroseconds);
        infoOut.format("X Coord Of Ensemble Pos Of This Trace: .......................... %,14.2f%n", m_xCoordOfEnsemblePosOfThisTrace);
        infoOut.format("Y Coord Of Ensemble Pos Of This Trace: .......................... %,14.2f%n", m_yCoordOfEnsemblePosOfThisTrace);
        infoOut.format("Inline # For 3d Poststack: ...................................... %,14d%n", m_inlineNumberFor3dPoststack);
        infoOut.format("Crossline # For 3d Poststack: ................................... %,14d%n", m_crosslineNumberFor3dPoststack);
        infoOut.format("Shotpoint #: .................................................... %,14d%n", m_shotpointNumber);
        infoOut.println("--------------------------------------------------------------------------------");
        infoOut.println("Not yet analyzed:");
        // Byte positions here are 1-based within the 240-byte trace header, unlike the binary
        // header listing, which counts from the start of the file.
        for(int i=0; i<dataTraceHeaderBytes.length; i++) if(dataTraceHeaderBytes[i]!=0 && !analyzed[i]) infoOut.println((i+1)+": "+dataTraceHeaderBytes[i]);
        infoOut.println("--------------------------------------------------------------------------------");
      }
      // The CSV columns put the file sequence number first, then the line sequence number, which
      // differs from the field order above. Data use and coordinate unit are written as text
      // labels, not codes. The array lookups need a data use of 0 to 2 and a coordinate unit of 0
      // to 3, where 0 is unset; unit 4 has already been rejected by determineCoordinateUnit.
      headerOut.write((""+m_traceSequenceNumberWithinSegYFile+", "+m_traceSequenceNumberWithinLine+", "+
                       m_originalFieldRecordNumber+", "+m_energySourcePointNumber+", "+m_ensembleNumber+", "+
                       m_traceIdentificationCode+","+DATA_USES[m_dataUse]+", "+m_sourceCoordinateX+", "+
                       m_sourceCoordinateY+", "+m_groupCoordinateX+", "+m_groupCoordinateY+","+COORDINATE_UNITS[m_coordinateUnit]+", "+
                       m_lagTimeA+", "+m_delayRecordingTime+", "+m_numberOfSamplesInThisTrace+", "+m_sampleIntervalInMicroseconds+", "+
                       m_xCoordOfEnsemblePosOfThisTrace+", "+m_yCoordOfEnsemblePosOfThisTrace+", "+
                       m_inlineNumberFor3dPoststack+", "+m_crosslineNumberFor3dPoststack+", "+
                       m_shotpointNumber+"\n").getBytes());
    }
    /**
     * Index is the code; code 0 means the field is unset.
     */
    private static final String[] DATA_USES={"Unknown","Production","Test"};
    /**
     * Index 4 exists for completeness, but determineCoordinateUnit throws for that code, so only
     * the first four labels are ever used.
     */
    private static final String[] COORDINATE_UNITS={"Unknown","Length (meters or feet)","Seconds of Arc","Decimal Degrees","Degrees, Minutes, Seconds (DMS)"};
    /**
     * Decodes trace header bytes 0 to 3 as a big-endian int; the trace decoders share the same
     * version guard and analyzed marking as the binary header decoders.
     */
    protected static int determineTraceSequenceNumberWithinLine(byte[] dataTraceHeaderBytes, boolean[] analyzed, double version) {
      if(1.0!=version) throw new RuntimeException("Not sure Trace Sequence Number Within Line (Trace Header) applies to version "+version);
      analyzed[3]=true;
      analyzed[2]=true;
      analyzed[1]=true;
      analyzed[0]=true;
      return(ByteBuffer.wrap(dataTraceHeaderBytes,0,4).order(ByteOrder.BIG_ENDIAN).getInt());
    }
    /**
     * Bytes 4 to 7; this value becomes the first column of both the header CSV and every sample
     * CSV line for this trace.
     */
    protected static int determineTraceSequenceNumberWithinSegYFile(byte[] dataTraceHeaderBytes, boolean[] analyzed, double version) {
      if(1.0!=version) throw new RuntimeException("Not sure Trace Sequence Number Within SegY File (Trace Header) applies to version "+version);
      analyzed[7]=true;
      analyzed[6]=true;
      analyzed[5]=true;
      analyzed[4]=true;
      return(ByteBuffer.wrap(dataTraceHeaderBytes,4,4).order(ByteOrder.BIG_ENDIAN).getInt());
    }
    protected static int determineOriginalFieldRecordNumber(byte[] dataTraceHeaderBytes, boolean[] analyzed, double version) {
      if(1.0!=version) throw new RuntimeException("Not sure Original Field Record Number (Trace Header) applies to version "+version);
      analyzed[11]=true;
      analyzed[10]=true;
      analyzed[9]=true;
      analyzed[8]=true;
      return(ByteBuffer.wrap(dataTraceHeaderBytes,8,4).order(ByteOrder.BIG_ENDIAN).getInt());
    }
    protected static int determineEnergySourcePointNumber(byte[] dataTraceHeaderBytes, boolean[] analyzed, double version) {
      if(1.0!=version) throw new RuntimeException("Not sure Energy Source Point Number (Trace Header) applies to version "+version);
      analyzed[19]=true;
      analyzed[18]=true;
      analyzed[17]=true;
      analyzed[16]=true;
      return(ByteBuffer.wrap(dataTraceHeaderBytes,16,4).order(ByteOrder.BIG_ENDIAN).getInt());
    }
    protected static int determineEnsembleNumber(byte[] dataTraceHeaderBytes, boolean[] analyzed, double version) {
      if(1.0!=version) throw new RuntimeException("Not sure Ensemble Number (Trace Header) applies to version "+version);
      analyzed[23]=true;
      analyzed[22]=true;
      analyzed[21]=true;
      analyzed[20]=true;
      return(ByteBuffer.wrap(dataTraceHeaderBytes,20,4).order(ByteOrder.BIG_ENDIAN).getInt());
    }
    private static short determineTraceIdentificationCode(byte[] dataTraceHeaderBytes, boolean[] analyzed, double version) {
      if(1.0!=version) throw new RuntimeException("Not sure Trace Identification Code (Trace Header) applies to version "+version);
      analyzed[29]=true;
      analyzed[28]=true;
      return(ByteBuffer.wrap(dataTraceHeaderBytes,28,2).order(ByteOrder.BIG_ENDIAN).getShort());
    }
    private static short determineDataUse(byte[] dataTraceHeaderBytes, boolean[] analyzed, double version) {
      if(1.0!=version) throw new RuntimeException("Not sure Data Use (Trace Header) applies to version "+version);
      analyzed[35]=true;
      analyzed[34]=true;
      return(ByteBuffer.wrap(dataTraceHeaderBytes,34,2).order(ByteOrder.BIG_ENDIAN).getShort());
    }
    /**
     * Bytes 70 and 71 hold a signed scale code applied to the coordinate fields: a negative value
     * divides, a positive value multiplies, and zero leaves values unchanged.
     */
    private static short determineScalarToBeAppliedToHeader(byte[] dataTraceHeaderBytes, boolean[] analyzed, double version) {
      if(1.0!=version) throw new RuntimeException("Not sure Scalar To Be Applied To Header (Trace Header) applies to version "+version);
      analyzed[71]=true;
      analyzed[70]=true;
      return(ByteBuffer.wrap(dataTraceHeaderBytes,70,2).order(ByteOrder.BIG_ENDIAN).getShort());
    }
    /**
     * For example, a scalar of -100 gives a multiplier of 0.01, so a raw value of 123456 becomes
     * 1234.56. A scalar of 10 turns 123456 into 1234560, and a scalar of 0 keeps the multiplier at
     * 1.0.
     */
    protected static double determineSourceCoordinateX(byte[] dataTraceHeaderBytes, boolean[] analyzed, double version, short mult) {
      double multiplier=1.0;
      if(mult<0) multiplier=1.0/(-mult);
      if(mult>0) multiplier=mult;
      if(1.0!=version) throw new RuntimeException("Not sure Source Coordinate X (Trace Header) applies to version "+version);
      analyzed[75]=true;
      analyzed[74]=true;
      analyzed[73]=true;
      analyzed[72]=true;
      return(multiplier*ByteBuffer.wrap(dataTraceHeaderBytes,72,4).order(ByteOrder.BIG_ENDIAN).getInt());
    }
    protected static double determineSourceCoordinateY(byte[] dataTraceHeaderBytes, boolean[] analyzed, double version, short mult) {
      double multiplier=1.0;
      if(mult<0) multiplier=1.0/(-mult);
      if(mult>0) multiplier=mult;
      if(1.0!=version) throw new RuntimeException("Not sure Source Coordinate Y (Trace Header) applies to version "+version);
      analyzed[79]=true;
      analyzed[78]=true;
      analyzed[77]=true;
      analyzed[76]=true;
      return(multiplier*ByteBuffer.wrap(dataTraceHeaderBytes,76,4).order(ByteOrder.BIG_ENDIAN).getInt());
    }
    protected static double determineGroupCoordinateX(byte[] dataTraceHeaderBytes, boolean[] analyzed, double version, short mult) {
      double multiplier=1.0;
      if(mult<0) multiplier=1.0/(-mult);
      if(mult>0) multiplier=mult;
      if(1.0!=version) throw new RuntimeException("Not sure Group Coordinate X (Trace Header) applies to version "+version);
      analyzed[83]=true;
      analyzed[82]=true;
      analyzed[81]=true;
      analyzed[80]=true;
      return(multiplier*ByteBuffer.wrap(dataTraceHeaderBytes,80,4).order(ByteOrder.BIG_ENDIAN).getInt());
    }
    protected static double determineGroupCoordinateY(byte[] dataTraceHeaderBytes, boolean[] analyzed, double version, short mult) {
      double multiplier=1.0;
      if(mult<0) multiplier=1.0/(-mult);
      if(mult>0) multiplier=mult;
      if(1.0!=version) throw new RuntimeException("Not sure Group Coordinate Y (Trace Header) applies to version "+version);
      analyzed[87]=true;
      analyzed[86]=true;
      analyzed[85]=true;
      analyzed[84]=true;
      return(multiplier*ByteBuffer.wrap(dataTraceHeaderBytes,84,4).order(ByteOrder.BIG_ENDIAN).getInt());
    }
    /**
     * Reads bytes 88 and 89, the code that labels the coordinate columns in the header CSV.
     */
    private static short determineCoordinateUnit(byte[] dataTraceHeaderBytes, boolean[] analyzed, double version) {
      if(1.0!=version) throw new RuntimeException("Not sure Coordinate Units (Trace Header) applies to version "+version);
      analyzed[89]=true;
      analyzed[88]=true;
      short unit=ByteBuffer.wrap(dataTraceHeaderBytes,88,2).order(ByteOrder.BIG_ENDIAN).getShort();
      // Code 4 is refused here, so COORDINATE_UNITS is only ever indexed for codes 0 to 3.
      if(unit==4) throw new RuntimeException("Have to decode DMS");
      return(unit);
    }
    private static short determineLagTimeA(byte[] dataTraceHeaderBytes, boolean[] analyzed, double version) {
      if(1.0!=version) throw new RuntimeException("Not sure Lag Time A (Trace Header) applies to version "+version);
      analyzed[105]=true;
      analyzed[104]=true;
      return(ByteBuffer.wrap(dataTraceHeaderBytes,104,2).order(ByteOrder.BIG_ENDIAN).getShort());
    }
    private static short determineDelayRecordingTime(byte[] dataTraceHeaderBytes, boolean[] analyzed, double version) {
      if(1.0!=version) throw new RuntimeException("Not sure Delay Recording Time (Trace Header) applies to version "+version);
      analyzed[109]=true;
      analyzed[108]=true;
      return(ByteBuffer.wrap(dataTraceHeaderBytes,108,2).order(ByteOrder.BIG_ENDIAN).getShort());
    }
    /**
     * Bytes 114 and 115 as a signed short; for example, bytes 05 DC give 1500 samples, which means
     * 6000 body bytes for a 4-byte format.
     */
    private static short determineNumberOfSamplesInThisTrace(byte[] dataTraceHeaderBytes, boolean[] analyzed, double version) {
      if(1.0!=version) throw new RuntimeException("Not sure Number Of Samples In This Trace (Trace Header) applies to version "+version);
      analyzed[115]=true;
      analyzed[114]=true;
      return(ByteBuffer.wrap(dataTraceHeaderBytes,114,2).order(ByteOrder.BIG_ENDIAN).getShort());
    }
    private static short determineSampleIntervalInMicroseconds(byte[] dataTraceHeaderBytes, boolean[] analyzed, double version) {
      if(1.0!=version) throw new RuntimeException("Not sure Sample Interval In Microseconds (Trace Header) applies to version "+version);
      analyzed[117]=true;
      analyzed[116]=true;
      return(ByteBuffer.wrap(dataTraceHeaderBytes,116,2).order(ByteOrder.BIG_ENDIAN).getShort());
    }
    /**
     * Same scaling rule as the source and group coordinates, applied to bytes 180 to 183.
     */
    private static double determineXCoordOfEnsemblePosOfThisTrace(byte[] dataTraceHeaderBytes, boolean[] analyzed, double version, short mult) {
      double multiplier=1.0;
      if(mult<0) multiplier=1.0/(-mult);
      if(mult>0) multiplier=mult;
      if(1.0!=version) throw new RuntimeException("Not sure X Coord Of Ensemble Pos Of This Trace (Trace Header) applies to version "+version);
      analyzed[183]=true;
      analyzed[182]=true;
      analyzed[181]=true;
      analyzed[180]=true;
      return(multiplier*ByteBuffer.wrap(dataTraceHeaderBytes,180,4).order(ByteOrder.BIG_ENDIAN).getInt());
    }
    private static double determineYCoordOfEnsemblePosOfThisTrace(byte[] dataTraceHeaderBytes, boolean[] analyzed, double version, short mult) {
      double multiplier=1.0;
      if(mult<0) multiplier=1.0/(-mult);
      if(mult>0) multiplier=mult;
      if(1.0!=version) throw new RuntimeException("Not sure Y Coord Of Ensemble Pos Of This Trace (Trace Header) applies to version "+version);
      analyzed[187]=true;
      analyzed[186]=true;
      analyzed[185]=true;
      analyzed[184]=true;
      return(multiplier*ByteBuffer.wrap(dataTraceHeaderBytes,184,4).order(ByteOrder.BIG_ENDIAN).getInt());
    }
    /**
     * Bytes 188 to 191, written unscaled to the header CSV.
     */
    protected static int determineInlineNumberFor3dPoststack(byte[] dataTraceHeaderBytes, boolean[] analyzed, double version) {
      if(1.0!=version) throw new RuntimeException("Not sure Inline # for 3d Poststack (Trace Header) applies to version "+version);
      analyzed[191]=true;
      analyzed[190]=true;
      analyzed[189]=true;
      analyzed[188]=true;
      return(ByteBuffer.wrap(dataTraceHeaderBytes,188,4).order(ByteOrder.BIG_ENDIAN).getInt());
    }
    protected static int determineCrosslineNumberFor3dPoststack(byte[] dataTraceHeaderBytes, boolean[] analyzed, double version) {
      if(1.0!=version) throw new RuntimeException("Not sure Crossline # for 3d Poststack (Trace Header) applies to version "+version);
      analyzed[195]=true;
      analyzed[194]=true;
      analyzed[193]=true;
      analyzed[192]=true;
      return(ByteBuffer.wrap(dataTraceHeaderBytes,192,4).order(ByteOrder.BIG_ENDIAN).getInt());
    }
    protected static int determineShotpointNumber(byte[] dataTraceHeaderBytes, boolean[] analyzed, double version) {
      if(1.0!=version) throw new RuntimeException("Not sure Shotpoint # (Trace Header) applies to version "+version);
      analyzed[199]=true;
      analyzed[198]=true;
      analyzed[197]=true;
      analyzed[196]=true;
      return(ByteBuffer.wrap(dataTraceHeaderBytes,196,4).order(ByteOrder.BIG_ENDIAN).getInt());
    }
  }
  /**
   * Drains the stream one byte at a time and reports how many bytes came after the last trace
   * read. Nothing is printed when the stream is already at its end.
   */
  private static void readRestOfFile(DataInputStream input, PrintStream infoOut)
    throws IOException
  {
    int count=0;
    // Count is one ahead of the bytes read when EOF arrives. If count wraps past Integer.MAX_VALUE
    // to a negative value, the loop ends without printing.
    while(count++>=0) {
      try {
        input.readUnsignedByte();
      } catch(EOFException eofe) {
        // For example, after 7 trailing bytes, count is 8 when EOFException is thrown, so "7 more
        // bytes read" is printed; with no trailing bytes, count is 1 and nothing is printed.
        if(count>1) {
          infoOut.println("Rest:");
          infoOut.println((count-1)+" more bytes read");
        }
        break;
      }
    }
  }
  /** Read a .segY or .sgy file, converting it into master CSV data, a separate header file, and an information file; including textual file header, binary file header and data trace header information.
      Report the processing time.
      @param segYFileName If "stdin" (case-insensitive), read segY from standard input.
      @param infoOut File header and readFile summary (such as time taken to read the file) is sent here.
    */
  public static void readFile(String segYFileName, BufferedOutputStream bodyOut, BufferedOutputStream headerOut, PrintStream infoOut, long maxTraces) {
    // A name equal to "stdin" in any letter case reads standard input instead of a file. A
    // missing file raises FileNotFoundException, which is an IOException and so is wrapped
    // below. The input and the outputs are closed also when reading fails.
    try(bodyOut; headerOut; infoOut; DataInputStream input=new DataInputStream(new BufferedInputStream(0==segYFileName.compareToIgnoreCase("stdin")?System.in:(new FileInputStream(segYFileName))))) {
      // The stream-based overload does all the parsing and closes the outputs itself, so the try
      // block closing them again at exit has nothing left to flush.
      readFile(input,bodyOut,headerOut,infoOut,maxTraces);
    } catch(IOException ioe) {
      // I/O failures, including a missing input file, surface as an unchecked RuntimeException
      // wrapping the original exception.
      throw new RuntimeException(ioe);
    }
  }
  /** Convert the SEG-Y file named by the first argument into SegYSamples.csv, SegYTraces.csv and SegYInfo.txt.
      The optional second argument is the maximum number of data traces to read.
    */
  public static void main(String[] args) throws FileNotFoundException {
    // Without a second argument, the limit defaults to one billion traces; a non-numeric value
    // makes Long.parseLong throw NumberFormatException before any file is read.
    String maxTracesText; if(args.length<2) maxTracesText="1000000000"; else maxTracesText=args[1];
    // The three output files are created, or overwritten, in the current working directory before
    // the input is opened, so they exist even when reading fails.
    BufferedOutputStream bodyOut=new BufferedOutputStream(new FileOutputStream("SegYSamples.csv"));
    BufferedOutputStream headerOut=new BufferedOutputStream(new FileOutputStream("SegYTraces.csv"));
    PrintStream infoOut=new PrintStream(new BufferedOutputStream(new FileOutputStream("SegYInfo.txt")));
    // The first argument is required; running with no arguments raises
    // ArrayIndexOutOfBoundsException here. The name "stdin" reads standard input instead of a
    // file.
    readFile(args[0],bodyOut,headerOut,infoOut,Long.parseLong(maxTracesText));
  }
}
