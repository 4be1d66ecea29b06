/*
 * Shows a centered framed box with one page of text at a time. A page advances on the fire key
 * after a short pause, or by itself after 40 frames. It takes ready-made pages or wraps one string
 * into pages. After the last page it hands control back by setting gameScene.subState to 1 and,
 * inside a script, advancing the script.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PagedDialog
{
    public String[] pages;
    public short x;
    public short y;
    public short width;
    public short height;
    public short padding;
    public byte pageIndex;
    public short frameTimer;
    public Image background;
    public String text;

    public PagedDialog(String text)
    {
        this.text = text;
        this.init();
    }

    public PagedDialog(String[] pages)
    {
        this.pages = pages;
        this.init();
    }

    private void init()
    {
        this.width = 160;
        this.height = 50;
        this.padding = 5;
        // The shift binds after the subtraction, so x = (240 - 160) >> 1 = 40 and y = (320 - 50)
        // >> 1 = 135.
        this.x = (short)(240 - this.width >> 1);
        this.y = (short)(320 - this.height >> 1);

        if (this.pages == null)
        {
            // The wrap width leaves padding on both sides: 160 - 2 * 5 = 150.
            this.pages = Collision.wrapToWidth(this.text, this.width - this.padding * 2);
        }

        this.background = GameUtil.loadImage("/frame/dialogframe.png");
    }

    public final void onKey(int keyCode)
    {
        // frameTimer > 5 ignores fire during the first frames of each page. paint is what
        // increments the timer.
        if (ActionMapper.mapKey(keyCode) == Canvas.FIRE && this.frameTimer > 5)
        {
            this.frameTimer = 0;

            if (this.pageIndex < this.pages.length - 1)
            {
                ++this.pageIndex;
            }
            else
            {
                GameScreen.instance.gameScene.subState = 1;

                if (GameScreen.instance.gameScene.inScript)
                {
                    GameScreen.instance.gameScene.advanceScript(0);
                }
            }
        }
    }

    public final void paint(Graphics graphics)
    {
        graphics.setFont(Collision.defaultFont);

        // Same paging as onKey, but driven by time rather than a key press.
        if (this.frameTimer > 40)
        {
            if (this.pageIndex < this.pages.length - 1)
            {
                ++this.pageIndex;
                this.frameTimer = 0;
            }
            else
            {
                GameScreen.instance.gameScene.subState = 1;

                if (GameScreen.instance.gameScene.inScript)
                {
                    GameScreen.instance.gameScene.advanceScript(0);
                }
            }
        }

        ++this.frameTimer;
        GameUtil.drawFrame(graphics, this.background, this.width, this.height, this.x, this.y, (byte)0);
        graphics.setColor(0xFFFFFF);
        // Anchor 17 is Graphics.TOP | HCENTER, so x = 120 centers the text on the 240-wide screen
        // at y = (320 - font height) >> 1.
        graphics.drawString(this.pages[this.pageIndex], 120, 320 - Collision.defaultFont.getHeight() >> 1, 17);
    }
}
