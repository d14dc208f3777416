/**
 * A static map object: its bounding box, position, frame number and depth key (depth << 16). The
 * constructor does not set skipDraw, so it starts false.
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

    public int depthKey;

    public boolean skipDraw;

    FrameData(short boundLeft, short boundRight, short boundTop, short boundBottom, 
        short posX, short posY, short frame,int depthKey)
    {
        this.boundLeft = boundLeft;
        this.boundRight = boundRight;
        this.boundTop = boundTop;
        this.boundBottom = boundBottom;

        this.posX = posX;
        this.posY = posY;

        this.frame = frame;
        this.depthKey=depthKey;
    }
}
