/*
 * Builds the main window: four tabs that show the static Period04 state, and menus whose actions
 * collect files and numbers and then hand the work to a FileTask. Each action sets the wait cursor
 * just before its task starts. Its chain of dialogs stops at the first cancel, because every step
 * yields null or -1 and the later steps are skipped. Ticking Expert mode shows three extra Special
 * items. main, given arguments, batch-loads time strings.
 */
import java.awt.Cursor;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

/** The main window, and the start of the program. */
public class XProjectFrame extends JFrame {

    /**
     * Created first, because the time string tab's initializer takes it and field initializers run
     * in order.
     */
    private XTabLog tabLog = new XTabLog(this);
    private XTabTimeString tabTimeString = new XTabTimeString(tabLog);
    /**
     * Package-visible, unlike the other tabs.
     */
    XTabFit tabFit = new XTabFit();
    /**
     * Lists fourierTitles in order, so a selected index is directly a spectrum index.
     */
    private JList<String> dataManager = new JList<String>();
    private JCheckBoxMenuItem expertMode = new JCheckBoxMenuItem("Expert mode");
    private JMenuItem[] expertItems;
    /**
     * The title that noChanges restores; set whenever a project is opened or saved.
     */
    private String projectName = "new project";

    public XProjectFrame() {
	// Matches projectName, so noChanges keeps the same title until a project is opened or saved.
	super("new project");
	setDefaultCloseOperation(EXIT_ON_CLOSE);
	JTabbedPane tabs = new JTabbedPane();
	tabs.addTab("Time string", tabTimeString);
	tabs.addTab("Fit", tabFit);
	tabs.addTab("Data manager", new JScrollPane(dataManager));
	tabs.addTab("Protocol", tabLog);
	add(tabs);

	JMenu file = new JMenu("File");
	item(file, "Open project...", e -> openProject());
	item(file, "Save project as...", e -> saveProject());
	item(file, "Import time string...", e -> loadTimeStrings(false));
	item(file, "Append time string...", e -> loadTimeStrings(true));
	item(file, "Export time string...", e -> exportTimeString(false));
	item(file, "Export phases...", e -> exportTimeString(true));
	item(file, "Save protocol...", e -> saveProtocol());
	JMenu special = new JMenu("Special");
	special.add(expertMode);
	expertMode.addActionListener(e -> updateExpertMode());
	// item returns the created menu item, which lets the expert items be collected for showing and
	// hiding.
	expertItems = new JMenuItem[] {
	    item(special, "Export binned phases...", e -> exportBinnedPhases()),
	    item(special, "Create artificial data...", e -> createArtificialData()),
	    item(special, "Create artificial data from file...", e -> createArtificialDataFromFile())};
	item(special, "Save Fourier spectrum...", e -> saveFourier());
	item(special, "Save all Fourier spectra...", e -> saveFourierSpectra(false));
	item(special, "Save selected Fourier spectra...", e -> saveFourierSpectra(true));
	JMenu help = new JMenu("Help");
	// The browser call runs on its own thread, so the window stays responsive.
	item(help, "Help contents", e -> new Thread(() -> Browser.displayURL(helpURL())).start());
	JMenuBar bar = new JMenuBar();
	bar.add(file);
	bar.add(special);
	bar.add(help);
	setJMenuBar(bar);
	// Applies the unticked start state, which hides the expert items.
	updateExpertMode();
	setSize(700, 500);
    }

    /** Starts the program; with arguments FORMAT FILE... it loads the files in batch mode. */
    public static void main(String[] args) {
	XProjectFrame frame = new XProjectFrame();
	frame.setVisible(true);
	// The first argument is the format and the rest are files, so a single argument loads nothing.
	if (args.length > 1) {
	    File[] files = new File[args.length - 1];
	    for (int i = 1; i < args.length; i++) {
		files[i - 1] = new File(args[i]);
	    }
	    frame.setReading(true);
	    // args[0] is handed to the task as the format for all the files.
	    new FileTask(frame, FileTask.TIMESTRING_IN, files, false, args[0]).go();
	}
    }

    private JMenuItem item(JMenu menu, String text, ActionListener action) {
	JMenuItem item = new JMenuItem(text);
	item.addActionListener(action);
	menu.add(item);
	return item;
    }

    /** The help page, help/index.html beside target/ where the program's classes or jar are. */
    static String helpURL() {
	try {
	    File code = new File(XProjectFrame.class.getProtectionDomain().getCodeSource().getLocation().toURI());
	    // Goes up two levels from the code location, for example from target/classes or from a jar
	    // in target to the directory that holds help.
	    return new File(code.getParentFile().getParentFile(), "help/index.html").toURI().toString();
	} catch (Exception e) {
	    // Falls back to a path relative to the working directory.
	    return new File("help/index.html").toURI().toString();
	}
    }

