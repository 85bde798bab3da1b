/**
 * Holds one level object between two end points and moves it over time. init must run once after
 * construction: it orders the ends and derives bounds, spans, a slope in tenths and, for type 0,
 * one hit flag per 10 pixels. update then runs per frame. Types 2 and 6 move by step, reverse and
 * pause 30 updates past a bound, and carry the canvas player by their own delta while it stands on
 * them. Type 5 moves down at 5 and back up at 2, killing the player it descends onto; Player reads
 * these fields to stand, climb, slide and count strips.
 */
class Platform
{
	int type;

	int variant;

	int x1;
	int y1;

	int x2;
	int y2;
	int minX;	
	int maxX;
	int minY;
	int maxY;
	int spanY;
	int slope;
	int spanX;

	int pauseTimer;
	int direction;
	int lastX;
	
	int curX;
	int curY;
	int lastY;
	int step;
	int width;
	int edgeOffset;
	int targetX;	// короткие временные переменные
	int targetY;
	Platform nextPlatform;
	int slopeOffset;

	boolean[] hitSlots = null;

	
	// Platform types
	// 0 - horizontal
	// 1 - vertical climb
	// 2 - moving
	// 3 - rope
	// 4 - slope

	Platform (int type, int variant, int x1, int y1, int x2, int y2)  
	{
		this.type = type;
		this.variant = variant;
		this.x1 = x1;
		this.x2 = x2;
		this.y1 = y1;
		this.y2 = y2;
	}
	
	void init ()
	{	
		minX = x1 < x2 ? x1 : x2;
		maxX = x1 > x2 ? x1 : x2;
		minY = y1 < y2 ? y1 : y2;
		maxY = y1 > y2 ? y1 : y2;
		// The ends are swapped as a pair when x1 > x2 (types other than 3 and 4) or when y1 > y2
		// (types 4 and 6); a rope keeps its given order because Player rides it toward x2.
		if (type != 3 && type != 4 && x1 > x2 || (type == 4 || type == 6) && y1 > y2 )
		{
			int a = x1;
			x1 = x2;
			x2 = a;
			a = y1;
			y1 = y2;
			y2 = a;
		}
		curY = y2;
		step = 2;
		spanX = x2 - x1;
		spanY = y2 - y1;
		slope = 0;
	
		if (type == 6)
		{
			step = 2;
		}
		if (type == 0)
		{
			direction = 6*variant;
			// The slope is kept in tenths and rounded half away from zero. Example: spanY 7 and
			// spanX 20 give 3, then 4. spanX must be non-zero here.
			slope = spanY * 10 / (spanX);
			if ((Math.abs( spanY * 100 / spanX )) % 10 >= 5)
				slope += (spanX * spanY >= 0) ? 1 : -1;
			if (slope == 2)
				direction ++;
			if (slope == -2)
				direction += 2;
			slopeOffset = slope < 0 ? slope + 1 : 0;
			// There is one hit slot per started 10 pixels, so spanX 25 gives 3.
			int v = (x2 - x1) / 10; 
			if ((x2 - x1) % 10 > 0)
				v++;
			hitSlots = new boolean [v];
			for (int i = 0; i < v; i++)
				hitSlots[i] = false;
		}
		if (type == 2) 
		{
			if (spanX != 0)
			{
				slope = spanY * 10 / (x2 - x1);
				if ((Math.abs( spanY * 100 / spanX )) % 10 >= 5)
					slope += (spanX * spanY >= 0) ? 1 : -1;
			}
			curX = x1;
			lastX = curX;
			curY = y1;
			lastY = curY;
			step = 2;
		}
		if (type == 4) 
		// starting point in upper
		{
			direction = 0;
			slope = 0;
			if (spanX > 0)
			{
				slope = 1;
				direction = 1;
			}
			if (spanX < 0)
			{
				slope = -1;
				direction = 2;
			}
		}
	}

	void update()
	{
		if (type == 2) 
		{
			if (pauseTimer > 0)
				pauseTimer --;
			else
			{
				if (spanX != 0)
				{
					curX += step;
					// Height follows the line in tenths: slope 5 and curX 20 past x1 give y1 + 10.
					curY = y1 + (curX - x1) * slope / 10;
					if (curX < minX || curX > maxX)
					{
						step = -step;
						pauseTimer = 30;
					}
				}
				else
				{
					curY += step;
					if (curY < minY || curY > maxY)
					{
						step = -step;
						pauseTimer = 30;
					}
				}
				if (MinerCanvas.player.platform == this)
				{
					MinerCanvas.player.posX = MinerCanvas.player.prevX + curX - lastX;
					MinerCanvas.player.posY = MinerCanvas.player.prevY + curY - lastY;
				}
				lastX = curX;
				lastY = curY;
			}
		}

		if (type == 6) 
		{
			if (pauseTimer > 0)
				pauseTimer --;
			else
			{
				curY += step;
				if ((curY - edgeOffset) - 4 <= minY || curY > maxY)
				{
					step = -step;
					pauseTimer = 30;
				}
				if (MinerCanvas.player.platform == this)
				{
					MinerCanvas.player.posY = MinerCanvas.player.prevY + curY - lastY;
				}
				lastY = curY;
			}
		}
		if (type == 5) 
		{	
			curY += step;
			if (minY + 10 > curY)
				step = 5;
			if (curY >= maxY)
				step = -2;
			targetX = MinerCanvas.player.prevX;
			targetY = MinerCanvas.player.prevY;
			// Kills only while descending and in canvas state 0, with the player within half width
			// plus 4 of x1 and its feet 0 to 14 pixels below curY.
			if (
				step > 0 && 
				x1 - (width >> 1) - 4 <= targetX && 
				x1 + (width >> 1) + 4 >= targetX &&
				targetY >= curY &&
				targetY - 15 < curY &&
				MinerCanvas.state == 0
				)
			{
				MinerCanvas.player.die();
			}
		}
	}
}
