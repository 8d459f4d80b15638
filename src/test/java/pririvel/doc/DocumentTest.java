/*
 * Exercises doctrnsf documents against a server started in-process for each test over a fresh copy
 * of the data, so document ids and stored documents start over in every test. Each test builds a
 * doctrnsf on the shared session, loads a class, then moves it through NewDoc or OpenDoc, PutValue
 * and GetValue, SaveDoc and CloseDoc, checking the status codes and FieldError after each step.
 * The helpers document, value and put fail the test at the first refused step and pass the path as
 * the failure message, so a failure names the field.
 */
package pririvel.doc;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import obvstub.ObvServer;
import pririvel.StandIn;
import pririvel.sys.Association;
import pririvel.sys.Session;

class DocumentTest
{
	/**
	 * JUnit gives each test a new temporary directory; StandIn copies the data into it, so saves
	 * made in one test never reach another.
	 */
	@TempDir
	Path fDir;
	private ObvServer fServer;
	private Session fSession;

	@BeforeEach
	void startServer() throws Exception
	{
		// The server starts first because the session needs its port, which is picked at start
		// since StandIn asks for port 0.
		fServer = StandIn.start(fDir);
		fSession = new Session("localhost", fServer.getPort());
	}

	@AfterEach
	void stopServer() throws Exception
	{
		// The session is released before the server closes, so the release happens while the
		// server still listens.
		fSession.release();
		fServer.close();
	}

	private doctrnsf document(String aClass) throws Exception
	{
		doctrnsf lDoc = new doctrnsf(fSession);
		// Fails the test unless the class loads, so every caller starts from a READY object that
		// holds the class definition.
		assertEquals(custdoc.SET_CLASS_ERROR_NONE, lDoc.SetDocClass(aClass));
		return lDoc;
	}

	private static String value(doctrnsf aDoc, String aPath)
	{
		StringBuffer lValue = new StringBuffer();
		// GetValue fills the buffer and answers whether the path resolved; the path doubles as the
		// failure message.
		assertTrue(aDoc.GetValue(aPath, lValue), aPath);
		return lValue.toString();
	}

	private static void put(doctrnsf aDoc, String aPath, String aValue)
	{
		assertTrue(aDoc.PutValue(aPath, aValue), aPath);
	}

	/** A saved order; answers its id. */
	private String savedOrder() throws Exception
	{
		doctrnsf lDoc = document("ORDER");
		assertTrue(lDoc.NewDoc(""));
		// The non-ASCII letters and the ampersand test both the charset handling and the XML
		// escaping checked in documentComesAsXml.
		put(lDoc, "name", "Müller & Söhne");
		put(lDoc, "lines[1].item", "pen");
		put(lDoc, "lines[2].qty", "4");
		// tags is a fixed-length sequence, so writing element 3 leaves elements 1, 2 and 4 present
		// but empty.
		put(lDoc, "tags[3]", "red");
		assertTrue(lDoc.SaveDoc());
		// The id is read before CloseDoc, because a closed document answers an empty id, as
		// documentCloses shows.
		String lId = lDoc.GetDocId();
		lDoc.CloseDoc();
		return lId;
	}

