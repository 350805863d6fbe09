/*
 * Stand-in for the ad library: it shows no ad. At start it hands on to the MIDlet's own start
 * method, and at the end it lets the MIDlet go.
 */
public class VSERV_BCI_CLASS_000 {

	private chokeshinMidlet midlet;

	public VSERV_BCI_CLASS_000 (chokeshinMidlet midlet) {
		this.midlet = midlet;
	}

	public void showAtStart () {
		midlet.VSERV_BCI_orgApp_Start_001();
	}

	public void showAtEnd () {
		midlet.notifyDestroyed();
	}
}
