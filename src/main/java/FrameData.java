/**
 * A static map object: its bounding box, position, frame number and depth key (depth << 16). The
 * constructor does not set needsRedraw, so it starts false.
 */
final class FrameData extends GameData
{
    public short boundLeft;

    public short boundRight;

    public short boundTop;

    public short boundBottom;

    public short posX;

    public short posY;

    public short frame;

    public int heightPx;

    public boolean needsRedraw;

    FrameData(short boundLeft, short boundRight, short boundTop, short boundBottom, 
        short posX, short posY, short frame,int heightPx)
    {
        this.boundLeft = boundLeft;
        this.boundRight = boundRight;
        this.boundTop = boundTop;
        this.boundBottom = boundBottom;

        this.posX = posX;
        this.posY = posY;

        this.frame = frame;
        this.heightPx=heightPx;
    }
}
