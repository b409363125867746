/*
 * Holds an account identifier string and a numeric balance, both publicly mutable.
 */
package app.core;

public final class Account {
	public String uuid = "00000000-0000-0000-0000-000000000000";
	public double balance = 0;
}
