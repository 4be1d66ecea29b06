package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Player. To play a SpriteData. */
public final class AnimationPlayer
{

    /**
     * Added to every draw position, so a move here shifts all pieces or the strip frame together.
     */
    public int offsetX = 0;
    public int offsetY = 0;
    /** Index to SpriteData record. */
    public int animIndex = -1;
    /** Current frame index for current player. */
    public int frameIndex = -1;
    /** Played rounds and repeat limit.
     * 0: loop the animation endlessly.
     * n(n>0): play the whole animation, n times.*/
    public int playCount = -1, repeatLimit = -1;
    public SpriteData animData;
    public boolean visible = true;
    public boolean loopReset = false, syncOffset = false;
    public int savedX, savedY;
    public Rect srcRect, dstRect;
    public boolean fromStrip;
    public Image stripImage;
    public int frameWidth, frameHeight;
    public int frameCount;
    /** Transform lookup table */
    public static final int transformTable[] = {0, 5, 3, 6, 2, 7, 1, 4};

    /**
     * The strip fields stay unset here, so this player only works in set mode (fromStrip false).
     */
    private AnimationPlayer(SpriteData animData, boolean syncOffset,
            boolean loopReset, boolean visible)
    {
        this.animData = animData;
        this.syncOffset = syncOffset;
        this.loopReset = loopReset;
        this.visible = visible;
        srcRect = new Rect();
        dstRect = new Rect();
        fromStrip = false;
    }

    /**
     * Plays a SpriteData and starts visible, with offset syncing and loop reset off.
     */
    public AnimationPlayer(SpriteData animData) {
        this(animData, false, false, true);
        srcRect = new Rect();
        dstRect = new Rect();
    }

    /**
     * Strip mode uses square frames laid side by side in one row. animData stays null, so the
     * set-mode methods must not be called on this player.
     */
    public AnimationPlayer(String strip, int frameSize) {
        this.stripImage = GameUtil.loadImage(strip);
        this.frameWidth = frameHeight = frameSize;
        srcRect = new Rect();
        dstRect = new Rect();
        fromStrip = true;
        // Any leftover width is dropped. A 100 px wide strip with 32 px frames gives 3 frames.
        this.frameCount = stripImage.getWidth() / frameWidth;
        this.frameIndex = 0;
    }

    /**
     * Frame records in animData.frames are 5 bytes each, and frameOffsets[index] is the first
     * record of animation index. The span runs to the next offset, or to the end of the records
     * for the last animation. Example: 50 bytes is 10 records; with offsets {0,4,7}, index 1 spans
     * 3 and index 2 spans 10-7=3.
     */
    private int calcFrameSpan(int index, int horizAdjust) {
        if (index == animData.animationCount - 1) {
            if (index == 0) {
                return (animData.frames.length / 5) * horizAdjust;
            } else {
                return ((animData.frames.length / 5) - (animData.frameOffsets[index])) * horizAdjust;
            }
        }
        if (index == 0) {
            return (animData.frameOffsets[index + 1]) * horizAdjust;
        }
        return ((animData.frameOffsets[index + 1]) - (animData.frameOffsets[index])) * horizAdjust;
    }

    /** Gets how many animations does current frame set contains. */
    public final byte getAnimCount() {
        return animData.animationCount;
    }

    /** Refreshes srcRect field*/
    private void loadSourceRect() {
        // With no animation or frame chosen, srcRect keeps its earlier values.
        if (animIndex == -1 || frameIndex == -1) {
            return;
        }
        // frameRects holds 4 values per frame: x, y, width, height.
        srcRect.x = animData.frameRects[animIndex][frameIndex * 4 + 0];
        srcRect.y = animData.frameRects[animIndex][frameIndex * 4 + 1];
        srcRect.width = animData.frameRects[animIndex][frameIndex * 4 + 2];
        srcRect.height = animData.frameRects[animIndex][frameIndex * 4 + 3];
    }

    /** Calls updateDrawRect and return the result. */
    public final Rect getDrawRect() {
        updateDrawRect();
        return dstRect;
    }

    private int getFrameCount(int index) {
        if (fromStrip) {
            return frameCount;
        } else {
            return calcFrameSpan(index, 1);
        }
    }

    /**
     * Bytes 2 and 3 of the current 5-byte frame record are the piece x and y.
     */
    public final byte getPieceX() {
        return animData.frames[(animData.frameOffsets[animIndex] + frameIndex) * 5 + 2];
    }

