/*
 * Holds four static lists of particles stored as float arrays and moves them through aging,
 * spawning and drawing. Bubbles, embers and debris use the createParticle layout: position in
 * slots 0 to 2, alpha in 3, age in 4, lifetime in 5 and a texture offset in 6 and 7. Sparks hold a
 * vertical speed in slot 4, age in 5, lifetime in 6 and an offset in 7 and 8. update ages each
 * list and drops expired entries, and emit spawns bubbles or embers around a projectile. render
 * uploads each list to shader uniforms in batches of 82 and draws the single point mesh once per
 * batch.
 */
package app.texture;

import android.opengl.GLES20;

import app.graphics.Engine;
import app.graphics.DrawBatch;
import app.graphics.RenderBatch;
import app.graphics.Vector3;

import java.util.ArrayList;

/**
 * Система частиц
 */
public final class ParticleSystem 
{
	/**
	 * The same mesh serves every kind; render swaps its material between sparkMaterial and
	 * tintMaterial.
	 */
	public static DrawBatch pointMesh;
	
	/** Искры */
	public static ArrayList<float[]> sparks = new ArrayList<float[]>();
	
	/** Пузыри */
	public static ArrayList<float[]> bubbles = new ArrayList<float[]>();
	
	/** Угли */
	public static ArrayList<float[]> embers = new ArrayList<float[]>();
	
	/** Щепки */
	public static ArrayList<float[]> debris = new ArrayList<float[]>();
	
	public static RenderBatch sparkMaterial;

	public static RenderBatch tintMaterial;

	/*
	 * Продвигает частицы на дельту кадра
	 */
	public static void update() 
	{		
		// Going backwards lets remove(i) drop an entry without skipping the next, since only later
		// indices shift.
		for (int i = sparks.size() - 1; i > -1; i--)
		{
			float[] spark = sparks.get(i);
			
			spark[5] += Engine.deltaTime;
			
			// An expired spark is removed before it moves, so it is never drawn past its lifetime.
			if (spark[5] > spark[6])
			{
				sparks.remove(i);
				continue;
			}
			
			// Двигаем искры
			spark[1] += spark[4] * Engine.deltaTime;
			
			// Besides its own vertical speed, each spark drifts on x and z at the fixed rates 0.7
			// and 0.3 per unit of deltaTime.
			spark[0] += 0.7f * Engine.deltaTime;
			spark[2] += 0.3f * Engine.deltaTime;
			
			// Alpha from the age fraction: it rises over the first 20%, holds at 1 until 50%, then
			// falls linearly; 0.1 gives 0.5, 0.75 gives 0.5 and 1 gives 0.
			float x = spark[5] / spark[6];
			
			if (x < 0.2f)
				spark[3] = x * 5;
			else if (x < 0.5f)
				spark[3] = 1;
			else
				spark[3] = (1 - x) * 2;
		}
		
		for (int i = bubbles.size() - 1; i > -1; i--)
			updateParticle(bubbles, i);
		
		for (int i = embers.size() - 1; i > -1; i--)
			updateParticle(embers, i);
		
		for (int i = debris.size() - 1; i > -1; i--)
			updateParticle(debris, i);
	}
	
	/**
	 * Ages the particle at index i, removes it once its age exceeds its lifetime, and otherwise
	 * sets alpha with the same curve as sparks; callers walk backwards because removal shifts
	 * later indices.
	 */
	public static void updateParticle(ArrayList<float[]> particles, int i)
	{
		float[] p = particles.get(i);
		
		p[4] += Engine.deltaTime;
		
		if (p[4] > p[5])
		{
			particles.remove(i);
			return;
		}
		
		float x = p[4] / p[5];
		
		if (x < 0.2f)
			p[3] = x * 5;
		else if (x < 0.5f)
			p[3] = 1;
		else
			p[3] = (1 - x) * 2;
	}
	
