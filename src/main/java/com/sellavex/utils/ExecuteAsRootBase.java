package com.sellavex.utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

/**
 * Runs commands through su; subclasses give the commands.
 */
public abstract class ExecuteAsRootBase {
	
	/**
	 * True only when su starts and its id command answers uid 0.
	 */
	public static boolean canRunRootCommands() {
		try {
			// su reads "id" and then "exit".
			Process p = startSu("id");
			BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line = in.readLine();
			// Only the first line is read, and only it is checked for uid=0.
			p.waitFor();
			return line != null && line.startsWith("uid=0");
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Writes each command to su as a line, then waits for su to end; false when it couldn't run.
	 */
	public final boolean execute() {
		try {
			Process p = startSu(getCommandsToExecute().toArray(new String[0]));
			BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
			while (in.readLine() != null) {
				// drained so su can't block on a full pipe
			}
			p.waitFor();
			// True only means su ran and ended; its exit status and output are not checked.
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	private static Process startSu(String... commands) throws Exception {
		// stderr is merged into stdout so the one drain in execute covers both.
		Process p = new ProcessBuilder("su").redirectErrorStream(true).start();
		OutputStreamWriter out = new OutputStreamWriter(p.getOutputStream());
		for (String command : commands) {
			out.write(command + "\n");
		}
		// The final exit makes su end after the last command.
		out.write("exit\n");
		out.close();
		return p;
	}
	
	protected abstract ArrayList<String> getCommandsToExecute();
}