	@Test
	void documentClassLoads() throws Exception
	{
		doctrnsf lDoc = new doctrnsf(fSession);
		// A new doctrnsf has no class until SetDocClass, and a successful load moves it to READY.
		assertEquals(custdoc.DOC_OBJ_STATUS_NOCLASS, lDoc.GetStatus());
		assertEquals(custdoc.SET_CLASS_ERROR_NONE, lDoc.SetDocClass("ORDER"));
		assertEquals(custdoc.DOC_OBJ_STATUS_READY, lDoc.GetStatus());
		assertTrue(lDoc.GetAutoId());
		assertEquals(8, lDoc.DocInfo.GetCount());
		// The definition is a tree: a docSequenceDef keeps its element definition in Field, a
		// docRecordDef gives its fields through GetField, and tags is fixed at 4 elements named
		// tag.
		assertEquals("qty", ((docRecordDef)((docSequenceDef)lDoc.DocInfo.GetField(6)).Field).GetField(1).Name);
		docSequenceDef lTags = (docSequenceDef)lDoc.DocInfo.GetField(7);
		assertTrue(lTags.FixedLen);
		assertEquals(4, lTags.MaxLen);
		assertEquals("tag", lTags.Field.Name);

		// Loading another class on the same object replaces the definition; CUSTOMER has no
		// automatic ids, so its NewDoc needs an id.
		assertEquals(custdoc.SET_CLASS_ERROR_NONE, lDoc.SetDocClass("CUSTOMER"));
		assertFalse(lDoc.GetAutoId());

		// A failed load leaves status ERROR, in which NewDoc is refused even with an explicit id.
		assertEquals(custdoc.SET_CLASS_ERROR_INVALID_CLASS, lDoc.SetDocClass("NOSUCH"));
		assertEquals(custdoc.DOC_OBJ_STATUS_ERROR, lDoc.GetStatus());
		assertFalse(lDoc.NewDoc("1"));
	}

	@Test
	void documentIsCreatedAndSaved() throws Exception
	{
		doctrnsf lDoc = document("ORDER");
		assertTrue(lDoc.NewDoc(""));
		// With automatic ids the ORDER documents are numbered from 1 in each fresh data copy, so
		// the next NewDoc below answers 2.
		assertEquals("1", lDoc.GetDocId());
		assertEquals(custdoc.DOC_OBJ_STATUS_ACTIVE, lDoc.GetStatus());
		// An unset numeric field reads 0; the fixed tags sequence already holds its 4 elements,
		// while lines starts empty.
		assertEquals("0", value(lDoc, "total"));
		assertEquals(4, lDoc.GetLen("tags"));
		put(lDoc, "name", "Müller");
		put(lDoc, "total", "12.5");
		put(lDoc, "count", "3");
		put(lDoc, "weight", "-0.25");
		put(lDoc, "paid", "1");
		put(lDoc, "grade", "B");
		put(lDoc, "lines[1].item", "pen");
		put(lDoc, "lines[2].qty", "4");
		put(lDoc, "tags[3]", "red");
		assertEquals("12.5", value(lDoc, "total"));
		assertEquals("4", value(lDoc, "lines[2].qty"));
		assertEquals("", value(lDoc, "lines[2].item"));
		assertEquals("red", value(lDoc, "tags[3]"));

		// 123456.7 has more integer digits than the format of total allows, so it is refused with
		// FLD_ERROR_INVALID_FORMAT and the value stays 12.5.
		assertFalse(lDoc.PutValue("total", "123456.7"));
		assertEquals(doctrnsf.FLD_ERROR_INVALID_FORMAT, lDoc.FieldError);
		assertFalse(lDoc.PutValue("lines[[1].qty", "1"));
		assertEquals(doctrnsf.FLD_ERROR_PARSE, lDoc.FieldError);
		// lines holds 2 elements after the writes above, and index 4 skips index 3, so it is
		// refused; tags[5] lies past the fixed 4.
		assertFalse(lDoc.PutValue("lines[4].qty", "1"));
		assertEquals(doctrnsf.FLD_ERROR_INDEX, lDoc.FieldError);
		assertFalse(lDoc.PutValue("tags[5]", "blue"));
		assertEquals(doctrnsf.FLD_ERROR_INDEX, lDoc.FieldError);
		// lines[1] names a whole record, and only leaf fields take values.
		assertFalse(lDoc.PutValue("lines[1]", "x"));
		assertEquals(doctrnsf.FLD_ERROR_NOT_ALLOWED, lDoc.FieldError);
		assertTrue(lDoc.SaveDoc());

		// NewDoc on an active document starts another one with the next id and empty fields.
		assertTrue(lDoc.NewDoc(""));
		assertEquals("2", lDoc.GetDocId());
		assertEquals("", value(lDoc, "name"));

		doctrnsf lCustomer = document("CUSTOMER");
		assertTrue(lCustomer.NewDoc("C-1"));
		assertEquals("C-1", lCustomer.GetDocId());
		put(lCustomer, "name", "Ada");
		assertTrue(lCustomer.SaveDoc());
		// A second document with an existing id, or one without an id in a class lacking automatic
		// ids, is refused; the object is then READY, not ERROR, so the class stays loaded.
		assertFalse(lCustomer.NewDoc("C-1"));
		assertFalse(lCustomer.NewDoc(""));
		assertEquals(custdoc.DOC_OBJ_STATUS_READY, lCustomer.GetStatus());
	}

