package app.texture;

import app.graphics.AnimationClip;
import app.graphics.Engine;
import app.graphics.SceneLoader;
import app.graphics.Skeleton;

/**
 * Разные хелперы
 */
public final class GameHelpers
{
	/**
	 * Передает скелет в бой и создает загрузчик сцены
	 */
	public static SceneLoader createLoader (Skeleton skeleton)
	{
		// Battle receives the skeleton before the loader is created.
		Battle.setSkeleton (skeleton);
		
		return new SceneLoader ();
	}
	
	/**
	 * Загружает анимацию в переданный клип и возвращает новый клип
	 */
	public static AnimationClip loadClip (int rawId, AnimationClip clip)
	{
		clip.load (Engine.openRaw (rawId));
		
		// The returned clip is a separate new instance. The loaded data stays in the clip passed
		// in.
		return new AnimationClip ();
	}
}
