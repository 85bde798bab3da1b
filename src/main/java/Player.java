/*
 * Moves and draws one character, either the jumper or a walker, rider, flyer or climber;
 * startJump, setVelocity and stopMoving take its input. Each frame, move starts from prevX/prevY,
 * resolves motion on the current platform or searches MinerCanvas.objects for a new one, adds fall
 * speed and picks animState. applyBounds then commits the result into prevX/prevY. render draws
 * from prevX/prevY and steps through frameTable. Jumps follow MinerCanvas.swayPattern and
 * bobPattern through segmentIndex, and the static fields are working values shared by every
 * instance.
 */
import java.util.Vector;

class Player
{
	static int KIND_WALKER = 0;
	static int KIND_JUMPER = 1;
	static int KIND_RIDER  = 2;
	static int KIND_FLYER  = 3;
	static int KIND_CLIMBER= 11;
	

	/**
	 * These working values are shared by every Player and are overwritten inside the constructor,
	 * move and render.
	 */
	static int spriteOffset = 0;
	static int deltaX;
	static int deltaYTemp;
	static int index;	
	static int stripIndex;
	static int innerIndex;
	static int frameLimit;
	
	int startX;		// стартовая позиция на уровне
	int startY;
	/**
	 * Other values used here: 0 to 2 are rope phases, 4 is sliding, and 5 or 6 select animations
	 * 13 and 14.
	 */
	int state = -1;	// состояние игрока (-1 - обычное)
	int kind;		// тип игрока, движение WALKER,JUMPER,RIDER,FLYER
	int rideMode;
	int prevX;		// предыдущая позиция
	int prevY;
	/**
	 * Height of the last support; fall speed and a deadly fall are both measured from it.
	 */
	int groundY;
	int velX;		// скорости
	int velY;
	int deltaXLast;
	int deltaYLast;
	int posX;		// позиция игрока
	int posY;

	int trackX;		// точка отсчета при полете по сегментам траектории
	int trackY;
	/**
	 * It is -1 when not on a jump path, otherwise the index into the sway and bob tables.
	 */
	int segmentIndex = -1;	// текущий сегмент перемещения
	/**
	 * Its sign mirrors the sway offsets, and 0 gives a straight vertical jump.
	 */
	int launchSpeed;	// начальная скорость при старте прыжка
	int launchTimer;
	/**
	 * While state is not -1, render clips away the part of the sprite above this height.
	 */
	int landingY;
	int halfWidth;
	int animTimer;

	boolean visible;	// игрока видно
	boolean onPlatform;	// игрок стоит на платформе

	Vector frameSequences;
	Vector frameSequence;

	int idleDelay = 10;
	int stepTimer;
	boolean falling = false;	// падение игрока
	boolean grounded = false;	// приземлился
	/**
	 * A blocked rider copies the player's position 19 pixels higher on each move and is not drawn
	 * while the player's state is 0 to 3.
	 */
	boolean blocked = false;	// наездник привязан к игроку
	boolean sticky = false;
	
	Platform platform = null;	// платформа, на которой стоит игрок
	Platform candidate;
	Platform startPlatform = null;// стартовая платформа

	/**
	 * There is one row per animState: entry 0 is an index into frames, entry 1 the repeat limit,
	 * and entries from 2 on are pixel offsets into the strip.
	 */
	int[][] frameTable = null;
	int[] frameRow = null;
	int animState;	// текущий вариант спрайта (курс перемещения)
	/**
	 * Index into the current row; entries 0 and 1 are not offsets, so it restarts at 2.
	 */
	int frameCursor;
	int frameRepeat;
	int tick;
	boolean atEnd;	// конец анимации текущего курса
	boolean animate = true;

	AnimatedSprite[] frames = null;
	AnimatedSprite currentFrame = null;