    public final byte getPieceY() {
        return animData.frames[(animData.frameOffsets[animIndex] + frameIndex) * 5 + 3];
    }

    /** Sets a animation to play and moves to its first frame. This should only be used to change
     * animationIndex value. To increase animation frame, use nextFrame()*
     * functions.
     * @param animIndex Index of the animation.
     * @param repeat
     *            Animation playing ways:
     *            0: loop the animation endlessly.
     *            n(n>0): play the whole animation, n times.
     */
    public final void setAnimation(int animIndex, int repeat) {
        // Strip players have no animations, so this call does nothing for them.
        if (fromStrip) {
            return;
        }
        // An index out of range leaves every field alone, but nextFrame below still advances
        // whatever animation is current.
        if (animIndex >= 0 && animIndex < animData.frames.length / 5) {
            this.animIndex = animIndex;
            this.frameIndex = -1;
            this.repeatLimit = repeat;
            this.playCount = 1;
            savedX = offsetX;
            savedY = offsetY;
        }
        // frameIndex is -1 here, so this step lands on frame 0 for a repeat of 0 or more. A
        // negative repeat matches neither branch of nextFrame, so frameIndex stays -1.
        nextFrame();
    }

    /**
     * Start an animation that loops endlessly
     * @param animIndex
     */
    public final void startAnimation(int animIndex) {
        // Unlike setAnimation, this keeps frameIndex and playCount, so play goes on from the
        // current frame.
        this.animIndex = animIndex;
        this.repeatLimit = 0;
        savedX = offsetX;
        savedY = offsetY;
    }

    /**
     * Moves to next frame in current animation.
     * For loop playing style, this should be called in game loop or
     * timing loop with the rendering code.
     * @return
     *           true when the last repeat has reached its last frame,
     *           otherwise false.
     */
    public final boolean nextFrame() {
        //Strip frames
        if (fromStrip) {
            // Strip play always wraps and never reports an end.
            frameIndex++;
            frameIndex %= frameCount;
            return false;
        }
        //Animation set frames
        if (repeatLimit == 0) {
            // Endless mode wraps to frame 0 after the last frame.
            frameIndex++;
            frameIndex %= getFrameCount(animIndex);
            if (syncOffset) {
                offsetX += 0;
                offsetY += 0;
                // On a wrap with loopReset on, the offsets go back to where they were when the
                // animation was set.
                if (frameIndex == 0 && loopReset) {
                    offsetX = savedX;
                    offsetY = savedY;
                }
            }
        }
        // Finite mode: rounds before the last wrap to 0 and count up in playCount. The last round
        // stops on its final frame and returns true on every later call. Example: 3 frames with
        // repeatLimit 2 gives 0,1,2,0,1,2, then true.
        if (repeatLimit > 0) {
            if (playCount == repeatLimit) {
                if (isLastFrame()) {
                    return true;
                }
                frameIndex++;
            } else if (isLastFrame()) {
                frameIndex = 0;
                playCount++;
            } else {
                frameIndex++;
            }
            if (syncOffset) {
                offsetX += 0;
                offsetY += 0;
            }
        }
        return false;
    }

    /**
     * Updates drawRect field depending on offsetX, offsetY and animation data
     */
    private void updateDrawRect() {
        // Fills srcRect first; the destination is that rectangle moved by the player offset.
        loadSourceRect();
        // Take offsets & data into account
        dstRect.x = srcRect.x + offsetX;
        dstRect.y = srcRect.y + offsetY;
        dstRect.width = srcRect.width;
        dstRect.height = srcRect.height;
    }

    /**
     * Returns whether current pointer points to the last frame of current animation.
     * @return boolean
     */
    public final boolean isLastFrame() {
        // Uses the strip frame count in strip mode, otherwise the span of the current animation.
        if (frameIndex == getFrameCount(animIndex) - 1) {
            return true;
        }
        return false;
    }

    /**
     * Reset frame to 0
     */
    public final void resetFrame() {
        this.frameIndex = 0;
    }

