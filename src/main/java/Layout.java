/**
 * Holds layout and timing constants, scaling pixel distances from a 480-pixel reference width to
 * Trig.screenWidth when Layout is first initialized. For example, halfSize is 160 at width 480 and
 * 320 at width 960. The ratios use integer division and truncate: at width 480, ratioA = 1820 /
 * 320 = 5. The init methods supply fixed speed, distance, timeout and size values.
 */
interface Layout {
	int halfSize = 160 * Trig.screenWidth / 480;
	int nearOffset = 50 * Trig.screenWidth / 480;
	int farOffset = 390 * Trig.screenWidth / 480;
	int ratioA = 1820 / (halfSize << 1);
	int ratioB = nearOffset * farOffset * 1820 / ((nearOffset + farOffset) * farOffset);
	int ratioC = nearOffset * farOffset * 1820 / ((nearOffset + farOffset) * nearOffset);
	int screenHeight = Trig.screenHeight;
	int viewHeight = Trig.screenHeight;
	int leftBound = -halfSize - 30;
	int rightBound = halfSize + 30;
	int baseSpeed = initBaseSpeed();
	int doubleSpeed = 2 * baseSpeed;
	int speed = baseSpeed;
	int baseDistance = initBaseDistance();
	int scaledDistance = 7680 + baseDistance * 80 / 100;
	int timeout = initTimeout();
	int sizeA = initSizeA();
	int sizeB = initSizeB();
	int sizeC = initSizeC();

	static int initBaseSpeed() {
		return 88;
	}

	static int initBaseDistance() {
		return 7680;
	}

	static int initTimeout() {
		return 3072;
	}

	static int initSizeA() {
		return 256;
	}

	static int initSizeB() {
		return 128;
	}

	static int initSizeC() {
		return 1536;
	}
}