	Player (int kind, int rideMode, int posX, int posY, Platform platform, 
		String nameId, int num, String animationName)
	{
		this.kind = kind;
		this.rideMode = rideMode;
		this.posX = startX = prevX = posX;
		this.groundY = startY = prevY = posY;
		this.posY = startY;
		deltaYLast = deltaXLast = 0;
		velY = velX = 0;
		this.startPlatform  = this.platform = platform;
		frames = new AnimatedSprite[num];
		if (num == 1)
			frames[0] = MinerCanvas.loadFrame(nameId);
		else
			for (int i = 0; i < num; i ++)
				frames[i] = MinerCanvas.loadFrame(nameId+i);
		if (kind == KIND_WALKER)
			velX = 1;
		tick = 0;
		frameRepeat = 0;
		animState = 0;
		stepTimer = 0;
		frameCursor = 2;
		frameSequences = (Vector) MinerCanvas.animations.get(animationName);
		frameTable = null;
		animate = true;
		animTimer = 0;
		halfWidth = frames[0].frameWidth >> 1;
		if (kind == KIND_JUMPER || kind == KIND_WALKER)
			halfWidth = 0;
		if (frameSequences != null && frameSequences.size() > 0)
		{
			frameTable = new int[frameSequences.size()][];
			for (index = 0; index < frameTable.length; index++)
			{
				frameSequence = (Vector) frameSequences.elementAt(index);
				frameTable[index] = null;
				if (frameSequence != null && frameSequence.size() > 0)
				{
					frameTable[index] = new int [frameSequence.size()];	
					for (innerIndex = 0; innerIndex < frameTable[index].length; innerIndex++)
					{
						frameTable[index][innerIndex] = ((Integer) frameSequence.elementAt(innerIndex)).intValue();
						// currentFrame here is the row's own sprite, so later entries scale by its
						// width. Example: entry 3 with a 16-pixel frame becomes 48.
						if (innerIndex == 0)
							currentFrame = frames[frameTable[index][innerIndex]];
						// номера кадров переводятся в смещения по ширине кадра
						if (innerIndex > 1)
							frameTable[index][innerIndex] *= currentFrame.frameWidth;
					}

				}
			}
			frameSequences = null;
			frameSequence = null;
			// The starting cursor and repeat count are picked at random within row 0.
			frameCursor = 2 + MinerCanvas.randomBelow(frameTable[0].length-2);
			frameRepeat = MinerCanvas.randomBelow(frameTable[0][1]);
		}

		visible = true;
		falling = true;
		atEnd = false;
		onPlatform = false;
		blocked = false;
		state = -1;
		reset();
	}

	/**
	 * This restores the start position, support and flags. A jumper also takes its launch speed
	 * from moveStep again and faces animation 2.
	 */
	void reset()
	{
		this.posX = startX;
		prevX = startX;
		posY = startY;
		groundY = posY;
		prevY = posY;
		platform = startPlatform;
		animate = true;
		blocked = false;
		falling = true;
		grounded = false;
		visible = true;
		onPlatform = false;
		animState = 0;
		if (kind == KIND_JUMPER)
		{
			launchSpeed = MinerCanvas.moveStep;
			launchTimer = 0;
			animState = 2;
		}
	}

	void startJump (int speed)
	{
		// The call is ignored while on a path, while falling, or in any state but -1.
		if (segmentIndex == -1 && !falling && state == -1)
		{
		segmentIndex = 0;
		if (speed != 99)
			launchSpeed = speed;
			// The path is measured from here, and clearing platform sends move into its airborne
			// branch.
			trackX = prevX;
			trackY = prevY;
			platform = null;
		}
	}

	/**
	 * Outside a jump the values are also kept as launchSpeed and launchTimer, so a later
	 * startJump(99) uses the last horizontal input.
	 */
	void setVelocity (int x, int y)
	{
		if (state == - 1)
		{
			if (segmentIndex == -1)
			{
				this.velX = x;
				launchSpeed = x;
				this.velY = y;
				launchTimer = y;
			}
			this.velX = x;
			this.velY = y;
		}
	}

	void stopMoving ()
	{
		if (state == -1 && !falling)
			velY = velX = 0;
	}

