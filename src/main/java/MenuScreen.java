/**
 * Runs a four-page menu one frame at a time. The press methods only set bits in pendingKeys, and
 * tick, called once per frame, clears the screen, consumes those bits through handleInput and then
 * calls the abstract drawing hooks a subclass supplies. selected picks the page (0 to 3) along
 * with the URL and text shown for it. Fire or Select opens that page's URL, and Back sets
 * exitRequested, so later ticks go straight to drawExitDialog until the subclass clears it. URLs
 * come from application properties and texts from Game.lookupString, and each constructor reloads
 * both into static arrays.
 */
public abstract class MenuScreen {
	
	private static final String[] urlKeys = {"URL-MHMP", "URL-MMPB", "URL-PSOL", "URL-OPERATOR"};
	private static int indexZero = 0;
	private static int indexOne = 1;
	private static int indexTwo = 2;
	private static int indexThree = 3;
	private static String[] urls = {null, null, null, null};
	private static String[] pageTexts = {null, null, null, null};
	public int selected;
	/**
	 * Bit set of presses since the last frame: 1 Up, 2 Down, 4 Fire, 8 Select, 16 Back, 32 Left,
	 * 64 Right.
	 */
	protected int pendingKeys;
	protected int tick;
	private int bobOffset;
	
	protected boolean exitRequested = false;
	
	public MenuScreen() {
        selected = 0;
        pendingKeys = 0;
        tick = 0;
        bobOffset = 0;
        // urls holds the URL values and pageTexts the page texts. Both are static and reloaded
        // by every new instance.
        urls = loadUrls();
        pageTexts = loadPageTexts();
	}
	
	public final void tick() {
		tick ++;
		clearScreen();
		
		if(exitRequested) {
			drawExitDialog();
			return;
		}
		
		Game.mediumFont.setPaletteIndex(0); //select palette
		Game.mediumFont.drawText(Game.screenGraphics, Game.lookupString(0, 73), 1, 204, 36);
		
		handleInput(selected);
		
		if(selected != 3) {
		drawHeader(selected);
		} else {
		drawLogo();
		}
		
		// In each cycle of 8 ticks, bobOffset rises for four ticks and falls for four, so the
		// arrows swing outward and back.
		if(tick %8 >= 0 && tick %8 < 4) {
		bobOffset ++;
		drawLeftArrow(-bobOffset);
		drawRightArrow(bobOffset);
		} else {
		bobOffset --;
		drawLeftArrow(-bobOffset);
		drawRightArrow(bobOffset);	
		}

		if(selected == 3) {
		// A tick % 16 from 0 to 8 shows the image on 9 of every 16 ticks, and only for pages whose
		// URL is non-empty.
		if(tick % 16 >= 0 && tick%16  <= 8 && urls[selected] != null && urls[selected].length() > 0) {
		drawFooter();
		}		
		} else {
		if(tick % 16 >= 0 && tick%16  <= 8 && urls[selected] != null && urls[selected].length() > 0) {
		drawTitle();
		}
		if(urls[selected] != null && urls[selected].length() > 0) {
		Game.mediumFont.drawText(Game.screenGraphics, Game.lookupString(0, 74), 175, 204, 40);
		}
		}
		
		drawPageText(selected, pageTexts);
	}
	
	public final void pressUp() {
		pendingKeys |= 1;
	}
	
	public final void pressLeft() {
		pendingKeys |= 32;
	}

	public final void pressRight() {
		pendingKeys |= 64;
	}

	public final void pressDown() {
		pendingKeys |= 2;
	}
	
	public final void pressFire() {
		pendingKeys |= 4;
	}
	
	public final void pressBack() {
		pendingKeys |= 16;
	}
	
	public final void pressSelect() {
		pendingKeys |= 8;
	}
	
	private void handleInput(int select) {
		// Only the highest-priority pressed key acts each frame, in the order Up, Down, Fire or
		// Select, then Back; all bits are then dropped.
		if((pendingKeys & 1) == 1) {
			moveUp();
	     } else
		if((pendingKeys & 2) == 2) {
			moveDown();
	     } else 
		if((pendingKeys & 4) == 4
			|| (pendingKeys & 8) == 8) {
			openUrl(urls[indexZero + select]);	 
		}    else
			if((pendingKeys & 16) == 16) {
			// Hands control to drawExitDialog from the next tick.
			exitRequested = true;
		}
		pendingKeys = 0;
	}

	private void moveUp() {
		selected --;
		if(selected < 0) {
	    selected = 3;
       }
	}
	
	private void moveDown() {
		selected ++;
		if(selected > 3) {
	    selected = 0;
       }
	}
	
	private String[] loadUrls() {
		String[] values = new String[4];
		for(int i = 0; i < 4; ++i) {
			values[i] = ChessMIDlet.instance.getAppProperty(urlKeys[i]);
			if(values[i] != null) {
			// The first and last characters are removed, so a property value of length 5 yields
			// its middle 3 characters.
			values[i] = values[i].substring(1, values[i].length() - 1);
			}
		}
		return values;
	}
	
	private String[] loadPageTexts() {
		String[] values = new String[4];
		values[0] = Game.lookupString(0, 75);
		values[1] = Game.lookupString(0, 76);
		values[2] = Game.lookupString(0, 77);
		values[3] = Game.lookupString(0, 78);
		return values;
	}
	
	public abstract void clearScreen();
	
	public abstract void drawHeader(int select);
	
	public abstract void drawLeftArrow(int bobOffset);
	
	public abstract void drawRightArrow(int bobOffset);
	
	public abstract void drawTitle();

	public abstract void drawFooter();
	
	public abstract void drawLogo();
	
	public abstract void drawPageText(int selected, String[] pageTexts);
	
	public abstract void openUrl(String url);
	
	public abstract void drawExitDialog();
}
