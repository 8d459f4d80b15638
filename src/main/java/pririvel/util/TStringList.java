package pririvel.util;

import java.util.ArrayList;

/**
 * Stringlist datatype Object. Use a lsit object to manage lists of string body 
 * data. Each item (i.e. single List Entry) can be retrieved by an integer 
 * index (the index is set in the order of the item creation).
 * Additionally, if used in <i>Keyed-List</i> mode (default), each item can be
 * accessed by a name label (case insensitive). The corresponding value for 
 * the labeled item may be obtained through <code>valueOf</code>.
 * </p>
 * Particular methods will identifiy the <i>Keyed-List</i> mode by the existence
 * of "=" in the data passed to the method. However, don't mix too much with this.
 */

public class TStringList {
	private class TStringListItem { 
					public String mItemName,mItemValue;
					public Object mItemObject;
				};
	private ArrayList mListItems;
	private boolean mKeyedList=true,mDuplicateCheck=false;
	/**
	 * Set as a side effect of every locateKey call; indexOf reads it straight after the search.
	 */
	private int mLastIndex;

	/**
	 * Row search helper function (list and keyed list).
	 * @param	aName	the entry to search listitems for.

	 * @return	the first encountered entry object exactly matching (ignoring case)
	 * the search-entry, <code>null</code> otherwise.
	 */
	public TStringListItem locateKey(String aName) {
		TStringListItem lLI;
		int i,j;

		String lName = aName.trim();
		
		// In array mode no key search is done at all, so every lookup by name misses.
		if (mKeyedList) {
			for (i=0,j=mListItems.size(); i<j; i++) {
				lLI=(TStringListItem)mListItems.get(i);
				// Names are stored trimmed by addObject, so the trimmed search key matches
				// regardless of spacing or case.
				if (lLI.mItemName.equalsIgnoreCase(lName)) {
					mLastIndex = i;
					return lLI;
				}
			}
		}
		
		mLastIndex=-1;
		return null;		
	}

	/**
	 * Translate an entry label to its row index.
	 * @param	aName	the entry to search listitems for.

	 * @return	the row index associated with the first item matching exactly
	 * (ignoring case) <literal>aName</literal>, <code>-1</code> otherwise.
	 */
	public int indexOf(String aName) {
		locateKey(aName);
		return mLastIndex;
	}

	/**
	 * Get content (node) object of an entry.
	 * @param	aName	the key to search listitems for.

	 * @return	the object attached to the first item matching exactly
	 * (ignoring case) <literal>aName</literal>, <code>null</code> otherwise.
	 */
	public Object objectOf(String aName) {
		TStringListItem lLI;
		
		if ((lLI=locateKey(aName))==null) return null;
		return lLI.mItemObject;
	}	

	/**
	 * Translate an entry label to its items value.
	 * @param	aName	the key to search listitems for.

	 * @return	the label value of the first item matching exactly
	 * (ignoring case) <literal>aName</literal>, <code>null</code> otherwise.
	 */
	public String valueOf(String aName) {
		TStringListItem lLI;
		
		if ((lLI=locateKey(aName))==null) return null;
		return lLI.mItemValue;
	}

	/**
	 * Add or append a string line item, depending on the status of keyed list mode.
	 * @see resetKeyedList <i>Keyed-List</i> explanations.
	 * @param	aItem	the line item to add to list.

	 * @return	the row index associated with added list item,<code>-1</code> otherwise.
	 */
	
	public int add(String aItem) {
		return addObject(aItem,null);
	}
	
	/**
	 * Add or append a string line item, depending on the status of keyed list mode.
	 * @see resetKeyedList <i>Keyed-List</i> explanations.
	 * @param	aItem	the line item to add to list.
	 * @param	aObj 	Object content to attach to entry.

	 * @return	the row index associated with added list item,<code>-1</code> otherwise.
	 */

	public int addObject(String aItem, Object aObj) {
		TStringListItem lLI;
		String lName,lValue=null;
		
		if (mKeyedList) {
			int i;
			boolean	hasValue;
			
			// A leading "=" means an empty name, so the item is rejected.
			if ((i=aItem.indexOf("="))==0) return -1;
			if ((hasValue=i>0)) lName=aItem.substring(0,i).trim();
			else lName = aItem.trim();
			
			if (lName.length()==0) return -1;			 
			// With checking on, duplicates are matched ignoring case, so "Key" rejects a later
			// "KEY".
			if (mDuplicateCheck && indexOf(lName)>=0) return -1;

			// A trailing "=" and a bare name without "=" both yield an empty value, so get returns
			// "name=" for both. Example: " a = b " stores name "a" and value "b".
			if (hasValue && i!=(aItem.length()-1)) lValue=aItem.substring(i+1).trim();
			else lValue="";
		}
		else lName=aItem;

		lLI=new TStringListItem();
		lLI.mItemName=lName;
		lLI.mItemObject=aObj;
		lLI.mItemValue=lValue;
		  
		if (mListItems.add(lLI)) 
				return mListItems.size()-1;
		return -1;		
	}

