/**
 * A point that rises 3 pixels per step call, starting only on the third call.
 */
class Mover
{
	int value;
	int velX;
	int velY;
	int posX;
	int posY;
	int counter;

	Mover (int x, int y, int value)
	{
		this.posX = x;
		this.posY = y;
		this.value = value;
		velX = 0;
		velY = -3;
		counter = 0;
	}

	void step ()
	{
		if (counter > 1)
		{
			posX += velX;
			posY += velY;
		}
		counter ++;
	}
}
