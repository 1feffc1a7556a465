/*
 * Shows the protocol and keeps it in step with Period04.protocol: every entry goes to both, and
 * cleaning empties both. A changing entry adds one " *" to the frame's title, which noChanges
 * later removes.
 */
import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/** The protocol tab: a text area that holds the protocol of the project. */
public class XTabLog extends JPanel {

    private XProjectFrame mainframe;
    JTextArea text = new JTextArea();

    public XTabLog(XProjectFrame mainframe) {
	super(new BorderLayout());
	this.mainframe = mainframe;
	text.setEditable(false);
	add(new JScrollPane(text));
    }

    /** Appends to the protocol; a changing entry puts " *" behind the frame's title. */
    public void writeProtocol(String entry, boolean changing) {
	text.append(entry);
	Period04.protocol.append(entry);
	// The check keeps repeated changes from stacking marks.
	if (changing && !mainframe.getTitle().endsWith(" *")) {
	    mainframe.setTitle(mainframe.getTitle() + " *");
	}
    }

    public void cleanProtocol(boolean changing) {
	text.setText("");
	Period04.protocol = new StringBuffer();
	// An empty entry, used only so that a changing clean still marks the title.
	writeProtocol("", changing);
    }
}
