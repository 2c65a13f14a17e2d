/*
 * Models one short-lived world effect whose behaviour comes from the integer kind given to the
 * constructor. Kind 0 is a line trace that can hit its target at once. Kinds 1 and 5 are flying
 * shots, and only kind 1 steers toward a target. Kinds 2 and 4 travel to a point and then blow up,
 * and kind 3 is a stationary blast. The constructor picks a sprite sheet, launch places the
 * effect, update advances it by elapsed milliseconds and sets finished when it is over, and render
 * draws the current state. Damage goes through World.collectInRange, whose results are walked as a
 * list through Sprite.next.
 */
package userapp;

import portinglib.Renderer;

final class Effect {
	public static final int MODE_STRAIGHT = 0;
	public static final int MODE_HOMING = 1;
	public static final int STATE_IDLE = 0;
	public static final int STATE_MOVING = 1;
	public static final int STATE_HIT = 2;
	public static final int STATE_SPLAT = 3;
	public static final int STATE_DONE = 4;
	public static final int STATE_FADE = 5;
	public static final int STATE_MAX = 6;
	/**
	 * A line trace lives this many update calls, and render divides its fade by MAX_FRAMES - 1.
	 */
	private static final int MAX_FRAMES = 6;
	private static final int SIZE_SMALL = 2;
	private static final int COLOR_BACKGROUND = 14737632;
	private static final int COLOR_TEXT = 10526880;
	/**
	 * Selects the behaviour in every switch below. Other values get no sheet, and launch, update
	 * and render do nothing for them.
	 */
	private int kind;
	private int posX;
	private int posY;
	/**
	 * Meaning depends on kind. For kind 0 it is the ray from start to end. For kinds 1 and 5 it is
	 * units per second, since update scales it by elapsed/1000. For kinds 2 and 4 it is the start
	 * position, used to measure progress.
	 */
	private int velX;
	private int velY;
	private int speed;
	private Sprite owner;
	private boolean finished = false;
	/**
	 * Target point for kinds 2 and 4. Once the effect arrives, destX is reset to 0 and reused to
	 * count waiting milliseconds.
	 */
	private int destX;
	private int destY;
	private Sprite follow;
	private int maxSpeed;
	/**
	 * For kind 0 it counts update calls up to MAX_FRAMES. For kinds 2 and 4 it is 0 while moving,
	 * 1 after landing and 2 while the explosion plays.
	 */
	private int state;
	private SpriteSheet spr;
	private int frame = 0;
	/**
	 * Row of the sprite sheet. Shots switch to row 2 on impact, and render keeps the row's low bit
	 * matched to the travel direction.
	 */
	private int facing;

	/**
	 * Switches to the blast animation on sheet 9 and damages every sprite collectInRange returns
	 * within the blast radius, passing this.speed and no source sprite. With direct true nothing
	 * happens unless a sprite is in range, so a landed effect can keep waiting; with false it
	 * always blows up.
	 */
	private void explode(boolean direct) {
		int radius = (this.kind == 4) ? World.impactBlastRadius : World.blastRadius;
		Sprite hit = World.collectInRange(this.owner, posX, posY, radius, false, false);

		// when direct, explode only if something is in range
		if (!direct || hit != null) {
			this.state = 2;
			this.spr = World.getSpriteSheet(9);
			this.facing = 0;
			this.frame = 0;

			// trigger hits
			while (hit != null) {
				hit.damage(null, this.speed);
				hit = hit.next;
			}
		}
	}

	/**
	 * Kind 0 gets no sheet because it is drawn as a line, and kinds 2 and 4 share sheet 18. speed
	 * is the value every damage and attack call in this class passes along.
	 */
	Effect(int kind, int speed) {
		this.kind = kind;
		this.speed = speed;

		switch (kind) {
			case 1 :
				this.spr = World.getSpriteSheet(8);
				this.facing = 0;
				break;
			case 3 :
				this.spr = World.getSpriteSheet(9);
				this.facing = 0;
				break;
			case 2 :
			case 4 :
				this.spr = World.getSpriteSheet(18);
				this.facing = 0;
				break;
			case 5 :
				this.spr = World.getSpriteSheet(19);
				this.facing = 0;
				break;
		}
	}

