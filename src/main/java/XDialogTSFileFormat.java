/*
 * Builds a modal dialog that asks for a time string's column format and whether the file is a
 * VOTable. Because the dialog is modal and setVisible is the constructor's last call, the
 * constructor returns only after OK, Cancel or closing. Callers therefore read getFileFormat and
 * getUseVOTableFormat right after constructing it. The reading flag only picks the title.
 */
import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Modal dialog, shown by its constructor, that asks for the format of a time string file: one
 * letter a column (t time, o observed, w point weight, u point error, others read past).
 */
public class XDialogTSFileFormat extends JDialog {

    private JTextField format;
    private JCheckBox votable = new JCheckBox("VOTable");
    private String fileFormat;

    public XDialogTSFileFormat(XProjectFrame mainframe, String format, String path, boolean reading, boolean unused1, boolean unused2) {
	super(mainframe, reading ? "Format of the file to read" : "Format of the file to write", true);
	// The field starts with the suggested format, which the user may edit.
	this.format = new JTextField(format, 12);
	JButton ok = new JButton("OK"), cancel = new JButton("Cancel");
	ok.addActionListener(e -> {
		// Only OK stores the text. Cancel or closing leaves fileFormat null, which callers take as
		// cancelling.
		fileFormat = this.format.getText();
		dispose();
	    });
	cancel.addActionListener(e -> dispose());
	JPanel panel = new JPanel(new GridLayout(0, 2));
	panel.add(new JLabel("File:"));
	panel.add(new JLabel(path));
	panel.add(new JLabel("Format (t, o, w, u):"));
	panel.add(this.format);
	panel.add(votable);
	panel.add(new JLabel());
	panel.add(ok);
	panel.add(cancel);
	add(panel);
	// Enter presses OK, which keeps the typed format.
	getRootPane().setDefaultButton(ok);
	pack();
	setLocationRelativeTo(mainframe);
	// Blocks here until dispose, because the dialog is modal.
	setVisible(true);
    }

    /** The format after OK, null after Cancel. */
    public String getFileFormat() {
	return fileFormat;
    }

    public boolean getUseVOTableFormat() {
	// Readable after Cancel as well; callers first check the format for null.
	return votable.isSelected();
    }
}
