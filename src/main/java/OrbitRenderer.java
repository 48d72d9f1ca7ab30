/*
 * Runs a launcher that turns around a centre point, holding an active piece in the barrel and a
 * pending piece behind it, and draws both with the launcher sprite. Positions use 10 fraction
 * bits; angles are degrees, rotated with a 1024-scaled sine and cosine cache. launchPiece feeds in
 * a new pending piece while the old pending becomes active, launchActive fires the active piece,
 * and takeActive hands it over once progress reaches 1024. update advances progress and a recoil
 * animation each frame, then updatePositions recomputes every piece and helper point from the
 * centre, angle and phase.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class OrbitRenderer
{
	/**
	 * Aim angle in degrees; 90 is subtracted before firing and before choosing the sprite frame.
	 */
	public int angle;
	public int moveTimer;
	/**
	 * Recoil point behind the centre; after a highlighted launch, update moves the centre toward
	 * it and back.
	 */
	public int ex;
	public int ey;
	// 0 = ready, 1 = launching the active piece, 2 = loading the pending piece
	public int phase;
	/**
	 * Fraction of the current load or launch animation, from 0 to 1024.
	 */
	public int progress;
	public int cooldown;
	public Entity active;
	public Entity pending;
	public Image[] colorSwatches;
	/**
	 * Launcher sprite size taken from world.imageWidths[1] and imageHeights[1], in fixed point.
	 */
	public int sizeW;
	public int sizeH;
	public int frameIndex;
	public int centerX;
	public int centerY;
	public GameView world;
	/**
	 * Helper points recomputed by updatePositions: trail is the barrel end, rear the pending slot
	 * and far the aim point.
	 */
	public int trailX;
	public int trailY;
	public int rearX;
	public int rearY;
	public int farX;
	public int farY;
	public int kick;
	public Image marker;
	/**
	 * Rest position of the centre, restored after recoil.
	 */
	public int savedX;
	public int savedY;
	
	// sin/cos cache for the last four angles: sines at 0-3, cosines at 4-7; it starts out holding angle 0
	public int[] cachedKeys = new int[4];
	public int[] cachedValues = {0, 0, 0, 0, 1024, 1024, 1024, 1024};
	public int nextSlot = 0;
	
	public final int cachedTrig(boolean doSin, int angle)
	{
		int slot;
		for(slot = 0; slot < 4; slot++)
		{
			if(angle == cachedKeys[slot])
			{
				break;
			}
		}
		
		// On a miss the round-robin slot nextSlot is overwritten, evicting the oldest of the four
		// cached angles.
		if(slot == 4)
		{
			slot = nextSlot;
			cachedKeys[nextSlot] = angle;
			cachedValues[nextSlot] = MathUtil.sin(angle);
			cachedValues[nextSlot + 4] = MathUtil.cos(angle);
			nextSlot = (nextSlot == 3) ? 0 : nextSlot + 1;
		}
		return cachedValues[slot + (doSin ? 0 : 4)];
	}
	
	public final void rotatePoint(int[] v, int cx, int cy, int angle)
	{
		int dx = v[0] - cx;
		int dy = v[1] - cy;
		int cosA = cachedTrig(false, angle);
		int sinA = cachedTrig(true, angle);
		// Rotates by angle about (cx, cy) using trig scaled by 1024; angle 90 maps an offset (0,
		// d) to (d, 0).
		v[0] = cx + ((dx * cosA) >> 10) + ((dy * sinA) >> 10);
		v[1] = cy + ((dy * cosA) >> 10) - ((dx * sinA) >> 10);
	}
	
	public int[] scratch = new int[2];

	public OrbitRenderer(GameView world)
	{
		this.world = world;
		// reset reads the world's image sizes, so world must be assigned first.
		reset();
		marker = Image.createImage(4, 4);
		colorSwatches = createSwatches();
	}
	
	public final void reset()
	{
		centerX = 0;
		centerY = 0;
		trailX = 0;
		rearX = 0;
		rearY = 0;
		farX = 0;
		farY = 0;
		sizeW = world.imageWidths[1] << 10;
		sizeH = world.imageHeights[1] << 10;
		frameIndex = 0;
		angle = 0;
		moveTimer = 0;
		cooldown = 0;
		kick = 0;
		phase = 0;
		resetState();
	}

	public final void setCenter(int x, int y)
	{
		centerX = savedX = x;
		centerY = savedY = y;
		updatePositions();
	}

	public final void setActiveColor(int index)
	{
		if(active != null)
		{
			active.colorIndex = index;
		}
	}

	public final void setPendingColor(int index)
	{
		if(pending != null)
		{
			pending.colorIndex = index;
		}
	}

	public final void launchPiece(int colour, boolean animate, byte directionState)
	{
		Entity entry = world.obtainState();
		// When the world has no free entity, nothing changes.
		if(entry == null)
		{
			return;
		}
		entry.colorIndex = colour;
		Actor.setState(entry, directionState, false);
		
		// The current active piece is released and the old pending piece moves into the barrel
		// before the new one takes the pending slot.
		commitPending();
		
		pending = entry;
		phase = 2;
		progress = 0;
		
		// Without animation the load completes at once.
		if(!animate)
		{
			progress = 1024;
			phase = 0;
		}
		updatePositions();
	}

	public final void swapPending(boolean playSound)
	{
		// Swapping is refused mid-animation, when either slot is empty, or when both pieces share
		// a colour.
		if(phase != 0)
		{
			return;
		}
		if(active == null || pending == null)
		{
			return;
		}
		if(active.colorIndex == pending.colorIndex)
		{
			return;
		}
		if(playSound)
		{
			GameMidlet.playSound(38);
		}
		Entity temp = active;
		active = pending;
		pending = temp;
		updatePositions();
	}

	public final void resetState()
	{
		phase = 0;
		// Discarding first leaves pending null, so commitPending then releases active and leaves
		// both slots empty.
		discardPending();
		commitPending();
	}

	public final void startCooldown(boolean longDelay)
	{
		cooldown = 5 * 5;
	}

	public final boolean launchActive(boolean highlight)
	{
		if(phase != 0)
		{
			return false;
		}
		if(active == null)
		{
			return false;
		}
		progress = 0;
		phase = 1;
		centerX = savedX;
		centerY = savedY;
		// The firing direction is the aim angle less 90; the sine is negated for screen
		// coordinates, where y grows downward.
		int dir = angle - 90;
		int cosVal = MathUtil.cos(dir);
		int sinVal = -MathUtil.sin(dir);
		Entity.setVelocity(active, (kick * cosVal) >> 10, (kick * sinVal) >> 10);
		// The piece starts half a sprite back, opposite the firing direction.
		active.worldX -= (sizeW >> 1) * cosVal >> 10;
		active.worldY -= (sizeH >> 1) * sinVal >> 10;
		savedX = centerX;
		savedY = centerY;
		// The recoil point lies 1810 units from the centre, opposite the firing direction.
		ex = centerX - (1810 * cosVal >> 10);
		ey = centerY - (1810 * sinVal >> 10);
		if(highlight)
		{
			moveTimer = 25;
		}
		startCooldown(false);
		updatePositions();
		return true;
	}

	public final Entity takeActive()
	{
		// The piece is handed over only after a launch has run to progress 1024; the caller then
		// holds it, and phase returns to 0.
		if(phase != 1)
		{
			return null;
		}
		if(progress < 1024)
		{
			return null;
		}
		Entity temp = active;
		active = null;
		phase = 0;
		return temp;
	}

	public final void updatePositions()
	{
		// Maps the angle to one of 16 sprite frames, each 22.5 degrees wide; 23040 is 22.5 * 1024,
		// and the -11520 term shifts by half a frame. For angle 90 the quotient is -512, >>10
		// floors it to -1, and adding 17 gives 16, so frame 0; for angle 180 it is 3584, giving 3
		// + 17 = 20 and frame 4.
		frameIndex = ((((angle - 90) * 1024 - 360 * 16 * 2) * 1024 / 23040 >> 10) + 23 - 6) % 16;
		
		// Java's % keeps the sign, so negative results are wrapped into 0-15 here.
		while (frameIndex < 0)
		{
			frameIndex += 16;
		}

		while (frameIndex >= 16)
		{
			frameIndex -= 16;
		}

		// Pieces are rotated by this snapped angle so they line up with the drawn frame; frame 4
		// gives 180.
		int theta = 90 + frameIndex * 360 / 16;

		if(active != null)
		{
			int startY = centerY - 5794;
			int midY = centerY + 3621;
			int endY = centerY + 7242;
			int x = centerX;
			int y;

			// Phase 0 holds the piece at the barrel end. Phase 2 slides it from the pending slot,
			// 5794 above the centre, to 7242 below; progress 512 puts it 724 below.
			if(phase == 0)
			{
				y = endY;
			}
			else if(phase == 2)
			{
				y = startY + ((endY - startY) * progress >> 10);
			}
			else if(progress > 614)
			{
				return;
			}
			else
			{
				// During a launch the piece moves from the barrel end toward 3621 below the centre
				// as progress goes from 0 to 614.
				y = endY + (midY - endY) * progress / 614;
			}
			scratch[0] = x;
			scratch[1] = y;
			rotatePoint(scratch, centerX, centerY, theta);
			x = scratch[0];
			y = scratch[1];
			active.worldX = x;
			active.worldY = y;
		}

		if(pending != null)
		{
			int x = centerX;
			int y = centerY - 5794;
			scratch[0] = x;
			scratch[1] = y;
			rotatePoint(scratch, centerX, centerY, theta);
			x = scratch[0];
			y = scratch[1];
			pending.worldX = x;
			pending.worldY = y;
		}

		trailX = centerX;
		trailY = centerY + 7242;
		scratch[0] = trailX;
		scratch[1] = trailY;
		rotatePoint(scratch, centerX, centerY, theta);
		trailX = scratch[0];
		trailY = scratch[1];

		rearX = centerX ;
		rearY = centerY - 5794;
		scratch[0] = rearX;
		scratch[1] = rearY;
		rotatePoint(scratch, centerX, centerY, theta);
		rearX = scratch[0];
		rearY = scratch[1];
		
		// The far point uses the raw angle, not the snapped one, and sits 25600 units (25 pixels)
		// along the aim for the marker.
		farX = centerX;
		farY = centerY + 200 * 128;
		scratch[0] = farX;
		scratch[1] = farY;
		rotatePoint(scratch, centerX, centerY, angle);
		farX = scratch[0];
		farY = scratch[1];
	}

	public final void setAngle(int a)
	{
		angle = a;
		updatePositions();
	}

	public final void update(int frameMs)
	{
		if(moveTimer > 0)
		{
			moveTimer -= frameMs;
			
			// moveTimer starts at 25 after a highlighted launch. Nothing happens above 20; from 20
			// to 15 the centre moves from rest to the recoil point, and below 15 it returns. At 10
			// it is two thirds of the way from rest toward the recoil point, and at 0 it is
			// restored.
			if(moveTimer <= 20)
			{
				if(moveTimer <= 0)
				{
					centerX = savedX;
					centerY = savedY;
				}
				else if(moveTimer < 15)
				{
					int delta = moveTimer;
					centerX = savedX + (ex - savedX) * delta / 15;
					centerY = savedY + (ey - savedY) * delta / 15;
				}
				else
				{
					int delta = moveTimer - 15;
					centerX = ex + (savedX - ex) * delta / (30 - 25);
					centerY = ey + (savedY - ey) * delta / (30 - 25);
				}
			}
		}
		if(cooldown > 0)
		{
			cooldown -= frameMs;
		}
		if(phase == 1)
		{
			// A launch advances 153 per unit of frameMs and a load 71, so frameMs 4 adds 612 or
			// 284.
			progress = progress + (150 * 102) * frameMs / 100;
			
			// Once progress passes 614, the fired piece steps along its velocity on every update.
			if(progress > 614)
			{
				Entity.step(active);
			}
		}
		else
		{
			progress = progress + 71 * 100 * frameMs / 100;
		}
		// Progress is clamped to 1024; a load then ends in phase 0, while a launch stays in phase
		// 1 until takeActive.
		if(progress > 1024)
		{
			progress = 1024;
			if(phase == 2)
			{
				phase = 0;
			}
		}
		updatePositions();
	}

	public final void render(Graphics g, int[][] offsets, boolean aiming)
	{
		renderPending(g, offsets);
		// A loaded piece is drawn under the launcher sprite and a fired one over it.
		if(phase != 1 && active != null)
		{
			Entity.drawQueued(g, active, offsets);
		}
		// The launcher sprite is centred on the centre point using its fixed-point size.
		g.drawImage(world.spriteImages[frameIndex], ((centerX - (sizeW >> 1)) >> 10) + offsets[0][0], ((centerY - (sizeH >> 1)) >> 10) + offsets[0][1], Graphics.TOP | Graphics.LEFT);
		if(phase == 1 && active != null)
		{
			Entity.drawQueued(g, active, offsets);
		}
		
		if(aiming)
		{
			// The 4x4 marker is centred on the far point.
			int x = offsets[0][0] + (farX >> 10) - 2;
			int y = offsets[0][1] + (farY >> 10) - 2;
			g.drawImage(marker, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	private final void renderPending(Graphics g, int[][] offsets)
	{
		if(pending == null)
		{
			return;
		}
		
		// colorIndex must lie within markerColors, since it indexes the swatch array.
		int index = pending.colorIndex;
		int x = (pending.worldX >> 10) + offsets[0][0];
		int y = (pending.worldY >> 10) + offsets[0][1];
		g.drawImage(colorSwatches[index], x, y, Graphics.VCENTER | Graphics.HCENTER);
	}

	private final Image[] createSwatches()
	{
		// One 10x10 solid square per marker colour, indexed like GameView.markerColors.
		Image[] images = new Image[GameView.markerColors.length];
		for(int i = 0; i < images.length; i++)
		{
			Image img = Image.createImage(10, 10);
			Graphics g = img.getGraphics();
			g.setColor(GameView.markerColors[i]);
			g.fillRect(0, 0, 10, 10);
			images[i] = img;
		}
		return images;
	}
	
	public final boolean isSlotFree()
	{
		// Free unless both active and pending are held.
		if(pending != null && active != null)
		{
			return false;
		}
		return true;
	}
	
	public final void commitPending()
	{
		if(active != null)
		{
			// The replaced active piece goes back to the world before the pending one is promoted.
			world.releaseState(active);
		}
		
		active = pending;
		pending = null;
	}
	
	public final void discardPending()
	{
		if(pending != null)
		{
			world.releaseState(pending);
			pending = null;
		}
	}
}
