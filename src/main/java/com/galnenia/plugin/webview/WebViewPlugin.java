/*
 * Connects a caller to one Android WebView shown in a full-screen FrameLayout over the current
 * activity, and reports page events back through UnitySendMessage to the game object named in
 * Initialize. Each WebView operation is posted to the UI thread with runOnUiThread, and each
 * posted task checks m_webView for null, so calls made before Initialize or after Uninitialize do
 * nothing. Initialize must come first, because it sets the target name and installs the
 * WebViewClient. Callback URLs live in a copy-on-write list shared by the caller's thread and the
 * UI thread, and m_UrlSchemeTimer throttles intercepted navigations.
 */
package com.galnenia.plugin.webview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class WebViewPlugin implements IWebViewPlugin
{
	//*******************************
	// Members
	// 
	//*******************************
	protected WebView m_webView;      // WebView本体
	/**
	 * Every UnitySendMessage reads this, so Initialize must set it before any page event can fire.
	 */
	protected String m_gameObjectName;    // コールバックの送り先オブジェクト名
	protected FrameLayout m_layout = null;
	
	// WebView上のURLロードをUnityにコールバックする際に判定に使用するURLリスト
	protected List< WebViewUrlCompareData > m_onLoadingCallbackURLs = new CopyOnWriteArrayList< WebViewUrlCompareData >();

	//*******************************
	// URLスキームのコールバックをunity側に投げる間隔の制限
	//*******************************
	long URLSCHEMEINTERVAL = 1000;
	/**
	 * Time in ms of the last matched intercept; at 0 there is no throttle, because
	 * currentTimeMillis minus 0 far exceeds 1000. For example, a match at t=5000 followed by a
	 * redirect at t=5400 gives 400 < 1000, so the redirect is swallowed.
	 */
	long m_UrlSchemeTimer = 0;

	//*****************
	// 初期化処理
	//*****************
	@Override
	public void Initialize(final String objectName ) 
	{
		// Set on the calling thread before the UI task is posted, so callbacks from the new
		// WebView already have a target.
		m_gameObjectName = objectName;
		
		Activity activity = GetTargetActivity();
		
		activity.runOnUiThread(
			new Runnable() 
			{
				@Override
				public void run() 
				{
					// WebView生成
					m_webView = new WebView(activity);
					// Stays hidden until SetVisibility(true).
					m_webView.setVisibility(View.GONE);
					// タッチ、キー操作が問題無く行われるようにする
					m_webView.setFocusable(true);
					m_webView.setFocusableInTouchMode(true);
					
					// The layout is created once and then reused on a later Initialize, since
					// Uninitialize removes only the WebView from it.
					if(m_layout == null)
					{
						m_layout = new FrameLayout(activity);
						activity.addContentView(m_layout, new ViewGroup.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
						m_layout.setFocusable(true);
						m_layout.setFocusableInTouchMode(true);
					}
					
					// Fills the layout until SetMargins or SetRect replaces these params.
					m_layout.addView(m_webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY));

					// 各種コールバック設定
					InitWebViewClient();

					// WebView設定
					WebSettings settings = m_webView.getSettings();

					settings.setSupportZoom( false ); // ズーム禁止
					// EvaluateJS depends on this, since it runs scripts as javascript: URLs.
					settings.setJavaScriptEnabled( true );
				}
			}
		);
	}

	//*****************
	// 開放処理
	//*****************
	@Override
	public void Uninitialize() 
	{
		GetTargetActivity().runOnUiThread(
			new Runnable() 
			{
				@Override
				public void run() 
				{
					if( m_webView != null ) 
					{
						m_layout.removeView(m_webView);
						m_webView.destroy();
						// Clearing the field makes IsReady return false and turns every later
						// posted task into a no-op.
						m_webView = null;
					}
				}
			});
	}

	//*****************
	// URLをロードする
	//*****************
	@Override
	public void LoadURL(final String url) 
	{
		Activity activity = GetTargetActivity();
		
		// Resetting the timer lifts the throttle, so the first intercept of this navigation is
		// checked against the callback list instead of being swallowed.
		m_UrlSchemeTimer = 0;
		
		// WebViewにURLをロードさせる
		activity.runOnUiThread(
			new Runnable() 
			{
				@Override
				public void run() 
				{
					if( m_webView != null ) 
					{
						m_webView.loadUrl( url );
					}
				}
			});
	}

	//*****************
	// PostデータをWebViewに渡す
	//*****************
	@Override
	public void PostURL(final String url, final byte[] postData) 
	{
		Activity activity = GetTargetActivity();
		
		m_UrlSchemeTimer = 0;
		
		// WebViewにPOSTデータ付きでURLをロードさせる
		activity.runOnUiThread(
			new Runnable() 
			{
				@Override
				public void run() 
				{
					if( m_webView != null ) 
					{
						m_webView.postUrl( url, postData );
					}
				}
			});
	}

	//**********************************************
	// 表示有無を設定する
	// trueの場合、WebViewにフォーカスを行い、操作できるようにする。
	//**********************************************
	@Override
	public void SetVisibility(boolean visibility) 
	{
		final boolean visible = visibility;
		
		// WebViewの表示有無を設定する
		GetTargetActivity().runOnUiThread(
			new Runnable() 
			{
				@Override
				public void run() 
				{
					if( m_webView == null ) 
					{
						return;
					}
					if( visible ) 
					{
						m_webView.setVisibility( View.VISIBLE );
						// Focus lets touch and key input reach the page, which works with the
						// focusable flags set in Initialize.
						m_webView.requestFocus();
					} 
					else 
					{
						m_webView.setVisibility( View.GONE );
					}
				}
			});
	}

	//*****************
	// margin(px)を設定する
	//*****************
	@Override
	public void SetMargins(int left, int top, int right, int bottom) 
	{
		// Built on the calling thread and applied on the UI thread; MATCH_PARENT minus margins, so
		// left=10 and right=10 in a 1080 px layout gives a 1060 px wide view.
		final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT,
				Gravity.NO_GRAVITY );
		
		params.setMargins(left, top, right, bottom);
		
		GetTargetActivity().runOnUiThread(
			new Runnable() 
			{
				@Override
				public void run() 
				{
					if( m_webView != null ) 
					{
						m_webView.setLayoutParams(params);
					}
				}
			});
	}

	//*****************
	// webViewの位置(左上margin)とwidth, heightを設定する
	//*****************
	@Override
	public void SetRect( int leftMargin, int topMargin, 
						int width, int height) 
	{
		// With NO_GRAVITY, position comes only from the left and top margins:
		// SetRect(100,200,640,360) puts a 640x360 px view with its top-left corner at (100,200).
		final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				width,
				height,
				Gravity.NO_GRAVITY);

		params.leftMargin = leftMargin;
		params.topMargin = topMargin;

		GetTargetActivity().runOnUiThread(
			new Runnable() 
			{
				@Override
				public void run() 
				{
					if( m_webView != null ) 
					{
						m_webView.setLayoutParams( params );
					}
				}
			});
	}

	//*****************
	// 戻る
	//*****************
	@Override
	public void GoBackPage() 
	{
		Activity activity = GetTargetActivity();
		m_UrlSchemeTimer = 0;
		
		activity.runOnUiThread(
				new Runnable() 
				{
					@Override
					public void run() 
					{
						// The canGoBack check makes this a no-op at the start of history.
						if( m_webView != null && m_webView.canGoBack() ) 
						{
							m_webView.goBack();
						}
					}
				});
	}

	//*****************
	// 進む
	//*****************
	@Override
	public void GoForwardPage() 
	{
		Activity activity = GetTargetActivity();
		m_UrlSchemeTimer = 0;
		
		activity.runOnUiThread(
				new Runnable() 
				{
					@Override
					public void run() 
					{
						if( m_webView != null && m_webView.canGoForward() ) 
						{
							m_webView.goForward();
						}
					}
				});
	}

	//*****************
	// ページをリロードする
	//*****************
	@Override
	public void ReloadPage() 
	{
		Activity activity = GetTargetActivity();
		m_UrlSchemeTimer = 0;
		
		activity.runOnUiThread(
				new Runnable() 
				{
					@Override
					public void run() 
					{
						if( m_webView != null ) 
						{
							m_webView.reload();
						}
					}
				});
	}

	//*****************
	// WebView上の遷移でUnityに対してコールバックするURLを追加する
	//*****************
	@Override
	public void AddOnUrlLoadingCallbackURL(final String callbackURL, final int comparisonRule) 
	{
		// Duplicates are allowed and are kept in the order they were added; the list is copied on
		// write, so the UI thread may read it meanwhile.
		m_onLoadingCallbackURLs.add( new WebViewUrlCompareData( callbackURL, comparisonRule ) );
	}

	//*****************
	// WebView上の遷移でUnityに対してコールバックするURLをリストより削除する
	//*****************
	@Override
	public void RemoveOnUrlLoadingCallbackURL(final String callbackURL, final int comparisonRule) 
	{
		// Removes only the first entry matching both URL and rule, so a duplicate added twice
		// needs two calls; the break also avoids index shifts after removal.
		for( int i = 0; i < m_onLoadingCallbackURLs.size(); ++i ) 
		{
			WebViewUrlCompareData data =  m_onLoadingCallbackURLs.get(i);
			
			if( data.Equal( callbackURL, comparisonRule ) ) 
			{
				m_onLoadingCallbackURLs.remove(i);
				break;
			}
		}
	}

	//*****************
	// JavaScriptの実行
	//*****************
	@Override
	public void EvaluateJS( final String js ) 
	{
		GetTargetActivity().runOnUiThread(
			new Runnable() 
			{
				@Override
				public void run() 
				{
					if( m_webView != null ) 
					{
						// The script runs in the page currently loaded.
						m_webView.loadUrl("javascript:" + js );
					}
				}
			});

	}

	/*******************************************************************
	* 以下内部関数
	* 
	*******************************************************************/

	//*****************
	// WebViewがURLロードを行おうとした際に呼び出される
	//*****************
	protected boolean OnUrlLoading( String url )
	{
		/**
		* 設定したURLにマッチした場合、UnityGameObjectへとコールバックを行う
		*/
		boolean bOnLoading = false;

		// 設定したURLにマッチするかを判定する
		for( WebViewUrlCompareData compareUrl : m_onLoadingCallbackURLs ) 
		{
			// コールバックを呼ぶURLだった場合
			if( compareUrl.Compare( url ) ) 		
			{
				// Entries are tried in insertion order, and only the first match sends a message.
				bOnLoading = true;
				
				UnityPlayer.UnitySendMessage(m_gameObjectName, WebViewCallbackName.URL_LOADING, url );
				// Starts the throttle window that shouldOverrideUrlLoading checks.
				m_UrlSchemeTimer = System.currentTimeMillis();
				break;
			}
		}
		
		// Returning true cancels the navigation in the WebView, so a matched URL goes to Unity
		// instead of being loaded.
		return bOnLoading;
	}

	//*****************
	// ページの読み込み開始
	//*****************
	protected void OnPageStarted( String url )
	{
		UnityPlayer.UnitySendMessage(m_gameObjectName, WebViewCallbackName.PAGE_STARTED, url);
	}

	//*****************
	// ページの読み込み終了
	//*****************
	protected void OnPageFinished( String url )
	{
		UnityPlayer.UnitySendMessage(m_gameObjectName, WebViewCallbackName.PAGE_FINISHED, url);
	}

	//*****************
	// 読み込みエラー発生
	//*****************
	protected void OnReceivedError( String url )
	{
		UnityPlayer.UnitySendMessage(m_gameObjectName, WebViewCallbackName.RECEIVED_ERROR, url);
	}

	//*****************
	// 各種WebViewコールバック設定
	//*****************
	protected void InitWebViewClient()
	{
		m_webView.setWebViewClient( 
				new WebViewClient() 
				{
					@SuppressWarnings("deprecation")
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url)
					{
						// For 1000 ms after a matched intercept, every navigation the page
						// attempts is cancelled without reaching the list or Unity.
						if( ( System.currentTimeMillis() - m_UrlSchemeTimer ) < URLSCHEMEINTERVAL )
						{
							return true;
						}
						
						return OnUrlLoading( url );
					}
				
					@Override
					public void onPageStarted(WebView view, String url, Bitmap favicon) 
					{
						WebViewPlugin.this.OnPageStarted( url );
					}

					@Override
					public void onPageFinished(WebView view, String url)
					{
						WebViewPlugin.this.OnPageFinished( url );
					}

					@Override
					public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
					{
						// This older callback form gives only the failing URL to Unity; the error
						// code and description are dropped.
						WebViewPlugin.this.OnReceivedError( failingUrl );
					}
				}
		);

		// Cookie消す
		CookieManager cookieManager = CookieManager.getInstance();
		// Because Initialize calls this, every Initialize clears cookies through the process-wide
		// CookieManager, not only those of this WebView.
		cookieManager.removeAllCookie();
	}

	//*****************
	// ターゲットとなるActivityの参照を取得する
	//*****************
	protected Activity GetTargetActivity() 
	{
		// Every public method posts its work through this activity's UI thread.
		return UnityPlayer.currentActivity;
	}
	
	//*****************
	// webViewが有効化されているか
	// インスタンスの有無で判定させる
	//*****************
	@Override
	public boolean IsReady()
	{
		// This is read off the UI thread. It is false right after Initialize returns, until the
		// posted creation task has run.
		return m_webView != null;
	}
}
