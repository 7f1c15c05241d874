package app.graphics;

public final class Vec4Buffers {
	public int			count;
	public Object	floats;
	public Object	bytes;

	public Vec4Buffers(int zero) {

		// Passing 1 leaves floats and bytes null; other values allocate four zeros.
		if (zero != 1) {
			floats = new float[4];
			bytes = new byte[4];
			count = 0;
			for (zero = 0; zero < 4; zero++) {
				((float[])floats)[zero] = 0;
				((byte[])bytes)[zero] = 0;
			}
		}
	}
}
