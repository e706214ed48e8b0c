/*
 * Holds one callback URL and its rule code. WebViewPlugin tests each intercepted URL against it
 * with Compare, and removes it by value with Equal.
 */
package com.galnenia.plugin.webview;

/***************************
* URLマッチデータ
* 
***************************/
class WebViewUrlCompareData 
{
	private String m_compareURL;
	private int m_compareType;

	//*****************
	// コンストラクタ
	//*****************
	public WebViewUrlCompareData( String url, int compareType ) 
	{
		m_compareURL = url;
		m_compareType = compareType;
	}
	
	public boolean Compare( String targetUrl )
	{
		if( targetUrl == null ) 
		{
			return false;
		}
		
		// Rule 1 is exact, 2 prefix, 3 suffix and 4 whole-string regex; any other code never
		// matches.
		switch( m_compareType ) 
		{
		// 完全一致
		case 1: 
			return targetUrl.equals(m_compareURL);

		// 前方一致
		case 2: 
			return targetUrl.startsWith(m_compareURL);

		// 後方一致
		case 3: 
			return targetUrl.endsWith(m_compareURL);

		// 正規表現
		case 4: 
			return targetUrl.matches(m_compareURL);
		}
		
		return false;
	}
	
	public boolean Equal( String targetUrl, int compareType )
	{
		// Null-safe, so an entry added with a null URL can still be removed.
		boolean sameUrl = ( m_compareURL == null ) ? ( targetUrl == null ) : m_compareURL.equals( targetUrl );
		return ( sameUrl && m_compareType == compareType );
	}
}
