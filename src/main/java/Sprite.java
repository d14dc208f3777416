/*
 * Loads a sprite sheet description from the .bin file of a base name and its images from base name
 * plus index .png, then draws single frames clipped to the view. loadData de-interleaves the file
 * into frameData, made of 5-byte source records, and frameInfo, which holds 4 bytes per frame:
 * offsets, a 12-bit record index and transform bits. draw resolves a frame through frameInfo to
 * its record and clips it to the viewport. When GameData defines an inner clip rectangle, draw
 * paints only the parts outside it. loadImages keeps only the images that GameData.loadMask
 * selects and reports progress while it loads the rest.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite
{
	private int[] frameIndices;
	private int recordCount;
	private int imageCount;
	private int infoCount;
	byte[] frameData;
	private byte[] frameInfo;
	private Image images[];
	private String baseName;
	public static boolean useAltViewport = false;
	public boolean loaded = true;

	/**
	 * Reads the file in this order: two ignored bytes, recordCount and infoCount as ints, an image
	 * count byte, one ignored byte, one int per image, a byte whose low 7 bits count ints that are
	 * read and discarded, then five record planes and four frame planes. Any exception returns
	 * false.
	 */
	private boolean loadData(String basePath, boolean keepPainter)
	{
		InputStream is = null;
		int skipCount = 0;
		int size;
		try
		{
			baseName = basePath;
			is = GameData.openStream(basePath + ".bin");
			is.read();
			is.read();
			recordCount = GameData.readInt(is);
			infoCount = GameData.readInt(is);
			imageCount = is.read();
			frameIndices = new int[imageCount];
			is.read();

			for (int i = 0; i < imageCount; i++)
			{
				frameIndices[i] = GameData.readInt(is);
			}

			if ((skipCount = is.read() & 127) != 0)
			{
				int[] skippedValues = new int[skipCount];

				for (int i = 0; i < skipCount; i++)
				{
					skippedValues[i] = GameData.readInt(is);
				}

			}
			// The file stores five planes of recordCount bytes. They are interleaved into 5-byte
			// records: srcX, srcY, width, height, image. Byte i of record j lands at j*5+i, so
			// record 2's height is at index 13.
			frameData = new byte[5 * recordCount];
			// Each frame has 4 bytes: byte 0 is the X offset, byte 1 the Y offset, byte 2 the low
			// 8 bits of the record index. Byte 3 holds the high 4 index bits, the transform in
			// bits 4-5, and the offset signs in bits 6 and 7.
			frameInfo = new byte[infoCount << 2];
			size = infoCount > recordCount ? infoCount : recordCount;
			byte[] buffer = new byte[size];

			for (int i = 0; i < 5; i++)
			{
				GameData.readFully(is, buffer, 0, recordCount);

				for (int j = 0; j < recordCount; j++)
				{
					frameData[j * 5 + i] = buffer[j];
				}

			}

			for (int i = 0; i < 4; i++)
			{
				GameData.readFully(is, buffer, 0, infoCount);

				for (int j = 0; j < infoCount; j++)
				{
					// This puts byte i of frame j at j*4+i, so byte 2 of frame 3 lands at 14.
					int index = i | j << 2;
					frameInfo[index] = buffer[j];
				}

			}

			is.close();

			// Unless the painter is kept, the GameData cache is cleared and the text painters are
			// replaced by a single new TextPainter.
			if(!keepPainter)
			{
				GameData.clearCache();
				GameData.textPainters=null;
				GameData.textPainters=new TextPainter[1];
				GameData.textPainters[0]=new TextPainter();
			}

			return true;
		} catch (Exception exc)
		{
			return false;
		}
	}

	/**
	 * Joins byte 2 and the low nibble of byte 3 into a 12-bit record index and scales it by 5. For
	 * example, bytes 0x34 and 0x12 give index 0x234 = 564 and offset 2820.
	 */
	final int frameDataOffset(int frameIndex)
	{
		int index = frameIndex << 2;
		return ((frameInfo[index + 2] & 255 | frameInfo[index + 3] << 8) & 4095) * 5;
	}

	/**
	 * Builds a 9-bit signed value from byte 0 and sign bit 6 of byte 3, then negates it. For
	 * example, byte 10 with the bit clear gives -10, and byte 0xF6 with the bit set is -10 and
	 * returns 10.
	 */
	public final int getOffsetX(int frameIndex)
	{
		int index = frameIndex << 2;
		int result = frameInfo[index] & 255;

		if ((frameInfo[index + 3] & 64) != 0)
		{
			result |= -256;
		}

		return -result;
	}

	/**
	 * Same as getOffsetX, but using byte 1 and sign bit 7 of byte 3.
	 */
	public final int getOffsetY(int frameIndex)
	{
		int index = frameIndex << 2;
		int result = frameInfo[index + 1] & 255;

		if ((frameInfo[index + 3] & 128) != 0)
		{
			result |= -256;
		}

		return -result;
	}

	/**
	 * The draw position is shifted by the frame offset and the visible rectangle is cut to the
	 * viewport. The whole source region is drawn at the shifted position, and the clip does the
	 * trimming.
	 */
	public final void draw(Graphics graphics, int frameIndex, int x, int y)
	{
		int vWidth, vHeight;
		if(!useAltViewport)
		{
			vWidth = GameData.viewWidth;
			vHeight = GameData.viewHeight;
		}
		else
		{
			vWidth = GameData.screenWidth;
			vHeight = GameData.screenHeight;
		}
		
		int dataOffset = frameDataOffset(frameIndex);
		int width = frameData[dataOffset + 2] & 255;
		int height = frameData[dataOffset + 3] & 255;
		// The transform code sits in bits 4-5 of byte 3 and is remapped below.
		int transform = frameInfo[(frameIndex << 2) + 3] >> 4 & 3;
		
		if (width <= 0)
		{
			return;
		} else
		{
			int drawWidth = width;
			int srcHeight = height;
			int offsetX = getOffsetX(frameIndex);
			int offsetY = getOffsetY(frameIndex);
			int imageIndex = frameData[dataOffset + 4] & 255;
			x += offsetX;
			y += offsetY;
			int clipX = x;
			int clipY = y;

			// A frame starting off-screen is narrowed: x = -5 with width 20 leaves width 15 from
			// clipX 0.
			if (x < 0)
			{
				width += x;
				clipX = 0;
			}

			if (y < 0)
			{
				height += y;
				clipY = 0;
			}

			if (clipY + height > vHeight)
			{
				height = vHeight - clipY;
			}

			if (clipX + width > vWidth)
			{
				width = vWidth - clipX;
			}

			if (width > 0 && height > 0)
			{
				// Screen margins apply only to the normal view; the alternate viewport draws from
				// the screen's origin.
				if(!useAltViewport)
				{
					x += GameData.marginLeft;
					y += GameData.marginTop;
					clipX += GameData.marginLeft;
					clipY += GameData.marginTop;
				}
				
				graphics.setClip(clipX, clipY, width, height);

				if(images[imageIndex] == null)
				{
					return;
				}
				
				int sx = frameData[dataOffset] & 255;
				int sy = frameData[dataOffset + 1] & 255;
				// An all-zero GameData clip rectangle means there is no inner area to avoid.
				boolean	noClip = GameData.clipLeft == 0 && GameData.clipRight == 0 && 
					GameData.clipTop == 0 && GameData.clipBottom == 0;
				short clipLeft = GameData.clipLeft;
				short clipRight = GameData.clipRight;
				short clipTop = GameData.clipTop;
				short clipBottom = GameData.clipBottom;
				int left = clipX;
				int top = clipY;
				int right = clipX + width;
				int bottom = clipY + height;

				// Stored codes 1 and 2 swap, so in MIDP Sprite terms 1 draws TRANS_MIRROR, 2 draws
				// TRANS_MIRROR_ROT180, and 3 stays TRANS_ROT180.
				switch (transform)
				{
				case 0:
				default:
					break;

				case 1:
					transform = 2;
					break;

				case 2:
					transform = 1;
					break;

				case 3:
					transform = 3;
					break;
				}




				// With no inner rectangle, or a frame that misses it, the frame is drawn once
				// inside its own clip.
				if (noClip || right <= clipLeft
						|| left >= clipRight || top >= clipBottom
						|| bottom <= clipTop)
				{
					graphics.setClip(clipX, clipY, width, height);
					
					graphics.drawRegion(images[imageIndex], sx, sy,
							drawWidth, srcHeight, transform, x, y, 0);
					
					
				}
				else
				{
					// Otherwise, strips above, below, left and right of the inner rectangle are
					// drawn separately. The left and right strips span the frame's full height, so
					// corner areas are painted by two strips.
					if (bottom > clipTop && top < clipTop)
					{
						graphics.setClip(left, top,
								right - left, clipTop - top);
						
						graphics.drawRegion(images[imageIndex], sx,
								sy, drawWidth, srcHeight, transform,
								x, y, 0);
						
					}

					if (top < clipBottom && bottom > clipBottom)
					{
						graphics.setClip(left, clipBottom,
								right - left,
								bottom - clipBottom);
						
						graphics.drawRegion(images[imageIndex], sx,
								sy, drawWidth, srcHeight, transform,
								x, y, 0);
						
					}

					if (right > clipLeft && left < clipLeft)
					{
						graphics.setClip(left, top, clipLeft
								- left, bottom - top);
						
						graphics.drawRegion(images[imageIndex], sx,
								sy, drawWidth, srcHeight, transform,
								x, y, 0);
						
					}

					if (left < clipRight && right > clipRight)
					{
						graphics.setClip(clipRight, top,
								right - clipRight, bottom - top);
						
						graphics.drawRegion(images[imageIndex], sx,
								sy, drawWidth, srcHeight, transform,
								x, y, 0);
						

					}
				}
			}
			else
			{
				return;
			}
		}
	}

	/**
	 * On a load failure, loaded becomes false and images stays null, so draw must not be called on
	 * such a sprite.
	 */
	public Sprite(String fileName, boolean keepPainter)
	{
		if(!loadData(fileName, keepPainter))
			{
				loaded = false;
				return;
			}
			
		images = new Image[imageCount];

		loadImages();
	}
	
	
	
	/**
	 * The first pass drops each image whose frame bit is clear in GameData.loadMask, unless the
	 * frame is 65535, and notes whether any wanted image is missing. Java shifts use only the low
	 * five bits, so frame 33 tests bit 1. The second pass loads each missing wanted image.
	 */
	public final void loadImages()
	{
		boolean anyMissing = false;
		boolean ownsLoad = false;
		int i;
		for (i = 0; i < imageCount; i++)
		{
			int frame = frameIndices[i];

			// 65535 marks an image that is always loaded
			if((GameData.loadMask & 1 << frame) == 0 && frame != 65535)
				images[i] = null;
			else if(images[i] == null)
				anyMissing = true;

		}

	
		// Only the caller that finds GameData.busy clear owns the load, and only the owner clears
		// busy, loading and restoring at the end.
		if(!GameData.busy)
		{
			GameData.busy = true;
			ownsLoad = true;
		}

		for (i = 0; i < imageCount; i++)
		{
            int frame = frameIndices[i];
			if((GameData.loadMask & 1 << frame) == 0 && frame != 65535)
				continue;

			String path = baseName + i + ".png";
			// The owner reports 0-100 and others report 20-40; image 3 of 10 gives 30 for the
			// owner and 26 otherwise.
			int progress = ownsLoad ? i * 100 / imageCount : 20 + i * 20
					/ imageCount;

			if (anyMissing)
				ScriptActor.setLoadStage(progress);

			if(images[i] == null)
				images[i] = GameData.loadImage(path, null);
		}

		if (ownsLoad)
		{

			GameData.busy = false;
			GameData.loading = GameData.restoring = false;
		}
	}
	
	
}
