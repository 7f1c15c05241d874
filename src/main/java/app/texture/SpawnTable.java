package app.texture;

import java.util.ArrayList;

/**
 * Спавнит мобов на уровне
 */
public final class SpawnTable 
{
	/** Список существ, используя которые возможно сгенерировать рандомного монстра */
	public static ArrayList<Coordinate> spawnEntries = new ArrayList<Coordinate>();
	
	public static float aiEnergy, aiEnergyRate;
	
	public static float decisionTimer;
	
	public static float spawnRate;
	
	public static float spawnDelay;
	
	public static int gearBudget;
	
	public static int energyRefills;
	
	public static float statusTimer;

	/** Текущий выбранный тип монстра */
	public static int selectedIndex;
		
	public static boolean started;
	
	public static boolean paused;
	
	/** Текущая волна */
	public static int waveNumber;
	
	/** Максимум мобов */
	public static int maxEnemies;
	
	/**
	 * Выбираем тип монстра, который будет заспавнен
	 */
	public static void pickEntry ()
	{
		// Суммируем веса записей
		int length = spawnEntries.size();
		
		int total = 0;
		
		for (int i = 0; i < length; i++)
			total += spawnEntries.get(i).z;
		
		// Weighted pick: with weights 4 and 1, a roll of 1 to 4 selects index 0 and a roll of 5
		// selects index 1. Zero-weight entries are never chosen. With no entries, selectedIndex
		// keeps its previous value.
		int roll = Battle.randomInt (1, total);
		
		for (int i = 0; i < length; i++)
		{
			int shift = spawnEntries.get(i).z;
			
			if (roll <= shift)
			{
				SpawnTable.selectedIndex = i;
				
				// Если у нас стоит ограничение на количество мобов, то отфильтруем спавн
				if (spawnEntries.get(i).x == 7)
				{
					int count = 0;
					int units = Battle.units.size();
					
					for (int j = 0; j < units; j++)
					{
						Unit enemy = Battle.units.get(j);
						
						if (enemy.kind != 7)
							continue;
						
						if (enemy.isDead() == true)
							continue;
						
						if (enemy.isEnemy == true)
							count++;
					}
					
					if (count >= maxEnemies)
						SpawnTable.selectedIndex = -1;
				}
				
				return;
			}
			
			roll -= shift;
		}
	}
	
	/**
	 * Создаем запись спавна монстра
	 * Это принцип кумулятивного распределения
	 * 
	 * @param kind - тип монстра
	 * @param level - лвл монстра
	 * @param power - вес записи
	 */
	public static void addEntry (int kind, int level, int power)
	{
		Coordinate entry = new Coordinate ();
		
		// x holds the kind, y the level and z the weight.
		entry.x = kind;
		entry.y = level;
		entry.z = power;		
		
		spawnEntries.add (entry);
	}
	
	public static void buildWave()
	{
		// Cleared first so the previous wave's weights do not stay in the totals.
		spawnEntries.clear ();
		
		switch (waveNumber)
		{
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
				addEntry (9, waveNumber, 1);
				break;
				
			case 10:
				addEntry (9, 9, 4);
				addEntry (11, 1, 1);
				break;
				
			case 11:
				addEntry (9, 10, 3);
				addEntry (11, 2, 1);
				break;
				
			case 12:
				addEntry (9, 11, 3);
				addEntry (11, 3, 1);
				break;
				
			case 13:
				addEntry (9, 12, 2);
				addEntry (11, 4, 1);
				break;
				
			case 14:
				addEntry (9, 12, 1);
				addEntry (11, 5, 1);
				break;
				
			default:
				// Every other wave number uses only kind 11 at level waveNumber - 9. For example,
				// wave 15 gives level 6.
				addEntry (11, waveNumber - 9, 1);
				break;
		}
		
		pickEntry();
	}
}
