/*
 * Runs real Robocode battles between Quartz_DEV and sample robots, then checks its behaviour from
 * recorded turn snapshots. A static block builds one engine whose listener appends each turn's
 * snapshot to turns. battle clears that list and runs a blocking battle, so each test must read
 * turns only after its own battle call. robot and shots index into the list, and the tests compare
 * the states at those positions against the expected colours, aim, firing power and movement.
 */
package robar.micro;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.io.*;
import java.nio.file.*;
import java.util.*;

import org.junit.Test;

import robocode.control.*;
import robocode.control.events.*;
import robocode.control.snapshot.*;
import robocode.util.Utils;

public class Quartz_DEVTest {

	static RobocodeEngine engine;
	/**
	 * Indexes here are positions across all rounds of the last battle, not turn numbers; a new
	 * round's turns follow straight after the previous round's.
	 */
	static List<ITurnSnapshot> turns = new ArrayList<>();
	static {
		// allow a robot 10 ms a turn, so that a busy machine skips none of its turns
		new File("target/config").mkdirs();
		try {
			Files.write(Paths.get("target/config/robocode.properties"), "robocode.cpu.constant=10000000".getBytes());
		} catch (IOException e) {
			throw new Error(e);
		}
		engine = new RobocodeEngine(new File("target"));
		engine.addBattleListener(new BattleAdaptor() {
			public void onTurnEnded(TurnEndedEvent e) {
				turns.add(e.getTurnSnapshot());
			}
		});
	}

	// one on one: both start 400 px apart facing north, the enemy on our right
	static final RobotSetup[] FACING = {new RobotSetup(200.0, 300.0, 0.0), new RobotSetup(600.0, 300.0, 0.0)};

	static void battle(int rounds, int size, String enemies, RobotSetup[] start) {
		turns.clear();
		// The height is size for random starts, or 600 so FACING's y of 300 sits mid-field; the
		// true flag blocks until the battle ends, so turns is complete on return.
		engine.runBattle(new BattleSpecification(new BattlefieldSpecification(size, start == null ? size : 600), rounds, 450, .1, 100, false,
				engine.getLocalRepository("robar.micro.Quartz_DEV*," + enemies), start), true);
	}

	// robot 0 is ours
	static IRobotSnapshot robot(int turn, int index) {
		return turns.get(turn).getRobots()[index];
	}

	// a robot's bullets (in the given state, or any) by the index in turns where each first shows so
	static TreeMap<Integer, Double> shots(int owner, BulletState state) {
		TreeMap<Integer, Double> found = new TreeMap<>();
		Set<String> seen = new HashSet<>();
		// The loop starts at 1 so that every key has an earlier snapshot for callers to read at i
		// - 1. The round is part of the seen key, so a bullet id that shows again in a later round
		// counts again.
		for (int i = 1; i < turns.size(); i++)
			for (IBulletSnapshot b : turns.get(i).getBullets())
				if (b.getOwnerIndex() == owner && (state == null || b.getState() == state) && seen.add(turns.get(i).getRound() + ":" + b.getBulletId()))
					found.put(i, b.getPower());
		return found;
	}

	@Test
	public void startsPaintedKillsAndLocksRadar() {
		battle(3, 800, "sample.SittingDuck", FACING);
		Set<Integer> won = new HashSet<>();
		for (int i = 0; i < turns.size(); i++) {
			IRobotSnapshot me = robot(i, 0), duck = robot(i, 1);
			assertEquals(Color.white.getRGB(), me.getBodyColor());
			assertEquals(Color.lightGray.getRGB(), me.getGunColor());
			assertEquals(Color.white.getRGB(), me.getRadarColor());
			// The radar check starts after turn 20 of each round and allows 45 degrees either side
			// of the duck's bearing.
			if (duck.getState().isDead())
				won.add(turns.get(i).getRound());
			else if (turns.get(i).getTurn() > 20)
				assertEquals(0, Utils.normalRelativeAngle(Math.atan2(duck.getX() - me.getX(), duck.getY() - me.getY()) - me.getRadarHeading()), Math.PI / 4);
		}
		// Every one of the three rounds must end with the duck dead.
		assertEquals(3, won.size());
	}

