package app.graphics;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;

// ================================================================
// triangle mesh
// ================================================================
public final class TriangleMesh extends BaseLoader
{
	/* batches and origin */
	public ArrayList<Batch> batches = new ArrayList<Batch>();
	public Vector3 origin = new Vector3();
	/**
	 * Set from the model's mesh flag chunk (SceneLoader); LevelManager's ray picking tests only
	 * enabled meshes.
	 */
	public boolean enabled = true;

	public static final class Adjacency
	{
		public Integer indices[] = null;

		public Integer materialIds[] = null;

		/* total number of elements */
		public int triangleCount = 0;
	}

	/* batches for the rendering */
	public static final class Batch
	{
		/* start and count, in triangles */
		public int start;
		public int count;

		/* materials */
		public RenderBatch material;
	}

	/* other globals */
	public BoneLayout layouts[] = null;
	/**
	 * The skin matrices of layouts (the same objects), uploaded as the bone matrices.
	 */
	public Matrix4 transforms[] = null;
	public boolean normalsBuilt = false;
	public boolean skinned = false;

	/* vertex and index buffers */
	public FloatBuffer vertexData = null;
	public ShortBuffer indexData  = null;
  
	/* temporary, used in ray intersection */
	public short indices[];
	/**
	 * Filled on the first intersectRay call and never refreshed. Set both back to null after
	 * changing vertexData or indexData.
	 */
	public Vector3 vertices[];
  
  	/* counters */
  	public int vertexCount = 0;
  	public int triangleCount = 0;
  	public int attributes = 0;
  	/**
  	 * vertexStride counts floats, not bytes: every FloatBuffer position below is vertexStride
  	 * times the vertex index.
  	 */
  	public int vertexStride = 0;
  
  	/**
  	 * Number of skin bones in layouts.
  	 */
  	public int boneCount = 0;
  	/**
  	 * Blend weights per vertex (2 to 4) of a skinned mesh.
  	 */
  	public int weightsPerVertex = 0;

	public TriangleMesh()
	{
		/* clear the origin */
		origin.set(0, 0, 0);

		/* temporary, used in ray intersection */
		indices = null;
		vertices = null;

		/* clear any leftover batches */
		batches.clear();
	}

