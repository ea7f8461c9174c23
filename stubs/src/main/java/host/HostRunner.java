package host;

import com.yantra.ycp.core.YCPContext;
import com.yantra.ycp.japi.YCPDynamicConditionEx;
import com.yantra.yfc.dom.YFCDocument;
import com.yantra.yfc.util.YFCException;
import com.yantra.yfs.japi.YFSEnvironment;
import com.yantra.yfs.japi.YFSException;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Document;

/**
 * Stand-in for the host platform's part: loads the class by name and calls its API method, or
 * evaluates it as a dynamic condition, with a context for the configured user and the input file.
 *
 * Usage: HostRunner class method input.xml
 */
public class HostRunner {

	public static void main(String[] args) throws Exception {
		if (args.length != 3) {
			System.err.println("usage: HostRunner <class> <method> <input.xml>");
			System.exit(2);
		}
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(System.getProperty("host.properties", "stubs/host.properties"))) {
			props.load(in);
		}
		for (String name : props.stringPropertyNames()) {
			if (System.getProperty(name) == null) {
				System.setProperty(name, props.getProperty(name));
			}
		}
		PrintStream out = new PrintStream(System.out, true, "UTF-8");
		YFSEnvironment env = new YCPContext(System.getProperty("host.user"));
		Document doc = YFCDocument.getDocumentFor(new String(Files.readAllBytes(Paths.get(args[2])), StandardCharsets.UTF_8)).getDocument();
		Object target = Class.forName(args[0]).getConstructor().newInstance();
		try {
			// setProperties and evaluateCondition both get the same empty map here, whereas the
			// platform passes the condition's configured properties and the call's data.
			if (target instanceof YCPDynamicConditionEx) {
				YCPDynamicConditionEx condition = (YCPDynamicConditionEx) target;
				Map<String, String> noProperties = new HashMap<String, String>();
				condition.setProperties(noProperties);
				out.println(condition.evaluateCondition(env, args[1], noProperties, doc));
			} else {
				Object result = target.getClass().getMethod(args[1], YFSEnvironment.class, Document.class).invoke(target, env, doc);
				out.println(result == null ? "null" : YFCDocument.getDocumentFor((Document) result).getString());
			}
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof YFCException || cause instanceof YFSException) {
				out.println("error: " + cause.getMessage());
				System.exit(1);
			}
			throw e;
		}
	}
}