	void move ()
	{
		currentFrame = frames[frameTable[animState][0]];
		grounded = false;
		if (blocked && kind == KIND_RIDER)
		{
			posX = prevX = MinerCanvas.player.prevX;
			posY = prevY = MinerCanvas.player.prevY - 19;
		}

		if ((kind == KIND_RIDER || kind == KIND_FLYER) && onPlatform)
			return;

		if (segmentIndex != -1) 
		{
			// Each path step puts the player at the track point plus the table offsets. Example:
			// sway 3, bob 5 and launchSpeed -2 give trackX - 3 and trackY - 5. The end of the
			// table starts a fall.
			deltaX = MinerCanvas.swayPattern[segmentIndex];
			deltaYTemp = MinerCanvas.bobPattern[segmentIndex];
			if (launchSpeed < 0)
				deltaX = -deltaX;
			if (launchSpeed == 0)
				deltaX = 0;
			if (velX > 0) 
				trackX ++;
			if (velX < 0)
				trackX --;
			posX = trackX + deltaX;
			posY = trackY - deltaYTemp;
			deltaXLast = velX = posX - prevX;
			deltaYLast = velY = posY - prevY;
			if (++segmentIndex >= MinerCanvas.swayPattern.length)
			{
				segmentIndex = -1;
				falling = true;
			}
		}

		if (platform != null) 
		{
			if (platform.type == 0) // платформа - наклонная-горизонтальная
			{
				posX = prevX + velX;
				if (kind == KIND_WALKER)
				{
					// разгон, пока игрок далеко от начала платформы
					if (velX > 0)
					{
						// Speed grows by 1 per frame, up to 3, once the player is more than 5
						// pixels from the end it left.
						if (velX < 3 && prevX - platform.x1 > 5)
							velX ++;
					}
					else if (velX > -3 && platform.x2 - prevX > 5)
						velX--;
				}
				// Inside the span, height follows the slope. Past an end, a jumper falls off, and
				// a walker turns around at speed 1 and is clamped to that end.
				if (posX - halfWidth >= platform.minX && posX + halfWidth <= platform.maxX)
				{
					// Height is interpolated along the slope. Example: x1 0, y1 100, spanX 50,
					// spanY 10 and posX 25 gives 105. The integer division truncates.
					posY = (posX - platform.x1) * platform.spanY / platform.spanX + platform.y1;
					if (kind == KIND_JUMPER)
					{
						if (MinerCanvas.state == 0)
						{
							// Each 10-pixel strip of a platform counts only once. A strip that is
							// hit lowers slotsLeft and is redrawn.
							stripIndex = (posX - platform.minX)/10;
							if (stripIndex < platform.hitSlots.length &&  !platform.hitSlots[stripIndex])
							{
								platform.hitSlots[stripIndex] = true;
								MinerCanvas.slotsLeft--;
								MinerCanvas.currentObject = platform;
								MinerCanvas.selectedEntry = stripIndex;
								MinerCanvas.drawBlocks();
							}
						}
						// While on a floor, the jumper checks every object. Lifts (6) and slides
						// (4) take it over, type 5 blocks sideways motion, and with vertical input
						// types 12 and 1 catch it.
						for (index = 0; index < MinerCanvas.objects.length; index++)
						{
							candidate = MinerCanvas.objects[index];
							if (candidate.type == 6 && 
								candidate.x1 - (candidate.width >> 1) <= posX &&
								candidate.x1 + (candidate.width >> 1) >= posX &&
								posY >= candidate.curY - 6 &&
								posY <= candidate.curY + 2)
							{
								posY = candidate.curY - 6;
								platform = candidate;
								break;
							}
							
							if (candidate.type == 4)
							{
								// The slide's x at this height comes from y. Within 4 pixels of
								// it, the jumper enters state 4 and descends at moveStep.
								if (candidate.y1 - 4 <= posY && candidate.y2 - 10 >= posY)
								{
									// Example: x1 100, y1 50, slope -1 and posY 60 give 90.
									deltaX = candidate.x1 + (posY - candidate.y1) * candidate.slope;
									if (deltaX - 4 <= posX && deltaX + 4 >= posX)
									{
										velY = MinerCanvas.moveStep;
										posX = deltaX;
										platform = candidate;
										state = 4;
										break;
									}
								}
							}
							// Type 5 undoes this move when the head is within its vertical range
							// and x1 is less than 15 pixels away.
							if (velX != 0 && candidate.type == 5 && 
								posY - currentFrame.frameHeight <= candidate.curY &&
								posY - currentFrame.frameHeight >= candidate.minY &&
								posX + 15 > candidate.x1 &&
								posX - 15 < candidate.x1)
							{
								posX = prevX;
								posY = prevY;
								velX = 0;
							}

							if (velY != 0)
							{
								// Type 12 catches only upward input within 3 pixels across and 2
								// up or down; it snaps to its point and sets canvas state 33.
								if (candidate.type == 12 && velY < 0)
								{
									if (candidate.x1 - 3 <= posX &&
										candidate.x1 + 3 >= posX &&
										candidate.y1 - 2 <= posY &&
										candidate.y1 + 2 >= posY)
									{
										platform = candidate;
										posX = candidate.x1;
										prevX = candidate.x1;
										posY = candidate.y1;
										prevY = candidate.y1;
										velY = 0;
										animState = 14;
										atEnd = false;
										MinerCanvas.state = 33;
										break;
									}
								}
								else
								if (candidate.type == 1 &&
									(velY < 0 && candidate.maxY - 10 <= posY && candidate.maxY + 10 >= posY ||
									 velY > 0 && candidate.minY - 10 <= posY && candidate.minY + 10 >= posY))
								{
									if (candidate.x1 - 8 <= posX && candidate.x1 + 8 >= posX)
									{
										posX = candidate.x1;
										posY = velY < 0 ? candidate.maxY : candidate.minY;
										platform = candidate;
										break;
									}
								}
							}
						}
						// Upward input on a floor asks startJump for a straight-up jump
						// (launchSpeed 0).
						if (platform != null && velY < 0 && platform.type == 0)
							startJump (0);
					}
				}
				else if (kind == KIND_JUMPER)
				{
					falling = true;
					platform = null;
				}
				else if (kind == KIND_WALKER)
				{
						velX = velX > 0 ? -1 : 1;
						if (posX - halfWidth < platform.x1)
						{
							posX = platform.x1 + halfWidth;
							posY = platform.y1;
						}
						if (posX + halfWidth > platform.x2)
						{
							posX = platform.x2 - halfWidth;
							posY = platform.y2;
						}
				}
			}
			else 
			if (platform.type == 1 )	// вертикальный подъем
			{
				// только в пределах высоты подъема
				if (prevY >= platform.minY && prevY <= platform.maxY)
				{
					posY += velY;
					posX += velX;
					// Moving more than 5 pixels either side of x1 puts the player back at prevX
					// and starts a fall.
					if (platform.x1 - 5 <= posX && platform.x1 + 5 >= posX)
					{

						if (velY < 0)	// движение вверх
							animState = 4;
						else if (velY > 0)	// движение вниз
							animState = 5;
						if (platform.minY + 12 >= prevY) // у верхнего края
							animState = 6; 
					}
					else
					{
						platform = null;
						falling = true;
						posX = prevX;
					}
				}
				else
					platform = null;
			}
			else if (platform.type == 2) // перемещающаяся платформа
			{
				posX += velX;
				// Walking more than 5 pixels off curX drops the player and starts a fall.
				if (platform.curX - 5 > posX || platform.curX + 5 < posX)
				{
					platform = null;
					falling = true;
				}
				if (velY < 0)	// прыжок с платформы
					startJump (0);
			}
			else if (platform.type == 6) // платформа, движущаяся по вертикали

			{
				posX += velX;
				if (platform.x1 - (platform.width>>1) > posX || platform.x1 + (platform.width>>1) < posX)
				{
					platform = null;
					falling = true;
				}
				if (velY < 0)	// прыжок с платформы
					startJump (0);

			}
			else if (platform.type == 3) // канат
			{
				posX = prevX + velX;
				posY = prevY + velY;
				// Rope phases: state 0 climbs 4 per frame; above minY, state 1 rides at 4 toward
				// x2; past x2, state 2 sets the player down at x2, y2 and lets go.
				if (state == 0)
				{
					velY = -4;
					if (prevY < platform.minY)	// достигнув верха, ехать по горизонтали к концу
					{
						posY = platform.minY - currentFrame.height; 
						state = 1;
						velY = 0;
						velX = platform.x1 < platform.x2 ? 4 : -4;
					}
				}

				if (state == 1 && (velX > 0 && prevX > platform.x2 ||
								   velX < 0 && prevX < platform.x2))
				{
					landingY = candidate.y2;
					posX = platform.x2;
					posY = platform.y2;
					state = 2;
					velX = 0;
					velY = 0;
					platform = null;
				}
			}
			else if (platform.type == 4)
			{
				// Sliding moves moveStep down and slope times moveStep sideways. Example: moveStep
				// 3 and slope -1 move 3 down and 3 left.
				velY = MinerCanvas.moveStep;
				velX = platform.slope * MinerCanvas.moveStep;
				posX = prevX + velX;
				posY = prevY + velY;
				for (index = 0; index < MinerCanvas.objects.length; index++) 
				{
					candidate = MinerCanvas.objects[index];
					if (candidate.type == 0 && candidate.x1 - 1 <= posX && candidate.x2 + 1 >= posX)
					{
						deltaYTemp = candidate.y1 + (prevX - candidate.x1) * candidate.spanY / candidate.spanX;
						if (deltaYTemp - prevY >= -4 && deltaYTemp - prevY <= 4)
						{
							// Three points 6 pixels apart mark the floor strips passed within 4
							// pixels of height.
							for (innerIndex = -6; innerIndex <= 6; innerIndex += 6)
							{
								// posX is at least minX - 1, so the leftmost point is at most 7
								// short, and Java's truncating division still gives slot 0.
								stripIndex = (posX - candidate.minX + innerIndex)/10;
								if (stripIndex < candidate.hitSlots.length && !candidate.hitSlots[stripIndex])
								{
									candidate.hitSlots[stripIndex] = true;
									MinerCanvas.slotsLeft--;
									MinerCanvas.currentObject = candidate;
									MinerCanvas.selectedEntry = stripIndex;
									MinerCanvas.drawBlocks();
								}
							}
						}
					}
				}
				// Reaching y2 ends the slide and starts a fall.
				if (posY >= platform.y2 )
				{
					platform = null;
					state = -1;
					falling = true;
				}
			}
			else if (platform.type == 12)
			{
			}
			// Fall distance counts from here, the height last held on any platform.
			groundY = posY;
		}
		else
		{
			if (prevY + 1 >= MinerCanvas.levelHeight)
			{
				state = -1;
				grounded = true;
				velX = 0;
			}
			if (falling)
			{
				if (velX > 0)
					velX = 1;
				if (velX < 0)
					velX = -1;
			}
			posX = prevX + velX;
		}

		// перебрать все платформы на 4 пикселя вниз для перемещающихся и
		// на 4 пикселя по наклону для неподвижных
		if (platform == null && prevY + 1 < MinerCanvas.levelHeight) 
		{
			for (index = 0; index < MinerCanvas.objects.length && platform == null; index++) 
			{
				candidate = MinerCanvas.objects[index];
				// Floors and lifts catch only a descending player or one not on a jump path.
				if (velY > 0 || segmentIndex == -1)
				{
					// The span is widened by 1 pixel on the side of approach, and the floor height
					// at prevX must be within 4 pixels. Example: x1 0, y1 100, spanX 50, spanY 10
					// and prevX 25 give 105, so prevY 101 to 109 lands.
					if (candidate.type == 0 && 
						(candidate.x1 - 1 <= posX && candidate.x2 >= posX && velX >= 0 ||
						 candidate.x1 <= posX && candidate.x2 + 1 >= posX && velX < 0)) 
					{
						deltaYTemp = candidate.y1 + (prevX - candidate.x1) * candidate.spanY / candidate.spanX;
						if (deltaYTemp - prevY >= -4 && deltaYTemp - prevY <= 4)
						{
							platform = candidate;
							posY = deltaYTemp;
							// Landing beyond an end snaps the player to that end point.
							if (prevX < candidate.x1)
							{
								posX = candidate.x1;
								posY = candidate.y1;
							}
							if (prevX > candidate.x2)
							{
								posX = candidate.x2;
								posY = candidate.y2;
							}
							// Landing stops the player, restarts a walker at speed 1 and ends any
							// jump path.
							velX = velY = 0;
							if (kind == KIND_WALKER)
								velX = 1;
							falling = false;
							grounded = true;
							onPlatform = true;
							segmentIndex = -1;
							state = -1;
						}
					}
					if (candidate.type == 2 && 
						candidate.curX - 8 <= posX &&
						candidate.curX + 8 >= posX &&
						candidate.curY - 4 <= posY &&
						candidate.curY + 4 >= posY
						)
					{
						platform = candidate;
						posY = candidate.curY;
						velY = 0;
						velX = 0;
						if (kind == KIND_WALKER)
							velX = 1;
						falling = false;
						grounded = true;
						onPlatform = true;
						segmentIndex = -1;
						state = -1;
					}
					// Lifts test prevX and prevY rather than the new position, and seat the player
					// 4 pixels above curY.
					if (candidate.type == 6 && 
						candidate.x1 - (candidate.width>>1) <= prevX &&
						candidate.x1 + (candidate.width>>1) >= prevX &&
						candidate.curY - 4 <= prevY &&
						candidate.curY + 4 >= prevY
						)
					{
						platform = candidate;
						posY = candidate.curY - 4;
						velY = 0;
						velX = 0;
						if (kind == KIND_WALKER)
							velX = 1;
						falling = false;
						grounded = true;
						onPlatform = true;
						segmentIndex = -1;
						state = -1;
					}
				}
				// A rope is grabbed only while rising. Its top y1 must lie between the head (prevY
				// - height) and the feet, within 4 pixels of x1.
				if (candidate.type == 3 && 
					velY < 0 &&
					candidate.x1 - 4 <= prevX &&
					candidate.x1 + 4 >= prevX &&
					candidate.y1 >= prevY - currentFrame.height && 
					candidate.y1 <= prevY)
				{
					landingY = candidate.y1;
					platform = candidate;
					state = 0;
					posX = platform.x1;
					velX = 0;
					segmentIndex = -1;
					falling = false;
				}
			}
			if (platform == null && segmentIndex == -1 && prevY < MinerCanvas.levelHeight)
				falling = true;
		}
		if (falling)
		{
			// Falling speed is moveStep, plus 1 after 20 pixels below groundY and plus 1 more
			// after 60. Example: moveStep 3 reaches 5 after a 61-pixel drop.
			velY = MinerCanvas.moveStep;
			if (prevY - groundY > 20)
				velY ++;
			if (prevY - groundY > 60)
				velY ++;
			posY = prevY + velY;
		}
// switch animation state according the move motive
		if (MinerCanvas.state == 0 || kind != KIND_JUMPER) 
		{
			// Falling left or right shows 0 or 1, and standing shows 2 or 3. With no sideways
			// speed, a left-facing state (0, 2 or 8) becomes 0 and any other becomes 1.
			if (velY == 0 || platform == null)
			{
				// direction of horizontal movement
				if (velX < 0)
					animState = falling ? 0 : 2;
				else if (velX > 0)
					animState = falling ? 1 : 3;
				else if (animState != 0 && animState != 2 && animState != 8)
					animState = 1;
				else
					animState = 0;
			}
			// climb
			if (platform != null && velY == 0 && platform.type == 1)
				animState = 12;
			// animate for path moving
			if (segmentIndex != -1 || state == 4)
			{
				// Path and slide frames are 8 facing left and 9 facing right.
				if (velX < 0 || animState == 0)
					animState = 8;
				if (velX > 0 || animState == 1)
					animState = 9;
			}
			// jumper dies after a long fall or at the bottom of the level
			if (grounded && kind == KIND_JUMPER && (posY - groundY > 40 || posY + 1 >= MinerCanvas.levelHeight ))
				die ();
			if (state == 5)
				animState = 13;
			if (state == 6)
				animState = 14;
		}
		applyBounds();
	}
	/**
	 * The crash plays once: animate false makes render hide the sprite at the row's end, and the
	 * choice of 10 or 11 follows the facing.
	 */
	void die () 
	{
		MinerCanvas.signalDeath(1);
		MinerCanvas.state = 30;	// JUMPER crashed
		velY = velX = 0;
		if (animState == 0 || animState == 2 || animState == 8)
			animState = 10;
		else
			animState = 11;
		frameCursor = 2;
		atEnd = false;
		animate = false;
	}

