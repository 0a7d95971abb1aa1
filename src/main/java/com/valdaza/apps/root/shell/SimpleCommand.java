/*
 * Holds the command lines for one shell run and collects what comes back. The reader threads
 * append output and error lines and mark each stream done. Once both streams are done, the command
 * counts as finished and every thread blocked in waitForFinish wakes. Every member is guarded by
 * the object's own monitor, so the reader threads and the waiting caller can use it concurrently.
 * The exit value arrives with the end of standard output, and terminate marks both streams done at
 * once.
 */
package com.valdaza.apps.root.shell;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

/**
 * One or more command lines for an {@link OpenShell}, run together as one unit, with the time
 * {@link #waitForFinish()} waits for them. The shell fills in the output and the exit value of the
 * last line; {@link Shell.CommandResult#CommandResult(SimpleCommand)} reads them.
 */
public class SimpleCommand {

	/**
	 * A timeout of 0 waits until the commands finish, however long they take.
	 */
	public static final int NO_TIMEOUT = 0;

	private final String[] mCommands;
	private final int mTimeout;

	private final List<String> mOutput = new ArrayList<String>();
	private final List<String> mErrorOutput = new ArrayList<String>();
	/**
	 * Only outputDone replaces the -1, so a command ended by terminate still reports -1.
	 */
	private int mExitCode = -1;
	private boolean mOutputDone;
	private boolean mErrorOutputDone;
	private boolean mFinished;

	public SimpleCommand(String... commands) {
		this(NO_TIMEOUT, commands);
	}

	/**
	 * @param timeout
	 *            milliseconds {@link #waitForFinish()} waits, 0 for no limit
	 */
	public SimpleCommand(int timeout, String... commands) {
		mTimeout = timeout;
		mCommands = commands;
	}

	public String[] getCommands() {
		return mCommands;
	}

	/**
	 * Blocks until the shell has run the commands.
	 * 
	 * @throws TimeoutException
	 *             when they are still running after the timeout; they go on running in the shell
	 */
	public synchronized void waitForFinish() throws TimeoutException, InterruptedException {
		// The deadline is fixed once, before the loop, so repeated wakeups do not stretch the
		// total wait. For example, a 500 ms timeout with a wakeup after 200 ms leaves 300 ms for
		// the next wait.
		long end = System.currentTimeMillis() + mTimeout;
		while (!mFinished) {
			if (mTimeout <= 0) {
				wait();
			} else {
				long left = end - System.currentTimeMillis();
				if (left <= 0)
					throw new TimeoutException("Command timed out after " + mTimeout + " ms");
				wait(left);
			}
		}
	}

	public synchronized boolean isFinished() {
		return mFinished;
	}

	/** Standard output, lines joined with "\n"; null when there was none. */
	public synchronized String getOutput() {
		return join(mOutput);
	}

	/** Standard error, lines joined with "\n"; null when there was none. */
	public synchronized String getErrorOutput() {
		return join(mErrorOutput);
	}

	/** The exit value of the last command line, -1 until the shell reports it. */
	public synchronized int getExitCode() {
		return mExitCode;
	}

	// Called by OpenShell's reader threads

	synchronized void output(String line) {
		mOutput.add(line);
	}

	synchronized void errorOutput(String line) {
		mErrorOutput.add(line);
	}

	synchronized boolean isOutputDone() {
		return mOutputDone;
	}

	synchronized boolean isErrorOutputDone() {
		return mErrorOutputDone;
	}

	synchronized void outputDone(int exitCode) {
		mExitCode = exitCode;
		mOutputDone = true;
		finishIfDone();
	}

	synchronized void errorOutputDone() {
		mErrorOutputDone = true;
		finishIfDone();
	}

	/** Ends the command when its shell went away before it ran to its end. */
	synchronized void terminate() {
		mOutputDone = mErrorOutputDone = true;
		finishIfDone();
	}

	/**
	 * Every caller is synchronized, which notifyAll needs. The two streams may end in either
	 * order, and waiters are released only after the second.
	 */
	private void finishIfDone() {
		if (mOutputDone && mErrorOutputDone) {
			mFinished = true;
			notifyAll();
		}
	}

	/** The lines joined with "\n", or null when there are none. */
	static String join(List<String> lines) {
		// Returning null rather than "" lets callers tell no output from a blank line. For
		// example, ["a","b"] gives "a\nb", while [""] gives "".
		if (lines.isEmpty())
			return null;
		StringBuilder sb = new StringBuilder(lines.get(0));
		for (int i = 1; i < lines.size(); i++)
			sb.append('\n').append(lines.get(i));
		return sb.toString();
	}
}