	@Test
	void storedDocumentOpens() throws Exception
	{
		String lId = savedOrder();
		doctrnsf lDoc = document("ORDER");
		assertTrue(lDoc.OpenDoc(lId));
		assertEquals(lId, lDoc.GetDocId());
		assertEquals("Müller & Söhne", value(lDoc, "name"));
		assertEquals(2, lDoc.GetLen("lines"));
		assertEquals("pen", value(lDoc, "lines[1].item"));
		assertEquals("4", value(lDoc, "lines[2].qty"));
		assertEquals("red", value(lDoc, "tags[3]"));
		assertEquals("", value(lDoc, "tags[1]"));

		// only what changed goes back; the rest stays as stored
		put(lDoc, "lines[1].qty", "7");
		assertTrue(lDoc.SaveDoc());
		// OpenDoc on the same object replaces the active document with the stored copy.
		assertTrue(lDoc.OpenDoc(lId));
		assertEquals("7", value(lDoc, "lines[1].qty"));
		assertEquals("pen", value(lDoc, "lines[1].item"));
		assertEquals("Müller & Söhne", value(lDoc, "name"));

		// An unknown id fails OpenDoc and leaves the object READY with its class.
		assertFalse(lDoc.OpenDoc("99"));
		assertEquals(custdoc.DOC_OBJ_STATUS_READY, lDoc.GetStatus());

		// in a multibyte encoding a character of several bytes comes back whole
		Association.mDefaultCharset = "UTF-8";
		// mDefaultCharset is static and shared, so the finally block restores ISO-8859-1 even when
		// an assertion fails, keeping the other tests on the default.
		try
		{
			doctrnsf lUtf = document("ORDER");
			assertTrue(lUtf.NewDoc(""));
			put(lUtf, "name", "Müller");
			assertTrue(lUtf.SaveDoc());
			assertTrue(lUtf.OpenDoc(lUtf.GetDocId()));
			assertEquals("Müller", value(lUtf, "name"));
		}
		finally
		{
			Association.mDefaultCharset = "ISO-8859-1";
		}
	}

	@Test
	void sequenceLengthsChange() throws Exception
	{
		doctrnsf lDoc = document("ORDER");
		assertTrue(lDoc.NewDoc(""));
		// A new document's lines sequence is empty; SetLen grows it to 3, and element 3 then takes
		// a value.
		assertEquals(0, lDoc.GetLen("lines"));
		assertTrue(lDoc.SetLen("lines", 3));
		assertEquals(3, lDoc.GetLen("lines"));
		put(lDoc, "lines[3].item", "ink");
		assertTrue(lDoc.SaveDoc());
		String lId = lDoc.GetDocId();
		assertTrue(lDoc.OpenDoc(lId));
		assertEquals(3, lDoc.GetLen("lines"));
		assertEquals("ink", value(lDoc, "lines[3].item"));
		// Shrinking to 1 and saving drops the stored elements beyond it, as the reopened length
		// shows.
		assertTrue(lDoc.SetLen("lines", 1));
		assertTrue(lDoc.SaveDoc());
		assertTrue(lDoc.OpenDoc(lId));
		assertEquals(1, lDoc.GetLen("lines"));

		// Each refusal is FLD_ERROR_NOT_ALLOWED: 11 is past what lines may hold, tags is
		// fixed-length, lines[1] is a record and name a plain field; GetLen on a non-sequence
		// answers -1, and the refused calls leave lines at 1.
		assertFalse(lDoc.SetLen("lines", 11));
		assertEquals(doctrnsf.FLD_ERROR_NOT_ALLOWED, lDoc.FieldError);
		assertFalse(lDoc.SetLen("tags", 2));
		assertEquals(doctrnsf.FLD_ERROR_NOT_ALLOWED, lDoc.FieldError);
		assertFalse(lDoc.SetLen("lines[1]", 2));
		assertEquals(doctrnsf.FLD_ERROR_NOT_ALLOWED, lDoc.FieldError);
		assertFalse(lDoc.SetLen("name", 1));
		assertEquals(doctrnsf.FLD_ERROR_NOT_ALLOWED, lDoc.FieldError);
		assertEquals(-1, lDoc.GetLen("name"));
		assertEquals(doctrnsf.FLD_ERROR_NOT_ALLOWED, lDoc.FieldError);
		assertEquals(1, lDoc.GetLen("lines"));
	}

