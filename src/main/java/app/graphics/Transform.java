/*
 * Holds a camera's position, target, up axis, view and projection. updatePose places the camera at
 * distance p from a target at angle h.
 */
package app.graphics;

public final class Transform {
	public Vector3 position;
	public Vector3 target;
	public Vector3 axis;
	public Matrix4 projection;
	public Matrix4 view;
	public BillingHelper state;


	public Transform() {
		this.view = new Matrix4(); this.view.setIdentity();
		this.projection = new Matrix4(); this.projection.perspective(1.0f, 1.0f, 100.0f);
		this.position = new Vector3(0.0f, 1.0f, 0.0f);
		this.target = new Vector3(0.0f, 1.0f, 1.0f);
		this.axis = new Vector3(0.0f, 1.0f, 0.0f);
		state = new BillingHelper();
	}


	public void updatePose(Vector3 target, float h, float p) {
		float phi, sin_phi, cos_phi, horiz_length;
		float sintheta, costheta;

		// With phi fixed at 0 the camera stays in the target's Y-Z plane: h = 0, p = 5 puts it at
		// target.z + 5, level with the target, with axis (0, 1, 0).
		if (p < 0.0f) p = -p;

		phi = 0.0f;
		cos_phi = (float) Math.cos(phi);
		sin_phi = (float) Math.sin(phi);
		costheta = (float) Math.cos(h);
		sintheta = (float) Math.sin(h);

		horiz_length = p * costheta;
		position.x = target.x + horiz_length * sin_phi;
		position.y = target.y - p * sintheta;
		position.z = target.z + horiz_length * cos_phi;

		axis.x = sin_phi * sintheta;
		axis.y = costheta;
		axis.z = sintheta * cos_phi;

		this.target.copyFrom(target);
	}
}
