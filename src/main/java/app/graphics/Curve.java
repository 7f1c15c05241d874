package app.graphics;

import java.util.ArrayList;

public final class Curve {

	public float[] target;
	public ArrayList<Keyframe> keyframes;
	public int index;

	public Curve() {
		target = null;
		keyframes = new ArrayList<>();
	}

	public Curve(boolean rotation) {
		this();
	}
//--------------------------
// ADD KEY
//--------------------------
public void addKey(float time, float value) {
int i;
int count;
Keyframe key;

	key = new Keyframe();
	count = keyframes.size();
	// Inserting before the first strictly later key keeps equal times in insertion order.
	for (i = 0; i < count; i++) {
		// Sort ascending.
		if (time < keyframes.get(i).time) break;
	}

	key.time = time;
	key.value =  value;
	keyframes.add(i, key);
	return;
}
//--------------------------
// SAMPLE
//--------------------------
public void sample(float time) {
// Writes only into target[index], and does nothing when target is null or there are no keys. Times
// outside the keys clamp to the end values.
int l, i, h, count;

	if (target == null) return;

	count = keyframes.size();

	if (count == 0) {
		return;
	}
	else if (count == 1) {
		target[index] = keyframes.get(0).value;
		return;
	}
	else if (time < keyframes.get(0).time) {
		// Before the curves.
		target[index] = keyframes.get(0).value;
		return;
	}
	else if (time >= keyframes.get(count - 1).time) {
		// After the curves.
		target[index] = keyframes.get(count - 1).value;
		return;
	}

	// Determine which keys we are hovering between.
	l = 0;
	h = count - 1;
	// Invariant: keys[l].time <= time < keys[h].time, so the divisor below is never zero.
	while (l != h - 1) {
		i = ((h - l) / 2) + l;

		if (keyframes.get(i).time < time) l = i;
		else if (keyframes.get(i).time > time) h = i;
		else {
			target[index] = keyframes.get(i).value;
			return;
		}
	}

	Keyframe l0 = keyframes.get(l);
	Keyframe h0 = keyframes.get(h);
	// Interpolate the two values
	float t = (time - l0.time) / (h0.time - l0.time);
	target[index] = l0.value + (h0.value - l0.value) * t;

	return;
}
//--------------------------
// Inner class: K E Y F R A M E
//--------------------------
public final class Keyframe {
	public float time; // The time at which the keyframe occurs.
	public float value;
}

}