	/* build vertex normals */
	public final int buildNormals()
	{
		/* check if already built */
		if(normalsBuilt)
		{
			/* build was already done before */
			return 2;
		}

		/* verify the data */
		if((vertexData == null) || (indexData == null))
		{
			/* no data set */
			return -1;
		}

		/* if no position data, we just need to bail */
		if((attributes & 0x300) == 0) return -13;

		/* determine the offset of attribute 256, in floats */
		int uvOffset = Engine.attributeOffset(attributes, 256) / 4;

		/* allocate the normals array */
		Vector3 vertexNormals[] = new Vector3[vertexCount*3];

		/* create the temporary vectors for the normal computation */
		Vector3 edge1 = new Vector3();
		// These locals hide the static edge1 and edge2, so building normals leaves intersectRay's
		// scratch vectors untouched.
		Vector3 edge2 = new Vector3();
		Vector3 tangent = new Vector3();
		Vector3 bitangent = new Vector3();
		Vector3 faceNormal = new Vector3();

		/* allocate the normals for storage */
		for(int i = 0; i < vertexCount*3; ++i)
		{
			/* allocate a new vertex */
			vertexNormals[i] = new Vector3(0, 0, 0);
		}

		/* loop through each of the faces */
		for(int i = 0; i < triangleCount*3; i+= 3)
		{
			/* get each index of the triangle faces */
			short tri1 = indexData.get(i);
			// Indices are read as signed shorts, so these lookups only reach vertices 0 to 32767.
			short tri2 = indexData.get(i+1);
			short tri3 = indexData.get(i+2);

			/* the positions and the attribute value of each triangle vertex */
			float x1, y1, z1, u0;
			float x2, y2, z2, u1;
			float x3, y3, z3, u2;

			/* get each of the triangle positions and attribute values */
			vertexData.position(vertexStride*tri1);
			x1 = vertexData.get();    y1 = vertexData.get();    z1 = vertexData.get();
			// Positions are the first three floats of each vertex. The float at uvOffset is
			// the per-vertex value used as u for the tangent.
			vertexData.position(vertexStride*tri1 + uvOffset);
			u0 = vertexData.get();

			vertexData.position(vertexStride*tri2);
			x2 = vertexData.get();    y2 = vertexData.get();    z2 = vertexData.get();
			vertexData.position(vertexStride*tri2 + uvOffset);
			u1 = vertexData.get();

			vertexData.position(vertexStride*tri3);
			x3 = vertexData.get();    y3 = vertexData.get();    z3 = vertexData.get();
			vertexData.position(vertexStride*tri3 + uvOffset);
			u2 = vertexData.get();

			/* the deltas in world space */
			edge1.set(x2 - x1, y2 - y1, z2 - z1);
			// edge2 runs from the second vertex to the third, not from the first. The cross
			// product's sign follows the winding v1, v2, v3.
			edge2.set(x3 - x2, y3 - y2, z3 - z2);

			/* cross product of the edges will produce the normal */
			faceNormal.x = edge1.y*edge2.z - edge2.y*edge1.z;
			faceNormal.y = edge1.z*edge2.x - edge2.z*edge1.x;
			faceNormal.z = edge1.x*edge2.y - edge1.y*edge2.x;

			/* scale to length 1 */
			float length = (float) Math.sqrt(faceNormal.x*faceNormal.x + faceNormal.y*faceNormal.y + faceNormal.z*faceNormal.z);
			// A degenerate triangle has length 0 and keeps its zero normal here instead of
			// dividing by zero.
			if(length != 0)
			{
				/* normalize */
				faceNormal.x /= length;
				faceNormal.y /= length;
				faceNormal.z /= length;
			}

			/* now we can compute the tangent */
			float deltaU1 = u2 - u1; float deltaU2 = u0 - u1;

			/* now compute the derivatives */
			tangent.x = deltaU2 * edge2.x + deltaU1 * edge1.x;
			tangent.y = deltaU2 * edge2.y + deltaU1 * edge1.y;
			tangent.z = deltaU2 * edge2.z + deltaU1 * edge1.z;

			/* normalize the tangent vector */
			tangent.normalize();

			/* compute the bitangent */
			bitangent.x = tangent.y*faceNormal.z - faceNormal.y*tangent.z;
			bitangent.y = tangent.z*faceNormal.x - faceNormal.z*tangent.x;
			bitangent.z = tangent.x*faceNormal.y - tangent.y*faceNormal.x;
			bitangent.normalize();

			/* recompute the normal */
			tangent.cross(bitangent, faceNormal);
			faceNormal.normalize();

			/* the arrays save three vectors per vertex, so multiply index accordingly */
			int index1 = tri1*3;
			// Slot 0 sums bitangents, slot 1 tangents, slot 2 face normals. Each triangle adds
			// vectors normalized above, so large and small triangles weigh the same.
			int index2 = tri2*3;
			int index3 = tri3*3;

			/* accumulate the vectors of the triangle at each of its vertices */
			vertexNormals[index1].add(bitangent, vertexNormals[index1 + 0]); vertexNormals[index1 + 1].add(tangent, vertexNormals[index1 + 1]); vertexNormals[index1 + 2].add(faceNormal, vertexNormals[index1 + 2]);
			vertexNormals[index2].add(bitangent, vertexNormals[index2 + 0]); vertexNormals[index2 + 1].add(tangent, vertexNormals[index2 + 1]); vertexNormals[index2 + 2].add(faceNormal, vertexNormals[index2 + 2]);
			vertexNormals[index3].add(bitangent, vertexNormals[index3 + 0]); vertexNormals[index3 + 1].add(tangent, vertexNormals[index3 + 1]); vertexNormals[index3 + 2].add(faceNormal, vertexNormals[index3 + 2]);
		}

		/* compute the new attributes and vertex stride */
		int newAttributes = attributes | 0x400 | 0x800;
		// Bits 0x400 and 0x800 mark the two added vectors. Engine.vertexSize is in bytes. Each
		// vertex grows by six floats, so newStride / 4 must be at least vertexStride + 6, or the
		// writes run into the next vertex or overflow the buffer.
		int newStride = Engine.vertexSize(newAttributes);

		/* allocate a new vertex buffer of proper length */
		ByteBuffer bBuf = ByteBuffer.allocateDirect(vertexCount*newStride);
		// GL calls that take a Buffer expect a direct buffer in native byte order.
		bBuf.order(ByteOrder.nativeOrder());
		FloatBuffer newVertexBuffer = bBuf.asFloatBuffer();

		/* temporary float buffer */
		float temp[] = new float[vertexStride];

		/* get the pointer to the position/texture coordinate array */
		for(int i = 0; i < vertexCount; ++i)
		{
			/* get the vertex position and advance */
			vertexData.position(vertexStride*i);

			/* read the vertex data array into re-usable array */
			vertexData.get(temp);

			/* write the temp data into the vertex data */
			newVertexBuffer.position((newStride/4)*i);
			// The old vertex is copied unchanged; the bitangent sum follows it, then the tangent
			// sum.
			newVertexBuffer.put(temp);

			/* normalize and append the first two accumulated vectors of this vertex */
			vertexNormals[i*3 + 0].normalize();
			newVertexBuffer.put(vertexNormals[i*3 + 0].x);
			newVertexBuffer.put(vertexNormals[i*3 + 0].y);
			newVertexBuffer.put(vertexNormals[i*3 + 0].z);
			vertexNormals[i*3 + 1].normalize();
			newVertexBuffer.put(vertexNormals[i*3 + 1].x);
			newVertexBuffer.put(vertexNormals[i*3 + 1].y);
			newVertexBuffer.put(vertexNormals[i*3 + 1].z);
		}

		/* update the buffer data */
		vertexData = newVertexBuffer;
		// Stored back in floats to match how every reader positions vertexData.
		vertexStride = newStride/4;
		attributes = newAttributes;

		/* success */
		normalsBuilt = true;

		 /* successfully built */
		return 1;
	}