	/**
	 * Get a list item.
	 * @param	aItemIndex	Index of the item to return
	 * @return	item at specified rowIndex, <literal>null</literal> otherwise.
	 */
	public String get(int aItemIndex) {
		TStringListItem lLI;
		
		
		if (aItemIndex>=0 && aItemIndex<count()) {
			lLI=(TStringListItem)mListItems.get(aItemIndex);
			// Only items added while in keyed mode carry a value, so switching modes mid-list
			// mixes the two formats.
			if (mKeyedList && lLI.mItemValue!=null)
				return lLI.mItemName + "=" + lLI.mItemValue;
			return lLI.mItemName;
		}
		
		return null;
	}

	/**
	 * Get a list item label.
	 * @param	aItemIndex	Index of the item-label to return
	 * @return	item label at specified rowIndex, <literal>null</literal> otherwise.
	 */
	public String getName(int aItemIndex) {
		if (aItemIndex>=0 && aItemIndex<count())
			return ((TStringListItem)mListItems.get(aItemIndex)).mItemName;
		return null;
	}

	/**
	 * Get an Objects list value.
	 * @param	aItemIndex	Index of the item-object to return
	 * @return	item object at specified rowIndex, <literal>null</literal> otherwise.
	 */
	public Object getObject(int aItemIndex) {
		if (aItemIndex>=0 && aItemIndex<count())
			return ((TStringListItem)mListItems.get(aItemIndex)).mItemObject;
		return null;
	}

	/**
	 * Get an objects list value.
	 * @param	aItemIndex	Index of the item-value to return
	 * @return	item value at specified rowIndex, <literal>null</literal> otherwise.
	 */
	public String getValue(int aItemIndex) {
		if (aItemIndex>=0 && aItemIndex<count())
			return ((TStringListItem)mListItems.get(aItemIndex)).mItemValue;
		return null;
	}

	/**
	 * Count list items.
	 * @return	total number of list items.
	 */
	
	public int count() { 
		return mListItems.size();
	}
	
	/**
	 * Clear list items.
	 */
	public void clear() { 
		mListItems.clear();
	}
	
	/**
	 * Do not check for entry label duplicates (on add).
	 */
	public void resetDuplicateCheck(){ 
		mDuplicateCheck=false;
	}
	
	/**
	 * Do check for entry label duplicates (on add).
	 */
	public void setDuplicateCheck(){ 
		mDuplicateCheck=true;
	}

	/**
	 *	Use list in <i>array</i> mode, i.e. items added afterwards are stored 
	 * as they are, without splitting them into name and value.
	 */
	
	public void resetKeyedList() {	
		mKeyedList=false;
	}
	
	/**
	 * Create an empty string list.
	 */
	 
	public TStringList() {
		mListItems=new ArrayList();
	}
	
	/**
	 * Create a string list, which is prefilled with the contents of the init array.
	 * @param	aItems	String array to initialize list data.
	 * @see add() <i>Key-List</i> mode will be used, if supported.
	 */

	public TStringList(String[] aItems) {
		mListItems=new ArrayList();
		if (aItems!=null) {
			for (int i=0;i<aItems.length;i++) {
				// Every entry goes through keyed parsing, so invalid entries such as "=x" are
				// silently dropped and indexes may not match the array.
				addObject(aItems[i],null);
			}
		}
	}
	
	/**
	 *	Clone the TStringList (Object overload)
	 * @return the new TStringList instance
	 */
	public TStringList clone() {
		TStringList clone = new TStringList();
		//copy the list settings
		clone.mDuplicateCheck = mDuplicateCheck;
		// Items are shared, not copied, so changing an item through one list is visible in the
		// other; adding or removing items is not.
		clone.mLastIndex = mLastIndex;
		clone.mKeyedList = mKeyedList;
		//now copy the item references (items are shared with the original)
		for (int i = 0; i< mListItems.size(); i++) {
			Object old = mListItems.get(i);
			clone.mListItems.add(old);
		}
		return clone;
	}
}
