// Part of the camera stand-in (a real device can't be had here): writes the camera's configuration file in the layout of src/main/jni/configdat.c.
package stubs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class ConfigFile {
	/** Total size of the layout in bytes. */
	public static final int SIZE = 460;

	/** Byte offset and value pairs; every other 32-bit slot (and modelName) is 0. */
	private static final int[] DEFAULTS = {
		0, 18,     // timeZone
		20, 2,     // statusFrontCameraQuility
		24, 2,     // statusBackCameraQuility
		32, 1,     // statusSpeakerOnOff
		44, 3,     // statusMotionSensitive
		48, 3,     // statusImpactSensitiveParking
		52, 3,     // statusImpactSensitiveDriving
		60, 1,     // statusUseOSD
		76, 2,     // statusSpeakerVolume
		80, 1,     // statusMic
		84, 2,     // statusMicVolume
		96, 1,     // statusUseLED
		100, 1,    // statusUseDualChannel
		104, 5,    // statusVoltage
		120, 0,    // devInfo.language
		168, 50,   // cameraInfo[0].brightness
		172, 50,   // cameraInfo[0].contrast
		176, 50,   // cameraInfo[0].sharpness
		324, 30,   // parkEventRatio
		328, 20,   // autoEventRatio
		336, 1,    // tempProtect
	};

	private ConfigFile() {
	}

	public static void writeDefault(File file) throws IOException {
		ByteBuffer buf = ByteBuffer.allocate(SIZE).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < DEFAULTS.length; i += 2) {
			buf.putInt(DEFAULTS[i], DEFAULTS[i + 1]);
		}
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(buf.array());
		}
	}
}
