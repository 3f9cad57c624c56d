/*
 * Builds command lines for Perl scripts kept under a relative "penncnv" directory, runs them as
 * child processes and reads back the CNV call file they write. splitIllumina and detectCNV
 * assemble arguments and hand them to callPennCNV. callPennCNV puts the perl executable and the
 * script's absolute path in front, merges stderr into stdout, echoes that output on a background
 * thread and waits for the exit code. parseResults turns each output line into a region tagged
 * with an integer state, grouped by the input file path named on that line, and stateToCN and
 * stateToZygosity translate those states.
 */
package legacy.bd.nexus.process.penncnv;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.IntRegion;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.util.CompletionException;
import legacy.bd.util.StringUtil;

public class PennCNV {

	/**
	 * A bare name, so ProcessBuilder looks the executable up on the process's PATH.
	 */
	private static String PERL = "perl";
	
	/**
	 * Resolved against the JVM's working directory, so the scripts, and the lib folder that
	 * PennCNVModel reads, must sit under "penncnv" in whatever directory the program starts from.
	 */
	static File pennCNVDir() {
		return new File("penncnv");
	}
	
	/**
	 * Split output goes into destinationDir with names starting with prefix, which is how callers
	 * find it later. If destinationDir is not an existing directory, this throws before any
	 * process is launched.
	 */
	public static void splitIllumina(File input, File destinationDir, String prefix) {
		if(!destinationDir.isDirectory()) {
            throw new IllegalArgumentException("" + destinationDir.getAbsolutePath() + " is not a directory");
		}
		File loc = new File(destinationDir, prefix);
		callPennCNV("split_illumina_report.pl", "-tolerate", "-prefix", loc.getAbsolutePath(), input.getAbsolutePath());
	}
	
	
	/**
	 * The arguments go in this order: "-test", the model's flag pairs, "-out" with the output
	 * path, an optional "-sexfile", then every input path. A null or empty sexMapping leaves the
	 * sex file out. The call blocks until the script exits.
	 */
	public static void detectCNV(PennCNVModel model, List<File> files, Map<File, Boolean> sexMapping, File output) {
		List<String> args = new ArrayList<String>();
		args.add("-test");
		args.addAll(model.params());
		args.add("-out");
		args.add(output.getAbsolutePath());
		
		if(sexMapping != null && !sexMapping.isEmpty()) {
			File f = createSexFile(sexMapping);
			args.add("-sexfile");
			args.add(f.getAbsolutePath());
		}
		
		for(File f: files) {
			args.add(f.getAbsolutePath());
		}
		
		callPennCNV("detect_cnv.pl", args);
	}
	
	/**
	 * Values for the sexMapping passed to detectCNV: true is written as "female" and false as
	 * "male".
	 */
	public static final boolean FEMALE = true;
	public static final boolean MALE = false;
	
	/**
	 * Writes one "absolutePath<TAB>female|male" line per entry to a temp file that is deleted only
	 * at JVM exit, so it outlives the detectCNV call. A null Boolean value throws
	 * NullPointerException when it is unboxed.
	 */
	private static File createSexFile(Map<File, Boolean> sexes) {
		StringBuilder buffer = new StringBuilder();
		for(File f: sexes.keySet()) {
			boolean sex = sexes.get(f);
			String str = sex ? "female" : "male";
			buffer.append(f.getAbsolutePath() + "\t" + str);
			buffer.append("\n");
		}
		
		
		File result;
		try {
			result = File.createTempFile("slskj", "djfls");
			result.deleteOnExit();
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		}
		
		StringUtil.toFile(result, buffer.toString());
		return result;
	}
	
