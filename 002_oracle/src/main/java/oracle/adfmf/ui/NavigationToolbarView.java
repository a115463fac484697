/*
 * Horizontal toolbar of back, forward and refresh image buttons that act on the WebView of the
 * fragment given at construction. Each click fetches the WebView from the fragment again, so the
 * buttons follow whatever WebView it holds at that moment and do nothing when there is none. Back
 * and forward start disabled and are switched by the owner through setBackEnabled and
 * setForwardEnabled; refresh is never disabled here. onMeasure fixes the toolbar's own height.
 */
package oracle.adfmf.ui;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import oracle.adfmf.R;
import oracle.adfmf.phonegap.AdfPhoneGapFragment;
import oracle.adfmf.util.DirectionUtil;

public class NavigationToolbarView extends LinearLayout
{
    public NavigationToolbarView(Context context, final AdfPhoneGapFragment fragment)
    {
        super(context);

        _fragment = fragment;

        setOrientation(HORIZONTAL);

        setBackgroundColor(TOOLBAR_BACKGROUND_COLOR);

        _btnBack = new ImageButton(context);
        // This one LayoutParams instance is reused for all three buttons, so changing it later
        // changes the layout of each.
        LayoutParams buttonLayoutParams = new LayoutParams(
                                                LayoutParams.WRAP_CONTENT,
                                                MeasureSpec.makeMeasureSpec(66, MeasureSpec.EXACTLY));
        buttonLayoutParams.topMargin = 12;
        DirectionUtil.setMargins(buttonLayoutParams, 12, 6);
        _btnBack.setLayoutParams(buttonLayoutParams);
        _btnBack.setImageResource(R.drawable.btn_back);        
        _btnBack.setEnabled(false);
        // A null background drops the default button frame so only the image shows, and zero
        // padding lets the image use the whole area inside the margins.
        _btnBack.setBackgroundDrawable(null);
        _btnBack.setPadding(0, 0, 0, 0);
        _btnBack.setOnClickListener(
            new View.OnClickListener()
            {
                public void onClick(
                    View v)
                {
                    WebView webView = _fragment.getWebView();
                    // canGoBack guards the call, so a click with no back history does nothing even
                    // if the button was left enabled.
                    if (webView != null && webView.canGoBack())
                    {
                        webView.goBack();
                    } 
                }            
            });
        addView(_btnBack);

        _btnForward = new ImageButton(context);
        _btnForward.setLayoutParams(buttonLayoutParams);
        _btnForward.setImageResource(R.drawable.btn_forward);        
        _btnForward.setEnabled(false);
        _btnForward.setBackgroundDrawable(null);
        _btnForward.setPadding(0, 0, 0, 0);
        _btnForward.setOnClickListener(
            new View.OnClickListener()
            {
                public void onClick(
                    View v)
                {
                    WebView webView = _fragment.getWebView();
                    if (webView != null && webView.canGoForward())
                    {
                        webView.goForward();
                    } 
                }            
            });
        addView(_btnForward);

        _btnRefresh = new ImageButton(context);
        _btnRefresh.setLayoutParams(buttonLayoutParams);
        _btnRefresh.setImageResource(R.drawable.btn_refresh);        
        _btnRefresh.setBackgroundDrawable(null);
        _btnRefresh.setPadding(0, 0, 0, 0);
        _btnRefresh.setOnClickListener(
            new View.OnClickListener()
            {
                public void onClick(
                    View v)
                {
                    WebView webView = _fragment.getWebView();
                    if (webView != null)
                    {
                        webView.reload();
                    } 
                }            
            });
        addView(_btnRefresh);
    }

    protected void onMeasure(
        int widthMeasureSpec, 
        int heightMeasureSpec)
    {
        // Ignores the height the parent offers and always measures exactly 84 pixels tall; width
        // still follows the parent's spec.
        super.onMeasure(
            widthMeasureSpec,
            MeasureSpec.makeMeasureSpec(84, MeasureSpec.EXACTLY));
    }

    /**
     * Only toggles the enabled state; clicks are still guarded by canGoForward.
     */
    public void setForwardEnabled(
        boolean isEnabled)
    {
        _btnForward.setEnabled(isEnabled);
    }

    public void setBackEnabled(
        boolean isEnabled)
    {
        _btnBack.setEnabled(isEnabled);
    }

    private AdfPhoneGapFragment _fragment;
    private ImageButton _btnBack;
    private ImageButton _btnForward;
    private ImageButton _btnRefresh;
    private final int TOOLBAR_BACKGROUND_COLOR = 0xfff6f6f7;
}
