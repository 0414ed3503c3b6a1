package io.github.norvedor.softethervpn;

import static io.tables.LookupTables.lookupString;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** Puts programs on this machine for the app's commands to run, and reads which of them ran. */
final class Shells {

    /** Writes a program at prefix + each command that notes the command in the returned file. */
    static File record(String prefix, String... commands) throws IOException {
        File record = File.createTempFile("commands", ".txt");
        for (String command : commands) {
            script(prefix + command, "echo '" + command + "' >> '" + record + "'");
        }
        return record;
    }

    static List<String> recorded(File record) throws IOException {
        return Files.readAllLines(record.toPath());
    }

    /** Puts the client's status command on the test's PATH, with the given status as its last line. */
    static void status(String status) throws IOException {
        String separator = lookupString(97);
        script("target/test-bin/" + lookupString(90), "cat > /dev/null; printf '%s' 'status" + separator + status + separator + "'");
    }

    static void script(String path, String body) throws IOException {
        File file = new File(path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), ("#!/bin/sh\n" + body + "\n").getBytes(StandardCharsets.UTF_8));
        file.setExecutable(true);
    }
}