	/**
	 * Records the move's deltas and commits posX/posY as prevX/prevY. Only the committed copy is
	 * clamped to the level, and passing the bottom stops a fall.
	 */
	void applyBounds()
	{
		deltaXLast = posX - prevX;
		deltaYLast = posY - prevY;
		prevX = posX;
		prevY = posY;
		if (prevX < 0)
		{
			prevX = 0;
			velX = 0;
		}
		if (prevX > MinerCanvas.levelWidth)
		{
			prevX = MinerCanvas.levelWidth;
			velX = 0;
		}
		if (prevY < 0)
		{
			prevY = 0;
			velY = 0;
		}
		if (prevY > MinerCanvas.levelHeight)
		{
			prevY = MinerCanvas.levelHeight;
			velY = 0;
			falling = false;
		}
	}

	void render ()
	{
		if (kind == KIND_RIDER)
			if (blocked && MinerCanvas.player.state >= 0 && MinerCanvas.player.state < 4)
				return;
		currentFrame = frames[frameTable[animState][0]];
		if (currentFrame != null && visible)
		{
			// The screen position puts the feet at prevY and centres the frame on prevX; a frame
			// fully off screen is not drawn.
			deltaX  = prevX - MinerCanvas.cameraX - (currentFrame.frameWidth >>1);
			deltaYTemp = prevY - MinerCanvas.cameraY - currentFrame.frameHeight;

			if (deltaX > -currentFrame.frameWidth && 
				deltaYTemp > -currentFrame.frameHeight && 
				deltaX < MinerCanvas.screenWidth && 
				deltaYTemp < MinerCanvas.screenHeight)
			{
				spriteOffset = 0;
				try
				{
					if (frameTable != null)
					{
						frameRow = frameTable[animState];
						if (frameRow != null)
						{
							if (frameCursor >= frameRow.length)
								frameCursor = 2;
							spriteOffset = frameRow[frameCursor];
							frameLimit = frameRow[1];
							if (
								(kind == KIND_WALKER || kind == KIND_CLIMBER)
								&& (velX > 1 || velX < -1)
							   )
								frameLimit = frameRow[1] - 1;
							// The offset is read before advancing, so with frameLimit 3 each entry
							// shows for 4 renders in steady state.
							if (frameRepeat > frameLimit)
							{
								if (kind == KIND_CLIMBER && rideMode > 0)
								{
									// The first entry is held while stepTimer counts down, and
									// then a new random wait starts.
									if (frameCursor == 2)
									{
										if (stepTimer > 0)
											stepTimer --;
										else
										{
											stepTimer = idleDelay + MinerCanvas.randomBelow(idleDelay);
											frameCursor ++;
										}
									}
									else
										frameCursor ++;
								} 
								else if (kind == KIND_CLIMBER && rideMode == 0)
								{
									// Sticky climbers play up to entry 4 and hold it; others run
									// to the row's end, wrap to 2 and hold that.
									if (sticky)
									{
										if (frameCursor != 4)
										{
										   	if (frameRow.length <=  ++frameCursor)
												frameCursor = 4;
										}
										else
											frameCursor = 4;
									}
									else
									{
										if (frameCursor != 2)
										{
										   	if (frameRow.length <=  ++frameCursor)
												frameCursor = 2;
										}
										else
											frameCursor = 2;
									}
								} else
									frameCursor ++;
								// At the row's end, a looping animation restarts at 2 and a
								// one-shot one hides the sprite; atEnd is set either way.
								if (frameRow.length <= frameCursor)
								{
									if (animate)
										frameCursor = 2;
									else
										visible = false;
									atEnd = true;
								}
								frameRepeat = 0;
							}
							frameRepeat ++;
						}
					}
				} catch (Exception e) {  }
	// clip coordinates for falling players process on special platforms 
				if (state == -1)
					MinerCanvas.setClip(deltaX, deltaYTemp, currentFrame.frameWidth, currentFrame.frameHeight);
				else
					MinerCanvas.setClip(deltaX, deltaYTemp > landingY - MinerCanvas.cameraY ? deltaYTemp : landingY - MinerCanvas.cameraY, currentFrame.frameWidth, currentFrame.frameHeight);
				// Shifting the strip left by the offset places the chosen frame inside the clip.
				MinerCanvas.drawImage(currentFrame.imageId, deltaX - spriteOffset, deltaYTemp);
			}
		}
	}
}
