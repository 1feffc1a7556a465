/*
 * Shows Period04's fit mode, point-weight flag and frequency table as read-only text. It keeps no
 * data of its own, so setFitMode and updateDataMode must be called after that state changes.
 */
import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/** The fit tab: the fit mode, whether point weights are used and the frequencies. */
public class XTabFit extends JPanel {

    private JLabel mode = new JLabel(), weights = new JLabel();
    private JTextArea frequencies = new JTextArea();

    public XTabFit() {
	super(new BorderLayout());
	JPanel labels = new JPanel(new BorderLayout());
	labels.add(mode, BorderLayout.NORTH);
	labels.add(weights);
	add(labels, BorderLayout.NORTH);
	frequencies.setEditable(false);
	add(new JScrollPane(frequencies));
	setFitMode(Period04.projectGetFitMode());
	updateDataMode();
    }

    public void setFitMode(int fitMode) {
	mode.setText("Fit mode: " + fitMode);
    }

    public void updateDataMode() {
	weights.setText("Use point weights: " + Period04.usePointWeight);
	// The whole text is rewritten: a header, then one row per frequency.
	frequencies.setText("frequency amplitude phase\n");
	for (double[] f : Period04.frequencies) {
	    frequencies.append(Period04.row(f) + "\n");
	}
    }
}
