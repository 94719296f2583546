package robar.micro;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Random;

import robocode.AdvancedRobot;
import robocode.BulletHitEvent;
import robocode.DeathEvent;
import robocode.ScannedRobotEvent;
import robocode.util.Utils;

public class Quartz_DEV extends AdvancedRobot {

	static int TICK_LENGTH = 15;//ticks between random movement changes
	static int direction = 1;
	static double prevE = 100;
	static Random rand = new Random();
	static boolean stopNgo = true;
	static double turn = 1.5; //divisor of PI for the approach angle
	static double shootCount,moveRem;
	static int deathNum;
	static double absB;
	static double firePower;
	static StringBuffer history = new StringBuffer("0000000000000000000000000000000000000000000000000000000000000000");
	static final int PATTERN_DEPTH = 60;
	
	public void run(){
		setColors(Color.white, Color.lightGray, Color.white); //body, gun, radar
		setAdjustGunForRobotTurn(true);
		setAdjustRadarForGunTurn(true);
		shootCount=0;
		do{
			turnRadarRight(36);}
		while(true);
	}


	public void onScannedRobot(ScannedRobotEvent e){

		if (stopNgo) {
			// count enemy shots (energy drops); while the count is even, reverse every turn and so stand
			if (prevE-(prevE=e.getEnergy()) > 0)
				shootCount++;
			if (shootCount%2 == 0)
				direction = -direction;
		}//min move	
		else if (getTime()%TICK_LENGTH != 0){}

		else{
			direction = rand.nextInt(100)>rand.nextInt(100)?1:-1; 
			setMaxVelocity(rand.nextInt(24)/2+1);
			turn = 1.5+Math.random();
			TICK_LENGTH = rand.nextInt(25)+5;  //TICKS FOR PATTERN CHANGE
		}//random flattener
		double moveDir = e.getBearingRadians() + getHeadingRadians() - Math.PI/turn * direction; //direction des. targ

		Rectangle2D.Double fld = new Rectangle2D.Double(36, 36, getBattleFieldWidth() - 36*2, getBattleFieldHeight() - 36*2);

		Point2D.Double myL = new Point2D.Double(getX(), getY());
		// rotate the heading until the projected point stays inside the field
		while(!fld.contains(myL.x + Math.sin(moveDir)*144, myL.y + Math.cos(moveDir)*144)){
				moveDir += direction*.05;
		}

		moveDir  = Utils.normalRelativeAngle(moveDir - getHeadingRadians());
		setTurnRightRadians(Math.tan(moveDir));
		setAhead( (Math.abs(moveDir) > Math.PI/2 ? -1 : 1) * 500);

	    double aim = absB = e.getBearingRadians() + getHeadingRadians();
	    firePower = 2.4;
	    if (e.getDistance()<72) firePower = 3;
	    if (e.getEnergy() < 5) firePower = 1.1;
	    if (getEnergy() < 5) firePower = 0.2;
		double speed = 20 - 3 * firePower;
	    int n = PATTERN_DEPTH;
		double time;
	    history.insert(0,	(char)e.getVelocity() );

	    if(getGunHeat()<0.6){
	    // find the longest earlier match of the recent velocity pattern, then replay it
	    int match=0;
		while ((match=history.toString().indexOf(history.substring(0, n--),1))<0);
		// Ticks the bullet needs to reach the enemy at speed 20-3*power, e.g. power 2.4 gives
		// 12.8, so 400 px is 31 ticks; replay runs from the match back that many entries.
		time = match - (int) (e.getDistance()/speed);
	    do{	
	    	// The byte cast restores the sign of a negative velocity stored as a char.
	    	aim += Math.asin((byte)history.charAt(match--) *  Math.sin(e.getHeadingRadians() - absB)/e.getDistance());
			} while(match>=Math.max(0,time));    
		aim -= getGunHeadingRadians();
		if (e.getEnergy()<0.1) aim = absB - getGunHeadingRadians();
	    setTurnGunRightRadians(Utils.normalRelativeAngle(aim)); 
	    if (!(getEnergy()<5 && getEnergy()> e.getEnergy())) 
			setFire(firePower);
	    }
		// Turning 1.9 times the offset overshoots the enemy to hold the radar lock.
		setTurnRadarRightRadians(1.9*Utils.normalRelativeAngle(absB - getRadarHeadingRadians()));
}
	public void onBulletHit(BulletHitEvent e){
		// Syncs the stored energy after our own hit so that drop is not counted as an enemy shot.
		prevE = e.getEnergy();
	}
	public void onDeath(DeathEvent e){
		deathNum++;
		// Static fields survive rounds, so stop-and-go stays off after the second early death.
		if(getRoundNum()<6 && deathNum == 2) stopNgo = false;
	}


}
