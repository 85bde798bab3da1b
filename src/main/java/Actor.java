/*
 * Moves and animates one game actor per tick. Each actor remembers the platform it stands on
 * (target). update() works out targetX/targetY from that platform's movementType. If the actor has
 * no platform, it falls and scans Game.platforms for one to land on. applyMove() then copies the
 * target into the position and clamps it to the level. Jumps run through beginHold(), which steps
 * the actor along the Game.stepDx/stepDy tables one entry per tick. draw() advances the frame
 * timing and blits one frame out of a horizontal image strip. The static scratch fields are shared
 * by every instance, so calls on different actors must not interleave.
 */
import java.util.Vector;

class Actor
{
	/**
	 * Scratch values shared by all actors; they carry nothing meaningful from one call to the
	 * next.
	 */
	static int tmpX, tmpY, i, j, idxTmp, maxFrame;
	static int drawOffset=0;
	static int typePlayer=0, typeComputer=1, typeWall=2, typeBlock=3, typeFlyer=11;
	int homeX, homeY;
	/**
	 * -1 is normal movement; beginHold, setVelocity and stop do nothing unless it is -1. update()
	 * sets 0, 1 and 2 while riding a movementType 3 platform and 4 on a movementType 4 platform; 5
	 * and 6 only select animations.
	 */
	int state=-1;
	int type;
	int mode;
	int posX, posY;
	int lastY;
	int velX, velY;
	int lastVelX, lastVelY;
	int targetX, targetY;
	int prevX, prevY;
	/**
	 * -1 when no step sequence runs, otherwise the next index into Game.stepDx/stepDy.
	 */
	int idxStep=-1;
	int dirX, dirY;
	int waitCount=10;
	int exitY;
	int halfWidth;
	boolean isAttached;
	int counter;
	boolean visible;
	boolean isFree=false, isFalling=false;
	boolean isLinked=false;
	boolean isReversed=false;
	Vector vs, v;
	int idxWaitFrame;
	MovingPlatform target=null;
	MovingPlatform tempPtr;
	MovingPlatform homeTarget=null;
	/**
	 * Per animation, element 0 is the tick count per frame and elements 1 onward are pixel offsets
	 * into the sprite strip.
	 */
	int[][] frames=null;
	int[] frame=null;
	int animIdx;
	int frameIdx;
	int frameCounter;
	int playingTime;
	boolean isFinished;
	boolean loop=true;
	AnimatedSprite ptrSprite=null;

	Actor(int type, int mode, int posX, int y, MovingPlatform home,
		AnimatedSprite spr, String name)
	{
		this.type=type;
		this.mode=mode; 		// mode ist nur fuer den Flyer wichtig. 0 = normal

		this.targetX=this.homeX=this.posX=posX;

		this.targetY=this.homeY=this.posY=this.lastY=y;
		this.lastVelX=lastVelY=0;

		velY=velX=0;
		this.homeTarget=home;
		this.target=homeTarget;
		ptrSprite=spr;

		if (type==typePlayer) velX=1;	// spieler anfangs immer gehen lassen

		playingTime=frameCounter=animIdx=0;
		idxWaitFrame=0;
		frameIdx=1;
		loop=true;
		counter=0;

		// Platform edge checks widen the actor by halfWidth on each side; players and computers
		// use 0, so only their centre point must stay on the track.
		halfWidth=ptrSprite.frameWidth>>1;
		if (type==typeComputer || type==typePlayer) halfWidth=0;

		// Frames holen:
		vs=(Vector) Game.spriteFrames.get(name);
		frames=null;

		if (vs!=null)
		if (vs.size()>0)
		{
			frames=new int[vs.size()][];

			for (i=0; i<frames.length; i++)
			{
				v=(Vector) vs.elementAt(i);
				frames[i]=null;
				if (v!=null)
				if (v.size()>0)
				{
					frames[i]=new int[v.size()];
					for (j=0; j<frames[i].length; j++)
					{
						// Element 0 stays a tick count and later entries become pixel offsets:
						// with frameWidth 16, [4,0,1,2] becomes [4,0,16,32].
						frames[i][j]=
							((Integer) v.elementAt(j)).intValue();

						// Abstand des frame-Lochs
						// in die Matrix schreiben lassen:

						if (j>0) frames[i][j]*=ptrSprite.frameWidth;

					} 	// for

				}	// if Anzahl Frames > 0

			}	// for Animationen

			// Vektoren werden nicht mehr gebraucht:
 			v=vs=null;

			// A random start frame and counter keep actors sharing a sprite out of step; this
			// needs frames[0] to be non-null with at least two entries.
			frameIdx=1+Game.randomInt((frames[0].length-1));
			frameCounter=Game.randomInt((frames[0][0]));

		}	// if


		visible=isFree=true;
		isFinished=false;
		isLinked=isAttached=false;

		state=-1;

		reset();

	}	// end constructor


