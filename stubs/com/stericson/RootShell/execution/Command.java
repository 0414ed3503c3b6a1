/*
 * Stand-in for the root shell library's Command, which no registry here serves: the lines to run
 * in a shell, told of each line that they print, and finished once they have run.
 */
package com.stericson.RootShell.execution;

public class Command {
    private final int id;
    private final String[] command;
    private volatile boolean finished;

    public Command(int id, boolean handlerEnabled, String... command) {
        this.id = id;
        this.command = command;
    }

    /** Called with each line that the command prints, standard error too. */
    public void commandOutput(int id, String line) {
    }

    public boolean isFinished() {
        return finished;
    }

    int getId() {
        return id;
    }

    String[] getCommand() {
        return command;
    }

    void finish() {
        finished = true;
    }
}
