/*
 * Base data node with a dirty flag, its definition and a parent link. A real change of the flag
 * makes the parent recompute its own flag, so dirtiness moves up the tree.
 */
package pririvel.doc;

public class DataObj
{
	protected boolean fDirty = false;

	protected DataObj fParent = null;

	public docDefObject fDefObj = null;


	/*
	 * Returns the definiton object
	 */
	public docDefObject GetDefObj()
	{
		return fDefObj;
	}

	/*
	 * Returns the dirty state
	 */
	public boolean GetDirty()
	{
		return fDirty;
	}

	/*
	 * ResetDirty
	 */
	public void ResetDirty()
	{
		SetDirty(false);
	}

	/*
	 * CalcDirty
	 */
	protected void CalcDirty()
	{
	}


	/*
	 * SetDirty
	 */
	protected void SetDirty(boolean aVal)
	{
		if (aVal != fDirty)
		{
			fDirty = aVal;
			if (fParent != null)
				fParent.CalcDirty();
		}
	}
}
