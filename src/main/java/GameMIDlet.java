/*
 * Decides at startup whether to show the game or the registration flow, using the stored flag that
 * RegistrationScreen checks. A registered user gets one GameCanvas on the shared Display;
 * otherwise the purchase form is shown, and enterGame is called again once authentication
 * succeeds.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {
    public Display display = Display.getDisplay(this);
    private GameCanvas game;
    RegistrationScreen registration = new RegistrationScreen(this);

    public void startApp(){
        enterGame();
    }

	public void pauseApp(){
        if (game != null) {
        	game.hideNotify();
        }
    }

	public void destroyApp(boolean unconditional){
    }

	public void exit(){
		game = null;
        System.gc();
		destroyApp(false);
		notifyDestroyed();
	}
	
    public void enterGame() {
        if(registration.isRegistered()){
        	// Reuses the existing canvas, so returning from the menu or resuming does not rebuild
        	// it.
        	if (game == null) {
                try{
        		game = new GameCanvas(this);
                }catch(Exception e)
                {
                   System.out.println( e);
                }
        	}
        	display.setCurrent(game);
        }
        else{
            registration.showPurchaseForm();
        }
    }
}
