/*
 * Interprets a small bytecode script that drives one Character, one tick per call to advance. Each
 * instruction is a byte array whose first byte is an opcode, and pc indexes the current one. The
 * running and waiting flags decide whether a tick executes instructions or continues a multi-tick
 * operation. runScript executes instant opcodes in a loop until one enters a wait or halts.
 * runWait then steps the pending walk, delay or animation and calls nextInstruction when it
 * finishes. Registers carry scratch values from an instruction's start in runScript to its
 * continuation in runWait.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class Task
{
	/**
	 * Index into script of the instruction being executed; pc only moves through nextInstruction
	 * or a jump.
	 */
	private int pc;
	/**
	 * Scratch slots: 0 is the remaining tick count for a walk or delay, 1 the walk target type or
	 * a found actor index, 2 the per-tick walk distance, 6 the walk target's actor index, and 6 to
	 * 9 the angle, radius and offsets used by placement.
	 */
	private int[] registers;
	public byte[][] script;
	/**
	 * Five counters that opcode 40 writes and checkType 9 compares; values are truncated to short.
	 */
	public short[] counters;
	private boolean running;
	private boolean waiting;
	/**
	 * When true, walkToward and the player chase in runWait skip actor.turnTo(1); opcode 52 sets
	 * it and the end of a walk clears it.
	 */
	private boolean sticky = false;
	/**
	 * Anchor point set by opcode 41, used as walk target 5, placement origin 4 and proximity check
	 * 11.
	 */
	private int anchorX;
	private int anchorY;
	/**
	 * Animation player for opcode 31; its paused flag ends that wait.
	 */
	private ActionRunner animator;
	private Character actor;

	/**
	 * Loads the script by id and starts idle, so advance does nothing until activate or a jump
	 * sets running.
	 */
	public Task (final Character actor, final int id)
	{
		this.pc = 0;
		this.running = false;
		this.waiting = false;
		this.registers = new int[10];
		this.counters = new short[5];
		this.loadScript(id);
		this.actor = actor;
		this.animator = new ActionRunner(this.actor);
	}

	/**
	 * Keeps a reference to the given script array instead of loading one; starts idle like the
	 * other constructor.
	 */
	public Task (final Character actor, final byte[][] script)
	{
		this.pc = 0;
		this.running = false;
		this.waiting = false;
		this.registers = new int[10];
		this.counters = new short[5];
		this.script = script;
		this.actor = actor;
		this.animator = new ActionRunner(this.actor);
	}

	// Script file: instruction count, then each instruction as a length byte followed by its bytes
	private void loadScript(final int id)
	{
		// Builds the resource path /ai/<id>.hy, so id 7 reads /ai/7.hy.
		final DataInputStream din = new DataInputStream(this.getClass().getResourceAsStream(new StringBuffer().append("/ai/").append(id).append(".hy").toString()));
		try
		{
			this.script = new byte[din.readInt()][];
			for (int i = 0; i < this.script.length; ++i)
			{
				this.script[i] = new byte[din.readByte()];
				for (byte j = 0; j < this.script[i].length; ++j)
				{
					this.script[i][j] = din.readByte();
				}
			}
			din.close();
		}
		catch (IOException ex) {}
	}

	// Jumps past the given index, or past the label instruction (opcode 23) when index is -1
	private void seekLabelOrIndex(final byte label, final int index)
	{
		// A direct index jump resumes at index + 1, because nextInstruction increments pc after it
		// is set.
		if (index != -1)
		{
			this.pc = index;
			nextInstruction();
			return;
		}
		for (int i = 0; i < this.script.length; ++i)
		{
			if (this.script[i][0] == 23 && this.script[i][1] == label)
			{
				this.pc = i;
				nextInstruction();
				return;
			}
		}
	}

	/**
	 * Finds the first label instruction whose byte 1 equals label and resumes just after it,
	 * setting running so the next advance executes from there.
	 */
	public final void jumpToLabel(final byte label)
	{
		for (int i = 0; i < this.script.length; ++i)
		{
			if (this.script[i][0] == 23 && this.script[i][1] == label)
			{
				this.pc = i;
				nextInstruction();
				return;
			}
		}
	}

	public final boolean isActive()
	{
		return this.running || this.waiting;
	}

	/**
	 * A walk or delay started by runScript takes its first wait step in the same call, because
	 * runWait runs right after.
	 */
	public final boolean advance()
	{
		this.runScript();
		this.runWait();
		return this.running || this.waiting;
	}

	private void runScript()
	{
		// Every handled opcode calls nextInstruction, enterWait, halt or a method that does, which
		// is what lets this loop move on or end.
		while (this.running)
		{
			switch (this.script[this.pc][0])
			{
				case 20:
				{
					// Bytes 1 and 2 are the target type and per-tick distance, 3 and 4 a
					// tick-count range, and 5 and 6 the findActor kind and id for target 13.
					this.walkToward(this.script[this.pc][1], this.script[this.pc][2], ByteUtil.toWord(this.script[this.pc][3], this.script[this.pc][4]), this.script[this.pc][5], this.script[this.pc][6]);
					continue;
				}
				case 21:
				{
					this.actor.turnTo(this.script[this.pc][1]);
					nextInstruction();
					continue;
				}
				case 27:
				{
					this.actor.setDirection(this.script[this.pc][1]);
					nextInstruction();
					continue;
				}
				case 22:
				{
					// Angle comes from bytes 4..5 and radius from bytes 2..3; each offset is trig
					// times radius shifted right by 10, so a cos value of 512 and radius 40 give
					// 512*40>>10 = 20.
					this.registers[6] = ByteUtil.toWord(this.script[this.pc][4], this.script[this.pc][5]);
					// A range that yields -1, such as bytes 4 and 5 both -1, picks any angle from
					// 0 to 359 instead.
					if (this.registers[6] == -1)
					{
						this.registers[6] = ByteUtil.random(0, 359);
					}
					this.registers[7] = ByteUtil.toWord(this.script[this.pc][2], this.script[this.pc][3]);
					this.registers[8] = ByteUtil.cos(this.registers[6]) * this.registers[7] >> 10;
					this.registers[9] = ByteUtil.sin(this.registers[6]) * this.registers[7] >> 10;
					// Byte 1 picks the origin: player, camera point offset by 120 and 150, monster
					// home, own position, anchor, nearest enemy, or the actor found by bytes 6 and
					// 7.
					switch (this.script[this.pc][1])
					{
						case 0:
						{
							this.actor.setPosition(GameState.player.x + this.registers[8], GameState.player.y + this.registers[9]);
							break;
						}
						case 1:
						{
							this.actor.setPosition(GameScene.cameraX + 120 + this.registers[8], GameScene.cameraY + 150 + this.registers[9]);
							break;
						}
						case 2:
						{
							this.actor.setPosition(this.actor.homeX + this.registers[8], this.actor.homeY + this.registers[9]);
							break;
						}
						case 3:
						{
							this.actor.setPosition(this.actor.x + this.registers[8], this.actor.y + this.registers[9]);
							break;
						}
						case 4:
						{
							this.actor.setPosition(this.anchorX + this.registers[8], this.anchorY + this.registers[9]);
							break;
						}
						case 5:
						{
							this.registers[1] = GameScene.findNearestTarget(this.actor);
							if (this.registers[1] != -1)
							{
								this.actor.setPosition(GameScene.characters[this.registers[1]].x + this.registers[8], GameScene.characters[this.registers[1]].y + this.registers[9]);
							}
							break;
						}
						case 6:
						{
							this.registers[1] = GameScene.findActor(this.script[this.pc][6], this.script[this.pc][7]);
							if (this.registers[1] != -1)
							{
								this.actor.setPosition(GameScene.characters[this.registers[1]].x + this.registers[8], GameScene.characters[this.registers[1]].y + this.registers[9]);
							}
							break;
						}
					}
					nextInstruction();
					continue;
				}
				case 28:
				{
					// Wait a random number of ticks from bytes 1..2; runWait counts it down.
					this.registers[0] = ByteUtil.toWord(this.script[this.pc][1], this.script[this.pc][2]);
					enterWait();
					continue;
				}
				case 23:
				{
					// label marker
					nextInstruction();
					continue;
				}
				case 24:
				{
					// Byte 7 is the label, and only a 12-byte instruction draws a direct index
					// from bytes 8..9; shorter ones pass -1 so the label is searched. Bytes 8 and
					// 9 also serve as findActor kind and id for check 13.
					this.conditionalAction(this.script[this.pc][1], this.script[this.pc][2], ByteUtil.toWord(this.script[this.pc][3], this.script[this.pc][4]), ByteUtil.toWord(this.script[this.pc][5], this.script[this.pc][6]), this.script[this.pc][7], (this.script[this.pc].length == 12) ? ByteUtil.toWord(this.script[this.pc][8], this.script[this.pc][9]) : -1, this.script[this.pc][8], this.script[this.pc][9]);
					continue;
				}
				case 33:
				{
					// endLevel has already advanced pc and set running, so returning here leaves
					// the following instructions for the next advance.
					this.endLevel(this.script[this.pc][1]);
					return;
				}
				case 31:
				{
					// Seeks the animation to a random point from bytes 1..2, then waits until
					// runWait sees it paused.
					this.animator.seek(ByteUtil.toWord(this.script[this.pc][1], this.script[this.pc][2]));
					enterWait();
					continue;
				}
				case 34:
				{
					this.actor.setMoving(this.script[this.pc][1] == 1);
					nextInstruction();
					continue;
				}
				case 35:
				{
					// Experience is (level*15+20)*expFactor, doubled when variables[1] is 3 and
					// again when purchaseTimers[1] is negative; level 2 with factor 1 gives 50, or 200
					// with both doublings.
					GameState.addExperience((this.actor.level * 15 + 20) * this.actor.expFactor * ((GameSession.variables[1] == 3) ? 2 : 1) * ((ItemShop.purchaseTimers[1] < 0) ? 2 : 1));
					GameData.scatterSprites(this.actor.dropType, this.actor);
					nextInstruction();
					continue;
				}
				case 36:
				{
					// Byte 3 selects assignment (0), addition (1) or subtraction (-1) on values,
					// with byte 4 as the amount.
					switch (this.script[this.pc][3])
					{
						case 0:
						{
							GameSession.variables[ByteUtil.toWord(this.script[this.pc][1], this.script[this.pc][2])] = this.script[this.pc][4];
							GameSession.variablesCopy[ByteUtil.toWord(this.script[this.pc][1], this.script[this.pc][2])] = this.script[this.pc][4];
							GameSession.variablesDefault[ByteUtil.toWord(this.script[this.pc][1], this.script[this.pc][2])] = this.script[this.pc][4];
							break;
						}
						case 1:
						{
							GameSession.variables[ByteUtil.toWord(this.script[this.pc][1], this.script[this.pc][2])] += this.script[this.pc][4];
							GameSession.variablesCopy[ByteUtil.toWord(this.script[this.pc][1], this.script[this.pc][2])] += this.script[this.pc][4];
							GameSession.variablesDefault[ByteUtil.toWord(this.script[this.pc][1], this.script[this.pc][2])] += this.script[this.pc][4];
							break;
						}
						case -1:
						{
							GameSession.variables[ByteUtil.toWord(this.script[this.pc][1], this.script[this.pc][2])] -= this.script[this.pc][4];
							GameSession.variablesCopy[ByteUtil.toWord(this.script[this.pc][1], this.script[this.pc][2])] -= this.script[this.pc][4];
							GameSession.variablesDefault[ByteUtil.toWord(this.script[this.pc][1], this.script[this.pc][2])] -= this.script[this.pc][4];
							break;
						}
					}
					nextInstruction();
					continue;
				}
				case 40:
				{
					// Byte 1 is the counter index, byte 2 the mode, and bytes 3..4 the amount
					// range.
					this.setCounter(this.script[this.pc][1], this.script[this.pc][2], ByteUtil.toWord(this.script[this.pc][3], this.script[this.pc][4]));
					nextInstruction();
					continue;
				}
				case 41:
				{
					this.setAnchor(ByteUtil.toWord(this.script[this.pc][1], this.script[this.pc][2]), ByteUtil.toWord(this.script[this.pc][3], this.script[this.pc][4]));
					nextInstruction();
					continue;
				}
				case 45:
				{
					// Arguments are every byte from index 5 on; a first argument of -1 substitutes
					// the actor's textId and spriteId.
					final int[] arguments = new int[this.script[this.pc].length - 5];
					for (int i = 0; i < arguments.length; ++i)
					{
						arguments[i] = this.script[this.pc][5 + i];
					}
					if (this.script[this.pc][5] == -1)
					{
						GameState.getInstance();
						GameState.forwardToNpc(this.script[this.pc][2], this.script[this.pc][3], this.script[this.pc][4], new int[] { this.actor.textId, this.actor.spriteId });
					}
					else
					{
						GameState.getInstance();
						GameState.forwardToNpc(this.script[this.pc][2], this.script[this.pc][3], this.script[this.pc][4], arguments);
					}
					nextInstruction();
					continue;
				}
				case 46:
				{
					this.actor.setFaction(this.script[this.pc][1]);
					nextInstruction();
					continue;
				}
				case 39:
				{
					this.actor.hitsBlock(this.actor.x, this.actor.y);
					nextInstruction();
					continue;
				}
				case 37:
				{
					// Adds byte 1 percent of stat 3 with integer division, so stat 200 and 25 heal
					// 50.
					this.actor.addHp(this.actor.getStat((byte)3) * this.script[this.pc][1] / 100);
					nextInstruction();
					continue;
				}
				case 47:
				{
					Hero.startPlay();
					nextInstruction();
					continue;
				}
				case 32:
				{
					// halt leaves pc on this instruction, so activate alone would stop here again;
					// jumpToLabel moves past it.
					halt();
					continue;
				}
				case 43:
				{
					halt();
					continue;
				}
				case 48:
				{
					this.actor.solid = (this.script[this.pc][1] == 1);
					nextInstruction();
					continue;
				}
				case 42:
				{
					nextInstruction();
					continue;
				}
				case 44:
				{
					GameScene.getInstance().removeUnit(this.actor);
					this.actor.stop();
					halt();
					continue;
				}
				case 49:
				{
					ScriptRunner.getInstance().triggerSpecialEvent(this.script[this.pc][1]);
					nextInstruction();
					continue;
				}
				case 50:
				{
					applyGlobal(this.script[this.pc][1], this.script[this.pc][2]);
					nextInstruction();
					continue;
				}
				case 51:
				{
					nextInstruction();
					continue;
				}
				case 52:
				{
					// Only 1 or 0 changes sticky; any other byte leaves it as it was.
					if (this.script[this.pc][1] == 1)
					{
						this.sticky = true;
					}
					else if (this.script[this.pc][1] == 0)
					{
						this.sticky = false;
					}
					nextInstruction();
					continue;
				}
			}
		}
	}

	/**
	 * Type 0 sets GameState.active to whether param is 0, type 1 turns the player, and every other type
	 * does nothing.
	 */
	private static void applyGlobal(final int type, final int param)
	{
		switch(type)
		{
			case 0:
				GameState.getInstance().active = (param == 0);
				return;
			case 1:
				GameState.player.turnTo(param);
				return;
			case 2:
				GameState.getInstance();
			default:
				return;
		}
	}

	private void setCounter(final int index, final int mode, final int amount)
	{
		// Mode 0 assigns, 1 adds and -1 subtracts; mode 2 stores a distance to the nearest enemy;
		// any other mode changes nothing.
		switch (mode)
		{
			case 0:
			{
				this.counters[index] = (short)amount;
				break;
			}
			case 1:
			{
				this.counters[index] += amount;
				break;
			}
			case -1:
			{
				this.counters[index] -= amount;
				break;
			}
			case 2:
			{
				this.registers[1] = GameScene.findNearestTarget(this.actor);
				if (this.registers[1] >= 0)
				{
					// With sin positive the counter is (dy << 10) / sin, so dy 40 and sin 819 give
					// 40960 / 819 = 50; otherwise the counter is dx.
					this.registers[4] = Math.abs(this.actor.x - GameScene.characters[this.registers[1]].x);
					this.registers[5] = Math.abs(this.actor.y - GameScene.characters[this.registers[1]].y);
					this.registers[2] = ByteUtil.angleTo(this.registers[4], this.registers[5]);
					this.registers[3] = ByteUtil.sin(this.registers[2]);
					if (this.registers[3] > 0)
					{
						this.counters[index] = (short)((this.registers[5] << 10) / this.registers[3]);
					}
					else
					{
						this.counters[index] = (short)this.registers[4];
					}
				}
				else
				{
					// Stored when no enemy is found, so comparisons against the counter see a
					// large value.
					this.counters[index] = 30000;
				}
				break;
			}
		}
	}

	/**
	 * Stops the actor, sets scene state 6, shows the result and advances pc past this instruction.
	 */
	private void endLevel(final int result)
	{
		this.actor.stop();
		GameScene.getInstance().setState(6);
		ScriptRunner.getInstance().jumpToLabel(result);
		nextInstruction();
	}

	private void walkToward(byte targetType, final byte stepDistance, final int ticks, final int findKind, final int findId)
	{
		// Types 6..11 map to 0..5 with mode 1, so 10 becomes player chase 4 with mode 1; every
		// other type keeps its value with mode 0.
		if (targetType > 5 && targetType <= 11)
		{
			this.actor.mode = 1;
			targetType -= 6;
		}
		else
		{
			this.actor.mode = 0;
		}
		// The random tick count becomes the countdown for runWait, while stepDistance is
		// the amount passed to move on each tick.
		this.registers[0] = ticks;
		this.registers[1] = targetType;
		this.registers[2] = stepDistance;
		// When the enemy, ally or found actor is missing, the instruction is skipped with no wait.
		// Type 0 picks a random action 0..3, and types without a case still start moving.
		switch(this.registers[1])
		{
			case 1:
				if ((this.registers[6] = GameScene.findNearestTarget(this.actor)) != -1)
				{
					this.actor.aimAt(GameScene.characters[this.registers[6]].x - this.actor.x,
							GameScene.characters[this.registers[6]].y - this.actor.y);
				}
				else
				{
					nextInstruction();
					return;
				}
				break;
			case 4:
				this.actor.aimAt(GameState.player.x - this.actor.x, GameState.player.y - this.actor.y);
				break;
			case 13:
				if ((this.registers[6] = GameScene.findActor(findKind, findId)) != -1)
				{
					this.actor.aimAt(GameScene.characters[this.registers[6]].x - this.actor.x,
							GameScene.characters[this.registers[6]].y - this.actor.y);
				}
				else
				{
					nextInstruction();
					return;
				}
				break;
			case 5:
				this.actor.aimAt(this.anchorX - this.actor.x, this.anchorY - this.actor.y);
				break;
			case 2:
				this.actor.aimAt(this.actor.homeX - this.actor.x, this.actor.homeY - this.actor.y);
				break;
			case 12:
				if ((this.registers[6] = GameScene.findAliveType8Actor()) != -1)
				{
					this.actor.aimAt(GameScene.characters[this.registers[6]].x - this.actor.x,
							GameScene.characters[this.registers[6]].y - this.actor.y);
				}
				else
				{
					nextInstruction();
					return;
				}
				break;
			case 0:
				this.actor.setDirection((byte)ByteUtil.random(0, 3));
				break;
		}
		if (!this.sticky)
		{
			this.actor.turnTo(1);
		}
		this.actor.faceAngle();
		enterWait();
	}

	private void setAnchor(final int x, final int y)
	{
		this.anchorX = x;
		this.anchorY = y;
	}

	private void conditionalAction(final byte checkType, final byte expected, final int param, final int value, final byte label, final int targetIndex, final int findKind, final int findId)
	{
		boolean jump = false;
		// By check type, param is a distance, flag id, variable or counter index, direction,
		// health percent or angle; most checks compare a -1 or 1 style result with expected. Type -1 jumps unconditionally.
		switch (checkType)
		{
			case 0:
			{
				this.registers[1] = GameScene.findNearestTarget(this.actor);
				if (this.registers[1] >= 0 && proximityCheck(GameScene.characters[this.registers[1]], param) == expected)
				{
					jump = true;
				}
				break;
			}
			case 1:
			{
				jump = (checkHome(param) == expected);
				break;
			}
			case 2:
			{
				jump = (healthPercentCheck(param) == expected);
				break;
			}
			case 3:
			{
				jump = GameSession.flags[param];
				break;
			}
			case 4:
			{
				jump = (ByteUtil.compare(GameSession.variables[param], value) == expected);
				break;
			}
			case 5:
			{
				jump = (angleCheck(param) == expected);
				break;
			}
			case 6:
			{
				jump = this.actor.hitsBlock(this.actor.x, this.actor.y);
				break;
			}
			case 7:
			{
				jump = (zoneCheck(param) == expected);
				break;
			}
			case 8:
			{
				jump = (this.actor.direction == param);
				break;
			}
			case 9:
			{
				jump = (ByteUtil.compare(this.counters[param], value) == expected);
				break;
			}
			case 10:
			{
				jump = (proximityCheck(GameState.player, param) == expected);
				break;
			}
			case 11:
			{
				jump = (proximityCheckAt(this.anchorX, this.anchorY, param) == expected);
				break;
			}
			case 12:
			{
				this.registers[1] = GameScene.findAliveType8Actor();
				if (this.registers[1] >= 0 && proximityCheck(GameScene.characters[this.registers[1]], param) == expected)
				{
					jump = true;
				}
				break;
			}
			case 13:
			{
				this.registers[1] = GameScene.findActor(findKind, findId);
				if (this.registers[1] >= 0 && proximityCheck(GameScene.characters[this.registers[1]], param) == expected)
				{
					jump = true;
				}
				break;
			}
			case -1:
			{
				seekLabelOrIndex(label, targetIndex);
				return;
			}
		}
		if (jump)
		{
			seekLabelOrIndex(label, targetIndex);
		}
		else
		{
			nextInstruction();
		}
	}

	private int angleCheck(final int param)
	{
		// Adding 360 before the modulo keeps the relative angle in 0..359; a player angle of 10
		// with heading 350 gives 20.
		final int angle = (ByteUtil.angleTo(GameState.player.x - this.actor.x, GameState.player.y - this.actor.y) + 360 - this.actor.angle) % 360;
		return ByteUtil.compare(Math.abs(angle), param);
	}

	private int zoneCheck(final int distance)
	{
		// Returns -1 when the actor is within distance + 120 of the camera point (120, 150) on
		// both axes, so distance 0 is a 240-wide box.
		return (Math.abs(this.actor.x - GameScene.cameraX - 120) < distance + 120 && Math.abs(this.actor.y - GameScene.cameraY - 150) < distance + 120) ? -1 : 1;
	}

	private int proximityCheck(final Character target, final int distance)
	{
		return proximityCheckAt(target.x, target.y, distance);
	}

	// -1 when within the given distance, 1 otherwise
	private int proximityCheckAt(final int x, final int y, final int distance)
	{
		final int dx = Math.abs(this.actor.x - x);
		final int dy = Math.abs(this.actor.y - y);
		// Outside when either axis reaches distance or their sum reaches 1.5 times it; with
		// distance 10, dx 6 and dy 6 (sum 12, under 15) give -1, while dx 8 and dy 8 (sum 16) give
		// 1.
		return (dx + dy >= distance + (distance >> 1) || dx >= distance || dy >= distance) ? 1 : -1;
	}

	private int checkHome(final int distance)
	{
		return proximityCheckAt(this.actor.homeX, this.actor.homeY, distance);
	}

	private int healthPercentCheck(final int param)
	{
		// Integer percent of stat 3, so 45 hp of 180 gives 25; stat 3 must not be zero.
		final int percent = this.actor.hp * 100 / this.actor.getStat((byte)3);
		return ByteUtil.compare(percent, param);
	}

	private void runWait()
	{
		if (!this.waiting)
		{
			return;
		}
		// pc still points at the instruction that called enterWait, so its opcode chooses how to
		// continue.
		switch (this.script[this.pc][0])
		{
			case 20:
			{
				// registers[1] holds the target type walkToward stored, so only types 1, 2, 4 and
				// 5 get arrival checks here.
				switch (this.registers[1])
				{
					case 4:
					{
						// Within 10 of the player the countdown ends; otherwise the actor re-aims
						// only when the heading error, folded into 0..180, reaches 90, so headings
						// 350 and 10 fold to 20 and keep the course.
						if (proximityCheck(GameState.player, 10) == -1)
						{
							this.registers[0] = 0;
							this.actor.aimAt(GameState.player.x - this.actor.x, GameState.player.y - this.actor.y);
							if (!this.sticky)
							{
								this.sticky = false;
								this.actor.turnTo(1);
							}
							this.actor.faceAngle();
						}
						else
						{
							this.registers[3] = ByteUtil.angleTo(GameState.player.x - this.actor.x, GameState.player.y - this.actor.y);
							this.registers[4] = Math.abs(this.registers[3] - this.actor.angle);
							if (this.registers[4] > 180)
							{
								this.registers[4] = 360 - this.registers[4];
							}
							if (this.registers[4] >= 90)
							{
								this.actor.angle = this.registers[3];
								if (!this.sticky)
								{
									this.sticky = false;
									this.actor.turnTo(1);
								}
								this.actor.faceAngle();
							}
						}
						break;
					}
					case 1:
					{
						// Index -1 means no enemy was stored, so no arrival check runs.
						if (this.registers[6] == -1)
						{
							break;
						}
						if (proximityCheck(GameScene.characters[this.registers[6]], 10) == -1)
						{
							this.registers[0] = 0;
							this.actor.aimAt(GameScene.characters[this.registers[6]].x - this.actor.x,
									GameScene.characters[this.registers[6]].y - this.actor.y);
							this.actor.turnTo(1);
							this.actor.faceAngle();
							break;
						}
						this.registers[3] = ByteUtil.angleTo(GameScene.characters[this.registers[6]].x - this.actor.x,
								GameScene.characters[this.registers[6]].y - this.actor.y);
						this.registers[4] = Math.abs(this.registers[3] - this.actor.angle);
						if (this.registers[4] > 180)
						{
							this.registers[4] = 360 - this.registers[4];
						}
						if (this.registers[4] >= 90)
						{
							this.actor.angle = this.registers[3];
							this.actor.turnTo(1);
							this.actor.faceAngle();
							break;
						}
						break;
					}
					case 2:
					{
						// Reaching home or the anchor zeroes the countdown, which ends the walk
						// below on this same tick.
						if (checkHome(10) == -1)
						{
							this.registers[0] = 0;
						}
						break;
					}
					case 5:
					{
						if (proximityCheckAt(this.anchorX, this.anchorY, 10) == -1)
						{
							this.registers[0] = 0;
						}
						break;
					}
				}
				// Each tick moves by registers[2]. Setting registers[1] to 0 stops later steering.
				// The new heading is heading + 270 or + 450 modulo 360, so heading 0 becomes 270
				// or 90.
				if (this.registers[0] > 0)
				{
					// blocked: turn left or right at random
					if (this.actor.move(0, this.actor.direction, this.registers[2]))
					{
						this.registers[1] = 0;
						this.registers[4] = ((this.actor.angle + 270 + ByteUtil.random(0, 1) * 180) % 360);
						this.actor.angle = this.registers[4];
						this.actor.turnTo(1);
						this.actor.faceAngle();
					}
					--this.registers[0];
					return;
				}
				// Walk finished: sticky is cleared and the script moves on.
				this.sticky = false;
				nextInstruction();
				return;
			}
			case 28:
			{
				// The count is decremented before testing, so a count of 3 ends after three
				// runWait calls, including the one in the advance that started it.
				--this.registers[0];
				if (this.registers[0] <= 0)
				{
					nextInstruction();
					return;
				}
				break;
			}
			case 31:
			{
				// Once paused, the recursive advance runs the following instructions in the same
				// tick instead of the next one.
				this.animator.run();
				if (this.animator.paused)
				{
					nextInstruction();
					advance();
				}
				break;
			}
		}
	}

	/**
	 * Resumes at the current pc without moving it.
	 */
	public final void activate()
	{
		this.waiting = false;
		this.running = true;
	}

	/**
	 * Always sets running, so any jump or skip also resumes execution on the next loop pass.
	 */
	private void nextInstruction()
	{
		this.waiting = false;
		this.running = true;
		++this.pc;
	}

	private void enterWait()
	{
		this.waiting = true;
		this.running = false;
	}

	private void halt()
	{
		this.running = false;
		this.waiting = false;
	}

	/**
	 * animator is nulled after release, so a second call would throw a NullPointerException.
	 */
	public final void release()
	{
		this.script = null;
		this.registers = null;
		this.counters = null;
		this.animator.release();
		this.animator = null;
	}
}
