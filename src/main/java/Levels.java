/**
 * Exposes the number of levels, four, as an interface constant.
 */
interface Levels {
	int LEVEL_COUNT = 4;
}
