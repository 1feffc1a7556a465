/*
 * Runs one file operation (project load or save, time string import or export, artificial data,
 * Fourier spectrum export or log export) on a background worker. The caller picks an operation
 * code and the constructor matching it; each constructor stores only the fields that operation
 * reads. go starts a SwingWorker whose construct step resets the inherited done and canceled flags
 * and then builds an ActualFileTask. That object's constructor does the whole job: it dispatches
 * on the code, calls the Period04 back end, clears the frame's reading or saving state, refreshes
 * views and writes a protocol entry.
 */
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.JOptionPane;

/** Provides the possibility to save/open files within a separate thread.
*/
public class FileTask extends Task {
    
/** Possible values for 'what' field.*/
    public static final int PROJECT_IN = 0;
    public static final int PROJECT_OUT = 1;
    public static final int TIMESTRING_IN = 2;
    public static final int TIMESTRING_OUT = 3;
    public static final int TIMESTRING_PHASE_OUT = 4;
    public static final int TIMESTRING_BINNED_PHASE_OUT = 5;
    public static final int ARTIFICIAL_DATA = 6;
    public static final int ARTIFICIAL_DATA_FILE = 7;
    public static final int FOURIER_OUT = 8;
    public static final int FOURIER_ALL_OUT = 9;
    public static final int FOURIER_SELECTED_OUT = 10;
    public static final int LOG_OUT = 11;

    /**
     * Selects the branch taken in ActualFileTask; no constructor checks it against the other
     * arguments, so the caller must pass a code whose fields that constructor actually sets.
     */
    private int what;

    /**
     * Fields a constructor does not set keep their defaults (null, zero or false) and are only
     * read by the branch that needs them.
     */
    private XProjectFrame mainframe;
    private String filename;
    private XTabTimeString tabTimeString;
    private XTabFit tabFit;
    private XTabLog tabLog;
    /**
     * Set to true only by the batch time string constructor; it makes TIMESTRING_IN use the given
     * format instead of asking in dialogs.
     */
    private boolean isBatchMode;
    /**
     * Read only by PROJECT_OUT to decide whether a confirmation dialog is shown.
     */
    private boolean message;
    private File[] files;
    /**
     * TIMESTRING_IN forces this to true for every file after the first, so the value changes
     * during a run.
     */
    private boolean append;
    /**
     * In the non-batch TIMESTRING_IN path a local variable of the same name shadows this field.
     */
    private String fileformat;
    private boolean votable;
    private double frequency;
    private double binSpacing;
    private int useData;
    private int points;
    private double zeropoint;
    private double starttime;
    private double endtime;
    private double step;
    private double leading;
    private String infile;
    private boolean isRange;
    private int id;
    private int[] selectedindices;
    private int selected;
    private boolean usePrefix;
    private String prefix;
    private String directory;
    private String log;
    private File file;

    /**
     * These arrays are handed unchanged to the binned phase save; only the references are stored.
     */
    private double[] phaseArray;
    private double[] amplitudeArray;
    private double[] sigmaArray;
    
    /**
     * Saves and opens project files.
     */
    public FileTask(XProjectFrame mainframe, int what, 
		    XTabTimeString tabTimeString, XTabFit tabFit,  
		    XTabLog tabLog, String filename) {

	// Only this constructor sets tabFit and tabLog, which the PROJECT_IN branch calls, so project
	// loading needs it.
	this.mainframe = mainframe;
	this.what = what;
	this.tabTimeString = tabTimeString;
	this.tabFit = tabFit;
	this.tabLog = tabLog;
	this.filename = filename;

	this.isBatchMode = false;
    }

    /**
     * Saves the project into a file.
     */
    public FileTask(XProjectFrame mainframe, int what, 
	                         String filename, boolean message) {

	// Used with PROJECT_OUT; message decides whether the user sees a dialog after saving.
	this.mainframe = mainframe;
	this.what = what;
	this.filename = filename;
	this.message = message;

        isBatchMode = false;
    }


    /**
     * Loads TimeString files
     */
    public FileTask(XProjectFrame mainframe, int what, 
		    File[] files, boolean append) {

	this.mainframe = mainframe;
	this.what = what;
	this.files = files;
	this.append = append;

	this.isBatchMode = false;
    }

