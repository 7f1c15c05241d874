package app.graphics;

import java.nio.FloatBuffer;

public final class RenderState2 {

public int[] textureUnits = new int[8];

	public FloatBuffer	vertexBuffer;
	/**
	 * View-projection that RenderBatch uploads: the object Engine.cameraMatrices.viewProjection
	 * refers to, so it holds the camera's; DrawBatch.draw() puts the screen projection here while
	 * it draws UI nodes.
	 */
	public Matrix4 viewProjection = new Matrix4();
	public Matrix4 scratchB = new Matrix4();

	public RenderBatch 	material;

	/**
	 * -1 matches no program, so the first ShaderProgram.use() always calls glUseProgram.
	 */
	public int currentProgram = -1;

	public Transform camera;
	public Matrix4 modelMatrix;
	public Matrix4 projectionMatrix;
	public Matrix4 viewMatrix;
	public Matrix4[] boneMatrices;
	public Bone[] lights;

	public int lightCount;
	public int boneCount;

	public RenderState2()
	{
	}

}
