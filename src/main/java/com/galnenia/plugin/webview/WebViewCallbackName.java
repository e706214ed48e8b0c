package com.galnenia.plugin.webview;

/***************************
* Callback API
* 
* WebView上で発生するイベントをcallbackを使って通知する
***************************/
class WebViewCallbackName 
{
	/**
	 * Each value is a method name on the Unity GameObject, so renaming one silently stops that
	 * callback.
	 */
	public static final String URL_LOADING		= "OnUrlLoading";		// ページのリンクがクリックされた, リダレクト時
	public static final String PAGE_STARTED		= "OnPageStarted";		// ページの読み込み開始
	public static final String PAGE_FINISHED	= "OnPageFinished";		// ページの読み込み終了
	public static final String RECEIVED_ERROR	= "OnReceivedError";	// 読み込みエラー発生
	/**
	 * Declared, but nothing in this plug-in sends this message.
	 */
	public static final String WEB_VIEW_BITMAP	= "OnGetWebViewBitmap";	// WebViewのビットマップ取得
}