    /**
     * Loads TimeString files. Batch mode.
     */
    public FileTask(XProjectFrame mainframe, int what, File[] files, boolean append, String fileformat) {
	// The only constructor that turns on batch mode; fileformat must be set here because the batch
	// path uses it for every file.
	this.mainframe = mainframe;
	this.what = what;
	this.files = files;
	this.append = append;
	this.fileformat = fileformat;
	
	this.isBatchMode = true;
    }

   /**
     * Saves TimeString into file
     */
    public FileTask(XProjectFrame mainframe, boolean votable, int what, 
		    String filename, String fileformat) {

	// votable is passed to the time string save so it can choose the output form.
	this.mainframe = mainframe;
	this.what = what;
	this.filename = filename;
	this.fileformat = fileformat;
        this.votable = votable;

	this.isBatchMode = false;
    }

   /**
     * Saves TimeString phases into file
     */
    public FileTask(XProjectFrame mainframe, boolean votable, int what, String filename, String fileformat, double frequency, double zeropoint) {

	this.mainframe = mainframe;
	this.what = what;
	this.filename = filename;
	this.fileformat = fileformat;
	this.frequency = frequency;
	this.zeropoint = zeropoint;
        this.votable = votable;

	this.isBatchMode = false;
    }


   /**
     * Saves binned TimeString phases into file
     */
    public FileTask(XProjectFrame mainframe, int what, String filename, String fileformat, double frequency, double binSpacing, int useData, int points, double[] phaseArray, double[] amplitudeArray, double[] sigmaArray) {

	// Used with TIMESTRING_BINNED_PHASE_OUT; the binned values are computed by the caller, not
	// here.
	this.mainframe = mainframe;
	this.what = what;
	this.filename = filename;
	this.fileformat = fileformat;
	this.frequency = frequency;
	this.binSpacing = binSpacing;
	this.useData = useData;
	this.points = points;
        this.phaseArray = phaseArray;
	this.amplitudeArray = amplitudeArray;
	this.sigmaArray = sigmaArray;

	this.isBatchMode = false;
    }

    
    /**
     * Creates artificial data.
     */
    public FileTask(XProjectFrame mainframe, 
		    int what, 
		    String filename, 
                    double starttime, 
		    double endtime, 
		    double step, 
		    double leading, 
		    boolean append) {

	this.mainframe = mainframe;
	this.what = what;
	this.filename = filename;
        this.starttime = starttime;
	this.endtime = endtime;
	this.step = step;
	this.leading = leading;
	this.append = append;

	this.isBatchMode = false;
    }
    
    /**
     * Creates artificial data based on another TS file.
     */
    public FileTask(XProjectFrame mainframe, 
		    int what, 
		    String filename, 
                    String infile, 
		    boolean isRange, 
                    double step, 
		    double leading, 
		    boolean append) {

	this.mainframe = mainframe;
	this.what = what;
	this.filename = filename;
        this.infile = infile;
	this.isRange = isRange;
	this.step = step;
	this.leading = leading;
	this.append = append;

	this.isBatchMode = false;
    }
    
    /**
     * Saves the Fourier spectrum with the given id.
     */
    public FileTask(XProjectFrame mainframe, int what, int id, String filename) {

	this.mainframe = mainframe;
	this.what = what;
	this.filename = filename;
	this.id = id;

        isBatchMode = false;
    }
    
    /**
     * Saves all Fourier spectra.
     */
    public FileTask(XProjectFrame mainframe, int what, String directory, boolean usePrefix, String prefix) {

	this.mainframe = mainframe;
	this.what = what;
	this.directory = directory;
	this.usePrefix = usePrefix;
	this.prefix = prefix;

	this.isBatchMode = false;
    }

    /**
     * Saves selected Fourier spectra.
     */
    public FileTask(XProjectFrame mainframe, int what, String directory, int[] selectedindices, int selected, boolean usePrefix, String prefix) {

	this.mainframe = mainframe;
	this.what = what;
	this.directory = directory;
	this.selectedindices = selectedindices;
	this.selected = selected;
	this.usePrefix = usePrefix;
	this.prefix = prefix;

	this.isBatchMode = false;
    }

    /**
     * Used with LOG_OUT: log is written as text to file.
     */
    public FileTask(XProjectFrame mainframe, int what, File file, String log) {

	this.mainframe = mainframe;
	this.what = what;
	this.file = file;
        this.log = log;
	
	this.isBatchMode = false;
    }

