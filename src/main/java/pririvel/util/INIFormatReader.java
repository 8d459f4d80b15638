/*
 * Parses INI text from the wrapped reader entirely inside the constructor, storing each named
 * section as an INISection in a keyed TStringList and each later non-comment line as a topic of
 * the current section. Parsing stops at the first line it cannot place, and okStatus then stays
 * false, so readString returns its default and getSection returns null.
 */
package pririvel.util;

import java.io.BufferedReader;
import java.io.Reader;

/**
 * Class for reading INI format data files.
 * A simple implementation - only topic/values inside a named section
 * are interpreted.
 */
public class INIFormatReader extends BufferedReader {

	private TStringList sections;
	
		public class INISection {
			private	String	mName;
					public TStringList	mTopics;

					public INISection(String aName) {
						mName = aName; 
						mTopics=new TStringList();
					}
					
			public String getSectionName() {
				return mName;
			}
			
			public int getSectionTopicCount() {
				return mTopics.count();
			}

			public String findTopic(String aTopicName) {
				return mTopics.valueOf(aTopicName);
			}
			
			public String getTopicName(int aTopicIndex) {
				return mTopics.getName(aTopicIndex);			
			}
			
			public int addString(String aTopic) {
				return mTopics.add(aTopic);
			}
			
		}
			
	private boolean okStatus = false;
	
	private void clear() {
		if (sections != null) sections.clear();
		okStatus = false;					
	}
	
	public INIFormatReader(Reader in) {
		super(in);
		String lLine;		
		String sName;

		try {
			sections = new TStringList();
			INISection lIS = null;

			while ((lLine = readLine()) != null) {
				String dLine = lLine.trim();
				if (dLine.length()==0) continue;
				char c =dLine.charAt(0);
				if (c == ';') continue;
				if (c == '[') {
					int i;
					// A "[" line with no "]", or with "]" at index 1 as in "[]", ends parsing.
					if ((i = dLine.indexOf("]")) <= 1) break;
					sName = dLine.substring(1,i).trim();
					if (sName.length() > 0) {
						lIS = new INISection(sName);
						if (sections.addObject(sName,lIS) >= 0)
							continue;
					}
				}
				else 
					if (lIS != null && lIS.addString(dLine) >=0) 
						continue;
				
				// Reached for a topic before any section, a blank section name such as "[ ]", or a
				// topic line starting with "=".
				break;
			}
			// parsing succeeded only if the whole input was consumed
			okStatus = (lLine == null);

		}
		catch (Exception e) { 
			clear();
		}
	}
	
	public String readString(String aSecName, String aTopic, String aDefault) {	
		String lValue;
		INISection lIS;
			
		// Lookups ignore case; with repeated section or topic names, the first match wins.
		if (	okStatus 
				&& (lIS = (INISection) sections.objectOf(aSecName))!=null 
				&& (lValue = lIS.findTopic(aTopic)) != null) 
			return lValue;	 
		else	
			return aDefault;
	}
	
	public TStringList getSection(String aSecName) {
		INISection lIS;
			
		if (	okStatus 
				&& (lIS = (INISection) sections.objectOf(aSecName))!=null) 
			return lIS.mTopics;	 
		else	
			return null;
	}
}
