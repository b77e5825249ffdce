/*
 * Interprets a per-scene bytecode script: loadScene reads a string table and a table of byte rows,
 * each with an opcode in byte 0 and operands after it, and the trigger methods point pc at a
 * matching header row. run executes rows through executeInstruction until one suspends or halts.
 * It then gives each instruction captured by a parallel block one tick and ticks the waiting main
 * instruction once through updateStep. Waiting instructions keep their per-frame state in the
 * eleven registers, and most of them finish through advanceStep, which clears the wait and moves
 * pc one row on. paint and pollChoices serve the two choice lines that script rows can show.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class ScriptRunner {

	/**
	 * String table for the loaded scene; operands carry a two-byte word (ByteUtil.toWord) that
	 * indexes it, and text boxes use a start index followed by consecutive lines.
	 */
	private String[] strings;
	/**
	 * Instruction rows indexed by pc; byte 0 is the opcode and the layout of the remaining operand
	 * bytes depends on it.
	 */
	private byte[][] script;
	private static ScriptRunner instance;

	/**
	 * Scratch state for the instruction now waiting: slot 0 mostly counts remaining frames and
	 * slot 1 holds a sub-mode, the rest vary by opcode. During a parallel replay this field points
	 * at a saved row, so updateStep changes that row in place.
	 */
	private int[] registers = new int[11];
	private int pc;
	/**
	 * True while an instruction has suspended and updateStep must tick it each frame; cleared by
	 * advanceStep and halt.
	 */
	private boolean executing = false;
	/**
	 * Set when a parallel block's terminator runs; replayPending does nothing unless it is true.
	 */
	private boolean hasSavedState = false;
	/**
	 * Loop condition for run: suspend and halt clear it, advanceStep sets it.
	 */
	private boolean running = true;

	/**
	 * While true, advanceStep, halt and suspend return at once, so replayed instructions can
	 * change their own registers but never move pc or the run state.
	 */
	private boolean replaying = false;
	public static boolean needsRedraw = false;

	/**
	 * Up to 20 register snapshots of instructions that suspended inside a parallel block; a row
	 * whose slot 0 (remaining frames) is 0 counts as free.
	 */
	private int[][] savedStates;
	/**
	 * Opcode of the instruction captured in the matching savedStates row.
	 */
	private byte[] savedOps;
	/**
	 * One past the highest savedStates row in use, set when the block closes; replayPending scans
	 * only this far.
	 */
	private int savedCount;
	/**
	 * Behaviour after a parallel block closes: 0 stops the run loop until every captured
	 * instruction is done, 1 lets the main script keep running meanwhile.
	 */
	private byte mode = 0;
	private GameSession session = GameSession.getInstance();
	/**
	 * Set by switchMode; it also ends the capture loop of a parallel block early.
	 */
	public boolean stopped = false;
	/**
	 * Up to five groups of unit indexes for multi-unit moves; a null entry is a free group slot,
	 * and a group is released on its move's last tick.
	 */
	private int[][] slotTargets = new int[5][];
	/**
	 * The two choice lines, one slot each: visibility, text and the label that pollChoices jumps
	 * to when the line is chosen.
	 */
	private boolean[] lineVisible = new boolean[2];
	private String[] lineText = new String[2];
	private byte[] lineLabels = new byte[2];
	/**
	 * Set by the finish instruction when the app is not animating; the next advanceStep turns
	 * animating on and clears it.
	 */
	public boolean finishRequested;
	/**
	 * Experience results queued by gainExp and shown one per dialog: rows {0, amount gained or
	 * lost} or {1, level reached}.
	 */
	private int[][] expLog;

	private ScriptRunner() {
	}

	/**
	 * Creates the one shared instance on the first call and returns it afterwards.
	 */
	public static ScriptRunner getInstance() {
		if (instance == null) {
			instance = new ScriptRunner();
		}
		return instance;
	}

	/**
	 * Drops the scene tables; loadScene has to run again before any trigger or run, since these
	 * index the arrays.
	 */
	public final void unload() {
		strings = null;
		script = null;
		finishRequested = false;
	}

	/**
	 * Ends the current instruction: clears the wait, re-enables the run loop and moves pc one row
	 * on. Jumping code sets pc to the target row first, so execution resumes at the row after it,
	 * such as the row after a label.
	 */
	private void advanceStep() {
		if (replaying)
			return;
		executing = false;
		running = true;
		pc++;

		if (finishRequested) {
			GameApp.getInstance().animating = true;
			finishRequested = false;
		}
	}

	/**
	 * Stops the run loop with nothing waiting, so later run calls do nothing until a trigger moves
	 * pc and calls advanceStep.
	 */
	private void halt() {
		if (replaying)
			return;
		running = false;
		executing = false;
	}

	/**
	 * Marks the current instruction as waiting: run's loop exits, and updateStep ticks it each
	 * frame until it calls advanceStep.
	 */
	private void suspend() {
		if (replaying)
			return;
		executing = true;
		running = false;
	}

	/**
	 * Closes a parallel block by stepping past the terminator row. In mode 0 it also stops the run
	 * loop, so only the captured instructions advance until replayPending sees them all finish.
	 */
	private void switchMode() {
		hasSavedState = true;
		pc++;
		stopped = true;
		switch (this.mode) {
		case 0:
			this.running = false;
			return;
		case 1:
			this.running = true;
			break;
		}
	}

	/**
	 * Executes rows until one suspends or halts, gives captured parallel instructions one tick,
	 * then ticks the main waiting instruction once. Some updateStep branches call run again after
	 * advancing, so the following rows start in the same frame.
	 */
	public final void run() {
		while (running) {
			executeInstruction();
		}

		replayPending();

		updateStep();
	}

	// Steps every instruction recorded by a parallel block once.
	private void replayPending() {
		if (!hasSavedState)
			return;
		replaying = true;
		int allDone = 1;
		boolean savedExecuting = executing;
		// updateStep dispatches on script[pc][0], so each captured opcode is written into the
		// current row for its tick, and the original byte is restored after the loop.
		byte savedOp = this.script[this.pc][0];
		int[] savedRegs = this.registers;
		int i;
		for (i = 0; i < savedCount; i++) {
			// Slot 0 is the captured instruction's remaining frame count; because registers now
			// points at this saved row, the decrement inside updateStep stays in it.
			if (this.savedStates[i][0] > 0) {
				this.script[this.pc][0] = this.savedOps[i];
				this.registers = this.savedStates[i];
				this.executing = true;
				updateStep();
				allDone = 0;
			}
		}

		this.script[this.pc][0] = savedOp;
		this.registers = savedRegs;
		this.executing = false;
		this.replaying = false;

		// Cleanup happens only on a call where no slot had frames left on entry, so it trails the
		// last tick by one call: a slot with 2 frames is ticked to 1, then to 0, and cleared on
		// the third call.
		if (allDone != 0) {
			this.savedStates = null;
			this.savedOps = null;
			for (i = 0; i < this.slotTargets.length; i++) {
				this.slotTargets[i] = null;
			}
			this.hasSavedState = false;
			this.stopped = false;
			// In mode 0 this restarts the run loop that switchMode stopped.
			switch (this.mode) {
			case 0:
				this.running = true;
				break;
			}
		}

		// In mode 1 the main instruction may be waiting while the parallel ones replay, so its
		// executing flag is put back.
		if (this.mode == 1)
			this.executing = savedExecuting;
	}

	/**
	 * Per-frame tick of the waiting instruction, chosen by the current row's opcode; each branch
	 * calls advanceStep when its wait ends, and nothing happens when nothing is waiting.
	 */
	private void updateStep() {
		if (!this.executing)
			return;

		switch (this.script[this.pc][0]) {
		case 1:
			// Sub-mode 3 is a view-size change that moveCamera already applied, so it finishes on
			// the first tick.
			if (this.registers[1] == 3) {
				advanceStep();
				return;
			}

			switch (this.registers[1]) {
			// Step is remaining distance divided by remaining frames, recomputed each tick so the
			// last frame lands exactly: 0 to 300 over 3 frames gives 100, then 200/2 = 100, then
			// 100/1 = 100. Mode 1 skips this and keeps the fixed step stored by moveCamera.
			case 0:
				this.registers[5] = (this.registers[2] - GameScene.cameraX) / this.registers[0];
				this.registers[6] = (this.registers[3] - GameScene.cameraY) / this.registers[0];
				break;
			case 2:
				// Mode 2 re-reads unit registers[4] each tick, so the camera tracks it while it
				// moves, offset by 120 and 150.
				this.registers[5] = (GameScene.units[this.registers[4]].x - 120 - GameScene.cameraX)
						/ this.registers[0];
				this.registers[6] = (GameScene.units[this.registers[4]].y - 150 - GameScene.cameraY)
						/ this.registers[0];
				break;
			default:
				break;
			}

			GameScene.cameraX += this.registers[5];
			GameScene.cameraY += this.registers[6];

			// Clamps to 0..max(pixelWidth - 240, 0): a width of 800 allows 0..560, and a map
			// narrower than 240 pins the camera at 0.
			GameScene.cameraX = GameScene.cameraX < 0 ? 0
					: GameScene.cameraX > GameApp.getInstance().pixelWidth - 240
							? (GameApp.getInstance().pixelWidth - 240 > 0
									? GameApp.getInstance().pixelWidth - 240 : 0)
							: GameScene.cameraX;
			GameScene.cameraY = GameScene.cameraY < 0 ? 0
					: GameScene.cameraY > GameApp.getInstance().pixelHeight - 300
							? (GameApp.getInstance().pixelHeight - 300 > 0
									? GameApp.getInstance().pixelHeight - 300 : 0)
							: GameScene.cameraY;
			this.registers[0]--;

			if (this.registers[0] <= 0) {
				advanceStep();
				return;
			}
			break;
		case 2:
			// Per-tick step toward the target; as with the camera, dividing by remaining frames
			// spreads the distance evenly. Kind 7 measures from the first unit of group slot
			// registers[2] rather than from a unit index.
			switch (this.registers[1]) {
			case 0:
				if (this.registers[10] == 7) {
					this.registers[6] = (this.registers[3]
							- GameScene.units[this.slotTargets[this.registers[2]][0]].x)
							/ this.registers[0];
					this.registers[7] = (this.registers[4]
							- GameScene.units[this.slotTargets[this.registers[2]][0]].y)
							/ this.registers[0];
				} else {
					this.registers[6] = (this.registers[3] - GameScene.units[this.registers[2]].x)
							/ this.registers[0];
					this.registers[7] = (this.registers[4] - GameScene.units[this.registers[2]].y)
							/ this.registers[0];
				}
				break;
			case 1:
				// Mode 1 moves by the stored offset on every tick.
				this.registers[6] = this.registers[3];
				this.registers[7] = this.registers[4];
				break;
			case 2:
				// Mode 2 chases unit registers[8], whose position is re-read each tick.
				if (this.registers[10] == 7) {
					this.registers[6] = (GameScene.units[this.registers[8]].x
							- GameScene.units[this.slotTargets[this.registers[2]][0]].x) / this.registers[0];
					this.registers[7] = (GameScene.units[this.registers[8]].y
							- GameScene.units[this.slotTargets[this.registers[2]][0]].y) / this.registers[0];
				} else {
					this.registers[6] = (GameScene.units[this.registers[8]].x
							- GameScene.units[this.registers[2]].x) / this.registers[0];
					this.registers[7] = (GameScene.units[this.registers[8]].y
							- GameScene.units[this.registers[2]].y) / this.registers[0];
				}
				break;
			case 3:
			case 4:
				// Modes 3 and 4 aim at a point stored relative to the camera in registers[8..9],
				// so the target moves along with the camera.
				if (this.registers[10] == 7) {
					this.registers[6] = (GameScene.cameraX + this.registers[8]
							- GameScene.units[this.slotTargets[this.registers[2]][0]].x) / this.registers[0];
					this.registers[7] = (GameScene.cameraY + this.registers[9]
							- GameScene.units[this.slotTargets[this.registers[2]][0]].y) / this.registers[0];
				} else {
					this.registers[6] = (GameScene.cameraX + this.registers[8]
							- GameScene.units[this.registers[2]].x) / this.registers[0];
					this.registers[7] = (GameScene.cameraY + this.registers[9]
							- GameScene.units[this.registers[2]].y) / this.registers[0];
				}
				break;
			}
			switch (this.registers[10]) {
			// Kinds 3, 5, 6 and 8 move a single unit; the camera follows unless the mode is 3 or
			// an anchor was given.
			case 3:
			case 5:
			case 6:
			case 8:
				GameScene.units[this.registers[2]].shift(this.registers[6], this.registers[7]);
				if (this.registers[1] != 3 && this.registers[5] == 0) {
					GameScene.updateCamera(GameScene.units[this.registers[2]].x, GameScene.units[this.registers[2]].y);
				}
				break;
			default:
				// For other kinds, a nonzero count moves every unit of the group. The camera
				// follows only a one-unit group, and the group slot is freed on the last tick so a
				// later move can reuse it.
				if (this.registers[0] == 0) {
					GameScene.units[this.registers[2]].shift(this.registers[6], this.registers[7]);
					if (this.registers[1] != 3 && this.registers[5] == 0) {
						GameScene.updateCamera(GameScene.units[this.registers[2]].x, GameScene.units[this.registers[2]].y);
					}
				} else if (this.slotTargets[this.registers[2]] != null) {
					for (int i = 0; i < this.slotTargets[this.registers[2]].length; i++) {
						GameScene.units[this.slotTargets[this.registers[2]][i]].shift(this.registers[6],
								this.registers[7]);
					}
					if (this.slotTargets[this.registers[2]].length == 1 && this.registers[1] != 3
							&& this.registers[5] == 0) {
						GameScene.updateCamera(
								GameScene.units[this.slotTargets[this.registers[2]][0]].x,
								GameScene.units[this.slotTargets[this.registers[2]][0]].y);
					}
					if (this.registers[0] <= 1) {
						this.slotTargets[this.registers[2]] = null;
					}
				}
				break;
			}
			this.registers[0]--;

			if (this.registers[0] <= 0) {
				advanceStep();
				return;
			}
			break;
		case 3:
			// Counts down the action length set when the action started, in applyActorOp op 2.
			this.registers[0]--;

			if (this.registers[0] <= 0) {
				advanceStep();
				return;
			}
			break;
		case 4:
			switch (this.registers[1]) {
			case 1:
				return;
			case 2:
				if (!GameScene.pendingDialog) {
					// Shows one queued row per dialog and waits until that dialog closes before
					// showing the next; registers[0] is the next row and registers[2] the row
					// count. Kind 0 reports a gain or a loss by sign, kind 1 a new level.
					if (this.registers[0] < this.registers[2]) {
						switch (expLog[this.registers[0]][0]) {
						case 0:
							Dialog.getInstance().setTwoLineText(
									(GameSession.expLabels[GameState.defaultTypes[0]]).toCharArray(),
									expLog[this.registers[0]][1] < 0 ? ("失去经验:" + (-expLog[this.registers[0]][1])).toCharArray()
											: ("获得经验:" + expLog[this.registers[0]][1]).toCharArray());
							break;
						case 1:
							Dialog.getInstance().setTwoLineText(GameSession.expLabels[GameState.defaultTypes[0]].toCharArray(),
									("升级到:" + expLog[this.registers[0]][1] + "级！").toCharArray());
							break;
						}
						this.registers[0]++;
						return;
					}
					// Every row has been shown, so the log is released and the script moves on.
					expLog = null;
					advanceStep();
				}
				break;
			}
			break;
		case 5:
			switch (this.registers[1]) {
			case 0:
				// Reward dialogs set sub-mode 0, so this waits until the dialog is gone.
				if (!GameScene.pendingDialog) {
					advanceStep();
				}
			}
			return;
		case 6:
			switch (this.registers[1]) {
			case 0:
				// Sub-mode 0 waits for the GameCanvas transition to finish; sub-mode 1 counts down
				// the shake frames stored when it started.
				if (!GameCanvas.getInstance().transitionActive) {
					advanceStep();
				}
				return;
			case 1:
				this.registers[0]--;

				if (this.registers[0] <= 0) {
					advanceStep();
				}
				return;
			}
			break;

		case 8:
			switch (this.registers[1]) {
			case 0:
				int answer;
				// The chosen option goes into the variable named by operand bytes 2-3; a negative
				// result means no choice yet, so the wait goes on.
				if ((answer = GameScene.getInstance().updateChoice()) >= 0) {
					GameSession.variables[ByteUtil.toWord(this.script[this.pc][2], this.script[this.pc][3])] = answer;
				} else {
					return;
				}
				break;
			case 1:
				// The shop stays open while its update returns true.
				if (!ItemShop.getInstance().update()) {
					GameScene.showMessage = false;
					break;
				}
				return;
			case 2:
				if (!GameScene.showEncounter) {
					break;
				}
				GameMenu.getInstance().updateTrade();
				return;
			case 3:
				// Sub-modes 3 to 6 call run after advancing, so the next rows execute in this same
				// frame.
				if (GameMenu.loading) {
					GameScene.requestRedraw();
					GameMenu.getInstance().updateStory();
					return;
				}
				advanceStep();
				run();
				return;
			case 4:
				if (GameScene.isLoading) {
					if (GameMenu.getInstance().updateMap() != -1) {
						GameScene.getInstance().setState(0);
						return;
					}

					return;
				}
				advanceStep();
				run();
				return;
			case 5:
				// The menu wait ends when menu mode is 1, when the screen mode is 0 (which also
				// hides the menu) or when menu index is 1; otherwise the menu is updated.
				if (GameScene.menuMode == 1) {
					advanceStep();
					run();
					return;
				}
				if (GameMenu.getInstance().screenMode == 0) {
					advanceStep();
					run();
					GameScene.showMenu = false;
					return;
				}
				if (GameScene.menuIndex == 1) {
					advanceStep();
					run();
					return;
				}

				GameMenu.getInstance().update();
				return;
			case 6:
				if (!GameMenu.getInstance().updateWait()) {
					advanceStep();
					run();
					GameScene.skipRender = false;
					return;
				}
				return;
			case 7:
				int selection;
				// On a selection, a fixed word is also written to the second variable, then
				// control falls through to sub-mode 8's break and advances.
				if ((selection = GameScene.getInstance().updateMenuSelection()) != -1) {
					GameSession.variables[ByteUtil.toWord(this.script[this.pc][2], this.script[this.pc][3])] = selection;
					GameSession.variables[ByteUtil.toWord(this.script[this.pc][4], this.script[this.pc][5])] = ByteUtil.toWord(0, 4);
				} else {
					return;
				}
			// Sub-mode 8 advances on its first tick; unlisted sub-modes return and stay waiting.
			case 8:
				break;
			default:
				return;
			}
			advanceStep();
			return;
		case 11:
			this.registers[0]--;

			if (this.registers[0] <= 0) {
				advanceStep();
				return;
			}
			break;
		case 16:
			// Once the transition ends, the scene returns to state 0 and the script halts with pc
			// reset to row 0.
			if (!GameCanvas.getInstance().transitionActive) {
				GameState.getInstance().active = false;
				GameScene.getInstance().setState(0);
				GameCanvas.getInstance().transitionOut = false;
				this.pc = 0;
				halt();
			}
			return;
		case 20:
			// While the info view is up and the effect bank is in phase 8, a finished effect is
			// moved to phase 10 and restarted before it updates; the wait itself ends when the
			// dialog closes.
			if (GameScene.showInfo && GameSession.effectBank.phase == 8) {
				if (GameSession.effectBank.isFinished()) {
					GameSession.effectBank.phase = 10;
					GameSession.effectBank.animFrame = 0;
				}
				GameSession.effectBank.update();
			}

			if (!GameScene.pendingDialog) {
				GameScene.showInfo = false;
				advanceStep();
			}
			return;
		}
	}

	/**
	 * Fills choice line slot 0 or 1; these are the only two slots.
	 */
	private void showLine(byte slot, String text, byte label) {
		this.lineVisible[slot] = true;
		this.lineText[slot] = text;
		this.lineLabels[slot] = label;
	}

	private void hideLine(byte slot) {
		this.lineVisible[slot] = false;
		this.lineText[slot] = null;
	}

	/**
	 * Each visible line is drawn twice, offset by one pixel on both axes and in two colours, so
	 * the second pass sits on the first like a shadow. Slot 0 sits at the left edge, slot 1 at x
	 * 235.
	 */
	public final void paint(Graphics graphics) {
		if (this.lineVisible[0]) {
			Painter.drawText(graphics, this.lineText[0], 5,
					295, 68, 16777215);
			Painter.drawText(graphics, this.lineText[0], 4,
					294, 68, 12649224);
		}
		if (this.lineVisible[1]) {
			Painter.drawText(graphics, this.lineText[1], 235,
					295, 72, 16777215);
			Painter.drawText(graphics, this.lineText[1], 234,
					294, 72, 12649224);
		}
	}

	public final void pollChoices() {
		// A visible line whose key is consumed jumps to its label; both lines are checked, so both
		// can fire in one call.
		if (this.lineVisible[0] && GameCanvas.consumeKey(4096)) {
			jumpToLabel(this.lineLabels[0]);
		}
		if (this.lineVisible[1] && GameCanvas.consumeKey(8192)) {
			jumpToLabel(this.lineLabels[1]);
		}
	}

	public final void loadScene(int sceneId) {
		// Scene n reads its strings from /s/d<n>.hy and its script from /s/e<n>.hy.
		loadStrings(new StringBuffer().append("d").append(sceneId).toString());
		loadScript(new StringBuffer().append("e").append(sceneId).toString());
	}

	private void loadStrings(String name) {
		try {
			DataInputStream in = new DataInputStream(
					getClass().getResourceAsStream(
							new StringBuffer().append("/s/").append(name).append(".hy").toString()));
			// The previous table is passed to the reader; on IOException the field keeps whatever
			// it held.
			this.strings = ByteUtil.readStrings(in, this.strings);
			in.close();
		} catch (IOException ex) {
		}
	}

	private void loadScript(String name) {
		// pc starts at -1 so that an advanceStep from here lands on row 0.
		this.pc = -1;
		try {
			DataInputStream in = new DataInputStream(
					getClass().getResourceAsStream(
							new StringBuffer().append("/s/").append(name).append(".hy").toString()));
			this.script = ByteUtil.readTable(in, this.script);
			in.close();
		} catch (IOException ex) {
		}
	}

	/**
	 * Header rows have opcode 19, the event id in byte 1, a condition count n in byte 2, then n
	 * triplets from byte 3: variable word high and low, then the required value. The first header
	 * whose conditions all hold runs from the row after it; when none match nothing changes.
	 */
	public final void tryTriggerEvent(int eventId) {
		for (int i = 0; i < this.script.length; i++) {
			if ((this.script[i][0] == 19) && (this.script[i][1] == eventId)) {
				boolean allMatch = true;
				// Required values are single signed bytes, so a condition can only test for
				// -128..127; a header with zero conditions always matches.
				for (int v = 0; v < this.script[i][2]; v++) {
					if (GameSession.variables[ByteUtil
							.toWord(this.script[i][v * 3 + 3], this.script[i][v * 3 + 4])] != this.script[i][v * 3 + 5]) {
						allMatch = false;
						break;
					}
				}

				if (allMatch) {
					this.pc = i;
					GameScene.getInstance().setState(6);
					advanceStep();
					return;
				}

			}
		}
	}

	/**
	 * Works like tryTriggerEvent but on opcode 18 headers that also match type in byte 2, with
	 * triplets from byte 4; when no header matches, the dialog state ends.
	 */
	public final void tryTriggerTagged(int eventId, int type) {
		for (int i = 0; i < this.script.length; i++) {
			if ((this.script[i][0] == 18) && (this.script[i][1] == eventId)
					&& (this.script[i][2] == type)) {
				boolean allMatch = true;
				for (int v = 0; v < this.script[i][3]; v++) {
					if (GameSession.variables[ByteUtil
							.toWord(this.script[i][v * 3 + 4], this.script[i][v * 3 + 5])] != this.script[i][v * 3 + 6]) {
						allMatch = false;
						break;
					}
				}
				if (allMatch) {
					this.pc = i;
					GameScene.getInstance().setState(6);
					advanceStep();
					return;
				}

			}
		}
		endDialog();
	}

	/**
	 * Starts at the first opcode 16 row with this id: pc is set one row before it so that
	 * advanceStep lands on the row itself, after the player is turned and the key state is
	 * cleared.
	 */
	public final void triggerSpecialEvent(byte eventId) {
		for (int i = 0; i < this.script.length; i++) {
			if ((this.script[i][0] == 16) && (this.script[i][1] == eventId)) {
				this.pc = (i - 1);
				GameState.player.turnTo(1);
				GameCanvas.keyState = 0;
				GameScene.getInstance().setState(6);
				advanceStep();
				return;
			}
		}
	}

	/**
	 * Decodes and runs the row at pc. Branches that break finish through the advanceStep at the
	 * end; branches that return have suspended, advanced or jumped on their own.
	 */
	private void executeInstruction() {
		switch (this.script[this.pc][0]) {
		case 1:
			moveCamera(this.script[this.pc][1], ByteUtil.toWord(this.script[this.pc][2], this.script[this.pc][3]),
					ByteUtil.toWord(this.script[this.pc][4], this.script[this.pc][5]),
					ByteUtil.toWord(this.script[this.pc][6], this.script[this.pc][7]));
			return;
		case 2:
			startActorMove(this.script[this.pc][1], this.script[this.pc][2], this.script[this.pc][3],
					ByteUtil.toWord(this.script[this.pc][4], this.script[this.pc][5]),
					ByteUtil.toWord(this.script[this.pc][6], this.script[this.pc][7]),
					ByteUtil.toWord(this.script[this.pc][8], this.script[this.pc][9]),
					this.script[this.pc][10], this.script[this.pc][11]);
			return;
		case 3:
			// Sub-op 7 does nothing and moves on; sub-op 6 passes bytes 5 onward as item values.
			if (this.script[this.pc][1] == 7)
				break;
			if (this.script[this.pc][1] == 6) {
				int[] items = new int[this.script[this.pc].length - 5];
				for (int i = 0; i < items.length; i++) {
					items[i] = this.script[this.pc][(5 + i)];
				}
				GameState.getInstance();
				GameState.forwardToNpc(this.script[this.pc][2], this.script[this.pc][3], this.script[this.pc][4], items);
				break;
			}
			applyActorOp(this.script[this.pc][1], this.script[this.pc][2], this.script[this.pc][3],
					this.script[this.pc][4]);
			return;
		case 4:
			switch (this.script[this.pc][1]) {
			case 0:
				GameState.level = this.script[this.pc][2];
				GameState.addLevel(0);
				GameState.exp = 0;
				break;
			case 1:
				this.registers[1] = 1;
				if ((this.script[this.pc][2] == 2) || (this.script[this.pc][2] == 3))
					GameState.debtMode = true;
				else {
					GameState.debtMode = false;
				}
				GameState.player.switchHero(this.script[this.pc][2]);
				break;
			case 2:
				// The amount is a 24-bit big-endian value from bytes 2-4: 0x00 0x01 0x2C gives
				// 300. Each byte is masked, so the result is never negative.
				gainExp(((this.script[this.pc][2] & 0xFF) << 16) | ((this.script[this.pc][3] & 0xFF) << 8)
						| (this.script[this.pc][4] & 0xFF));
				break;
			case 3:
				GameState.addLevel(0);
				break;
			case 5:
				GameState.getInstance();
				GameState.setFirstSlot(this.script[this.pc][2]);
				break;
			case 6:
				GameState.addEnergy(ByteUtil.toWord(this.script[this.pc][2], this.script[this.pc][3]));
				break;
			}

			advanceStep();
			return;
		case 5:
			switch (this.script[this.pc][1]) {
			case 0:
				// Rewards suspend until their dialog closes, so this branch returns instead of
				// advancing.
				grantReward(this.script[this.pc][2], this.script[this.pc][3],
						ByteUtil.toWord(this.script[this.pc][4], this.script[this.pc][5]));
				return;
			case 1:
				GameState.getInstance().consumeItem(this.script[this.pc][2], this.script[this.pc][3],
						ByteUtil.toWord(this.script[this.pc][4], this.script[this.pc][5]));
				break;
			case 2:
				// Type 8 sets a shortcut and type 10 sets state flags chosen by byte 3; any other
				// type creates one item, adds it and uses it.
				switch (this.script[this.pc][2]) {
				case 8:
					GameState.getInstance();
					GameState.setShortcut(this.script[this.pc][4], this.script[this.pc][2], this.script[this.pc][3]);
					break;
				case 10:
					switch (this.script[this.pc][3]) {
					case 0:
						GameState.defaultTypes[1] = this.script[this.pc][4];
						break;
					case 2:
						if (this.script[this.pc][4] == -1)
							GameState.ready = false;
						else {
							GameState.ready = true;
						}
						break;
					case 3:
						GameState.checked = this.script[this.pc][4] == 1;
					}

					break;
				default:
					short[] entry = GameData
							.createEntry(this.script[this.pc][2], this.script[this.pc][3], 1);
					GameState.getInstance().addItem(entry);
					GameState.getInstance().useItem(entry);
				}
				break;
			default:
				return;
			}
			advanceStep();

			return;
		case 6:
			switch (this.script[this.pc][1]) {
			case 0:
				// Sub-op 0 waits for the transition and sub-op 1 waits out a shake of the given
				// frame count; the other sub-ops take effect and advance at once.
				this.registers[1] = 0;
				GameCanvas.getInstance().startTransition(this.script[this.pc][2]);
				suspend();
				return;
			case 1:
				this.registers[1] = 1;
				this.registers[0] = ByteUtil.toWord(this.script[this.pc][2], this.script[this.pc][3]);
				GameScene.getInstance().shakeTimer = this.registers[0];

				suspend();
				return;
			case 2:
				GameScene.getInstance().setWeather(this.script[this.pc][2], -1);
				advanceStep();
				return;
			case 3:
				// Packs bytes 2-4 big-endian into one 24-bit value.
				this.registers[1] = ((this.script[this.pc][2] & 0xFF) << 16
						| (this.script[this.pc][3] & 0xFF) << 8 | this.script[this.pc][4] & 0xFF);
				GameScene.getInstance().focusIndex = this.registers[1];
				advanceStep();
				return;
			case 4:
				this.registers[1] = ((this.script[this.pc][2] & 0xFF) << 16
						| (this.script[this.pc][3] & 0xFF) << 8 | this.script[this.pc][4] & 0xFF);
				GameScene.getInstance().overlayColor = this.registers[1];
				GameScene.flashScreen = true;
				advanceStep();
				return;
			case 5:
				// advanceStep runs first, so a finishRequested set here is acted on only by the
				// next instruction's advance. If the app is already animating, animating is turned
				// off instead.
				advanceStep();
				if (GameApp.getInstance().animating) {
					GameApp.getInstance().animating = false;
				} else {
					this.finishRequested = true;
				}
				return;
			case 6:
				if (this.script[this.pc][2] == 3) {
					GameCanvas.getInstance().startTransition(-1);
				} else if (this.script[this.pc][2] == 4) {
					GameCanvas.getInstance().startTransition(1);
				} else {
					GameScene.getInstance().setTransition(this.script[this.pc][2]);
				}
				advanceStep();
				return;
			case 8:
				if (this.script[this.pc][2] == 1) {
					GameCanvas.letterboxProgress = 1;
					GameCanvas.letterboxFrames = 0;
					GameState.getInstance().active = true;
				} else {
					GameCanvas.letterboxProgress = 0;
					GameCanvas.letterboxFrames = 0;
					GameState.getInstance().active = false;
				}
				advanceStep();
				return;
			case 9:
				int value = ByteUtil.toWord(this.script[this.pc][2], this.script[this.pc][3]);
				GameState.getInstance().active = false;
				GameCanvas.letterboxFrames = value;
				advanceStep();
				return;
			case -3:
				GameScene.getInstance().focusIndex = -1;
				advanceStep();
				return;
			case -4:
				GameScene.flashScreen = false;
				advanceStep();
				return;
			}
			return;
		case 7:
			switch (this.script[this.pc][1]) {
			case 0:
				// Compares variable A (bytes 4-5) with variable B (bytes 6-7) into the variable at
				// bytes 2-3: -1 when A < B, 0 when A > B, 1 when equal, so A=3 and B=5 give -1.
				this.registers[2] = (GameSession.variables[ByteUtil
						.toWord(this.script[this.pc][4], this.script[this.pc][5])]
						- GameSession.variables[ByteUtil.toWord(this.script[this.pc][6], this.script[this.pc][7])]);
				this.registers[3] = ByteUtil.toWord(this.script[this.pc][2], this.script[this.pc][3]);
				if (this.registers[2] < 0) {
					GameSession.variables[this.registers[3]] = -1;
				} else if (this.registers[2] > 0) {
					GameSession.variables[this.registers[3]] = 0;
				} else {
					GameSession.variables[this.registers[3]] = 1;
				}
				break;
			case 1:
				if (ItemShop.purchaseTimers[this.script[this.pc][4]] < 0)
					GameSession.variables[ByteUtil
							.toWord(this.script[this.pc][2], this.script[this.pc][3])] = 1;
				else {
					GameSession.variables[ByteUtil
							.toWord(this.script[this.pc][2], this.script[this.pc][3])] = 0;
				}
				break;
			case 2:
				if (GameState.getInstance().hasEnough(this.script[this.pc][4], this.script[this.pc][5],
						ByteUtil.toWord(this.script[this.pc][6], this.script[this.pc][7]))) {
					GameSession.variables[ByteUtil
							.toWord(this.script[this.pc][2], this.script[this.pc][3])] = 1;
				} else {
					GameSession.variables[ByteUtil
							.toWord(this.script[this.pc][2], this.script[this.pc][3])] = 0;
				}
				break;
			}
			advanceStep();

			return;
		case 8:
			// Each sub-op opens some UI and then suspends; updateStep uses the sub-mode stored in
			// registers[1] to decide when the wait ends.
			this.registers[1] = this.script[this.pc][1];
			String[] content;
			switch (this.registers[1]) {
			case 0:
				this.registers[2] = ByteUtil.toWord(this.script[this.pc][4], this.script[this.pc][5]);
				this.registers[3] = this.script[this.pc][6];

				content = new String[this.registers[3]];
				for (int i = 0; i < this.registers[3]; i++) {
					content[i] = this.strings[(this.registers[2] + 1 + i)];
				}
				GameScene.getInstance().openTextBox(this.strings[this.registers[2]],
						content);
				break;
			case 1:
				GameScene.showMessage = true;
				ItemShop.getInstance().enter(new byte[] { this.script[this.pc][2] }, 2);
				break;
			case 2:
				GameMenu.getInstance().openShop(this.script[this.pc][2], this.script[this.pc][3]);
				break;
			case 3:
				GameMenu.getInstance().startStory(this.script[this.pc][2], this.script[this.pc][3]);
				break;
			case 4:
				GameMenu.getInstance().openMap();
				break;
			case 5:
				// Byte 2 equal to 1 toggles menu mode. Equal to 3, it toggles a list view picked
				// by byte 3, or with -1 closes every list and continues at once. Any other value
				// opens menu screen value + 1.
				if (this.script[this.pc][2] == 1) {
					if (GameScene.menuMode != 1) {
						GameScene.menuMode = 1;
						GameScene.showMenu = true;
					} else {
						GameScene.menuMode = 0;
						GameScene.showMenu = false;
					}
				} else if (this.script[this.pc][2] == 3) {
					if (this.script[this.pc][3] != -1) {
						if (GameScene.menuIndex != 1) {
							GameScene.menuIndex = 1;
							if (this.script[this.pc][3] == 0) {
								GameScene.showShop = true;
								GameMenu.getInstance().buildQuestList(0);
							} else if (this.script[this.pc][3] == 1) {
								GameScene.showInventory = true;
								GameMenu.getInstance().buildMonsterList(0);
							} else {
								GameScene.showSettings = true;
								GameMenu.getInstance().buildNoteList(0);
							}
						} else {
							GameScene.menuIndex = 0;
							GameScene.showShop = false;
						}
					} else {
						GameScene.menuIndex = 0;
						GameScene.showShop = false;
						GameScene.showInventory = false;
						GameScene.showSettings = false;
						advanceStep();
						run();
						return;
					}
				} else {
					GameMenu.getInstance().resetMenu();
					byte slot = this.script[this.pc][2];
					GameMenu.getInstance().selectedScreen = slot;
					GameMenu.getInstance().prepareScreen(slot + 1);
					GameMenu.getInstance().setScreen(slot + 1);
					GameScene.showMenu = true;
				}
				break;
			case 6:
				// Both arguments are taken from byte 2.
				GameMenu.getInstance().startWait(this.script[this.pc][2], this.script[this.pc][2]);
				break;
			case 7:
				GameScene.getInstance().openMenu();
				break;
			case 8:
				GameScene.getInstance();
				GameScene.setTimer(ByteUtil.toWord(this.script[this.pc][2], this.script[this.pc][3]),
						this.script[this.pc][4]);
				break;
			}

			suspend();

			return;
		case 9:
			switch (this.script[this.pc][1]) {
			case 0:
				// Parallel block: rows up to the terminator (opcode 9 with sub-op 1 or 2) execute
				// now. Each row that suspends has its registers copied into the first free of 20
				// slots so that replayPending can tick it later; when all slots are full it is not
				// recorded.
				if (this.savedStates == null) {
					this.savedStates = new int[20][11];
					this.savedOps = new byte[20];
				}
				int i = this.pc + 1;
				while ((!this.stopped) && ((this.script[i][0] != 9)
						|| ((this.script[i][1] != 1) && (this.script[i][1] != 2)))) {
					this.pc = i;
					executeInstruction();
					if (this.executing) {
						for (byte slot = 0; slot < this.savedStates.length; slot = (byte) (slot + 1)) {
							if (this.savedStates[slot][0] == 0) {
								this.savedOps[slot] = this.script[this.pc][0];
								for (byte r = 0; r < 11; r = (byte) (r + 1)) {
									this.savedStates[slot][r] = this.registers[r];
								}
								break;
							}
						}
					}
					i++;
				}
				// savedCount becomes one past the highest used slot; when no slot is used it keeps
				// its earlier value.
				for (byte slot = (byte) (this.savedStates.length - 1); slot >= 0; slot = (byte) (slot - 1)) {
					if (this.savedStates[slot][0] != 0) {
						this.savedCount = (slot + 1);
						break;
					}
				}
				// pc is set to the row before the terminator so that advanceStep lands on it;
				// run's loop then executes the terminator, which calls switchMode.
				this.pc = (i - 1);
				advanceStep();
				return;
			case 1:
			case 2:
				// Sub-op 1 gives mode 0 and sub-op 2 gives mode 1.
				this.mode = (byte) (this.script[this.pc][1] - 1);
				switchMode();
				return;
			case 3:
				this.savedStates = null;
				this.savedOps = null;
				this.hasSavedState = false;
				advanceStep();
			}
			return;
		case 11:
			setResult(ByteUtil.toWord(this.script[this.pc][1], this.script[this.pc][2]));
			return;
		case 12:
			endDialog();
			return;
		case 13:
			GameScene.getInstance().setState(1);
			jumpToLabel(this.script[this.pc][1]);
			needsRedraw = true;
			return;
		case 14:
			GameScene.getInstance().setState(6);
			jumpToLabel(this.script[this.pc][1]);
			return;
		case 15:
			GameScene.getInstance().setState(1);
			GameState.getInstance().createSubTask(this.script[this.pc][1]);
			break;
		case 16:
			// Layout: byte 2 scene id, byte 3 pair count n, n triplets from byte 4 (variable word,
			// value), then an x word, a y word and a direction at 3n+4..3n+8. With n = 2, x is
			// bytes 10-11, y is 12-13 and the direction is byte 14.
			short[][] pairs = new short[this.script[this.pc][3]][2];
			for (int i = 0; i < this.script[this.pc][3]; i++) {
				pairs[i][0] = (short) ByteUtil.toWord(this.script[this.pc][(4 + i * 3)], this.script[this.pc][(5 + i * 3)]);
				pairs[i][1] = this.script[this.pc][(6 + i * 3)];
			}
			startEncounter(this.script[this.pc][2], pairs,
					ByteUtil.toWord(this.script[this.pc][(this.script[this.pc][3] * 3 + 4)],
							this.script[this.pc][(this.script[this.pc][3] * 3 + 5)]),
					ByteUtil.toWord(this.script[this.pc][(this.script[this.pc][3] * 3 + 6)],
							this.script[this.pc][(this.script[this.pc][3] * 3 + 7)]),
					this.script[this.pc][(this.script[this.pc][3] * 3 + 8)]);
			return;
		case 17:
			GameCanvas.getInstance().queueScene(TitleScreen.getInstance());
			halt();
			return;
		case 20:
			showText(this.script[this.pc][1], this.script[this.pc][2], this.script[this.pc][3],
					this.script[this.pc][4], this.strings[ByteUtil.toWord(this.script[this.pc][5], this.script[this.pc][6])]);
			return;
		case 21:
			this.registers[1] = findActorIndex(this.script[this.pc][1],
					ByteUtil.toWord(this.script[this.pc][2], this.script[this.pc][3]));
			this.registers[2] = findActorIndex(this.script[this.pc][4],
					ByteUtil.toWord(this.script[this.pc][5], this.script[this.pc][6]));
			GameScene.units[this.registers[1]].angle = ByteUtil.angleTo(
					GameScene.units[this.registers[2]].x - GameScene.units[this.registers[1]].x,
					GameScene.units[this.registers[2]].y - GameScene.units[this.registers[1]].y);
			GameScene.units[this.registers[1]].faceAngle();
			GameScene.units[this.registers[1]].setDirection(GameScene.units[this.registers[1]].direction);
			break;
		case 22:
			SpriteManager.getInstance().clear();
			break;
		case 23:

			// The save name is chosen by saveSlot.
			GameSession.getInstance().save(
					GameSession.saveSlot == 0 ? "2012_1" : "2012_2");
			break;
		case 24:
			advanceStep();
			return;
		case 25:
			// Goto label: byte 1 is the label id, and byte 2 picks a forward search, a backward
			// search or a search from row 0. Found or not, advanceStep moves one row on, so
			// execution continues after the label, or after this row when no label matches.
			switch (this.script[this.pc][2]) {
			case 0:
				for (int i = this.pc + 1; i < this.script.length; i++) {
					if ((this.script[i][0] == 24) && (this.script[i][1] == this.script[this.pc][1])) {
						this.pc = i;
						break;
					}
				}
				break;
			case 1:
				if (this.pc > 0) {
					for (int i = this.pc - 1; i >= 0; i--) {
						if ((this.script[i][0] == 24) && (this.script[i][1] == this.script[this.pc][1])) {
							this.pc = i;
							break;
						}
					}
				}
				break;
			case 2:
				for (int i = 0; i < this.script.length; i++) {
					if ((this.script[i][0] == 24) && (this.script[i][1] == this.script[this.pc][1])) {
						this.pc = i;
						break;
					}
				}
				break;
			}
			advanceStep();
			return;
		case 26:
			applyVarOp(ByteUtil.toWord(this.script[this.pc][1], this.script[this.pc][2]),
					this.script[this.pc][3], this.script[this.pc][4]);
			return;
		case 27:
			advanceStep();
			return;
		case 28:
			GameSession.flags[this.script[this.pc][1]] = true;
			break;
		case 29:
			// If: every condition triplet from byte 3 must hold. Otherwise pc moves to the
			// matching else (30) or end (31) row with the same block id in byte 1, and advanceStep
			// starts the row after it.
			boolean allMatch = true;
			for (int v = 0; v < this.script[this.pc][2]; v++) {
				if (GameSession.variables[ByteUtil
						.toWord(this.script[this.pc][(3 + v * 3)], this.script[this.pc][(4 + v * 3)])] != this.script[this.pc][(5 + v * 3)]) {
					allMatch = false;
					break;
				}
			}
			if (!allMatch) {
				for (int m = this.pc; m < this.script.length; m++) {
					if (((this.script[m][0] == 30) || (this.script[m][0] == 31))
							&& (this.script[m][1] == this.script[this.pc][1])) {
						this.pc = m;
						break;
					}
				}
			}
			advanceStep();
			return;
		case 30:
			// Reaching an else row from the true branch skips ahead to the matching end row.
			for (int m = this.pc; m < this.script.length; m++) {
				if ((this.script[m][0] == 31) && (this.script[m][1] == this.script[this.pc][1])) {
					this.pc = m;
					break;
				}
			}
			advanceStep();
			return;
		case 31:
			advanceStep();
			return;
		case 32:
			// Switch: registers[0] records whether a case row (33) with this id and the variable's
			// current value was found. Otherwise the default row (36) is used, and when neither
			// exists execution just continues.
			this.registers[0] = 0;
			this.registers[1] = ByteUtil.toWord(this.script[this.pc][2], this.script[this.pc][3]);
			for (int i = this.pc + 1; i < this.script.length; i++) {
				if ((this.script[i][0] == 33) && (this.script[i][1] == this.script[this.pc][1])
						&& (this.script[i][2] == GameSession.variables[this.registers[1]])) {
					this.registers[0] = 1;
					this.pc = i;
					break;
				}
			}
			if (this.registers[0] == 0) {
				for (int i = this.pc + 1; i < this.script.length; i++) {
					if ((this.script[i][0] == 36) && (this.script[i][1] == this.script[this.pc][1])) {
						this.pc = i;
						break;
					}
				}
			}
			advanceStep();
			return;
		case 33:
			advanceStep();
			return;
		case 34:
			// Jumps past the matching row 35 with the same id.
			for (int i = this.pc + 1; i < this.script.length; i++) {
				if ((this.script[i][0] == 35) && (this.script[i][1] == this.script[this.pc][1])) {
					this.pc = i;
					advanceStep();
					return;
				}
			}
			return;
		case 35:
			advanceStep();
			return;
		case 36:
			advanceStep();
			return;
		case 37:
			// Bytes 1-2 index the string, byte 3 picks line slot 0 or 1, and byte 4 is the label
			// used when the line is chosen.
			showLine(this.script[this.pc][3],
					this.strings[ByteUtil.toWord(this.script[this.pc][1], this.script[this.pc][2])], this.script[this.pc][4]);
			break;
		case 38:
			hideLine(this.script[this.pc][1]);
			break;
		case 41:
			advanceStep();
			return;
		case 42:
			switch (this.script[this.pc][1]) {
			case 0:
				// Sub-op 0 sets the input lock and sub-op 1 sets hp drain, each on whether byte 2
				// is nonzero.
				GameCanvas.inputLocked = this.script[this.pc][2] != 0;
				advanceStep();
				return;
			case 1:
				GameScene.hpDrain = this.script[this.pc][2] != 0;
				advanceStep();
				return;
			}

			advanceStep();
			return;
		default:
			return;
		}

		advanceStep();
	}

	/**
	 * Jumps to the first label row (opcode 24) with this id and continues after it; an unknown id
	 * just moves one row on.
	 */
	public final void jumpToLabel(int labelId) {
		for (int i = 0; i < this.script.length; i++)
			if ((this.script[i][0] == 24) && (this.script[i][1] == labelId)) {
				this.pc = i;
				break;
			}
		advanceStep();
	}

	/**
	 * Rewards by type: 7 coins, 8 a skill, 9 the counter, any other type an item of the given
	 * count. Sub-mode 0 makes updateStep wait until the dialog is closed.
	 */
	private void grantReward(int type, int index, int count) {
		this.registers[1] = 0;
		if (type == 7) {
			GameState.getInstance();
			GameState.addCoins(count);
			Dialog.getInstance().setTwoLineText("获得金钱:".toCharArray(),
					new StringBuffer().append("").append(count).toString().toCharArray());
		} else if (type == 8) {
			Dialog.getInstance().setIconText("习得技能".toCharArray(),
					GameSession.skillNames[index], 16711680);
		} else if (type == 9) {
			GameState.counter++;
		} else {
			GameState.getInstance().addItem(GameData.createEntry(type, index, count));
			Dialog.getInstance().setOptionText("获得".toCharArray(),
					GameData.tables[type][(index << 1)],
					new StringBuffer().append("x").append(count).toString().toCharArray(),
					GameData.getPaletteColor(type, index));
		}
		suspend();
	}

	/**
	 * Used by opcode 11: registers[0] is a frame count that updateStep counts down before moving
	 * on.
	 */
	private void setResult(int val) {
		this.registers[0] = val;
		suspend();
	}

	private void spawnActor(byte type, byte id, byte action) {
		GameSession.prepareTexts();
		// The wait is ((frames + 1) << 1) + 1 ticks for an animation with that many frames, so 4
		// frames give 11 ticks.
		this.registers[0] = ((GameSession.effectBank.animations[action].length + 1 << 1) + 1);
		this.registers[1] = findActorIndex(type, id);
		GameScene.units[this.registers[1]].startAction(action, 0);
		suspend();
	}

	/**
	 * Kinds 0 and 6 only suspend; other speakers also start action 8 through spawnActor. The row's
	 * opcode is 20, so updateStep's case 20 ends the wait when the dialog closes.
	 */
	private void showText(byte kind, byte id, byte toAdd, byte frame, String text) {
		Dialog.getInstance();
		byte resolved = Dialog.triggerEvent(kind, id, frame);
		Dialog.getInstance().setSpeakerText(resolved, text.toCharArray(),
				Actor.speakerName(kind, id));
		if ((kind != 6) && (kind != 0)) {
			spawnActor(kind, id, (byte) 8);
		} else
			suspend();
	}

	/**
	 * Returns the scene to state 1 and stops the script.
	 */
	private void endDialog() {
		GameScene.getInstance().setState(1);
		halt();
	}

	/**
	 * Registers used: 0 frames, 1 mode, 2 unit index or group slot, 3-4 target, 5 anchor, 8-9
	 * resolved target, 10 kind. With frames 0 the unit is placed at once; otherwise updateStep
	 * moves it over that many ticks.
	 */
	private void startActorMove(int mode, int kind, int id, int x, int y, int frames, int direction, int anchor) {
		this.registers[10] = kind;
		int i;
		switch (kind) {
		case 3:
		case 5:
		case 6:
		case 8:
			this.registers[2] = findActorIndex(kind, id);
			GameScene.units[this.registers[2]].setActive(true);
			if (direction != -1)
				GameScene.units[this.registers[2]].setDirection((byte) direction);
			break;
		default:
			if (frames == 0) {
				this.registers[2] = findActorIndex(kind, id);
				GameScene.units[this.registers[2]].setActive(true);
				if (direction != -1) {
					GameScene.units[this.registers[2]].setDirection((byte) direction);
				}
			} else {
				// Timed moves of kinds other than 3, 5, 6 and 8 take the first free of five group
				// slots, filled with every matching unit; when none is free the instruction is
				// skipped.
				int slot = 0;
				for (i = 0; i < this.slotTargets.length; i++) {
					if (this.slotTargets[i] == null)
						break;
					slot++;
				}
				// all group slots taken: nothing is moved
				if (slot < this.slotTargets.length) {
					this.slotTargets[slot] = collectActors(kind, id, this.slotTargets[slot], direction);

					this.registers[2] = slot;
				} else {
					advanceStep();
					return;
				}
			}
			break;
		}
		if (frames == 0) {
			switch (mode) {
			case 0:
				GameScene.units[this.registers[2]].setPosition(x, y);
				break;
			case 2:
				this.registers[3] = findActorIndex(x, y);
				GameScene.units[this.registers[2]].setPosition(GameScene.units[this.registers[3]].x,
						GameScene.units[this.registers[3]].y);
				break;
			// The anchor picks a cell in a 3-column grid relative to the camera: anchor 4 is
			// column 1, row 1, giving (120 + x, 150 + y), the same point as mode 4.
			case 3:
				GameScene.units[this.registers[2]]
						.setPosition(anchor % 3 * 120 + x + GameScene.cameraX, anchor / 3 * 150 + y + GameScene.cameraY);
				break;
			case 4:
				GameScene.units[this.registers[2]].setPosition(120 + x + GameScene.cameraX, 150 + y + GameScene.cameraY);
			}

			// The camera follows the placed unit unless the mode is 3 or the anchor is nonzero.
			if ((mode != 3) && (anchor == 0)) {
				GameScene.updateCamera(GameScene.units[this.registers[2]].x, GameScene.units[this.registers[2]].y);
			}
			advanceStep();
		} else {
			this.registers[0] = frames;
			this.registers[1] = mode;
			this.registers[3] = x;
			this.registers[4] = y;
			this.registers[5] = anchor;
			switch (mode) {
			case 2:
				// Mode 2 reads x and y as the kind and id of the unit to move toward.
				this.registers[8] = findActorIndex(x, y);
				break;
			case 3:
				this.registers[8] = anchor % 3 * 120 + x;
				this.registers[9] = anchor / 3 * 150 + y;
				break;
			case 4:
				this.registers[8] = (120 + x);
				this.registers[9] = (150 + y);
			}

			suspend();
		}
	}

	/**
	 * Applies op to every unit of the kind, or to all of them when id is -1: op 4 sets the
	 * animation index, 5 direction and angle, 0 direction, 1 the active state, 3 the AI mode.
	 */
	private void applyActorOp(int op, int kind, int id, int value) {
		switch (op) {
		case 4:
		case 5:
			for (int i = 0; i < GameScene.unitCount; i++) {
				if (GameScene.units[i].kind == kind && (id == -1 || GameScene.units[i].id == id)) {
					switch (op) {
					case 4:
						GameScene.units[i].animIndex = (byte) value;
						break;
					case 5:
						// Direction values 0 to 3 map to angles 270, 90, 180 and 0.
						switch (value) {
						case 0:
							this.registers[1] = 270;
							break;
						case 1:
							this.registers[1] = 90;
							break;
						case 2:
							this.registers[1] = 180;
							break;
						case 3:
							this.registers[1] = 0;
							break;
						default:
							break;
						}
						GameScene.units[i].direction = (byte) value;
						GameScene.units[i].angle = this.registers[1];
						break;
					default:
						break;
					}
				}
			}
			break;
		default:
			for (int i = 0; i < GameScene.unitCount; i++) {
				if (GameScene.units[i].kind == kind && (id == -1 || GameScene.units[i].id == id)) {
					switch (op) {
					case 0:
						GameScene.units[i].setDirection(ByteUtil.directionOf((byte) value));
						break;
					case 1:
						GameScene.units[i].setActive(value == 1);
						break;
					case 2:
						// Op 2 starts the action on the first matching unit only and suspends at
						// once, so later matches are left untouched.
						GameSession.prepareTexts();
						this.registers[0] = (GameSession.effectBank.animations[value].length + 1 << 1) + 1;
						GameScene.units[i].startAction(value, 0);
						suspend();
						return;
					case 3:
						GameScene.units[i].aiMode = (byte) value;
						break;
					default:
						break;
					}
				}
			}
			break;
		}
		advanceStep();
	}

	/**
	 * Mode 0 moves to x, y; mode 2 to a unit found by kind x and id y; mode 1 pans by a fixed step
	 * (x, y) per frame; mode 3 resizes the view. A frame count of 0 snaps at once, otherwise
	 * updateStep pans.
	 */
	private void moveCamera(int mode, int x, int y, int frames) {
		switch (mode) {
		case 0:
			break;
		case 1:
			this.registers[1] = mode;
			this.registers[5] = x;
			this.registers[6] = y;
			this.registers[0] = frames;
			suspend();
			return;
		case 2:
			this.registers[4] = findActorIndex(x, y);
			x = GameScene.units[this.registers[4]].x;
			y = GameScene.units[this.registers[4]].y;
			break;
		case 3:
			this.registers[1] = mode;
			// Mode 3 suspends and returns here; updateStep finishes it on its first tick.
			GameScene.setViewSize(x, y, frames == 0);
			suspend();
		default:
			return;
		}
		if (frames == 0) {
			GameScene.cameraX = (x - 120);
			GameScene.cameraY = (y - 150);
			// When pixelWidth - 240 is negative the upper clamp is not applied, and only the lower
			// bound 0 holds.
			GameScene.cameraX = GameScene.cameraX < 0 ? 0
					: GameScene.cameraX > GameApp.getInstance().pixelWidth - 240
							&& GameApp.getInstance().pixelWidth - 240 >= 0
									? GameApp.getInstance().pixelWidth - 240 : GameScene.cameraX;
			GameScene.cameraY = GameScene.cameraY < 0 ? 0
					: GameScene.cameraY > GameApp.getInstance().pixelHeight - 300
							&& GameApp.getInstance().pixelHeight - 300 >= 0
									? GameApp.getInstance().pixelHeight - 300 : GameScene.cameraY;
			advanceStep();
		} else {
			this.registers[1] = mode;
			this.registers[2] = (x - 120);
			this.registers[3] = (y - 150);
			this.registers[0] = frames;
			suspend();
		}
	}

	/**
	 * Adds the amount, never letting exp drop below 0, then levels up while exp covers the next
	 * requirement and logs each new level. Exp 50 plus 100 with 120 needed leaves 30 after one
	 * level-up and logs {0, 100} and {1, new level}.
	 */
	private void gainExp(int amount) {
		this.expLog = new int[10][2];
		this.registers[1] = 2;
		this.registers[2] = 0;
		GameState.exp += amount;
		if (GameState.exp < 0) {
			GameState.exp = 0;
		}

		this.expLog[this.registers[2]][0] = 0;
		this.expLog[this.registers[2]][1] = amount;
		this.registers[2] += 1;
		int needed = 0;
		while (true) {
			needed = GameState.expForNextLevel();
			if (GameState.exp < needed)
				break;
			GameState.exp -= needed;
			GameState.addLevel(1);
			this.expLog[this.registers[2]][0] = 1;
			this.expLog[this.registers[2]][1] = GameState.level;
			this.registers[2] += 1;
		}

		// registers[0] is the next log row to show and registers[2] the number of rows.
		this.registers[0] = 0;

		suspend();
	}

	/**
	 * The first matching condition pair i skips 2i rows ahead (pair 1 resumes at pc + 3), or with
	 * scene -1 ends the dialog. With no match, scene -1 just continues. Otherwise the map
	 * position, direction and scene id are stored and a transition starts, which updateStep waits
	 * on.
	 */
	private void startEncounter(byte sceneId, short[][] conds, int x, int y, byte direction) {
		for (int i = 0; i < conds.length; i++) {
			if (GameSession.variables[conds[i][0]] == conds[i][1]) {
				if (sceneId != -1) {
					this.pc += i * 2;
					advanceStep();
				} else {
					endDialog();
				}
				return;
			}
		}
		if (sceneId == -1) {
			advanceStep();

			return;
		}
		GameSession.mapX = x;
		GameSession.mapY = y;
		GameSession.startDirection = direction;
		GameSession.sceneId = sceneId;
		GameScene.getInstance().setWeather((byte) -1, 0);
		applyState(-1);
		if (GameState.player != null) {
			GameState.player.clearEffects();
		}
		GameScene.getInstance().barVisible = false;
		GameSession.variables[119] = 0;
		GameSession.variables[118] = 0;
		GameSession.variables[97] = 0;
		GameSession.variables[98] = 0;
	}

	private void applyState(int state) {
		GameCanvas.getInstance().startTransition(state);
		suspend();
	}

	/**
	 * Counts the matches first so the array is exact, then fills it, activating each unit and
	 * turning it unless direction is -1.
	 */
	private static int[] collectActors(int type, int id, int[] previous, int direction) {
		int i = 0;
		int count = 0;
		for (i = 0; i < GameScene.unitCount; i++) {
			if ((GameScene.units[i].kind == type) && (GameScene.units[i].id == id)) {
				count++;
			}
		}
		int[] result = new int[count];
		int index = 0;
		for (i = 0; (i < GameScene.unitCount) && (index < result.length); i++) {
			if ((GameScene.units[i].kind == type) && (GameScene.units[i].id == id)) {
				result[(index++)] = i;
				GameScene.units[i].setActive(true);
				if (direction != -1) {
					GameScene.units[i].setDirection((byte) direction);
				}
			}
		}
		return result;
	}

	/**
	 * Kind 6 takes the first unit of that kind whatever the id; with no match, index 0 is
	 * returned.
	 */
	private static int findActorIndex(int type, int id) {
		int i = 0;
		switch (type) {
		case 6:
			for (i = 0; i < GameScene.unitCount; i++) {
				if (GameScene.units[i].kind == type) {
					return i;
				}
			}
			break;
		default:
			for (i = 0; i < GameScene.unitCount; i++) {
				if ((GameScene.units[i].kind == type) && (GameScene.units[i].id == id)) {
					return i;
				}
			}
			break;
		}
		return 0;
	}

	/**
	 * Opcode 10 headers hold a condition count in byte 1 and triplets from byte 2. The first
	 * matching header runs from the next row; when none match, the dialog ends.
	 */
	public final void findConditionBlock() {
		for (int i = 0; i < this.script.length; i++) {
			if (this.script[i][0] == 10) {
				boolean allMatch = true;
				for (int v = 0; v < this.script[i][1]; v++) {
					if (GameSession.variables[ByteUtil
							.toWord(this.script[i][v * 3 + 2], this.script[i][v * 3 + 3])] != this.script[i][v * 3 + 4]) {
						allMatch = false;
						break;
					}
				}
				if (allMatch) {
					this.pc = i;
					this.executing = false;
					this.running = true;
					this.pc += 1;
					return;
				}
			}
		}
		endDialog();
	}

	/**
	 * Op 1 adds, -1 subtracts and 0 sets the value in all three variable arrays together; any
	 * other op changes nothing but still moves on.
	 */
	private void applyVarOp(int varIdx, byte op, byte value) {
		switch (op) {
		case 1:
			GameSession.variables[varIdx] += value;
			GameSession.variablesCopy[varIdx] += value;
			GameSession.variablesDefault[varIdx] += value;
			break;
		case -1:
			GameSession.variables[varIdx] -= value;
			GameSession.variablesCopy[varIdx] -= value;
			GameSession.variablesDefault[varIdx] -= value;
			break;
		case 0:
			GameSession.variables[varIdx] = value;
			GameSession.variablesCopy[varIdx] = value;
			GameSession.variablesDefault[varIdx] = value;
			break;
		}

		advanceStep();
	}
}