	/**
	 * Restores home position and platform and clears the flags, but leaves velocity, state,
	 * idxStep and frame timing untouched; computers also get dirX = Game.fallSpeed and animation
	 * 1.
	 */
	void reset()
	{
		targetX=posX=homeX;
		this.lastY=this.targetY=this.posY=homeY;
		target=homeTarget;

		loop=true;

		isLinked=false;
		isFree=true;
		isFalling=false;
		visible=true;
		isAttached=false;
		animIdx=0;
		if (type==typeComputer)
		{
			dirX=Game.fallSpeed;
			dirY=0;
			animIdx=1;
		}

	}	// end


	/**
	 * Starts a step sequence only for an actor standing on something, with no sequence running and
	 * state -1; it records the start point in prevX/prevY and drops the platform, so the terrain
	 * search can land it again later.
	 */
	void beginHold(int dx)
	{
		if (idxStep!=-1 || isFree) return;
		if (state!=-1) return;

		idxStep=0;
		if (dx!=99) dirX=dx; 	// 99 behaelt die bisherige Richtung

		prevX=posX;
		prevY=posY;
		target=null;
	}


	void setVelocity(int x, int y)
	{
		if (state!=-1) return;

		if (idxStep==-1)
		{
			// dirX/dirY are only taken over outside a step, so a running sequence keeps mirroring
			// the same way while velX may still change.
			velX=x; dirX=x;
			velY=y; dirY=y;
		}
		else velX=x;

		velY=y;

	}	// end


	void stop()
	{
		if (state!=-1) return;
		if (isFree) return;
		velY=velX=0;
	}