	@Test
	void serverScriptRuns() throws Exception
	{
		doctrnsf lDoc = document("ORDER");
		assertTrue(lDoc.NewDoc(""));
		put(lDoc, "name", "before the script");
		// Execute runs the named server script on the active document; PRIORITY sets grade and
		// paid, leaves name as written, and reports its count in the script message.
		assertTrue(lDoc.Execute("PRIORITY"));
		assertEquals(0, lDoc.LastError);
		assertEquals("PRIORITY: 2 fields set", lDoc.GetScriptMessage());
		assertEquals("A", value(lDoc, "grade"));
		assertEquals("1", value(lDoc, "paid"));
		assertEquals("before the script", value(lDoc, "name"));

		// DOCSSGI works on a fresh association without a document and answers true for the known
		// script name and false for an unknown one.
		assertTrue(docstb.DOCSSGI(fSession.NewAssociation(), "PRIORITY"));
		assertFalse(docstb.DOCSSGI(fSession.NewAssociation(), "NOSUCH"));
		assertFalse(lDoc.Execute("NOSUCH"));
		// An unknown script fails Execute and sets LastError to EXE_SCRIPT_UNKNOWN instead of 0.
		assertEquals(doctrnsf.EXE_SCRIPT_UNKNOWN, lDoc.LastError);
	}

	@Test
	void documentComesAsXml() throws Exception
	{
		doctrnsf lDoc = document("ORDER");
		assertTrue(lDoc.OpenDoc(savedOrder()));
		// The XML declares the default ISO-8859-1 charset, escapes the ampersand, and writes every
		// element of lines and of the fixed tags, unset ones as empty text or 0.
		String lXml = lDoc.getXML();
		assertTrue(lXml.startsWith("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><ORDER><NAME>Müller &amp; Söhne</NAME>"),
			lXml);
		assertTrue(lXml.contains("<LINES><LINE><item>pen</item><qty>0</qty></LINE><LINE><item></item><qty>4</qty></LINE></LINES>"),
			lXml);
		assertTrue(lXml.endsWith("<tags><tag></tag><tag></tag><tag>red</tag><tag></tag></tags></ORDER>"), lXml);
		lDoc.CloseDoc();
		// With no active document getXML answers null.
		assertNull(lDoc.getXML());
	}

	@Test
	void storedDocumentIsDeleted() throws Exception
	{
		String lId = savedOrder();
		doctrnsf lDoc = document("ORDER");
		// DeleteDoc works by id without opening the document; deleting it again, or with an empty
		// id, fails.
		assertTrue(lDoc.DeleteDoc(lId));
		assertFalse(lDoc.OpenDoc(lId));
		assertFalse(lDoc.DeleteDoc(lId));
		assertFalse(lDoc.DeleteDoc(""));
	}

	@Test
	void documentCloses() throws Exception
	{
		doctrnsf lDoc = document("ORDER");
		assertTrue(lDoc.NewDoc(""));
		assertEquals(custdoc.DOC_OBJ_STATUS_ACTIVE, lDoc.GetStatus());
		lDoc.CloseDoc();
		assertEquals(custdoc.DOC_OBJ_STATUS_READY, lDoc.GetStatus());
		// Closing clears the id but keeps the class, so the object is READY and SaveDoc has
		// nothing to save.
		assertEquals("", lDoc.GetDocId());
		assertFalse(lDoc.SaveDoc());
	}
}
