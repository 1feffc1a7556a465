/*
 * Holds the whole project in static fields (points, fit frequencies, Fourier spectra and protocol)
 * and reads and writes them as files. A project file is read line by line into these lists up to
 * the line "protocol", and every later line is protocol text; saving writes the same keywords in
 * the same order, so a saved project reads back to the same state. Time strings come in through
 * readTable, as whitespace columns or VOTable TD cells, and the letters t, o, w and u map cells to
 * point columns. After any load, projectSetUseWeightFlags must run before projectSelect, because
 * the selection is derived from the weight column that the first one sets. Artificial data samples
 * signal, which is the sum of the stored frequencies' sines.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** The core: holds all data of the project and does the file work of the tasks. */
public class Period04 {

    /** A point is {time, observed, point weight, point error, weight, selected (1 or 0)}. */
    static final int WEIGHT = 4, SELECTED = 5;
    /**
     * Each point is a six-element array laid out as above. "towu".indexOf maps the letters to
     * columns 0 to 3. Columns 4 and 5 are never read from a file; projectSetUseWeightFlags and
     * projectSelect recompute them.
     */
    static ArrayList<double[]> points = new ArrayList<double[]>();
    /**
     * Decides whether column 2 or the constant 1 becomes each point's weight. It is read from and
     * saved as the project's "pointweights" line.
     */
    static boolean usePointWeight;
    /**
     * Stored and saved exactly as read; nothing in this class interprets its value.
     */
    static int fitMode;
    /** The fit's frequencies: {frequency, amplitude, phase}. */
    static ArrayList<double[]> frequencies = new ArrayList<double[]>();
    /**
     * Parallel to fourierRows: index i of both lists is the same spectrum, and the two lists are
     * always cleared and grown together.
     */
    static ArrayList<String> fourierTitles = new ArrayList<String>();
    /** The rows {frequency, amplitude} of each Fourier spectrum. */
    static ArrayList<ArrayList<double[]>> fourierRows = new ArrayList<ArrayList<double[]>>();
    /**
     * -1 means no spectrum has been saved since the last load, and fourierGetTitle then returns
     * the empty string.
     */
    static int activeFourier = -1;
    /**
     * The text after the "protocol" line of a project. XTabLog appends entries to it, and
     * projectSaveProject writes it last.
     */
    static StringBuffer protocol = new StringBuffer();
    /**
     * Start directory of the frame's file choosers. While it is null, JFileChooser falls back to
     * its default directory.
     */
    static File currentDirectory;

    /** Replaces all state by the project in the file and returns its protocol. */
    public static String projectLoadProject(String filename) {
	// Everything is reset first, so a file that fails part-way leaves only what was read before
	// the failure, never a mix with the previous project.
	points.clear();
	frequencies.clear();
	fourierTitles.clear();
	fourierRows.clear();
	activeFourier = -1;
	protocol = new StringBuffer();
	try (BufferedReader in = new BufferedReader(new FileReader(filename))) {
	    String line;
	    // Stops at the line "protocol" or at end of file. A file without that line gives an empty
	    // protocol.
	    while ((line = in.readLine()) != null && !line.equals("protocol")) {
		// Splits at the first space only, so a spectrum title keeps its own spaces.
		String[] item = line.split(" ", 2);
		if (item[0].equals("fitmode")) {
		    fitMode = Integer.parseInt(item[1]);
		} else if (item[0].equals("pointweights")) {
		    usePointWeight = Boolean.parseBoolean(item[1]);
		} else if (item[0].equals("spectrum")) {
		    fourierTitles.add(item[1]);
		    // Adding the title and an empty row list together keeps fourierTitles and fourierRows
		    // aligned.
		    fourierRows.add(new ArrayList<double[]>());
		} else {
		    // Every other keyword must be followed by numbers separated by single spaces. A parse
		    // failure here is caught below and ends the whole read.
		    String[] fields = item[1].split(" ");
		    double[] v = new double[fields.length];
		    for (int i = 0; i < v.length; i++) {
			v[i] = Double.parseDouble(fields[i]);
		    }
		    if (item[0].equals("point")) {
			// Only the first four numbers are kept, and weight and selected start at 1 until the
			// recomputation at the end. For example, "point 0.25 2.0 0.0 0.1" becomes {0.25, 2, 0,
			// 0.1, 1, 1}; with point weights on, it then gets weight 0 and is unselected.
			points.add(new double[] {v[0], v[1], v[2], v[3], 1, 1});
		    } else if (item[0].equals("frequency")) {
			frequencies.add(v);
		    } else if (item[0].equals("row")) {
			// A row belongs to the most recent spectrum line. A row before any spectrum throws,
			// and the read stops there.
			fourierRows.get(fourierRows.size() - 1).add(v);
		    }
		}
	    }
	    // The rest of the file is copied as protocol verbatim, one '\n' restored per line.
	    while ((line = in.readLine()) != null) {
		protocol.append(line).append('\n');
	    }
	} catch (Exception e) {
	    // The failure is only printed; the lists keep what was read before it.
	    System.err.println(e);
	}
	// Order matters: the selection in projectSelect is computed from the weights set here.
	projectSetUseWeightFlags();
	projectSelect();
	return protocol.toString();
    }

