/*
 * Stand-in for the root shell library's Shell, which no registry here serves: one shell process
 * that stays open and runs the commands that it is given, one after the other.
 */
package com.stericson.RootShell.execution;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

public class Shell {
    private final Writer input;
    private final BufferedReader output;
    private int commands;

    public Shell(String program) throws IOException {
        Process process = new ProcessBuilder(program).redirectErrorStream(true).start();
        input = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        output = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
    }

    /**
     * Runs the command's lines in order, hands each line that they print to the command and then
     * marks it finished, also when the shell has gone.
     */
    public synchronized Command add(Command command) throws IOException {
        String end = "end" + (++commands) + "of" + System.identityHashCode(this);
        try {
            for (String line : command.getCommand()) {
                input.write(line + "\n");
            }
            input.write("echo " + end + "\n");
            input.flush();
            for (String line = output.readLine(); line != null; line = output.readLine()) {
                boolean last = line.endsWith(end);
                if (last) {
                    line = line.substring(0, line.length() - end.length());
                }
                if (!last || !line.isEmpty()) {
                    command.commandOutput(command.getId(), line);
                }
                if (last) {
                    return command;
                }
            }
            throw new IOException("the shell has closed");
        } finally {
            command.finish();
        }
    }
}
