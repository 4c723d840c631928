/*
 * Loads the applicant JSON file named by the first argument into a User, then opens the Main
 * window on the Swing event thread.
 */
package dalvevan;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import org.json.JSONObject;

import dalvevan.model.User;

public class Dalvevan {
	public static Logger log = Logger.getLogger(Dalvevan.class.getName());

	public static void main(String[] args) {
		User applicant;
		try {
			applicant = new User(new JSONObject(Files.readString(Path.of(args[0]))));
		} catch (Exception ex) {
			// With no argument, args[0] throws and lands here, so the usage line is printed
			// instead of the exception.
			System.err.println(args.length == 0 ? "Usage: java -jar dalvevan.jar APPLICANT.json"
					: "Cannot read the applicant file " + args[0] + ": " + ex);
			System.exit(1);
			return;
		}
		SwingUtilities.invokeLater(() -> new Main(applicant).setVisible(true));
	}
}
