package com.hg.framework;

/**
 * A more games page driven by MoreGamesManager. Backends have a public (String moduleIdentifier,
 * HashMap<String, String> properties) constructor.
 */
public interface MoreGamesBackend {
	void init();

	void dispose();

	void displayMoreGames();
}