    public static void projectSaveProject(String filename) {
	// FileWriter replaces any existing file.
	try (PrintWriter out = new PrintWriter(new FileWriter(filename))) {
	    out.println("fitmode " + fitMode);
	    out.println("pointweights " + usePointWeight);
	    for (double[] p : points) {
		// Only the four stored columns are written. Weight and selection are derived again on
		// load.
		out.println("point " + row(p[0], p[1], p[2], p[3]));
	    }
	    for (double[] f : frequencies) {
		out.println("frequency " + row(f));
	    }
	    for (int i = 0; i < fourierTitles.size(); i++) {
		out.println("spectrum " + fourierTitles.get(i));
		for (double[] r : fourierRows.get(i)) {
		    out.println("row " + row(r));
		}
	    }
	    // The keyword line comes last, so everything after it reads back as protocol.
	    out.print("protocol\n" + protocol);
	} catch (IOException e) {
	    System.err.println(e);
	}
    }

    public static int projectGetFitMode() {
	return fitMode;
    }

    public static int projectGetTotalPoints() {
	return points.size();
    }

    public static int projectGetSelectedPoints() {
	int n = 0;
	for (double[] p : points) {
	    // The selected column holds only 0 or 1, so the sum is the count.
	    n += (int) p[SELECTED];
	}
	return n;
    }

    public static void projectSetUsePointWeight(boolean use) {
	usePointWeight = use;
    }

    /** A point's weight is its point weight when point weights are used, else 1. */
    public static void projectSetUseWeightFlags() {
	for (double[] p : points) {
	    // With point weights on, a point of point weight 2 gets weight 2 and one of 0 gets weight
	    // 0; with them off, every point gets 1.
	    p[WEIGHT] = usePointWeight ? p[2] : 1;
	}
    }

    /** Selects every point whose weight is not 0. */
    public static void projectSelect() {
	for (double[] p : points) {
	    // Any earlier selection is overwritten. With point weights off, every point is selected;
	    // with them on, points of point weight 0 drop out.
	    p[SELECTED] = p[WEIGHT] != 0 ? 1 : 0;
	}
    }

    public static void setCurrentDirectory(File file) {
	// A chosen file yields its parent directory.
	currentDirectory = file.isDirectory() ? file : file.getParentFile();
    }

    /** Guesses the format from the number of columns of the first line (or VOTable row) that parses. */
    public static String predictFileFormat(String path) {
	// Pass 0 reads the file as plain text and pass 1 as a VOTable, so XML is tried only when the
	// text pass finds no usable row or fails.
	for (int votable = 0; votable < 2; votable++) {
	    try {
		for (String[] cells : readTable(path, votable == 1)) {
		    try {
			for (String cell : cells) {
			    // A row with any cell that is not a number, such as the header "time mag", is
			    // skipped by the catch below.
			    Double.parseDouble(cell);
			}
			// Rows of a single number are passed over. The first all-numeric row of two or more
			// cells decides: 2 gives "to", 3 gives "tow", and 4 or more give "towu".
			if (cells.length >= 2) {
			    return cells.length == 2 ? "to" : cells.length == 3 ? "tow" : "towu";
			}
		    } catch (NumberFormatException e) {
		    }
		}
	    } catch (Exception e) {
	    }
	}
	// Null when neither pass finds such a row, including when the file cannot be read at all.
	return null;
    }

