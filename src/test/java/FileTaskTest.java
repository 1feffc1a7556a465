/*
 * Tests each FileTask job against files in a temporary folder. Before every test, the PROJECT text
 * is reloaded into the static Period04 state, so each test starts from that state regardless of
 * order. run starts a task and then, on the event thread, keeps pressing the default button of any
 * showing dialog so that modal dialogs do not block it; a given format is typed in first. Results
 * are checked through the output files, the points and the protocol text.
 */
import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Window;
import java.io.File;
import java.net.URI;
import java.nio.file.Files;

import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Each job, started as the frame starts it (a dialog it shows is closed by its default button), and the rules under them. */
public class FileTaskTest {

    /**
     * The second point has point weight 0, so with point weights on, 2 of the 3 points are
     * selected. A saved project must equal this text exactly.
     */
    static final String PROJECT = "fitmode 2\npointweights true\n"
	+ "point 0.0 1.0 1.0 0.1\npoint 0.25 2.0 0.0 0.1\npoint 0.5 3.0 2.0 0.2\n"
	+ "frequency 1.0 2.0 0.0\nfrequency 0.5 1.0 0.25\n"
	+ "spectrum A\nrow 0.0 1.0\nrow 0.5 2.0\nspectrum B\nrow 1.0 3.0\n"
	+ "protocol\nFirst entry\n";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Built but never made visible.
     */
    XProjectFrame frame = new XProjectFrame();

    @Before
    public void loadProject() throws Exception {
	Period04.projectLoadProject(file("start.prj", PROJECT));
    }

    String file(String name, String text) throws Exception {
	// Writes the text and returns the file's path.
	return Files.writeString(new File(folder.getRoot(), name).toPath(), text).toString();
    }

    String path(String name) {
	return new File(folder.getRoot(), name).getPath();
    }

    String read(String name) throws Exception {
	return Files.readString(new File(path(name)).toPath());
    }

    String protocol() {
	return frame.getLog().text.getText();
    }

    static void run(FileTask task) throws Exception {
	run(task, null);
    }

    /** Runs the task; a format dialog gets the typed format, if one is given, before its default button is pressed. */
    static void run(FileTask task, String typed) throws Exception {
	task.go();
	// get waits on another thread, so this thread stays free to press dialog buttons.
	Thread waiter = new Thread(task::get);
	waiter.start();
	while (waiter.isAlive()) {
	    // invokeAndWait inspects and clicks the dialogs on the event thread.
	    SwingUtilities.invokeAndWait(() -> {
		    for (Window w : Window.getWindows()) {
			if (w instanceof JDialog && w.isShowing()) {
			    if (typed != null && w instanceof XDialogTSFileFormat) {
				// The text field sits in the panel that is the content pane's first component.
				for (Component c : ((Container) ((JDialog) w).getContentPane().getComponent(0)).getComponents()) {
				    if (c instanceof JTextField) {
					((JTextField) c).setText(typed);
				    }
				}
			    }
			    ((JDialog) w).getRootPane().getDefaultButton().doClick();
			}
		    }
		});
	    // Polls every 100 ms until the task's get returns.
	    waiter.join(100);
	}
    }

    @Test
    public void openAndSaveProject() throws Exception {
	Period04.projectLoadProject(file("empty.prj", "protocol\n"));
	frame.getLog().writeProtocol("changed\n", true);
	// A changing entry marks the title before the reopen.
	assertEquals("new project *", frame.getTitle());
	run(new FileTask(frame, FileTask.PROJECT_IN, frame.getTimeStringTab(), frame.tabFit, frame.getLog(), path("start.prj")));
	// Opening a project restores the title without the mark.
	assertEquals("new project", frame.getTitle());
	assertEquals("First entry\n", protocol());
	// The point of point weight 0 is unselected.
	assertEquals(2, Period04.projectGetSelectedPoints());
	run(new FileTask(frame, FileTask.PROJECT_OUT, path("saved.prj"), true));
	// Saving reproduces the loaded file exactly.
	assertEquals(PROJECT, read("saved.prj"));
	assertTrue(protocol().endsWith("Saved project to file: " + path("saved.prj") + "\n"));
    }

    @Test
    public void saveProtocol() throws Exception {
	run(new FileTask(frame, FileTask.LOG_OUT, new File(path("log.txt")), "line 1\nline 2\n"));
	assertEquals("line 1\nline 2\n", read("log.txt"));
    }

    @Test
    public void helpPageShips() throws Exception {
	assertTrue(Files.readString(new File(new URI(XProjectFrame.helpURL())).toPath()).contains("Help contents"));
    }

