/*
 * Interprets a compiled instruction table that drives one Character. The table is static and
 * loaded once. seek jumps to a labelled entry, and each run call executes instructions until one
 * blocks, then ticks the background slots and re-checks the blocking instruction. An instruction
 * either finishes at once and advances pc, starts timed slot work (owner movement, character
 * pushes, turn delays), or blocks on a tick countdown or on every slot finishing. The flags ready,
 * waiting and dirty are shared by step, tickSlots and checkWaiting, so the order of calls inside
 * run matters.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class ActionRunner
{
	private Character owner;
	private int pc;
	/**
	 * True only while opcode 23 or 26 is blocking; checkWaiting polls it once per run call.
	 */
	private boolean waiting = false;
	/**
	 * While true, run keeps stepping; advance sets it, and blocking or resetting opcodes clear it.
	 */
	private boolean ready = false;
	/**
	 * Tells tickSlots that slots may be active; wake sets it when slot work is queued, and
	 * tickSlots keeps it true only while a slot still has ticks left.
	 */
	private boolean dirty = false;
	/**
	 * Each row is one instruction: byte 0 is the opcode and the rest are operands, with 16-bit
	 * values built from two bytes by ByteUtil.toWord.
	 */
	private static byte[][] script;

	/**
	 * regs[0] holds the opcode 23 countdown, while regs[1] and regs[2] are scratch values that
	 * several opcodes reuse and nothing keeps between instructions.
	 */
	private int[] regs = new int[10];
	/**
	 * Field 0 is the remaining tick count, and a slot is free exactly when it is 0; the other
	 * fields depend on the opcode stored for that slot in slotOp.
	 */
	private int[][] slots = new int[15][4];
	private byte[] slotOp = new byte[15];
	private byte freeSlot;

	/**
	 * Cleared by seek and set by reset; nothing in this class reads it.
	 */
	public boolean paused = false;

	public ActionRunner(Character owner)
	{
		// Since the table is static, only the first runner reads the resource.
		this.loadScript();
		this.owner = owner;
	}

	private void loadScript()
	{
		if (script != null) return;
		// Layout: an int instruction count, then for each instruction a length byte followed by
		// that many bytes.
		DataInputStream input = new DataInputStream(this.getClass().getResourceAsStream("/ai/ac.hy"));
		try
		{
			script = new byte[input.readInt()][];
			for (int i = 0; i < script.length; i++)
			{
				script[i] = new byte[input.readByte()];
				for (byte j = 0; j < script[i].length; j++) script[i][j] = input.readByte();
			}
			input.close();
		}
		catch (IOException ioe) {}
	}

	/**
	 * Later run or step calls would dereference these nulls, so this must be the last use of the
	 * runner.
	 */
	public final void release()
	{
		regs = null;
		slots = null;
		slotOp = null;
	}

	private void advance()
	{
		waiting = false;
		ready = true;
		pc++;
	}

	/**
	 * Runs for opcode 31: it stops the run loop without advancing, so pc stays here until seek is
	 * called, and it frees every slot.
	 */
	private void reset()
	{
		ready = false;
		waiting = false;
		dirty = false;
		paused = true;
		this.clearSlots();
	}

	private void clearSlots()
	{
		for (int n = 0; n < slots.length; n++)
		{
			slots[n][0] = 0;
		}
	}

	private void setWaiting()
	{
		waiting = true;
		ready = false;
	}

	/**
	 * Marking dirty lets the next tickSlots pass process new slot work; when called from step,
	 * ready is true, so it also advances and the script keeps running while the slot counts down.
	 */
	private void wake()
	{
		dirty = true;
		if (ready) advance();
		else if (waiting) this.setWaiting();
	}

	/**
	 * Starts at the instruction after the first opcode 20 whose 16-bit operand equals id; if none
	 * matches, pc and ready are unchanged.
	 */
	public final void seek(int id)
	{
		paused = false;
		for (int n = 0; n < script.length; n++)
		{
			// entry label carrying the script id
			if (script[n][0] == 20 && ByteUtil.toWord(script[n][1], script[n][2]) == id)
			{
				pc = n;
				this.advance();
				return;
			}
		}
	}

	public final void run()
	{
		while (ready)
		{
			this.step();
		}
		// tickSlots must run before checkWaiting so that opcode 26 sees this tick's dirty value.
		this.tickSlots();
		this.checkWaiting();
	}

	/**
	 * Cases that break reach the advance at the end; cases that return have either advanced
	 * themselves or blocked.
	 */
	private void step()
	{
		switch (script[pc][0])
		{
			case 21: this.playAction(script[pc][1]); break;
			case 22: this.turnTo(script[pc][1]); this.wake(); return;
			// With operand 3, checkWaiting in this same run leaves 2, the next two runs bring it
			// to 0, and stepping resumes on the fourth run call.
			case 23: regs[0] = script[pc][1]; this.setWaiting(); return; // wait for the given number of ticks
			case 24: this.queueOp(script[pc][1], script[pc][2], ByteUtil.toWord(script[pc][3], script[pc][4])); return;
			case 25: this.castSpell(script[pc][1], script[pc][2], script[pc][3], ByteUtil.toWord(script[pc][4], script[pc][5]), ByteUtil.toWord(script[pc][6], script[pc][7]), ByteUtil.toWord(script[pc][8], script[pc][9]), script[pc][10], ByteUtil.toWord(script[pc][11], script[pc][12]), ByteUtil.toWord(script[pc][13], script[pc][14])); break;
			// A slot that reaches 0 still leaves dirty true for that tick, so the wait ends in the
			// following run call.
			case 26: this.setWaiting(); return; // wait until no slot is active
			case 27:
				switch (script[pc][1])
				{
					case 1:
						GameScene.getInstance().shakeTimer = ByteUtil.toWord(script[pc][2], script[pc][3]);
						break;

					case 2:
						GameScene.getInstance().setWeather(script[pc][2], -1);
						break;

					case 3:
						// Packs three operand bytes into a 24-bit colour: 0x12, 0x34, 0x56 give
						// 0x123456.
						regs[1] = (script[pc][2] & 0xff) << 16 | (script[pc][3] & 0xff) << 8 | script[pc][4] & 0xff;
						if (regs[1] == 0xffffff) GameScene.getInstance().focusIndex = -1;
						else GameScene.getInstance().focusIndex = regs[1];
						break;

					case 4:
						regs[1] = (script[pc][2] & 0xff) << 16 | (script[pc][3] & 0xff) << 8 | script[pc][4] & 0xff;
						if (regs[1] == 0xffffff) GameScene.flashScreen = false;
						else
						{
							GameScene.getInstance().overlayColor = regs[1];
							GameScene.flashScreen = true;
						}
						break;

					case 5:
						SpriteManager.getInstance().clear();
						break;

					case 6:
						GameState.player.triggerFlash();
						break;
				}
				break;
			case 29: this.launchMissile(script[pc][1], script[pc][2], script[pc][3], script[pc][4], script[pc][5], script[pc][6], ByteUtil.toWord(script[pc][7], script[pc][8]), ByteUtil.toWord(script[pc][9], script[pc][10]), ByteUtil.toWord(script[pc][11], script[pc][12]), ByteUtil.toWord(script[pc][13], script[pc][14]), script[pc][15], ByteUtil.toWord(script[pc][16], script[pc][17]), ByteUtil.toWord(script[pc][18], script[pc][19]), ByteUtil.toWord(script[pc][20], script[pc][21]), script[pc][22], script[pc][23]); return;
			case 30: this.areaEffect(script[pc][1], script[pc][2], script[pc][3], ByteUtil.toWord(script[pc][4], script[pc][5]), ByteUtil.toWord(script[pc][6], script[pc][7])); return;
			case 31: this.reset(); return;
			case 32: this.rollChance(script[pc][1], script[pc][2], ByteUtil.toWord(script[pc][3], script[pc][4]), ByteUtil.toWord(script[pc][5], script[pc][6])); break;
			case 33: this.applyStatus(script[pc][1], script[pc][2]); break;
			case 34:
				// jump to the case (35) matching the buffer value, else to the default (38) or end (37) marker
				regs[1] = GameState.skillLevels[script[pc][1]];
				// regs[2] records whether a case matched; the search stops at the first 37, so
				// case labels belong to the nearest following end marker.
				regs[2] = 0;
				for (int i = pc + 1; i < script.length; i++)
				{
					if (script[i][0] == 35 && script[i][1] == regs[1])
					{
						pc = i;
						regs[2] = 1;
						this.advance();
						break;
					}
					else if (script[i][0] == 37)
					{
						break;
					}
				}
				if (regs[2] == 0)
				{
					// pc is still on opcode 34 here, so this scans again and stops at whichever
					// comes first, default 38 or end 37.
					for (int i = pc + 1; i < script.length; i++)
					{
						if (script[i][0] == 38)
						{
							regs[2] = 1;
							pc = i;
							this.advance();
							return;
						}
						else if (script[i][0] == 37)
						{
							pc = i;
							this.advance();
							return;
						}
					}
				}
				return;
			// Markers reached in straight-line execution are simply stepped over, so a case body
			// runs into the next case unless it ends with 36.
			case 35:
			case 37:
			case 38:
				this.advance();
				return;
			case 36:
				// skip to the end marker
				for (int i = pc + 1; i < script.length; i++)
				{
					if (script[i][0] == 37)
					{
						pc = i;
						this.advance();
						return;
					}
				}
				return;
			default:
				return;
		}
		this.advance();
	}

	/**
	 * Does nothing while dirty is false, so queued slots tick only after wake has marked them.
	 */
	private void tickSlots()
	{
		if (!dirty) return;
		dirty = false;

		for (byte i = 0; i < slots.length; i++)
		{
			if (slots[i][0] == 0) continue;

			// Set before the decrement, so a slot reaching 0 in this pass keeps dirty true one
			// more run call.
			dirty = true;

			switch (slotOp[i])
			{
				// Owner movement from queueOp: field 1 values 2 to 5 give direction 0 to 3, passed
				// to setDirection when the owner's direction differs, and field 2 goes to move on
				// every tick.
				case 24:
					switch (slots[i][1])
					{
						case 2:
							if (owner.direction != 0)
								owner.setDirection((byte)0);
							break;

						case 3:
							if (owner.direction != 1)
								owner.setDirection((byte)1);
							break;

						case 4:
							if (owner.direction != 2)
								owner.setDirection((byte)2);
							break;

						case 5:
							if (owner.direction != 3)
								owner.setDirection((byte)3);
							break;
					}

					owner.move(0, owner.direction, slots[i][2]);
					break;

				// Character push from areaEffect: field 1 is the character index and field 3 the
				// amount given to move along the owner's direction; it acts only when field 2 is
				// 0.
				case 30:
					switch (slots[i][2])
					{
						case 0:
							GameScene.characters[slots[i][1]].move(1, owner.direction, slots[i][3]);
							break;
					}
					break;

				// A turn delay from turnTo only counts down, which lets opcode 26 wait for it.
				case 22:
					break;

				default:
					continue;
			}

			slots[i][0]--;
		}
	}

	private void checkWaiting()
	{
		// Only opcodes 23 and 26 set waiting, so they are the only cases handled.
		if (!waiting) return;

		switch (script[pc][0])
		{
			case 23:
				regs[0]--;
				if (regs[0] <= 0)
				{
					regs[0] = 0;
					this.advance();
				}
				break;

			case 26:
				if (!dirty) this.advance();
				break;
		}
	}

	/**
	 * Applies an effect to every visible character the owner can hit, each with the given chance.
	 *
	 * @param range    the range passed to canHit
	 * @param effect   the type of effect to apply
	 * @param power    chance of triggering the effect, in percent
	 * @param value    value parameter passed to the effect
	 * @param duration ticks, or animation loops for effects 3 and 4
	 */
	private void areaEffect(byte range, byte effect, byte power, int value, int duration)
	{
		// Matters only for effect 0, where it decides whether wake marks the new push slots for
		// ticking.
		int hit = 0;
		Character[] characters = GameScene.characters;
		short[] indices = GameScene.visibleCharacters;

		Loop:
		for (int n = 0; n < GameScene.visibleCharacterCount; n++)
		{
			// With power 30, a character passes only on rolls below 30.
			if (!characters[indices[n]].canHit(range, owner) || ByteUtil.random(0, 99) >= power) continue;

			switch (effect)
			{
				case 0:
					if (characters[indices[n]].isStunned() == false)
					{
						characters[indices[n]].setDirection(Character.oppositeDirection(owner.direction));
						hit = 1;
					}
					break;

				default:
					hit = 1;
					break;
			}

			switch (effect)
			{
				case 0:
					if (characters[indices[n]].isStunned()) break;

					// The push lasts duration ticks and moves the character by value on each tick.
					this.allocSlot((byte)30);
					slots[freeSlot][0] = duration;
					slots[freeSlot][1] = indices[n];
					slots[freeSlot][2] = effect;
					slots[freeSlot][3] = value;
					break;

				case 1:
					break;

				case 2:
					if (!characters[indices[n]].isStunned())
					{
						// The owner's stat 4 scaled by value percent: stat 50 and value 120 give 60.
						characters[indices[n]].applyEffect(1, owner.getStat((byte)4) * value / 100, duration);
					}
					continue Loop;

				case 3:
				{
					regs[2] = owner.animationFor(value);
					// This value goes in the speed position of setup.
					regs[1] = owner.animLength(regs[2]) * owner.frameDelay * duration;

					Entity entity = SpriteManager.getInstance().acquire();
					entity.setup(
						owner, owner.animationFor(value),
						-1, 0, 0, 0, 0, regs[1], 0
					);
					entity.setMode(0, -1, 3, 0, 0);
					entity.target = characters[indices[n]];
					continue Loop;
				}

				case 4:
					regs[1] = GameSession.effectBank.animations[value].length * GameSession.effectBank.frameDelay * duration;
					SpriteManager.getInstance().addRow(characters[indices[n]], value, regs[1]);
					continue Loop;

				default:
					continue Loop;
			}

			// Only effects 0 and 1 reach this point; the others continue the loop.
			if (!characters[indices[n]].isStunned())
			{
				characters[indices[n]].turnTo(0);
				characters[indices[n]].applyEffect(1, 0, duration);
				characters[indices[n]].onUpdate();
			}
		}
		// Both branches advance, because ready is true inside step; wake also sets dirty so the
		// push slots start ticking.
		if (hit != 0)
		{
			switch (effect)
			{
				case 0:
					this.wake();
					break;

				default:
					this.advance();
					break;
			}
		}
		else this.advance();
	}

	/**
	 * Every path advances the script, including the early exits when no target is found.
	 */
	private void launchMissile(byte anim, byte anim2, byte motion, byte target, byte effect, byte power, int arg2, int arg3, int offsetX, int offsetY, byte sprite, int angle, int speed, int limit, int targetKind, int targetId)
	{
		Entity entity = SpriteManager.getInstance().acquire();
		int swap = 0;

		// Modes 0 to 2 and 6 add the owner's heading and rotate the offset by direction; mode 5
		// aims from the launch point at the character findNearestTarget returns.
		switch (motion)
		{
			case 0:
			case 1:
			case 2:
				angle += owner.angle;
				switch (owner.direction)
				{
					// Direction 0 folds the forward offset into y, so (10, 5) becomes (0, -5);
					// direction 2 mirrors x, and any other direction keeps the offset.
					case 0:
						offsetY -= offsetX;
						offsetX = 0;
						break;

					case 1:
						offsetY += offsetX;
						offsetX = 0;
						break;

					case 2:
						offsetX = -offsetX;
						break;
				}
				break;

			case 6:
				angle += owner.angle;
				switch (owner.direction)
				{
					// Mode 6 swaps the axes instead: with direction 0, (10, 5) becomes (5, -10).
					case 0:
						swap = offsetY;
						offsetY = 0 - offsetX;
						offsetX = swap;
						break;

					case 1:
						swap = offsetY;
						offsetY = 0 + offsetX;
						offsetX = swap;
						break;

					case 2:
						offsetX = -offsetX;
						break;
				}
				break;

			case 5:
				regs[1] = GameScene.findNearestTarget(owner);
				if (regs[1] != -1)
				{
					entity.target = GameScene.characters[regs[1]];
					angle = ByteUtil.angleTo(entity.target.x - owner.x - offsetX, entity.target.y - owner.y - offsetY);
				}
				else
				{
					this.advance();
					return;
				}
				break;
		}

		// Modes 1 to 3 pick the entity's target by code (2 owner, 3 player, 1 findNearestTarget, 5
		// the character of kind targetKind and id targetId), and mode 1 adds the angle towards it;
		// mode 4 moves the launch point onto such a position.
		switch (motion)
		{
			case 1:
			case 2:
			case 3:
				switch (target)
				{
					case 2:
						entity.target = owner;
						break;

					case 3:
						entity.target = GameState.player;
						break;

					case 1:
						regs[1] = GameScene.findNearestTarget(owner);
						if (regs[1] != -1) entity.target = GameScene.characters[regs[1]];
						else
						{
							this.advance();
							return;
						}
						break;

					case 5:
						regs[1] = GameScene.findActor(targetKind, targetId);
						if (regs[1] != -1) entity.target = GameScene.characters[regs[1]];
						else
						{
							this.advance();
							return;
						}
						break;
				}
				switch (motion)
				{
					case 1:
						angle += ByteUtil.angleTo(entity.target.x - owner.x, entity.target.y - owner.y);
						break;
				}
				break;

			case 4:
				switch (target)
				{
					case 4:
						// Code 4 puts the launch point at the camera position plus (120, 150).
						offsetX += GameScene.cameraX + 120 - owner.x;
						offsetY += GameScene.cameraY + 150 - owner.y;
						break;

					case 3:
						offsetX += GameState.player.x - owner.x;
						offsetY += GameState.player.y - owner.y;
						break;

					case 1:
						regs[1] = GameScene.findNearestTarget(owner);
						if (regs[1] != -1)
						{
							offsetX += GameScene.characters[regs[1]].x - owner.x;
							offsetY += GameScene.characters[regs[1]].y - owner.y;
						}
						else
						{
							this.advance();
							return;
						}
						break;

					case 5:
						regs[1] = GameScene.findActor(targetKind, targetId);
						if (regs[1] != -1)
						{
							offsetX += GameScene.characters[regs[1]].x - owner.x;
							offsetY += GameScene.characters[regs[1]].y - owner.y;
						}
						else
						{
							this.advance();
							return;
						}
						break;
				}
				// Once its position is resolved, mode 4 launches as mode 0.
				motion = 0;
				break;
		}

		// Normalises angles from -360 up: -30 becomes 330 and 400 becomes 40.
		angle = ((angle + 360) % 360);

		switch (effect)
		{
			// Effect 6 passes anim and anim2 unconverted with a zero position; other effects
			// convert them with animationFor and start at the owner plus the offset.
			case 6:
				entity.setup(
					owner, anim, anim2,
					sprite, angle, 0, 0, speed, limit
				);
				break;

			default:
				entity.setup(
					owner, owner.animationFor(anim), owner.animationFor(anim2),
					sprite, angle, owner.x + offsetX, owner.y + offsetY, speed, limit
				);
				break;
		}
		entity.setMode(effect, power, motion, arg2, arg3);

		this.advance();
	}

	/**
	 * Hits every visible character in range once, scaling the computeDamage amount by power
	 * percent; step advances after it returns.
	 */
	private void castSpell(byte range, byte type, int effect, int power, int offsetX, int offsetY, byte repel, int angle, int duration)
	{
		Character[] characters = GameScene.characters;
		short[] indices = GameScene.visibleCharacters;

		for (int i = 0; i < GameScene.visibleCharacterCount; i++)
		{
			if (!characters[indices[i]].canHit(range, owner)) continue;

			int[] damage = this.computeDamage(type, characters[indices[i]]);

			// A positive effect replaces hit kinds 0 to 2 with effect - 1, so effect 4 turns any
			// hit into kind 3, which is only displayed.
			if (effect > 0 && damage[0] <= 2) damage[0] = effect - 1;

			switch (damage[0])
			{
				case 0: // normal damage
				case 1: // critical
					// Kind 1 is shown without knockback and kind 0 with it; a character whose
					// faction is 1 is shown as kind 2.
					if (damage[0] == 1) GameScene.getInstance().addFloatingText(duration, characters[indices[i]].faction == 1 ? 2 : damage[0], damage[1] * power / 100, characters[indices[i]].x + offsetX, characters[indices[i]].y + offsetY, 0, 0);
					else if (damage[0] == 0)
					{
						// The shift divides each product by 1024, so if cos returned 512 and
						// repel were 8, the x push would be 4.
						GameScene.getInstance().addFloatingText(duration, characters[indices[i]].faction == 1 ? 2 : damage[0], damage[1] * power / 100, characters[indices[i]].x + offsetX, characters[indices[i]].y + offsetY, ByteUtil.cos(angle) * repel >> 10, ByteUtil.sin(angle) * repel >> 10);
					}
					// The amount removed equals the amount shown: 200 with power 150 removes 300
					// hp.
					characters[indices[i]].addHp(-damage[1] * power / 100);
					switch (characters[indices[i]].faction)
					{
						case 2:
							switch (GameState.state)
							{
								case 1:
									GameScene.getInstance().addCombo();
									break;
							}
							break;
					}
					break;

				default: // other results, e.g. evaded
					GameScene.getInstance().addFloatingText(duration, damage[0], damage[1] * power / 100, characters[indices[i]].x + offsetX, characters[indices[i]].y + offsetY, 0, 0);
					break;
			}
		}
	}

	/**
	 * range is passed to canHit, and tableIndex selects the table effects applied.
	 */
	private void applyStatus(int range, int tableIndex)
	{
		Character[] characters = GameScene.characters;
		short[] indices = GameScene.visibleCharacters;
		for (int n = 0; n < GameScene.visibleCharacterCount; n++)
		{
			if (characters[indices[n]].canHit(range, owner))
			{
				characters[indices[n]].applyTableEffects(tableIndex);
			}
		}
	}

	/**
	 * Applies the effect to the owner itself, not to other characters, when the roll is below chance.
	 */
	private void rollChance(int effect, int chance, int value, int duration)
	{
		if (ByteUtil.random(0, 99) < chance)
		{
			owner.applyEffect(effect, value, duration);
		}
	}

	/**
	 * wake advances after queuing, so the script continues while the owner moves.
	 */
	private void queueOp(byte dirCode, byte step, int duration)
	{
		this.allocSlot((byte)24);
		slots[freeSlot][0] = duration;
		slots[freeSlot][1] = dirCode;
		slots[freeSlot][2] = step;
		this.wake();
	}

	private void playAction(byte action)
	{
		owner.turnTo(action);
	}

	/**
	 * Does not block, but holds a slot for (animLength(animIndex) - 1) * frameDelay ticks so opcode 26 can
	 * wait for the turn.
	 */
	private void turnTo(byte action)
	{
		this.playAction(action);
		this.allocSlot((byte)22);
		slots[freeSlot][0] = (owner.animLength(owner.animIndex) - 1) * owner.frameDelay;
	}

	/**
	 * Takes the lowest-numbered free slot and records its opcode for tickSlots.
	 */
	private void allocSlot(byte op)
	{
		for (byte i = 0; i < slots.length; i++)
		{
			if (slots[i][0] == 0)
			{
				slotOp[i] = op;
				freeSlot = i;
				return;
			}
		}
	}

	/**
	 * Returns {kind, amount}, where kind is 0 normal, 1 critical or 3 evaded. The base is owner
	 * stat 4 squared over itself plus target stat 7, so 100 and 100 give 10000 / 200 = 50.
	 */
	private int[] computeDamage(int type, Character target)
	{
		int[] result = new int[2];
		int attack = owner.getStat((byte)4);
		int critChance = owner.getStat((byte)2);
		int tdef = target.getStat((byte)7);
		int evasion = target.getStat((byte)1);
		int mag = owner.getStat((byte)5);

		result[1] = (attack * attack) / (attack + tdef);

		switch (type)
		{
			case 0:
				// Target stat 1 is rolled for evasion, then owner stat 2 for a critical; a base of
				// 50 with a factor roll of 100 gives 100 on a critical and 50 otherwise.
				if (ByteUtil.random(0, 99) < evasion)
				{
					result[0] = 3;
					result[1] = 0;
				}
				else if (ByteUtil.random(0, 99) < critChance)
				{
					result[0] = 1;
					result[1] = result[1] * ByteUtil.random(90, 110) / 50;
				}
				else
				{
					result[0] = 0;
					result[1] = result[1] * ByteUtil.random(90, 110) / 100;
				}
				if (result[1] > 0)
				{
				}
				break;

			default:
				result[0] = 0;
				// Other types use stat 5 the same way with an 85 to 115 percent spread and are
				// never evaded or critical.
				result[1] = (mag * mag) / (mag + tdef) * ByteUtil.random(85, 115) / 100;
				break;
		}
		// The cap applies before castSpell scales by power, so the damage applied can exceed it
		// when power is over 100.
		if (result[1] > 99999) result[1] = 99999;

		return result;
	}
}
