/*
 * Builds a grid of 100-pixel cells over a width-by-height area and stores, for each cell, a flat
 * copy of every rectangle that overlaps that cell's padded square, so a later query checks only
 * the rectangles near its point. The constructor runs buildGrid once. After that, intersects uses
 * cellIndex to pick a single cell from the query's top-left corner and tests the query box against
 * that cell's rectangles. Any query whose corner falls outside the area counts as a hit.
 */
package unnamed;

import java.util.Vector;

public final class CollisionGrid {
   public short width;
   public short height;
   public int cols;
   public int rows;
   public int cellCount;
   public int[][] cellItems;

   public CollisionGrid() {
   }

   public CollisionGrid(int width, int height, Rect[] rects) {
      this.width = (short)width;
      this.height = (short)height;
      this.buildGrid(rects);
   }

   // sorts the rectangles into 100x100 cells, each cell widened by 5 on every side
   private void buildGrid(Rect[] rects) {
      // Column and row counts round up, so a width of 250 gives 3 columns and a width of 200 gives
      // 2.
      if(this.width % 100 > 0) {
         this.cols = this.width / 100 + 1;
      } else {
         this.cols = this.width / 100;
      }

      if(this.height % 100 > 0) {
         this.rows = this.height / 100 + 1;
      } else {
         this.rows = this.height / 100;
      }

      this.cellCount = this.cols * this.rows;
      this.cellItems = new int[this.cellCount][];
      Vector[] cells = new Vector[this.cellCount];

      int i;
      for(i = 0; i < this.cellCount; ++i) {
         cells[i] = new Vector();
      }

      // Rectangles with zero or negative size are skipped, and a null array leaves every cell
      // empty. Each rectangle is tested against every cell.
      for(i = 0; rects != null && i < rects.length; ++i) {
         if(rects[i].width > 0 && rects[i].height > 0) {
            for(int cell = 0; cell < this.cellCount; ++cell) {
               // Cell index maps to column cell % cols and row cell / cols. With 3 columns, cell 4
               // is column 1, row 1, so it tests the square at (95,95) of size 110.
               if(Collision.intersects(rects[i].x, rects[i].y, rects[i].width, rects[i].height, cell % this.cols * 100 - 5, cell / this.cols * 100 - 5, 110, 110)) {
                  cells[cell].addElement(rects[i]);
               }
            }
         }
      }

      for(i = 0; i < this.cellCount; ++i) {
         int size = cells[i].size();
         // Four ints per rectangle: x, y, width, height. A rectangle touching several padded
         // squares is copied into each of them.
         this.cellItems[i] = new int[size * 4];

         for(int j = 0; j < size; ++j) {
            Rect rect = (Rect)cells[i].elementAt(j);
            this.cellItems[i][j * 4] = rect.x;
            this.cellItems[i][j * 4 + 1] = rect.y;
            this.cellItems[i][j * 4 + 2] = rect.width;
            this.cellItems[i][j * 4 + 3] = rect.height;
         }
      }

   }

   public final int cellIndex(int x, int y) {
      // With 3 columns, point (250,130) maps to row 1, column 2, which is cell 5. Points outside
      // [0,width) by [0,height) give -1.
      return x < this.width && y < this.height && x >= 0 && y >= 0?y / 100 * this.cols + x / 100:-1;
   }

   public final boolean intersects(int x, int y, int width, int height) {
      int cell;
      // Only the box's top-left corner picks the cell, so rectangles listed only in neighbouring
      // cells are never tested, even if the box reaches into them.
      if((cell = this.cellIndex(x, y)) == -1) {
         return true;
      } else {
         for(int item = 0; item < this.cellItems[cell].length / 4; ++item) {
            if(Collision.intersects(x, y, width, height, this.cellItems[cell][item * 4], this.cellItems[cell][item * 4 + 1], this.cellItems[cell][item * 4 + 2], this.cellItems[cell][item * 4 + 3])) {
               return true;
            }
         }

         return false;
      }
   }
}
