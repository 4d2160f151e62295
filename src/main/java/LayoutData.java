/**
 * Holds constant integer tables that implementing classes share without qualification, as
 * interface fields are implicitly public, static and final.
 */
interface LayoutData
{

    /**
     * Five two-value rows, against four in altPositions.
     */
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
     * Flat list of six value pairs, read in twos.
     */
    static final int offsets[] = {
        20, -20, 63, -5, 106, 15, 143, 30, 184, 3, 
        212, 35
    };
    /**
     * Eight pairs forming two rows of four: second values -70, then -15.
     */
    static final int gridOffsets[] = {
        55, -70, 110, -70, 165, -70, 220, -70, 55, -15, 
        110, -15, 165, -15, 220, -15
    };
    static final int ids[] = {
        13, 14, 15, 16, 17
    };



}
