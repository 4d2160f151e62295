final class TouchController
{
   // Release events still to be swallowed after a press on a hold-to-select entry.
   private static int pendingHoldTicks = 0;
   /**
    * Last entry index seen by the hold-to-select logic on screen 105; a press on a different entry
    * restarts lastHoverTime, and applyRegionHit updates this only when the entry changed.
    */
   private int lastHoverIndex = 0;
   /**
    * Time in milliseconds of the first press on the current hold-to-select entry; applyRegionHit
    * presses key 53 once more than 3000 ms have passed since it.
    */
   private long lastHoverTime = 0L;
   /**
    * Cached screen, selection and sub-selection from the previous update; any mismatch triggers a
    * full layout rebuild. screenId starts at -1, so the first update rebuilds unless
    * GameState.screen is itself -1.
    */
   private int screenId = -1;
   private int selectionId = -1;
   private int subSelectionId = -1;
   /**
    * Any value other than -1 forces one rebuild on the next update, which then sets it back to -1.
    */
   private int pendingSelection = -1;
   /**
    * True only for the update in which the layout was cleared; each screen case reads it to decide
    * whether to place its buttons, regions and slots.
    */
   private boolean stateChanged = true;
   /**
    * One flag per buttonTable row, meaning that row's key was pressed by a tap and must be
    * released at the start of the next update.
    */
   private boolean[] keyHeld = new boolean[14];
   /**
    * Input is tested only while this is negative. resetTouch sets it to -1 and unchanged frames
    * decrement it, so from the first update on it stays negative.
    */
   private int frameCountdown = 0;
   /**
    * Set by requestRedraw and by some screens on every processed frame; makes the next update
    * place the screen's targets again even though nothing changed.
    */
   private boolean forceRedraw = false;
   /**
    * Regions in use; cleared on a rebuild or by clearHitRegions. addHitRegion caps it at 100, the
    * 500-int array divided by five.
    */
   private int hitRegionCount = 0;
   // Five ints per region: x, y, width, height, key code.
   private int[] hitRegions = new int[500];
   // Six ints per slot: id, x, y, width, height, flags (1 and 2 enable the slot, 4 marks it as touched).
   private int[] touchSlots = new int[240];
   /**
    * Touch slots in use, at most 40, which is the 240-int array divided by six.
    */
   private int slotCount = 0;
   /**
    * Pointer state seen by the previous updateTouchSlots call, so the idle case clears touched
    * flags only once per release; -9999 matches no state, so the first idle pass clears them.
    */
   private int lastPointerMode = -9999;
   /**
    * Id of the slot the latest release landed on; updateTouchSlots confirms the selection on
    * screen 215 when it is 0.
    */
   private int pendingSlotId = -1;
   /**
    * Set when a release lands on an enabled slot; every screen case clears it at the end of its
    * processed frame, so it never carries into the next update.
    */
   private boolean slotTriggered = false;
   /**
    * x coordinate where the current swipe started; set to -1 when a release ends the gesture.
    */
   private static int dragAnchor = 0;
   /**
    * While true, screens 7, 105, 210 and 218 skip their button tests, and 7, 105 and 210 also skip
    * region and slot tests; handleDragGesture clears it when idle and on every release.
    */
   public static boolean inputConsumed = false;
   /**
    * Set by a press; a release that finds it false only records its own x as the anchor.
    */
   private static boolean dragActive = false;
   /**
    * x, y, width, height of the area a swipe's release must lie in; a rebuild leaves it as it was,
    * so it keeps the last value any screen set.
    */
   private int[] scrollBounds = new int[4];
   /**
    * Horizontal distance in pixels a release must move from dragAnchor to count as a swipe; reset
    * to 25 on each release.
    */
   private static int dragThreshold = 25;
   /**
    * Whether updateNavButtons enables row 12 (left) and, in the next field, row 13 (right); the
    * update reset hides both before each screen case runs.
    */
   private boolean leftNavVisible = false;
   private boolean rightNavVisible = false;
   /**
    * When set, updateNavButtons gives a visible left nav button a zero-size rectangle at the
    * origin instead of its usual place; a pass with the left nav hidden clears it.
    */
   private boolean backNavHidden = false;
   /**
    * Receives every keyPressed and keyReleased call this class makes; static, so it is shared by
    * all methods and set once by the constructor.
    */
   private static GameState gameState;
   private static TouchController instance;
   /**
    * Last touch coordinates; both go back to -9999 whenever resetTouch clears the pending touch.
    */
   public int x = -9999;
   public int y = -9999;
   private int pointerState = -1;
   // One row per button: x, y, width, height, key code, state (0 off, 1 idle, 2 pressed), style.
   private static int[][] buttonTable;

   /**
    * Each entry point stores the coordinates and a pointerState that update reads on the next
    * frame: 2 here, 0 from touchDrag, 1 from touchUp, -1 once cleared.
    */
   final void touchDown(int x, int y) {
      // newPair returns its two arguments unchanged in an array, so the stored coordinates equal
      // the ones passed in; the same holds in touchDrag and touchUp.
      int[] coords = newPair(x, y);
      x = coords[0];
      y = coords[1];
      this.x = x;
      this.y = y;
      pointerState = 2;
      PointerHandler.pointerPressed(this.x, this.y);
   }

   final void touchDrag(int x, int y) {
      int[] coords = newPair(x, y);
      x = coords[0];
      y = coords[1];
      this.x = x;
      this.y = y;
      pointerState = 0;
      PointerHandler.pointerDragged(this.x, this.y);
   }

   final void touchUp(int x, int y) {
      int[] coords = newPair(x, y);
      x = coords[0];
      y = coords[1];
      this.x = x;
      this.y = y;
      pointerState = 1;
      PointerHandler.pointerReleased(this.x, this.y);
   }

   /**
    * Applies a region once hitTestRegions accepts its release, before the region's own key is
    * pressed: writes the index into GameState's touch, cursor and hover fields, then per screen
    * opens or toggles item details, checks the hold-to-select timer, or records a selectable
    * choice.
    */
   private void applyRegionHit(int index) {
      GameState.touchedIndex = index;
      GameState.cursorIndex = index;
      GameState.hoverIndex = index;
      // On screen 210 and in subMode 3, regions 0-3 are action buttons and regions 4 and up are
      // item tiles, both mapped onto the page that starts at listOffset. Example: listOffset 8 and
      // region 5 give item 9; if item 9 was the last tapped item its detail panel toggles,
      // otherwise the panel opens on item 9 and highlights it.
      if (GameState.screen == 210 || GameState.subMode == 3) {
         if (index >= 4) {
            if (index + GameState.listOffset - 4 < GameState.itemCount) {
               if (index + GameState.listOffset - 4 == GameState.lastItemIndex) {
                  GameState.detailOpen = !GameState.detailOpen;
                  GameState.itemHighlighted = false;
               } else {
                  GameState.detailOpen = true;
                  GameState.itemIndex = index + GameState.listOffset - 4;
                  GameState.itemHighlighted = true;
               }
            }

            // Remembers the item for the next toggle comparison only while itemIndex lies inside
            // the list.
            if (GameState.itemIndex < GameState.itemCount) {
               GameState.lastItemIndex = GameState.itemIndex;
            }
         } else {
            // Action regions 0-3 select items listOffset to listOffset+3 without touching the
            // detail panel.
            GameState.itemIndex = index + GameState.listOffset;
         }
      }

      // A release on the entry already recorded counts as a hold: after more than 3000 ms since
      // its first press, key 53 is pressed and queued for release at the next update. A release on
      // a new entry only records it.
      if (GameState.screen == 105 && GameState.mode == 1 && GameState.holdToSelect) {
         GameState.heldIndex = index;
         if (this.lastHoverIndex != GameState.heldIndex) {
            this.lastHoverIndex = index;
         } else if (System.currentTimeMillis() - this.lastHoverTime > 3000L) {
            gameState.keyPressed(53);
            this.holdKey(53);
         }
      }

      // Screen 101 takes the tapped index as its selection only when GameState.isSelectable
      // accepts it for the current flags.
      if (GameState.screen == 101 && GameState.isSelectable(index, GameState.selectableFlags)) {
         GameState.selectedIndex = index;
      }
   }

   private static int[] newPair(int a, int b) {
      return new int[]{a, b};
   }

   /**
    * Forgets the pending touch so later tests this frame and the next see pointerState -1, and
    * keeps frameCountdown negative so input processing is not held back.
    */
   private void resetTouch() {
      this.x = -9999;
      this.y = -9999;
      this.pointerState = -1;
      this.frameCountdown = -1;
   }

   /**
    * Runs once per frame: releases keys queued by the last tap, clears the layout when the screen,
    * selection or sub-selection changed, then for the current screen places its targets on a
    * rebuild or redraw and tests the stored touch against them. Screens missing from the switch
    * keep the cleared state, with no targets at all.
    */
   public final void update() {
      int i;
      // Releases every key a tap queued through holdKey in the previous update. Clearing
      // pointerState here also drops any touch recorded since then, so the frame after a tap
      // cannot register a second hit.
      for(i = 0; i < 14; ++i) {
         if (this.keyHeld[i]) {
            int k = buttonTable[i][4];
            gameState.keyReleased(k);
            this.pointerState = -1;
            this.keyHeld[i] = false;
         }
      }

      boolean changed = false;
      int currentScreen = GameState.screen;
      // Selection is subScreen on screen 7, always 0 on 101, mode on 105 and -1 elsewhere;
      // sub-selection is subMode whenever mode is 12, otherwise selectedIndex, except -1 on 101.
      // Example: changing subMode on screen 105 in mode 12 rebuilds the layout.
      int currentSelection = GameState.screen == 7 ? GameState.subScreen : (GameState.screen == 101 ? 0 : (GameState.screen == 105 ? GameState.mode : -1));
      int currentSubSelection = GameState.mode == 12 ? GameState.subMode : (GameState.screen != 101 ? GameState.selectedIndex : -1);

      if (currentScreen != this.screenId) {
         this.screenId = currentScreen;
         changed = true;
      }

      if (currentSelection != this.selectionId) {
         this.selectionId = currentSelection;
         changed = true;
      }

      if (currentSubSelection != this.subSelectionId) {
         this.subSelectionId = currentSubSelection;
         changed = true;
      }

      if (-1 != this.pendingSelection) {
         this.pendingSelection = -1;
         changed = true;
      }

      this.stateChanged = changed;
      // A rebuild starts from nothing: touch, regions, slots, GameState's input state, both nav
      // flags and every buttonTable row are cleared, so each screen case must place all its
      // targets again.
      if (this.stateChanged) {
         this.resetTouch();
         this.hitRegionCount = 0;
         this.slotCount = 0;
         GameState.resetInputState();
         this.setNavVisible(false, false);

         for(i = 0; i < buttonTable.length; ++i) {
            disableButton(i);
         }
      } else {
         --this.frameCountdown;
      }

      // Each case has the same shape: place targets when stateChanged or forceRedraw is set, then
      // process input while frameCountdown is negative and clear slotTriggered. A redraw without a
      // change appends regions after the stored ones, and hit testing returns the first match.
      switch(this.screenId) {
      case 2:
         if (this.stateChanged || this.forceRedraw) {
            this.forceRedraw = false;
            // Row 5 spans the whole 320x480 area with style 1, so a release anywhere presses row
            // 5's key.
            setButton(5, 0, 0, 320, 480, 1);
            this.updateNavButtons();
         }

         if (this.frameCountdown < 0) {
            this.processButtons(this.x, this.y);
            if (this.slotTriggered) {
               this.slotTriggered = false;
            }
         }
         break;
      case 3:
         if (this.stateChanged || this.forceRedraw) {
            this.forceRedraw = false;
            // Rows 7 and 9 are style 0, so their keys stay down while the finger rests on the
            // 60x60 top corners and go up when it lifts or leaves.
            setButton(7, 0, 0, 60, 60, 0);
            setButton(9, 260, 0, 60, 60, 0);
            this.setNavVisible(false, true);
            // The region count follows PointerHandler: five or six with extra entries, four
            // otherwise. All send key 53, and the index written to GameState is the region's
            // position in this order.
            if (PointerHandler.hasExtraEntries()) {
               this.addHitRegion(38, 141, 60, 60, 53);
               this.addHitRegion(142, 180, 60, 60, 53);
               this.addHitRegion(83, 282, 60, 60, 53);
               this.addHitRegion(172, 303, 60, 60, 53);
               this.addHitRegion(232, 220, 60, 60, 53);
               if (PointerHandler.hasBonusEntry()) {
                  this.addHitRegion(223, 104, 60, 60, 53);
               }
            } else {
               this.addHitRegion(38, 141, 60, 60, 53);
               this.addHitRegion(142, 180, 60, 60, 53);
               this.addHitRegion(79, 280, 60, 60, 53);
               this.addHitRegion(232, 220, 60, 60, 53);
            }

            this.updateNavButtons();
         }

         if (this.frameCountdown < 0) {
            // Cleared before the test so it is true only in frames where a press or drag lies over
            // a region.
            GameState.regionTouched = false;
            this.processButtons(this.x, this.y);
            this.hitTestRegions(this.x, this.y);
            if (this.slotTriggered) {
               this.slotTriggered = false;
            }
         }
         break;
      default:
         break;
      case 6:
         if (this.stateChanged || this.forceRedraw) {
            this.forceRedraw = false;
            setButton(5, 0, 0, 320, 480, 1);
            this.updateNavButtons();
         }

         if (this.frameCountdown < 0) {
            this.processButtons(this.x, this.y);
            if (this.slotTriggered) {
               this.slotTriggered = false;
            }
         }
         break;
      case 7:
         if (this.stateChanged || this.forceRedraw) {
            this.forceRedraw = false;
            // With no entries in entryList only the right nav button is shown.
            if (GameState.countEntries(GameState.entryList) == 0) {
               this.setNavVisible(false, true);
            } else {
               this.setNavVisible(true, true);
            }

            if (GameState.subScreen != 0) {
               // Every subscreen but 0 gets row 0 as a 45x45 style-1 button near the top-left.
               this.addButton(0, 7, 32, 45, 45);
            }

            // With a dialog open, most listed subscreens get one style-1 row 5 over the top 420
            // pixels; subScreen 4 uses style 0, and subScreen 9 starts at y 60.
            if (GameState.dialogMode != 0) {
               switch (GameState.subScreen) {
               case 0:
                  setButton(5, 0, 0, 320, 420, 1);
                  break;
               case 1:
                  setButton(5, 0, 0, 320, 420, 1);
                  break;
               case 2:
                  setButton(5, 0, 0, 320, 420, 1);
                  break;
               default:
                  break;
               case 4:
                  setButton(5, 0, 0, 320, 420, 0);
                  break;
               case 8:
                  setButton(5, 0, 0, 320, 420, 1);
                  break;
               case 9:
                  setButton(5, 0, 60, 320, 360, 1);
                  break;
               case 10:
                  setButton(5, 0, 0, 320, 420, 1);
               }
            } else {
               switch (GameState.subScreen) {
               case 2:
                  setButton(7, 0, 0, 60, 35, 0);
                  setButton(9, 260, 0, 60, 40, 0);
                  setButton(4, 60, 245, 50, 40, 0);
                  setButton(6, 210, 245, 50, 40, 0);
                  // Until a choice is pending on the first page, row 5 covers the whole upper
                  // area; otherwise it shrinks to a 100x80 button at the bottom centre.
                  if (GameState.pageState == 0 && GameState.pendingChoice == -1) {
                     setButton(5, 0, 0, 320, 420, 1);
                  } else {
                     setButton(5, 110, 400, 100, 80, 1);
                  }
                  break;
               case 3:
                  if (GameState.pageState == 0 && GameState.pendingChoice == -1) {
                     setButton(5, 0, 60, 320, 360, 0);
                  } else {
                     setButton(5, 115, 250, 90, 230, 0);
                  }
                  break;
               case 4:
                  setButton(5, 115, 250, 90, 230, 0);
                  break;
               default:
                  break;
               case 6:
                  // On the first page, mode 1 shows rows 4 and 6 as side buttons while other modes
                  // use one full-area row 5; later pages always show rows 4 and 6.
                  if (GameState.pageState == 0) {
                     if (GameState.mode == 1) {
                        setButton(4, 45, 184, 70, 72, 0);
                        setButton(6, 220, 184, 70, 72, 0);
                     } else {
                        setButton(5, 0, 0, 320, 420, 1);
                     }
                  } else {
                     setButton(4, 45, 184, 70, 72, 0);
                     setButton(6, 220, 184, 70, 72, 0);
                  }
                  break;
               case 8:
                  setButton(5, 0, 0, 320, 420, 1);
                  break;
               case 9:
                  setButton(5, 0, 60, 320, 360, 1);
                  break;
               case 10:
                  setButton(5, 0, 0, 320, 420, 1);
                  break;
               case 20:
                  setButton(4, 40, 236, 30, 30, 1);
                  setButton(6, 204, 236, 30, 30, 1);
               }
            }

            // These subscreens add a key 53 region over the left 180 pixels at y 260; subScreen 10
            // widens it to the full 320.
            if ((GameState.subScreen == 3 || GameState.subScreen == 6) && GameState.pageState == 0 && GameState.mode != 1) {
               this.addHitRegion(0, 260, 180, 60, 53);
            }

            if (GameState.subScreen == 8) {
               this.addHitRegion(0, 260, 180, 60, 53);
            }

            if (GameState.subScreen == 2 && GameState.pageState == 0 && GameState.pendingChoice == -1) {
               this.addHitRegion(0, 260, 180, 60, 53);
            }

            if (GameState.subScreen == 10) {
               this.addHitRegion(0, 260, 320, 60, 53);
            }

            // Only subscreens 33 and 20 set scroll bounds, and only they detect swipes in the
            // processing step below.
            if (GameState.subScreen == 33) {
               this.setScrollBounds(0, 0, 320, 480);
            }

            if (GameState.subScreen == 20) {
               this.setScrollBounds(0, 50, 370, 290);
            }

            this.updateNavButtons();
         }

         if (this.frameCountdown < 0) {
            // Buttons and regions are skipped while a swipe holds the input. In mode 1 the layout
            // is placed again after every processed frame.
            if (!inputConsumed) {
               this.processButtons(this.x, this.y);
               if (GameState.mode == 1) {
                  this.forceRedraw = true;
               }

               this.hitTestRegions(this.x, this.y);
            }

            // Elsewhere inputConsumed is cleared each frame, so it cannot block taps on subscreens
            // without swipes.
            if (GameState.subScreen != 33 && GameState.subScreen != 20) {
               inputConsumed = false;
            } else {
               this.handleDragGesture(this.x, this.y);
            }

            if (this.slotTriggered) {
               this.slotTriggered = false;
            }
         }
         break;
      case 8:
         if (this.stateChanged || this.forceRedraw) {
            this.forceRedraw = false;
            if (GameState.optionCount == 7) {
               // Seven or six options stacked 52 pixels apart, all sending key 53. For seven,
               // option n spans y 59+52n to 99+52n, so the last one covers y 371 to 411. Other
               // counts get no regions.
               this.addHitRegionGrid(GameState.optionCount, 70, 59, 183, 40, 0, 52, 53);
            } else if (GameState.optionCount == 6) {
               this.addHitRegionGrid(GameState.optionCount, 72, 84, 176, 40, 0, 52, 53);
            }

            this.updateNavButtons();
         }

         if (this.frameCountdown < 0) {
            GameState.regionTouched = false;
            this.processButtons(this.x, this.y);
            this.hitTestRegions(this.x, this.y);
            if (GameState.optionCount != 0) {
               this.forceRedraw = true;
            }

            if (this.slotTriggered) {
               this.slotTriggered = false;
            }
         }
         break;
      case 10:
         if (this.stateChanged || this.forceRedraw) {
            this.forceRedraw = false;
            // Message 292 adds row 10 as a 200x22 style-1 button.
            if (GameState.messageId == 292) {
               this.addButton(10, 20, 240, 200, 22);
            }

            if (GameState.messageOnly) {
               this.setNavVisible(false, true);
            }

            if (!GameState.messageOnly) {
               // Two key 53 regions side by side; message 49 puts them 20 pixels lower.
               if (GameState.messageId == 49) {
                  this.addHitRegion(82, 268, 40, 40, 53);
                  this.addHitRegion(199, 268, 40, 40, 53);
               } else {
                  this.addHitRegion(83, 248, 40, 40, 53);
                  this.addHitRegion(199, 248, 40, 40, 53);
               }
            }

            this.updateNavButtons();
         }

         if (this.frameCountdown < 0) {
            this.processButtons(this.x, this.y);
            // Reset so cursorIndex stays -1 unless a press lies over a region in this frame.
            GameState.cursorIndex = -1;
            this.hitTestRegions(this.x, this.y);
            if (this.slotTriggered) {
               this.slotTriggered = false;
            }
         }
         break;
      case 12:
         if (this.stateChanged || this.forceRedraw) {
            this.forceRedraw = false;
            this.setNavVisible(true, true);
            this.updateNavButtons();
         }

         if (this.frameCountdown < 0) {
            this.processButtons(this.x, this.y);
            GameState.cursorIndex = -1;
            this.hitTestRegions(this.x, this.y);
            if (this.slotTriggered) {
               this.slotTriggered = false;
            }
         }
         break;
      case 16:
         if (this.stateChanged || this.forceRedraw) {
            this.forceRedraw = false;
            this.setNavVisible(false, true);
            // Seven menu options start at y 61; any other count starts at y 91, both with a
            // 52-pixel step.
            if (GameState.menuOptionCount == 7) {
               this.addHitRegionGrid(GameState.menuOptionCount, 72, 61, 176, 40, 0, 52, 53);
            } else {
               this.addHitRegionGrid(GameState.menuOptionCount, 72, 91, 176, 40, 0, 52, 53);
            }

            this.updateNavButtons();
         }

         if (this.frameCountdown < 0) {
            GameState.regionTouched = false;
            this.processButtons(this.x, this.y);
            this.hitTestRegions(this.x, this.y);
            this.forceRedraw = true;
            if (this.slotTriggered) {
               this.slotTriggered = false;
            }
         }
         break;
      case 17:
         if (this.stateChanged || this.forceRedraw) {
            this.forceRedraw = false;
            this.setNavVisible(false, true);
            // Rows 4 and 6 as two 40x24 style-1 buttons side by side.
            this.addButton(4, 105, 377, 40, 24);
            this.addButton(6, 175, 377, 40, 24);
            this.updateNavButtons();
         }

         if (this.frameCountdown < 0) {
            this.processButtons(this.x, this.y);
            if (this.slotTriggered) {
               this.slotTriggered = false;
            }
         }
         break;
      case 18:
         if (this.stateChanged || this.forceRedraw) {
            this.forceRedraw = false;
            // leftNavOnly shows only the left nav button; otherwise only the right one.
            if (GameState.leftNavOnly) {
               this.setNavVisible(true, false);
            } else {
               this.setNavVisible(false, true);
            }

            // Row 2 above and row 8 below as style-0 buttons that stay pressed while touched.
            setButton(2, 140, 30, 50, 40, 0);
            setButton(8, 140, 368, 50, 40, 0);
            this.updateNavButtons();
         }

         if (this.frameCountdown < 0) {
            this.processButtons(this.x, this.y);
            if (this.slotTriggered) {
               this.slotTriggered = false;
            }
         }
         break;
      case 25:
         if (this.stateChanged || this.forceRedraw) {
            this.forceRedraw = false;
            this.setNavVisible(false, true);
            this.updateNavButtons();
         }

         if (this.frameCountdown < 0) {
            this.processButtons(this.x, this.y);
            if (this.slotTriggered) {
               this.slotTriggered = false;
            }
         }
         break;
      case 42:
         if (this.stateChanged || this.forceRedraw) {
            this.forceRedraw = false;
            this.setNavVisible(false, true);
            // Four key 53 options from y 90, 52 pixels apart.
            this.addHitRegionGrid(4, 70, 90, 180, 40, 0, 52, 53);
            this.updateNavButtons();
         }

         if (this.frameCountdown < 0) {
            GameState.regionTouched = false;
            this.processButtons(this.x, this.y);
            this.hitTestRegions(this.x, this.y);
            if (this.slotTriggered) {
               this.slotTriggered = false;
            }
         }
         break;
      case 101:
         if (this.stateChanged || this.forceRedraw) {
            this.forceRedraw = false;
            this.setNavVisible(true, true);
            // Five key 50 regions: three at y 58 and two at y 140, 75 pixels apart, numbered 0-4
            // in that order.
            this.addHitRegionGrid(3, 57, 58, 55, 70, 75, 0, 50);
            this.addHitRegionGrid(2, 85, 140, 55, 70, 75, 0, 50);
            GameState.touchLayoutActive = true;
            this.updateNavButtons();
         }

         if (this.frameCountdown < 0) {
            GameState.regionTouched = false;
            this.processButtons(this.x, this.y);
            this.hitTestRegions(this.x, this.y);
            if (this.slotTriggered) {
               this.slotTriggered = false;
            }
         }
         break;
      case 105:
         if (this.stateChanged || this.forceRedraw) {
            this.forceRedraw = false;
            // Mode 0 places row 0 at the top-right and falls through into mode 20, so both show
            // both nav buttons.
            switch (GameState.mode) {
            case 0:
               setButton(0, 260, 5, 55, 55, 1);
            case 20:
               this.setNavVisible(true, true);
               break;
            case 1:
               this.setNavVisible(true, true);
               setButton(11, 130, 425, 60, 60, 1);
               setButton(0, 5, 47, 105, 48, 1);
               break;
            default:
               break;
            case 12:
               this.setNavVisible(false, true);
               switch (GameState.subMode) {
               case 0:
                  this.setNavVisible(false, true);
                  break;
               case 1:
                  this.setNavVisible(true, true);
                  break;
               case 2:
                  this.setNavVisible(true, true);
                  break;
               default:
                  break;
               // subMode 4 places row 2 above row 8, with rows 4 and 6 to the left and right.
               case 4:
                  setButton(2, 100, 50, 40, 34, 1);
                  setButton(8, 100, 240, 40, 34, 1);
                  setButton(4, 19, 194, 40, 34, 0);
                  setButton(6, 190, 194, 40, 34, 0);
               }
            }

            // subMode 3 hides the left nav button whatever the mode chose.
            if (GameState.subMode == 3) {
               this.setNavVisible(false, true);
            }

            switch (GameState.mode) {
            case 1:
               // Mode 1 gets two rows of four 40x40 regions, 55 pixels apart, at y 129 (indices
               // 0-3) and y 184 (indices 4-7), all sending key 35.
               this.addHitRegionGrid(4, 58, 129, 40, 40, 55, 0, 35);
               this.addHitRegionGrid(4, 58, 184, 40, 40, 55, 0, 35);
               break;
            default:
               break;
            case 12:
               switch (GameState.subMode) {
               case 0:
                  // subMode 0 gets three 116x40 key 53 regions stacked 42 pixels apart.
                  this.addHitRegionGrid(3, 158, 134, 116, 40, 0, 42, 53);
                  break;
               default:
                  break;
               }
            }

            if (GameState.subMode == 3) {
               if (GameState.itemCount > 1) {
                  // With more than one item, indices 0-3 are 127x27 key 53 buttons and 4-7 the
                  // 127x110 key 48 tiles above them, in the same order, so tile 4+n and button n
                  // both address item listOffset+n.
                  this.addHitRegion(20, 221, 127, 27, 53);
                  this.addHitRegion(171, 221, 127, 27, 53);
                  this.addHitRegion(20, 382, 127, 27, 53);
                  this.addHitRegion(171, 382, 127, 27, 53);
                  this.addHitRegion(20, 108, 127, 110, 48);
                  this.addHitRegion(171, 108, 127, 110, 48);
                  this.addHitRegion(20, 275, 127, 110, 48);
                  this.addHitRegion(171, 275, 127, 110, 48);
               } else {
                  // The repeated regions at x 330 fill indices 1-3 and 5-7, so the only action
                  // button stays index 0 and the only tile stays index 4, as the index mapping in
                  // hitTestRegions and applyRegionHit requires.
                  this.addHitRegion(98, 253, 128, 29, 53);
                  this.addHitRegion(330, 55, 45, 45, 53);
                  this.addHitRegion(330, 55, 45, 45, 53);
                  this.addHitRegion(330, 55, 45, 45, 53);
                  this.addHitRegion(98, 142, 128, 110, 48);
                  this.addHitRegion(330, 55, 45, 45, 48);
                  this.addHitRegion(330, 55, 45, 45, 48);
                  this.addHitRegion(330, 55, 45, 45, 48);
               }
            }

            this.setScrollBounds(0, 0, 320, 480);
            this.updateNavButtons();
         }

         if (this.frameCountdown < 0) {
            // Reset every processed frame so both flags reflect only the current press.
            GameState.regionTouched = false;
            GameState.itemHighlighted = false;
            // Unless a swipe holds the input, buttons, regions and slots are tested and the layout
            // is placed again next frame.
            if (!inputConsumed) {
               this.processButtons(this.x, this.y);
               this.hitTestRegions(this.x, this.y);
               this.forceRedraw = true;
               this.updateTouchSlots(this.x, this.y);
            }

            // Swipes are detected in mode 0 and in subModes 1 and 3.
            if (GameState.mode == 0 || GameState.subMode == 3 || GameState.subMode == 1) {
               this.handleDragGesture(this.x, this.y);
            }

            if (this.slotTriggered) {
               this.slotTriggered = false;
            }
         }
         break;
      case 199:
         if (this.stateChanged || this.forceRedraw) {
            this.forceRedraw = false;
            this.setNavVisible(true, true);
            // Three stacked regions 250 pixels wide, all sending key 54; the first is 102 pixels
            // tall, the others 68.
            this.addHitRegion(35, 88, 250, 102, 54);
            this.addHitRegion(35, 202, 250, 68, 54);
            this.addHitRegion(35, 280, 250, 68, 54);
            this.updateNavButtons();
         }

         if (this.frameCountdown < 0) {
            GameState.regionTouched = false;
            this.processButtons(this.x, this.y);
            this.hitTestRegions(this.x, this.y);
            if (this.slotTriggered) {
               this.slotTriggered = false;
            }
         }
         break;
      case 210:
         if (this.stateChanged || this.forceRedraw) {
            this.forceRedraw = false;
            this.setNavVisible(false, true);
            // Row 10 as a style-1 button in the bottom-left corner.
            setButton(10, 0, 430, 60, 50, 1);
            // Same layouts as screen 105 subMode 3, with x 330 placeholders keeping the single
            // action button at index 0 and the single tile at index 4.
            if (GameState.itemCount == 1) {
               this.addHitRegion(100, 221, 127, 27, 53);
               this.addHitRegion(330, 55, 45, 45, 53);
               this.addHitRegion(330, 55, 45, 45, 53);
               this.addHitRegion(330, 55, 45, 45, 53);
               this.addHitRegion(98, 111, 127, 110, 48);
               this.addHitRegion(330, 55, 45, 45, 48);
               this.addHitRegion(330, 55, 45, 45, 48);
               this.addHitRegion(330, 55, 45, 45, 48);
            } else {
               this.addHitRegion(20, 221, 127, 27, 53);
               this.addHitRegion(171, 221, 127, 27, 53);
               this.addHitRegion(20, 382, 127, 27, 53);
               this.addHitRegion(171, 382, 127, 27, 53);
               this.addHitRegion(20, 108, 127, 110, 48);
               this.addHitRegion(171, 108, 127, 110, 48);
               this.addHitRegion(20, 275, 127, 110, 48);
               this.addHitRegion(171, 275, 127, 110, 48);
            }

            // Without fourTabs, slots 0-2 are tabs 65 pixels apart and slot 3 sits at x 330; with
            // it, four tabs start at x 40, 105, 172 and 237.
            if (!GameState.fourTabs) {
               this.addTouchSlot(0, 60, 45, 45, 45);
               this.addTouchSlot(1, 125, 45, 45, 45);
               this.addTouchSlot(2, 190, 45, 45, 45);
               this.addTouchSlot(3, 330, 55, 45, 45);
            } else {
               this.addTouchSlot(0, 40, 45, 45, 45);
               this.addTouchSlot(1, 105, 45, 45, 45);
               this.addTouchSlot(2, 172, 45, 45, 45);
               this.addTouchSlot(3, 237, 45, 45, 45);
            }

            this.setScrollBounds(0, 50, 320, 430);
            this.updateNavButtons();
         }

         if (this.frameCountdown < 0) {
            GameState.regionTouched = false;
            GameState.itemHighlighted = false;
            if (!inputConsumed) {
               this.processButtons(this.x, this.y);
               this.hitTestRegions(this.x, this.y);
               this.updateTouchSlots(this.x, this.y);
               // A press or drag on a tab, flagged by updateTouchSlots, selects it, rewinds the
               // list to the top and refreshes it; this repeats on every processed frame while
               // that touch stays recorded. Tab 3 also opens screen 215 when detailEnabled is set
               // and detailIndex is not negative.
               if (this.isSlotActive(0)) {
                  GameState.selectedTab = 0;
                  GameState.listOffset = 0;
                  GameState.refreshList(true);
               } else if (this.isSlotActive(1)) {
                  GameState.selectedTab = 1;
                  GameState.listOffset = 0;
                  GameState.refreshList(true);
               } else if (this.isSlotActive(2)) {
                  GameState.selectedTab = 2;
                  GameState.listOffset = 0;
                  GameState.refreshList(true);
               } else if (this.isSlotActive(3)) {
                  GameState.selectedTab = 3;
                  GameState.listOffset = 0;
                  GameState.refreshList(true);
                  if (GameState.detailEnabled && GameState.detailIndex >= 0) {
                     GameState.setScreen(215);
                  }
               }
            }

            // Swipes run on every processed frame here, even while inputConsumed is set.
            this.handleDragGesture(this.x, this.y);
            if (this.slotTriggered) {
               this.slotTriggered = false;
            }
         }
         break;
      case 215:
         if (this.stateChanged || this.forceRedraw) {
            this.forceRedraw = false;
            this.setNavVisible(true, true);
            // In detailMode 2 when not locked: a three-column keypad of 37x37 style-1 buttons on a
            // 43-pixel pitch, rows 1-3, 4-6 and 7-9, then 11 and 0, with row 10 as a 60x60 button
            // at the bottom centre.
            if (GameState.detailMode == 2 && !GameState.detailLocked) {
               setButton(1, 5, 55, 37, 37, 1);
               setButton(2, 48, 55, 37, 37, 1);
               setButton(3, 91, 55, 37, 37, 1);
               setButton(4, 5, 98, 37, 37, 1);
               setButton(5, 48, 98, 37, 37, 1);
               setButton(6, 91, 98, 37, 37, 1);
               setButton(7, 5, 141, 37, 37, 1);
               setButton(8, 48, 141, 37, 37, 1);
               setButton(9, 91, 141, 37, 37, 1);
               setButton(11, 5, 184, 37, 37, 1);
               setButton(0, 48, 184, 37, 37, 1);
               setButton(10, 130, 425, 60, 60, 1);
            }

            // The two key 53 regions appear only in detailMode 6 and only when not locked.
            if (!GameState.detailLocked && GameState.detailMode != 2 && GameState.detailMode != 8 && GameState.detailMode == 6) {
               this.addHitRegion(35, 145, 80, 115, 53);
               this.addHitRegion(125, 145, 80, 115, 53);
            }

            // Slot 0 fills the keypad cell right of row 0; releasing on it calls
            // GameState.confirmSelection through updateTouchSlots while the detail is unlocked and
            // no confirmation is pending.
            this.addTouchSlot(0, 91, 184, 37, 37);
            this.updateNavButtons();
         }

         if (this.frameCountdown < 0) {
            GameState.regionTouched = false;
            this.processButtons(this.x, this.y);
            this.hitTestRegions(this.x, this.y);
            this.updateTouchSlots(this.x, this.y);
            if (this.slotTriggered) {
               this.slotTriggered = false;
            }
         }
         break;
      case 216:
         if (this.stateChanged || this.forceRedraw) {
            this.forceRedraw = false;
            this.setNavVisible(true, true);
            this.updateNavButtons();
         }

         if (this.frameCountdown < 0) {
            GameState.regionTouched = false;
            this.processButtons(this.x, this.y);
            if (this.slotTriggered) {
               this.slotTriggered = false;
            }
         }
         break;
      case 217:
         if (this.stateChanged || this.forceRedraw) {
            this.forceRedraw = false;
            this.setNavVisible(true, true);
            this.updateNavButtons();
         }

         if (this.frameCountdown < 0) {
            GameState.regionTouched = false;
            this.processButtons(this.x, this.y);
            if (this.slotTriggered) {
               this.slotTriggered = false;
            }
         }
         break;
      case 218:
         if (this.stateChanged || this.forceRedraw) {
            this.forceRedraw = false;
            this.setNavVisible(false, true);
            // Swipes count only in the top 268 pixels of this screen.
            this.setScrollBounds(0, 0, 320, 268);
            this.updateNavButtons();
         }

         if (this.frameCountdown < 0) {
            // Buttons are skipped while a swipe holds the input, but the swipe check always runs.
            if (!inputConsumed) {
               this.processButtons(this.x, this.y);
            }

            this.handleDragGesture(this.x, this.y);
            if (this.slotTriggered) {
               this.slotTriggered = false;
            }
         }
      }

   }

   /**
    * Makes the next update place the current screen's targets again without the clearing a change
    * does, so buttons keep their states and regions are appended.
    */
   public final void requestRedraw() {
      this.forceRedraw = true;
   }

   /**
    * Flags the first buttonTable row whose key column equals key, so update releases that key at
    * its next start; a key absent from the table is never released by update.
    */
   private void holdKey(int key) {
      for(int i = 0; i < 14; ++i) {
         if (buttonTable[i][4] == key) {
            this.keyHeld[i] = true;
            return;
         }
      }

   }

   /**
    * State 0 makes processButtons skip the row; its rectangle and style stay stored.
    */
   private static void disableButton(int slot) {
      buttonTable[slot][5] = 0;
   }

   /**
    * Enables the row in idle state 1 with the given rectangle and style; the key column set by the
    * static table is left unchanged.
    */
   private static void setButton(int slot, int x, int y, int width, int height, int style) {
      buttonTable[slot][0] = x;
      buttonTable[slot][1] = y;
      buttonTable[slot][2] = width;
      buttonTable[slot][3] = height;
      buttonTable[slot][5] = 1;
      buttonTable[slot][6] = style;
   }

   private void addButton(int slot, int x, int y, int width, int height) {
      setButton(slot, x, y, width, height, 1);
   }

   /**
    * Inclusive on all four edges: a row at x 0 with width 60 accepts px 0 through 60.
    */
   private static boolean isPointInButton(int slot, int px, int py) {
      return px >= buttonTable[slot][0] && px <= buttonTable[slot][0] + buttonTable[slot][2] && py >= buttonTable[slot][1] && py <= buttonTable[slot][1] + buttonTable[slot][3];
   }

   /**
    * Tests every enabled row against the given point and the stored pointerState, updating each
    * row's state and sending keys by style. Once a release is handled, resetTouch sets
    * pointerState to -1, so later rows only return to idle when outside the point, and style 0
    * rows still down release their keys.
    */
   private void processButtons(int px, int py) {
      if (this.pointerState == -1) {
         return;
      }

      for(int i = 0; i < buttonTable.length; ++i) {
         int type = buttonTable[i][6];
         boolean active = buttonTable[i][5] > 0 ? true : false;
         if (active) {
            switch (type) {
            // Style 0 follows the finger: the key goes down when a press or drag enters the row
            // and up when the touch lifts inside it or moves out, with state 2 shown while it is
            // held.
            case 0:
               if (isPointInButton(i, px, py)) {
                  if (this.pointerState == 1) {
                     int key = buttonTable[i][4];
                     gameState.keyReleased(key);
                     this.pointerState = -1;
                     buttonTable[i][5] = 1;
                     this.resetTouch();
                  } else if (this.pointerState == 2 || this.pointerState == 0) {
                     if (buttonTable[i][5] != 2) {
                        int key = buttonTable[i][4];
                        gameState.keyPressed(key);
                     }

                     buttonTable[i][5] = 2;
                  }
               } else {
                  if (buttonTable[i][5] == 2) {
                     int key = buttonTable[i][4];
                     gameState.keyReleased(key);
                  }

                  buttonTable[i][5] = 1;
               }
               break;
            // Style 1 acts on release: a press or drag inside only shows state 2, and lifting
            // inside presses the key and queues its release for the next update; sliding off
            // before lifting sends nothing.
            case 1:
               if (isPointInButton(i, px, py)) {
                  if (this.pointerState == 1) {
                     int key = buttonTable[i][4];
                     gameState.keyPressed(key);
                     this.resetTouch();
                     buttonTable[i][5] = 1;
                     this.holdKey(buttonTable[i][4]);
                  } else if (this.pointerState == 2 || this.pointerState == 0) {
                     buttonTable[i][5] = 2;
                  }
               } else {
                  buttonTable[i][5] = 1;
               }
               break;
            // Style 2 acts on the first press: it presses the key and queues its release, and
            // after resetTouch the check below sees -1 and leaves the row idle; a later drag into
            // the row only shows state 2.
            case 2:
               if (isPointInButton(i, px, py)) {
                  if (this.pointerState == 2) {
                     int key = buttonTable[i][4];
                     gameState.keyPressed(key);
                     this.resetTouch();
                     this.holdKey(buttonTable[i][4]);
                     buttonTable[i][5] = 1;
                  }

                  if (this.pointerState == 2 || this.pointerState == 0) {
                     buttonTable[i][5] = 2;
                  }
               } else {
                  buttonTable[i][5] = 1;
               }
            }
         }
      }

   }

   /**
    * True while a press or drag currently lies inside the row, which handleDragGesture uses to
    * ignore swipes made on the nav buttons.
    */
   public static boolean isButtonPressed(int slot) {
      return buttonTable[slot][5] == 2 ? true : false;
   }

   /**
    * Drops all hit regions until the next placement; buttons and touch slots are left as they are.
    */
   public final void clearHitRegions() {
      this.hitRegionCount = 0;
   }

   /**
    * Adds count regions of the same size, each moved by stepX and stepY from the one before.
    * Example: count 3 from (57, 58) with stepX 75 and stepY 0 gives regions at x 57, 132 and 207.
    */
   private void addHitRegionGrid(int count, int startX, int startY, int width, int height, int stepX, int stepY, int key) {
      int curX = startX;
      int curY = startY;

      for(int j = 0; j < count; ++j) {
         this.addHitRegion(curX, curY, width, height, key);
         curX += stepX;
         curY += stepY;
      }

   }

   /**
    * Writes one region into the next five ints of hitRegions; past 100 regions the call does
    * nothing, so the indices of existing regions never shift.
    */
   private void addHitRegion(int x, int y, int width, int height, int key) {
      if (this.hitRegionCount < 100) {
         int idx = this.hitRegionCount * 5;
         this.hitRegions[idx] = x;
         this.hitRegions[idx + 1] = y;
         this.hitRegions[idx + 2] = width;
         this.hitRegions[idx + 3] = height;
         this.hitRegions[idx + 4] = key;
         ++this.hitRegionCount;
      }

   }

   /**
    * Finds the first region in insertion order that holds the point and returns its index, or -1.
    * A press or drag only moves GameState's cursor there; the region's key is sent on release,
    * except on screen 7 subScreen 8, where the press itself sends it.
    */
   private int hitTestRegions(int px, int py) {
      if (this.pointerState == -1) {
         return -1;
      } else {
         int hit = -1;
         int base = 0;

         int i;
         for(i = 0; i < this.hitRegionCount; ++i) {
            int rx = this.hitRegions[base];
            int ry = this.hitRegions[base + 1];
            int rw = this.hitRegions[base + 2];
            int rh = this.hitRegions[base + 3];
            base += 5;
            // Left and top edges are inclusive, right and bottom exclusive: a region at x 38 with
            // width 60 takes px 38 through 97.
            if (px >= rx && py >= ry && px < rx + rw && py < ry + rh) {
               hit = i;
               break;
            }
         }

         if (hit < 0) {
            return hit;
         } else {
            switch (this.pointerState) {
            case 0:
            case 2:
               GameState.regionTouched = true;
               i = hit;
               // Every press restarts the count, so only the hold-to-select branch below leaves
               // releases to swallow.
               pendingHoldTicks = 0;
               GameState.touchedIndex = i;
               GameState.cursorIndex = i;
               GameState.hoverIndex = i;
               // On a press, action regions 0-3 highlight item listOffset+i, while tiles 4 and up
               // select item listOffset+i-4 without a highlight.
               if (GameState.screen == 210 || GameState.subMode == 3) {
                  if (i >= 4) {
                     GameState.itemIndex = i + GameState.listOffset - 4;
                     GameState.itemHighlighted = false;
                  } else {
                     GameState.itemHighlighted = true;
                     GameState.itemIndex = i + GameState.listOffset;
                  }
               }

               if (GameState.screen == 105 && GameState.mode == 1 && GameState.holdToSelect) {
                  // Swallows the next three state-1 passes, so a press on a hold-to-select entry
                  // does not select it. Selection there comes from the 3000 ms hold in
                  // applyRegionHit.
                  pendingHoldTicks = 3;
                  GameState.heldIndex = i;
                  if (this.lastHoverIndex != GameState.heldIndex) {
                     // The hold timer restarts only when the press lands on an entry other than
                     // the one last recorded.
                     this.lastHoverTime = System.currentTimeMillis();
                  }
               }

               if (GameState.screen == 101 && GameState.isSelectable(i, GameState.selectableFlags)) {
                  GameState.selectedIndex = i;
               }

               // This subscreen breaks out of the switch to fire the region's key on the press
               // itself.
               if (GameState.screen == 7 && GameState.subScreen == 8) {
                  break;
               }

               return hit;
            case 1:
               // The release is not cleared here, so later updates reach this point again with
               // pointerState 1 until the count runs out and the region fires.
               if (pendingHoldTicks > 0) {
                  --pendingHoldTicks;
                  return hit;
               }
               break;
            default:
               return hit;
            }

            // Accepted release: apply the index to GameState, press the region's key and queue its
            // release for the next update.
            this.applyRegionHit(hit);
            int key = this.hitRegions[hit * 5 + 4];
            gameState.keyPressed(key);
            this.holdKey(this.hitRegions[hit * 5 + 4]);
            return hit;
         }
      }
   }

   /**
    * Places a slot with the given id: an entry already holding that id is overwritten, otherwise
    * the first entry with enable bit 1 clear is reused, otherwise a new entry is appended while
    * fewer than 40 exist. With no entry free the slot is dropped. A written entry gets flags 3,
    * enabled and not touched.
    */
   private void addTouchSlot(int slot, int x, int y, int width, int height) {
      int idx = -1;
      int base = 0;

      int i;
      for(i = 0; i < this.slotCount; ++i) {
         if (this.touchSlots[base] == slot) {
            idx = i;
            break;
         }

         base += 6;
      }

      if (idx == -1) {
         base = 0;

         for(i = 0; i < this.slotCount; ++i) {
            if ((this.touchSlots[base + 5] & 1) == 0) {
               idx = i;
               break;
            }

            base += 6;
         }
      }

      if (idx == -1 && this.slotCount < 40) {
         idx = this.slotCount;
         ++this.slotCount;
      }

      if (idx >= 0) {
         base = idx * 6;
         this.touchSlots[base] = slot;
         this.touchSlots[base + 1] = x;
         this.touchSlots[base + 2] = y;
         this.touchSlots[base + 3] = width;
         this.touchSlots[base + 4] = height;
         this.touchSlots[base + 5] = 3;
      }

      // Keep slots ordered by id for the binary search in isSlotActive.
      int[] temp = new int[6];
      base = 0;

      int maxSortPass;
      // Each pass compares the entry at base with every later entry, swapping when base holds the
      // larger id, and the loop ends after a pass without a swap. The callers in this class add
      // ids in ascending order, so for them no swap happens.
      for(maxSortPass = 0; maxSortPass < this.slotCount - 1; ++maxSortPass) {
         i = base + 6;
         boolean swapped = false;

         for(int j = maxSortPass + 1; j < this.slotCount; ++j) {
            if (this.touchSlots[base] > this.touchSlots[i]) {
               System.arraycopy(this.touchSlots, base, temp, 0, 6);
               System.arraycopy(this.touchSlots, i, this.touchSlots, base, 6);
               System.arraycopy(temp, 0, this.touchSlots, i, 6);
               swapped = true;
            }

            i += 6;
         }

         base += 6;
         if (!swapped) {
            break;
         }
      }

   }

   /**
    * Stores the area handleDragGesture tests presses and releases against.
    */
   private void setScrollBounds(int x, int y, int width, int height) {
      this.scrollBounds[0] = 0;
      this.scrollBounds[1] = y;
      this.scrollBounds[2] = width;
      this.scrollBounds[3] = height;
   }

   /**
    * Turns a press followed by a release into a horizontal swipe: a press inside scrollBounds
    * records its x as the anchor, and the release compares its own x with it. Drags in between are
    * ignored, and every release ends the gesture and clears the touch.
    */
   private void handleDragGesture(int px, int py) {
      switch (this.pointerState) {
      case -1:
         inputConsumed = false;
         break;
      case 0:
         break;
      case 1:
         // A release with no press seen uses its own x as the anchor, so it moves 0 pixels and
         // cannot count as a swipe.
         if (!dragActive) {
            dragActive = true;
            dragAnchor = px;
         }

         if (GameState.screen == 105) {
            int key = GameState.subMode;
         }

         dragThreshold = 25;
         // Example: press at x 200, release at x 240 moves 40 pixels right, more than 25, and
         // sends key 52 as an immediate press and release; release at x 150 moves 50 left and
         // sends key 54. Nothing is sent while nav row 12 or 13 is held down, or when the release
         // lies outside scrollBounds.
         if (px - dragAnchor > dragThreshold && dragActive) {
            if (containsPoint(px, py, this.scrollBounds[0], this.scrollBounds[1], this.scrollBounds[2], this.scrollBounds[3])) {
               if (!isButtonPressed(13) && !isButtonPressed(12)) {
                  gameState.keyPressed(52);
                  gameState.keyReleased(52);
               }

               inputConsumed = true;
            }

            dragAnchor = px;
         } else if (dragAnchor - px > dragThreshold && dragActive) {
            if (containsPoint(px, py, this.scrollBounds[0], this.scrollBounds[1], this.scrollBounds[2], this.scrollBounds[3])) {
               if (!isButtonPressed(13) && !isButtonPressed(12)) {
                  gameState.keyPressed(54);
                  gameState.keyReleased(54);
               }

               inputConsumed = true;
            }

            dragAnchor = px;
         }

         // Whatever the outcome, the release ends the gesture here: the anchor becomes -1,
         // inputConsumed is cleared and the touch is reset, so the next update sees no touch.
         inputConsumed = false;
         dragActive = false;
         dragAnchor = -1;
         this.resetTouch();
         break;
      // Only a press inside scrollBounds moves the anchor; a press outside leaves the previous
      // anchor in place.
      case 2:
         dragActive = true;
         if (containsPoint(px, py, this.scrollBounds[0], this.scrollBounds[1], this.scrollBounds[2], this.scrollBounds[3])) {
            dragAnchor = px;
         }
      }

   }

   /**
    * Updates the touched flag of the enabled slots from the stored touch: a press or drag marks
    * the first enabled slot under the point and clears the rest, and a release clears all of them
    * and triggers the slot under the point. Only slots with both enable bits 1 and 2 set take
    * part.
    */
   private void updateTouchSlots(int px, int py) {
      if (this.slotCount == 0) {
         return;
      }

      int base = 0;
      this.slotTriggered = false;
      int i;
      int sx;
      int sy;
      int sw;
      int sh;
      switch (this.pointerState) {
      case -1:
         // The first update without a touch clears every touched flag; lastPointerMode keeps later
         // idle updates from repeating the loop.
         if (this.lastPointerMode != -1) {
            this.lastPointerMode = -1;

            for(i = 0; i < this.slotCount; ++i) {
               this.touchSlots[base + 5] &= -5;
               base += 6;
            }
         }
         break;
      case 0:
      case 2:
         this.lastPointerMode = this.pointerState;
         boolean hitFound = false;

         for(i = 0; i < this.slotCount; ++i) {
            if ((this.touchSlots[base + 5] & 1) != 0 && (this.touchSlots[base + 5] & 2) != 0) {
               sx = this.touchSlots[base + 1];
               sy = this.touchSlots[base + 2];
               sw = this.touchSlots[base + 3];
               sh = this.touchSlots[base + 4];
               if (!hitFound && !hitFound && containsPoint(px, py, sx, sy, sw, sh)) {
                  this.touchSlots[base + 5] |= 4;
                  hitFound = true;
               } else {
                  // -5 is ~4, so the mask clears only the touched flag and keeps both enable bits.
                  this.touchSlots[base + 5] &= -5;
               }
            }

            base += 6;
         }
         break;
      case 1:
         this.lastPointerMode = this.pointerState;

         for(i = 0; i < this.slotCount; ++i) {
            // The first enabled slot under the release wins, and its id goes to pendingSlotId;
            // touched flags are cleared on every slot either way.
            if (!this.slotTriggered && (this.touchSlots[base + 5] & 1) != 0 && (this.touchSlots[base + 5] & 2) != 0 && containsPoint(px, py, this.touchSlots[base + 1], this.touchSlots[base + 2], this.touchSlots[base + 3], this.touchSlots[base + 4])) {
               this.slotTriggered = true;
               this.pendingSlotId = this.touchSlots[base];
            }

            this.touchSlots[base + 5] &= -5;
            base += 6;
         }

         if (this.slotTriggered) {
            // On screen 215 a release on slot 0 confirms the selection unless the detail is locked
            // or a confirmation is already pending; any trigger also resets the touch.
            if (GameState.screen == 215 && !GameState.detailLocked && !GameState.confirmPending && this.pendingSlotId == 0) {
               GameState.confirmSelection();
            }

            this.resetTouch();
         }
      }

   }

   /**
    * True when the slot with this id is currently flagged touched by a press or drag. Example with
    * ids 0-3: looking up 2 hits mid 2 at once; looking up 7 moves low to 3, then 4, meets high and
    * returns false.
    */
   public final boolean isSlotActive(int slotId) {
      int low = 0;
      int high = this.slotCount;
      int found;

      // Binary search over the slot ids.
      while (true) {
         if (high <= low) {
            found = -1;
            break;
         }

         // >> binds more loosely than -, so this is low + (high - low) / 2, which avoids summing
         // low and high.
         int mid = low + (high - low >> 1);
         int value = this.touchSlots[mid * 6];
         if (slotId > value) {
            low = mid + 1;
            continue;
         }

         if (slotId >= value) {
            found = mid;
            break;
         }

         high = mid;
      }

      if (found >= 0 && (this.touchSlots[found * 6 + 5] & 4) != 0) {
         return true;
      }

      return false;
   }

   /**
    * Enables or disables left nav row 12 and right nav row 13 from the visibility flags, both as
    * style 1 so they fire on release. On screen 7, apart from subscreens 8, 33 and 20, both are
    * 70x50 in the bottom corners; elsewhere the left one is 60x60 and the right one 60x85, both
    * from y 425.
    */
   private void updateNavButtons() {
      if (!this.backNavHidden) {
         if (this.leftNavVisible) {
            if (GameState.screen == 7 && GameState.subScreen != 8 && GameState.subScreen != 33 && GameState.subScreen != 20) {
               this.addButton(12, 0, 430, 70, 50);
            } else {
               this.addButton(12, 0, 425, 60, 60);
            }
         } else {
            disableButton(12);
         }
      } else if (this.leftNavVisible) {
         this.addButton(12, 0, 0, 0, 0);
      } else {
         disableButton(12);
         this.backNavHidden = false;
      }

      if (this.rightNavVisible) {
         if (GameState.screen == 7 && GameState.subScreen != 8 && GameState.subScreen != 33 && GameState.subScreen != 20) {
            this.addButton(13, 250, 430, 70, 50);
         } else {
            this.addButton(13, 260, 425, 60, 85);
         }
      } else {
         disableButton(13);
      }

   }

   /**
    * Only records the flags; buttonTable changes when updateNavButtons runs, which every screen
    * case does after setting them.
    */
   private void setNavVisible(boolean showLeft, boolean showRight) {
      this.leftNavVisible = showLeft;
      this.rightNavVisible = showRight;
   }

   /**
    * Exclusive on every edge, unlike isPointInButton: a slot at x 60 with width 45 accepts px 61
    * through 104 only.
    */
   private static boolean containsPoint(int px, int py, int x, int y, int width, int height) {
      return px > x && py > y && px < x + width && py < y + height;
   }

   private TouchController(GameState state) {
      gameState = state;
   }

   /**
    * Creates the controller on the first call; later calls ignore their argument, so gameState
    * stays the one passed first.
    */
   public static TouchController getInstance(GameState state) {
      if (instance == null) {
         instance = new TouchController(state);
      }

      return instance;
   }

   static {
      // Fourteen disabled rows with no rectangle; only column 4, the key each row sends, is fixed
      // here, and no method in this class changes it. Rows 12 and 13 serve as the nav buttons
      // placed by updateNavButtons.
      buttonTable = new int[][]{{-1, -1, -1, -1, 48, 0, 0}, {-1, -1, -1, -1, 49, 0, 0}, {-1, -1, -1, -1, 50, 0, 0}, {-1, -1, -1, -1, 51, 0, 0}, {-1, -1, -1, -1, 52, 0, 0}, {-1, -1, -1, -1, 53, 0, 0}, {-1, -1, -1, -1, 54, 0, 0}, {-1, -1, -1, -1, 55, 0, 0}, {-1, -1, -1, -1, 56, 0, 0}, {-1, -1, -1, -1, 57, 0, 0}, {-1, -1, -1, -1, 35, 0, 0}, {-1, -1, -1, -1, 42, 0, 0}, {-1, -1, -1, -1, -6, 0, 0}, {-1, -1, -1, -1, -7, 0, 0}};
   }
}
