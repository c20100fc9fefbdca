// Stands in for the device: its SD card (/mnt/sdcard), media scanner, media store and media player.
package kr.valnofen.tomplayerfull.stubs;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

/**
 * The device under the app, for Robolectric tests. Call {@link #install()} in {@code @Before}, then
 * add files and start the app's screens.
 * <ul>
 * <li>The SD card is /mnt/sdcard (mounted, emptied by install). Only one test run on the machine
 * uses it at a time: install() waits for a lock (/mnt/.sdcard.lock) held until the JVM ends. With
 * {@code -Dsdcard.keep=true}, install() keeps the files there and indexes them (for a start of the
 * app on real files).</li>
 * <li>The media store (authority "media") is {@link MediaStoreProvider}; addAudio/addVideo/addImage
 * index their file at once, no scan is needed.</li>
 * <li>MediaPlayer prepares any data source: a file path, file:// or content://media URI gets the
 * duration of its row, anything else (streams) 180000 ms. prepareAsync completes on the main
 * looper.</li>
 * <li>Scans: {@link #scan()} is the device's own full scan. An app may not send ACTION_MEDIA_MOUNTED
 * (ContextImplShadow refuses it, as the device does). MediaScannerConnection.scanFile is served by {@link MediaScannerShadow}, which
 * src/test/resources/robolectric.properties names for every test (no @Config needed); it indexes
 * and posts onScanCompleted to the main looper. All of it is delivered on the main looper:
 * after a delete or scan, run {@code shadowOf(Looper.getMainLooper()).idle()} before checking
 * the screen.</li>
 * </ul>
 */
public final class DeviceHost {
	public static final File SDCARD = new File("/mnt/sdcard");
	private static final int DEFAULT_DURATION = 180000;
	private static final Logger TAGGER_LOG = Logger.getLogger("org.jaudiotagger");

	private static MediaStoreProvider s_oProvider;
	/** Set once this class holds the SD card lock; install() runs once a test. */
	private static boolean s_blLocked;
	/** Durations given by addAudio/addVideo, by path; the files themselves are too short. */
	private static final Map<String, Integer> s_oDurations = new HashMap<String, Integer>();

	private DeviceHost() {}

