/*
 * Callback that hands back a single yes-or-no outcome.
 */
package velnerel.lib;

public interface SimpleCallBack {
	public void onResult(boolean bResult);
}
