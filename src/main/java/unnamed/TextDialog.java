/*
 * Bottom-of-screen dialog with two modes. In text mode, setMessage wraps a message into lines and
 * splits them into pages of linesPerPage lines, and the current page is revealed as charsShown
 * rises on even frame counts. The confirm key first completes the page, then turns it, and past
 * the last page it closes the dialog. In choice mode it lists options in a scrolling window, moves
 * a highlight with up and down, and reports the pick to the game scene. init must run before
 * setMessage, because page size and box height come from it, and again after a close, which drops
 * the frame image.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextDialog
{
    public static byte MODE_TEXT;
    public static byte MODE_CHOICE;
    public int curPage;
    public int pageCount;
    public String text;
    public short totalChars;
    public short portraitWidth;
    public short portraitHeight;
    /**
     * Characters revealed on the current page, counted from that page's first line.
     */
    public short charsShown;
    public short sidePadding;
    public short boxHeight;
    public short textWidth;
    public byte linesPerPage;
    /**
     * Lines on the current page: linesPerPage, or fewer on the last page.
     */
    public int pageLines;
    public String speakerName;
    public short speakerId;
    public short boxWidth;
    private Image portrait;
    public Image frameImage;
    public boolean hasPortrait;
    public byte mode;
    public Image stoneImage;
    public short margin;
    public short textY;
    public short textX;
    public String[] choices;
    public String[] lines;
    /**
     * Counts text-mode ticks and is passed to the next-page marker.
     */
    public int animTick;
    public byte selected;

    public final void init(int visibleLines)
    {
        this.setBoxHeight(visibleLines);
        this.boxWidth = 240;
        this.sidePadding = 56;
        this.margin = 4;
        this.animTick = 0;
        this.textX = (short)(this.sidePadding >> 1);
        // With 3 lines and a 16-pixel font, boxHeight is 3 * 16 + 19 = 67, so text starts at y =
        // 320 - 67 + 4 = 257 and x = 56 >> 1 = 28.
        this.textY = (short)(320 - this.boxHeight + this.margin);
        this.frameImage = GameUtil.loadImage("/frame/dialogframe.png");
        this.stoneImage = GameUtil.loadImage("/frame/stone.png");
    }

    public final int setMessage(int speaker, String text)
    {
        this.mode = TextDialog.MODE_TEXT;

        if (speaker == 0)
        {
            this.speakerId = 0;
            this.text = text;
            this.hasPortrait = false;
        }
        else
        {
            this.speakerId = (short)speaker;
            this.speakerName = GameUtil.getSpeakerName(speaker);

            // Speakers 1 to 4 get a portrait cut from a four-wide sheet. Other speakers instead
            // have their name put before the text with a full-width colon.
            if (speaker <= 4)
            {
                this.speakerId = (short)speaker;
                this.text = text;
                this.hasPortrait = true;
                this.portrait = GameUtil.loadImage("/frame/rolehead.png");
                this.portraitWidth = (short)(this.portrait.getWidth() / 4);
                this.portraitHeight = (short)this.portrait.getHeight();
            }
            else
            {
                this.hasPortrait = false;
                this.text = this.speakerName + "\uff1a" + text;
            }
        }

        this.textWidth = (short)(this.boxWidth - this.sidePadding);
        this.lines = Collision.wrapToWidth(this.text, this.textWidth);

        for (int i = 0; i < this.lines.length; ++i)
        {
            this.totalChars += this.lines[i].length();
        }

        // Ceiling division: 7 lines at 3 per page give (7 - 1) / 3 + 1 = 3 pages. pageLines is the
        // first page's line count.
        this.pageCount = (this.lines.length - 1) / this.linesPerPage + 1;
        this.curPage = 1;
        this.pageLines = this.linesPerPage > this.lines.length ? this.lines.length : this.linesPerPage;
        return speaker;
    }

    public final void setChoices(String[] options)
    {
        this.choices = options;
        this.selected = 0;
        this.mode = TextDialog.MODE_CHOICE;
    }

    private void setBoxHeight(int numLines)
    {
        this.linesPerPage = (byte)numLines;
        this.boxHeight = (short)(numLines * Collision.defaultFont.getHeight() + 19);
    }

    public final void tick()
    {
        if (this.mode == TextDialog.MODE_TEXT)
        {
        	this.animTick += 1;
            // paint also advances charsShown on even frames, so the reveal rate depends on both
            // calls.
            if (GameScreen.instance.frameCounter % 2 == 0 && !this.isPageFull())
            {
            	this.charsShown += 1;
            }
        }
    }

    public final void handleKey(int keyCode)
    {
        int key = ActionMapper.mapKey(keyCode);
        
        if (this.mode == TextDialog.MODE_TEXT)
        {
            if (key == Canvas.FIRE || key == ActionMapper.keyCodes[5])
            {
                // A first confirm finishes the page at once instead of turning it.
                if (!this.isPageFull())
                {
                    // pageEnd sums every line from the first page through the current one, which
                    // can exceed the current page. isPageFull then clamps charsShown to that
                    // page's length.
                    int pageEnd = 0;
                    
                    for (int ii = 0; ii < this.curPage; ++ii)
                    {
                        if (ii == this.curPage - 1)
                        {
                            for (int k = 0; k < pageLines; ++k)
                            {
                                pageEnd += lines[ii * linesPerPage + k].length();
                            }
                        }
                        else
                        {
                            for (int k = 0; k < linesPerPage; ++k)
                            {
                                pageEnd += lines[ii * linesPerPage + k].length();
                            }
                        }
                    }

                    this.charsShown = (short)pageEnd;
                    return;
                }
                
                // The page is full, so the next one starts with nothing revealed.
                this.charsShown = 0;
                ++this.curPage;
                this.pageLines = linesPerPage;

                // Reaching the last page sets its real line count; 7 lines at 3 per page leave 7 -
                // 2 * 3 = 1 line on page 3. Going past it closes the dialog, either by setting the
                // menu screen's battlePhase to 4 or by resetting and returning the scene to
                // subState 1.
                if (this.curPage >= this.pageCount)
                {
                    if (this.curPage > this.pageCount)
                    {
                        if (GameScreen.instance.menuScreen != null)
                        {
                        	GameScreen.instance.menuScreen.battlePhase = 4;
                        }
                        else
                        {
                            this.reset();
                            GameScreen.instance.gameScene.subState = 1;
                        }
                    }
                    
                    this.curPage = this.pageCount;
                    this.pageLines = this.lines.length - (this.curPage - 1) * this.linesPerPage;
                }
            }
        }
        else if (this.mode == TextDialog.MODE_CHOICE)
        {
            if (key == Canvas.FIRE || key == ActionMapper.keyCodes[5])
            {
                // Advances the script first, then appends the chosen option's text to scriptFlags.
                GameScreen.instance.gameScene.advanceScript(0);
                GameScreen.instance.gameScene.scriptFlags = GameUtil.appendText(GameScreen.instance.gameScene.scriptFlags, this.choices[this.selected]);
                GameScreen.instance.gameScene.subState = 1;
            }
            else if (key == Canvas.UP)
            {
            	// The selection clamps at both ends rather than wrapping.
            	this.selected -= 1;
                if (this.selected < 0)
                {
                	this.selected = 0;
                }
            }
            else if (key == Canvas.DOWN)
            {
            	this.selected += 1;
                if (this.selected > this.choices.length - 1)
                {
                	this.selected = (byte)(this.choices.length - 1);
                }
            }
        }
    }

    public final void paint(Graphics graphics)
    {
        graphics.setFont(Collision.defaultFont);
        this.paintBackground(graphics);
        
        if (this.mode == TextDialog.MODE_TEXT)
        {
            if (GameScreen.instance.frameCounter % 2 == 0 && !this.isPageFull())
            {
            	this.charsShown += 1;
            }
            
            graphics.setColor(0xFFFFFF);
            drawLines(graphics, this.lines, this.charsShown, this.textX, this.textY, this.curPage);
            GameUtil.drawNextPageMark(graphics, 231, 316, this.stoneImage, this.animTick);
        }
        else if (this.mode == TextDialog.MODE_CHOICE)
        {
            // Scrolls so the selection sits on the bottom visible row once it passes the first
            // window. With 3 rows, 6 choices and selection 4, rows 2 to 4 are drawn.
            final int min = this.selected - this.linesPerPage + 1 > 0 ? this.selected - this.linesPerPage + 1 : 0;
            int max = min + this.linesPerPage > this.choices.length ? this.choices.length : min + this.linesPerPage;
            
            for (int ii = min; ii < max; ++ii)
            {
                graphics.setColor(0xFFFFFF);
                
                if (ii == this.selected)
                {
                    graphics.setColor(0xFF0000);
                }
                
                // Anchor 20 is Graphics.TOP | LEFT. Rows are one font height plus 3 pixels apart.
                graphics.drawString(this.choices[ii], this.textX, this.textY + (ii - min) * (Collision.defaultFont.getHeight() + 3), 20);
            }
        }
    }

    private void paintBackground(Graphics graphics)
    {
        if (this.hasPortrait)
        {
            // The slice for speaker n starts at (n - 1) portrait widths. The last value is the box
            // top minus the portrait height.
            GameUtil.drawImageRegion(graphics, this.portrait, this.portraitWidth * (this.speakerId - 1), 0, this.portraitWidth, this.portraitHeight, 0, 320 - this.boxHeight - this.portraitHeight);
            graphics.setColor(0xFFFFFF);
            
            Collision.drawOutlinedString(graphics, this.speakerName, this.portraitWidth / 2, 320 - this.boxHeight, 0xFFFFFF, 0, 33);
        }
        
        GameUtil.drawFrame(graphics, this.frameImage, 240, this.boxHeight, 0, 320 - this.boxHeight, (byte)0);
    }

    private void drawLines(Graphics graphics, String[] lines, int charsShown, int x, int y, int curPage)
    {
    	final int len = lines.length;
        final int start = (curPage - 1) * this.linesPerPage;
        // end is capped at start + 2 and at the last line, so at most three lines are drawn
        // whatever linesPerPage is.
        final int end = (curPage - 1) * this.linesPerPage + 2 > len - 1 ? len - 1 : (curPage - 1) * this.linesPerPage + 2;
        int charsBefore = 0;
        int charCount = 0;
        int ypos = y;
        int typingLine = (curPage - 1) * this.linesPerPage;
        
        // First pass: typingLine becomes the first line of the page whose running character total
        // exceeds charsShown, which is the line still being typed.
        for (int ii = start; ii < end + 1; ++ii)
        {
            charCount += lines[ii].length();
            if (charsShown >= charCount)
            {
                ++typingLine;
            }
        }
        
        for (int ii = start; ii < end + 1; ++ii)
        {
            if (ii != start)
            {
                charsBefore += lines[ii - 1].length();
            }
            
            // Lines before the typing line are drawn whole, and lines after it are skipped but
            // still take up their row.
            if (ii < typingLine)
            {
                graphics.drawString(lines[ii], x, ypos, 20);
            }
            else
            {
                if (ii == typingLine)
                {
                    // Prints only the revealed part. With page lines of 10 and 8 characters and
                    // charsShown 13, the second line shows 13 - 10 = 3 characters. The modulo
                    // leaves values below the line length unchanged.
                    graphics.drawString(lines[ii].substring(0, (charsShown - charsBefore) % lines[ii].length()), x, ypos, 20);
                }
            }
            
            ypos += Collision.defaultFont.getHeight() + 3;
        }
    }

    private boolean isPageFull()
    {
        int pageLength = 0;
        
        for (int ii = 0; ii < pageLines; ++ii)
        {
            pageLength += lines[(curPage - 1) * linesPerPage + ii].length();
        }
        
        // Clamps so the reveal never runs past the page, which also trims an overshoot set by
        // handleKey.
        if (charsShown >= pageLength)
        {
        	charsShown = (short)pageLength;
            return true;
        }
        
        return false;
    }

    /**
     * Clearing frameImage means init must load it again before the next paint. If a script is
     * running, it moves on.
     */
    private void reset()
    {
    	charsShown = 0;
    	curPage = 0;
    	pageLines = 0;
    	portrait = null;
    	frameImage = null;

        if (GameScreen.instance.gameScene.inScript)
        {
            GameScreen.instance.gameScene.advanceScript(0);
        }
    }

    static
    {
        TextDialog.MODE_TEXT = 0;
        TextDialog.MODE_CHOICE = 1;
    }
}