    /**
     * Reads a time string: the format names the columns from the left (t time, o observed, w point
     * weight, u point error, any other letter a column read past). Mode 0 replaces the points, 1
     * appends. Lines that do not parse are skipped.
     */
    public static void projectLoadTimeString(String path, String format, int mode, boolean votable) {
	// Any mode other than 0 keeps the existing points, so the new ones are appended.
	if (mode == 0) {
	    points.clear();
	}
	try {
	    for (String[] cells : readTable(path, votable)) {
		// Point weight 1 and point error 0 are the defaults when the format has no w or u. Weight
		// and selection are recomputed after the loop.
		double[] p = {0, 0, 1, 0, 1, 1};
		try {
		    for (int i = 0; i < format.length(); i++) {
			// The i-th letter reads the i-th cell. For example, "xotu" on "a 1 2 3 9" reads past
			// "a", takes o=1, t=2 and u=3, and ignores the extra cell.
			int column = "towu".indexOf(format.charAt(i));
			if (column >= 0) {
			    // A missing cell or a cell that is not a number throws and drops only this line.
			    // That is why "1 2" under a four-letter format is skipped.
			    p[column] = Double.parseDouble(cells[i]);
			}
		    }
		    points.add(p);
		} catch (RuntimeException e) {
		}
	    }
	} catch (Exception e) {
	    // With mode 0 the old points are already gone when this is reached.
	    System.err.println(e);
	}
	projectSetUseWeightFlags();
	projectSelect();
    }

    public static void projectSaveTimeString(String filename, String format, boolean votable) {
	saveSelected(filename, format, false, 0, 0, votable);
    }

    public static void projectSaveTimeStringPhase(String filename, String format, double frequency, double zeropoint, boolean votable) {
	saveSelected(filename, format, true, frequency, zeropoint, votable);
    }

    /** Writes the selected points, a column for each t, o, w or u of the format, behind their phase if asked. */
    private static void saveSelected(String filename, String format, boolean phases, double frequency, double zeropoint, boolean votable) {
	// Output column names. "phase" comes first when phases are written.
	ArrayList<String> names = new ArrayList<String>();
	if (phases) {
	    names.add("phase");
	}
	for (char c : format.toCharArray()) {
	    // Letters outside t, o, w and u are left out, so "uxt" writes two columns: u, then t.
	    if ("towu".indexOf(c) >= 0) {
		names.add("" + c);
	    }
	}
	ArrayList<double[]> rows = new ArrayList<double[]>();
	for (double[] p : points) {
	    if (p[SELECTED] != 0) {
		double[] r = new double[names.size()];
		for (int i = 0; i < r.length; i++) {
		    // "phase" is not found in "towu", so it gets -1 and the phase branch; each single
		    // letter maps to its point column.
		    int column = "towu".indexOf(names.get(i));
		    // The phase is the fractional part of (time - zeropoint) * frequency and lies in [0,
		    // 1). For time 0.5, zero point 0.25 and frequency 1.5, the phase is 0.375.
		    r[i] = column < 0 ? frac((p[0] - zeropoint) * frequency) : p[column];
		}
		rows.add(r);
	    }
	}
	writeTable(filename, names.toArray(new String[0]), rows, votable);
    }

    public static void projectSaveTimeStringPhaseBinned(String filename, String format, double frequency, double binSpacing, int useData, int count, double[] phaseArray, double[] amplitudeArray, double[] sigmaArray) {
	ArrayList<double[]> rows = new ArrayList<double[]>();
	// Only the first count entries of the three arrays are written, as phase, value and sigma
	// columns.
	for (int i = 0; i < count; i++) {
	    rows.add(new double[] {phaseArray[i], amplitudeArray[i], sigmaArray[i]});
	}
	// Always plain text with no header line.
	writeTable(filename, null, rows, false);
    }

