/*
 * Wraps one GLES20 program object: link attaches a vertex and a fragment shader, checks the link
 * status and records both shaders, and then the bind methods look up attribute, uniform and
 * sampler locations and store each found one in its list along with the caller's layout data. use
 * shares the current-program id in Engine.renderState with other code, so glUseProgram is issued
 * only on a real change. release deletes the program and empties all three lists, after which link
 * can run again.
 */
package app.graphics;

import android.opengl.GLES20;

import java.util.ArrayList;

public final class ShaderProgram {
	public int					programId;
	public boolean linked;
	public boolean enabled;
	public Shader vertexShader;
	public Shader fragmentShader;
	public ArrayList<AttribBinding> attributes;
	public ArrayList<UniformBinding> uniforms;
	public ArrayList<SamplerBinding> samplers;
	public Vector3 scratchVec1;
	public Vector3 scratchVec2;
	public float[] uniformData;
	public int blendVectorCount;

	public ShaderProgram() {
		programId = 0;
		linked = false;
		enabled = true;
		uniforms = new ArrayList<>();
		attributes = new ArrayList<>();
		samplers = new ArrayList<>();
		scratchVec1 = new Vector3();
		scratchVec2 = new Vector3();
		uniformData = null;
		blendVectorCount = 0;
	}


	public boolean link(Shader vs, Shader fs) {

		// A program links once; a second call returns false without any GL call until release
		// clears linked.
		if (linked) return false;
		programId = GLES20.glCreateProgram();

		if (programId == 0) return false;

		GLES20.glAttachShader(programId, vs.handle);
		GLES20.glAttachShader(programId, fs.handle);
		GLES20.glLinkProgram(programId);

		int[] linkStatus = new int[1];
		GLES20.glGetProgramiv(this.programId, GLES20.GL_LINK_STATUS, linkStatus, 0);

		// On a failed link the program object is deleted and the shaders are not recorded, so
		// linked stays false.
		if (linkStatus[0] == 0) {
			GLES20.glDeleteProgram(programId);
			return false;
		}
		vertexShader = vs;
		fragmentShader = fs;

		this.linked = true;
		return true;
	}


	public int bindAttribute(String name, int offset, int size, int stride) {
int id;
AttribBinding attr;

		id = GLES20.glGetAttribLocation(programId, name);
		// A missing attribute gives its negative location back unchanged and adds no binding; only
		// found attributes are stored, with their offset, size and stride.
		if (id < 0 || id == GLES20.GL_INVALID_VALUE || id == GLES20.GL_INVALID_OPERATION) return id;

		attr = new AttribBinding();
		attr.offset = offset;
		attr.stride = stride;
		attr.size = size;
		attr.location = id;

		attributes.add(attr);
		return id;
	}

	public int bindUniform(String name, int kind) {
UniformBinding ub;
int id;

		id = GLES20.glGetUniformLocation(programId, name);
		// Unlike bindAttribute and bindSampler, a missing uniform is reported as -5 and success as
		// 1, not as the location.
		if (id < 0 || id == GLES20.GL_INVALID_VALUE || id == GLES20.GL_INVALID_OPERATION) return -5;

		ub = new UniformBinding();
		ub.kind = kind;
		ub.location = id;
		uniforms.add(ub);
		return 1;
	}

	public int bindSampler(String name, int index) {
int id;
SamplerBinding sampler;

		id = GLES20.glGetUniformLocation(programId, name);
		if (id < 0 || id == GLES20.GL_INVALID_VALUE || id == GLES20.GL_INVALID_OPERATION) return id;

		sampler = new SamplerBinding();
		sampler.location = id;
		sampler.index = index;
		samplers.add(sampler);

		return id;
	}


	public int getUniformLocation(String name) {
		int id = GLES20.glGetUniformLocation(programId, name);
		// Same -5 code as bindUniform for a name the linked program does not expose.
		if (id < 0 || id == GLES20.GL_INVALID_VALUE || id == GLES20.GL_INVALID_OPERATION) return -5;
		return id;
	}


	public void release() {
		// Only a linked program is deleted, so a second release does nothing.
		if (linked) {
			GLES20.glDeleteProgram(programId);
			linked = false;
			programId = 0;
			attributes.clear();
			uniforms.clear();
			samplers.clear();
		}
	}

	public void use() {
		// Relies on currentProgram matching the GL state; a program switch made without updating
		// it would cause this check to skip a needed glUseProgram.
		if (Engine.renderState.currentProgram != programId) {
			GLES20.glUseProgram(programId);
			Engine.renderState.currentProgram = programId;
		}
	}

	public final class UniformBinding {
		public int kind;
		public int location;
	}

	public final class AttribBinding {
		public int offset;
		public int stride;
		public int size;
		public int location;
	}

	public final class SamplerBinding {
		public int location;
		public int index;
	}
}
