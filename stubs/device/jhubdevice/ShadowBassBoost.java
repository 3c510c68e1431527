package jhubdevice;

import android.media.audiofx.BassBoost;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Optional;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioEffect;

/**
 * Stand-in for the device's part (stubs/device): the audio effect engine's bass boost, which
 * Robolectric answers like any effect. A device's bass boost says that its strength can be set,
 * and starts at strength 0; a strength that is set is kept by the effect.
 */
@Implements(BassBoost.class)
public class ShadowBassBoost extends ShadowAudioEffect {

	@Override
	protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer key) {
		switch (key.duplicate().order(ByteOrder.nativeOrder()).getInt(0)) {
		case BassBoost.PARAM_STRENGTH_SUPPORTED:
			return Optional.of(ShadowEqualizer.ints(1));
		case BassBoost.PARAM_STRENGTH:
			return Optional.of(ShadowEqualizer.shorts((short) 0));
		default:
			return super.getDefaultParameter(key);
		}
	}
}
