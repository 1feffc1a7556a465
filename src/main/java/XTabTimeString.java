/*
 * Shows the loaded file names and the total and selected point counts read from Period04. The
 * counts change only when update is called, so it must run after the points change.
 * writeSelectionToProtocol records the same counts as a changing protocol entry.
 */
import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/** The time string tab: the files loaded, the total and the selected points. */
public class XTabTimeString extends JPanel {

    private XTabLog tabLog;
    private JComboBox<String> fileBox = new JComboBox<String>();
    private JLabel total = new JLabel(), selected = new JLabel();

    public XTabTimeString(XTabLog tabLog) {
	super(new BorderLayout());
	this.tabLog = tabLog;
	JPanel panel = new JPanel(new GridLayout(0, 1));
	panel.add(new JLabel("Files:"));
	panel.add(fileBox);
	panel.add(total);
	panel.add(selected);
	add(panel, BorderLayout.NORTH);
	// Fills the counts from the current state right away.
	update();
    }

    public void addFileToFileBox(String path) {
	fileBox.addItem(path);
    }

    public void update() {
	total.setText("Total points: " + Period04.projectGetTotalPoints());
	selected.setText("Selected points: " + Period04.projectGetSelectedPoints());
    }

    public void writeSelectionToProtocol() {
	// Marked as changing, so the frame title gains " *".
	tabLog.writeProtocol(Period04.projectGetSelectedPoints() + " of " + Period04.projectGetTotalPoints() + " points selected\n", true);
    }
}