	int getPosX() {
		return this.posX;
	}

	int getPosY() {
		return this.posY;
	}

	int getVelX() {
		return this.velX;
	}

	int getVelY() {
		return this.velY;
	}

	boolean isFinished() {
		return this.finished;
	}

	Sprite getOwner() {
		return this.owner;
	}

	/**
	 * Every kind but 3 reads owner, and kind 0 also reads target; if either throws, the catch
	 * keeps whatever fields were set before.
	 */
	void launch(Sprite owner, Sprite target, int missX, int missY, int speedLimit) {

		// if fault, then don't launch
		try {

			// line trace effect
			switch (this.kind) {
				// Starts a third of the way from the owner toward the miss point. For example,
				// owner at x 0 and missX 300 give posX 100 and velX 200.
				case 0 :
					this.owner = owner;
					this.posX = this.owner.getX();
					this.posY = this.owner.getY();
					this.posX += (missX - this.posX) / 3;
					this.posY += (missY - this.posY) / 3;
					this.velX = missX - this.posX;
					this.velY = missY - this.posY;
					this.state = 0;

					// check for walls
					World.traceMove(this.posX, this.posY, this.velX, this.velY, true);
					// The ray is replaced by what MapView.probeCoords holds after the trace, so
					// the drawn line and the hit test both use the wall-limited ray.
					this.velX = MapView.probeCoords[0];
					this.velY = MapView.probeCoords[1];

					// check for collision with the target
					int rayLen = World.distanceSquared(this.posX, this.posY, this.posX + this.velX,
																				this.posY + this.velY);
					int radius = World.sqrt(rayLen);
					// relX is the dot product of the ray with the vector to the target, that is,
					// the target's distance along the ray times the ray length.
					int relX = World.dot(this.velX, this.velY, target.getX()
																				 - this.posX, target.getY() - this.posY);
					// The first test accepts targets from the start point to just past the end
					// plus their radius. The nested test rotates the ray by 90 degrees to get the
					// distance across the line, which must stay within the same scaled radius.
					if ((0 <= relX)
							&& (relX <= rayLen + World.fixedMul(radius, target.getRadius())))
						if (Math
								.abs(World.dot(- this.velY, this.velX, target.getX() - this.posX, target.getY() - this.posY)) <= World.fixedMul(
								radius, target.getRadius())) {
							// Only the target is attacked; other sprites on the line are ignored.
							owner.attack(target, this.speed);
						}
					break;
				// projectile
				case 1 :
					this.facing = 0;
					this.owner = owner;
					this.posX = this.owner.getX();
					this.posY = this.owner.getY();
					this.follow = target;
					this.maxSpeed = speedLimit;
					this.state = 0;
					int dx = missX - this.posX;
					int dy = missY - this.posY;
					// With a follow target the shot leaves rotated off the direct aim and the
					// steering in update bends it back; without one it flies straight. For
					// example, aim (4096, 0) becomes about (2896, -2896).
					if (this.follow != null) {
						// turn by 45 degrees (2896 is cos 45 in 4.12 fixed point)
						this.velX = World.fixedMul(2896, dx) + World.fixedMul(2896, dy);
						this.velY = World.fixedMul(2896, dy) - World.fixedMul(2896, dx);
					} else {
						this.velX = dx;
						this.velY = dy;
					}

					// normalize velocity
					int mag = World.sqrt(World.square(this.velX) + World.square(this.velY));
					// Scales the aim to length maxSpeed; for example, (300, 400) with maxSpeed
					// 1000 becomes (600, 800). Aiming at the owner's own position leaves the
					// velocity at zero.
					if (mag != 0) {
						this.velX = this.velX * this.maxSpeed / mag;
						this.velY = this.velY * this.maxSpeed / mag;
					}
					break;
				// blast effect
				case 3 :
					this.posX = missX;
					this.posY = missY;
					this.velY = 0;
					this.velX = 0;
					break;

				case 5 :
					this.facing = 0;
					this.owner = owner;
					this.posX = this.owner.getX();
					this.posY = this.owner.getY();
					// Kind 5 is not steered by update, but follow still triggers impact within
					// hitRadius and lets onTargetRemoved end the shot.
					this.follow = target;
					this.maxSpeed = speedLimit;
					this.state = 0;
					this.velX = missX - this.posX;
					this.velY = missY - this.posY;
					// Scales to length maxSpeed as for kind 1. The starting offset is velocity/20,
					// so maxSpeed 2000 starts the shot 100 units out.
					int length = World.sqrt(World.square(this.velX) + World.square(this.velY));
					this.velX = this.velX * this.maxSpeed / length;
					this.velY = this.velY * this.maxSpeed / length;

					// start slightly ahead of the shooter
					this.posX += this.velX / 20;
					this.posY += this.velY / 20;
					break;

				// mover
				case 2 :
				case 4 :
					this.posX = owner.getX();
					this.posY = owner.getY();
					// velX/velY keep the start position, which update compares with pos and dest
					// to choose the animation frame.
					this.velX = this.posX;
					this.velY = this.posY;
					this.destX = missX;
					this.destY = missY;
					this.maxSpeed = speedLimit;
					this.state = 0;
					break;
			}
		} catch (Exception e) {
		}
	}

