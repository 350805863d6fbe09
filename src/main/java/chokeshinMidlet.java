/*
 * Ties the game to the MIDlet lifecycle: startApp calls showAtStart on a VSERV_BCI_CLASS_000,
 * VSERV_BCI_orgApp_Start_001 builds and shows the GameHost once, pauseApp stops and closes
 * players, and destroyApp saves before calling showAtEnd.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class chokeshinMidlet extends MIDlet {
	
	public Display	display_;
	/**
	 * Static, so setup runs at most once per class load.
	 */
	private static boolean	started = false;

	

	public void VSERV_BCI_orgApp_Start_001 () {
		if (started == false) {

			
			try {				
				// Set first, so setup is not retried even if an exception is swallowed below.
				started = true;
				display_ = Display.getDisplay(this);
				GameHost host = new GameHost ();
				host.start (this);
				
				Thread.yield();
				display_.setCurrent(host);
			} catch (Exception e) {
			}
		}
	}
		
		
	
	



	public void pauseApp() {
		GameEngine.stopAllPlayers();
		GameEngine.closeAllPlayers();
	}
	
	
	public void destroyApp(boolean unconditional){
		// Saving comes before players are closed and the display is dropped.
		GameEngine.saveGame();
		GameEngine.closeAllPlayers();
		display_ = null;
		System.gc();
		VSERV_BCI_CLASS_000 ad = new VSERV_BCI_CLASS_000 (this);
		ad.showAtEnd();
	}

	public void VSERV_BCI_orgApp_Start_000(){
	}



	protected void startApp() {
		VSERV_BCI_CLASS_000 ad = new VSERV_BCI_CLASS_000 (this);
		ad.showAtStart();					
	}
	
	

}
