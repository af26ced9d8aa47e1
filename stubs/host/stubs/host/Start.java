/*
 * The start command's program: the host stand-in that runs the app under Robolectric on the
 * simulated phone (see Host), against the stub backend, and takes typed commands from standard
 * input until "quit". Run by build/start.sh through JUnit, so that Robolectric sets up its sandbox.
 */
package stubs.host;

import android.telephony.TelephonyManager;

import com.bralatro.megafon.ui.LaunchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import stubs.backend.ProblemMessageEndpoints;
import stubs.backend.StubBackend;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	private static final String HELP = "commands: show | tap <id or text> | touch <x> <y> | type <id> <text> | back | wait <ms> | move <lat> <lon> | call [end] | shot <file.png> | operator [speedtest|routetest] <text> | operator close | quit";

	@Test
	public void run() throws Exception {
		StubBackend.start();
		Host host = new Host();
		host.launch(LaunchActivity.class);
		System.out.println(HELP);
		System.out.print(host.describe());
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			String[] words = line.trim().split("\\s+", 3);
			String command = words[0];
			try {
				if (command.equals("quit")) {
					break;
				} else if (command.equals("show")) {
					System.out.print(host.describe());
				} else if (command.equals("tap") && words.length > 1) {
					host.tap(line.trim().substring(4).trim());
					System.out.print(host.describe());
				} else if (command.equals("touch") && words.length > 2) {
					host.touch(Float.parseFloat(words[1]), Float.parseFloat(words[2]));
					System.out.print(host.describe());
				} else if (command.equals("type") && words.length > 2) {
					host.type(words[1], words[2]);
					System.out.print(host.describe());
				} else if (command.equals("back")) {
					host.back();
					System.out.print(host.describe());
				} else if (command.equals("wait")) {
					host.waitFor(words.length > 1 ? Long.parseLong(words[1]) : 1000);
					System.out.print(host.describe());
				} else if (command.equals("move") && words.length > 2) {
					host.moveTo(Double.parseDouble(words[1]), Double.parseDouble(words[2]), 5f);
					host.idle();
					System.out.print(host.describe());
				} else if (command.equals("call")) {
					host.callState(words.length > 1 && words[1].equals("end") ? TelephonyManager.CALL_STATE_IDLE : TelephonyManager.CALL_STATE_OFFHOOK);
					System.out.print(host.describe());
				} else if (command.equals("shot")) {
					File file = new File(words.length > 1 ? words[1] : "screen.png").getAbsoluteFile();
					host.shot(file);
					System.out.println("saved " + file);
				} else if (command.equals("operator") && words.length > 1) {
					operator(line.trim().substring(8).trim());
					System.out.print(host.describe());
				} else if (!command.isEmpty()) {
					System.out.println(HELP);
				}
			} catch (RuntimeException e) {
				System.out.println("error: " + e);
			}
			System.out.flush();
		}
		host.close();
	}

	/** The operator's staff on the stub, for the newest problem: "close", or a reply, tagged when it starts with speedtest or routetest. */
	private static void operator(String words) {
		String[] tagAndText = words.split("\\s+", 2);
		boolean tagged = tagAndText[0].equalsIgnoreCase("speedtest") || tagAndText[0].equalsIgnoreCase("routetest");
		boolean known = words.equals("close") ? ProblemMessageEndpoints.close(null)
				: ProblemMessageEndpoints.reply(null, tagged && tagAndText.length > 1 ? tagAndText[1] : words, tagged ? tagAndText[0] : null);
		System.out.println(known ? "operator: done" : "operator: the stub knows no problem yet");
	}
}
