/*
 * Holds a fixed list of shell commands for ExecuteAsRootBase to run; each constructor argument
 * becomes one command, kept in the order given.
 */
package com.sellavex.marketfixer;

import com.sellavex.utils.ExecuteAsRootBase;

import java.util.ArrayList;

public class ExecCommand extends ExecuteAsRootBase{
	final ArrayList<String> command = new ArrayList<String>();

	public ExecCommand(String s){
		command.add(s);
	}
	
	public ExecCommand(String... strings){
		for(int i=0; i<strings.length; i++){
			command.add(strings[i]);
		}
	}

	@Override
	protected ArrayList<String> getCommandsToExecute() {
		return command;
	}
}
