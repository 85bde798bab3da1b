// Implements image scroll and animation

public class AnimatedSprite
{
	int originX;
	int originY;
	int width;
	int height;
	int frameWidth;
	int frameHeight; 
	int imageId;
	/**
	 * These are shared by every sprite, and drawClipped overwrites them with its intersection
	 * rectangle on each call.
	 */
	static int clipX1;
	static int clipY1;
	static int clipX2;
	static int clipY2;

	int currentFrame;
	int frameTimer;

	static int instances = 0;

	public AnimatedSprite(int imageId, int originX, int originY, int width, int height, int frameWidth, int frameHeight)
	{
		this.imageId = imageId;
		this.originX = originX;
		this.originY = originY;
		this.width = width;
		this.height = height;
		this.frameWidth = frameWidth;
		this.frameHeight = frameHeight;
		currentFrame = 0;
		frameTimer = 0;

	}

	/**
	 * The offset advances one frame width every 5 calls and wraps at the strip's width. Example:
	 * frameWidth 16 and width 64 give offsets 0, 16, 32, 48.
	 */
	int nextFrame ()
	{
		// frameTimer starts at 0, so the very first call already advances by one frame width.
		if (frameTimer <= 0)
		{
			frameTimer = 4;
			currentFrame += frameWidth;
		}
		else
			frameTimer --;
		if (currentFrame >= width)
			currentFrame = 0;
		return currentFrame;
	}

	/**
	 * Clips to one frame at (x, y) and draws the image shifted by the origin, so only that window
	 * of the strip shows.
	 */
	void draw (int x, int y)
	{
		MinerCanvas.setClip(x, y, frameWidth, frameHeight);
		MinerCanvas.drawImage(imageId, x - originX, y - originY);
	}

	void drawClipped(int x, int y, int clipX, int clipY, int clipWidth, int clipHeight)

	{
		// The clip is the overlap of the frame at (x, y) and the given rectangle. Example: x 10,
		// frameWidth 16, clipX 0 and clipWidth 20 give 10 to 20.
		clipX1 = x > clipX ? x : clipX;
		clipY1 = y > clipY ? y : clipY;
		clipX2 = x + frameWidth < clipX + clipWidth ? x + frameWidth : clipX + clipWidth;
		clipY2 = y + frameHeight < clipY + clipHeight ? y + frameHeight : clipY + clipHeight;

		MinerCanvas.setClip(clipX1, clipY1, clipX2-clipX1, clipY2-clipY1);
		MinerCanvas.drawImage(imageId, x - originX, y - originY);
	}

}
