class Mover
{
	int gravity;
	int velX;
	int velY;
	int posX;
	int posY;
	int counter;

	Mover (int x, int y, int gravity)
	{
		this.posX = x;
		this.posY = y;
		this.gravity = gravity;
		velX = 0;
		velY = -3;
		counter = 0;
	}

	void step ()
	{
		// The object stays still for its first two steps and then moves by its speed.
		if (counter > 1)
		{
			posX += velX;
			posY += velY;
		}
		counter ++;
	}
}
