package com.galnenia.plugin.webview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewProvider;
import android.widget.FrameLayout;

import com.galnenia.GalneniaActivity.GalneniaUnityPlayerNativeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class WebViewPluginTest
{
    /**
     * JUnit makes a new test instance per test, so each test gets a fresh plugin.
     */
    private final WebViewPlugin plugin = new WebViewPlugin();

    private static List<String> unityMessages()
    {
        return ShadowLog.getLogsForTag("Unity").stream().map(log -> log.msg)
                .filter(msg -> msg.startsWith("UnitySendMessage Web.")).collect(Collectors.toList());
    }

    @Before
    public void initialize()
    {
        Robolectric.buildActivity(GalneniaUnityPlayerNativeActivity.class).setup();
        // Messages from the plugin go to the game object named here.
        plugin.Initialize("Web");
    }

    @Test
    public void callsReachTheWebView()
    {
        assertTrue(plugin.IsReady());
        WebView webView = plugin.m_webView;
        ShadowWebView shadow = shadowOf(webView);
        assertSame(plugin.m_layout, webView.getParent());
        // The view is attached to the plugin's layout but starts hidden.
        assertEquals(View.GONE, webView.getVisibility());

        plugin.LoadURL("https://game.test/a");
        assertEquals("https://game.test/a", shadow.getLastLoadedUrl());

        List<Object[]> posts = new ArrayList<>();
        // To read the arguments PostURL passes to postUrl, the view's provider is swapped for a
        // proxy that records them and forwards every call to the original.
        Object provider = ReflectionHelpers.getField(webView, "mProvider");
        ReflectionHelpers.setField(webView, "mProvider", Proxy.newProxyInstance(WebViewProvider.class.getClassLoader(),
                new Class<?>[] { WebViewProvider.class }, (proxy, method, args) -> {
                    if (method.getName().equals("postUrl")) posts.add(args);
                    return method.invoke(provider, args);
                }));
        plugin.PostURL("https://game.test/post", new byte[] { 1, 2 });
        assertEquals("https://game.test/post", posts.get(0)[0]);
        assertArrayEquals(new byte[] { 1, 2 }, (byte[]) posts.get(0)[1]);

        plugin.SetVisibility(true);
        assertEquals(View.VISIBLE, webView.getVisibility());
        plugin.SetVisibility(false);
        assertEquals(View.GONE, webView.getVisibility());

        // SetRect takes left, top, width and height. SetMargins takes four margins and resets the
        // size to MATCH_PARENT.
        plugin.SetRect(10, 20, 300, 400);
        FrameLayout.LayoutParams rect = (FrameLayout.LayoutParams) webView.getLayoutParams();
        assertEquals(List.of(10, 20, 300, 400), List.of(rect.leftMargin, rect.topMargin, rect.width, rect.height));
        plugin.SetMargins(1, 2, 3, 4);
        FrameLayout.LayoutParams margins = (FrameLayout.LayoutParams) webView.getLayoutParams();
        assertEquals(List.of(1, 2, 3, 4, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT),
                List.of(margins.leftMargin, margins.topMargin, margins.rightMargin, margins.bottomMargin, margins.width, margins.height));

        // Two history entries give the view a page to go back to and forward again.
        shadow.pushEntryToHistory("https://game.test/a");
        shadow.pushEntryToHistory("https://game.test/b");
        plugin.GoBackPage();
        assertEquals(1, shadow.getGoBackInvocations());
        plugin.GoForwardPage();
        assertEquals(1, shadow.getGoForwardInvocations());
        plugin.ReloadPage();
        assertEquals(1, shadow.getReloadInvocations());
        plugin.EvaluateJS("start()");
        // EvaluateJS loads the code as a "javascript:" URL.
        assertEquals("javascript:start()", shadow.getLastLoadedUrl());

        // Uninitialize detaches the view from the layout.
        plugin.Uninitialize();
        assertFalse(plugin.IsReady());
        assertNull(webView.getParent());

        // After Uninitialize every call is ignored without throwing.
        plugin.LoadURL("https://game.test/late");
        plugin.PostURL("https://game.test/late", new byte[0]);
        plugin.SetVisibility(true);
        plugin.SetMargins(1, 2, 3, 4);
        plugin.SetRect(0, 0, 10, 10);
        plugin.EvaluateJS("late()");
        assertFalse(plugin.IsReady());
    }

    @Test
    public void compareRules()
    {
        // Mode 1 is exact equality, 2 is prefix, 3 is substring, and 4 is a regex that must match
        // the whole URL. Other modes and a null URL never match.
        String url = "https://game.test/shop/item?id=3";
        assertTrue(new WebViewUrlCompareData(url, 1).Compare(url));
        assertFalse(new WebViewUrlCompareData("https://game.test/shop", 1).Compare(url));
        assertTrue(new WebViewUrlCompareData("https://game.test/shop", 2).Compare(url));
        assertFalse(new WebViewUrlCompareData("/shop", 2).Compare(url));
        assertTrue(new WebViewUrlCompareData("id=3", 3).Compare(url));
        assertFalse(new WebViewUrlCompareData("id=4", 3).Compare(url));
        assertTrue(new WebViewUrlCompareData(".*/item\\?id=\\d+", 4).Compare(url));
        assertFalse(new WebViewUrlCompareData("item", 4).Compare(url));
        assertFalse(new WebViewUrlCompareData(url, 5).Compare(url));
        assertFalse(new WebViewUrlCompareData(url, 1).Compare(null));
    }

    @Test
    public void matchingLinkIsSentAndBlocksNavigationUntilNextLoad()
    {
        WebView webView = plugin.m_webView;
        WebViewClient client = shadowOf(webView).getWebViewClient();
        plugin.AddOnUrlLoadingCallbackURL("mgds://", 2);
        plugin.AddOnUrlLoadingCallbackURL(".*close$", 4);

        // A URL matching no rule is left to the view.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://game.test/next"));
        // A match is sent to Unity and the navigation is stopped.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mgds://buy"));
        // After a match, every link is blocked and not sent until the next LoadURL.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://game.test/other"));
        plugin.LoadURL("https://game.test/");
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://game.test/close"));

        plugin.LoadURL("https://game.test/");
        // Removal needs the rule's own mode; mode 1 leaves the mode 2 rule in place.
        plugin.RemoveOnUrlLoadingCallbackURL("mgds://", 1);
        plugin.RemoveOnUrlLoadingCallbackURL("mgds://", 2);
        // With the rule gone, the link matches nothing and loads normally.
        assertFalse(client.shouldOverrideUrlLoading(webView, "mgds://buy"));

        assertEquals(List.of("UnitySendMessage Web.OnUrlLoading(mgds://buy)",
                "UnitySendMessage Web.OnUrlLoading(https://game.test/close)"), unityMessages());
    }

    @Test
    public void pageEventsReachGameObject()
    {
        WebView webView = plugin.m_webView;
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, "https://game.test/a", null);
        client.onPageFinished(webView, "https://game.test/a");
        // An error sends only the failing URL.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "no host", "https://game.test/b");

        assertEquals(List.of("UnitySendMessage Web.OnPageStarted(https://game.test/a)",
                "UnitySendMessage Web.OnPageFinished(https://game.test/a)",
                "UnitySendMessage Web.OnReceivedError(https://game.test/b)"), unityMessages());
    }
}
