/*
 * Any mode but 1 allocates zeroed four-element float and byte arrays; mode 1 leaves both null.
 */
package app.graphics;

public final class Vec4Buffers {
	public int			count;
	public Object	floats;
	public Object	bytes;

	public Vec4Buffers(int mode) {

		if (mode != 1) {
			floats = new float[4];
			bytes = new byte[4];
			count = 0;
			for (int i = 0; i < 4; i++) {
				((float[])floats)[i] = 0;
				((byte[])bytes)[i] = 0;
			}
		}
	}
}
