/*
 * Drives an in-game shop panel: initItems builds the list shown, either stock for buying when
 * shopMode is 0 or the player's own items for selling otherwise. paint draws a scrolling icon
 * grid, a detail panel for the selected item, the money total and, based on dialogState, a modal
 * box. onKey moves the selection and runs a small dialog machine: state 1 asks to confirm a
 * purchase, state 2 reports too little money, state 3 asks to confirm a sale, and state 0 is plain
 * browsing. Money and the player's inventory live in SaveData and change directly from here.
 * initItems must run before paint or onKey, since both read the loaded images and the items array.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ShopScreen {

    public UnitData[] items;
    public byte shopLevel;
    public byte mode;
    /**
     * Fixed stock used by mode 1, with the row picked by shopLevel - 1; the rows hold 2, 6 and 12
     * ids, so mode 1 needs shopLevel from 1 to 3.
     */
    public static final short[][] itemIdTable = new short[][]{{0x7F, 0x83}, {0x7F, 0x80, 0x83, 0x84, 0x87, 0x8A},
            {0x7F, 0x80, 0x81, 0x82, 0x83, 0x84, 0x85, 0x86, 0x87, 0x88, 0x89, 0x8A}};
    public byte shopMode;
    public Image backgroundImage, itemFrame, slotFrame, itemIcons, coinFrame, numberImage, headFrame, okButton, cancelButton;
    public byte iconsPerRow;
    public short iconSize;
    public short slotSize;
    public short marginX, marginY;
    public byte columns, rows;
    public short paddingX;
    public short paddingY;
    public short iconInset;
    public short dialogWidth;
    public short dialogHeight;
    /**
     * Index into items of the highlighted entry; the key handlers keep it between 0 and
     * items.length - 1 whenever the list is not empty.
     */
    public short selected;
    /**
     * 0 means no dialog; 1, 2 and 3 are the buy prompt, the not-enough-money notice and the sell
     * prompt, each drawn by paint and handled by onKey.
     */
    public byte dialogState;

    public ShopScreen(byte mode, byte shopLevel, byte shopMode) {
        this.mode = mode;
        this.shopLevel = shopLevel;
        this.shopMode = shopMode;
    }

    public final void initItems() {
        this.backgroundImage = GameUtil.loadImage("/frame/frame1.png");
        this.itemFrame = GameUtil.loadImage("/frame/itemframe.png");
        this.slotFrame = GameUtil.loadImage("/frame/materialFrame.png");
        this.itemIcons = GameUtil.loadImage("/sys/itemicon.png");
        this.coinFrame = GameUtil.loadImage("/frame/moneyframe.png");
        this.numberImage = GameUtil.loadImage("/frame/num1.png");
        this.headFrame = GameUtil.loadImage("/frame/headframe.png");
        this.okButton = GameUtil.loadImage("/frame/ok.png");
        this.cancelButton = GameUtil.loadImage("/frame/cancel.png");
        this.iconsPerRow = 8;
        // The icon sheet holds eight icons per row, so the cell size is the sheet width divided by
        // 8, for example 192 / 8 = 24.
        this.iconSize = (short) (itemIcons.getWidth() / this.iconsPerRow);
        this.slotSize = (short) slotFrame.getWidth();
        this.columns = 3;
        this.rows = 8;
        this.paddingX = (short) 4;
        this.paddingY = (short) 7;
        this.marginX = (short) 4;
        this.marginY = (short) 52;
        this.iconInset = (short) 2;
        this.dialogWidth = (short) 140;
        this.dialogHeight = (short) 80;
        // Buy lists: mode 0 and mode 2 generate random items with levels up to shopLevel, drawing
        // slots from GameUtil.randomInt(0, 8) and GameUtil.randomInt(8, 13), while mode 1 loads
        // the fixed ids from itemIdTable; each item is created with 500 as its last argument.
        if (shopMode == 0) {
            switch (mode) {
                case 0: {
                    items = new UnitData[GameUtil.randomInt(8, 16)];
                    for (int i = 0; i < items.length; i++) {
                        int level = GameUtil.randomInt(1, shopLevel);
                        int slot = GameUtil.randomInt(0, 8);
                        items[i] = GameScreen.instance.gameScene.createItem(slot, level, null, null, 500);
                    }
                    SaveData.sortItems(items);
                    break;
                }
                case 1: {
                    items = new UnitData[itemIdTable[shopLevel - 1].length];
                    for (int i = 0; i < items.length; i++) {
                        items[i] = GameScreen.instance.gameScene.loadItem(itemIdTable[shopLevel - 1][i], 500);
                    }
                    SaveData.sortItems(items);
                    break;
                }
                case 2: {
                    items = new UnitData[GameUtil.randomInt(8, 16)];
                    for (int i = 0; i < items.length; i++) {
                        int level = GameUtil.randomInt(1, shopLevel);
                        int slot = GameUtil.randomInt(8, 13);
                        items[i] = GameScreen.instance.gameScene.createItem(slot, level, null, null, 500);
                    }
                    SaveData.sortItems(items);
                    break;
                }
            }
        }
        else {
            // Sell list: every inventory item except kind 14 is copied in, and a null inventory
            // gives an empty array.
            Vector list = new Vector();
            for (int i = 0; SaveData.items != null && i < SaveData.items.length; i++) {
                if (SaveData.items[i].kind != 14) {
                    list.addElement(SaveData.items[i]);
                }
            }
            items = new UnitData[list.size()];
            list.copyInto(items);
            SaveData.sortItems(items);
        }
    }

    public final void paint(Graphics g) {
        drawBackground(g);
        if (items == null || items.length == 0) {
            return;
        }
        // The detail panel sits to the right of the grid; if slotSize were 24 it would start at x
        // = 4 + 72 + 8 = 84 and be 240 - 84 - 4 = 152 wide and 8 * 24 + 14 = 206 tall.
        int infoFrameX = marginX + columns * slotSize + 2 * paddingX;
        int infoFrameY = marginY;
        int infoFrameW = 240 - infoFrameX - marginX;
        int infoFrameH = rows * slotSize + 2 * paddingY;
        // Drawn with mode 1, so drawItemInfo skips the description line.
        drawItemInfo(g, items[selected], infoFrameX, infoFrameY, infoFrameW, infoFrameH, 1);
        g.setFont(Collision.defaultFont);
        if (dialogState == 1) {
            // The dialog box is centred: (240 - 140) >> 1 = 50 and (320 - 80) >> 1 = 120, and the
            // two choice labels sit 4 pixels inside its bottom-left and bottom-right corners.
            GameUtil.drawFrame(g, headFrame, dialogWidth, dialogHeight, (240 - dialogWidth) >> 1, (320 - dialogHeight) >> 1, (byte) 2);
            Collision.drawOutlinedString(g, "\u662f\u5426\u8d2d\u4e70\uff1f", 120, (320 - Collision.defaultFont.getHeight()) >> 1, 0xffffff, 0, 17);
            Collision.drawOutlinedString(g, "\u662f", ((240 - dialogWidth) >> 1) + 4, ((320 + dialogHeight) >> 1) - 4, 0xffffff, 0, 36);
            Collision.drawOutlinedString(g, "\u5426", ((240 + dialogWidth) >> 1) - 4, ((320 + dialogHeight) >> 1) - 4, 0xffffff, 0, 40);
        }
        // State 2 shows only a message with no choices; onKey closes it on either FIRE or the back
        // key.
        if (dialogState == 2) {
            GameUtil.drawFrame(g, headFrame, dialogWidth, dialogHeight, (240 - dialogWidth) >> 1, (320 - dialogHeight) >> 1, (byte) 2);
            Collision.drawOutlinedString(g, "\u91d1\u94b1\u4e0d\u8db3", 120, (320 - Collision.defaultFont.getHeight()) >> 1, 0xffffff, 0, 17);
        }
        if (dialogState == 3) {
            GameUtil.drawFrame(g, headFrame, dialogWidth, dialogHeight, (240 - dialogWidth) >> 1, (320 - dialogHeight) >> 1, (byte) 2);
            Collision.drawOutlinedString(g, "\u662f\u5426\u51fa\u552e\uff1f", 120, (320 - Collision.defaultFont.getHeight()) >> 1, 0xffffff, 0, 17);
            Collision.drawOutlinedString(g, "\u662f", ((240 - dialogWidth) >> 1) + 4, ((320 + dialogHeight) >> 1) - 4, 0xffffff, 0, 36);
            Collision.drawOutlinedString(g, "\u5426", ((240 + dialogWidth) >> 1) - 4, ((320 + dialogHeight) >> 1) - 4, 0xffffff, 0, 40);
        }
    }

    /**
     * 绘制背景区域
     */
    private void drawBackground(Graphics g) {
        GameUtil.drawFrame(g, backgroundImage, 240, 320, 0, 0, (byte) 2);
        GameUtil.drawFrame(g, itemFrame, slotSize * columns + paddingX * 2, slotSize * rows + paddingY * 2, marginX, marginY, (byte) 0);
        g.drawImage(coinFrame, marginX + paddingX * 2 + columns * slotSize, marginY, Graphics.BOTTOM | Graphics.RIGHT);
        Collision.drawNumber(g, SaveData.money, marginX + paddingX * 2 + columns * slotSize - 38, marginY - 3 * (coinFrame.getHeight() - 9) / 2, numberImage, 6, 9, Graphics.TOP | Graphics.LEFT);
        drawItemGrid(g, items, marginX, marginY, selected, columns, rows);
        g.drawImage(okButton, 0, 320, Graphics.BOTTOM | Graphics.LEFT);
        g.drawImage(cancelButton, 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * 绘制道具信息框
     */
    private void drawItemInfo(Graphics g, UnitData item, int x, int y, int w, int h, int mode) {
        GameUtil.drawFrame(g, itemFrame, w, h, x, y, (byte) 2);
        if (item == null) {
            return;
        }
        // Lines are stacked from the top padding, each one font height plus 2 pixels below the
        // last, with lineIndex counting the lines drawn so far.
        int startY = y + paddingY;
        int centerX = x + w / 2;
        int lineIndex = 0;
        g.setColor(0xffffff);
        // Kinds 13 and 14 show their count after the name.
        if (item.kind == 14 || item.kind == 13) {
            g.drawString(item.name + " ×" + item.count, centerX, startY + lineIndex++ * (Collision.defaultFont.getHeight() + 2), Graphics.TOP | Graphics.HCENTER);
        }
        else {
            g.drawString(item.name, centerX, startY + lineIndex++ * (Collision.defaultFont.getHeight() + 2), Graphics.TOP | Graphics.HCENTER);
        }
        if (mode == 0) {
            g.drawString(item.description, centerX, startY + lineIndex++ * (Collision.defaultFont.getHeight() + 2), Graphics.TOP | Graphics.HCENTER);
        }
        // Kind 14 items show only the name line (and the description in mode 0), with no stats.
        if (item.kind == 14) {
            return;
        }
        StringBuffer buf = new StringBuffer();
        // A positive baseStats[0] shows the attack range baseStats[0]-baseStats[1]; otherwise a
        // positive baseStats[2] shows defense, and if neither is positive no base line is drawn.
        if (item.baseStats[0] > 0) {
            buf.append("基础攻击力");
            buf.append("  ");
            buf.append(item.baseStats[0]);
            buf.append("-");
            buf.append(item.baseStats[1]);
            g.drawString(buf.toString(), centerX, startY + lineIndex++ * (Collision.defaultFont.getHeight() + 2), Graphics.TOP | Graphics.HCENTER);
        }
        else if (item.baseStats[2] > 0) {
            buf.append("基础防御");
            buf.append("  ");
            buf.append(item.baseStats[2]);
            g.drawString(buf.toString(), centerX, startY + lineIndex++ * (Collision.defaultFont.getHeight() + 2), Graphics.TOP | Graphics.HCENTER);
        }
        for (int i = 0; i < item.attributes.length; i++) {
            if (item.attributes[i] != 0) {
                // Nonzero attributes each take one line, and indices 11 and 13 get a percent
                // suffix.
                if (i == 11 || i == 13) {
                    g.drawString(SaveData.attributeNames[i] + item.attributes[i] + " %", centerX, startY + lineIndex++ * (Collision.defaultFont.getHeight() + 2), Graphics.TOP
                            | Graphics.HCENTER);
                }
                else {
                    g.drawString(SaveData.attributeNames[i] + item.attributes[i], centerX, startY + lineIndex++ * (Collision.defaultFont.getHeight() + 2), Graphics.TOP
                            | Graphics.HCENTER);
                }
            }
        }
    }

    /**
     * 绘制道具选择区域
     */
    private void drawItemGrid(Graphics g, UnitData[] items, int x, int y, int selected, int columns, int rows) {
        GameUtil.drawFrame(g, itemFrame, columns * slotSize + 2 * paddingX, rows * slotSize + 2 * paddingY, x, y, (byte) 2);
        int startX = x + paddingX;
        int startY = y + paddingY;
        for (int i = 0; i < columns; i++) {
            for (int j = 0; j < rows; j++) {
                g.drawImage(slotFrame, i * slotSize + startX, j * slotSize + startY, 20);
            }
        }
        if (items == null || items.length == 0) {
            return;
        }
        // 计算第一个可见格子，使选中项保持在可见范围内
        int first = (selected / columns - rows + 1 < 0 ? 0 : selected / columns - rows + 1) * columns;
        // Caps the visible range at the list end, so a short last page draws only the icons that
        // exist.
        int last = first + columns * rows > items.length ? items.length : first + columns * rows;
        for (int i = first; i < last; i++) {
            // iconId counts from 1 on a sheet with iconsPerRow icons per row; iconId 10 with 8 per
            // row is sheet column 9 % 8 = 1 and row 9 / 8 = 1.
            GameUtil.drawImageRegion(g, itemIcons,
                    (items[i].iconId - 1) % iconsPerRow * iconSize, (items[i].iconId - 1) / iconsPerRow * iconSize,
                    iconSize, iconSize, (i - first) % columns * slotSize + iconInset + startX,
                    (i - first) / columns * slotSize + iconInset + startY);
        }
        g.setColor(0xffffff);
        // Two nested rectangles outline the selected slot, with positions taken relative to first
        // so they follow the scroll.
        g.drawRect(startX + (selected - first) % columns * slotSize, startY + (selected - first) / columns * slotSize, slotSize - 1, slotSize - 1);
        g.drawRect(startX + (selected - first) % columns * slotSize + 1, startY + (selected - first) / columns * slotSize + 1, slotSize - 3, slotSize - 3);
        // A dark band over the lower part of the selected slot holds its price; the sell view
        // shows price / 3 with integer division, so 500 shows as 166, the same amount the sale
        // pays.
        GameUtil.drawGradient(g, 0x134513, 0x446644, slotSize, slotSize / 2, marginX + (selected - first) % this.columns * slotSize + paddingX,
                marginY + (selected - first) / this.columns * slotSize + slotSize * 2 / 3 + paddingY, 2);
        if (shopMode == 1) {
            Collision.drawNumber(g, this.items[this.selected].price / 3, marginX + (selected - first) % this.columns * slotSize + paddingX + 2,
                    marginY + (selected - first) / this.columns * slotSize + slotSize * 2 / 3 + paddingY + 2, numberImage, 6, 9,
                    20);
        }
        else {
            Collision.drawNumber(g, this.items[this.selected].price, marginX + (selected - first) % this.columns * slotSize + paddingX + 2,
                    marginY + (selected - first) / this.columns * slotSize + slotSize * 2 / 3 + paddingY + 2, numberImage, 6, 9,
                    20);
        }
    }

    public final void onKey(int keyCode) {
        int gameAction = ActionMapper.mapKey(keyCode);
        // The key in keyCodes[5] counts as FIRE, so it confirms the same way the centre key does.
        if (gameAction == ActionMapper.keyCodes[5]) {
            gameAction = Canvas.FIRE;
        }
        if (dialogState == 0) {
            // The key in keyCodes[6] closes the shop while browsing by setting the scene's
            // subState to 1 and advancing its script; handling then goes on to the movement checks
            // below.
            if (gameAction == ActionMapper.keyCodes[6]) {
                GameScreen.instance.gameScene.subState = 1;
                GameScreen.instance.gameScene.advanceScript(0);
            }
            // With an empty list there is nothing to select, so movement and FIRE are ignored.
            if (items.length == 0) {
                return;
            }
            if (gameAction == Canvas.LEFT) {
                this.selected--;
                if (this.selected < 0) {
                    this.selected = 0;
                }
            }
            else if (gameAction == Canvas.RIGHT) {
                this.selected++;
                if (this.selected > items.length - 1) {
                    this.selected = (short) (items.length - 1);
                    if (this.selected < 0) {
                        this.selected = 0;
                    }
                }
            }
            else if (gameAction == Canvas.UP) {
                // UP and DOWN move one row by adding or subtracting columns, and a move that
                // leaves the list is undone: selected 22 in a 24-item list with 3 columns goes to
                // 25, past 23, and returns to 22.
                this.selected = (short) (this.selected - this.columns);
                if (this.selected < 0) {
                    this.selected = (short) (this.selected + this.columns);
                }
            }
            else if (gameAction == Canvas.DOWN) {
                this.selected = (short) (this.selected + this.columns);
                if (this.selected > items.length - 1) {
                    this.selected = (short) (this.selected - this.columns);
                }
            }
            else if (gameAction == Canvas.FIRE) {
                // FIRE opens the buy prompt in buy mode and the sell prompt in sell mode.
                if (this.shopMode == 0) {
                    dialogState = 1;
                }
                else {
                    dialogState = 3;
                }
            }

        }
        else if (dialogState == 1) {
            if (gameAction == Canvas.FIRE) {
                // Buying needs money at least equal to the price; short funds switch to dialog 2
                // and charge nothing.
                if (SaveData.money >= items[this.selected].price) {
                    SaveData.money -= items[this.selected].price;
                    // Generated stock in modes 0 and 2 is unique, so the bought item leaves the
                    // list, while mode 1 hands out a copy and keeps its fixed stock.
                    if (mode == 0 || mode == 2) {
                        SaveData.addItem(items[this.selected]);
                        // Removal example with 5 items and selected 1: the first copy takes items
                        // 0 and 1, then items 2 to 4 overwrite positions 1 to 3, giving items 0,
                        // 2, 3 and 4 with selected on the next item. Removing the last entry
                        // instead moves the selection back one.
                        UnitData[] tmp = new UnitData[items.length - 1];
                        if (this.selected == items.length - 1) {
                            System.arraycopy(items, 0, tmp, 0, items.length - 1);
                            this.selected--;
                            if (this.selected < 0) {
                                this.selected = 0;
                            }
                        }
                        else {
                            System.arraycopy(items, 0, tmp, 0, this.selected + 1);
                            System.arraycopy(items, this.selected + 1, tmp, this.selected, items.length - this.selected - 1);
                        }
                        items = tmp;
                    }
                    else {
                        SaveData.addItem(items[this.selected].copy());
                    }
                    dialogState = 0;
                }
                else {
                    dialogState = 2;
                }
            }
            else if (gameAction == ActionMapper.keyCodes[6]) {
                dialogState = 0;
            }

        }
        else if (dialogState == 2) {
            if (gameAction == ActionMapper.keyCodes[6] || gameAction == Canvas.FIRE) {
                dialogState = 0;
            }

        }
        else if (dialogState == 3) {
            if (gameAction == Canvas.FIRE) {
                // The sale pays price / 3 with integer division, matching the number drawn in the
                // grid.
                SaveData.money += items[selected].price / 3;
                SaveData.removeItem(items[selected]);
                // initItems rebuilds the list from the updated inventory and also reloads every
                // image and layout value.
                initItems();
                // The rebuilt list is one item shorter, so the selection steps back one and stays
                // at 0 at the low end.
                selected--;
                if (selected < 0) {
                    selected = 0;
                }
                dialogState = 0;
            }
            else if (gameAction == ActionMapper.keyCodes[6]) {
                dialogState = 0;
            }
        }
    }
}
