/**
 * Holds fixed integer coordinate data as constants, which are implicitly public, static and final,
 * so any implementing or referencing class shares the same arrays.
 */
public interface CoordinateTables {

    /**
     * Each row is one two-value pair, so pointGroupA[i][0] and pointGroupA[i][1] belong together.
     */
    int[][] pointGroupA = {
            {32 ,60},
            {80 ,75},
            {25 ,103},
            {65 ,125},
            {105 ,100}
    };

    int[][] pointGroupB = {
            {35, 80},
            {90,94},
            {50,120},
            {100,127}
    };

    /**
     * Flat list of pairs: pair i sits at index 2i and 2i+1, so 34,4 is pair 1.
     */
    int[] pointListA = {
            11 ,-10,
            34 ,4,
            55 ,10,
            72 ,20,
            91 ,1,
            116 ,22
    };

    /**
     * Eight pairs: first values step by 28 from 10, repeated with second values -4 then 24.
     */
    int[] pointListB = {

            10, -4,
            38, -4,
            66, -4,
            94, -4,
            10, 24,
            38, 24,
            66, 24,
            94, 24
    };

}
