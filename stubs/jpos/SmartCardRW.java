package jpos;

/**
 * Stand-in for the SmartCardRW device control of Bixolon's Android JavaPOS SDK; it is only
 * constructed, and no reader is attached here.
 */
public class SmartCardRW {
}
