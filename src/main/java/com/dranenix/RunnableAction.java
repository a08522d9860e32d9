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
		// Reads VaultClient.current when run, not when this action was built.
		VaultClient.current.writeFile(VaultClient.current.username, argument);
	}
}
