// Stand-in for the maker's MP4 container library (com.norvevia.ntilmpeg.mp4, a native library
// whose source is not available). Written from its callers (VideoRecordingTask): it writes the
// frames it is given into an ISO base media (.mp4) file, one video and one audio track, each
// sample its own chunk. Returns < 0 on error, as the callers expect.
package com.norvevia.ntilmpeg.mp4;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class MP4Context {
	private static MP4Context instance;
	private Writer[] writers;

	public static synchronized MP4Context getInstance() {
		if (instance == null) {
			instance = new MP4Context();
		}
		return instance;
	}

	public synchronized int encoderInit(int maxTasks) {
		if (maxTasks <= 0) {
			return -1;
		}
		writers = new Writer[maxTasks];
		return 0;
	}

	public synchronized int encoderRelease() {
		if (writers != null) {
			for (int i = 0; i < writers.length; i++) {
				writeDone(i);
			}
			writers = null;
		}
		return 0;
	}

	public synchronized int createFile(int task, String path, MP4VideoInfo video, MP4AudioInfo audio) {
		if (writers == null || task < 0 || task >= writers.length || writers[task] != null) {
			return -1;
		}
		try {
			writers[task] = new Writer(path, video, audio);
			return 0;
		} catch (IOException e) {
			return -2;
		}
	}

	public synchronized int writeDone(int task) {
		Writer w = writer(task);
		if (w == null) {
			return -1;
		}
		writers[task] = null;
		try {
			w.finish();
			return 0;
		} catch (IOException e) {
			return -2;
		}
	}

	/** One H264 access unit in Annex-B form (start codes); ts in milliseconds. */
	public synchronized int writeH264(int task, byte[] data, int len, int ts, boolean key) {
		Writer w = writer(task);
		if (w == null || w.video.codec != 1) {
			return -1;
		}
		ByteArrayOutputStream sample = new ByteArrayOutputStream();
		int start = -1;
		for (int i = 0; i <= len; i++) {
			boolean end = i == len;
			if (end || (i + 3 <= len && data[i] == 0 && data[i + 1] == 0 && data[i + 2] == 1)) {
				if (start >= 0) {
					int stop = i;
					while (!end && stop > start && data[stop - 1] == 0) {
						stop--;
					}
					nal(w, sample, data, start, stop);
				} else if (end) {
					nal(w, sample, data, 0, len);
				}
				start = i + 3;
				i += 2;
			}
		}
		return w.add(w.videoTrack, sample.toByteArray(), ts, key);
	}

	private static void nal(Writer w, ByteArrayOutputStream sample, byte[] data, int from, int to) {
		if (to <= from) {
			return;
		}
		int type = data[from] & 0x1f;
		byte[] unit = new byte[to - from];
		System.arraycopy(data, from, unit, 0, unit.length);
		if (type == 7 && w.sps == null) {
			w.sps = unit;
		} else if (type == 8 && w.pps == null) {
			w.pps = unit;
		}
		sample.write(unit.length >>> 24);
		sample.write(unit.length >>> 16);
		sample.write(unit.length >>> 8);
		sample.write(unit.length);
		sample.write(unit, 0, unit.length);
	}

	/** MPEG-4 video object layer header: the decoder configuration of the video track. */
	public synchronized int writeVOL(int task, byte[] data, int len) {
		Writer w = writer(task);
		if (w == null || w.video.codec != 3 || len <= 0) {
			return -1;
		}
		w.vol = copy(data, 0, len);
		return 0;
	}

	public synchronized int writeFrame(int task, byte[] data, int len, int ts, boolean key) {
		Writer w = writer(task);
		if (w == null || w.video.codec != 3) {
			return -1;
		}
		return w.add(w.videoTrack, copy(data, 0, len), ts, key);
	}

	/** One AAC frame with its ADTS header, which is dropped. */
	public synchronized int writeAdtsAAC(int task, byte[] data, int len, int ts) {
		Writer w = writer(task);
		if (w == null || w.audio.codec != 10 || len < 7 || (data[0] & 0xff) != 0xff) {
			return -1;
		}
		int header = (data[1] & 1) == 0 ? 9 : 7;
		return len <= header ? -1 : w.add(w.audioTrack, copy(data, header, len - header), 1024, true);
	}

	/** 16-bit PCM samples. */
	public synchronized int writeAudio(int task, byte[] data, int len, int ts) {
		Writer w = writer(task);
		if (w == null || w.audio.codec != 11 || len <= 0) {
			return -1;
		}
		return w.add(w.audioTrack, copy(data, 0, len), len / (2 * w.audio.channels), true);
	}

	private Writer writer(int task) {
		return writers == null || task < 0 || task >= writers.length ? null : writers[task];
	}

	private static byte[] copy(byte[] data, int from, int len) {
		byte[] out = new byte[len];
		System.arraycopy(data, from, out, 0, len);
		return out;
	}

	private static class Track {
		final int id;
		final int timescale;
		final List<long[]> samples = new ArrayList<>(); // offset, size, time or duration, key

		Track(int id, int timescale) {
			this.id = id;
			this.timescale = timescale;
		}
	}

	private static class Writer {
		final RandomAccessFile file;
		final MP4VideoInfo video;
		final MP4AudioInfo audio;
		final Track videoTrack = new Track(1, 1000);
		final Track audioTrack;
		byte[] sps, pps, vol;

		Writer(String path, MP4VideoInfo video, MP4AudioInfo audio) throws IOException {
			this.video = video;
			this.audio = audio;
			audioTrack = new Track(2, audio.sampleRate);
			file = new RandomAccessFile(path, "rw");
			file.setLength(0);
			file.write(box("ftyp", new Buf().str("isom").i32(512).str("isomiso2avc1mp41").toByteArray()));
			file.write(new Buf().i32(8).str("mdat").toByteArray());
		}

		/** Video: time is the timestamp in ms. Audio: time is the sample's duration. */
		int add(Track track, byte[] sample, long time, boolean key) {
			try {
				long offset = file.getFilePointer();
				file.write(sample);
				track.samples.add(new long[]{offset, sample.length, time, key ? 1 : 0});
				return 0;
			} catch (IOException e) {
				return -2;
			}
		}

		void finish() throws IOException {
			long end = file.getFilePointer();
			file.seek(32);
			file.writeInt((int) (end - 32));
			file.seek(end);
			int frameMs = 1000 / Math.max(1, video.fps);
			List<long[]> vs = videoTrack.samples;
			for (int i = 0; i < vs.size(); i++) {
				long d = i + 1 < vs.size() ? vs.get(i + 1)[2] - vs.get(i)[2] : frameMs;
				vs.get(i)[2] = d > 0 && d < 10000 ? d : frameMs;
			}
			long videoMs = duration(videoTrack), audioMs = duration(audioTrack) * 1000 / audioTrack.timescale;
			file.write(box("moov", full("mvhd", 0, new Buf().i32(0).i32(0).i32(1000).i32(Math.max(videoMs, audioMs))
					.i32(0x00010000).i16(0x0100).zeros(10).bytes(matrix()).zeros(24).i32(3).toByteArray()),
					trak(videoTrack, videoMs, "vide", videoEntry()),
					audioTrack.samples.isEmpty() ? new byte[0] : trak(audioTrack, audioMs, "soun", audioEntry())));
			file.close();
		}

		private static long duration(Track track) {
			long sum = 0;
			for (long[] s : track.samples) {
				sum += s[2];
			}
			return sum;
		}

		private byte[] trak(Track t, long movieMs, String handler, byte[] entry) {
			boolean isVideo = t == videoTrack;
			byte[] tkhd = full("tkhd", 7, new Buf().i32(0).i32(0).i32(t.id).i32(0).i32(movieMs).zeros(8).i16(0).i16(0)
					.i16(isVideo ? 0 : 0x0100).i16(0).bytes(matrix())
					.i32(isVideo ? video.width << 16 : 0).i32(isVideo ? video.height << 16 : 0).toByteArray());
			byte[] mdhd = full("mdhd", 0, new Buf().i32(0).i32(0).i32(t.timescale).i32(duration(t)).i16(0x55c4).i16(0).toByteArray());
			byte[] hdlr = full("hdlr", 0, new Buf().i32(0).str(handler).zeros(12).str(handler).i8(0).toByteArray());
			byte[] mhd = isVideo ? full("vmhd", 1, new byte[8]) : full("smhd", 0, new byte[4]);
			byte[] dinf = box("dinf", full("dref", 0, new Buf().i32(1).bytes(full("url ", 1)).toByteArray()));
			Buf stts = new Buf().i32(t.samples.size()), stsz = new Buf().i32(0).i32(t.samples.size());
			Buf stco = new Buf().i32(t.samples.size()), stss = new Buf();
			int keys = 0;
			for (int i = 0; i < t.samples.size(); i++) {
				long[] s = t.samples.get(i);
				stts.i32(1).i32(s[2]);
				stsz.i32(s[1]);
				stco.i32(s[0]);
				if (s[3] == 1) {
					stss.i32(i + 1);
					keys++;
				}
			}
			byte[] stbl = box("stbl", full("stsd", 0, new Buf().i32(1).bytes(entry).toByteArray()),
					full("stts", 0, stts.toByteArray()),
					isVideo ? full("stss", 0, new Buf().i32(keys).bytes(stss.toByteArray()).toByteArray()) : new byte[0],
					full("stsc", 0, new Buf().i32(1).i32(1).i32(1).i32(1).toByteArray()),
					full("stsz", 0, stsz.toByteArray()), full("stco", 0, stco.toByteArray()));
			return box("trak", tkhd, box("mdia", mdhd, hdlr, box("minf", mhd, dinf, stbl)));
		}

		private byte[] videoEntry() {
			Buf b = new Buf().zeros(6).i16(1).zeros(16).i16(video.width).i16(video.height)
					.i32(0x00480000).i32(0x00480000).i32(0).i16(1).zeros(32).i16(0x18).i16(0xffff);
			if (video.codec == 1) {
				Buf avcc = new Buf().i8(1);
				if (sps != null && sps.length > 3) {
					avcc.i8(sps[1]).i8(sps[2]).i8(sps[3]).i8(0xff).i8(0xe1).i16(sps.length).bytes(sps);
				} else {
					avcc.i8(66).i8(0).i8(30).i8(0xff).i8(0xe0);
				}
				if (pps != null) {
					avcc.i8(1).i16(pps.length).bytes(pps);
				} else {
					avcc.i8(0);
				}
				return box("avc1", b.toByteArray(), box("avcC", avcc.toByteArray()));
			}
			return box("mp4v", b.toByteArray(), esds(0x20, 4, vol == null ? new byte[0] : vol));
		}

		private byte[] audioEntry() {
			Buf b = new Buf().zeros(6).i16(1).zeros(8).i16(audio.channels).i16(16).i16(0).i16(0).i32((long) audio.sampleRate << 16);
			if (audio.codec == 10) {
				int[] rates = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
				int index = 11;
				for (int i = 0; i < rates.length; i++) {
					if (rates[i] == audio.sampleRate) {
						index = i;
					}
				}
				int config = (2 << 11) | (index << 7) | (audio.channels << 3);
				return box("mp4a", b.toByteArray(), esds(0x40, 5, new byte[]{(byte) (config >> 8), (byte) config}));
			}
			return box("sowt", b.toByteArray());
		}

		private static byte[] esds(int objectType, int streamType, byte[] config) {
			byte[] dsi = new Buf().i8(5).i8(config.length).bytes(config).toByteArray();
			byte[] dcd = new Buf().i8(4).i8(13 + dsi.length).i8(objectType).i8(streamType << 2 | 1).zeros(3)
					.i32(0).i32(0).bytes(dsi).toByteArray();
			byte[] es = new Buf().i8(3).i8(3 + dcd.length + 3).i16(0).i8(0).bytes(dcd).i8(6).i8(1).i8(2).toByteArray();
			return full("esds", 0, es);
		}

		private static byte[] matrix() {
			return new Buf().i32(0x00010000).i32(0).i32(0).i32(0).i32(0x00010000).i32(0).i32(0).i32(0).i32(0x40000000).toByteArray();
		}
	}

	private static byte[] box(String type, byte[]... parts) {
		int size = 8;
		for (byte[] p : parts) {
			size += p.length;
		}
		Buf b = new Buf().i32(size).str(type);
		for (byte[] p : parts) {
			b.bytes(p);
		}
		return b.toByteArray();
	}

	private static byte[] full(String type, int flags, byte[]... parts) {
		byte[][] all = new byte[parts.length + 1][];
		all[0] = new Buf().i32(flags).toByteArray();
		System.arraycopy(parts, 0, all, 1, parts.length);
		return box(type, all);
	}

	private static class Buf extends ByteArrayOutputStream {
		Buf i32(long v) {
			return i16((int) (v >>> 16)).i16((int) v);
		}

		Buf i16(int v) {
			return i8(v >>> 8).i8(v);
		}

		Buf i8(int v) {
			write(v);
			return this;
		}

		Buf zeros(int n) {
			return bytes(new byte[n]);
		}

		Buf str(String s) {
			return bytes(s.getBytes());
		}

		Buf bytes(byte[] b) {
			write(b, 0, b.length);
			return this;
		}
	}
}
