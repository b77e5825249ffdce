/*
 * Shows text boxes with a typewriter effect, along with centered notices, icon rows, reward lists
 * and timed titles, all from one shared instance. A setter chooses a layout mode and resets the
 * reveal state. After that, paint runs tickAnimation once per frame to reveal one more character,
 * and handleInput either completes the current page or moves to the next one. A page ends when two
 * rows are filled or the text runs out. When the last page is dismissed, GameScene.pendingDialog
 * is cleared. triggerEvent uses a table loaded once to choose the portrait shown beside the box.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class Dialog {
	private static Dialog instance;
	/**
	 * The current message. A backslash plus the character after it form a color escape that is not
	 * drawn.
	 */
	private char text[];
	private char lineBuffer[];
	private char tailText[];
	private char promptText[];
	private char optionText[];
	private short iconIds[];
	private short leftIconIds[];
	private short rightIconIds[];
	public int selection;
	private String titleText;
	private String subtitleText;
	private int pageCount;
	/**
	 * End of the revealed text. Characters from pageStart to charPos are drawn.
	 */
	private int charPos;
	private String speaker;
	private int charsPerPage;
	private int charsPerRow;
	private int marginX;
	/**
	 * 0 while characters are being revealed, 1 while waiting for the key to continue.
	 */
	private int state;
	private int frameCounter;
	private int textColor;
	private int iconColor;
	private int nextColor;
	private int tickCount;
	/**
	 * Index of the first character on the current page. Mode 9 uses it instead to hold the reward
	 * index.
	 */
	private int pageStart;
	private int boxHeight;
	/**
	 * Rows matched on their first two bytes; the third byte names the portrait image set to load.
	 */
	public static byte triggerTable[][];
	private byte mode;
	private int titleColor;
	private int titleTimer;
	private int titleStyle;

	/**
	 * The trigger table is static and loaded only once; a read failure only prints the stack trace
	 * and leaves the table as ByteUtil returned it.
	 */
	private Dialog() {
		this.speaker = "";
		this.state = 0;
		this.frameCounter = 0;
		this.textColor = 16777215;
		this.iconColor = 16777215;
		this.nextColor = 16777215;
		this.pageStart = 0;
		this.mode = 0;
		this.titleTimer = 0;
		this.titleStyle = 0;
		if (triggerTable == null) {
			DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream("/s/nh.hy"));

			try {
				triggerTable = ByteUtil.readTable(dis, triggerTable);
				dis.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

	}

	public static Dialog getInstance() {
		if (instance == null) {
			instance = new Dialog();
		}

		return instance;
	}

	/**
	 * Reveal advances on every paint call, so the reveal speed is one character per frame.
	 */
	public final void paint(Graphics g) {
		tickAnimation();
		byte entry;
		switch (mode) {
		// Mode -1 draws the portrait and then intentionally falls through to draw the name tag and
		// the text box as mode 0 does.
		case -1:
			if (GameMenu.imageSetA != null) {
				switch (GameMenu.imageSetA.phase) {
				case 0:
					GameMenu.imageSetA.setPosition(0, 240);
					break;
				case 1:
					if (GameMenu.imageSetA.spriteId == 2) {
						GameMenu.imageSetA.setPosition(200, 240);
					} else {
						GameMenu.imageSetA.setPosition(240, 240);
					}
				}

				GameMenu.imageSetA.paint(g);
				GameMenu.imageSetA.update();
			}
		case 0:
			// The name tag goes on the right when the portrait is in phase 0, and on the left in
			// phase 1 or when there is no portrait.
			if (!speaker.equals("")) {
				if (GameMenu.imageSetA != null) {
					switch (GameMenu.imageSetA.phase) {
					case 0:
						GameMenu.getInstance();
						GameMenu.fillFramedRect(g, 240 - speaker.length() * TextStyle.charWidth - 20, 208,
								speaker.length() * TextStyle.charWidth + 20, 26, 1110514, 993345);
						Painter.drawText(g, speaker, 240 - (speaker.length() * TextStyle.charWidth >> 1) - 10,
								224 - TextStyle.halfHeight, 17, 16777215);
						break;
					case 1:
						GameMenu.getInstance();
						GameMenu.fillFramedRect(g, 0, 209, speaker.length() * TextStyle.charWidth + 20, 26, 1110514, 993345);
						Painter.drawText(g, speaker, (speaker.length() * TextStyle.charWidth >> 1) + 10,
								224 - TextStyle.halfHeight, 17, 16777215);
					}
				} else {
					GameMenu.getInstance();
					GameMenu.fillFramedRect(g, 0, 209, speaker.length() * TextStyle.charWidth + 20, 26, 1110514, 993345);
					Painter.drawText(g, speaker, (speaker.length() * TextStyle.charWidth >> 1) + 10,
							220 - TextStyle.halfHeight, 17, 16777215);
				}
			}
		// Modes 2 and 3 draw only the box; they differ from mode 0 only in the initial color set
		// by setText.
		case 2:
		case 3:
			GameMenu.getInstance();
			GameMenu.fillFramedRect(g, 0, 235, 240, 65, 1110514, 993345);
			int drawn = pageStart;
			g.setColor(textColor);

			for (int idx = pageStart; idx < charPos; ++idx) {
				// A backslash introduces a color code for the following text
				if (text[idx] == '\\') {
					// The code character picks the color, and idx jumps past it to the following
					// character. drawn does not count the escape, so grid positions ignore it.
					// nextColor keeps the color so the next page can start in it.
					nextColor = TextStyle.colorOf(text[idx + 1], textColor);
					g.setColor(nextColor);
					idx += 2;
				}

				// Characters are laid out in a grid of charsPerRow columns with rows 25 pixels
				// apart, and marginX centers the rows inside the box.
				if (idx < charPos) {
					g.drawChar(text[idx], 15 + marginX + (drawn - pageStart) % charsPerRow * TextStyle.charWidth,
							257 - TextStyle.halfHeight + (drawn - pageStart) / charsPerRow * 25, 20);
				}
				++drawn;
			}

			// frameCounter cycles from 0 to 10, so the green arrow shows for 5 of every 11 frames.
			if (state == 1 && frameCounter > 5) {
				g.setColor(65280);
				g.fillTriangle(120, 295, 115, 292, 125, 292);
			}

			return;
		// A single line centered on x = 120, drawn in full without the typewriter effect.
		case 1:
			GameMenu.getInstance().drawBox(g, 22, 128, 196, 52, false);
			g.setColor(textColor);

			for (int idx = 0; idx < text.length; ++idx) {
				if (text[idx] == '\\') {
					nextColor = TextStyle.colorOf(text[idx + 1], textColor);
					g.setColor(nextColor);
					idx += 2;
				}

				if (idx < text.length) {
					g.drawChar(text[idx],
							120 - (TextStyle.charWidth * text.length >> 1) + idx * TextStyle.charWidth,
							152 - TextStyle.halfHeight, 20);
				}
			}

			return;
		case 4:
			GameMenu.getInstance().drawBox(g, 0, 113, 240, 72, false);
			g.setColor(textColor);
			g.drawChars(this.text, 0, this.text.length, 120, 138 - TextStyle.halfHeight, 17);
			g.drawChars(this.lineBuffer, 0, this.lineBuffer.length, 120, 162 - TextStyle.halfHeight, 17);
			return;
		// Rows of 5 characters. For a length of 12, (12-1)/5 = 2 full rows are copied through
		// lineBuffer and tailText holds the last 2 characters; for a length of 10, there is 1 full
		// row and a tail of 5.
		case 5:
			GameMenu.getInstance().drawBox(g, 68, 121 - (text.length - 1) / 9 * TextStyle.halfHeight, 110,
					56 + (text.length - 1) / 9 * TextStyle.fontHeight, false);
			g.setColor(textColor);

			for (int line = 0; line < (text.length - 1) / 5; ++line) {
				for (int idx = line * 5; idx < (line + 1) * 5; ++idx) {
					lineBuffer[idx - line * 5] = text[idx];
				}

				g.drawChars(lineBuffer, 0, lineBuffer.length, 120, 150 - TextStyle.halfHeight
						- (text.length - 1) / 5 * TextStyle.halfHeight + line * TextStyle.fontHeight, 17);
			}

			g.drawChars(tailText, 0, tailText.length, 120,
					150 - TextStyle.halfHeight + (text.length - 1) / 5 * TextStyle.halfHeight, 17);
			return;
		// The whole text is drawn as a grid about 160 pixels wide, using the charsPerRow and
		// marginX set by setText for type 6.
		case 6:
			GameMenu.getInstance().drawBox(g, 33, 96, 174, 101, false);
			g.setColor(textColor);

			for (short idx = 0; idx < text.length; ++idx) {
				g.drawChar(text[idx], 40 + marginX + idx % charsPerRow * TextStyle.charWidth,
						110 + idx / charsPerRow * TextStyle.fontHeight, 20);
			}

			return;
		// A line of text above a centered row of glyphs drawn in iconColor.
		case 7:
			GameMenu.getInstance().drawBox(g, 0, 113, 240, 72, false);
			g.setColor(textColor);
			g.drawChars(text, 0, text.length, 120, 138 - TextStyle.halfHeight, 17);
			g.setColor(iconColor);
			Painter.drawGlyphs(g, iconIds, -1, 120, 162, 2);
			return;
		case 9:
			GameMenu.getInstance().drawBox(g, 32, 150 - (boxHeight >> 1) - 10, 176, boxHeight + 12, false);
			g.setColor(16777215);
			g.drawString("\u771f\u53ef\u60dc,\u672a\u80fd\u83b7\u5f97:", 120, 150 - (boxHeight >> 1) + 4, 17);
			for (entry = 0; entry < GameSession.rewards[pageStart].length; ++entry) {
				GameMenu.getInstance().drawItemNameWithCount(g, GameSession.rewards[pageStart][entry][0],
						GameSession.rewards[pageStart][entry][1], 85 + 88 * (entry & 1),
						150 - (boxHeight >> 1) + 6 + TextStyle.fontHeight + (entry >> 1) * 13,
						GameSession.rewards[pageStart][entry][2], 0);
			}

			return;
		// Same as mode 7, plus optionText drawn to the right.
		case 10:
			GameMenu.getInstance().drawBox(g, 0, 113, 240, 72, false);
			g.setColor(textColor);
			g.drawChars(text, 0, text.length, 120, 138 - TextStyle.halfHeight, 17);
			g.setColor(iconColor);
			Painter.drawGlyphs(g, iconIds, -1, 120, 162, 2);
			g.setColor(textColor);
			g.drawChars(optionText, 0, optionText.length, 192, 153, 17);
			return;
		// Three lines centered around y 150: a title, a middle line with tailText, two glyph
		// groups and the selection number, and promptText below.
		case 11:
			GameMenu.getInstance().drawBox(g, 0,
					150 - TextStyle.fontHeight - TextStyle.halfHeight - 5, 240,
					TextStyle.fontHeight * 3 + 10, false);
			g.setColor(textColor);
			g.drawChars(text, 0, text.length, 120,
					150 - TextStyle.fontHeight - TextStyle.halfHeight, 17);
			g.drawChars(tailText, 0, tailText.length,
					120 - TextStyle.charWidth - 33, 150 - TextStyle.halfHeight, 17);
			g.setColor(iconColor);
			Painter.drawGlyphs(g, leftIconIds, -1, 120, 150, 2);
			Painter.drawGlyphs(g, rightIconIds, -1,
					120 + TextStyle.charWidth + 17, 150, 2);
			Painter.drawNumber(g, selection, 120 + TextStyle.charWidth + 24, 148, 7, 3);
			g.setColor(textColor);
			g.drawChars(promptText, 0, promptText.length, 120,
					150 - TextStyle.halfHeight + TextStyle.fontHeight, 17);
		}
	}

	/**
	 * One reveal step. An escape moves charPos 3 places in one step, so tickCount counts visible
	 * characters only.
	 */
	private void tickAnimation() {
		switch (state) {
		case 0:
			if (text[charPos] == '\\') {
				charPos += 2;
			}

			++charPos;
			if (charPos >= text.length) {
				charPos = text.length;
			}

			++tickCount;
			// The reveal pauses when tickCount reaches a multiple of charsPerPage or the text
			// ends. For example, with 17 characters per row, it stops after characters 34, 68, and
			// so on.
			if (tickCount % charsPerPage != 0 && charPos != text.length) {
				break;
			}

			state = 1;
			break;
		case 1:
			// The value goes from 1 to 10 and then wraps to 0 when it would reach 11.
			frameCounter = ++frameCounter > 10 ? 0 : frameCounter;
		}

	}

	public final void handleInput() {
		if (GameCanvas.consumeKey(4112)) {
			switch (state) {
			case 0:
				// While revealing, the key runs the same step as tickAnimation until the page
				// boundary, so the rest of the page appears at once.
				do {
					if (text[charPos] == '\\') {
						charPos += 2;
					}

					++charPos;
					if (charPos >= text.length) {
						charPos = text.length;
					}

					++tickCount;
				} while (tickCount % charsPerPage != 0 && charPos != text.length);

				state = 1;
				break;
			case 1:
				// Only the key press after the final page closes the dialog and drops the
				// portrait.
				if (charPos == text.length) {
					GameScene.pendingDialog = false;
					GameMenu.imageSetA = null;
				}

				pageStart = charPos;
				++pageCount;
				// The new page starts in the last color seen, so a color escape carries over
				// across the page break.
				textColor = nextColor;
				state = 0;
			}

		}
	}

	/**
	 * For a nonzero mainType, the first row matching mainType and subType loads or reuses its
	 * portrait, sets its frame and phase to param, and returns -1, which is the mode paint uses to
	 * draw a portrait. If nothing matches, it returns 0.
	 */
	public static byte triggerEvent(byte mainType, byte subType, byte param) {
		if (mainType != 0) {
			for (int i = 0; i < triggerTable.length; ++i) {
				if (triggerTable[i][0] == mainType && triggerTable[i][1] == subType) {
					// The image set is reloaded only when the portrait id changes, so repeated
					// events with the same portrait just change the frame.
					if (GameMenu.imageSetA == null || GameMenu.imageSetA.spriteId != triggerTable[i][2]) {
						GameMenu.imageSetA = MapData.loadMap("/f/" + triggerTable[i][2]);
						GameMenu.imageSetA.spriteId = (short) triggerTable[i][2];
					}

					GameMenu.imageSetA.setAnimation(param);
					GameMenu.imageSetA.phase = param;
					return -1;
				}
			}

			return 0;
		} else {
			// With mainType 0, subType 0, 1 and 2 return 2, 3 and 1, which are the red box, the
			// yellow box and the centered line; any other subType returns 0.
			switch (subType) {
			case 0:
				return 2;
			case 1:
				return 3;
			case 2:
				return 1;
			default:
				return 0;
			}
		}
	}

	public final void setText(int type, char[] content) {
		int originalType = type;
		// Type 12 uses the type 3 layout but starts with almost everything revealed (see below).
		if (type == 12) {
			type = 3;
		}

		mode = (byte) type;
		switch (type) {
		case 2:
			// Type 2 starts in red (0xFF0000), type 3 in yellow (0xFFFF00), and the others in
			// white.
			textColor = 16711680;
			break;
		case 3:
			textColor = 16776960;
			break;
		case 5:
			textColor = 16777215;
			lineBuffer = new char[5];
			// tailText holds the characters after the last full group of 5; it always has between
			// 1 and 5 characters when content is not empty.
			tailText = new char[content.length - (content.length - 1) / 5 * 5];

			for (int idx = 0; idx < tailText.length; ++idx) {
				tailText[idx] = content[idx + (content.length - 1) / 5 * 5];
			}
			break;
		case 6:
			textColor = 16777215;
			nextColor = textColor;
			text = content;
			// Type 6 skips the typewriter effect: state 1 waits for the key immediately, and the
			// narrower 160-pixel width gives its own row size.
			state = 1;
			pageCount = 0;
			charPos = text.length;
			frameCounter = 0;
			tickCount = 0;
			charsPerRow = 160 / TextStyle.charWidth;
			marginX = 160 - TextStyle.charWidth * charsPerRow >> 1;
			charsPerPage = charsPerRow << 1;
			GameScene.pendingDialog = true;
			return;
		default:
			textColor = 16777215;
		}

		text = content;
		nextColor = textColor;
		tickCount = 0;
		pageCount = 0;
		charPos = 0;
		pageStart = 0;
		state = 0;
		frameCounter = 0;
		// The shift binds after the subtraction, so marginX is half of the leftover width. For
		// example, with a charWidth of 12, there are 17 characters per row, the margin is
		// (210-204)/2 = 3, and a page holds 34 characters.
		charsPerRow = 210 / TextStyle.charWidth;
		marginX = 210 - TextStyle.charWidth * charsPerRow >> 1;
		charsPerPage = charsPerRow << 1;
		GameScene.pendingDialog = true;
		if (originalType == 12) {
			// With charPos one short of the end, the next tick reveals the last character and
			// switches to waiting, so the whole text appears on the first frame.
			charPos = text.length - 1;
		}

	}

	/**
	 * The speaker is only changed here, so later setText calls keep showing the last name given.
	 */
	public final void setSpeakerText(int type, char[] content, String speaker) {
		this.speaker = speaker;
		this.setText(type, content);
	}

	/**
	 * Switches to mode 7. Unlike setText, it does not reset pageStart.
	 */
	public final void setIconText(char[] content, short[] icons, int iconColor) {
		mode = 7;
		pageCount = 0;
		charPos = 0;
		tickCount = 0;
		state = 0;
		frameCounter = 0;
		text = content;
		iconIds = icons;
		textColor = 16777215;
		nextColor = 16777215;
		this.iconColor = iconColor;
		charsPerRow = 210 / TextStyle.charWidth;
		charsPerPage = charsPerRow << 1;
		GameScene.pendingDialog = true;
	}

	/**
	 * Mode 10: the same setup as setIconText, plus the option text drawn beside the icons.
	 */
	public final void setOptionText(char[] content, short[] icons, char[] optionTextArr, int iconColor) {
		mode = 10;
		pageCount = 0;
		charPos = 0;
		tickCount = 0;
		state = 0;
		frameCounter = 0;
		text = content;
		iconIds = icons;
		optionText = optionTextArr;
		textColor = 16777215;
		nextColor = 16777215;
		this.iconColor = iconColor;
		charsPerRow = 210 / TextStyle.charWidth;
		charsPerPage = charsPerRow << 1;
		GameScene.pendingDialog = true;
	}

	/**
	 * Mode 4: two centered lines; line2 is stored in lineBuffer, the array that mode 5 reuses as
	 * its row scratch space.
	 */
	public final void setTwoLineText(char[] line1, char[] line2) {
		mode = 4;
		pageCount = 0;
		charPos = 0;
		tickCount = 0;
		state = 0;
		frameCounter = 0;
		text = line1;
		lineBuffer = line2;
		textColor = 16777215;
		charsPerRow = 210 / TextStyle.charWidth;
		charsPerPage = charsPerRow << 1;
		GameScene.pendingDialog = true;
	}

	public final void setRewardList(int rewardIndex) {
		mode = 9;
		state = 1;
		// The box height allows one 14-pixel line per pair of rewards, plus the header and
		// padding; for 3 rewards, that is 2*14 + fontHeight + 22.
		boxHeight = (GameSession.rewards[rewardIndex].length + 1 >> 1) * 14 + TextStyle.fontHeight + 22;
		pageStart = rewardIndex;
		GameScene.pendingDialog = true;
	}

	/**
	 * Title display is independent of the dialog box: it sets GameScene.showOverlay, and drawTitle
	 * counts down the duration in frames.
	 */
	public final void setTitle(String title, String subTitle, int duration, int fxType) {
		titleColor = 16777215;
		titleText = title;
		subtitleText = subTitle;
		titleTimer = duration;
		titleStyle = fxType;
		GameScene.showOverlay = true;
	}

	public final void drawTitle(Graphics g) {
		switch (titleStyle) {
		case 0:
			GameMenu.getInstance().drawPanel(g, 26, 120 - (TextStyle.charWidth << 2), 9, TextStyle.charWidth << 3, 30);
			g.setColor(titleColor);
			g.drawString(titleText, 120, 24 - TextStyle.halfHeight, 17);
			break;
		case 1:
			g.setColor(0);
			g.drawLine(120 - (TextStyle.charWidth << 2), 50, 120 + (TextStyle.charWidth << 2), 50);
			g.drawLine(120 - (TextStyle.charWidth << 2), 51, 120 + (TextStyle.charWidth << 2), 51);
			g.setClip(0, 0, 240, 50);
			// Progress is min(40 - titleTimer, 20)/20. With a duration of 40, the title slides up
			// by one fontHeight into the upper clip over 20 frames, while the subtitle slides down
			// into the lower clip; a duration of 20 or less starts fully in place.
			Painter.drawOutlinedText(g, titleText, 120, 50 + TextStyle.fontHeight - 4
					- TextStyle.fontHeight * (40 - titleTimer > 20 ? 20 : 40 - titleTimer) / 20, 33, 3083577,
					13511234);
			g.setClip(0, 50, 240, 50);
			Painter.drawOutlinedText(g, subtitleText, 120, 50 - TextStyle.fontHeight + 4
					+ TextStyle.fontHeight * (40 - titleTimer > 20 ? 20 : 40 - titleTimer) / 20, 17, 3083577,
					13511234);
			g.setClip(0, 0, 240, 300);
		}

		// One frame passes per drawTitle call. When the timer drops below zero, the overlay flag
		// is cleared so the title is no longer drawn.
		--titleTimer;
		if (titleTimer < 0) {
			titleTimer = 0;
			GameScene.showOverlay = false;
		}

	}
}
