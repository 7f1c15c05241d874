/*
 * Describes a material and pushes it to OpenGL ES 2.0 through apply. The material holds
 * alpha-first ambient, diffuse, specular and emissive colors, a shininess, a shader and a list of
 * texture channels. apply first advances animated textures and writes their current frame ids into
 * the shared Engine.renderState.textureUnits. It then makes itself the render state's material,
 * activates the shader, points each vertex attribute into the state's vertex buffer, and fills
 * every uniform from the state's matrices, its lights and this material. Last, it binds the
 * texture units to the shader's samplers. The shader field and the render state must be set before
 * apply; the channel methods only edit the list.
 */
package app.graphics;

import android.opengl.GLES20;

import java.util.ArrayList;

public final class RenderBatch
{
    // public fields
    public float[] ambient;
    /**
     * Colors store alpha at index 0 and red, green, blue at 1 to 3. apply multiplies indices 1 to
     * 3 by light colors and sends index 0 as the w component.
     */
    public float[] diffuse;
    public float[] specular;
    public float[] emissive;
    public float   shininess;

    /**
     * Channel i feeds renderState.textureUnits[i], which samplers with index i later bind. Null
     * entries are allowed and skipped.
     */
    public ArrayList<Texture> channels;
    
    public RenderBatch()
    {
        // default material colors, alpha first
        ambient   = new float[] { 1, 0, 0, 0 };
        diffuse   = new float[] { 1, 0.8f, 0.8f, 0.8f };
        emissive  = new float[] { 0, 0, 0, 0 };
        specular  = new float[] { 0, 0, 0, 0 };
        shininess = 10;
        channels  = new ArrayList<Texture>();
    }
    