	/**
	 * For example, "detect_cnv.pl" becomes <working dir>/penncnv/detect_cnv.pl.
	 */
	private static String fullCommand(String command) {
		return new File(pennCNVDir(), command).getAbsolutePath();
	}

	
	/**
	 * Parses the file written by detectCNV's "-out" and returns the states grouped per sample
	 * file. An empty file yields an empty map, and an IOException is wrapped in RuntimeException.
	 */
	public static Map<File, ValuedRegionList<Integer>> parseResults(File f) {
		Map<File, ValuedRegionListBuilder<Integer>> result = new HashMap<File, ValuedRegionListBuilder<Integer>>();
		
		try (BufferedReader in = new BufferedReader(new FileReader(f))) {
			for(String line = in.readLine(); line != null; line = in.readLine()) {
				// Everything before the first space is the location handed to
				// ChromosomeRegion.create. A line with no space makes substring throw.
				String loc = line.substring(0, line.indexOf(" "));
				
				// Reads the digits between the first "state" and the next comma. For example,
				// "...state2,cn=1 ..." gives stateString "state2" and state 2.
				final String STATE = "state";
				int stateStart = line.indexOf(STATE);
				String stateString = line.substring(stateStart, line.indexOf(",", stateStart));
				int state = Integer.parseInt(stateString.substring(STATE.length()));
				
				// The path runs from the first space after the state token up to the last "
				// startsnp", so a path that contains spaces is kept intact.
				int pathStart = line.indexOf(" ", stateStart) + 1;
				int pathEnd = line.lastIndexOf(" startsnp");
				String path = line.substring(pathStart, pathEnd);
				File file = new File(path);
				
				ChromosomeRegion region = ChromosomeRegion.create(loc);
				// A builder is created the first time a path appears, and regions are added in
				// file order.
				ValuedRegionListBuilder<Integer> calls = result.get(file);
				if(calls == null) {
					calls = ValuedRegionLists.create();
					result.put(file, calls);
				}
				calls.add(new IntRegion(region, state));
			}
			
			// Each builder is extracted only once, after every line has been read.
			Map<File, ValuedRegionList<Integer>> finalResult = new HashMap<File, ValuedRegionList<Integer>>();
			for(File file: result.keySet()) {
				finalResult.put(file, result.get(file).extract());
			}
			
			return finalResult;
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Maps states 1 to 6 to a signed offset: 1→-2, 2→-1, 3 and 4→0, 5→1, 6→2. Any other value
	 * throws, including states parsed from an unexpected line.
	 */
	public static int stateToCN(int state) {
		switch(state) {
		case 1:
			return -2;
		case 2:
			return -1;
		case 3:
			return 0;
		case 4:
			return 0;
		case 5:
			return 1;
		case 6:
			return 2;
		default:
			throw new IllegalArgumentException("Unknown state " + state);
		}
		
	}
	
	/**
	 * 1→0, 2→1, 3→2, 4→1, 5 and 6→3; any other state throws.
	 */
	public static int stateToZygosity(int state) {
		switch(state) {
		case 1:
			return 0;
		case 2:
			return 1;
		case 3:
			return 2;
		case 4:
			return 1;
		case 5:
			return 3;
		case 6:
			return 3;
		default:
			throw new IllegalArgumentException("Unknown state " + state);
		}
	}
	
	private static void callPennCNV(String command, String... params) {
		callPennCNV(command, Arrays.asList(params));
	}

	/**
	 * Runs perl -e "print 1+1" and returns true only if the trimmed stdout is "2". If perl cannot
	 * be started, the result is false; any other output is printed before returning false. An
	 * interrupt while waiting becomes a RuntimeException.
	 */
	public static boolean perlAvailable() {
		List<String> args = new ArrayList<String>();
		args.add(PERL);
		args.add("-e");
		args.add("print 1+1");
		
		ProcessBuilder proc = new ProcessBuilder(args);
		try {
			Process process = proc.start();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// pipeAndWait joins the reader thread, so the whole output has been read before it is
			// compared.
			pipeAndWait(process.getInputStream(), out);
			String output = out.toString();

			boolean result = output.trim().equals("2");
			if(!result) {
				System.out.println("Ouput was \"" + output + "\"");
			}
			
			return result;
		} catch (InterruptedException ie) {
			throw new RuntimeException(ie);
		} catch (IOException ioe) {
			return false;
		}
		
	}
	
	/**
	 * Throws CompletionException if perl cannot be started or the script exits non-zero, so
	 * callers can treat a normal return as success.
	 */
	private static void callPennCNV(String command, List<String> params) {
		List<String> args = new ArrayList<String>();
		args.add(PERL);
		args.add(fullCommand(command));
		args.addAll(params);
        System.out.println(args);

		ProcessBuilder proc = new ProcessBuilder(args);
		// With stderr merged, one reader thread drains both streams, so the child cannot stall on
		// a full, unread error pipe.
		proc.redirectErrorStream(true);
		
		Process process;
		try {
			process = proc.start();
		} catch(IOException ex) {
			throw new CompletionException("Unable to start Perl. It is required to run PennCNV.\n"
					+"Please check if you have installed Perl on your system.");
		}
		if(process != null) {
			try {
			    // The copying runs on its own thread so the child's output keeps being read while
			    // this thread waits in waitFor.
			    pipeProcessOutput(process.getInputStream(), System.out);
			    // A non-zero exit code means the script failed, so its output cannot be used.
			    int exitCode = process.waitFor();
			    if(exitCode != 0) {
			    	throw new CompletionException("PennCNV script " + command + " failed with exit code " + exitCode);
			    }
			} catch (InterruptedException ie) {
				throw new RuntimeException(ie);
			}
		}
		
	}
	
	/**
	 * Copies byte by byte on a new thread and joins it, so this returns only once in reaches end
	 * of stream. An IOException quietly ends the copy.
	 */
	private static void pipeAndWait(final InputStream in, final OutputStream out) throws InterruptedException {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					int val;
					while((val = in.read()) != -1) {
						out.write(val);
					}
				} catch(IOException e) {
					
				}
			}
		});
		thread.start();
		thread.join();		
	}

	/**
	 * The same copy as pipeAndWait, but it returns at once without waiting for the thread.
	 */
	private static void pipeProcessOutput(final InputStream in, final OutputStream out) {
		new Thread(new Runnable() {
			public void run() {
				try {
					int val;
					while((val = in.read()) != -1) {
						out.write(val);
					}
				} catch(IOException e) {
					
				}
			}
		}).start();
	}

	/**
	 * Reads and discards everything until end of stream on a background thread.
	 */
	private static void dropProcessOutput(final InputStream in) {
		new Thread(new Runnable() {
			public void run() {
				try {
					while(in.read() != -1) {
					}
				} catch(IOException e) {
					
				}
			}
		}).start();
	}

	
}
