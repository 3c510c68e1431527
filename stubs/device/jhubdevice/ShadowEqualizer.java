package jhubdevice;

import android.media.audiofx.AudioEffect;
import android.media.audiofx.Equalizer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Optional;

import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's part (stubs/device): the audio effect engine's equalizer. Robolectric's
 * equalizer knows only its band and preset counts; a device's also answers its level range, each
 * band's level and centre and its frequency range (five bands, -15 dB to +15 dB, flat at the
 * start). Levels that are set are kept by the effect as on a device.
 */
@Implements(Equalizer.class)
public class ShadowEqualizer extends org.robolectric.shadows.ShadowEqualizer {

	private static final int[] CENTRES = { 60000, 230000, 910000, 3600000, 14000000 }; // milliHertz

	@Override
	protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer key) {
		ByteBuffer k = key.duplicate().order(ByteOrder.nativeOrder());
		int param = k.getInt(0);
		int band = k.capacity() >= 8 ? k.getInt(4) : 0;
		switch (param) {
		case Equalizer.PARAM_LEVEL_RANGE:
			return Optional.of(shorts((short) -1500, (short) 1500));
		case Equalizer.PARAM_BAND_LEVEL:
			return Optional.of(shorts((short) 0));
		case Equalizer.PARAM_CENTER_FREQ:
			return Optional.of(ints(CENTRES[band]));
		case Equalizer.PARAM_BAND_FREQ_RANGE:
			return Optional.of(ints(band == 0 ? 0 : (CENTRES[band - 1] + CENTRES[band]) / 2,
					band == CENTRES.length - 1 ? 20000000 : (CENTRES[band] + CENTRES[band + 1]) / 2));
		default:
			return super.getDefaultParameter(key);
		}
	}

	static ByteBuffer shorts(short... values) {
		ByteBuffer out = ByteBuffer.allocate(values.length * 2);
		for (short v : values)
			out.put(AudioEffect.shortToByteArray(v));
		out.rewind();
		return out;
	}

	static ByteBuffer ints(int... values) {
		ByteBuffer out = ByteBuffer.allocate(values.length * 4);
		for (int v : values)
			out.put(AudioEffect.intToByteArray(v));
		out.rewind();
		return out;
	}
}
