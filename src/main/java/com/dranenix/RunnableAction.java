package com.dranenix;

final class RunnableAction implements Runnable {

	private String argument;
	private VaultLoader target;
	
	RunnableAction(VaultLoader tar, String arg){
		target=tar;
		argument = arg;
	}
	
	@Override
	public final void run() {
		// Reads AppState.current when run, not when this action was built.
		AppState.current.verifyHash(AppState.current.encryptedKey, argument);
	}
}
