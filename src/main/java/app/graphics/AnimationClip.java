package app.graphics;

import android.content.res.Resources;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/**
 * Holds named tracks of keyframe curves; min and max span every key time added, and count is the
 * number of keys added.
 */
public final class AnimationClip {

	public ArrayList<Track> tracks;
	public float min;
	public float max;
	public int count;
//--------------------------
// CONSTRUCTOR
//--------------------------
	public AnimationClip()
	{
		min	= 0.0f;
		max = 0.0f;
		count = 0;
		tracks = new ArrayList<Track>();
		return;
	}
//--------------------------
// ADD KEYFRAME
//--------------------------
	public void addKeyframe(int trackIndex, int property, float time, float value) {
// Property codes 1 to 9 pick position, rotation, then scale X/Y/Z. Any other code adds nothing and
// leaves count, min and max unchanged. Curves are created on first key, and trackIndex must be
// an existing track index.
Curve curve;
Track track;

	track = tracks.get(trackIndex);
	switch (property) {
	case 1:
		if (track.positionX == null) track.positionX = new Curve();
		curve = track.positionX;
		break;
	case 2:
		if (track.positionY == null) track.positionY = new Curve();
		curve = track.positionY;
		break;
	case 3:
		if (track.positionZ == null) track.positionZ = new Curve();
		curve = track.positionZ;
		break;
	case 4:
		if (track.rotationX == null) track.rotationX = new Curve(true);
		curve = track.rotationX;
		break;
	case 5:
		if (track.rotationY == null) track.rotationY = new Curve(true);
		curve = track.rotationY;
		break;
	case 6:
		if (track.rotationZ == null) track.rotationZ = new Curve(true);
		curve = track.rotationZ;
		break;
	case 7:
		if (track.scaleX == null) track.scaleX = new Curve();
		curve = track.scaleX;
		break;
	case 8:
		if (track.scaleY == null) track.scaleY = new Curve();
		curve = track.scaleY;
		break;
	case 9:
		if (track.scaleZ == null) track.scaleZ = new Curve();
		curve = track.scaleZ;
		break;

	default:
		return;
	}
	curve.addKey(time, value);
	// The first key sets both bounds, so the zero defaults never widen the range.
	if (count == 0) max = min = time;
	count++;
	if (time < min) min = time;
	if (time > max) max = time;

	return;
}
//--------------------------
// LOAD
//--------------------------
	public int load(InputStream stream)
	{
// Returns 1 on success, -3 on a wrong header tag, -14 when the version exceeds 1.1, -13 when the
// int at byte 20 is not 1, and -2 on I/O failure. The stream is closed before every return.
int i, j, t, dataSize, sectionType, sectionSize, nameLength;
int chunkType, chunkSize, chunkStart, property, channelsCount;
byte[] header;
byte[] nameBuffer;
String trackName;

	try {
		// Read header.
		header = new byte[24];
		new DataInputStream(stream).readFully(header, 0, 24);
		// Header layout: tag int at 0, version double at 8, payload size int at 16, int at 20.
		// Native order means the file must match the device's byte order.
		ByteBuffer headerBuffer = ByteBuffer.wrap(header).order(ByteOrder.nativeOrder());
		// Verify header
		if (headerBuffer.getInt(0) != 279707664) {
			stream.close();
			return -3;
		}
		// Check supported version.
		if (headerBuffer.getDouble(8) > 1.1) {
			stream.close();
			return -14;
		}
		dataSize = headerBuffer.getInt(16);
		if (headerBuffer.getInt(20) != 1) {
			stream.close();
			return -13;
		}
		byte[] data = new byte[dataSize];
		new DataInputStream(stream).readFully(data, 0, dataSize);
		stream.close();

		ByteBuffer buffer = ByteBuffer.wrap(data);
		buffer.order(ByteOrder.nativeOrder());
		nameBuffer = new byte[40];
		i = 0;

		// Loop every section.
		while (i < dataSize) {
			// Each section starts with an 8-byte type and size pair.
			sectionType = buffer.getInt(i);
			i += 4;
			sectionSize = buffer.getInt(i);
			i += 4;
			// Only animation sections are read; the body of any other is skipped.
			if (sectionType != 279707665) {
				i += sectionSize;
				continue;
			}

			nameLength = buffer.getInt(i);
			i += 4;
			if (nameLength >= nameBuffer.length) nameBuffer = new byte[nameLength + 1];
			nameBuffer[nameLength] = 0;
			((Buffer) buffer).position(i);
			buffer.get(nameBuffer, 0, nameLength);
			trackName = new String(nameBuffer, 0, nameLength);
			i += nameLength;
			t = addTrack(trackName);

			// j counts section bytes already consumed, starting after the name length field and
			// name. Each chunk adds its 8-byte header plus chunkSize.
			for (j = nameLength + 4; j < sectionSize; j += chunkSize) {
				chunkType = buffer.getInt(i);
				i += 4;
				chunkSize = buffer.getInt(i);
				chunkStart = i + 4;
				j += 8;
				if (chunkType != 279707666) {
					// skip sub-section
					i = chunkStart + chunkSize;
				} else {
					// Stored property codes are shifted up by one, so 0 becomes 1 (positionX) and
					// 8 becomes 9 (scaleZ). Codes 9 to 11 map past 9 and are ignored by
					// addKeyframe.
					property = nextCount(buffer.getInt(chunkStart));
					chunkStart += 4;
					channelsCount = buffer.getInt(chunkStart);
					chunkStart += 4;
					// All times come first, followed by all values.
					for (int f = 0; f < channelsCount; f++) {
						addKeyframe(t, property, buffer.getFloat(f * 4 + chunkStart), buffer.getFloat((channelsCount + f) * 4 + chunkStart));
					}
					// Skips both float arrays, so 3 keys advance 24 bytes. For j to stay in step,
					// chunkSize must equal 8 plus that, here 32.
					i = channelsCount * 2 * 4 + chunkStart;
				}
			}
		}
	} catch (IOException | Resources.NotFoundException ioe) {
		try { stream.close(); } catch (IOException closeFailed) { }
		return -2;
	}

	return 1;
}
//--------------------------
// ADD TRACK
//--------------------------
	public int addTrack(String name) {
// Names are compared ignoring case, and a track already there returns its index. A new track
// starts with no curves and no scene node, and its index is returned.
int i;
int tracksCount = tracks.size();

	for (i = 0; i < tracksCount; i++) {
		if (tracks.get(i).name.equalsIgnoreCase(name)) return i;
	}

	Track animTrack = new Track();
	animTrack.name = name;
	animTrack.node = null;
	animTrack.positionZ = null;
	animTrack.positionY = null;
	animTrack.positionX = null;
	animTrack.rotationZ = null;
	animTrack.rotationY = null;
	animTrack.rotationX = null;
	animTrack.scaleZ = null;
	animTrack.scaleY = null;
	animTrack.scaleX = null;
	tracks.add(animTrack);

	return tracks.size() - 1;
}
//--------------------------
// EVALUATE
//--------------------------
	public void evaluate(float time) {
// Tracks without a scene node are skipped. Each present curve writes its sampled value into its
// own target.
int i;
int tracksCount = tracks.size();
Track track;

	for (i = 0; i < tracksCount; i++) {
		track = tracks.get(i);
		if (track.node == null) continue;
		if (track.positionX != null) track.positionX.sample(time);
		if (track.positionY != null)track.positionY.sample(time);
		if (track.positionZ != null)track.positionZ.sample(time);
		if (track.rotationX != null)track.rotationX.sample(time);
		if (track.rotationY != null)track.rotationY.sample(time);
		if (track.rotationZ != null)track.rotationZ.sample(time);
		if (track.scaleX != null)track.scaleX.sample(time);
		if (track.scaleY != null)track.scaleY.sample(time);
		if (track.scaleZ != null)track.scaleZ.sample(time);
	}
}
//--------------------------
// NEXT COUNT
//--------------------------
public static int nextCount(int count) {
	// Maps 1 to 11 onto the next integer, and anything else, including 0, negatives and 12, onto
	// 1.
	switch (count) {
	case 1: count = 2; break;
	case 2: count = 3; break;
	case 3: count = 4; break;
	case 4: count = 5; break;
	case 5: count = 6; break;
	case 6: count = 7; break;
	case 7: count = 8; break;
	case 8: count = 9; break;
	case 9: count = 10; break;
	case 10: count = 11; break;
	case 11: count = 12; break;
	default:
		count = 1;
		break;
	}
	return count;
}
//--------------------------
// Inner class: T R A C K
//--------------------------
	public final class Track {
		public String name;
		public SceneNode node;
		public Curve positionX, positionY, positionZ;
		public Curve rotationX, rotationY, rotationZ;
		public Curve scaleX, scaleY, scaleZ;
	}
}
