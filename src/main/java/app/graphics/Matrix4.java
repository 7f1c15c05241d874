package app.graphics;

import android.opengl.Matrix;

// ================================================================
// 4x4 matrix
// ================================================================
public final class Matrix4
{
	/* float array */
	public float[] values = new float[16];

	/* map the given type to its mode value */
	public static int convertMode(int type)
	{
		/* return the converted modes */
		switch(type)
		{
			// Types 1 to 5 move up by one; every other value, including 0 and negatives, becomes
			// 1, so the result is always between 1 and 6.
			case 1:  return 2;
			case 2:  return 3;
			case 3:  return 4;
			case 4:  return 5;
			case 5:  return 6;
			default: return 1;
		}
	}

	/* identity matrix */
	public final void setIdentity()
	{
		/* create the identity matrix */
		values[0]  = 1;    values[4]  = 0;    values[8]  = 0;    values[12] = 0;
		values[1]  = 0;    values[5]  = 1;    values[9]  = 0;    values[13] = 0;
		values[2]  = 0;    values[6]  = 0;    values[10] = 1;    values[14] = 0;
		values[3]  = 0;    values[7]  = 0;    values[11] = 0;    values[15] = 1;
	}

	/* copy matrix4 */
	public final void copy(Matrix4 src)
	{
		/* copy all elements to destination */
		for(int i=0; i < 16; i++)
		{
			// src may be this matrix itself; copying element by element then changes nothing. A
			// null src throws NullPointerException.
			this.values[i] = src.values[i];
		}
	}

	/* invert matrix and return result in dest */
	public final boolean invert(Matrix4 dest)
	{
		/* compute and return matrix inverse */
		return Matrix.invertM(dest.values, 0, values, 0);
	}

	/* matrix multiplication for 4x4 matrices */
	public final void multiply(Matrix4 mat4, Matrix4 dest)
	{
		// android.opengl.Matrix reads its arrays column by column, while transformPoint reads
		// values row by row. In transformPoint's terms the product applies this matrix first and
		// mat4 second.
		Matrix.multiplyMM(dest.values, 0, this.values, 0, mat4.values, 0);
	}

	/* compute a 3D point transformed by the current matrix */
	public final void transformPoint(Vector3 posIn, Vector3 posOut, float w)
	{
		/* compute the transformation */
		posOut.x = posIn.x * values[0] + posIn.y * values[1] + posIn.z * values[2] + 1 * values[3] * w;
		// Each row is four consecutive elements, the same layout translate and the rotations write
		// into. posIn and posOut must be different objects, because posOut.x has already been
		// overwritten while posIn.x is still needed here. Pass w = 1 for a point so values[3], [7]
		// and [11] add the translation, or w = 0 for a direction, which drops it.
		posOut.y = posIn.x * values[4] + posIn.y * values[5] + posIn.z * values[6] + 1 * values[7] * w;
		posOut.z = posIn.x * values[8] + posIn.y * values[9] + posIn.z * values[10] + 1 * values[11] * w;

		/* compute standard homogeneous equation with x,y,z multiplied by input x,y,z,w */
		w = (posIn.x * values[12] + posIn.y * values[13] + posIn.z * values[14] + 1 * values[15] * w);

		/* check coordinate w is not 0 */
		if(w != 0.0f)
		{
			/* divide x,y,z by w */
			posOut.x = posOut.x / w;
			// When the last row is 0, 0, 0, 1, the computed w equals the input w. Points then
			// divide by 1 and directions skip the divide. A computed w of 0 leaves the undivided
			// values in posOut.
			posOut.y = posOut.y / w;
			posOut.z = posOut.z / w;
		}
	}

	/* set translation to the current matrix */
	public final void translate(float tx, float ty, float tz)
	{
		/* create the translation matrix */
		values[0]  = 1;    values[4]  = 0;    values[8]  = 0;    values[12] = 0;
		values[1]  = 0;    values[5]  = 1;    values[9]  = 0;    values[13] = 0;
		values[2]  = 0;    values[6]  = 0;    values[10] = 1;    values[14] = 0;
		// Translation goes in values[3], [7] and [11], the fourth column as transformPoint reads
		// it. All sixteen elements are overwritten, so nothing is composed with what the matrix
		// held before.
		values[3]  = tx;   values[7]  = ty ;  values[11] = tz;   values[15] = 1;
	}

	/* scale the current matrix to the given size */
	public final void scale(float sx, float sy, float sz)
	{
		/* create the scale matrix */
		values[0]  = sx;   values[4]  = 0;    values[8]  = 0;    values[12] = 0;
		// Like translate, this replaces every element, so an earlier rotation or translation is
		// lost.
		values[1]  = 0;    values[5]  = sy;   values[9]  = 0;    values[13] = 0;
		values[2]  = 0;    values[6]  = 0;    values[10] = sz;   values[14] = 0;
		values[3]  = 0;    values[7]  = 0;    values[11] = 0;    values[15] = 1;
	}