    /** Shows a file chooser in the current directory; null when it is cancelled. */
    private File[] choose(String title, boolean open, int mode, boolean multiple) {
	JFileChooser chooser = new JFileChooser(Period04.currentDirectory);
	chooser.setDialogTitle(title);
	chooser.setFileSelectionMode(mode);
	chooser.setMultiSelectionEnabled(multiple);
	if ((open ? chooser.showOpenDialog(this) : chooser.showSaveDialog(this)) != JFileChooser.APPROVE_OPTION) {
	    return null;
	}
	// The directory is remembered after save dialogs too.
	Period04.setCurrentDirectory(chooser.getSelectedFile());
	// Single selection is wrapped in an array, so callers handle one shape.
	return multiple ? chooser.getSelectedFiles() : new File[] {chooser.getSelectedFile()};
    }

    private String chooseFile(String title, boolean open) {
	File[] files = choose(title, open, JFileChooser.FILES_ONLY, false);
	return files == null ? null : files[0].getPath();
    }

    /** Asks for the numbers one after the other; null when one is cancelled or no number. */
    private double[] askNumbers(String... questions) {
	double[] values = new double[questions.length];
	for (int i = 0; i < questions.length; i++) {
	    // showInputDialog returns null on Cancel or close.
	    String answer = JOptionPane.showInputDialog(this, questions[i]);
	    if (answer == null) {
		return null;
	    }
	    try {
		// Any answer that is not a number aborts the whole sequence.
		values[i] = Double.parseDouble(answer.trim());
	    } catch (NumberFormatException e) {
		return null;
	    }
	}
	return values;
    }

    private void openProject() {
	String path = chooseFile("Open project", true);
	if (path != null) {
	    // Set before loading; it becomes the title once noChanges is called.
	    projectName = new File(path).getName();
	    setReading(true);
	    // Passes the tabs and log so that the task can refresh them.
	    new FileTask(this, FileTask.PROJECT_IN, tabTimeString, tabFit, tabLog, path).go();
	}
    }

    private void saveProject() {
	String path = chooseFile("Save project as", false);
	if (path != null) {
	    projectName = new File(path).getName();
	    setSaving(true);
	    new FileTask(this, FileTask.PROJECT_OUT, path, true).go();
	}
    }

    private void loadTimeStrings(boolean append) {
	File[] files = choose(append ? "Append time string" : "Import time string", true, JFileChooser.FILES_ONLY, true);
	if (files != null) {
	    setReading(true);
	    new FileTask(this, FileTask.TIMESTRING_IN, files, append).go();
	}
    }

    private void exportTimeString(boolean phases) {
	String path = chooseFile(phases ? "Export phases" : "Export time string", false);
	if (path == null) {
	    return;
	}
	// Suggests "to"; false picks the write title.
	XDialogTSFileFormat dialog = new XDialogTSFileFormat(this, "to", path, false, false, false);
	String format = dialog.getFileFormat();
	// A plain export needs no numbers, so a dummy array only marks that the dialog was not
	// cancelled.
	double[] v = format == null ? null : phases ? askNumbers("Frequency:", "Zero point:") : new double[2];
	if (v != null) {
	    setSaving(true);
	    if (phases) {
		new FileTask(this, dialog.getUseVOTableFormat(), FileTask.TIMESTRING_PHASE_OUT, path, format, v[0], v[1]).go();
	    } else {
		new FileTask(this, dialog.getUseVOTableFormat(), FileTask.TIMESTRING_OUT, path, format).go();
	    }
	}
    }

    private void exportBinnedPhases() {
	String path = chooseFile("Export binned phases", false);
	double[] v = path == null ? null : askNumbers("Frequency:", "Bin spacing:");
	if (v != null) {
	    // Binned here, before the task starts, from the current selection with zero point 0.
	    double[][] bins = Period04.projectGetBinnedPhases(v[0], v[1]);
	    setSaving(true);
	    // The header string and the 0 passed as useData are not written by the save.
	    new FileTask(this, FileTask.TIMESTRING_BINNED_PHASE_OUT, path, "phase amplitude sigma", v[0], v[1], 0, bins[0].length, bins[0], bins[1], bins[2]).go();
	}
    }

