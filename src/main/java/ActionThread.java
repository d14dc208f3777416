/**
 * Runs the splash canvas's load method on a thread of its own, once started.
 */
final class ActionThread extends Thread
{
    private SplashCanvas parent;

    ActionThread(SplashCanvas splashParent)
    {
        parent=splashParent;
    }

    public final void run()
    {
        parent.load();
    }

}