	/* rotation matrix for the given angle in radians */
	public final void rotateX(float angle)
	{
		/* precompute the sine and cosine values */
		double rads = angle;
		float cosine = (float) Math.cos(rads);
		float sine   = (float) Math.sin(rads);

		/* create the rotation matrices */
		values[0]  = 1;       values[4]  = 0;       values[8]  = 0;       values[12] = 0;
		// Only elements 5, 6, 9 and 10 vary, so x passes through unchanged. Example: at pi/2,
		// transformPoint maps (0,1,0) to (0,0,1).
		values[1]  = 0;       values[5]  = cosine;  values[9]  = sine;    values[13] = 0;
		values[2]  = 0;       values[6]  = -sine;   values[10] = cosine;  values[14] = 0;
		values[3]  = 0;       values[7]  = 0;       values[11] = 0;    values[15] = 1;
	}

	/* rotation matrix for the given angle in radians */
	public final void rotateY(float angle)
	{
		/* precompute the sine and cosine values */
		double rads = angle;
		float cosine = (float) Math.cos(rads);
		float sine   = (float) Math.sin(rads);

		/* create the rotation matrices */
		values[0]  = cosine;  values[4]  = 0;  values[8]  = -sine;    values[12] = 0;
		// Only elements 0, 2, 8 and 10 vary, so y passes through unchanged. Example: at pi/2,
		// transformPoint maps (1,0,0) to (0,0,-1).
		values[1]  = 0;       values[5]  = 1;  values[9]  = 0;         values[13] = 0;
		values[2]  = sine;    values[6]  = 0;  values[10] = cosine;    values[14] = 0;
		values[3]  = 0;       values[7]  = 0;  values[11] = 0;         values[15] = 1;
	}

	/* setup euler rotation, angles in radians */
	public final void setEulerRotation(float yaw, float pitch, float roll, int order)
	{
		/* precompute all the sine and cosine values */
		float cosYaw   = (float) Math.cos(yaw);    float sinYaw   = (float) Math.sin(yaw);
		// Sines and cosines are computed before the order check, so order 0 still pays for them
		// before it throws.
		float cosPitch = (float) Math.cos(pitch);  float sinPitch = (float) Math.sin(pitch);
		float cosRoll  = (float) Math.cos(roll);   float sinRoll  = (float) Math.sin(roll);

		/* order 0 is not accepted */
		if(order == 0) throw new NullPointerException();

		/* then use the rotation order; other values leave the matrix unchanged */
		switch(order)
		{
			// Every case writes all sixteen elements with a zero translation. Cases 1 to 6 match
			// the range convertMode returns.
			case 1:

				/* create rotation matrix */
				values[0]  = cosPitch*cosRoll;                               values[4]  = cosPitch*sinRoll;                                values[8]  = -sinPitch;                                       values[12] = 0;
				values[1]  = sinYaw*sinPitch*cosRoll - cosYaw*sinRoll;       values[5]  = cosYaw*cosRoll + sinYaw*sinPitch*sinRoll;        values[9]  = sinYaw*cosPitch;                                 values[13] = 0;
				values[2]  = sinYaw*sinRoll + sinPitch*cosYaw*cosRoll;       values[6]  = sinPitch*cosYaw*sinRoll - sinYaw*cosRoll;        values[10] = cosYaw*cosPitch;                                 values[14] = 0;
				values[3]  = 0;                                              values[7]  = 0;                                               values[11] = 0;                                               values[15] = 1;

			break;

			case 2:

				/* create rotation matrix */
				values[0]  = cosPitch*cosRoll;                               values[4]  = sinRoll;                                         values[8]  = -cosRoll*sinPitch;                               values[12] = 0;
				values[1]  = sinYaw*sinPitch - cosYaw*sinRoll*cosPitch;      values[5]  = cosYaw*cosRoll;                                  values[9]  = sinYaw*cosPitch + cosYaw*sinRoll*sinPitch;       values[13] = 0;
				values[2]  = cosYaw*sinPitch + sinRoll*sinYaw*cosPitch;      values[6]  = -sinYaw*cosRoll;                                 values[10] = cosYaw*cosPitch - sinRoll*sinYaw*sinPitch;       values[14] = 0;
				values[3]  = 0;                                              values[7]  = 0;                                               values[11] = 0;                                               values[15] = 1;

			break;

			case 3:

				/* create rotation matrix */
				values[0]  = cosPitch*cosRoll - sinPitch*sinYaw*sinRoll;     values[4]  = sinPitch*sinYaw*cosRoll + cosPitch*sinRoll;      values[8]  = -cosYaw*sinPitch;                                values[12] = 0;
				values[1]  = -cosYaw*sinRoll;                                values[5]  = cosYaw*cosRoll;                                  values[9]  = sinYaw;                                          values[13] = 0;
				values[2]  = sinYaw*cosPitch*sinRoll + sinPitch*cosRoll;     values[6]  = sinPitch*sinRoll - sinYaw*cosPitch*cosRoll;      values[10] = cosYaw*cosPitch;                                 values[14] = 0;
				values[3]  = 0;                                              values[7]  = 0;                                               values[11] = 0;                                               values[15] = 1;

			break;

			case 4:

				/* create rotation matrix */
				values[0]  = cosPitch*cosRoll;                               values[4]  = sinPitch*sinYaw + cosPitch*sinRoll*cosYaw;       values[8]  = cosPitch*sinRoll*sinYaw - sinPitch*cosYaw;       values[12] = 0;
				values[1]  = -sinRoll;                                       values[5]  = cosYaw*cosRoll;                                  values[9]  = cosRoll*sinYaw;                                  values[13] = 0;
				values[2]  = cosRoll*sinPitch;                               values[6]  = sinPitch*sinRoll*cosYaw - cosPitch*sinYaw;       values[10] = cosPitch*cosYaw + sinPitch*sinRoll*sinYaw;       values[14] = 0;
				values[3]  = 0;                                              values[7]  = 0;                                               values[11] = 0;                                               values[15] = 1;

			break;

			case 5:

				/* create rotation matrix */
				values[0]  = sinRoll*sinYaw*sinPitch + cosPitch*cosRoll;     values[4]  = sinRoll*cosYaw;                                  values[8]  = sinRoll*sinYaw*cosPitch - cosRoll*sinPitch;      values[12] = 0;
				values[1]  = cosRoll*sinYaw*sinPitch - sinRoll*cosPitch;     values[5]  = cosRoll*cosYaw;                                  values[9]  = cosRoll*sinYaw*cosPitch + sinRoll*sinPitch;      values[13] = 0;
				values[2]  = sinPitch*cosYaw;                                values[6]  = -sinYaw;                                         values[10] = cosYaw*cosPitch;                                 values[14] = 0;
				values[3]  = 0;                                              values[7]  = 0;                                               values[11] = 0;                                               values[15] = 1;

			break;

			case 6:

				/* create rotation matrix */
				values[0]  = cosRoll*cosPitch;                               values[4]  = cosRoll*sinPitch*sinYaw + sinRoll*cosYaw;        values[8]  = sinRoll*sinYaw - cosRoll*sinPitch*cosYaw;        values[12] = 0;
				values[1]  = -sinRoll*cosPitch;                              values[5]  = cosYaw*cosRoll - sinRoll*sinPitch*sinYaw;        values[9]  = sinRoll*sinPitch*cosYaw + cosRoll*sinYaw;        values[13] = 0;
				values[2]  = sinPitch;                                       values[6]  = -cosPitch*sinYaw;                                values[10] = cosYaw*cosPitch;                                 values[14] = 0;
				values[3]  = 0;                                              values[7]  = 0;                                               values[11] = 0;                                               values[15] = 1;

			break;
		}
	}

