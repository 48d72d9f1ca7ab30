/*
 * Holds a game piece that sits in a doubly linked trail through its own NodeList node, with
 * fixed-point world coordinates (10 fraction bits), a small state machine and drawing helpers. All
 * behaviour is in static methods that take the actor as their first argument. bindWorld must run
 * before any draw call, because the sprite table and screen offsets are static and shared by every
 * actor. tick drives timed state changes and the animation clock that the draw methods read, while
 * the link and neighbour methods keep each actor's in-range flag relative to its predecessor.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Actor
{
	public NodeList node = new NodeList();
	/**
	 * flags[0] marks whether this actor is in range of its predecessor in the trail; getNext and
	 * getPrev can filter on it.
	 */
	public boolean[] flags = new boolean[2];
	public int pathIndex;
	public int colorIndex;
	public int heading;
	public int mode;
	public int offsetX;
	public int offsetY;
	public int flagR;
	public int worldX;
	public int worldY;
	public int anchorX;
	public int anchorY;
	public Entity carried;
	public int gapBonus;
	/**
	 * states[0] is the current state and states[1] the queued one, with 4 meaning none in both;
	 * states[2] counts down the delay before the queued state takes over, and states[3] holds the
	 * multiplier set with the gap bonus.
	 */
	public byte[] states = new byte[4];
	public int hitTimer;
	/**
	 * Wraps within 0-99 in tick; the draw methods show the state frame for the first half and
	 * frame 0 for the second.
	 */
	public int animTick;
	public static Image[][] sprites;
	public static int[][] offsets;
	
	public static int viewX;
	public static int viewY;
	
	public static final void bindWorld(GameView world)
	{
		sprites = world.tileImages;
		offsets = world.engine.clipRect;
	}
	
	public static int baseX;
	public static int baseY;
	
	public static final void setOffset(Actor a, int x, int y)
	{
		a.offsetX = x;
		a.offsetY = y;
	}
	
	public static final void setGapBonus(Actor a, int bonus, byte multiplier)
	{
		a.gapBonus = bonus;
		a.states[3] = multiplier;
	}
	
	public static final void reset(Actor a)
	{
		NodeList.clear(a.node);
		a.pathIndex = -1;
		a.flagR = a.anchorX = a.anchorY = a.heading = a.worldX = a.worldY = 0;
		a.colorIndex = 0;
		a.carried = null;
		a.flags[0] = a.flags[1] = false;
		// 4 in both slots means no current and no queued state, so currentState returns 4.
		a.states[0] = a.states[1] = 4;
		a.hitTimer = a.gapBonus = a.states[2] = a.states[3] = 0;
		a.animTick = 0;
		a.mode = 0;
		a.offsetY = a.offsetX = 0;
	}

	public Actor()
	{
		reset(this);
	}

	public static final void setPathIndex(Actor a, int src)
	{
		a.pathIndex = src;
	}

	public static final void setState(Actor a, byte newState, boolean delayed)
	{
		// Asking for the current state is ignored, so any delayed change already queued stays
		// queued.
		if(newState == a.states[0])
		{
			return;
		}
		// A delayed change waits 100 units of dt in states[2]; an immediate one also sets the
		// queued slot to 4.
		if(delayed)
		{
			a.states[1] = newState;
			a.states[2] = 100;
		}
		else
		{
			a.states[1] = 4;
			a.states[0] = newState;
		}
	}

	public static final void tick(Actor a, int dt)
	{
		// When the delay expires the queued state becomes current; any real state then lasts 2000
		// units of dt before hitTimer queues a delayed return to 4, so a state shows for about
		// 2100 in all.
		if(a.states[2] > 0)
		{
			a.states[2] -= dt;
			if(a.states[2] <= 0)
			{
				a.states[0] = a.states[1];
				a.states[1] = 4;
				if(a.states[0] != 4)
				{
					a.hitTimer = 2000;
				}
			}
		}
		if(a.hitTimer > 0)
		{
			a.hitTimer -= dt;
			if(a.hitTimer <= 0)
			{
				setState(a, (byte) 4, true);
			}
		}
		a.animTick += dt;
		if(a.animTick >= 100)
		{
			a.animTick -= 100;
		}
	}

	public static final int currentState(Actor a)
	{
		// Reports the queued state while no state is current, so a delayed change is visible
		// before it takes effect.
		return (a.states[0] != 4) ? a.states[0] : a.states[1];
	}

	public static final void linkTo(Actor a, NodeList target)
	{
		// Puts the actor in front of the target list's current head.
		NodeList.insertBefore(target, target.head, a.node, a);
	}

	public static final void linkBetween(Actor a, NodeList trailRoot, Actor anchor, boolean before)
	{
		if(before)
		{
			NodeList.insertBefore(trailRoot, anchor.node, a.node, a);
		}
		else
		{
			NodeList.insertAfter(trailRoot, anchor.node, a.node, a);
		}
	}

	public static final void appendTo(Actor a, NodeList trailRoot)
	{
		NodeList.append(trailRoot, a.node, a);
	}

	public static final Actor getNext(Actor a, boolean validOnly)
	{
		// An unlinked node has no list, so it has no neighbours. With validOnly, the next actor is
		// returned only if its own flags[0] is set.
		if(a.node.list == null)
		{
			return null;
		}
		NodeList t = a.node.next;
		if(t == null)
		{
			return null;
		}
		Actor linked = (Actor) t.value;
		if(validOnly && !linked.flags[0])
		{
			return null;
		}
		return linked;
	}

	public static final Actor getPrev(Actor a, boolean validOnly)
	{
		if(a.node.list == null)
		{
			return null;
		}
		NodeList t = a.node.prev;
		if(t == null)
		{
			return null;
		}
		Actor linked = (Actor) t.value;
		// With validOnly this checks the calling actor's flag, the one updateNeighbors derives
		// from its predecessor.
		if(validOnly && !a.flags[0])
		{
			return null;
		}
		return linked;
	}

	public static final void markMoving(Actor a)
	{
		// Only a resting actor (mode 0) is moved to mode 1; other modes stay as they are.
		if(a.mode != 0)
		{
			return;
		}
		a.mode = 1;
	}

	public static final void setMode(Actor a, int value)
	{
		a.mode = value;
	}

	public static final void drawFrame(Graphics g, Actor a, int frame)
	{
		// World coordinates carry 10 fraction bits, so >>10 gives pixels before subtracting the
		// view origin and adding the shared clip offset; colorIndex picks the sprite row.
		int x = (a.worldX >> 10) - viewX;
		int y = (a.worldY >> 10) - viewY;
		
		g.drawImage(sprites[a.colorIndex][frame], x + offsets[0][0], y + offsets[0][1], Graphics.TOP | Graphics.LEFT);
	}

	public static final void drawSprite(Graphics g, Actor a, int[][] renderEntry)
	{
		int frame;
		
		if(a.animTick < 50)
		{
			frame = 2;
		}
		else
		{
			frame = 0;
		}
		
		drawFrame(g, a, frame);
	}

	public static final void drawFrameOffset(Graphics g, Actor a, int[][] renderEntry, int offset)
	{
		int frame;
		
		// State s in 1-3 shows frame 2+s, so state 2 gives frame 4 while animTick is 0-49, then
		// frame 0.
		if(a.animTick < 50)
		{
			frame = 2 + offset;
		}
		else
		{
			frame = 0;
		}
		
		drawFrame(g, a, frame);
	}

	public static final void drawByState(Graphics g, Actor a, int[][] renderEntry)
	{
		// States outside 0-3 draw nothing here.
		switch (a.states[0])
		{
		case 1:
		case 2:
		case 3:
			int offset = a.states[0];
			drawFrameOffset(g, a, renderEntry, offset);
			break;
		case 0:
			drawSprite(g, a, renderEntry);
			break;
			
		}
	}
	
	public static final void drawFrameOne(Graphics g, Actor a, int[][] renderEntry)
	{
		drawFrame(g, a, 1);
	}

	public static final void drawIdleOrState(Graphics g, Actor a, int[][] renderEntry)
	{
		if(a.states[0] != 4)
		{
			drawByState(g, a, renderEntry);
		}
		else
		{
			drawFrame(g, a, 0);
		}
	}

	public static final void drawAny(Graphics g, Actor a, int[][] renderEntry)
	{
		// Any nonzero mode shows frame 1, whatever the state.
		if(a.mode != 0)
		{
			drawFrameOne(g, a, renderEntry);
		}
		else
		{
			drawIdleOrState(g, a, renderEntry);
		}
	}
	
	public static final boolean isNear(Actor a, Actor other, int radius)
	{
		int dx = other.worldX - a.worldX;
		int dy = other.worldY - a.worldY;
		// Addition binds tighter than the shift, so rad is (4352 + radius) * 2; with radius 0 that
		// is 8704.
		int rad = 4352 + radius << 1;
		// The box test rejects far actors first; distances are then shifted down by 5 so that
		// squaring stays within int, e.g. 8704 becomes 272, and 272 squared is 73984.
		if(Math.abs(dx) <= rad && Math.abs(dy) <= rad)
		{
			dx >>= 5;
			dy >>= 5;
			rad >>= 5;
			if(dx * dx + dy * dy < rad * rad)
			{
				return true;
			}
		}
		return false;
	}

	public static final boolean isInRange(Actor a, Actor other, int margin)
	{
		int headingA = MathUtil.normalizeAngle(a.heading);
		int headingB = MathUtil.normalizeAngle(other.heading);
		int diff = Math.abs(headingA - headingB);
		// Uses the same threshold as isNear, but applied to the difference between the normalized
		// headings.
		int range = 4352 + margin << 1;
		return diff < range;
	}

	public static final boolean intersectRay(Actor a, int[] origin, int[] direction, int[] result)
	{
		// Solves |o + t d|^2 = r^2, with o the ray origin relative to the actor and r = 4352;
		// every term is pre-shifted by 5 to keep products in int range.
		int dx = origin[0] - a.worldX >> 5;
		int dy = origin[1] - a.worldY >> 5;
		int dx2 = direction[0] >> 5;
		int dy2 = direction[1] >> 5;
		int dirLenSq = dx2 * dx2 + dy2 * dy2;
		int proj = dx2 * dx + dy2 * dy << 1;
		int r = 4352 >> 5;
		// This is b^2 - 4ac with b = proj. Each factor is shifted by 5 once more, so disc is about
		// (b^2 - 4ac) / 1024, and its square root is shifted back up by 5 below.
		int disc = (proj >> 5) * (proj >> 5) - ((dirLenSq >> 5) * (((dx * dx + dy * dy - r * r) >> 5) << 2));
		if(disc < 0)
		{
			return false;
		}
		// Writes only the nearer root, -(b + sqrt) / 2a, scaled by 1024, so a value of 1024 means
		// one full direction length.
		result[0] = ((-proj - (MathUtil.sqrt(disc) << 5)) << 10) / (dirLenSq << 1);
		return true;
	}

	public static final void updateNeighbors(Actor a, int fovRadius)
	{
		Actor n = getNext(a, false);
		Actor p = getPrev(a, false);
		if(n != null)
		{
			// Each actor's flags[0] reflects its own predecessor, so the next actor is checked
			// against this one and this one against its previous; with no predecessor the flag is
			// false.
			n.flags[0] = isInRange(n, a, fovRadius);
		}
		if(p != null)
		{
			a.flags[0] = isInRange(p, a, fovRadius);
		}
		else
		{
			a.flags[0] = false;
		}
	}

	public static final void setNeighborFlag(Actor a, boolean flag)
	{
		Actor n = getNext(a, false);
		if(n != null)
		{
			n.flags[0] = flag;
		}
	}

	public static final void unlink(Actor a)
	{
		NodeList.detach(a.node);
	}

	public static final void setCarried(Actor a, Entity e)
	{
		a.carried = e;
	}

}