	/**
	 * Order per tick: linked wall follows the player, the step sequence, movement on the current
	 * platform or free fall, the search for a platform, gravity, the animation choice, then
	 * applyMove().
	 */
	void update()
	{
		isFalling=false;

		if (isLinked)
		{
			if (type==typeWall)
			{
				// A linked wall sits 19 pixels above the player's feet.
				targetX=posX=Game.player.posX;
				targetY=posY=Game.player.posY-19;
			}
		}

		// Attached walls and blocks return before applyMove(), so they never move.
		if ((type==typeWall || type==typeBlock)
			&& isAttached) return;

		// Gehen, Springen in Stufenform
		if (idxStep!=-1)
		{
			// prevX= start
			// prevY:	hoehe, auf die zentriert werden muss

			tmpX=Game.stepDx[idxStep];
			tmpY=Game.stepDy[idxStep];
			// The table offsets are mirrored by dirX; dirX 0 makes the step purely vertical, apart
			// from prevX drifting one pixel per tick in velX's sign.
			if (dirX<0) tmpX=-tmpX;
			if (dirX==0) tmpX=0;

			if (velX>0) prevX++;
			if (velX<0) prevX--;

			targetX=prevX+tmpX;
			targetY=prevY-tmpY;

			// Velocity is the difference to the path point, so applyMove() lands exactly on it:
			// prevX 99, tmpX -3 and posX 100 give targetX 96 and velX -4.
			lastVelX=velX=targetX-posX;
			lastVelY=velY=targetY-posY;

			if (++idxStep >= Game.stepDx.length)
			{
				idxStep=-1;
				// After the last table entry the actor is free and gravity takes over.
				isFree=true;
			}

		}	// idxStep != -1

		// Spezial-Targets:

		if (target!=null)
		{
			// normale Bahn:

			if (target.movementType==0)
			{
				targetX=posX+velX;

				// maximale velX bei Spieler anhand der
				// Laenge der Strecke begrenzen!
				if (type==typePlayer)
				{
					// A player speeds up by one per tick, to at most 3, once it is more than 5 px
					// from the start (moving right) or from the end (otherwise); velX 0 takes the
					// second branch and turns into -1.
					if (velX > 0)
					{
						if (velX < 3)
						if ((posX - target.startX) > 5) velX++;
					}
					else
					{
						if (velX > -3)
						if ((target.endX - posX) > 5) velX--;
					}
				}

				if (targetX - halfWidth < target.minX || targetX + halfWidth > target.maxX)
				{
					// Computer verlaesst die Bahn:

					if (type==typeComputer)
					{
						isFree=true;
						target=null;
					}

					// Spieler geht hingegen
					// nochmal zurueck:

					else if (type==typePlayer)
					{
						// The player reverses at speed 1 and is clamped to startX/endX, while the
						// test above uses minX/maxX.
						velX=(velX>0) ? -1 : 1;
						if (targetX - halfWidth < target.startX)
						{
							targetX=target.startX+halfWidth;
							targetY=target.startY;
						}
						if (targetX + halfWidth > target.endX)
						{
							targetX=target.endX - halfWidth;
							targetY=target.endY;
						}
					}

				}
				else
				{
					// Linear interpolation with integer division: startX 100, startY 50, deltaX
					// 10, deltaXTemp 40 and targetX 120 give 50 + 20*10/40 = 55.
					targetY=(targetX-target.startX)
					* target.deltaX
					/ target.deltaXTemp
					+ target.startY;

					if (type==typeComputer)
					{
						if (Game.lockTimer==0)
						{
							// The track is split into 10-px segments from minX (targetX 137, minX
							// 100 gives segment 3); each segment is claimed once and updates
							// Game's claim fields before Game.onSlotClaimed().
							idxTmp=(targetX-target.minX) / 10;

							if (idxTmp<target.visitedSegments.length)
							if (!target.visitedSegments[idxTmp])
							{
								target.visitedSegments[idxTmp]=true;
								Game.claimed=target;

								Game.slotsRemaining--;
								Game.claimedSlot=idxTmp;
								Game.onSlotClaimed();
							}
						}

						// Actor <-> Moving Platform

						i=0;
						// The first matching platform in array order wins, because every match
						// breaks out of the loop.
						while (i<Game.platforms.length)
						{
							tempPtr=Game.platforms[i];

							// Zwischen NPC und Platform kollidieren:

							if (tempPtr.movementType==6)
							if (tempPtr.startX - (tempPtr.width>>1) <= targetX)
							if (tempPtr.startX + (tempPtr.width>>1) >= targetX)
							if (targetY >= tempPtr.currentY+6-12)
							if (targetY <= tempPtr.currentY+6-4)
							{
								// The catch window runs from currentY-6 to currentY+2, and the
								// actor snaps to currentY-6.
								targetY = tempPtr.currentY+6-12;
								target=tempPtr;

								break;
							}	// if AutoSprint

							// Rutschbahn:

							if (tempPtr.movementType==4)
							if (tempPtr.startY-4 <= targetY
							&& tempPtr.endY-10 >= targetY)
							{
								// x on the slope grows by slopeTenths per pixel of height below
								// startY; within 4 px the actor joins it in state 4.
								tmpX=tempPtr.startX+
									(targetY-tempPtr.startY)
									* tempPtr.slopeTenths;

								if (tmpX-4 <= targetX && tmpX+4 >= targetX)
								{
									velY=Game.fallSpeed;
									targetX=tmpX;
									target=tempPtr;
									state=4;	// eigener Move
									break;
								}
							}

							// Fahrstuhl blockiert Boden-Bewegungen
							if (velX!=0)
							if (tempPtr.movementType==5)
							if (targetY - ptrSprite.frameHeight <= tempPtr.currentY)
							if (targetY - ptrSprite.frameHeight >= tempPtr.minY)
							if (targetX+15 > tempPtr.startX
							&& targetX-15 < tempPtr.startX)
							{
								// An actor moving sideways into this zone keeps its position this
								// tick.
								targetX=posX;
								targetY=posY;
								velX=0;
							}

							// Pilzfrosch:

							if (velY!=0)
							{
								// Pilzfrosch-Sprung:
								if (tempPtr.movementType==12 && velY < 0)
								{
									if (tempPtr.startX-3 <= targetX && tempPtr.startX+3 >= targetX)
									if (tempPtr.startY-2 <= targetY && tempPtr.startY+2 >= targetY)
									{
										// Only a rising actor within 3 px horizontally and 2 px
										// vertically is caught; lockTimer 33 also freezes claiming
										// and the computer's animation choice.
										target=tempPtr;
										targetX=posX=tempPtr.startX;
										targetY=posY=tempPtr.startY;
										velY=0;

										animIdx=14;				// Sprung-Frog
										isFinished=false;
										Game.lockTimer=33;
										break;
									}
								}

								// an Kletterwand andocken:

								else if (tempPtr.movementType==1)
								if ((velY < 0 && tempPtr.maxY-10 <= targetY && tempPtr.maxY+10 >= targetY)
								|| (velY > 0 && tempPtr.minY-10 <= targetY && tempPtr.minY+10 >= targetY))
								if (tempPtr.startX-8 <= targetX && tempPtr.startX+8 >= targetX)
								{
									// Rising actors dock at maxY and descending ones at minY,
									// within 10 px vertically and 8 px horizontally.
									targetX=tempPtr.startX;
									targetY=(velY < 0) ? tempPtr.maxY : tempPtr.minY;
									target=tempPtr;
									break;
								}
							}

							i++;

						}	// for Platforms

						if (target!=null)
						{
							if (velY<0)					// Sprung
							if (target.movementType==0) 		// auf Boden
							{
								// A computer rising on a movementType 0 track starts a vertical
								// step; beginHold ignores this if the actor is free or already
								// stepping.
								beginHold(0);
							}
						}

					}	// if Actor Computer

				}	// if im Bahnbereich

			}	// if Target normale Bahn

			else


			// Kletterwand
			if (target.movementType==1)
			{
				if (posY < target.minY || posY > target.maxY)
				{
					// Leaving the vertical range drops the platform without setting isFree, so the
					// terrain search below runs this same tick.
					target=null;
				}
				else
				{
					targetY+=velY;
					targetX+=velX;

					if (target.startX-5 <= targetX
					&& target.startX+5 >= targetX)
					{
						// Animationen:
						if (velY<0) animIdx=4;		// up
						else if (velY>0) animIdx=5; // down

						// Within 12 px of minY this overrides the up/down animation.
						if (target.minY+12>=posY) animIdx=6;	// head

					}	// if nah dran

					else
					{
						// Drifting more than 5 px from startX releases the actor in place.
						target=null;
						isFree=true;
						targetX=posX;
					}

				}	// halber border

			}	// if Kletterwand

			// wackelnde Fläche (nicht rechts oder links)
			else

			if (target.movementType==2)
			{
				targetX+=velX;
				if (target.currentX - 5 > targetX
				|| target.currentX + 5 < targetX)
				{
					// The platform's currentX, not startX, bounds the actor here, within ±5 px.
					target=null;
					isFree=true;
				}

				if (velY<0) beginHold(0);

			}	// wackelnde Flaeche

			else

			// AutoSprint-Bewegungsart
			if (target.movementType==6)
			{
				targetX+=velX;
				if (target.startX - (target.width>>1) > targetX
				|| target.startX + (target.width>>1) < targetX)
				{
					target=null;
					isFree=true;
				}

				if (velY<0) beginHold(0);

			}	// AutoSprint

			else

			// Lifts im Schacht:

			if (target.movementType==3)
			{
				targetX=posX+velX;
				targetY=posY+velY;
				if (state==0)
				{
					// State 0 rises 4 px per tick until above minY; state 1 rolls 4 px per tick
					// toward endX; state 2 sets the actor at the end point and lets it go.
					velY=-4; 	// (versuchte) Hoch-Bewegung
					if (posY < target.minY)
					{
						// ptrSprite.velX is used as a height offset, both here and in the lift
						// catch test below.
						targetY=target.minY-ptrSprite.velX;
						state=1;
						velY=0;
						velX=(target.startX < target.endX) ? 4 : -4; // rollen
					}
				}

				if (state==1)		// rollen
				if ((velX > 0 && posX > target.endX)
				|| (velX < 0 && posX < target.endX))	// Rollbahn verlassen
				{
					// runterrutschen in 's Ziel
					exitY=tempPtr.endY;
					targetX=target.endX;
					targetY=target.endY;
					state=2;
					velX=0;
					velY=0;

					target=null;
				}

			}	// if Lift

			else

			// Slide-Bewegungsart
			if (target.movementType==4)
			{
				velY=Game.fallSpeed;
				// The slide sets both speeds itself each tick, ignoring input velocities.
				velX=target.slopeTenths*Game.fallSpeed;
				targetX=posX+velX;
				targetY=posY+velY;

				i=0;
				while (i<Game.platforms.length)
				{
					tempPtr=Game.platforms[i];

					if (tempPtr.movementType==0)
					if (tempPtr.startX-1 <= targetX
					   && tempPtr.endX+1 >= targetX)
					{
						tmpY=tempPtr.startY
							+ (posX-tempPtr.startX)
							* tempPtr.deltaX
							/ tempPtr.deltaXTemp;
						if (tmpY-posY >= -4 && tmpY-posY <= 4)
						{
							// vom Target betroffene x-Segmente ankreuzen:
							j=-6;
							// Marks the segments under targetX-6, targetX and targetX+6 on any
							// movementType 0 track within 4 px vertically.
							while (j<=6)
							{
								idxTmp=(targetX-tempPtr.minX+j) / 10;
								if (idxTmp<tempPtr.visitedSegments.length)
								if (!tempPtr.visitedSegments[idxTmp])
								{
									tempPtr.visitedSegments[idxTmp]=true;
									Game.claimed=tempPtr;

									Game.slotsRemaining--;
									Game.claimedSlot=idxTmp;
									Game.onSlotClaimed();

								}
								j+=6;
							}
						}
					}

					i++;
				}

				// Reaching endY returns the actor to state -1 and free fall.
				if (targetY >= target.endY)
				{
					target=null;
					state=-1; 	// normales Fallen
					isFree=true;
				}

			} 	// if Slide-Bewegungsart

			// Pilzfrosch
			else if (target.movementType==12)
			{
			}

			// lastY holds the last supported height; fall acceleration and the computer's death
			// test measure from it.
			lastY=targetY;

		}	// if target != null

		// Target == null?

		else
		{
			// At the floor the actor stops sideways and isFalling flags the landing for the death
			// test.
			if (posY+1 >= Game.floorY)
			{
				// Treffer:
				state=-1;
				isFalling=true;
				velX=0;
			}

			if (isFree)
			{
				// Free actors drift at most one pixel per tick sideways.
				if (velX>0) velX=1;
				if (velX<0) velX=-1;
			}

			targetX=posX+velX;
		}

		// target == null?
		// terrain test:

		if (target==null && posY+1 < Game.floorY)
		{
			// Landing on a platform is only allowed while descending or not stepping, so a rising
			// step passes through tracks.
			i=0;
			while (i<Game.platforms.length && target==null)
			{
				tempPtr=Game.platforms[i];

				if (velY > 0 || idxStep==-1)
				{
					if (tempPtr.movementType==0)
					{
						// The x range is widened by one pixel on the side the actor comes from.
						if ((tempPtr.startX-1 <= targetX
						&& tempPtr.endX >= targetX && velX >= 0)
							|| (tempPtr.startX <= targetX
							&& tempPtr.endX+1 >= targetX && velX < 0))
						{
							tmpY=tempPtr.startY
								+ (posX-tempPtr.startX)
								* tempPtr.deltaX
								/ tempPtr.deltaXTemp;

							// The height is taken at posX and accepted within ±4 px; past either
							// end the actor snaps to that endpoint.
							if (tmpY-posY >= -4 && tmpY-posY <= 4)
							{
								target=tempPtr;
								targetY=tmpY;

								if (posX < tempPtr.startX)
								{
									targetX=tempPtr.startX;
									targetY=tempPtr.startY;
								}
								if (posX > tempPtr.endX)
								{
									targetX=tempPtr.endX;
									targetY=tempPtr.endY;
								}

								velX=velY=0;
								if (type==typePlayer) velX=1;
								isFree=false;
								// isFalling marks a landing in this tick, and the death test below
								// reads it; players resume walking at speed 1.
								isFalling=true;
								isAttached=true;
								idxStep=-1;
								state=-1;

							}	// if Y-Diff tollerierbar

						}	// if X geht auf Platform

					}	// if Platform ist Wegplatform

					// wackelnde Flaeche, nur von oben betretbar
					if (tempPtr.movementType==2)
					{
						// Movement type 2 is caught within ±8 px horizontally and ±4 px vertically
						// of currentX/currentY.
						if (tempPtr.currentX-8 <= targetX
						   && tempPtr.currentX+8 >= targetX)
						if (tempPtr.currentY-4 <= targetY
						&& tempPtr.currentY+4 >= targetY)
						{
							// Aufgesetzt auf wackelnde Flaeche
							target=tempPtr;
							targetY=target.currentY;
							velX=velY=0;
							if (type==typePlayer) velX=1;
							isFree=false;
							isFalling=true;
							isAttached=true;
							idxStep=-1;
							state=-1;
						}

					}	// wackelnde Flaeche

					// AutoSprint
					if (tempPtr.movementType==6)
					if (tempPtr.startX - (tempPtr.width>>1) <= posX
					&& tempPtr.startX + (tempPtr.width>>1) >= posX)
					if (tempPtr.currentY-4 <= posY
					&& tempPtr.currentY+4 >= posY)
					{
						// Aufgesetzt auf AutoSprint
						target=tempPtr;
						// Movement type 6 is tested at posX/posY, and the actor rests 4 px above
						// currentY.
						targetY=target.currentY-4;
						velX=velY=0;
						if (type==typePlayer) velX=1;
						isFree=false;
						isFalling=true;
						isAttached=true;
						idxStep=-1;
						state=-1;

					}	// AutoSprint

				}	// if velY > 0 oder kein Stufenschritt

				// Lift stoesst gegen den Helden
				if (tempPtr.movementType==3 && velY < 0)
				if (tempPtr.startX-4<=posX && tempPtr.startX+4>=posX)
				if (tempPtr.startY >= posY-ptrSprite.velX
				&& tempPtr.startY <= posY)
				{
					// A rising actor whose head range contains the platform's startY is picked up
					// in state 0; while state is not -1, draw() clips everything above exitY.
					exitY=tempPtr.startY;
					target=tempPtr;
					state=0; 	// senkrecht hoch
					targetX=target.startX;
					velX=0;
					idxStep=-1;
					isFree=false;
				}

				i++;

			} 		// while platforms

			// With nothing found, no step running and the floor not reached, the actor falls.
			if (target==null && idxStep==-1 && posY<Game.floorY) isFree=true;

		} 	// if Target == null

		if (isFree)
		{
			velY=Game.fallSpeed;
			// Falling speeds up past 20 and 60 px below lastY: fallSpeed 3 after 30 px gives velY
			// 4.
			if (posY-lastY>20) velY++;
			if (posY-lastY>60) velY++;
			targetY=posY+velY;
		}

		// While lockTimer runs, computers keep their current animation and skip the death test.
		if (Game.lockTimer==0 || type != typeComputer)
		{
			if (velY==0 || target==null)
			{
				// 0/1 mean free and 2/3 mean supported, chosen by direction; standing still keeps
				// the facing, with 0, 2 and 8 mapping to 0.
				if (velX<0) animIdx=isFree ? 0 : 2; else
				if (velX>0) animIdx=isFree ? 1 : 3; else

				if (animIdx == 0 || animIdx == 2 || animIdx == 8) animIdx=0;
				else animIdx=1;
			}

			if (target!=null && velY==0)
			if (target.movementType==1)
			{
				animIdx=12; 	// Wand
			}

			if (idxStep!=-1 || state==4)		// Stufe oder Rutsche
			{
				// Both tests can hold, and then the second one wins.
				if (velX<0 || animIdx==0)
					animIdx=8; 	// PlattLeft
				if (velX>0 || animIdx==1)
					animIdx=9; 	// PlattRight
			}

			// Tod

			if (isFalling && type == typeComputer)
			{
				// A computer dies when it lands after falling more than 40 px below lastY or
				// reaches the floor.
				if (targetY - lastY > 40 || targetY + 1 >= Game.floorY) fail();
			}

			if (state==5) animIdx=13;
			if (state==6) animIdx=14;

		}	// if lockTimer

		// Daten Uebernehmen

		applyMove();

	}	// end update