	public static float[] createParticle(float originX, float originY, float originZ, float lifetime)
	{
		float[] particle = new float[8];

		// Each case picks one of four offset pairs, 0 or 0.5 on each axis, stored in slots 6 and
		// 7.
		int offset = Battle.randomInt(0, 3);
		
		particle[0] = originX;
		particle[1] = originY;
		particle[2] = originZ;
		
		particle[3] = 0;
		particle[4] = 0;
		particle[5] = lifetime;
		
		switch(offset)
		{
			case 0:
				particle[6] = 0;
				particle[7] = 0;		
				break;
				
			case 1:
				particle[6] = 0;
				particle[7] = 0.5f;				
				break;
				
			case 2:
				particle[6] = 0.5f;
				particle[7] = 0;			
				break;
				
			case 3:
				particle[6] = 0.5f;
				particle[7] = 0.5f;		

				break;
		}

		return particle;
	}
	
	public static void emit(Sprite projectile, boolean fire) 
	{
		// Выпускаем частицы по tick
		float tick = 0.04f;
		
		// Subtracting tick keeps the remainder, so a frame of 0.05 leaves 0.01 toward the next
		// burst; only one burst of three can happen per call.
		projectile.emitTimer += Engine.deltaTime;
		
		if (projectile.emitTimer > tick)
		{
			projectile.emitTimer -= tick;
			
			for (int i = 0; i < 3; i++)
			{
				// Рандомим направление, куда лететь
				float distance = Battle.randomInt(0, 100) / 100.0f;
				
				// In radians from 0 to 6.2831, close to a full turn.
				double angle = Battle.randomInt(0, 62831) / 10000.0f;
				
				float x = (float)Math.cos(angle);
				float y = (float)Math.sin(angle);
				
				// Fire particles live a fixed 0.2; others get randomInt(3, 4) / 10, so a roll of 3
				// gives 0.3.
				float lifetime = (fire == true) ? 0.2f : (float)Battle.randomInt(3, 4) / 10;
				
				Vector3 m = projectile.position;
				
				// Spawns on a horizontal x-z disc of radius up to 1 around the projectile; y is
				// unchanged.
				float particle[] = createParticle(m.x + distance * x, m.y, m.z + distance * y, lifetime);

				// Only embers and bubbles are filled here; sparks and debris come from elsewhere.
				if (fire == true)
					embers.add(particle);				
				else
					bubbles.add(particle);
			}
		}
	}
	
