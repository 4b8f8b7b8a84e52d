package com.velrerix.seabattle;

/**
 * The client of the online score service.
 */
public class TextConstants {

	private GameEngine app;

	public TextConstants(GameEngine app) {
		this.app = app;
	}

	public int registerNickname(String nickname) {
		return 4;
	}

	public int submitScore(String nickname, int score) {
		return 4;
	}

	public int fetchScores() {
		return 4;
	}
}
