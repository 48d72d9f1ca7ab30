/*
 * Moves an actor either freely by a per-tick velocity or, when bound to a target actor, by
 * interpolating from a start point to an end point with progress counted up to 1024. attachTo and
 * updateLink bind it to an actor and register it as that actor's carried object, clearing the old
 * target's carried reference first. step then advances it on each call while mode is 0. A small
 * table of up to four rows, keyed by index, holds a value and an offset per key.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 插值移动的对象：继承 Actor，可绑定到目标对象
 */
public final class Entity extends Actor {
	public int dx;
	public int dy;
	public Actor target;
	public boolean followTarget;
	public boolean linked;
	public int startX;
	public int startY;
	public int endX;
	public int endY;
	public int progress;
	/**
	 * Progress added per step; the default of 51 reaches 1024 on the 21st step, since 20 × 51 =
	 * 1020.
	 */
	public int speed;
	/**
	 * Rows of [index, value, offset]; only the first slotCount rows are in use.
	 */
	public int[][] slots = new int[4][3];
	/** 槽位数 */
	public int slotCount;
	private int spare; // 备用值

	public Entity() {
		reset(this);
	}

	public static final void reset(Entity entity) {
		Actor.reset(entity);
		entity.dx = 0;
		entity.dy = 0;
		// Must run while target is still set so that the old target's carried reference gets
		// cleared.
		carry(entity, null);
		entity.target = null;
		entity.progress = 0;
		entity.speed = 51;
		entity.slotCount = 0;
		entity.spare = 0;
	}

	public static final void setVelocity(Entity entity, int dx, int dy) {
		entity.dx = dx;
		entity.dy = dy;
	}

	/**
	 * idx is ignored; a single value is kept.
	 */
	public static final void setSpare(Entity entity, int idx, int value) {
		entity.spare = value;
	}

	public static final int getSpare(Entity entity, int idx) {
		return entity.spare;
	}

	public static final boolean addSlot(Entity entity, int value, int offset, int idx) {
		// A duplicate index is rejected before the capacity check, and both cases return false.
		for (int k = 0; k < entity.slotCount; k++) {
			if (entity.slots[k][0] == idx) {
				return false; // 已存在
			}
		}
		if (entity.slotCount == entity.slots.length) {
			return false; // 槽位已满
		}
		int[] s = entity.slots[entity.slotCount++];
		s[0] = idx;
		s[1] = value;
		s[2] = offset;
		return true;
	}

	public static final void clearSlot(Entity entity, int idx) {
		// Matching rows get -1 but slotCount is unchanged, so they keep using capacity until
		// reset.
		for (int k = 0; k < entity.slotCount; k++) {
			if (entity.slots[k][0] == idx) {
				entity.slots[k][0] = -1;
				entity.slots[k][1] = -1;
				entity.slots[k][2] = 0;
			}
		}
	}

	public static final int minSlotValue(Entity entity) {
		int min = 0;
		for (int k = 0; k < entity.slotCount; k++) {
			// Returns the smallest positive offset, or 0 when none is positive.
			if (entity.slots[k][2] > 0 && (min == 0 || entity.slots[k][2] < min)) {
				min = entity.slots[k][2];
			}
		}
		return min;
	}

	/**
	 * 绑定到目标并从当前位置开始插值
	 */
	public static final void attachTo(Entity entity, Actor target, boolean followTail) {
		carry(entity, null);
		entity.linked = false;
		entity.target = target;
		entity.startX = entity.worldX;
		entity.startY = entity.worldY;
		entity.progress = 0;
		entity.followTarget = followTail;
		carry(entity, entity);
	}

	/**
	 * 返回可用的目标（需与自身相邻才返回）
	 */
	public static final Actor resolveTarget(Entity entity) {
		if (entity.target == null) {
			return null;
		}
		// With followTarget set, the actor before the target is used; either way it is returned
		// only when near this entity.
		Actor candidate = entity.followTarget ? Actor.getPrev(entity.target, false) : entity.target;
		return (candidate != null && Actor.isNear(candidate, entity, 0)) ? candidate : null;
	}

	/**
	 * 目标的下一个对象相邻且静止时，改为绑定到它
	 */
	public static final void updateLink(Entity entity) {
		if (entity.linked || entity.target == null) {
			return;
		}
		Actor candidate = Actor.getNext(entity.target, false);
		if (candidate == null) {
			return;
		}
		// Switches only once; linked stays true until attachTo clears it.
		if (Actor.isNear(candidate, entity, 0) && candidate.mode == 0) {
			entity.linked = true;
			carry(entity, null);
			entity.target = candidate;
			entity.followTarget = true;
			entity.startX = entity.worldX;
			entity.startY = entity.worldY;
			entity.progress = 0;
			carry(entity, entity); // 设置新的绑定关系
		}
	}

	/**
	 * 设置目标所携带的对象
	 */
	public static final void carry(Entity entity, Entity carried) {
		if (entity.target != null) {
			Actor.setCarried(entity.target, carried);
		}
	}

	public static final void snapStart(Entity entity) {
		entity.startX = entity.worldX;
		entity.startY = entity.worldY;
	}

	public static final void setTarget(Entity entity, int x, int y) {
		entity.endX = x;
		entity.endY = y;
	}

	/**
	 * 插值更新位置（进度 0→1024）
	 */
	public static final void step(Entity entity) {
		if (entity.target == null) {
			// 无目标时按速度自由移动
			entity.worldX += entity.dx;
			entity.worldY += entity.dy;
			return;
		}
		// With a target set and mode other than 0, the entity holds its position.
		if (entity.mode == 0) {
			entity.progress += entity.speed;
			// The clamp makes repeated steps and finish stop exactly at the end point.
			if (entity.progress > 1024) {
				entity.progress = 1024;
			}
			entity.worldX = entity.startX + (entity.progress * (entity.endX - entity.startX) >> 10);
			entity.worldY = entity.startY + (entity.progress * (entity.endY - entity.startY) >> 10);
		}
	}

	public static final void finish(Entity entity) {
		entity.progress = 1024;
		// step adds speed first, but the clamp still lands on 1024. Without a target, this moves
		// once by velocity instead.
		Entity.step(entity);
	}

	/**
	 * 以零朝向绘制，之后恢复原朝向
	 */
	public static final void drawQueued(Graphics g, Entity entity, int[][] clip) {
		int savedHeading = entity.heading;
		entity.heading = 0;
		Actor.drawAny(g, entity, clip);
		// Restores the heading so that only this drawing sees zero.
		entity.heading = savedHeading;
	}
}
