/**
 * Holds a flat array of goal cells, 24 per column (eight rows of three slots), and marks them done
 * as game events are reported. Each activate method finds a row's three slots through cellIndex,
 * checks each slot's type code and, except in activateType5 and activateType6, that the slot is
 * not yet done. It then tests the event value against the cell's own limit or against state read
 * from GameCanvas. Column methods take 1-based column numbers, while cellIndex and the activate
 * methods take 0-based ones. totalActiveValue sums the points of done cells over the first 120
 * slots, which covers five columns.
 */
final class Board
{
   /**
    * Indexed by cellIndex plus a slot offset of 0 to 2. Slots may be null: drawCell, isActive,
    * isComplete and totalActiveValue check for that, while the activate methods and isColumnFull
    * do not.
    */
   public Cell[] cells;
   /**
    * Five repeats of the same eight-entry pattern; kindValue looks up an entry here and maps it to
    * a value.
    */
   public int[] kindIndex;
   /**
    * When set, isComplete also accepts a column with more than three done rows.
    */
   public boolean hasBonus;

   /**
    * Forty values, read only through thresholdAt, which does no bounds check.
    */
   private int[] thresholds;

   /**
    * Five identical copies of the eight-entry pattern that also fills kindIndex.
    */
   public int[][] layouts =
   {
      {0, 1, 2, 3, 1, 0, 4, 3},
      {0, 1, 2, 3, 1, 0, 4, 3},
      {0, 1, 2, 3, 1, 0, 4, 3},
      {0, 1, 2, 3, 1, 0, 4, 3},
      {0, 1, 2, 3, 1, 0, 4, 3}
   };

   public final int[] levelSizes = new int[] {6, 12, 18, 24, 30, 30};


   public Board()
   {
      kindIndex = new int[] {0, 1, 2, 3, 1, 0, 4, 3,
      0, 1, 2, 3, 1, 0, 4, 3,
      0, 1, 2, 3, 1, 0, 4, 3,
      0, 1, 2, 3, 1, 0, 4, 3,
      0, 1, 2, 3, 1, 0, 4, 3};

      hasBonus = false;

      thresholds = new int[] {10, 10, 15, 15, 20, 20, 25, 25,
      30, 35, 35, 40, 40, 45, 45, 50,
      55, 55, 60, 60, 65, 65, 70, 70,
      75, 80, 80, 85, 85, 90, 90, 95,
      100, 100, 105, 105, 110, 110, 115, 115};
   }


   /**
    * Maps the stored code to a value: code 0 gives 1, code 2 gives 2, and codes 1, 3, 4 or any
    * other give 0. For example, kind 2 has code 2 and returns 2, while kind 6 has code 4 and
    * returns 0.
    */
   public final int kindValue( int kind )
   {
      int kv = 0;
      switch( kindIndex[kind] )
      {
         case 0:
            kv = 1;
            break;
         case 1:
            kv = 0;
            break;
         case 2:
            kv = 2;
            break;
         case 3:
            kv = 0;
            break;
         case 4:
            kv = 0;
            break;
      }
      return kv;
   }


   public final int thresholdAt( int index )
   {
      return thresholds[index];
   }


   /**
    * The fixed bound of 120 means cells must have at least that many entries; null slots and slots
    * not done add nothing.
    */
   public final int totalActiveValue()
   {
      int scr = 0;

      for( int slot = 0; slot < 120; slot++ )
         if( cells[slot] != null )
            scr += cells[slot].done ? cells[slot].points : 0;

      return scr;
   }

   public static final int COL_SPAN = 3;


   // each column holds eight rows of three cells
   public static int cellIndex( int col, int row )
   {
      // Each column spans 8 × 3 = 24 slots and each row 3, so col 2, row 1 gives 16 × 3 + 1 × 3 =
      // 51, the first of that row's three slots.
      return (col << 3) * COL_SPAN + row * COL_SPAN;
   }


   /**
    * Checks only the row's first slot, not its other two.
    */
   public final boolean isActive( int col, int row )
   {
      int index = Board.cellIndex( col, row );
      if( cells[index] != null && cells[index].done )
         return true;
      return false;
   }


   /**
    * Type 3 cells need no value: any pending type 3 slot in the row is marked done.
    */
   public final void activateType3( int col, int row )
   {
      int index = Board.cellIndex( col, row );
      for( int off = 0; off < COL_SPAN; off++ )
         if( cells[index + off].done == false )
            if( cells[index + off].type == 3 )
               cells[index + off].done = true;
   }


