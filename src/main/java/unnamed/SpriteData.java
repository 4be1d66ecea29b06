/*
 * Loads sprite definitions from a resource stream: image sheets with their module rectangles, then
 * animations whose frames carry boxes, an optional rectangle and a list of parts. The constructor
 * picks readAnimations for format 1 and readMirroredAnimations for any other format. Both call
 * readImages first, because the later reads use the moduleRects, moduleOffsets and imageIds it
 * fills, and both end in packFrames, which flattens headers and parts into shared arrays indexed
 * through frameOffsets and partOffsets. Images are shared between instances through a static cache
 * until clearCache empties it. Read errors are printed, and the fields stay partly filled.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class SpriteData {
    /**
     * Shared by every instance and keyed by file name without imagePath, so two paths that share a
     * file name get whichever image was loaded first.
     */
    public static Hashtable imageCache = new Hashtable();
    public Image[] images;
    public String imagePath;
    /**
     * Five bytes per frame, all animations back to back; frame f of animation a starts at byte
     * (frameOffsets[a] + f) * 5.
     */
    public byte[] frames;
    public short[] frameOffsets;
    public byte animationCount;
    /**
     * Per animation, four bytes per frame; a frame read without a rectangle keeps zeros.
     */
    public byte[][] frameRects;
    /**
     * Per animation and frame, four bytes for each box.
     */
    public byte[][][] frameBoxes;
    /**
     * Four bytes per animation, read directly from the stream.
     */
    public byte[] animationMotion;
    /**
     * Per animation, five bytes per part, with the parts of all its frames joined;
     * partOffsets[a][f] is the index of frame f's first part.
     */
    public byte[][] frameParts;
    public short[][] partOffsets;
    /**
     * Four bytes per module for all images in order; module m of image i starts at byte
     * (moduleOffsets[i] + m) * 4.
     */
    public byte[] moduleRects;
    public byte[] moduleOffsets;
    public byte imageCount;
    public byte[] extraData;
    /**
     * Maps an id read from the file to that image's index in images; ids 0 to 9 fit.
     */
    public int[] imageIds;

    /**
     * A nonzero skipHeader drops the first two bytes before any parsing.
     */
    public SpriteData(int format, String resource, String imagePath, byte skipHeader) {
        try {
            this.imagePath = imagePath;
            InputStream resourceAsStream = getClass().getResourceAsStream(resource);
            if (skipHeader != 0) {
                resourceAsStream.skip(2L);
            }
            if (format == 1) {
                readAnimations(resourceAsStream);
            } else {
                readMirroredAnimations(resourceAsStream);
            }
            // Optional trailing block, its length is -1 when absent
            short extraLength = GameUtil.readShort(resourceAsStream);
            if (extraLength != -1) {
                this.extraData = new byte[extraLength];
                resourceAsStream.read(this.extraData);
            }
            resourceAsStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads an image count, then for each image an id byte, a UTF name, a module count and four
     * bytes per module. Example: images with 3 and 5 modules get moduleOffsets 0 and 3, and
     * moduleRects holds 32 bytes.
     */
    private void readImages(InputStream stream) {
        try {
            // The wrapper reads from the same stream, so its reads and the direct reads share one
            // position; readUTF is why the wrapper is needed.
            DataInputStream dataStream = new DataInputStream(stream);
            this.imageCount = (byte) stream.read();
            byte[][] rects = new byte[this.imageCount][];
            this.images = new Image[this.imageCount];
            this.moduleOffsets = new byte[this.imageCount];
            this.imageIds = new int[10];
            byte moduleTotal = 0;
            for (int i = 0; i < this.imageCount; i++) {
                this.imageIds[dataStream.read()] = i;
                String name = dataStream.readUTF();
                this.images[i] = (Image) imageCache.get(name);
                // On a cache miss the image is loaded from imagePath plus the name and stored
                // under the bare name.
                if (this.images[i] == null) {
                    Image image = GameUtil.loadImage(this.imagePath + name);
                    imageCache.put(name, image);
                    this.images[i] = image;
                }
                int moduleCount = stream.read();
                rects[i] = new byte[moduleCount * 4];
                byte[] buffer = new byte[moduleCount * 4];
                stream.read(buffer, 0, buffer.length);
                for (int j = 0; j < moduleCount; j++) {
                    rects[i][j * 4 + 0] = buffer[j * 4 + 0];
                    rects[i][j * 4 + 1] = buffer[j * 4 + 1];
                    rects[i][j * 4 + 2] = buffer[j * 4 + 2];
                    rects[i][j * 4 + 3] = buffer[j * 4 + 3];
                }
                // The running total is kept as a byte, so more than 127 modules overall would
                // wrap.
                this.moduleOffsets[i] = moduleTotal;
                moduleTotal = (byte) (moduleTotal + moduleCount);
            }
            this.moduleRects = new byte[4 * moduleTotal];
            int offset = 0;
            // Joins each image's rectangles in image order, matching the offsets recorded above.
            for (int i = 0; i < this.imageCount; i++) {
                System.arraycopy(rects[i], 0, this.moduleRects, offset, rects[i].length);
                offset += rects[i].length;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * For each animation reads four motion bytes and a frame count; for each frame, a five-byte
     * header, a box count with four bytes per box, a flag that when nonzero is followed by a
     * four-byte rectangle, and a part count with five bytes per part. Boxes and rectangles are
     * stored directly, while headers and parts go to temporary arrays for packFrames.
     */
    private void readAnimations(InputStream stream) {
        try {
            readImages(stream);
            this.animationCount = (byte) stream.read();
            this.animationMotion = new byte[this.animationCount * 4];
            byte[][] frameHeaders = new byte[this.animationCount][];
            byte[][][] parts = new byte[this.animationCount][][];
            this.frameRects = new byte[this.animationCount][];
            this.frameBoxes = new byte[this.animationCount][][];
            for (int i = 0; i < this.animationCount; i++) {
                this.animationMotion[i * 4 + 0] = (byte) stream.read();
                this.animationMotion[i * 4 + 1] = (byte) stream.read();
                this.animationMotion[i * 4 + 2] = (byte) stream.read();
                this.animationMotion[i * 4 + 3] = (byte) stream.read();
                int frameCount = stream.read();
                this.frameRects[i] = new byte[frameCount * 4];
                this.frameBoxes[i] = new byte[frameCount][];
                frameHeaders[i] = new byte[frameCount * 5];
                parts[i] = new byte[frameCount][];
                for (int j = 0; j < frameCount; j++) {
                    byte[] header = new byte[5];
                    stream.read(header, 0, header.length);
                    frameHeaders[i][j * 5 + 0] = header[0];
                    frameHeaders[i][j * 5 + 1] = header[1];
                    frameHeaders[i][j * 5 + 2] = header[2];
                    frameHeaders[i][j * 5 + 3] = header[3];
                    frameHeaders[i][j * 5 + 4] = header[4];
                    int boxCount = stream.read();
                    this.frameBoxes[i][j] = new byte[boxCount * 4];
                    for (int k = 0; k < boxCount; k++) {
                        this.frameBoxes[i][j][k * 4 + 0] = (byte) stream.read();
                        this.frameBoxes[i][j][k * 4 + 1] = (byte) stream.read();
                        this.frameBoxes[i][j][k * 4 + 2] = (byte) stream.read();
                        this.frameBoxes[i][j][k * 4 + 3] = (byte) stream.read();
                    }
                    int hasRect = stream.read();
                    if (hasRect != 0) {
                        this.frameRects[i][j * 4 + 0] = (byte) stream.read();
                        this.frameRects[i][j * 4 + 1] = (byte) stream.read();
                        this.frameRects[i][j * 4 + 2] = (byte) stream.read();
                        this.frameRects[i][j * 4 + 3] = (byte) stream.read();
                    }
                    int partCount = stream.read();
                    parts[i][j] = new byte[partCount * 5];
                    for (int k = 0; k < partCount; k++) {
                        parts[i][j][k * 5 + 0] = (byte) stream.read();
                        parts[i][j][k * 5 + 1] = (byte) stream.read();
                        parts[i][j][k * 5 + 2] = (byte) stream.read();
                        parts[i][j][k * 5 + 3] = (byte) stream.read();
                        parts[i][j][k * 5 + 4] = (byte) stream.read();
                    }
                }
            }
            packFrames(frameHeaders, parts);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Flattens the per-animation frame headers and parts into single arrays with offset tables
    private void packFrames(byte[][] frameHeaders, byte[][][] parts) {
        // Offsets count frames, not bytes; example: animations with 2 and 3 frames get offsets 0
        // and 2, and frames holds 25 bytes.
        short frameTotal = 0;
        this.frameOffsets = new short[this.animationCount];
        for (int i = 0; i < this.animationCount; i++) {
            this.frameOffsets[i] = frameTotal;
            frameTotal = (short) (frameTotal + (frameHeaders[i].length / 5));
        }
        this.frames = new byte[5 * frameTotal];
        int offset = 0;
        for (int i = 0; i < this.animationCount; i++) {
            System.arraycopy(frameHeaders[i], 0, this.frames, offset, frameHeaders[i].length);
            offset += frameHeaders[i].length;
        }
        // Parts are packed per animation, so each animation's part offsets start again at 0.
        this.partOffsets = new short[this.animationCount][];
        this.frameParts = new byte[this.animationCount][];
        for (int i = 0; i < parts.length; i++) {
            short partTotal = 0;
            this.partOffsets[i] = new short[parts[i].length];
            for (int j = 0; j < parts[i].length; j++) {
                this.partOffsets[i][j] = partTotal;
                partTotal = (short) (partTotal + (parts[i][j].length / 5));
            }
            this.frameParts[i] = new byte[5 * partTotal];
        }
        for (int i = 0; i < parts.length; i++) {
            int partOffset = 0;
            for (int j = 0; j < parts[i].length; j++) {
                System.arraycopy(parts[i][j], 0, this.frameParts[i], partOffset, parts[i][j].length);
                partOffset += parts[i][j].length;
            }
        }
    }

    /**
     * Reads pairCount stored animations and builds a horizontally flipped twin of each, with the
     * source at index 2i and the twin at 2i+1, so animationCount is twice the stored count. Unlike
     * readAnimations, the parts of a frame are read in one block, and each part's first byte is
     * translated through imageIds.
     */
    private void readMirroredAnimations(InputStream stream) {
        try {
            readImages(stream);
            int pairCount = stream.read();
            this.animationCount = (byte) (pairCount * 2);
            this.animationMotion = new byte[this.animationCount * 4];
            byte[][] frameHeaders = new byte[pairCount * 2][];
            byte[][][] parts = new byte[pairCount * 2][][];
            this.frameRects = new byte[this.animationCount * 2][];
            this.frameBoxes = new byte[this.animationCount * 2][][];
            for (int i = 0; i < pairCount; i++) {
                // Each stored animation is followed by a horizontally mirrored copy
                int index = 2 * i;
                this.animationMotion[index * 4 + 0] = (byte) stream.read();
                this.animationMotion[index * 4 + 1] = (byte) stream.read();
                this.animationMotion[index * 4 + 2] = (byte) stream.read();
                this.animationMotion[index * 4 + 3] = (byte) stream.read();
                // The twin's motion negates bytes 0 and 2 and copies bytes 1 and 3.
                this.animationMotion[(index + 1) * 4 + 0] = (byte) (-this.animationMotion[index * 4 + 0]);
                this.animationMotion[(index + 1) * 4 + 1] = this.animationMotion[index * 4 + 1];
                this.animationMotion[(index + 1) * 4 + 2] = (byte) (-this.animationMotion[index * 4 + 2]);
                this.animationMotion[(index + 1) * 4 + 3] = this.animationMotion[index * 4 + 3];
                int frameCount = stream.read();
                frameHeaders[index] = new byte[frameCount * 5];
                parts[index] = new byte[frameCount][];
                this.frameRects[index] = new byte[frameCount * 4];
                this.frameBoxes[index] = new byte[frameCount][];
                frameHeaders[index + 1] = new byte[frameCount * 5];
                parts[index + 1] = new byte[frameCount][];
                this.frameRects[index + 1] = new byte[frameCount * 4];
                this.frameBoxes[index + 1] = new byte[frameCount][];
                for (int j = 0; j < frameCount; j++) {
                    byte[] header = new byte[5];
                    stream.read(header, 0, header.length);
                    frameHeaders[index][j * 5 + 0] = header[0];
                    frameHeaders[index][j * 5 + 1] = header[1];
                    frameHeaders[index + 1][j * 5 + 1] = frameHeaders[index][j * 5 + 1];
                    frameHeaders[index][j * 5 + 2] = header[2];
                    frameHeaders[index + 1][j * 5 + 2] = frameHeaders[index][j * 5 + 2];
                    frameHeaders[index][j * 5 + 3] = header[3];
                    frameHeaders[index + 1][j * 5 + 3] = frameHeaders[index][j * 5 + 3];
                    frameHeaders[index][j * 5 + 4] = header[4];
                    frameHeaders[index + 1][j * 5 + 4] = frameHeaders[index][j * 5 + 4];
                    // The twin's header byte 0 is 1 minus byte 2 minus the source byte 0; example:
                    // byte 0 of -8 and byte 2 of 16 give 1 - 16 + 8 = -7.
                    frameHeaders[index + 1][j * 5 + 0] = (byte) ((1 - frameHeaders[index + 1][(j * 5) + 2]) - frameHeaders[index][j * 5 + 0]);
                    int boxCount = stream.read();
                    // With a box count of 0, both frameBoxes entries for the frame stay null,
                    // whereas readAnimations stores an empty array.
                    if (boxCount > 0) {
                        this.frameBoxes[index][j] = new byte[boxCount * 4];
                        this.frameBoxes[index + 1][j] = new byte[boxCount * 4];
                        for (int k = 0; k < boxCount; k++) {
                            this.frameBoxes[index][j][k * 4 + 0] = (byte) stream.read();
                            this.frameBoxes[index][j][k * 4 + 1] = (byte) stream.read();
                            this.frameBoxes[index + 1][j][k * 4 + 1] = this.frameBoxes[index][j][k * 4 + 1];
                            this.frameBoxes[index][j][k * 4 + 2] = (byte) stream.read();
                            this.frameBoxes[index + 1][j][k * 4 + 2] = this.frameBoxes[index][j][k * 4 + 2];
                            this.frameBoxes[index][j][k * 4 + 3] = (byte) stream.read();
                            this.frameBoxes[index + 1][j][k * 4 + 3] = this.frameBoxes[index][j][k * 4 + 3];
                            // The twin's byte 0 is the negated sum of the source bytes 0 and 2;
                            // example: 3 and 10 give -13. The other three bytes are copied.
                            this.frameBoxes[index + 1][j][k * 4 + 0] = (byte) (-(this.frameBoxes[index][j][k * 4 + 0] + this.frameBoxes[index][j][k * 4 + 2]));
                        }
                    }
                    int hasRect = stream.read();
                    if (hasRect > 0) {
                        this.frameRects[index][j * 4 + 0] = (byte) stream.read();
                        this.frameRects[index][j * 4 + 1] = (byte) stream.read();
                        this.frameRects[index + 1][j * 4 + 1] = this.frameRects[index][j * 4 + 1];
                        this.frameRects[index][j * 4 + 2] = (byte) stream.read();
                        this.frameRects[index + 1][j * 4 + 2] = this.frameRects[index][j * 4 + 2];
                        this.frameRects[index][j * 4 + 3] = (byte) stream.read();
                        this.frameRects[index + 1][j * 4 + 3] = this.frameRects[index][j * 4 + 3];
                        // Rectangles mirror like boxes: byte 0 becomes the negated sum of bytes 0
                        // and 2, and bytes 1 to 3 are copied.
                        this.frameRects[index + 1][j * 4 + 0] = (byte) (-(this.frameRects[index][j * 4 + 0] + this.frameRects[index][j * 4 + 2]));
                    }
                    int partCount = stream.read();
                    parts[index][j] = new byte[partCount * 5];
                    parts[index + 1][j] = new byte[partCount * 5];
                    byte[] buffer = new byte[partCount * 5];
                    stream.read(buffer, 0, buffer.length);
                    for (int k = 0; k < partCount; k++) {
                        // After translation through imageIds, this byte indexes images and
                        // moduleOffsets directly, which the mirroring below depends on.
                        parts[index][j][k * 5 + 0] = (byte) this.imageIds[buffer[k * 5]];
                        parts[index + 1][j][k * 5 + 0] = parts[index][j][k * 5 + 0];
                        parts[index][j][k * 5 + 1] = buffer[k * 5 + 1];
                        parts[index + 1][j][k * 5 + 1] = parts[index][j][k * 5 + 1];
                        parts[index][j][k * 5 + 2] = buffer[k * 5 + 2];
                        parts[index][j][k * 5 + 3] = buffer[k * 5 + 3];
                        parts[index + 1][j][k * 5 + 3] = parts[index][j][k * 5 + 3];
                        parts[index][j][k * 5 + 4] = buffer[k * 5 + 4];
                        // Mirrored transform and x position, using the module's width (or height when rotated)
                        byte mirroredTransform = 0;
                        // Transform codes pair up in both directions as 0 and 4, 1 and 7, 2 and 6,
                        // 3 and 5. Even codes take module byte 2 and odd codes byte 3 for the new
                        // x; example: x 5 with that byte 12 gives -(-1 + 5 + 12) = -16. A code
                        // outside 0 to 7 leaves both the twin's transform and its x at 0.
                        switch (parts[index][j][k * 5 + 4]) {
                            case 0:
                                mirroredTransform = 4;
                                parts[index + 1][j][k * 5 + 2] = (byte) (-(-1 + parts[index][j][k * 5 + 2] + this.moduleRects[(this.moduleOffsets[parts[index + 1][j][k * 5 + 0]] + parts[index + 1][j][k * 5 + 1]) * 4 + 2]));
                                break;
                            case 1:
                                mirroredTransform = 7;
                                parts[index + 1][j][k * 5 + 2] = (byte) (-(-1 + parts[index][j][k * 5 + 2] + this.moduleRects[(this.moduleOffsets[parts[index + 1][j][k * 5 + 0]] + parts[index + 1][j][k * 5 + 1]) * 4 + 3]));
                                break;
                            case 2:
                                mirroredTransform = 6;
                                parts[index + 1][j][k * 5 + 2] = (byte) (-(-1 + parts[index][j][k * 5 + 2] + this.moduleRects[(this.moduleOffsets[parts[index + 1][j][k * 5 + 0]] + parts[index + 1][j][k * 5 + 1]) * 4 + 2]));
                                break;
                            case 3:
                                mirroredTransform = 5;
                                parts[index + 1][j][k * 5 + 2] = (byte) (-(-1 + parts[index][j][k * 5 + 2] + this.moduleRects[(this.moduleOffsets[parts[index + 1][j][k * 5 + 0]] + parts[index + 1][j][k * 5 + 1]) * 4 + 3]));
                                break;
                            case 4:
                                mirroredTransform = 0;
                                parts[index + 1][j][k * 5 + 2] = (byte) (-(-1 + parts[index][j][k * 5 + 2] + this.moduleRects[(this.moduleOffsets[parts[index + 1][j][k * 5 + 0]] + parts[index + 1][j][k * 5 + 1]) * 4 + 2]));
                                break;
                            case 5:
                                mirroredTransform = 3;
                                parts[index + 1][j][k * 5 + 2] = (byte) (-(-1 + parts[index][j][k * 5 + 2] + this.moduleRects[(this.moduleOffsets[parts[index + 1][j][k * 5 + 0]] + parts[index + 1][j][k * 5 + 1]) * 4 + 3]));
                                break;
                            case 6:
                                mirroredTransform = 2;
                                parts[index + 1][j][k * 5 + 2] = (byte) (-(-1 + parts[index][j][k * 5 + 2] + this.moduleRects[(this.moduleOffsets[parts[index + 1][j][k * 5 + 0]] + parts[index + 1][j][k * 5 + 1]) * 4 + 2]));
                                break;
                            case 7:
                                mirroredTransform = 1;
                                parts[index + 1][j][k * 5 + 2] = (byte) (-(-1 + parts[index][j][k * 5 + 2] + this.moduleRects[(this.moduleOffsets[parts[index + 1][j][k * 5 + 0]] + parts[index + 1][j][k * 5 + 1]) * 4 + 3]));
                                break;
                        }
                        parts[index + 1][j][k * 5 + 4] = mirroredTransform;
                    }
                }
            }
            // Runs only after both halves of every pair are filled, because it packs the twins
            // together with their sources.
            packFrames(frameHeaders, parts);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Empties only the shared cache; instances already loaded keep their own image references.
     */
    public static void clearCache() {
        imageCache.clear();
    }
}