	void render(Renderer g) {
		int drawX = 0;
		int drawY = 0;
		int direction = 0;

		// draw effect
		switch (this.kind) {

			// line traces
			case 0 :
				// isOnScreen leaves screen coordinates in MapView.probeCoords, so the end point is
				// copied to drawX/drawY before the second call overwrites them.
				boolean visB = MapView.isOnScreen(this.posX
																					+ this.velX,
																					this.posY
																							+ this.velY, 2048);
				drawX = MapView.probeCoords[0];
				drawY = MapView.probeCoords[1];
				// The end marker shows only while state is 0 or 1, the first two updates.
				if (visB && (this.state < 2)) {
					g.setRectMode(1);
					g.setFillColor(255 << 16);
					g.drawRect(MapView.probeCoords[0] - 1,
															MapView.probeCoords[1] - 1, 3, 3);
				}
				if (this.state < MAX_FRAMES) {
					boolean visA = MapView.isOnScreen(this.posX, this.posY, 2048);
					int startX = MapView.probeCoords[0];
					int startY = MapView.probeCoords[1];
					if (visA) {
						// fade runs from 0 at state 0 to 4096 at state 5. The same blended value
						// fills all three colour bytes, so the line stays grey as it ages.
						int fade = 4096 * this.state / (MAX_FRAMES - 1);
						int color = World.blend(224, 160, fade) | (World.blend(224, 160, fade) << 8)
								| (World.blend(224, 160, fade) << 16);
						g.setColor(color);
						g.drawLine(startX, startY, drawX, drawY);
					}
				}
				break;
			// projectiles
			case 1 :
			case 5 :
				boolean visN = MapView.isOnScreen(this.posX, this.posY, 2048);
				drawX = MapView.probeCoords[0];
				drawY = MapView.probeCoords[1];
				if (visN) {
					direction = World.directionOf(this.velX, this.velY);
					// Forces facing's low bit to match direction's, so facing moves by at most one
					// row. direction / 2 is passed as the last draw argument.
					if (((this.facing % 2) != 0) && ((direction % 2) == 0))
						this.facing -= 1;
					else if ((this.facing % 2 == 0) && (direction % 2 != 0))
						this.facing += 1;
					this.spr.draw(g, drawX, drawY, this.facing, this.frame, direction / 2);
				}
				break;
			// mover effect
			case 2 :
			case 4 :
				visN = MapView.isOnScreen(this.posX, this.posY, 2048);
				drawX = MapView.probeCoords[0];
				drawY = MapView.probeCoords[1];
				if (visN)
					this.spr.draw(g, drawX, drawY, this.facing, this.frame, 0);
				break;
			// blast effect
			case 3 :
				visN = MapView.isOnScreen(this.posX, this.posY, 2048);
				drawX = MapView.probeCoords[0];
				drawY = MapView.probeCoords[1];
				// Stops drawing once update has pushed frame past the sheet's last frame.
				if (visN && (this.frame < this.spr.getFrameCount(this.facing)))
					this.spr.draw(g, drawX, drawY, this.facing, this.frame, 0);
				break;
		}
	}