    /**
     * Bins the phases (zero point 0) of the selected points: {centres, mean observed values,
     * standard deviations} of the bins that hold points.
     */
    static double[][] projectGetBinnedPhases(double frequency, double binSpacing) {
	// Rounding up covers the whole phase range even when the spacing does not divide 1; for
	// example, spacing 0.3 gives 4 bins, the last one narrower.
	int bins = (int) Math.ceil(1 / binSpacing);
	double[] n = new double[bins], sum = new double[bins], squares = new double[bins];
	for (double[] p : points) {
	    if (p[SELECTED] != 0) {
		// Phase divided by spacing picks the bin. With spacing 0.25, a time of 0.6 at frequency 1
		// has phase 0.6 and goes to bin 2.
		int b = (int) (frac(p[0] * frequency) / binSpacing);
		n[b]++;
		sum[b] += p[1];
		// Summing values and squares gives the mean and variance in one pass.
		squares[b] += p[1] * p[1];
	    }
	}
	double[][] result = new double[3][bins];
	// k counts the non-empty bins. Their results are packed to the front, so empty bins leave no
	// gaps.
	int k = 0;
	for (int b = 0; b < bins; b++) {
	    if (n[b] > 0) {
		double mean = sum[b] / n[b];
		// Centre of bin b, so bin 0 at spacing 0.25 is reported at 0.125.
		result[0][k] = (b + 0.5) * binSpacing;
		result[1][k] = mean;
		// Population standard deviation, computed as sqrt(mean of squares - mean squared) and
		// clamped at 0 because rounding can make the difference slightly negative. Values 1 and 3
		// give mean 2, mean square 5, and deviation sqrt(5 - 4) = 1.
		result[2][k++] = Math.sqrt(Math.max(0, squares[b] / n[b] - mean * mean));
	    }
	}
	for (int i = 0; i < 3; i++) {
	    // Trims all three arrays to the k filled entries.
	    result[i] = Arrays.copyOf(result[i], k);
	}
	return result;
    }

    /** Writes "time value" lines from start-leading to end+leading. */
    public static void projectCreateArtificialData(String filename, double starttime, double endtime, double step, double leading, boolean append) {
	// With append, lines are added at the end of an existing file.
	try (PrintWriter out = new PrintWriter(new FileWriter(filename, append))) {
	    writeRange(out, starttime, endtime, step, leading);
	} catch (IOException e) {
	    System.err.println(e);
	}
    }

    /** Writes "time value" lines at the first number of each line of infile, or for each range (its first two numbers). */
    public static void projectCreateArtificialData(String filename, String infile, boolean isRange, double step, double leading, boolean append) {
	try (PrintWriter out = new PrintWriter(new FileWriter(filename, append))) {
	    // The time file is read as whitespace-separated text columns.
	    for (String[] cells : readTable(infile, false)) {
		try {
		    // Only the first number, and for ranges the second, is used. A line that does not
		    // parse or lacks the second number is skipped.
		    double time = Double.parseDouble(cells[0]);
		    if (isRange) {
			writeRange(out, time, Double.parseDouble(cells[1]), step, leading);
		    } else {
			// A single time gives exactly one line; step and leading apply only to ranges.
			out.println(row(time, signal(time)));
		    }
		} catch (RuntimeException e) {
		}
	    }
	} catch (Exception e) {
	    System.err.println(e);
	}
    }

    private static void writeRange(PrintWriter out, double starttime, double endtime, double step, double leading) {
	// Each time is computed from i rather than by adding step repeatedly, so rounding does not
	// accumulate. The slack of step * 1e-9 keeps the end sample when rounding lands it just past
	// the end. A step of 0 or below writes nothing. Start 0, end 1, step 0.25 and leading 0.5 give
	// the 9 times -0.5 to 1.5.
	for (int i = 0; step > 0 && starttime - leading + i * step <= endtime + leading + step * 1e-9; i++) {
	    double time = starttime - leading + i * step;
	    out.println(row(time, signal(time)));
	}
    }

    /** The sum of the fit's sines at the time. */
    static double signal(double time) {
	// With no frequencies the signal is 0 at every time.
	double value = 0;
	for (double[] f : frequencies) {
	    // Phase is in cycles, added to frequency * time. With frequencies {1, 2, 0} and {0.5, 1,
	    // 0.25} at time 0.25, the sum is 2 sin(pi/2) + sin(0.75 pi) = 2 + sqrt(0.5).
	    value += f[1] * Math.sin(2 * Math.PI * (f[0] * time + f[2]));
	}
	return value;
    }

