// Stands in for the device's equalizer effect: five bands of -1500..1500 mB.
package kr.valnofen.tomplayerfull.stubs;

import android.media.audiofx.Equalizer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Optional;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEqualizer;

/** The device's equalizer: five bands of -1500..1500 mB, each at 0 until set. */
@Implements(Equalizer.class)
public class EqualizerShadow extends ShadowEqualizer {
	private static final int PARAM_LEVEL_RANGE = 1;
	private static final int PARAM_BAND_LEVEL = 2;

	@Override
	protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer param) {
		int p = param.duplicate().order(ByteOrder.nativeOrder()).getInt(0);
		if (p == PARAM_LEVEL_RANGE) return Optional.of(shorts((short) -1500, (short) 1500));
		if (p == PARAM_BAND_LEVEL) return Optional.of(shorts((short) 0));
		return super.getDefaultParameter(param);
	}

	static ByteBuffer shorts(short... values) {
		ByteBuffer b = ByteBuffer.allocate(values.length * 2).order(ByteOrder.nativeOrder());
		for (short v : values) b.putShort(v);
		b.flip();
		return b;
	}
}