    @Test
    public void importSkipsUnreadableFilesAndAppendsTheLaterOnes() throws Exception {
	File[] files = {new File(path("missing1")), new File(file("a.txt", "# t o\n1 10\n2 20\n")),
			new File(path("missing2")), new File(file("b.txt", "3 30\nbad\n"))};
	run(new FileTask(frame, FileTask.TIMESTRING_IN, files, false));
	assertEquals(3, Period04.projectGetTotalPoints());
	assertTrue(protocol().contains("Loaded 2 points") && protocol().contains("Appended 1 points"));
	frame.setReading(true);
	run(new FileTask(frame, FileTask.TIMESTRING_IN, new File[] {files[0]}, false));
	// The cursor is expected back to default even when the only file is missing.
	assertEquals(Cursor.DEFAULT_CURSOR, frame.getCursor().getType());
    }

    @Test
    public void importTakesTheTypedFormatWhenItCannotBeGuessed() throws Exception {
	frame.setReading(true);
	// The third column holds letters, so no format can be guessed; the typed "tox" reads past it.
	run(new FileTask(frame, FileTask.TIMESTRING_IN, new File[] {new File(file("a.txt", "1 10 A\n2 20 B\n"))}, false), "tox");
	assertEquals(2, Period04.projectGetTotalPoints());
	assertEquals(Cursor.DEFAULT_CURSOR, frame.getCursor().getType());
    }

    @Test
    public void appendTimeString() throws Exception {
	run(new FileTask(frame, FileTask.TIMESTRING_IN, new File[] {new File(file("a.txt", "1 10\n2 20\n"))}, true));
	// The 3 fixture points plus the 2 appended ones.
	assertEquals(5, Period04.projectGetTotalPoints());
	assertTrue(protocol().contains("Appended 2 points"));
    }

    @Test
    public void batchLoadAppendsTheLaterFilesAndUsesPointWeights() throws Exception {
	Period04.projectSetUsePointWeight(false);
	File[] files = {new File(file("a.txt", "1 10 1\n")), new File(file("b.txt", "2 20 0\n3 30 2\n"))};
	run(new FileTask(frame, FileTask.TIMESTRING_IN, files, false, "tow"));
	assertEquals(3, Period04.projectGetTotalPoints());
	// Expects 2 selected, although point weights were switched off above: the line of weight 0
	// counts as unselected.
	assertEquals(2, Period04.projectGetSelectedPoints());
    }

    @Test
    public void exportTimeStringWritesTheSelectedPointsInTheFormat() throws Exception {
	run(new FileTask(frame, false, FileTask.TIMESTRING_OUT, path("ts.txt"), "uxt"));
	// Only u and t are written, for the two selected points; the point of weight 0 is absent.
	assertEquals("0.1 0.0\n0.2 0.5\n", read("ts.txt"));
    }

    @Test
    public void exportedVOTableReadsBack() throws Exception {
	run(new FileTask(frame, true, FileTask.TIMESTRING_OUT, path("ts.xml"), "otw"));
	// Three numeric columns make the guess "tow", even though the written order is otw.
	assertEquals("tow", Period04.predictFileFormat(path("ts.xml")));
	Period04.projectLoadTimeString(path("ts.xml"), "otw", 0, true);
	assertEquals(2, Period04.projectGetTotalPoints());
	// The second selected point is written as o t w (3.0 0.5 2.0) and read back as t=0.5, o=3,
	// w=2, with u defaulting to 0 and weight 2 under point weights.
	assertArrayEquals(new double[] {0.5, 3.0, 2.0, 0, 2.0, 1}, Period04.points.get(1), 0);
    }

    @Test
    public void exportPhases() throws Exception {
	run(new FileTask(frame, false, FileTask.TIMESTRING_PHASE_OUT, path("ph.txt"), "o", 1.5, 0.25));
	// Selected times 0 and 0.5 with frequency 1.5 and zero point 0.25 give frac(-0.375) = 0.625
	// and frac(0.375) = 0.375.
	assertEquals("0.625 1.0\n0.375 3.0\n", read("ph.txt"));
    }

    @Test
    public void exportBinnedPhasesSkipsEmptyBins() throws Exception {
	Period04.projectLoadTimeString(file("a.txt", "0 1\n0.1 3\n0.6 5\n1.6 5\n"), "to", 0, false);
	// Phases 0, 0.1, 0.6 and 0.6 at spacing 0.25 fill bin 0 with values 1 and 3 and bin 2 with 5
	// and 5, leaving bins 1 and 3 empty.
	double[][] bins = Period04.projectGetBinnedPhases(1, 0.25);
	run(new FileTask(frame, FileTask.TIMESTRING_BINNED_PHASE_OUT, path("bin.txt"), "", 1, 0.25, 0, bins[0].length, bins[0], bins[1], bins[2]));
	assertEquals("0.125 2.0 1.0\n0.625 5.0 0.0\n", read("bin.txt"));
    }