    /** Saves the spectrum and makes it the active one. */
    public static void projectSaveFourier(int id, String filename) {
	// Set before writing, so fourierGetTitle names this spectrum even when the write fails.
	activeFourier = id;
	writeTable(filename, null, fourierRows.get(id), false);
    }

    public static String fourierGetTitle() {
	return activeFourier < 0 ? "" : fourierTitles.get(activeFourier);
    }

    public static void projectSaveAllFourier(String directory, boolean usePrefix, String prefix) {
	// Every spectrum index, in order.
	int[] all = new int[fourierTitles.size()];
	for (int i = 0; i < all.length; i++) {
	    all[i] = i;
	}
	projectSaveSpecialFourier(directory, all, all.length, usePrefix, prefix);
    }

    /** Saves the first 'selected' of the spectra given, one file each: prefix + title + ".txt". */
    public static void projectSaveSpecialFourier(String directory, int[] selectedindices, int selected, boolean usePrefix, String prefix) {
	// Only the first 'selected' entries are used, in the order given, so a smaller count saves
	// just a leading part of the array.
	for (int i = 0; i < selected; i++) {
	    int id = selectedindices[i];
	    // The file name comes from the title, so two spectra with the same title write the same
	    // file.
	    String name = (usePrefix ? prefix : "") + fourierTitles.get(id) + ".txt";
	    writeTable(new File(directory, name).getPath(), null, fourierRows.get(id), false);
	}
    }

    /** The columns of each line of a text file, or the cells of each row of a VOTable. */
    static ArrayList<String[]> readTable(String path, boolean votable) throws Exception {
	ArrayList<String[]> rows = new ArrayList<String[]>();
	if (votable) {
	    // Takes every TR element anywhere in the document and the trimmed text of each of its TD
	    // cells; FIELD declarations are not read.
	    NodeList tr = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path)).getElementsByTagName("TR");
	    for (int i = 0; i < tr.getLength(); i++) {
		NodeList td = ((Element) tr.item(i)).getElementsByTagName("TD");
		String[] cells = new String[td.getLength()];
		for (int j = 0; j < cells.length; j++) {
		    cells[j] = td.item(j).getTextContent().trim();
		}
		rows.add(cells);
	    }
	} else {
	    for (String line : Files.readAllLines(Paths.get(path))) {
		// Trimming first stops leading whitespace from producing an empty first cell. A blank line
		// still yields one empty cell, which then fails to parse where it is used.
		rows.add(line.trim().split("\\s+"));
	    }
	}
	return rows;
    }

    /** Writes the rows as text columns, or as a VOTable with a FIELD for each name. */
    private static void writeTable(String filename, String[] names, ArrayList<double[]> rows, boolean votable) {
	try (PrintWriter out = new PrintWriter(new FileWriter(filename))) {
	    if (votable) {
		// A minimal VOTable with one FIELD per name. Names are needed only here, so callers
		// writing plain text pass null.
		out.println("<?xml version=\"1.0\"?>\n<VOTABLE><RESOURCE><TABLE>");
		for (String name : names) {
		    out.println("<FIELD name=\"" + name + "\" datatype=\"double\"/>");
		}
		out.println("<DATA><TABLEDATA>");
	    }
	    for (double[] r : rows) {
		// row separates values by single spaces, so in a VOTable each space becomes a cell
		// boundary.
		out.println(votable ? "<TR><TD>" + row(r).replace(" ", "</TD><TD>") + "</TD></TR>" : row(r));
	    }
	    if (votable) {
		out.println("</TABLEDATA></DATA></TABLE></RESOURCE></VOTABLE>");
	    }
	} catch (IOException e) {
	    System.err.println(e);
	}
    }

    static String row(double... values) {
	StringBuilder line = new StringBuilder();
	for (double v : values) {
	    // Uses Double's string form, so whole numbers appear as "1.0", with single spaces between
	    // values and none at the end.
	    line.append(line.length() > 0 ? " " : "").append(v);
	}
	return line.toString();
    }

    private static double frac(double x) {
	// Lies in [0, 1) for negative x as well: -0.375 gives 0.625.
	return x - Math.floor(x);
    }
}
