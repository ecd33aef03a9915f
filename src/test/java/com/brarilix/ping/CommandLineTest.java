/*
 * Runs Ping's main in a separate java process for each malformed argument list and checks that it
 * exits with status 1 and writes exactly two lines to stderr: the row's reason, then the usage
 * text. Each CSV row splits at '#' into the arguments and that expected reason.
 */
package com.brarilix.ping;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * Job 2: main ends with System.exit(1) on a bad command line, so it runs in a child JVM.
 */
class CommandLineTest {

	/**
	 * Compared as the second stderr line, so it must match Ping's usage text character for
	 * character.
	 */
	private static final String USAGE = "usage: Ping [label=]addr[:port] ... [-c <count>] [-s <size>] "
											+ "-u <url> -i <isp> [-a]";

	@ParameterizedTest
	@CsvSource(delimiter = '#', value = {
		"a=127.0.0.1 -i test  # there must be a url",
		"127.0.0.1 -c 5 -u http://127.0.0.1/ -i test  # value for count outside range 20-1000",
		"=127.0.0.1 -u http://127.0.0.1/ -i test  # Ping: problem parsing parameter '=127.0.0.1': [:=]?",
		"127.0.0.1:80 -u http://127.0.0.1/ -i test  # Ping: problem parsing parameter '127.0.0.1:80': label=addr:port|, port not a number 4000-65535",
		"127.0.0.1 -x -u http://127.0.0.1/ -i test  # Ping: unknown option '-x'",
	})
	void badCommandLineExitsWithReasonAndUsage(final String args, final String reason) throws Exception {
		// Same java binary and class path as the test JVM, so the child process finds Ping and its
		// libraries.
		List<String> command = new ArrayList<String>(List.of(
				System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-cp", System.getProperty("java.class.path"), Ping.class.getName()));
		// Arguments are split on single spaces, so no argument in a row may itself contain one.
		command.addAll(List.of(args.split(" ")));

		Process process = new ProcessBuilder(command).start();
		// Fails instead of hanging if the child runs past 30 seconds; exitValue below would throw
		// on a live process.
		assertTrue(process.waitFor(30, TimeUnit.SECONDS));
		String err = new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);

		assertEquals(1, process.exitValue());
		// lines() drops the terminators, so this holds whether Ping ends lines with \n or \r\n.
		assertEquals(List.of(reason, USAGE), err.lines().toList());
	}
}
