/**
 * Plays one slot off the caller's thread. playSound clears SoundPlayer's busy flag when it is
 * done.
 */
final class PlayThread extends Thread
{
    private int soundIndex;
    private SoundPlayer player;

    public PlayThread(int str, SoundPlayer player)
    {
        soundIndex=str;
        this.player = player;
    }

    public final void run()
    {
        player.playSound(soundIndex);
    }
}
