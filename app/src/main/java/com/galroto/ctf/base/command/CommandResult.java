package com.galroto.ctf.base.command;

/**
 * The result of a command run by {@link Command}.
 */
public class CommandResult {

    private final String mStdout;

    /**
     * @param stdout what the command wrote to its standard output
     */
    public CommandResult(String stdout) {
        mStdout = stdout;
    }

    /**
     * @return what the command wrote to its standard output
     */
    public String getStdout() {
        return mStdout;
    }
}