    /** Asks whether to append to the file; null when cancelled. */
    private Boolean askAppend() {
	int answer = JOptionPane.showConfirmDialog(this, "Append to the file?\n(No replaces it.)", "Append", JOptionPane.YES_NO_CANCEL_OPTION);
	// Closing the dialog counts as cancel, because it is neither Yes nor No.
	return answer == JOptionPane.YES_OPTION ? Boolean.TRUE : answer == JOptionPane.NO_OPTION ? Boolean.FALSE : null;
    }

    private void createArtificialData() {
	String path = chooseFile("Create artificial data", false);
	double[] v = path == null ? null : askNumbers("Start time:", "End time:", "Step:", "Leading/trailing:");
	Boolean append = v == null ? null : askAppend();
	if (append != null) {
	    setSaving(true);
	    new FileTask(this, FileTask.ARTIFICIAL_DATA, path, v[0], v[1], v[2], v[3], append).go();
	}
    }

    private void createArtificialDataFromFile() {
	String infile = chooseFile("File with the times", true);
	String path = infile == null ? null : chooseFile("Create artificial data", false);
	// Returns 0 for Ranges, 1 for Points, and -1 when the dialog is closed.
	int ranges = path == null ? -1 : JOptionPane.showOptionDialog(this, "Does the file hold time ranges (start end) or time points?", "Times",
								      JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, new String[] {"Ranges", "Points"}, "Ranges");
	double[] v = ranges < 0 ? null : askNumbers("Step:", "Leading/trailing:");
	Boolean append = v == null ? null : askAppend();
	if (append != null) {
	    setSaving(true);
	    // Index 0 means the file holds ranges.
	    new FileTask(this, FileTask.ARTIFICIAL_DATA_FILE, path, infile, ranges == 0, v[0], v[1], append).go();
	}
    }

    private void saveFourier() {
	// Works only because the list mirrors fourierTitles index for index.
	int id = dataManager.getSelectedIndex();
	if (id < 0) {
	    JOptionPane.showMessageDialog(this, "Select a Fourier spectrum in the data manager.");
	    return;
	}
	String path = chooseFile("Save Fourier spectrum", false);
	if (path != null) {
	    setSaving(true);
	    new FileTask(this, FileTask.FOURIER_OUT, id, path).go();
	}
    }

    private void saveFourierSpectra(boolean selection) {
	// Read before the chooser opens, so the list selection at the moment of the menu click is
	// used.
	int[] indices = dataManager.getSelectedIndices();
	File[] directory = choose("Directory for the spectra", false, JFileChooser.DIRECTORIES_ONLY, false);
	// An empty prefix means none; Cancel returns null, which ends the action.
	String prefix = directory == null ? null : JOptionPane.showInputDialog(this, "Prefix of the file names (empty: none):", "");
	if (prefix != null) {
	    setSaving(true);
	    if (selection) {
		new FileTask(this, FileTask.FOURIER_SELECTED_OUT, directory[0].getPath(), indices, indices.length, !prefix.isEmpty(), prefix).go();
	    } else {
		new FileTask(this, FileTask.FOURIER_ALL_OUT, directory[0].getPath(), !prefix.isEmpty(), prefix).go();
	    }
	}
    }

    private void saveProtocol() {
	String path = chooseFile("Save protocol", false);
	if (path != null) {
	    setSaving(true);
	    // The protocol text is taken from the text area at this moment.
	    new FileTask(this, FileTask.LOG_OUT, new File(path), tabLog.text.getText()).go();
	}
    }

    public XTabLog getLog() {
	return tabLog;
    }

    public XTabTimeString getTimeStringTab() {
	return tabTimeString;
    }

    public void setReading(boolean reading) {
	setCursor(Cursor.getPredefinedCursor(reading ? Cursor.WAIT_CURSOR : Cursor.DEFAULT_CURSOR));
    }

    public void setSaving(boolean saving) {
	// Saving and reading show the same wait cursor.
	setReading(saving);
    }

    public void updateTSDisplay() {
	tabTimeString.update();
    }

    public void updateDisplays() {
	updateTSDisplay();
	tabFit.updateDataMode();
	updateDataManager();
    }

    public void updateDataManager() {
	// Rebuilds the whole list from the current titles.
	dataManager.setListData(Period04.fourierTitles.toArray(new String[0]));
    }

    /** Drops the " *" that a changing protocol entry put behind the title. */
    public void noChanges() {
	// Restores the plain project name, dropping the " *" mark.
	setTitle(projectName);
    }

    /** Shows the expert items of the Special menu only while Expert mode is ticked. */
    public void updateExpertMode() {
	for (JMenuItem item : expertItems) {
	    // Items are hidden rather than removed, so ticking the box shows them again.
	    item.setVisible(expertMode.isSelected());
	}
    }
}
