interface LayoutData
{

    static final int positions[][] = {
        {
            67, 170
        }, {
            171, 211
        }, {
            113, 313
        }, {
            202, 335
        }, {
            262, 250
        }
    };
    static final int altPositions[][] = {
        {
            67, 170
        }, {
            171, 211
        }, {
            107, 312
        }, {
            262, 250
        }
    };
    /**
     * Read as x,y pairs: six points, e.g. the first is (20, -20).
     */
    static final int offsets[] = {
        20, -20, 63, -5, 106, 15, 143, 30, 184, 3, 
        212, 35
    };
    /**
     * Eight x,y pairs forming two rows of four: x steps by 55 from 55 to 220, y is -70 then -15.
     */
    static final int gridOffsets[] = {
        55, -70, 110, -70, 165, -70, 220, -70, 55, -15, 
        110, -15, 165, -15, 220, -15
    };
    /**
     * Only the array returned by initIds is kept; the local tables built inside it are discarded.
     */
    static final int ids[] = initIds();

    public static int[] initIds()
    {
        int quads[][] = {
            {
                0, 0, 0, 0, 0, 0, 0, 0
            }, {
                0, 0, 0, 0, 0, 0, 0, 0
            }, {
                122, 259, 120, 300, 135, 300, 133, 259
            }, {
                124, 230, 122, 255, 133, 255, 131, 230
            }, {
                125, 205, 124, 226, 131, 226, 130, 205
            }, {
                127, 186, 125, 203, 130, 203, 128, 186
            }
        };
        int spans[][] = {
            {
                0, 0
            }, {
                0, 0
            }, {
                0, 54
            }, {
                65, 90
            }, {
                95, 115
            }, {
                119, 134
            }
        };
        // Five ids, one per entry in positions; altPositions has only four entries.
        return new int[] {
            13, 14, 15, 16, 17
        };
    }



}