	/**
	 * Freezes the actor and lockTimer, picks a death animation from the facing, and plays it once
	 * so draw() hides the actor afterwards.
	 */
	void fail()
	{
		Game.playSound(1);
		Game.lockTimer=30;
		velY=0;
		velX=0;

		if (animIdx == 0 || animIdx == 2 || animIdx == 8)
			animIdx=10;						// Death Left
		else animIdx=11; 					// Death Right

		frameIdx=1;
		isFinished=false;
		loop=false;
	}


	void applyMove()
	{
		// lastVel records the intended displacement before clamping.
		lastVelX=targetX-posX;
		lastVelY=targetY-posY;

		posX=targetX; posY=targetY;

		if (posX < 0)
		{
			posX=0;
			velX=0;
		}
		if (posX > Game.levelWidth)
		{
			posX=Game.levelWidth;
			velX=0;
		}

		if (posY < 0)
		{
			posY=0;
			velY=0;
		}
		// Reaching the floor clamps the actor there and ends free fall.
		if (posY > Game.floorY)
		{
			posY=Game.floorY;
			velY=0;
			isFree=false;
		}

	}	// end applyMove



	void draw()
	{
		// A linked wall is hidden while the player's state is 0 to 3.
		if ((type==typeWall)
		&&(isLinked)
		&&(Game.player.state>=0 && Game.player.state<4)) return;

		if (ptrSprite==null) return;

		if (!visible) return;

			// The actor is centred horizontally and stands with its bottom on posY.
			tmpX=posX-Game.scrollX-(ptrSprite.frameWidth>>1);
			tmpY=posY-Game.scrollY-ptrSprite.frameHeight;

			if (tmpX>-ptrSprite.frameWidth && tmpY>-ptrSprite.frameHeight)
			if (tmpX<Game.viewWidth && tmpY<Game.viewHeight)
			{
				drawOffset=0;
				try
				{
					if (frames!=null)
					{
						frame=frames[animIdx];
						if (frame!=null)
						{
							// Switching to a shorter animation can leave frameIdx past the end.
							if (frameIdx >= frame.length) frameIdx=1;

							drawOffset=frame[frameIdx];

							// schnelle Bewegung spielt die Animation schneller ab
							maxFrame=frame[0];
							// A player or flyer moving faster than 1 px per tick advances its
							// frames one tick sooner.
							if (type==typePlayer || type==typeFlyer)
								if (velX>1 || velX<-1) maxFrame=frame[0]-1;

							if (frameCounter>maxFrame)
							{
								if (type==typeFlyer && mode>0)
								{
									// auf dem ersten Frame eine zufaellige Zeit warten
									if (frameIdx==1)
									{
										// Flyers with mode > 0 rest on frame 1 for waitCount plus
										// a random extra before advancing.
										if (idxWaitFrame>0) idxWaitFrame--;
										else
										{
											idxWaitFrame=waitCount+Game.randomInt(waitCount);
											frameIdx++;
										}
									}
									else frameIdx++;
								}

								else if (type==typeFlyer && mode==0)
								{
									if (isReversed)
									{
										// Mode 0 flyers hold frame 3 (reversed) or frame 1 once
										// they reach it, and advance from any other frame until
										// they wrap back to it.
										if (frameIdx!=3) frameIdx++;
										if (frame.length <= frameIdx)
										{
											frameIdx=3;
										}
									}
									else
									{
										if (frameIdx!=1) frameIdx++;
										if (frame.length <= frameIdx)
										{
											frameIdx=1;
										}
									}

								}
								else frameIdx++;

								if (frame.length <= frameIdx)
								{
									// A non-looping animation hides the actor after its last
									// frame; isFinished is set in both cases.
									if (loop) frameIdx=1;
									else visible=false;
									isFinished=true;
								}
								frameCounter=0;
							}

							frameCounter++;

						}	// if Animation != null

					}	// if Actor.frames != null

				}	// try

				catch (Exception e)
				{
					// On any exception it prints and still draws, using whatever drawOffset holds.
					System.out.println(""+e);
				}	// catch

				// Outside state -1, the clip's top edge is lowered to exitY on screen.
				if (state==-1) Game.graphics.setClip(tmpX, tmpY, ptrSprite.frameWidth, ptrSprite.frameHeight);
				else Game.graphics.setClip(tmpX, (tmpY > exitY-Game.scrollY) ? tmpY : exitY-Game.scrollY,
					ptrSprite.frameWidth, ptrSprite.frameHeight);

				// The strip is shifted left by drawOffset, so the clip shows exactly one frame.
				Game.graphics.drawImage(Game.images[ptrSprite.imageIndex], tmpX-drawOffset, tmpY, 20);

			}	// if in viewRange

	}	// end draw

}	// end Actor
