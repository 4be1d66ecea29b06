/*
 * Runs the in-game menu: a sliding list of seven entries and the screens it opens, which show hero
 * status, errands, forging, the inventory with money, equipment, skills, and a system panel for
 * saving, music and exit. The byte field state picks the screen (0 for the list, menuIndex + 1 for
 * a sub-screen), and handleKey, update and paint all branch on it. Entering a screen runs a loader
 * that sets shared layout fields such as listX, listY and nameFrame; leaving runs a release method
 * and then layoutMenu to restore the list's layout. The inventory, equipment and forge screens
 * read and change SaveData's item list directly.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All fields are public and shared between screens; listX, listY, cellWidth, cellHeight and
 * nameFrame are reassigned by whichever screen is entered, so a value read in paint code only fits
 * the screen that last set it.
 */
public final class EquipmentMenu {


    /**
     * 0 is the sliding list; 1 to 7 are the screens opened from menuIndex 0 to 6: 1 status, 2
     * errands, 3 forge, 4 inventory, 5 equipment, 6 skills, 7 system.
     */
    public byte state;
    /**
     * Highlighted list row, 0 to 6, wrapping at both ends; paintBackground also uses it to pick
     * the title row shown on a sub-screen.
     */
    public byte menuIndex;
    public Image background, title, titleFrame, dragonImage, okImage, cancelImage;
    public short titleY, titleWidth, titleCellHeight, titleFrameWidth, titleFrameHeight;
    public byte tabCount;
    public byte selectedRole;
    public Image nameFrame, skillNameImage;
    public short skillNameWidth, skillNameCellHeight;
    public short cellWidth, cellHeight;
    public short listY;
    public short listX;
    /**
     * Heroes from SaveData.getActiveHeroes(); selectedRole indexes this array and tabCount is its
     * length.
     */
    public PlayerActor[] roles;
    public short messageWidth, messageHeight;
    public short screenWidth;
    public short screenHeight;
    public Image materialFrame;
    public Image itemFrame;
    public Image itemIcon;
    public short itemSlotSize;
    public short slotPaddingX;
    public short slotPaddingY;
    /**
     * Copied from listX and listY in initImages before layoutMenu overwrites those, so the
     * inventory, equipment and forge grids keep the origin (3, 52).
     */
    public short gridX, gridY;
    public short itemIconSize;
    public byte gridCols;
    public byte gridRows;
    public byte iconCols;
    public short itemIndex;
    public byte slotInset;
    public short menuItemHeight;
    public short menuHalfWidth;
    public short menuBackWidth;
    public Image menuBack;
    public Image menuStr;
    public Image menuFrame;
    /**
     * Horizontal offset of the list panel: it starts at -menuBackWidth, fully off the left edge,
     * and update moves it by slideStep each frame up to 0 on fade-in or back down to
     * -menuBackWidth on fade-out.
     */
    public short menuSlide;
    public int slideStep = 6;
    public boolean fadeIn, fadeOut;
    /**
     * While true, handleKey returns at once; it is set during slides and while the save notice
     * shows, and update clears it when the slide or the timer ends.
     */
    public boolean inputLocked;
    public short listWidth;
    public short listRowHeight;
    public byte skillCursor;
    public byte visibleRows;
    public short textX, textY, textWidth;
    public short listExtraHeight;
    public Image numberFont;
    public Image barImage;
    public short statusX;
    public short statusY;
    public short rowSpacing;
    public short barWidth, barHeight;
    public short portraitX;
    public short portraitY;
    public short portraitWidth, portraitHeight;
    public Image portraitImage;
    public Image headFrame;
    public Image huabianImage;
    public short detailX;
    public short detailY;
    public short statusStrWidth, statusLabelHeight;
    public short columnWidth, rowGap;
    public Image statusStrImage;
    public Image levelImage;
    public Image levelNumImage;
    public Image arrowImage;
    /**
     * Selected recipe row, 0 to 7; forge() also passes it as the first argument to createItem and
     * uses it to choose which base stats to drop.
     */
    public byte forgeRecipeIndex;
    /**
     * Index into materialSlots; the extra value materialSlots.length stands for the forge button.
     */
    public byte slotCursor;
    /**
     * Frames the save notice has been shown; update clears the notice once it passes 20.
     */
    public int closeTimer;
    public byte materialCursor;
    public boolean saved;
    // Each entry encodes a material slot as column + 10 * row.
    public byte[] materialSlots;
    public byte dialogSubOption;
    public byte dialogOption;
    public byte dialogStep;
    /**
     * Parallel to materialSlots: forgeItems[i] is the item placed in slot i, or null while that
     * slot is empty.
     */
    public UnitData[] forgeItems;
    /**
     * Items offered in the picking grid, rebuilt by filterCandidates for forging or
     * filterCandidatesBySlot for equipment, and indexed by materialCursor or pickCursor.
     */
    public UnitData[] candidates;
    /**
     * Eight rows of six bytes from /data/forge.bin; bytes 0 to 4 give how many slots each of the
     * five material columns needs, and byte 5 is a column number that paintForge compares with.
     */
    public byte[][] forgeRecipes;
    public Image[] starImages;
    public Image equipFrame;
    public Image equipNameImage;
    public Image materialNameImage;
    public Image forgeImage;
    public short forgeX, forgeY;
    public short forgeImageWidth, forgeImageHeight;
    public String message;
    public short slotSpacing;
    public short gridStartX, gridStartY;
    public short padding;
    public short panelX, panelY;
    public short panelWidth, panelHeight;
    public short rowHeight;
    public short nameWidth, nameCellHeight;
    /**
     * Frames left for the forge result message; update decrements it while forgeStep is 3.
     */
    public short messageTimer;
    /**
     * 0 chooses a recipe, 1 moves among the material slots and the forge button, 2 chooses an item
     * for a slot, 3 shows the result message.
     */
    public byte forgeStep;
    public Image equipHeader;
    public Image arrowHead;
    // x, y pairs of the four equipment slots inside the equip panel
    public static final short[] slotPositions = {67, 38, 34, 85, 106, 106, 54, 146};
    /**
     * 0 while moving among a hero's four slots, 1 while choosing a replacement from candidates.
     */
    public byte equipStep;
    public byte slotIndex;
    public byte pickCursor;
    public byte taskCursor;
    public Image musicMenuImage;
    public Image exitMenuImage;
    public Image systemMenuImage;
    public short sysMenuHeight;
    public short musicMenuHeight;
    /**
     * x of the system panel; it slides from 0 to menuBackWidth, and because paint draws the list
     * over it the panel appears from under the list.
     */
    public short slideOffset;

    /**
     * The order matters: layoutMenu reads menuBack, menuBackWidth, menuHalfWidth and
     * menuItemHeight, which loadMenuImages sets, and it overwrites the listX and listY values that
     * initImages used to seed gridX and gridY.
     */
    public EquipmentMenu() {
        initImages();
        loadMenuImages();
        layoutMenu();
    }

    private void initImages() {
        // Layout assumes a fixed 240 x 320 screen; several paint methods also use the literal 120
        // as its horizontal centre.
        screenWidth = 240;
        screenHeight = 320;
        state = (byte) 0;
        background = GameUtil.loadImage("/frame/frame1.png");
        titleY = 14;
        title = GameUtil.loadImage("/frame/title.png");
        titleFrame = GameUtil.loadImage("/frame/titleframe.png");
        dragonImage = GameUtil.loadImage("/frame/dragon.png");
        okImage = GameUtil.loadImage("/frame/ok.png");
        cancelImage = GameUtil.loadImage("/frame/cancel.png");
        titleFrameWidth = (short) titleFrame.getWidth();
        titleFrameHeight = (short) titleFrame.getHeight();
        titleWidth = (short) title.getWidth();
        // title.png holds six rows of equal height stacked vertically; paintBackground clips to
        // one of them.
        titleCellHeight = (short) (title.getHeight() / 6);

        skillNameImage = GameUtil.loadImage("/frame/skillname.png");
        skillNameWidth = (short) skillNameImage.getWidth();
        // Four name rows stacked vertically, picked by a hero's portraitIndex - 1 in the tab
        // strips.
        skillNameCellHeight = (short) (skillNameImage.getHeight() / 4);

        materialFrame = GameUtil.loadImage("/frame/materialFrame.png");
        itemFrame = GameUtil.loadImage("/frame/itemframe.png");
        // Grid cells are square, with the width of materialFrame as their side.
        itemSlotSize = (short) materialFrame.getWidth();
        gridCols = 3;
        gridRows = 8;
        listX = 3;
        listY = 52;
        gridX = listX;
        gridY = listY;
        slotPaddingX = 4;
        slotPaddingY = 7;
        itemIcon = GameUtil.loadImage("/sys/itemicon.png");
        slotInset = 2;
        iconCols = 8;
        // The icon sheet has iconCols (8) icons per row; an item's 1-based iconId maps to column
        // (iconId - 1) % 8 and row (iconId - 1) / 8, so iconId 10 is column 1, row 1.
        itemIconSize = (short) (itemIcon.getWidth() / iconCols);
        numberFont = GameUtil.loadImage("/frame/num1.png");
        roles = SaveData.getActiveHeroes();
        tabCount = (byte) roles.length;
        messageWidth = 180;
        messageHeight = 60;

    }