	/* check if the ray intersects with this particular group */
	public final boolean intersectRay(Vector3 rayStart, Vector3 rayEnd, Matrix4 worldTransform, float resultRayCloseT[], Vector3 resultTriangleSource[])
	{
		/* copies, used temporarily */
		short tempIndices[];
		Vector3 tempVertices[];

		/* do we need to copy the vertex and index data? */
		if((vertices == null) || (indices == null))
		{
			/* allocate the vertices buffer */
			vertices = new Vector3[vertexCount];
			// A missing vertex or index cache rebuilds the vertex copy.
			for(int i=0; i < vertexCount; i++)
			{
				/* allocate each vertex */
				vertices[i] = new Vector3();
			}

			/* set to the temporary vertices buffer */
			tempVertices = vertices;

			/* copy the vertex position information */
			boolean copied = true;
					
			/* verify vertex data buffer exists */
			if(vertexData == null) copied = false;
			else
			{				
				/* copy the position data, three at a time, using the vertex stride */
				for(int i=0; i < vertexCount; i++)
				{
					/* set the buffer position */
					vertexData.position(vertexStride*i);

					/* copy the position data */
					tempVertices[i].x = vertexData.get();
					tempVertices[i].y = vertexData.get();
					tempVertices[i].z = vertexData.get();
				}
			}

			/* verify the copy */
			if(!copied)
			{
				/* reset the vertices buffer */
				vertices = null;
				// Resetting to null makes the next call retry the copy instead of using a
				// half-built cache.
				return false;
			}

			/* allocate the indices buffer */
			indices = new short[triangleCount*3];

			/* set to the temporary indices buffer */
			tempIndices = indices;

			/* copy the data */
			copied = true;
			if(indexData != null)
			{
				/* start at the beginning */
				indexData.position(0);

				/* copy the index data */
				indexData.get(tempIndices, 0, triangleCount*3);
			}
			else { copied = false; }

			/* verify the copy worked */
			if(!copied)
			{
				/* clear the vertices and indices data */
				vertices = null;
				indices = null;
				return false;
			}
		}

		/* reset the ray close */
		resultRayCloseT[0] = -100000;

		/* if transform specified, we need to create the inverse rotation/transform */
		if(worldTransform == null)
		{
			/* copy to buffers */
			this.rayStart.copyFrom(rayStart);
			// this.rayStart and TriangleMesh.rayStart are the same static field. The test reads
			// only these copies, so the caller's vectors are never written.
			this.rayEnd.copyFrom(rayEnd);
		}
		else
		{
			/* get the transform inverse */
			Matrix4 transform = scratchMatrix;
			// Inverting moves the ray into the mesh's local space, so the cached vertices need no
			// per-test transform.
			worldTransform.invert(transform);

			/* transform the ray start and end */
			transform.transformPoint(rayStart, this.rayStart, 1.0f);
			// rayStart is a point (w = 1). rayEnd is transformed as a direction (w = 0), which
			// drops the translation.
			transform.transformPoint(rayEnd,   this.rayEnd, 0.0f);
		}

		/* result */
		boolean result = false;

		/* loop through each triangle in the list (Moeller) */
		for(int i=0; i < triangleCount; i++)
		{
			/* set the first vertex */
			Vector3 vert1 = vertices[indices[i*3]];

			/* compute the first edge */
			edge1.x = vertices[indices[i*3 + 1]].x - vert1.x;
			edge1.y = vertices[indices[i*3 + 1]].y - vert1.y;
			edge1.z = vertices[indices[i*3 + 1]].z - vert1.z;

			/* compute the second edge */
			edge2.x = vertices[indices[i*3 + 2]].x - vert1.x;
			edge2.y = vertices[indices[i*3 + 2]].y - vert1.y;
			edge2.z = vertices[indices[i*3 + 2]].z - vert1.z;

			/* cross the ray end with the second edge into pVec */
			TriangleMesh.rayEnd.cross(edge2, pVec);
			float d = edge1.dot(pVec);

			/* if the determinant was 0, then miss the tri */
			if((d > -0.0001f) && (d < 0.0001f)) continue;
			// A determinant within 0.0001 of zero counts as a ray parallel to the triangle.
			// Skipping it also keeps 1/d from growing huge.
			float id = 1.0f / d;

			/* calculate the U value of the point */
			tVec.x = TriangleMesh.rayStart.x - vert1.x;
			tVec.y = TriangleMesh.rayStart.y - vert1.y;
			tVec.z = TriangleMesh.rayStart.z - vert1.z;
			d = tVec.dot(pVec) * id;

			/* clamp the intersection */
			if((d < 0) || (d > 1)) continue;
			// u must be taken before the next cross product overwrites pVec.
			float u = d;

			/* calculate the V value of the point */
			tVec.cross(edge1, pVec);
			d = TriangleMesh.rayEnd.dot(pVec) * id;

			/* clamp the intersection */
			if((d < 0) || (d + u > 1)) continue;
			float t = edge2.dot(pVec) * id;

			/* keep the hit if it is closer than the recorded one */
			if(t > 0)
			{
				// The sentinel -100000 means no hit yet. Any positive t beats a non-positive
				// record, and the smallest positive t wins. A t of 0 or less replaces only a lower
				// record. result turns true only when the record improves.
				if((t < resultRayCloseT[0]) || (resultRayCloseT[0] < 0))
				{
					/* set the closest point */
					resultRayCloseT[0] = t;
					// The winning triangle is mapped back to world space when a transform is
					// given.
					if(resultTriangleSource != null) getTriangle(resultTriangleSource, worldTransform, i*3);
				}
				else continue;
			}
			else
			{
				if(t > resultRayCloseT[0])
				{
					/* set the t */
					resultRayCloseT[0] = t;
					if(resultTriangleSource != null) getTriangle(resultTriangleSource, worldTransform, i*3);
				}
				else continue;
			}

			/* success */
			result = true;
		}

		/* return result */
		return result;
	}

