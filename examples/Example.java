import pririvel.doc.doctrnsf;
import pririvel.sys.Session;

/**
 * The library's short example: opens a session, loads class ORDER, creates and saves a document,
 * opens it again and prints its values and its XML. Run while the server listens:
 *
 *    java -cp target/classes examples/Example.java localhost 7400
 */
public class Example
{
	public static void main(String[] aArgs) throws Exception
	{
		Session lSession = new Session(aArgs[0], Integer.parseInt(aArgs[1]));
		if (!lSession.created())
		{
			System.err.println("no session on " + aArgs[0] + ":" + aArgs[1]);
			System.exit(1);
		}
		doctrnsf lDoc = new doctrnsf(lSession);
		if ((lDoc.SetDocClass("ORDER") != doctrnsf.SET_CLASS_ERROR_NONE) || !lDoc.NewDoc(""))
		{
			System.err.println("no document of class ORDER");
			System.exit(1);
		}
		lDoc.PutValue("name", "Example order");
		lDoc.PutValue("total", "42.50");
		lDoc.PutValue("lines[1].item", "notebook");
		lDoc.PutValue("lines[1].qty", "3");
		if (!lDoc.SaveDoc())
		{
			System.err.println("not saved");
			System.exit(1);
		}
		String lId = lDoc.GetDocId();
		lDoc.CloseDoc();

		if (!lDoc.OpenDoc(lId))
		{
			System.err.println("document " + lId + " not found");
			System.exit(1);
		}
		StringBuffer lValue = new StringBuffer();
		System.out.println("document " + lId);
		for (String lPath : new String[] { "name", "total", "lines[1].item", "lines[1].qty" })
		{
			lDoc.GetValue(lPath, lValue);
			System.out.println(lPath + " = " + lValue);
		}
		System.out.println(lDoc.getXML());
		lDoc.CloseDoc();
		lSession.release();
	}
}
