package jpos;

/**
 * Stand-in for the CashDrawer device control of Bixolon's Android JavaPOS SDK; it is only
 * constructed, and no drawer is attached here.
 */
public class CashDrawer {
}
