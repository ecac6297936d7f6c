package com.galroto.ctf.base.command;

import com.galroto.ctf.base.logging.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Runs an operating system command.
 */
public final class Command {

    private static final Logger smLogger = Logger.getLogger(Command.class);

    private Command() {
    }

    /**
     * Runs a command and waits for it to end. Its standard output is returned; its error output
     * is logged.
     *
     * @param command the program and its arguments
     * @param environment the environment as "name=value" strings, or <code>null</code> to
     *        inherit the environment of this process
     * @param workingDirectory the directory to run in, or <code>null</code> for the current one
     * @return the output of the command
     * @throws IOException if the command cannot be started or its output cannot be read
     * @throws InterruptedException if the thread is interrupted while waiting for the command
     */
    public static CommandResult runCommand(String[] command, String[] environment, File workingDirectory)
            throws IOException, InterruptedException {
        Process process = Runtime.getRuntime().exec(command, environment, workingDirectory);
        process.getOutputStream().close();
        // the error output is read on its own thread, so a full pipe cannot block the command
        final ByteArrayOutputStream stderr = new ByteArrayOutputStream();
        final InputStream errorStream = process.getErrorStream();
        Thread errorReader = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    errorStream.transferTo(stderr);
                } catch (IOException e) {
                    smLogger.debug("Unable to read the error output of a command", e);
                }
            }
        });
        errorReader.start();
        ByteArrayOutputStream stdout = new ByteArrayOutputStream();
        try (InputStream outputStream = process.getInputStream()) {
            outputStream.transferTo(stdout);
        }
        int exitValue = process.waitFor();
        errorReader.join();
        if (exitValue != 0 || stderr.size() > 0) {
            smLogger.warn("Command " + command[0] + " ended with exit value " + exitValue + ": " + stderr.toString());
        }
        return new CommandResult(stdout.toString());
    }
}
