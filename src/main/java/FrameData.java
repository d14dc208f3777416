/**
 * One frame's source rectangle, draw offset, frame number and image index. The constructor does
 * not set visible, so it starts false.
 */
final class FrameData extends GameData
{
    public short srcX;

    public short srcY;

    public short width;

    public short height;

    public short offsetX;

    public short offsetY;

    public short frame;

    public int imageIndex;

    public boolean visible;

    FrameData(short srcX, short srcY, short width, short height, 
        short offsetX, short offsetY, short frame,int imageIndex)
    {
        this.srcX = srcX;
        this.srcY = srcY;
        this.width = width;
        this.height = height;

        this.offsetX = offsetX;
        this.offsetY = offsetY;

        this.frame = frame;
        this.imageIndex=imageIndex;
    }
}
