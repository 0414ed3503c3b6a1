/*
 * Stand-in for the root shell library's RootTools, which no registry here serves: it opens real
 * shells on this machine, su for root and sh otherwise. The system property roottools.su names
 * another program for su, such as one that is not there, as on a device without root.
 */
package com.stericson.RootTools;

import com.stericson.RootShell.exceptions.RootDeniedException;
import com.stericson.RootShell.execution.Command;
import com.stericson.RootShell.execution.Shell;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeoutException;

public final class RootTools {
    private static final Map<String, Shell> shells = new HashMap<>();

    /** Opens the shell once and then reuses it; a root shell must run as user id 0. */
    public static synchronized Shell getShell(boolean root) throws IOException, TimeoutException, RootDeniedException {
        String program = root ? System.getProperty("roottools.su", "su") : "sh";
        Shell shell = shells.get(program);
        if (shell == null) {
            shell = new Shell(program);
            if (root) {
                StringBuilder user = new StringBuilder();
                shell.add(new Command(0, false, "id -u") {
                    @Override
                    public void commandOutput(int id, String line) {
                        user.append(line.trim());
                    }
                });
                if (!user.toString().equals("0")) {
                    throw new RootDeniedException(program + " runs as user " + user);
                }
            }
            shells.put(program, shell);
        }
        return shell;
    }

    public static boolean isAccessGiven() {
        try {
            getShell(true);
            return true;
        } catch (IOException | TimeoutException | RootDeniedException e) {
            return false;
        }
    }
}
