// Stands in for the device's bass boost effect: a strength that can be set and read back.
package kr.valnofen.tomplayerfull.stubs;

import android.media.audiofx.BassBoost;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Optional;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioEffect;

/** The device's bass boost: strength can be set (0..1000) and starts at 0. */
@Implements(BassBoost.class)
public class BassBoostShadow extends ShadowAudioEffect {
	@Override
	protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer param) {
		int p = param.duplicate().order(ByteOrder.nativeOrder()).getInt(0);
		if (p == BassBoost.PARAM_STRENGTH_SUPPORTED) {
			// Strength is always reported as supported here, while a device reports what its
			// hardware offers.
			return Optional.of(ByteBuffer.allocate(4).order(ByteOrder.nativeOrder()).putInt(0, 1));
		}
		if (p == BassBoost.PARAM_STRENGTH) return Optional.of(EqualizerShadow.shorts((short) 0));
		return super.getDefaultParameter(param);
	}
}