    /**
     * Draws current animation pointed frame on the Graphics;
     * @param graphics_ object to draw on
     * @param offsetX_ offset X on graphics_
     * @param offsetY_ offset Y on graphics_
     */
    public final void draw(Graphics graphics_, int offsetX_, int offsetY_) {
        // The caller's origin and the player's own offset add up.
        offsetX_ += this.offsetX;
        offsetY_ += this.offsetY;
        if (fromStrip) {
            if (visible) {
                // Strip frames are drawn centred on the computed point.
                GameUtil.drawImageRegion(graphics_, stripImage, frameIndex * frameWidth, 0, frameWidth, frameHeight, offsetX_ - frameWidth / 2, offsetY_ - frameHeight / 2);
            }
        } else {
            drawPieces(graphics_, offsetX_, offsetY_);
        }
    }

    /**
     * Draws current animation pointed frame on the Graphics using <code>drawRegion()</code> function;
     * @param graphics_ object to draw on
     * @param x coordinate
     * @param y coordinate
     */
    private void drawPieces(Graphics graphics_, int x, int y) {
        if (!visible) {
            return;
        }

        int partCount;

        // partOffsets[animIndex][f] is the first 5-byte part record of frame f. The count runs to
        // the next frame's offset, or to the end of frameParts for the last frame.
        if (frameIndex == animData.partOffsets[animIndex].length - 1) {
            if (frameIndex == 0) {
                partCount = animData.frameParts[animIndex].length / 5;
            } else {
                partCount = (animData.frameParts[animIndex].length / 5)
                        - animData.partOffsets[animIndex][frameIndex];
            }
        } else if (frameIndex == 0) {
            partCount = animData.partOffsets[animIndex][frameIndex + 1];
        } else {
            partCount = animData.partOffsets[animIndex][frameIndex + 1]
                    - animData.partOffsets[animIndex][frameIndex];
        }

        animData.imagePath.equals("/flash/");

        for (int i = 0; i < partCount; i++) {

            byte imageIndex;
            byte transform;
            int posX, posY;

            // Each part record is: image index, module index, x, y, transform.
            imageIndex = animData.frameParts[animIndex][animData.partOffsets[animIndex][frameIndex] * 5 + i * 5 + 0];
            animData.imagePath.equals("/flash/");
            int moduleIndex = animData.frameParts[animIndex][animData.partOffsets[animIndex][frameIndex] * 5 + i * 5 + 1];
            transform = animData.frameParts[animIndex][animData.partOffsets[animIndex][frameIndex] * 5 + i * 5 + 4];
            posX = (animData.frameParts[animIndex][animData.partOffsets[animIndex][frameIndex] * 5 + i * 5 + 2]);
            posY = (animData.frameParts[animIndex][animData.partOffsets[animIndex][frameIndex] * 5 + i * 5 + 3]);

            //Linear acceleration X & Y
            posX += animData.animationMotion[animIndex * 4 + 0] * frameIndex + animData.animationMotion[animIndex * 4 + 2] * frameIndex * frameIndex / 2;
            // animationMotion holds 4 values per animation: vx, vy, ax, ay. Position gains v*f +
            // a*f*f/2 with integer division. Example: v=2, a=1, frame 4 gives 8 + 8 = 16.
            posY += animData.animationMotion[animIndex * 4 + 1] * frameIndex + animData.animationMotion[animIndex * 4 + 3] * frameIndex * frameIndex / 2;

                int sX, sY, sW, sH;

                // Module values are read back unsigned, so a stored -56 becomes 200. This lets a
                // module reach coordinates and sizes up to 255.
                if ((sX = animData.moduleRects[(animData.moduleOffsets[imageIndex] + moduleIndex) * 4 + 0]) < 0) {
                    sX += 256;
                }
                if ((sY = animData.moduleRects[(animData.moduleOffsets[imageIndex] + moduleIndex) * 4 + 1]) < 0) {
                    sY += 256;
                }
                if ((sW = animData.moduleRects[(animData.moduleOffsets[imageIndex] + moduleIndex) * 4 + 2]) < 0) {
                    sW += 256;
                }
                if ((sH = animData.moduleRects[(animData.moduleOffsets[imageIndex] + moduleIndex) * 4 + 3]) < 0) {
                    sH += 256;
                }

                // The stored transform is an index into transformTable, so it must be 0..7.
                graphics_.drawRegion(animData.images[imageIndex], sX, sY, sW, sH, transformTable[transform], x + posX, y + posY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Just set fields <code>offsetX</code> & <code>offsetY</code>, without other animation or position calculation.
     */
    public final void setOffset(int offsetX_, int offsetY_) {
        offsetX = offsetX_;
        offsetY = offsetY_;
    }
}
