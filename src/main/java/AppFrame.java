import java.awt.Frame;
import java.awt.Panel;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * The window that holds the chart panel; its close button disposes it, so isShowing() turns false
 * and txrate exits.
 */
public class AppFrame extends Frame {
	public AppFrame(final Panel panel) {
		super("txrate");
		add(panel);
		setSize(640, 400);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				// Disposing rather than exiting lets txrate see isShowing() turn false and end its
				// run.
				dispose();
			}
		});
	}
}
