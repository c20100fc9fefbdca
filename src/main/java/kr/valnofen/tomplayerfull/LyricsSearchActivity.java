/*
 * Shows a web page for finding lyrics in an embedded WebView. The URL arrives as the URL extra,
 * the clipboard is emptied on entry, and a progress bar tracks page loads. A browser button
 * reopens the current page, or the original URL, in an external browser for a result. When that
 * browser returns, any non-blank clipboard text closes this screen, so copying lyrics elsewhere
 * ends the search. The copy button, and a back press with no history left, also close it.
 */
package kr.valnofen.tomplayerfull;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;

import kr.valnofen.tomplayerfull.framework.BaseActivity;

public class LyricsSearchActivity extends BaseActivity {
	private TextView   m_oTxtRemainTime		= null;
	private WebView    m_oWebView			= null;
	private ProgressBar m_oProgressbar      = null;
	private ImageView  m_oBtnComplete		= null;
	private ImageView  m_oBtnBrowser		= null;
	
    private File       m_fSharedDir			= null;
    private String     m_strHtmlContent		= "HTML content listed below";
    
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.lyrics_search);
        
        // Null if the caller sets no URL extra; the value is loaded below and also serves as the
        // browser fallback.
        String url = getIntent().getStringExtra("URL");

        //clear clipboard
        ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
        // Emptying the clipboard first lets onActivityResult tell newly copied text apart from
        // older contents.
        clipboard.setText("");

        m_oProgressbar = (ProgressBar)findViewById(R.id.lyrics_search_progress);
        
        m_oBtnComplete = (ImageView)findViewById(R.id.lyrics_search_btn_copy);
        m_oBtnBrowser  = (ImageView)findViewById(R.id.lyrics_search_btn_browser);
        
        m_oBtnComplete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        
        m_oBtnBrowser.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		    	if(m_oWebView != null) {
		    		// 외부브라우저 실행
		            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(m_oWebView.getUrl()));
		            startActivityForResult(i, 10001);	
		    	} else {
		    		// 외부브라우저 실행
		            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		            startActivityForResult(i, 10001);	
		    	}
			}
		});
        
        // The private htmlData directory serves both as the WebView database path and as the base
        // URL for the placeholder HTML.
        m_fSharedDir = getDir("htmlData", Context.MODE_PRIVATE);
        m_oWebView = (WebView)findViewById(R.id.lyrics_search_webview);
        m_oWebView.getSettings().setJavaScriptEnabled(true);
        m_oWebView.getSettings().getPluginsEnabled();
        // HTML5 Local Storage
        m_oWebView.getSettings().setDomStorageEnabled(true);
        m_oWebView.getSettings().setDatabaseEnabled(true);
        m_oWebView.getSettings().setDatabasePath(m_fSharedDir.getPath());
        // 데이터로드
        m_oWebView.loadDataWithBaseURL(m_fSharedDir.getPath(), m_strHtmlContent, "text/html", "utf-8", null);
m_oWebView.setWebChromeClient(new WebChromeClient() {
	// 데이터베이스 용량 초과 시 5MB로 확장
	@Override
	public void onExceededDatabaseQuota(String url,
			String databaseIdentifier, long currentQuota,
			long estimatedSize, long totalUsedQuota,
			WebStorage.QuotaUpdater quotaUpdater) {
		// 5 * 1024 * 1024 = 5,242,880 bytes; the quota is set to this fixed value whatever size
		// was estimated.
		quotaUpdater.updateQuota(5 * 1024 * 1024);
	}
	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		super.onProgressChanged(view, newProgress);
		if(m_oProgressbar != null) {
			m_oProgressbar.setProgress(newProgress);	
		}
	}
});
        // URL링크로드
		m_oWebView.loadUrl(url);
		
		// Webview
		m_oWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// The progress bar is shown at each page start and hidden at finish;
				// onReceivedError below only logs the description.
				m_oProgressbar.setVisibility(View.VISIBLE);
			}
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				m_oProgressbar.setVisibility(View.GONE);
			}
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Log.i("MobileWeb", "Error occur"+description);
			}
		});
    }
    
	@Override
	public void onBackPressed() {
		// Back steps through the WebView history first and closes the screen only when no history
		// is left.
		if(m_oWebView.canGoBack()) {
			m_oWebView.goBack();
		} else {
	        finish();
		}
	}

	@Override
    protected void onResume() {
        super.onResume();
	}
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	
    	// Only the external browser request is handled here. resultCode is not checked; the
    	// clipboard content alone decides whether to close.
    	if(requestCode == 10001) {
    		try{
                ClipboardManager cm = (ClipboardManager)this.getSystemService(CLIPBOARD_SERVICE);
                String Paste=cm.getText() == null ? null : cm.getText().toString();
                if(Paste!=null){
                	// Whitespace-only text counts as empty, so the screen stays open.
                	if(!Paste.trim().equals("")) {
                		// 클립보드에 복사된 내용이 있으면 종료
                		this.finish();
                	}
                }
    		} catch(Exception e) {
    			e.printStackTrace();
    		}
    	}
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    }
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			// As on the splash screen, the menu key is swallowed before the base class sees it.
			case KeyEvent.KEYCODE_MENU:
				return false;
		}
		return super.onKeyDown(keyCode, event);
	}
}
