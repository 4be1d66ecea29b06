/*
 * Holds the entities of one drawing layer in an array that add and the removals resize by exactly
 * one slot per call, and that becomes null rather than empty when the last entry goes, which is
 * why every loop tests for null. setViewport stores the view rectangle that paint uses for its
 * translation and updateVisibility uses for culling. sort orders entries by y through compare, and
 * paint draws in array order, so sorting before painting puts lower entities over higher ones.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ObjectLayer {
    public Entity[] objects;
    private short viewX;
    private short viewY;
    private short viewWidth;
    private short viewHeight;

    /**
     * Copies the whole array into one a slot longer and puts item last, so each add costs a full
     * copy; duplicates are not checked.
     */
    public final void add(Entity item) {
        if (objects == null) {
            objects = new Entity[1];
        } else {
            Entity[] grown = new Entity[objects.length + 1];
            System.arraycopy(objects, 0, grown, 0, objects.length);
            objects = grown;
        }
        objects[objects.length - 1] = item;
    }

    /**
     * Only the first entry that is the same reference as item is removed. Every later entry shifts
     * left one slot, then the array is copied one shorter, dropping the last slot. Example: [A, B,
     * C] without B becomes [A, C, C] after the shift, then [A, C]. If item is absent the array is
     * left unchanged.
     */
    private void remove(Entity item) {
        if (objects == null) {
            return;
        }
        boolean found = false;
        for (int i = 0; objects != null && i < objects.length; i++) {
            if (found) {
                if (i < objects.length - 1) {
                    objects[i] = objects[i + 1];
                }
            } else if (objects[i] == item) {
                found = true;
                if (i < objects.length - 1) {
                    objects[i] = objects[i + 1];
                }
            }
        }
        if (found) {
            if (objects.length <= 1) {
                objects = null;
            } else {
                Entity[] shrunk = new Entity[objects.length - 1];
                System.arraycopy(objects, 0, shrunk, 0, objects.length - 1);
                objects = shrunk;
            }
        }
        // Pauses the calling thread for 20 ms after every call, whether or not anything was
        // removed.
        try {
            Thread.sleep(20L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops at the first entry whose id matches and removes that reference; when the layer is null
     * or nothing matches, nothing happens.
     */
    public final void removeById(int id) {
        boolean found = false;
        int i = 0;
        while (true) {
            if (objects == null || i >= objects.length) {
                break;
            }
            if (objects[i].id == id) {
                found = true;
                break;
            }
            i++;
        }
        if (found) {
            remove(objects[i]);
        }
    }

    public final void paint(Graphics graphics, int offsetX, int offsetY) {
        if (objects == null) {
            return;
        }
        // Shifts the origin so that layer point (viewX, viewY) lands at screen point (offsetX,
        // offsetY); the opposite translate after the loop hands the Graphics back with its origin
        // unchanged.
        graphics.translate(offsetX - this.viewX, offsetY - this.viewY);
        // The loop ends at the first null slot, so entries after a null are not drawn.
        for (int i = 0; objects != null && i < objects.length && objects[i] != null; i++) {
            Entity object = objects[i];
            if (object.visible) {
                object.draw(graphics);
            }
        }
        graphics.translate(-(offsetX - this.viewX), -(offsetY - this.viewY));
    }

    /**
     * Values are stored as shorts, so anything outside the short range wraps.
     */
    public final void setViewport(int x, int y, int width, int height) {
        this.viewX = (short) x;
        this.viewY = (short) y;
        this.viewWidth = (short) width;
        this.viewHeight = (short) height;
    }

    // Shell sort by y so that objects further down are drawn later
    public final void sort() {
        if (objects == null) {
            return;
        }
        int length = objects.length + 1;
        int gap = length / 2;
        while (gap > 0) {
            for (int i = gap; i < length; i++) {
                int j = i - gap;
                while (j >= gap && compare(objects[j - 1], objects[j + gap - 1]) > 0) {
                    Entity swap = objects[j - 1];
                    objects[j - 1] = objects[(j + gap) - 1];
                    objects[(j + gap) - 1] = swap;
                    j -= gap;
                }
            }
            gap /= 2;
        }
    }

    /**
     * Orders by ascending y, equal y giving 0. When the first entity is of kind 1 with id 10 or
     * 31, it always compares as smaller whatever its y, so sort moves it forward and it is drawn
     * before the others.
     */
    private static int compare(Entity first, Entity second) {
        if (first.kind != 1 || (first.id != 10 && first.id != 31)) {
            return first.y < second.y ? -1 : first.y > second.y ? 1 : 0;
        }
        return -1;
    }

    /**
     * Refreshes the actor's front rectangle before testing, then returns the first other kind-1
     * entity whose bounds meet it, or null. The cast relies on every kind-1 entry being a
     * PlayerActor.
     */
    public final PlayerActor findCollision(PlayerActor actor) {
        actor.updateFrontRect();
        for (int i = 0; objects != null && i < objects.length; i++) {
            if (actor != objects[i] && objects[i].kind == 1 && Collision.intersects(actor.frontRect, objects[i].getBounds())) {
                return (PlayerActor) objects[i];
            }
        }
        return null;
    }

    /**
     * A kind-1 party member is shown only when it is the hero at SaveData.leaderIndex. Every other
     * entity is shown when a 20 by 20 box at its x and y overlaps the viewport.
     */
    public final void updateVisibility() {
        for (int i = 0; objects != null && i < objects.length; i++) {
            if (objects[i].kind == 1) {
                if (((PlayerActor) objects[i]).inParty) {
                    if (SaveData.indexOfHero((PlayerActor) objects[i]) == SaveData.leaderIndex) {
                        objects[i].visible = true;
                    } else {
                        objects[i].visible = false;
                    }
                } else if (Collision.intersects(this.viewX, this.viewY, this.viewWidth, this.viewHeight, objects[i].x, objects[i].y, 20, 20)) {
                    objects[i].visible = true;
                } else {
                    objects[i].visible = false;
                }
            } else if (Collision.intersects(this.viewX, this.viewY, this.viewWidth, this.viewHeight, objects[i].x, objects[i].y, 20, 20)) {
                objects[i].visible = true;
            } else {
                objects[i].visible = false;
            }
        }
    }

    /**
     * Calls release on each entity before dropping the array, so the layer is empty afterwards.
     */
    public final void clear() {
        for (int i = 0; objects != null && i < objects.length; i++) {
            objects[i].release();
        }
        objects = null;
    }
}