   public final boolean isComplete( int col )
   {
      int cnt = 0;
      int index;

      // The argument is 1-based; it is lowered for cellIndex and raised back for levelPassed.
      col--;
      // Only each row's first slot is counted.
      for( int row = 0; row < 8; row++ )
      {
         index = Board.cellIndex( col, row );
         if( cells[index] != null && cells[index].done )
            cnt++;
      }
      // Example: four done rows with hasBonus set pass; without hasBonus the result rests only on
      // GameCanvas.levelPassed.
      if( (cnt > 3 && hasBonus) || GameCanvas.levelPassed( col + 1 ) )
         return true;
      else
         return false;

   }


   /**
    * Uses the same 1-based column and first-slot count as isComplete, but without null checks or
    * the bonus and level rules: true once at least four of the eight rows are done.
    */
   public final boolean isColumnFull( int col )
   {
      int cnt = 0;
      int index;

      for( int row = 0; row < 8; row++ )
      {
         index = Board.cellIndex( col - 1, row );
         if( cells[index].done )
            cnt++;
      }
      if( cnt > 3 )
         return true;
      else
         return false;

   }


   /**
    * Marks a pending type 4 slot done when its TimerCell timer is at most val; a slot tagged 4
    * must be a TimerCell or the cast fails.
    */
   public final void activateType4( int col, int row, int val )
   {
      int index = Board.cellIndex( col, row );
      for( int off = 0; off < COL_SPAN; off++ )
         if( cells[index + off].done == false )
            if( cells[index + off].type == 4 )
               if( ((TimerCell)cells[index + off]).timer <= val )
                  cells[index + off].done = true;
   }


   /**
    * Same pattern with LevelCell.level, so a type 7 slot must hold a LevelCell.
    */
   public final void activateType7( int col, int row, int val )
   {
      int index = Board.cellIndex( col, row );
      for( int off = 0; off < COL_SPAN; off++ )
         if( cells[index + off].done == false )
            if( cells[index + off].type == 7 )
               if( ((LevelCell)cells[index + off]).level <= val )
                  cells[index + off].done = true;
   }


   public final void activateType10( int col, int row )
   {
      int index = Board.cellIndex( col, row );
      for( int off = 0; off < COL_SPAN; off++ )
         if( cells[index + off].done == false )
            if( cells[index + off].type == 10 )
            {
               int our = 0;
               int their = 0;
               int total = 0;

               // Builds running totals of both sides over nine positions. total counts the
               // positions where side 0's running sum exceeds side 1's, so the cell is done if
               // side 0 is ahead at any point. Example: a first pair of 1 against 0 already makes
               // total 1.
               for( int x = 0; x < 9; x++ )
               {
                  our   += GameCanvas.valueAt( 0, x );
                  their += GameCanvas.valueAt( 1, x );

                  if( our > their )
                     total++;
               }

               if( total > 0 )
                  cells[index + off].done = true;
            }
   }


   public final void activateType9( int col, int row )
   {
      int index = Board.cellIndex( col, row );
      for( int off = 0; off < COL_SPAN; off++ )
         if( cells[index + off].done == false )
            if( cells[index + off].type == 9 )
            {
               boolean fail = false;

               // In simple mode only the count matters: fewer than two fails.
               if( GameCanvas.simpleMode )
               {
                  if( GameCanvas.simpleCount < 2 )
                     fail = true;
               }
               else
               {
                  // Otherwise each of nine entries needs a first value of at least 2 and, when a
                  // second value exists, a second value of at least 2.
                  for( int x = 0; x < 9; x++ )
                  {
                     int first;
                     int second;
                     // a first value of 10 has no second value
                     if( (first = GameCanvas.firstValue( 0, x )) == 10 )
                        second = -1;
                     else
                        second = GameCanvas.secondValue( 0, x );

                     // Setting off past COL_SPAN ends the outer scan of this row's slots after the
                     // current one, though the inner loop still runs to the end.
                     if( first < 2 )
                     {
                        fail = true;
                        off = 9;
                     }
                     if( second != -1 && second < 2 )
                     {
                        fail = true;
                        off = 9;
                     }
                  }
               }
               if( fail == false )
                  cells[index + off].done = true;
            }
   }