    /**
     * Prepares the forge screen: a panel on the left listing eight recipes and five material
     * columns to its right. With listY 52, padding 10 and, for example, a 20-pixel cellHeight,
     * panelHeight is 320 - 52 - 20 - 20 = 228 and each recipe row gets 228 / 8 = 28 pixels.
     */
    private void loadForgeImages() {
        nameFrame = GameUtil.loadImage("/frame/nameframe1.png");
        equipFrame = GameUtil.loadImage("/frame/biankuang.png");
        equipNameImage = GameUtil.loadImage("/frame/equipName.png");
        materialNameImage = GameUtil.loadImage("/frame/materialName.png");
        forgeImage = GameUtil.loadImage("/frame/forge.png");
        cellWidth = (short) (nameFrame.getWidth() / 2);
        cellHeight = (short) nameFrame.getHeight();
        nameWidth = (short) equipNameImage.getWidth();
        nameCellHeight = (short) (equipNameImage.getHeight() / 8);
        listX = 13;
        listY = 52;
        padding = 10;
        panelWidth = (short) equipFrame.getWidth();
        panelHeight = (short) (screenHeight - listY - cellHeight - padding * 2);
        panelX = listX;
        panelY = (short) (listY + cellHeight);
        rowHeight = (short) (panelHeight / 8);
        // Splits the width right of the panel, less two paddings, into five equal columns;
        // gridStartX is the centre of the first, so column c is centred at gridStartX + c *
        // slotSpacing.
        slotSpacing = (short) ((screenWidth - panelX - panelWidth - padding * 2) / 5);
        gridStartX = (short) (slotSpacing / 2 + padding + panelX + panelWidth);
        gridStartY = (short) (slotSpacing / 2 + listY + cellHeight);
        forgeImageWidth = (short) forgeImage.getWidth();
        forgeImageHeight = (short) forgeImage.getHeight();
        // Centres the forge button between the panel's right edge plus padding and the screen's
        // right edge: the midpoint of those two x values minus half the button width.
        forgeX = (short) ((240 + listX + padding + panelWidth - forgeImageWidth) / 2);
        forgeY = 255;
        forgeStep = (byte) 0;
        forgeRecipeIndex = (byte) 0;
        forgeRecipes = new byte[8][6];
        // Reads eight records; before each record's six bytes GameUtil.readHeader consumes its own
        // part of the stream, so the resource must keep this layout or every later byte shifts.
        InputStream is = (getClass()).getResourceAsStream("/data/forge.bin");

        for (int recipe = 0; recipe < 8; recipe++) {
            GameUtil.readHeader(is);

            for (int column = 0; column < 6; column++) {
                forgeRecipes[recipe][column] = GameUtil.readByte(is);
            }
        }
        try {
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Three sparkle frames passed to GameUtil.drawSparkle to mark the active slot or the forge
        // button.
        starImages = new Image[3];

        for (int i = 0; i < 3; i++) {
            starImages[i] = GameUtil.loadImage("/frame/star" + i + ".png");
        }
    }

    /**
     * Builds candidates for the slot under slotCursor. The slot's column is
     * materialSlots[slotCursor] % 10, and an item fits when its kind minus 8 equals that column,
     * so column 0 takes kind 8 and column 4 takes kind 12. Items already placed in a slot, matched
     * with equals against forgeItems, are left out so one item cannot fill two slots.
     */
    private void filterCandidates() {

        Vector matches = new Vector();
        for (int i = 0; SaveData.items != null && i < SaveData.items.length; i++) {
            GameUtil.log("type = " + SaveData.items[i].kind);
            if (SaveData.items[i].kind - 8 == materialSlots[slotCursor] % 10) {
                boolean repeat = false;
                for (int j = 0; j < forgeItems.length; j++) {
                    if (SaveData.items[i].equals(forgeItems[j])) {
                        repeat = true;
                        break;
                    }
                }
                if (!repeat) {
                    matches.addElement(SaveData.items[i]);
                }
            }
        }

        GameUtil.log("show length = " + matches.size());
        // copyInto keeps SaveData.items order; with no match candidates is a zero-length array,
        // which the key and paint code test with length == 0.
        candidates = new UnitData[matches.size()];
        matches.copyInto(candidates);
    }

    /**
     * Lists items whose kind equals the entry of the selected hero's slotKinds for slotIndex;
     * nothing is excluded, because equipping moves the chosen item out of SaveData.items.
     */
    private void filterCandidatesBySlot() {
        Vector matches = new Vector();
        GameUtil.log("showType =" + roles[selectedRole].slotKinds[slotIndex]);
        for (int i = 0; SaveData.items != null && i < SaveData.items.length; i++) {
            if (SaveData.items[i].kind == roles[selectedRole].slotKinds[slotIndex]) {
                matches.addElement(SaveData.items[i]);
            }
        }

        GameUtil.log("show length = " + matches.size());
        candidates = new UnitData[matches.size()];
        matches.copyInto(candidates);
    }

    /**
     * Starts the slide-in: the panel begins fully off the left edge and input stays locked until
     * update brings menuSlide to 0. menustr.png holds two columns of seven rows; paintMenu draws
     * the right column as the plain list and copies the selected row from the left column.
     */
    private void loadMenuImages() {
        fadeIn = true;
        inputLocked = true;
        menuIndex = (byte) 0;
        menuBack = GameUtil.loadImage("/frame/menuback.png");
        menuFrame = GameUtil.loadImage("/frame/menuframe.png");
        menuStr = GameUtil.loadImage("/frame/menustr.png");
        menuBackWidth = (short) menuBack.getWidth();
        menuHalfWidth = (short) (menuStr.getWidth() >> 1);
        menuItemHeight = (short) (menuStr.getHeight() / 7);
        menuSlide = (short) (-menuBackWidth);
    }

    /**
     * Centres the list text inside menuBack; the shift binds looser than the minus, so listX is
     * (menuBackWidth - menuHalfWidth) / 2, for example (120 - 80) >> 1 = 20. Sub-screens change
     * listX and listY, which is why the exits from states 1 to 6 call this again.
     */
    private void layoutMenu() {
        listX = (short) (menuBackWidth - menuHalfWidth >> 1);
        listY = (short) (menuBack.getHeight() - menuItemHeight * 7 >> 1);
    }

    /**
     * nameFrame holds two cells side by side, unselected on the left and selected on the right, so
     * cellWidth is half its width. The equipment image is centred horizontally, and slotPositions
     * are offsets from its top-left corner at (listX, listY + cellHeight).
     */
    private void loadEquipImages() {
        nameFrame = GameUtil.loadImage("/frame/nameframe.png");
        arrowHead = GameUtil.loadImage("/frame/arr.png");
        arrowHead.getWidth();
        cellWidth = (short) (nameFrame.getWidth() / 2);
        cellHeight = (short) nameFrame.getHeight();
        equipHeader = GameUtil.loadImage("/frame/equip.png");
        listY = 52;
        listX = (short) ((screenWidth - equipHeader.getWidth()) / 2);
        slotIndex = (byte) 0;
        pickCursor = (byte) 0;
    }

    /**
     * Sets fixed pixel positions for the status screen: three bars at statusY and the next two
     * rowSpacing steps, and a grid of stat labels from (detailX, detailY) with columns columnWidth
     * apart and rows rowGap apart. portraitImage has four cells in a row, statusStrImage twelve
     * label rows.
     */
    private void loadStatusImages() {
        barImage = GameUtil.loadImage("/frame/bar.png");
        GameUtil.loadImage("/sys/slash.png");
        headFrame = GameUtil.loadImage("/frame/headframe.png");
        statusX = 11;
        statusY = 69;
        rowSpacing = 29;
        barWidth = 55;
        barHeight = 9;
        portraitX = 125;
        portraitY = 23;
        portraitImage = GameUtil.loadImage("/frame/rolehead.png");
        huabianImage = GameUtil.loadImage("/frame/huabian.png");
        statusStrImage = GameUtil.loadImage("/frame/statusstr.png");
        levelImage = GameUtil.loadImage("/frame/level.png");
        levelNumImage = GameUtil.loadImage("/frame/levelnum.png");
        arrowImage = GameUtil.loadImage("/frame/arrow.png");
        detailX = 22;
        detailY = 181;
        columnWidth = 69;
        rowGap = 48;
        statusStrWidth = (short) statusStrImage.getWidth();
        statusLabelHeight = (short) (statusStrImage.getHeight() / 12);
        portraitWidth = (short) (portraitImage.getWidth() / 4);
        portraitHeight = (short) portraitImage.getHeight();
    }

    /**
     * Five list rows of 20 pixels below the hero tabs, with the description 20 pixels under the
     * last row: for a 20-pixel cellHeight, textY = 52 + 100 + 20 + 20 = 192. listWidth leaves
     * listX on each side, 240 - 34 = 206.
     */
    private void layoutSkillList() {
        nameFrame = GameUtil.loadImage("/frame/nameframe.png");
        cellWidth = (short) (nameFrame.getWidth() / 2);
        cellHeight = (short) nameFrame.getHeight();

        listY = 52;
        listX = 17;
        visibleRows = 5;
        listRowHeight = 20;
        listWidth = (short) (screenWidth - 2 * listX);
        textWidth = 150;
        listExtraHeight = 130;
        textX = (short) ((screenWidth - textWidth) / 2);
        textY = (short) (listY + listRowHeight * visibleRows
                + cellHeight + 20);


    }

    /**
     * Same geometry as layoutSkillList, so paintTasks draws the same row lines and highlight as
     * the skill list.
     */
    private void layoutTaskList() {
        nameFrame = GameUtil.loadImage("/frame/nameframe.png");
        cellWidth = (short) (nameFrame.getWidth() / 2);
        cellHeight = (short) nameFrame.getHeight();

        listY = 52;
        listX = 17;
        visibleRows = 5;
        listRowHeight = 20;
        listWidth = (short) (screenWidth - 2 * listX);
        textWidth = 150;
        listExtraHeight = 130;
        textX = (short) ((screenWidth - textWidth) / 2);
        textY = (short) (listY + listRowHeight * visibleRows
                + cellHeight + 20);
        
        
    }

    /**
     * Sorts SaveData.items in place before the inventory shows, so itemIndex refers to positions
     * in the sorted order; moneyframe.png is one cell, so cellWidth is its full width.
     */
    private void loadMoneyImages() {
        nameFrame = GameUtil.loadImage("/frame/moneyframe.png");
        cellWidth = (short) nameFrame.getWidth();
        cellHeight = (short) nameFrame.getHeight();
        SaveData.sortItems(SaveData.items);
    }

    /**
     * Must run while listY still holds the list value from layoutMenu, because both panel heights
     * add that value twice as top and bottom margins. dialogStep, dialogOption and slideOffset
     * reset so the panel opens on its first entry at the start of its slide.
     */
    private void loadSystemImages() {
        fadeIn = true;
        inputLocked = true;
        dialogStep = (byte) 0;
        dialogOption = (byte) 0;
        slideOffset = 0;
        musicMenuImage = GameUtil.loadImage("/frame/ifmusic.png");
        systemMenuImage = GameUtil.loadImage("/frame/menusys.png");
        exitMenuImage = GameUtil.loadImage("/frame/ifexit.png");
        sysMenuHeight = (short) (systemMenuImage.getHeight() + 2 * listY);
        musicMenuHeight = (short) (musicMenuImage.getHeight() + 2 * listY);
    }

    /**
     * Runs once the list has slid away after the fade-out; drops the images and roles from
     * initImages, so painting any screen afterwards would need them loaded again.
     */
    private void releaseMainImages() {
        background = null;
        title = null;
        titleFrame = null;
        dragonImage = null;
        okImage = null;
        cancelImage = null;
        skillNameImage = null;
        materialFrame = null;
        itemFrame = null;
        itemIcon = null;
        numberFont = null;
        roles = null;
    }

    private void releaseEquipImages() {
        nameFrame = null;
        arrowHead = null;
        equipHeader = null;
    }

    private void releaseMenuImages() {
        menuBack = null;
        menuFrame = null;
        menuStr = null;
    }

    private void releaseStatusImages() {
        barImage = null;
        headFrame = null;
        statusStrImage = null;
        huabianImage = null;
        portraitImage = null;
        levelImage = null;
        levelNumImage = null;
        arrowImage = null;
        
        
    }

    private void releaseSystemImages() {
        musicMenuImage = null;
        exitMenuImage = null;
        systemMenuImage = null;
    }

    /**
     * nameFrame is shared by the forge, inventory, equipment, skill and errand screens; each
     * release only clears the field, and the next screen's loader loads the file it needs.
     */
    private void releaseMoneyImage() {
        nameFrame = null;
    }

    private void releaseSkillNameFrame() {
        nameFrame = null;
    }

    private void releaseTaskNameFrame() {
        nameFrame = null;
    }

    /**
     * Clears the forge images, the star frames and the recipe table; materialSlots, forgeItems and
     * candidates are left as they are.
     */
    private void releaseForgeImages() {
        nameFrame = null;
        equipFrame = null;
        equipNameImage = null;
        materialNameImage = null;
        forgeImage = null;
        forgeRecipes = null;

        for (int i = 0; i < 3; i++) {
            starImages[i] = null;
        }
        starImages = null;
    }

    /**
     * Entry point for key presses, ignored while inputLocked. In state 0, UP and DOWN wrap
     * menuIndex over 0 to 6, FIRE enters state menuIndex + 1 after running that screen's loader,
     * and the action equal to ActionMapper.keyCodes[6] starts the fade-out. States 1 and 2 are
     * handled here; states 3 to 7 go to their own handlers.
     */
    public final void handleKey(int keyState) {
        if (inputLocked) {
            return;
        }
        

        int action = ActionMapper.mapKey(keyState);
        if (state == 0) {
            if (action == Canvas.DOWN) {
                GameUtil.log("menuIndex = " + menuIndex);
                ++menuIndex;
                if (menuIndex > 6) {
                    menuIndex = (byte) 0;
                }
            } else if (action == Canvas.UP) {
                GameUtil.log("menuIndex = " + menuIndex);
                --menuIndex;
                if (menuIndex < 0) {
                    menuIndex = (byte) 6;
                }
            } else if (action == Canvas.FIRE) {
                // Example: with menuIndex 2, FIRE sets state 3 and loadForgeImages runs in the
                // same key press, since the next paint already reads the forge images.
                state = (byte) (menuIndex + 1);
                switch (state) {
                    case 1:
                        loadStatusImages();
                        break;
                    case 2:
                        layoutTaskList();
                        break;
                    case 3:
                        loadForgeImages();
                        break;
                    case 4:
                        loadMoneyImages();
                        break;
                    case 5:
                        loadEquipImages();
                        break;
                    case 6:
                        layoutSkillList();
                        break;
                    case 7:
                        loadSystemImages();
                }
            } else if (action == ActionMapper.keyCodes[6]) {
                // Only starts the slide; update finishes it, sets gameScene.subState to 1 and
                // releases the images.
                fadeOut = true;
                inputLocked = true;
            }
        } else if (state == 1) {
            // Hero switching clamps instead of wrapping, so RIGHT on the last hero stays there.
            if (action == Canvas.RIGHT) {
                ++selectedRole;
                if (selectedRole > tabCount - 1) {
                    selectedRole = (byte) (tabCount - 1);
                }
            } else if (action == Canvas.LEFT) {
                --selectedRole;
                if (selectedRole < 0) {
                    selectedRole = (byte) 0;
                }
            } else if (action == ActionMapper.keyCodes[6]) {
                // Back to the list: selectedRole resets, the status images are dropped and
                // layoutMenu reruns before the next paint.
                selectedRole = (byte) 0;
                state = (byte) 0;
                releaseStatusImages();
                layoutMenu();
            }
        } else if (state == 6) {
            handleSkillKey(keyState);
        } else if (state == 5) {
            handleEquipKey(keyState);
        } else if (state == 4) {
            handleItemKey(keyState);
        } else if (state == 3) {
            handleForgeKey(keyState);
        } else if (state == 2) {
            // The errand cursor moves only when SaveData.errands exists and is clamped to its last
            // index; paintTasks scrolls to keep it visible.
            if (action == Canvas.UP) {
                if (SaveData.errands == null) {
                    return;
                }
                --taskCursor;
                if (taskCursor < 0) {
                    taskCursor = (byte) 0;
                }
            } else if (action == Canvas.DOWN) {
                if (SaveData.errands == null) {
                    return;
                }
                ++taskCursor;
                if (taskCursor >= SaveData.errands.length) {
                    taskCursor = (byte) (SaveData.errands.length - 1);
                }
            } else if (action == ActionMapper.keyCodes[6]) {
                taskCursor = (byte) 0;
                state = (byte) 0;
                releaseTaskNameFrame();
                layoutMenu();
            }
        } else if (state == 7) {
            handleSystemKey(keyState);
        }
    }

    /**
     * Three levels keyed by dialogStep: 0 moves dialogOption over three entries with wrapping and
     * FIRE opens step dialogOption + 1; 1 is the save notice, timed by update; 2 is the music
     * on/off choice; 3 is the exit confirmation. Both two-entry sub-choices wrap and return to
     * step 0 on the keyCodes[6] action.
     */
    private void handleSystemKey(int keyState) {
        int action = ActionMapper.mapKey(keyState);

        if (dialogStep == 0) {
            if (action == Canvas.DOWN) {
                ++dialogOption;
                if (dialogOption > 2) {
                    dialogOption = (byte) 0;
                }
            } else if (action == Canvas.UP) {
                --dialogOption;
                if (dialogOption < 0) {
                    dialogOption = (byte) 2;
                }
            } else if (action == Canvas.FIRE) {
                dialogStep = (byte) (dialogOption + 1);
                dialogSubOption = (byte) 0;
                if (dialogStep == 1) {
                    // The result of saveGame decides whether paintSystemMenu shows the success
                    // box; either way input stays locked until update has counted past 20 frames.
                    saved = SaveData.saveGame();
                    inputLocked = true;
                }
            } else if (action == ActionMapper.keyCodes[6]) {
                fadeOut = true;
                inputLocked = true;
            }
        } else if (dialogStep == 2) {
            if (action == Canvas.DOWN) {
                ++dialogSubOption;
                if (dialogSubOption > 1) {
                    dialogSubOption = (byte) 0;
                }
            } else if (action == Canvas.UP) {
                --dialogSubOption;
                if (dialogSubOption < 0) {
                    dialogSubOption = (byte) 1;
                }
            } else if (action == Canvas.FIRE) {
                // Option 0 sets musicOn and calls play only when nothing is playing; option 1
                // clears musicOn and calls stop only when playing. Both go back to the three
                // system entries.
                if (dialogSubOption == 0) {
                    GameScreen.instance.musicOn = true;
                    if (!GameScreen.instance.music.isPlaying()) {
                        GameScreen.instance.music.play();
                    }
                    dialogStep = (byte) 0;
                } else if (dialogSubOption == 1) {
                    GameScreen.instance.musicOn = false;
                    if (GameScreen.instance.music.isPlaying()) {
                        GameScreen.instance.music.stop();
                    }
                    dialogStep = (byte) 0;
                }
            } else if (action == ActionMapper.keyCodes[6]) {
                dialogStep = (byte) 0;
            }
        } else if (dialogStep == 3) {
            if (action == Canvas.DOWN) {
                ++dialogSubOption;
                if (dialogSubOption > 1) {
                    dialogSubOption = (byte) 0;
                }
            } else if (action == Canvas.UP) {
                --dialogSubOption;
                if (dialogSubOption < 0) {
                    dialogSubOption = (byte) 1;
                }
            } else if (action == Canvas.FIRE) {
                // Option 0 hands control to GameScreen.instance.showMenu(); option 1 returns to
                // the three system entries.
                if (dialogSubOption == 0) {
                    GameScreen.instance.showMenu();
                } else if (dialogSubOption == 1) {
                    dialogStep = (byte) 0;
                }
            } else if (action == ActionMapper.keyCodes[6]) {
                dialogStep = (byte) 0;
            }
        }
    }

    /**
     * LEFT and RIGHT change hero with clamping and reset skillCursor to 0, so it never points past
     * a shorter skill list. DOWN is taken only when the hero has skills and stops at the last one;
     * UP stops at 0.
     */
    private void handleSkillKey(int keyState) {

        int action;
        if ((action = ActionMapper.mapKey(keyState)) == Canvas.RIGHT) {
            ++selectedRole;
            if (selectedRole > tabCount - 1) {
                selectedRole = (byte) (tabCount - 1);
            }
            skillCursor = (byte) 0;
        } else if (action == Canvas.LEFT) {
            --selectedRole;
            if (selectedRole < 0) {
                selectedRole = (byte) 0;
            }
            skillCursor = (byte) 0;
        } else if (action == Canvas.DOWN && roles[selectedRole].skills != null) {
            ++skillCursor;
            if (skillCursor > roles[selectedRole].skills.length - 1) {
                skillCursor = (byte) (roles[selectedRole].skills.length - 1);
            }
        } else if (action == Canvas.UP) {
            --skillCursor;
            if (skillCursor < 0) {
                skillCursor = (byte) 0;
            }
        } else if (action == ActionMapper.keyCodes[6]) {
            state = (byte) 0;
            selectedRole = (byte) 0;
            skillCursor = (byte) 0;
            releaseSkillNameFrame();
            layoutMenu();
        }
    }

    /**
     * Handles forgeStep 0 to 2; step 3 is ended by update, not by keys. In step 0, UP and DOWN
     * clamp forgeRecipeIndex to 0..7 and FIRE expands the recipe into material slots. In step 1
     * the cursor covers every slot plus the forge button. In step 2 it moves over the candidate
     * grid, gridCols wide.
     */
    private void handleForgeKey(int keyState) {
        int action = ActionMapper.mapKey(keyState);
        if (forgeStep == 0) {
            if (action == Canvas.DOWN) {
                forgeRecipeIndex++;
                if (forgeRecipeIndex > 7) {
                    forgeRecipeIndex = 7;
                    return;
                }
            } else if (action == Canvas.UP) {
                forgeRecipeIndex--;
                if (forgeRecipeIndex < 0) {
                    forgeRecipeIndex = 0;
                    return;
                }
            } else if (action == Canvas.FIRE) {
                // Sums the five column counts to size materialSlots and forgeItems, then lists the
                // slots column by column as column + 10 * row. Example: counts 2, 0, 1, 0, 1 give
                // four slots 0, 10, 2, 4, meaning column 0 rows 0 and 1, column 2 row 0, column 4
                // row 0.
                int i = 0;
                for (int column = 0; column < 5; column++) {
                    i += forgeRecipes[forgeRecipeIndex][column];
                }
                this.materialSlots = new byte[i];
                this.forgeItems = new UnitData[i];
                i = 0;
                for (int column = 0; column < 5; column++) {
                    for (int row = 0;
                            row < this.forgeRecipes[this.forgeRecipeIndex][column];
                            row++) {
                        this.materialSlots[i++] = (byte) (column + row * 10);
                    }
                }
                forgeStep = (byte) 1;
                return;

            } else if (action == ActionMapper.keyCodes[6]) {
                selectedRole = (byte) 0;
                state = (byte) 0;
                releaseForgeImages();
                layoutMenu();
                return;
            }
        } else if (forgeStep == 1) {
            // DOWN may go one past the last slot, to materialSlots.length, which selects the forge
            // button; UP stops at 0.
            if (action == Canvas.DOWN) {
                slotCursor++;
                if (slotCursor > this.materialSlots.length) {
                    slotCursor = (byte) this.materialSlots.length;
                    return;
                }
            } else if (action == Canvas.UP) {
                slotCursor--;
                if (slotCursor < 0) {
                    slotCursor = (byte) 0;
                    return;
                }
            } else {
                int i;
                // LEFT steps back until it leaves the current column, landing on the last slot of
                // the previous column. With slots 0, 10, 2, 4 and the cursor at index 2 (column
                // 2), index 2 matches, index 1 holds 10 in column 0, so it stops at 1. At index 0
                // it stays; on the forge button nothing happens.
                if (action == Canvas.LEFT) {
                    if (slotCursor > this.materialSlots.length - 1) {
                        return;
                    }
                    i = materialSlots[slotCursor] % 10;
                    for (;
                            slotCursor > 0
                            && materialSlots[slotCursor] % 10 == i;
                            slotCursor--) {
                    }
                    return;

                }
                // RIGHT steps forward until it enters another column, landing on that column's
                // first slot: from index 0 in the example it passes index 1, also column 0, and
                // stops at index 2. It never moves onto the button.
                if (action == Canvas.RIGHT) {
                    if (slotCursor > this.materialSlots.length - 1) {
                        return;
                    }
                    i = materialSlots[slotCursor] % 10;
                    for (;
                            slotCursor < this.materialSlots.length - 1
                            && this.materialSlots[slotCursor] % 10 == i;
                            slotCursor++) {
                    }
                    return;
                }
                // filterCandidates must run before forgeStep becomes 2, because that step's keys
                // and paintForge read candidates.
                if (action == Canvas.FIRE) {
                    if (slotCursor < this.materialSlots.length) {
                        filterCandidates();
                        forgeStep = (byte) 2;
                        return;
                    }
                    // the cursor past the last slot stands on the forge button
                    if (slotCursor == this.materialSlots.length) {
                        forge();
                        return;
                    }

                } else if (action == ActionMapper.keyCodes[6]) {
                    // Backing out discards the slot layout and any placed items; SaveData has not
                    // changed yet, since materials leave the inventory only in forge().
                    slotCursor = (byte) 0;
                    forgeItems = null;
                    materialSlots = null;
                    forgeStep = (byte) 0;
                    return;
                }
            }
        } else if (forgeStep == 2) {
            // RIGHT clamps to the last candidate, or 0 with none; UP and DOWN move a whole grid
            // row of gridCols (3) and are undone if the result leaves the list. Example with 7
            // candidates: DOWN from 5 gives 8, past index 6, so it returns to 5.
            if (action == Canvas.RIGHT) {
                materialCursor++;
                if (materialCursor > candidates.length - 1) {
                    materialCursor = (byte) (candidates.length - 1);
                    if (materialCursor < 0) {
                        materialCursor = (byte) 0;
                        return;
                    }
                }
            } else if (action == Canvas.LEFT) {
                materialCursor--;
                if (materialCursor < 0) {
                    materialCursor = (byte) 0;
                    return;
                }
            } else if (action == Canvas.UP) {
                materialCursor -= gridCols;
                if (materialCursor < 0) {
                    materialCursor += gridCols;
                    return;
                }
            } else if (action == Canvas.DOWN) {
                materialCursor += gridCols;
                if (materialCursor > candidates.length - 1) {
                    materialCursor -= gridCols;
                    return;
                }
            } else if (action == Canvas.FIRE) {
                // Places the chosen candidate in the slot under slotCursor, replacing an earlier
                // choice, and drops candidates; the item stays in SaveData.items until forge()
                // removes it.
                if (candidates.length == 0) {
                    return;
                }
                GameUtil.log("showMaterial length = " + this.candidates.length);
                this.forgeItems[this.slotCursor] = this.candidates[this.materialCursor];
                this.materialCursor = (byte) 0;
                this.forgeStep = (byte) 1;
                this.candidates = null;
                return;

            } else if (action == ActionMapper.keyCodes[6]) {
                forgeStep = (byte) 1;
            }
        }
    }

    /**
     * The keyCodes[6] action leaves even when the inventory is empty; other keys need
     * SaveData.items. LEFT and RIGHT move one item with clamping; UP and DOWN move gridCols items
     * and are undone if out of range. Example with 10 items and itemIndex 8: DOWN gives 11, past
     * 9, so it goes back to 8.
     */
    private void handleItemKey(int keyState) {
        int action;
        if ((action = ActionMapper.mapKey(keyState)) == ActionMapper.keyCodes[6]) {
            selectedRole = (byte) 0;
            state = (byte) 0;
            releaseMoneyImage();
            layoutMenu();
            return;
        }
        if (SaveData.items == null) {
            return;
        }
        if (action == Canvas.LEFT) {
            --itemIndex;
            if (itemIndex < 0) {
                itemIndex = (short) 0;
            }
        } else if (action == Canvas.RIGHT) {
            ++itemIndex;
            if (itemIndex > SaveData.items.length - 1) {
                itemIndex = (short) (SaveData.items.length - 1);
                if (itemIndex < 0) {
                    itemIndex = (short) 0;
                    return;
                }
            }
        } else if (action == Canvas.UP) {

            itemIndex -= gridCols;
            if (itemIndex < 0) {
                itemIndex += gridCols;
                return;
            }
        } else if (action == Canvas.DOWN) {

            itemIndex += gridCols;
            if (itemIndex > SaveData.items.length - 1) {
                itemIndex -= gridCols;
            }
        }
    }

    /**
     * In equipStep 0, LEFT and RIGHT change hero and reset slotIndex, UP and DOWN clamp slotIndex
     * to 0..3, FIRE opens the picker for that slot, and KEY_NUM0 returns the equipped item to
     * SaveData and empties the slot.
     */
    private void handleEquipKey(int keyState) {
        int action = ActionMapper.mapKey(keyState);
        if (equipStep == 0) {
            if (action == ActionMapper.keyCodes[6]) {
                selectedRole = (byte) 0;
                state = (byte) 0;
                // Bonuses are recomputed for every hero only when this screen is left, after all
                // equipment changes made here.
                for (int i = 0; i < roles.length; i++) {
                    roles[i].updateBonuses();
                }
                releaseEquipImages();
                layoutMenu();
                return;
            } else if (action == Canvas.LEFT) {
                selectedRole--;
                if (selectedRole < 0) {
                    selectedRole = (byte) 0;
                }
                slotIndex = (byte) 0;
                return;
            } else if (action == Canvas.RIGHT) {
                selectedRole++;
                if (selectedRole > roles.length - 1) {
                    selectedRole = (byte) (roles.length - 1);
                }
                slotIndex = (byte) 0;
                return;
            } else if (action == Canvas.UP) {
                slotIndex--;
                if (slotIndex < 0) {
                    slotIndex = (byte) 0;
                    return;
                }
            } else if (action == Canvas.DOWN) {
                slotIndex++;
                if (slotIndex > 3) {
                    slotIndex = (byte) 3;
                    return;
                }
            } else if (action == Canvas.FIRE) {
                filterCandidatesBySlot();
                equipStep = (byte) 1;
                pickCursor = (byte) 0;
                return;
            } else if (action == Canvas.KEY_NUM0 && roles[selectedRole].equipment[slotIndex] != null) {
                SaveData.addItem(roles[selectedRole].equipment[slotIndex]);
                roles[selectedRole].equipment[slotIndex] = null;
                return;
            }
        } else if (equipStep == 1) {
            // The back action resets pickCursor and returns to the slot view without changing any
            // equipment.
            if (action == ActionMapper.keyCodes[6]) {
                pickCursor = (byte) 0;
                equipStep = (byte) 0;
            }
            if (action == Canvas.LEFT) {
                pickCursor--;
                if (pickCursor < 0) {
                    pickCursor = (byte) 0;
                }
            } else if (action == Canvas.RIGHT) {
                pickCursor++;
                if (pickCursor > candidates.length - 1) {
                    pickCursor = (byte) (candidates.length - 1);
                    if (pickCursor < 0) {
                        pickCursor = (byte) 0;
                    }
                }
            } else if (action == Canvas.UP) {
                pickCursor -= gridCols;
                if (pickCursor < 0) {
                    pickCursor += gridCols;
                }
            } else if (action == Canvas.DOWN) {
                pickCursor += gridCols;
                if (pickCursor > candidates.length - 1) {
                    pickCursor -= gridCols;
                }
            }
            // Equipping needs a non-empty list and the hero's attrs[0] at least the item's
            // requiredLevel; otherwise FIRE does nothing. An item already in the slot goes back to
            // SaveData first, then the new one moves from SaveData into the slot.
            if (action == Canvas.FIRE) {
                if(candidates==null||candidates.length==0)
                    return;
                if(roles[selectedRole].attrs[0]<candidates[pickCursor].requiredLevel)
                    return;
                
                if(roles[selectedRole].equipment[slotIndex]!=null)
                    SaveData.addItem(roles[selectedRole].equipment[slotIndex]);
                roles[selectedRole].equipment[slotIndex]=candidates[pickCursor];
                SaveData.removeItem(candidates[pickCursor]);
                equipStep = (byte) 0;
                pickCursor=0;
            }
        }
    }

    /**
     * Runs once per frame. In state 0 it slides the list: fade-in stops at 0 and unlocks input,
     * fade-out stops at -menuBackWidth, sets gameScene.subState to 1 and releases images. With
     * slideStep 6 and a 120-pixel menuBack each slide takes 20 frames. State 3 counts down the
     * forge message; state 7 slides the system panel and times the save notice.
     */
    public final void update() {
        if (state == 0) {
            if (fadeIn) {
                menuSlide += slideStep;
                if (menuSlide >= 0) {
                    menuSlide = 0;
                    fadeIn = false;
                    inputLocked = false;
                }
            }
            if (fadeOut) {
                menuSlide -= slideStep;
                if (menuSlide <= -menuBackWidth) {
                    fadeOut = false;
                    inputLocked = false;
                    GameScreen.instance.gameScene.subState = 1;
                    releaseMainImages();
                    releaseMenuImages();

                    return;
                }
            }
        } else if (state == 1) {
        } else if (state == 6) {

        } else if (state == 5) {
        } else if (state == 4) {
        } else if (state == 3) {
            // 30 frames after forge() the message closes and the screen returns to recipe
            // selection; the next FIRE there rebuilds materialSlots and forgeItems.
            if (forgeStep == 3) {
                --messageTimer;
                if (messageTimer <= 0) {
                    forgeStep = (byte) 0;
                }
            }
        } else if (state == 2) {
        } else if (state == 7) {
            if (dialogStep == 0) {
                if (fadeIn) {
                    slideOffset += slideStep;
                    if (slideOffset >= menuBackWidth) {
                        slideOffset = menuBackWidth;
                        fadeIn = false;
                        inputLocked = false;
                    }
                }
                if (fadeOut) {
                    slideOffset -= slideStep;
                    // Sliding back under the list returns to state 0 without layoutMenu, which
                    // holds because the system screen leaves listX and listY as the list set them.
                    if (slideOffset <= 0) {
                        fadeOut = false;
                        inputLocked = false;
                        releaseSystemImages();
                        state = (byte) 0;
                    }
                }
            } else if (dialogStep == 1) {
                // closeTimer must pass 20, so the notice lasts 21 frames before saved clears and
                // input unlocks.
                ++this.closeTimer;
                if (this.closeTimer > 20) {
                    this.saved = false;
                    this.inputLocked = false;
                    this.closeTimer = 0;
                    this.dialogStep = (byte) 0;
                }
            }
        }
    }

    /**
     * States 1 to 6 get the full-screen frame, title and button images first. State 7 paints the
     * system panel before the list, so the list covers the panel's start position and the panel
     * appears to slide out from under it.
     */
    public final void paint(Graphics graphics) {
        graphics.setFont(Collision.defaultFont);
        if (state != 0 && state != 7) {
            paintBackground(graphics);
        }
        if (state == 0) {
            paintMenu(graphics);
        } else if (state == 1) {
            paintStatus(graphics);
        } else if (state == 6) {
            paintSkillList(graphics);
        } else if (state == 5) {
            paintEquipPanel(graphics);
        } else if (state == 4) {
            paintItems(graphics);
        } else if (state == 3) {
            paintForge(graphics);
        } else if (state == 2) {
            paintTasks(graphics);
        } else if (state == 7) {
            paintSystemMenu(graphics);
            paintMenu(graphics);
        }

    }

    /**
     * Draws the panel at menuSlide, the right half of menuStr as the plain column of seven
     * entries, the highlight frame centred on the panel (anchor 17 is HCENTER | TOP) at the
     * selected row, and then the selected row copied from the left half over it. Every x adds
     * menuSlide so the parts slide together.
     */
    private void paintMenu(Graphics graphics) {
        graphics.drawImage(menuBack, menuSlide, 0, 20);
        GameUtil.drawImageRegion(graphics, menuStr, menuHalfWidth, 0, menuHalfWidth, menuStr.getHeight(),
                menuSlide + listX, listY);
        graphics.drawImage(menuFrame, menuSlide + (menuBackWidth / 2), listY + (menuIndex * menuItemHeight),
                17);
        GameUtil.drawImageRegion(graphics, menuStr, 0, menuIndex * menuItemHeight, menuHalfWidth,
                menuItemHeight, menuSlide + listX,
                listY + menuIndex * menuItemHeight);
    }

    /**
     * Shows the selected hero: portrait with arrows, name label and level, three bars with current
     * and maximum digits, and nine stat values in a grid of three columns.
     */
    private void paintStatus(Graphics graphics) {
        GameUtil.drawFrame(graphics, headFrame, 96, 96, portraitX, portraitY, (byte) 0);
        graphics.drawImage(arrowImage, portraitX, portraitY + 48, 10);
        Collision.drawImageRegion(graphics, arrowImage, 0, 0, 12, 15, 2, portraitX + 96, portraitY + 48, 6);
        // Clipping to one cell and shifting the sheet left by (portraitIndex - 1) cells shows a
        // single portrait; with portraitIndex 3 and 40-pixel cells the sheet is drawn 80 pixels
        // left. The clip is reset to the full screen before the level image.
        graphics.setClip(portraitX + 6, portraitY + 6, portraitWidth, portraitHeight);
        graphics.drawImage(portraitImage, portraitX + 6 - (roles[selectedRole].portraitIndex - 1) * portraitWidth, portraitY + 6, 20);
        // Same clipping on statusStrImage rows: the row for portraitIndex - 1 is the hero's label
        // here, while rows 4 to 11 are drawn below as stat labels.
        graphics.setClip(statusX, statusY - 2 * rowSpacing + 5, statusStrWidth, statusLabelHeight);
        graphics.drawImage(statusStrImage, statusX, statusY - 2 * rowSpacing + 5 - (roles[selectedRole].portraitIndex - 1) * statusLabelHeight, 20);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(levelImage, statusX + statusStrWidth + 6, statusY - 2 * rowSpacing + 5, 20);
        Collision.drawNumber(graphics, roles[selectedRole].attrs[0], statusX + 2 * (statusStrWidth + 6), statusY - 2 * rowSpacing + 6, levelNumImage, 10, 13, 20);
        graphics.drawImage(huabianImage, statusX, statusY - rowSpacing, 20);
        GameUtil.drawBar(graphics, barImage, statusX, statusY, barWidth, barHeight, 15476776, 7406856, roles[selectedRole].attrs[3], roles[selectedRole].getMaxHp());
        GameUtil.drawDigits(graphics, numberFont, statusX + 30, statusY + barHeight + 2, 6, 9, roles[selectedRole].attrs[3], roles[selectedRole].getMaxHp());
        GameUtil.drawBar(graphics, barImage, statusX, statusY + rowSpacing, barWidth, barHeight, 687558, 75353,
                roles[selectedRole].attrs[5], roles[selectedRole].getMaxMp());
        GameUtil.drawDigits(graphics,numberFont,statusX+30,statusY+rowSpacing+barHeight+2,6,9,roles[selectedRole].attrs[5],roles[selectedRole].getMaxMp());
        // The third bar is three bar widths long and shows attrs[1] minus getTotalExp() against
        // attrs[2]; the same pair is printed below it.
        GameUtil.drawBar(graphics,barImage,statusX,statusY+2*rowSpacing,barWidth*3,
                barHeight,3455789,541957,roles[selectedRole].attrs[1]-roles[selectedRole].getTotalExp(),roles[selectedRole].attrs[2]);
        GameUtil.drawDigits(graphics,numberFont,statusX+30,statusY+2*rowSpacing+barHeight+2,6,9,roles[selectedRole].attrs[1]-roles[selectedRole].getTotalExp(),roles[selectedRole].attrs[2]);
        GameUtil.drawImageRegion(graphics,statusStrImage,0,4*statusLabelHeight,statusStrWidth,statusLabelHeight,
                detailX,detailY);
        Collision.drawNumber(graphics, roles[selectedRole].getStrength(), detailX + statusStrWidth + 4, detailY + 4, numberFont, 6, 9, 20);
        GameUtil.drawImageRegion(graphics,statusStrImage,0,5*statusLabelHeight,statusStrWidth,statusLabelHeight,
                detailX,detailY+rowGap);
        Collision.drawNumber(graphics, roles[selectedRole].getAgility(), detailX + statusStrWidth + 4, detailY + rowGap + 4, numberFont, 6, 9, 20);
        GameUtil.drawImageRegion(graphics,statusStrImage,0,6*statusLabelHeight,statusStrWidth,statusLabelHeight,
                detailX,detailY+2*rowGap);
        Collision.drawNumber(graphics, roles[selectedRole].getIntelligence(), detailX + statusStrWidth + 4, detailY + 2 * rowGap + 4, numberFont, 6, 9, 20);
        
        GameUtil.drawImageRegion(graphics,statusStrImage,0,7*statusLabelHeight,statusStrWidth,statusLabelHeight,
                detailX+columnWidth,detailY+rowGap/2);
        // drawNumber returns the digit count, which places the next piece: the 6-pixel glyph at x
        // 66 of numberFont follows the minimum, and the maximum starts one glyph further. Example:
        // a minimum of 12 has 2 digits, so the glyph sits 12 pixels after the number start and the
        // maximum at 18.
        int digits=Collision.drawNumber(graphics, roles[selectedRole].getAttackMin(), detailX + columnWidth + statusStrWidth + 4, detailY + rowGap / 2 + 4, numberFont, 6, 9, 20);
        GameUtil.drawImageRegion(graphics,numberFont,66,0,6,9,detailX+columnWidth+statusStrWidth+4+digits*6,detailY+rowGap/2+4);
        Collision.drawNumber(graphics, roles[selectedRole].getAttackMax(), detailX + columnWidth + statusStrWidth + 4 + (digits + 1) * 6, detailY + rowGap / 2 + 4, numberFont, 6, 9, 20);
        
        GameUtil.drawImageRegion(graphics,statusStrImage,0,8*statusLabelHeight,statusStrWidth,statusLabelHeight,
                detailX+columnWidth,detailY+3*rowGap/2);
        Collision.drawNumber(graphics, roles[selectedRole].getMagicPower(), detailX + columnWidth + statusStrWidth + 4, detailY + 3 * rowGap / 2 + 4, numberFont, 6, 9, 20);
        GameUtil.drawImageRegion(graphics,statusStrImage,0,9*statusLabelHeight,statusStrWidth,statusLabelHeight,
                detailX+2*columnWidth,detailY);
        Collision.drawNumber(graphics, roles[selectedRole].getDefense(), detailX + 2 * columnWidth + statusStrWidth + 4, detailY + 4, numberFont, 6, 9, 20);
        graphics.setColor(16777215);
        GameUtil.drawImageRegion(graphics,statusStrImage,0,10*statusLabelHeight,statusStrWidth,statusLabelHeight,
                detailX+2*columnWidth,detailY+rowGap);  
        // Dodge and crit rates are printed as value / 100, a dot, then value % 100: 1234 prints
        // 12, a dot and 34. The dot is a font string anchored HCENTER | BOTTOM (33), half a glyph
        // after the whole part.
        digits=Collision.drawNumber(graphics, roles[selectedRole].getDodgeRate()/100, detailX + 2 * columnWidth + statusStrWidth + 4, detailY + rowGap + 4, numberFont, 6, 9, 20);
        graphics.drawString(".",detailX + 2 * columnWidth + statusStrWidth + 4+(digits)*6+3,detailY + rowGap+19,33);
        Collision.drawNumber(graphics, roles[selectedRole].getDodgeRate()%100, detailX + 2 * columnWidth + statusStrWidth + 4 + (digits + 1) * 6, detailY + rowGap + 4, numberFont, 6, 9, 20);
        GameUtil.drawImageRegion(graphics,statusStrImage,0,11*statusLabelHeight,statusStrWidth,statusLabelHeight,
                detailX+2*columnWidth,detailY+2*rowGap);  
        digits=Collision.drawNumber(graphics, roles[selectedRole].getCritRate()/100, detailX + 2 * columnWidth + statusStrWidth + 4, detailY + 2 * rowGap + 4, numberFont, 6, 9, 20);
        graphics.drawString(".",detailX + 2 * columnWidth + statusStrWidth + 4+(digits)*6+3,detailY + 2*rowGap+19,33);
        Collision.drawNumber(graphics, roles[selectedRole].getCritRate()%100, detailX + 2 * columnWidth + statusStrWidth + 4 + (digits + 1) * 6, detailY + 2 * rowGap + 4, numberFont, 6, 9, 20);
        

    }

    /**
     * Draws a tab per hero, the list background with separator lines, the highlight, up to five
     * visible skills with their levels, and the wrapped description of the skill under
     * skillCursor.
     */
    private void paintSkillList(Graphics graphics) {
        for (int i = 0; i < tabCount; i++) {
            if (selectedRole == i) {
                GameUtil.drawImageRegion(graphics, nameFrame, cellWidth, 0, cellWidth, cellHeight,
                        listX + cellWidth * i, listY);
            } else {
                GameUtil.drawImageRegion(graphics, nameFrame, 0, 0, cellWidth, cellHeight,
                        listX + cellWidth * i, listY);
            }
            GameUtil.drawImageRegion(graphics,skillNameImage,0,(roles[i].portraitIndex-1)*skillNameCellHeight,skillNameWidth,skillNameCellHeight,
                    listX + cellWidth * i + (cellWidth - skillNameWidth) / 2, listY + 3);
        }

        graphics.setColor(3109294);
        graphics.fillRect(listX, listY + cellHeight, listWidth,
                listRowHeight * visibleRows + listExtraHeight);
        graphics.setColor(2449590);
        // Thin bar 10 pixels above textY separating the list rows from the description area.
        graphics.fillRect(listX, textY - 10, listWidth, 4);
        for (int i = 0; i < visibleRows; i++) {
            graphics.setColor(6862298);
            graphics.drawLine(listX, listY + cellHeight + (i + 1) * listRowHeight, listX + listWidth, listY + cellHeight + (i + 1) * listRowHeight);
            graphics.setColor(1537187);
            graphics.drawLine(listX, listY + cellHeight + (i + 1) * listRowHeight + 1,
                    listX + listWidth,
                    listY + cellHeight + (i + 1) * listRowHeight + 1);
            graphics.drawLine(listX, listY + cellHeight + (i + 1) * listRowHeight - 1,
                    listX + listWidth,
                    listY + cellHeight + (i + 1) * listRowHeight - 1);

            // The highlight is two mirrored gradients meeting at x 120, the screen centre.
            if (i == skillCursor) {
                GameUtil.drawGradient(graphics, 1203075, 3847156, 120 - listX, listRowHeight - 4,
                        listX, listY + cellHeight + i * listRowHeight + 2, 1);
                GameUtil.drawGradient(graphics, 3847156, 1203075, 120 - listX, listRowHeight - 4, 120, listY + cellHeight + i * listRowHeight + 2, 1);
            }
        }
        int skillCount = roles[selectedRole].skills == null ? 0 : roles[selectedRole].skills.length;
        int startIndex;
        // Scrolls so the cursor sits on the last visible row once it passes row 4: startIndex =
        // max(0, skillCursor - 4), so skillCursor 7 gives 3 and skills 3 to 7 show. endIndex never
        // passes the skill count.
        if ((startIndex = skillCursor - visibleRows + 1) > 0) {
            startIndex = skillCursor - visibleRows + 1;
        } else {
            startIndex = 0;
        }
        int endIndex;
        if (startIndex + visibleRows > skillCount) {
            endIndex = skillCount;
        } else {
            endIndex = startIndex + visibleRows;
        }
        graphics.setFont(Collision.defaultFont);
        for (int index = startIndex; index < endIndex; ++index) {
            // The selected entry is drawn twice, first one pixel right and down in a darker
            // colour, then in white, giving a drop shadow.
            if (index == skillCursor) {
                graphics.setColor(6316128);
                graphics.drawString(roles[selectedRole].skills[index].name,
                        listX + listWidth / 4 + 1,
                        listY + cellHeight + (index - startIndex) * listRowHeight + 3,
                        20);
                graphics.drawString("等级" + roles[selectedRole].skills[index].level,
                        listX + listWidth * 2 / 3 + 1,
                        listY + cellHeight + (index - startIndex) * listRowHeight + 3,
                        20);
                graphics.setColor(16777215);
                graphics.drawString(roles[selectedRole].skills[index].name,
                        listX + listWidth / 4,
                        listY + cellHeight + (index - startIndex) * listRowHeight + 2,
                        20);
                graphics.drawString("等级" + roles[selectedRole].skills[index].level,
                        listX + listWidth * 2 / 3,
                        listY + cellHeight + (index - startIndex) * listRowHeight + 2,
                        20);
            } else {
                graphics.setColor(10000536);
                graphics.drawString(roles[selectedRole].skills[index].name,
                        listX + listWidth / 4,
                        listY + cellHeight + (index - startIndex) * listRowHeight + 2,
                        20);
                graphics.drawString("等级" + roles[selectedRole].skills[index].level,
                        listX + listWidth * 2 / 3,
                        listY + cellHeight + (index - startIndex) * listRowHeight + 2,
                        20);
            }
        }

        graphics.setColor(16777215);
        // A hero without skills has no skills[skillCursor], so the description is skipped.
        if (skillCount == 0) {
            return;
        }

        String[] string = Collision.wrapToWidth(roles[selectedRole].skills[skillCursor].description, textWidth);
        for (int k = 0; k < string.length; k++) {
            graphics.drawString(string[k], textX, textY + k * (Collision.defaultFont.getHeight() + 3), 20);
        }


    }

    /**
     * Steps 0 to 3 all draw the recipe panel and the five column headers; steps 1 to 3 add the
     * slots, placed items, forge button and a sparkle on the cursor; step 2 overlays the candidate
     * grid with a detail box; step 3 overlays the result message. The prompt texts blink with
     * frameCounter.
     */
    private void paintForge(Graphics graphics) {
        if (forgeStep == 0 || forgeStep == 2 || forgeStep == 1 || forgeStep == 3) {
            graphics.setColor(2319517);
            graphics.fillRect(this.panelX, this.panelY, this.panelWidth - 1, this.panelHeight);
            graphics.drawImage(this.equipFrame, this.panelX, this.panelY - 3, 20);
            Collision.drawImageRegion(graphics, this.equipFrame, 0, 0, this.panelWidth, this.equipFrame.getHeight(), 3, this.panelX, this.panelY + this.panelHeight - 6, 20);
            graphics.setColor(2650549);
            graphics.fillRect(this.panelX + this.panelWidth + this.padding, this.listY + this.cellHeight, this.slotSpacing * 5, this.panelHeight);

            // Each of the eight rows is rowHeight tall with its name cell centred inside, shifted
            // down by half the frame image's height so the rows start below the frame's top edge.
            for (int row = 0; row < 8; row++) {
                if (this.forgeRecipeIndex == row) {
                    GameUtil.drawImageRegion(graphics, this.nameFrame, this.cellWidth, 0, this.cellWidth, this.cellHeight, this.panelX + (this.panelWidth - this.cellWidth) / 2, this.panelY + row * this.rowHeight + (this.rowHeight - this.cellHeight) / 2 + this.equipFrame.getHeight() / 2);
                } else {
                    GameUtil.drawImageRegion(graphics, this.nameFrame, 0, 0, this.cellWidth, this.cellHeight, this.panelX + (this.panelWidth - this.cellWidth) / 2, this.panelY + row * this.rowHeight + (this.rowHeight - this.cellHeight) / 2 + this.equipFrame.getHeight() / 2);
                }
                GameUtil.drawImageRegion(graphics, this.equipNameImage, 0, row * this.nameCellHeight, this.nameWidth, this.nameCellHeight, this.panelX + (this.panelWidth - this.nameWidth) / 2, this.panelY + row * this.rowHeight + (this.rowHeight - this.nameCellHeight) / 2 + this.equipFrame.getHeight() / 2);
            }
            for (int column = 0; column < 5; column++) {
                GameUtil.drawImageRegion(graphics, this.nameFrame, 0, 0, this.cellWidth, this.cellHeight, this.gridStartX - this.cellWidth / 2 + column * this.slotSpacing, this.listY);
                GameUtil.drawImageRegion(graphics, this.materialNameImage, 0, column * this.nameCellHeight, this.nameWidth, this.nameCellHeight, this.gridStartX - this.nameWidth / 2 + column * this.slotSpacing, this.listY + (this.cellHeight - this.nameCellHeight) / 2);
            }

        }
        if (forgeStep == 2 || forgeStep == 1 || forgeStep == 3) {
            for (int column = 0; column < 5; column++) {
                // Slots are drawn at column c and row r, the same layout materialSlots encodes as
                // c + 10 * r; anchor 3 (HCENTER | VCENTER) centres each frame on its grid point.
                for (int row = 0; row < this.forgeRecipes[this.forgeRecipeIndex][column]; row++) {
                    if (row == 0 && column == this.forgeRecipes[this.forgeRecipeIndex][5]) {
                        graphics.setColor(16711680);
                    } else {
                        graphics.setColor(5579281);
                    }
                    graphics.drawImage(this.materialFrame, this.gridStartX + column * this.slotSpacing, this.gridStartY + row * this.slotSpacing, 3);
                }
            }
            for (int slot = 0; this.forgeItems != null && slot < this.forgeItems.length; slot++) {
                if (this.forgeItems[slot] != null) {
                    // The icon's top-left is the slot centre minus half a cell plus slotInset, so
                    // it sits inside the frame drawn above. Decoding: slot value 12 means column
                    // 2, row 1.
                    GameUtil.drawImageRegion(graphics, this.itemIcon, ((this.forgeItems[slot].iconId - 1) % this.iconCols) * this.itemIconSize, ((this.forgeItems[slot].iconId - 1) / this.iconCols) * this.itemIconSize, this.itemIconSize, this.itemIconSize, this.gridStartX + (this.materialSlots[slot] % 10) * this.slotSpacing - this.itemSlotSize / 2 + this.slotInset, this.gridStartY + (this.materialSlots[slot] / 10) * this.slotSpacing - this.itemSlotSize / 2 + this.slotInset);
                }
            }
            graphics.drawImage(this.forgeImage, this.forgeX, this.forgeY, 20);
            // Sparkle on the selected slot, or on the forge button when slotCursor equals
            // materialSlots.length.
            if (this.slotCursor < this.materialSlots.length) {

                GameUtil.drawSparkle(graphics, this.starImages, this.gridStartX + (this.materialSlots[this.slotCursor] % 10) * this.slotSpacing - this.itemSlotSize / 2, this.gridStartY + (this.materialSlots[this.slotCursor] / 10) * this.slotSpacing - this.itemSlotSize / 2, this.itemSlotSize - 1, this.itemSlotSize - 1, GameScreen.instance.frameCounter, (byte) 6, (byte) 1);
            } else {
                GameUtil.drawSparkle(graphics, this.starImages, this.forgeX + 1, this.forgeY + 1, this.forgeImageWidth - 2, this.forgeImageHeight - 2, GameScreen.instance.frameCounter, (byte) 6, (byte) 1);
            }
        }
        if (this.forgeStep == 2) {
            paintItemGrid(graphics, this.candidates, this.gridX, this.gridY, this.materialCursor, this.gridCols, this.gridRows);
            if (this.candidates == null || this.candidates.length == 0) {
                // The detail box fills the width right of the grid: x is the grid origin plus its
                // cells and padding, and the width leaves gridX as the right margin.
                int x = this.gridCols * this.itemSlotSize + this.gridX + 2 * this.slotPaddingX;
                paintItemDetail(graphics, null, x, this.gridY, this.screenWidth - x - this.gridX, this.gridRows * this.itemSlotSize + 2 * this.slotPaddingY, 2);
            } else {
                int x = this.gridCols * this.itemSlotSize + this.gridX + 2 * this.slotPaddingX;
                paintItemDetail(graphics, this.candidates[this.materialCursor], x, this.gridY, this.screenWidth - x - this.gridX, this.gridRows * this.itemSlotSize + 2 * this.slotPaddingY, 2);
            }

        }
        if (this.forgeStep == 3) {
            paintMessage(graphics);
        }
        // Blinking prompt: frameCounter % 10 > 3 shows it in 6 of every 10 frames; the material
        // prompt below uses 11 and 4, so 6 of every 11.
        if (forgeStep == 0
                && GameScreen.instance.frameCounter % 10 > 3) {
            Collision.drawOutlinedString(graphics, "请选择装备", 120, 160, 16777215, 0, 20);
        }
        if (this.forgeStep == 1 && GameScreen.instance.frameCounter % 11 > 4) {
            Collision.drawOutlinedString(graphics, "请选择材料", 120, 210, 16777215, 0, 20);
        }

    }

    private void paintItems(Graphics graphics) {
        // Anchor 36 is BOTTOM | LEFT, so the money frame sits directly above the grid's top-left
        // corner, with the amount drawn 14 pixels above the grid.
        graphics.drawImage(nameFrame, this.gridX, this.gridY, 36);
        Collision.drawNumber(graphics, SaveData.money, this.gridX + 20, this.gridY - 14, numberFont, 6, 9, 20);
        // Inventory grid and the details of the item at itemIndex; mode 0 adds the item
        // description.
        paintItemGrid(graphics, SaveData.items, this.gridX, this.gridY, this.itemIndex, this.gridCols, this.gridRows);
        if (SaveData.items == null || SaveData.items.length == 0) {
            int x = this.gridCols * this.itemSlotSize + this.gridX + 2 * this.slotPaddingX;
            paintItemDetail(graphics, null, x, this.gridY, this.screenWidth - x - this.gridX, this.gridRows * this.itemSlotSize + 2 * this.slotPaddingY, 0);
        } else {
            int x = this.gridCols * this.itemSlotSize + this.gridX + 2 * this.slotPaddingX;
            paintItemDetail(graphics, SaveData.items[this.itemIndex], x, this.gridY, this.screenWidth - x - this.gridX, this.gridRows * this.itemSlotSize + 2 * this.slotPaddingY, 0);
        }
    }

    /**
     * Uses the same row drawing as paintSkillList over SaveData.errands: finished errands (done ==
     * 1) get a suffix, the selected one a drop shadow, and below the list come the wrapped note
     * and, for unfinished types 0 and 1, progress over targetCount.
     */
    private void paintTasks(Graphics graphics) {
        graphics.setColor(0);
        for (int index = 0; SaveData.errands != null && index < SaveData.errands.length; index++) {
            graphics.drawString(SaveData.errands[index].errandName, 120, 178, 33);
        }
        graphics.setColor(3109294);
        graphics.fillRect(this.listX, this.listY + this.cellHeight, this.listWidth, this.listRowHeight * this.visibleRows + this.listExtraHeight);
        graphics.setColor(2449590);
        graphics.fillRect(this.listX, this.textY - 10, this.listWidth, 4);
        for (int row = 0; row < this.visibleRows; row++) {
            graphics.setColor(6862298);
            graphics.drawLine(this.listX, this.listY + this.cellHeight + (row + 1) * this.listRowHeight, this.listX + this.listWidth, this.listY + this.cellHeight + (row + 1) * this.listRowHeight);
            graphics.setColor(1537187);
            graphics.drawLine(this.listX, this.listY + this.cellHeight + (row + 1) * this.listRowHeight + 1, this.listX + this.listWidth, this.listY + this.cellHeight + (row + 1) * this.listRowHeight + 1);
            graphics.drawLine(this.listX, this.listY + this.cellHeight + (row + 1) * this.listRowHeight - 1, this.listX + this.listWidth, this.listY + this.cellHeight + (row + 1) * this.listRowHeight - 1);

            if (row == this.taskCursor) {
                GameUtil.drawGradient(graphics, 1203075, 3847156, 120 - this.listX, this.listRowHeight - 4, this.listX, this.listY + this.cellHeight + row * this.listRowHeight + 2, 1);
                GameUtil.drawGradient(graphics, 3847156, 1203075, 120 - this.listX, this.listRowHeight - 4, 120, this.listY + this.cellHeight + row * this.listRowHeight + 2, 1);
            }
        }
        if (SaveData.errands != null) {
            int count = SaveData.errands.length;
            int startIndex;
            if ((startIndex = this.taskCursor - this.visibleRows + 1) > 0) {
                startIndex = this.taskCursor - this.visibleRows + 1;
            } else {
                startIndex = 0;
            }
            int endIndex;
            if (startIndex + this.visibleRows > count) {
                endIndex = count;
            } else {
                endIndex = startIndex + this.visibleRows;
            }
            // Counts the wrapped note lines so the progress line lands just after the last one.
            int lineCount = 0;
            String string = null;
            for (int index = startIndex; index < endIndex; index++) {
                if (SaveData.errands[index].done == 1) {
                    string = SaveData.errands[index].errandName + "(完成)";
                } else {
                    string = SaveData.errands[index].errandName;
                }
                if (index == this.taskCursor) {
                    graphics.setColor(6316128);
                    // screenWidth - 60 >> 1 is (240 - 60) / 2 = 90, because the shift binds after
                    // the subtraction.
                    graphics.drawString(string, (this.screenWidth - 60 >> 1) + 1, this.listY + this.cellHeight + (index - startIndex) * this.listRowHeight + 3, 20);
                    graphics.setColor(16777215);
                    graphics.drawString(string, this.screenWidth - 60 >> 1, this.listY + this.cellHeight + (index - startIndex) * this.listRowHeight + 2, 20);
                } else {
                    graphics.setColor(10000536);
                    graphics.drawString(string, this.screenWidth - 60 >> 1, this.listY + this.cellHeight + (index - startIndex) * this.listRowHeight + 2, 20);
                }
            }
            graphics.setColor(16777215);
            String[] strings = Collision.wrapToWidth(SaveData.errands[this.taskCursor].errandNote, this.textWidth);
            for (int line = 0; line < strings.length; line++) {
                graphics.drawString(strings[line], this.textX, this.textY + line * (Collision.defaultFont.getHeight() + 3), 20);
                lineCount++;
            }
            if ((SaveData.errands[this.taskCursor].type == 0 || SaveData.errands[this.taskCursor].type == 1) && SaveData.errands[this.taskCursor].done == 0) {
                graphics.drawString("任务进度：" + SaveData.errands[this.taskCursor].progress + " / " + SaveData.errands[this.taskCursor].targetCount, this.textX, this.textY + lineCount * (Collision.defaultFont.getHeight() + 3), 20);
            }
        }
    }

    /**
     * Centred box of messageWidth by messageHeight; the text top is at (screenHeight - font
     * height) / 2 with anchor HCENTER | TOP (17), which centres it vertically.
     */
    private void paintMessage(Graphics graphics) {
        GameUtil.drawFrame(graphics, this.background, this.messageWidth, this.messageHeight, this.screenWidth - this.messageWidth >> 1, this.screenHeight - this.messageHeight >> 1, (byte) 2);
        graphics.setColor(16777215);
        graphics.drawString(this.message, this.screenWidth >> 1, this.screenHeight - Collision.defaultFont.getHeight() >> 1, 17);
    }

    /**
     * Draws hero tabs, the equipment image, a cursor on the selected slot, the icons of the
     * equipped items, a blinking hint for the 0 key, and in equipStep 1 the candidate grid with
     * details in mode 1.
     */
    private void paintEquipPanel(Graphics graphics) {
        for (int i = 0; i < this.tabCount; ++i) {
            if (this.selectedRole == i) {
                GameUtil.drawImageRegion(graphics, this.nameFrame, this.cellWidth, 0, this.cellWidth, this.cellHeight, this.listX + this.cellWidth * i, this.listY);
            } else {
                GameUtil.drawImageRegion(graphics, this.nameFrame, 0, 0, this.cellWidth, this.cellHeight, this.listX + this.cellWidth * i, this.listY);
            }
            GameUtil.drawImageRegion(graphics,this.skillNameImage, 0, (this.roles[i].portraitIndex - 1) * this.skillNameCellHeight, this.skillNameWidth, this.skillNameCellHeight, this.listX + this.cellWidth * i + (this.cellWidth - this.skillNameWidth) / 2, this.listY + 3);
        }
        graphics.drawImage(this.equipHeader, this.listX, this.listY + this.cellHeight, 20);
        graphics.setColor(16777215);
        // slotPositions holds x and y for slot i at indexes 2i and 2i + 1, so slotIndex 2 gives
        // (106, 106). The cursor is two nested rectangles set slotInset up and left of the icon
        // position, framing it like the grid cursor.
        graphics.drawRect(slotPositions[2 * this.slotIndex]-this.slotInset + listX, slotPositions[2 * this.slotIndex+1]-this.slotInset + listY + this.cellHeight, itemSlotSize - 1, itemSlotSize - 1);
        graphics.drawRect(slotPositions[2 * this.slotIndex] - slotInset + listX + 1, slotPositions[2 * this.slotIndex + 1] - slotInset + listY + cellHeight + 1, itemSlotSize - 3, itemSlotSize - 3);

        for (int slot = 0; this.roles[this.selectedRole].equipment != null && slot < this.roles[this.selectedRole].equipment.length; slot++) {
            if (this.roles[this.selectedRole].equipment[slot] != null) {
                GameUtil.drawImageRegion(graphics, this.itemIcon, ((this.roles[this.selectedRole].equipment[slot].iconId - 1) % this.iconCols) * this.itemIconSize, ((this.roles[this.selectedRole].equipment[slot].iconId - 1) / this.iconCols) * this.itemIconSize, this.itemIconSize, this.itemIconSize, slotPositions[2 * slot] + this.listX, slotPositions[2 * slot + 1] + this.listY + this.cellHeight);
            }
        }
        graphics.setColor(16777215);
        if (GameScreen.instance.frameCounter % 9 > 3) {
            graphics.drawString("按0键卸下装备", 120, 310, 33);
        }
        if (this.equipStep == 1) {
            paintItemGrid(graphics, this.candidates, this.gridX, this.gridY, this.pickCursor, this.gridCols, this.gridRows);
            if (this.candidates != null && this.candidates.length != 0) {
                int x = this.gridCols * this.itemSlotSize + this.gridX + 2 * this.slotPaddingX;
                paintItemDetail(graphics, this.candidates[this.pickCursor], x, this.gridY, this.screenWidth - x - this.gridX, this.gridRows * this.itemSlotSize + 2 * this.slotPaddingY, 1);
            } else {
                int x = this.gridCols * this.itemSlotSize + this.gridX + 2 * this.slotPaddingX;
                paintItemDetail(graphics, null, x, this.gridY, this.screenWidth - x - this.gridX, this.gridRows * this.itemSlotSize + 2 * this.slotPaddingY, 1);
            }
        }
    }

    /**
     * Full-screen frame; the title bar is skipped on the status screen. The title is clipped to
     * one row and shifted up by menuIndex rows so the row for the open entry shows, with a dragon
     * image at each side of the title frame. The ok image appears only for forge and equipment,
     * the cancel image on every screen.
     */
    private void paintBackground(Graphics graphics) {
        GameUtil.drawFrame(graphics, background, screenWidth, screenHeight, 0, 0, (byte) 2);
        if (state != 1) {
            graphics.drawImage(titleFrame, screenWidth >> 1, titleY, 17);
            Collision.drawImageRegion(graphics,dragonImage, 0,0, dragonImage.getWidth(), dragonImage.getHeight(), 0,
                    (screenWidth - titleFrameWidth >> 1),titleY + (titleFrameHeight / 2), 10);
            Collision.drawImageRegion(graphics,dragonImage, 0,0,dragonImage.getWidth(), dragonImage.getHeight(), 2,
                    (screenWidth + titleFrameWidth>> 1),titleY + (titleFrameHeight / 2), 6);
            graphics.setClip(screenWidth - titleWidth >> 1, 
                    titleY+(titleFrameHeight-titleCellHeight>> 1), titleWidth, titleCellHeight);
            
            graphics.drawImage(title, screenWidth - titleWidth >> 1,
                    titleY + (titleFrameHeight-titleCellHeight >> 1) - menuIndex * titleCellHeight, 20);
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
        if (this.state == 3 || this.state == 5) {
            graphics.drawImage(this.okImage, 0, screenHeight, 36);
        }
        graphics.drawImage(this.cancelImage, screenWidth, screenHeight, 40);
    }

    /**
     * mode picks extra lines: 0 adds the description, 1 the required level, 2 neither. Kinds 13
     * and 14 show a count after the name, and kind 14 stops after the name or description. Each
     * line sits one font height plus 2 pixels below the previous.
     */
    private void paintItemDetail(Graphics graphics, UnitData item, int x, int y, int width, int height, int mode) {
        
        GameUtil.drawFrame(graphics, this.itemFrame, width, height, x, y, (byte) 2);
        if (item == null) {
            return;
        }
        y += this.slotPaddingY;
        x += width / 2;
        int row = 0;
        graphics.setColor(16777215);
        if (item.kind == 14 || item.kind == 13) {
            graphics.drawString(item.name + " ×" + item.count, x, y + (row++) * (Collision.defaultFont.getHeight() + 2), 17);
        } else {
            graphics.drawString(item.name, x, y + (row++) * (Collision.defaultFont.getHeight() + 2), 17);
        }
        if (mode == 0) {
            graphics.drawString(item.description, x, y + (row++) * (Collision.defaultFont.getHeight() + 2), 17);
        }
        if (item.kind == 14) {
            return;
        }
        StringBuffer property = new StringBuffer();
        // Only one base line: the attack range from baseStats[0] and [1] when [0] is positive,
        // otherwise the defence from baseStats[2] when positive.
        if (item.baseStats[0] > 0) {
            property.append("基础攻击力");
            property.append("  ");
            property.append(item.baseStats[0]);
            property.append("-");
            property.append(item.baseStats[1]);
            graphics.drawString(property.toString(), x, y + row * (Collision.defaultFont.getHeight() + 2), 17);
            row++;
        } else if (item.baseStats[2] > 0) {
            property.append("基础防御");
            property.append("  ");
            property.append(item.baseStats[2]);
            graphics.drawString(property.toString(), x, y + row * (Collision.defaultFont.getHeight() + 2), 17);
            row++;
        }
        for (int i = 0; i < item.attributes.length; i++) {
            if (item.attributes[i] != 0) {
                // Attribute indexes 11 and 13 get a percent sign; zero attributes are skipped, so
                // printed lines stay packed.
                if (i != 11 && i != 13) {
                    graphics.drawString(SaveData.attributeNames[i] + item.attributes[i], x, y + row * (Collision.defaultFont.getHeight() + 2), 17);
                } else {
                    graphics.drawString(SaveData.attributeNames[i] + item.attributes[i] + " %", x, y + row * (Collision.defaultFont.getHeight() + 2), 17);
                }
                row++;
            }
        }
        if(mode==1){
            // Red when the selected hero's attrs[0] is below requiredLevel, the same test that
            // blocks equipping in handleEquipKey.
            if (this.roles[this.selectedRole].attrs[0]<item.requiredLevel)
                graphics.setColor(16711680);
            else
                graphics.setColor(16777215);
            graphics.drawString("装备等级 "+item.requiredLevel,x,y+row*(Collision.defaultFont.getHeight()+2),17);
        }

    }

    /**
     * Draws the empty grid of columns by rows cells first, so it shows even with no items, then
     * the icons of one page and a double rectangle around the selected cell.
     */
    private void paintItemGrid(Graphics graphics, UnitData[] items, int x, int y, int index, int columns, int rows) {
        GameUtil.drawFrame(graphics, this.itemFrame, columns * this.itemSlotSize + 2 * this.slotPaddingX, rows * this.itemSlotSize + 2 * this.slotPaddingY, x, y, (byte) 2);
        x += this.slotPaddingX;
        y += this.slotPaddingY;
         for (int gridColumn = 0; gridColumn < columns; gridColumn++) {
            for (int gridRow = 0; gridRow < rows; gridRow++) {
                graphics.drawImage(this.materialFrame, gridColumn * this.itemSlotSize + x, gridRow * this.itemSlotSize + y, 20);
            }
        }
         if (items == null || items.length == 0) {
            return;
        }

        // scroll so that the selected item stays in the last visible row
        int first;
        if ((first = index / columns - rows + 1) < 0) {
            first = 0;
        } else {
            first = index / columns - rows + 1;

        }
        // Example with 3 columns, 8 rows and index 25: 25 / 3 = 8 and 8 - 8 + 1 = 1, so first = 3,
        // and index 25 lands at cell 22, column 1 of the last row.
        first *= columns;

        int last;
        // last stops at items.length, so a short final page draws only the items that exist.
        if (first + columns * rows > items.length) {
            last = items.length;
        } else {
            last = first + columns * rows;
        }
        
        for (int i = first; i < last; i++) {
            GameUtil.drawImageRegion(graphics, this.itemIcon,
                    ((items[i].iconId - 1) % this.iconCols) * this.itemIconSize,
                    ((items[i].iconId - 1) / this.iconCols) * this.itemIconSize,
                    this.itemIconSize, this.itemIconSize,
                    ((i - first) % columns) * this.itemSlotSize
                    + x + this.slotInset,
                    ((i - first) / columns) * this.itemSlotSize
                    + y + this.slotInset);
        }
        graphics.setColor(16777215);
        graphics.drawRect(x + ((index - first) % columns) * this.itemSlotSize, y + ((index - first) / columns) * this.itemSlotSize, this.itemSlotSize - 1, this.itemSlotSize - 1);
        graphics.drawRect(x + ((index - first) % columns) * this.itemSlotSize + 1, y + ((index - first) / columns) * this.itemSlotSize + 1, this.itemSlotSize - 3, this.itemSlotSize - 3);
    }

    /**
     * Builds a shorter panel from menuBack: its top sysMenuHeight rows are drawn, then the image
     * rows from 8 below that bottom-aligned start are drawn over them, so the image's top 8 rows
     * form the top edge and its lower part the rest. Entries use the two-column scheme of
     * paintMenu; sub-dialogs are built the same way at x = 2 * menuBackWidth.
     */
    private void paintSystemMenu(Graphics graphics) {

        GameUtil.drawImageRegion(graphics, menuBack, 0, 0, menuBackWidth, sysMenuHeight, slideOffset, menuBack.getHeight() - sysMenuHeight);
        GameUtil.drawImageRegion(graphics, menuBack, 0, menuBack.getHeight() - sysMenuHeight + 8, menuBackWidth,
                sysMenuHeight - 8, slideOffset, menuBack.getHeight() - sysMenuHeight + 8);

        GameUtil.drawImageRegion(graphics, systemMenuImage, menuHalfWidth, 0, menuHalfWidth, menuItemHeight * 3,
                slideOffset + listX, menuBack.getHeight() - sysMenuHeight + listY);
        graphics.drawImage(menuFrame, slideOffset + (menuBackWidth / 2),
                menuBack.getHeight() - sysMenuHeight + listY + menuItemHeight * dialogOption, 17);
        GameUtil.drawImageRegion(graphics, systemMenuImage, 0, menuItemHeight * dialogOption, menuHalfWidth, menuItemHeight,
                slideOffset + listX, menuBack.getHeight() - sysMenuHeight + listY + menuItemHeight * dialogOption);

        // Shown while saved is true, that is from a successful save until update's 21-frame timer
        // clears it.
        if (saved) {
            GameUtil.drawFrame(graphics, background, 120, 60, 60, 130, (byte) 2);
            graphics.setColor(16777215);
            graphics.drawString("保存成功", 120, 152, 17);
        }
        if (dialogStep == 2) {

            GameUtil.drawImageRegion(graphics, menuBack, 0, 0, menuBackWidth, musicMenuHeight,
                    menuBackWidth * 2, menuBack.getHeight() - musicMenuHeight);
            GameUtil.drawImageRegion(graphics, menuBack, 0, menuBack.getHeight() - musicMenuHeight + 8, menuBackWidth,
                    musicMenuHeight - 8, menuBackWidth * 2, menuBack.getHeight() - musicMenuHeight + 8);

            GameUtil.drawImageRegion(graphics, musicMenuImage, menuHalfWidth, 0, menuHalfWidth, menuItemHeight * 2,
                    menuBackWidth * 2 + listX, menuBack.getHeight() - musicMenuHeight + listY);
            graphics.drawImage(menuFrame, menuBackWidth * 2 + (menuBackWidth / 2),
                    menuBack.getHeight() - musicMenuHeight + listY + menuItemHeight * dialogSubOption, 17);
            GameUtil.drawImageRegion(graphics, musicMenuImage, 0, menuItemHeight * dialogSubOption, menuHalfWidth, menuItemHeight,
                    menuBackWidth * 2 + listX, menuBack.getHeight() - musicMenuHeight + listY + menuItemHeight * dialogSubOption);
        }
        if (dialogStep == 3) {
            GameUtil.drawImageRegion(graphics, menuBack, 0, 0, menuBackWidth, musicMenuHeight,menuBackWidth * 2,menuBack.getHeight() - musicMenuHeight);
            GameUtil.drawImageRegion(graphics, menuBack, 0, menuBack.getHeight() - musicMenuHeight + 8, menuBackWidth,
                    musicMenuHeight - 8, menuBackWidth * 2, menuBack.getHeight() - musicMenuHeight + 8);

            GameUtil.drawImageRegion(graphics, exitMenuImage, menuHalfWidth, 0, menuHalfWidth, menuItemHeight * 2, menuBackWidth * 2 + listX, menuBack.getHeight() - musicMenuHeight + listY);
            graphics.drawImage(menuFrame, menuBackWidth * 2 + (menuBackWidth / 2), menuBack.getHeight() - musicMenuHeight + listY + menuItemHeight * dialogSubOption, 17);
            GameUtil.drawImageRegion(graphics, exitMenuImage, 0, menuItemHeight * dialogSubOption, menuHalfWidth, menuItemHeight, menuBackWidth * 2 + listX, menuBack.getHeight() - musicMenuHeight + listY + menuItemHeight * dialogSubOption);

        }
    }

    /**
     * Succeeds only if every slot holds an item whose kind - 8 matches its column. Then forgeCount
     * rises, and while below maxForgeLevel forgeLevel rises once forgeCount exceeds 4 * level *
     * level + 4 (level 0 needs a 5th success, level 1 a 9th); createItem gets the recipe and
     * forgeLevel + 6, and the materials' prices, base stats and attributes are added into the new
     * item.
     */
    private UnitData forge() {
        boolean success = true;
        for (int i = 0; i < forgeItems.length; i++) {
            if (forgeItems[i] == null || forgeItems[i].kind - 8 != materialSlots[i] % 10) {
                success = false;
                break;
        }
    }
        
        if(success){
            SaveData.forgeCount++;
            if(SaveData.forgeLevel<SaveData.maxForgeLevel&&
                    SaveData.forgeCount>SaveData.forgeLevel*SaveData.forgeLevel*4+4)
                SaveData.forgeLevel++;
            System.out.println("forgeLevel = "+SaveData.forgeLevel);
            UnitData forgedItem=GameScreen.instance.gameScene.createItem(forgeRecipeIndex, SaveData.forgeLevel+6, null, null, 200);
            for (int i = 0; i < forgeItems.length; i++) {
                forgedItem.price+=forgeItems[i].price;
                for (int j = 0; j < forgeItems[i].baseStats.length; j++) {
                    forgedItem.baseStats[j] += forgeItems[i].baseStats[j];
                }
            }
            // Recipes 0, 1, 3 and 7 drop the summed baseStats[2], which paintItemDetail labels as
            // defence; recipes 4, 5 and 6 drop the attack range in baseStats[0] and [1]; recipe 2
            // keeps all three.
            switch (forgeRecipeIndex) {
                case 0:
                case 1:
                case 3:
                case 7:
                    forgedItem.baseStats[2]=0;
                    break;
                case 4:
                case 5:
                case 6:
                    forgedItem.baseStats[1]=0;
                    forgedItem.baseStats[0]=0;
                    break;
                default:
            }
            for (int i = 0; i < forgeItems.length; i++) {
                for (int j = 0; j < forgeItems[i].attributes.length; j++) {
                    forgedItem.attributes[j]+=forgeItems[i].attributes[j];
            }
            }
            // Materials leave SaveData only here; forgeItems is cleared, while materialSlots and
            // slotCursor stay until a recipe is chosen again.
            for (int i = 0; i < forgeItems.length; i++) {
                SaveData.removeItem(forgeItems[i]);
            }
            forgeItems=null;
            SaveData.addItem(forgedItem);
            message = "恭喜你，打造成功";
            messageTimer = 30;
            forgeStep = (byte) 3;
            return forgedItem;
        } else {
        // Both outcomes end in forgeStep 3, which update turns back into recipe selection after 30
        // frames.
        message="材料不足，打造失敗";
        messageTimer=30;
        forgeStep=3;
        return null;
    }
    }


}
