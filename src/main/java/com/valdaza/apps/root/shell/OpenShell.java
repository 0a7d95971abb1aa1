/*
 * Each add wraps the command's lines in a brace group, appends two echo lines carrying this
 * shell's marker, and queues the command. The two Reader threads pass every line to onLine, which
 * gives it to the oldest command still waiting on that stream. The stdout marker carries the
 * group's exit value, while the stderr marker only ends that stream. A command leaves the queue
 * once both markers have arrived. Locks are always taken writer first and then the shell, while
 * the readers take only the shell's lock. When both streams end, onEnd terminates whatever is
 * still queued.
 */
package com.valdaza.apps.root.shell;

import com.valdaza.apps.root.exceptions.RootAccessDeniedException;
import com.valdaza.apps.util.main.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A shell process ("sh", or su for root) that stays open and runs the {@link SimpleCommand}s
 * added to it, one after the other. After each command the shell echoes a marker with the exit
 * value to stdout and to stderr; two reader threads hand the lines before the markers to the
 * command and finish it when both markers have come.
 */
public class OpenShell {

	private static final String TAG = "OpenShell";

	private final Process mProcess;
	private final Writer mWriter;
	/** Ends every command's output; unique to this shell so no command prints it by chance. */
	private final String mMarker = "__openshell_" + UUID.randomUUID().toString().replace("-", "") + "__";
	/** Commands added and not yet finished, in the order the shell runs them. */
	private final List<SimpleCommand> mCommands = new ArrayList<SimpleCommand>();
	private boolean mClosed;
	/**
	 * Counts the output streams that have reached their end; the second one means the process is
	 * gone.
	 */
	private int mEndedStreams;

	private OpenShell(String shell) throws IOException {
		mProcess = ShellUtils.runWithEnv(shell, null, null);
		mWriter = new OutputStreamWriter(mProcess.getOutputStream(), "UTF-8");
		// The readers start before any command is written, so output never backs up unread in a
		// pipe.
		new Reader(mProcess.getInputStream(), false).start();
		new Reader(mProcess.getErrorStream(), true).start();
	}

	/** Opens a Bourne shell as the app's user. */
	public static OpenShell startShell() throws IOException {
		return new OpenShell("sh");
	}

	/**
	 * Opens a shell through su and checks that it runs as root (uid 0).
	 * 
	 * @throws RootAccessDeniedException
	 *             when su is missing, refuses, or does not give root
	 */
	public static OpenShell startRootShell() throws RootAccessDeniedException, IOException {
		OpenShell shell;
		try {
			shell = new OpenShell(ShellUtils.getSuPath());
		} catch (IOException e) {
			throw new RootAccessDeniedException("Cannot start su: " + e.getMessage());
		}
		// The shell is returned only after id reports uid=0, so an su that answers but keeps the
		// app's uid still fails.
		SimpleCommand id = new SimpleCommand(20000, "id");
		try {
			shell.add(id).waitForFinish();
		} catch (Exception e) {
			shell.close();
			throw new RootAccessDeniedException("su did not answer: " + e);
		}
		String output = id.getOutput();
		if (output == null || !output.contains("uid=0")) {
			shell.close();
			throw new RootAccessDeniedException("su did not give root: " + output);
		}
		return shell;
	}

	/** Whether a root shell can be opened now. */
	public static boolean canSu() {
		try {
			startRootShell().close();
			return true;
		} catch (IOException e) {
			Log.d(TAG, "No root shell: " + e.getMessage());
			return false;
		}
	}

