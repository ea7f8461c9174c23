package com.obbenor.integration.sfdc;

import com.yantra.interop.japi.YIFClientFactory;
import com.yantra.ycp.core.YCPContext;
import com.yantra.yfc.dom.YFCDocument;
import com.yantra.yfc.dom.YFCElement;
import com.yantra.yfc.util.YFCException;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.w3c.dom.Document;

import host.HostApi;

/** Joins the project's classes as the runner does: the runner's properties, a fresh host store and a context. */
public final class HostFixture {

	public static YCPContext start() throws Exception {
		Properties props = new Properties();
		try (InputStream in = new FileInputStream("stubs/host.properties")) {
			props.load(in);
		}
		for (String name : props.stringPropertyNames()) {
			System.setProperty(name, props.getProperty(name));
		}
		HostApi.reset();
		return new YCPContext(System.getProperty("host.user"));
	}

	public static Document xml(String text) {
		return YFCDocument.getDocumentFor(text).getDocument();
	}

	public static String file(String path) throws Exception {
		return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
	}

	public static YFCElement root(Document doc) {
		return YFCDocument.getDocumentFor(doc).getDocumentElement();
	}

	/** The output of a host API, to see what a job stored. */
	public static YFCElement api(YCPContext env, String name, String input) {
		return root(YIFClientFactory.getInstance().getApi().invoke(env, name, xml(input)));
	}

	/** The error code that the call fails with. */
	public static String errorOf(Callable<?> call) throws Exception {
		try {
			call.call();
		} catch (YFCException e) {
			return e.getErrorCode();
		}
		throw new AssertionError("no error");
	}
}
