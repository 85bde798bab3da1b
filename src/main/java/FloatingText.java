/**
 * step() leaves the position unchanged for its first two calls, then adds velX/velY (initially 0
 * and -3) on each later call.
 */
class FloatingText
{
	int posX, posY, velX, velY;
	String name;
	int delayCounter;

	FloatingText(int x, int y, String n)
	{
		posX=x; posY=y; name=n;
		velX=0;
		velY=-3;

		delayCounter=0;
	}

	void step()
	{
		// erst nach zwei Schritten bewegen
		if (delayCounter>1)
		{
			posX+=velX;
			posY+=velY;
		}
		delayCounter++;
	}

}	// end FloatingText