   /**
    * Does not skip done slots: it marks the first type 5 slot whose CounterCell count is at most
    * cnt and returns true at once, leaving any later slots untouched.
    */
   public final boolean activateType5( int col, int row, int cnt )
   {
      int index = Board.cellIndex( col, row );
      for( int off = 0; off < COL_SPAN; off++ )
         if( cells[index + off].type == 5 )
            if( ((CounterCell)cells[index + off]).count <= cnt )
            {
               cells[index + off].done = true;
               return true;
            }
      return false;
   }


   /**
    * Any non-negative cnt is enough, so only a negative cnt keeps type 11 slots open.
    */
   public final void activateType11( int col, int row, int cnt )
   {
      int index = Board.cellIndex( col, row );
      for( int off = 0; off < COL_SPAN; off++ )
         if( cells[index + off].done == false )
            if( cells[index + off].type == 11 )
               if( cnt >= 0 )
                  cells[index + off].done = true;
   }


   /**
    * Needs cnt of 3 or more.
    */
   public final void activateType12( int col, int row, int cnt )
   {
      int index = Board.cellIndex( col, row );
      for( int off = 0; off < COL_SPAN; off++ )
         if( cells[index + off].done == false )
            if( cells[index + off].type == 12 )
               if( 3 <= cnt )
                  cells[index + off].done = true;
   }


   /**
    * As with type 11, any non-negative cnt completes pending type 13 slots.
    */
   public final void activateType13( int col, int row, int cnt )
   {
      int index = Board.cellIndex( col, row );
      for( int off = 0; off < COL_SPAN; off++ )
         if( cells[index + off].done == false )
            if( cells[index + off].type == 13 )
               if( cnt >= 0 )
                  cells[index + off].done = true;
   }


   /**
    * Completes pending type 15 slots only when val is true.
    */
   public final void activateType15( int col, int row, boolean val )
   {
      int index = Board.cellIndex( col, row );
      for( int off = 0; off < COL_SPAN; off++ )
         if( cells[index + off].done == false )
            if( cells[index + off].type == 15 )
               if( val == true )
                  cells[index + off].done = true;
   }


   /**
    * Completes pending type 16 slots only when val is true.
    */
   public final void activateType16( int col, int row, boolean val )
   {
      int index = Board.cellIndex( col, row );
      for( int off = 0; off < COL_SPAN; off++ )
         if( cells[index + off].done == false )
            if( cells[index + off].type == 16 )
               if( val == true )
                  cells[index + off].done = true;
   }


   /**
    * Compares against ValueCell.value, so a type 1 slot must hold a ValueCell.
    */
   public final void activateType1( int col, int row, int val )
   {
      int index = Board.cellIndex( col, row );
      for( int off = 0; off < COL_SPAN; off++ )
         if( cells[index + off].done == false )
            if( cells[index + off].type == 1 )
               if( ((ValueCell)cells[index + off]).value <= val )
                  cells[index + off].done = true;
   }


   /**
    * General form: marks every pending slot whose type equals kind, with no further test.
    */
   public final void activateKind( int col, int row, int kind )
   {
      int index = Board.cellIndex( col, row );
      for( int off = 0; off < COL_SPAN; off++ )
         if( cells[index + off].done == false )
            if( cells[index + off].type == kind )
               cells[index + off].done = true;
   }


   public final void drawCell( int g, int col, int row, int off )
   {
      int index = Board.cellIndex( col, row ) + off;
      if( cells == null || cells[index] == null )
         return;

      String msg = cells[index].label();
      // Labels measuring under 48 at 298 count as short. They are drawn only when
      // GameCanvas.shortLabels is set, in the box at 155,193; longer labels are drawn aligned in
      // the box at 5,168.
      boolean small =
         (GameCanvas.font.measure( msg, 298 ) < 48);

      if( small && !GameCanvas.shortLabels )
         return;

      if( msg == null )
         return;

      if( small )
         GameCanvas.drawText( GameCanvas.font, 155, 193, 260, 20, msg );
      else
         GameCanvas.drawTextAligned( GameCanvas.font, 5, 168, 300, 52, msg, 17 );
   }


   /**
    * Does not skip done slots and, unlike activateType5, marks every type 6 slot whose TargetCell
    * target is at most amount, then returns whether any matched.
    */
   public final boolean activateType6( int col, int row, int amount )
   {
      boolean res = false;
      int index = Board.cellIndex( col, row );
      for( int off = 0; off < COL_SPAN; off++ )
         if( cells[index + off].type == 6 )
            if( ((TargetCell)cells[index + off]).target <= amount )
            {
               res = true;
               cells[index + off].done = true;
            }
      return res;
   }
}
