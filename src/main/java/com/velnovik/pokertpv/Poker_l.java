package com.velnovik.pokertpv;

/**
 * Launched in place of Poker when screen_size is "xlarge"; it adds no code of its own.
 */
public class Poker_l extends Poker {
	
}