	void update(int elapsedTime) {
		int dx = 0;
		int dy = 0;
		int mag = 0;
		int dvx = 0;
		int dvy = 0;
		int progress = 0;

		// update effect
		switch (this.kind) {
			// line traces
			case 0 :
				this.state++;

				// finished
				if (this.state == MAX_FRAMES)
					this.finished = true;
				else {
					// Each update halves the ray and moves the start forward by that half, so the
					// line shrinks toward its end. A ray of 200 moves the start 100, then 50, then
					// 25.
					this.velX /= 2;
					this.velY /= 2;
					this.posX += this.velX;
					this.posY += this.velY;
				}
				break;
			// projectiles
			case 1 :
			case 5 :
				// The flight row plays once and then holds its last frame, because a wrap to 0 is
				// set back to count - 1. On the impact row the wrap ends the effect instead.
				this.frame++;
				this.frame %= this.spr.getFrameCount(this.facing);
				if (this.frame == 0) {
					if (this.facing == 2) {
						this.finished = true;
						return;
					} else
						this.frame = this.spr.getFrameCount(this.facing) - 1;
				}

				// the impact animation plays on the spot until it wraps
				if (this.facing == 2) {
					return;
				}
				// gravitate towards follow object
				if ((this.kind == 1) && (this.follow != null)
						&& (this.follow.isAlive())) {
					// Builds a vector of length maxSpeed toward the live target and nudges
					// velocity toward it. The nudge is the difference times maxSpeed and elapsed
					// ms, divided by distance times 1000, so it acts harder as the shot closes in.
					dx = this.follow.getX() - this.posX;
					dy = this.follow.getY() - this.posY;
					mag = World.sqrt(World.square(dx)
							+ World.square(dy));
					if (mag != 0) {

						// normalize
						dvx = World.fixedDiv(World.fixedMul(dx,
																										this.maxSpeed), mag);
						dvy = World.fixedDiv(World.fixedMul(dy,
																										this.maxSpeed), mag);

						// approx gravitate towards speed
						dx = (dvx - this.velX);
						dy = (dvy - this.velY);
						this.velX += World.fixedDiv(World.fixedMul(dx, this.maxSpeed)
																															* elapsedTime,
																												mag * 1000);
						this.velY += World.fixedDiv(World.fixedMul(dy, this.maxSpeed)
																															* elapsedTime,
																												mag * 1000);
					}
				}

				// scale velocity by time elapsed and check move
				dx = (this.velX * elapsedTime) / 1000;
				// Velocity is per second; for example, velX 3000 over 50 ms moves 150.
				dy = (this.velY * elapsedTime) / 1000;
				boolean nearFollow = false;
				// When traceMove returns true the shot moves, unless the new point lies within
				// hitRadius of follow. A false trace or a close pass falls through to the impact
				// code, and the break leaves the switch.
				if (World.traceMove(this.posX,
																this.posY, dx, dy,
																true)) {
					if (this.follow != null)
						if ((World.square((this.follow.getX() - (this.posX + dx))) + World.square(this.follow.getY()
																																							- (this.posY + dy))) < World.square(World.hitRadius)) {
							nearFollow = true;
						}
					if (!nearFollow) {
						this.posX += dx;
						this.posY += dy;
						break;
					}
				}

				// impact: switch to the hit animation
				this.facing = 2;
				this.frame = 0;
				// The full step is still applied, so the impact point is where the step ended.
				this.posX += dx;
				this.posY += dy;

				// stop projectile
				this.velX = 0;
				this.velY = 0;

				// cause hit reaction
				for (Sprite s = World.collectInRange(this.owner, this.posX, this.posY, World.hitRadius,
																						false, false); s != null; s = s.next) {
					// Each sprite found around the impact point is damaged once with the owner as
					// source. The owner may already be null after onTargetRemoved.
					s.damage(this.owner, this.speed);
				}
				break;
			// mover effect
			case 2 :
			case 4 :

				// moving
				if (this.state == 0) {

					// move the effect
					mag = ((this.maxSpeed * elapsedTime) / 1000);
					// mag is this update's step length; for example, maxSpeed 400 over 250 ms
					// gives 100.
					dx = (this.destX - this.posX);
					dy = (this.destY - this.posY);
					int dist = World.sqrt(World.square(dx)
							+ World.square(dy));

					// close enough
					if (mag >= dist) {
						// Arrival snaps to the destination when the step would reach or pass it.
						// Kind 4 blows up here, so it never waits in state 1.
						this.posX = this.destX;
						this.posY = this.destY;
						this.destX = 0;
						this.state = 1;
						this.frame = 0;

						// explosion effects
						if (this.kind == 4)
							explode(false);
					} else {

						// move forward
						dvx = World.fixedDiv(World.fixedMul(dx, mag), dist);
						dvy = World.fixedDiv(World.fixedMul(dy, mag), dist);
						// Moves mag along the direction to dest, and a failed trace explodes the
						// effect where it stands.
						if (!World.traceMove(this.posX, this.posY, dvx, dvy, true))
							explode(false);
						else {
							this.posX += dvx;
							this.posY += dvy;
						}
					}

					// pick the frame by how far along the path it is
					if ((this.kind != 4) && (this.state == 0)) {
						int maxFrames = this.spr.getFrameCount(this.facing);
						// progress is the travelled fraction in 4096ths along the axis with more
						// distance, measured from the start kept in velX/velY. For example, start
						// 0, dest 1000 and pos 250 give 1024; the resulting frame is clamped into
						// the sheet.
						if (Math.abs(this.destX - this.velX) > Math
												.abs(this.destY
														- this.velY)) {
							progress = Math.abs(this.posX
																													- this.velX) * 4096
									/ Math.abs(this.destX
																											- this.velX);
						} else {
							progress = Math.abs(this.posY
																													- this.velY) * 4096
									/ Math.abs(this.destY
																											- this.velY);
						}
						this.frame = World.interpolate(0, maxFrames, 0, progress);
						if (this.frame >= maxFrames)
							this.frame = maxFrames - 1;
						if (this.frame < 0)
							this.frame = 0;
					}
				}

				// perform explosion reaction
				if (this.state == 1) {
					// A landed kind 2 explodes as soon as a sprite is in blast range.
					explode(true);
					// if no explosion
					if (this.state == 1) {

						// destX now counts the waiting time; explode after 3000
						this.destX += elapsedTime;
						if (this.destX > 3000)
							explode(false);
					}
				}

				// explosion animation
				if (this.state == 2) {
					// Steps through the sheet 9 frames that explode switched to and finishes after
					// the last one.
					this.frame++;

					// finished
					if (this.frame >= this.spr.getFrameCount(this.facing))
						this.finished = true;
				}
				break;

			// blast effect
			case 3 :
				// The blast advances one frame per update regardless of elapsed time.
				this.frame++;
				if (this.frame >= this.spr.getFrameCount(this.facing))
					this.finished = true;
				break;
		}
	}

	/**
	 * Drops the owner reference when it is target. Losing the follow target instead ends the
	 * effect at once.
	 */
	void onTargetRemoved(Sprite target) {
		if (this.owner == target)
			this.owner = null;
		if (this.follow == target) {
			this.follow = null;
			this.finished = true;
		}
	}

}
