package velnerel.lib;

/**
 * Base class for a store request; subclasses supply the purchase callbacks.
 */
public class MSStoreProxy
{
	// variable definition
	public MSNetwork		NL		= null;
	
	public String			strPID	= null;
	public String			strItemName = "";
	public String			strLink = null;
	public int				nPrice		= 0;
	public int				nType		= 0;
	public Object			objParam	= null;
	public boolean			bSuccess	= false;
	public boolean			bSubscription	= false;	// 자동갱신 상품

	public boolean			bCheckOnly	= false;


	// function definition
	
	/** 결제가 성공적으로 끝났을때 실행 **/
	public void onItemPurchaseComplete(String strItem, String strId)
	{
		// Subclasses must override this; the base version always throws.
		throw new RuntimeException("Must be overriden");
	}
	
	/** 자동 갱신 상품의 결과를 알림 **/
	public void onSubscriptionResult(boolean bResult, String strPurchasedData, String strPurchasedDataSignature)
	{
	}	
	
	/** 모든 결과를 담당하는 함수임. 성공했으면 bResult는 true, 실패했으면 false임 **/
	public void onClose(boolean bResult)
	{
		// NL must be set before onClose(false) is called.
		if (!bResult)
		{
			NL.resetTimeout();
		}
	}	
}
