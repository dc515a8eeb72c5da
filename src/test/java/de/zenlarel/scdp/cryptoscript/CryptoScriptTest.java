/*
 * Records a sequence of CryptoScript operations, replays the collected code on a fresh
 * CryptoScript and expects the same top value, and checks that popping an empty stack raises a
 * GPError.
 */
package de.zenlarel.scdp.cryptoscript;

import static org.junit.Assert.assertEquals;

import java.security.MessageDigest;
import java.util.HexFormat;

import org.junit.Test;

import de.zenlarel.scdp.engine.ScriptTestSupport;
public class CryptoScriptTest extends ScriptTestSupport {

	@Test
	public void recordedSequenceEvaluatesToSameTopOnFreshStack() throws Exception {
		String s = run("var k = new Key(); var cs = new CryptoScript(k, 256); cs.record();"
				+ "cs.push(new ByteString('0102', HEX)); cs.dup(); cs.concat();"
				+ "cs.push(new ByteString('FF', HEX)); cs.xor(); cs.range(1, 2); cs.concat();"
				+ "cs.sha1(); cs.sha256();"
				+ "var code = cs.collect(); print(code.toString(HEX), cs.top().toString(HEX));"
				+ "var f = new CryptoScript(k, 256); f.eval(code);"
				+ "print(f.getStack().length, f.top().toString(HEX));"
				+ "var e = new CryptoScript(k, 16);"
				+ "try { e.pop(); } catch (x) { print(x instanceof GPError, x.error, x.message, e.isEmpty()); }");
		// 0102 0102 -> 01020102, XOR FF -> FEFDFEFD, range(1,2) FDFE, concat, SHA-1, SHA-256 of the SHA-1
		byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(HexFormat.of().parseHex("FEFDFEFDFDFE"));
		// Digest expected on top, in uppercase hex to match toString(HEX).
		String top = HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("SHA-256").digest(sha1));
		// Lines expected: the collected code and the top, then a three-entry stack with that same
		// top after eval, then the GPError with error 9 while the stack stays empty.
		assertEquals("F0020102F3F4F001FFF6F500010002F40103 " + top + "\n3 " + top + "\n"
				+ "true 9 Stack is empty true\n", s);
	}
}