    /**
     * Overrides the flag after construction; the non-batch TIMESTRING_IN path overwrites it again
     * from the format dialog.
     */
    public void setVOTable(boolean votable) {
       this.votable = votable;
    }

    public void go() {
	
	// worker, done and canceled are inherited from Task; resetting the flags inside construct lets
	// the loop in ActualFileTask start afresh on each run.
	worker = new SwingWorker() {
		public Object construct() {

		    done = false;
		    canceled = false;
		    
		    return new ActualFileTask();
		    
		};
	    };
	worker.start();
    }
    
    public void get() {
       // Uses the worker created by go, so go must have been called first.
       worker.get();
    }

    
    /**
     * All of the work happens in this constructor; the created object carries no state of its own.
     */
    class ActualFileTask {

	ActualFileTask() {

	    // Each branch sets done, so the loop body runs a single time; a task canceled before it
	    // starts does nothing.
	    while (!isCanceled() && !isDone()) {
		
		// Open project from disk:
		if (what == PROJECT_IN) {

                    // Start reading the project

                    String log = Period04.projectLoadProject(filename);

                    // Project read

		    done = true;

		    // Clean up mainframe

		    mainframe.setReading(false);
                    // The fit mode is taken from the freshly loaded project before the data mode,
                    // expert mode and displays are refreshed, so those refreshes see the loaded
                    // settings.
                    tabFit.setFitMode(Period04.projectGetFitMode());
		    tabFit.updateDataMode();
                    mainframe.updateExpertMode();
                    mainframe.updateDisplays();
		    // The protocol is cleared first so that the log returned by the load replaces the old
		    // entries instead of following them.
		    tabLog.cleanProtocol(false);
		    mainframe.getLog().writeProtocol(log, false);
		    // Loading counts as an unmodified state, so change tracking is reset after everything
		    // has been updated.
		    mainframe.noChanges();
		    mainframe.updateDataManager();

		}
	    
		// Save project to disk: 
		else if (what == PROJECT_OUT) {

                    // Start saving

 		    Period04.projectSaveProject(filename);

	            // Project saved

		    done = true;

		    // Clean up mainframe:

		    mainframe.setSaving(false);

		    // The dialog appears only when the caller asked for it; the protocol entry is always
		    // written.
		    if (message) {
			JOptionPane.showMessageDialog(mainframe,
						      "The project has been saved in file\n" + filename, 
						      "",
						      JOptionPane.INFORMATION_MESSAGE);
		    }

		    mainframe.getLog().writeProtocol("Saved project:\n" + "Saved project to file: " + filename + "\n", true);
		    mainframe.noChanges();
		    mainframe.updateDataManager();

		}
		// Open Timestring from disk:
		else if (what == TIMESTRING_IN) {
		    // Read the first file and throw an
		    // error message in case
                    // the program does not have read permission:

		    int index = 0;
		    // Becomes true when the user says the files do not share one format, which makes each
		    // later file get its own format dialog.
		    boolean differentFormats = false;

		    // Skips leading unreadable files with one error dialog each. Example: with three files
		    // of which the first two are unreadable, index ends at 2; if all are unreadable, the
		    // task ends without loading.
		    while (!files[index].canRead()) {

			JOptionPane.showMessageDialog(mainframe, 
						      "File\n" + files[index].getPath() + 
						      "does not exist!", "Error",
						      JOptionPane.ERROR_MESSAGE);
			
			index++;
			if (index >= files.length) {
			    mainframe.setReading(false);
			    done = true;
			    return;
			}

		    }
		    // If batch mode is true, we use the given fileformat
		    
		    if (isBatchMode == true) {
		      // Only the first loaded file uses the caller's append setting; with three files from
		      // index 0, files 1 and 2 are always appended.
		      for (int cycle = index; cycle < files.length; cycle++) {
			if (cycle > index) {
			  append = true;
		        }
			mainframe.getTimeStringTab().addFileToFileBox(files[cycle].getPath());

	    		// The append flag is passed as 1 or 0, and the VOTable flag is always false in
	    		// batch mode.
	    		Period04.projectLoadTimeString(files[cycle].getPath(), fileformat, append ? 1 : 0, false);
	    	        // The entry reports the project's total points after the load, not just the
	    	        // points this file added.
	    	        mainframe.getLog().writeProtocol("\nLoaded " + Period04.projectGetTotalPoints() + " points of data from file: \n" + files[cycle].getPath() + "\n (fileformat: " + fileformat + ")\n", true);
	    		
		      }
                      mainframe.setReading(false);
		      mainframe.updateDisplays();
		      done = true;
		      // A format string containing w or u switches the project to per-point weights.
		      if (fileformat.indexOf("w") != -1 || fileformat.indexOf("u") != -1) {
        	        Period04.projectSetUsePointWeight(true);
                        StringBuffer settings = new StringBuffer();
                        settings.append("New weight settings:\n");
                        settings.append("Weights are calculated ...\n");
                        settings.append("- using the individual weight for each point\n");

                        // Weights are enabled first, then the weight flags are set, and the
                        // selection is refreshed last so it reflects them.
                        Period04.projectSetUseWeightFlags();
                        Period04.projectSelect();
			mainframe.getLog().writeProtocol(settings.toString(), true);
      		      }

		    }   
		    // No batch mode
		    else {
                        // Obtain the actual file format

                        Period04.setCurrentDirectory(files[index]);
                        // The guessed format and the current directory come from the first
                        // readable file.
                        String predictedFileFormat = Period04.predictFileFormat(files[index].getPath());
 
                        XDialogTSFileFormat fileFormatChooser = new XDialogTSFileFormat(mainframe, predictedFileFormat, files[index].getPath(), true, false, false);

        	        // Without a predicted format, Cancel stops the task before loading anything.
        	        if (predictedFileFormat == null && fileFormatChooser.getFileFormat() == null) {
                            mainframe.setReading(false);
                            done = true;
                            return;
               	        }

			// The chosen format is kept locally, the field stays untouched
			String fileformat = fileFormatChooser.getFileFormat();
                        // Unlike the format, the VOTable choice goes into the field and stays
                        // there after the task ends.
                        votable = fileFormatChooser.getUseVOTableFormat();
           		    
                        // NO_OPTION is the default, so a single file leaves differentFormats true; this has no
                        // effect, because per-file dialogs only appear after the first file.
                        // Closing the question dialog returns CLOSED_OPTION, which is treated like
                        // YES: all files then share the first format.
                        int input = JOptionPane.NO_OPTION;
                        if (files.length > 1) {
			  input = JOptionPane.showConfirmDialog(mainframe, 
							"Do all of your time string files\n" + "have the same file format?", 
							"Confirm", JOptionPane.YES_NO_OPTION);
			}
			if (input == JOptionPane.NO_OPTION) {
			  differentFormats = true;
			}
		        // Loading starts at the first readable file found above.
		        for (int cycle = index; cycle < files.length; cycle++) {
			    if (cycle > index) {
			        append = true;
		            }
			    
			    // Taken before the load so the appended count can be logged; with 100 points
			    // before and 250 after, the log says 150 were appended.
			    int pointsBefore = Period04.projectGetTotalPoints();
			    // Readability is checked again for every file, because only the leading ones were
			    // checked before.
			    if (files[cycle].canRead()) {
				// With differing formats, each later file gets its own guess and dialog. Cancel on a
				// file with no guess stops the whole task, and files after it are not loaded.
				if (differentFormats == true && cycle > index) {
				    String predictedFileFormat2 = Period04.predictFileFormat(files[cycle].getPath());
 
                                    XDialogTSFileFormat fileFormatChooser2 = new XDialogTSFileFormat(mainframe, predictedFileFormat2, files[cycle].getPath(), true, false, false);

                                    if (predictedFileFormat2 == null && fileFormatChooser2.getFileFormat() == null) {
                                        mainframe.setReading(false);
                                        done = true;
                                        return;
                                    }

			            fileformat = fileFormatChooser2.getFileFormat();
                                    votable = fileFormatChooser2.getUseVOTableFormat();
				}
				


			        // If no format was chosen, the file is skipped without a message and the loop
			        // goes on to the next one.
			        if (fileformat != null) {
		                    mainframe.getTimeStringTab().addFileToFileBox(files[cycle].getPath());

	                        // Start reading the file:
	    
	    		        if (append == false) {
	    			    // Mode 0 is used only for the first file, and only when the caller did not
	    			    // ask to append.
	    			    Period04.projectLoadTimeString(files[cycle].getPath(), fileformat, 0, votable);
	    			    mainframe.getLog().writeProtocol("\nLoaded " + Period04.projectGetTotalPoints() + " points of data from file: \n" + files[cycle].getPath() + "\n (fileformat: " + fileformat + ")\n", true);
	    		        }
	    		        else {
				    Period04.projectLoadTimeString(files[cycle].getPath(),fileformat, 1, votable);
	    			    mainframe.getLog().writeProtocol("\nAppended " + (Period04.projectGetTotalPoints() - pointsBefore) + " points of data from file: \n" + files[cycle].getPath() + "\n (fileformat: " + fileformat + ")\n", true);
	    			    // Timestring appended
	    		        }
		                // Show the read data:
		                mainframe.updateTSDisplay();
		                mainframe.updateDataManager();
		            }
			    }
			    else {
				JOptionPane.showMessageDialog(mainframe, "Cannot read from file\n" + files[cycle].getPath(), "Error", JOptionPane.ERROR_MESSAGE);
			    }

	        }

                // Tests the last format used, which for differing formats is the one chosen for
                // the last file that had a dialog.
                if (fileformat != null) {
                    if (fileformat.indexOf("g") != -1) {
                      JOptionPane.showMessageDialog(mainframe, "To use the point errors/weights you've just loaded\n" + "you have to activate them in the\n" + "'Weight selection' dialog.", "", JOptionPane.INFORMATION_MESSAGE);
                    }
                }

		// Timestring read
                mainframe.setReading(false);

		// Set only after every file has been handled; the early returns above set it on their own.
		done = true;

          }
		// Save Timestring to disk:
		} else if (what == TIMESTRING_OUT) {
		    // Start saving

		    Period04.projectSaveTimeString(filename, fileformat, votable);

		    // Timestring saved

		    done = true;

		    // Clean up mainframe:

		    mainframe.setSaving(false);
		    // The entry reports the project's selected point count together with the file name and
		    // format.
		    mainframe.getLog().writeProtocol("\nSaved " + Period04.projectGetSelectedPoints() + " points to file:\n" + filename + "\n (fileformat: " + fileformat + ")\n", true);

		}
		    // Save Timestring phases to disk:
		else if (what == TIMESTRING_PHASE_OUT) {
		    // Start saving

		    Period04.projectSaveTimeStringPhase(filename, fileformat, frequency, zeropoint, votable);

		    // Phase Timestring saved

		    done = true;

		    // Clean up mainframe:

		    mainframe.setSaving(false);
                    // The frequency and zero point given to the constructor are logged because the
                    // saved phases are computed from them.
                    mainframe.getLog().writeProtocol("\nSaved " + Period04.projectGetSelectedPoints() + " points to file:\n" + filename + "\n (fileformat: " + fileformat + ")\n" + "with a frequency of " + frequency + "\n" + "and a zero point at time " + zeropoint + " used to calculate the phases\n", true);

		}


                    // Save binned Timestring phases to disk:
		else if (what == TIMESTRING_BINNED_PHASE_OUT) {
		    // Start saving

		    Period04.projectSaveTimeStringPhaseBinned(filename, fileformat, frequency, binSpacing, useData, points, phaseArray, amplitudeArray, sigmaArray);

		    // Phase Timestring saved

		    done = true;

		    // Clean up mainframe:

		    mainframe.setSaving(false);

                    // The protocol records the frequency, bin spacing and which data were used as
                    // amplitudes.
                    mainframe.getLog().writeProtocol("\nSaved " + Period04.projectGetSelectedPoints() + " binned points to file:\n" + filename + "\n (fileformat: " + fileformat + ")\n" + "with a frequency of " + frequency + "used to calculate the phases\n" + "and a binned spacing of:" + binSpacing +"\n" + "using: " + useData + " as amplitudes\n", true);

		}


		// Artificial data from time range
		else if  (what == ARTIFICIAL_DATA) {
		    // Start saving

		    Period04.projectCreateArtificialData(filename, 
							 starttime, 
							 endtime, 
							 step, 
							 leading, 
							 append);
		    
		    // Artificial data file saved
		    
		    done = true;
		    
		    // Clean up mainframe:
		    
		    mainframe.setSaving(false);
		    
		    // Only this artificial data branch confirms with a dialog; the file-based branch below
		    // writes the protocol entry alone.
		    JOptionPane.showMessageDialog(mainframe,
						  "The generated data have been saved in file\n" + filename, 
						  "",
						  JOptionPane.INFORMATION_MESSAGE);
		    
		    // The entry starts with Created or Appended depending on the append flag passed to the
		    // constructor.
		    String text = "Created";
		    
		    if (append == true) {
			text = "Appended";
		    }
		    
		    mainframe.getLog().writeProtocol(text + 
						     " artificial data:" + 
						     "\nfrom:                     " + starttime + 
						     "\nto:                       " + endtime + 
						     "\nStepsize:                 " + step + 
						     "\nLeading/trailing:         " + leading + 
						     "\nwrote results to file:    " + filename + "\n", 
						     true);
		}
		
		// Artificial data from existing TS file
		else if  (what == ARTIFICIAL_DATA_FILE) {
		    // Start saving
		    
		    Period04.projectCreateArtificialData(filename, 
							 infile, 
							 isRange, 
							 step, 
							 leading, 
							 append);
		    
		    // Artificial data file saved
		    
		    done = true;
		    
		    // Clean up mainframe:
		    
		    mainframe.setSaving(false);
		    
		    String text = "Created";
		    
		    if (append == true) {
			text = "Appended";
		    }
		    
		    // The entry says whether time ranges or single points from infile were used, following
		    // isRange.
		    mainframe.getLog().writeProtocol(text +
						     " artificial data:" + 
						     "\nusing time " + (isRange == true ? "ranges" : "points") +
						     " from file: " + infile + 
						     "\nStepsize:                 " + step +
						     "\nLeading/trailing:         " + leading + 
						     "\nwrote results to file:    " + filename + "\n", true);
		    
		    
		}

		// Fourier data to disk:
		else if (what == FOURIER_OUT) {
		    // Start saving

		    Period04.projectSaveFourier(id, filename);

		    // Fourier spectrum saved

		    done = true;

		    // Clean up mainframe:

		    mainframe.setSaving(false);


		    // The current selection is written to the protocol before the save entry so the log
		    // records which data the spectrum came from.
		    mainframe.getTimeStringTab().writeSelectionToProtocol();

		    mainframe.getLog().writeProtocol("Saved Fourier Spectrum:\nSaved Fourier data with the title " + "\"" + Period04.fourierGetTitle() + "\"\n" + "to file: " + filename + "\n", true);

		}
		
		// All Fourier data to disk:
		else if (what == FOURIER_ALL_OUT) {
		    // Start saving
		    
		    Period04.projectSaveAllFourier(directory, usePrefix, prefix);
		    
		    // Fourier spectra saved
		    
		    done = true;
		    
		    // Clean up mainframe:
		    
		    mainframe.setSaving(false);

		    // Unlike the single-spectrum save, both multi-spectrum saves refresh the data manager.
		    mainframe.updateDataManager();

		    mainframe.getTimeStringTab().writeSelectionToProtocol();
		    
		    mainframe.getLog().writeProtocol("Saved Fourier Spectra:\nSaved all Fourier spectra in directory\n" + directory + "\n", true);
		    
		}

		// Selected Fourier data to disk:
		else if (what == FOURIER_SELECTED_OUT) {
		    // Start saving
		    
		    Period04.projectSaveSpecialFourier(directory, selectedindices, selected, usePrefix, prefix);
		    
		    // Fourier spectra saved
		    
		    done = true;
		    
		    // Clean up mainframe:
		    
		    mainframe.setSaving(false);

		    mainframe.updateDataManager();

		    mainframe.getTimeStringTab().writeSelectionToProtocol();
		    
		    // selected is logged as the number of spectra written, next to the target directory.
		    mainframe.getLog().writeProtocol("Saved Fourier Spectra:\nSaved " + selected + " Fourier spectra in directory\n" + directory + "\n", true);

		}
                else if (what == LOG_OUT) {
                       try {
			    // FileWriter replaces any existing file. An IOException is printed to standard
			    // error and shown in an error dialog, and the task still ends as done.
			    FileWriter out = new FileWriter(file.getPath());
			    try {
                                out.write(log);
                            }
                            finally {
                                out.close();
                            }
			}
                        catch (IOException e) {
                            System.err.println(e);
                            JOptionPane.showMessageDialog(mainframe, "Cannot write to file\n" + file.getPath(), "Error", JOptionPane.ERROR_MESSAGE);
                        }
                        // Done and the saving state are reset after both a successful write and a
                        // failed one.
                        done = true;
                        mainframe.setSaving(false);
                }    
	    }
	}
    }
}