	public static void render() 
	{
		float range;
		
		// Points do not write depth while drawn, so they do not hide one another or later
		// geometry; depth writes come back on at the end.
		GLES20.glDepthMask(false);
		
		int length;
			
		length = sparks.size();
		
		if (length > 0)
		{
			// Size factor per kind: 4 for sparks, 3 for bubbles, 2.5 for embers, 0.7 for debris.
			// It grows with screenWidth and shrinks as zoomDistance grows.
			range = Battle.screenWidth * 4.0f / Battle.zoomDistance;
			
			// Positions travel in the uniforms, so the mesh itself draws with an identity matrix.
			Engine.scratchMatrix5.setIdentity();
			
			Battle.particleShader.use();

			// For example, screenWidth 1080 and zoomDistance 20 give a spark point size of 1080 *
			// 4 / 20 = 216.
			GLES20.glUniform1f(Battle.particlePointSizeLocation, range);
			
			// One draw takes 82 particles. Position and alpha go one per particleDataLocation slot; offsets are
			// packed two particles per particleUvLocation vec4. For example, 200 particles give 2 full draws
			// plus a draw of 36.
			int compartment = 82;
			
			pointMesh.material = sparkMaterial;
			
			int group = length / compartment;
			
			for (int j = 0; j < group; j++)
			{
				for (int i = 0; i < compartment; i++)
				{
					float[] spark = sparks.get(j * compartment + i);
					GLES20.glUniform4f(Battle.particleDataLocation + i, spark[0], spark[1], spark[2], spark[3]);
				}
				
				for (int i = 0; i < compartment / 2; i++)
				{
					// Particles 2i and 2i + 1 of the batch share one vec4, with the first offset
					// in xy and the second in zw, so 82 particles use 41 uniforms.
					float[] a = sparks.get(i * 2 + j * compartment);
					float[] b = sparks.get(i * 2 + 1 + j * compartment);
					// Sparks read offsets from slots 7 and 8, one later than the other kinds,
					// because their layout also holds a speed.
					GLES20.glUniform4f(Battle.particleUvLocation + i, a[7], a[8], b[7], b[8]);
				}
				
				pointMesh.draw(Engine.scratchMatrix5);
			}
			
			int rest = length % compartment;
			
			if (rest > 0)
			{
				for (int i = 0; i < rest; i++)
				{
					float[] spark = sparks.get(group * compartment + i);
					GLES20.glUniform4f(Battle.particleDataLocation + i, spark[0], spark[1], spark[2], spark[3]);
				}
				
				for (int i = 0; i < rest / 2; i++)
				{
					float[] a = sparks.get(i * 2 + group * compartment);
					float[] b = sparks.get(i * 2 + 1 + group * compartment);
					GLES20.glUniform4f(Battle.particleUvLocation + i, a[7], a[8], b[7], b[8]);
				}
					
				// Slots past rest get x = -5000 and alpha 0, so values left from an earlier full
				// batch are not drawn at their old places.
				for (int i = rest; i < compartment; i++)
					GLES20.glUniform4f(Battle.particleDataLocation + i, -5000, 0, 0, 0);
					
				pointMesh.draw(Engine.scratchMatrix5);
			}
		}

		length = bubbles.size();
		
		if (length > 0)
		{
			range = Battle.screenWidth * 3.0f / Battle.zoomDistance;
			
			Engine.scratchMatrix5.setIdentity();
			
			Battle.particleShader.use();

			GLES20.glUniform1f(Battle.particlePointSizeLocation, range);
			
			int compartment = 82;
			
			pointMesh.material = tintMaterial;
			
			// tintMaterial is shared by bubbles, embers and debris, so each kind must set its
			// emissive colour before drawing.
			pointMesh.material.emissive[0] = 0.3f;
			pointMesh.material.emissive[1] = 1.0f;
			pointMesh.material.emissive[2] = 1.0f;
			pointMesh.material.emissive[3] = 1.0f;
			
			int group = length / compartment;
			
			for (int j = 0; j < group; j++)
			{
				for (int i = 0; i < compartment; i++)
				{
					float[] spark = bubbles.get(j * compartment + i);
					GLES20.glUniform4f(Battle.particleDataLocation + i, spark[0], spark[1], spark[2], spark[3]);
				}
				
				for (int i = 0; i < compartment / 2; i++)
				{
					float[] a = bubbles.get(i * 2 + j * compartment);
					float[] b = bubbles.get(i * 2 + 1 + j * compartment);
					// Bubbles, embers and debris read their offsets from slots 6 and 7, where
					// createParticle stores them.
					GLES20.glUniform4f(Battle.particleUvLocation + i, a[6], a[7], b[6], b[7]);
				}
				
				pointMesh.draw(Engine.scratchMatrix5);
			}
			
				
			int rest = length % compartment;
			
			if (rest > 0)
			{
				for (int i = 0; i < rest; i++)
				{
					float[] spark = bubbles.get(group * compartment + i);
					GLES20.glUniform4f(Battle.particleDataLocation + i, spark[0], spark[1], spark[2], spark[3]);
				}
				
				for (int i = 0; i < rest / 2; i++)
				{
					float[] a = bubbles.get(i * 2 + group * compartment);
					float[] b = bubbles.get(i * 2 + 1 + group * compartment);
					GLES20.glUniform4f(Battle.particleUvLocation + i, a[6], a[7], b[6], b[7]);
				}
					
				for (int i = rest; i < compartment; i++)
					GLES20.glUniform4f(Battle.particleDataLocation + i, -5000, 0, 0, 0);
					
				pointMesh.draw(Engine.scratchMatrix5);
			}
		}
		
		length = embers.size();
		
		if (length > 0)
		{
			range = Battle.screenWidth * 2.5f / Battle.zoomDistance;
			
			Engine.scratchMatrix5.setIdentity();
			
			Battle.particleShader.use();

			GLES20.glUniform1f(Battle.particlePointSizeLocation, range);
			
			int compartment = 82;
			
			pointMesh.material = tintMaterial;
			
			pointMesh.material.emissive[0] = 0.3f;
			pointMesh.material.emissive[1] = 0.11f;
			pointMesh.material.emissive[2] = 0.68f;
			pointMesh.material.emissive[3] = 0.06f;
			
			int group = length / compartment;
			
			for (int j = 0; j < group; j++)
			{
				for (int i = 0; i < compartment; i++)
				{
					float[] spark = embers.get(j * compartment + i);
					GLES20.glUniform4f(Battle.particleDataLocation + i, spark[0], spark[1], spark[2], spark[3]);
				}
				
				for (int i = 0; i < compartment / 2; i++)
				{
					float[] a = embers.get(i * 2 + j * compartment);
					float[] b = embers.get(i * 2 + 1 + j * compartment);
					GLES20.glUniform4f(Battle.particleUvLocation + i, a[6], a[7], b[6], b[7]);
				}
				
				pointMesh.draw(Engine.scratchMatrix5);
			}
			
			int rest = length % compartment;
			
			if (rest > 0)
			{
				for (int i = 0; i < rest; i++)
				{
					float[] spark = embers.get(group * compartment + i);
					GLES20.glUniform4f(Battle.particleDataLocation + i, spark[0], spark[1], spark[2], spark[3]);
				}
				
				for (int i = 0; i < rest / 2; i++)
				{
					float[] a = embers.get(i * 2 + group * compartment);
					float[] b = embers.get(i * 2 + 1 + group * compartment);
					GLES20.glUniform4f(Battle.particleUvLocation + i, a[6], a[7], b[6], b[7]);
				}
					
				for (int i = rest; i < compartment; i++)
					GLES20.glUniform4f(Battle.particleDataLocation + i, -5000, 0, 0, 0);
					
				pointMesh.draw(Engine.scratchMatrix5);
			}
		}
		
		length = debris.size();
		
		if (length > 0)
		{
			range = Battle.screenWidth * 0.7f / Battle.zoomDistance;
			
			Engine.scratchMatrix5.setIdentity();
			
			Battle.particleShader.use();

			GLES20.glUniform1f(Battle.particlePointSizeLocation, range);
			
			int compartment = 82;
			
			pointMesh.material = tintMaterial;
			
			pointMesh.material.emissive[0] = 0.15f;
			pointMesh.material.emissive[1] = 0.5f;
			pointMesh.material.emissive[2] = 0.5f;
			pointMesh.material.emissive[3] = 0.5f;
			
			int group = length / compartment;
			
			for (int j = 0; j < group; j++)
			{
				for (int i = 0; i < compartment; i++)
				{
					float[] spark = debris.get(j * compartment + i);
					GLES20.glUniform4f(Battle.particleDataLocation + i, spark[0], spark[1], spark[2], spark[3]);
				}
				
				for (int i = 0; i < compartment / 2; i++)
				{
					float[] a = debris.get(i * 2 + j * compartment);
					float[] b = debris.get(i * 2 + 1 + j * compartment);
					GLES20.glUniform4f(Battle.particleUvLocation + i, a[6], a[7], b[6], b[7]);
				}
				
				pointMesh.draw(Engine.scratchMatrix5);
			}
			
			int rest = length % compartment;
			
			if (rest > 0)
			{
				for (int i = 0; i < rest; i++)
				{
					float[] spark = debris.get(group * compartment + i);
					GLES20.glUniform4f(Battle.particleDataLocation + i, spark[0], spark[1], spark[2], spark[3]);
				}
				
				for (int i = 0; i < rest / 2; i++)
				{
					float[] a = debris.get(i * 2 + group * compartment);
					float[] b = debris.get(i * 2 + 1 + group * compartment);
					GLES20.glUniform4f(Battle.particleUvLocation + i, a[6], a[7], b[6], b[7]);
				}
					
				for (int i = rest; i < compartment; i++)
					GLES20.glUniform4f(Battle.particleDataLocation + i, -5000, 0, 0, 0);
					
				pointMesh.draw(Engine.scratchMatrix5);
			}
		}
		
		// Each kind is skipped on its own when empty, so depth writes are always restored here,
		// even when every list is empty.
		GLES20.glDepthMask(true);
	}
}
