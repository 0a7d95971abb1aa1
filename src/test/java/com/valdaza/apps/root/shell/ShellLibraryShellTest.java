/*
 * Runs commands through one-off shells, which return a CommandResult per run, and through
 * OpenShell, which keeps one process and runs queued SimpleCommands in the order added. Each
 * command's output, error text and exit value come back separately, and a timeout ends only the
 * wait, not the command. Root.destroy closes Root's shells after all tests.
 */
package com.valdaza.apps.root.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valdaza.apps.root.Root;
import com.valdaza.apps.root.shell.Shell.CommandResult;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

/** One-off and persistent shells, as the user and as root (this machine's su). */
@RunWith(RobolectricTestRunner.class)
public class ShellLibraryShellTest {

	@AfterClass
	public static void closeShells() {
		Root.destroy();
	}

	@Test
	public void oneOffShellsGiveOutputErrorsAndExitValue() {
		// Several lines run in one shell; stdout loses its trailing line break, and the exit value
		// 3 of the last line makes success false.
		CommandResult r = Shell.sh.run("echo one; echo two", "echo oops >&2", "exit 3");
		assertEquals("one\ntwo", r.stdout);
		assertEquals("oops", r.stderr);
		assertEquals(3, r.exitValue);
		assertFalse(r.success());

		r = Shell.BourneShell.execute("true");
		assertTrue(r.success());
		// A command that prints nothing yields null stdout, not an empty string.
		assertNull(r.stdout);

		// id -u prints 0 only for root, so these show that su works.
		assertEquals("0", Shell.RootShell.execute("id -u").stdout);
		assertEquals("0", new Shell("su").run("id -u").stdout);
		assertTrue(Shell.canSu(true));
		assertTrue(Root.checkRootAccess());
	}

	@Test
	public void openShellRunsCommandsInTurn() throws Exception {
		OpenShell shell = OpenShell.startShell();
		try {
			SimpleCommand cd = shell.add(new SimpleCommand("cd /", "printf abc"));
			// 20000 is this command's wait limit in milliseconds.
			SimpleCommand fail = shell.add(new SimpleCommand(20000, "pwd", "echo bad >&2", "false"));
			// Waiting on the later command first works because commands finish in the order added.
			fail.waitForFinish();
			cd.waitForFinish();
			CommandResult r = new CommandResult(cd);
			// output without a final line break, exit value of the last line
			assertEquals("abc", r.stdout);
			assertTrue(r.success());
			r = new CommandResult(fail);
			// the shell keeps its state (working directory) between commands
			assertEquals("/", r.stdout);
			assertEquals("bad", r.stderr);
			assertEquals(1, r.exitValue);

			// a command reads /dev/null, not the commands sent after it
			SimpleCommand cat = shell.add(new SimpleCommand(20000, "cat"));
			SimpleCommand echo = shell.add(new SimpleCommand(20000, "echo after"));
			echo.waitForFinish();
			// If cat read the shell's input it would swallow the text of the next command, and
			// echo could never finish.
			assertNull(cat.getOutput());
			assertEquals("after", echo.getOutput());

			SimpleCommand slow = shell.add(new SimpleCommand(200, "sleep 1", "echo late"));
			try {
				// The 200 ms limit runs out during sleep 1, so waitForFinish throws
				// TimeoutException while the command goes on.
				slow.waitForFinish();
				fail("no timeout");
			} catch (TimeoutException expected) {
			}
			SimpleCommand next = shell.add(new SimpleCommand(10000, "echo next"));
			next.waitForFinish();
			// next runs only after slow ends, so by then slow's late output has been collected.
			assertEquals("late", slow.getOutput());
			assertEquals("next", next.getOutput());
		} finally {
			shell.close();
		}
		try {
			// After close, add throws IOException instead of queueing.
			shell.add(new SimpleCommand("true"));
			fail("closed shell took a command");
		} catch (IOException expected) {
		}
	}

	@Test
	public void rootShellRunsAsRoot() throws Exception {
		assertTrue(OpenShell.canSu());
		OpenShell shell = OpenShell.startRootShell();
		SimpleCommand id = shell.add(new SimpleCommand(20000, "id -u"));
		id.waitForFinish();
		assertEquals("0", id.getOutput());
		shell.close();

		// Root's shared shells, and their one-off fallback after a timeout
		assertEquals("0", Root.executeAsRoot("id -u").stdout);
		// $((6*7)) is shell arithmetic giving 42; the unknown command makes the last exit value
		// 127, the shell's code for command not found.
		CommandResult r = Root.execute("echo $((6*7))", "exit_code_of_this_is_127_nonexistent_cmd");
		assertEquals("42", r.stdout);
		assertEquals(127, r.exitValue);
		// The 100 ms limit runs out before the half-second sleep ends, yet the output still comes
		// back through the one-off fallback.
		assertEquals("done", Root.execute(100, "sleep 0.5; echo done").stdout);
		SimpleCommand c = Root.runRootCommands(20000, "echo root");
		assertEquals("root", new CommandResult(c).stdout);
	}
}
