/*
 * Wraps a MIDI Player loaded from a resource and moves it through the realize, prefetch and start
 * states on demand. Exceptions from loading, playing and stopping are printed, not thrown.
 */
package app.sound;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class MidiPlayer{
	public static final int LOOP_ONCE = 1;
	private Player player = null;
	private String fileName = null;
    
    public MidiPlayer(String filePath, int loop) {
		fileName = filePath;
        load(fileName);
	}
    
    public MidiPlayer(String filePath) {
		fileName = filePath;
        load(fileName);
	}
    
    /**
     * The path is resolved from the resource root with ".mid" appended, so "theme" loads
     * /theme.mid.
     */
    private void load(String filePath) {
		try {
			player = Manager.createPlayer(getClass().getResourceAsStream("/"+filePath+".mid"), "audio/midi");
		}catch(Exception exception) {
			System.out.println(exception);
		}
		
	}
    
    
    /**
     * Each check sees the state left by the step before it, so an unrealized player is realized,
     * prefetched and started in one call, while a started player is left alone.
     */
    public void play(){
    	try{
	        if(player.getState() == Player.UNREALIZED){
	        	player.realize();
	        }
	        if(player.getState() == Player.REALIZED){
	        	player.prefetch();
	        }
	        if(player.getState() == Player.PREFETCHED ){
	        	player.start();
	        }
    	}catch(Exception exception) {
    		System.out.println(exception);
    	}

    }
    
    /**
     * The loop count is set only while the player is unrealized, so it takes effect on the first
     * call, and later calls keep that count.
     */
    public void playLoop(int loop){
    	try{
	        if(player.getState() == Player.UNREALIZED){
	        	player.realize();
	        	player.setLoopCount(loop);
	        }
	        if(player.getState() == Player.REALIZED){
	        	player.prefetch();
	        }
	        if(player.getState() == Player.PREFETCHED ){
	        	player.start();
	        }

    	}catch(Exception exception) {
    		System.out.println(exception);
    	}

    }
    
    /**
     * Deallocating drops the player back to realized, so the next play prefetches again.
     */
    public void release() {
    	if (player != null) {
    		player.deallocate();
    	}
    }
    
    public void stop(){
    	if (player != null) {
	    	try{
	        	// Only a started player is stopped, which leaves it prefetched, so a later play
	        	// starts it again.
	        	if(player.getState() == Player.STARTED){
	        		player.stop();
	        	}
	    	}catch(Exception exception){
	    		System.out.println(exception);
	    	}
    	}
    }
    
    public void setPosition(int time){
    }

}
