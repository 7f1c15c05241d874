/*
 * Parses a chunked binary scene file into a tree of nodes linked by first-child and next-sibling
 * references. For each mesh it builds interleaved vertex data and 16-bit index data, split into
 * one batch per material. load reads a 24-byte header and the whole body, then hands each
 * top-level node chunk to readNode, which recurses into nested node chunks and registers poses
 * with the skeleton held by the current options. After parsing, load flattens the tree into nodes,
 * binds skin bones to nodes by name and computes the scene's bounds. draw, findNode,
 * assignMaterials and computeBounds all rely on the root and nodes that a successful load leaves
 * behind.
 */
package app.graphics;

import android.content.res.Resources;
import android.opengl.Matrix;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public final class SceneLoader extends BaseLoader
{
    /**
     * A scene-graph node: child points to the first child and sibling to the next node under the
     * same parent. worldTransform is filled in by transformNode from localTransform and the
     * parent's world matrix.
     */
    public final class Node
    {
        public String name;

        public Matrix4       localTransform;
        public Matrix4       worldTransform;

        public TriangleMesh  mesh;

        public Node sibling;
        public Node child;
    }

    /**
     * Shared by every loader instance because it is static; load clears it both on entry and after
     * a successful parse.
     */
    public static ArrayList<RenderBatch> registry = new ArrayList<RenderBatch>();

    /**
     * Taken from the file header; load rejects anything above 1.2. Above 1.0, pose chunks carry a
     * scale. Above 1.1, the body has 4 leading bytes, texture chunks carry a set count and
     * materials carry extra name lists.
     */
    public double          version;
    /**
     * Only set while load is parsing, because readNode reads skinning and normal settings from it;
     * load sets it back to null on success.
     */
    public RenderState     options;

    public Node            root          = null;

    /**
     * Set when a skinned child chunk is parsed at any depth; load uses it to decide whether to
     * bind bones to nodes.
     */
    public boolean         hasSkin       = false;
    /**
     * The tree flattened by collectNodes in depth-first preorder (a node, then its children, then
     * its later siblings); draw, bounds and material assignment all walk this order.
     */
    public ArrayList<Node> nodes         = new ArrayList<Node>();

    public Vector3         boundsMin     = new Vector3();
    public Vector3         boundsMax     = new Vector3();
    /**
     * After load this holds the mesh point farthest from the middle of the bounding box, not the
     * middle itself; computeBounds turns it into the sphere radius.
     */
    public Vector3         boundsCenter  = new Vector3();

    /**
     * Parses one node chunk whose payload starts at the absolute byte offset and spans length
     * bytes. The new node is returned through node[0], and the offset just past the chunk is the
     * return value. Because parsing starts after the outer chunk header, a real offset is always
     * at least 8, so callers treat any value below 1 as a negative error code: -5 for malformed
     * data, -6 for an unsupported weight count, -1 or -13 for vertex layout failures.
     */
    public final int readNode(ByteBuffer buffer, int offset, Node[] node, int length)
    {
        int             type, size, orderCode;
        int             index;
        RenderState     opts      = null;
        // Node names must be shorter than 40 bytes; the length check below rejects 40 or more with
        // -5.
        byte[]          nameBytes   = new byte[40];
        PoseState       pose  = null;
        boolean         invertPost    = false;
        Node            last;

        node[0] = new Node();
        node[0].mesh = null;
        node[0].child = node[0].sibling = null;
        node[0].localTransform = new Matrix4();
        node[0].worldTransform = new Matrix4();

        // One out slot is reused for every nested call; each result is linked into the tree right
        // after the call returns, before the slot is reused.
        Node[] newNode = new Node[1];

        // Relies on load having stored the options first; opts.enabled is read unconditionally
        // after the loop.
        opts = this.options;

        // index counts payload bytes by declared chunk sizes (8 for the header plus size), while
        // offset is the absolute read position that each case advances by the bytes it actually
        // reads.
        for(index = 0; index < length; )
        {
            // Each chunk starts with a 4-byte tag and a 4-byte payload size, read in the buffer's
            // byte order, which load sets to native.
            type   = buffer.getInt(offset); offset += 4;
            size   = buffer.getInt(offset); offset += 4;
            index += 8;

            switch(type)
            {
                // A mesh payload is itself a list of tagged sub-chunks bounded by size. Positions,
                // polygon and material tables, texture coordinates, normals and weights are first
                // collected into local arrays, then the build block turns them into GPU-ready
                // buffers.
                case 279707649: // mesh
                {
                    TriangleMesh     mesh        = new TriangleMesh();
                    // One 260-byte scratch array serves every length-prefixed string in the mesh,
                    // so each string must be shorter than 260 bytes.
                    byte[]           boneNameBytes    = new byte[260];
                    float[]          nData       = null;
                    float[]          pData       = null;
                    float[][]        uData       = null;
                    float[][]        vData       = null;
                    int              pCount      = 0;
                    int              uvCount     = 0;
                    int              bCount      = 0;
                    int              vCount      = 0;
                    int              fileWeights = 0;
                    int              matCount    = 0;
                    Integer[]        pTable      = null;
                    Integer[]        mTable      = null;
                    Vec4Buffers[]    weights     = null;
                    String[]         sNames      = null;
                    RenderBatch[]    materials   = null;
                    int              subType, subSize, subIndex, count, len;
                    int              status      = 1;

                    // The mesh is attached to the node before parsing. Any failure still returns a
                    // negative code, so a partly built mesh never reaches the caller as a success.
                    node[0].mesh = mesh;

                    // The loop header adds subSize and the body adds the 8 header bytes. For
                    // example, a sub-chunk with size 12 moves subIndex forward by 20.
                    for(subIndex = 0; subIndex < size; subIndex += subSize)
                    {
                        subType = buffer.getInt(offset); offset += 4;
                        subSize = buffer.getInt(offset); offset += 4;
                        subIndex += 8;

                        switch(subType)
                        {
                            case 279707650: // positions
                                // Layout is a vertex count followed by x,y,z floats. For example,
                                // vCount 100 reads 300 floats and moves offset by 1200. The float
                                // view starts at the buffer's current position and keeps its byte
                                // order, which is why position is set first.
                                vCount = buffer.getInt(offset); offset += 4;
                                count  = vCount * 3;
                                pData  = new float[count];
                                buffer.position(offset);
                                buffer.asFloatBuffer().get(pData, 0, count);
                                offset += count * 4;
                            break;

                            case 279707651: // polygon table
                                // The first int is the polygon count; the rest of the sub-chunk is
                                // read as a flat int stream of [corners, index0, index1, ...]
                                // records. For example, subSize 36 gives (36 - 4) / 4 = 8 ints.
                                pCount = buffer.getInt(offset); offset += 4;
                                count  = (subSize - 4) / 4;
                                pTable = new Integer[count];
                                for(int k = 0; k < count; k++)
                                {
                                    pTable[k] = buffer.getInt(offset); offset += 4;
                                }
                            break;

                            case 279707654: // texture coordinates
                                // count is the vertex count per set. Files newer than 1.1 give the
                                // number of UV sets; older files always have one. The file
                                // interleaves u and v per vertex within each set.
                                count = buffer.getInt(offset); offset += 4;
                                if(version > 1.1)
                                {
                                    uvCount = buffer.getInt(offset); offset += 4;
                                }
                                else
                                {
                                    uvCount = 1;
                                }
                                uData = new float[uvCount][count];
                                vData = new float[uvCount][count];
                                for(int k = 0; k < uvCount; k++)
                                {
                                    for(int n = 0; n < count; n++)
                                    {
                                        uData[k][n] = buffer.getFloat(offset); offset += 4;
                                        vData[k][n] = buffer.getFloat(offset); offset += 4;
                                    }
                                }
                            break;

                            case 279707655: // normals
                                vCount = buffer.getInt(offset); offset += 4;
                                count  = vCount * 3;
                                nData  = new float[count];
                                buffer.position(offset);
                                buffer.asFloatBuffer().get(nData, 0, count);
                                offset += count * 4;
                            break;

                            case 279707656: // material table
                                // Gives one material index per polygon, then per material a
                                // length-prefixed name and a 68-byte block that are stepped over.
                                // Newer files follow each with a list of further names. Every
                                // batch material here starts as the first entry of
                                // TextureManager.materials, or null when that list is empty.
                                pCount   = buffer.getInt(offset); offset += 4;
                                matCount = buffer.getInt(offset); offset += 4;
                                mTable   = new Integer[pCount];
                                for(int k = 0; k < pCount; k++)
                                {
                                    mTable[k] = buffer.getInt(offset); offset += 4;
                                }
                                if(matCount > 0)
                                {
                                    materials = new RenderBatch[matCount];
                                    for(int k = 0; k < matCount; k++)
                                    {
                                        len = buffer.getInt(offset); offset += 4;
                                        // Lengths from 0 to 259 are accepted; anything else stops
                                        // the whole load with -5 before the scratch array could
                                        // overflow.
                                        if(len < 0 || len >= boneNameBytes.length)
                                        {
                                            return -5;
                                        }
                                        boneNameBytes[len] = 0;
                                        buffer.position(offset);
                                        buffer.get(boneNameBytes, 0, len);
                                        offset += len;

                                        materials[k] = TextureManager.materials.size() > 0 ? TextureManager.materials.get(0) : null;
                                        // skip the fixed-size material block
                                        offset += 68;

                                        if(version > 1.1)
                                        {
                                            count = buffer.getInt(offset); offset += 4;
                                            for(int n = 0; n < count; n++)
                                            {
                                                len = buffer.getInt(offset); offset += 4;
                                                if(len < 0 || len >= boneNameBytes.length)
                                                {
                                                    return -5;
                                                }
                                                boneNameBytes[len] = 0;
                                                buffer.position(offset);
                                                buffer.get(boneNameBytes, 0, len);
                                                offset += len;
                                            }
                                        }
                                    }
                                }
                            break;

                            case 279707657: // name
                                len = buffer.getInt(offset); offset += 4;
                                if(len < 0 || len >= boneNameBytes.length)
                                {
                                    return -5;
                                }
                                boneNameBytes[len] = 0;
                                buffer.position(offset);
                                buffer.get(boneNameBytes, 0, len);
                                new String(boneNameBytes, 0, len);
                                offset += len;
                            break;

                            case 279707659: // skin weights
                                // With skinning disabled the entire payload is skipped by its
                                // declared size, so weights stays null and the mesh is built
                                // without bone attributes.
                                if(!opts.enabled)
                                {
                                    offset += subSize;
                                    break;
                                }
                                // Header is vertex count, bone count and the file's influences per
                                // vertex. Each bone record then has two ints that are stepped
                                // over, a name, and a list of (vertex, weight) pairs.
                                vCount      = buffer.getInt(offset); offset += 4;
                                bCount      = buffer.getInt(offset); offset += 4;
                                fileWeights = buffer.getInt(offset); offset += 4;
                                weights = new Vec4Buffers[vCount];
                                for(int k = 0; k < vCount; k++)
                                {
                                    weights[k] = new Vec4Buffers(0);
                                }
                                sNames = new String[bCount];
                                for(int k = 0; k < bCount; k++)
                                {
                                    buffer.getInt(offset); offset += 4;
                                    buffer.getInt(offset); offset += 4;
                                    len = buffer.getInt(offset); offset += 4;
                                    if(len < 0 || len >= boneNameBytes.length)
                                    {
                                        return -5;
                                    }
                                    boneNameBytes[len] = 0;
                                    buffer.position(offset);
                                    buffer.get(boneNameBytes, 0, len);
                                    sNames[k] = new String(boneNameBytes, 0, len);
                                    offset += len;

                                    count = buffer.getInt(offset); offset += 4;
                                    for(int n = 0; n < count; n++)
                                    {
                                        int   vertex = buffer.getInt(offset); offset += 4;
                                        // A vertex index outside the weight table fails the load
                                        // with -5 instead of writing out of range.
                                        if(vertex < 0 || vertex >= weights.length)
                                        {
                                            return -5;
                                        }
                                        float weight = buffer.getFloat(offset);
                                        ((float[]) weights[vertex].floats)[weights[vertex].count] = weight;
                                        ((byte[]) weights[vertex].bytes)[weights[vertex].count] = (byte) k;
                                        weights[vertex].count++;
                                        offset += 4;
                                    }
                                }
                            break;

                            case 279707663:
                                // One payload byte: the mesh is enabled only when that byte is
                                // zero.
                                mesh.enabled = buffer.get(offset) == 0;
                                offset++;
                            break;

                            default:
                                offset += subSize;
                            break;
                        }
                    }

                    // A mesh without positions, polygon table or material table cannot be built
                    // and fails with -5; texture coordinates, normals and weights are optional.
                    if(pData == null || pTable == null || mTable == null)
                    {
                        return -5;
                    }

                    // Each failure inside this labeled block sets status and leaves with break
                    // build; the check after the block returns any code below 1.
                    build:
                    {
                        // Split every polygon into a triangle fan
                        ArrayList<Integer> list    = new ArrayList<Integer>();
                        ArrayList<Integer> mats    = new ArrayList<Integer>();
                        TriangleMesh.Adjacency faces = null;
                        int                polygon = 0, cursor = 0, corners;

                        // Triangulates the polygon stream as fans around each polygon's first
                        // index. For a record [4, a, b, c, d], cursor moves to a and emits (a,b,c)
                        // then (a,c,d), then cursor += 4 lands on the next record. Every triangle
                        // also records its polygon's material index, so mats always holds one
                        // entry per triangle.
                        while(polygon < pCount)
                        {
                            corners = pTable[cursor];
                            if(corners > 3)
                            {
                                cursor++;
                                int next = cursor + 1;
                                for(int k = 0; k < corners - 2; k++)
                                {
                                    list.add(pTable[cursor]);
                                    list.add(pTable[next]);
                                    next++;
                                    list.add(pTable[next]);
                                    mats.add(mTable[polygon]);
                                }
                                cursor += corners;
                                polygon++;
                            }
                            else if(corners == 3)
                            {
                                cursor++;
                                list.add(pTable[cursor]);
                                list.add(pTable[cursor + 1]);
                                list.add(pTable[cursor + 2]);
                                mats.add(mTable[polygon]);
                                cursor += 3;
                                polygon++;
                            }
                            else
                            {
                                // A corner count below 3 stops triangulation early, which the
                                // check below reports as -5.
                                break;
                            }
                        }

                        // Success only when every one of pCount polygons was consumed, so a
                        // truncated or corrupt table cannot produce a partial mesh.
                        if(polygon >= pCount)
                        {
                            faces = new TriangleMesh.Adjacency();
                            faces.triangleCount = list.size() / 3;
                            faces.indices = list.toArray(new Integer[list.size()]);
                            // The array is sized for all indices, but toArray fills only the first
                            // triangleCount entries and leaves the rest null; later code reads ids
                            // only for t below triangleCount.
                            faces.materialIds = new Integer[list.size()];
                            faces.materialIds = mats.toArray(faces.materialIds);
                        }
                        else
                        {
                            status = -5;
                            break build;
                        }

                        // Vertex format flags
                        int format, weightCount, weightBits = 9;
                        // Builds the attribute flag word. weightBits starts at 9 so four
                        // influences need no branch; 2 gives 3 and 3 gives 5. Each value keeps bit
                        // 0x1, the flag used alone when there are no weights, plus 0x2, 0x4 or
                        // 0x8, the same flags later passed to attributeOffset for the weight slot.
                        // For example, weightCount 3 gives 5 | 0x10 = 0x15 before UV and normal
                        // bits are added.
                        if(weights != null)
                        {
                            // An options value of 0 or 1 defers to the file's influences per
                            // vertex. Any result other than 2, 3 or 4 fails with -6.
                            weightCount = opts.weightCount;
                            if(weightCount <= 1)
                            {
                                weightCount = fileWeights;
                            }
                            if(weightCount == 2)
                            {
                                weightBits = 3;
                            }
                            else if(weightCount == 3)
                            {
                                weightBits = 5;
                            }
                            else if(weightCount != 4)
                            {
                                status = -6;
                                break build;
                            }
                            format = weightBits | 0x10;
                        }
                        else
                        {
                            weightCount = fileWeights;
                            format = 1;
                        }

                        // The UV flags 0x100 and 0x200 are the values later passed to
                        // attributeOffset as 256 and 512.
                        if(uvCount == 1)
                        {
                            format |= 0x100;
                        }
                        else if(uvCount == 2)
                        {
                            format |= 0x200;
                        }

                        // Normals are laid out only when the file has them and the options ask for
                        // them; the same condition gates the copy below.
                        if(nData != null && opts.loadNormals)
                        {
                            format |= 0x20;
                        }

                        int triCount = faces.triangleCount;
                        // The mesh is new, so both buffers are null here and are allocated once.
                        // vertexSize is in bytes: for example, 32 bytes per vertex gives a stride
                        // of 8 floats. The index buffer holds 3 shorts, or 6 bytes, per triangle.
                        // Both are direct, native-order buffers, the form OpenGL ES client arrays
                        // take.
                        if(mesh.vertexData == null && mesh.indexData == null)
                        {
                            int vSize = Engine.vertexSize(format);
                            mesh.vertexStride = vSize / 4;
                            mesh.vertexCount = vCount;
                            mesh.triangleCount = triCount;
                            mesh.vertexData = ByteBuffer.allocateDirect(vCount * vSize).order(ByteOrder.nativeOrder())
                                    .asFloatBuffer();
                            mesh.indexData = ByteBuffer.allocateDirect(triCount * 3 * 2).order(ByteOrder.nativeOrder())
                                    .asShortBuffer();
                            mesh.attributes = format;
                        }
                        else
                        {
                            status = -1;
                            break build;
                        }

                        // Positions
                        if(mesh.vertexData == null)
                        {
                            status = -1;
                            break build;
                        }
                        // Positions occupy the first three floats of every vertex; each vertex
                        // starts at stride * v floats.
                        for(int v = 0; v < mesh.vertexCount; v++)
                        {
                            mesh.vertexData.position(mesh.vertexStride * v);
                            mesh.vertexData.put(pData, v * 3, 3);
                        }

                        // Normals
                        if(nData != null && opts.loadNormals)
                        {
                            if(mesh.vertexData == null)
                            {
                                status = -1;
                                break build;
                            }
                            // attributeOffset returns bytes, so dividing by 4 gives the float
                            // offset inside a vertex; 32 is the 0x20 normal flag set above.
                            int normalOffset = Engine.attributeOffset(mesh.attributes, 32) / 4;
                            for(int v = 0; v < mesh.vertexCount; v++)
                            {
                                mesh.vertexData.position(mesh.vertexStride * v + normalOffset);
                                mesh.vertexData.put(nData, v * 3, 3);
                            }
                        }

                        // Texture coordinates
                        for(int k = 0; k < uvCount; k++)
                        {
                            float[] uSet = uData[k];
                            float[] vSet = vData[k];
                            if(mesh.vertexData == null)
                            {
                                status = -1;
                                break build;
                            }
                            // The first UV set uses the 0x100 slot and any later set uses the
                            // 0x200 slot.
                            int uvOffset = Engine.attributeOffset(mesh.attributes, k == 0 ? 256 : 512) / 4;
                            for(int v = 0; v < mesh.vertexCount; v++)
                            {
                                mesh.vertexData.position(mesh.vertexStride * v + uvOffset);
                                // Each bulk put advances the buffer position by one, so v lands in
                                // the float right after u.
                                mesh.vertexData.put(uSet, v, 1);
                                mesh.vertexData.put(vSet, v, 1);
                            }
                        }

                        // Skinning
                        if(weights != null && sNames != null)
                        {
                            if(weightCount > 4)
                            {
                                status = -6;
                                break build;
                            }

                            // Creates one layout per bone record. transforms holds the same
                            // references as the layouts' skin fields, so draw can hand transforms
                            // to the renderer after it updates each skin.
                            mesh.boneCount = bCount;
                            mesh.layouts = new BoneLayout[bCount];
                            for(int k = 0; k < mesh.boneCount; k++)
                            {
                                mesh.layouts[k] = new BoneLayout();
                                mesh.layouts[k].name  = null;
                                mesh.layouts[k].joint = null;
                            }
                            mesh.weightsPerVertex = weightCount;
                            mesh.skinned = true;
                            mesh.transforms = new Matrix4[mesh.boneCount];
                            for(int k = 0; k < mesh.boneCount; k++)
                            {
                                mesh.transforms[k] = mesh.layouts[k].skin;
                            }

                            if(mesh.layouts == null || !mesh.skinned)
                            {
                                status = -1;
                                break build;
                            }
                            for(int k = 0; k < mesh.boneCount; k++)
                            {
                                // Bone names stay in file record order, which is the order the
                                // byte bone indices in the weight data refer to; load later
                                // matches these names against node names.
                                mesh.layouts[k].name = sNames[k];
                            }

                            if(mesh.vertexData == null)
                            {
                                status = -1;
                                break build;
                            }

                            int weightOffset;
                            // Picks the weight slot with the same 0x2, 0x4 or 0x8 flag that was
                            // folded into the format for this count.
                            if(mesh.weightsPerVertex == 2)
                            {
                                weightOffset = Engine.attributeOffset(mesh.attributes, 2);
                            }
                            else if(mesh.weightsPerVertex == 3)
                            {
                                weightOffset = Engine.attributeOffset(mesh.attributes, 4);
                            }
                            else if(mesh.weightsPerVertex == 4)
                            {
                                weightOffset = Engine.attributeOffset(mesh.attributes, 8);
                            }
                            else
                            {
                                status = -13;
                                break build;
                            }

                            // Bone indices are stored as floats in the vertex buffer, so each byte
                            // index is widened into this scratch array.
                            float[] boneData = new float[mesh.weightsPerVertex];
                            weightOffset /= 4;
                            for(int v = 0; v < mesh.vertexCount; v++)
                            {
                                float[] w = (float[]) weights[v].floats;
                                byte[]  b = (byte[]) weights[v].bytes;

                                // When a vertex has more influences than slots, an insertion sort
                                // orders them by descending weight, moving bone indices along. The
                                // weight of the dropped tail is then shared equally among the kept
                                // ones. For example, 0.5, 0.3, 0.15, 0.05 with 3 slots sums to
                                // 0.95, so 0.05 / 3 ≈ 0.0167 is added to each, giving weights that
                                // total 1.
                                if(weights[v].count > mesh.weightsPerVertex)
                                {
                                    // Keep the strongest influences first
                                    for(int k = 1; k < weights[v].count; k++)
                                    {
                                        float weight = w[k];
                                        byte  bone   = b[k];
                                        int   n;
                                        for(n = k; n != 0 && w[n - 1] < weight; n--)
                                        {
                                            w[n] = w[n - 1];
                                            b[n] = b[n - 1];
                                        }
                                        w[n] = weight;
                                        b[n] = bone;
                                    }

                                    // Spread the dropped weight over the kept ones
                                    float sum = 0.0f;
                                    for(int k = 0; k < mesh.weightsPerVertex; k++)
                                    {
                                        sum += w[k];
                                    }
                                    float spread = (1.0f - sum) / mesh.weightsPerVertex;
                                    for(int k = 0; k < mesh.weightsPerVertex; k++)
                                    {
                                        w[k] += spread;
                                    }
                                }

                                // The weights are written first, and the bone indices follow
                                // immediately because put leaves the position right after them, so
                                // the layout must place the indices directly after the weights.
                                mesh.vertexData.position(mesh.vertexStride * v + weightOffset);
                                mesh.vertexData.put(w, 0, mesh.weightsPerVertex);
                                for(int k = 0; k < mesh.weightsPerVertex; k++)
                                {
                                    boneData[k] = b[k];
                                }
                                mesh.vertexData.put(boneData, 0, mesh.weightsPerVertex);
                            }
                        }

                        // Indices and material batches
                        Integer[] indices = faces.indices;
                        Integer[] ids     = faces.materialIds;
                        if(mesh.indexData == null)
                        {
                            break build;
                        }

                        TriangleMesh.Batch batch = new TriangleMesh.Batch();
                        int     triangles = mesh.triangleCount;
                        short[] sData     = new short[triangles * 3];
                        // With one material, the whole index list becomes a single batch in file
                        // order. Otherwise triangles are regrouped so each material's triangles
                        // are contiguous, and each batch records its start and its count in
                        // triangles. For example, ids [1, 0, 1] give batch 0 start 0 count 1 and
                        // batch 1 start 1 count 2. With matCount 0, no batch is added.
                        if(matCount == 1)
                        {
                            batch.material = materials[0];
                            batch.count    = triangles;
                            batch.start    = 0;
                            mesh.batches.add(batch);
                            for(int t = 0; t < mesh.triangleCount; t++)
                            {
                                int k = t * 3;
                                // Indices are narrowed with shortValue, so vertex numbers must fit
                                // in 16 bits for the index buffer to address them.
                                sData[k]     = indices[k].shortValue();
                                sData[k + 1] = indices[k + 1].shortValue();
                                sData[k + 2] = indices[k + 2].shortValue();
                            }
                        }
                        else
                        {
                            int filled = 0;
                            for(int mat = 0; mat < matCount; mat++)
                            {
                                batch = new TriangleMesh.Batch();
                                batch.material = materials[mat];
                                batch.start    = filled;
                                for(int t = 0; t < mesh.triangleCount; t++)
                                {
                                    if(ids[t].intValue() == mat)
                                    {
                                        int k = filled * 3;
                                        int s = t * 3;
                                        sData[k]     = indices[s].shortValue();
                                        sData[k + 1] = indices[s + 1].shortValue();
                                        sData[k + 2] = indices[s + 2].shortValue();
                                        filled++;
                                    }
                                }
                                batch.count = filled - batch.start;
                                mesh.batches.add(batch);
                            }
                        }
                        mesh.setIndices(sData);
                    }

                    // Propagates the build error code; a mesh that built fully leaves status at 1
                    // and parsing continues with the next chunk.
                    if(status < 1)
                    {
                        return status;
                    }
                }
                break;
                case 279707653: // matrix

                    // The file stores the matrix row by row; writing its first four floats to
                    // elements 0, 4, 8 and 12 transposes it into the column-major values array
                    // that android.opengl.Matrix also uses in load.
                    node[0].localTransform.values[ 0] = buffer.getFloat(offset); offset += 4;

                    node[0].localTransform.values[ 4] = buffer.getFloat(offset); offset += 4;
                    node[0].localTransform.values[ 8] = buffer.getFloat(offset); offset += 4;
                    node[0].localTransform.values[12] = buffer.getFloat(offset); offset += 4;
                    node[0].localTransform.values[ 1] = buffer.getFloat(offset); offset += 4;
                    node[0].localTransform.values[ 5] = buffer.getFloat(offset); offset += 4;
                    node[0].localTransform.values[ 9] = buffer.getFloat(offset); offset += 4;
                    node[0].localTransform.values[13] = buffer.getFloat(offset); offset += 4;
                    node[0].localTransform.values[ 2] = buffer.getFloat(offset); offset += 4;
                    node[0].localTransform.values[ 6] = buffer.getFloat(offset); offset += 4;
                    node[0].localTransform.values[10] = buffer.getFloat(offset); offset += 4;
                    node[0].localTransform.values[14] = buffer.getFloat(offset); offset += 4;
                    node[0].localTransform.values[ 3] = buffer.getFloat(offset); offset += 4;
                    node[0].localTransform.values[ 7] = buffer.getFloat(offset); offset += 4;
                    node[0].localTransform.values[11] = buffer.getFloat(offset); offset += 4;
                    node[0].localTransform.values[15] = buffer.getFloat(offset); offset += 4;
                break;
                // A nested node is parsed recursively within its declared size and appended at the
                // end of the sibling chain, so children keep file order; finding the end walks the
                // whole chain each time.
                case 279707652: // child
                {
                    if(node[0].child == null)
                    {
                        // readNode returns the absolute offset past the nested chunk, so parsing
                        // continues from there; a negative code aborts every level up to load.
                        offset = readNode(buffer, offset, newNode, size);
                        if(offset >= 1)
                        {
                            node[0].child = newNode[0];
                        }
                        else
                        {
                            return offset;
                        }
                    }
                    else
                    {
                        for(last = node[0].child; last.sibling != null; )
                        {
                            last = last.sibling;
                        }

                        offset = readNode(buffer, offset, newNode, size);
                        if(offset >= 1)
                        {
                            last.sibling = newNode[0];
                        }
                        else
                        {
                            return offset;
                        }
                    }
                }
                break;
                // Layout: translation, pre-rotation with its order code, rotation with its order
                // code, post-rotation with its order code, scale (unit before version 1.0 is
                // exceeded), then pivot. This form is registered with invertPost set and a zero
                // offset.
                case 279707661: // pose
                {
                    pose = new PoseState();

                    pose.translation[0] = buffer.getFloat(offset); offset += 4;
                    pose.translation[1] = buffer.getFloat(offset); offset += 4;
                    pose.translation[2] = buffer.getFloat(offset); offset += 4;

                    pose.preRotation.x = buffer.getFloat(offset); offset += 4;
                    pose.preRotation.y = buffer.getFloat(offset); offset += 4;
                    pose.preRotation.z = buffer.getFloat(offset); offset += 4;

                    orderCode = buffer.getInt(offset); offset += 4;
                    pose.preRotationOrder = Matrix4.convertMode(orderCode);

                    pose.rotation[0] = buffer.getFloat(offset); offset += 4;
                    pose.rotation[1] = buffer.getFloat(offset); offset += 4;
                    pose.rotation[2] = buffer.getFloat(offset); offset += 4;

                    orderCode = buffer.getInt(offset); offset += 4;
                    pose.rotationOrder = Matrix4.convertMode(orderCode);

                    pose.postRotation.x = buffer.getFloat(offset); offset += 4;
                    pose.postRotation.y = buffer.getFloat(offset); offset += 4;
                    pose.postRotation.z = buffer.getFloat(offset); offset += 4;

                    orderCode = buffer.getInt(offset); offset += 4;
                    pose.postRotationOrder = Matrix4.convertMode(orderCode);

                    if(version > 1.0)
                    {
                        pose.scale.x = buffer.getFloat(offset); offset += 4;
                        pose.scale.y = buffer.getFloat(offset); offset += 4;
                        pose.scale.z = buffer.getFloat(offset); offset += 4;
                    }
                    else
                    {
                        pose.scale.set(1.0f, 1.0f, 1.0f);
                    }

                    pose.pivot[0] = buffer.getFloat(offset); offset += 4;
                    pose.pivot[1] = buffer.getFloat(offset); offset += 4;
                    pose.pivot[2] = buffer.getFloat(offset); offset += 4;

                    invertPost = true;
                    pose.offset.set(0.0f, 0.0f, 0.0f);
                }
                break;

                // This form lists translation, rotation, pivot, pre- and post-rotation and an
                // explicit offset in a different order. The pre-rotation order is fixed at 1
                // instead of read from the file, and invertPost is cleared.
                case 279707662: // complex pose
                {
                    pose = new PoseState();

                    pose.translation[0] = buffer.getFloat(offset); offset += 4;
                    pose.translation[1] = buffer.getFloat(offset); offset += 4;
                    pose.translation[2] = buffer.getFloat(offset); offset += 4;

                    pose.rotation[0] = buffer.getFloat(offset); offset += 4;
                    pose.rotation[1] = buffer.getFloat(offset); offset += 4;
                    pose.rotation[2] = buffer.getFloat(offset); offset += 4;

                    orderCode = buffer.getInt(offset); offset += 4;
                    pose.rotationOrder = Matrix4.convertMode(orderCode);

                    pose.pivot[0] = buffer.getFloat(offset); offset += 4;
                    pose.pivot[1] = buffer.getFloat(offset); offset += 4;
                    pose.pivot[2] = buffer.getFloat(offset); offset += 4;

                    pose.preRotation.x = buffer.getFloat(offset); offset += 4;
                    pose.preRotation.y = buffer.getFloat(offset); offset += 4;
                    pose.preRotation.z = buffer.getFloat(offset); offset += 4;

                    pose.postRotation.x = buffer.getFloat(offset); offset += 4;
                    pose.postRotation.y = buffer.getFloat(offset); offset += 4;
                    pose.postRotation.z = buffer.getFloat(offset); offset += 4;

                    orderCode = buffer.getInt(offset); offset += 4;
                    pose.postRotationOrder = Matrix4.convertMode(orderCode);

                    pose.offset.x = buffer.getFloat(offset); offset += 4;
                    pose.offset.y = buffer.getFloat(offset); offset += 4;
                    pose.offset.z = buffer.getFloat(offset); offset += 4;

                    pose.preRotationOrder = 1;
                    invertPost = false;
                }
                break;

                // Parsed and linked exactly like a plain child, but it also marks the loader as
                // having skinned content.
                case 279707658: // skinned child
                {
                    if(node[0].child == null)
                    {
                        offset = readNode(buffer, offset, newNode, size);
                        if(offset >= 1)
                        {
                            node[0].child = newNode[0];
                        }
                        else
                        {
                            return offset;
                        }
                    }
                    else
                    {
                        for(last = node[0].child; last.sibling != null; )
                        {
                            last = last.sibling;
                        }

                        offset = readNode(buffer, offset, newNode, size);
                        if(offset >= 1)
                        {
                            last.sibling = newNode[0];
                        }
                        else
                        {
                            return offset;
                        }
                    }
                    SceneLoader.this.hasSkin = true;
                }
                break;

                case 279707657: // name
                    // The type variable is reused as the name length; names of 0 to 39 bytes are
                    // accepted.
                    type   = buffer.getInt(offset); offset += 4;
                    if(type < 0 || type >= nameBytes.length)
                    {
                        return -5;
                    }
                    nameBytes[type] = 0;
                    buffer.position(offset);
                    buffer.get(nameBytes, 0, type);
                    node[0].name = new String(nameBytes, 0, type);
                    offset += type;
                break;

                default:
                    // Unknown chunk tags are skipped by their declared size, so the reader
                    // tolerates extra chunk kinds.
                    offset += size;
                break;
            }

            index += size;
        }

        // Runs after the loop, so every nested child has already registered its bone before its
        // parent does. If a node holds several pose chunks, only the last one is registered.
        if(opts.enabled)
        {
            if(pose != null)
            {
                opts.skeleton.addBone(node[0].name,
                                       node[0].localTransform,
                                       pose,
                                       invertPost);
            }
        }

        // The absolute offset just past this node's payload; the caller resumes reading there.
        return offset;
    }

    /**
     * Recomputes every node's world matrix from world, then draws each mesh node through the
     * shared Engine render state. Skinned meshes first refresh their bone matrices from the joint
     * nodes' current world transforms. Only valid after a successful load, since it needs root and
     * nodes.
     */
    public final void draw(Matrix4 world)
    {
        TriangleMesh mesh;
        Node         node;
        RenderState2 state;
        int             q, index, count, batchCount;

        count = nodes.size();

        transformNode(root, world);
        for(q = 0; q < count; q++)
        {
            node    = nodes.get(q);
            mesh  = node.mesh;
            if(mesh != null)
            {
                state = Engine.renderState;
                // The render state is a single shared object, so its fields are overwritten for
                // every mesh right before that mesh's batches are drawn.
                state.modelMatrix = node.worldTransform;
                state.vertexBuffer= mesh.vertexData;

                batchCount = mesh.batches.size();
                if(mesh.skinned)
                {
                    for(index = 0; index < mesh.boneCount; index++)
                    {
                        // A bone that matched no node has no joint and keeps its last skin.
                        if(mesh.layouts[index].joint == null) continue;
                        // Combines the bind offset computed in load with the joint node's current
                        // world matrix into the bone's skin matrix. transforms shares the skin
                        // references, so the renderer sees the update.
                        mesh.layouts[index].offset.multiply(
                            mesh.layouts[index].joint,
                            mesh.layouts[index].skin
                        );
                    }
                    state.boneCount =  mesh.boneCount;
                    state.boneMatrices =  mesh.transforms;
                }

                for(index = 0; index < batchCount; index++)
                {
                    mesh.drawBatch(index);
                }
            }
        }
    }

    /**
     * Rebuilds normals in place, selected by mask: bit 0x01 selects skinned meshes and bit 0x02
     * unskinned ones. For example, mask 3 rebuilds every mesh and mask 0 none.
     */
    public final void updateBuffers(int mask)
    {
        boolean         result;
        int             index, count     = nodes.size();
        TriangleMesh    mesh;

        for(index = 0; index < count; index++)
        {
            mesh = nodes.get(index).mesh;
            if(mesh == null) continue;
            result = mesh.skinned;

            if((result && ( (mask & 0x01) > 0)) || (!result && ((mask & 0x02) > 0)))
            {
                mesh.buildNormals();
            }
        }
    }

    /**
     * Reads a whole scene from stream and returns 1 on success. Errors are -3 for a bad tag or
     * negative length, -14 for an unsupported version, -2 for any caught read or parse exception,
     * or the negative code from readNode. The stream is closed on every path inside the try.
     */
    public final int load(InputStream stream, RenderState opts)
    {
        int             type, size, length;
        int             index, status;
        int             count, q, jointIndex, k, boneIndex, nodeCount;
        byte[]          byteData;
        byte[]          inData;
        ByteBuffer      readBuffer;
        Matrix4         matrix;
        float[]         inverseWorld;
        float[]         product;
        Vector3         center, v1, v2;
        float           dx, dy, dz, dist, bestDist;
        String          name;

        Node            first;
        Node            parent;
        Node            meshNode, jointNode;
        Node[]          outNode;
        TriangleMesh    mesh;

        registry.clear();
        // Stays -2 until the very end, so any exception caught below reports -2.
        status = -2;
        try
        {
            byteData = new byte[24];
            // Header: an int tag at byte 0, a double version at byte 8 and an int body length at
            // byte 16, read in native byte order. readFully throws EOFException, an IOException,
            // if the stream ends early.
            new DataInputStream(stream).readFully(byteData, 0, 24);

            readBuffer  = ByteBuffer.wrap(byteData).order(ByteOrder.nativeOrder());

            // file tag
            if(readBuffer.getInt(0) != 279707648)
            {
                stream.close();
                return -3;
            }

            version     = readBuffer.getDouble(8);
            if(version > 1.2)
            {
                stream.close();
                return -14;
            }

            length      = readBuffer.getInt(16);
            if(length < 0)
            {
                stream.close();
                return -3;
            }
            inData = new byte[length];
            // The whole body is read into memory before parsing, so every offset used by readNode
            // is absolute within this array.
            new DataInputStream(stream).readFully(inData, 0, length);
            stream.close();

            readBuffer  = ByteBuffer.wrap(inData).order(ByteOrder.nativeOrder());

            // Resets per-load state; options must be set before readNode runs because it reads
            // options on every node.
            hasSkin = false;
            options = opts;
            // Bodies from versions above 1.1 start with 4 bytes that are stepped over before the
            // first chunk.
            if(version > 1.1)
            {
                index = 4;
            }
            else
            {
                index = 0;
            }

            outNode = new Node[1];
            while(index < length)
            {
                type   = readBuffer.getInt(index); index += 4;
                size   = readBuffer.getInt(index); index += 4;

                switch(type)
                {
                    // Top-level nodes become the root and its sibling chain in file order; root is
                    // never replaced once set.
                    case 279707652: // child
                    {
                        first = root;
                        if(first == null)
                        {
                            index = readNode(readBuffer, index, outNode, size);
                            if(index >= 1)
                            {
                                root = outNode[0];
                            }
                            else
                            {
                                return index;
                            }
                        }
                        else
                        {
                            for(parent = first; parent.sibling != null; )
                            {
                                parent = parent.sibling;
                            }

                            index = readNode(readBuffer, index, outNode, size);
                            if(index >= 1)
                            {
                                parent.sibling = outNode[0];
                            }
                            else
                            {
                                return index;
                            }
                        }
                    }
                    break;

                    case 279707658: // skinned child
                    {
                        // With skinning disabled, a whole skinned subtree is skipped by its
                        // declared size.
                        if(!opts.enabled)
                        {
                            index += size;
                            break;
                        }

                        first = root;
                        if(first == null)
                        {
                            index = readNode(readBuffer, index, outNode, size);
                            if(index >= 1)
                            {
                                root = outNode[0];
                            }
                            else
                            {
                                return index;
                            }
                        }
                        else
                        {
                            for(parent = first; parent.sibling != null; )
                            {
                                parent = parent.sibling;
                            }

                            index = readNode(readBuffer, index, outNode, size);
                            if(index >= 1)
                            {
                                parent.sibling = outNode[0];
                            }
                            else
                            {
                                return index;
                            }
                        }
                        hasSkin = true;
                    }
                    break;

                    default:
                        index += size;
                    break;
                }
            }
        }
        catch(IOException | Resources.NotFoundException | IndexOutOfBoundsException
              | BufferUnderflowException | NegativeArraySizeException ex)
        {
            try { stream.close(); } catch(IOException closeFailed) { }
            return status;
        }

        // The identity world matrix gives world transforms in file space. This needs root to have
        // been set by at least one top-level node chunk.
        matrix = new Matrix4();
        matrix.setIdentity();
        transformRoot(matrix);

        collectNodes(root);
        if(hasSkin)
        {
            count = nodes.size();
            for(q = 0; q < count; q++)
            {
                mesh = nodes.get(q).mesh;
                if(mesh == null)
                {
                    continue;
                }
                // Every bone offset starts as the world matrix of the node that owns the mesh.
                for(index = 0; index < mesh.boneCount; index++)
                {
                    mesh.layouts[index].offset.copy(nodes.get(q).worldTransform);
                }
            }

            nodeCount = nodes.size();
            inverseWorld    = new float[16];
            for(index = 0; index < nodeCount; index++)
            {
                meshNode   = nodes.get(index);
                mesh = meshNode.mesh;
                if((mesh == null) || !mesh.skinned)
                {
                    continue;
                }

                // Binds bones by case-insensitive name match against every node. A match stores
                // the node's live world matrix as the joint, so later transformNode calls flow
                // into draw. The offset becomes meshWorld × inverse(jointWorld), because
                // multiplyMM computes lhs × rhs. Each node binds at most one bone per mesh because
                // of the break, and unmatched bones keep a null joint.
                for(jointIndex = 0; jointIndex < nodeCount; jointIndex++)
                {
                    jointNode   = nodes.get(jointIndex);
                    name = jointNode.name;

                    Matrix.invertM(inverseWorld, 0, jointNode.worldTransform.values, 0);
                    mesh = meshNode.mesh;

                    if(mesh.layouts == null || !mesh.skinned)
                    {
                        continue;
                    }
                    for(boneIndex = 0; boneIndex < mesh.boneCount; boneIndex++)
                    {
                        // equalsIgnoreCase returns false for an unnamed node's null name, so
                        // nameless nodes never bind.
                        if(mesh.layouts[boneIndex].name.equalsIgnoreCase(name))
                        {
                            product  = new float[16];
                            mesh.layouts[boneIndex].joint = jointNode.worldTransform;
                            Matrix.multiplyMM(product,       0,
                                              mesh.layouts[boneIndex].offset.values,
                                                              0,
                                                              inverseWorld,
                                                              0);
                            for(k = 0; k < 16; k++)
                            {
                                mesh.layouts[boneIndex].offset.values[k] = product[k];
                            }
                            break;
                        }
                    }
                }
            }
        }

        // Compute boundings
        count = nodes.size();
        // Recomputes world transforms with the identity matrix still held in matrix, so bounds are
        // in file space.
        transformNode(root, matrix);

        // Get bounding box
        index = 0;
        // The first mesh seeds the box; each later mesh widens it per axis. If there are no
        // meshes, the bounds are left untouched.
        for(q = 0; q < count; q++)
        {
            meshNode   = nodes.get(q);
            mesh = meshNode.mesh;
            if(mesh == null)
            {
                continue;
            }
            if(index == 0)
            {
                mesh.computeBounds(meshNode.worldTransform,
                                   boundsMin,
                                   boundsMax);
                index = 1;
            }
            else
            {
                v1 = new Vector3();
                v2 = new Vector3();
                mesh.computeBounds(meshNode.worldTransform,
                                   v1,
                                   v2);

                if(v2.x > boundsMax.x)
                {
                   boundsMax.x = v2.x;
                }
                if(v1.x < boundsMin.x)
                {
                   boundsMin.x = v1.x;
                }

                if(v2.y > boundsMax.y)
                {
                   boundsMax.y = v2.y;
                }
                if(v1.y < boundsMin.y)
                {
                   boundsMin.y = v1.y;
                }

                if(v2.z > boundsMax.z)
                {
                   boundsMax.z = v2.z;
                }
                if(v1.z < boundsMin.z)
                {
                   boundsMin.z = v1.z;
                }
            }
        }

        // Find the point farthest from the box center
        center = new Vector3();
        center.x = (boundsMin.x + boundsMax.x) * 0.5f;
        center.y = (boundsMin.y + boundsMax.y) * 0.5f;
        center.z = (boundsMin.z + boundsMax.z) * 0.5f;
        index    = 0;
        for(q = 0; q < count; q++)
        {
            meshNode   = nodes.get(q);
            mesh = meshNode.mesh;
            if(mesh == null)
            {
                continue;
            }

            if(index == 0)
            {
                mesh.findFarthest(meshNode.worldTransform,
                                   center,
                                   boundsCenter);
                index = 1;
            }
            else
            {
                v2 = new Vector3();
                mesh.findFarthest(meshNode.worldTransform,
                                  center,
                                  v2);

                dx = v2.x - center.x;
                dy = v2.y - center.y;
                dz = v2.z - center.z;
                dist = (float)Math.sqrt(dx * dx + dy * dy + dz * dz);

                dx = boundsCenter.x - center.x;
                dy = boundsCenter.y - center.y;
                dz = boundsCenter.z - center.z;
                bestDist = (float)Math.sqrt(dx * dx + dy * dy + dz * dz);

                if(dist > bestDist)
                {
                    boundsCenter.x = v2.x;
                    boundsCenter.y = v2.y;
                    boundsCenter.z = v2.z;
                }
            }
        }

        nodeCount = nodes.size();
        for(index = 0; index < nodeCount; index++)
        {
            mesh = nodes.get(index).mesh;
        }

        // Parsing is done, so options is cleared, and the static registry is emptied again.
        options = null;
        registry.clear();
        status  = 1;

        return status;
    }

    /**
     * Appends node and then, recursively, its child subtree and its later siblings, giving
     * depth-first preorder. Starting at root clears the list first, so calling it on root rebuilds
     * nodes from scratch.
     */
    public final void collectNodes(Node node)
    {
        if(node == root)
        {
            nodes.clear();
        }
        nodes.add(node);
        if(node.child != null)
        {
            collectNodes(node.child);
        }
        if(node.sibling != null)
        {
            collectNodes(node.sibling);
        }
    }

    /**
     * Fits a sphere to the loaded bounds under world. The center is the midpoint of the two
     * transformed box corners, which equals the transformed box middle for any affine matrix. The
     * radius is the distance from that center to the transformed farthest point. For example, the
     * identity with corners ±1 and farthest point (1,1,1) gives center (0,0,0) and radius √3 ≈
     * 1.732.
     */
    public final void computeBounds(BoundingSphere sphere, Matrix4 world)
    {
        Vector3 v1 = new Vector3();
        Vector3 v2 = new Vector3();

        world.transformPoint(boundsMin, v1, 1.0f);
        world.transformPoint(boundsMax, v2, 1.0f);

        sphere.center.x = (v2.x + v1.x) * 0.5f;
        sphere.center.y = (v2.y + v1.y) * 0.5f;
        sphere.center.z = (v2.z + v1.z) * 0.5f;

        world.transformPoint(boundsCenter, v2, 1.0f);
        v1.x = v2.x - sphere.center.x;
        v1.y = v2.y - sphere.center.y;
        v1.z = v2.z - sphere.center.z;

        sphere.radius =(float) Math.sqrt(v1.x * v1.x + v1.y * v1.y + v1.z * v1.z);
    }

    /**
     * Case-insensitive linear search in preorder that returns the first match or null. name itself
     * must be non-null because equalsIgnoreCase is called on it.
     */
    public final Node findNode(String name)
    {
        for(int index = 0, size = nodes.size(); index < size; index++)
        {
            if(name.equalsIgnoreCase(nodes.get(index).name))
            {
                return nodes.get(index);
            }
        }

        return null;
    }

    /**
     * Hands out materials one per batch in node order, continuing across meshes. For example,
     * meshes with 2 and 3 batches take entries 0–1 and 2–4, so the array needs at least as many
     * entries as there are batches in total.
     */
    public final void assignMaterials(RenderBatch[] materials)
    {
        int             index, count;
        int             index2, count2, materialIndex = 0;
        TriangleMesh mesh;

        count = nodes.size();
        for(index = 0; index < count; index++)
        {
            if(nodes.get(index).mesh == null)
            {
                continue;
            }

            mesh   = nodes.get(index).mesh;
            count2 = mesh.batches.size();
            for(index2 = 0; index2 < count2; index2++)
            {
                mesh.batches.get(index2).material = materials[materialIndex];
                materialIndex++;
            }
        }
    }

    /**
     * Combines each node's local matrix with world into its worldTransform. Siblings get the same
     * parent world, while children get this node's new world, so one call on root updates the
     * whole tree.
     */
    public final void transformNode(Node node, Matrix4 world)
    {
        node.localTransform.multiply(world, node.worldTransform);
        if(node.sibling != null)
        {
            transformNode(node.sibling, world);
        }
        if(node.child != null)
        {
            transformNode(node.child, node.worldTransform);
        }
    }

    /**
     * Updates the whole tree from world; requires a loaded root.
     */
    public final void transformRoot(Matrix4 world)
    {
        transformNode(root, world);
    }
}
