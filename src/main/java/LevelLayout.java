/**
 * Static coordinate tables.
 */
public interface LevelLayout
{
    /**
     * Five value pairs.
     */
    int spawnZones[][] = {
        { 40, 90 },
        { 100, 110 },
        { 30, 140 },
        { 82, 170 },
        { 140, 150 }
    };

    /**
     * Four value pairs.
     */
    int spawnZonesAlt[][] = {
        { 40, 90 },
        { 110, 110 },
        { 55, 145 },
        { 130, 160 }
    };

    /**
     * Six flattened value pairs.
     */
    int waypointsA[] = {
        16, -17,   50, 0,     78, 12,
        105, 24,   130, 5,    162, 28
    };

    /**
     * Eight flattened value pairs.
     */
    int waypointsB[] = {
        18, -14,  54, -14,  90, -14,  126, -14,
        18, 21,   54, 21,   90, 21,   126, 21
    };
}
