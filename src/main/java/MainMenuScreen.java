/*
 * Draws the pages of a four-page menu onto Game.screenGraphics by implementing the drawing hooks
 * that MenuScreen.tick calls each frame. Each image method first calls loadImage for a fixed slot
 * of imageCache: slots 0 to 2 for drawHeader, 3 for drawLogo, 4 and 5 for the arrows, 6 for
 * drawTitle and 7 for drawFooter. It draws only if that slot is loaded. While exitRequested is
 * set, drawExitDialog runs instead of the normal page and reads its own keys, and menuIndex
 * decides between closing the dialog and leaving through exitToMenu.
 */
import javax.microedition.lcdui.Image;

public class MainMenuScreen extends MenuScreen {

	/**
	 * Shared by all instances and filled lazily by loadImage. A slot that failed to load stays
	 * null and is retried on the next draw.
	 */
	private static Image[] imageCache = {null, null, null, null, null, null, null, null};
	private static final String[] imagePaths = {"/IGP1.png", "/IGP2.png", "/IGP3.png", "/gameloft.png", "/4.png", "/6.png", "/P5G.png", "/P5V.png"};
	/**
	 * Highlighted option of the exit dialog, kept between 0 and optionCount - 1 by wrapping.
	 */
	private int menuIndex = 0;
	private int optionCount = 2;
	private int iconX = 150;
	private int iconRowY = 147;
	private int iconY = iconX - 8;
	private int lineHeight = 136;
	private int scrollOffset = 0;
	public boolean active = false;

	public final void drawOverlay() {
		if(active) {
		// Anchor 20 is TOP|LEFT, so the overlay's top-left corner sits at (iconX, iconRowY).
		Game.screenGraphics.drawImage(Game.overlayImage, iconX, iconRowY, 20);
		}
	}
	
	public final void drawHeader(int select) {
		// Only slots 0 to 2 are treated as headers, so any other value draws nothing.
		if(select < 0 || select > 2) return;
		loadImage(select);
		if(imageCache[select] != null) {
		try {
		Game.screenGraphics.drawImage(imageCache[select], 88, 1, 17);
		} catch (Exception e) {
		
			}
		}
	}
	
	public final void drawLogo() {
	loadImage(3);
	if(imageCache[3] != null) {
	 Game.screenGraphics.drawImage(imageCache[3], 88, 10, 17);
		}
	}
	
	public final void clearScreen() {
		Game.screenGraphics.setColor(0);
		Game.screenGraphics.fillRect(0, 0, 176, 205);
	}
	
	public final void drawLeftArrow(int bobOffset) {
		loadImage(4);
		if(imageCache[4] != null) {
		 // Anchor 24 is TOP|RIGHT, so this arrow's right edge moves with bobOffset, which tick
		 // passes negated.
		 Game.screenGraphics.drawImage(imageCache[4], 18 + bobOffset, 65, 24);  
		}
	}
	
	public final void drawRightArrow(int bobOffset) {
		loadImage(5);
		if(imageCache[5] != null) {
		 Game.screenGraphics.drawImage(imageCache[5], 158 + bobOffset, 65, 20);   
		}
	}
	
	public final void drawTitle() {
		loadImage(6);
		if(imageCache[6] != null) {
		// Anchor 3 is HCENTER|VCENTER, so the image is centred on (88, 102).
		Game.screenGraphics.drawImage(imageCache[6], 88, 102, 3);
		}
	}
	
	public final void drawFooter() {
		loadImage(7);
		if(imageCache[7] != null) {
		Game.screenGraphics.drawImage(imageCache[7], 88, 122, 17);
		}
	}

	public final void drawPageText(int selected, String[] pageTexts) {
	    Game.mediumFont.setPaletteIndex(7);
		// Page 3 text starts higher, at y 82; pages 0 to 2 start at y 172.
		if(selected == 3) {
		Game.mediumFont.drawMultilineText(Game.screenGraphics, pageTexts[3], 88, 82,1);
		} else {
		Game.mediumFont.drawMultilineText(Game.screenGraphics, pageTexts[selected], 88, 172,1);
		}
	}
	
	private void loadImage(int index) {
		// Out-of-range indices are ignored, and a failed createImage leaves the slot null so the
		// next call tries again.
		if(index >= 0 && index <= imageCache.length -1) {
			if(imageCache[index] == null) {
			try {
			imageCache[index] = Image.createImage(imagePaths[index]);
			} catch (Exception e) {
			}
			}
		}
	}
	
	public final void exitToMenu() {
		Game.displayState = Game.STATE_BOARD;
		Game.menuActive = true;
	}
	
	public final void drawExitDialog() {
		// Keys are tested in this order and only the first match acts; Right and Left wrap
		// menuIndex, so Right at 1 goes to 0.
		if((pendingKeys & 0x40) == 64 /* Right */) {
			menuIndex ++;
			if(menuIndex > optionCount - 1) {
				menuIndex = 0;
			}
		} else if((pendingKeys & 0x20) == 32 /* Left */) {
			menuIndex --;
			if(menuIndex < 0) {
				menuIndex = optionCount - 1;
			}
		} else if((pendingKeys & 8) == 8 /* Select */) {
			exitRequested = false;
		} else if((pendingKeys & 16) == 16 /* Back */ || (pendingKeys & 4) == 4 /* Fire */) {
			if(menuIndex == 0) {
				exitRequested = false;
			} else if(menuIndex == 1) {
				exitRequested = false;
				exitToMenu();
				Game.promoScreenActive = false;
			}
		}
		// Clearing here makes each press act on one frame only.
		pendingKeys = 0;
		
		// The highlight band follows the chosen option: option 0 gives y 101 and option 1 gives y
		// 117, and the loop fills rows y to y + 8 in two alternating colours.
		int selectionY = 100 + menuIndex * 16 + 1;
		
		for(int i = selectionY; i <= selectionY + 7; i += 2) {
			Game.screenGraphics.setColor(-16777056);
			Game.screenGraphics.drawLine(0, i, 176, i);
			Game.screenGraphics.setColor(-16776961);
			Game.screenGraphics.drawLine(0, i + 1, 176, i + 1);
		}
		
		Game.mediumFont.setPaletteIndex(0);
		Game.boldFont.setPaletteIndex(2);
		
		// The highlighted option is drawn in boldFont, shifted one pixel from its mediumFont
		// position.
		if(menuIndex == 0) {
			Game.boldFont.drawText(Game.screenGraphics, Game.lookupString(0, 79), 88, 99, 17);
			Game.mediumFont.drawText(Game.screenGraphics, Game.lookupString(0, 80), 88, 116, 17);
		} else {
			Game.mediumFont.drawText(Game.screenGraphics, Game.lookupString(0, 79), 88, 100, 17);
			Game.boldFont.drawText(Game.screenGraphics, Game.lookupString(0, 80), 88, 115, 17);
		}
		// Anchors 36 and 40 pin the two labels to the bottom-left and bottom-right corners.
		Game.mediumFont.drawText(Game.screenGraphics, Game.lookupString(1, 1), 2, 203, 36);
		Game.mediumFont.drawText(Game.screenGraphics, Game.lookupString(0, 82), 174, 203, 40);
	}
	
	public final void openUrl(String url) {
		// A null URL, for example from a missing property, does nothing, and platformRequest
		// failures are swallowed.
		if(url == null) return;
		try {
			ChessMIDlet.instance.platformRequest(url);
		} catch (Exception e) {}
	}
}
