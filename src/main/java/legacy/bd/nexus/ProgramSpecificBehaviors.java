/*
 * Holds the process-wide Behaviors that mainEdt sets at startup; current() returns null until
 * then.
 */
package legacy.bd.nexus;

public class ProgramSpecificBehaviors {
	private static Behaviors current;
	
	public static Behaviors current() {return current;}

	public static void setBehavior(Behaviors psb) {current = psb;}
}
