package com.galnenia.plugin.webview;

/**
 * Contract that a Unity script calls through to drive one embedded WebView; each call except
 * IsReady and the callback URL list posts its work to the UI thread.
 */
interface IWebViewPlugin
{
	//*******************************
	// API List
	// 
	//*******************************

	public void Initialize( final String gameObjectName );
	
	public void Uninitialize();
		
	public void LoadURL( final String url );
	
	public void PostURL( final String url, final byte[] postData );
	
	public void SetVisibility( final boolean visibility );
	
	public void SetMargins( int left, int top, int right, int bottom );
	
	/**
	 * The last two arguments are the width and height in pixels, not the right and bottom edges.
	 */
	public void SetRect( int leftPxFromLeft, int topPxFromTop, int width, int height );
	
	public void GoBackPage();
		
	public void GoForwardPage();
		
	public void ReloadPage();
	
	public boolean IsReady();

	public void AddOnUrlLoadingCallbackURL( final String callbackURL, final int comparisonRule );
	
	public void RemoveOnUrlLoadingCallbackURL( final String callbackURL, final int comparisonRule );
	
	public void EvaluateJS( final String js );
}
