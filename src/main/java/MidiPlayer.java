import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * midi音效
*/

public class MidiPlayer {
	
	private Player player;
	public static boolean enabled = true;
	/**
	 * When creation fails, player stays null or half set up; setVolume and rewind then do
	 * nothing with a null player, and play swallows the failure.
	 */
	public MidiPlayer(String resourcePath, int loopCount) {
		try {
				player = Manager.createPlayer("0".getClass().getResourceAsStream(resourcePath), "audio/midi"); 
			player.realize();
			player.setLoopCount(loopCount);
		    player.prefetch();
		    VolumeControl control = (VolumeControl)player.getControl("VolumeControl");
			control.setLevel(100);
		} catch (Exception e) {
			
		}
	}

    public void setVolume(int v) {
        if (player == null) return;
        VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
        vc.setLevel(v);
    }
	/** 播放*/
	public void play() {
		if (!enabled) {
			return;
		}
		try {
			player.start();
		} catch (Exception e) {
			
		}
	}
	 public void rewind() {
		    try {
		        // Only a running player is stopped and moved to the end.
		        if (player != null && player.getState() == Player.STARTED) {
		            player.stop();
		            player.setMediaTime(-1);
		        }
		    } catch (MediaException e) {}
		}
	/**
	 * Stops, deallocates and closes in that order, then clears player so a second call does
	 * nothing.
	 */
	public void release() {
		if (player != null) {
			try {
				
				if(player.getState() == Player.STARTED) player.stop();
				
				player.deallocate();
				
				player.close();
				
				player = null;
				
			}catch (Exception e) {
				
				e.printStackTrace();}}}
}
