/**
 * Runs SoundPlayer.playSound for one slot off the caller's thread; play uses this when flag bit 4
 * is set.
 */
final class PlayThread extends Thread
{
    private int slot;
    private SoundPlayer player;

    public PlayThread(int slot, SoundPlayer player)
    {
        this.slot=slot;
        this.player = player;
    }

    public final void run()
    {
        player.playSound(slot);
    }
}