	/**
	 * Sends the command to the shell and returns it at once; wait for it with
	 * {@link SimpleCommand#waitForFinish()}. Its lines run in a group whose standard input is
	 * /dev/null, so that no command reads the next commands sent to the shell.
	 * 
	 * @throws IOException
	 *             when the shell is closed or has ended
	 */
	public SimpleCommand add(SimpleCommand command) throws IOException {
		StringBuilder script = new StringBuilder("{\n");
		for (String line : command.getCommands())
			script.append(line).append('\n');
		script.append("} </dev/null\n");
		// $? here is the group's exit value, which is that of its last command; a group ending in
		// false sends the marker followed by 1.
		script.append("echo \"").append(mMarker).append(" $?\"\n");
		// The stderr marker tells onLine where this command's error output ends, because stderr
		// has no other boundary between commands.
		script.append("echo \"").append(mMarker).append("\" >&2\n");
		// Writing holds only the writer's lock: the readers must go on taking output meanwhile,
		// or a shell with a full output pipe would never read the rest of the script.
		synchronized (mWriter) {
			synchronized (this) {
				if (mClosed)
					throw new IOException("The shell is closed");
				mCommands.add(command);
			}
			try {
				mWriter.write(script.toString());
				mWriter.flush();
			} catch (IOException e) {
				synchronized (this) {
					// The command is removed again so that the readers never hand later output to
					// a command the shell never received.
					mCommands.remove(command);
				}
				throw e;
			}
		}
		return command;
	}

	/**
	 * Ends the shell's input, so the shell exits after the commands it was given.
	 */
	public void close() throws IOException {
		synchronized (mWriter) {
			synchronized (this) {
				if (mClosed)
					return;
				mClosed = true;
			}
			mWriter.close();
		}
	}

	/** Called by a reader at a line of output. */
	private synchronized void onLine(String line, boolean stderr) {
		SimpleCommand command = null;
		// Commands run in order, so the oldest one that has not yet finished this stream is the
		// one producing this line.
		for (SimpleCommand c : mCommands) {
			if (!(stderr ? c.isErrorOutputDone() : c.isOutputDone())) {
				command = c;
				break;
			}
		}
		int index = line.indexOf(mMarker);
		if (command == null) {
			// Output between commands (a shell's own messages) belongs to none
			return;
		}
		if (index == -1) {
			if (stderr)
				command.errorOutput(line);
			else
				command.output(line);
			return;
		}
		// Output that did not end with a line break comes before the marker
		if (index > 0) {
			if (stderr)
				command.errorOutput(line.substring(0, index));
			else
				command.output(line.substring(0, index));
		}
		if (stderr) {
			command.errorOutputDone();
		} else {
			int exitCode = -1;
			try {
				// The text after the marker is the exit value: "<marker> 1" gives 1, and anything
				// that cannot be read gives -1.
				exitCode = Integer.parseInt(line.substring(index + mMarker.length()).trim());
			} catch (NumberFormatException e) {}
			command.outputDone(exitCode);
		}
		// The command stays queued until isFinished reports it done, so the other stream's marker
		// can still find it.
		if (command.isFinished())
			mCommands.remove(command);
	}

	/**
	 * Called when an output of the shell ends. After both, the shell is gone, and so are the
	 * commands it did not finish.
	 */
	private synchronized void onEnd() {
		// Set at the first ended stream, so add refuses new commands as soon as the shell starts
		// going away.
		mClosed = true;
		if (++mEndedStreams < 2)
			return;
		for (SimpleCommand c : mCommands)
			c.terminate();
		mCommands.clear();
	}

	/** Reads one output stream of the shell. */
	private class Reader extends Thread {

		private final InputStream mStream;
		private final boolean mStderr;

		Reader(InputStream stream, boolean stderr) {
			mStream = stream;
			mStderr = stderr;
			// Daemon threads, so a shell that nobody closes does not keep the VM from exiting.
			setDaemon(true);
		}

		@Override
		public void run() {
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(mStream, "UTF-8"));
				String line;
				while ((line = reader.readLine()) != null)
					onLine(line, mStderr);
				reader.close();
			} catch (IOException e) {
				// The stream closed with the process
			}
			// Reached at the end of the stream or on a read error, so onEnd is counted exactly
			// once per stream.
			onEnd();
		}
	}
}