	/* get triangle */
	public final void getTriangle(Vector3 resultTriangle[], Matrix4 worldTransform, int i)
	{
		/* no transform specified? */
		if(worldTransform == null)
		{
			/* copy vertices, without transform */
			resultTriangle[0].copyFrom(vertices[indices[i]]);
			// i is the offset into indices (triangle number times 3). The caches exist only after
			// intersectRay has built them. resultTriangle needs three allocated vectors.
			resultTriangle[1].copyFrom(vertices[indices[i + 1]]);
			resultTriangle[2].copyFrom(vertices[indices[i + 2]]);
		}
		else
		{
			/* transform each vertex */
			worldTransform.transformPoint(vertices[indices[i]], resultTriangle[0], 1.0f);
			// Cached vertices are in local space; the forward transform returns them to world
			// space.
			worldTransform.transformPoint(vertices[indices[i + 1]], resultTriangle[1], 1.0f);
			worldTransform.transformPoint(vertices[indices[i + 2]], resultTriangle[2], 1.0f);
		}
	}

	/* draw the batch at this index */
	public final void drawBatch(int index)
	{
		/* get the batch at this index */
		Batch batch = batches.get(index);

		/* apply the batch material */
		batch.material.apply();

		/* set the index buffer to the batch start */
		indexData.position(batch.start*3);

		/* render it --- NOTE: need to scale the index start and count by 3 */
		GLES20.glDrawElements(GLES20.GL_TRIANGLES, batch.count*3, GLES20.GL_UNSIGNED_SHORT, indexData);
	}

