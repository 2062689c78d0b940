import javax.microedition.media.Player;

/**
 * SoundPlayer.java - Holds the shared media player and stops it.
 */
public final class SoundPlayer
{
  public static Player player = null;

  /**
   * Stop the currently playing sound.
   */
  public static final void stopPlayer()
  {
    if (player == null)
    {
      return;
    }

    if (player.getState() != Player.STARTED)
    {
      return;
    }

    try
    {
      player.stop();
    }
    catch (Exception e)
    {
      // A failed stop leaves the player as it was, so there is nothing to wait for
      return;
    }

    // This blocks the caller until the stop takes effect; a stopped Player returns to PREFETCHED.
    while (player.getState() != Player.PREFETCHED)
    {
      // Busy-wait until the player has stopped
    }
  }
}