	/** In @Before: makes /mnt/sdcard (emptied) the mounted external storage, registers the media store
	 *  provider for authority "media" and the MediaPlayer media-info provider. */
	public static void install() {
		TAGGER_LOG.setLevel(Level.OFF);
		lockSdcard();
		boolean keep = Boolean.getBoolean("sdcard.keep");
		if (!keep) deleteTree(SDCARD);
		SDCARD.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(SDCARD.toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		s_oDurations.clear();
		s_oProvider = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		ShadowMediaPlayer.setMediaInfoProvider(DeviceHost::mediaInfo);
		if (keep) index();
	}

	/** Writes a small real MP3 (MPEG frames + ID3v2 tags via jaudiotagger) under /mnt/sdcard/<relPath>
	 *  and indexes it; returns the file. */
	public static File addAudio(String relPath, String title, String artist, String album, int durationMs) {
		File f = newFile(relPath);
		// 128 kbit/s, 44.1 kHz, mono MPEG-1 Layer III frames of 417 bytes; all-zero side info is silence.
		byte[] frame = new byte[417];
		frame[0] = (byte) 0xFF;
		frame[1] = (byte) 0xFB;
		frame[2] = (byte) 0x90;
		frame[3] = (byte) 0xC0;
		try (FileOutputStream out = new FileOutputStream(f)) {
			for (int i = 0; i < 20; i++) out.write(frame);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		try {
			AudioFile af = AudioFileIO.read(f);
			Tag tag = af.getTagOrCreateAndSetDefault();
			if (title != null) tag.setField(FieldKey.TITLE, title);
			if (artist != null) tag.setField(FieldKey.ARTIST, artist);
			if (album != null) tag.setField(FieldKey.ALBUM, album);
			af.commit();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		s_oDurations.put(f.getPath(), durationMs);
		indexFile(f);
		return f;
	}

	/** A small file that the stand-in indexes as a video under /mnt/sdcard/<relPath>. */
	public static File addVideo(String relPath, int durationMs) {
		File f = newFile(relPath);
		// Just an MP4 'ftyp' box: enough for a file that is recognised by its name.
		byte[] ftyp = { 0, 0, 0, 0x18, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0,
				'i', 's', 'o', 'm', 'm', 'p', '4', '2' };
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(ftyp);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		s_oDurations.put(f.getPath(), durationMs);
		indexFile(f);
		return f;
	}

	/** A small picture (8x8) that the stand-in indexes as an image under /mnt/sdcard/<relPath>. */
	public static File addImage(String relPath) {
		File f = newFile(relPath);
		BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
		try {
			ImageIO.write(img, f.getName().toLowerCase(Locale.ROOT).endsWith(".png") ? "png" : "jpg", f);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		indexFile(f);
		return f;
	}

	/** Indexes the SD card again and broadcasts ACTION_MEDIA_SCANNER_FINISHED. */
	public static void scan() {
		index();
		// The scan here is finished before this call returns, and no ACTION_MEDIA_SCANNER_STARTED
		// goes out before the finish, as it does on a device.
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED, Uri.fromFile(SDCARD)));
	}

	// ===========================================================
	// The media scanner
	// ===========================================================

	/** Indexes every media file under the SD card: gone files lose their rows (and playlist
	 *  entries), unchanged files keep theirs, playlists stay. */
	static void index() {
		for (String table : new String[] { "audio", "video", "images" }) {
			List<String> paths = s_oProvider.paths(table);
			for (String p : paths) {
				if (!new File(p).isFile()) s_oProvider.remove(table, p);
			}
		}
		indexTree(SDCARD);
	}

	private static void indexTree(File dir) {
		File[] files = dir.listFiles();
		if (files == null) return;
		for (File f : files) {
			// Every name starting with a dot is skipped along with anything under it, but a folder
			// holding a .nomedia file is still indexed, which a device's scanner would not do.
			if (f.getName().startsWith(".")) continue;
			if (f.isDirectory()) indexTree(f);
			else indexFile(f);
		}
	}

	private static void indexFile(File f) {
		String table = tableOf(f.getName());
		if (table == null || s_oProvider.isCurrent(table, f)) return;
		ContentValues v = new ContentValues();
		v.put("_data", f.getPath());
		v.put("_size", f.length());
		v.put("date_modified", f.lastModified() / 1000);
		v.put("mime_type", mimeOf(f.getName()));
		String name = f.getName();
		String title = name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name;
		Integer duration = s_oDurations.get(f.getPath());
		if (table.equals("audio")) {
			String artist = null, album = null;
			try {
				AudioFile af = AudioFileIO.read(f);
				Tag tag = af.getTag();
				if (tag != null) {
					if (tag.getFirst(FieldKey.TITLE).length() > 0) title = tag.getFirst(FieldKey.TITLE);
					artist = tag.getFirst(FieldKey.ARTIST);
					album = tag.getFirst(FieldKey.ALBUM);
					v.put("track", parseInt(tag.getFirst(FieldKey.TRACK)));
					v.put("year", parseInt(tag.getFirst(FieldKey.YEAR)));
				}
				// jaudiotagger gives the track length in whole seconds, so a duration read from
				// the file is always a multiple of 1000 ms, while a device stores exact
				// milliseconds.
				if (duration == null && af.getAudioHeader().getTrackLength() > 0) {
					duration = af.getAudioHeader().getTrackLength() * 1000;
				}
			} catch (Exception e) {
				// not readable: the name gives the title
			}
			// Like the device: an unknown artist is "<unknown>", an unknown album is the folder's name.
			v.put("artist", artist == null || artist.length() == 0 ? MediaStore.UNKNOWN_STRING : artist);
			v.put("album", album == null || album.length() == 0 ? f.getParentFile().getName() : album);
			v.put("is_music", 1);
		} else {
			v.put("bucket_id", String.valueOf(f.getParent().toLowerCase(Locale.ROOT).hashCode()));
			v.put("bucket_display_name", f.getParentFile().getName());
		}
		v.put("title", title);
		// A video not added through addVideo always gets 180000 ms here, since nothing reads its
		// length, while a device takes the length from the file itself.
		if (!table.equals("images")) v.put("duration", duration != null ? duration : DEFAULT_DURATION);
		s_oProvider.index(table, v);
	}

	private static String tableOf(String name) {
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
		switch (ext) {
		case "mp3": case "m4a": case "ogg": case "wav": case "flac": case "aac": case "amr": case "wma": case "mid":
			return "audio";
		case "mp4": case "3gp": case "avi": case "mkv": case "webm": case "wmv": case "mov": case "flv":
			return "video";
		case "jpg": case "jpeg": case "png": case "gif": case "bmp":
			return "images";
		default:
			return null;
		}
	}

	private static String mimeOf(String name) {
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
		switch (tableOf(name)) {
		case "audio": return ext.equals("mp3") ? "audio/mpeg" : "audio/" + ext;
		case "video": return "video/" + ext;
		default: return ext.equals("jpg") ? "image/jpeg" : "image/" + ext;
		}
	}

	private static Integer parseInt(String s) {
		try {
			return Integer.valueOf(s.split("/")[0].trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	// ===========================================================
	// The media player
	// ===========================================================

	private static MediaInfo mediaInfo(DataSource ds) {
		String s = ReflectionHelpers.getField(ds, "dataSource");
		long d = -1;
		if (s.startsWith("file://")) s = Uri.parse(s).getPath();
		if (s.startsWith("content://" + MediaStore.AUTHORITY + "/")) {
			// content://media/external/audio/media/<id> or .../video/media/<id>
			List<String> seg = Uri.parse(s).getPathSegments();
			if (seg.size() == 4) d = s_oProvider.duration(seg.get(1).equals("video") ? "video" : "audio", seg.get(3), null);
		} else if (s.startsWith("/")) {
			d = s_oProvider.duration("audio", null, s);
			if (d < 0) d = s_oProvider.duration("video", null, s);
		}
		// Any source prepares here. A media URI of another shape, a path or id with no row, or a
		// row whose duration is zero all get 180000 ms, while a device's player fails to prepare a
		// source it cannot read.
		return new MediaInfo(d > 0 ? (int) d : DEFAULT_DURATION, 0);
	}

	// ===========================================================
	// The SD card
	// ===========================================================

	private static File newFile(String relPath) {
		File f = new File(SDCARD, relPath);
		f.getParentFile().mkdirs();
		return f;
	}

	private static void deleteTree(File f) {
		File[] files = f.listFiles();
		if (files != null) for (File c : files) deleteTree(c);
		f.delete();
	}

	/** One JVM at a time owns /mnt/sdcard; the lock goes with the JVM. */
	private static void lockSdcard() {
		if (s_blLocked) return;
		try {
			FileChannel ch = FileChannel.open(new File("/mnt/.sdcard.lock").toPath(),
					StandardOpenOption.CREATE, StandardOpenOption.WRITE);
			FileLock lock;
			try {
				lock = ch.tryLock();
			} catch (OverlappingFileLockException e) {
				// This JVM holds it already (another sandbox). Closing this channel would drop
				// the JVM's lock, so it stays open.
				s_blLocked = true;
				return;
			}
			if (lock == null) {
				System.err.println("DeviceHost: waiting for /mnt/sdcard (another test run uses it)");
				lock = ch.lock();
			}
			s_blLocked = true;
			// The hook keeps the channel (and so the lock) reachable until the JVM ends.
			Runtime.getRuntime().addShutdownHook(new Thread(() -> {
				try {
					ch.close();
				} catch (IOException e) {
					// the JVM is ending anyway
				}
			}));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