	/* find the vertex farthest from the point */
	public final void findFarthest(Matrix4 transform, Vector3 point, Vector3 result)
	{
		/* allocate the vectors */
		Vector3 vertexSource = new Vector3();
		Vector3 vertex = new Vector3();

		/* start at the beginning */
		vertexData.position(0);

		/* copy the initial vertex */
		vertexSource.x = vertexData.get();
		// The first vertex is read unconditionally, so vertexCount must be at least 1.
		vertexSource.y = vertexData.get();
		vertexSource.z = vertexData.get();

		/* transform it into the result */
		transform.transformPoint(vertexSource, result, 1.0f);
              
		/* compute the distance */
		float dx = result.x - point.x;
		float dy = result.y - point.y;
		float dz = result.z - point.z;
		float dist = (float) Math.sqrt(dx*dx + dy*dy + dz*dz);

		/* loop through the remaining vertices */
		for(int i = 1; i < vertexCount; ++i)
		{
			/* get the vertex at this index */
			vertexData.position(vertexStride*i);

			/* copy the vertex */
			vertexSource.x = vertexData.get();
			vertexSource.y = vertexData.get();
			vertexSource.z = vertexData.get();

			/* transform it */
			transform.transformPoint(vertexSource, vertex, 1.0f);

			/* compute the distance */
			dx = vertex.x - point.x;
			// point must not be the same object as result, whose fields change whenever a farther
			// vertex is found.
			dy = vertex.y - point.y;
			dz = vertex.z - point.z;
			// Only a strictly greater distance replaces the result, so ties keep the earliest
			// vertex.
			float distTemp = (float) Math.sqrt(dx*dx + dy*dy + dz*dz);
              
			/* compute distance, swap if needed */
			if(distTemp > dist)
			{
				/* we have a new farthest vertex */
				result.x = vertex.x; result.y = vertex.y; result.z = vertex.z;

				/* update the distance */
				dist = distTemp;
			}
		}
	}

	/* compute the bounds for a given transform */
	public final void computeBounds(Matrix4 transform, Vector3 boundsMin, Vector3 boundsMax)
	{
		/* allocate the vectors */
		Vector3 vertexSource = new Vector3();
		Vector3 vertex = new Vector3();

		/* start at the beginning */
		vertexData.position(0);

		/* copy the initial vertex */
		vertexSource.x = vertexData.get();
		// Seeding min and max from the first vertex avoids sentinels, but it needs vertexCount of
		// at least 1.
		vertexSource.y = vertexData.get();
		vertexSource.z = vertexData.get();

		/* transform it */
		transform.transformPoint(vertexSource, boundsMin, 1.0f);
              
		/* set the max boundings also */
		boundsMax.x = boundsMin.x;
		// boundsMin and boundsMax must be different objects, or the min and max checks below share
		// one vector.
		boundsMax.y = boundsMin.y;
		boundsMax.z = boundsMin.z;

		/* loop through the remaining vertices */
		for(int i = 1; i < vertexCount; ++i)
		{
			/* get the vertex at this index */
			vertexData.position(vertexStride*i);

			/* copy the vertex */
			vertexSource.x = vertexData.get();
			vertexSource.y = vertexData.get();
			vertexSource.z = vertexData.get();

			/* transform it */
			transform.transformPoint(vertexSource, vertex, 1.0f);

			/* compute the min/max bounds */
			if(vertex.x > boundsMax.x) boundsMax.x = vertex.x;
			if(vertex.x < boundsMin.x) boundsMin.x = vertex.x;
			if(vertex.y > boundsMax.y) boundsMax.y = vertex.y;
			if(vertex.y < boundsMin.y) boundsMin.y = vertex.y;
			if(vertex.z > boundsMax.z) boundsMax.z = vertex.z;
			if(vertex.z < boundsMin.z) boundsMin.z = vertex.z;
		}
	}

	/* set the indices buffer */
	public final int setIndices(short indicesBuffer[])
	{
		/* write into the mesh index buffer */
		if(indexData == null) return -1;
		// Exactly triangleCount * 3 values are copied, so triangleCount must be set first and
		// indicesBuffer must hold at least that many. The cached indices array used by
		// intersectRay is not updated.
		indexData.position(0);
		indexData.put(indicesBuffer, 0, triangleCount*3);

		/* success */
		return 1;
	}
  
  	/* temporary variables */
  	public static Matrix4 scratchMatrix = new Matrix4();
	/**
	 * Every mesh shares these scratch values, and intersectRay overwrites them on each call, so it
	 * must not run on two threads at once.
	 */
	public static Vector3 rayStart = new Vector3();
    public static Vector3 rayEnd = new Vector3();
    public static Vector3 pVec = new Vector3();
    public static Vector3 edge1 = new Vector3();
    public static Vector3 edge2 = new Vector3();
    public static Vector3 tVec = new Vector3();
}