	/* write the inverse of this matrix's rotation part into dest */
	public final void copyRotationTo(Matrix4 dest)
	{
		// The upper 3x3 of a view matrix is a pure rotation, so its inverse is its transpose.
		// dest then turns a quad lying in the x-y plane to face the viewer (billboarding); its
		// translation is cleared.
		dest.values[0]  = values[0];  dest.values[1]  = values[4];  dest.values[2]  = values[8];  dest.values[3]  = 0;
		dest.values[4]  = values[1];  dest.values[5]  = values[5];  dest.values[6]  = values[9];  dest.values[7]  = 0;
		dest.values[8]  = values[2];  dest.values[9]  = values[6];  dest.values[10] = values[10]; dest.values[11] = 0;
		dest.values[12] = 0;          dest.values[13] = 0;          dest.values[14] = 0;          dest.values[15] = 1;
	}

	/* perspective */
	public final void perspective(float fov, float aspectRatio, float viewDistance)
	{
		/* precompute all the perspective constants */
		float scale = 1.0f / (float) Math.tan(fov / 2.0f);
		// fov is in radians: pi/2 gives scale 1. After the divide, depth z = 1 lands at 0 and z =
		// viewDistance lands at 1. Example: viewDistance 100 gives range 100/99, about 1.0101.
		// viewDistance 1 divides by zero.
		float range = viewDistance / (viewDistance - 1.0f);

		/* compute perspective */
		values[0]  = scale/aspectRatio;   values[4]  = 0;               values[8]  = 0;             values[12] = 0;
		values[1]  = 0;                   values[5]  = scale;           values[9]  = 0;             values[13] = 0;
		// values[14] = 1 and values[15] = 0 make transformPoint's computed w equal the input z,
		// which supplies the perspective divide. values[11] = -range then gives a depth of range *
		// (1 - w / z).
		values[2]  = 0;                   values[6]  = 0;               values[10] = range;         values[14] = 1;
		values[3]  = 0;                   values[7]  = 0;               values[11] = -range;        values[15] = 0;
	}
}