    @Test
    public void formatGuessAndColumnLetters() throws Exception {
	// The header line is skipped and "1 2" decides.
	assertEquals("to", Period04.predictFileFormat(file("a", "time mag\n1 2\n")));
	assertEquals("tow", Period04.predictFileFormat(file("a", "1 2 3\n")));
	assertEquals("towu", Period04.predictFileFormat(file("a", "1 2 3 4 5\n")));
	// The single number is passed over, "x 2" fails, and the VOTable parse fails too.
	assertNull(Period04.predictFileFormat(file("a", "1\nx 2\n")));
	assertNull(Period04.predictFileFormat(path("missing")));
	// "a 1 2 3 9" gives t=2, o=1 and u=3, with w defaulting to 1; "1 2" lacks cells for this
	// format and is skipped.
	Period04.projectLoadTimeString(file("a", "a 1 2 3 9\n1 2\n"), "xotu", 0, false);
	assertEquals(1, Period04.projectGetTotalPoints());
	assertArrayEquals(new double[] {2, 1, 1, 3}, java.util.Arrays.copyOf(Period04.points.get(0), 4), 0);
    }

    @Test
    public void pointWeightsDecideTheSelection() throws Exception {
	Period04.projectSetUsePointWeight(false);
	Period04.projectSetUseWeightFlags();
	Period04.projectSelect();
	assertEquals(3, Period04.projectGetSelectedPoints());
	Period04.projectSetUsePointWeight(true);
	Period04.projectSetUseWeightFlags();
	Period04.projectSelect();
	assertEquals(2, Period04.projectGetSelectedPoints());
    }

    double[] column(String name, int index) throws Exception {
	// Reads one space-separated column of the named file as numbers.
	return read(name).lines().mapToDouble(line -> Double.parseDouble(line.split(" ")[index])).toArray();
    }

    @Test
    public void artificialDataSumsTheSinesWithLeadingAndAppends() throws Exception {
	run(new FileTask(frame, FileTask.ARTIFICIAL_DATA, path("art.txt"), 0, 1, 0.25, 0.5, false));
	// Range 0 to 1 with 0.5 leading and step 0.25 gives 9 times.
	assertArrayEquals(new double[] {-0.5, -0.25, 0, 0.25, 0.5, 0.75, 1, 1.25, 1.5}, column("art.txt", 0), 1e-12);
	// Index 3 is time 0.25, where the signal is 2 + sqrt(0.5).
	assertEquals(2 + Math.sqrt(0.5), column("art.txt", 1)[3], 1e-12);
	// Start equal to end with no leading appends exactly one line.
	run(new FileTask(frame, FileTask.ARTIFICIAL_DATA, path("art.txt"), 0, 0, 1, 0, true));
	assertEquals(10, column("art.txt", 0).length);
	assertTrue(protocol().contains("Created artificial data") && protocol().contains("Appended artificial data"));
    }

    @Test
    public void artificialDataFromFilePointsOrRanges() throws Exception {
	String times = file("times.txt", "0 0.5\nbad\n1 1.25\n");
	run(new FileTask(frame, FileTask.ARTIFICIAL_DATA_FILE, path("points.txt"), times, false, 0.25, 0.25, false));
	// "bad" is skipped; signal(0) = sin(pi/2) = 1, and signal(1) = 2 sin(2 pi) + sin(1.5 pi),
	// which is -1.
	assertArrayEquals(new double[] {1, -1}, column("points.txt", 1), 1e-12);
	run(new FileTask(frame, FileTask.ARTIFICIAL_DATA_FILE, path("ranges.txt"), times, true, 0.25, 0.25, false));
	// Range 0 to 0.5 with leading 0.25 gives -0.25 to 0.75, and range 1 to 1.25 gives 0.75 to 1.5.
	assertArrayEquals(new double[] {-0.25, 0, 0.25, 0.5, 0.75, 0.75, 1, 1.25, 1.5}, column("ranges.txt", 0), 1e-12);
    }

    @Test
    public void saveFourierSpectrum() throws Exception {
	run(new FileTask(frame, FileTask.FOURIER_OUT, 1, path("f.txt")));
	assertEquals("1.0 3.0\n", read("f.txt"));
	// The protocol ends with the selection entry from the load, followed by the save lines.
	assertTrue(protocol().endsWith("2 of 3 points selected\nSaved Fourier Spectrum:\nSaved Fourier data with the title \"B\"\nto file: " + path("f.txt") + "\n"));
    }

    @Test
    public void saveAllAndSelectedFourierSpectra() throws Exception {
	run(new FileTask(frame, FileTask.FOURIER_ALL_OUT, folder.getRoot().getPath(), true, "all_"));
	assertEquals("0.0 1.0\n0.5 2.0\n", read("all_A.txt"));
	assertEquals("1.0 3.0\n", read("all_B.txt"));
	// A count of 1 saves only index 1, the spectrum "B".
	run(new FileTask(frame, FileTask.FOURIER_SELECTED_OUT, folder.getRoot().getPath(), new int[] {1, 0}, 1, false, "x"));
	assertTrue(new File(path("B.txt")).exists() && !new File(path("A.txt")).exists());
    }
}