	@Test
	public void aimsByPatternAndFiresPowerByRules() {
		battle(10, 800, "sample.Walls", FACING);
		TreeMap<Integer, Double> fired = shots(0, null);
		// More than a third of all shots must hit.
		assertTrue(shots(0, BulletState.HIT_VICTIM).size() * 3 > fired.size());
		for (int i : fired.keySet()) {
			// Energies and distance come from the snapshot just before the bullet first shows.
			IRobotSnapshot me = robot(i - 1, 0), foe = robot(i - 1, 1);
			double own = me.getEnergy(), enemy = foe.getEnergy();
			// For example, with own energy 4 and enemy energy 2 there must be no shot at all.
			assertFalse(own < 5 && own > enemy);
			// The power rules apply in order: own energy under 5 gives 0.2, else enemy energy
			// under 5 gives 1.1, else a distance under 72 px gives 3, else 2.4. For example, own
			// 50, enemy 3 and 300 px apart must give 1.1.
			assertEquals(own < 5 ? 0.2 : enemy < 5 ? 1.1 : Point2D.distance(me.getX(), me.getY(), foe.getX(), foe.getY()) < 72 ? 3 : 2.4, fired.get(i), 1e-9);
		}
		assertTrue(fired.containsValue(2.4) && fired.containsValue(1.1));
	}

	@Test
	public void standsUntilShotAtAndDrivesAfterOddShots() {
		battle(1, 800, "sample.SittingDuck", FACING);
		for (int i = 0; i < turns.size(); i++)
			assertTrue(robot(i, 1).getState().isDead() || Math.abs(robot(i, 0).getVelocity()) <= 1);
		battle(1, 800, "sample.Fire", FACING);
		// These are the positions where Fire's first three bullets show; if there are fewer than
		// three shots, fire[2] throws.
		Integer[] fire = shots(1, null).keySet().toArray(new Integer[0]);
		double fastest = 0;
		for (int i = 0; i < fire[2]; i++) {
			double speed = Math.abs(robot(i, 0).getVelocity());
			// Speed stays at 1 or less except from the first shot until two snapshots before the
			// third.
			assertTrue(speed <= 1 || i >= fire[0] && i < fire[2] - 1);
			if (i < fire[1])
				fastest = Math.max(fastest, speed);
		}
		// Full speed 8 must be reached before the second shot.
		assertEquals(8, fastest, 0);
	}

	@Test
	public void movesAtRandomAfterSecondEarlyDeath() {
		// Random starts on a 400 by 400 field with nine enemies.
		battle(12, 400, "sample.Walls,sample.SpinBot,sample.Crazy,sample.Tracker,sample.RamFire,sample.Fire,sample.Corners,sample.TrackFire,sample.VelociRobot", null);
		int same = 0, deaths = 0, round = 0;
		boolean random = false;
		for (int i = 1; i < turns.size(); i++) {
			IRobotSnapshot me = robot(i, 0);
			// A death counts once, on the first turn of a new round whose previous snapshot shows
			// us dead, and the count stops at 2.
			if (turns.get(i).getRound() > round && deaths < 2 && robot(i - 1, 0).getState().isDead())
				deaths++;
			round = turns.get(i).getRound();
			double v = me.getVelocity();
			// five turns alive at one speed between 0 and 8: a random speed cap
			same = v == robot(i - 1, 0).getVelocity() && v != 0 && Math.abs(v) < 8 && me.getState().isAlive() ? same + 1 : 0;
			// No five-turn run at one speed may come before the second counted death, and at least
			// one run must come after it.
			assertFalse(deaths < 2 && same > 3);
			random |= same > 3;
		}
		assertTrue(random);
	}
}
