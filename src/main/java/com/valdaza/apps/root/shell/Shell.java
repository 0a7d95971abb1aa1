/*
 * run starts the shell and starts one StreamReader thread per output stream. It then writes the
 * commands followed by exit, closes the shell's input, and waits for the process and for both
 * readers before building a CommandResult. Every failure becomes a result instead of an exception,
 * with -1 when the shell cannot start or the wait is interrupted. canSu runs id through a one-off
 * su shell and keeps the answer in a static field. BourneShell and RootShell only set the program
 * name.
 */
package com.valdaza.apps.root.shell;

import com.valdaza.apps.util.main.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs commands in a new shell process ("sh", or "su" for root) that ends when they are done. The
 * commands are written to the shell's standard input, so the exit value is the last command's.
 * For many commands in a row, {@link OpenShell} keeps one shell open instead.
 */
public class Shell {

	private static final String TAG = "Shell";

	/** A Bourne shell as the app's user. */
	public static final Shell sh = new BourneShell();

	/** Whether su gave a root shell the last time it was checked; null until checked. */
	private static Boolean sCanSu;

	private final String mShell;

	/**
	 * @param shell
	 *            the shell program, such as "sh" or "su"
	 */
	public Shell(String shell) {
		mShell = shell;
	}

	/**
	 * Runs the commands, one per line, in a new shell and waits for it to end. A shell that
	 * cannot be started gives exit value -1 and the error as stderr.
	 */
	public CommandResult run(String... commands) {
		Process process;
		try {
			process = ShellUtils.runWithEnv(mShell, null, null);
		} catch (IOException e) {
			Log.e(TAG, "Failed starting " + mShell, e);
			return new CommandResult(null, e.getMessage(), -1);
		}
		StreamReader stdout = new StreamReader(process.getInputStream());
		StreamReader stderr = new StreamReader(process.getErrorStream());
		// The readers start before anything is written, so a command with a lot of output cannot
		// fill a pipe and stall the shell while input is still being sent.
		stdout.start();
		stderr.start();
		try {
			Writer writer = new OutputStreamWriter(process.getOutputStream(), "UTF-8");
			try {
				for (String command : commands) {
					writer.write(command);
					writer.write("\n");
				}
				// exit ends the shell after the last command, so the value waitFor returns is that
				// command's exit value.
				writer.write("exit\n");
				writer.flush();
			} finally {
				writer.close();
			}
		} catch (IOException e) {
			// The shell ended early (su refused, for example); its exit value tells.
			Log.d(TAG, "Failed writing to " + mShell + ": " + e);
		}
		try {
			int exitValue = process.waitFor();
			// Joined after waitFor, so every line the readers are still taking is in the result.
			stdout.join();
			stderr.join();
			return new CommandResult(stdout.getText(), stderr.getText(), exitValue);
		} catch (InterruptedException e) {
			process.destroy();
			// The interrupt flag is set again so the caller can still see it, and whatever output
			// was read so far is returned.
			Thread.currentThread().interrupt();
			return new CommandResult(stdout.getText(), stderr.getText(), -1);
		}
	}

	/**
	 * Whether su gives a root shell here.
	 * 
	 * @param recheck
	 *            true to ask su again, false to take the last answer when there is one
	 */
	public static boolean canSu(boolean recheck) {
		if (recheck || sCanSu == null) {
			CommandResult result = new Shell("su").run("id");
			// Both a zero exit value and uid=0 in id's output are needed. "uid=0(root)
			// gid=0(root)" passes, while a refused su fails on its exit value or its output.
			sCanSu = result.success() && result.stdout != null && result.stdout.contains("uid=0");
		}
		return sCanSu;
	}

	/** Collects the lines of one output stream of the shell. */
	private static class StreamReader extends Thread {

		private final InputStream mStream;
		private final List<String> mLines = new ArrayList<String>();

		StreamReader(InputStream stream) {
			mStream = stream;
			setDaemon(true);
		}

		@Override
		public void run() {
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(mStream, "UTF-8"));
				String line;
				while ((line = reader.readLine()) != null) {
					// Locked because getText may read the list from the calling thread, such as
					// after an interrupted wait, while this thread is still adding lines.
					synchronized (mLines) {
						mLines.add(line);
					}
				}
				reader.close();
			} catch (IOException e) {
				// The stream closed with the process
			}
		}

		String getText() {
			synchronized (mLines) {
				return SimpleCommand.join(mLines);
			}
		}
	}

	/** A shell as the app's user. */
	public static class BourneShell extends Shell {

		public BourneShell() {
			super("sh");
		}

		/**
		 * Each call starts a new process, and nothing is shared between calls.
		 */
		public static CommandResult execute(String... commands) {
			return new BourneShell().run(commands);
		}
	}

	/** A shell as root, through su. */
	public static class RootShell extends Shell {

		public RootShell() {
			super("su");
		}

		public static CommandResult execute(String... commands) {
			return new RootShell().run(commands);
		}
	}

	/**
	 * What a command printed and its exit value. Output is null when there was none; lines are
	 * joined with "\n", without a final line break.
	 */
	public static class CommandResult {

		public final String stdout;
		public final String stderr;
		public final int exitValue;

		public CommandResult(String stdout, String stderr, int exitValue) {
			this.stdout = stdout;
			this.stderr = stderr;
			this.exitValue = exitValue;
		}

		/** The result of a command run in an {@link OpenShell}. */
		public CommandResult(SimpleCommand command) {
			this(command.getOutput(), command.getErrorOutput(), command.getExitCode());
		}

		/** True when the exit value is 0. */
		public boolean success() {
			return exitValue == 0;
		}
	}
}
