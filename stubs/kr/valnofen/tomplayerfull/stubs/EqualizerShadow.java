// Stands in for the device's equalizer effect: five bands of -1500..1500 mB.
package kr.valnofen.tomplayerfull.stubs;

import android.media.audiofx.AudioEffect;
import android.media.audiofx.Equalizer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowEqualizer;

/**
 * The device's equalizer: five bands of -1500..1500 mB, each at 0 until set. As on a device, the
 * band levels belong to the audio session: every Equalizer on it shares them while one is alive.
 */
@Implements(Equalizer.class)
public class EqualizerShadow extends ShadowEqualizer {
	private static final int PARAM_LEVEL_RANGE = 1;
	private static final int PARAM_BAND_LEVEL = 2;

	/** Per audio session: band -> level bytes. */
	private static final Map<Integer, Map<Integer, byte[]>> s_oLevels = new HashMap<>();

	@Implementation
	@Override
	protected int native_setup(Object self, String type, String uuid, int priority, int session,
			int[] id, Object[] desc, String opPackageName) {
		boolean blAlive = false;
		for (AudioEffect effect : getAudioEffects()) {
			blAlive |= effect instanceof Equalizer && ((ShadowAudioEffect) Shadow.extract(effect)).getAudioSession() == session;
		}
		int result = super.native_setup(self, type, uuid, priority, session, id, desc, opPackageName);
		if (!blAlive) {
			s_oLevels.remove(session);
		}
		return result;
	}

	@Implementation
	@Override
	protected int native_setParameter(int psize, byte[] param, int vsize, byte[] value) {
		int result = super.native_setParameter(psize, param, vsize, value);
		if (int0(param) == PARAM_BAND_LEVEL) {
			s_oLevels.computeIfAbsent(getAudioSession(), k -> new HashMap<>()).put(int1(param), Arrays.copyOf(value, vsize));
		}
		return result;
	}

	@Implementation
	@Override
	protected int native_getParameter(int psize, byte[] param, int vsize, byte[] value) {
		Map<Integer, byte[]> levels = s_oLevels.get(getAudioSession());
		byte[] level = int0(param) == PARAM_BAND_LEVEL && levels != null ? levels.get(int1(param)) : null;
		if (level == null) return super.native_getParameter(psize, param, vsize, value);
		System.arraycopy(level, 0, value, 0, level.length);
		return level.length;
	}

	@Override
	protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer param) {
		int p = param.duplicate().order(ByteOrder.nativeOrder()).getInt(0);
		// The level range is fixed at -1500..1500 mB, whereas a device's Equalizer reports the
		// range that its own audio effect supports.
		if (p == PARAM_LEVEL_RANGE) return Optional.of(shorts((short) -1500, (short) 1500));
		if (p == PARAM_BAND_LEVEL) return Optional.of(shorts((short) 0));
		return super.getDefaultParameter(param);
	}

	private static int int0(byte[] param) {
		return ByteBuffer.wrap(param).order(ByteOrder.nativeOrder()).getInt(0);
	}

	private static int int1(byte[] param) {
		return ByteBuffer.wrap(param).order(ByteOrder.nativeOrder()).getInt(4);
	}

	static ByteBuffer shorts(short... values) {
		ByteBuffer b = ByteBuffer.allocate(values.length * 2).order(ByteOrder.nativeOrder());
		for (short v : values) b.putShort(v);
		b.flip();
		return b;
	}
}