    // binds the shader, its vertex attributes, uniforms and samplers for this material
    public final void apply()
    {
        // fill the global texture units
        int channel = -1;
        // channel advances before any skip, so list position always matches the texture unit even
        // for null or empty entries. A skipped unit keeps whatever id it held before.
        for (Texture t : channels)
        {
            // update current frame      
            channel++;
            if (t == null) continue;
            if (t.frameCount == 0) continue;
            // A single-frame texture is bound directly, without touching its animation timers.
            if (t.frameCount == 1)
            {
                Engine.renderState.textureUnits[channel] = t.textureIds[0];
                continue;
            }          
            
            if (t.initialized)
            {             
                // Time is added only once per engine frame, so several batches sharing one texture
                // do not speed up its animation.
                if (Engine.frameCounter != t.lastCounter)
                {
                    t.elapsed += Engine.deltaTime;
                    t.lastCounter = Engine.frameCounter;
                }
                
                // elapsed resets to 0, dropping any overshoot, and the index wraps. With
                // frameCount 4, index 3 becomes 4, which equals the count, so it returns to 0. A
                // texture that is not initialized keeps its current frame.
                if (t.elapsed > t.frameDuration)
                {
                    t.elapsed = 0;
                    if (++t.frameIndex == t.frameCount)
                            t.frameIndex = 0;
                }
            }
            
            // The modulo covers an index set past the end: frameIndex 5 with frameCount 4 binds
            // frame 1.
            final int endFrame = t.frameIndex;
            Engine.renderState.textureUnits[channel] = t.textureIds[
                    endFrame < t.frameCount ? endFrame : endFrame % t.frameCount];            
            
        }
        
        // point render state to this material
        Engine.renderState.material = this;
        
        // apply shader
        final ShaderProgram shader              = this.shader;
        // The lighting cases below read state.material, which is this batch because of the
        // assignment just above.
        final RenderState2  state               = Engine.renderState;
        // Computed lazily, at most once per apply, by whichever of cases 8, 13 or 20 runs first;
        // modelInverseValid guards it.
        final Matrix4       modelInverse   = new Matrix4();
        final int           attribCount         = shader.attributes.size();
        final int           uniformCount        = shader.uniforms.size();
            
        // indices for light data
        int diffuseCol = 0, ambientCol = 0, specularCol = 0;
        // Each counter picks which matching light the next uniform of its kind receives, so
        // repeated uniforms of one kind take successive lights in list order. Cases 7 and 8 share
        // posLoc, and cases 12 and 13 share dirLoc, so together they also consume successive
        // lights.
        int ambientLoc = 0, diffuseLoc = 0, specularLoc = 0, posLoc = 0, dirLoc = 0;
        boolean modelInverseValid = false;
        
        // activate program
        shader.use();
        
        // assign packed vertex attributes
        for (int i = 0; i < attribCount; i++) 
        {
            ShaderProgram.AttribBinding shAttrib = shader.attributes.get(i);           
            // glVertexAttribPointer starts reading at the buffer's current position, so each
            // attribute's offset must be set first. All attributes share state.vertexBuffer, each
            // with its own stride.
            state.vertexBuffer.position(shAttrib.offset);
            GLES20.glVertexAttribPointer(shAttrib.location, shAttrib.size, GLES20.GL_FLOAT, false, shAttrib.stride, state.vertexBuffer);
            GLES20.glEnableVertexAttribArray(shAttrib.location);                        
        }
        
        // update all model specific uniforms
        for (int i = 0; i < uniformCount; i++) 
        {
            // update program uniform
            ShaderProgram.UniformBinding shUniform = shader.uniforms.get(i);
            
            switch (Lookup.ordinal(shUniform.kind))
            {      
                case 0: // model matrix
                    GLES20.glUniformMatrix4fv(shUniform.location, 1, false, state.modelMatrix.values, 0);
                    break;
                case 1: // view matrix
                    GLES20.glUniformMatrix4fv(shUniform.location, 1, false, state.viewMatrix.values, 0);                
                    break;
                case 2: // projection matrix
                    GLES20.glUniformMatrix4fv(shUniform.location, 1, false, state.projectionMatrix.values, 0);                
                    break;              
                case 3: // model matrix multiplied with the view-projection
                    // The product goes into state.scratchB, which this case and case 6 both
                    // overwrite.
                    state.modelMatrix.multiply(state.viewProjection, state.scratchB);
                    GLES20.glUniformMatrix4fv(shUniform.location, 1, false, state.scratchB.values, 0);                
                    break;
                // The combined view-projection alone, without the model matrix.
                case 4:
                    GLES20.glUniformMatrix4fv(shUniform.location, 1, false, state.viewProjection.values, 0);                
                    break;
                case 5: // bone matrices, at most 60
                    if (state.boneMatrices == null) break;
                    
                    // Clamped to 60 matrices: a boneCount of 75 uploads only the first 60.
                    final int bones = state.boneCount > 60 ? 60 : state.boneCount;
                    if (shader.enabled)
                    {
                        // With shader.enabled, each bone is sent as a mat4 at consecutive uniform
                        // locations starting at shUniform.location.
                        for (int b = 0; b < bones; b++)
                             GLES20.glUniformMatrix4fv(shUniform.location + b, 1, false, state.boneMatrices[b].values, 0);                        
                    } 
                    else
                    {
                        // Otherwise the matrices are packed 16 floats apiece into
                        // shader.uniformData, with bone 2 at offsets 32 to 47. They are sent in
                        // one call as shader.blendVectorCount vec4 values.
                        for (int b = 0; b < bones; b++)
                        {                           
                            final float [] values = state.boneMatrices[b].values; 
                            System.arraycopy(values, 0, shader.uniformData, b * 16, values.length);
                        } 
                        GLES20.glUniform4fv(shUniform.location, shader.blendVectorCount, shader.uniformData, 0);
                    }
                    break;
                case 6: // first bone multiplied with the view-projection
                    // Uses the first bone's matrix in place of the model matrix, so boneMatrices
                    // must be set when this uniform is present.
                    state.boneMatrices[0].multiply(state.viewProjection, state.scratchB);
                    GLES20.glUniformMatrix4fv(shUniform.location, 1, false, state.scratchB.values, 0);                
                    break;
                    
                // lights of kind 3
                case 7:
                    // Finds the posLoc-th light of kind 3 and sends its direction; c counts only
                    // lights of that kind. If no light matches, the uniform keeps its previous
                    // value.
                    for (int i2 = 0, c = 0; i2 < state.lightCount; i2++)     
                    {
                        if (state.lights[i2].kind == 3)
                        { 
                            if (c++ == posLoc)
                            {
                                GLES20.glUniform3f(shUniform.location, state.lights[i2].direction.x,
                                                                       state.lights[i2].direction.y,
                                                                       state.lights[i2].direction.z);
                                posLoc++;
                                break;
                            }
                        }
                    }
                    break;
                case 8:
                    if (!modelInverseValid)
                    {
                        state.modelMatrix.invert(modelInverse);
                        modelInverseValid = true;
                    }
                    
                    for (int i2 = 0, c = 0; i2 < state.lightCount; i2++)     
                    {
                        if (state.lights[i2].kind == 3)
                        {
                            if (c++ == posLoc)
                            {
                                // Unlike case 7, the direction is first mapped into model space
                                // with the inverse model matrix, then normalized.
                                modelInverse.transformPoint(state.lights[i2].direction, shader.scratchVec1, 0);
                                shader.scratchVec1.normalize();
                                GLES20.glUniform3f(shUniform.location, shader.scratchVec1.x, shader.scratchVec1.y, shader.scratchVec1.z);
                                posLoc++;
                                break;
                            }
                        }
                    }   
                    break;
                    
                case 9:
                    for (int i2=0, c = 0; i2 < state.lightCount; i2++)     
                    {
                        if (state.lights[i2].kind == 3)
                        {
                            if (c++ == diffuseCol)
                            {
                                // Light color times material color per channel, with the
                                // material's alpha as w. Light diffuse {1, 1, 0.5, 0.5} with the
                                // default material {1, 0.8, 0.8, 0.8} gives (0.8, 0.4, 0.4, 1).
                                GLES20.glUniform4f(shUniform.location, state.lights[i2].diffuse[1] * state.material.diffuse[1], 
                                                                       state.lights[i2].diffuse[2] * state.material.diffuse[2], 
                                                                       state.lights[i2].diffuse[3] * state.material.diffuse[3],
                                                                       state.material.diffuse[0]);
                                diffuseCol++;
                                break;
                            }
                        }
                    }
                    break;
                case 10:
                    for (int i2=0, c = 0; i2 < state.lightCount; i2++)     
                    {
                        if (state.lights[i2].kind == 3)
                        {
                            if (c++ == ambientCol)
                            {
                                GLES20.glUniform4f(shUniform.location, state.lights[i2].ambient[1] * state.material.ambient[1], 
                                                                       state.lights[i2].ambient[2] * state.material.ambient[2], 
                                                                       state.lights[i2].ambient[3] * state.material.ambient[3],
                                                                       state.material.ambient[0]);
                                ambientCol++;
                                break;
                            }
                        }
                    }
                    break;
                case 11:
                    for (int i2=0, c = 0; i2 < state.lightCount; i2++)     
                    {
                        if (state.lights[i2].kind == 3)
                        {
                            if (c++ == specularCol)
                            {
                                // Specular carries the material's shininess in w instead of an
                                // alpha.
                                GLES20.glUniform4f(shUniform.location, state.lights[i2].specular[1] * state.material.specular[1], 
                                                                       state.lights[i2].specular[2] * state.material.specular[2], 
                                                                       state.lights[i2].specular[3] * state.material.specular[3],
                                                                       state.material.shininess);
                                specularCol++;
                                break;
                            }
                        }
                    }
                    break;                    
                    
                // lights of kind 1
                case 12:
                    for (int i2 = 0, c = 0; i2 < state.lightCount; i2++)     
                    {
                        if (state.lights[i2].kind == 1)
                        { 
                            if (c++ == dirLoc)
                            {
                                GLES20.glUniform4f(shUniform.location, state.lights[i2].direction.x,
                                                                       state.lights[i2].direction.y,
                                                                       state.lights[i2].direction.z, 1);
                                dirLoc++;
                                break;
                            }
                        }
                    }
                    break;
                case 13:
                    if (!modelInverseValid)
                    {
                        state.modelMatrix.invert(modelInverse);
                        modelInverseValid = true;
                    }
                    
                    for (int i2 = 0, c = 0; i2 < state.lightCount; i2++)     
                    {
                        if (state.lights[i2].kind == 1)
                        {
                            if (c++ == dirLoc)
                            {
                                // Same light search as case 12, but the direction goes through the
                                // inverse model matrix with 1 as the last argument and is not
                                // normalized. w is always sent as 1.
                                modelInverse.transformPoint(state.lights[i2].direction, shader.scratchVec2, 1);
                                GLES20.glUniform4f(shUniform.location, shader.scratchVec2.x, shader.scratchVec2.y, shader.scratchVec2.z, 1);
                                dirLoc++;
                                break;
                            }
                        }
                    }
                    break;
                case 14:
                    // Unlike the kind-3 color cases, a missing light still writes opaque black (0,
                    // 0, 0, 1), so the uniform never keeps a value from an earlier draw.
                    boolean found = false;
                    for (int i2 = 0, c=0; i2 < state.lightCount; i2++)     
                    {
                        if (state.lights[i2].kind == 1)
                        { 
                            if (c++ == diffuseLoc)
                            {
                                GLES20.glUniform4f(shUniform.location, state.lights[i2].diffuse[1] * state.material.diffuse[1], 
                                                                       state.lights[i2].diffuse[2] * state.material.diffuse[2], 
                                                                       state.lights[i2].diffuse[3] * state.material.diffuse[3],
                                                                       state.material.diffuse[0]);
                                diffuseLoc++;
                                found = true;
                                break;
                            }
                        }
                    }                    
                    // default color if no matching light
                    if (!found) GLES20.glUniform4f(shUniform.location, 0, 0, 0, 1);
                    break;
                case 15:
                    found = false;
                    for (int i2=0, c = 0; i2 < state.lightCount; i2++)     
                    {
                        if (state.lights[i2].kind == 1)
                        { 
                            if (c++ == ambientLoc)
                            {
                                GLES20.glUniform4f(shUniform.location, state.lights[i2].ambient[1] * state.material.ambient[1], 
                                                                       state.lights[i2].ambient[2] * state.material.ambient[2], 
                                                                       state.lights[i2].ambient[3] * state.material.ambient[3],
                                                                       state.material.ambient[0]);
                                ambientLoc++;
                                found = true;
                                break;
                            }
                        }
                    }
                    // default color if no matching light
                    if (!found) GLES20.glUniform4f(shUniform.location, 0, 0, 0, 1);
                    break;
                case 16:
                    found = false;
                    for (int i2=0, c = 0; i2 < state.lightCount; i2++)     
                    {
                        if (state.lights[i2].kind == 1)
                        { 
                            if (c++ == specularLoc)
                            {
                                // Here w is fixed at 1, where case 11 sends shininess.
                                GLES20.glUniform4f(shUniform.location, state.lights[i2].specular[1] * state.material.specular[1], 
                                                                       state.lights[i2].specular[2] * state.material.specular[2], 
                                                                       state.lights[i2].specular[3] * state.material.specular[3],
                                                                       1);
                                specularLoc++;
                                found = true;
                                break;
                            }
                        }
                    }
                    // default color if no matching light
                    if (!found) GLES20.glUniform4f(shUniform.location, 0, 0, 0, 1);
                    break;                    
                    
                // constant vector + material emission
                case 17:
                    GLES20.glUniform4f(shUniform.location, 0, 1, 0, 0);
                    break;
                case 18:
                    // Emission is reordered from alpha-first storage to RGBA: emissive {a, r, g,
                    // b} is sent as (r, g, b, a).
                    GLES20.glUniform4f(shUniform.location, state.material.emissive[1], state.material.emissive[2], state.material.emissive[3], state.material.emissive[0]);
                    break;                    
                    
                // camera position
                case 19:
                    Transform camera = state.camera;
                    // Camera position in world space, copied through scratchVec1.
                    shader.scratchVec1.set(camera.position);
                    GLES20.glUniform3f(shUniform.location, shader.scratchVec1.x, shader.scratchVec1.y, shader.scratchVec1.z);
                    break;
                case 20:
                     if (!modelInverseValid)
                    {
                        state.modelMatrix.invert(modelInverse);
                        modelInverseValid = true;
                    }          
                    camera = state.camera;
                    shader.scratchVec1.set(camera.position);
                    // The camera position is carried into model space with the inverse model
                    // matrix, which gives the eye point relative to the object.
                    modelInverse.transformPoint(shader.scratchVec1, shader.scratchVec2, 1);
                    GLES20.glUniform3f(shUniform.location, shader.scratchVec2.x, shader.scratchVec2.y, shader.scratchVec2.z);
                    break;
                case 21:
                    GLES20.glUniform2f(shUniform.location, 0, 0);
                    break;                     
            }            
        }
                
        // applies samplers
        int samplerCount = shader.samplers.size();
        for (int i = 0; i < samplerCount; i++) 
        {
            ShaderProgram.SamplerBinding shSampler = shader.samplers.get(i);
            // Each sampler selects unit GL_TEXTURE0 plus its index and binds the id that the
            // channel loop stored for that unit. The uniform then tells the shader to read that
            // unit.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + shSampler.index);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, state.textureUnits[shSampler.index]);
            GLES20.glUniform1i(shSampler.location, shSampler.index);
        }   
    }
    
    public final int putChannel(int position, Texture value)
    {
        // Positions past the end return -6 and change nothing. A position equal to the size
        // appends, and smaller positions replace. A negative position reaches set, where ArrayList
        // throws.
        if (position > channels.size()) return -6; 
        if (channels.size() > position) 
        {
            channels.set(position, value);
            return 1;
        }
        
        channels.add(position, value);
        return 1;
    }
    
    public final Texture getChannel(int position)
    {       
        // Out-of-range positions, negative ones included, yield null instead of throwing.
        return position < 0 || position >= channels.size() ? null : channels.get(position);
    }
        
    public final boolean setChannel(int position, Texture value)
    {
        // Only replaces an existing entry; unlike putChannel, it never grows the list.
        if (position < 0 || position >= channels.size()) return false;
        
        channels.set(position, value);
        return true;
    }

    /**
     * apply uses this shader directly, so it must be assigned first.
     */
    public ShaderProgram shader;
}
