/*
 * Feeds fixed texts through the parsers and encoders and checks each output, edge cases included.
 */
package com.mg.p2pmaster;

import static org.junit.Assert.*;

import org.junit.Test;

/** TextProtocol, HttpTool, UrlTool and FileTool: the texts that the pages and the SDK exchange. */
public class ProtocolTest {

	@Test
	public void textProtocolReadsCrlfLines() {
		TextProtocol tp = new TextProtocol();
		// The ajaxUrl value keeps its '=' and '&', the XML keeps its lone LF, and bad=4x reads as
		// 0.
		tp.Parse("cmd=ajax\r\najaxUrl=setwire.xml?ip=1&port=80\r\najaxAckXml=<a>\n<b/></a>\r\nn=42\r\nbad=4x\r\n");
		assertEquals("ajax", tp.GetString("cmd"));
		assertEquals("setwire.xml?ip=1&port=80", tp.GetString("ajaxUrl"));
		assertEquals("<a>\n<b/></a>", tp.GetString("ajaxAckXml"));
		assertEquals(42, tp.GetInt("n"));
		assertEquals(0, tp.GetInt("bad"));
		assertEquals("", tp.GetString("missing"));
		assertEquals(0, tp.GetInt("missing"));
		tp.Parse("x=1\r\n");
		// A second Parse drops every key of the first.
		assertEquals("", tp.GetString("cmd"));
	}

	@Test
	public void httpToolUriAndEncoding() {
		assertEquals("wifi.xml", HttpTool.GetUri("/wifi.xml?a=1"));
		// GetUri drops the leading slash and the query, and noext, with neither a slash nor a dot,
		// gives an empty string.
		assertEquals("FolderContent.xml", HttpTool.GetUri("/FolderContent.xml?Folder=/sd.x"));
		assertEquals("", HttpTool.GetUri("noext"));
		assertEquals("a%20b%26", HttpTool.encodeURIComponent("a b&"));
		// These marks stay unescaped while = and / do not, and other characters become their UTF-8
		// bytes.
		assertEquals("-~!*()_'.", HttpTool.encodeURIComponent("-~!*()_'."));
		assertEquals("%3D%2F", HttpTool.encodeURIComponent("=/"));
		assertEquals("%E4%B8%AD%C3%A9.avi", HttpTool.encodeURIComponent("\u4e2d\u00e9.avi"));
	}

	@Test
	public void urlParamsAndFileExt() {
		UrlTool tool = new UrlTool();
		tool.Parse("/FolderContent.xml?Folder=/sd/a&PageIndex=1");
		assertEquals("/sd/a", tool.getParam("Folder"));
		assertEquals("1", tool.getParam("PageIndex"));
		assertNull(tool.getParam("none"));
		// The last dot wins.
		assertEquals(".avi", FileTool.getFileExt("clip.1.avi"));
		assertEquals("", FileTool.getFileExt("README"));
	}
}
